/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status saved in private shared
 * preferences, which other components poll through readStatus. A load reads a file through
 * Playlist.PlaylistLoader, applies an age check and stores the result in the static
 * currentPlaylist. An expand builds a new list from currentPlaylist plus four string-array
 * resources, so a load or setCurrentPlaylist must come first, and a save writes currentPlaylist or
 * the list just expanded. Cancel requests arrive through onStartCommand on the main thread, which
 * sets volatile flags and cancels the active loader or expander while the worker may still be
 * running.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio547051_PlaylistManager extends IntentService {

    /**
     * Loader of the most recent load or save request, replaced on each one; volatile because
     * onStartCommand and onDestroy read it from the main thread while the worker thread assigns
     * it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the most recent expand request, cancelled from the main thread by onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it survives between service instances; set by a successful load or expand or by
     * setCurrentPlaylist, and used as the input of expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel request and never reset in this class, so once set, later load and
     * expand requests on the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Private preferences file that holds the persisted status name under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.miritix.kennyg.Audio547051.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * The action strings select a branch in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.miritix.kennyg.Audio547051.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.miritix.kennyg.Audio547051.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.miritix.kennyg.Audio547051.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.miritix.kennyg.Audio547051.PlaylistManager.action.CANCEL";
    /**
     * Extras use this prefix, while broadcast actions are built from getPrefix(), which is a
     * different string; receivers must match each exactly.
     */
    public static final String EXTRA_PREFIX = "com.miritix.kennyg.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio547051_PlaylistManager() {
        super("Audio547051_PlaylistManager");
    }

    /**
     * Also the maximum age that onHandleIntent uses when a load intent has no max-age extra.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Creates an intent used by activities to launch the service in order to initiate
     * loading a playlist asynchronously. PlaylistManager.isLoadingOrExpanding() can be used by
     * a context to determine if a preparation of a new playlist is already in process.<br/>
     * <br/>
     * If the call returns true, that only means that play lists are currently being loaded or
     * expanded, but one doesn't know what the new list would be. That is the responsibility
     * of the caller of this method.
     * @param context A context, normally the calling activity or service
     * @param filename The path and/or filename of the file to load
     * @return An intent to be used in Context.startService or
     * bindService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with no data URI, aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null,  context, Audio547051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, (0 * MILLIS_PER_DAY));
        return intent;
    }

    /**
     * Returns the list only when it loaded without being cancelled or interrupted and passes the
     * age check. Otherwise it returns null, and the status tells why, except after a cancel,
     * which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist theList = null;
        // A new loader is made for each load and published in the field, so a cancel request
        // reaches this loader rather than an earlier one.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. A file created 1000 ms earlier with a one-day limit passes.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this,filename);
                if (playlistStore.isCancelled()) {
                    // Cancelled; nothing to return
                } else if (playlistStore.hasFailed()) {
                    // Interrupted; nothing to return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86400000 and createdMillis 90000000 ms before
                    // currentTime, fileAge is 90000000, which exceeds the limit, so the status
                    // becomes STALE. A negative age, meaning a creation time in the future, is
                    // also STALE unless the limit is 0 or less.
                    long fileAge = currentTime - playlistStore.createdMillis;
                    if ((maxAgeInMillisecs <= 0) || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
                        theList = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(theList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theList;
    }

    /**
     * Returns the current playlist status for the manager
     * @param context Some context, for example an activity (which is also a context)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so any component sees the latest status committed by
        // setStatus, even while the service is busy or stopped.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Base of every broadcast action sent here, for example getPrefix() +
     * "broadcast.PLAYLIST_SAVED"; receivers must register these exact strings.
     */
    public static String getPrefix() {
        return "com.miritix.kennyg.Audio547051.PlaylistManager.";
    }

    /**
     * Lets a caller supply the list that later expand and save requests work on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist or a null or empty filename skips saving and leads to ERROR_SAVING and
        // an error broadcast, with the filename extra left out when it is null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Published in the field like a load, but onDestroy leaves it uncancelled while the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio547051_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio547051_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // SAVED is set only after save returns, so an exception leaves SAVING until
                    // the error branch below replaces it.
                    error = true;
                    e.printStackTrace();
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it, so callers must call setStatus
     * before broadcastError. commit writes synchronously on the calling worker thread, so
     * readStatus in other components sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null; the status extra is always
     * present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio547051_PlaylistManager.getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates if a playlist is currently being expanded
     * @param context  Some context, for example an activity (which is also a context)
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status checks read the persisted value; once a request ends in a final status such as
        // FRESH or EXPANDED, they return false.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if a playlist is currently being loaded or expanded
     * @param context  Some context, for example an activity (which is also a context)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, because every broadcast in this class goes
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled when the service is destroyed, but a save is left to
        // finish, because of the SAVING check.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE requests. If the service is already
     * performing a task, the request is queued. ACTION_CANCEL is handled in onStartCommand.
     *
     * @param intent Should specify one of: ACTION_EXPAND, ACTION_SAVE, ACTION_LOAD or ACTION_CANCEL.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; each request waits in the queue until the previous one
        // returns.
        if (intent != null) {
            String action = intent.getAction();
            Playlist theList = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see it even if
                // the request fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of 0 or less disables the age
                // check in loadPlaylist.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MILLIS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    theList = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation takes precedence over a loaded list: it is checked first, both
                // through the flag and through the loader and expander.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (theList != null) {
                    // Broadcast playlist loaded
                    if (theList != null) {
                        Intent retIntent = new Intent();
                        retIntent.setAction(Audio547051_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can read it at
                        // once through getCurrentPlaylist.
                        currentPlaylist = theList;
                        retIntent.putExtra(Audio547051_PlaylistManager.EXTRA_FILENAME, filename);
                        retIntent.putExtra(Audio547051_PlaylistManager.EXTRA_PLAYLIST_ID, theList.id);
                        broadcastManager.sendBroadcast(retIntent);
                    }
                    return;
                } else {
                    // The status extra tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING
                    // as set in loadPlaylist, or LOADING if there was no loader.
                    Intent retIntent = new Intent();
                    retIntent.setAction(Audio547051_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    retIntent.putExtra(Audio547051_PlaylistManager.EXTRA_STATUS, status.name());
                    retIntent.putExtra(Audio547051_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(retIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedList = null;
                // A snapshot of the static list, so a setCurrentPlaylist call during expansion
                // does not change the input.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Each ID defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an ID it cannot resolve, so callers must pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty test here; if saving is requested,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(fileNameToSave)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The original list's metadata is copied onto the expander before
                                // expand and build produce the new list.
                                playlistExpander.title = originalPlaylist.title;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.version = originalPlaylist.version;
                                expandedList = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // As with loading, a cancelled expander outranks a built list, which is then
                    // dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else if (expandedList != null) {
                        // AudioService is notified and currentPlaylist is replaced before the
                        // broadcast, so receivers see the expanded list.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);

                        if (expandedList != null) {
                            Intent retIntent = new Intent();
                            retIntent.setAction(Audio547051_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedList;
                            retIntent.putExtra(Audio547051_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(retIntent);
                            // Saving runs synchronously within this request, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING after the
                            // expanded broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedList, fileNameToSave);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel can
        // reach a loader or expander that the worker is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf() without a start id asks the service to stop even if other requests are
            // still queued.
            stopSelf();
        }

        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // that method ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
