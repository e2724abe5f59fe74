/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or has a playlist
 * manager service load or expand it, and shows it in a RecyclerView. Play, pause, seek, skip and
 * mode commands go to a bound AudioService through start intents and direct calls. While started
 * it binds the playback and cache services and registers three local broadcast receivers, all
 * released in onStop; playback state comes back through those broadcasts and a once-a-second
 * position poll. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * the activity's playlist and the service's. A per-track context menu offers track info dialogs
 * filled by async loaders, cache actions, sharing, and setting a track as a system sound after a
 * settings-then-storage permission chain.
 */
package com.mivorio.dev603083.app689680;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and is passed three times to the
 * TrackListAdapter constructor in updateList, covering the track selection, track menu and
 * playlist event roles.
 */
public class Audio620799 extends MivorioActivity implements View.OnClickListener, TrackListAdapter
	.OnTrackSelectedListener, TrackListAdapter.OnTrackMenuListener, PlaylistEvents.OnPlaylistChangedListener,
		PlaylistEvents.OnPlaylistSavedListener {
	// Request codes for requesting permissions from the user at run time.
	private static final int    PERM_REQUEST_RINGTONE               = 1;
	/**
	 * The three sound request codes serve as the type given to requestSoundPermission and come
	 * back as the permission request code, so onRequestPermissionsResult knows which sound to set.
	 * Their values equal the CATEGORY_ constants for the same sound.
	 */
	private static final int    PERM_REQUEST_NOTIFICATION_SOUND     = 2;
	private static final int    PERM_REQUEST_ALARM_SOUND            = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. Its value
	 * lies outside 1 to 3, so it cannot be mistaken for a storage permission result.
	 */
	private static final int    PERM_REQUEST_SAVE_SETTINGS          = 50;
	// Context menu categories (group ID values).
	private static final int    CATEGORY_RINGTONE                   = 1;
	/**
	 * onCreateTrackMenu adds each menu item with one of these values as its group ID and the list
	 * position as its item ID. onContextItemSelected switches on the group to pick the action.
	 */
	private static final int    CATEGORY_NOTIFICATION_SOUND         = 2;
	private static final int    CATEGORY_ALARM_SOUND                = 3;
	private static final int    CATEGORY_SHARE                      = 4;
	private static final int    CATEGORY_TRACK_INFO                 = 6;
	/**
	 * The CONTEXT_MENU_ values are further group IDs that onContextItemSelected handles for
	 * playing, downloading, deleting, pausing, stopping and resetting a single track.
	 */
	private static final int    CONTEXT_MENU_PLAY                   = 11;
	private static final int    CONTEXT_MENU_DOWNLOAD               = 12;
	private static final int    CONTEXT_MENU_CANCEL_DOWNLOAD        = 13;
	private static final int    CONTEXT_MENU_PLAY_CACHED_FILE       = 14;
	private static final int    CONTEXT_MENU_PLAY_STREAM            = 15;
	private static final int    CONTEXT_MENU_PAUSE                  = 16;
	private static final int    CONTEXT_MENU_STOP                   = 17;
	private static final int    CONTEXT_MENU_RESET                  = 18;
	private static final int    CONTEXT_MENU_DELETE_STORAGE_COPY    = 19;
	// Filename for the cache data item
	private static final String CACHE_FILENAME                      = "audio_cache.dat";
	// Dynamic broadcast receiver for the AudioService
	private              AudioServiceReceiver              audioServiceReceiver;
	// Dynamic broadcast receiver for the SetRingtoneService
	private              SetRingtoneReceiver               setRingtoneReceiver;
	// Dynamic broadcast receiver for the PlaylistManager
	private              PlaylistManagerReceiver           playlistManagerReceiver;
	// Broadcast manager, for dynamic receivers.
	private LocalBroadcastManager broadcastManager;
	// String resource of the app's title, for the share text (AdConfig.getDefaultTitleId).
	int titleId = -1;
	// NavigationHelper instance.
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	private static boolean          defaultFlag = true;
	// Toolbar theme color (if set).
	private        int              toolbarColor;
	// Code for a request that needs user permission when it's granted.
	private        int              pendingRequestCode       = -1;
	// Track index value that needs user permission to proceed when it's granted.
	private        int              pendingTrackIndex        = -1;
	/**
	 * Playlist shown in the list. Once the service connects holding a playlist that isSamePlaylist
	 * matches, this field is replaced by the service's instance, so later changes through either
	 * side affect the same object.
	 */
	private        Playlist         playlist;
	/**
	 * Holds STREAM until onStart reads the saved play mode from PodcastPreferences.
	 */
	private        PlayMode        playMode                 = PlayMode.STREAM;
	private        Toast            toast                    = null;
	private        int              activeColor              = 0xDFFFFFFF;    // Accents color
	private        int              inactiveColor            = 0xDFFFFFFF;    // Dimmed accents color
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop knows an unbind is owed
	 * even if the connection never completed.
	 */
	private        boolean          serviceBound             = false;
	private        boolean          serviceBinding           = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
	 * them again before acting on the chosen entry.
	 */
	private        boolean          ringtoneEnabled          = true;
	private        boolean          notificationEnabled      = true;
	private        boolean          alarmEnabled             = true;
	private        boolean          shareEnabled             = true;
	/**
	 * Read in onCreateOptionsMenu: when true the Share item is pinned to the toolbar with the
	 * share icon, and when false it is removed from the menu.
	 */
	private        boolean          shareMenuEnabled         = true;
	/**
	 * Set to true when the refresh indicator should be shown as soon as the
	 * "refresh" menu item is available.
	 */
	private        boolean          progressPending;
	/**
	 * Set to true when the action bar with its options menu should display a "refresh"
	 * icon/menu item.
	 */
	private        boolean          refreshNeeded;
	/**
	 * Reference to the "refresh" menu item in the options menu.
	 */
	private        MenuItem         refreshMenuItem;
	/**
	 * True if the playlist has feeds for the playlist manager to expand.
	 */
	private        boolean          playlistExpandable;
	/**
	 * Dialog ID for track info dialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Dialog ID for the "getting track info" dialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Whether the track info dialog is displayed.
	 */
	boolean showingTrackInfo;
	/**
	 * Task that retrieves the track metadata.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
	 * onSaveInstanceState search it; it stays null until that dialog is first created.
	 */
	private        View             trackInfoView;
	// Fields used to set dialog content asynchronously, while it's being
	// displayed.
	int    trackInfoScrollY;
	/**
	 * showTrackInfo fills these values and onPrepareDialog copies them into the dialog views. They
	 * are saved in onSaveInstanceState and restored in onCreate under matching bundle keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last HTML page acquired.
	 */
	volatile String lastHtml;
	/**
	 * The text shown as the track title.
	 */
	private        String           statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Each use checks it for
	 * null, because clicks and broadcasts can arrive before binding completes.
	 */
	private        AudioService     audioService;
	/**
	 * When true, onServiceConnected or updateList starts track 0 once both the playlist and the
	 * service exist, and both clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private        boolean          retainingInstance;
	/**
	 * Takes bindService's return value in onStart and is set again on connection. It guards both
	 * the bind in onStart and the unbind in onStop.
	 */
	private        boolean          cacheBound;
	private        AudioCacheService         audioCacheService;
	/**
	 * UI Views
	 */
	private        SeekBar          seekBar;
	private        ImageButton      playButton;
	private        ImageButton      pauseButton;
	private        TextView         titleView;
	private        TextView         currentTimeView;
	private        TextView         totalTimeView;
	/**
	 * Background task that reconciles cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask   cacheTask;
	private CacheStatusCallback cacheStatus;
	/**
	 * The track item for which we are showing audio metadata.
	 */
	AudioItem       trackItem;
	protected RecyclerView  recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Current phase of the paused-time blink. Each progressBlinker run shows the time label when
	 * this is true and hides it when false, then flips the value.
	 */
	private        boolean          blinkVisible             = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * change dialogs on the UI thread.
	 */
	private final  Handler          handler                  = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if no display is available.
	 */
	private        int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected
	 * or updateList uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Looks up the total-time view on first use and caches it. If the layout has no such view, the
	 * call does nothing.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Apply theme colors
	 *
	 * @param accentColor Accent color that matches the toolbar theme.
	 */
	private void applyThemeColors(int accentColor) {
		// A value of -1 means no accent was supplied, so the accent comes from the toolbar theme
		// attribute. If that attribute resolves to 0, the previous activeColor is kept.
		if (accentColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getAccentColor(
						ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = accentColor;
		}
		// The dimmed color starts as a copy of the accent and is replaced by the theme's inactive
		// variant when the toolbar theme resolves. Otherwise the shuffle and repeat icons get the
		// same color as the other controls.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils
					.getThemedContext(this, themeId), activeColor);
		}
		// Play, pause, previous, next, the title and both time labels take the active color. The
		// shuffle and repeat indicators take the dimmed color until updateShuffleIndicator or
		// updateRepeatIndicator recolors them for the current mode.
		ImageView tempView = (ImageView) findViewById(R.id.play);
		if (tempView != null) {
			tempView.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
		}
		tempView = (ImageView) findViewById(R.id.pause);
		if (tempView != null) {
			tempView.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id
				.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		tempView = (ImageView) findViewById(R.id.prev);
		if (tempView != null) {
			tempView.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
		}
		tempView = (ImageView) findViewById(R.id.next);
		if (tempView != null) {
			tempView.setColorFilter(
					activeColor, PorterDuff.Mode.SRC_IN);
		}
		tempView = (ImageView) findViewById(R.id
				.indicator_shuffle);
		if (tempView != null) {
			tempView.setColorFilter(inactiveColor, PorterDuff.Mode
					.SRC_IN);
		}
		tempView = (ImageView) findViewById(R.id
				.indicator_repeat);
		if (tempView != null) {
			tempView.setColorFilter(inactiveColor, PorterDuff
					.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Returns now playing text for the give audio item.
	 *
	 * @param item The audio item
	 * @return Now playing text
	 */
	private String getNowPlayingText(AudioItem item) {
		// The name built here is wrapped in the listening_to format string. For a null item, or
		// one with neither title nor uri, the name is empty but the format string is still
		// applied.
		String name = "";
		if (item != null) {
			String title = item.title;
			// Without a title, the raw uri stands in as the name, and neither metadata nor a share
			// link is appended.
			if (title == null || title.length() == 0) {
				if ((item.uri == null) ||
						(item.uri.length() == 0)) {
					name = "";
				} else {
					name = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) &&
						(artist.length() > 0));
				boolean hasAlbum = ((album != null) &&
						(album.length() > 0));
				boolean hasYear = ((year != null) &&
						(year.length() > 0));
				// Only non-empty parts are listed, comma-separated in artist, album, year order
				// inside parentheses. For example, title Song with artist A and year 1999 gives
				// Song (A, 1999); with only album B it gives Song (B).
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// A shareable item gets a space and its uri added after the title and metadata.
				// For example, Song (A) becomes Song (A) followed by a space and the uri.
				if (item.isShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				name = title;
			}
		}
		return getString(R.string.listening_to,
				name);
	}

	/**
	 * Request sound permission.
	 *
	 * @param type      Type of sound permission to request.
	 * @param trackIndex The selected audio track.
	 */
	private void requestSoundPermission(final int type, final int trackIndex) {
		// Save these for use in the callback function.
		pendingRequestCode = type;
		// Both pending fields are stored before any dialog or request. The rationale dialog and
		// onRequestPermissionsResult read these fields later instead of the parameters.
		pendingTrackIndex = trackIndex;
		// From Android 10 SetRingtoneService writes through the media store, which needs no storage permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog only asks. The real request is made from its OK button with
				// the stored code, while Cancel, any other button or dismissal clear the pending
				// pair so a later grant cannot act on a stale track.
				showConfirmDialog(getString(R.string
								.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// request the permission.
										ActivityCompat.requestPermissions(Audio620799.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission
								.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted.
			int soundType;
			// No permission is needed, or it is already held, so the type maps straight to a
			// RingtoneManager type and the sound is set now. An unknown type sets nothing but
			// still clears the pending pair.
			switch (type) {
				case PERM_REQUEST_RINGTONE:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAudioAsSound(trackIndex, soundType);
					break;

				case PERM_REQUEST_NOTIFICATION_SOUND:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAudioAsSound(trackIndex, soundType);
					break;

				case PERM_REQUEST_ALARM_SOUND:
					soundType = RingtoneManager.TYPE_ALARM;
					setAudioAsSound(trackIndex, soundType);
					break;
			}
			// Reset and exit.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing an age limit in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.action.LOAD",
				null, this, Audio620799_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME", "Audio620799_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Displays the track info dialog, based on the supplied track info.
	 * <p/>
	 * The dialog is shown from the handler's thread.
	 *
	 * @param item     The track item
	 * @param metadata The track metadata
	 */
	private void showTrackInfo(final AudioItem item, final
	TrackMetadata metadata) {
		// Clearing the task and item marks the fetch as finished. onSaveInstanceState then stops
		// saving the item, and a late cancel of the progress dialog finds no task to cancel.
		trackInfoTask = null;
		trackItem = null;
		if (handler != null) {
			// Dialog switching is posted to the handler, so it runs after the current callback has
			// returned, including when this is reached from inside onPrepareDialog.
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					final String shoutcastText;
					// Without statistics, the title is the item's own and the statistics text is
					// empty, so onPrepareDialog hides that section.
					if ((metadata == null) || (!metadata
							.hasStatistics)) {
						trackInfoTitle = item.title;
						shoutcastText = "";
					} else {
						// Build the shoutcast details string.
						String endl = System.getProperty
								("line.separator");
						// A non-empty stream title is placed under the item title after a blank
						// line: item title, two line separators, then the stream title.
						trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
								item.title + endl + endl +
										metadata.getStreamTitle() : item
										.title;
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum, and bitrate. Each
						// line is formatted by its own string resource.
						shoutcastText =
								getString(metadata.online !=
										0 ? R
										.string
										.metadata_status_online :
										R
										.string
										.metadata_status_offline) +
										endl
										+
										getString(R.string
														.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners) +
										endl
										+
										getString(R.string
														.metadata_peak_listeners,
												metadata.peakListeners) +
										endl
										+
										getString(R.string
														.metadata_max_listeners,
												metadata.maxListeners) +
										endl + getString(R.string
											.metadata_bitrate,
											metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year come only from metadata and default to empty, so
					// their rows are hidden when no metadata arrived. The description always comes
					// from the item.
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					trackInfoDescription = item.description;
					// New content starts scrolled to the top. showDialog then leads to
					// onPrepareDialog, which copies these fields into the views because
					// showingTrackInfo is now true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					boolean changed = isDifferentFromLastHtml(item
							.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null value that differs from lastHtml. A null argument gives
	 * false, so a live stream without a uri gets empty metadata instead of a loader.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null && (!html.equals(lastHtml)));
	}

	/**
	 * Applies the mode to the activity's playlist and then to the service's playlist. It then
	 * refreshes the indicator, stores the mode name under PLAYLIST_MODE and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// To keep both playlists in the same order, the activity's shuffle order is copied
				// into a new list when it exists and the service has no items or the sizes agree.
				// For example, 10 against 10 items copies the order, while 10 against 12 makes the
				// service reshuffle on its own.
				boolean copiedShuffleOrder = false;
				if (playlist != null) {
					if ((playlist.shuffleOrder !=
							null) &&
                            ((servicePlaylist.items == null ||
									(servicePlaylist.items.size() == 0)) || (playlist.shuffleOrder
                                    .size() == servicePlaylist.items.size()))) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copiedShuffleOrder = true;
					}
				}
				if (!copiedShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the UI
		updateShuffleIndicator(mode);
		// Save the shuffle mode to application properties.
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the method returns and
				// before any toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only recolors the button with the accent and keeps its current drawable. Every other
	 * mode resets the shuffle icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ALL_TRACKS and OFF use the plain repeat icon and differ only in color. ONE_TRACK switches to
	 * the repeat-one icon in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id
				.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils
									.resolveColor(this, R.attr.colorPrimary)
					);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets repeat mode on the active playlist (if any), and shows the indicator.
	 *
	 * @param mode          The new repeat mode to set.
	 * @param toastMessage  If not null and nonempty, the message text to display as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
		// by writing a playlist field. The activity's own playlist field is set directly, and the
		// name is stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the indicator in the music controls
		updateRepeatIndicator(mode);
		// Save the repeat mode to application properties.
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Called when the bindService call from onStart or playTrack completes. Work that needs the
	 * live service, such as the first control refresh, the playlist hand-over and autoplay, waits
	 * for this callback.
	 */
	private ServiceConnection playbackConnection = new
			ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder
						service) {
					// We've bound to the AudioService, cast the IBinder and get
					// the AudioService instance
					audioService = (AudioService) ((ServiceBinder) service)
							.serviceReference.get();
					// Controls are refreshed straight away, so a track that is already playing
					// shows its title, duration and position as soon as the screen binds.
					serviceBound = true;
					// Update the playback controls.
					updateControls();
					// Start blinking if playback of this playlist is paused.
					if (audioService != null && isPlayingCurrentPlaylist(
					) && audioService
							.getPlayerState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					// If we have a playlist...
					if (playlist != null && audioService != null) {
						// Restore playlist states
						Playlist servicePlaylist = audioService.getPlaylist();
						// If the service has no playlist yet, or an empty one...
						if (servicePlaylist == null || (servicePlaylist.size
								() == 0)) {
							// Starting fresh, to set initial state
							audioService.setPlaylist(playlist);
							// An empty or missing service playlist means nothing is loaded there
							// yet. The activity's playlist is handed over starting at position 0
							// with the transient state cleared.
							audioService.resumePosition = 0;
							audioService.setTransientState(false);
						} else {
							// We have a playlist from the service.
							if (playlist.isSamePlaylist(servicePlaylist)) {
								// Use the service's playlist.
								playlist = servicePlaylist;
								// Start the track from its beginning
								audioService.resumePosition = 0;
								// Reset the transient state so it doesn't conflict
								// with
								// new playlist
								audioService.setTransientState(false);
								// When the service already holds the same playlist, the activity
								// adopts the service's instance and the adapter is pointed at it,
								// so the list follows the service's current track. A different
								// playlist in the service is left untouched.
								TrackListAdapter adapter = (TrackListAdapter) recyclerView
										.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						// A track requested by the launching intent takes precedence over the
						// general autoplay flag. Both are cleared after use, so a later reconnect
						// does not start playback again.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else {
							if (autoPlayPending) {
								playTrack(0);
								autoPlayPending = false;
							}
						}
					}
					// Indicators are refreshed last, once the service is known, because the
					// effective modes can fall back to the service's own modes.
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
				}

				// Only the flag is cleared here; audioService keeps its last reference until
				// onDestroy.
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
				}
			};
	/**
	 * Once bound, the cache service is told to load the main cache file and preload this screen's
	 * own file. On disconnect the flag and the status callback are cleared.
	 */
	private ServiceConnection cacheConnection = new
			ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder
						service) {
					// We've bound to the AudioCacheService, cast the IBinder and get
					// the AudioCacheService instance
					audioCacheService = (AudioCacheService) ((ServiceBinder) service)
							.serviceReference.get();
					cacheBound = true;
					// Use the cache service to load the data.
					audioCacheService.load(CACHE_FILENAME);
					audioCacheService.preload("Audio620799_cache.dat");
				}

				public void onServiceDisconnected(ComponentName name) {
					cacheBound = false;
					cacheStatus = null;
				}
			};
	/**
	 * Blinks the current time while playback is paused.
	 */
	private RepeatingRunnable progressBlinker = new RepeatingRunnable(new Runnable() {
		@Override
		public void run() {
			// Each run flips the visibility of the current-time label. stopBlinking stops the
			// runner and forces the label visible, so it does not stay hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * For periodically retrieving progress from service and updating the progress indicator.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service position. A position of -1 means none is known: the time label
			// shows 0:00 and -1 goes to the seek bar unchanged.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Re-posts itself every 1000 ms only while the service is playing, so the loop
					// ends on pause or stop; updateControls starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns the app preferences for this activity instance.
	 *
	 * @return The app Preferences object for this activity.
	 */
	private SharedPreferences getAppPreferences() {
		// Fixed preference file shared by all instances of this activity, holding the shuffle and
		// repeat modes. The list scroll state uses getPreferences instead.
		return getSharedPreferences("com.mivorio.dev603083.app689680.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog reaches only the cancel listener.
	 */
	private void showConfirmDialog(String question, DialogInterface
			.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener
			cancelListener) {
		// Show the confirm dialog.
		final AlertDialog dialog = new AlertDialog.Builder
				(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Pause is shown only when playback is active and the service holds this activity's playlist;
	 * in every other case play is shown. Playback of another playlist therefore leaves this screen
	 * showing play.
	 */
	private void updatePlayPauseButtons(boolean playbackActive) {
		boolean playing = playbackActive && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty messages are ignored. The toast is created once with empty text and only has
	 * its text replaced afterwards, so quick calls update one visible toast instead of queueing
	 * several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns the effective repeat mode, either the saved value from preferences, or
	 * the current setting in the play, or the default value.
	 *
	 * @return The repeat mode to use.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// getSavedRepeatMode supplies OFF as a default, so the saved value wins whenever
		// preferences are available. The playlist, service and OFF fallbacks apply only when
		// preferences are null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else {
				if (audioService != null) {
					return audioService.getRepeatMode();
				} else {
					return Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Returns the effective shuffle mode, either the saved value from preferences, or
	 * the current setting in the play, or the default value.
	 *
	 * @return The shuffle mode to use.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// Uses the same order as the repeat mode: the saved preference (default SEQUENTIAL), then
		// the playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else {
				if (audioService != null) {
					return audioService.getShuffleMode();
				} else {
					return Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences preferences = getAppPreferences();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
		)) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences preferences = getAppPreferences();
		// As with the repeat mode, a stored name that matches no ShuffleMode constant makes
		// valueOf throw.
		return preferences != null ?
				Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL
								.name()
				)) : null;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Control buttons send intents naming the service's own class and action strings, so the
		// service carries out each command.
		switch (v.getId()) {
			case R.id.play:
				// Play always hands the activity's playlist to the service and starts at its
				// current index, or 0 without a playlist. This replaces whatever the service was
				// playing.
				if (audioService != null) {
					// Set the start index to the current track of the playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					int startTrackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService
							.getActionPlay(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", startTrackIndex);
					intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService
							.getActionPause(), null,
							this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService
							.getActionStop(), null,
							this, audioService.getClass()));
				}
				break;

			// When the service is on this playlist, previous and next become service rewind and
			// skip commands. Otherwise only the local current index moves and the list redraws,
			// without starting playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService
							.getActionRewind(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R
								.string
								.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService
							.getActionSkip(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R
								.string
								.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
				break;

			// Toggles between the two shuffle modes, reading the effective mode so the toggle
			// follows the saved preference.
			case R.id.indicator_shuffle:
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode
						.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode
									.SHUFFLE,
							getString(R.string
									.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode
									.SEQUENTIAL,
							getString(R.string
									.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each new mode.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode
										.ONE_TRACK,
								getString(R.string
										.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode
										.OFF,
								getString(R.string
										.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode
										.ALL_TRACKS,
								getString(R.string
										.repeating_all_songs));
						break;
				}
				break;
		}
	}

	/**
	 * Create the activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Be sure to call through to parent first.
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager for receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio620799_activity_title);

		// The music controls are held in a ViewStub. With NO_ID the inflated root keeps whatever
		// ID its layout gives it, and the stub is hidden if inflation returns nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id
				.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout
					.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each control button that exists is wired to onClick; missing views are skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton tempView = (ImageButton) findViewById(R.id.stop);
		if (tempView != null) {
			tempView.setOnClickListener(this);
		}
		tempView = (ImageButton) findViewById(R.id.prev);
		if (tempView != null) {
			tempView.setOnClickListener(this);
		}
		tempView = (ImageButton) findViewById(R.id.next);
		if (tempView != null) {
			tempView.setOnClickListener(this);
		}
		tempView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (tempView != null) {
			tempView.setOnClickListener(this);
		}
		tempView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (tempView != null) {
			tempView.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because it is used here without a null check,
		// unlike the buttons.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// titleId is resolved once per instance and later serves as the fallback share text.
		if (titleId == -1) {
			titleId = AdConfig.getDefaultTitleId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track info state written by onSaveInstanceState. A non-null saved item
		// means a metadata fetch was under way, which below switches the playlist load to a zero
		// age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean
					("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString
					("LastBad7Html");
			trackItem = (AudioItem) savedInstanceState.getParcelable
					("GettingTrackInfo");
			if (trackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt
					("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			// A restored status text is written back to the title view right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean
					("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, meaning no particular track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra
					("fromNotification", false);
		}

		autoPlayPending = false;

		// Load or create the playlist as needed.
		if (!Audio620799_PlaylistManager.isLoadingOrExpanding(this)) {
			// We need a new playlist.
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio620799_track_types, R.array.Audio620799_track_files);
			// An expandable playlist enables the refresh action and is loaded from the saved file,
			// with a zero age limit when track info was showing or being fetched and a one-day
			// limit otherwise. A plain playlist is built synchronously from the resource arrays
			// with AUTOMATIC load mode and the effective modes.
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0
						: DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio620799/playlist_1";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						R.array.Audio620799_track_files,
						R.array.Audio620799_track_titles,
						R.array.Audio620799_track_descriptions,
						R.array.Audio620799_track_types
				);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				// updateList shows the built playlist at once; its autoplay step only runs if the
				// service is already bound by then.
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// While the manager is already loading or expanding, only a fresh start recomputes
			// whether the playlist is expandable, and a restart keeps the restored flags. An
			// expansion in progress shows the refresh indicator.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio620799_track_types, R
										.array.Audio620799_track_files);
			}
			if (Audio620799_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Set the volume control stream type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id
				.contentAdLayout));

		final Display display = ((WindowManager) getSystemService
				(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors are applied from the theme now; onToolbarSwatchReady may apply them again with an
		// extracted accent.
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case GETTING_TRACK_INFO_DIALOG_ID:
				// Indeterminate progress dialog shown while metadata loads. Cancelling it cancels
				// the running task, forgets the item and removes the dialog, but only when a task
				// exists.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string
						.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface
						.OnCancelListener() {
					public void onCancel(DialogInterface
							                     dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				result = pd;
				break;

			case TRACK_INFO_DIALOG_ID:
				// The info view is inflated each time this dialog is created and kept in
				// trackInfoView so onPrepareDialog can fill it. OK and cancel both clear
				// showingTrackInfo, so the dialog is not saved as open.
				trackInfoView = LayoutInflater.from(this).inflate
						(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder
						(this)
						.setTitle(R.string
								.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new
								DialogInterface
								.OnClickListener() {
									public void onClick(DialogInterface dialogInterface,
									                    int i) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface
								.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the menu inflater.
		MenuInflater menuInflater = getMenuInflater();
		// Inflate the menu
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the Share item is forced into the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			// Set the icon on the Share menu item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem
							.SHOW_AS_ACTION_ALWAYS);
					// Set the share icon for the menu item
					item.setIcon(R.drawable
							.ic_share_black_24dp);
				}
			}
		} else {
			// No share menu, so get rid of the share menu item.
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while refreshNeeded is true. Its reference lets the
		// indicator be expanded later, and a request made before the menu existed is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(menuInflater, menu,
				false);
		return result;
	}

	/** Called when the delayed ad is being loaded. */
	@Override
	public void onDelayedAdLoad() {
		// Be sure to call through to parent first.
		super.onDelayedAdLoad();
		ActivityTracker.loadAd(this, (LinearLayout) findViewById(R.id
				.contentAdLayout));
	}

	/** Called before the activity is destroyed. */
	@Override
    public void onDestroy() {
		// A running metadata fetch is cancelled and both references dropped before the parent
		// tears the activity down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackItem = null;
		// Clear out references to prevent leaks.
		audioService = null;
		// Be sure to call through to parent last.
		super.onDestroy();
	}

	/** Called when a menu item is selected. */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// True if we handled the selection, false if NOT.
		boolean result = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share:
				// When the service is prepared, its now-playing text is wrapped in listening_to,
				// unless that text is empty or equals no_track, and the current item's uri is
				// added if shareable. Otherwise the activity's current item is formatted, and the
				// app title is the last fallback.
				String shareText = "";
				if (audioService != null && audioService
						.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string
									.no_track))) {
						shareText = getString(R.string.listening_to,
								title);
					}
					AudioItem streamEntry = audioService
							.getCurrentItem();
					if (streamEntry != null && streamEntry
							.isShareableUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += streamEntry.uri;
					}
				} else {
					// A current index of -1 means there is no current track, so the app-title
					// fallback below is used.
					if (playlist != null && playlist.getCurrentIndex() !=
							-1) {
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText =
							getString(R.string
									.listening_to,
									AdConfig.resolveTitle(this, titleId)
							);
				}
				intent = new Intent(Intent
						.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent
						.EXTRA_TEXT, shareText
				);
				startActivity(intent);
				result = true;
				break;

			case R.id.stop:
				// Stop playing.
				if (audioService != null) {
					startService(new Intent(audioService
							.getActionStop(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			// Refresh saves the scroll position first and then restarts expansion. The indicator
			// stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string
						.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The shuffle items leave result false, so the parent also receives the selection. The
			// repeat items count as handled only when a playlist exists, and do nothing without
			// one.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode
						.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode
						.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode
							.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode
									.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode
									.ONE_TRACK, null);
					result = true;
				}
				break;
		}
		if (!result) {
			// Let the parent handle it.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Each pause stores the scroll position and, when a playlist exists, its player state and
	 * current index.
	 */
	@Override
	public void onPause() {
		// Be sure to call through to parent first.
		super.onPause();
		// Save the list state for the current track/item selected.
		saveListState();
		// Clear this flag for next config change.
		retainingInstance = false;
	}

	/** Called to prepare the dialogs used by this activity. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Be sure to call through to parent first.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Fields are copied into the views only while showingTrackInfo is true. Each
				// optional section (artist, album, year, statistics, description) shows its
				// heading, divider and text when its value is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Set values for controls in this dialog's layout.
					TextView val;
					val = (TextView) trackInfoView
							.findViewById(R.id.title_text)
					;
					if (val != null) {
						// A null or empty title shows the track_has_no_title text instead.
						val.setText(trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string
										.track_has_no_title));
					}
					View headerArtist = trackInfoView
							.findViewById(R.id.artist_heading);
					View lineArtist = trackInfoView
							.findViewById(R.id.artist_line);
					TextView valArtist = (TextView)
							trackInfoView.findViewById(R.id
									.artist_text);
					if (trackInfoArtist != null && trackInfoArtist
							.length() > 0) {
						if (headerArtist != null) {
							headerArtist.setVisibility
									(View.VISIBLE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility
									(View.VISIBLE);
						}
						if (valArtist != null) {
							valArtist.setText
									(trackInfoArtist);
							valArtist.setVisibility(View
									.VISIBLE);
						}
					} else {
						if (headerArtist != null) {
							headerArtist.setVisibility
									(View.GONE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility
									(View.GONE);
						}
						if (valArtist != null) {
							valArtist.setVisibility
									(View.GONE);
						}
					}
					View headerAlbum = trackInfoView
							.findViewById(R.id.album_heading);
					View lineAlbum = trackInfoView
							.findViewById(R.id.album_line);
					TextView valAlbum = (TextView)
							trackInfoView.findViewById(R.id
									.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum
							.length() > 0) {
						if (headerAlbum != null) {
							headerAlbum.setVisibility(View
									.VISIBLE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View
									.VISIBLE);
						}
						if (valAlbum != null) {
							valAlbum.setText
									(trackInfoAlbum);
							valAlbum.setVisibility(View
									.VISIBLE);
						}
					} else {
						if (headerAlbum != null) {
							headerAlbum.setVisibility(View
									.GONE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View
									.GONE);
						}
						if (valAlbum != null) {
							valAlbum.setVisibility(View
									.GONE);
						}
					}
					View headerYear = trackInfoView
							.findViewById(R.id.year_heading);
					View lineYear = trackInfoView
							.findViewById(R.id.year_line);
					TextView valYear = (TextView)
							trackInfoView.findViewById(R.id
									.year_text);
					if (trackInfoYear != null && trackInfoYear
							.length() > 0) {
						if (headerYear != null) {
							headerYear.setVisibility(View
									.VISIBLE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View
									.VISIBLE);
						}
						if (valYear != null) {
							valYear.setText
									(trackInfoYear);
							valYear.setVisibility(View
									.VISIBLE);
						}
					} else {
						if (headerYear != null) {
							headerYear.setVisibility(View
									.GONE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View
									.GONE);
						}
						if (valYear != null) {
							valYear.setVisibility(View.GONE
							);
						}
					}
					View headerShoutcast = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View lineShoutcast = trackInfoView
							.findViewById(R.id.shoutcast_line);
					val = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text)
					;
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (headerShoutcast != null) {
							headerShoutcast.setVisibility
									(View.VISIBLE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility
									(View.VISIBLE);
						}
						if (val != null) {
							val.setText
									(trackInfoShoutcast);
							val.setVisibility(View
									.VISIBLE);
						}
					} else {
						if (headerShoutcast != null) {
							headerShoutcast.setVisibility
									(View.GONE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility
									(View.GONE);
						}
						if (val != null) {
							val.setVisibility(View.GONE
							);
						}
					}
					View headerDesc = trackInfoView
							.findViewById(R.id.description_heading)
					;
					View lineDesc = trackInfoView
							.findViewById(R.id.description_line)
					;
					val = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (headerDesc != null) {
							headerDesc.setVisibility(View
									.VISIBLE);
						}
						if (lineDesc != null) {
							lineDesc.setVisibility(View
									.VISIBLE);
						}
						if (val != null) {
							val.setText
									(trackInfoDescription);
							val.setVisibility(View
									.VISIBLE);
							// Restore original scroll position of the dialog contents.
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id
											.scrollview);
							// The saved offset is applied from a posted runnable rather than at
							// once, so it runs after this prepare call and after the description
							// text has been set.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerDesc != null) {
							headerDesc.setVisibility(View
									.GONE);
						}
						if (lineDesc != null) {
							lineDesc.setVisibility(View
									.GONE);
						}
						if (val != null) {
							val.setVisibility(View.GONE
							);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG_ID: {
				// Preparing the progress dialog starts the loader that fits the selected item.
				// Each loader reports through a listener that calls showTrackInfo, which replaces
				// this dialog with the info dialog.
				final AudioItem item = trackItem;
				if (item != null) {
					// Live streams are queried only when their uri differs from lastHtml;
					// otherwise empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						// Check whether the content is new, and warrants loading.
						if (isDifferentFromLastHtml(item.uri)) {
							trackItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onResult(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
							ShoutcastInfoLoader loader = new ShoutcastInfoLoader(
									callback);
							trackInfoTask = loader;
							loader.execute(item.uri);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						trackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onResult(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset()) {
							// This is from the app's assets folder.
							TrackInfoLoader loader = new TrackInfoLoader(
									callback);
							trackInfoTask = loader;
							try {
								String fileName = item.uri;
								// The asset path is the playlist's audioFolder, a slash and the
								// file name when a folder is set. For example, folder sounds and
								// file a.mp3 give sounds/a.mp3; without a folder the bare name is
								// opened.
								String folder = playlist.audioFolder;
								String
										uri =
										folder != null && !"".equals(folder)
												? folder + "/" + fileName : fileName;
								loader.execute(getAssets().openFd(uri));
							} catch (IOException x) {
								x.printStackTrace();
								trackInfoTask = null;
								trackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							// This is from a URL.
							UrlTrackInfoLoader loader = new UrlTrackInfoLoader(
									callback);
							trackInfoTask = loader;
							loader.execute(item.uri);
						}
					}
				} else {
					// Without an item there is nothing to load, so the progress dialog is removed
					// from a posted runnable after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the shuffle submenu item for the effective mode is checked, so
		// it matches changes made with the control buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();
				MenuItem shuffleModeMenuItem = shuffleMenu
						.findItem(mode == Playlist.ShuffleMode
								.SEQUENTIAL ? R.id
								.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				// Starts at repeat_mode_off, so any mode not listed in the switch falls back to
				// that item.
				int repeatModeId = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						repeatModeId = R.id
								.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatModeId = R.id
								.repeat_mode_single;
						break;

					case OFF:
						repeatModeId = R.id
								.repeat_mode_off;
						break;
				}
				MenuItem repeatModeMenuItem = repeatMenu
						.findItem(repeatModeId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Callback for when the user grants or denies this app permission to a resource.
	 *
	 * @param requestCode  A unique code identifying the request.
	 * @param permissions  The name of the permissions granted/denied.
	 * @param grantResults The result code for each permission request (index-based).
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// The request code tells which sound the storage permission was for, and the track comes
		// from pendingTrackIndex. A denied or empty result does nothing, and the pending pair is
		// cleared in every case, including codes passed to the parent.
		switch (requestCode) {
			case PERM_REQUEST_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERM_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERM_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Be sure to call through to parent first.
		super.onRestart();
		// If the playlist is expandable...
		if (playlistExpandable) {
			// After a restart, an expandable playlist is refreshed according to the manager's
			// recorded status. EXPANDED runs expansion again, SAVED reloads with a one-day age
			// limit, and other statuses do nothing.
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio620799_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the views
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// If we're getting info about this track, save that fact.
		if (trackItem != null) {
			// A non-null trackItem means a fetch is in progress. Saving it lets onCreate detect
			// this and load the playlist with a zero age limit.
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		// Save indication of whether the track info dialog is currently
		// showing.
		savedInstanceState.putBoolean("ShowingTrackInfo"
				, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no offset is written, and the restore in onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Get the current scroll position of the dialog contents.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription"
				, trackInfoDescription);
		savedInstanceState.putBoolean
				("StartProgressWhenActionReady",
						progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
				refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText",
				statusText);
	}

	/**
	 * Start the activity.
	 */
	@Override
	public void onStart() {
		// Be sure to call through to parent first.
		super.onStart();
		// onStart reads the play mode, binds and starts the services, registers the receivers,
		// then refreshes the controls. Each step is guarded, so repeated starts do not bind or
		// register twice.
		playMode = PodcastPreferences
				.getPlayMode(this);
		// Bind to the playback service if not bound already.
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService, so another onStart before the connection arrives
			// does not issue a second bind.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app689680.audio.action.START",
					null, this, AudioService.class
			);
			intent.putExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Start and bind to the audio cache service if not bound already.
		if (!cacheBound) {
			// The cache service is both started and bound, so it keeps running after unbinding,
			// and BIND_IMPORTANT raises its priority while bound. cacheBound takes bindService's
			// success result.
			Intent cacheIntent = new Intent("com.mivorio.dev603083.app689680.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		// Set up to receive broadcasts from the audio service.
		if (audioServiceReceiver == null) {
			// A non-null receiver field means the receiver is registered. onStop unregisters each
			// one and sets it to null, so the next onStart registers a fresh one.
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app689680.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Set up to receive broadcasts from the ringtone service.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev603083.app689680.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Set up to receive broadcasts from the PlaylistManager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Update playback controls.
		updateControls();
	}

	@Override
	public void onStop() {
		// Be sure to call through to parent first.
		super.onStop();
		// If this is expandable and the playlist manager is not busy, save to disk.
		if (playlistExpandable && (!Audio620799_PlaylistManager.isSavingOrExpanding(this))) {
			// Saving is skipped while the manager is already saving or expanding.
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from services bound in onStart()
		if (serviceBinding) {
			// Unbinds whenever a bind was issued, even if the connection never completed, and
			// clears both flags so onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		// If we added a receiver.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// If we added a receiver.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// If we added a receiver.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear object references to keep from leaking.
		titleView = null;
		// Cached views are dropped; the lazy lookups find them again after a restart.
		seekBar = null;
		// Cancel refresh indicator
		hideRefreshIndicator();
	}

	/** Called back when the toolbar swatch is ready. */
	@Override
	protected void onToolbarSwatchReady(int color, int
			accentColor) {
		// A color of -1 means no toolbar color was extracted, so only the accent colors are
		// applied again.
		if (color != -1) {
			toolbarColor = color;
			// Set the toolbar color on the music controls.
			LinearLayout controls = (LinearLayout) findViewById
					(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from the write-settings screen. If the permission is now held and a sound
		// request is pending, the storage step resumes with the saved type and track; otherwise
		// the pending request is dropped.
		if (requestCode == PERM_REQUEST_SAVE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// The settings permission was not granted.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620799_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray
				(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is offered only when the shared NavigationHelper reports the parent
		// reachable for the given key string.
		return navigationHelper
				.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions are ignored. Any other position plays through playTrack, which hands the
	 * whole playlist to the service.
	 */
	@Override
	public void onTrackSelected(int trackPosition) {
		// Only respond if a valid track was selected.
		if (trackPosition < 0) {
			return;
		}
		// Set the current track.
		playTrack(trackPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int
			listPosition) {
		// Nothing is added for a missing playlist or an invalid position. Every entry carries the
		// list position as its item ID, so the handler knows which track it refers to.
		if (playlist == null || (playlist.isValidIndex(listPosition) == false)) {
			return;
		}
		AudioItem item = playlist.getItem(listPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CATEGORY_TRACK_INFO, listPosition, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		}
		// Allow user to set ringtone.
		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices that report phone service.
			if (hasPhoneService()) {
				menu.add(CATEGORY_RINGTONE, listPosition, Menu.NONE, R.string
						.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(CATEGORY_NOTIFICATION_SOUND, listPosition, Menu.NONE,
					R.string.audio_context_menu_notification_sound
			);
		}
		if (alarmEnabled) {
			menu.add(CATEGORY_ALARM_SOUND, listPosition, Menu.NONE, R.string
					.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CATEGORY_SHARE, listPosition, Menu.NONE, R.string
					.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the index.
		int listPosition = item.getItemId();
		// The item ID holds the list position set in onCreateTrackMenu; an ID of -1 is passed to
		// the parent instead.
		if (listPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int category = item.getGroupId();
		Intent intent = null;
		switch (category) {
			case CATEGORY_TRACK_INFO:
				// The item must be stored before showDialog, because preparing the progress dialog
				// reads trackItem to choose a loader. The local variable shadows the field, hence
				// the qualified assignment.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(listPosition);
					if (trackItem != null) {
						Audio620799.this.trackItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listPosition);
					// Only downloadable, non-live items take this path. A PendingIntent that plays
					// this index from this playlist, carrying a second PendingIntent that reloads
					// the saved playlist, goes to the cache service along with the download.
					if (trackItem != null && trackItem.isDownloadable()
							&& !trackItem.type.isLiveStream()) {
						final int requestCode = RequestCodes
								.next();
						String title = trackItem.title;
						Intent playIntent = new
								Intent("com.mivorio.dev603083.app689680.audio.action.PLAY",
								null, this, AudioService
								.class
						);
						playIntent.putExtra
								("com.mivorio.dev603083.app689680.extra.TRACK_INDEX",
										listPosition);
						playIntent.putExtra
								("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE",
										0
								);
						if (playlist != null) {
							playIntent.putExtra
									("com.mivorio.dev603083.app689680.extra.PLAYLIST_ID",
											playlist.id
									);
						}
						playIntent.putExtra
								("com.mivorio.dev603083.app689680.extra.PLAYLIST_MANAGER_PREFIX",
										Audio620799_PlaylistManager.getActionPrefix()
								);
						if (title != null && !title.isEmpty()
								) {
							playIntent.putExtra
									("com.mivorio.dev603083.app689680.extra.TITLE",
											title);
						}
						Intent
								loadIntent =
								Audio620799_PlaylistManager.createLoadIntent(this,
										"Audio620799_playlist.json");
						playIntent.putExtra
								("com.mivorio.dev603083.app689680.extra.PLAYLIST_LOAD_INTENT"
								, PendingIntent
										.getService
												(this,
												RequestCodes
														.next(),
														loadIntent, 0));
						PendingIntent
								pendingIntent =
								PendingIntent.getService(
										this,
										requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise the same request goes out as a DOWNLOAD intent carrying
							// the uri, the autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								// Download the track and play it when ready.
								audioCacheService.downloadFile
										(trackItem.uri, false, true, pendingIntent);
							} else {
								// Schedule the download with autoplay.
								intent = new Intent
										("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD",
												null, getApplicationContext
														(), AudioCacheService.class
										);
								intent.putExtra
										("com.mivorio.dev603083.app689680.extra.FROM_URI",
												trackItem
														.uri);
								intent.putExtra(
										"com.mivorio.dev603083.app689680.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.mivorio.dev603083.app689680.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R
									.string
									.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;

			// Playing a cached copy and streaming both take the same path through playTrack.
			case CONTEXT_MENU_PLAY_CACHED_FILE:
			case CONTEXT_MENU_PLAY_STREAM:
				playTrack(listPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Downloads without autoplay, by a direct call when the cache service is bound or a
			// DOWNLOAD intent otherwise. Live or non-downloadable items are skipped.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(listPosition);
					if (trackItem != null && trackItem.isDownloadable()
							&& !trackItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							// Schedule the download.
							intent = new Intent
									("com.mivorio.dev603083.app689680.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
							intent.putExtra
									("com.mivorio.dev603083.app689680.extra.FROM_URI",
											trackItem.uri);
							intent.putExtra
									("com.mivorio.dev603083.app689680.extra.AUTOPLAY",
											false
									);
							startService(intent);
						} else {
							audioCacheService.download
									(trackItem.uri, false);
						}
					}
				}
				break;

			// Removes the stored copy through the bound cache service, or with a DELETE intent
			// when it is not bound.
			case CONTEXT_MENU_DELETE_STORAGE_COPY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent
									("com.mivorio.dev603083.app689680.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
							intent.putExtra("com.mivorio.dev603083.app689680.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.delete(audioItem
									.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem
								.uri);
					}
				}
				break;

			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service holds. The resume position and transient state are reset before the
			// command is sent.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = (playlist.isSamePlaylist
							(audioService.getPlaylist()) && playlist
							.isCurrentIndex(listPosition));
					if (isCurrentPlaylist) {
						audioService.resumePosition = 0;
						audioService.setTransientState(false);
						startService(new Intent(audioService
								.getActionPause(), null,
								this, audioService.getClass()
						));
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = (playlist.isSamePlaylist
							(audioService.getPlaylist()) && playlist
							.isCurrentIndex(listPosition));
					if (isCurrentPlaylist) {
						audioService.resumePosition = 0;
						audioService.setTransientState(false);
						startService(new Intent(audioService
								.getActionStop(), null,
								this, audioService.getClass()
						));
					}
				}
				break;

			// Reset seeks a playing current track to 0 and zeroes its saved progress in the cache.
			// For other rows only the cached progress is zeroed, and without the cache service
			// nothing changes, so the list is not redrawn.
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean needsUpdate = true;
					boolean isCurrentPlaylist = (playlist.isSamePlaylist
							(audioService.getPlaylist()) && playlist
							.isCurrentIndex(listPosition));
					if (isCurrentPlaylist) {
						// Move playback back to the beginning.
						audioService.resumePosition = 0;
						audioService.setTransientState(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri
									(listPosition), 0);
						}
					} else {
						if (audioCacheService != null) {
							// Reset position to beginning
							audioCacheService.setProgress
									(playlist.getItemUri
											(listPosition), 0);
						} else {
							needsUpdate = false;
						}
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Ringtone, notification and alarm follow one chain. Write-settings permission comes
			// first and is always granted below Build.VERSION_CODES.M, then storage permission
			// through requestSoundPermission, then setAudioAsSound.
			case CATEGORY_RINGTONE:
				if (ringtoneEnabled) {
					// Check that the app has permission to write to the Settings,
					// to set the ringtone (Android 6+).
					if (canWriteSettings()) {
						// Check whether we also have permission to write to external
						// storage.
						requestSoundPermission
								(PERM_REQUEST_RINGTONE,
										listPosition);
					} else {
						// We need to ask for permission to write to the Settings.
						requestWriteSettingsPermission
								(PERM_REQUEST_RINGTONE,
										listPosition);
					}
				}
				break;

			case CATEGORY_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					// Check whether we have permission to write to the Settings.
					if (canWriteSettings()) {
						// Check whether we also have permission to write to external
						// storage.
						requestSoundPermission(PERM_REQUEST_NOTIFICATION_SOUND
								, listPosition);
					} else {
						// We need to ask for permission to write to the Settings.
						requestWriteSettingsPermission
								(PERM_REQUEST_NOTIFICATION_SOUND,
										listPosition);
					}
				}
				break;

			case CATEGORY_ALARM_SOUND:
				if (alarmEnabled) {
					// Check that the app has permission to write to Android Settings,
					// for alarm sound (Android 6+).
					if (canWriteSettings()) {
						// Check whether we have permission to write to external
						// storage.
						requestSoundPermission(PERM_REQUEST_ALARM_SOUND,
								listPosition);
					} else {
						// We need to ask for permission to write to the Settings.
						requestWriteSettingsPermission(PERM_REQUEST_ALARM_SOUND,
								listPosition);
					}
				}
				break;

			// Builds the same listening_to text as the toolbar Share, from this row's item. On a
			// missing item or playlist a toast is shown and intent stays null, so nothing is
			// started.
			case CATEGORY_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AdConfig
										.resolveTitle(this, titleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									shareText
							);
						} else {
							Toast.makeText(this, R.string
									.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(this, R.string
								.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its guards skipped the action.
		return true;
	}

	/**
	 * Set the selected audio as ringtone or notification sound via the ringtone service.
	 *
	 * @param trackPosition Index of audio item to set as ringtone.
	 * @param soundType     Type of sound to set. RingtoneManager.TYPE_RINGTONE,
	 *                      RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
	private void setAudioAsSound(int trackPosition, int soundType) {
		// Make sure external storage is mounted before proceeding.
		if (!isExternalStorageMounted()) {
			// Checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, and phone service for ringtones. Each failure ends with a toast, naming the
			// sound type where relevant.
			Toast.makeText(this, getString(R.string
							.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string
					.error_no_playlist, Toast.LENGTH_LONG
			).show();
			return;
		}
		// If the item exists...
		AudioItem item = playlist.isValidIndex(trackPosition) ?
				playlist.getItem(trackPosition) : null;
		if (item == null) {
			Toast.makeText(this, R.string
					.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R
					.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Inform the user if the ringtone is requested on a device
		// without phone service.
		if (!hasPhoneService() && soundType == RingtoneManager
				.TYPE_RINGTONE) {
			Toast.makeText(this, R.string
					.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Set the selected item as the sound.
		Intent intent = new Intent(this, SetRingtoneService
				.class);
		// The item, the playlist's audio folder and the RingtoneManager type go to
		// SetRingtoneService. Its result comes back as a RINGTONE_SET or ERROR broadcast to
		// SetRingtoneReceiver.
		intent.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.AUDIO_ITEM"
				, item);
		intent.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.AUDIO_FOLDER"
				, playlist.audioFolder);
		intent.putExtra("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_TYPE"
				, soundType);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Below Build.VERSION_CODES.M there is no runtime write-settings permission, so the result
		// is true.
		return (Build.VERSION.SDK_INT < Build
				.VERSION_CODES.M ||
				(Settings.System.canWrite(this)));
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager =
				(TelephonyManager)
						getSystemService
								(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE turns the ringtone option off.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks whether Android external storage is available.
	 *
	 * @return Returns true if external storage is available for read and write.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState
				();
		// Only the fully mounted state counts, so read-only media returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Get the user-friendly name of a sound type.
	 *
	 * @param soundType A supported sound type.
	 * @return A user-friendly name for the sound type.
	 */
	private String getSoundTypeName(int soundType) {
		int resid;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(soundType));
		}
		return getString(resid);
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R
					.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Stores the pending type and track, then asks the user. OK opens the system write-settings
	 * screen for this package with PERM_REQUEST_SAVE_SETTINGS, and onActivityResult continues from
	 * there; Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int
			                                            type, final int trackIndex) {
		// Save these for use in the callback function.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string
						.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new
										Intent
										(Settings
												.ACTION_MANAGE_WRITE_SETTINGS
										);
								intent.setData(Uri.parse
										("package:com.mivorio.dev603083.app689680"));
								startActivityForResult
										(intent,
												PERM_REQUEST_SAVE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns the analytics event name for this activity.
	 *
	 * @return Name of the event used by this activity.
	 */
	private static String getEventName() {
		// Lower-cases the prefix and appends the suffix, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns true if the given cache file exists on storage.
	 */
	private boolean cachedFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service maps that name to.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Resets the seek bar and the current time display.
	 */
	private void resetProgress() {
		// The seek bar is looked up again when needed, because onStop clears the reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Brings a newly loaded playlist in line with the playlist held by the audio service,
	 * then hands it to the service.
	 */
	private static void syncPlaylistWithService(Audio620799 activity, Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. Playlist.beginSync is called before
		// any comparison with the service's playlist.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service still holds exactly the activity's current playlist, the index
				// search is skipped. When it holds another playlist that does not match the new
				// one, the method returns without handing anything over.
				if (!servicePlaylist.isSameAs(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is used only if the item at that index matches
					// the one the service is playing. Otherwise the playing item is searched in
					// the new list, first as an item and then by uri; for example, index 3 with
					// the playing item found at 5 gives 5, and not found gives -1, leaving the
					// current index unchanged.
					if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state before it replaces the
				// service's playlist, and resumePosition is reset to 0.
				newPlaylist.playerState = activity.audioService.getPlayerState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.resumePosition = 0;
		}
	}

	/**
	 * An implementation of {@link BroadcastReceiver} that handles broadcasts from the main
	 * audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback started from another screen does not change these controls.
			String action = intent.getAction();
			// We only care about events for the active playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev603083.app689680.broadcast.STATE_CHANGED".equals(
					action)) {
				// Player state changed
				final String stateString =
						intent.getStringExtra("com.mivorio.dev603083.app689680.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev603083.app689680.extra.PLAYER_TYPE",
                            0);
				AudioService.PlayerState state;

				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name makes it throw IllegalArgumentException.
				state = AudioService.PlayerState.valueOf(stateString
				);
				switch (state) {
					// Stopped resets progress and shows play. The title is blanked unless it
					// already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								(!statusText.equals(getString(R
										.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					// Preparing already shows pause and zeroes the progress, so the controls look
					// active before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService
									.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Playing refreshes all controls, which also restarts the one-second progress
					// poll.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts the blinking of the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
				}
				// The list is redrawn after any state change, including states not listed above.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev603083.app689680.broadcast.POSITION_CHANGED".equals(action)) {
				// Set current position from seek position.
				if (seekBar != null) {
					// The seek position comes from the broadcast, defaulting to 0, and updates
					// both the bar and the time label.
					int seekPosition = intent.getIntExtra
							("com.mivorio.dev603083.app689680.extra.SEEK_POSITION", 0
					);
					seekBar.setProgress(seekPosition
					);
					setCurrentTimeText(TimeFormatter.format
							(seekPosition));
				}
			} else if ("com.mivorio.dev603083.app689680.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update status text.
				String statusText = intent.getStringExtra
						("com.mivorio.dev603083.app689680.extra.NOW_PLAYING_TEXT");
				// The local statusText shadows the field, which is read through Audio620799.this.
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped and the current title is not no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlayerState() ==
							AudioService.PlayerState.Stopped) {
						if (Audio620799.this.statusText != null &&
								(!Audio620799.this.statusText.equals(getString(R.string
										.no_track)))) {
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev603083.app689680.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev603083.app689680.broadcast.ERROR".equals(
					action)) {
				// Show the error message as the track title.
				final String errorMessage = intent.
						getStringExtra("com.mivorio.dev603083.app689680.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a missing message leaves the title
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so onSaveInstanceState and the
	 * receivers still see the latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		// Save the status text.
		statusText = trackTitle;
		// If we don't have a handle to the title view
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * An implementation of {@link BroadcastReceiver} for broadcasts from the audio cache
	 * service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A helper class for keeping the cache state in sync with the audio
	 * service, in order to update the list icons to match the true state.
	 */
	final class CacheSyncTask extends AsyncTask<Void,
			Void, Boolean> {
		Audio620799 activity;

		/**
		 * Reconciles each playlist item's cache entry with the keep-downloads and download-queue
		 * settings and with what the service is playing. It returns whether any entry changed, so
		 * onPostExecute can redraw the list.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean
						keepDownloads =
						CacheSettings.isKeepDownloadsEnabled();
				boolean
						autoDownload =
						CacheSettings.isDownloadQueueEnabled();
				if (activity.audioService != null) {
					boolean
							isCurrentPlaylist =
							activity.playlist
									.isSamePlaylist(activity
									.audioService
									.getPlaylist());
					// Outside the service's playlist, AudioItem.empty() stands in for the playing
					// item. The loop below stops early once the task is cancelled.
					AudioItem currentItem = isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					// For each item in the playlist.
					int
							count =
							activity.playlist
									.size();
					changed = false;
					for (int i = 0;
					     (i < count) && (!
							     isCancelled ());
					     i++) {
						AudioItem item = activity
								.playlist
								.getItem(i);
						if (item == null) {
							continue;
						}
						String
								uri =
								item.uri;
						boolean isPlayingItem = item.isSameTrack(currentItem);
						if (activity.audioCacheService
								.isCachedFile(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);
							// Persistence follows the keep-downloads setting. A persistent entry
							// loses persistence unless keeping is on and its file exists; a
							// downloaded entry gains it under the same condition, or otherwise
							// falls back to NONE.
							if (cacheItem.persistent) {
								if (!(keepDownloads && activity.cachedFileExists(cacheItem.filePath))) {
									activity.audioCacheService.setPersistent(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setPersistent(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// With the queue enabled, queued downloadable non-live items start
							// downloading. Entries still marked playing or streaming that are not
							// the service's current track become STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								// Download queued items, except live streams.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService
											.download
													(item.uri, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isPlayingItem)) {
								// The item is no longer the one being played.
								activity.audioCacheService
										.setStatus
												(uri,
														CacheItem
																.CacheState
																.STOPPED
												);
								changed =
										true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused. In any other player state the entry is left
						// unchanged and not counted.
						if (isCurrentPlaylist && isPlayingItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying(

							)) {
								if (activity.audioService.isStreaming(

								)) {
									state =
											CacheItem
													.CacheState.STREAMING;
								} else {
									state =
											CacheItem
													.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri,
									state);
							changed =
									true;
						}
					}
				} else {
					// For each item in the playlist.
					int
							count =
							activity.playlist
									.size();
					// Without a playback service only the persistence rules run. Entries skipped
					// by continue are not counted as changes.
					changed = false;
					for (int i = 0;
					     (i < count) && (!
							     isCancelled ());
					     i++) {
						AudioItem item = activity.playlist
								.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService
								.isCachedFile(uri)) {
							CacheItem cacheItem = activity.audioCacheService
									.getItem(uri);
							if (cacheItem.persistent) {
								if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setPersistent(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepDownloads && activity.cachedFileExists(cacheItem.filePath)) {
									activity.audioCacheService.setPersistent(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does nothing. Otherwise the list redraws only if some entry
			// changed.
			if (isCancelled()) {
				return;
			}
			if (result && (activity.recyclerView !=
					null)) {
				RecyclerView.Adapter adapter = activity
						.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * An implementation of {@link BroadcastReceiver} for broadcasts from the
	 * ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app689680.SetRingtoneService.RINGTONE_SET".
					equals(action)) {
			} else if ("com.mivorio.dev603083.app689680.SetRingtoneService.ERROR".equals
					(action)) {
			}
		}
	}

	/**
	 * An implementation of {@link BroadcastReceiver} that handles broadcasts from the main
	 * PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Load and expand results follow one sequence. First it decides, against the old
			// playlist, whether the service should take the new one; then it adopts the manager's
			// playlist with the effective modes, syncs it with the service, redraws the list and
			// indicators, and hands it over if so decided.
			String action = intent.getAction();
			// Did we load a playlist ?
			if ("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Determine whether the audio service should take over the new playlist.
				boolean
						serviceTakesPlaylist =
						!((audioService == null) ||
								(audioService.getPlaylist() != null &&
								!audioService
										.getPlaylist()
										.isSamePlaylist(playlist)));
				// serviceTakesPlaylist, computed just above against the old playlist, is true when
				// the service has no playlist or holds the same one. The modes are read before the
				// switch, so the incoming playlist gets the user's effective modes rather than its
				// stored ones.
				Playlist.RepeatMode
						repeatMode =
						getEffectiveRepeatMode();
				Playlist.ShuffleMode
						shuffleMode =
						getEffectiveShuffleMode();
				Playlist returnedPlaylist = Audio620799_PlaylistManager
						.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					// Setup the repeat mode and shuffle mode from user's current
					// preferences or playlist defaults.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Synchronize the playlist with the audio service.
					syncPlaylistWithService
							(
									Audio620799.this,
									playlist
							);
					// Update the UI views
					updateList();
					updateShuffleIndicator
							(getEffectiveShuffleMode
									());
					updateRepeatIndicator
							(getEffectiveRepeatMode(

							));
					// A freshly loaded playlist is saved straight back through the manager. The
					// expanded path skips this step because the expand request asked the manager
					// to save.
					savePlaylist();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Update the playback controls.
					updateControls();
					// Start blinking if playback of this playlist is paused.
					if (audioService != null && isPlayingCurrentPlaylist(
					) && audioService
							.getPlayerState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
				return;
			}
			// The playlist couldn't be loaded.
			if ("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand it...
				expandPlaylist();
				return;
			}
			// ... or it was expanded...
			if ("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Determine whether the audio service should take over the new playlist.
				boolean
						serviceTakesPlaylist =
						!((audioService == null) ||
								(audioService.getPlaylist() != null &&
								!audioService
										.getPlaylist()
										.isSamePlaylist(playlist)));
				Playlist.RepeatMode
						repeatMode =
						getEffectiveRepeatMode();
				Playlist.ShuffleMode
						shuffleMode =
						getEffectiveShuffleMode();
				Playlist returnedPlaylist = Audio620799_PlaylistManager
						.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Synchronize the playlist with the audio service.
					syncPlaylistWithService
							(
									Audio620799.this,
									playlist
							);
					// Update the UI views
					updateList();
					updateShuffleIndicator
							(getEffectiveShuffleMode
									());
					updateRepeatIndicator
							(getEffectiveRepeatMode(

							));
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist
						);
						audioService.resumePosition = 0;
					}
				}
				// The refresh indicator is hidden after expansion, even when no playlist was
				// returned.
				hideRefreshIndicator();
				return;
			}
			// ... else handle error.
			if (!"com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action)
					&& "com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.broadcast.ERROR".equals
					(action)) {
				// Only ERROR broadcasts reach this point, and PLAYLIST_SAVED falls through with no
				// action. ERROR_EXPANDING hides the indicator, and an unknown status name makes
				// valueOf throw.
				String statusString = intent
						.getStringExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Start expanding the playlist.
	 */
	private void expandPlaylist() {
		// An empty template playlist with this screen's id, load mode and effective modes is
		// published through setCurrentPlaylist before the request. The resource array IDs in the
		// intent name the track sources.
		Intent intent = new Intent(
				"com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.action.EXPAND", null
				, getApplicationContext(),
				Audio620799_PlaylistManager.class
		);
		// Build a playlist, to use when making extra checks against the
		// returned data.
		Playlist.Builder builder = new Playlist.
				Builder(this);
		builder.id = "Audio620799/playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio620799_PlaylistManager.setCurrentPlaylist(builder.build()
		);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio620799_track_files);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio620799_track_titles);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio620799_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio620799_track_types);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME",
				"Audio620799_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager store the result itself. The indicator stays up
		// until the result broadcast arrives.
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	/**
	 * Show the current playlist in the track list.
	 */
	private void updateList() {
		// The adapter is created once with this activity in its three listener roles and later
		// only given the new playlist. The saved scroll index is restored afterwards.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(
					this, this, this,
					playlist));
		} else {
			// Swap the list
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Start playing the requested track.
				boolean isServicePlaylist
						= (playlist.isSamePlaylist
						(audioService.getPlaylist()));
				// By operator precedence, this plays when the service is stopped, or when it is
				// paused on a different playlist. A service that is playing, or paused on this
				// playlist, is left alone.
				if (audioService.isStopped() || audioService
						.isPaused() && (!isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServicePlaylist
						= (playlist.isSamePlaylist
						(audioService.getPlaylist()));
				if (audioService.isStopped() || audioService
						.isPaused() && (!isServicePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Start playing a track, given its index in the current playlist.
	 *
	 * @param trackIndex The index of the current track.
	 */
	private void playTrack(int trackIndex) {
		// The current index is set first. If the adapter has no item at that index, the method
		// stops without contacting the service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter)
				recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setTransientState(false);
			Intent intent = new Intent(audioService
					.getActionPlay(),
					null, this, audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev603083.app689680.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// titleView is dropped so the next setTrackTitle looks it up again. If the service is
			// not bound yet, binding with the play intent lets onServiceConnected refresh the
			// controls; otherwise they are refreshed now.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent
						, playbackConnection, Context.
								BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// The scroll position comes from the activity's own preferences under listIndex,
			// defaulting to the top.
			int savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) {
			return;
		}
		// Get the position of the first completely visible list item.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no row is fully visible, for example in an empty list, and is stored
		// as 0.
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState",
							playlist.playerState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Save the dynamic playlist.
	 */
	private void savePlaylist() {
		final Intent
				intent =
				new Intent
						("com.mivorio.dev603083.app689680.Audio620799.PlaylistManager.action.SAVE", null
								, this,
								Audio620799_PlaylistManager.class
						);
		intent.putExtra("com.mivorio.dev603083.app689680.PlaylistManager.extra.FILENAME",
				"Audio620799_playlist.json");
		// The playlist reaches the manager through a static setter before the SAVE request, since
		// only the file name travels in the intent.
		Audio620799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancel refresh indicator.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Display refresh indicator.
	 */
	private void showRefreshIndicator() {
		// Before the menu exists, the request is remembered in progressPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem == null) {
			progressPending = true;
			return;
		}
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * After stopping the blinker, the label is forced visible, so a hidden blink phase does not
	 * stay on screen.
	 */
	private void stopBlinking() {
		if ((progressBlinker != null) &&
				(currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE
			);
		}
	}

    /** Update the playback controls. */
    private void updateControls() {
		// The seek bar is looked up again on every call, because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Are we playing this playlist ?
			if (audioService == null || (!isPlayingCurrentPlaylist())) {
				// Without a service, or with the service on another playlist, the controls go to
				// an idle state: bar disabled at 0, both times 0:00, play shown and the title set
				// to no_track.
				seekBar.setEnabled(
						false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Update the playlist icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter
						();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Setup the seek bar and play/pause controls
				seekBar.setEnabled(true);
				// The service's duration becomes the bar's maximum, so bar progress and service
				// positions share the same units. The total time shows 0:00 when the duration is
				// -1.
				if (audioService.isPrepared()) {
					// Set the progress bar's maximum value..
					seekBar.setMax(
							audioService.getDuration());
					// The title is replaced with the service text only when it is unset or shows
					// no_track, so an error message already in the title stays.
					if (titleView == null || statusText == null || statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					final String timeString;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format
								(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					// Display total time, if we got it.
					String totalTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter
								.format(duration);
					}
					setTotalTimeText(totalTime);
					// If playing, schedule periodic update of the display
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000
						);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each call. User drags seek the
				// service only when this playlist is the service's, but the time label follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar
						.OnSeekBarChangeListener() {
					@Override
					public void
					onProgressChanged(SeekBar seekBarArg,
					                  int progress,
					                  boolean fromUser) {
						if (fromUser) {
							if (audioService !=
									null) {
								if (isPlayingCurrentPlaylist()) {
									audioService
											.seekTo
													(progress);
								}
								setCurrentTimeText
										(TimeFormatter.format
												(progress
												)
										);
							}
						}
					}

					@Override
					public void onStartTrackingTouch
							(SeekBar seekBarArg) {
					}

					@Override
					public void onStopTrackingTouch
							(SeekBar seekBarArg) {
					}
				});
				updatePlayPauseButtons
						(audioService.isPlaying());
			}
		}
	}

	/**
	 * Returns true if this activity's playlist is the one held by the audio service.
	 *
	 * @return Returns true if this activity's playlist is active.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Gates control updates and service broadcasts, and is false whenever the service or the
		// playlist is missing.
		return (audioService != null &&
				playlist != null &&
				playlist
						.isSamePlaylist(audioService
								.getPlaylist()));
	}
}
