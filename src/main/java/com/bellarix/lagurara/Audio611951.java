package com.bellarix.lagurara;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as its own click listener for the transport and mode buttons and as the AudioListAdapter
 * item-click and context-menu listener, so row taps arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu; the chosen menu entry comes back through onContextItemSelected.
 */
public class Audio611951 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set once in onCreate and then used without null checks by playTrack, refreshPlayerState,
     * onClick and the receivers, so none of those may run before onCreate has assigned it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel clear it. It is
     * saved across recreation, and when it is set onCreate passes a maximum age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the theme index has not been resolved yet; onCreate fills it in once.
     */
    int themeIndex = -1;
    /**
     * Ringtone type code 1, 2 or 3 (ringtone, notification, alarm) of a permission flow in
     * progress, or -1 when none is pending. It also serves as the requestPermissions request code,
     * so onRequestPermissionsResult can tell which sound to set.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index waiting for a permission grant; every path that clears permissionRequestCode
     * resets this to -1 as well, and onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * The activity's list, null until built in onCreate or delivered by the playlist manager.
     * onServiceConnected may replace it with the service's own instance, and the manager
     * broadcasts replace it with a freshly loaded or expanded one.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of one still on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced by applyThemeColors in onCreate and again when the
     * toolbar swatch arrives; play, pause, skip and time views take activeColor, and the shuffle
     * and repeat indicators take the color for their mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * True from onServiceConnected until disconnect or onStop; playTrack binds again only when
     * this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not issue a second bind while one is outstanding;
     * onStop unbinds whenever this is set and clears it.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the per-track context-menu entries in onCreateTrackContextMenu and are
     * checked again when the choice arrives in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu, separate from the per-track share
     * entry gated by shareMenuEnabled.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work through it so it runs on that thread after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by onServiceConnected or by refreshPlaylistAdapter, whichever first sees both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 when no explicit index was given; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    /**
     * Whether the track resources need expanding by the playlist manager rather than a direct
     * build; decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, or null before the menu exists or when the menu drops it;
     * showRefreshProgress falls back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The most recent cache sync run. One starts on each cache service connection and on each
     * LOADED broadcast, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog, filled by showTrackInfo and kept in the instance state so a
     * recreated dialog shows the same values; onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded behind progress dialog 3; it is saved as the parcelable
     * "GettingTrackInfo" so a recreated activity resumes the load, and it is cleared when the
     * result is shown or the load is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader currently running for dialog 3, kept so cancelling the progress dialog and
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl to decide whether a live item's info is fetched again; saved
     * under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Callback for the AudioService binding made in onStart or playTrack. On connect it reconciles
     * the two playlists so both sides can share one list, then runs any autoplay that was waiting
     * for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is dereferenced with get(), and every use of audioService below checks it
            // for null first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before reconciliation, so isCurrentPlaylistPlaying here compares the service's
            // existing list with the activity's.
            refreshPlayerState();

            // onStop stops the blink, so reconnecting while the service holds this list paused
            // starts it again.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is sameAs ours replaces the activity's, so the
                // adapter and the service share one object and the selection the service keeps
                // shows in the list. A non-empty list from another owner is left alone on both
                // sides.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a list in this class is followed by trackIndex 0 and
                        // setAutoPlay(false); keep the two calls together when adding another.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list receives the activity's list, so later
                    // transport actions act on what the list shows.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index takes priority over autoPlayPending, which plays
                // track 0; both are cleared so autoplay happens once. Example: an extra of 3 plays
                // track 3 and leaves autoPlayTrack at -1. With the playlist still loading neither
                // runs here, and refreshPlaylistAdapter handles them when it arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even with a null playlist, because the shuffle and repeat icons come from the
            // saved preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // checks for audioService != null still pass afterwards.
            serviceBound = false;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Each tick toggles the current-time view, and blinkVisible records which state comes next;
     * startBlink and stopBlink drive it from the pause, play and stop paths.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Callback for the AudioCacheService binding from onStart. On connect it opens the cache files
     * and starts a CacheSyncTask that reconciles cache statuses with the current playlist and the
     * player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Both cache files are opened before the sync run starts, since CacheSyncTask queries
            // the cache service for every playlist item.
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio611951_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio611951.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag and cacheBinding but leaves audioCacheService set; onStop is what
            // drops that reference.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Updates the seek bar and current time once per second while the service plays. Each run
     * reads the position and reposts itself after 1000 ms only when the service still reports
     * playing, so a pause or stop ends the loop and refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // When onStop has cleared seekBar, the run does nothing and does not repost, which
                // ends the loop.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 stands for no known position; the time text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio611951.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", and title "Song" alone gives "Song". A shareable URL is appended after a space. With
     * no title, the URL alone is used. The result is wrapped in the listening_to string, or empty
     * when the item has neither.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Without artist, album or year the title stands alone with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";

                    // Artist comes first, then album and year, each joined by ", ". Example: no
                    // artist, album "B", year "2001" gives "Song (B, 2001)"; only a year gives
                    // "Song (2001)".
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }
                // Only stream items get their URI appended, so titled file tracks share the title
                // text alone.
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // An empty result means nothing describable; both share paths then fall back to the app
        // name inside the same listening_to string.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * First stage of the ringtone flow on systems that gate settings writes: records the type and
     * track, then explains the need in a dialog. OK opens the system screen, and onActivityResult
     * resumes through setRingtoneWithPermission; any other answer or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, int pendingTrackIndex) {
        permissionRequestCode = type;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog passes one listener for both buttons, so the button
                        // is told apart by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this package;
                                // 50 is the request code onActivityResult checks to resume.
                                intent.setData(Uri.parse("package:com.bellarix.lagurara"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Clearing both fields here means a later onActivityResult with code
                            // 50 finds nothing to resume.
                            default:
                                permissionRequestCode = -1;
                                Audio611951.this.pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        Audio611951.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second stage of the ringtone flow: checks storage write permission. When granted it sets the
     * sound at once and clears the pending state; otherwise the request is made, with a rationale
     * dialog first when the system asks for one, and onRequestPermissionsResult completes it.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system indicates one should be shown; its
            // OK makes the same request as the direct branch, using permissionRequestCode, which
            // equals type at this point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio611951.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                // The ringtone type doubles as the request code, which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same numbers used as
            // context-menu groups; any other code sets nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share okListener, so callers switch on the button id; dismissing by back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @SuppressWarnings("All")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used by setRingtoneWithPermission. An empty
        // grantResults, as after an interrupted request, counts as denied and sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, including codes passed to super, so a stale index can never be
        // set later.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the instance
     * state and is reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // Looked up lazily because onStop and playTrack null the cached view.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED starts an expansion. Callers pass 0
     * or DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager runs as a started service with no binding, so its answer arrives only
        // through the broadcasts registered in onStart; if those are not registered, the answer is
        // missed.
        Intent intent = new Intent("com.example.lagurara.Audio611951.PlaylistManager.action.LOAD", null,
                this, Audio611951_PlaylistManager.class);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611951_playlist.json");
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to write the current list to the JSON file, answered by PLAYLIST_SAVED or
     * an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.lagurara.Audio611951.PlaylistManager.action.SAVE", null,
                this, Audio611951_PlaylistManager.class);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611951_playlist.json");
        // The list travels through the static setCurrentPlaylist rather than the intent, which
        // carries only the file name, so it must be set before the service starts.
        Audio611951_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with the same path and the current modes. The manager
     * fills it from the resource arrays and saves it. The path must match the one used in onCreate
     * so that sameAs() recognises the result. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.lagurara.Audio611951.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611951_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio611951/playlist_1054220_910703_611951";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio611951_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four array ids let the manager read files, titles, descriptions and types itself;
        // they are the same arrays onCreate uses for a direct build.
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611951_track_files);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611951_track_titles);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611951_track_descriptions);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611951_track_types);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611951_playlist.json");
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or records the request in startProgressWhenReady when the options
        // menu has not been created yet.
        showRefreshProgress();
    }

    @Override
    public final void onTrackSelected(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action and the item id encodes the track index;
                // onContextItemSelected reads both back, so a new entry needs a group number not
                // used there.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611951_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("All")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play first hands the activity's list to the service, then starts playback at the
            // list's current index, or 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.example.lagurara.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, the service moves; otherwise only the local
            // selection moves and the list redraws, with a toast when there is no list at all.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each change toasting its message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return
            // to the starting mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @SuppressWarnings("All")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        // The item is kept in pendingTrackInfoItem because onPrepareDialog for
                        // dialog 3 reads it to start the loader.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1:
                if (ringtoneMenuEnabled) {
                    // With settings writes already allowed the flow skips to the storage check;
                    // otherwise the write-settings request comes first. Groups 2 and 3 repeat this
                    // with their own type code.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4: {
                // share
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = describeItem(trackItem);
                            // An item that describes to nothing still shares a listening_to text
                            // naming the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 11: {
                // download to cache and play when ready
                if (playlist == null) {
                    return true;
                }

                AudioItem trackItemAutoPlay = playlist.getItem(trackIndex);
                // Only remote tracks that are not live can be cached; anything else is swallowed
                // with true.
                if (trackItemAutoPlay == null || !trackItemAutoPlay.isRemote()
                        || trackItemAutoPlay.source.isLive()) {
                    return true;
                }

                // Each PendingIntent gets its own IdGenerator request code; PendingIntents whose
                // intents match apart from extras are otherwise treated as the same one, so play
                // intents for different tracks would collide.
                int intentId = IdGenerator.next();

                Playlist p = playlist;
                String title = trackItemAutoPlay.title;

                // The play intent carries the track index, the playlist owner, the manager's
                // action prefix, the title when present and a PendingIntent that reloads the saved
                // JSON list, so it can be fired on its own once the download finishes.
                Intent playIntent = new Intent("com.example.lagurara.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.example.lagurara.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                if (p != null) {
                    playIntent.putExtra("com.example.lagurara.extra.PLAYLIST_ID", p.owner);
                }
                playIntent.putExtra("com.example.lagurara.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio611951_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.example.lagurara.extra.TITLE", title);
                }

                Intent loadIntent = Audio611951_PlaylistManager.createLoadIntent(
                        this, "Audio611951_playlist.json");
                playIntent.putExtra("com.example.lagurara.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // If no PendingIntent is obtained, a toast reports it and nothing is downloaded.
                PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service takes the request directly; otherwise the request goes
                // through a DOWNLOAD intent carrying the same autoplay PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.download(trackItemAutoPlay.uri, false, true, autoPlayIntent);
                } else {
                    Intent downloadCache = new Intent("com.example.lagurara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadCache.putExtra("com.example.lagurara.extra.FROM_URI", trackItemAutoPlay.uri);
                    downloadCache.putExtra("com.example.lagurara.extra.AUTOPLAY", true);
                    downloadCache.putExtra("com.example.lagurara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadCache);
                }
                break;
            }
            case 12: {
                // download to cache
                if (playlist != null) {
                    AudioItem trackItemAdd = playlist.getItem(trackIndex);
                    // Queues a download without autoplay, with the same remote and non-live check
                    // and the same bound or intent-based routes as the case above.
                    if (trackItemAdd != null && trackItemAdd.isRemote() && !trackItemAdd.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItemAdd.uri);
                            return true;
                        }
                        Intent downloadCache = new Intent("com.example.lagurara.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadCache.putExtra("com.example.lagurara.extra.FROM_URI", trackItemAdd.uri);
                        downloadCache.putExtra("com.example.lagurara.extra.AUTOPLAY", false);
                        startService(downloadCache);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. Without it the selection is swallowed.
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the track through playTrack and then reach the final return.
            case 14:
            case 15:
                playTrack(trackIndex);
                break;
            case 16:
                // Pause applies only when the service holds this list and the track is available;
                // otherwise the choice is swallowed.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                // Stop uses the same guard as pause.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18: {
                // Rewinds a track. When the service holds this list, playback seeks to 0 and the
                // cached progress is reset; otherwise only the cached progress is reset, which
                // needs the bound cache service. The list redraws only when one of the two
                // happened.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isAvailable(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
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
            }
            case 19: {
                // delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // The bound cache service deletes directly; without it a DELETE intent is
                        // sent to the cache service instead.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(trackItem.uri);
                            return true;
                        }
                        Intent deleteCache = new Intent("com.example.lagurara.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteCache.putExtra("com.example.lagurara.extra.FROM_URI", trackItem.uri);
                        startService(deleteCache);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio611951_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one
            // assigned by the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility on every state change.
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value already present is kept.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored keys mirror those written in onSaveInstanceState; a missing bundle
            // leaves every field at its default.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info load was in progress, which also forces a
            // fresh playlist load below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved status text puts the last title back before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1 or none leaves autoplay off.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, as after recreation during a load, no new request
        // is made; only the flags and the spinner are restored.
        if (!Audio611951_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio611951_track_types, R.array.Audio611951_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog was open, so 0 is passed. Otherwise a saved playlist up to
                // a day old is accepted.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // At this point no service is connected, so refreshPlaylistAdapter only installs
                // the adapter and scroll position; a pending autoplay waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio611951/playlist_1054220_910703_611951";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio611951_track_files,
                        R.array.Audio611951_track_titles,
                        R.array.Audio611951_track_descriptions,
                        R.array.Audio611951_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // With a saved bundle the expandable and refresh flags were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio611951_track_types, R.array.Audio611951_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner when the running manager request is an expansion.
            if (Audio611951_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // applies it again with the real header color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState need
                // it after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the loader, drops the pending item and removes the
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @SuppressWarnings("All")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio611951.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            // Refresh saves the scroll position and state first, then starts an expansion with its
            // spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                eventHandled = true;
                break;
            // Prefers the service's current title, unless it is the no_track placeholder, adding
            // the URI for streams. Without a service track it describes the playlist's current
            // item, and with nothing it falls back to the app name.
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isStream()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += trackItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        description = describeItem(playlist.getItem());
                    }
                }

                String text = description.length() != 0 ? description
                        : getString(R.string.listening_to, AppInfo.getName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                eventHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
        }

        if (!eventHandled) {
            if (super.onOptionsItemSelected(item)) {
                eventHandled = true;
            }
        }

        return eventHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Ends the window opened by onRetainCustomNonConfigurationInstance.
        configurationChanging = false;
    }

    @SuppressWarnings("All")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Skipped while no info is meant to be showing, leaving the views as they were.
                if (!showingTrackInfo) {
                    break;
                }

                View view = trackInfoView;
                if (view == null) {
                    break;
                }

                TextView titleText = view.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Heading, divider and text of each section are hidden together so an empty
                // section leaves no gap; each lookup is null-checked because the layout may lack
                // any of them.
                View header = view.findViewById(R.id.artist_heading);
                View header_divider = view.findViewById(R.id.artist_line);
                TextView header_text = view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.VISIBLE);
                    }
                    if (header_text != null) {
                        header_text.setText(trackInfoArtist);
                        header_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.GONE);
                    }
                    if (header_text != null) {
                        header_text.setVisibility(View.GONE);
                    }
                }

                header = view.findViewById(R.id.album_heading);
                header_divider = view.findViewById(R.id.album_line);
                header_text = view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.VISIBLE);
                    }
                    if (header_text != null) {
                        header_text.setText(trackInfoAlbum);
                        header_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.GONE);
                    }
                    if (header_text != null) {
                        header_text.setVisibility(View.GONE);
                    }
                }

                header = view.findViewById(R.id.year_heading);
                header_divider = view.findViewById(R.id.year_line);
                header_text = view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.VISIBLE);
                    }
                    if (header_text != null) {
                        header_text.setText(trackInfoYear);
                        header_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.GONE);
                    }
                    if (header_text != null) {
                        header_text.setVisibility(View.GONE);
                    }
                }

                header = view.findViewById(R.id.shoutcast_heading);
                header_divider = view.findViewById(R.id.shoutcast_line);
                header_text = view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.VISIBLE);
                    }
                    if (header_text != null) {
                        header_text.setText(trackInfoShoutcast);
                        header_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.GONE);
                    }
                    if (header_text != null) {
                        header_text.setVisibility(View.GONE);
                    }
                }

                header = view.findViewById(R.id.description_heading);
                header_divider = view.findViewById(R.id.description_line);
                header_text = view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.VISIBLE);
                    }
                    if (header_text != null) {
                        header_text.setText(trackInfoDescription);
                        header_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling before layout would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_divider != null) {
                        header_divider.setVisibility(View.GONE);
                    }
                    if (header_text != null) {
                        header_text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Without a pending item, as when the bundle held none, a failure runnable is
                // posted instead of a loader.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audio611951_TrackInfoFailedRunnable(this));
                    }
                    return;
                }

                // Live items fetch their info only when the URI differs from lastFailedUrl.
                if (pendingTrackInfoItem.source.isLive()) {
                    if (isNewFailedUrl(pendingTrackInfoItem.uri)) {
                        final AudioItem item = pendingTrackInfoItem;

                        // Storing the loader in trackInfoTask lets the progress dialog's cancel
                        // and onDestroy stop it.
                        HtmlTrackInfoTask loader = new HtmlTrackInfoTask(new Audio611951_TrackInfoPickerListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        // A URI equal to lastFailedUrl skips the fetch and shows the dialog at
                        // once with ShoutcastStats.empty(), which showTrackInfo treats as no
                        // stats.
                        showTrackInfo(pendingTrackInfoItem, ShoutcastStats.empty());
                    }
                } else {
                    final AudioItem item = pendingTrackInfoItem;

                    // Both the asset and file loaders report to the same callback for the item.
                    TrackInfoCallback listener = new Audio611951_TrackInfoReadyCallback(this, item);

                    // Local items are assets. A playlist folder is prepended, so folder "a" and
                    // url "b.mp3" give "a/b.mp3". An IOException from openFd closes the spinner
                    // and shows the title and description alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String url = item.uri;

                            // A dialog restored while the list still loads has no playlist, and
                            // so no folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            assetLoader.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio611951_ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        // Non-asset items are read through FileInfoTask given the item's URI.
                        FileInfoTask fetcher = new FileInfoTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat_mode_off so a mode outside the three cases still marks an item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio611951_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a load runs, so a recreated activity restarts the load in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog; without an open dialog no scroll key is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags together keep a bind from being issued twice, whether it has connected yet
        // or not.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent startIntent = new Intent("com.example.lagurara.audio.action.START", null,
                        this, AudioService.class);
                startIntent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        Intent cacheIntent = new Intent("com.example.lagurara.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurara.broadcast.STATE_CHANGED");
            filter.addAction("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.lagurara.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.lagurara.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.lagurara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.lagurara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.lagurara.Audio611951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.lagurara.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Shows the no-track state until the service connects and reconciles the playlists.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && (!Audio611951_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, connected or not. Clearing serviceBindRequested
        // lets the next onStart bind again.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound only after a completed connection, and audioCacheService is dropped here rather
        // than in onServiceDisconnected.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The next bind's onServiceConnected starts the blink again if playback is still paused.
        stopBlink();
        // Nulled so the next use looks the views up again; the progress loop stops when it finds
        // seekBar null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout bg = findViewById(R.id.music_controls);
            if (bg != null) {
                bg.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(headerColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position and, with a service connected, runs any pending autoplay.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio611951));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved by savePlaybackState, 0 when never saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsPlaying = playlist.sameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is preparing, or paused on another list.
                // Example: with the service paused on this same list the request is dropped, and
                // playback keeps its paused position.
                if (audioService.isPreparing() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so it never fires twice.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaylistIsPlaying = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending needs no reset.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads the saved mode name, SEQUENTIAL when none is stored, and converts it with valueOf; a
     * stored string naming no constant makes valueOf throw. The playlist and service fallbacks
     * apply only when no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state and current
     * index in this activity's own preferences, which refreshPlaylistAdapter reads back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the new list p to the service after aligning its selection and playback state with
     * what the service is doing. With no service or no list nothing happens; a service list of
     * another owner makes it return without replacing the service's list.
     */
    private void mergePlaylist(Playlist p) {
        if (audioService == null || p == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // A service list that matches the activity's needs no selection change and only takes
            // the playback state below.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.sameAs(p)) {
                    return;
                }

                // keep the track the service is on selected in the new playlist
                int serviceTrackIndex = servicePlaylist.currentIndex();
                // The service's own index is kept when it still points at the item being played;
                // otherwise the item is searched in p, first as an item and then by URI. Example:
                // service at index 4 but its current item sits at 2 in p, so p selects 2.
                if (serviceTrackIndex == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        serviceTrackIndex = p.indexOf(item);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = p.indexOfUri(item.uri);
                        }
                    } else {
                        serviceTrackIndex = -1;
                    }
                }
                // A track not found leaves -1, and p's selection then stays as it was.
                if (p.isValidIndex(serviceTrackIndex)) {
                    p.setCurrentIndex(serviceTrackIndex);
                }
            }
            // Copies the service's state so the list shows playing or paused rows correctly.
            p.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(p);
        audioService.trackIndex = 0;
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist. Passing false
     * always shows Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaying = (playing && isCurrentPlaylistPlaying());

        boolean showPlay;
        if (isCurrentPlaying) {
            showPlay = false;
        } else {
            showPlay = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is shown; the other modes also
     * reset the drawable to the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sequenceMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (sequenceMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this one, so ALL_TRACKS ends tinted with
                    // activeColor, the same as ONE_TRACK.
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.bellarix.lagurara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to their display names for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types above are passed by setRingtone; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * A background of -1 derives the active color from the toolbar theme's swatch; any other value
     * becomes the active color directly. If the theme attribute does not resolve, activeColor
     * keeps its previous value, the initial field value on first use.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                backgroundColor = ThemeUtils.getSwatchColor(ThemeUtils.loadThemeStyle(this, toolbarThemeId));
                activeColor = backgroundColor;
            }
        } else {
            activeColor = backgroundColor;
        }

        // The inactive color equals the active one unless the toolbar theme yields its own.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadThemeStyle(this, toolbarThemeId), activeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // The total-time view is the last one, so a missing view just ends the method.
        txt = findViewById(R.id.time_total);
        if (txt == null) {
            return;
        }

        txt.setTextColor(activeColor);
    }

    /**
     * Redraws the transport area. When the service holds this list, the seek bar tracks the
     * service's duration and position and the progress loop starts while playing; otherwise
     * everything resets to the no-track state and the blink stops.
     */
    private void refreshPlayerState() {
        // Looked up on every call because onStop clears the field; a layout without the bar skips
        // the whole refresh.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                boolean reloadTitle = true;

                // The title is reloaded only when the view was reset or the status is empty or the
                // no_track placeholder, so a title set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    reloadTitle = true;
                } else {
                    reloadTitle = false;
                }
                if (reloadTitle) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                // -1 from the service means no position yet, shown as 0 and 0:00; duration uses
                // the same convention.
                int currentPlaybackPosition = audioService.getPosition();
                if (currentPlaybackPosition != -1) {
                    seekBar.setProgress(currentPlaybackPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPlaybackPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int currentTrackDuration = audioService.getDuration();
                setTotalTimeText(currentTrackDuration != -1
                        ? TimeFormatter.format(currentTrackDuration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Reinstalled on each refresh. A user drag seeks the service only while it holds this
            // list, but the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up first if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then only
     * retextured and shown again.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony. Each
     * failure shows a toast; success hands the item, folder and type to SetRingtoneService, whose
     * reply comes back as a broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The playlist folder goes along because item URIs are relative to it, as in the
                // asset info path.
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.example.lagurara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no separate settings grant, so the answer is true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Counts as telephony when the manager is unavailable; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCacheFileReady(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Called by the info loaders with the stats for a live item, or null or ShoutcastStats.empty()
     * otherwise. It clears the loader state at once, then on the main thread removes the progress
     * dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The handler is created with the activity, so it is null only if construction failed.
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing rather than dismissing makes the next info request build a fresh
                // progress dialog.
                removeDialog(3);

                String shoutcast = "";
                // Stats other than null or the empty() instance add a title suffix and a block of
                // listener and bitrate lines.
                if (result != null && result != ShoutcastStats.empty()) {
                    String ls = System.getProperty("line.separator");

                    // Example: item title "Radio" with stats name "Live Mix" gives "Radio", an
                    // empty line, then "Live Mix"; an empty stats name keeps "Radio" alone.
                    trackInfoTitle = result.getName().length() > 0
                            ? item.title + ls + ls + result.getName() : item.title;

                    shoutcast = getString(
                            result.online != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + ls +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + ls +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + ls +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + ls +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared for every item here, so their sections stay
                // hidden in dialog 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only while
                // it is true.
                showDialog(2);

                isNewFailedUrl(item.uri);
            }
        });
    }

    /**
     * True for a non-null URI that differs from lastFailedUrl; a null URI gives false. Example:
     * lastFailedUrl null and URI "x" gives true, so the fetch runs.
     */
    private boolean isNewFailedUrl(String url) {
        if (url != null && (!url.equals(lastFailedUrl))) {
            return true;
        }

        return false;
    }

    /**
     * True whenever the service holds a list sameAs this one, whether it is playing, paused or
     * stopped; the name does not imply an audible track.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Selects the track in the list, then, when the adapter has that item and the service is
     * connected, hands over the list and starts playback at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection moves even without a service, so the list highlights the track while
            // the service connects.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulled so the title view is looked up again on the next title update.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and the connection callback
            // refreshes the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's, saves it and toasts the message
     * if one is given. The service's list is shuffled only when it is not in the same order as the
     * activity's list, or there is no activity list.
     */
    private void setShuffleMode(Playlist.ShuffleMode sequenceMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = sequenceMode;
            if (sequenceMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = sequenceMode;
            if (sequenceMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(sequenceMode);

        // The saved name is what getShuffleMode reads, so the icons and menu keep the mode after
        // recreation.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sequenceMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and so change the mode without a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local list directly, then saves
     * it for getRepeatMode; a null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Attaches the spinner to the refresh item when it exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu attaches it once the menu is built.
     */
    private void showRefreshProgress() {
        boolean createPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            createPending = false;
        } else {
            createPending = true;
        }

        startProgressWhenReady = createPending;
    }

    /**
     * Removes the spinner and drops any deferred request, so a menu built later shows the plain
     * refresh item.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; when it runs, the view is made visible
     * so it never stays hidden mid-blink.
     */
    void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache statuses with the playlist on a background thread, reading the activity's
     * fields and calling the cache service for each item. It reports whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio611951 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean updateView = false;

            // Without a playlist or bound cache service there is nothing to reconcile and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePolicy.isEnabled();
                boolean autoDelete = CachePolicy.isCleanupEnabled();

                int count;
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.none() stands in for its
                    // current item, and the later checks also test playlistIsSet, so no item here
                    // is treated as current.
                    boolean playlistIsSet = activity.playlist.sameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (playlistIsSet) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }

                    count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it before
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry whose file is no longer ready loses its flag. With
                            // automatic caching off the file never counts as ready, so every
                            // pinned entry is unflagged.
                            if (cacheItem.pinned) {
                                boolean isCached = (autoCache ? activity.isCacheFileReady(cacheItem.filename) : false);
                                if (!isCached) {
                                    activity.audioCacheService.setItemFlag(url, false);

                                    updateView = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED entry is flagged when its file is ready,
                                // otherwise reset to NONE; with automatic caching off it is always
                                // reset.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isCached = (autoCache ? activity.isCacheFileReady(cacheItem.filename) : false);
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    updateView = true;
                                }
                            }

                            CacheItem.CacheStatus state = cacheItem.status;
                            // With cleanup enabled, a QUEUED remote non-live item is queued for
                            // download again.
                            if (autoDelete && state == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else {
                                // A PLAYING or STREAMING status left on anything but the service's
                                // current item is reset to STOPPED.
                                if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsSet || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);

                                        updateView = true;
                                    }
                                }
                            }
                        }

                        // Only the service's current item in this list gets a live status below.
                        if ((!playlistIsSet) || (!isCurrentItem)) {
                            continue;
                        }

                        // Playing items become STREAMING or PLAYING depending on the service's
                        // streaming state, paused ones PAUSED.
                        CacheItem.CacheStatus nextState = null;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                nextState = CacheItem.CacheStatus.STREAMING;
                            } else {
                                nextState = CacheItem.CacheStatus.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            nextState = CacheItem.CacheStatus.PAUSED;
                        } else {
                            // A service that is neither playing nor paused leaves the status
                            // untouched.
                            continue;
                        }

                        activity.audioCacheService.setItemStatus(url, nextState);

                        updateView = true;
                    }
                } else {
                    // Without a player service only the pinned and downloaded reconciliation runs;
                    // every tracked item that is not skipped marks the view for a redraw.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean isCached = (autoCache ? activity.isCacheFileReady(cacheItem.filename) : false);
                                if (isCached) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }

                                boolean isCached = (autoCache ? activity.isCacheFileReady(cacheItem.filename) : false);
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }

                            updateView = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateView;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run or one with no changes leaves the list as drawn.
            if (isCancelled() || !changed) {
                return;
            }

            RecyclerView view = activity.recyclerView;
            if (view == null) {
                return;
            }

            RecyclerView.Adapter adapter = view.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors the player service's local broadcasts into the controls, but only while the service
     * holds this activity's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.lagurara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.lagurara.extra.STATE");
                intent.getIntExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Pause shows the play button and starts blinking the current time; Playing
                    // and Stopped both stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopping clears the title to empty unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Rows are redrawn after any state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagurara.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and time text to the reported position, 0 when
                // the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.lagurara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.lagurara.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder; with the service stopped,
                // non-empty text blanks the title unless it already shows the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.example.lagurara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.lagurara.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message, when present, replaces the
                // title.
                String errorMessage = intent.getStringExtra("com.example.lagurara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each LOADED broadcast starts a new sync run; the field points at the newest run, which is
     * the one onStop cancels.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio611951.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the new list; NOT_LOADED
     * starts an expansion; SAVED needs nothing; ERROR hides the spinner only for an expansion
     * failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because sameAs() must compare against
                // the old playlist.
                boolean playlistRunning = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(
                                Audio611951.this.playlist)));
                // The saved modes override those stored in the loaded list, so a file written
                // earlier cannot bring back an old mode.
                Playlist.RepeatMode repeatMode = Audio611951.this.getRepeatMode();
                Playlist.ShuffleMode sequenceMode = Audio611951.this.getShuffleMode();

                // The list arrives through the manager's static holder rather than the intent; a
                // null holder leaves everything unchanged.
                Playlist p = Audio611951_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio611951.this.playlist = p;
                    Audio611951.this.playlist.repeatMode = repeatMode;
                    Audio611951.this.playlist.shuffleMode = sequenceMode;

                    // Runs before the adapter refresh so the list opens on the track the service
                    // is playing.
                    mergePlaylist(Audio611951.this.playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    // Saves the loaded list back so the file reflects the modes and selection just
                    // applied.
                    savePlaylist();

                    // A service with no list, or one holding the previous version of this list,
                    // receives the new instance.
                    if (playlistRunning) {
                        audioService.setPlaylist(Audio611951.this.playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, without the save, since the expansion was requested
                // with SAVE_AFTER_EXPANDING, and without the player refresh.
                boolean playlistRunning = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(
                                Audio611951.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio611951.this.getRepeatMode();
                Playlist.ShuffleMode sequenceMode = Audio611951.this.getShuffleMode();

                Playlist p = Audio611951_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio611951.this.playlist = p;
                    Audio611951.this.playlist.repeatMode = repeatMode;
                    Audio611951.this.playlist.shuffleMode = sequenceMode;

                    mergePlaylist(Audio611951.this.playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (playlistRunning) {
                        audioService.setPlaylist(Audio611951.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when no list arrived, so it never stays on after an
                // expansion answer.
                hideRefreshProgress();
            } else if (!"com.example.lagurara.Audio611951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.lagurara.Audio611951.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.lagurara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; load and save errors
                    // change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.lagurara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.lagurara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
