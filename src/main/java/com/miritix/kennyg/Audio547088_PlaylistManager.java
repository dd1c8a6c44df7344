package com.miritix.kennyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.kennyg.Playlist.PlaylistExpander;
import com.miritix.kennyg.Playlist.PlaylistLoader;
import com.miritix.kennyg.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in SharedPreferences so other components can query it with readStatus()
 * without binding. Results go out as local broadcasts.
 */
public class Audio547088_PlaylistManager extends IntentService {

	public static final String PLAYLIST_ACTION_PREFIX = "com.miritix.kennyg.Audio547088.PlaylistManager.";

	/**
	 * SharedPreferences file holding the status
	 */
	private static final String PREFS_NAME = "com.miritix.kennyg.Audio547088.PlaylistManager"; //$NON-NLS-1$

	//		Intent action: load playlist
	public static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	//		Extra keys for action_load intent:
	public static final String EXTRA_KEY_FILENAME = "com.miritix.kennyg.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	//		Default maximum age of a saved playlist: one day
	public static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	//		Intent action: expand (i.e., generate) a playlist
	public static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	//		Extra keys for action_expand intent:
	public static final String EXTRA_KEY_FILES_RES_ID = "com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_KEY_TITLES_RES_ID = "com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	//		filename value for save-after-expansion case gets passed via the normal filename key.

	//		Intent action: save playlist
	static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	//		Extra key for action_save intent:
	//		Just the filename after EXTRA_KEY_FILENAME.

	//		Intent action: cancel a load or expand request (the original load/expand Intent must still be executing).
	public static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	// Broadcast Intent actions:

	//		Response action: playlist loaded and you can get it.
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	//		Extra key and value for playlist loaded intent:
	public static final String EXTRA_KEY_PLAYLIST_ID = "com.miritix.kennyg.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	//		Extra values will be the current playlist id

	//		Response action: playlist unable to load at all.
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	//		Extra key and value for playlist not loaded intent:
	public static final String EXTRA_KEY_PLAYLIST_STATUS = "com.miritix.kennyg.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	//		Extra values will be the status name, as a string

	// Response action: playlist expanded and you can get it.
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	//		Extra values will be the current playlist id.

	//		Response action: playlist saved.
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	//		Response action: service able to describe a playlist error
	public static final String BROADCAST_ACTION_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * SharedPreferences key for status of current playlist
	 */
	private static final String PLAYLIST_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Contains the current loaded playlist, static so that all components can access it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Loads and saves playlist files
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Expands a playlist from the resource string arrays of filenames/titles/descriptions/tracktypes
	 * and the playlist's flags
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Current or last status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set once a cancel request has arrived.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast channel to send messages to any number of receivers; see exported final action names above
	 */
	private LocalBroadcastManager broadcaster;

