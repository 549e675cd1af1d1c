/*
 * Plays one Playlist item at a time with a single MediaPlayer, driven by start intents (play,
 * pause, stop, previous, next) and by the player's prepared, completion and error callbacks. Every
 * state change goes through setState, which copies the state into the playlist, broadcasts it
 * locally, runs a once-a-second position ticker while playing, and keeps the foreground
 * notification while preparing or playing. A play request naming another playlist first sends that
 * playlist's load intent and plays once the loaded broadcast arrives. The static instance lets
 * reloaded playlist copies be swapped in on the main thread.
 */
package os.useful.radio.manele.romania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer, keeps the playlist's current index and player
 * state up to date and reports through local broadcasts. Runs in the foreground while preparing
 * or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped also covers never started and failed. Preparing lasts from prepareAsync until
     * onPrepared or onError.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "os.useful.radio.manele.romania.";
    private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The live instance, so the playlist manager can hand it a reloaded copy of its playlist.
    private static AudioService instance;

    /**
     * Taken from each PLAY intent's PLAYER_TYPE extra when present, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean resumePosition;
    // Position saved by pause/stop for currentItem, used when resumePosition is set.
    private int savedPosition;
    private Handler handler;
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * The ticker reschedules itself only while Playing, so it ends by itself in any other state.
     * setState also removes it on each change.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent i = new Intent(PACKAGE + "broadcast.POSITION_CHANGED");
                i.putExtra(PACKAGE + "extra.SEEK_POSITION", getPosition());
                broadcast(i);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist from Android O on, and this channel must exist before
        // startForeground uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is loaded first only when both the id and the load intent are given and
            // no playlist, or one with another id, is held. For example, id "b" while "a" is held
            // loads "b", while id "a" plays from the current copy.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() moves the playlist's index, and then that index is played. Without a
            // playlist the request is ignored.
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceType.MANUAL);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterPlaylistLoadedReceiver();
        handler.removeCallbacks(positionTicker);
        // The field is cleared only when it still points to this service, so a newer instance
        // created meanwhile is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static void playlistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    public static void playlistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    // Called from the manager's worker thread; the swap happens on the main thread. A copy with
    // no stations (the shell of a list still to be expanded) is not taken.
    private static void adopt(final Playlist copy) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The copy replaces the current playlist only while a service runs, the copy has
                // items, and isSamePlaylist says it is the playlist already held.
                if (service != null && copy != null && copy.size() > 0 && copy.isSamePlaylist(service.playlist)) {
                    service.takeCopy(copy);
                }
            }
        });
    }

    private void takeCopy(Playlist copy) {
        // Finds the playing item in the copy by uri, ignoring case, so the copy's current index
        // points at what is playing even if the order changed.
        if (currentItem != null && currentItem.uri != null && copy.items != null) {
            for (int n = 0; n < copy.items.size(); n++) {
                if (currentItem.uri.equalsIgnoreCase(copy.items.get(n).uri)) {
                    copy.setCurrentIndex(n);
                    break;
                }
            }
        }
        // The copy takes over the player state, so anyone reading the playlist sees the live
        // state.
        copy.playerState = state;
        playlist = copy;
    }

    // Sends the manager's load intent and plays the track once that playlist is loaded.
    private void loadAndPlay(final String playlistId, String prefix, PendingIntent loadIntent, final int index) {
        // Only one pending load is kept, and a newer request replaces the earlier listener.
        unregisterPlaylistLoadedReceiver();
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other playlists are ignored, and the listener stays registered.
                if (!playlistId.equals(intent.getStringExtra("os.useful.radio.manele.romania.PlaylistManager.extra.PLAYLIST_ID"))) {
                    return;
                }
                unregisterPlaylistLoadedReceiver();
                // The loaded playlist is read from the manager's static getCurrentPlaylist. If
                // that returns null, the track is not played.
                Playlist loaded = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(index);
                }
            }
        };
        // The action prefix comes from the start intent, so it must match the one the loading
        // manager broadcasts with.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the listener, and nothing plays.
            unregisterPlaylistLoadedReceiver();
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    // Plays the playlist's item at index; the item already loaded is resumed or left playing.
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // For the same item with a live player, a paused player resumes and a preparing or playing
        // one is left alone, so pressing play twice does not restart the track.
        if (player != null && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        releasePlayer();
        // savedPosition survives only when the same item is played again after its player was
        // released, for example play after stop.
        if (!AudioItem.isSame(item, currentItem)) {
            savedPosition = 0;
        }
        currentItem = item;
        // TRACK_CHANGED and the new title are broadcast before preparing starts.
        broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
        Intent text = new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(item.uri);
        } catch (IOException | IllegalArgumentException e) {
            // A bad uri fails at once, without entering Preparing.
            fail();
            return;
        }
        setState(State.Preparing);
        // Preparation is asynchronous, and onPrepared or onError continues from here.
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The position is saved so that a later re-preparation can resume from it when
            // resumePosition is set.
            savedPosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (state == State.Playing || state == State.Paused) {
            // The position is read only in states where the player exists and has been prepared.
            savedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void advance(Playlist.AdvanceType type) {
        if (playlist == null) {
            return;
        }
        playlist.next(type);
        int index = playlist.getCurrentIndex();
        // -1 means the playlist has no next track, so playback stops and the service ends.
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // Reports the failed item as an ERROR after the Stopped state, so the message stays shown.
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        Intent i = new Intent(PACKAGE + "broadcast.ERROR");
        i.putExtra(PACKAGE + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText()));
        broadcast(i);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // For example, if a file is stopped at 42000 ms and played again with resumePosition set,
        // playback seeks to 42000 ms before starting.
        if (resumePosition && savedPosition > 0) {
            mp.seekTo(savedPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Released first, so a repeated track is prepared again rather than treated as playing.
        releasePlayer();
        // A finished track means the next one starts from its beginning.
        savedPosition = 0;
        advance(Playlist.AdvanceType.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent i = new Intent(PACKAGE + "broadcast.STATE_CHANGED");
        i.putExtra(PACKAGE + "extra.STATE", newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(i);
        // The ticker is removed first, so at most one is ever scheduled.
        handler.removeCallbacks(positionTicker);
        if (newState == State.Playing) {
            handler.postDelayed(positionTicker, 1000L);
        }
        if (newState == State.Preparing || newState == State.Playing) {
            // Repeated calls update the same notification id with the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // true also removes the notification when paused or stopped.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        if (playlist != null && playlist.activityClassName != null) {
            // Tapping the notification opens the playlist's activity with fromNotification set.
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            // With request code 0, FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
            // intent to the same target.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public void setResumePosition(boolean resume) {
        resumePosition = resume;
    }

    public void resetPosition() {
        savedPosition = 0;
        // A live stream is not rewound. Only files in Playing or Paused seek back to the start.
        if ((state == State.Playing || state == State.Paused) && !currentItem.type.isLiveStream()) {
            player.seekTo(0);
        }
    }

    /** Playback position in ms, or -1 when nothing is playing or paused. */
    public int getPosition() {
        if (state == State.Playing || state == State.Paused) {
            // Only in these states does a prepared player exist to ask for its position.
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item comes from the network rather than a local file. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasPublicUrl();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlayMode getPlayMode() {
        // The defaults apply when no playlist is set.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist, the mode is not stored.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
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
