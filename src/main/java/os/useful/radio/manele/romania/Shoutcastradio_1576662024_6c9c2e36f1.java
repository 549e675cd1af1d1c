/*
 * Runs a radio playlist screen that binds to AudioService for playback and lists tracks in a
 * RecyclerView. It gets the playlist from a playlist manager service, which loads a saved JSON
 * file or expands resource arrays. It can also build the playlist directly from resources when the
 * playlist is not expandable. onStart binds the service and registers three local broadcast
 * receivers, and onStop undoes both and saves the playlist; those receivers then drive the
 * now-playing title, the play/pause buttons, the time label and playlist replacement. Context-menu
 * actions reach the service, the audio cache or a ringtone service, some only after permission
 * prompts. Track details are fetched through a progress dialog and shown in an info dialog, and
 * their text survives recreation through saved instance state.
 */
package os.useful.radio.manele.romania;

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
 * Activity for one radio playlist. It is the click listener for the transport buttons and
 * shuffle/repeat indicators, and the track list adapter's selection and context-menu callback.
 * Playback lives in AudioService; this class keeps a Playlist reference that it hands to the
 * service and shares with it once they match.
 */
public class Shoutcastradio_1576662024_6c9c2e36f1 extends AndromoActivity implements View.OnClickListener,
TrackListAdapter.OnItemSelectedListener, TrackListAdapter.OnMenuBuildListener
{
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String mStatusText;

    /**
     * Lowercases "Radio" and appends a suffix, so the result is "radio_event"; callers in this
     * class discard it.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only for the MEDIA_MOUNTED state, so read-only storage makes setRingtoneFromTrack
     * refuse, while CacheSyncTask accepts read-only storage as well.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * File the playlist manager loads from, saves to, writes after expanding and names in the load
     * intent handed to AudioService.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1576662024_6c9c2e36f1_playlist.json";
    /**
     * Path given to each Playlist.PlaylistExpander built here, both for resource builds and for
     * expansion by the manager.
     */
    private static final String PLAYLIST_PATH = "Shoutcastradio_1576662024_6c9c2e36f1/radio_playlist_0";
    /**
     * Cache file that the cache service connection asks AudioCacheLoader to merge into the active
     * cache and then delete, unless the cache service's preferences mark it as not found.
     */
    private static final String CACHE_FILENAME = "Shoutcastradio_1576662024_6c9c2e36f1_cache.dat";
    private static boolean defaultEnabled = true;

    /**
     * Filled in only by onServiceConnected and cleared in onDestroy; onStop unbinds but keeps the
     * reference, so later calls may still use it.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set just before each bindService call and cleared with serviceBound in onStop. It keeps
     * onStart and playTrack from binding twice while a connection is still pending.
     */
    private boolean bindRequested;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Receivers exist only between onStart and onStop. The null checks in onStart keep a receiver
     * from being registered twice, and onStop unregisters each one and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cancelled and dropped in onStop so a running sync stops checking items once the activity is
     * no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated when that dialog is first created. Every refresh of the
     * info text looks its child views up through this reference.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState only
     * while the dialog shows, restored in onCreate, reset to 0 for each new result and applied by
     * refreshTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the info dialog. Each fetch result writes them on the main thread, they
     * are saved and restored across recreation, and each empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. The context menu sets it before showDialog(3), each
     * result path clears it, and it is saved as "GettingTrackInfo" so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running details task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL for which isTrackChanged returns false, so a live stream with this URL skips the
     * network fetch and shows only its title. It is volatile, so a write from another thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate. It selects the
     * title used when share text would otherwise be empty; -1 means no match.
     */
    int activityIndex;
    /**
     * True when the playlist comes from the manager service rather than from resources. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Records a showRefreshAction call made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it and refreshMenuItem
     * stays null.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Ringtone-type request (1, 2 or 3) and track waiting on a permission step; -1 in both means
     * nothing is pending. They are always set and reset as a pair.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * True while the info dialog should be visible; it is saved so a recreated activity knows to
     * reload and show it again.
     */
    boolean showingTrackInfo;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheController cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode;
    /**
     * One reused Toast, so a new message replaces the text on screen instead of queuing another
     * toast.
     */
    private Toast toast;
    /**
     * themeColor paints the controls bar background. accentColor tints the buttons and labels.
     * toolbarColor is derived from accentColor and the toolbar theme.
     */
    private int themeColor;
    private int accentColor;
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * These flags are set only in the constructor. With those values buildTrackMenu adds the share
     * entry but no ringtone, notification or alarm entry, and the share action is pinned to the
     * action bar.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareInActionBar;
    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean labelVisible;
    /**
     * Created on the thread that constructs the activity. Task callbacks post their dialog work
     * through it so views are touched only on that thread.
     */
    private final Handler handler;
    /**
     * Set in onCreate for fresh launches that did not come from a notification. Whichever
     * auto-play check runs first with a playlist and a bound service clears it.
     */
    private boolean autoPlayOnStart;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Blinks the time label while playback is paused. Callers start it only when it is not
     * running, so callbacks are not stacked, and they stop it by removing the runnable and
     * clearing running.
     */
    private BlinkTimer blinkTimer;
    /**
     * Re-posts itself every second while the service reports playing, which keeps the seek bar and
     * time label current.
     */
    private Runnable progressRunnable;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means no specific track, and it is
     * reset once auto-play has been considered.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels for the pending request, list index and auto-play track, and starts in
     * stream mode with sharing allowed. It also builds the two service connections and the two
     * timer runnables, which need the instance fields.
     */
    public Shoutcastradio_1576662024_6c9c2e36f1() {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerMode.STREAM;
        toast = null;
        accentColor = -536870913;
        toolbarColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareInActionBar = true;
        labelVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        activityIndex = -1;
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is unwrapped to the service through serviceRef; the null checks below
                // cover a reference that yields null.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // Called first so the title, time and buttons show the service's current state as
                // soon as the binding exists.
                updateNowPlayingUi();
                if (audioService != null) {
                    // A service paused on this playlist starts the blinking label. The running
                    // check stops a rebind from posting the runnable a second time.
                    if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            BlinkTimer blinktimer = blinkTimer;
                            if (!blinktimer.running) {
                                blinktimer.handler.postDelayed(blinktimer.runnable, blinktimer.delay);
                                blinktimer.running = true;
                            }
                        }
                    }
                }
                // When the service already holds the same playlist, the activity takes the
                // service's instance so both share one object and the adapter sees the service's
                // index changes. When the service has no playlist or an empty one, it gets ours
                // instead.
                if (playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null && playlist1.size() != 0) {
                        if (playlist.isSamePlaylist(playlist1)) {
                            playlist = playlist1;
                            audioService.playerType = 3;
                            // The helper returns false, so the service is told not to resume from
                            // a saved position.
                            audioService.setResumePosition(isPlayingCurrentPlaylistUnused());
                            TrackListAdapter tracklistadapter = (TrackListAdapter)playlistView.getAdapter();
                            if (tracklistadapter != null) {
                                tracklistadapter.setPlaylist(playlist1);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setResumePosition(isPlayingCurrentPlaylistUnused());
                    }
                    // Auto-play runs only once per launch: both flags are cleared after the first
                    // start so a later rebind does not restart playback. As in
                    // refreshPlaylistAdapter, it starts only when the service is stopped, or
                    // paused on another playlist.
                    boolean idle = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                        return;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }

        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Switches the cache service to "audio_cache.dat". A cache loaded under a
                // different non-empty name is stored and saved before the switch; a loaded cache
                // with no name switches with the flag true; no loaded cache switches with false.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;
                AudioCacheService audiocacheservice = audioCacheService;
                String cacheFilename = "audio_cache.dat";
                if (cacheFilename.length() > 0) {
                    if (audiocacheservice.currentCache != null) {
                        if (!cacheFilename.equals(audiocacheservice.currentFilename)) {
                            if (audiocacheservice.currentFilename != null && audiocacheservice.currentFilename.length() > 0) {
                                AudioCacheService.putCache(audiocacheservice.currentFilename, audiocacheservice.currentCache);
                                audiocacheservice.saveCache(audiocacheservice.currentFilename);
                                audiocacheservice.switchCache(cacheFilename, false);
                            } else {
                                audiocacheservice.switchCache(cacheFilename, true);
                            }
                        }
                    } else {
                        audiocacheservice.switchCache(cacheFilename, false);
                    }
                }
                AudioCacheService audiocacheservice1 = audioCacheService;
                // Merges the activity's own cache file into the active cache once per bind. It is
                // skipped when the service's "AudioCacheService" preferences hold true for
                // "notfound_" plus the file name, or when that file is already the current cache.
                String mergeFilename = CACHE_FILENAME;
                boolean notFound = false;
                if (mergeFilename.length() > 0) {
                    if (mergeFilename.length() > 0) {
                        SharedPreferences sharedpreferences = audiocacheservice1.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                        if (sharedpreferences != null) {
                            notFound = sharedpreferences.getBoolean("notfound_".concat(String.valueOf(mergeFilename)), false);
                        }
                    }
                    if (!notFound && !mergeFilename.equals(audiocacheservice1.currentFilename)) {
                        // The merge runs in AudioCacheLoader as a started service, with
                        // MERGE_AND_DELETE set so the merged file is removed afterwards.
                        Intent loaderIntent = new Intent(audiocacheservice1, AudioCacheLoader.class);
                        loaderIntent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", mergeFilename);
                        loaderIntent.putExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE", true);
                        audiocacheservice1.startService(loaderIntent);
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                // The cache task is dropped with the connection because it belongs to the service
                // that went away.
                cacheTask = null;
            }

        };
        // Each run shows or hides the time label and flips labelVisible, so repeated runs make it
        // blink. Pause starts the timer and Playing, Preparing and Stopped remove it and force the
        // label visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                    labelVisible = !labelVisible;
                }
            }
        });
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has no position, and the label then shows
                // "0:00". The runnable re-posts only while the service is playing, so the polling
                // stops by itself after a pause or stop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                            return;
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                            return;
                        }
                    }
                }
            }

        };
    }

    private boolean isPlayingCurrentPlaylistUnused() {
        return false;
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the non-empty parts, then appends the URI after a
     * space when the item has a public URL. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". With no title the URI alone is used, and with neither the
     * inner text is empty. The result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String nowPlaying = "";
        if (audioitem != null) {
            String text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                boolean shareUri = audioitem.hasPublicUrl();
                if (shareUri) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
                nowPlaying = text;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Ringtone flow step two, after write-settings access. Without WRITE_EXTERNAL_STORAGE it asks,
     * directly or after a rationale dialog, using the request type 1, 2 or 3 as request code for
     * onRequestPermissionsResult. With the permission it sets the ringtone at once and clears the
     * pending pair.
     */
    private void requestRingtonePermission(int pType, int pTrackIndex) {
        pendingRequestType = pType;
        pendingTrackIndex = pTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener. Only the positive button
                                // falls through to the request, which uses the stored type as
                                // request code; every other button clears the pending pair, as
                                // does cancelling the dialog.
                                switch (which) {
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                }
                                ActivityCompat.requestPermissions(Shoutcastradio_1576662024_6c9c2e36f1.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestType);
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, pType);
        } else {
            // Request types 1, 2 and 3 map to the ringtone types 1, 2 and 4 that ringtoneLabel and
            // setRingtoneFromTrack accept.
            switch (pType) {
                case 1:
                    setRingtoneFromTrack(pTrackIndex, 1);
                    break;

                case 2:
                    setRingtoneFromTrack(pTrackIndex, 2);
                    break;

                case 3:
                    setRingtoneFromTrack(pTrackIndex, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, bounded by the given maximum
     * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter falls back to expandPlaylist. onCreate passes 0 when track info must be restored and
     * one day otherwise, and onRestart passes 86400000 ms, also one day.
     */
    private void loadPlaylist(long pMaxAgeMillis) {
        Intent intent = new Intent("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.class);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument.
     * Back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String pMessage,
                                   DialogInterface.OnClickListener pListener,
                                   DialogInterface.OnCancelListener pCancelListener) {
        new AlertDialog.Builder(this).setMessage(pMessage)
        .setPositiveButton(android.R.string.ok, pListener).setNegativeButton(android.R.string.cancel, pListener)
        .setOnCancelListener(pCancelListener).create().show();
    }

    /**
     * Result sink for a live-stream fetch, which may be called off the main thread. It clears the
     * task state at once and posts the dialog work to the handler. With no handler the result is
     * dropped.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Null and the object returned by StreamInfo.empty(), compared by reference,
                    // both mean no stream data, so only the item's title is shown and the status
                    // text is empty.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String androidnewline = System.getProperty("line.separator");
                        if (streamInfo.getSummary().length() > 0) {
                            // The summary follows the title after a blank line, for example
                            // "Station" then an empty line then the summary text.
                            trackInfoTitle = trackItem.title + androidnewline + androidnewline + streamInfo.getSummary();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Status reads online for any nonzero status. Listener counts, peak,
                        // maximum and bitrate follow one per line through the formatted string
                        // resources.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + androidnewline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.serverMaxListeners) + androidnewline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + androidnewline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + androidnewline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Live streams carry no artist, album or year here, so these are blanked to
                    // hide their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed before the info dialog is shown, and
                    // onPrepareDialog fills the views from the fields set above.
                    showDialog(2);
                    isTrackChanged(trackItem.uri);
                }

            });
            return;
        } else {
            return;
        }
    }

    /**
     * Static bridge that lets code outside this class reach the private showTrackInfo.
     */
    static void showTrackInfo(Shoutcastradio_1576662024_6c9c2e36f1 activity, AudioItem item, StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * The pause button appears only when the service is playing this activity's playlist; in every
     * other case the play button shows. Both views are looked up on first use and cached.
     */
    private void updatePlayButtons(boolean pPlaying) {
        boolean showPause = pPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL different from lastBadHtml; with lastBadHtml null, every non-null
     * URL passes.
     */
    private boolean isTrackChanged(String pUrl) {
        return pUrl != null && !pUrl.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks the file at the cache service's item path.
     */
    private boolean cachedFileExists(String pFilename) {
        return audioCacheService != null && pFilename != null && pFilename.length() > 0
                && new File(audioCacheService.getItemPath(pFilename)).exists();
    }

    private void showToast(String pMessage) {
        if (pMessage != null && pMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(pMessage);
                toast.show();
            }
        }
    }

    /**
     * Ringtone flow step one, used where canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Any other button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int reqType, int pTrackIndex) {
        pendingRequestType = reqType;
        pendingTrackIndex = pTrackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:os.useful.radio.manele.romania"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    // Copies the playback state of the service's playlist onto a newly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // In this comparison, current is the activity's playlist field, which both
                // playlist receivers set to newPlaylist before calling. The comparison therefore
                // checks the new playlist field by field against the service's copy.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    // A null current fails instanceof and counts as different.
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectsUtil.equals(servicePlaylist.path, other.path)
                                || !ObjectsUtil.equals(servicePlaylist.id, other.id)
                                || !ObjectsUtil.equals(servicePlaylist.title, other.title)
                                || !ObjectsUtil.equals(servicePlaylist.audioFolder, other.audioFolder)
                                || !ObjectsUtil.equals(servicePlaylist.playMode, other.playMode)
                                || !ObjectsUtil.equals(servicePlaylist.expandMode, other.expandMode)
                                || !ObjectsUtil.equals(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectsUtil.equals(servicePlaylist.timestamp, other.timestamp)
                                || !ObjectsUtil.equals(servicePlaylist.items, other.items)
                                || !ObjectsUtil.equals(servicePlaylist.activityClassName, other.activityClassName)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // Index recovery runs only when the two objects differ but isSamePlaylist still
                // says they are one playlist; if they are not the same playlist, the method
                // returns without touching the service.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        trackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            trackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 from a failed search leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist carries the service's player state so the list can show what
                // the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with or without a service playlist, so the service ends up holding the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio when the type is 1. Each failed check shows its own toast. On
     * success SetRingtoneService receives the item, the audio folder and the type, and answers
     * with a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromTrack(int pTrackIndex, int pRingtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioitem;
            if (playlist != null) {
                if (playlist.isValidIndex(pTrackIndex)) {
                    audioitem = playlist.getItem(pTrackIndex);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(pRingtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneService() && pRingtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_TYPE", pRingtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(pRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored before the view is touched, so the saved state keeps it even when the
     * title view does not exist.
     */
    private void setTrackTitle(String pTitle) {
        mStatusText = pTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(pTitle);
        }
    }

    /**
     * With -1 the foreground color of the toolbar theme is used; if that theme attribute is
     * missing, accentColor keeps its previous value. toolbarColor is then derived from the theme
     * and the accent. The accent tints the play, pause and stop icons and colors the title and
     * time text.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemeColors(this, toolbarTheme));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        toolbarColor = accentColor;
        int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeColors(this, themeResId), accentColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The index is set first so the playlist handed to the service already points at the track.
     * The item is looked up through the adapter. If there is no adapter, no item or no service,
     * nothing is sent, but the playlist index stays changed.
     */
    private void playTrack(int pTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(pTrackIndex);
        }
        TrackListAdapter tracklistadapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem audioitem;
        if (tracklistadapter != null) {
            audioitem = tracklistadapter.getItem(pTrackIndex);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePosition(false);
            // The play intent carries the index and goes through startService, so the service also
            // runs without a binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("os.useful.radio.manele.romania.extra.TRACK_INDEX", pTrackIndex);
            startService(intent);
            // updateNowPlayingUi sets the title only when this view is null, so clearing it makes
            // the next update fetch the new now-playing text.
            trackTitleView = null;
            // With no binding yet, it binds using the same intent. onServiceConnected then
            // refreshes the UI, so the direct update is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
            return;
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else. Request type
     * 3 reaches here as 4 through requestRingtonePermission and onRequestPermissionsResult.
     */
    private String ringtoneLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }


    /**
     * Sets a descriptor playlist with path and modes as the manager's current playlist, then asks
     * the manager to fill it from the track resource arrays and save it afterwards. The answer
     * comes as PLAYLIST_EXPANDED or ERROR, and the refresh action spins until either one hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = PLAYLIST_PATH;
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Read before the new playlist exists, so the current play mode carries over to the
        // expanded playlist.
        playlistexpander.playMode = currentPlayMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.activityClassName = getClass().getName();
        Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_files);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_titles);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_descriptions);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_types);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. The auto-play check matches the one in onServiceConnected. This path
     * covers a service that was already bound when the playlist arrived, and the callback covers a
     * service that binds later.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter tracklistadapter = (TrackListAdapter)playlistView.getAdapter();
            if (tracklistadapter != null) {
                tracklistadapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
                return;
            }
            if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
                return;
            }
        }
    }

    /**
     * Shared preference file named for the audio activity, which holds PLAYLIST_MODE and
     * REPEAT_MODE. The list position lives in this activity's own getPreferences file instead.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("os.useful.radio.manele.romania.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the activity's playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.PlayMode currentPlayMode() {
        Playlist.PlayMode playMode = null;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else
            if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Scrolls to the saved first visible row, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. With a
     * playlist it also stores the player state name and current track. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only checks that the service holds the same playlist; it does not check whether anything is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, only progressPending is set, and onCreateOptionsMenu expands
     * the item once it exists.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            pending = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing until the service is bound and playing this playlist. It refreshes the title
     * only when the title view is not cached, resets the time to "0:00" without a current track,
     * and starts the per-second polling while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Static bridge to the private UI refresh for code outside this class.
     */
    static void updateNowPlayingUi(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        activity.updateNowPlayingUi();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, because the manager saves that current playlist rather than data in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.class);
        intent.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is looked up on first use; if the view does not exist, the call does nothing.
     */
    private void setCurrentTime(String pTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pTime);
        }
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, which may be the
     * same object, and persists it as PLAYLIST_MODE. Only a non-empty message shows a toast.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String message) {
        if (playlist != null) {
            playlist.playMode = playMode;
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null) {
            playlist1.playMode = playMode;
        }
        SharedPreferences sharedpreferences = preferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist directly. The mode
     * is persisted as REPEAT_MODE, and only a non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedpreferences = preferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative adapter positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1576662024_6c9c2e36f1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsPermission. If
     * write access is now granted and both pending values are set, the flow moves on to the
     * storage permission; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 with no playlist, after handing the playlist to the
     * service. Pause and stop need only a bound service. Prev and next go to the service only when
     * it plays this playlist; otherwise they move the local index and redraw the list. The
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                intent.putExtra("os.useful.radio.manele.romania.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("os.useful.radio.manele.romania.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        } else
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }
        } else
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter1 = playlistView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (currentPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat mode comes from the playlist, else from the service, else OFF. Each tap
            // advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Inflates the radio controls, wires the buttons, and finds this class's index. It restores
     * dialog and title state and decides auto-play. Then it either asks the manager for the
     * playlist or builds it from resources at once; if the manager is already busy, the pending
     * result broadcast supplies the playlist after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1576662024_6c9c2e36f1_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            // Controls that fail to inflate hide the stub.
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Each entry is prefixed with the package name and a dot before comparison, so entry "X"
        // matches only a class named "os.useful.radio.manele.romania.X".
        if (activityIndex == -1) {
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int count = classNames.length;
            int k = 0;
            do {
                if (k >= count) {
                    break;
                }
                if (className.equals(packagePrefix + classNames[k])) {
                    activityIndex = k;
                    break;
                }
                k++;
            } while (true);
        }
        // Becomes true when the dialog was showing or a fetch was pending, so the playlist is
        // reloaded with maximum age 0.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was interrupted and must run again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            // These three restore the refresh action state, so the menu built after recreation
            // matches the one before.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play to autoPlayOnStart alone.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically if not rotating or killed by the OS and not launched from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is loading or expanding, its result broadcast supplies the playlist, and
        // only the flags are set here. On a fresh launch they are read from Playlist; after
        // recreation they come from the saved state.
        if (!Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // A restored dialog forces maximum age 0; otherwise a saved playlist up to one day
                // old is accepted.
                boolean forceReload = restoreTrackInfo || showingTrackInfo;
                refreshNeeded = true;
                long maxAgeMillis;
                if (forceReload) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built from resources on the spot, and the adapter
                // is filled without waiting for any broadcast.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.loadFromResources(this);
                playlistexpander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander1.playMode = currentPlayMode();
                playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander1.activityClassName = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the toolbar theme's foreground color until onToolbarSwatchReady supplies a real
        // one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the progress dialog. Each is created once and
     * prepared on every showDialog. removeDialog(3) discards the progress dialog, so each later
     * showDialog(3) builds it anew and starts a new fetch in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and the static
                // refresh can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so a saved state does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       @Override
                                                       public final void onCancel(DialogInterface dialog) {
                                                           // Cancelling stops the task and clears the pending
                                                           // item, so a later recreation does not restart the
                                                           // fetch.
                                                           if (trackInfoTask != null) {
                                                               trackInfoTask.cancel(true);
                                                               trackInfoTask = null;
                                                               pendingTrackItem = null;
                                                               removeDialog(3);
                                                           }
                                                       }

                                                   }
                );
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar when shareInActionBar is set and removed
     * otherwise. The refresh item is kept only when refreshNeeded holds, and a refresh started
     * before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The task is cancelled and the pending item dropped so no result is delivered to a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share, stop, refresh, goto_current_track and the repeat items that find a playlist count as
     * handled. Shuffle items, repeat items without a playlist and unknown ids return false unless
     * the superclass handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // Shows only a toast; the list is not scrolled.
            case R.id.goto_current_track:
                flag = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                flag = true;
                String s = "";
                // Share text prefers the service's now-playing text unless it is empty or the
                // no_track placeholder, and appends the current item's public URL. Without a
                // current track it uses the playlist's current item, and as a last resort the
                // activity title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasPublicUrl()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatNowPlaying(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                break;

            case R.id.stop:
                flag = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                flag = false;
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                flag = false;
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                flag = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                flag = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_off:
                flag = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                }
                break;

            // The list position is saved before expansion so restoreListPosition can return to it
            // when the new playlist arrives.
            case R.id.refresh:
                flag = true;
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                flag = false;
                break;
        }
        if (flag || super.onOptionsItemSelected(item)) {
            flag = true;
        }
        return flag;
    }

    /**
     * List position and player state are written on every pause, so the values are current even if
     * the process is killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingTrackItem. A live stream uses StreamInfoTask, or empty
     * info for the lastBadHtml URL; an asset uses AssetInfoTask on its file descriptor; anything
     * else uses UrlInfoTask. Without a pending item the progress dialog is removed. Dialog 2 just
     * fills its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {

                        // Don't fetch HTML for a lastBad7Html URL.
                        if (isTrackChanged(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            AsyncTaskCallbacks<StreamInfo> streamInfoCallback = new AsyncTaskCallbacks<StreamInfo>() {
                                @Override
                                public final void onFinished(StreamInfo result) {
                                    showTrackInfo(trackItem, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            // The listener is given this activity and the item, so stream data can
                            // reach the activity while the task runs.
                            streamInfoTask.setStreamListener(new Shoutcastradio_1576662024_6c9c2e36f1_StreamListener(this, trackItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            // The lastBadHtml URL skips the network and goes straight to the
                            // title-only result.
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final AsyncTaskCallbacks<MetaInfo> metaInfoCallback = new AsyncTaskCallbacks<MetaInfo>() {
                            @Override
                            public final void onFinished(final MetaInfo result) {
                                // May run off the main thread; it clears the task state at once
                                // and posts the view work to the handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            MetaInfo metainfo = result;
                                            String androidnewline = System.getProperty("line.separator");
                                            // A null result falls back to the item's own artist,
                                            // album and year.
                                            if (metainfo == null) {
                                                trackInfoTitle = trackItem.title;
                                                trackInfoArtist = trackItem.artist;
                                                trackInfoAlbum = trackItem.album;
                                                trackInfoYear = trackItem.year;
                                            } else {
                                                String details = "";
                                                // The duration is appended in parentheses, so "Song"
                                                // with duration "3:45" becomes "Song (3:45)".
                                                // Details go after a blank line into the status
                                                // text, and each empty metadata field falls back to
                                                // the item's value.
                                                if (metainfo.duration.length() > 0) {
                                                    trackInfoTitle = trackItem.title + " (" + metainfo.duration + ")";
                                                } else {
                                                    trackInfoTitle = trackItem.title;
                                                }
                                                if (metainfo.details.length() > 0) {
                                                    details = androidnewline + androidnewline + metainfo.details;
                                                }
                                                trackInfoShoutcast = details;
                                                if (metainfo.artist.length() > 0) {
                                                    trackInfoArtist = metainfo.artist;
                                                } else {
                                                    trackInfoArtist = trackItem.artist;
                                                }
                                                if (metainfo.album.length() > 0) {
                                                    trackInfoAlbum = metainfo.album;
                                                } else {
                                                    trackInfoAlbum = trackItem.album;
                                                }
                                                if (metainfo.year.length() > 0) {
                                                    trackInfoYear = metainfo.year;
                                                } else {
                                                    trackInfoYear = trackItem.year;
                                                }
                                            }
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    });
                                    return;
                                }
                            }

                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metaInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = trackItem.uri;
                                String audioFolder = playlist.audioFolder;
                                // The audio folder prefixes the asset name, so folder "music" and
                                // item "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                                // item URI unchanged.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                                return;
                            } catch (IOException ioexception) {
                                ioexception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = trackItem.artist;
                                            trackInfoAlbum = trackItem.album;
                                            trackInfoYear = trackItem.year;
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    });
                                    return;
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(metaInfoCallback);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            refreshTrackInfoViews();
        }
    }

    /**
     * Title, artist, album, year, status and description each fill their text view. Every section
     * except the title shows its heading, divider and text only when its value is non-empty and
     * hides all three otherwise. An empty title shows the track_has_no_title string.
     */
    private void refreshTrackInfoViews() {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            if (trackInfoTitle!= null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
            } else {
                titleText.setText(getString(R.string.track_has_no_title));
            }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist!= null && trackInfoArtist.length() > 0) {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum!= null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear!= null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
                yearText.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast!= null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription!= null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    // Scrolling is posted so it runs after the new text is laid out; an immediate
                    // scrollTo could be clamped to the old content height.
                    scrollview.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }

                    });
                }
                return;
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
            }
            return;
        }
    }

    /**
     * Refreshes only when the dialog view exists, because the instance method dereferences it
     * directly.
     */
    static void refreshTrackInfoViews(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        if (activity.trackInfoView != null) {
            activity.refreshTrackInfoViews();
        }
    }

    /**
     * Nulls every info field and resets the scroll offset, which hides every section except the
     * title on the next refresh.
     */
    static void clearTrackInfo(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = null;
        activity.trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match the request types, and 3 becomes ringtone type 4. A denial does
     * nothing, other codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status expands again and a SAVED status
     * reloads with a one-day limit; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * saved and onCreate restores 0. The pending item is saved only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Binds with the START action and player-type extra unless bound or a bind is pending. It
     * registers the service, ringtone and playlist receivers on the local broadcast manager, then
     * refreshes the UI; that refresh does nothing until the service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("os.useful.radio.manele.romania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("os.useful.radio.manele.romania.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("os.useful.radio.manele.romania.broadcast.STATE_CHANGED");
            intentfilter.addAction("os.useful.radio.manele.romania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("os.useful.radio.manele.romania.broadcast.POSITION_CHANGED");
            intentfilter.addAction("os.useful.radio.manele.romania.broadcast.TRACK_CHANGED");
            intentfilter.addAction("os.useful.radio.manele.romania.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("os.useful.radio.manele.romania.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds, and unregisters every receiver. Cached views are dropped so they
     * are looked up again, and the refresh action is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The foreground color is always
     * passed on, where -1 again means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            themeColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The group id encodes the action and the item id the track index, and onContextItemSelected
     * decodes both. The info entry is added only when the item exists; ringtone needs a phone
     * radio as well as its flag.
     */
    @Override
    public void buildTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null) {
            menu.setHeaderTitle(audioitem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, and -1 goes straight to the superclass. The group id picks
     * the action: 6 info, 1-3 ringtone types, 4 share, 11 download and play, 12 download, 13
     * cancel download, 19 delete, 14/15 play, 16 pause, 17 stop, 18 clear position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId) {

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null)
                        {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrackItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Each ringtone type first needs write-settings access and then storage
                    // permission; the pending pair carries the track through both steps.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification
                    if (notificationAllowed)
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmAllowed)
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {

                        Intent shareintent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(trackIndex);
                            if (audioitem != null) {
                                String s = formatNowPlaying(audioitem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }

                                shareintent = new Intent("android.intent.action.SEND");
                                shareintent.setType("text/plain");
                                shareintent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareintent != null) {
                            startActivity(shareintent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {

                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable()) {
                            if (!audioitem.type.isLiveStream()) {

                                // Two fresh request codes keep the play and load PendingIntents
                                // apart from earlier ones, since PendingIntents differing only in
                                // extras would otherwise be reused.
                                int requestCode = RequestCodes.next();
                                Playlist playlist1 = playlist;
                                String title = audioitem.title;
                                // The play intent carries the playlist id, the manager's action
                                // prefix and a PendingIntent for reloading PLAYLIST_FILENAME, so
                                // the service can rebuild the playlist and start the track after
                                // the download.
                                Intent playIntent = new Intent("os.useful.radio.manele.romania.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("os.useful.radio.manele.romania.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("os.useful.radio.manele.romania.extra.PLAYER_TYPE", 3);
                                if (playlist1 != null) {
                                    playIntent.putExtra("os.useful.radio.manele.romania.extra.PLAYLIST_ID", playlist1.id);
                                }
                                playIntent.putExtra("os.useful.radio.manele.romania.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("os.useful.radio.manele.romania.extra.TITLE", title);
                                }

                                Intent loadIntent = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("os.useful.radio.manele.romania.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                        this, RequestCodes.next(),
                                        loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(
                                        this, requestCode,
                                        playIntent, 0);
                                if (autoplayIntent != null)
                                {
                                    // A connected cache service downloads directly; otherwise a
                                    // DOWNLOAD intent starts it with the same autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioitem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent("os.useful.radio.manele.romania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", audioitem.uri);
                                        intent.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", true);
                                        intent.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Downloads without playing, through the connected service or a DOWNLOAD intent
                // with AUTOPLAY false. Live streams and items that are not downloadable are
                // skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable())
                        {
                            if (!audioitem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioitem.uri);
                                } else {
                                    intent = new Intent("os.useful.radio.manele.romania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", audioitem.uri);
                                    intent.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null)
                        {
                            AudioCacheService audiocacheservice = audioCacheService;
                            String uri = audioitem.uri;
                            // Only queued or downloading entries get a cancel, which
                            // FileDownloader receives with the URI, a timestamp and the active
                            // cache file name.
                            if (audiocacheservice.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status currentState = audiocacheservice.currentCache.getStatus(uri);
                                if (currentState == CacheItem.Status.QUEUED
                                        || currentState == CacheItem.Status.DOWNLOADING) {

                                    Intent cancelIntent = new Intent("os.useful.radio.manele.romania.FileDownloader.action.CANCEL", null, audiocacheservice.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("os.useful.radio.manele.romania.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("os.useful.radio.manele.romania.extra.AUDIO_CACHE_FILENAME", audiocacheservice.currentFilename);
                                    audiocacheservice.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioitem.uri);
                            }
                            else
                            {
                                intent = new Intent("os.useful.radio.manele.romania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", audioitem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds this playlist and the chosen row is its
                        // current track, so another row's menu cannot pause or stop the service.
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // clear position
                    // Resets the service position only for the current track. The cached size is
                    // set to 0 whenever the cache service is connected, and the list is redrawn
                    // only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean playingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playingCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePosition(false);

                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            }
                            handled = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"os.useful.radio.manele.romania.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "os.useful.radio.manele.romania.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * update buttons, blinking and time and then redraw the list. Position, now-playing text and
     * errors update their labels; TRACK_CHANGED gets no handling of its own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("os.useful.radio.manele.romania.broadcast.STATE_CHANGED".equals(s)) {
                String stateName = intent.getStringExtra("os.useful.radio.manele.romania.extra.STATE");
                intent.getIntExtra("os.useful.radio.manele.romania.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {

                    // Paused starts the blinking label if it is not already running; Preparing,
                    // Stopped and Playing stop it and leave the label visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            BlinkTimer blinktimer = blinkTimer;
                            if (!blinktimer.running) {
                                blinktimer.handler.postDelayed(blinktimer.runnable, blinktimer.delay);
                                blinktimer.running = true;
                            }
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            BlinkTimer blinktimer2 = blinkTimer;
                            blinktimer2.handler.removeCallbacks(blinktimer2.runnable);
                            blinktimer2.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            BlinkTimer blinktimer1 = blinkTimer;
                            blinktimer1.handler.removeCallbacks(blinktimer1.runnable);
                            blinktimer1.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks any title other than the no_track placeholder.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            BlinkTimer blinktimer3 = blinkTimer;
                            blinktimer3.handler.removeCallbacks(blinktimer3.runnable);
                            blinktimer3.running = false;
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("os.useful.radio.manele.romania.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null)
                {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("os.useful.radio.manele.romania.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else
                {
                    int position = intent.getIntExtra("os.useful.radio.manele.romania.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else {

                if ("os.useful.radio.manele.romania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {

                    String nowPlayingText = intent.getStringExtra("os.useful.radio.manele.romania.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped service blanks the title unless it
                    // is already the placeholder, which keeps it consistent with the Stopped
                    // branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                }

                // TRACK_CHANGED fails the first test. Only ERROR with a message replaces the
                // title.
                if (!"os.useful.radio.manele.romania.broadcast.TRACK_CHANGED".equals(s)
                        && "os.useful.radio.manele.romania.broadcast.ERROR".equals(s)) {

                    String errorMessage = intent.getStringExtra("os.useful.radio.manele.romania.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both replace the playlist, force repeat
     * OFF and keep the previous play mode, sync with the service and refresh the list. NOT_LOADED
     * falls back to expansion, and ERROR with status ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;
            if ("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean autoPlay = true;
                // Decided before the playlist is replaced: true when the service exists and has no
                // playlist or the same one. When true, the new list is also handed to the service.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    autoPlay = false;
                }

                Playlist.RepeatMode playRepeat = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous playlist's mode carries over.
                Playlist.PlayMode playMode = currentPlayMode();
                Playlist newPlaylist = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = playRepeat;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back through the manager.
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restores the blinking label when the service is paused on the newly loaded
                    // playlist.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            BlinkTimer blinktimer = blinkTimer;
                            if (!blinktimer.running) {
                                blinktimer.handler.postDelayed(blinktimer.runnable, blinktimer.delay);
                                blinktimer.running = true;
                            }
                        }
                    }
                }

                return;
            }

            if ("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }

            if ("os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean autoPlay = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    autoPlay = false;
                }

                Playlist.RepeatMode playRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlayMode playMode = currentPlayMode();
                Playlist newPlaylist = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = playRepeat;
                    playlist.playMode = playMode;
                    syncWithServicePlaylist(playlist);

                    // No save here, because expansion was requested with SAVE_AFTER_EXPANDING; the
                    // refresh action ends once the result is applied.
                    refreshPlaylistAdapter();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }

            if (!"os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Any status other than ERROR_EXPANDING returns without changes.
                status  = intent.getStringExtra("os.useful.radio.manele.romania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        default:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist item in the background. Pinned entries whose
     * file is gone are unpinned; downloaded entries are pinned if the file exists and reset to
     * NONE if not. Queued entries are re-enqueued when downloading is possible, and stale playing
     * entries become STOPPED. It returns whether anything changed, and onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as available here, because existing files can still be
                // played.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean canDownload = ConnectivityChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the empty item takes the place
                        // of the current one, so no row matches it.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioitem = activity.playlist.getItem(index);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean sameItem;
                            if (currentItem != null && audioitem.uri != null && currentItem.uri != null) {
                                // URIs are normalized and compared ignoring case to find the row
                                // the service is playing.
                                sameItem = AudioItem.normalizeUri(audioitem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                sameItem = false;
                            }
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheitem.filename))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status itemStatus = cacheitem.status;
                                if (canDownload && itemStatus == CacheItem.Status.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioitem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !sameItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the live
                            // service state and is marked changed even when the value is the same.
                            if (isCurrentPlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download reconciliation runs, and nothing
                    // is re-enqueued.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioitem = activity.playlist.getItem(index);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                if (cacheitem.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheitem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheitem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * doInBackground reads the activity through this field without a null check, so it has to
         * be set before execute.
         */
        Shoutcastradio_1576662024_6c9c2e36f1 activity;
    }

}
