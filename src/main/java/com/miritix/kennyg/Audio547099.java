/*
 * Runs a screen that lists a playlist's audio tracks, controls a separately bound playback service
 * through action intents, and mirrors that service's state, which it learns from local broadcasts.
 * onCreate either builds a fixed playlist from resource arrays or asks a playlist manager service
 * to load or expand one. onStart binds the player and cache services and registers the receivers,
 * and onStop undoes all of that and saves an expandable playlist. The UI and the player service
 * try to share a single Playlist instance, and CacheSyncTask brings the cache service's per-track
 * status into line with that list. Permission prompts and the metadata dialogs keep their progress
 * in fields, so asynchronous callbacks and a recreated activity can pick up where the flow
 * stopped.
 */
package com.miritix.kennyg;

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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback. Every button and list interaction therefore ends up in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio547099
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and consulted only by isParentReachable to test whether the material
     * theme is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Carries the in-app broadcasts used by the player, ringtone and playlist manager services.
     * Receivers are registered on it in onStart and unregistered in onStop, so it must be set in
     * onCreate before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null while not registered. onStart registers only when this is null, and onStop nulls it
     * again, so each start registers exactly one receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Holds the toolbar swatch color, applied as the background of the music controls once
     * onToolbarSwatchReady receives a real color.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitleText, even when the title view was not found. It
     * is saved and restored across recreation. Comparisons against the no_track string decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;

    // UI elements
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position. It stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also when that item is removed.
     * startRefreshSpin then only records refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 marks the value as not yet resolved. onCreate replaces it once with the theme default,
     * which later serves as the label inside the fallback share message.
     */
    int fallbackColor = -1;

    // State
    AudioItem pendingItem; // Pending track info dialog item
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy. showTrackInfo clears it
     * once a result arrives.
     */
    MetadataTask pendingTask; // Metadata retrieval task
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel resets it.
     * It controls whether onPrepareDialog fills the info view and whether onSaveInstanceState
     * records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Restored from saved state and compared in isNewUrl. A live stream whose URL equals this
     * value skips the stream lookup and shows empty stream info. Being volatile, a write from
     * another thread is seen here at once.
     */
    volatile String lastFailedUrl; // url that failed metadata retrieval
    private boolean playlistExpandable;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved while the dialog shows, restored
     * after layout in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These six fields are the content of dialog 2. showTrackInfo writes them, onPrepareDialog
     * draws them, and they pass through saved state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When true and no explicit track was requested, refreshTrackList and onServiceConnected start
     * track 0, and both then clear the flag.
     */
    private boolean autoPlayPending; // true if trying to auto-play the first track
    private Playlist playlist; // current playlist being played
    /**
     * Set when the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingInstance; // true if retaining instance across rotation
    private boolean refreshPending; // true if show progress once refresh menu item is ready
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefresh; // true if a manual refresh option is needed

    // Cache
    private CacheBinding cacheConnectionHolder;
    /**
     * Filled from the cache binder on connect and cleared in onStop. Code that finds it null falls
     * back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService; // for accessing the cache service directly
    private boolean cacheBound; // cache service bound to UI
    /**
     * Holds the boolean returned by bindService in onStart, so onStop unbinds only after a bind
     * that succeeded.
     */
    private boolean cacheBindRequested;
    /**
     * At most one sync runs at a time, because syncCache cancels the running task before starting
     * another. onStop cancels it as well.
     */
    private CacheSyncTask cacheTask; // synchronize playlist with cache contents

    // Player service
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Stays -1 when the window manager gives no display.
     */
    private int rotation = -1; // current screen orientation
    /**
     * Read from the launching intent. It is consumed once, by refreshTrackList or
     * onServiceConnected, whichever finds both the playlist and the service ready, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1; // track to auto-play on startup (or -1)
    /**
     * serviceBound and bindRequested together stop onStart from binding twice. A bind is attempted
     * only when both are false. onStop clears both after unbinding, and playTrack may set
     * bindRequested when it binds itself.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set together with pendingTrackIndex while a permission or settings prompt is open, and both are
     * reset to -1 when the flow ends or is cancelled.
     */
    private int permissionRequestCode = -1;
    /**
     * The track position being set as a sound.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from the podcast preferences in onStart. Every intent built in this class sends
     * player type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM; // Current player type

    // Toast
    private Toast toast = null;

    // Master enable/disable for context menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Theme colors
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Blinks the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The visibility to apply on the next tick. It is flipped after each tick.
     */
    private boolean blinkVisible = false;

    // Posts UI work from background callbacks
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio547099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen counts as reachable only when themeChecker reports the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    /**
     * Resolves the play order in this order: the saved preference, then the current playlist, then
     * the bound service, then SEQUENTIAL. Because getString is given SEQUENTIAL as its default,
     * the fallbacks are used only if getSharedPreferences returned null. A stored name that is not
     * an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlayOrder getShuffleMode() {
        // Get preference setting
        SharedPreferences prefs = this.getPlayerPrefs();
        Playlist.PlayOrder playOrder = prefs != null ?
                Playlist.PlayOrder.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.PlayOrder.SEQUENTIAL.name())) : null;
        // If still needed, use to playlist setting
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.playOrder;
            } else {
                // Use default in audio service, otherwise sequential
                playOrder = this.audioService != null ?
                        this.audioService.getPlayOrder() : Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Resolves the repeat mode the same way as getShuffleMode: the saved preference, then the
     * playlist, then the service, then OFF. With preferences available, a missing key yields OFF
     * and the fallbacks are skipped.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get preference setting
        SharedPreferences prefs = this.getPlayerPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        // If still needed, use playlist setting
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                // Use default in audio service, otherwise default of no repeat
                repeatMode = this.audioService != null ?
                        this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file that holds both PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity's getPreferences file, which stores the list scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.miritix.kennyg.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets up the views, restores saved state and reads launch extras, then obtains a playlist. A
     * fixed playlist is built synchronously. An expandable one is requested from the playlist
     * manager, and its result arrives later through PlaylistManagerReceiver. Binding to services
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio547099_activity_title);

        // Music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is replaced by the music_controls layout. Lookups such as
            // findViewById(R.id.play) find their buttons only after this inflate.
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of assigning a
            // new one.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                // Hides the stub if inflation produced no view, so an empty area is not left in
                // the layout.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Hook up click handlers
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize list view
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        final Context context = this;
        // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
        // skip a relayout when items change.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(context);
        this.trackList.setLayoutManager(this.layoutManager);
        // Resolved only while the -1 marker is still in place.
        if (fallbackColor == -1) {
            fallbackColor = ThemeDefaults.getDefaultColor(this);
        }

        // Check state
        boolean gettingTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. gettingTrackInfo
        // starts from the saved dialog flag and becomes true when a lookup item was pending, and
        // it later selects the playlist max age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // The key is spelled exactly as onSaveInstanceState writes it, so both places must
            // change together.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back into the control strip straight away, before the
            // service has connected.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Check intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // Check for track to auto-play
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so only an explicit AutoPlayTrack extra can start playback on
        // launch.
        this.autoPlayPending = false;

        // Other initialization
        if (!Audio547099_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get expandable flag
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio547099_track_types,
                    R.array.Audio547099_track_files);

            // Handle playlist display depending on whether expandable or not
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). If the info dialog was open or
                // being fetched, 0 is passed instead.
                long maxAgeMilliseconds =
                        !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // Create a play list object.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same storage folder is used by expandPlaylist, so both kinds of playlist
                // resolve their files in one place.
                builder.storageFolder = "Audio547099" + "/playlist_984841_861315_547099";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio547099_track_files,
                        R.array.Audio547099_track_titles,
                        R.array.Audio547099_track_descriptions,
                        R.array.Audio547099_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.playOrder = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                // Records which screen owns the playlist, taken from the runtime class name.
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();

                // Refresh track list display
                this.refreshTrackList();
            }
        } else {
            // On a fresh start during a load or expansion, the flags are recomputed from the
            // resources. After recreation, the saved playlistExpandable and needRefresh values are
            // kept.
            if (savedInstanceState == null) {
                // On new start, if system is loading/expanding playlist, assume it will be expandable.
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio547099_track_types,
                        R.array.Audio547099_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio547099_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, startRefreshSpin only sets refreshPending, and
                // onCreateOptionsMenu starts the spinner later.
                this.startRefreshSpin();
            }
        }

        // Use media volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Initial theme color
        this.applyThemeColors(-1);
    }

    /**
     * The action codes 1, 2 and 3 mean ringtone, notification and alarm sound, and the same number
     * is used as the permission request code so the result callback can map back to the action.
     * The action and track are stored first, because the dialog and permission callbacks finish
     * the flow after this method returns. When storage access is already granted, the sound is set
     * at once and both fields are reset to -1.
     */
    private void requestRingtonePermission(int action, final int position) {
        this.permissionRequestCode = action;
        this.pendingTrackIndex = position;
        // A result other than PERMISSION_GRANTED means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has already refused once. An explanation dialog is then shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously*
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog sends both OK and Cancel to this one
                                // listener, so the button id tells them apart. Only OK keeps the
                                // stored action and track for onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which equals action, so the result
                                        // comes back under 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio547099.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            }
        } else {
            // Maps each action code to its RingtoneManager type. Any other code does nothing apart
            // from clearing the fields.
            switch (action) {
                case 1:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Always asks first, because changing the system sound settings needs a special grant that
     * only the system settings screen can give. On OK that screen opens with request code 50, and
     * onActivityResult continues into requestRingtonePermission with the stored action and track.
     * Cancel, another button or dismissing the dialog resets both fields.
     */
    private void requestWriteSettingsPermission(int action, int currentTrackPosition) {
        this.permissionRequestCode = action;
        this.pendingTrackIndex = currentTrackPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.miritix.kennyg"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, subject to a maximum age.
     * The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second of
     * these leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load current playlist
        Intent loadIntent =
                new Intent("com.miritix.kennyg.Audio547099.PlaylistManager.action.LOAD", null,
                        this, Audio547099_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and the reload
        // intent built for download-and-play.
        loadIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547099_playlist.json");
        loadIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * Starts a fresh expansion of the playlist in the playlist manager service. The resulting list
     * arrives through a PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until that
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.miritix.kennyg.Audio547099.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio547099_PlaylistManager.class);

        // Set up intent with current playlist settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageFolder = "Audio547099" + "/playlist_984841_861315_547099";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The template is passed through the manager's static current-playlist slot, not through
        // the intent.
        Audio547099_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547099_track_files);
        expandIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547099_track_titles);
        expandIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547099_track_descriptions);
        expandIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547099_track_types);
        expandIntent.putExtra(
                "com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547099_playlist.json");

        // Add flag to request on-demand playlist to be saved automatically after expansion
        expandIntent.putExtra("com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand playlist
        this.startService(expandIntent);
        this.startRefreshSpin();
    }

    /**
     * Attaches the current playlist to the list view, restores the saved scroll position, and
     * performs any pending auto-play once both the playlist and the service are available. It is
     * called after onCreate builds a fixed playlist and after each playlist load or expansion.
     */
    private void refreshTrackList() {
        // Update UI
        if (this.trackList == null) {
            return;
        }
        // The adapter is created once. Later playlists are swapped into the same adapter, so the
        // list keeps its scroll state and layout manager.
        if (this.trackList.getAdapter() == null) {
            // Initialize adapter with playlist
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio547099);
            this.trackList.setAdapter(playlistAdapter);
        } else {
            // Update list view
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start auto-play if requested
        if (this.playlist != null && this.audioService != null) {
            boolean autoPlay = false;
            // Starts the track when the service is stopped, or when it is paused on a different
            // playlist. It leaves alone a service that is playing, or one that is paused on this
            // same playlist. For example, with autoPlayTrack 2 and the service paused on this
            // list, nothing plays and the request is dropped.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!samePlaylist) {
                            // Paused, but restore to new playlist and resume
                            autoPlay = true;
                        }
                    }
                } else {
                    autoPlay = true;
                }

                if (autoPlay) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Consumed even when playback was not started, so a later refresh cannot restart
                // the track unexpectedly.
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(
                        this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (this.audioService.isPaused()) {
                        if (!samePlaylist) {
                            // Paused, but restore to new playlist and resume
                            autoPlay = true;
                        }
                    }
                } else {
                    autoPlay = true;
                }

                if (autoPlay) {
                    this.playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Once connected: refresh the controls, resume blinking if paused on this playlist, then
     * reconcile the playlist instances, sync the cache, run any pending auto-play and refresh the
     * mode icons. This order lets the service hold the right list before a track starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder hands the service over through serviceRef. The result may still be null,
            // and the checks below allow for that.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update UI
            updatePlayerUi();
            traceState();
            // A service that was already paused on this playlist before the bind starts the time
            // blinking again.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Resume blinking current time
                    startBlinking();
                }
            }

            // Use a single playlist instance for the UI and player service instances.
            if (playlist != null && audioService != null) {
                Playlist reloadedPlaylist = audioService.getPlaylist();
                if (reloadedPlaylist != null && reloadedPlaylist.size() != 0) {
                    // If same playlist, sync up the new instance
                    if (playlist.isSamePlaylist(reloadedPlaylist)) {
                        playlist = reloadedPlaylist;
                        audioService.resumePosition = 0;
                        // syncCache returns false on every path, so setShouldResume is always
                        // given false here.
                        audioService.setShouldResume(syncCache());
                        // Every syncCache call cancels the task started by the previous call. A
                        // cancelled AsyncTask runs onCancelled instead of onPostExecute, so only
                        // the last started sync can redraw the list.
                        syncCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(reloadedPlaylist);
                        }
                    }
                } else {
                    // If service has no playlist, update with UI playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setShouldResume(syncCache());
                }
                syncCache();

                // Only auto play on startup
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, and the null checks
            // elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * and then syncs the playlist against it. On disconnect it clears the bound state and syncs
     * again. audioCacheService keeps its last value until onStop clears it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Prepare cache
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio547099_cache.dat");
            syncCache();
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionHolder = null;
            syncCache();
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrantColor of -1 means no swatch, so the controls keep their background.
     * applyThemeColors still runs, and a textColor of -1 makes it fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // Initialize swatch color
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;

            // Set player control background color
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * A labelColor of -1 takes the text color from the toolbar theme when that theme resolves,
     * otherwise the previous activeColor stays. inactiveColor starts equal to activeColor and is
     * dimmed through the theme when possible. For example, with labelColor -1 and no theme, both
     * colors keep their current values.
     */
    private void applyThemeColors(int labelColor) {
        // Initialize label colors
        if (labelColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.activeColor = labelColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }

        // Update control colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons start in the inactive color. updateShuffleIcon and
        // updateRepeatIcon later switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows the share action permanently, or removes it. The refresh item is kept only when
     * needRefresh is set, and is stored so that startRefreshSpin can attach a spinner to it. A
     * refresh requested before the menu existed is replayed here through refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up Share action
        if (this.showShareAction) {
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

        // Set up refresh
        if (this.needRefresh) {
            // Kept in a field because loads and expansions start and stop the spinner from
            // receivers, long after this method has returned.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Remaining options
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service's current track when there is one, otherwise from the
     * playlist's current item, otherwise from the fallback label. Shuffle items are not marked
     * handled, so after the mode changes they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Text is taken from the service first. For example, if the service plays "Song A"
                // from a web URI, the text is the listening_to string for "Song A", then a space,
                // then the URI.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentItem);
                }

                // If no track title, use default message.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            ThemeDefaults.getLabel(this, this.fallbackColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter's list. PlaylistManagerReceiver swaps it in and refreshTrackList scrolls
            // back.
            case R.id.refresh:
                // Expand a new playlist in the background. The receiver will swap in the new playlist.
                this.saveListPosition();
                this.expandPlaylist();
                // The return values of both calls are discarded.
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop reaches the service through its stop action intent, not a direct call, and does
            // nothing while the service is unbound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them after the mode has changed.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            // The repeat items need a playlist. Without one they are left to the superclass and
            // the mode does not change.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            // Pass to superclass
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect
     * getShuffleMode and getRepeatMode, including changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked state for current play mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem menuItem = subMenu.findItem(
                        this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set checked state for current repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Remaining items
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These are managed dialogs: the platform calls onCreateDialog once per id until removeDialog
     * is called, and calls onPrepareDialog on every show. Id 2 shows track details, and id 3 is
     * the progress dialog displayed while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one. When no task is pending, the cancel does
                // nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 3 starts the lookup that fits pendingItem. A non-live asset is read through an asset
     * file descriptor, another non-live item is fetched by URI, and a live stream gets a stream
     * lookup unless its URL already failed. The listeners receive the activity and the item and
     * hand the results on to showTrackInfo. Dialog 2 copies the trackInfo fields into the inflated
     * view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        this.pendingItem = audioItem;
                        if (audioItem.isAsset()) {
                            // The toast runnable is handed to the task alongside the result
                            // listener.
                            AssetMetadataTask metadataTask = new AssetMetadataTask(new Audio547099TrackInfoListener(this, audioItem),
                                    new Audio547099ToastRunnable(this));
                            this.pendingTask = metadataTask;
                            // Asset URIs are relative to the playlist's audio folder. For example,
                            // the folder "music" and the URI "a.mp3" open "music/a.mp3"; with no
                            // folder, the URI is opened as given.
                            String fileName = audioItem.uri;
                            // A list still loading after recreation gives no folder, so the open
                            // fails into the item's own details.
                            String audioFolder = this.playlist != null ? this.playlist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            try {
                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio547099ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(new Audio547099TrackInfoListener(this, audioItem),
                                    new Audio547099ToastRunnable(this));
                            this.pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                    } else {
                        // Only retrieve metadata for streams without failed metadata lookup this session
                        if (this.isNewUrl(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new Audio547099ResultListener(this, audioItem));
                            this.pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        } else {
                            // A URL that failed before goes straight to the dialog with empty
                            // stream info.
                            this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            // Each optional section, made of a heading, a divider line and its text, is shown only
            // when its field is non-empty and is removed with GONE otherwise. An empty album, for
            // example, leaves no blank heading.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // Title
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string, never a
                        // blank line.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Artist
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position after layout is complete
                            final ScrollView scrollView = (ScrollView)
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                        0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives a finished metadata lookup and clears the pending state at once. All view work is
     * posted to the main thread: the progress dialog is removed, the trackInfo fields are rebuilt,
     * and dialog 2 is shown. Artist, album and year are emptied, so only the title, the stream
     * block and the description can appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingItem = null;
        this.pendingTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Build detailed track info
                    String title = item.title;
                    String shoutcastText = "";
                    // Compared by reference with the shared empty instance. That instance means
                    // there is no stream data, and the title and stream block stay as they are.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title goes below the item title after a blank line. For
                        // example, "Radio" and "Tune" become "Radio", an empty line, and "Tune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        shoutcastText =
                                getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The return value of isNewUrl is discarded.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so callers must switch on the button
     * id. A separate listener handles back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okOnClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okOnClickListener)
                .setNegativeButton(android.R.string.cancel, okOnClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The incoming flag counts only while the service plays this screen's playlist. Exactly one of
     * play and pause is visible, so the strip shows play whenever another playlist is active.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event". Every caller discards the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null URL and for the one URL recorded in lastFailedUrl. Every other URL counts
     * as new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(this.lastFailedUrl));
    }

    /**
     * Needs the bound cache service to turn the stored name into a path. A null or empty name
     * returns false without touching the disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Always true; result is ignored
    private static boolean noop() {
        return true;
    }

    // Always true; result is ignored
    private static boolean noopNowPlaying() {
        return true;
    }

    // Tracing is disabled
    private static boolean traceState() {
        return false;
    }

    /**
     * Cancels any sync still running, then starts a new one only when both the cache service and a
     * playlist are present. It returns false on every path.
     */
    private boolean syncCache() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioCacheService != null && this.playlist != null) {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
        return false;
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track over to it. When
     * the service's list is the same playlist held in a different object, the current index is
     * copied, or found again by item and then by URI. When the service holds a different playlist,
     * nothing changes. In every other case the service receives newPlaylist with its resume
     * position reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The index is carried over only when the service's list is a separate object. If
                // it is already this activity's object, nothing needs copying.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A different playlist in the service makes this return early, so the service
                    // keeps playing its own list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Sync the new playlist position with the one used by the service
                    int position = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 3 still holds its current item, index 3
                    // is used. If the index is -1 or has drifted, the current item is looked up in
                    // the new list, first as an item and then by URI.
                    if (position == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(position),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look up track position in new playlist
                            position = newPlaylist.indexOf(currentItem);

                            // If not found, loose match by URI
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found stays -1, fails isValidIndex, and leaves the new
                    // list's own index in place.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied even when no index was carried over, so the new
                // list reports the service's state to the UI.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // This is reached even when the service had no playlist, so the new playlist is always
            // handed over and the resume position is reset.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the settings screen.
        // resultCode is ignored, and the grant is checked directly through canWriteSettings.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // The flow continues only if the stored action and track survived. A cancelled or
                // reset flow leaves both at -1.
                if (this.permissionRequestCode != -1
                        && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both fields are reset after every result, including a denial, an empty grant array and an
     * unrelated code. An interrupted request with no results sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code here is the context-menu action (1, 2 or 3) that
        // requestRingtonePermission passed to requestPermissions. pendingTrackIndex holds the track
        // position saved with it.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * A null or empty message is ignored. The single toast is reused, so quick changes of mode
     * replace the text shown instead of lining up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index. Pause and stop send
     * action intents. Previous and next move the service when it plays this playlist, and
     * otherwise only move the list's cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Set play list on service
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;

                    // Build play intent
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    // A playlist with no current track sends -1. A missing playlist sends 0.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                            "com.miritix.kennyg.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                            "com.miritix.kennyg.extra.PLAYER_TYPE", 0);

                    // Start streaming
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, only the UI playlist's cursor moves
                // and the list is redrawn to show the new current row.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Update shuffle mode
                if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Update repeat mode
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL puts back the plain shuffle drawable and dims it. SHUFFLE keeps whatever drawable
     * is shown and uses the active color. Any other value dims the icon and returns early.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on the UI playlist and reshuffles it. The service's playlist takes the same
     * order, but is shuffled separately only when it is a different object, or the UI has no
     * playlist, so a shared instance is not shuffled twice. The mode is then persisted under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.isSameObject(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(playOrder);

        // Save preference
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes the preference synchronously, so a getShuffleMode call right after
                // returns the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses the single-track
     * drawable. OFF is dimmed and the other two use activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The setColorFilter(color) call after the switch replaces this filter, so
                    // ALL_TRACKS ends up tinted with activeColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the UI playlist, so both apply the mode whichever one
     * plays next. The choice is persisted under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        // Save preference
        SharedPreferences prefs = this.getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid and the track is not a live stream. Each failure shows its own toast. Only the
     * ringtone type needs telephony. The work itself goes to SetRingtoneService, along with the
     * playlist's audio folder for locating the file.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem =
                        this.playlist.isValidIndex(position) ?
                                this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Set intent values
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.miritix.kennyg.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra(
                                    "com.miritix.kennyg.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.audioFolder);
                            intent.putExtra(
                                    "com.miritix.kennyg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three supported RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException, and Java allows the default label to come first in the switch.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }
        return this.getString(stringId);
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Moves the playlist cursor, then returns early if the adapter has no item at that index or
     * the service is not bound, in which case the cursor has still moved. Otherwise the service
     * receives this playlist with resume turned off, and the play intent starts the chosen index.
     */
    private void playTrack(int trackIndex) {
        // Validate track index
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Update state
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }

        // Set play list on service
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        this.audioService.setShouldResume(false);

        // Build play intent
        Intent intent = new Intent(
                this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
        intent.putExtra(
                "com.miritix.kennyg.extra.TRACK_INDEX", trackIndex);

        // Start playback
        this.startService(intent);
        // Clearing the cached title view makes updatePlayerUi replace the title with the service's
        // now-playing text.
        this.titleView = null;
        // When no binding exists yet, the play intent is reused to bind, and onServiceConnected
        // refreshes the controls once the binding completes.
        if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update player UI
            this.updatePlayerUi();
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop clears it. While the service plays
     * this playlist, the seek bar, times and title follow the service. Otherwise the strip resets
     * to "0:00" and the no_track title, and the list is redrawn so no row stays marked.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                int total, current;
                String text;
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view had to be looked up again or the
                    // status is empty or no_track. That keeps an error or status message set by a
                    // broadcast.
                    if (this.titleView == null
                            || this.statusText == null
                            || this.statusText.equals(
                            this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    current = this.audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00". The same rule applies to the
                    // total time below.
                    if (current != -1) {
                        this.seekBar.setProgress(current);
                        text = TimeFormatter.format(current);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    total = this.audioService.getDuration();
                    text = total != -1 ? TimeFormatter.format(total) : "0:00";
                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        // progressUpdater posts itself again every second while playback
                        // continues, so one post here keeps the time moving.
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Installed again on every call. A user drag seeks the service only when it plays
                // this playlist, but the time label always follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(
                        this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text can be saved
     * and shown again later.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Only the seek bar and current time are reset. The total time and the title are left as they
     * were.
     */
    private void resetPosition() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(int position) {
        // Play selected item
        if (position < 0) {
            // Negative positions from the adapter are ignored.
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each context item carries the track position as its item id and the action as its group id,
     * matching onCreateItemContextMenu. Pause, stop and the restart seek act only on the service's
     * current track of this playlist. Items with the id -1 or an unknown group go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            // Set result type to indicate handled
            handled = true;

            // Group ids here must match those used when the items are added.
            // onCreateItemContextMenu adds 1, 2, 3, 4, 6 and 11 to 19.
            switch (item.getGroupId()) {
                case 16:
                    // Pause the current track
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackPosition)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setShouldResume(false);
                            Intent intent = new Intent(
                                    this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop playback
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackPosition)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setShouldResume(false);
                            Intent intent = new Intent(
                                    this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play a track
                    this.playTrack(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    // Restart a track from the beginning
                    if (this.audioService != null && this.playlist != null) {
                        boolean restarted = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackPosition)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setShouldResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(
                                        this.playlist.getItemUri(trackPosition), 0);
                            }
                            restarted = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(
                                        this.playlist.getItemUri(trackPosition), 0);
                                restarted = true;
                            }
                        }

                        // Update UI
                        if (restarted) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    // Download a track and play it when done
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackPosition);
                        if (currentItem != null && currentItem.isCacheable()
                                && !currentItem.type.isLiveStream()) {
                            // With flags 0, getService returns any existing PendingIntent that
                            // matches the intent and request code and keeps its old extras. Taking
                            // fresh codes from RequestCodes.next keeps each track's index and
                            // title current.
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent(
                                    "com.miritix.kennyg.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.miritix.kennyg.extra.TRACK_INDEX", trackPosition);
                            playIntent.putExtra(
                                    "com.miritix.kennyg.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.miritix.kennyg.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio547099_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.miritix.kennyg.extra.TITLE", title);
                            }

                            // Supply intent service can use to reload playlist after callback
                            Intent loadIntent =
                                    Audio547099_PlaylistManager.buildLoadIntent(
                                            this, "Audio547099_playlist.json");
                            playIntent.putExtra(
                                    "com.miritix.kennyg.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent audioIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0);
                            if (audioIntent != null) {
                                // A bound cache service queues the download directly. Otherwise
                                // the same request goes through a DOWNLOAD intent that carries the
                                // autoplay PendingIntent.
                                if (this.audioCacheService != null) {
                                    // Call cache service direct rather than through an intent
                                    this.audioCacheService.queueDownload(
                                            currentItem.uri, false, true, audioIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.miritix.kennyg.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.miritix.kennyg.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra(
                                            "com.miritix.kennyg.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.miritix.kennyg.extra.AUTOPLAY_INTENT", audioIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download a track
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackPosition);
                        if (currentItem != null && currentItem.isCacheable()
                                && !currentItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Call cache service direct rather than through an intent
                                this.audioCacheService.downloadFile(
                                        currentItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.miritix.kennyg.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.miritix.kennyg.extra.FROM_URI", currentItem.uri);
                                intent.putExtra(
                                        "com.miritix.kennyg.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove a track
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackPosition);
                        if (currentItem != null) {
                            if (this.audioCacheService != null) {
                                // Call cache service direct rather than through an intent
                                this.audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.miritix.kennyg.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.miritix.kennyg.extra.FROM_URI", currentItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop caching a track
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem currentItem = this.playlist.getItem(trackPosition);
                        if (currentItem != null) {
                            // Call cache service direct rather than through an intent
                            this.audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                case 1:
                    // Set ringtone
                    if (this.ringtoneEnabled) {
                        // Each sound action first checks the write-settings grant. The storage
                        // permission is requested only after that grant, possibly through
                        // onActivityResult.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(1, trackPosition);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(2, trackPosition);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, trackPosition);
                        } else {
                            this.requestWriteSettingsPermission(3, trackPosition);
                        }
                    }
                    break;
                case 4:
                    // Share track
                    if (this.shareEnabled) {
                        // A missing item or playlist shows an error toast, and no share chooser is
                        // started.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(trackPosition);
                            if (currentItem != null) {
                                String shareTitle = this.describeTrack(currentItem);
                                // If no track title, use default message.
                                if (shareTitle.length() == 0) {
                                    shareTitle = this.getString(R.string.listening_to,
                                            ThemeDefaults.getLabel(this, this.fallbackColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Show track info
                    if (this.playlist != null) {
                        // Both branches store the item and show dialog 3. onPrepareDialog then
                        // chooses the lookup by item type.
                        final AudioItem currentItem = this.playlist.getItem(trackPosition);
                        if (currentItem != null) {
                            if (!currentItem.type.isLiveStream()) {
                                this.pendingItem = currentItem;
                                this.showDialog(3);
                            } else {
                                this.pendingItem = currentItem;
                                this.showDialog(3);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            // Handle at superclass level
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the text "title (album, artist, year)", leaving out empty parts, and adds a space and
     * the URI for web items. An item without a title uses its URI, or nothing. The result is
     * always wrapped in the listening_to string. For example, "Song" with album "Best" and year
     * "1999" gives "Song (Best, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        return this.getString(R.string.listening_to, title);
    }

    /**
     * A device that gives no TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs on the seek bar's message queue and posts itself again every 1000 ms while the service
     * is playing. It stops once playback stops, the service is gone, or onStop has cleared the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getCurrentPosition();
                    // A -1 position goes to the seek bar unchanged, and ProgressBar clamps it to
                    // the minimum. The label shows "0:00".
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(formatTime(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                traceState();
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast triggers a full sync, whatever its action.
            syncCache();
        }
    }

    /**
     * Translates the player service's broadcasts into UI changes. All of them are ignored unless
     * the service holds this playlist, which also covers an unbound service. Every state change
     * ends by redrawing the list and syncing the cache.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.miritix.kennyg.broadcast.STATE_CHANGED".equals(action)) {
                // Get playback state and type
                String state = intent.getStringExtra("com.miritix.kennyg.extra.STATE");
                // The player type is read and discarded.
                intent.getIntExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);

                // The state string must name a PlaybackState constant. A missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the pause button at once, so the user can stop a stream
                        // that is slow to start.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayButtons(false);
                        stopBlinking();

                        // Clear the status unless nothing is playing
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        noop();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.miritix.kennyg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.miritix.kennyg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    traceState();
                }
            } else if ("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                noopNowPlaying();
                String text =
                        intent.getStringExtra("com.miritix.kennyg.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives after playback has stopped, while
                // the title shows something else, blanks the title so a stale track name is not
                // shown again.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Current track stopped, and no new track playing
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.miritix.kennyg.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.miritix.kennyg.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot. It stays there until the next text or
                // state broadcast replaces it.
                String errorMessage = intent.getStringExtra("com.miritix.kennyg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * If the menu item exists, a progress view replaces its icon. If not, refreshPending tells
     * onCreateOptionsMenu to start the spinner once the item has been created.
     */
    private void startRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even when no item exists, so a later menu creation does not start a
     * stale spinner.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshPending = false;
    }

    /**
     * Adds one entry per allowed action, with the action as the group id and the position as the
     * item id. Playback entries depend on whether this row is the service's current track.
     * Download entries appear only for cacheable items that are not live, and the ringtone entry
     * only with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info option
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // current is true only when isPlayingThisPlaylist confirmed the service, so the
            // isPaused call below runs only when the service is present.
            boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && this.audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // A paused current track offers Resume (group 15). Every other row offers Play (group
            // 14), and onContextItemSelected handles the two alike.
            if (current && this.audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current track, or for any track while the cache service
            // is bound, because the cached value can be reset either way.
            if (this.audioService != null && (current || this.audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Forces the time visible after stopping, because the last tick may have hidden it. Nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index. A
     * -1 row, meaning no row is fully visible, is stored as 0, so refreshTrackList always scrolls
     * to a valid position.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list position is saved on every pause, which covers both leaving the screen and
     * recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save list position
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is fetched again. An EXPANDED status repeats the expansion, a
     * SAVED one reloads the file if it is less than 24 hours old (86400000 ms), and any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();

            // Expand again if the playlist was only expanded, otherwise reload the saved one
            PlaylistStatus savedStatus = Audio547099_PlaylistManager.getSavedStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service unless a bind already exists or is in progress, and binds the cache
     * service on every start. It then registers the three local receivers and refreshes the
     * controls from the service's current state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get current player preference
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to player service
        if (!this.serviceBound && !this.bindRequested) {
            // The START action intent is used to bind. BIND_AUTO_CREATE creates the service if it
            // is not running, and onServiceConnected finishes the setup.
            Intent intent = new Intent(
                    "com.miritix.kennyg.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.miritix.kennyg.extra.PLAYER_TYPE", 0);
            this.bindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The result is kept so onStop unbinds only after a bind that succeeded.
        this.cacheBindRequested = this.bindService(new Intent(this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up receivers
        if (this.audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.kennyg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.kennyg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.kennyg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.kennyg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.kennyg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.kennyg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Update UI
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * stops the cache sync, unbinds both services, unregisters the receivers and drops the cached
     * views, so the next onStart looks everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio547099_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
        }
        this.cacheBound = false;
        this.audioCacheService = null;
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A cleared title view makes the next updatePlayerUi take its title from the service
        // again.
        this.titleView = null;
        this.seekBar = null;

        // Update spinner state
        this.stopRefreshSpin();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, and the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        // Save the current playlist
        Intent intent = new Intent(
                "com.miritix.kennyg.Audio547099.PlaylistManager.action.SAVE", null, this,
                Audio547099_PlaylistManager.class);
        intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547099_playlist.json");
        Audio547099_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate, so the two lists must stay in step. The
     * scroll offset is read from the live view, and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Cancels the metadata lookup so that its result cannot reach a destroyed activity, and drops
     * the service reference before the superclass finishes.
     */
    @Override
    protected void onDestroy() {
        // Clean up pending tasks
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles the cache service's record of each playlist track in the background. It clears
     * cached flags for missing files or when offline, confirms or resets downloaded entries, and
     * marks stale playing entries as stopped. It starts queued downloads on Wi-Fi and records the
     * current track's play state. A true result makes onPostExecute redraw the list on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. The background thread reads the activity's fields
         * through it.
         */
        Audio547099 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifiConnected = NetworkState.isWifiConnected();
                if (this.activity.audioService != null) {
                    String itemUri;
                    boolean cached, isCurrentItem;
                    // When the service is on another playlist, the current item is replaced by a
                    // placeholder, so no row here is compared against the service's real track.
                    boolean onPlaylist =
                            this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = onPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    // isCancelled is checked before each track, so the next syncCache call can
                    // stop a long pass midway.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            isCurrentItem = item.isSameItem(currentItem);
                            cached = this.activity.audioCacheService.containsItem(itemUri);
                            if (cached) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when the device is offline, even
                                    // if the file exists. A missing file clears it as well.
                                    if (!(connected && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (connected && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // The download branch runs only on Wi-Fi with the status QUEUED.
                                // For any other combination, a PLAYING or STREAMING entry that is
                                // not the service's current track becomes STOPPED.
                                if (!wifiConnected || status != CacheItem.CacheItemStatus.QUEUED) {
                                    if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                        if (!onPlaylist || !isCurrentItem) {
                                            this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while
                            // playing, and PAUSED while paused. A stopped service leaves its
                            // status as it is.
                            if (onPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached flag and the downloaded status are
                    // repaired. No play state is written and no downloads start.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(connected && this.activity.cachedFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (connected && this.activity.cachedFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed always arrives as a Boolean from doInBackground. A cancelled task does not
            // redraw.
            if (!this.isCancelled() && changed) {
                RecyclerView trackList = this.activity.trackList;
                if (trackList != null) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received and ignored.
            String action = intent.getAction();
            if ("com.miritix.kennyg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.miritix.kennyg.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the UI
     * playlist with the current mode preferences, is reconciled with the service, and refreshes
     * the list and icons. NOT_LOADED starts an expansion. An expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is playing this playlist
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // Decided before the swap, against the old UI playlist. It is true when the
                    // service had no playlist or was on this one, and in that case the service
                    // later receives the new list.
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Get current prefs
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio547099_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) { // don't replace in case of error
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshTrackList();

                    // Update play list nav buttons
                    updateModeIcons();

                    // Save new or updated playlist
                    savePlaylist();

                    // Update player service
                    if (isPlaying) {
                        // isPlaying can only be true when audioService was non-null, so it is safe
                        // to use here without another check.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    noop();

                    // Update player UI
                    updatePlayerUi();
                    traceState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Resume blinking current time
                        startBlinking();
                    }
                    syncCache();
                }
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from scratch, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is playing this playlist
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Get current prefs
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio547099_PlaylistManager.getCurrentPlaylist();
                // The expanded result is not saved here, because expandPlaylist already asked the
                // manager to save it.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshTrackList();

                    // Update playlist nav buttons
                    updateModeIcons();

                    // Update player service
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    syncCache();
                }
                // The spinner stops even when no playlist came back, so it cannot keep spinning
                // after an empty expansion.
                stopRefreshSpin();
            } else if ("com.miritix.kennyg.Audio547099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus =
                        intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a visible effect, because it ends the spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
