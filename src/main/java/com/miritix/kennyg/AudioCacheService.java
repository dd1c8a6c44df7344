/*
 * Keeps an in-memory audio cache map for the current cache file and coordinates helper services
 * around it: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio and AudioCacheUpdater records a finished download in a cache file that is not
 * loaded. Requests arrive as start actions in onStartCommand or as direct calls through the
 * binder. Results come back as local broadcasts to four receivers registered in onCreate, which
 * update item statuses and re-broadcast them as AudioCache broadcasts. The static cacheMaps
 * registry passes maps to the helpers by file name. The loadingFile and savingFile guards keep one
 * load and one save per name at a time, and pendingDownloads with activeDownloads decide when the
 * foreground download notification is removed and the map is flushed.
 */
package com.miritix.kennyg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so that bound clients, through the ServiceBinder returned by onBind,
 * call the public item methods directly on this instance as well as sending start actions.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Set in onCreate; every result and status broadcast of this service goes through it, so only
     * receivers in the same process see them.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Object ids with a download in flight, or null when there are none; every removal sets it
     * back to null once it is empty, and isPending treats null as an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by queueDownload; each terminal result for a pending or current id
     * lowers it, and it is clamped back to zero whenever it would go negative.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose map is held in cacheMap; empty until setCurrentCache chooses
     * one, and used as the fallback name for the save and load actions.
     */
    private String currentFile = "";
    /**
     * Name of the file whose load is in flight; loadCache skips a second request for the same
     * name, and the loader receiver clears it on a matching result.
     */
    private String loadingFile;
    /**
     * When non-empty, the saver receiver loads this file after a save for savingFile finishes, is
     * cancelled or fails; loadCache clears it when it starts loading that same name.
     */
    private String queuedFile = "";
    /**
     * Name of the file whose save is in flight; only saver results carrying this exact name are
     * acted on, and each of them resets it to empty.
     */
    private String savingFile;
    /**
     * Set when the saver reports SAVED; compared with lastActivityTime to decide whether the map
     * has unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Raised on every item status change and after each load; once it is later than lastSaveTime,
     * flushes and ONLY_IF_CHANGED saves go ahead.
     */
    private long lastActivityTime;

    /**
     * Outside listener that statusCallback notifies after it sends the status broadcast, when it
     * is not null.
     */
    private ItemStatusListener statusListener;

    /**
     * Registry of maps by cache file name, static so it is shared by every instance and outlives a
     * destroyed service; a map stays in it until putCacheMap is called with null or the merge path
     * removes it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Save cache map to memory, or remove it when the map is null
     */
    public static void putCacheMap( String key, AudioCacheMap cache ) {
        // An empty or null key is neither stored nor removed, so the registry never holds an entry
        // under an empty name.
        if ( key == null || key.length() == 0 ) {
            return;
        }
        // The registry is created lazily on the first valid put.
        if ( cacheMaps == null ) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if ( cacheMaps == null ) {
            return;
        }
        // A null map means removal, so putCacheMap(key, null) drops the entry for that name.
        if ( cache != null ) {
            cacheMaps.put( key, cache );
        } else {
            cacheMaps.remove( key );
        }
    }

    /**
     * Get cache map from memory
     */
    public static AudioCacheMap getCacheMap( String key ) {
        // Returns null both for a bad key and when nothing was ever registered; switchCache takes
        // null to mean the file still has to be loaded.
        if ( key == null || key.length() == 0
            || cacheMaps == null ) {
            return null;
        }
        return cacheMaps.get( key );
    }

    /**
     * Report the result of deleting a cached file
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult( String key, String path, boolean ok ) {
            // Success is reported as a DELETED broadcast carrying the key and path; failure
            // becomes an ERROR broadcast with the localized message naming the path.
            if ( ok ) {
                broadcastDeleted( key, path );
            } else {
                broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * The map for currentFile; all item reads and writes go through it, switchCache and the merge
     * path replace it, and onDestroy sets it to null, after which the item methods do nothing.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( deleteCallback );

    /**
     * Flush in-memory cache map to disk
     */
    private void flushCurrentCache() {
        // Nothing is written unless there was activity after the last confirmed save; startSaving
        // also ignores an empty currentFile or a save already running under that name.
        if ( hasUnsavedChanges() ) {
            startSaving( currentFile, cacheMap );
        }
    }

    /**
     * Mark a cache file as not found, so it is not merged again
     * @param context   context
     * @param filename  filename
     */
    private static void markNotFound( Context context, String filename ) {
        // Without a file name there is no key to mark, so nothing is stored.
        if ( filename == null
            || filename.length() == 0 ) {
            return;
        }
        // The flag lives under "notfound_" plus the file name in a private preference file, which
        // mergeCache reads to skip that file later.
        SharedPreferences preferences = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
        if ( preferences == null ) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if ( editor == null ) {
            return;
        }
        editor.putBoolean( "notfound_" + filename, true );
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Save the cache map to file
     */
    private void startSaving( String filename, AudioCacheMap cacheMap ) {
        // A second save of the same name is skipped while the first is running; a save of a
        // different name still starts and replaces savingFile, so results for the earlier name are
        // no longer matched.
        if ( filename == null
            || filename.length() == 0
            || cacheMap == null
            || filename.equals( savingFile ) ) {
            return;
        }
        Intent saverIntent = new Intent(
            this, AudioCacheSaver.class
        );
        // The saver gets only the file name in its intent, so the map is registered under that
        // name first.
        putCacheMap( filename, cacheMap );
        saverIntent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
        savingFile = filename;
        // ContextCompat uses startForegroundService on platforms that require it and plain
        // startService on older ones.
        ContextCompat.startForegroundService( this, saverIntent );
    }

    /**
     * Switch to a cache file, loading it from file if it is not in memory
     */
    private void switchCache( String filename, boolean merge ) {
        AudioCacheMap cacheMap = getCacheMap( filename );
        // A fresh empty map is registered under the name right away and becomes current, so item
        // updates made while the loader runs land in it and can be merged into the loaded data
        // when LOADED calls back here.
        if ( cacheMap == null ) {
            // No data in memory for this file yet, load it
            this.cacheMap = new AudioCacheMap( deleteCallback );
            this.cacheMap.statusListener = statusCallback;
            putCacheMap( filename, this.cacheMap );
            loadCache( filename );
        } else {
            // We're returning to a previously-loaded cache file
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusCallback;
            // Merging copies the items of the map being left into the map being entered; it is
            // skipped when both are the same object, so a map is never merged into itself.
            if ( merge
                && this.cacheMap != null
                && cacheMap != this.cacheMap ) {
                cacheMap.mergeFrom( this.cacheMap );
            }
            // Example: currentFile is empty, items were set in the startup map, then "b" loads;
            // with merge true those items are merged into the map registered for "b", which then
            // becomes current.
            this.cacheMap = cacheMap;
        }
        // Set in both branches, so currentFile always names the map just chosen or the file just
        // sent for loading.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service reports no changes until a status change or
        // a load stamps lastActivityTime.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Update status on item status changed
     */
    private ItemStatusListener statusCallback = new ItemStatusListener() {
        @Override
        public void onItemStatusChanged( String key, CacheItem.CacheItemStatus status ) {
            // Stamping the activity time here is what lets flushCurrentCache and ONLY_IF_CHANGED
            // saves notice the change.
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange( key, status );
            if ( statusListener != null ) {
                statusListener.onItemStatusChanged( key, status );
            }
        }
    };

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Built once and reused, so queueDownload and the progress handler change the same
        // builder; the channel id must match the "audio_cache" channel created in onCreate.
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                .setContentTitle( getString( R.string.status_downloading ) )
                .setCategory( Notification.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new binder that wraps this service, letting clients call its public
        // methods.
        return new ServiceBinder<>( this );
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        // The channel is created before any startForeground call; low importance, hidden on the
        // lock screen, no badge, lights or vibration keep the download notification quiet.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Create the notification channel
            String name = getString( R.string.audio_manager_notification_channel );
            NotificationChannel channel = new NotificationChannel( "audio_cache", name, NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );

            // Register the channel with the system
            notificationManager.createNotificationChannel( channel );
        }
        // Makes sure this instance works on a map it created, with its own status listener
        // attached.
        if ( cacheMap == null
            || cacheMap == AudioCacheMap.DEFAULT ) {
            cacheMap = new AudioCacheMap( deleteCallback );
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is registered only if it is not already present and is unregistered in
        // onDestroy, so restarting the service does not register it twice.
        if ( downloaderReceiver == null ) {
            // Covers every downloader result: start, progress, completion, cancellation and error.
            IntentFilter filter = new IntentFilter( "com.example.musicapp.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.example.musicapp.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.example.musicapp.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.example.musicapp.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.example.musicapp.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver( downloaderReceiver, filter );
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.example.musicapp.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.example.musicapp.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver( saverReceiver, filter );
                // No save result from before registration can be matched, so the guard starts
                // empty.
                savingFile = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.example.musicapp.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.example.musicapp.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver( loaderReceiver, filter );
                // Likewise the load guard starts empty, so the first loadCache is never skipped.
                loadingFile = "";
            }
        }
        if ( updaterReceiver == null ) {
            // The updater reports through its own SAVED, CANCELLED and ERROR actions, handled by
            // AudioCacheUpdaterReceiver.
            IntentFilter filter = new IntentFilter( "com.example.musicapp.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.example.musicapp.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver( updaterReceiver, filter );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the flush, so no result reaches a service that is going
        // away.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // savingFile was just cleared, so this flush is not skipped because an earlier save of
        // currentFile is still marked as running.
        flushCurrentCache();
        // The map may remain in the static registry, so its callbacks are cleared and it no longer
        // points at this destroyed service.
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Actions are matched by exact string; an action not listed here is ignored.
        String action = intent.getAction();
        if ( action.equals( "com.example.musicapp.AudioCache.action.START" ) ) {
            // Nothing to do
        } else if ( action.equals( "com.example.musicapp.AudioCache.action.SAVE_CACHE" ) ) {
            // A save with no file name falls back to currentFile; if both are empty, startSaving
            // ignores the request.
            String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
            if ( ( filename == null || filename.length() == 0 )
                && currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set the save runs only when there was activity since the last
            // confirmed save; without it the save always starts.
            if ( intent.getBooleanExtra( "com.example.musicapp.extra.ONLY_IF_CHANGED", false ) == false
                || hasUnsavedChanges() ) {
                saveCache( filename );
            }
        } else if ( action.equals( "com.example.musicapp.AudioCache.action.LOAD_CACHE" ) ) {
            // Same fallback as for saving; loadCache skips an empty name or a load of that name
            // already in flight.
            String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
            if ( ( filename == null || filename.length() == 0 )
                && currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
            loadCache( filename );
        } else if ( action.equals( "com.example.musicapp.AudioCache.action.SET_ITEM" ) ) {
            // Nothing to do
        } else if ( action.equals( "com.miritix.kennyg.AudioCache.action.DOWNLOAD" ) ) {
            // The outcome of queueing is not reported back to the sender; it only shows up later
            // as status and download broadcasts.
            queueDownload(
                intent.getStringExtra( "com.miritix.kennyg.extra.FROM_URI" ),
                intent.getBooleanExtra( "com.miritix.kennyg.extra.OVERWRITE", false ),
                intent.getBooleanExtra( "com.miritix.kennyg.extra.AUTOPLAY", false ),
                intent.getParcelableExtra( "com.miritix.kennyg.extra.AUTOPLAY_INTENT" )
            );
        } else if ( action.equals( "com.miritix.kennyg.AudioCache.action.DELETE" ) ) {
            deleteCachedFile(
                intent.getStringExtra( "com.miritix.kennyg.extra.FROM_URI" )
            );
        }
        // The system does not restart the service with this intent if it is killed.
        return START_NOT_STICKY;
    }

    private void saveCache( String filename ) {
        startSaving( filename, cacheMap );
    }

    private void addPendingDownload( String objectId ) {
        // The set is created lazily; adding an id already present changes nothing.
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( objectId );
    }

    /**
     * Every item setter is a no-op once onDestroy has cleared the map.
     */
    public final void setItemValue( String key, int value ) {
        if ( cacheMap != null ) {
            cacheMap.setValue( key, value );
        }
    }

    @Override
    public final void setItemStatus( String filename, CacheItem.CacheItemStatus status ) {
        if ( cacheMap != null ) {
            cacheMap.setStatus( filename, status );
        }
    }

    public final void setItemFlag( String key, boolean flag ) {
        if ( cacheMap != null ) {
            cacheMap.setFlag( key, flag );
        }
    }

    /**
     * The status travels as its enum name, so listeners must parse it by name; the file extra
     * holds the item key.
     */
    private void broadcastStatusChange( String filename, CacheItem.CacheItemStatus status ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.STATUS", status.name() );
        intent.putExtra( "com.example.musicapp.extra.FILE", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * The download and delete broadcasts send the item id as FROM_URI and the local file as
     * TO_PATH.
     */
    private void broadcastDownloading( String objectId, String path ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FROM_URI", objectId );
        intent.putExtra( "com.example.musicapp.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDownloaded(
        String objectId, String path
    ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FROM_URI", objectId );
        intent.putExtra( "com.example.musicapp.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Load, save and cancel broadcasts carry only the cache file name.
     */
    final void broadcastLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    private void broadcastSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastDeleted( String key, String path ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FROM_URI", key );
        intent.putExtra( "com.example.musicapp.extra.TO_PATH", path );
        localBroadcastManager.sendBroadcast( intent );
    }

    final void broadcastCancelled( String filename ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Sends an empty FILE extra and no message, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.FILE", "" );
        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Unlike broadcastError, carries a message and the key it concerns.
     */
    final void broadcastErrorMessage( String key, String message ) {
        Intent intent = new Intent();
        intent.setAction( "com.example.musicapp.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.musicapp.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.example.musicapp.extra.FILE", key );
        localBroadcastManager.sendBroadcast( intent );
    }

    final boolean isPending( String objectId ) {
        // A null set and a null id both count as not pending.
        if ( pendingDownloads == null
            || objectId == null ) {
            return false;
        }
        return pendingDownloads.contains( objectId );
    }

    final void loadCache( String filename ) {
        // A repeat request for the file already loading is dropped, so only one loader result per
        // name is expected.
        if ( filename == null
            || filename.length() == 0
            || filename.equals( loadingFile ) ) {
            return;
        }
        // Set before the loader starts, so a second call made before the result arrives is caught
        // by the check above.
        loadingFile = filename;
        Intent intent = new Intent(
            this, AudioCacheLoader.class
        );
        intent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
        startService( intent );
        // A queued load of this same file is now under way, so the queue is cleared and the saver
        // receiver will not start it again.
        if ( filename.equals( queuedFile ) ) {
            queuedFile = "";
        }
    }

    /**
     * Load another cache file and merge it into the current one, unless it was already found missing
     */
    public final void mergeCache( String filename ) {
        // An empty name does nothing.
        if ( filename.length() > 0 ) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( preferences != null ) {
                // Files whose load already came back as missing or already merged are skipped on
                // later calls.
                notFound = preferences.getBoolean( "notfound_" + filename, false );
            }
            // The current file is never merged into itself.
            if ( !notFound && !filename.equals( currentFile ) ) {
                Intent intent = new Intent( this, AudioCacheLoader.class );
                intent.putExtra( "com.example.musicapp.extra.FILENAME", filename );
                // MERGE_AND_DELETE is echoed back in the loader's result, which sends it down the
                // merge branch of AudioCacheLoaderReceiver instead of a normal switch.
                intent.putExtra( "com.example.musicapp.extra.MERGE_AND_DELETE", true );
                startService( intent );
            }
        }
    }

    public final void setCurrentCache( String filename ) {
        if ( filename.length() == 0 ) {
            return;
        }
        if ( cacheMap != null ) {
            // Asking for the file that is already current changes nothing.
            if ( filename.equals( currentFile ) ) {
                // Switching to the same file
                return;
            }

            // With no current file yet, the map in use has no file of its own, so it is merged
            // into the new file's map instead of being saved.
            if ( currentFile == null
                || currentFile.length() <= 0 ) {
                switchCache( filename, true );
                return;
            }
            // Save the current cache before switching away from it
            putCacheMap( currentFile, cacheMap );
            saveCache( currentFile );
        }
        // Switching without merge keeps the two files' items apart; with no map at all it simply
        // selects or loads the file.
        switchCache( filename, false );
    }

    public final boolean downloadFile( String objectId ) {
        // Plain download: no overwrite, no autoplay, no completion intent.
        return queueDownload( objectId, false, false, null );
    }

    public final boolean queueDownload( String objectId, boolean overwrite, boolean autoplay, PendingIntent autoplayFinishedIntent ) {
        // An id already in flight counts as success without touching the counter or starting a
        // second download.
        if ( isPending( objectId ) ) {
            // Already queued
            return true;
        }

        // Returns false without a map or an id, so callers can tell a refused request from one
        // that is queued.
        if ( cacheMap == null
            || objectId == null
            || objectId.length() == 0 ) {
            return false;
        }
        // Unless overwrite is set, a cached item whose file still exists is marked READY and
        // reported as ALREADY_IN_CACHE without any download, even when offline.
        if ( !overwrite
            && cacheMap.isCached( objectId ) ) {
            String filepath = cacheMap.getFilePath( objectId );
            // If the cached file has vanished, execution falls through and downloads it again.
            if ( new File( filepath ).exists() ) {
                // Already exists in the cache, no need to download
                cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.READY );
                Intent intent = new Intent();
                intent.setAction( "com.example.musicapp.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.example.musicapp.extra.FROM_URI", objectId );
                intent.putExtra( "com.example.musicapp.extra.TO_PATH", filepath );
                localBroadcastManager.sendBroadcast( intent );
                return true;
            }
        }
        // The network is checked only after the cache, so cached items work offline while new
        // downloads need a connection.
        if ( !NetworkState.isConnected() ) {
            return false;
        }

        // The notification and counter are raised only for a download that starts. Each
        // DOWNLOADED, CANCELLED or ERROR result for a pending or current id lowers the counter.
        // At zero, unsaved changes are flushed and the foreground notification is removed.
        Notification notification = getDownloadNotificationBuilder()
            .setContentText( "" )
            .build();
        // The counter is raised before startForeground, and the same notification id is reused by
        // the progress updates and removed by stopForeground.
        ++activeDownloads;
        startForeground( R.id.audio_download_notification, notification );

        // QUEUED status goes through the status listener, so it is broadcast and marks the cache
        // dirty.
        cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.QUEUED );

        // Download the file
        File dirFile = new File( cacheMap.getDirectory() );
        // Creates the cache directory when missing; an existing directory is fine.
        dirFile.mkdirs();

        // Keep the download path in the cache
        String filepath = cacheMap.newTempPath( objectId );
        cacheMap.setFilePath( objectId, filepath );

        Intent intent = new Intent( this, FileDownloader.class );
        intent.putExtra( "com.example.musicapp.extra.FROM_URI", objectId );
        intent.putExtra( "com.example.musicapp.extra.TO_PATH", cacheMap.getFilePath( objectId ) );
        intent.putExtra( "com.example.musicapp.extra.ACCEPT_HEADER", "audio/*" );
        intent.putExtra( "com.example.musicapp.extra.AUTOPLAY", autoplay );
        // The current file name travels with the download and is echoed back, letting the receiver
        // tell whether the result belongs to the map that is loaded at that time.
        intent.putExtra( "com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFile );
        intent.putExtra( "com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis() );
        if ( autoplayFinishedIntent != null ) {
            intent.putExtra( "com.example.musicapp.extra.AUTOPLAY_INTENT", autoplayFinishedIntent );
        }
        intent.putExtra( "com.example.musicapp.extra.OVERWRITE", false );

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add( "text/html" );
        intent.putStringArrayListExtra( "com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

        startService( intent );
        // The id joins pendingDownloads only for a download that was actually started.
        addPendingDownload( objectId );

        return true;
    }

    public final void cancelDownload( String objectId ) {
        if ( cacheMap == null ) {
            return;
        }
        if ( objectId == null
            || objectId.length() == 0 ) {
            return;
        }
        // Only queued or running downloads are cancelled; the downloader's CANCELLED broadcast
        // then updates the status and the counter.
        CacheItem.CacheItemStatus status = cacheMap.getStatus( objectId );
        if ( status == CacheItem.CacheItemStatus.QUEUED
            || status == CacheItem.CacheItemStatus.DOWNLOADING ) {
            Intent intent = new Intent( "com.example.musicapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
            intent.putExtra( "com.example.musicapp.extra.FROM_URI", objectId );
            intent.putExtra( "com.example.musicapp.extra.TIMESTAMP", System.currentTimeMillis() );
            intent.putExtra( "com.example.musicapp.extra.AUDIO_CACHE_FILENAME", currentFile );
            startService( intent );
        }
    }

    /**
     * Deletes the cached file for objectId, if cached
     *
     * @param objectId
     * @return true if the item is cached
     */
    public final boolean deleteCachedFile( final String objectId ) {
        // Returns false without a map, for an empty id, or when there is no network connection.
        if ( cacheMap == null
            || objectId == null
            || objectId.length() == 0
            || !NetworkState.isConnected() ) {
            return false;
        }

        if ( cacheMap.isCached( objectId ) ) {
            // A cached item with an empty path still returns true but changes nothing.
            final String path = cacheMap.getFilePath( objectId );
            if ( path != null
                && path.length() > 0 ) {
                File file = new File( path );
                if ( file.exists() ) {
                    // The file is deleted in the background by FileDeleteTask, and the entry is
                    // updated only once that reports success.
                    FileDeleteTask.FileDeleteListener listener = new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteComplete( boolean ok ) {
                            if ( ok ) {
                                // Clearing the flag and setting READY mark the entry as no longer
                                // stored, and DELETED is broadcast with the old path.
                                cacheMap.setFlag( objectId, false );
                                cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.READY );
                                broadcastDeleted( objectId, path );
                            } else {
                                broadcastErrorMessage( objectId, getString( R.string.unable_to_delete_file, path ) );
                            }
                        }
                    };
                    new FileDeleteTask( listener ).execute( path );
                } else {
                    // The file no longer exists, just update the entry
                    cacheMap.setFlag( objectId, false );
                    cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.READY );
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem( String key ) {
        if ( cacheMap != null ) {
            return cacheMap.getItem( key );
        }
        return CacheItem.empty();
    }

    public final boolean containsItem( String key ) {
        if ( cacheMap != null ) {
            return cacheMap.containsItem( key );
        }
        return false;
    }

    public final boolean isCached( String key ) {
        if ( cacheMap != null ) {
            return cacheMap.isCached( key );
        }
        return false;
    }

    public final String getFilePath( String key ) {
        if ( cacheMap != null ) {
            return cacheMap.getFilePath( key );
        }
        // An empty string stands for no path when there is no map.
        return "";
    }

    /**
     * Handles downloader results: it updates item status in the current map, keeps
     * pendingDownloads and activeDownloads in step, and hands finished downloads for files that
     * are not loaded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            String filename = intent.getStringExtra( "com.example.musicapp.extra.AUDIO_CACHE_FILENAME" );
            // A result counts as current when its echoed cache file name equals currentFile;
            // results for other files are still applied when the current map already holds the id.
            boolean current = ( filename != null && filename.equals( currentFile ) );
            if ( "com.example.musicapp.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.FROM_URI" );
                if ( objectId == null
                    || objectId.length() == 0
                    || ( !current && !cacheMap.containsItem( objectId ) ) ) {
                    return;
                }
                String path = intent.getStringExtra( "com.example.musicapp.extra.TO_PATH" );
                cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.DOWNLOADING );
                // The id is added to pendingDownloads even when queueDownload did not add it, so
                // later terminal results for it are counted as complete.
                addPendingDownload( objectId );
                broadcastDownloading( objectId, path );
            }
            if ( "com.example.musicapp.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.FROM_URI" );
                if ( objectId == null
                    || objectId.length() == 0 ) {
                    return;
                }
                if ( current
                    || cacheMap.containsItem( objectId ) ) {
                    String path = intent.getStringExtra( "com.example.musicapp.extra.TO_PATH" );
                    // The flag set to true marks the item as downloaded; deleteCachedFile clears
                    // it again.
                    cacheMap.setFlag( objectId, true );

                    cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.DOWNLOADED );

                    // The completion intent is sent only when autoplay was requested; a cancelled
                    // PendingIntent is ignored because the download itself worked.
                    boolean autoplay = intent.getBooleanExtra( "com.example.musicapp.extra.AUTOPLAY", false );
                    if ( autoplay ) {
                        PendingIntent autoplayFinishedIntent = intent.getParcelableExtra( "com.example.musicapp.extra.AUTOPLAY_INTENT" );
                        if ( autoplayFinishedIntent != null ) {
                            try {
                                autoplayFinishedIntent.send();
                            } catch ( PendingIntent.CanceledException ex ) {
                                // Ignored, the download itself succeeded
                            }
                        }
                    }

                    // Worked out before the id is removed below, since isPending reads the same
                    // set.
                    boolean complete = ( current || isPending( objectId ) );

                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( objectId );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded( objectId, path );

                    // Only a current or pending download lowers the counter; when it reaches zero,
                    // unsaved changes are flushed and the notification is removed.
                    if ( complete ) {
                        --activeDownloads;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            flushCurrentCache();
                            stopForeground( true );
                        }
                    }
                }
                // For a file that is not loaded, the updater writes the download into that file;
                // when the current map also holds the id, both this and the branch above run.
                if ( !current ) {
                    // The download completed for a cache file that isn't currently loaded
                    String path = intent.getStringExtra( "com.example.musicapp.extra.TO_PATH" );
                    if ( filename != null
                        && !filename.isEmpty()
                        && objectId != null
                        && !objectId.isEmpty()
                        && path != null
                        && !path.isEmpty() ) {
                        // The downloader's extras are copied so AUTOPLAY and AUTOPLAY_INTENT reach
                        // the updater and come back in its SAVED result.
                        Intent updateIntent = new Intent( "com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class );
                        if ( intent != null ) {
                            updateIntent.putExtras( intent.getExtras() );
                        }
                        // Example: a download queued while "a" was current finishes after a switch
                        // to "b"; the updater is sent file "a", the key and the downloaded path.
                        updateIntent.putExtra( "com.example.musicapp.extra.AUDIO_CACHE_FILENAME", filename );
                        updateIntent.putExtra( "com.example.musicapp.extra.KEY", objectId );
                        updateIntent.putExtra( "com.example.musicapp.extra.PATH", path );
                        ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
                    }
                }
            }
            if ( "com.example.musicapp.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.FROM_URI" );
                if ( objectId == null
                    || objectId.length() == 0
                    || ( !current && !cacheMap.containsItem( objectId ) ) ) {
                    return;
                }

                long bytes = intent.getLongExtra( "com.example.musicapp.extra.PROGRESS_BYTES", 0 );
                long total = intent.getLongExtra( "com.example.musicapp.extra.TOTAL_BYTES", 0 );

                String path = intent.getStringExtra( "com.example.musicapp.extra.TO_PATH" );
                String filepart = "";
                // The notification shows only the last path segment, taken after the last '/' or,
                // if there is none, after the last '\\'; "/cache/x.tmp" shows as "x.tmp".
                if ( path != null ) {
                    filepart = path;
                    int index = filepart.lastIndexOf( '/' );
                    if ( index < 0 ) {
                        index = filepart.lastIndexOf( '\\' );
                    }
                    if ( index >= 0 ) {
                        filepart = filepart.substring( index + 1 );
                    }
                }

                // Reuses the shared builder and posts under the same id that startForeground used,
                // so the foreground notification itself is updated.
                Notification notification = getDownloadNotificationBuilder()
                    .setContentText( filepart )
                    .setProgress( (int) total, (int) bytes, false )
                    .build();
                notificationManager.notify( R.id.audio_download_notification, notification );
            }
            if ( "com.example.musicapp.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.FROM_URI" );
                if ( objectId == null
                    || objectId.length() == 0
                    || ( !current && !cacheMap.containsItem( objectId ) ) ) {
                    return;
                }

                // The status is set even when the id is not pending, but the counter changes only
                // for current or pending ids.
                cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.CANCELLED );

                if ( current || isPending( objectId ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( objectId );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground( true );
                    }
                }
            }
            if ( "com.example.musicapp.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.FROM_URI" );
                if ( objectId == null
                    || objectId.length() == 0
                    || ( !current && !cacheMap.containsItem( objectId ) ) ) {
                    return;
                }

                cacheMap.setStatus( objectId, CacheItem.CacheItemStatus.ERROR );

                // A downloader message is forwarded with the failing id; without one, only the
                // generic error is sent.
                String errorMessage = intent.getStringExtra( "com.example.musicapp.extra.ERROR_MESSAGE" );
                if ( errorMessage != null
                    && errorMessage.length() > 0 ) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction( "com.example.musicapp.AudioCache.broadcast.ERROR" );
                    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    errorIntent.putExtra( "com.example.musicapp.extra.ERROR_MESSAGE", errorMessage );
                    errorIntent.putExtra( "com.example.musicapp.extra.FILE", objectId );
                    localBroadcastManager.sendBroadcast( errorIntent );
                } else {
                    broadcastError();
                }

                // Same bookkeeping as cancellation: remove the id, lower the counter, and flush
                // and drop the notification at zero.
                if ( current || isPending( objectId ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( objectId );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    /**
     * Handles loader results: a normal load is adopted as the current map, a merge load is folded
     * into the current map and its source file deleted, and missing files are remembered so they
     * are not merged again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.example.musicapp.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                if ( filename != null
                    && filename.length() > 0 ) {
                    if ( intent.getBooleanExtra( "com.example.musicapp.extra.MERGE_AND_DELETE", false ) ) {
                        // Merge the loaded cache with the current one
                        if ( !filename.equals( currentFile ) ) {
                            // The loaded map is taken from the registry under its own name; if it
                            // is not there, nothing happens.
                            AudioCacheMap cache = getCacheMap( filename );
                            if ( cache == null ) {
                                return;
                            }
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = statusCallback;
                            if ( cache != cacheMap
                                && cacheMap != null ) {
                                // The current map's items are merged into the loaded one, which
                                // then replaces it and is registered under currentFile.
                                cache.mergeFrom( cacheMap );
                            }
                            cacheMap = cache;

                            putCacheMap( currentFile, cacheMap );
                            // Delete the unmerged file
                            File file = getFileStreamPath( filename );
                            String path = file.getAbsolutePath();

                            if ( file.exists() ) {
                                // Asynchronously delete the file
                                FileDeleteTask.FileDeleteListener listener = new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleteComplete( boolean ok ) {
                                        // No need to do anything
                                    }
                                };
                                new FileDeleteTask( listener ).execute( path );
                            }

                            // Marking the file not found makes mergeCache skip it from now on,
                            // even though it did exist.
                            markNotFound( AudioCacheService.this, filename );

                            // Its registry entry is dropped too, since its data now lives under
                            // currentFile.
                            if ( filename != null
                                && filename.length() > 0 ) {
                                if ( cacheMaps != null ) {
                                    cacheMaps.remove( filename );
                                }
                            }

                            // Stamping activity makes the next flush or ONLY_IF_CHANGED save write
                            // the merged map; the merge path leaves loadingFile untouched.
                            lastActivityTime = System.currentTimeMillis(); // Force save when loaded
                            broadcastLoaded( filename );
                        }
                    } else {
                        // A normal load applies only if its file is still current; results for a
                        // file no longer current are ignored.
                        if ( filename.equals( currentFile ) ) {
                            // The merge flag folds items set while the load ran into the loaded
                            // map.
                            switchCache( filename, true );
                            if ( filename.equals( queuedFile ) ) {
                                queuedFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis(); // Force save when loaded
                            broadcastLoaded( filename );
                            loadingFile = "";
                        }
                    }
                }
            } else if ( "com.example.musicapp.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                // Cancellations are reported only for the load being tracked, which then ends.
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                if ( filename != null
                    && filename.equals( loadingFile ) ) {
                    broadcastCancelled( filename );
                    loadingFile = "";
                }
            } else if ( "com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                // A missing file during a merge is simply remembered; a missing file in a normal
                // load is reported as a generic error.
                if ( intent.getBooleanExtra( "com.example.musicapp.extra.MERGE_AND_DELETE", false ) ) {
                    markNotFound( AudioCacheService.this, filename );
                } else {
                    if ( filename != null
                        && filename.equals( loadingFile ) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ( "com.example.musicapp.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                // Merge loads fail silently, since no caller is waiting for them.
                if ( intent.getBooleanExtra( "com.example.musicapp.extra.MERGE_AND_DELETE", false ) ) {
                    // Don't need to notify
                } else {
                    if ( filename != null
                        && filename.equals( loadingFile ) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads stored into a file that is not loaded, finishing the
     * pending and counter bookkeeping the downloader receiver leaves for that case.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.example.musicapp.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.KEY" );
                if ( objectId == null
                    || objectId.length() == 0 ) {
                    return;
                }
                String path = intent.getStringExtra( "com.example.musicapp.extra.PATH" );

                boolean autoplay = intent.getBooleanExtra( "com.example.musicapp.extra.AUTOPLAY", false );
                // The autoplay extras arrive here because they were copied from the downloader
                // result into the updater request.
                if ( autoplay ) {
                    PendingIntent autoplayFinishedIntent = intent.getParcelableExtra( "com.example.musicapp.extra.AUTOPLAY_INTENT" );
                    if ( autoplayFinishedIntent != null ) {
                        try {
                            autoplayFinishedIntent.send();
                        } catch ( PendingIntent.CanceledException ex ) {
                            // Ignored, the download itself succeeded
                        }
                    }
                }

                // When the downloader receiver already removed the id, because the current map
                // also held it, complete is false and the counter is not lowered a second time.
                boolean complete = isPending( objectId );

                if ( complete ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( objectId );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending id also lowers the
                    // counter.
                    broadcastDownloaded( objectId, path );

                    --activeDownloads;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground( true );
                    }
                } else {
                    broadcastDownloaded( objectId, path );
                }
            } else if ( "com.example.musicapp.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String objectId = intent.getStringExtra( "com.example.musicapp.extra.KEY" );
                if ( objectId == null
                    || objectId.length() == 0 ) {
                    return;
                }
                // A cancelled or failed update for a pending id ends that download in the counter
                // without any broadcast.
                if ( isPending( objectId ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( objectId );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground( true );
                    }
                }
            } else if ( "com.example.musicapp.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {
                String key = intent.getStringExtra( "com.example.musicapp.extra.KEY" );
                if ( key == null
                    || key.length() == 0 ) {
                    return;
                }
                if ( isPending( key ) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove( key );
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if ( activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        flushCurrentCache();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for savingFile: each ends the save, and any queued load then starts,
     * so a load never runs while that save is still writing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.example.musicapp.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                // Results whose file name differs from savingFile are ignored.
                if ( filename != null
                    && filename.equals( savingFile ) ) {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved( filename );
                    savingFile = "";

                    if ( queuedFile != null
                        && queuedFile.length() > 0 ) {
                        // The queued file is loaded only after the save ends; it is cleared here
                        // as well as in loadCache.
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }
            } else if ( "com.example.musicapp.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                if ( filename != null
                    && filename.equals( savingFile ) ) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled( filename );
                    savingFile = "";

                    if ( queuedFile != null
                        && queuedFile.length() > 0 ) {
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }
            } else if ( "com.example.musicapp.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.example.musicapp.extra.FILENAME" );
                if ( filename != null
                    && filename.equals( savingFile ) ) {
                    // A failed save is reported as a generic error, and the changes still count as
                    // unsaved.
                    broadcastError();
                    savingFile = "";

                    if ( queuedFile != null
                        && queuedFile.length() > 0 ) {
                        loadCache( queuedFile );
                        queuedFile = "";
                    }
                }
            }
        }
    }

}
