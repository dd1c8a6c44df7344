package com.miritix.kennyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio547092_PlaylistManager extends IntentService {

    /**
     * Status is persisted in this preferences file under the key "STATUS", so getStatus can read
     * it from other components without holding this service.
     */
    private static final String PREFS_NAME = "com.miritix.kennyg.Audio547092.PlaylistManager";

    private static final String ACTION_PREFIX = "com.miritix.kennyg.Audio547092.PlaylistManager.";

    /**
     * Extras use this prefix, not ACTION_PREFIX. Senders and receivers must use these constants
     * rather than rebuilt strings.
     */
    private static final String EXTRA_PREFIX = "com.miritix.kennyg.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast when the playlist has been saved.  Note this is not a broadcast of the status,
    // which can be retrieved using the appropriate getter(s) on this object.
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * This is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is set only by a CANCEL intent, and the shown code never clears it. Later LOAD or
     * EXPAND requests handled by the same instance then report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * This is static, so the loaded or expanded playlist outlives a single service instance.
     * EXPAND and SAVE act on it.
     */
    private static Playlist currentPlaylist;

    public Audio547092_PlaylistManager() {
        super("Audio547092_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, because loadPlaylist only checks when the max
        // age is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If playlist loaded OK, check cancelled status.  If not cancelled, continue
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Check age of playlist.
                    long age = now - loader.createdMillis;

                    // If maxAge specified (a positive number) and age is outside bounds, return null.
                    // A negative age (generation time ahead of current time) is also out of bounds.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // The caller sees null and broadcasts NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Playlist loaded OK and is not too old
                    loadedPlaylist = loader.getPlaylist(this);
                    // If the loader was cancelled, no status is set here and it stays LOADING.
                    setStatus(PlaylistStatus.FRESH);

                    // Add playlist to AudioService cache
                    AudioService.onPlaylistLoaded(loadedPlaylist);

                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This handler must stay before the IOException handler because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return loadedPlaylist;
    }

    /**
     * Reads playlist status from SharedPreferences and returns it to caller.  Note
     * if current status is LOADING, EXPANDING or SAVING, the caller can query isExpanding,
     * isLoadingOrExpanding, or similar.
     *
     * @param applicationContextWrapper The context used to read the preferences.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper applicationContextWrapper) {

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences p = applicationContextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (p != null && p.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming constants breaks values already stored.
            s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param p         The playlist (or null) to set as current.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set here as well, so a save that follows EXPAND is also visible as SAVING.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast Playlist Saved message
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                // An early return keeps the error path below for invalid arguments and IOException
                // only.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached for a null playlist, a null or empty filename, or a failed write. The
        // filename sent may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {

        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so getStatus sees the new value once this returns.
        this.status = status;

        // This method requires access to the application's Shared Preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was last set, so callers call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Getter method for the currently loaded playlist.
     *
     * @return The current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper applicationContextWrapper) {
        return getStatus(applicationContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper applicationContextWrapper) {

        PlaylistStatus playlistStatus = getStatus(applicationContextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationContextWrapper) {

        PlaylistStatus playlistStatus = getStatus(applicationContextWrapper);

        return playlistStatus == PlaylistStatus.SAVING|| playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load in progress is marked cancelled, but a loader used for saving while status is
        // SAVING is left alone.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Expands the given playlist with the tracks described by the given string array resources.
     *
     * @return The expanded playlist, or null if cancelled or expanding failed.
     */
    private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int descriptionsResId,
                                    int trackTypesResId) {

        // A cancel received before expansion starts is reported without reading any resources.
        // p.id is read here, and the only caller passes a non-null p.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return null;
        }

        if (p != null) {

            Resources resources = getResources();

            if (resources != null) {

                expander = new Playlist.PlaylistExpander(p.id, p.title);

                if (expander != null) {

                    // Missing resource-id extras arrive as 0. getStringArray throws
                    // Resources.NotFoundException for an unknown id, and it is not caught here.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // The volatile field is read once into a local.
                    Playlist.PlaylistExpander e = expander;
                    e.author = p.author;
                    e.info = p.info;
                    e.description = p.description;
                    e.artwork = p.artwork;

                    return e.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return null;
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     *
     * @param intent The intent describing the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day (86,400,000 ms). createLoadIntent passes 0
                // to skip the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    // Load playlist and cache result
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Make sure someone hasn't cancelled us; if not, continue
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {

                        // Either playlist is loaded (p != null) or not (as broadcasted in else)
                        if (p != null) {

                            // Broadcast to Activities that a playlist has been newly cached
                            if (p != null) {

                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader was cancelled.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = currentPlaylist;

                if (p != null) {

                    String playlistId = p.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

                    Playlist expandedPlaylist = expandPlaylist(p, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // Make sure the expander hasn't been cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // A null result means expanding failed, so report a status other than expanded.
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Update the AudioService cache and broadcast result
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // If specified, save playlist after expanding
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // A cancel seen before expanding began was already reported by expandPlaylist.
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here on the main thread, because onHandleIntent processes intents one
        // at a time and would see a CANCEL only after the running request had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
