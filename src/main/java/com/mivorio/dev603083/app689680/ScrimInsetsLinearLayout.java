/*
 * Linear layout that overlays a drawable on its system-window inset margins, reading the drawable
 * from the insetForeground attribute of the ScrimInsetsFrameLayout styleable. Inset delivery
 * through fitSystemWindows saves the rect and enables drawing, after which draw paints top,
 * bottom, left and right bands over the children.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrim;
	private Rect scrimBounds = new Rect();
	private Rect insets;
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context,
			AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context,
			AttributeSet attrs,
			int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout,
				defStyle,
				0);

		if (a == null) {
			return;
		}

		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Nothing is drawn until fitSystemWindows has stored insets and confirmed a scrim is
		// present.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are painted before the bands, which therefore lie on top.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		// Example: with width 720, height 1280 and insets top 48, left 0, right 0 and bottom 96,
		// the bands are rows 0 to 48 and 1184 to 1280 across the full width. The side bands are
		// zero-width strips between rows 48 and 1184, so no corner is covered twice.
		if (insets != null && scrim != null) {
			int saveCount = canvas.save();
			// Translating by the scroll offset keeps the bands on the visible edges.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The rect is copied because the caller's object may change later. Super is not called and
		// true is returned, so no padding is applied.
		this.insets = new Rect(insets);
		this.setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			// Making the view the drawable's callback lets the drawable trigger redraws;
			// onDetachedFromWindow removes it.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		insetsCallback = callback;
	}

	public interface InsetsCallback {
		// Nothing at the moment
	}
}
