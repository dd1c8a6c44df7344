/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its progress through setStatus, which keeps the status in
 * a volatile field and also commits it to SharedPreferences, so the static helpers can read it
 * from any Context without a service instance. Results and failures go out as local broadcasts.
 * The static currentPlaylist links the actions: a successful LOAD or EXPAND sets it, and EXPAND
 * and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, so it can reach a
 * loader or expander that is already running.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547099_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; it is
     * replaced only after a load or expansion succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
     * the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this flag, and nothing in the class clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or the file
     * is missing; each outcome except cancellation sets a matching status. With the default
     * maxAgeMillis of 86400000, a file created 25 hours ago has age 90000000, which is greater
     * than 86400000, so the result is STALE and null. A creation time in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long fileTimestamp;
                // Taken before the load starts, so the age does not include the time spent reading
                // the file.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        fileTimestamp = loader.createdMillis;
                        long playlistAge = now - fileTimestamp;
                        // A max age of zero or less disables the staleness check
                        if (maxAgeMillis > 0  &&  (playlistAge < 0  ||  playlistAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the new playlist here, before onHandleIntent
                            // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise a PLAYLIST_SAVED broadcast carries the filename, or an
     * IOException sends ERROR_SAVING instead.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so CANCEL and onDestroy now see this saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Extras use the "com.miritix.kennyg.PlaylistManager.extra." prefix,
                    // unlike the action strings, so receivers must use these exact keys.
                    playlistSavedIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously rather than in the background, so a getSavedStatus call that
     * follows sees the new value at once. Here that blocking happens on the worker thread, except
     * when the service runs on the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.miritix.kennyg.Audio547099.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers set the error status first.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            errorIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Matches the leading part of every action string this class uses and handles.
     */
    public static String getActionPrefix() {
        return "com.miritix.kennyg.Audio547099.PlaylistManager.";
    }

    public Audio547099_PlaylistManager() {
        super("Audio547099_PlaylistManager");
    }

    /**
     * Yields UNKNOWN when no STATUS key has been stored yet. The stored text is turned back into a
     * constant with valueOf, which works because setStatus only ever stores a constant's name().
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.miritix.kennyg.Audio547099.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return savedStatus;
    }

    /**
     * These helpers read the persisted status and not the field, so components holding only a
     * ContextWrapper can ask whether work is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getSavedStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING  ||  currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getSavedStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING  ||  currentStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Builds an intent that loads the given playlist file with no age limit
    static Intent buildLoadIntent(Context contextWrapper, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets 86400000 ms (24 hours) instead.
        Intent loadIntent = new Intent("com.miritix.kennyg.Audio547099.PlaylistManager.action.LOAD", null, contextWrapper, Audio547099_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio547099_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Every intent, CANCEL included, reaches this method on the main thread before it is
        // queued for onHandleIntent. That is why cancellation works here while the worker thread
        // is busy.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.miritix.kennyg.Audio547099.PlaylistManager.action.CANCEL".equals(action)) {
                // Tells the work in onHandleIntent to abort
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly; loadPlaylist and onHandleIntent then see
                    // isCancelled() and report CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent later does nothing
        // with it.
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel a pending or running load
        if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending()  ||  loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel a pending or running expansion
        if (builder != null  &&  (builder.isPending()  ||  builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miritix.kennyg.Audio547099.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding returns true while
                // the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME");
                final long maxPlaylistAgeMillis = intent.getLongExtra("com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that lands during the load
                    // wins over any result. The builder check also covers an expander cancelled
                    // earlier in this same instance.
                    if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (builder != null  &&  builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist was loaded successfully, so broadcast it
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                }
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    String filename = null;
                    // Each resource id is 0 when its extra is absent.
                    int filesResID = intent.getIntExtra("com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // An empty FILENAME turns saving off whatever the flag says. A missing
                    // FILENAME gives null, "".equals(null) is false, and the SAVE_AFTER_EXPANDING
                    // flag decides; if it is true, savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    final boolean shouldSave = (("".equals(filename = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME")))
                                                    ? false
                                                    : intent.getBooleanExtra("com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before expansion began stops here without touching
                    // resources or currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL from
                            // onStartCommand can call builder.cancel() during the expansion.
                            builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (builder != null) {
                                String[] streamFilenameStrings = resources.getStringArray(filesResID);
                                String[] titleStrings = resources.getStringArray(titlesResID);
                                String[] descriptionStrings = resources.getStringArray(descriptionsResID);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResID);

                                // The metadata is copied from the current playlist; the id and
                                // title were already passed to the constructor.
                                builder.description = playlistToExpand.description;
                                builder.category = playlistToExpand.category;
                                builder.author = playlistToExpand.author;
                                builder.artwork = playlistToExpand.artwork;
                                expandedPlaylist = builder.expand(streamFilenameStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING
                    // even if build() still returned a playlist.
                    if (builder != null  &&  builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Playlist was expanded successfully, so broadcast it
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist uses whatever currentPlaylist holds; if no load or expansion has
                // set it, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
