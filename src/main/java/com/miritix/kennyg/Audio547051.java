/*
 * Shows one playlist of audio tracks with transport controls, playing them through a bound
 * playback service and downloading them through a bound cache service. The playlist is either
 * built from resource arrays in onCreate or loaded and expanded by the playlist manager service.
 * That service's local broadcasts replace the playlist field and pass the new list to the playback
 * service through mergePlaylist. onStart binds both services and registers the receivers, and
 * onStop undoes each step, so those fields are live only between the two calls. User actions
 * become intents for the playback service or calls on the cache service, and shuffle and repeat
 * modes are kept in shared preferences and reapplied to each new list.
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
import android.os.Environment;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. refreshPlaylistAdapter passes this activity to the adapter for those
 * roles, and each context menu item's id is the row position.
 */
public class Audio547051 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored with instance state, and whether it equals the no_track string decides if
	 * updateControls and the receivers rewrite the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeDefaults, and it feeds the fallback
	 * label used in share texts.
	 */
	int defaultColor = -1;
	/**
	 * Display rotation recorded in onCreate, or -1 when no display is found.
	 */
	private int rotation = -1;

    /**
     * Request code and list position kept across the write-settings screen, the rationale dialog
     * and the runtime permission prompt. -1 in either means nothing is pending, and each completed
     * or declined path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;

	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors kept until applyThemeColors runs. accentColor changes only when a theme or
	 * toolbar color is found, and tintColor is then derived from it, so the indicators use the
	 * tint when a mode is off and the accent when it is on.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
    /**
     * When true, the next service connection or adapter refresh starts track 0. onCreate clears
     * it, and each path that acts on it clears it again.
     */
    private boolean needsScroll;
	
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	private boolean cacheConnected;
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService for the cache service, so onStop unbinds only a binding
	 * whose request succeeded.
	 */
	private boolean cacheBindRequested;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu and only when refreshNeeded.
     * refreshAnimating records a spinner request made before the item existed, and it is saved
     * with instance state so the request survives recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
	private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable accepts the track arrays. It decides whether onRestart
     * reloads through the manager and whether onStop saves through it.
     */
    private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
    private Playlist playlist;

    /**
     * These flags gate both the context menu entries and their handlers, so a disabled action
     * neither appears nor runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

	/**
	 * Current phase of the paused-time blink; the blinker runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it is bound to the main thread's looper. Metadata results are
	 * posted through it so that dialog work happens on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * True while the track info dialog is open; both dialog buttons clear it. onCreate uses it to
	 * decide whether to reload the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
    private View infoView;
    private LocalBroadcastManager broadcastManager;
	private CacheBinding progressTask;
	
	/**
	 * Contents of the track info dialog, written by showTrackInfo or the tag listeners. They are
	 * saved and restored across recreation so the dialog shows the same text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose details are being fetched. It is non-null while the getting-info spinner works,
	 * and it is restored from instance state so onPrepareDialog can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Compared by isNewUrl to decide whether a live stream gets queried. volatile makes a write
	 * from any thread visible to the next read.
	 */
	volatile String lastFailedUrl;
	/**
	 * Running metadata task, cancelled when the spinner is cancelled or the activity is destroyed.
	 */
	MetadataTask pendingTask;
	/**
	 * Current cache sync task; syncCache and onStop cancel it before replacing or dropping it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * description has been laid out.
	 */
	int infoScrollY;

    /**
     * Track index from the launching intent's AUTO_PLAY_TRACK extra, or -1 when absent. Whichever
     * of onServiceConnected or refreshPlaylistAdapter acts on it first plays it and resets it to
     * -1, so it plays only once.
     */
    private int autoPlayTrack = -1;

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and makes setItemAsSound reject a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the playback service binds, this callback aligns the service's playlist with the one
     * shown here and then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
   	{
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The service instance is taken from the binder's serviceRef; the null checks below
			// and in updateControls allow for a missing instance.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null) {
                // A service that connects while paused on this list restarts the time blink that
                // signals the pause.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // see if the service is running with the current playlist
            if (playlist != null && audioService != null)
            {
                // first see if the active playlist and the one we're using are the equivalent
                Playlist currentPlaylist = audioService.getPlaylist();

	            // An empty service gets this list with no resume. If the service already plays an
	            // equivalent list, its own instance replaces ours so the current index and play
	            // order match what is audible, and the adapter shows that instance. A different
	            // non-empty list is left alone.
	            if (currentPlaylist == null || currentPlaylist.size() == 0) {
		            audioService.setPlaylist(playlist);
		            audioService.resumePosition = 0;
		            audioService.setShouldResume(false);
	            } else if (playlist.isSamePlaylist(currentPlaylist)) {
		            // they're equivalent, so use the service's instance
		            playlist = currentPlaylist;
		            audioService.resumePosition = 0;
		            audioService.setShouldResume(false);

		            // show the service's playlist in the list
		            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		            if (adapter != null) {
			            adapter.setPlaylist(currentPlaylist);
		            }
	            }

                // A requested auto-play track wins over needsScroll. Both flags are cleared so
                // neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsScroll = false;
                } else if (needsScroll) {
                    playTrack(0);
                    needsScroll = false;
                }
            }

            // The indicators read the stored modes, which may have changed while the service was
            // unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Sets the current cache file before merging this activity's own file into it. syncCache then
	 * brings the list's cache states in line with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheConnected = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio547051_cache.dat");
			syncCache();
		}

		public void onServiceDisconnected(ComponentName classname)
		{
			cacheConnected = false;
			progressTask = null;
		}
	};

	// toggles the current time display while paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null) {

				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself one second later
     * only while the service is playing, so the loop ends on its own after a pause or stop, and
     * updateControls restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();

            // A position of -1 means the service has none, shown as 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Returns whether the item was handled here; anything left unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Stores scroll and playback state, then asks the manager to rebuild the list. The spinner
		// runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		case R.id.refresh:
			{
				savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

				handled = true;
			}
			break;
		// Share text comes from the service's current track when it has one, else from this list's
		// current item, else a generic label. For example, now-playing text "Song A" with a web
		// URI gives the listening_to text for "Song A", a space, then the URI. The no_track text
		// counts as no title.
		case R.id.share:
			{
				String share = "";
				AudioItem currentItem = null;

				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, nowPlaying);
					}

					currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasWebUri()) {
						if (share.length() > 0) {
							share += " ";
						}

						share += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					currentItem = playlist.getCurrentItem();
					share = describeItem(currentItem);
				}
				
				if (share.length() == 0) {
					share = getString(R.string.listening_to, ThemeDefaults.getLabel(this, defaultColor));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(intent);
				
				handled = true;
			}
			break;
		// Stop goes to the service as an intent addressed to its own class rather than as a direct
		// call.
		case R.id.stop:
			{
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			handled = true;
			break;
		// Menu picks set the mode without a toast by passing a null message.
		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			}
            handled = false;
			break;
		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			}
            handled = false;
			break;
		// Repeat choices apply only when a playlist exists; otherwise the item falls through to
		// the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

    /**
     * Each control becomes an intent addressed to the service's class. Previous and next go to the
     * service only when it plays this list. Otherwise they just move this list's current index and
     * redraw, and with no list they show an error.
     */
    @Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		String action;
		Intent intent;
		
		switch (id) {
		case R.id.play:
			{
				// Hands this list to the service and starts at the list's current index, or at 0
				// with no list, from the start of the track.
				if (audioService != null) {
					action = audioService.getPlayAction();
                    audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				action = audioService.getPauseAction();
				intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				action = audioService.getStopAction();
				intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			{
				if (isPlayingCurrentPlaylist()) {
					action = audioService.getPreviousAction();
					intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			{
				if (isPlayingCurrentPlaylist()) {
					action = audioService.getNextAction();
					intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
		case R.id.indicator_shuffle:
			{
				Playlist.PlayOrder newOrder = getShuffleMode();

				if (newOrder == Playlist.PlayOrder.SEQUENTIAL) {
					newOrder = Playlist.PlayOrder.SHUFFLE;
					setShuffleMode(newOrder, getString(R.string.audio_shuffle_is_on));
				} else {
					newOrder = Playlist.PlayOrder.SEQUENTIAL;
					setShuffleMode(newOrder, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;
		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
		case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
					}
					break;
				case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
					}
					break;
				case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Shared by all instances; the parent screen is reachable only under the material theme.
	 */
	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio547051_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Lowercases the type name and appends a suffix, so "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName += "_event";
		return eventName;
	}
	
	/**
	 * Runs on return from the write-settings screen. When the grant now holds and a request is
	 * pending, it continues to the storage permission step with the saved code and position;
	 * otherwise it drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
		    boolean canWriteSettings = canWriteSettings();

		    if (canWriteSettings) {
		        if (pendingPermissionCode != -1 && pendingPermissionValue != -1) {
                    requestSoundPermission(pendingPermissionCode, pendingPermissionValue);
                }
            } else {
		        pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The group id picks the action and the item id is the row position, as set in
	 * onCreateItemContextMenu. Most cases return true directly, and a case that breaks out of the
	 * switch also reaches the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        boolean handled = false;
        AudioItem item;
        String title;
        int descriptionId;

        switch (groupId) {
            // The sound entries, groups 1 to 3, first need the write-settings grant and then
            // storage permission. Both steps carry the request code and position in the pending
            // fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
                    }

                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
                    }

                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
                    }

                    return true;
                }
                break;
            // Shares the described row item. A missing list or item shows an error toast, and
            // nothing is sent.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            title = describeItem(item);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeDefaults.getLabel(this, defaultColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            descriptionId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, descriptionId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        descriptionId = R.string.error_no_playlist;
                        Toast.makeText(this, descriptionId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Remembers the item and opens the spinner dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                {
                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;
                }
            // Cancelling a download needs the bound cache service; without it the case breaks out
            // without action.
            case 13:
                {
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }

                        break;
                    } else {
                        break;
                    }
                }
            // For the track the service is on, restart clears the resume state, seeks to 0 and
            // zeroes the stored cache position. For any other row only the cache position is
            // zeroed, which needs the cache service. The list redraws when either branch ran.
            case 18:
                {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
	                    audioService.resumePosition = 0;
                        audioService.setShouldResume(false);
                        audioService.seekTo(0);

	                    if (cacheService != null) {
		                    cacheService.setItemValue(playlist.getItemUri(id), 0);
	                    }

                        handled = true;
                    } else	if (cacheService != null) {
	                    cacheService.setItemValue(playlist.getItemUri(id), 0);
	                    handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Play and resume both go through playTrack.
            case 14:
            case 15:
                {
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            // Pause, and stop below, act only on the row that is the service's current track
            // within this list.
            case 16:
                {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    if (!isPlayingCurrentPlaylist() || !playlist.isCurrentIndex(id)) {
                        break;
                    }

                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: 
                {
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    if (!isPlayingCurrentPlaylist() || !playlist.isCurrentIndex(id)) {
                        break;
                    }

                    audioService.resumePosition = 0;
                    audioService.setShouldResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Wraps a play intent for this track in a PendingIntent that the cache service fires
            // after the download. It carries the track index, playlist id, manager prefix, title,
            // and a PendingIntent that loads the saved playlist file. Live streams and
            // non-cacheable items fall through without action.
            case 11: 
                {
                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                PendingIntent cacheIntent = null;
                                // Each PendingIntent takes a fresh request code, because
                                // PendingIntents that differ only in extras would otherwise match
                                // and replace one another.
                                int requestCode = RequestCodes.next();
                                Playlist cacheList = playlist;
	                            title = item.title;
                                Intent playIntent = new Intent("com.miritix.kennyg.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);

	                            if (cacheList != null) {
		                            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_ID", cacheList.id);
	                            }

	                            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_MANAGER_PREFIX", Audio547051_PlaylistManager.getPrefix());

	                            if (title != null && !title.isEmpty()) {
	                            	playIntent.putExtra("com.miritix.kennyg.extra.TITLE", title);
	                            }

								Intent loadIntent = Audio547051_PlaylistManager.createLoadIntent(this, "Audio547051_playlist.json");
	                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
	                            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                                cacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (cacheIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly. Otherwise the same data goes in a DOWNLOAD intent
                                    // that starts the service.
                                    if (cacheService != null) {
                                        cacheService.queueDownload(fromUri, false, true, cacheIntent);
                                    } else {
                                        Intent cacheDownloadIntent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", fromUri);
                                        cacheDownloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", true);
                                        cacheDownloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY_INTENT", cacheIntent);
                                        startService(cacheDownloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    descriptionId = R.string.error_unable_to_start_audio_service;
                                    Toast.makeText(this, descriptionId, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }

                        break;
                    }
                }
                break;
            // Downloads without autoplay, with the same choice between a direct call and a service
            // intent.
            case 12:
                {
                    if (playlist != null) {
                        item = playlist.getItem(id);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(fromUri);
                                    return true;
                                } else {
                                    Intent cacheDownloadIntent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", fromUri);
                                    cacheDownloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", false);
                                    startService(cacheDownloadIntent);
                                    return true;
                                }
                            }
                        }
                    }

                    break;
                }
            // Deletes the row's cached file, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
            {
                if (playlist != null) {
                    item = playlist.getItem(id);

                    if (item != null) {
                        String fromUri = item.uri;

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(fromUri);
                            return true;
                        } else {
                            Intent cacheDeleteIntent = new Intent("com.miritix.kennyg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", fromUri);
                            startService(cacheDeleteIntent);
                            return true;
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty fields and appends a web URI. With
	 * no title it uses the URI alone, then wraps the result in the listening_to text. For example,
	 * title "Blue", album "Sky", no artist, year "1990" and a non-web URI give "Blue (Sky, 1990)".
	 * An item with neither title nor URI yields the wrapper around an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";

		if (item != null) {
			String itemTitle = item.title;
			boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
			String itemAlbum = item.album;
			String itemArtist = item.artist;
			String itemYear = item.year;
			boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
			boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
			boolean hasYear = itemYear != null && itemYear.length() > 0;
			String separator = ", ";

			if (hasTitle) {
				desc = itemTitle;

				if (hasAlbum || hasArtist || hasYear) {
					desc += " (";

					if (hasAlbum) {
						desc += itemAlbum;

						if (hasArtist) {
							desc += separator + itemArtist;
						}

						if (hasYear) {
							desc += separator + itemYear;
						}
					} else {
						if (hasArtist) {
							desc += itemArtist;

							if (hasYear) {
								desc += separator + itemYear;
							}
						} else {
							if (hasYear) {
								desc += itemYear;
							}
						}
					}

					desc += ")";
				}

				if (item.hasWebUri()) {
					desc += (desc.length() > 0 ? " " : "") + item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio547051_activity_title);

		// Inflates the controls layout into the stub. NO_ID keeps the id the inflated root has in
		// its own layout instead of giving it the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

        // The recycler view is used without a null check, so the layout must provide it.
        // setHasFixedSize(true) lets it skip re-measuring itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.defaultColor == -1) {
			defaultColor = ThemeDefaults.getDefaultColor(this);
		}

		boolean needsRefresh = false;

		// Restores the dialog, title and refresh state. A pending fetch or an open info dialog
		// marks the list as needing a reload with zero maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			needsRefresh = showingTrackInfo;

			lastFailedUrl = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

			if (pendingItem != null) {
				needsRefresh = true;
			}
			
			infoTitle = savedInstanceState.getString(SAVED_TITLE);
			infoAlbum = savedInstanceState.getString(SAVED_ALBUM);
			infoArtist = savedInstanceState.getString(SAVED_ARTIST);
			infoYear = savedInstanceState.getString(SAVED_YEAR);
			infoShoutcast = savedInstanceState.getString(SAVED_SHOUTCAST);
			infoDescription = savedInstanceState.getString(SAVED_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean(SAVED_REFRESH_ANIMATING);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
		}

        // AUTO_PLAY_TRACK picks a track to start once the service and the list are both ready.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsScroll = false;

        // While the manager service is already loading or expanding, no list is built here; the
        // playlist receiver installs whatever the manager broadcasts.
        if (!Audio547051_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547051_track_types, R.array.Audio547051_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age of the saved list is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day. It is 0 when a track info dialog or pending fetch is being restored.
                long age = !showingTrackInfo && !needsRefresh ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageFolder = "Audio547051/playlist_984841_861315_547051";
                builder = builder.fromResources(this, R.array.Audio547051_track_files, R.array.Audio547051_track_titles, R.array.Audio547051_track_descriptions, R.array.Audio547051_track_types);

                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
			// On a fresh start the expandable flag and the refresh action are recomputed; after
			// recreation they come from the saved state.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio547051_track_types, R.array.Audio547051_track_files);
			}

            if (Audio547051_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	    if (display != null) {
		    rotation = display.getRotation();
	    } else {
		    rotation = -1;
	    }

        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 means none was found, so the controls keep their background. The
	 * foreground goes to applyThemeColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	/**
	 * The accent color goes to play, pause, previous, next and the title and time texts. The
	 * shuffle and repeat indicators get the inactive tint, which their update methods switch to
	 * the accent when a mode is on.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }

        } else {
			accentColor = color;
		}

        // tintColor equals accentColor unless the toolbar theme supplies an inactive variant of
        // it.
        tintColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Adds entries whose group ids match the cases of onContextItemSelected, each with the row
	 * position as its item id. Nothing is added when there is no list or the position is invalid.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,  position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, because setItemAsSound refuses a
                // ringtone without it.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Cache and player entries appear only where their handlers below can act.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);

                // The download entries appear only for cacheable items that are not live streams,
                // the same test their handlers apply.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }

                if (item != null && cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // A paused current track offers resume instead of play; both map to playTrack.
                if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }

                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }

                // Restart needs the service plus either the current track or the cache service,
                // matching what its handler can act on.
                if (audioService != null && (current || cacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }

                if (item != null) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
	}

	/**
	 * Share is forced into the action bar or removed. The refresh item is kept only when
	 * refreshNeeded, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the stored mode, defaulting to OFF. The fallbacks to the playlist, then the service,
	 * then OFF apply only when the preferences object is null. A stored name that matches no
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup for the play order, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlayOrder order = null;

		if (prefs != null) {
			order = Playlist.PlayOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else {
				if (audioService != null) {
					order = audioService.getPlayOrder();
				} else {
					order = Playlist.PlayOrder.SEQUENTIAL;
				}
			}
		}

		return order;
	}
	
	/**
	 * Stores the first fully visible row (0 when there is none) plus the playlist's state and
	 * current index in this activity's private preferences. refreshPlaylistAdapter scrolls back to
	 * that row.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topItem == RecyclerView.NO_POSITION) {
			topItem = 0;
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", topItem);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before this method
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds a playlist equivalent to this one. Most control updates and
	 * every broadcast the service receiver handles depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For an expandable list, a saved EXPANDED status triggers a fresh expansion. A SAVED status
	 * triggers a reload with a one-day maximum age (86,400,000 ms), and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio547051_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is stored only when present, and the info scroll offset only while the
	 * dialog is showing and has a scroll view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
		}
		
		outState.putString(SAVED_LAST_BAD7_HTML, lastFailedUrl);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					infoScrollY = scrollView.getScrollY();
					outState.putInt(SAVED_SCROLL_Y, infoScrollY);
				}
			}
		}

		outState.putString(SAVED_TITLE, infoTitle);
		outState.putString(SAVED_ALBUM, infoAlbum);
		outState.putString(SAVED_ARTIST, infoArtist);
		outState.putString(SAVED_YEAR, infoYear);
		outState.putString(SAVED_SHOUTCAST, infoShoutcast);
		outState.putString(SAVED_DESCRIPTION, infoDescription);

		outState.putBoolean(SAVED_REFRESH_ANIMATING, refreshAnimating);
		outState.putBoolean(SAVED_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Cancels any running metadata fetch and drops the references to it, the pending item and the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The info dialog's view is kept in infoView for onPrepareDialog and onSaveInstanceState, and
	 * both OK and cancel clear showingTrackInfo so the dialog is not restored. Cancelling the
	 * spinner dialog stops the fetch and removes the dialog, so the next showDialog builds a fresh
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;

		switch (id) {
		case DLG_ITEM_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dlg = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case DLG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dlg = pd;
			}
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	/**
	 * Fills the info dialog from the info fields each time it is shown. Each optional section
	 * hides its heading, divider and text when its value is empty; for example, an empty
	 * infoArtist sets all three artist views to GONE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DLG_ITEM_INFO:
			{
				if (showingTrackInfo) {
					if (infoView != null) {
						TextView tv = (TextView)infoView.findViewById(R.id.title_text);
						
						if (tv != null) {
							tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
						}

						View heading = infoView.findViewById(R.id.artist_heading);
						View line = infoView.findViewById(R.id.artist_line);
						tv = (TextView)infoView.findViewById(R.id.artist_text);
						
						if (infoArtist != null && infoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (tv != null) {
								tv.setText(infoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.album_heading);
						line = infoView.findViewById(R.id.album_line);
						tv = (TextView)infoView.findViewById(R.id.album_text);
						
						if (infoAlbum != null && infoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (tv != null) {
								tv.setText(infoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.year_heading);
						line = infoView.findViewById(R.id.year_line);
						tv = (TextView)infoView.findViewById(R.id.year_text);
						
						if (infoYear != null && infoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (tv != null) {
								tv.setText(infoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.shoutcast_heading);
						line = infoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
						
						if (infoShoutcast != null && infoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (tv != null) {
								tv.setText(infoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						heading = infoView.findViewById(R.id.description_heading);
						line = infoView.findViewById(R.id.description_line);
						tv = (TextView)infoView.findViewById(R.id.description_text);

						if (infoDescription != null && infoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (tv != null) {
								tv.setText(infoDescription);
								tv.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
								
								if (scrollView != null) {
									// Posted so the scroll runs after the description has been
									// laid out and the content height is known.
									scrollView.post(new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, infoScrollY);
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
							
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		case DLG_GETTING_TRACK_INFO:
			{
				// Starts the fetch for pendingItem. With none, the spinner is removed by a posted
				// runnable that runs after this prepare call returns.
				AudioItem currentItem = pendingItem;
				
				if (currentItem == null) {
					if (handler != null) {
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DLG_GETTING_TRACK_INFO);
							}
						});
					}
					
					return;
				}

				// A live stream is queried only when its URI differs from lastFailedUrl. Otherwise
				// the info shows at once with empty stream details.
				if (currentItem.type.isLiveStream()) {
					if (isNewUrl(currentItem.uri)) {
						pendingItem = currentItem;
						StreamMetadataTask task = new StreamMetadataTask(new Audio547051ResultListener(this, currentItem));
						pendingTask = task;
						task.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem, ShoutcastInfo.empty());
					}
				} else {
					// For files, an error closes the spinner with a toast. Success shows the tags
					// with the item's own title and description, and no stream details.
					pendingItem = currentItem;
					// Assets are opened as file descriptors through the asset manager; other URIs
					// are fetched remotely.
					if (currentItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(new Audio547051TrackInfoListener(this, currentItem), new Audio547051ToastRunnable(this));
						pendingTask = assetTask;

						try {
							String fileName = currentItem.uri;
							// Asset names are relative to the playlist folder when it has one:
							// folder "a" and uri "b.mp3" open "a/b.mp3". A list still loading after
							// recreation gives no folder, so the open fails into the item's own details.
							String folder = playlist != null ? playlist.audioFolder : null;

							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio547051ShowInfoRunnable(this, currentItem));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio547051TrackInfoListener(this, currentItem), new Audio547051ToastRunnable(this));
						pendingTask = remoteTask;
						remoteTask.execute(currentItem.uri);
					}
				}
			}
			break;
		}
		
	}

    /**
     * True only for a non-null value that differs from lastFailedUrl. Null counts as not new.
     */
    private boolean isNewUrl(String url) {
		String lastUrl = lastFailedUrl;
		boolean isNew = false;

		if (url != null) {
			if (!url.equals(lastUrl)) {
				isNew = true;
			}
		}

		return isNew;
	}

    /**
     * Clears the pending state, then posts the dialog work to the handler. With stream details,
     * the title gains the current song after a blank line ("Radio", blank line, "Tune"), and
     * infoShoutcast lists status, listeners, peak, maximum and bitrate. Otherwise only the item's
     * title shows. Artist, album and year are cleared, and the scroll offset is reset.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo details) {
		pendingTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DLG_GETTING_TRACK_INFO);

				// The empty details value is detected by reference comparison with
				// ShoutcastInfo.empty().
				if (details != null && details != ShoutcastInfo.empty())
				{
					String line_end = System.getProperty("line.separator");
					
					if (details.getSongTitle().length() > 0) {
 						infoTitle = item.title + line_end + line_end + details.getSongTitle();
					} else {
						infoTitle = item.title;
					}

					// A details.status of 0 reads as offline, and any other value as online.
					infoShoutcast =
							getString(
									details.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_end +
							getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + line_end +
							getString(R.string.metadata_peak_listeners, details.peakListeners) + line_end +
							getString(R.string.metadata_max_listeners, details.maxListeners) + line_end +
							getString(R.string.metadata_bitrate, details.bitrate);
				}
				else
				{
					infoTitle = item.title;
					infoShoutcast = "";
				}
				
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";
				infoDescription = item.description;
				infoScrollY = 0;
				
				showingTrackInfo = true;
				
				showDialog(DLG_ITEM_INFO);

				isNewUrl(item.uri);
			}
		});
	}

	/**
	 * Selects the row in the list, then asks the service to play that index with this list.
	 * Nothing is sent when the adapter has no item at the position or the service is not
	 * connected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				String action = null;

				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setShouldResume(false);

				action = audioService.getPlayAction();

				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", position);

				startService(intent);
				// Forgetting the title view makes the next updateControls rewrite the title with
				// the new now-playing text.
				titleView = null;

				// When the service is not yet bound, the same play intent also binds it, and
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops it. With the service on this list,
	 * the seek bar range, times and title come from the service, and the progress loop starts if
	 * it is playing. Otherwise every control is reset and blinking stops.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The title is rewritten only when there is no view reference, no status text, or
				// the no_track text, so an error message or stream title already shown stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getCurrentPosition();
				String timeString;

				if (currentTime != -1) {
					seekBar.setProgress(currentTime);
					timeString = TimeFormatter.format(currentTime);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}

				setCurrentTime(timeString);

				int totalTime = audioService.getDuration();

				if (totalTime != -1) {
					timeString = TimeFormatter.format(totalTime);
				} else {
					timeString = "0:00";
				}

				setTotalTime(timeString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A user drag seeks the service only while it plays this list, but the elapsed label
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the seek bar and elapsed time back to zero, finding the bar again if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Leaves the time visible after blinking stops, whichever phase the blink was in.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view is looked up on first use and cached until onStop.
	 */
	private void setCurrentTime(String s)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Binds the playback service once with a START intent and binds the cache service. It then
	 * registers the three local receivers that are not yet registered and brings the controls up
	 * to date.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			String action = null;
			Intent intent = null;

			serviceBinding = true;

			action = "com.miritix.kennyg.audio.action.START";
			intent = new Intent(action, null, this, AudioService.class);
			intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bindService returns false when the service cannot be bound, and that result decides
		// whether onStop unbinds.
		cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.miritix.kennyg.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.miritix.kennyg.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.miritix.kennyg.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.miritix.kennyg.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }


        updateControls();
	}

    /**
     * Updates the controls from the playback service's local broadcasts. Every broadcast is
     * ignored while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.miritix.kennyg.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.miritix.kennyg.extra.STATE");
				intent.getIntExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// anything else.
				switch (AudioService.PlaybackState.valueOf(newState))
				{
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Preparing shows the new title and the pause button and zeroes the progress
					// before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					// Paused starts the time blink; Playing, Preparing and Stopped stop it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped clears the title to an empty string unless it already shows
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// After any state change the rows are redrawn and the cache statuses are resynced
				// with the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				syncCache();
			}
			else if ("com.miritix.kennyg.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.miritix.kennyg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.miritix.kennyg.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. A non-empty text arriving while the service is
				// stopped is blanked, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.miritix.kennyg.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.miritix.kennyg.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.miritix.kennyg.extra.ERROR_MESSAGE");

				if (msg != null) {
					setTrackTitle(msg);
				}
			}
	    }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miritix.kennyg.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.miritix.kennyg.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A loaded or expanded list replaces the field, takes the stored modes, is merged into the
     * service and is shown. NOT_LOADED triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Whether the service should take the new list is decided before the field is
	            // replaced, while the field still holds the old list. It is true when the service
	            // has no list or an equivalent one.
	            boolean used = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.PlayOrder playOrder = getShuffleMode();

	            Playlist loadedPlaylist = Audio547051_PlaylistManager.getCurrentPlaylist();

	            if (loadedPlaylist != null) {
		            playlist = loadedPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.playOrder = playOrder;

		            mergePlaylist(playlist);

		            refreshPlaylistAdapter();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());

		            // A freshly loaded list is saved back through the manager. Expansion results
		            // are not saved here, because expandPlaylist already sends
		            // SAVE_AFTER_EXPANDING.
		            savePlaylist();

		            if (used) {
			            audioService.setPlaylist(playlist);
			            audioService.resumePosition = 0;
		            }

				    updateControls();

		            if (audioService != null) {
			            if (isPlayingCurrentPlaylist()) {
				            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					            if (blinker != null) {
						            blinker.start();
					            }
				            }
			            }
		            }
	            }
            } else if ("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same steps as for a loaded list, except for the save.
	            boolean used = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.PlayOrder playOrder = getShuffleMode();

	            Playlist expandedPlaylist = Audio547051_PlaylistManager.getCurrentPlaylist();

	            // if the new list isn't null, use it instead of the current one
	            if (expandedPlaylist != null) {
		            playlist = expandedPlaylist;

		            playlist.repeatMode = repeatMode;
		            playlist.playOrder = playOrder;

		            mergePlaylist(playlist);

		            refreshPlaylistAdapter();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());

		            if (used) {
			            audioService.setPlaylist(playlist);
			            audioService.resumePosition = 0;
		            }
	            }

	            // The spinner stops even when no list arrived.
	            stopRefreshAnimation();
            } else if ("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.miritix.kennyg.Audio547051.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
	            // visible effect here.
	            String statusName = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS");
	            PlaylistStatus playlistStatus;

	            if (statusName != null) {
		            playlistStatus = PlaylistStatus.valueOf(statusName);

		            switch (playlistStatus) {
			            case ERROR_SAVING:
			            case ERROR_LOADING:
				            break;
			            case ERROR_EXPANDING:
				            stopRefreshAnimation();
				            break;
		            }
	            }
            }
        }
    }

    // hands the new playlist to the service, keeping the track the service is on
    private void mergePlaylist(Playlist newPlaylist) {
        // With no service or no new list it does nothing. When the service has no list, the new
        // one is handed over directly.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.checkConsistency();

            // When the service already holds the displayed instance, only the playback state is
            // copied. A different instance must be the same playlist, or the handover is skipped
            // entirely.
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // The service list's index is trusted only when it points at the service's current
                // item. Otherwise that item is searched for in the new list, first by identity and
                // then by URI. For example, if the service list reports -1 while the service is on
                // item X, and X sits at index 5 of the new list, index 5 becomes current.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's own current index in place.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's playback state, so the rows show the right state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Needs mounted external storage, a list and a valid position. Live streams are rejected, and
     * a ringtone is rejected with its own toast when there is no telephony. Otherwise
     * SetRingtoneService receives the item, the list's audio folder and the sound type. Other
     * errors are collected into one toast at the end.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        boolean flagError = false;
        String errMsg = null;
        String state = Environment.getExternalStorageState();
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
	            if (playlist.isValidIndex(position)) {
		            item = playlist.getItem(position);
	            }

	            if (item != null) {
		            if (item.type.isLiveStream()) {
			            flagError = true;
			            int errorId = R.string.unable_to_set_live_stream;
			            errMsg = getString(errorId, getSoundTypeName(ringtoneType));
		            } else {
			            boolean badRingtone = !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE;

			            if (badRingtone) {
				            int errorId = R.string.unable_to_set_ringtone_on_wifi;
				            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				            return;
			            }

			            Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			            intent.putExtra("com.miritix.kennyg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

			            startService(intent);
		            }
	            } else {
		            flagError = true;
		            errMsg = getString(R.string.error_could_not_get_selected_item);
	            }
            } else {
	            flagError = true;
	            errMsg = getString(R.string.error_no_playlist);
            }
        } else {
            flagError = true;
            errMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
        }

        if (flagError) {
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this app, whose result returns through onActivityResult. Cancel or back clears
     * the pending request.
     */
    private void requestSettingsPermission(final int pendingCode, final int pendingValue) {
        pendingPermissionCode = pendingCode;
        pendingPermissionValue = pendingValue;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
			            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:com.miritix.kennyg"));
			            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			            break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
			            pendingPermissionCode = -1;
			            pendingPermissionValue = -1;
			            break;
	            }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
	            pendingPermissionCode = -1;
	            pendingPermissionValue = -1;
            }
        };

        int messageId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(messageId), clickListener, cancelListener);
    }

	/**
	 * Saves the pending request, then checks storage permission. When it is missing, the code
	 * shows a rationale dialog or requests it directly, using the sound's request code so
	 * onRequestPermissionsResult can map the result back. When it is granted, the sound is set at
	 * once and the pending request is cleared.
	 */
	private void requestSoundPermission(int permissionCode, int position) {
        pendingPermissionCode = permissionCode;
        pendingPermissionValue = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
	                    switch (which) {
		                    case DialogInterface.BUTTON_POSITIVE:
			                    ActivityCompat.requestPermissions(
					                    Audio547051.this,
					                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    pendingPermissionCode);
			                    break;
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
			                    pendingPermissionCode = -1;
			                    pendingPermissionValue = -1;
			                    break;
	                    }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      pendingPermissionCode = -1;
                      pendingPermissionValue = -1;
                  }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            switch (permissionCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionValue = -1;
        }
    }

	/**
	 * Only the first grant result is checked, and the position comes from the pending field saved
	 * before the prompt. The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
			    }
				break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
	}

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache sync and unbinds whatever was bound. It also unregisters the receivers and drops view
	 * references so that onStart and updateControls rebuild them.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio547051_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
		}

		cacheConnected = false;
		cacheService = null;

		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Dropped so the next lookups find the views again.
		titleView = null;
		seekBar = null;

        stopRefreshAnimation();
    }

	/**
	 * The manager reads the list from its static current playlist, so that playlist must be set
	 * before the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.kennyg.Audio547051.PlaylistManager.action.SAVE", null, this, Audio547051_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547051_playlist.json");
		Audio547051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Holds the shuffle and repeat modes in a named file, separate from the activity-private
	 * preferences that savePlaybackState writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.kennyg.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * maxAge is in milliseconds. The receiver handles a PLAYLIST_NOT_LOADED answer by calling
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.miritix.kennyg.Audio547051.PlaylistManager.action.LOAD", null, this, Audio547051_PlaylistManager.class);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547051_playlist.json");
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Gives the manager a list built from the builder settings alone, carrying the storage folder,
	 * load policy, stored modes and owner, plus the resource ids of the track arrays. The manager
	 * is asked to save to the same file afterwards, and the spinner runs until the expansion
	 * broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.kennyg.Audio547051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547051_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageFolder = "Audio547051/playlist_984841_861315_547051";

		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio547051_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547051_track_files);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547051_track_titles);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547051_track_descriptions);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547051_track_types);
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547051_playlist.json");
		intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and swaps the list on later calls, then scrolls to the row stored
	 * by savePlaybackState and may start a pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter = null;

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547051);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int listIndex = 0;

		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a connected service, autoPlayTrack and needsScroll stay set for
		// onServiceConnected to handle.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean used = playlist.isSamePlaylist(audioService.getPlaylist());

					// && binds tighter than ||, so playback starts when the service is stopped, or
					// when it is paused on a different list. A service paused on this same list is
					// left paused.
					if (audioService.isStopped() || audioService.isPaused() && !used) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else if (needsScroll) {
					boolean used = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !used) {
						playTrack(0);
					}
				} else {
					// Without auto-play or needsScroll there is nothing more to do.
					return;
				}

				needsScroll = false;
			}
		}
	}

	/**
	 * Repeat-one gets its own icon. OFF and ALL_TRACKS share an icon and differ by color: the tint
	 * for off and the accent for all.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the service, the local list, the indicator and the stored preference in
	 * that order, then toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Reuses one Toast, so quick successive taps replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button to the accent and keeps its current drawable.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Shuffles the local list when switching to SHUFFLE. The service's list is shuffled too unless
	 * it is the same object, which would otherwise be shuffled twice. The mode is then shown and
	 * stored.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String msg) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.playOrder = shuffleMode;

			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

        if (servicePlaylist != null) {
	        servicePlaylist.playOrder = shuffleMode;

	        if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
		        boolean reshuffle = playlist == null || !servicePlaylist.isSameObject(playlist);

		        if (reshuffle) {
			        servicePlaylist.shuffle();
		        }
	        }
        }

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Replaces the refresh action with a progress view. Before the menu exists, the request is
	 * only recorded, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			refreshAnimating = false;
		} else {
			// start once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshAnimating = false;
	}

	/**
	 * Playing counts only for this list, so exactly one of play and pause is visible, with pause
	 * shown while this list plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Keys in the file returned by getPrefs.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Instance state keys; they must stay the same for state saved by one instance to be read by
	 * the next.
	 */
	private static final String SAVED_TITLE = "TrackInfoTitle";
	private static final String SAVED_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_ARTIST = "TrackInfoArtist";
	private static final String SAVED_YEAR = "TrackInfoYear";
	private static final String SAVED_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String SAVED_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

	/**
	 * Intent extra key for the track to auto-play.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DLG_ITEM_INFO = 2;
	static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Storage permission request codes, one per sound type; onRequestPermissionsResult maps them
     * back to RingtoneManager types.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Activity result code for the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Starts a new CacheSyncTask for this list, cancelling the one still running. It needs the bound
	 * cache service and a playlist. Always returns false.
	 */
	private boolean syncCache() {
		// Only one sync runs at a time, so the previous one is cancelled first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheService != null && playlist != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		return false;
	}

	/**
	 * Walks the playlist on a background thread and corrects the cache records against files on
	 * disk and against what the service is playing. It returns whether any record changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio547051 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean anyChanged = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// The network state is read once per run.
				boolean isInternet = NetworkState.isConnected();
				boolean isWiFi = NetworkState.isWifiConnected();

				if (activity.audioService != null) {
					// isPlaying here means the service holds this list, not that audio is
					// sounding; otherwise an empty item is compared against each row instead.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					CacheItem cacheItem;
					CacheItem.CacheItemStatus status;
					boolean isCurrentItem;
					boolean fileAvailable = false;

					for (int position = 0, count = activity.playlist.size(); position < count; ++position) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(position);

						if (item == null) {
							continue;
						}

						String key = item.uri;
						isCurrentItem = item.isSameItem(currentItem);

						if (activity.cacheService.containsItem(key)) {
							cacheItem = activity.cacheService.getItem(key);

							// A cached flag is kept only when connected and the file resolved by
							// the cache service exists; otherwise the flag is cleared.
							if (cacheItem.cached) {
								fileAvailable = isInternet;

								if (fileAvailable) {
									fileAvailable = activity.cacheService != null && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists());
								}

								if (!fileAvailable) {
									activity.cacheService.setItemFlag(key, false);
									anyChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								fileAvailable = isInternet;

								if (fileAvailable) {
									fileAvailable = activity.cacheService != null && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists());
								}

								if (fileAvailable) {
									activity.cacheService.setItemFlag(key, true);
								} else {
									activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
								}

								anyChanged = true;
							}

							status = cacheItem.status;

							// Queued downloads start only on Wi‑Fi, and only for cacheable items
							// that are not live streams.
							if (isWiFi && status == CacheItem.CacheItemStatus.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheItemStatus.PLAYING ||
									status == CacheItem.CacheItemStatus.STREAMING) && (!isPlaying || !isCurrentItem)) {
								activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.STOPPED);
								anyChanged = true;
							}
						}

						// The current item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state it is left
						// unchanged.
						if (isPlaying && isCurrentItem) {
							CacheItem.CacheItemStatus newStatus;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newStatus = CacheItem.CacheItemStatus.STREAMING;
								} else {
									newStatus = CacheItem.CacheItemStatus.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								newStatus = CacheItem.CacheItemStatus.PAUSED;
							}

							activity.cacheService.setItemStatus(key, newStatus);
							anyChanged = true;
						}
					}
				} else {
					// Without the service only the file checks run, and play statuses are left
					// alone.
					for (int position = 0, count = activity.playlist.size(); position < count; ++position) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(position);

						if (item == null) {
							continue;
						}

						String key = item.uri;

						if (activity.cacheService.containsItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							boolean fileAvailable = false;

							if (cacheItem.cached) {
								fileAvailable = isInternet;

								if (fileAvailable) {
									fileAvailable = activity.cacheService != null && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists());
								}

								if (!fileAvailable) {
									activity.cacheService.setItemFlag(key, false);
									anyChanged = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									fileAvailable = isInternet;

									if (fileAvailable) {
										fileAvailable = activity.cacheService != null && (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists());
									}

									if (fileAvailable) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
									}

									anyChanged = true;
								}
							}
						}
					}
				}
			}

			return anyChanged;

		}

		/**
		 * Runs on the main thread and redraws the rows only when a record changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean anyChanged = ((Boolean)result).booleanValue();

			if (!isCancelled()) {
				if (anyChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

}
