/*
 * Runs playlist load, expand and save requests, plus cancellation, as an IntentService, so
 * onHandleIntent handles one intent at a time on a worker thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which lets the static status
 * helpers answer from any component, and reports the outcome through LocalBroadcastManager
 * broadcasts. The static currentPlaylist links the actions: a load sets it, an expand reads and
 * replaces it, and a save writes it to a file. A cancel intent is caught in onStartCommand on the
 * main thread and flags the running loader or expander.
 */
package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager extends IntentService {
    final static String EXTRA_FILENAME = "os.useful.radio.manele.romania.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = "os.useful.radio.manele.romania.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "os.useful.radio.manele.romania.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "os.useful.radio.manele.romania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "os.useful.radio.manele.romania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * ACTION_LOAD uses one day.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "os.useful.radio.manele.romania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "os.useful.radio.manele.romania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "os.useful.radio.manele.romania.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "os.useful.radio.manele.romania.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_LOAD = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the worker thread and read or changed on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel command and not reset in this class, so later load and expand intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager() {
        super("Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, so the stored file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The prefix begins every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use a
     * shorter one.
     */
    public static String getActionPrefix() {
        return "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.";
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough. It returns
     * null when the loader is cancelled or stopped, and also when the file is stale, missing or
     * unreadable, where the status set here tells which. Example: maxAge is one day and the file's
     * timestamp is two days old, so delta exceeds maxAge, the status becomes STALE and the result
     * is null. A timestamp later than now also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.state == Playlist.PlaylistLoader.LoadState.STOPPED) {
                    return null;
                }
                long delta = now - this.loader.timestamp;
                if (maxAge > 0L && (delta < 0L || delta > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent broadcasts it.
                    AudioService.playlistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last step of any instance, and returns
     * UNKNOWN when nothing was stored. valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * EXTRA_STATUS carries the status already set, which tells receivers which step failed; the
     * filename and playlist id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so a getStatus call right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
     * storage; otherwise a loader built around the playlist writes it, and SAVED or ERROR_SAVING
     * follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must exist before any intent is handled, since each action ends in a
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is pending or running is marked cancelled unless a save is under way, so a
     * saving loader is left as it is; an expander in those states is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
            ((this.loader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) &&
            ((this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                (this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets its working status first, so isLoadingOrExpanding and isSavingOrExpanding
     * report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading returns, so a cancel that arrived during the load
                // overrides a loaded playlist; an expander left cancelled by an earlier expand
                // request also counts.
                if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status extra tells receivers why loading failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the playlist left by an earlier load or expand; without one
                // it fails at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource ID defaults to 0 when absent, and getStringArray then throws
                // Resources.NotFoundException, so callers must pass all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag is true and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if ((playlist != null) && (res != null)) {
                        // The new expander copies the source playlist's directory and its default
                        // artwork, artist, album and activity class, then turns the four string
                        // arrays into a new playlist.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.baseDirectory = playlist.baseDirectory;
                            expander.defaultArtwork = playlist.defaultArtwork;
                            expander.defaultArtist = playlist.defaultArtist;
                            expander.defaultAlbum = playlist.defaultAlbum;
                            expander.activityClassName = playlist.activityClassName;
                            expanded = expander.expand(files, titles, descrs, types).toPlaylist();
                        }
                    }
                }
                // Cancellation takes priority over a result, as in the load branch.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // broadcast sent; a requested save then moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    AudioService.playlistExpanded(expanded);
                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point, for example the result of
                // the last expand.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, which is why cancellation is done
     * here. It flags the current loader and expander and stops the service, whose onDestroy
     * cancels them again if they are still pending or running. Every intent, the cancel one
     * included, is still passed to super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
