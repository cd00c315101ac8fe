/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar for play, pause, prev,
 * next, seek, shuffle and repeat; playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when expandable,
 * loaded or expanded by Audio611959_PlaylistManager, whose local broadcasts then replace it and
 * sync it into the audio service. onStart binds both services and registers four receivers; onStop
 * undoes all of it. Shuffle and repeat modes live in shared preferences and are copied into both
 * playlists. Track context menus set sounds, share, show track info or manage the cache.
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

import com.bellarix.lagurara.Playlist.RepeatMode;
import com.bellarix.lagurara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio611959 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean ignoreErrors = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Theme index from AppInfo, filled in by onCreate while still -1; the share actions pass it to
     * AppInfo.getName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Set by onToolbarSwatchReady only when it receives a color other than -1, then used as the
     * control bar background.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist this screen shows. It is null until onCreate builds it or a
     * PlaylistManagerReceiver broadcast delivers one, and most actions check for that. It may
     * become the very object the audio service holds, since onServiceConnected adopts the
     * service's playlist when sameAs says they match.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts, and updateControls and the state receiver compare it with the no_track
     * string to decide whether to replace or clear the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private CacheBinding playlistAdapter;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the options menu should keep its refresh item; onCreate sets it for expandable
     * playlists and it is saved across restarts.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu shows the spinner once it has the item.
     */
    private boolean progressPending;
    /**
     * Chooses how the playlist is obtained: through the playlist manager when true, straight from
     * the resource arrays when false. It also decides whether onStop saves the playlist and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set and both the playlist and the service are present, the first track is started; each
     * use in onServiceConnected and refreshPlaylistView clears it.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * View references looked up lazily with findViewById by the setters that use them. onStop and
     * playTrack drop trackTitleView and seekBar so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step, carried across the confirm dialog, the system settings screen and the permission
     * callback. -1 in either field means nothing is pending; every ending path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The refresh item from the last inflated options menu, or null when the menu has none or has
     * not been built; the spinner helpers put their progress view on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The bound playback service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. Nearly every control path checks it for null first.
     */
    private AudioService audioService;
    /**
     * The bound cache service, or null while unbound; cache actions fall back to sending intents
     * to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Track info state. trackInfoTask is the lookup in progress, trackInfoItem the item being
     * looked up for progress dialog 3, and showingTrackInfo marks info dialog 2 as open. The
     * string fields fill that dialog's sections and, with trackInfoScrollY, are saved and restored
     * across restarts.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * Volatile so a write from another thread is seen here. A live item whose uri equals it skips
     * the HTML lookup in onPrepareDialog and gets empty stats instead; it is saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Both colors start equal until applyThemeColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set when a non-configuration instance is retained, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding is set once a bind to AudioService is requested and serviceBound once it
     * connects. onStop unbinds whenever serviceBinding is set and resets both, so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True while the cache service connection is up; onStop unbinds only then.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Gates for the context menu actions and the share toolbar action; all start enabled and are
     * checked both when building the menu and when handling a choice.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Which visibility the next blink tick applies to the current time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * The latest cache reconciliation task, cancelled and cleared by onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so its posts
     * run on the UI thread; showTrackInfo and the info fallbacks rely on that.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by whichever of
     * onServiceConnected or refreshPlaylistView first finds both the playlist and the service
     * present.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it refreshes the controls, restarts the blink
     * if our playlist is paused, reconciles the local and service playlists and runs any pending
     * auto-play; on disconnect it only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder holds a reference to the service; the value read from it is checked for
            // null before use below.
            Audio611959.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio611959.this.serviceBound = true;
            Audio611959.this.updateControls();
            // A paused service still playing our playlist gets the blinking time display back,
            // which onStop turned off.
            if (Audio611959.this.audioService != null && Audio611959.this.isPlayingCurrentPlaylist()
                    && Audio611959.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio611959.this.statusBlinker != null) {
                    Audio611959.this.statusBlinker.start();
                }
            }
            if (Audio611959.this.playlist != null && Audio611959.this.audioService != null) {
                final Playlist servicePlaylist = Audio611959.this.audioService.getPlaylist();
                // A non-empty service playlist that sameAs our own is adopted, so the activity and
                // the service share one object with its current index and playback state. A null
                // or empty service playlist is replaced by ours instead. Auto-play is turned off
                // on both paths so connecting alone does not start playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio611959.this.playlist.sameAs(servicePlaylist)) {
                        Audio611959.this.playlist = servicePlaylist;
                        Audio611959.this.audioService.trackIndex = 0;
                        Audio611959.this.audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Audio611959.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio611959.this.audioService.setPlaylist(Audio611959.this.playlist);
                    Audio611959.this.audioService.trackIndex = 0;
                    Audio611959.this.audioService.setAutoPlay(false);
                }
                // An auto-play request wins over a pending refresh; both are cleared after one
                // use, so a later reconnect does not start the track again.
                if (Audio611959.this.autoPlayTrack >= 0) {
                    Audio611959.this.playTrack(Audio611959.this.autoPlayTrack);
                    Audio611959.this.autoPlayTrack = -1;
                    Audio611959.this.pendingPlaylistRefresh = false;
                } else if (Audio611959.this.pendingPlaylistRefresh) {
                    Audio611959.this.playTrack(0);
                    Audio611959.this.pendingPlaylistRefresh = false;
                }
            }
            // The indicators are refreshed here because getRepeatMode and getShuffleMode can fall
            // back to the service's modes.
            Audio611959.this.updateShuffleIndicator(Audio611959.this.getShuffleMode());
            Audio611959.this.updateRepeatIndicator(Audio611959.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio611959.this.serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder, opens the cache files and then starts a CacheRefreshTask
     * that reconciles each track's cache record with the files and the playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio611959.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio611959.this.cacheServiceBound = true;
            // The cache is opened and loaded before the task starts, because the task reads the
            // cache item of every track.
            Audio611959.this.audioCacheService.openCache("audio_cache.dat");
            Audio611959.this.audioCacheService.ensureLoaded("Audio611959_cache.dat");
            Audio611959.this.cacheTask = new CacheRefreshTask();
            Audio611959.this.cacheTask.activity = Audio611959.this;
            Audio611959.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio611959.this.cacheServiceBound = false;
            // playlistAdapter is cleared when the cache service goes away.
            Audio611959.this.playlistAdapter = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible while playback is
     * paused; stopBlinking stops the controller and leaves the view visible.
     */
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while the service plays. It reposts
     * itself only while isPlaying is true, so it ends by itself after a pause or stop;
     * updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio611959.this.audioService != null) {
                if (Audio611959.this.seekBar != null) {
                    final int position = Audio611959.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00; the value itself still goes to
                    // setProgress.
                    if (position != -1) {
                        Audio611959.this.seekBar.setProgress(position);
                        Audio611959.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio611959.this.seekBar.setProgress(position);
                        Audio611959.this.setCurrentTimeText("0:00");
                    }
                    if (Audio611959.this.audioService.isPlaying()) {
                        Audio611959.this.seekBar.postDelayed(Audio611959.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; if isStream() is true, a space and the uri follow. With no title the
     * uri alone is used, and with neither an empty string is used. The result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String output = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are used, in artist, album, year order. Example: title
                // "Song", no artist, album "B", year "2001" gives "Song (B, 2001)"; only year
                // "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the space always separates it from the
                // appended uri.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                output = title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    output = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, output);
    }

    /**
     * Stores the type and track first, because when permission must be asked the result arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex. With the storage
     * permission already granted it calls setAsRingtone at once and clears the pending state.
     * Otherwise it either shows a rationale dialog whose OK requests the permission, or requests
     * it directly; the request code is the type, so 1, 2 or 3 maps back to ringtone, notification
     * or alarm.
     */
    private void setAsSound(final int type, final int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int action) {
                                // Any button other than OK and Cancel also drops the pending
                                // request.
                                switch (action) {
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type doubles as the request code, matching
                                        // the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio611959.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types outside 1 to 3 do nothing here, but the pending state is still cleared below.
            switch (type) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given age
     * limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMS) {
        final Intent intent = new Intent("com.example.lagurara.Audio611959.PlaylistManager.action.LOAD", null, this, Audio611959_PlaylistManager.class);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611959_playlist.json");
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        this.startService(intent);
    }

    /**
     * Shows track info once a lookup has produced its result. The task and item are cleared first,
     * as the lookup is over. The dialog work is posted to mainHandler so it runs on the UI thread
     * from whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcastStats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing progress dialog 3 also discards it, so the next showDialog(3)
                    // builds a new one.
                    removeDialog(3);
                    // The empty stats object is compared by reference. Example: name "Radio X" and
                    // title "Song" give a title of "Song", two line separators, then "Radio X"; an
                    // empty name leaves just "Song". The stats text lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((shoutcastStats.getName().length() > 0) ? (item.title + newline + newline + shoutcastStats.getName()) : item.title);
                        trackInfoShoutcast = getString(shoutcastStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only when that flag is true.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color and the plain
     * shuffle icon for SEQUENTIAL and any other mode.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist. When the service
     * holds the same object, hasSameOrder finds the order already shuffled and it is not shuffled
     * twice; a different object is shuffled on its own. The mode is then shown, saved under
     * PLAYLIST_MODE for getShuffleMode, and a non-empty message is toasted.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPrefs = this.getPrefs();
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end with the active color on the repeat and repeat-one icons; OFF
     * and any other value use the plain repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist when present, shows it, stores it under
     * REPEAT_MODE for getRepeatMode, and toasts a non-empty message. The onClick cycle passes a
     * message; the options menu passes null for a silent change.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPrefs = this.getPrefs();
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so it tells them apart by its which argument; the
     * cancel listener covers a dialog dismissed by back press or outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playback is running on this screen's playlist; while
     * another playlist plays, the play button stays visible. The buttons are looked up on first
     * use.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        boolean play;
        if (playing && this.isPlayingCurrentPlaylist()) {
            play = true;
        } else {
            play = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri, so an item without one never gets the HTML lookup.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On Android M and later, changing system sounds needs the write-settings grant, which only
     * the system settings screen can give. OK opens that screen for this package with request code
     * 50, and onActivityResult resumes setAsSound from the stored type and track if the grant now
     * holds; any other choice or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int action) {
                switch (action) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bellarix.lagurara"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping the service's place. If the
     * service's playlist matches ours, or there is none, the new one is passed on as is. If it
     * does not match ours but is sameAs the new one, its current index is carried over; if it is
     * sameAs neither, the method returns and the service keeps its own list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item there is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the old index 2 points at "a" but the
                    // service plays "b", which sits at 4 in the new list, so the new current index
                    // becomes 4.
                    int index = currentPlaylist.currentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and indexes past the new list's end, in which case
                    // the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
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
     * Recolors the player controls. An accent of -1 means none was given, so it is read from the
     * toolbar theme's swatch; if that theme attribute is missing, activeColor keeps its last
     * value. The inactive color comes from the same theme, or equals the active one without a
     * theme. Play, pause, prev, next, the title and both time labels get the active color, the
     * shuffle and repeat buttons the inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int attrID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrID != 0) {
                accentColor = ThemeUtils.getSwatchColor(ThemeUtils.loadThemeStyle(this, attrID));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeAttrID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttrID != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadThemeStyle(this, themeAttrID), this.activeColor);
        }
        final ImageView imagePlay = (ImageView) this.findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imagePause = (ImageView) this.findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView imageViewPrev = (ImageView) this.findViewById(R.id.prev);
        if (imageViewPrev != null) {
            imageViewPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageViewNext = (ImageView) this.findViewById(R.id.next);
        if (imageViewNext != null) {
            imageViewNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at pos with the given RingtoneManager type. It needs
     * external storage mounted, a playlist, a valid index and a track that is not live; the
     * ringtone type also needs telephony. Each failure shows a long toast and sends nothing. The
     * type must be one of the three RingtoneManager types, since getSoundTypeName throws for any
     * other and is used in the messages.
     */
    private void setAsRingtone(final int pos, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Devices without telephony can still take notification and alarm sounds; only
                    // the ringtone is refused.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.lagurara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.lagurara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes track the current index of the local playlist, then, if the adapter has an item there
     * and the service is bound, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. startService keeps the service running apart from the binding, and a bind is
     * requested if none exists yet, whose connection refreshes the controls. Without an item or
     * service only the local index moves.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        final AudioItem item = (adapter != null) ? ((AudioItem) adapter
                .getItem(track)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropped so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Constant analytics event name; callers invoke it next to getActivityTitleForAnalytics.
     */
    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(final int type) {
        int stringID = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringID = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringID = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringID = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(stringID);
    }

    /**
     * statusText is recorded before the view lookup, so it is saved and compared even while no
     * title view exists.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The manager receives an empty playlist built with the same key, id and stored modes, and
     * fills it from the resource arrays. The refresh spinner is shown here; the expanded
     * broadcast clears it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.example.lagurara.Audio611959.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio611959_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The key, owner and stored modes are the same ones onCreate uses for its direct build.
        builder.key = "Audio611959/playlist_1054220_910703_611959";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.owner = this.getClass().getName();
        // The playlist reaches the manager through a static slot rather than the intent;
        // savePlaylist uses the same slot and PlaylistManagerReceiver reads the result back from
        // it.
        Audio611959_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611959_track_files);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611959_track_titles);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio611959_track_descriptions);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio611959_track_types);
        // The same file name as loadPlaylist and savePlaylist.
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611959_playlist.json");
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap the
     * playlist into it. It then scrolls to the top item saved by savePlaylistState and handles a
     * pending auto-play or refresh.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio611959));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity's own preference file, separate from getPrefs; listIndex
        // defaults to 0, the top of the list.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int topItem = sharedPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topItem);
            }
        }
        // An auto-play track starts only when the service is stopped, or paused on a different
        // playlist, so playback already running or paused on this list is left alone. The request
        // is consumed either way. With neither request pending the method returns; with no
        // playlist or service the requests wait for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistMatches = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingPlaylistRefresh) {
                boolean playlistMatches = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatches)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * Named preference file holding the repeat and shuffle settings, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.bellarix.lagurara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks run
     * only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode repeatMode = (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode shuffleMode = (prefs != null) ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the index of the first fully visible row, or 0 when there is none, such as an empty
     * list or a row taller than the screen, plus the playlist's playback state name and current
     * index. onPause and the refresh action call it; refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index;
            if ((index = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is sameAs ours; controls, receivers and seek requests
     * act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings grant is given at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE marks a device with no telephony. A missing TelephonyManager is
     * treated as a phone being available.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet, progressPending records the request and onCreateOptionsMenu shows it
     * later. With an item, the spinner layout replaces its view at once.
     */
    private void showRefreshProgress() {
        boolean refreshPending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        this.progressPending = refreshPending;
    }

    /**
     * Restores the refresh item's normal view and drops any pending spinner request.
     */
    void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause state from the service. The seek bar is
     * looked up anew each call, as onStop drops it. When the service plays our playlist and has a
     * track, the bar's range is the duration and the progress updater is scheduled while playing;
     * otherwise the controls reset to 0:00 and no_track and blinking stops.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown one only when there is no title view
                    // yet or the title is unset or no_track, so text set from a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int time = this.audioService.getPosition();
                    String currentTime;
                    // A position or duration of -1 is shown as 0:00, with progress 0.
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        currentTime = TimeFormatter.format(time);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    time = this.audioService.getDuration();
                    String totalTime;
                    if (time != -1) {
                        totalTime = TimeFormatter.format(time);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while our playlist is playing; the time label
                // follows the drag in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio611959.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar paramSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar paramSeekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the same static slot as expandPlaylist,
     * then asks it to write the file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.example.lagurara.Audio611959.PlaylistManager.action.SAVE",
                null, this, Audio611959_PlaylistManager.class);
        intent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", "Audio611959_playlist.json");
        Audio611959_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Needs both the blinker and the current time view; the view is left visible.
     */
    void stopBlinking() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the track index;
     * onContextItemSelected decodes both. The info entry needs a real item, the ringtone entry a
     * phone, and each entry its allow flag.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.isPhoneAvailable()) {
                contextMenu
                        .add(1, index, 0,
                                R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio611959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return Audio611959.parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant now holds and a
     * request is pending, setAsSound runs again, which may still ask for the storage permission;
     * without the grant the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSound(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and sends the play action
     * for the playlist's current index, or 0 without a playlist. Prev and next go to the service
     * only while it plays our playlist; otherwise they just move the local current index and
     * redraw the list. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewID = view.getId();
            if (viewID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                // Moving the local index does not start playback; the next play press starts from
                // it.
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewID == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewID == R.id.indicator_shuffle) {
                // getShuffleMode reads the stored preference, so the toggle follows that value
                // rather than the playlist object's field.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                final RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries out a track context menu choice: the group id picks the action and the item id is
     * the track index, -1 meaning none. Sound groups 1 to 3 go through the write-settings grant
     * first. Groups 11, 12, 13 and 19 download, queue, cancel or delete cached files, using the
     * bound cache service when present and intents otherwise. Groups 14 to 18 play, pause, stop or
     * restart the track on the service. Only the paths that break out of the switch reach the
     * analytics calls.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            Intent shareIntent = null;
            switch (item.getGroupId()) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 1: {
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setAsSound(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.allowShare) {
                        String messageText = null;
                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                final String description = this.describeItem(shareItem);
                                messageText = description;
                                // When the description is empty the app name fills the share text
                                // instead.
                                if (description.length() == 0) {
                                    messageText = this.getString(R.string.listening_to, AppInfo.getName(this, this.themeIndex));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (messageText != null) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        // Without a message no share is started, but the choice still counts as
                        // handled.
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Only records the item and shows progress dialog 3; onPrepareDialog starts the
                // lookup for it.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.source.isLive();
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem saveItem = this.playlist.getItem(index);
                        // Only remote items that are not live can be downloaded.
                        if (saveItem != null && saveItem.isRemote() && !saveItem.source.isLive()) {
                            // Fresh request codes keep each PendingIntent apart from earlier ones
                            // for the same service, so their extras are not reused.
                            final int requestID = IdGenerator.next();
                            final Playlist saveList = this.playlist;
                            final String title = saveItem.title;
                            // The play intent for this track is wrapped in a PendingIntent and
                            // handed to the download call or to the DOWNLOAD intent as
                            // AUTOPLAY_INTENT.
                            final Intent intent = new Intent("com.example.lagurara.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.example.lagurara.extra.TRACK_INDEX", index);
                            intent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                            if (saveList != null) {
                                intent.putExtra("com.example.lagurara.extra.PLAYLIST_ID", saveList.owner);
                            }
                            intent.putExtra("com.example.lagurara.extra.PLAYLIST_MANAGER_PREFIX", Audio611959_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.example.lagurara.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio611959_PlaylistManager.createLoadIntent(this, "Audio611959_playlist.json");
                            // A second PendingIntent, wrapping a load request for the saved
                            // playlist file, rides along as an extra of the play intent.
                            intent.putExtra("com.example.lagurara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestID, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(saveItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.example.lagurara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.lagurara.extra.FROM_URI", saveItem.uri);
                                    downloadIntent.putExtra("com.example.lagurara.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.lagurara.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                // Breaking here, rather than returning, runs the analytics calls
                                // below.
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCacheFile(deleteItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.example.lagurara.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.lagurara.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem cacheItem = this.playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(cacheItem.uri);
                            } else {
                                final Intent intent = new Intent("com.example.lagurara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.lagurara.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.example.lagurara.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    this.playTrack(index);
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds our playlist and the track is
                    // available.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    return true;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean needUpdate = false;
                        // With our playlist on the service, the player seeks to 0 and the track's
                        // cache progress is reset; otherwise only the cache progress is reset. The
                        // list is redrawn when anything changed.
                        if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAvailable(index)) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUriAt(index), 0);
                            }
                            needUpdate = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUriAt(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
            }
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: the control bar stub is inflated before its buttons are found,
     * the list is set up, saved state is restored, then the playlist is obtained. Expandable lists
     * are loaded by the manager unless a load is already running, in which case its broadcast
     * delivers the list; other lists are built straight from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio611959_activity_title);
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id it declares in its layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener) this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener) this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getThemeIndex(this);
        }
        // restoringTrackInfo is true when a track info dialog was open or being prepared before the
        // restart.
        boolean restoringTrackInfo = false;
        // A track info dialog open or still loading at save time is restored; restoringTrackInfo
        // then passes a zero age limit to loadPlaylist below.
        if (savedInstanceState != null) {
            final boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            restoringTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The spinner request, refresh item flag and expandable flag are restored so the
            // options menu is rebuilt the same way.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent activityIntent = this.getIntent();
        if (activityIntent != null) {
            // AutoPlayTrack picks a track to start once the service and playlist are ready; -1
            // means none.
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        // While the manager is already loading, no new request is sent and its broadcast delivers
        // the playlist. On a fresh start the expandable flags are computed here, and a running
        // expansion shows the spinner.
        if (!Audio611959_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio611959_track_types, R.array.Audio611959_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The age limit is one day normally and 0 while track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio611959/playlist_1054220_910703_611959";
                // withResources takes the file, title, description and type arrays; the modes come
                // from the stored preferences.
                final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio611959_track_files, R.array.Audio611959_track_titles, R.array.Audio611959_track_descriptions, R.array.Audio611959_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.owner = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio611959_track_types,
                        R.array.Audio611959_track_files));
            }
            if (Audio611959_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // recolors later with the swatch it receives.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view, 3 the spinner shown while info loads.
     * Each is built once until removeDialog drops it, and onPrepareDialog fills it on every
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio611959.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio611959.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the lookup and removes the dialog, so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio611959.this.trackInfoTask != null) {
                            Audio611959.this.trackInfoTask.cancel(true);
                            Audio611959.this.trackInfoTask = null;
                            Audio611959.this.trackInfoItem = null;
                            Audio611959.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share action is shown as an icon when enabled and removed otherwise. The refresh item
     * stays only when needRefresh is set, and a spinner requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and service references before the activity
     * goes.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; the shuffle items, and repeat items with no playlist, leave
     * processed false so the superclass gets them too. Refresh saves the list position and
     * re-expands the playlist. Share builds its text from the service's current track when it has
     * one, else from the playlist's current item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    processed = true;
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.refresh: {
                processed = true;
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                processed = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                processed = true;
                String infoText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        infoText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        // Streams append their uri. Example: title "Song" gives the listening_to
                        // text for "Song", then a space and the stream uri.
                        if (infoText.length() > 0) {
                            infoText += ' ';
                        }
                        infoText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    infoText = this.describeItem(this.playlist.getItem());
                }
                if (infoText.length() == 0) {
                    infoText = this.getString(R.string.listening_to, AppInfo.getName(this, this.themeIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
                this.startActivity(shareIntent);
                break;
            }
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For 2, each section of the info view is shown with its
     * text or hidden when empty. For 3, it starts the lookup that fits the item: an HTML lookup
     * for live items, asset or file metadata otherwise, each reporting back through a callback
     * object.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A missing or empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setText(this.trackInfoAlbum);
                        textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textAlbum != null) {
                        textAlbum.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textYear != null) {
                        textYear.setText(this.trackInfoYear);
                        textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textYear != null) {
                        textYear.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setText(this.trackInfoShoutcast);
                        textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textShoutcast != null) {
                        textShoutcast.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textDescription != null) {
                        textDescription.setText(this.trackInfoDescription);
                        textDescription.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Scrolling is posted so it runs after the text has been laid out; the
                            // saved offset restores the position after a restart.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio611959.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textDescription != null) {
                        textDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // This runs on every showing of dialog 3, including the one restored after a restart,
            // so each showing starts a new lookup.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // A live item whose uri equals lastBadHtml gets empty stats right away instead of
                // a new HTML lookup.
                if (audioItem.source.isLive()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final HtmlInfoCallback cb = new HtmlInfoCallback(this, audioItem);
                        final HtmlTrackInfoTask task = new HtmlTrackInfoTask(cb);
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        this.showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    final FileInfoCallback cb2 = new FileInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task2 = new AssetInfoTask(cb2);
                        this.trackInfoTask = task2;
                        try {
                            String path = audioItem.uri;
                            // A dialog restored while the list still loads has no playlist, and
                            // so no folder.
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "audio" and uri "a.mp3" open the asset
                                // "audio/a.mp3"; an empty folder opens "a.mp3".
                                path = folder + "/" + path;
                            }
                            // AssetManager.openFd fails for compressed assets, which lands in the
                            // catch below.
                            task2.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new FallbackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final FileInfoTask task3 = new FileInfoTask(cb2);
                        this.trackInfoTask = task3;
                        task3.execute(audioItem.uri);
                    }
                }
            } else if (this.mainHandler != null) {
                // With no item to look up, a runnable is posted instead of a task.
                this.mainHandler.post(new MissingInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; modes other than
     * ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeItemID = R.id.repeat_mode_off;
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeItemID = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(repeatModeItemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsSound. An empty grantResults means the request was
     * interrupted. The pending state is cleared on every path, including denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's last status: an expanded list is expanded
     * again from the resources, a saved one is loaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Audio611959_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags the retention before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The scroll offset is read from the live info view
     * first, so a reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only while a lookup item is held; onCreate treats its
        // presence as a track info restore.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding stops a second bind from being issued
     * while the first is still pending. The receivers are registered only when null; onStop
     * unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 0 matches the value the play requests send.
            final Intent serviceIntent = new Intent("com.example.lagurara.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        final Intent cacheIntent = new Intent("com.example.lagurara.AudioCache.action.START", null, this, AudioCacheService.class);
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        this.startService(cacheIntent);
        this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.lagurara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.lagurara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.lagurara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.lagurara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.lagurara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.lagurara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.lagurara.Audio611959.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.example.lagurara.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        // The controls are refreshed with whatever service reference is held now;
        // onServiceConnected refreshes them again.
        this.updateControls();
    }

    /**
     * The playlist is saved unless the manager is already saving. A requested bind is undone,
     * connected or not, and both bind flags are reset so the next onStart binds again. The view
     * fields are dropped so they are looked up again after the restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio611959_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelling the reconciliation task ends its loop at the next track, and its result is
        // then not applied.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The next bind's onServiceConnected starts the blink again if playback is still paused.
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the control bar background as it is; the accent, even -1, goes
     * to applyThemeColors, which then reads it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * On the cache's LOADED broadcast, runs a new reconciliation task and keeps it in cacheTask so
     * onStop cancels the latest one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio611959.this.cacheTask = new CacheRefreshTask();
            Audio611959.this.cacheTask.activity = Audio611959.this;
            Audio611959.this.cacheTask.execute();
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this screen's
     * playlist; all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio611959.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.lagurara.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.example.lagurara.extra.STATE");
                intent.getIntExtra("com.example.lagurara.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf is given it
                // directly. Preparing shows the new title and resets the time; Playing refreshes
                // everything; Paused starts the blink; Stopped resets the bar and clears the title
                // unless it shows no_track. The list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio611959.this.audioService != null) {
                            Audio611959.this.setTrackTitle(Audio611959.this.audioService.getTrackTitle());
                        }
                        Audio611959.this.updatePlayPauseVisibility(true);
                        Audio611959.this.stopBlinking();
                        if (Audio611959.this.seekBar != null) {
                            Audio611959.this.seekBar.setProgress(0);
                        }
                        Audio611959.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio611959.this.updateControls();
                        Audio611959.this.updatePlayPauseVisibility(true);
                        Audio611959.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio611959.this.updatePlayPauseVisibility(false);
                        if (Audio611959.this.statusBlinker != null) {
                            Audio611959.this.statusBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio611959.this.seekBar == null) {
                            Audio611959.this.seekBar = (SeekBar) Audio611959.this.findViewById(R.id.seekbar);
                        }
                        if (Audio611959.this.seekBar != null) {
                            Audio611959.this.seekBar.setProgress(0);
                        }
                        Audio611959.this.setCurrentTimeText("0:00");
                        Audio611959.this.updatePlayPauseVisibility(false);
                        Audio611959.this.stopBlinking();
                        if (Audio611959.this.statusText != null && !Audio611959.this.statusText.equals(Audio611959.this.getString(R.string.no_track))) {
                            Audio611959.this.setTrackTitle("");
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio611959.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagurara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio611959.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int seekPos = intent.getIntExtra("com.example.lagurara.extra.SEEK_POSITION", 0);
                    Audio611959.this.seekBar.setProgress(seekPos);
                    Audio611959.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.example.lagurara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.example.lagurara.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a title other than no_track is
                // cleared instead of taking the new text. Example: stopped with "Song A" shown and
                // "Song B" received gives an empty title.
                if (statusText != null && statusText.length() != 0) {
                    if (Audio611959.this.audioService != null && Audio611959.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (Audio611959.this.statusText != null && !Audio611959.this.statusText.equals(Audio611959.this.getString(R.string.no_track))) {
                            statusText = "";
                        }
                        Audio611959.this.setTrackTitle(statusText);
                    } else {
                        Audio611959.this.setTrackTitle(statusText);
                    }
                } else {
                    Audio611959.this.setTrackTitle(Audio611959.this.getString(R.string.no_track));
                }
            } else if ("com.example.lagurara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.lagurara.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.example.lagurara.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (errorMsg != null) {
                    Audio611959.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record off the UI thread and reports whether any record
     * changed. For tracked items: a pinned item loses its flag unless CachePolicy.isEnabled() is
     * true and its file exists; an unpinned DOWNLOADED item gets the flag under the same test,
     * otherwise goes back to NONE; queued items are requeued when CachePolicy.isCleanupEnabled()
     * is true; stale PLAYING or STREAMING marks become STOPPED. The service's current item then
     * gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio611959 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean activityNeedsRefresh = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean wifiOnly = CachePolicy.isEnabled();
                final boolean autoCache = CachePolicy.isCleanupEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used, so no
                    // track here counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem
                            .none();
                    final int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends it early.
                    for (int itemIndex = 0; itemIndex < count && !this.isCancelled(); ++itemIndex) {
                        final AudioItem item = this.activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameItem = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean available = wifiOnly && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!available) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        activityNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean cacheCurrent = wifiOnly && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (cacheCurrent) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    activityNeedsRefresh = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Only remote, non-live items are queued again.
                                if (autoCache && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // Only the track the service is actually on keeps a playing or
                                    // streaming mark.
                                    final boolean currentIsPlayingItem = isCurrentPlaylist && sameItem;
                                    if (!currentIsPlayingItem) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        activityNeedsRefresh = true;
                                    }
                                }
                            }
                            // Playing maps to STREAMING or PLAYING by isStreaming, paused to
                            // PAUSED; a stopped service leaves the record as is.
                            if (isCurrentPlaylist && sameItem) {
                                CacheItem.CacheStatus newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = (this.activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    activityNeedsRefresh = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheStatus.PAUSED;
                                    this.activity.audioCacheService.setItemStatus(uri, newState);
                                    activityNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound only the pin and DOWNLOADED checks run; no playback
                    // status is written.
                    final int count = this.activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < count && !this.isCancelled(); ++itemIndex) {
                        final AudioItem item = this.activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean available = wifiOnly && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (!available) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        activityNeedsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    final boolean cacheCurrent = wifiOnly && this.activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(this.activity.audioCacheService.getCachePath(cacheItem.filename)).exists();
                                    if (cacheCurrent) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    activityNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return activityNeedsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache skips the redraw.
            final Boolean refreshList = (Boolean) result;
            if (!this.isCancelled() && refreshList && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * one left in the manager's static slot, apply the stored modes, sync it into the service,
     * redraw and refresh the indicators; NOT_LOADED falls back to expanding from resources; an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one sameAs the old list, so the new list takes its place further down.
                boolean playlistMatches = Audio611959.this.audioService != null && ((Audio611959.this.audioService.getPlaylist() == null) || Audio611959.this.audioService.getPlaylist().sameAs(Audio611959.this.playlist));
                final RepeatMode repeatMode = Audio611959.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio611959.this.getShuffleMode();
                final Playlist newPlaylist = Audio611959_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio611959.this.playlist = newPlaylist;
                    // The stored modes override those that came with the loaded list.
                    Audio611959.this.playlist.repeatMode = repeatMode;
                    Audio611959.this.playlist.shuffleMode = shuffleMode;
                    Audio611959.this.syncServicePlaylist(Audio611959.this.playlist);
                    Audio611959.this.refreshPlaylistView();
                    Audio611959.this.updateShuffleIndicator(Audio611959.this.getShuffleMode());
                    Audio611959.this.updateRepeatIndicator(Audio611959.this.getRepeatMode());
                    // The loaded list, now carrying the stored modes, is handed back to the
                    // manager to save.
                    Audio611959.this.savePlaylist();
                    if (playlistMatches) {
                        Audio611959.this.audioService.setPlaylist(Audio611959.this.playlist);
                        Audio611959.this.audioService.trackIndex = 0;
                    }
                    Audio611959.this.updateControls();
                    // A paused service on this playlist gets the blinking time back.
                    if (Audio611959.this.audioService != null && Audio611959.this.isPlayingCurrentPlaylist()
                            && Audio611959.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio611959.this.statusBlinker != null) {
                            Audio611959.this.statusBlinker.start();
                        }
                    }
                }
            } else if ("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio611959.this.expandPlaylist();
            } else if ("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = Audio611959.this.audioService != null && ((Audio611959.this.audioService.getPlaylist() == null) || Audio611959.this.audioService.getPlaylist().sameAs(Audio611959.this.playlist));
                final RepeatMode repeatMode = Audio611959.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio611959.this.getShuffleMode();
                final Playlist savedPlaylist = Audio611959_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Audio611959.this.playlist = savedPlaylist;
                    Audio611959.this.playlist.repeatMode = repeatMode;
                    Audio611959.this.playlist.shuffleMode = shuffleMode;
                    Audio611959.this.syncServicePlaylist(Audio611959.this.playlist);
                    Audio611959.this.refreshPlaylistView();
                    Audio611959.this.updateShuffleIndicator(Audio611959.this.getShuffleMode());
                    Audio611959.this.updateRepeatIndicator(Audio611959.this.getRepeatMode());
                    if (playlistMatches) {
                        Audio611959.this.audioService.setPlaylist(Audio611959.this.playlist);
                        Audio611959.this.audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                Audio611959.this.hideRefreshProgress();
            } else if ("com.example.lagurara.Audio611959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.lagurara.Audio611959.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra("com.example.lagurara.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes anything, by hiding the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        default: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio611959.this.hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.example.lagurara.SetRingtoneService.RINGTONE_SET".equals(action) && "com.example.lagurara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
