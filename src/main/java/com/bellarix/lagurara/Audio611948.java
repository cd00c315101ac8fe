/*
 * Shows a list of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService keeps a record of downloaded files. onCreate builds the playlist from resource
 * arrays. When the list is expandable, it instead asks Audio611948_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver installs the result and hands it to the audio service.
 * Buttons, the seek bar and context-menu entries send intents to the services. Local broadcasts
 * from the services update the title, timers, seek bar and play/pause buttons. onStart binds the
 * services and registers the receivers, and onStop undoes both. Setting a track as ringtone,
 * notification or alarm first passes through a write-settings request and then a storage
 * permission request, with the pending choice held in pendingType and pendingItemIndex.
 */
package com.bellarix.lagurara;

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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the player buttons and the adapter's row-click and
 * context-menu listener, so taps on rows arrive in onTrackSelected and long-presses arrive in
 * onCreateTrackContextMenu.
 */
public class Audio611948
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Ids for the managed dialogs. The indeterminate progress dialog is shown while track info is
   * fetched, and it is replaced by the track info dialog once the data is ready.
   */
  static final int TRACK_INFO_DIALOG_ID = 2;
  static final int INDETERMINATE_DIALOG_ID = 3;
  /**
   * These three values serve at once as context-menu group ids, runtime permission request codes
   * and pendingType values. They must stay distinct from each other and from the ACTION_ group
   * ids. They are not RingtoneManager types: alarm is 3 here but TYPE_ALARM is 4, so callers
   * translate them first.
   */
  private static final int SET_RINGTONE_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
  private static final int SET_ALARM_REQUEST_CODE = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it and then
   * resumes the pending set-as-sound request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
  /**
   * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
   * carries the track index.
   */
  private static final int ACTION_SHARE = 4;
  private static final int ACTION_TRACK_INFO = 6;
  private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
  private static final int ACTION_DOWNLOAD = 12;
  private static final int ACTION_CANCEL_DOWNLOAD = 13;
  private static final int ACTION_PLAY_WITHOUT_SAVING = 14;
  private static final int ACTION_PLAY_AND_SAVE = 15;
  private static final int ACTION_PAUSE = 16;
  private static final int ACTION_STOP = 17;
  private static final int ACTION_RESET = 18;
  private static final int ACTION_DELETE = 19;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * View inflated by onCreateDialog for the track info dialog. onSaveInstanceState reads its
   * scroll position from it.
   */
  View trackInfoView;
  /**
   * Scroll offset of the info dialog's description. It is saved across recreation and reapplied by
   * a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog. They live in fields so onSaveInstanceState can store
   * them and onPrepareDialog can refill a recreated dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up. After a restore, a non-null
   * value marks the lookup as still in progress, and it is cleared once info is shown or the fetch
   * is cancelled.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running info lookup task, kept so a cancelled progress dialog or onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI compared by isNewHtml: when a live stream's URI equals it, the HTML lookup is skipped. It
   * is volatile, so writes are visible across threads.
   */
  volatile String lastBadHtml;
  private int toolbarColor;
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts once both a playlist and the service are present. onCreate sets it
   * false, and it is cleared after a single use.
   */
  private boolean pendingAutoPlay;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
   * can start it later. It is also saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh menu item is kept. It is set only for expandable playlists.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * A value of -1 means no set-as-sound request is pending. Every dialog outcome and every
   * permission result resets both fields to -1.
   */
  private int pendingType = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last text given to setTrackTitle. Several checks compare it with the no_track placeholder to
   * decide whether a title may be replaced.
   */
  private String statusText;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One reused Toast, so a new message replaces the text on screen instead of queueing behind the
   * last one.
   */
  private Toast toast = null;
  /**
   * Both colors start as white with 0xDF alpha and are overwritten by applyToolbarTheme.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceBinding goes true when bindService is called and serviceBound goes true on connect.
   * onStop unbinds only when serviceBinding is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gates for the context-menu entries. All are true here, so every entry is offered, subject to
   * the phone check for ringtones.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Toggled on each blinker run to decide the next visibility of the elapsed-time view.
   */
  private boolean indicatorVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  int themeIndex = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
   * consumed once, either by the service connection or by refreshPlaylistAdapter.
   */
  private int autoPlayTrack = -1;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Created eagerly, unlike the other receivers, because onStart registers it and onStop
   * unregisters it on every cycle without a null check.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver = new AudioCacheServiceReceiver();
  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  /**
   * Runs after bindService succeeds. It stores the service, syncs the service's playlist with this
   * screen's list, and performs any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder)
    {
      ServiceBinder binder = (ServiceBinder)serviceBinder;
      audioService = ((AudioService)binder.serviceRef.get());
      serviceBound = true;
      // Redraw the controls now that the service's state can be read.
      refreshPlayerUi();
      // When the service is paused on this screen's playlist, the elapsed time blinks as a paused
      // cue.
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && 
        (blinker != null)) {
        blinker.start();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service holding no list, or an empty one, is given this screen's playlist without
        // starting playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.sameAs(servicePlaylist))
        {
          // When the service already holds an equivalent list, the activity adopts the service's
          // instance so both share one object, and the adapter is switched to it as well.
          playlist = servicePlaylist;
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track from the intent takes precedence over pendingAutoPlay. Both flags are
        // cleared, so autoplay happens only once.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators follow the saved preferences, not the service's own modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName serviceName)
    {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private CacheBinding cacheBinding;
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName serviceName, IBinder serviceBinder)
    {
      ServiceBinder binder = (ServiceBinder)serviceBinder;
      // Once the cache service is bound, its data files are opened and CacheSyncTask reconciles
      // its records with this playlist in the background.
      cacheService = ((AudioCacheService)binder.serviceRef.get());
      cacheServiceBound = true;
      
      cacheService.openCache("audio_cache.dat");
      cacheService.ensureLoaded("Audio611948_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio611948.this;
      cacheTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName serviceName)
    {
      cacheServiceBound = false;
      cacheBinding = null;
    }
  };
  /**
   * Each run flips the elapsed-time view between visible and invisible, so repeated runs driven by
   * BlinkController make it blink. indicatorVisible holds the state for the next flip.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (indicatorVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        indicatorVisible = (!indicatorVisible);
      }
    }
  });
  /**
   * Updates the seek bar and elapsed time, then posts itself again after 1000 ms, but only while
   * the service reports playing, so the loop ends on its own after a pause or stop. For example, a
   * position of 65000 ms shows whatever TimeFormatter gives for it, while -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          // getPosition returns -1 when no position is known. The bar is then set to -1 and the
          // text to 0:00.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  private static String getAnalyticsEventName()
  {
    return "audio_event";
  }
  
  /**
   * Maps a RingtoneManager type to its display label for toasts. Any other value throws
   * IllegalArgumentException, so request codes must be translated to TYPE_ constants before they
   * reach here.
   */
  private String getSoundTypeName(int type)
  {
    int resId = -1;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  
  /**
   * Builds share text from an item's metadata. With title "Song", no album, artist "Ann" and year
   * "1999", the text is "Song (Ann, 1999)". For a stream, a space and the URI are appended. With
   * no title, the URI alone is used. The result always passes through the listening_to format
   * string, even when it is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      nowPlaying = item.title;
      // The parenthesis is opened only when at least one of album, artist or year is present, and
      // the comma separators depend on which of them come first.
      if ((hasAlbum) || (hasArtist) || (hasYear))
      {
        nowPlaying = item.title + " (";
        if (hasAlbum)
        {
          nowPlaying = nowPlaying + album;
          if (hasArtist) {
            nowPlaying = nowPlaying + ", " + artist;
          }
          if (hasYear) {
            nowPlaying = nowPlaying + ", " + year;
          }
        }
        else if (hasArtist)
        {
          nowPlaying = nowPlaying + artist;
          if (hasYear) {
            nowPlaying = nowPlaying + ", " + year;
          }
        }
        else
        {
          if (hasYear) {
            nowPlaying = nowPlaying + year;
          }
        }
        nowPlaying = nowPlaying + ")";
      }
      if (item.isStream())
      {
        if (nowPlaying.length() > 0) {
          nowPlaying = nowPlaying + " ";
        }
        nowPlaying = nowPlaying + item.uri;
      }
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      nowPlaying = item.uri;
    }
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }
  
  /**
   * Records the pending request, then makes sure storage permission is granted. If it is missing,
   * either a rationale dialog runs first or the system request starts at once, and the request
   * code is the SET_ type value so onRequestPermissionsResult can map the answer back. If
   * permission is already held, the sound is set immediately and the pending fields are cleared.
   */
  private void requestStoragePermissionThenSet(int type, int itemIndex)
  {
    pendingType = type;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // pendingType is used as the request code, so the result callback knows which sound
              // type was asked for.
              ActivityCompat.requestPermissions(Audio611948.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              // A declined or dismissed rationale drops the pending request, so nothing happens
              // until the user asks again.
              pendingType = -1;
              pendingItemIndex = -1;
              break;
            default: 
              pendingType = -1;
              pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingItemIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    }
    else
    {
      // Translates request code to RingtoneManager type, so code 3 becomes TYPE_ALARM.
      switch (type)
      {
      case SET_RINGTONE_REQUEST_CODE: 
        setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case SET_NOTIFICATION_REQUEST_CODE: 
        setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case SET_ALARM_REQUEST_CODE: 
        setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingType = -1;
      pendingItemIndex = -1;
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
   * that the item is not live and, for ringtones, that the device has a phone. It then hands the
   * item, the playlist folder and the type to SetRingtoneService, which does the work outside this
   * activity. Each failed check ends with a long toast.
   */
  private void setItemAsSound(int itemIndex, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null)
        {
          // A live stream has no fixed file to install as a sound, so it is refused with a message
          // naming the sound type.
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones are refused when isPhoneAvailable returns false. This matches the context
          // menu, which offers the ringtone entry only when it returns true.
          if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.example.lagurara.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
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
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * The WRITE_SETTINGS check exists only from API 23 (M) onward. Earlier versions always report
   * true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && 
      (!Settings.System.canWrite(this))) {
      canWrite = false;
    }
    return canWrite;
  }
  
  /**
   * Stores the pending request and asks for consent. On OK, the system write-settings screen for
   * this package opens, and onActivityResult resumes the flow when it returns. Any other outcome
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex)
  {
    pendingType = type;
    pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          
          intent.setData(Uri.parse("package:com.bellarix.lagurara"));
          startActivityForResult(intent, Audio611948.WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingType = -1;
          pendingItemIndex = -1;
          break;
        default: 
          pendingType = -1;
          pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument. Dismissing with
   * back goes to cancelListener instead.
   */
  private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
    
    alertBuilder.setMessage(messageText)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null manager
   * counts as available.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void showToast(String toastText)
  {
    // Null or empty text is ignored, so callers can pass optional messages unchecked.
    if ((toastText != null) && (toastText.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(toastText);
        toast.show();
      }
    }
  }
  
  /**
   * Records the text in statusText and writes it to the title view. The view is looked up again
   * whenever the cached reference is null, which playTrack and onStop force by clearing it.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Looks the view up lazily. Inside the layout it is also the view that the blinker toggles.
   */
  private void setCurrentTime(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private void setTotalTime(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * The pause button shows only when the service is playing this screen's playlist. Playback of
   * another list shows the play button here.
   */
  private void showPlayPauseButtons(boolean isPlaying)
  {
    boolean hidePlayButton = (isPlaying) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hidePlayButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hidePlayButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Moves the playlist cursor, then asks the service to play the chosen index. Nothing is sent
   * when the adapter has no item at that index or the service is not yet connected. It binds if
   * needed, and otherwise redraws the controls at once.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null)
      {
        // The service's own cursor is reset and autoplay is turned off. The requested index
        // travels in the TRACK_INDEX extra of the play intent.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        
        // Forces setTrackTitle to look the title view up afresh.
        trackTitleView = null;
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlayerUi();
        }
      }
    }
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playback
   * state name and current index, in this activity's private preferences. refreshPlaylistAdapter
   * reads listIndex back to restore the scroll position. Nothing is saved before the layout
   * manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Asks the playlist manager service to read the saved JSON playlist, accepting data no older
   * than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.bellarix.lagurara.Audio611948.PlaylistManager.action.LOAD", null, this, Audio611948_PlaylistManager.class);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", "Audio611948_playlist.json");
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * The playlist is passed to the manager through its static current-playlist slot before the save
   * intent is sent, so the service finds it there when it handles the intent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.bellarix.lagurara.Audio611948.PlaylistManager.action.SAVE", null, this, Audio611948_PlaylistManager.class);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", "Audio611948_playlist.json");
    Audio611948_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Builds a fresh, empty playlist with the same key and saved modes, and places it in the
   * manager's slot. The manager then fills it from the four resource arrays and saves it. The
   * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.bellarix.lagurara.Audio611948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio611948_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio611948/playlist_1054220_910703_611948";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.owner = getClass().getName();
    Playlist newPlaylist = builder.build();
    
    Audio611948_PlaylistManager.setCurrentPlaylist(newPlaylist);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611948_track_files);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611948_track_titles);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611948_track_descriptions);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611948_track_types);
    
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", "Audio611948_playlist.json");
    intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    showRefreshProgress();
  }
  
  /**
   * True only when the service holds a list sameAs this screen's playlist. Most control updates
   * and incoming service broadcasts are ignored while this is false.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()));
  }
  
  /**
   * Syncs the controls with the service. When it is playing this playlist, it sets the seek range,
   * title, position and total time, and starts the progress loop if playing. Otherwise it disables
   * and zeroes the controls and shows the no_track placeholder. The seek bar is looked up on every
   * call because onStop clears it.
   */
  private void refreshPlayerUi()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is replaced only when no view is cached, no text was set, or the placeholder
          // is showing, so now-playing or error text from a broadcast survives a redraw.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          String formattedTime = null;
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            formattedTime = TimeFormatter.format(seekPosition);
          }
          else
          {
            seekBar.setProgress(0);
            formattedTime = "0:00";
          }
          setCurrentTime(formattedTime);
          formattedTime = null;
          duration = audioService.getDuration();
          if (duration != -1) {
            formattedTime = TimeFormatter.format(duration);
          } else {
            formattedTime = "0:00";
          }
          setTotalTime(formattedTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only touches made by the user seek, and only while the service plays this list. The
        // elapsed-time text follows the finger either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            if ((fromTouch) && (audioService != null))
            {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              String formattedTime = TimeFormatter.format(progress);
              setCurrentTime(formattedTime);
            }
          }
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        showPlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // No matching playback: reset everything, stop blinking and redraw rows so none stays
        // marked as playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        showPlayPauseButtons(false);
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
  }
  
  /**
   * Does nothing until the time view has been looked up. Afterwards it leaves the view visible,
   * even if the blink had it hidden.
   */
  void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Applies the mode to both the screen's list and the service's list. The service list is
   * shuffled only when its order differs from the freshly shuffled local one; when both are the
   * same object, hasSameOrder holds and it is not shuffled twice. The choice is saved as
   * PLAYLIST_MODE and an optional toast confirms it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and only tints it active. Every other mode resets the
   * drawable and tints it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (shuffleMode)
      {
      case SHUFFLE: 
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws on an unknown name instead of
   * returning null, so the null fallbacks below apply only when the preferences object itself is
   * null.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Pushes the mode to the service and the playlist, updates the indicator, saves REPEAT_MODE and
   * shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      showToast(toastMsg);
    }
  }
  
  /**
   * ONE_TRACK and ALL_TRACKS are tinted active with their own drawables; OFF and anything else are
   * tinted inactive. In the ALL_TRACKS case, the second setColorFilter call replaces the first, so
   * activeColor is what shows.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeatMode)
      {
      case ONE_TRACK: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Same pattern as loadShuffleMode, with REPEAT_MODE defaulting to OFF.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * A named preferences file reached by name rather than through getPreferences. It holds the
   * shuffle and repeat modes, while the scroll and playback fields go to this activity's own
   * preferences.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.bellarix.lagurara.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * A swatchColor of -1 means the active color comes from the toolbar theme's swatch, kept only
   * when the theme attribute resolves. Any other value is used directly. The inactive color starts
   * equal to the active one and is derived from it when the theme resolves. Play, pause, prev,
   * next and the time and title texts then get the active color, while the shuffle and repeat
   * indicators get the inactive one.
   */
  private void applyToolbarTheme(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int themeIdentifier = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeIdentifier != 0)
      {
        int colorAttr = ThemeUtils.getSwatchColor(ThemeUtils.loadThemeStyle(this, themeIdentifier));
        activeColor = colorAttr;
      }
    }
    else
    {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int themeIdentifier = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeIdentifier != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadThemeStyle(this, themeIdentifier), activeColor);
    }
    ImageView playIcon = findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    playIcon = findViewById(R.id.pause);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView timeCurrent = findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(activeColor);
    }
    playIcon = findViewById(R.id.prev);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    playIcon = findViewById(R.id.next);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    playIcon = findViewById(R.id.indicator_shuffle);
    if (playIcon != null) {
      playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    playIcon = findViewById(R.id.indicator_repeat);
    if (playIcon != null) {
      playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(activeColor);
    }
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls to
   * the saved row. A pending autoplay starts only when the service is preparing, or is paused on a
   * different list, so it does not override playback the user already controls. The autoplay flags
   * are cleared either way.
   */
  void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio611948));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay)
      {
        boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }
  
  // Hands the newly loaded playlist to the audio service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null)
      {
        Playlist.prepare();
        // When the service list no longer matches the screen's list, it must still be sameAs the
        // new list, or nothing is handed over. The service's current item is then found in the new
        // list, first as an item and then by URI, so the same track stays current. A missing item
        // leaves index -1, which fails isValidIndex and changes nothing.
        if (!audioServicePlaylist.matches(playlist))
        {
          if (!audioServicePlaylist.sameAs(newPlaylist)) {
            return;
          }
          int index = audioServicePlaylist.currentIndex();
          if ((index == -1) || (!AudioItem.isSameItem(audioServicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, so a paused track still reads as
        // paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }
  
  /**
   * Clears both the spinner and the deferred flag, so onCreateOptionsMenu will not restart it.
   */
  void hideRefreshProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    refreshSpinning = false;
  }
  
  /**
   * If the refresh item exists, the spinner starts at once; otherwise refreshSpinning defers it
   * until onCreateOptionsMenu finds the item.
   */
  private void showRefreshProgress()
  {
    boolean showRefreshSpinner = true;
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      showRefreshSpinner = false;
    }
    refreshSpinning = showRefreshSpinner;
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio611948_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  /**
   * The class names of possible parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.check(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Binds the audio service unless a bind is already in progress, then starts and binds the cache
   * service and registers the broadcast receivers. broadcastManager was set in onCreate, which
   * runs first. The player controls are redrawn at the end with whatever state is known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding stops a second bind when the first has not yet connected.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.example.lagurara.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after onStop unbinds it.
    Intent cacheIntent = new Intent("com.example.lagurara.AudioCache.action.START", null, this, AudioCacheService.class);
    startService(cacheIntent);
    bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is created and registered only when its field is null. onStop nulls the
    // fields, so each start registers exactly once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.lagurara.broadcast.STATE_CHANGED");
      
      filter.addAction("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      
      filter.addAction("com.example.lagurara.broadcast.POSITION_CHANGED");
      
      filter.addAction("com.example.lagurara.broadcast.TRACK_CHANGED");
      
      filter.addAction("com.example.lagurara.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.lagurara.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.example.lagurara.SetRingtoneService.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      filter.addAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      filter.addAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Each LOADED broadcast from the cache service triggers a new CacheSyncTask through
    // AudioCacheServiceReceiver.
    IntentFilter cacheFilter = new IntentFilter("com.example.lagurara.AudioCache.broadcast.LOADED");
    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
    refreshPlayerUi();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Saves the track info dialog state, the fetch in progress, menu spinner flags and the title
    // text. onCreate reads the same keys back.
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog view, because the stored field is updated
    // only here.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position on every pause, so a recreated screen can scroll back to the same
    // row.
    savePlaybackState();
    configChanging = false;
  }
  
  /**
   * Saves the expandable playlist unless a save is already running, stops the cache sync, unbinds
   * both services, unregisters all receivers, and drops cached views so the next start looks them
   * up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // isSaving prevents a second save request while the manager is still writing the file.
    if ((playlistExpandable) && (!Audio611948_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    // cancel(true) asks the running sync task to stop. Its loops check isCancelled, and
    // onPostExecute skips the redraw.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds only when a bind was requested, which covers both a connected service and one still
    // connecting.
    if (serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
    // The next bind's onServiceConnected starts the blink again if playback is still paused.
    stopBlinking();
    // These views are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    
    hideRefreshProgress();
  }
  
  /**
   * For expandable lists, the manager's last status decides the next step on return: EXPANDED runs
   * a fresh expansion, SAVED reloads the file if it is at most a day old, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.resume();
      
      PlaylistStatus newStatus = Audio611948_PlaylistManager.readStatus(this);
      if (newStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (newStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancels any track info lookup and drops the references before the activity goes away.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Pins the share action to the toolbar or removes it, and keeps the refresh item only when
   * needRefresh is set. A spinner requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Checks the shuffle and repeat sub-items to match the saved preferences each time the menu
   * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    MenuItem item;
    if (shuffleMenu != null)
    {
      SubMenu subShuffleMenu = shuffleMenu.getSubMenu();
      if (subShuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subShuffleMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu subRepeatMenu = repeatMenu.getSubMenu();
      if (subRepeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        case OFF: 
        default: 
          checkedId = R.id.repeat_mode_off;
        }
        item = subRepeatMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handles toolbar items. Refresh saves the scroll position and re-expands the playlist. The
   * repeat items apply only when a playlist exists. Share builds text from the service's title, or
   * from the playlist's current item when the service has no track, and falls back to the app name
   * when nothing is found.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId())
    {
    case R.id.stop: 
      result = true;
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();getActivityTitleForAnalytics();
      
      break;
    case R.id.goto_current_track: 
      result = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        result = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        result = super.onOptionsItemSelected(item);
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        result = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        result = super.onOptionsItemSelected(item);
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        result = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        result = super.onOptionsItemSelected(item);
      }
      break;
    case R.id.share: 
      result = true;
      String nowPlaying = "";
      if ((audioService == null) || (!audioService.hasTrack()))
      {
        if ((playlist != null) && (playlist.currentIndex() != -1)) {
          nowPlaying = buildNowPlayingText(playlist.getItem());
        }
      }
      else
      {
        String trackTitle = audioService.getTrackTitle();
        // The placeholder title is not shared, so an idle player falls through to the item or
        // app-name text.
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isStream()))
        {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + currentItem.uri;
        }
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = super.onOptionsItemSelected(item);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = super.onOptionsItemSelected(item);
      break;
    default: 
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int headerColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(headerColor);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.load(this, findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Handles player buttons. Play gives the service this playlist and its current index, or 0 with
   * no playlist. Prev and next go to the service only while it plays this list; otherwise they
   * move the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      switch (view.getId())
      {
      case R.id.play: 
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          // The index travels in the intent because the service's own trackIndex was just reset to
          // 0.
          int index = playlist != null ? playlist.currentIndex() : 0;
          intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", index);
          intent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
          
          startService(intent);
          
          getAnalyticsEventName();getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause: 
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        break;
      case R.id.stop: 
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        break;
      case R.id.prev: 
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next: 
        if (isPlayingPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle: 
        // The shuffle button toggles between the two modes, starting from the saved one.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat: 
        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF. For
        // example, a saved ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
        }
        break;
      }
    }
  }
  
  /**
   * Builds a long-press menu for a valid row. Each entry's group id is the action and its item id
   * is the row index, which is how onContextItemSelected recovers both.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(ACTION_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only when isPhoneAvailable returns true, the same condition
      // setItemAsSound enforces.
      if ((allowRingtone) && (isPhoneAvailable())) {
        menu.add(SET_RINGTONE_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotification) {
        menu.add(SET_NOTIFICATION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarm) {
        menu.add(SET_ALARM_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(Audio611948.ACTION_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id is the row index and the group id is the action. An index of -1 goes straight to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index != -1)
    {
      Intent intent = null;
      boolean result = true;
      switch (item.getGroupId())
      {
      case SET_RINGTONE_REQUEST_CODE: 
        if (allowRingtone) {
          // The permission order is write-settings first and then storage. Without write-settings
          // access, the system screen runs first, and onActivityResult continues with the storage
          // step.
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_RINGTONE_REQUEST_CODE, 
              index);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, 
              index);
          }
        }
        break;
      case SET_NOTIFICATION_REQUEST_CODE: 
        if (allowNotification) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_NOTIFICATION_REQUEST_CODE, 
              index);
          } else {
            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, 
              index);
          }
        }
        break;
      case SET_ALARM_REQUEST_CODE: 
        if (allowAlarm) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(SET_ALARM_REQUEST_CODE, 
              index);
          } else {
            requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, 
              index);
          }
        }
        break;
      case Audio611948.ACTION_SHARE: 
        if (allowShare)
        {
          if (playlist != null)
          {
            // getItem may return null for the index; that case gets an error toast and no share
            // intent.
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null)
            {
              String nowPlaying = buildNowPlayingText(playlistItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case ACTION_TRACK_INFO: 
        if (playlist != null)
        {
          AudioItem playlistItem = playlist.getItem(index);
          if (playlistItem != null)
          {
            // Remembering the item before showing the progress dialog lets onPrepareDialog start
            // the lookup for it.
            gettingTrackInfoItem = playlistItem;
            showDialog(INDETERMINATE_DIALOG_ID);
          }
        }
        break;
      case ACTION_PAUSE: 
        if ((audioService != null) && (playlist != null)) {
          // Pause and stop act only when the service plays this list and the row reports
          // isAvailable.
          if ((playlist.sameAs(audioService.getPlaylist())) && (playlist.isAvailable(index)))
          {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            
            startService(intent);
          }
        }
        break;
      case ACTION_STOP: 
        if ((audioService != null) && (playlist != null)) {
          if ((playlist.sameAs(audioService.getPlaylist())) && (playlist.isAvailable(index)))
          {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            
            startService(intent);
          }
        }
        break;
      case ACTION_RESET: 
        if ((audioService != null) && (playlist != null)) {
          // Reset runs when the service plays this row, or when the cache service is bound. It
          // rewinds playback in the first case, clears the cached progress for the row's URI in
          // the second, and then redraws the rows.
          if (((playlist.sameAs(audioService.getPlaylist())) && (playlist.isAvailable(index))) || (cacheService != null))
          {
            if ((playlist.sameAs(audioService.getPlaylist())) && (playlist.isAvailable(index)))
            {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
            }
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUriAt(index), 0);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case ACTION_PLAY_WITHOUT_SAVING: 
      case ACTION_PLAY_AND_SAVE: 
        playTrack(index);
        getAnalyticsEventName();getActivityTitleForAnalytics();
        
        break;
      case ACTION_DELETE: 
        if (playlist != null)
        {
          AudioItem playlistItem = playlist.getItem(index);
          if (playlistItem != null) {
            // A bound cache service is called directly; otherwise the same request goes to it as
            // an intent.
            if (cacheService != null) {
              cacheService.deleteCacheFile(playlistItem.uri);
            } else {
              intent = new Intent("com.example.lagurara.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("com.example.lagurara.extra.FROM_URI", playlistItem.uri);
              
              startService(intent);
            }
          }
        }
        break;
      case ACTION_DOWNLOAD: 
        if (playlist != null)
        {
          AudioItem playlistItem = playlist.getItem(index);
          // Downloads apply only to remote, non-live items. Local and live sources have no file to
          // fetch.
          if ((playlistItem != null) && (playlistItem.isRemote()) && 
            (!playlistItem.source.isLive())) {
            if (cacheService != null) {
              cacheService.enqueueDownload(playlistItem.uri);
            } else {
              intent = new Intent("com.example.lagurara.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("com.example.lagurara.extra.FROM_URI", playlistItem.uri);
              
              intent.putExtra("com.example.lagurara.extra.AUTOPLAY", false);
              
              startService(intent);
            }
          }
        }
        break;
      case ACTION_CANCEL_DOWNLOAD: 
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem playlistItem = playlist.getItem(index);
          if (playlistItem != null) {
            cacheService.cancelDownload(playlistItem.uri);
          }
        }
        break;
      // Builds a PLAY intent for this row, with a PendingIntent that reloads the saved playlist,
      // wraps it all in a second PendingIntent and hands that to the cache service along with the
      // download. Each PendingIntent gets a fresh IdGenerator request code so
      // PendingIntent.getService does not return an earlier matching one.
      case ACTION_DOWNLOAD_AND_PLAY: 
        if (playlist != null)
        {
          AudioItem playlistItem = playlist.getItem(index);
          if ((playlistItem != null) && (playlistItem.isRemote()) && 
            (!playlistItem.source.isLive()))
          {
            int requestCode = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = playlistItem.title;
            
            intent = new Intent("com.example.lagurara.audio.action.PLAY", null, this, AudioService.class);
            
            intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", index);
            intent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              intent.putExtra("com.example.lagurara.extra.PLAYLIST_ID", playlist.owner);
            }
            intent.putExtra("com.example.lagurara.extra.PLAYLIST_MANAGER_PREFIX", Audio611948_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              intent.putExtra("com.example.lagurara.extra.TITLE", title);
            }
            Intent loadPlaylistIntent = Audio611948_PlaylistManager.createLoadIntent(this, "Audio611948_playlist.json");
            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
            
            intent.putExtra("com.example.lagurara.extra.PLAYLIST_LOAD_INTENT", loadIntent);
            
            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (playIntent != null)
            {
              if (cacheService != null) {
                cacheService.download(playlistItem.uri, false, true, playIntent);
              } else {
                intent = new Intent("com.example.lagurara.AudioCache.action.DOWNLOAD", null, 
                  getApplicationContext(), AudioCacheService.class);
                
                intent.putExtra("com.example.lagurara.extra.FROM_URI", playlistItem.uri);
                
                intent.putExtra("com.example.lagurara.extra.AUTOPLAY", true);
                
                intent.putExtra("com.example.lagurara.extra.AUTOPLAY_INTENT", playIntent);
                
                startService(intent);
              }
              getAnalyticsEventName();getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      default: 
        result = super.onContextItemSelected(item);
      }
      return result;
    }
    return super.onContextItemSelected(item);
  }
  
  @Override
  protected void setContentView()
  {
    // The layout used by this screen.
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Sets up the broadcast manager before onStart needs it, inflates the control bar, wires the
   * buttons and the list, and restores saved state. It then either requests the playlist from the
   * manager, for expandable lists, or builds it from resource arrays right away. A manager already
   * loading or expanding is left to finish and report through the receiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio611948_activity_title);
    
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      // A stub that cannot inflate is hidden instead.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton buttonPrev = findViewById(R.id.prev);
    if (buttonPrev != null) {
      buttonPrev.setOnClickListener(this);
    }
    ImageButton buttonNext = findViewById(R.id.next);
    if (buttonNext != null) {
      buttonNext.setOnClickListener(this);
    }
    ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = AppInfo.getThemeIndex(this);
    }
    // Marks a restore during track info display or fetch. Such a restore loads the playlist with a
    // max age of 0 instead of a day.
    boolean restoringInstanceState = false;
    if (savedInstanceState != null)
    {
      restoringInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      showingTrackInfo = restoringInstanceState;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoringInstanceState = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // A track index from the launching intent, consumed later by the service connection or
      // refreshPlaylistAdapter.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    if (!Audio611948_PlaylistManager.isLoading(this))
    {
      // Expandable lists are loaded through the manager service, and the refresh item is offered
      // for them.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio611948_track_types, R.array.Audio611948_track_files);
      if (playlistExpandable)
      {
        needRefresh = true;
        long maxAgeMillis = (!showingTrackInfo) && (!restoringInstanceState) ? DateUtils.DAY_IN_MILLIS : 0L;
        
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio611948/playlist_1054220_910703_611948";
        builder = builder.withResources(this, R.array.Audio611948_track_files, R.array.Audio611948_track_titles, R.array.Audio611948_track_descriptions, R.array.Audio611948_track_types);
        
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // A fresh launch while the manager is busy still needs the expandable flag; after a restore,
      // it came from the saved bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio611948_track_types, R.array.Audio611948_track_files);
        
        needRefresh = playlistExpandable;
      }
      if (Audio611948_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.load(this, adLayout);
    
    // The display rotation at creation is stored in lastRotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Starts with theme-derived colors; onToolbarSwatchReady applies the real swatch later.
    applyToolbarTheme(-1);
  }
  
  /**
   * Brings the cache service's records in line with the playlist on a background thread. It checks
   * cached files on disk and marks the service's current item as playing, streaming or paused. It
   * returns whether anything changed, and onPostExecute redraws the list only in that case. It
   * reads the activity's fields directly through the activity reference.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    Audio611948 activity;
    
    CacheSyncTask() {}
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean changed = false;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        // When caching is disabled, fileExists stays false. Pinned items lose their flag and
        // downloaded items fall back to NONE.
        boolean enabled = CachePolicy.isEnabled();
        boolean removeCompleted = CachePolicy.isCleanupEnabled();
        if (activity.audioService != null)
        {
          boolean sameList = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // Only when the service plays this list can any item be current; otherwise none()
          // matches nothing.
          AudioItem playListCurrentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.none();
          
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              boolean isCurrent = item.isSameItem(playListCurrentItem);
              if (activity.cacheService.isTracked(key))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                // A pinned item whose file is gone loses its pin flag.
                if (cacheItem.pinned)
                {
                  boolean fileExists = false;
                  if ((enabled) && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                    fileExists = new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                  }
                  if (!fileExists)
                  {
                    changed = true;
                    activity.cacheService.setItemFlag(key, false);
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  boolean fileExists = false;
                  if ((enabled) && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                    fileExists = new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                  }
                  // Downloaded items count as changed even when their file exists; the flag is
                  // then set true.
                  changed = true;
                  if (!fileExists)
                  {
                    changed = true;
                    activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  else
                  {
                    activity.cacheService.setItemFlag(key, true);
                  }
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // With cleanup on, items still QUEUED are queued again, but only remote, non-live
                // ones.
                if ((removeCompleted) && (status == CacheItem.CacheStatus.QUEUED))
                {
                  if (item.isRemote()) {
                    if (!item.source.isLive()) {
                      activity.cacheService.enqueueDownload(item.uri);
                    }
                  }
                }
                else
                {
                  // An item marked PLAYING or STREAMING that is not the service's current track is
                  // set to STOPPED. For example, after the service moves from row 2 to row 3, row
                  // 2 still reads PLAYING and becomes STOPPED, while row 3 is updated just below.
                  boolean isNotPlayingOrStreaming = (status != CacheItem.CacheStatus.PLAYING) && (status != CacheItem.CacheStatus.STREAMING);
                  if ((!isNotPlayingOrStreaming) && ((!sameList) || (!isCurrent)))
                  {
                    changed = true;
                    activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                  }
                }
              }
              // The current item's status follows the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused.
              if ((sameList) && (isCurrent))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    changed = true;
                    activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                  }
                  else
                  {
                    changed = true;
                    activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  changed = true;
                  activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the file checks run; no playing status is touched.
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem songItem = activity.playlist.getItem(i);
            if (songItem != null)
            {
              String key = songItem.uri;
              if (activity.cacheService.isTracked(key))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.pinned)
                {
                  boolean fileExists = false;
                  if ((enabled) && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                    fileExists = new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                  }
                  if (!fileExists)
                  {
                    changed = true;
                    activity.cacheService.setItemFlag(key, false);
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                {
                  boolean fileExists = false;
                  if ((enabled) && (activity.cacheService != null) && (cacheItem.filename != null) && (cacheItem.filename.length() > 0)) {
                    fileExists = new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                  }
                  changed = true;
                  if (!fileExists)
                  {
                    changed = true;
                    activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                  }
                  else
                  {
                    activity.cacheService.setItemFlag(key, true);
                  }
                }
              }
            }
          }
        }
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws only for a task that was not cancelled and that changed something, and only while
     * the list view exists.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if ((!isCancelled()) && (changed) && 
        (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  private Audio611948.CacheSyncTask cacheTask;
  
  /**
   * Registered in onStart for SetRingtoneService's result and error broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.example.lagurara.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.lagurara.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
   * playlist with the saved modes and sync it to the service. NOT_LOADED starts an expansion. An
   * ERROR carrying ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Evaluated before playlist is replaced, so it checks whether the service had no list or
        // held the screen's previous one. In either case the service is given the new list
        // afterwards.
        boolean audioServicePlaylistEmpty = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio611948_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          // Saved preferences override the modes stored with the loaded playlist.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          
          // Saves the list again with the modes just applied.
          savePlaylist();
          if (audioServicePlaylistEmpty)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          Audio611948.this.refreshPlayerUi();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && 
            (blinker != null)) {
            blinker.start();
          }
        }
      }
      else if ("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean audioServicePlaylistEmpty = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio611948_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (audioServicePlaylistEmpty)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // The spinner stops whether or not a playlist arrived.
        hideRefreshProgress();
      }
      else if ((!"com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
        ("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusMessage = intent.getStringExtra("com.bellarix.lagurara.PlaylistManager.extra.STATUS");
        if (statusMessage != null)
        {
          // valueOf throws for a status name outside PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch (status)
          {
          case ERROR_EXPANDING: 
            hideRefreshProgress();
            break;
          case ERROR_LOADING: 
          case ERROR_SAVING: 
            break;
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
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Each LOADED broadcast starts a new sync task, and cacheTask is repointed to it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio611948.this;
      cacheTask.execute();
    }
  }
  
  /**
   * Applies the audio service's broadcasts to the controls. Every broadcast is ignored unless the
   * service plays this screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.example.lagurara.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.example.lagurara.extra.STATE");
        intent.getIntExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
        
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        // Playing redraws the controls and starts the progress loop. Preparing shows the new title
        // and zeroes the position. Paused starts the blink. Stopped zeroes the controls. Each
        // state change ends by redrawing the list rows.
        case Playing: 
          refreshPlayerUi();
          showPlayPauseButtons(true);
          
          stopBlinking();
          break;
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          showPlayPauseButtons(true);
          
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Paused: 
          showPlayPauseButtons(false);
          if (blinker != null) {
            blinker.start();
          }
          break;
        case Stopped: 
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          showPlayPauseButtons(false);
          
          stopBlinking();
          // On stop, a real title is cleared to blank; the placeholder is left as it is.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        String nowPlayingText;
        if ("com.example.lagurara.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // The position comes from the broadcast and defaults to 0 when missing.
            int seekPosition = intent.getIntExtra("com.example.lagurara.extra.SEEK_POSITION", 0);
            
            seekBar.setProgress(seekPosition);
            String formattedTime = TimeFormatter.format(seekPosition);
            setCurrentTime(formattedTime);
          }
        }
        else if ("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          nowPlayingText = intent.getStringExtra("com.example.lagurara.extra.NOW_PLAYING_TEXT");
          
          String nowPlaying = "";
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
          {
            nowPlaying = nowPlayingText;
            // Now-playing text arriving after a stop is blanked unless the placeholder is showing;
            // empty text shows the placeholder.
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && 
              (!statusText.equals(getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
          else
          {
            nowPlaying = getString(R.string.no_track);
          }
          setTrackTitle(nowPlaying);
        }
        else if ((!"com.example.lagurara.broadcast.TRACK_CHANGED".equals(action)) && 
          ("com.example.lagurara.broadcast.ERROR".equals(action)))
        {
          // A non-null error message replaces the title text.
          nowPlayingText = intent.getStringExtra("com.example.lagurara.extra.ERROR_MESSAGE");
          if (nowPlayingText != null) {
            setTrackTitle(nowPlayingText);
          }
        }
      }
    }
  }
  
  /**
   * On return from the write-settings screen, the storage step resumes if access is now granted
   * and a request is pending; otherwise the request is dropped. The superclass still sees every
   * result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings())
      {
        if ((pendingType != -1) && (pendingItemIndex != -1)) {
          requestStoragePermissionThenSet(pendingType, pendingItemIndex);
        }
      }
      else
      {
        pendingType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * The request code is the SET_ type stored as pendingType, and the row comes from
   * pendingItemIndex. A denial or an empty result does nothing, and the pending fields are cleared
   * in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case SET_RINGTONE_REQUEST_CODE: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case SET_NOTIFICATION_REQUEST_CODE: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case SET_ALARM_REQUEST_CODE: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingItemIndex = -1;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Negative indexes are ignored; any other row starts playing.
   */
  @Override
  public void onTrackSelected(int selectedIndex)
  {
    if (selectedIndex < 0) {
      return;
    }
    playTrack(selectedIndex);
    getAnalyticsEventName();getActivityTitleForAnalytics();
  }
  
  /**
   * Activity dialog management calls this once per id and reuses the dialog afterwards, so
   * contents are filled in onPrepareDialog. Closing the info dialog with OK or back clears
   * showingTrackInfo, so it is not restored after rotation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case TRACK_INFO_DIALOG_ID: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
      builder.setView(this.trackInfoView);
      
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      });
      dialog = builder.create();
      break;
    case INDETERMINATE_DIALOG_ID: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
          // showDialog builds a new one.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(Audio611948.INDETERMINATE_DIALOG_ID);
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
   * Fills the info dialog from the trackInfo fields; each empty optional field hides its heading,
   * line and text. When the progress dialog is prepared, including after a restore, a lookup
   * starts for gettingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case TRACK_INFO_DIALOG_ID: 
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        View heading = null;
        View separator = null;
        TextView textView = null;
        
        textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title shows the track_has_no_title string instead.
          textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        heading = trackInfoView.findViewById(R.id.artist_heading);
        separator = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        
        final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the restored text has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
      break;
    case INDETERMINATE_DIALOG_ID: 
      AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        boolean liveStream = item.source.isLive();
        if (liveStream)
        {
          // Live streams get an HTML stats lookup unless their URI equals lastBadHtml; in that
          // case the dialog opens with empty stats.
          if (isNewHtml(item.uri))
          {
            HtmlTrackInfoTask.PickerListener listener = new Audio611948_TrackInfoPickerListener(this, item);
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
            trackInfoTask = htmlTask;
            htmlTask.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, ShoutcastStats.empty());
          }
        }
        else
        {
          final TrackInfoCallback listener = new Audio611948_TrackInfoReadyCallback(this, item);
          // Assets open through the asset manager, with the playlist folder as prefix. Folder
          // "tracks" and URI "a.mp3" give "tracks/a.mp3", and an empty or null folder uses the URI
          // alone.
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            
            trackInfoTask = assetTask;
            try
            {
              // A dialog restored while the list still loads has no playlist, and so no folder.
              String folderName = (playlist != null) ? playlist.folder : null;
              String assetName = item.uri;
              assetName = (folderName == null) || (folderName.isEmpty()) ? assetName : folderName + "/" + assetName;
              
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              assetTask.execute(afd);
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the dialog still opens through a posted runnable,
              // and the fetch state is cleared.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio611948_ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            // Anything else is looked up by its URI through FileInfoTask.
            FileInfoTask fileTask = new FileInfoTask(listener);
            
            trackInfoTask = fileTask;
            fileTask.execute(item.uri);
          }
        }
      }
      else if (handler != null)
      {
        // With no item to look up, the progress dialog is removed and a toast is shown.
        handler.post(new Audio611948_TrackInfoFailedRunnable(this));
      }
      break;
    }
  }
  
  /**
   * Clears the fetch state, then on the handler removes the progress dialog, fills the info fields
   * and shows the info dialog. With stats, a stream name is appended to the title after two line
   * separators, and the online state, listener counts and bitrate form the shoutcast text, one per
   * line. Without stats, that text is empty.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(Audio611948.INDETERMINATE_DIALOG_ID);
          
          String trackDescription = "";
          if ((stats != null) && (stats != ShoutcastStats.empty()))
          {
            String statLineDelimiter = System.getProperty("line.separator");
            
            trackInfoTitle = (stats.getName().length() > 0 ? item.title + statLineDelimiter + statLineDelimiter + stats.getName() : item.title);
            
            // Any non-zero online value shows the online string.
            String onlineString = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            
            String currentListenersString = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            
            String peakListenersString = getString(R.string.metadata_peak_listeners, stats.peakListeners);
            
            String maxListenersString = getString(R.string.metadata_max_listeners, stats.maxListeners);
            
            String bitrateString = getString(R.string.metadata_bitrate, stats.bitrate);
            
            trackDescription = onlineString + statLineDelimiter + currentListenersString + statLineDelimiter + peakListenersString + statLineDelimiter + maxListenersString + statLineDelimiter + bitrateString;
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = trackDescription;
          
          // Artist, album and year are cleared, so those sections hide when the dialog is
          // prepared.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(Audio611948.TRACK_INFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Null gives false; otherwise true unless the URI equals lastBadHtml.
   */
  private boolean isNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
}
