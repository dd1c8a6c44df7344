/*
 * Runs one MediaPlayer for the current playlist, driven by start intents and by calls from bound
 * screens. A PLAY intent finds its playlist in the static map or asks the list's manager to load
 * it. play() then builds a new player, gives it an asset or uri source and prepares it
 * asynchronously. onPrepared seeks and starts; onCompletion advances the list and either plays the
 * next track or stops. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it and keeps the foreground notification in step. Playback errors always
 * end in stop() followed by an ERROR broadcast.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (START) and send it
 * PLAY / PAUSE / STOP / PREVIOUS / NEXT intents; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. hasCurrentTrack counts only Playing and
     * Paused as having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";

    private static final String ACTION_PLAY = "com.miritix.kennyg.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.miritix.kennyg.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.miritix.kennyg.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.miritix.kennyg.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.miritix.kennyg.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.miritix.kennyg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.miritix.kennyg.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.kennyg.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.miritix.kennyg.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.miritix.kennyg.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.kennyg.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.miritix.kennyg.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.miritix.kennyg.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.kennyg.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.miritix.kennyg.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.miritix.kennyg.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.miritix.kennyg.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.miritix.kennyg.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.miritix.kennyg.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /**
     * Lists loaded or expanded by the playlist managers (on their worker threads) and lists handed
     * to the service, by id. A PLAY intent names its list by id, so it can be played after its
     * screen is gone.
     */
    private static final ConcurrentHashMap<String, Playlist> playlists = new ConcurrentHashMap<>();

    /** Start offset (ms) for the next PLAY; cleared once used. */
    public int resumePosition;

    /**
     * When true, setPlaylist starts the new list's current track if the service is stopped.
     */
    private boolean shouldResume;
    private Playlist playlist;
    /**
     * This is the track the player was built for. play() compares the requested item with it to
     * decide whether a paused track can simply resume.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Holds an ordinal of PlayerType. Each PLAY intent's extra replaces it, and every state
     * broadcast echoes it.
     */
    private int playerType = PlayerType.STREAM.ordinal();
    /**
     * play() moves resumePosition here because prepareAsync finishes later. onPrepared seeks to it
     * and then clears it.
     */
    private int startPosition;
    /**
     * Records whether startForeground has been called. This way stopForeground runs only once, and
     * text changes refresh the notification only while it is shown.
     */
    private boolean foreground;
    /**
     * This fallback repeat mode is used while no playlist is held. setRepeatMode also copies it
     * into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    /** Waits for a playlist manager to load the list of a PLAY intent whose id was unknown. */
    private BroadcastReceiver loadReceiver;

    /**
     * Registers a list under its id so later PLAY intents can find it. Lists without an id are
     * ignored, and a list with the same id replaces the older entry.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /**
     * An expanded list is registered the same way, so it replaces the earlier entry under its id.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O onward, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // The previous player type is kept when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Without a playlist there is nothing to step through, so PREVIOUS and NEXT do
            // nothing.
            if (playlist != null) {
                playlist.previous();
                // play() gets the index the list moved to. The null title makes it show the
                // track's own title.
                play(playlist.getCurrentIndex(), null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), null);
            }
        }
        // ACTION_START only keeps the service alive while bound.

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A pending load wait is unregistered here so its receiver cannot call play() after the
        // service is gone.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A PLAY intent naming a list the service does not hold takes it from the loaded lists, else
     * has its playlist manager load it and plays once that manager reports PLAYLIST_LOADED.
     */
    private void onPlayIntent(Intent intent) {
        // The default of -1 is invalid, so play() replaces it with the track that Playlist.advance
        // picks first.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final String title = intent.getStringExtra(EXTRA_TITLE);

        // Only a different list, or the first one, is looked up. A PLAY for the list already held
        // plays straight away.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist known = playlists.get(id);

            if (known == null) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

                // Only the latest wait is kept. If two requests for unknown lists arrive in quick
                // succession, only the second one plays.
                if (loadReceiver != null) {
                    broadcastManager.unregisterReceiver(loadReceiver);
                }
                loadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        // The list is read from the static map, not from the broadcast. If the map
                        // still lacks the id, the receiver stays registered and waits for a later
                        // broadcast.
                        Playlist loaded = playlists.get(id);

                        if (loaded != null) {
                            broadcastManager.unregisterReceiver(this);
                            loadReceiver = null;
                            setPlaylist(loaded);
                            play(index, title);
                        }
                    }
                };
                // The action is the prefix from the intent followed by broadcast.PLAYLIST_LOADED.
                // The filter also requires the default category.
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(loadReceiver, filter);

                try {
                    // If the pending intent was cancelled, the receiver stays registered anyway.
                    // Nothing plays until a matching broadcast arrives.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Unable to load playlist " + id, e);
                }
                // Playback starts in the receiver once the list arrives, not here.
                return;
            }

            setPlaylist(known);
        }

        play(index, title);
    }

    /**
     * Plays the list's track at index (the list's first track for an invalid index). The paused
     * current track resumes unless a resume offset is set; any other track is prepared anew and
     * starts at resumePosition. The now-playing text is the title the request names, else the
     * track's.
     */
    private void play(int index, String title) {
        // With no list or an empty list, PLAY does nothing and the state is left unchanged.
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        // Resetting to -1 and then advancing lets Playlist.advance choose the starting track. An
        // index of -1, or one past the end such as 7 in a 5-track list, is replaced by that
        // choice.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // A track resumes without reloading only if the player is paused on the same uri and type
        // and no offset is pending. A nonzero resumePosition forces a fresh prepare so that
        // onPrepared can seek.
        if (state == PlaybackState.Paused && resumePosition == 0 && item.isSameItem(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player releases its native resources before a new one is made.
        releasePlayer();
        currentItem = item;
        // The offset is handed over and cleared at once, so it applies to this track only. For
        // example, resumePosition 30000 makes onPrepared seek to 30 s, and the next track starts
        // at 0.
        startPosition = resumePosition;
        resumePosition = 0;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off. It needs the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // The text and TRACK_CHANGED go out before the data source is set. Screens therefore see
        // the new track even if it then fails to load.
        setNowPlayingText(title != null ? title : item.title != null ? item.title : "");
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        try {
            if (item.isAsset()) {
                // Asset tracks live under the list's audioFolder. openFd throws IOException for an
                // asset stored compressed, and that exception is handled below.
                AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so the caller closes it
                // right away.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }

            setState(PlaybackState.Preparing);
            // prepareAsync returns at once. onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            onPlaybackError();
        }
    }

    private void pause() {
        // In any other state, including Preparing, pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem means a later PLAY of the same track prepares it again.
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // stopSelf ends the started service, while bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The player stops, then ERROR names the unplayable track (the screens show it as the title). */
    private void onPlaybackError() {
        // The name is captured before stop() clears nowPlayingText and currentItem. It falls back
        // to the uri, then to an empty string.
        String name = nowPlayingText.length() > 0 ? nowPlayingText : currentItem != null ? currentItem.uri : "";
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, name));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // seekTo works asynchronously. onSeekComplete later broadcasts the position the player
        // actually reached.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on by the list's repeat mode and play order; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // COMPLETED lets the list apply its repeat mode and play order. An invalid index
            // afterwards means the list has ended.
            playlist.advance(Playlist.AdvanceReason.COMPLETED);

            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex(), null);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;

        if (playlist != null) {
            // The state is mirrored into the list so it can also be read from the Playlist.
            playlist.playbackState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        // Every state change refreshes the notification, which starts or ends foreground mode.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;

        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);

        // Before foreground has started, the next setState builds the notification with this text
        // anyway.
        if (foreground) {
            updateNotification();
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** While a track is loaded the service is in the foreground, its notification opening the list's screen. */
    private void updateNotification() {
        // Stopped leaves foreground and removes the notification. Every other state, Preparing
        // included, keeps it shown.
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping the notification opens the list's owner class with fromNotification set.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each update replace the extras of the
            // same pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Calling startForeground again with the same id updates the notification already shown.
        startForeground(R.id.audio_player_notification, builder.build());
        foreground = true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list without starting sound (unless setShouldResume(true) let it resume
     * the list's current track while stopped). A list that is replaced by another one is stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A replaced list that is a different list is marked Stopped. The player itself is not
        // touched here.
        if (playlist != null && playlist != newPlaylist && !playlist.isSamePlaylist(newPlaylist)) {
            playlist.playbackState = PlaybackState.Stopped;
        }

        playlist = newPlaylist;
        // The list is also registered by id so later PLAY intents find it.
        onPlaylistLoaded(newPlaylist);

        // A resume happens only from Stopped, and only when the list already has a valid current
        // index.
        if (shouldResume && state == PlaybackState.Stopped && newPlaylist != null
                && newPlaylist.isValidIndex(newPlaylist.getCurrentIndex())) {
            play(newPlaylist.getCurrentIndex(), null);
        }
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        // The check is needed because a preparing or released player cannot report a position.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            player.seekTo(ms);
        }
    }

    /** A track is prepared (playing or paused), so its duration is known. */
    public boolean hasCurrentTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track comes from the network. */
    public boolean isStreaming() {
        // This uses the track the player was built for, not the list's current index.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.hasWebUri();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A held list's own mode takes precedence over the stored fallback.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Screens build their intents from these getters because the action strings are private.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
