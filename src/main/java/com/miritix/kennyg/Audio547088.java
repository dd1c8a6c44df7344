/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio547088_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field. Controls and row context menus send action intents to the services with startService,
 * while AudioServiceReceiver keeps the seek bar, times, title and row states in step with the
 * service's broadcasts. onStart binds both services and registers the three receivers, and onStop
 * saves the playlist, unbinds and unregisters, so every service reference must be null-checked.
 * Shuffle and repeat modes persist in a private SharedPreferences file, and the track info dialog
 * fetches metadata in a background task.
 */
package com.miritix.kennyg;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.miritix.kennyg.AudioService.PlaybackState;
import com.miritix.kennyg.CacheItem.CacheItemStatus;
import com.miritix.kennyg.Playlist.AdvanceReason;
import com.miritix.kennyg.Playlist.LoadPolicy;
import com.miritix.kennyg.Playlist.PlayOrder;
import com.miritix.kennyg.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every control and row action is dispatched through this one instance.
 */
public class Audio547088 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// ****************
	// FIELDS
	// ****************

	// Analytics
	private static final String Activity_Type_For_Analytics = "Audio";

	private static boolean enabled = true;
	/**
	 * Shared by all instances; only isParentReachable uses it, to test whether the current theme
	 * is the "material" one.
	 */
	private static AndromoActivity.ThemeChecker sharedHelper = new AndromoActivity.ThemeChecker();

	// Track info dialog
	boolean showingTrackInfo;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved with
	 * the instance state so onPrepareDialog can refill a dialog that the system restores after
	 * recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; onPrepareDialog hides the heading, line and text of any
	 * section whose string is null or empty, and all six are saved and restored across recreation.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * The item whose info the progress dialog 3 is fetching; non-null means a fetch is wanted or
	 * running. It is saved as a parcelable, and finding it on restore makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL of the last stream whose metadata fetch failed; isNewUrl compares against it so dialog 3
	 * does not refetch that stream. Declared volatile so a write made on any thread is seen by the
	 * UI thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * Inflated once when dialog 2 is created and reused by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to read the scroll position.
	 */
	private View trackInfoView;

	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task before starting
	 * another, and onStop cancels any running one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainedOnConfigChange;

	private int toolbarColor;

	// Services and receivers
	private LocalBroadcastManager localBroadcastManager;

	// Data
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected; onDestroy clears it, but a disconnect only clears
	 * serviceBound, so the reference itself must still be checked for null everywhere.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	/**
	 * True between the cache service connecting and either a disconnect or onStop.
	 */
	private boolean audioCacheBound;
	/**
	 * Holds the return value of bindService so onStop unbinds only a bind that the system
	 * accepted.
	 */
	private boolean cacheBindRequested;

	// List related
	private boolean playlistExpandable;
	/**
	 * When set, a later service connection or refreshList starts track 0 once and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null before the menu is built or when refresh is removed;
	 * showRefreshAction falls back to the showRefreshProgress flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested before the menu existed; onCreateOptionsMenu shows it once
	 * refreshMenuItem is available.
	 */
	private boolean showRefreshProgress;

	/**
	 * Whether the options menu keeps the refresh item; it is true only for playlists that can be
	 * expanded by the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * The list this screen shows. It is replaced by the service's own playlist object when both
	 * are the same playlist, and by the manager's result when a load or expand completes.
	 */
	private Playlist playlist;
	private CacheBinding playlistLoader;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Controls
	private TextView trackTitleView;
	/**
	 * Play and pause buttons are cached on first lookup; updatePlayPauseButtons keeps exactly one
	 * of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Looked up again by refreshPlaybackUi on every call and cleared in onStop, so a stale view
	 * from a stopped activity is not updated.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Other data
	int themeColor = -1;
	/**
	 * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which row a permission flow is for; -1 in both means nothing is pending. They
	 * bridge the confirm dialog, the settings screen and the permission result callbacks.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint values; applyThemeColors replaces both before any control is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True from the moment a bind to the audio service is requested until onStop, so onStart does
	 * not issue a second bind while one is pending.
	 */
	private boolean serviceBinding = false;

	// Options settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped by each blinkTask run to alternate the current time between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index passed in the starting intent as "AutoPlayTrack"; -1 means none. It is consumed
	 * once, either by onServiceConnected or by refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity with the audio service once bound: the UI is refreshed, a paused
	 * current track starts the blinking time, and the two playlists are merged before any pending
	 * autoplay is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the null checks that follow cover the
			// case where that reference yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isServiceOnCurrentPlaylist()
					&& (audioService.getPlaybackState() == PlaybackState.Paused)) {
				if (blinkTask != null)
					blinkTask.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Same playlist already playing in the service: the activity adopts the
					// service's object, so index and playback state are shared, and the adapter is
					// switched to it; the resume position is cleared so nothing jumps to an old
					// position.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Continue with the playlist the service is already playing
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// The service has no playlist or an empty one, so it is handed this screen's
					// list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
				}
				// An explicit autoplay track wins over a pending refresh; both are cleared so
				// playback is started only once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators are read from the preferences, which stay correct even if the service
			// or playlist is missing.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file, the per-activity cache
	 * file is merged into it, and a sync of item statuses is started at once.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio547088_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			playlistLoader = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run shows the time if blinkState is set and hides it otherwise, then flips the
			// flag, so consecutive runs alternate; without a time view nothing changes.
			if (currentTimeView != null) {
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar is set to -1 and the
					// text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself one second later only while the service is
					// playing, so it stops on pause or stop and refreshPlaybackUi must start it
					// again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// *** Override methods ***

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission was granted the flow continues with the storage permission step for
		// the saved sound type and row; otherwise the pending request is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every request code, including 50, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this screen's playlist and starts it at the list's current index (0
	 * without a playlist); pause and stop are forwarded only while the service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it is playing this playlist; otherwise
			// they just move the list's own cursor and redraw the rows, without starting playback.
			if (isServiceOnCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServiceOnCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two orders and shows a toast naming the new
			// state.
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; onCreateItemContextMenu adds every entry with the row
		// position as its id. -1 means the item came from elsewhere.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1)
			return super.onContextItemSelected(item);
		// Group ids match the entries added in onCreateItemContextMenu: 1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13
		// cancel download, 14 play, 15 resume, 16 pause, 17 stop, 18 restart, 19 delete download.
		switch (item.getGroupId()) {
		case 1:
			// Setting a system sound needs write-settings access first and storage permission
			// second; the group id is reused as the request code through both steps and the row
			// travels in pendingTrackIndex.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, menuItemIndex);
				} else {
					requestWriteSettingsPermission(1, menuItemIndex);
				}
				return true;
			}
			// A disabled entry breaks out to the final return true, so the selection still counts
			// as handled.
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, menuItemIndex);
				} else {
					requestWriteSettingsPermission(2, menuItemIndex);
				}
				return true;
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, menuItemIndex);
				} else {
					requestWriteSettingsPermission(3, menuItemIndex);
				}
				return true;
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						String shareText = describeItem(selectedItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ThemeDefaults.getLabel(this, themeColor));
						// The text is shared through a plain-text ACTION_SEND chooser.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuItemIndex);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					// Only the item is recorded here; showing dialog 3 makes onPrepareDialog start
					// the fetch for pendingTrackInfoItem.
					pendingTrackInfoItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuItemIndex);
				// Download-and-play applies only to cacheable items that are not live streams;
				// others fall through to return true with no action.
				if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes, so intents
					// built for different tracks are not merged into one PendingIntent by the
					// system.
					int requestCode = RequestCodes.next();
					String title = selectedItem.title;
					// The PLAY intent fired after the download carries the row index, player type,
					// playlist id, the manager's action prefix and the title, plus a PendingIntent
					// asking the playlist manager to load the saved JSON playlist.
					Intent playIntent = new Intent("com.miritix.kennyg.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", menuItemIndex);
					playIntent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_MANAGER_PREFIX",
							Audio547088_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty())
						playIntent.putExtra("com.miritix.kennyg.extra.TITLE", title);
					Intent loadIntent = Audio547088_PlaylistManager.createLoadIntent(this,
							"Audio547088_playlist.json");
					playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// With the cache service bound the download is queued directly; otherwise
						// the cache service is started with a DOWNLOAD intent that carries the
						// same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			// Plain download, with the same cacheable and non-live-stream limits as
			// download-and-play but no playback afterward.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuItemIndex);
				if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.miritix.kennyg.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it the entry does nothing but is
			// still reported as handled.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem selectedItem = playlist.getItem(menuItemIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;
		case 14:
		// Play and Resume both restart through playTrack; for a paused current track the PLAY
		// intent carries its index.
		case 15:
			playTrack(menuItemIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; any other row is ignored.
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
				if (isCurrent) {
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
				if (isCurrent) {
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
				// Restart for the current track seeks the service to 0 and resets the item's
				// stored cache value to 0; for another row only the stored value is reset, and
				// only while the cache service is bound.
				boolean restart = isCurrent;
				if (isCurrent) {
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemValue(playlist.getItemUri(menuItemIndex), 0);
				} else {
					if (audioCacheService != null)
						restart = true;
					if (restart)
						audioCacheService.setItemValue(playlist.getItemUri(menuItemIndex), 0);
				}
				// Rows are redrawn only when a value was actually reset, so the list reflects the
				// cleared state.
				if (restart) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(menuItemIndex);
				if (selectedItem != null) {
					// Deleting goes through the bound cache service when present, otherwise
					// through a DELETE intent started on the cache service.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent intent = new Intent("com.miritix.kennyg.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.miritix.kennyg.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio547088_activity_title);

		// The music controls are inflated from a stub; an inflated id of NO_ID lets the inflated
		// root keep its own id, and the stub is hidden if inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Lookups are guarded so a button already found earlier is kept and gets its listener
		// once.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// - Use this setting to improve performance if you know that changes
		// in content do not change the child layout size in the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme color as not yet chosen.
		if (themeColor == -1)
			themeColor = ThemeDefaults.getDefaultColor(this);

		// Records whether a track info fetch was in progress before recreation, which forces a
		// fresh playlist load below.
		boolean wasGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent that started this activity
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra of -1 or missing means no track starts on its own.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the playlist manager is idle, an expandable list is loaded from its saved JSON file
		// with a max age of 86400000 ms (24 hours), or 0 when a track info dialog was involved;
		// the result arrives later through PlaylistManagerReceiver.
		if (!Audio547088_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547088_track_types,
					R.array.Audio547088_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (showingTrackInfo || wasGettingTrackInfo) ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A list that cannot be expanded is built at once from the resource arrays, using
				// the stored play order and repeat mode, and shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageFolder = "Audio547088/playlist_984841_861315_547088";
				builder = builder.fromResources(this, R.array.Audio547088_track_files,
						R.array.Audio547088_track_titles, R.array.Audio547088_track_descriptions,
						R.array.Audio547088_track_types);
				builder.loadPolicy = LoadPolicy.AUTOMATIC;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already busy, so no new request is sent; on a fresh start the flags
			// are recomputed from the resources, and a running expansion shows the refresh
			// spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio547088_track_types, R.array.Audio547088_track_files);
			}
			if (Audio547088_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Use the hardware volume controls to adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);

		// The current rotation is recorded while the display is available.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take the tint from the toolbar theme instead of a palette
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		// Dialog 2 shows the fetched track details; dialog 3 is the spinner shown while they are
		// fetched.
		switch (dialogId) {
		case 2:
			// Track info dialog
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both dismissing paths clear showingTrackInfo so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// Progress while the track info is fetched
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch, forgets the item and removes the
					// dialog, so the next showDialog(3) creates and prepares it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar as an action with its icon, or removed when hidden.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists; a spinner requested earlier is shown
		// now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so it does not deliver results to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = true;
		switch (item.getItemId()) {
		// Repeat choices need a playlist; without one the item is passed on to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				wasHandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				wasHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				wasHandled = false;
			}
			break;
		case R.id.shuffle_mode_on:
			// Shuffle choices change the mode and are also passed on to the superclass.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			wasHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			wasHandled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// Refresh stores the scroll position and playback state first, then asks the manager
			// to rebuild the playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// With a current service track the text is "listening to" the now-playing title,
			// followed by the item's URI when it has a web URI; otherwise the list's current item
			// is described, and an empty result falls back to the app label.
			String shareText = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String audioTitle = audioService.getNowPlayingText();
				if ((audioTitle != null) && (audioTitle.length() > 0)
						&& !audioTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, audioTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasWebUri()) {
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, ThemeDefaults.getLabel(this, themeColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		default:
			wasHandled = false;
		}
		// Items not handled here go to the superclass, and false is returned only when it does not
		// handle them either.
		if (!wasHandled) {
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are written each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainedOnConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialogContainer) {
		super.onPrepareDialog(id, dialogContainer);
		switch (id) {
		// Dialog 2 is filled only while showingTrackInfo is set; each of the artist, album, year,
		// stream and description sections is shown with its text or hidden entirely when its
		// string is empty.
		case 2:
			if (showingTrackInfo) {
				// Fill or hide required fields
				boolean visible;
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					visible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
					if (visible) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					visible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
					if (visible) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					visible = (trackInfoYear != null) && (trackInfoYear.length() > 0);
					if (visible) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					visible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
					if (visible) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					visible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
					if (visible) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the description text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Dialog 3 starts the fetch for the pending item: live streams use the stream task,
			// assets the asset task, and everything else the remote task.
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLiveStream()) {
					// A stream whose URL failed last time skips the network and shows the dialog
					// with empty stream info straight away.
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						// The fetch runs in the background. A failed fetch records the URL, so the next
						// request for the same stream skips the network.
						StreamMetadataTask task = new StreamMetadataTask(new Audio547088ResultListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				MetadataTask task;
				if (item.isAsset()) {
					task = new AssetMetadataTask(new Audio547088TrackInfoListener(this, item), new Audio547088ToastRunnable(this));
					trackInfoTask = task;
					try {
						String audioFileName = item.uri;
						// A list still loading after recreation gives no folder, so the open fails
						// into the item's own details.
						String audioListFolder = playlist != null ? playlist.audioFolder : null;
						// Asset paths are prefixed with the playlist's audio folder: folder
						// "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
						// leaves "a.mp3".
						String path = (audioListFolder != null) && !"".equals(audioListFolder)
								? audioListFolder + "/" + audioFileName : audioFileName;
						((AssetMetadataTask) task).execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the pending state is cleared and the dialog shows
						// the item's own title and description, so the progress dialog does not spin forever.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio547088ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				task = new RemoteMetadataTask(new Audio547088TrackInfoListener(this, item), new Audio547088ToastRunnable(this));
				trackInfoTask = task;
				((RemoteMetadataTask) task).execute(item.uri);
				return;
			}
			// With no pending item the spinner is removed on the next message loop pass, not while
			// it is still being prepared.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int id = getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem playOrderItem = shuffleMenu.findItem(id);
				if (playOrderItem != null)
					playOrderItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the ringtone, notification and alarm requests from
	 * requestRingtonePermission; a grant sets the sound for the remembered row, a denial does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable lists the manager's saved status decides what happens on return: EXPANDED
		// rebuilds the list, SAVED reloads it with a one-day max age, and any other status leaves
		// it alone.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio547088_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only when set, which is how onCreate detects an interrupted
		// fetch.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// The dialog's scroll offset is captured only while the dialog is showing.
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// If the service is not bound, this will ensure that it will be
		// started so that it continues playing when we close the activity
		if (!serviceBound && !serviceBinding) {
			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
			// player type travel in the bind intent, and serviceBinding blocks a second bind until
			// onStop.
			serviceBinding = true;
			Intent intent = new Intent("com.miritix.kennyg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop undoes it using cacheBindRequested.
		cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.miritix.kennyg.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.miritix.kennyg.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.miritix.kennyg.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusIntentFilter);
		}
		// Before the service connects this shows the empty no-track state; onServiceConnected
		// refreshes again once the service is known.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio547088_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding leaves a started service running, so playback continues after the activity
		// stops. A bind still pending or lost is undone too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
		}
		// The cache service reference is dropped at once instead of waiting for a disconnect
		// callback.
		audioCacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next start finds fresh views.
		trackTitleView = null;
		seekBar = null;
		// Also clears showRefreshProgress, so a spinner request does not carry over to the next
		// start.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
		// A title color of -1 means the swatch has none, and the controls bar keeps its color; the
		// body color is passed on to tint the icons.
		if (swatchTitleColor != -1) {
			toolbarColor = swatchTitleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchBodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ****************
	// METHODS
	// ****************

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to data, are ignored.
		if (position < 0)
			return;

		// Play track
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action and the row position as its item id, which
	 * onContextItemSelected reads back; the header shows the track title, or a generic title when
	 * the item is missing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// A context menu for a track entry
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			String title;
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio, matching the check in
			// setAsSystemSound.
			if (ringtoneMenuEnabled && hasGsmTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// A row is current only when the service plays this playlist and the row is its
			// current index.
			boolean current = isServiceOnCurrentPlaylist() && playlist.isCurrentIndex(position);
			if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if ((item != null) && (audioCacheService != null))
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			// A paused current track offers Resume instead of Play; both lead to playTrack.
			if (current && audioService.isPaused())
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			else
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (current) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current track, or for any row while the cache service is
			// bound.
			if ((audioService != null) && (current || (audioCacheService != null)))
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			if (item != null)
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * On API 23 and later the system write-settings permission is checked; earlier versions grant
	 * it with the app, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Builds the "listening to" text for an item: the title with artist, album
	 * and year in brackets, followed by the URL where the item has one.
	 */
	private String describeItem(AudioItem item) {
		// Example with title T: artist A, album B and year Y give "T (A, B, Y)"; album and year
		// give "T (B, Y)"; only year gives "T (Y)"; with a web URI a space and the URI follow.
		// Without a title the URI alone is used.
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							details = details + year;
					} else {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.hasWebUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Registers a fresh playlist with the manager carrying folder, owner and the stored modes,
	 * then asks it to expand from the resource arrays and save the result to the JSON file; the
	 * spinner stays until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.kennyg.Audio547088.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio547088_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageFolder = "Audio547088/playlist_984841_861315_547088";
		builder.loadPolicy = LoadPolicy.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio547088_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio547088_track_files);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio547088_track_titles);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio547088_track_descriptions);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio547088_track_types);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547088_playlist.json");
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Gives "audio_event" for the "Audio" type.
	 */
	private static String getAnalyticsEventName() {
		return Activity_Type_For_Analytics.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio547088_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Activity_Type_For_Analytics;
	}

	/**
	 * A private preferences file holding the shuffle and repeat modes, separate from
	 * getPreferences, which holds the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.kennyg.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// The stored name defaults to OFF; valueOf throws IllegalArgumentException for a name that
		// is not a RepeatMode constant. The playlist, the service or OFF are used only when prefs
		// is null.
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatModeStr);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Gets the play order stored in the preferences, falling back to the
	 * playlist's or the service's order
	 */
	private PlayOrder getShuffleMode() {
		// The stored name defaults to SEQUENTIAL, so the playlist and service fallbacks below are
		// reached only when prefs is null.
		SharedPreferences prefs = getPrefs();
		PlayOrder playlistOrder = null;
		if (prefs != null) {
			String playlistModeStr = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playlistOrder = PlayOrder.valueOf(playlistModeStr);
		}
		if (playlistOrder == null) {
			if (playlist != null)
				playlistOrder = playlist.playOrder;
			else if (audioService != null)
				playlistOrder = audioService.getPlayOrder();
			else
				playlistOrder = PlayOrder.SEQUENTIAL;
		}
		return playlistOrder;
	}

	/**
	 * False for a null URL or for the stream whose last fetch failed.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * Restores the plain refresh icon and cancels any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
	 * receiver adopts the list on PLAYLIST_LOADED and expands it on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.miritix.kennyg.Audio547088.PlaylistManager.action.LOAD", null, this,
				Audio547088_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547088_playlist.json");
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; any other throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int labelId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Any phone type other than NONE counts; a missing telephony manager is treated as present.
	 */
	private boolean hasGsmTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true; // If the telephony manager isn't available, default to
							// 'true'
		}
	}

	/**
	 * The test used throughout to decide whether the service's state and broadcasts belong to this
	 * screen.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The index is set on the list even when nothing plays; playback needs an item from the
	 * adapter and a service reference, and gets the playlist, a cleared resume position and a PLAY
	 * intent with the index.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : adapter.getItem(position);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes refreshPlaybackUi write the new track's title instead
			// of keeping the old text.
			trackTitleView = null;
			// Without a live binding the same intent is bound, and onServiceConnected refreshes
			// the UI; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then restores the scroll position
	 * saved by savePlaybackState.
	 */
	private void refreshList() {

		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio547088));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPosition);
		}
		if ((playlist != null) && (audioService != null)) {
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// so audio already playing is never interrupted; the request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack); // Starts the audio service with
												// this index
				autoPlayTrack = -1;
			} else if (!refreshPending) {
				// Nothing pending, so refreshPending is left as it is.
				return;
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * Resets every control to the no-track state unless the service is playing this playlist;
	 * otherwise it sets the bar range to the duration, the times and title, and restarts the
	 * progress updater while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isServiceOnCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());

				// Set current playing details
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int currentTime = audioService.getCurrentPosition();
				String formattedTime;
				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					formattedTime = TimeFormatter.format(currentTime);
				} else {
					seekBar.setProgress(0);
					formattedTime = "0:00";
				}
				setCurrentTimeText(formattedTime);
				int currentDuration = audioService.getDuration();
				// A duration of -1 is shown as 0:00.
				formattedTime = (currentDuration != -1) ? TimeFormatter.format(currentDuration)
								: "0:00";
				setTotalTimeText(formattedTime);
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			// Only drags by the user act; the service seeks only while it plays this playlist, but
			// the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
					if (fromTouch) {
						if (audioService != null) {
							if (isServiceOnCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seek) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seek) {
				}

			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * With storage permission already granted the sound is set at once and the pending request
	 * cleared; otherwise the system request is made, after an explanation dialog when the system
	 * asks for one, and onRequestPermissionsResult finishes the flow.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees it,
				// the permission can be requested again.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code comes from the field stored on entry, so
									// the result callback can match it to the sound type.
									ActivityCompat.requestPermissions(Audio547088.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks for confirmation and opens this package's write-settings screen with request code 50;
	 * onActivityResult resumes the flow, and declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Launch setting so user can grant this permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.miritix.kennyg"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The manager is given the current playlist before the SAVE request, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.kennyg.Audio547088.PlaylistManager.action.SAVE", null, this,
				Audio547088_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547088_playlist.json");
		Audio547088_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first fully visible row is stored, with -1 (none fully visible) saved as 0; commit
	 * writes synchronously so onStop and later starts see it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Requires mounted external storage and a valid row; live streams cannot become system sounds,
	 * and a ringtone needs telephony. The item, folder and type go to SetRingtoneService.
	 */
	private void setAsSystemSound(int trackIndex, int ringtoneType) {
		String sdState = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item;
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			else
				item = null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasGsmTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
				intent.putExtra("com.miritix.kennyg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// Inform user that they cannot create a ringtone since external storage is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found on first use and reused; nothing happens if the layout lacks it.
	 */
	private void setCurrentTimeText(String formattedTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * Both the activity's list and the service's list get the new order; the service list is
	 * shuffled separately only when it is a different object, so a shared list is not shuffled
	 * twice.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = playOrder;
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = playOrder;
			if (playOrder == PlayOrder.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.isSameObject(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is persisted so getShuffleMode returns it after restarts.
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Applies the mode to the service and the playlist and persists it; a null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void setTotalTimeText(String formattedTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * Without a menu item the request is stored in showRefreshProgress for onCreateOptionsMenu to
	 * apply.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog work to the main-thread handler,
	 * which removes the spinner, fills the dialog fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				private AudioItem trackInfoItem = null;
				private ShoutcastInfo shoutcastInfo = null;

				@Override
				public void run() {
					removeDialog(3);
					// Stream details are built only for info other than ShoutcastInfo.empty(),
					// compared by identity; title "R" with song "S" becomes R, two line breaks,
					// then S.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
						String lineEnding = System.getProperty("line.separator");
						String streamTitle = "";
						String streamDescription = shoutcastInfo.getSongTitle();
						if (streamDescription.length() > 0)
							streamTitle = trackInfoItem.title + lineEnding + lineEnding + streamDescription;
						else
							streamTitle = trackInfoItem.title;
						trackInfoTitle = streamTitle;
						String status;
						// A non-zero status reads as online; the listener counts and bitrate
						// follow on separate lines.
						if (shoutcastInfo.status != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);
						String text = status + lineEnding;
						String currentListeners = getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						String shoutcastText = text + currentListeners + lineEnding;
						String peakListeners = getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners);
						text = shoutcastText + peakListeners + lineEnding;
						String maxListeners = getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners);
						shoutcastText = text + maxListeners + lineEnding;
						String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						shoutcastText = shoutcastText + bitrate;
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the fields instead of
					// skipping them.
					showingTrackInfo = true; // Next call to onPrepareDialog will
												// display this info
					showDialog(2);
					isNewUrl(trackInfoItem.uri);
				}

				// Anonymous classes take no constructor, so init stores the item and info and
				// returns the runnable for posting.
				private Runnable init(AudioItem item, ShoutcastInfo info) {
					shoutcastInfo = info;
					trackInfoItem = item;
					return this;
				}
			}.init(item, info));
		}
	}

	/**
	 * statusText is the text saved with the instance state and compared against the no-track
	 * string elsewhere.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Copies the playback position of the service's playlist to a newly loaded one
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service holds a different object for the same playlist, its current index is
		// carried over, or found again by item identity and then by URI when the index no longer
		// matches the playing item.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem); // Match on identity
							if (index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri); // Match on URL
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's own current index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied and the service switched to the loaded list, even
				// when the service had no playlist before.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * With -1 the active color is the toolbar theme's text color; otherwise the swatch color is
	 * used. The inactive color is derived from it, and only the shuffle and repeat icons start
	 * inactive.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
			}
		} else {
			// otherwise, the swatch color is usable; see onToolbarSwatchReady()
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, styleId), activeColor);
		}

		// *** APPLY COLORS ***

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // Will
																		// be
																		// updated
																		// later
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); // Will
																		// be
																		// updated
																		// later
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Stops blinking only when the time view exists, and leaves it visible so it is not stuck
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Pause shows only while playing this screen's playlist; in every other case play is shown
	 * instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isStopped = !playing || !isServiceOnCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (!isStopped) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!isStopped) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the current drawable with the active color; SEQUENTIAL resets the icon and
	 * uses the inactive color.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int filterColor;
			switch (playOrder) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				filterColor = inactiveColor;
				break;
			case SHUFFLE:
				filterColor = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; both repeating modes end with the active tint, and OFF
	 * with the inactive one.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int filterColor = inactiveColor;
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColor = inactiveColor;
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColor = activeColor;
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				filterColor = activeColor;
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True only when the theme check for "material" succeeds.
	 */
	@Override
	protected boolean isParentReachable() {
		String codeString = "material";
		return sharedHelper.isTheme(this, codeString);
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
	 * Replaces any running sync with a new one, and starts nothing without both a cache service
	 * and a playlist.
	 */
	private boolean syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ((audioCacheService != null) && (playlist != null)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		return false;
	}

	// *** Private classes ***

	/**
	 * Brings the cache state of the playlist items in line with the cached
	 * files and the service's playback
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist is checked.
		 */
		Audio547088 activity;

		/**
		 * Walks every row, stopping early when cancelled, and fixes cache flags and statuses
		 * through the cache service; the returned Boolean tells onPostExecute whether rows must be
		 * redrawn.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean haveNetwork = NetworkState.isConnected();
				boolean haveWiFi = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					// Update playlist with item statuses
					boolean handlePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (handlePlaylist) ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;
						String audioUrl = track.uri;
						boolean isCurrentTrack = track.isSameItem(currentTrack);
						if (activity.audioCacheService.containsItem(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
							// A file counts as available only while connected, with a non-empty file path
							// that exists on disk. An offline-kept item that fails this check
							// loses its offline flag.
							if (cacheItem.cached) {
								boolean available = (haveNetwork && (activity.audioCacheService != null)
										&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(
										activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
								if (!available) {
									activity.audioCacheService.setItemFlag(audioUrl, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
								boolean available = (haveNetwork && (activity.audioCacheService != null)
										&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(
										activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
								if (available) {
									activity.audioCacheService.setItemFlag(audioUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.NONE);
								}
								changed = true;
							}
							CacheItemStatus status = cacheItem.status;
							// Queued downloads start only while on Wi-Fi, and never
							// for non-cacheable or live items.
							if (haveWiFi && (status == CacheItemStatus.QUEUED)) {
								if (track.isCacheable() && !track.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(track.uri);
								}
							} else if (((status == CacheItemStatus.PLAYING) || (status == CacheItemStatus.STREAMING))
									&& (!handlePlaylist || !isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.STOPPED);
								changed = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused.
						if (handlePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.STREAMING);
								else
									activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, with no queued downloads
					// and no playback statuses.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;
						String audioUrl = track.uri;
						if (activity.audioCacheService.containsItem(audioUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
							if (cacheItem.cached) {
								boolean available = (haveNetwork && (activity.audioCacheService != null)
										&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(
										activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
								if (available)
									continue;
								activity.audioCacheService.setItemFlag(audioUrl, false);
								changed = true;
							} else if (cacheItem.status == CacheItemStatus.DOWNLOADED) {
								boolean available = (haveNetwork && (activity.audioCacheService != null)
										&& (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && new File(
										activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
								if (available) {
									activity.audioCacheService.setItemFlag(audioUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(audioUrl, CacheItemStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows are redrawn only for an uncancelled run that changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects the audio service's local broadcasts in the controls; the STATE extra must be the
	 * name of a PlaybackState constant.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only broadcasts about this activity's playlist are handled
			if (!isServiceOnCurrentPlaylist())
				return;
			// Preparing shows the title and pause button at time 0:00; Stopped resets the bar and
			// blanks a shown title; Playing refreshes everything; Paused starts the blinking time.
			if ("com.miritix.kennyg.broadcast.STATE_CHANGED".equals(action)) {
				String statusStr = intent.getStringExtra("com.miritix.kennyg.extra.STATE");
				intent.getIntExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
				PlaybackState status = PlaybackState.valueOf(statusStr);
				switch (status) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
						blinkTask.start();
					break;
				default:
					break;
				}
				// Any state change redraws the rows and starts a cache sync, so row statuses
				// follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.miritix.kennyg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.miritix.kennyg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title shows the no-track text; after a stop, a new title is replaced by
				// a blank while a track title is still shown.
				String audioTitle = intent.getStringExtra("com.miritix.kennyg.extra.NOW_PLAYING_TEXT");
				if ((audioTitle == null) || (audioTitle.length() == 0)) {
					audioTitle = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getPlaybackState() == PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						audioTitle = "";
				}
				setTrackTitle(audioTitle);
			} else if (!"com.miritix.kennyg.broadcast.TRACK_CHANGED".equals(action)
					&& "com.miritix.kennyg.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.miritix.kennyg.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Adopts the playlist the manager produced and keeps the service in step with it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// handlePlaylist is decided before playlist is replaced: the service must be bound
				// and hold no playlist or the same one as the old list.
				boolean handlePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
					handlePlaylist = false;
				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio547088_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the stored modes, is synced with the service, shown,
					// and saved back to the JSON file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList(); // Need for initial setup and after saving
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (handlePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();

					// When playback is paused and the playlist is reloaded,
					// display the correct UI
					if ((audioService != null) && isServiceOnCurrentPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			} else if ("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list was usable, so one is built by expansion.
				expandPlaylist();
			} else if ("com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same adoption as after a load, except there is no save here, since the expand
				// request asked for saving after expanding, and the spinner is hidden.
				boolean handlePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
					handlePlaylist = false;
				RepeatMode repeatMode = getRepeatMode();
				PlayOrder playOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio547088_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					syncServicePlaylist(playlist);
					refreshList(); // Need for initial setup and after saving
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (handlePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.miritix.kennyg.Audio547088.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the UI, by hiding the spinner; load and save
				// errors are ignored.
				String statusStr = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus;
				if (statusStr != null) {
					playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.miritix.kennyg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.miritix.kennyg.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
