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

public class Audio547092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Shared across instances; isParentReachable asks it whether the current theme is the "material"
   * one.
   */
  private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
  
  private static boolean enabled = true;
  /**
   * Background colour from the toolbar swatch, painted onto the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state and compared with R.string.no_track to decide whether a newer now-playing
   * text may replace the title.
   */
  private String statusText;
  /**
   * Null until audioConnection connects and again after onDestroy, so every control path checks it
   * before building a service intent.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs at a time: syncCache cancels the previous task before starting another,
   * and onStop cancels it outright.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of details dialog 2, inflated in onCreateDialog and filled in onPrepareDialog
   * from the trackInfo fields.
   */
  private View infoView;
  /**
   * Scroll offset of the details dialog's ScrollView. onSaveInstanceState reads it from the view,
   * onCreate restores it, and showTrackInfo resets it to 0 for each new item.
   */
  int infoScrollY;
  /**
   * These six texts feed the rows of dialog 2. They live in fields, not in the view, so
   * onSaveInstanceState can carry them across recreation and onPrepareDialog can rebuild the
   * dialog from them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata lookup is in flight. It is non-null while progress dialog 3 is up, saved
   * in the instance state, and read by onPrepareDialog to pick the kind of lookup.
   */
  AudioItem pendingInfoItem;
  /**
   * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared by showTrackInfo once results arrive.
   */
  MetadataTask metadataTask;
  /**
   * Stream URI that isNewUrl refuses, restored from the saved state. Being volatile, a write made
   * on another thread is seen by the UI thread.
   */
  volatile String lastFailedUrl;
  /**
   * True when the track resources must be expanded by the playlist manager. The list then arrives
   * by broadcast instead of being built in onCreate, and onStop asks for it to be saved.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are ready, by
   * onServiceConnected or refreshPlaylistView, and the flag is then cleared.
   */
  private boolean playFirstPending;
  /**
   * Set when the activity hands over a retained instance and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry of the options menu, or null when the menu has none or is not built yet; the
   * refresh animation swaps its action view.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
   * start it once refreshItem is found. It is saved in the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry; true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while details dialog 2 should be on screen; cleared by its OK button or by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * Our playlist. After onServiceConnected or syncServicePlaylist it may be the very object the
   * service holds, so changes to it reach the service too.
   */
  private Playlist playlist;
  private CacheBinding cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Result of bindService, so onStop unbinds only a binding that was actually requested.
   */
  private boolean cacheBindRequested;
  /**
   * -1 until onCreate takes the theme default; ThemeDefaults.getLabel uses it for the fallback
   * share text.
   */
  int fallbackColor = -1;
  /**
   * Request code and row of a sound request waiting on a dialog or permission round trip; -1 means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once by showToast and reused for each later message.
   */
  private Toast toast = null;
  /**
   * Starting values only; applyThemeColors replaces both before the controls are tinted.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBindPending stops onStart from binding a second time while an earlier bind is still in
   * flight; onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries in the context menu and
   * its handler, and the share entry in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Which visibility the next blinker tick applies to the current-time label.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed once
   * by onServiceConnected or refreshPlaylistView, whichever finds both playlist and service first.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Binding to AudioService. On connect it shares or adopts a playlist with the service, refreshes
   * the controls and starts any pending autoplay; on disconnect it only clears the bound flag.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder hands over the service instance through serviceRef; the result may be null,
      // which the checks below allow for.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A paused player on our list shows a blinking time label.
      if ((audioService != null) && (isPlaylistActive()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        startBlinker();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes our list and starts from position 0 without resuming an
        // old spot.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setShouldResume(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.resumePosition = 0;
          audioService.setShouldResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit autoplay track wins over the play-first request, and both are cleared here
        // so refreshPlaylistView does not start the track again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        }
        else if (playFirstPending)
        {
          playTrack(0);
          playFirstPending = false;
        }
      }
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  
  /**
   * Binding to AudioCacheService, which tracks the download state of each track.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      // The shared cache file is selected first, then this screen's own cache file is merged, and
      // only then does a sync run against the now usable service.
      cacheService.setCurrentCache("audio_cache.dat");
      cacheService.mergeCache("Audio547092_cache.dat");
      syncCache();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The binding reference is dropped with the flag; cacheService itself is cleared in onStop.
      cacheBinding = null;
    }
  };
  
  /**
   * Each run toggles the current-time label between visible and invisible, which makes it blink
   * while the player is paused; resetBlinker stops it and leaves the label visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });
  
  /**
   * Updates the seek bar and time label from the service's position, then reposts itself after
   * 1000 ms only while the service is playing, so the loop ends on its own when playback stops or
   * pauses.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      // -1 means the position is not known; the label then reads 0:00.
      int position = audioService.getCurrentPosition();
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
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };
  
  /**
   * Builds the share text for one item. With a title, any of artist, album and year are added in
   * parentheses, comma-separated in that order, and a web URI is appended after a space. Example:
   * title "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a title the URI alone is
   * used, or nothing. The result is always passed through R.string.listening_to.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of the three extra fields is non-empty, so
        // a bare title stays bare.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
            {
              text = text + ", " + album;
              if (hasYear) {
                text = text + ", " + year;
              }
            }
            else
            {
              if (hasYear)
              {
                text = text + ", " + year;
              }
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
            {
              text = text + ", " + year;
            }
          }
          else
          {
            if (hasYear)
            {
              text = text + year;
            }
          }
          title = text + ")";
        }
        if (item.hasWebUri())
        {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        description = title;
      }
      else
      {
        // An untitled item is described by its URI; with no URI the description stays empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          description = item.uri;
      }
    }
    return getString(R.string.listening_to, description);
  }
  
  /**
   * requestCode comes from the context menu: 1 ringtone, 2 notification, 3 alarm.
   * trackIndex is the row in the playlist. Both are stored first because the rationale dialog and
   * onRequestPermissionsResult read them back. They are reset to -1 on every outcome.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // A return value other than PERMISSION_GRANTED means write access to external storage
    // still has to be asked for.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the user refused before, a confirm dialog explains the need first; the permission
      // request then uses the stored pendingRequestCode.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The positive button shows the system permission prompt. Any other
            // button, or cancelling, drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio547092.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code is passed through so onRequestPermissionsResult can map it back to a
      // sound type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes are mapped to the sound types that setSound and getSoundTypeName accept: 1
    // becomes the ringtone, 2 the notification, 3 the alarm type.
    switch (requestCode)
    {
    case 1: 
      setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Loads the saved playlist JSON, allowing it to be at most maxAgeMillis milliseconds old. The
   * answer comes as a PlaylistManager broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.miritix.kennyg.Audio547092.PlaylistManager.action.LOAD", null, this, Audio547092_PlaylistManager.class);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547092_playlist.json");
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // The playlist manager answers with PLAYLIST_LOADED, handled by PlaylistManagerReceiver, or
    // PLAYLIST_NOT_LOADED, which makes that receiver expand the playlist instead.
    startService(intent);
  }
  
  /**
   * Takes the results of a metadata lookup: it clears the lookup state at once, then posts the
   * dialog work to the handler so it runs on the main thread's queue.
   */
  void showTrackInfo(final AudioItem musicItem, final ShoutcastInfo shoutcastInfo)
  {
    metadataTask = null;
    pendingInfoItem = null;
    if (handler == null) {
      return;
    }
    handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        // Closes progress dialog 3 before details dialog 2 opens.
        removeDialog(3);
        String lineSeparator;
        // Station details are shown only for a real result, compared by identity with
        // ShoutcastInfo.empty(). A non-empty song title goes under the item title after a blank
        // line, for example "Radio", a blank line, then "Song".
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
        {
          lineSeparator = System.getProperty("line.separator");
          if (shoutcastInfo.getSongTitle().length() > 0) {
            trackInfoTitle = (musicItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle());
          } else {
            trackInfoTitle = musicItem.title;
          }
          String status;
          // A non-zero status counts as online.
          if (shoutcastInfo.status != 0) {
            status = getString(R.string.metadata_status_online);
          } else {
            status = getString(R.string.metadata_status_offline);
          }
          trackInfoShoutcast = (status + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
          
          // Artist, album and year are cleared in both branches, so onPrepareDialog hides those
          // rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
        }
        else
        {
          trackInfoTitle = musicItem.title;
          trackInfoShoutcast = "";
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
        }
        trackInfoDescription = musicItem.description;
        // A new item starts the details dialog at the top.
        infoScrollY = 0;
        showingTrackInfo = true;
        // Dialog 2 is filled in onPrepareDialog from the fields set above.
        showDialog(2);
        isNewUrl(musicItem.uri);
      }
    });
  }
  
  /**
   * Tints the shuffle button: SHUFFLE uses the primary colour and keeps the current icon, while
   * SEQUENTIAL and any other order reset the icon and use the secondary colour.
   */
  private void updateShuffleIndicator(Playlist.PlayOrder playOrder)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (playOrder)
      {
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies a play order to our list and to the service's list, updates the indicator, stores the
   * order under PLAYLIST_MODE and shows a non-empty message as a toast.
   */
  private void setPlayOrder(Playlist.PlayOrder playOrder, String message)
  {
    Playlist servicePlaylist;
    if (playlist != null)
    {
      playlist.playOrder = playOrder;
      if (playOrder == Playlist.PlayOrder.SHUFFLE)
        playlist.shuffle();
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playOrder = playOrder;
      // When both lists are the same object it was already shuffled above, and shuffling it again
      // is skipped.
      if ((playOrder == Playlist.PlayOrder.SHUFFLE) && ((playlist == null) || (!servicePlaylist.isSameObject(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(playOrder);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Shows the repeat mode: ONE_TRACK uses the repeat-one icon, the other modes the plain repeat
   * icon, and active modes take the primary colour while OFF takes the secondary one.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
      switch (repeatMode)
      {
      default: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Keeps the service, our playlist, the indicator and the stored REPEAT_MODE in step. A non-empty
   * message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * cancelling with the back key goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only when playing is true and the service is playing this screen's list; in every
   * other case play is shown. The buttons are looked up lazily because the controls come from a
   * ViewStub.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    boolean showPause = false;
    if ((playing) && (isPlaylistActive())) {
      showPause = true;
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns true for a non-null URI other than lastFailedUrl. Only the most recent failing stream is
   * remembered, so two bad streams used in turn are both queried again.
   */
  private boolean isNewUrl(String uri)
  {
    boolean isNew = false;
    if ((uri != null) && (!uri.equals(lastFailedUrl)))
      isNew = true;
    return isNew;
  }
  
  /**
   * False without a bound cache service or with an empty path; otherwise the stored path is turned
   * into a file location by the cache service and checked on disk.
   */
  private boolean isCachedFileAvailable(String filePath)
  {
    return (cacheService != null) && (filePath != null) && (filePath.length() > 0) && (new File(cacheService.getFilePath(filePath)).exists());
  }
  
  /**
   * Stores the pending request, then offers the system write-settings screen for this package with
   * request code 50. onActivityResult checks the permission and, if granted, continues with
   * setSoundWithPermission; refusing here drops the request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.miritix.kennyg"));
          startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service holds our very list, the new list keeps its own index. Only
        // the player state is copied and the list is handed over.
        if (!servicePlaylist.isSameObject(playlist))
        {
          // The service holds some other list, so it is left alone and not handed the new one.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the service's current item.
          // Otherwise the current item is looked up in the new list, first as an item and then by
          // URI; for example, an item at index 4 in the old list found at index 2 in the new one
          // gives index 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not found leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // A service with no playlist also gets the new list, starting from position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Empty or null messages are ignored. One Toast is created lazily and reused for every later
   * message.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * textColor -1 means the toolbar theme's text colour is used. If no toolbar theme is set,
   * primaryColor keeps its previous value. secondaryColor is the theme's inactive variant, or
   * equal to primaryColor when there is no theme. The mode indicators start inactive and are
   * recoloured by updateModeIndicators.
   */
  private void applyThemeColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        primaryColor = textColor;
      }
    }
    else
    {
      primaryColor = textColor;
    }
    // The inactive colour is derived from the primary colour through the toolbar theme; without a
    // theme both colours are equal.
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(primaryColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(primaryColor);
    }
  }
  
  /**
   * trackIndex is the row in the playlist. soundType is 1 ringtone, 2 notification or 4
   * alarm. External storage must be mounted, and live streams are refused. A ringtone is refused
   * on devices with no phone radio. The work itself is done by SetRingtoneService, whose result
   * comes back as a local broadcast.
   */
  private void setSound(int trackIndex, int soundType)
  {
    // Environment reports the string "mounted" when external storage is usable.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist == null)
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          // Live streams have no file to copy, so they are refused with a message naming the sound
          // type.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasCellularNetwork()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The item, the playlist's audio folder and the RingtoneManager type go to
            // SetRingtoneService, which does the work in the background.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.miritix.kennyg.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.miritix.kennyg.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The view is looked up lazily because onStop clears cached views and the controls come from a
   * ViewStub.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }
  
  /**
   * Starts track trackIndex of this playlist through the service. The item is read from the adapter,
   * so nothing plays until refreshPlaylistView has set one. Without a bound service, only our
   * current index moves.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem track = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      track = adapter.getItem(trackIndex);
    }
    if ((track != null) && (audioService != null))
    {
      // Our list replaces the service's and playback starts fresh at 0 rather than resuming an old
      // position.
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setShouldResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi replace the title with the new
      // now-playing text.
      trackTitleView = null;
      // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
      // controls; otherwise they are refreshed right away.
      if (!serviceBound)
      {
        serviceBindPending = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  /**
   * Looked up lazily; the blinker and the seek listener both write to this label.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Turns a RingtoneManager type into its display name. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three sound types.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }
  
  /**
   * statusText is updated even when the view cannot be found, so later checks see the latest text.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
   * the playlist JSON file. An empty playlist built with the stored repeat and shuffle modes is
   * published first through setCurrentPlaylist; the result returns as PLAYLIST_EXPANDED, and the
   * refresh animation runs until then or until an expansion error.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.miritix.kennyg.Audio547092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547092_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageFolder = "Audio547092/playlist_984841_861315_547092";
    builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio547092_PlaylistManager.setCurrentPlaylist(builder.build());
    
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547092_track_files);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547092_track_titles);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547092_track_descriptions);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547092_track_types);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547092_playlist.json");
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Points the adapter at the current playlist, creating it on first use, and restores the saved
   * scroll position. With a service, it then starts autoPlayTrack or track 0 only when the service
   * is stopped or paused on another list, so a track already playing or paused on this list is not
   * restarted.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547092));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // listIndex is written by savePlaybackState on pause; 0 is the top of the list.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService)))
        {
          playTrack(autoPlayTrack);
        }
        // The autoplay request is used up even when the service was busy and nothing started.
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstPending)
          return;
        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService)))
        {
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  }
  
  /**
   * Repeat and shuffle modes are kept in this named file. The list position and player state go to
   * getPreferences(MODE_PRIVATE) instead.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("com.miritix.kennyg.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * The stored REPEAT_MODE wins, with OFF as its default; valueOf throws IllegalArgumentException
   * for an unknown stored name. The playlist, the service and OFF are fallbacks used only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * The stored PLAYLIST_MODE wins, with SEQUENTIAL as its default, falling back to the playlist,
   * then the service, then SEQUENTIAL only when no preferences object is returned.
   */
  private Playlist.PlayOrder getPlayOrder()
  {
    Playlist.PlayOrder playOrder = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    if (playOrder == null)
    {
      if (playlist != null)
      {
        playOrder = playlist.playOrder;
      }
      else
      {
        if (audioService != null) {
          playOrder = audioService.getPlayOrder();
        } else {
          playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }
      }
    }
    return playOrder;
  }

  /**
   * Stores the first fully visible row, the list's playback state and its current index in this
   * activity's own preferences. When no row is fully visible, -1 is stored as 0 so the list
   * reopens at the top.
   */
  private void savePlaybackState()
  {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  /**
   * True only when both the service and the playlist exist and the service holds the same list;
   * most control paths use it to decide whether to drive the service or only our list.
   */
  private boolean isPlaylistActive()
  {
    boolean active = false;
    if ((audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      active = playlist.isSamePlaylist(servicePlaylist);
    }
    return active;
  }
  
  /**
   * Before API 23 there is no such runtime setting, so writing counts as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * A missing TelephonyManager counts as having a phone, so the ringtone entry stays offered.
   */
  private boolean hasCellularNetwork()
  {
    boolean hasPhone = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }
  
  /**
   * Without a refresh item yet, the start is deferred through startProgressWhenReady and done in
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean deferStart = true;
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
      deferStart = false;
    }
    startProgressWhenReady = deferStart;
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Also clears the deferred flag, so a start that was waiting for the menu never happens.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, (View) null);
    startProgressWhenReady = false;
  }
  
  /**
   * Refreshes the seek bar, times, title and play/pause buttons from the service. When the service
   * is missing or plays another list, everything is reset to the no-track state. The seek bar is
   * looked up again on every call because onStop clears it.
   */
  private void updatePlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlaylistActive()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlinker();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
    else
    {
      seekBar.setEnabled(true);
      if (audioService.hasCurrentTrack())
      {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when none is shown yet or it still reads no_track, so an
        // error or status message is not overwritten.
        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int durationMillis = audioService.getDuration();
        String duration = "0:00";
        if (durationMillis != -1) {
          duration = TimeFormatter.format(durationMillis);
        }
        setTotalTime(duration);
        // Starts the one-second progress loop, which stops on its own when playback ends.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Progress changes made by code are ignored; a drag seeks only when the service plays
          // this list, but the time label follows the finger in either case.
          if ((!fromUser) || (audioService == null)) {
            return;
          }
          if (isPlaylistActive()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      setPlayPauseVisible(audioService.isPlaying());
    }
  }
  
  /**
   * The intent carries only the file name; the list itself reaches the playlist manager through
   * setCurrentPlaylist, so that call has to come before startService.
   */
  private void requestPlaylistSave()
  {
    Intent intent = new Intent("com.miritix.kennyg.Audio547092.PlaylistManager.action.SAVE", null, this, Audio547092_PlaylistManager.class);
    intent.putExtra("com.miritix.kennyg.PlaylistManager.extra.FILENAME", "Audio547092_playlist.json");
    Audio547092_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinker()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private void resetBlinker()
  {
    // The blinker is stopped and the label made visible again, so it cannot stay hidden halfway
    // through a blink.
    if ((blinker == null) || (currentTimeView == null)) {
      return;
    }
    blinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Both indicators are drawn from the stored preferences, not from the playlist objects.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlayOrder());
    updateRepeatIndicator(getRepeatMode());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the menu for one row. The group id encodes the action and the item id carries the row
   * position, which onContextItemSelected decodes. Group 6 is track info, 1 to 3 the sound types,
   * 4 share, and 11 to 19 cache and player actions.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs a phone radio, matching the refusal in setSound.
    if ((ringtoneEnabled) && (hasCellularNetwork())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    // Cache and player entries are offered only where their handlers in onContextItemSelected can act.
    boolean current = (isPlaylistActive()) && (playlist.isCurrentIndex(position));
    if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
      menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, position, 0, R.string.audio_context_menu_download);
    }
    if ((item != null) && (cacheService != null)) {
      menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    }
    // current is true only when isPlaylistActive found a service, so audioService is non-null
    // whenever it is used here. Resume and play both end in playTrack.
    if ((current) && (audioService.isPaused())) {
      menu.add(15, position, 0, R.string.audio_context_menu_resume);
    } else {
      menu.add(14, position, 0, R.string.audio_context_menu_play);
    }
    if (current) {
      menu.add(16, position, 0, R.string.audio_context_menu_pause);
      menu.add(17, position, 0, R.string.audio_context_menu_stop);
    }
    // Restart is offered for the current track of the shared list, or for any track while the
    // cache service is bound.
    if ((audioService != null) && ((current) || (cacheService != null))) {
      menu.add(18, position, 0, R.string.audio_context_menu_restart);
    }
    if (item != null) {
      menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio547092_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * The parent screen is reachable only under the "material" theme.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isTheme(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Code 50 is the write-settings screen. The permission is checked again rather than trusting
   * resultCode, and on success the storage permission step follows. A refusal drops the pending
   * request.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the control bar buttons. Play, pause and stop go to the service as start intents.
   * Previous and next step the service when it plays this list; otherwise they only move our
   * list's index and redraw the rows. Shuffle toggles the play order and repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int i = view.getId();
    if (i == R.id.play)
    {
      if (audioService == null) {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Play resumes at our current index, or 0 without a playlist, after handing our list to the
      // service.
      intent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
    }
    else if (i == R.id.pause)
    {
      if (audioService == null)
        return;
      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (i == R.id.stop)
    {
      if (audioService == null)
        return;
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (i == R.id.prev)
    {
      if (isPlaylistActive())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlaylistActive())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } 
    }
    else if (i == R.id.indicator_shuffle)
    {
      Playlist.PlayOrder playOrder = getPlayOrder();
      if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
      {
        setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the row position set in onCreateItemContextMenu; -1 belongs to some other
    // menu and goes to super.
    int i = item.getItemId();
    if (i == -1)
      return super.onContextItemSelected(item);
    int group = item.getGroupId();
    if (group != 6)
    {
      switch (group)
      {
      case 1: 
        if (ringtoneEnabled)
        {
          // Writing system settings is cleared first; only then is storage permission asked for,
          // so each sound type can take two round trips before setSound runs.
          if (canWriteSettings())
            setSoundWithPermission(1, i);
          else
            requestWriteSettings(1, i);
          return true;
        }
        break;
      case 2: 
        if (notificationEnabled)
        {
          if (canWriteSettings())
            setSoundWithPermission(2, i);
          else
            requestWriteSettings(2, i);
          return true;
        }
        break;
      case 3: 
        if (alarmEnabled)
        {
          if (canWriteSettings())
            setSoundWithPermission(3, i);
          else
            requestWriteSettings(3, i);
          return true;
        }
        break;
      case 4: 
        // Shares the row's describeTrack text as plain text through a chooser-less SEND intent;
        // failures show a toast and fall through to super.
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(i);
            if (track != null)
            {
              String shareText = describeTrack(track);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ThemeDefaults.getLabel(this, fallbackColor));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 11: 
        // Download and play: a pending play intent for AudioService carries the track index,
        // playlist id, manager action prefix, optional title and a second pending intent that
        // loads the saved playlist. It goes to the cache service with the download, or through a
        // DOWNLOAD start intent when the cache service is not bound.
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(i);
          if ((track != null) && (track.isCacheable()) && (!track.type.isLiveStream()))
          {
            int playRequestCode = RequestCodes.next();
            String title = track.title;
            Intent playIntent = new Intent("com.miritix.kennyg.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.miritix.kennyg.extra.TRACK_INDEX", i);
            playIntent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_MANAGER_PREFIX", Audio547092_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.miritix.kennyg.extra.TITLE", title);
            }
            Intent loadIntent = Audio547092_PlaylistManager.createLoadIntent(this, "Audio547092_playlist.json");
            playIntent.putExtra("com.miritix.kennyg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            
            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            // Without the pending play intent the download is not started at all.
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (cacheService != null)
            {
              cacheService.queueDownload(track.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12: 
        if (playlist == null) return true;
        AudioItem toDownload = playlist.getItem(i);
        // Plain download without autoplay, again through the bound cache service or a start
        // intent; live streams and items that cannot be cached are skipped.
        if ((toDownload != null) && (toDownload.isCacheable()) && (!toDownload.type.isLiveStream()))
        {
          if (cacheService != null) {
            cacheService.downloadFile(toDownload.uri);
          } else {
            Intent downloadIntent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", toDownload.uri);
            downloadIntent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      case 13: 
        if (playlist == null) return true;
        // Cancelling needs the bound cache service; there is no start-intent fallback as for
        // download and delete.
        if (cacheService == null) return true;
        AudioItem toCancel = playlist.getItem(i);
        if (toCancel != null) {
          cacheService.cancelDownload(toCancel.uri);
        }
        return true;
      case 14: 
      case 15: 
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16: 
        // Pause and stop act only on the current track of the list the service is playing, and
        // clear any saved resume point first.
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.resumePosition = 0;
          audioService.setShouldResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17: 
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.resumePosition = 0;
          audioService.setShouldResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          // Restart seeks the current track of the shared list to 0; for any other row only the
          // cache service's stored value for it is reset to 0. Rows are redrawn when something
          // changed.
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
          {
            audioService.resumePosition = 0;
            audioService.setShouldResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemValue(playlist.getItemUri(i), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemValue(playlist.getItemUri(i), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19: 
        if (playlist == null) return true;
        AudioItem toDelete = playlist.getItem(i);
        if (toDelete != null)
        {
          // Deletion goes through the bound cache service, or through a DELETE start intent when
          // it is not bound.
          if (cacheService != null) {
            cacheService.deleteCachedFile(toDelete.uri);
          } else {
            Intent deleteIntent = new Intent("com.miritix.kennyg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.miritix.kennyg.extra.FROM_URI", toDelete.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default: 
        return super.onContextItemSelected(item);
      }
    } else if (playlist != null) {
      // Track info: the item is stored before dialog 3 opens, and onPrepareDialog for that dialog
      // starts the metadata lookup.
      AudioItem track = playlist.getItem(i);
      if (track != null) {
        track.type.isLiveStream();
        pendingInfoItem = track;
        showDialog(3);
      }
    }
    return true;
  }
  
  /**
   * Sets up the controls and list, restores the dialog and menu state from bundle, then gets a
   * playlist: expandable lists are loaded through the playlist manager, others are built from the
   * resource arrays at once, and nothing new is started while the manager is already busy.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio547092_activity_title);
    // The controls come from a ViewStub; when inflation gives nothing, the stub is hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated controls keep the id from their own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (fallbackColor == -1)
      fallbackColor = ThemeDefaults.getDefaultColor(this);
    boolean playlistNeedsLoading = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      // A dialog that was showing, or a lookup that was running, needs the playlist reloaded so
      // the item can be found again.
      playlistNeedsLoading = showingTrackInfo;
      lastFailedUrl = bundle.getString("LastBad7Html");
      pendingInfoItem = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (pendingInfoItem != null) {
        playlistNeedsLoading = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstPending = false;
    if (!Audio547092_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio547092_track_types, R.array.Audio547092_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The saved list may be up to 86,400,000 ms, that is 24 hours, old; a restored dialog or
        // lookup asks with 0 instead.
        long maxAgeMillis = 86400000L;
        if ((showingTrackInfo) || (playlistNeedsLoading)) {
          maxAgeMillis = 0L;
        }
        requestPlaylistLoad(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageFolder = "Audio547092/playlist_984841_861315_547092";
        builder = builder.fromResources(this, R.array.Audio547092_track_files, R.array.Audio547092_track_titles, R.array.Audio547092_track_descriptions, R.array.Audio547092_track_types);
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list is ready at once here, so the view can be filled without waiting for a
        // broadcast.
        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else {
      // A manager job already runs, so no second one is started; only a fresh start works out the
      // expandable flag, and an expansion in progress gets its animation back.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio547092_track_types, R.array.Audio547092_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio547092_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 takes the text colour from the toolbar theme; onToolbarSwatchReady may apply a better
    // colour later.
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 3 is an indeterminate progress dialog whose cancellation stops the lookup. Dialog 2 is
   * the details dialog built around infoView; OK or cancel clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling does nothing when no lookup task exists, so the dialog is then left to the
          // default dismissal.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    case 2: 
      infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Keeps or removes the share and refresh entries. A refresh animation requested before the menu
   * existed starts here once refreshItem is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareItem;
    if (shareMenuEnabled)
    {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy() {
    // A lookup still running would call back into a dead activity, so it is cancelled here.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. The repeat entries need a playlist to count as handled, and the
   * shuffle entries leave handled false, so those items are also passed to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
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
    case R.id.share: 
    {
      // Share text prefers the service's now-playing text plus a web URI, then describeTrack of
      // our current item, and finally a label built from fallbackColor when both give nothing.
      String shareText = "";
      if ((audioService != null) && (audioService.hasCurrentTrack()))
      {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasWebUri())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        shareText = describeTrack(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, ThemeDefaults.getLabel(this, fallbackColor));
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off: 
      setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The list position and playback state are stored on every pause, so refreshPlaylistView can
    // restore them later.
    savePlaybackState();
    retainingConfig = false;
  }
  
  /**
   * Dialog 2: each row is shown only when its text is non-empty, and the description's saved
   * scroll offset is applied in a post so it runs after layout. Dialog 3: starts the lookup for
   * pendingInfoItem, choosing a stream, asset or remote metadata task by item type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if ((showingTrackInfo) && (infoView != null)) {
        TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = trackInfoTitle;
          if ((title == null) || (title.length() <= 0))
            title = getString(R.string.track_has_no_title);
          titleText.setText(title);
        }
        View artistHeading = infoView.findViewById(R.id.artist_heading);
        View artistLine = infoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = infoView.findViewById(R.id.album_heading);
        View albumLine = infoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = infoView.findViewById(R.id.year_heading);
        View yearLine = infoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = infoView.findViewById(R.id.description_heading);
        View descriptionLine = infoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      final AudioItem currentPendingInfoItem = pendingInfoItem;
      if (currentPendingInfoItem != null) {
        if (currentPendingInfoItem.type.isLiveStream()) {
          // A stream whose URI is lastFailedUrl is not queried again, and its details are shown
          // without station data.
          if (isNewUrl(currentPendingInfoItem.uri)) {
            pendingInfoItem = currentPendingInfoItem;
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio547092ResultListener(this, currentPendingInfoItem));
            metadataTask = streamTask;
            streamTask.execute(new String[] { currentPendingInfoItem.uri });
          }
          else
          {
            showTrackInfo(currentPendingInfoItem, ShoutcastInfo.empty());
          }
        }
        else
        {
          pendingInfoItem = currentPendingInfoItem;
          if (currentPendingInfoItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(new Audio547092TrackInfoListener(this, currentPendingInfoItem), new Audio547092ToastRunnable(this));
            metadataTask = assetTask;
            try {
              // The asset is opened here, on the UI thread; if it cannot be opened the details
              // dialog shows the item's own fields instead.
              String assetPath = currentPendingInfoItem.uri;
              // Asset paths are relative to the playlist folder when it is non-empty. For folder
              // "f" and uri "t", the asset path is "f/t". A list still loading after recreation
              // gives no folder, so the open fails into the item's own details.
              String folder = playlist != null ? playlist.audioFolder : null;
              if ((folder != null) && (!"".equals(folder)))
                assetPath = folder + "/" + assetPath;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Audio547092ShowInfoRunnable(this, currentPendingInfoItem));
              }
            }
          }
          else
          {
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio547092TrackInfoListener(this, currentPendingInfoItem), new Audio547092ToastRunnable(this));
            metadataTask = remoteTask;
            remoteTask.execute(new String[] { currentPendingInfoItem.uri });
          }
        }
      }
      else if (handler != null) {
        // No item to look up, so the progress dialog is removed; posting lets the removal run
        // after this prepare call returns.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the radio entries of the shuffle and repeat submenus from the stored modes; any unknown
   * repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.PlayOrder playOrder = getPlayOrder();
        int checkedId;
        if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        } else {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = shuffleMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        default:
          break;
        }
        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handles the codes from setSoundWithPermission: 1, 2 and 3 become the ringtone, notification and
   * alarm types. An empty result array counts as a refusal. The pending fields are reset for every
   * code, including ones handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * For expandable lists, a finished expansion is redone, while a saved list is reloaded if it is
   * at most 24 hours old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    PlaylistStatus status;
    if (playlistExpandable) {
      AdLoader.refresh();
      status = Audio547092_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks the retained hand-over; onPause clears the flag again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Stores the lookup item, the dialog texts and flags, and the status text. The scroll offset is
   * read from the view only while the details dialog is showing, otherwise the last known value is
   * kept.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null)
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (infoView != null))
    {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the audio and cache services and registers the three broadcast receivers, each only
   * once, then refreshes the controls. Before the service connects the refresh shows the no-track
   * state, which onServiceConnected later replaces.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBindPending))
    {
      serviceBindPending = true;
      Intent intent = new Intent("com.miritix.kennyg.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The result is kept so onStop unbinds only when binding was requested.
    cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
    {
      IntentFilter serviceFilter = new IntentFilter("com.miritix.kennyg.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.miritix.kennyg.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.miritix.kennyg.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.miritix.kennyg.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.miritix.kennyg.broadcast.ERROR");
      serviceFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.miritix.kennyg.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.miritix.kennyg.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter managerFilter = new IntentFilter("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_LOADED");
      managerFilter.addAction("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      managerFilter.addAction("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_SAVED");
      managerFilter.addAction("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      managerFilter.addAction("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.ERROR");
      managerFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds both services and unregisters the receivers. The cached seek bar and title view
   * are dropped so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saving while the manager is already saving or expanding is skipped, so two jobs do not write
    // the same file.
    if ((playlistExpandable) && (!Audio547092_PlaylistManager.isSavingOrExpanding(this))) {
      requestPlaylistSave();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBindRequested = false;
    }
    cacheBound = false;
    cacheService = null;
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
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A background of -1 leaves the controls bar as it is; the foreground colour always goes to
   * applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in onStart.
   */
  public class SetRingtoneReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String status = intent.getAction();
      if (!"com.miritix.kennyg.SetRingtoneService.RINGTONE_SET".equals(status))
      {
        "com.miritix.kennyg.SetRingtoneService.ERROR".equals(status);
      }
    }
  }
  
  /**
   * Handles the playlist manager's broadcasts. Loaded and expanded lists replace ours, take the
   * stored repeat and shuffle modes and are shared with the service; a list that is not loaded
   * triggers expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided against the old playlist, before it is replaced: true when the
        // service has no list or holds the same one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist loadedPlaylist = Audio547092_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The stored modes override whatever the loaded file carried, so the user's last choice
          // wins.
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The list is saved again right after loading, which writes the stored modes back to the
          // file.
          requestPlaylistSave();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) && (isPlaylistActive()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinker();
          }
        }
      }
      else if ("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist loadedPlaylist = Audio547092_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.miritix.kennyg.Audio547092.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.miritix.kennyg.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          case ERROR_SAVING:
          case ERROR_LOADING:
          default:
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Updates the controls from AudioService broadcasts. Everything is ignored while the service
   * plays some other list, so another screen's playback never changes this one.
   */
  public class AudioServiceReceiver
  extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.miritix.kennyg.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.miritix.kennyg.extra.STATE");
        intent.getIntExtra("com.miritix.kennyg.extra.PLAYER_TYPE", 0);
        // Preparing shows pause and resets the time; Stopped resets the seek bar and blanks a
        // shown title; Playing refreshes the whole playback UI; Paused shows play and starts the
        // blinking time label.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayPauseVisible(true);
          resetBlinker();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetSeekBar();
          setPlayPauseVisible(false);
          resetBlinker();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlaybackUi();
          setPlayPauseVisible(true);
          resetBlinker();
          break;
        case Paused: 
          setPlayPauseVisible(false);
          startBlinker();
          break;
        default:
          break;
        }
        // Every state change redraws the rows and restarts the cache sync, so per-item status
        // follows the player.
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
        String nowPlaying = intent.getStringExtra("com.miritix.kennyg.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while the player is stopped and a title is shown, the new
        // text is blanked instead of replacing it.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && 
          (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.miritix.kennyg.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.miritix.kennyg.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Cancels any running sync and starts a new one when both the cache service and the playlist
   * exist. The result is always false.
   */
  private boolean syncCache()
  {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if ((cacheService != null) && (playlist != null)) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
    return false;
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player state.
  final class CacheSyncTask
  extends AsyncTask
  {
    Audio547092 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Reports whether any cache flag or status was changed, so onPostExecute knows whether to
      // redraw.
      boolean changed = false;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        // Network state is read once per run; offline counts as unavailable even when the cached
        // file exists.
        boolean connected = NetworkState.isConnected();
        boolean wifiConnected = NetworkState.isWifiConnected();
        if (activity.audioService != null)
        {
          boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // isCurrent only counts together with sameAsService. An item is the current one only when
          // the service is playing this same playlist.
          AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int j = activity.playlist.size();
          // The loop stops early once the task is cancelled, for example by a newer syncCache.
          for (int k = 0; (k < j) && (!isCancelled()); k++)
          {
            AudioItem item = activity.playlist.getItem(k);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.isSameItem(currentItem);
            if (activity.cacheService.containsItem(uri))
            {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              // A cached item whose file is missing, or that is read while offline, loses its
              // cached flag. A DOWNLOADED item not yet flagged gains the flag when its file is
              // there, otherwise its status falls back to NONE.
              if (cacheItem.cached)
              {
                if (!((connected) && (activity.isCachedFileAvailable(cacheItem.filePath))))
                {
                  activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
              {
                if ((connected) && (activity.isCachedFileAvailable(cacheItem.filePath))) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                }
                changed = true;
              }
              CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
              // On Wi-Fi a QUEUED cacheable item starts downloading. An item still marked PLAYING
              // or STREAMING that is not the current one is marked STOPPED.
              if ((wifiConnected) && (cacheStatus == CacheItem.CacheItemStatus.QUEUED))
              {
                if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                  activity.cacheService.downloadFile(item.uri);
                }
              }
              else if (((cacheStatus == CacheItem.CacheItemStatus.PLAYING) || (cacheStatus == CacheItem.CacheItemStatus.STREAMING)) && ((!sameAsService) || (!isCurrent)))
              {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                changed = true;
              }
            }
            // The current item's status follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused, and unchanged otherwise.
            if ((sameAsService) && (isCurrent))
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                }
                changed = true;
              }
              else if (activity.audioService.isPaused())
              {
                activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the cached flag and DOWNLOADED status are fixed; player
          // states are left alone.
          int j = activity.playlist.size();
          for (int k = 0; (k < j) && (!isCancelled()); k++)
          {
            AudioItem item = activity.playlist.getItem(k);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.cacheService.containsItem(uri))
            {
              CacheItem cacheItem = activity.cacheService.getItem(uri);
              if (cacheItem.cached)
              {
                if ((connected) && (activity.isCachedFileAvailable(cacheItem.filePath))) {
                  continue;
                }
                activity.cacheService.setItemFlag(uri, false);
              }
              else
              {
                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                  continue;
                }
                if ((connected) && (activity.isCachedFileAvailable(cacheItem.filePath))) {
                  activity.cacheService.setItemFlag(uri, true);
                } else {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled()
    {
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
