package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: the subclass's content view, its toolbar, and either the navigation
 * drawer of the top-level screens or, for a detail screen, the Up arrow to its parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether a screen's parent can be reached with Up navigation. */
	public static class NavigationHelper {
		public boolean isReachable(Activity activity, String style) {
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		}
		if (isDetailActivity()) {
			if (getSupportActionBar() != null && isParentReachable()) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} else if (drawerLayout != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
					(Toolbar) findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close);
			drawerLayout.addDrawerListener(drawerToggle);
			setupDrawerList();
		}
	}

	/** Puts a top-level screen's layout into the navigation drawer's content frame. */
	@Override
	public void setContentView(int layoutResID) {
		if (isDetailActivity()) {
			super.setContentView(layoutResID);
			return;
		}
		drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, null);
		getLayoutInflater().inflate(layoutResID,
				(ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
		super.setContentView(drawerLayout);
	}

	/** Lists the top-level screens with their titles; a tap starts the one chosen. */
	private void setupDrawerList() {
		final String[] classNames = getParentClassNamesArray();
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			titles[i] = getString(getResources().getIdentifier(
					classNames[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = (ListView) findViewById(R.id.drawer_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				String className = getPackageName() + "." + classNames[position];
				if (!className.equals(MivorioActivity.this.getClass().getName())) {
					startActivity(new Intent().setClassName(MivorioActivity.this, className));
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
		onToolbarSwatchReady(resolveColor(R.attr.colorPrimary), resolveColor(R.attr.colorAccent));
	}

	private int resolveColor(int attr) {
		TypedValue value = new TypedValue();
		return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home && isDetailActivity()) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Called when a banner that could not be loaded at first may be loaded now. */
	public void onDelayedAdLoad() {
	}

	/** Called once the toolbar's background and accent colours are known; -1 means none. */
	protected void onToolbarSwatchReady(int color, int accentColor) {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