	public Audio547088_PlaylistManager() {
		super("Audio547088_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * @param context - context the intent is created for
	 * @param filename - name of the playlist file
	 * @return populated intent to load it
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547088_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		// A max age of zero turns off the staleness check
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads the playlist saved under the given filename and sets the status accordingly
	 *
	 * @param filename - playlist file to load
	 * @param maxAgeMillis - maximum age in milliseconds of the saved file; zero or less means no limit
	 * @return loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The clock is read before loading, so the time spent reading the file does not count
			// toward the file's age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);

			// Stop here if loading was cancelled or aborted
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancel returns without changing the status. The caller checks
				// loader.isCancelled() to report the cancel.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Time the file was last saved
			final long lastSavedTime = loader.createdMillis;

			// Example: a file saved 2 h ago gives 7,200,000, which is under the default
			// 86,400,000, so the playlist is fresh.
			long timeSinceSaved = currentTime - lastSavedTime;

			// A file older than the max age (or dated in the future) is stale and needs to be re-expanded
			boolean reExpandNeeded = maxAgeMillis > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMillis);
			if (reExpandNeeded) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			// FRESH is stored before AudioService is told, so a status read triggered by that call
			// already sees it.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}

		// Not saved yet
		catch (FileNotFoundException fnfe) {
			// The caller turns this into a PLAYLIST_NOT_LOADED broadcast carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Return the stored status, or UNKNOWN if none has been stored
	 *
	 * @param context - host activity
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				// Stored values must be PlaylistStatus names. Renaming a constant makes valueOf throw
				// IllegalArgumentException for an already saved value.
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PLAYLIST_ACTION_PREFIX;
	}

	/**
	 *
	 * @param playlist - set to this as new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist, null filename or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is stored before the loader exists, so onDestroy, which skips cancelling while
		// SAVING, leaves this save running.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Don't let a failed save go unnoticed
			broadcastError(filename, null);
			return;
		}

	}

	/**
	 * Keeps the field for broadcasts and persists the name for readStatus(). commit() blocks until
	 * written, and every caller here runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The status name in the broadcast tells receivers which step failed. Filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_PLAYLIST_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return current playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context - host activity that will probably call manager
	 * @return true if the stored status says a playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context - host activity that will probably call manager
	 * @return true if the stored status says a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context - host activity that will probably call manager
	 * @return true if the stored status says a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel a busy loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}

		// Stops a running expansion so it does not continue after the service is gone.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check, so a missing filename goes LOADING then
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// Without the extra the one-day default applies. createLoadIntent sends 0 to turn the
			// check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			if (filename == null || "".equals(filename)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading because onStartCommand can set these from the main thread
			// while the load runs. The cancelled flag is never reset within this service instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				// Loading failed; receivers may expand the playlist instead
				final Intent newintent = new Intent();
				// The status extra (NOT_FOUND, STALE, ERROR_LOADING, ...) lets receivers choose
				// whether to expand the playlist instead.
				newintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				newintent.addCategory(Intent.CATEGORY_DEFAULT);
				newintent.putExtra(EXTRA_KEY_PLAYLIST_STATUS, this.status.name());
				newintent.putExtra(EXTRA_KEY_FILENAME, filename);
				broadcaster.sendBroadcast(newintent);
			} else {
				// Loading succeeded; broadcast playlist id to other components
				if (playlist != null) {
					final Intent newintent = new Intent();
					newintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					newintent.addCategory(Intent.CATEGORY_DEFAULT);

					// Make the playlist available to other components
					currentPlaylist = playlist;

					newintent.putExtra(EXTRA_KEY_FILENAME, filename);
					// Receivers fetch the playlist itself through getCurrentPlaylist(), which is
					// already set above.
					newintent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(newintent);
				}
			}
		} // end load intent case

		// playlist expand action start
		else if (ACTION_EXPAND.equals(action)) {
			// Expansion needs currentPlaylist to be set first, by a load or by
			// setCurrentPlaylist().
			setStatus(PlaylistStatus.EXPANDING);
			// Get playlist we're working with
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Keeping local copy of the id for the error broadcasts
			String originalPlaylistId = playlist.id;

			// Resource ids of the string arrays to expand from
			int resIdFilenames = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
			// All four array ids must be supplied. 0 is never a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			int resIdTitles = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
			int resIdDescriptions = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
			int resIdTrackTypes = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);

			// Name of file for saving to automatically if EXTRA_KEY_SAVE_AFTER_EXPANDING flag true
			String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// Only the empty string is excluded here. A null filename reaches savePlaylist, which
			// reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$

			Playlist newlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				newlist = null;
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					String[] resfilenames;
					String[] restitles;
					String[] resdescriptions;
					String[] restrackTypes;
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						resfilenames = resources.getStringArray(resIdFilenames);
						restitles = resources.getStringArray(resIdTitles);
						resdescriptions = resources.getStringArray(resIdDescriptions);
						restrackTypes = resources.getStringArray(resIdTrackTypes);

						// Copy the playlist's flags
						expander.saveToExtDir = playlist.saveToExtDir;
						expander.shuffle = playlist.shuffle;
						expander.showNames = playlist.showNames;
						expander.showArt = playlist.showArt;

						// The arrays are passed in the order filenames, titles, descriptions,
						// track types.
						newlist = expander.expand(resfilenames, restitles, resdescriptions, restrackTypes)
								.build();
					}
				}
			}

			// Cancellation is checked before the null result, so a cancelled expand reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (newlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// Pass the expanded playlist on to the audio service
				AudioService.onPlaylistExpanded(newlist);
				if (newlist != null) {
					final Intent newintent = new Intent();
					newintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					// Make the playlist available to other components
					currentPlaylist = newlist;

					// currentPlaylist was just replaced, so this id matches what
					// getCurrentPlaylist() now returns.
					newintent.putExtra(EXTRA_KEY_PLAYLIST_ID, currentPlaylist.id);
					broadcaster.sendBroadcast(newintent);
				}

				// Save the expanded playlist if asked to
				if (saveAfter) {
					// Runs after the EXPANDED broadcast, so receivers hear EXPANDED before SAVED
					// or an error.
					savePlaylist(newlist, filename);
				}
			} // done w/new expanded playlist
		} // else if ACTION_EXPAND

		// save: just save the current playlist
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// Saves whatever currentPlaylist is now. A null playlist becomes ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}

		// cancel: handled in onStartCommand
		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker.
			// Handling cancel here makes it take effect during the current request instead of
			// waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent has an empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
