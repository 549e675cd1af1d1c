/*
 * Drives AudioService from the radio screen, with AppHost standing in for the system and a
 * RadioServer for the stations, and checks both what the service plays and what the screen shows.
 * Most tests launch the screen, which starts the first station, then tap buttons, menu items or
 * rows and wait with until, which moves the main looper's clock so that prepared streams start.
 * The adoption test feeds lists through AudioService's static hooks, and the last test, which
 * needs no server, checks the index rules of next and previous in every mode.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import os.useful.radio.manele.romania.Playlist.AdvanceType;
import os.useful.radio.manele.romania.Playlist.PlayMode;
import os.useful.radio.manele.romania.Playlist.RepeatMode;
import shoutcast.RadioServer;

/** Playback through AudioService, driven from the radio screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of every extra key, also turned into the PLAY action in the adoption test.
     */
    private static final String X = "os.useful.radio.manele.romania.extra.";
    /**
     * The file the screen's playlist manager loads; the adoption test saves a list there.
     */
    private static final String FILE = "Shoutcastradio_1576662024_6c9c2e36f1_playlist.json";
    private AppHost host;
    /**
     * AppHost's single AudioService instance, the same one the screen binds to.
     */
    private AudioService service;

    /** Launches the screen, which plays the first station by itself (autoPlayOnStart). */
    private Shoutcastradio_1576662024_6c9c2e36f1 launch() {
        host = new AppHost();
        service = host.service(AudioService.class);
        Shoutcastradio_1576662024_6c9c2e36f1 a = host.launch();
        // Waits for playback, then checks it started at index 0.
        until(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        return a;
    }

    private void tap(Shoutcastradio_1576662024_6c9c2e36f1 a, int id) {
        AppHost.clickOn(a, id);
        // Pumps so that any intents the click started reach the service.
        host.pump();
    }

    private void menu(Shoutcastradio_1576662024_6c9c2e36f1 a, int id) {
        // Calls the options handler directly with a fake item of that id.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /** Pumps with the clock running (a stream takes 100 ms to prepare) until cond holds. */
    private void until(BooleanSupplier cond) {
        host.pumpUntil(() -> {
            // The clock moves inside the condition, so every poll advances it, not only the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.getAsBoolean();
        }, 10_000);
    }

    private void playing(String title) {
        // Both must hold: playing, and the current item titled title.
        until(() -> service.isPlaying() && title.equals(service.getCurrentItem().title));
    }

    private static String text(Shoutcastradio_1576662024_6c9c2e36f1 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertPauseShown(Shoutcastradio_1576662024_6c9c2e36f1 a, boolean pause) {
        // Pause and play are shown one at a time, pause while playing.
        assertEquals(pause, a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!pause, a.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    private static Playlist stations(String path) {
        // Builds a playlist from the resources at path through the expander.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        e.path = path;
        return e.loadFromResources(RuntimeEnvironment.getApplication()).build();
    }

    @Test
    public void tapOnStationPlaysItAndControlsFollow() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            // Row 1 is Radio 2, clicked through the list's own handler.
            a.playlistView.getChildAt(1).performClick();
            playing("Radio 2");
            host.pass(Duration.ofSeconds(2));
            assertEquals("Radio 2", text(a, R.id.track_title));
            // pass moves two one-second steps, so the elapsed time reads 0:02.
            assertEquals("0:02", text(a, R.id.time_current));
            assertPauseShown(a, true);
            // Only the playing row is activated.
            assertTrue(a.playlistView.getChildAt(1).isActivated());
            assertFalse(a.playlistView.getChildAt(0).isActivated());
            // Opened again from the launcher, its list loaded before the service connects: the
            // station that plays is kept.
            shadowOf(host.app).declareActionUnbindable("os.useful.radio.manele.romania.audio.action.START");
            host.launch();
            List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
            // The binder comes from the same service instance, so the new screen meets the station
            // already playing.
            bound.get(bound.size() - 1).onServiceConnected(new ComponentName(host.app, AudioService.class),
                    service.onBind(new Intent(host.app, AudioService.class)));
            host.pass(Duration.ofSeconds(1));
            assertTrue(service.isPlaying());
            assertEquals("Radio 2", service.getCurrentItem().title);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pauseResumeAndStopFromButtonsAndMenu() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            tap(a, R.id.pause);
            assertTrue(service.isPaused());
            assertPauseShown(a, false);
            tap(a, R.id.play);
            playing("Radio 1");
            assertPauseShown(a, true);
            tap(a, R.id.stop);
            assertTrue(service.isStopped());
            assertPauseShown(a, false);
            tap(a, R.id.play);
            playing("Radio 1");
            menu(a, R.id.stop);
            assertTrue(service.isStopped());
            // Stopping resets the shown elapsed time.
            assertEquals("0:00", text(a, R.id.time_current));
        } finally {
            server.stop();
        }
    }

    @Test
    public void nextAndPreviousMoveInServiceOrOnTheList() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            tap(a, R.id.next);
            playing("Radio 2");
            tap(a, R.id.prev);
            playing("Radio 1");
            // At index 0 with repeat off, previous stays on Radio 1.
            tap(a, R.id.prev);
            playing("Radio 1");
            // With repeat all over three stations, previous wraps from the first to Radio 3 and
            // next wraps back to Radio 1.
            menu(a, R.id.repeat_mode_all);
            tap(a, R.id.prev);
            playing("Radio 3");
            tap(a, R.id.next);
            playing("Radio 1");
            // Another list playing: the buttons move this list's current row only.
            Playlist mine = service.getPlaylist();
            // From here the service plays another list: next moves the screen's list from 0 to 1
            // and selects row 1, while the other list stays at -1.
            Playlist other = stations("other");
            service.setPlaylist(other);
            tap(a, R.id.next);
            assertEquals(1, mine.getCurrentIndex());
            assertEquals(-1, other.getCurrentIndex());
            assertTrue(a.playlistView.getChildAt(1).isSelected());
            tap(a, R.id.prev);
            assertEquals(0, mine.getCurrentIndex());
            // The current item reported is still Radio 1.
            assertEquals("Radio 1", service.getCurrentItem().title);
        } finally {
            server.stop();
        }
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            Playlist list = service.getPlaylist();
            SharedPreferences prefs =
                    a.getSharedPreferences("os.useful.radio.manele.romania.AudioActivity", 0);
            // Each tap of Shuffle flips the mode; each tap of Repeat steps OFF, one, all, OFF.
            String[] shuffleToasts = {"Shuffle is on", "Shuffle is off"};
            // Four taps: even ones (0 and 2) turn shuffle on and odd ones turn it off, each saved
            // under PLAYLIST_MODE and shown in a toast.
            for (int i = 0; i < 4; i++) {
                tap(a, R.id.indicator_shuffle);
                PlayMode mode = i % 2 == 0 ? PlayMode.SHUFFLE : PlayMode.SEQUENTIAL;
                assertEquals(mode, list.playMode);
                assertEquals(mode.name(), prefs.getString("PLAYLIST_MODE", null));
                assertEquals(shuffleToasts[i % 2], ShadowToast.getTextOfLatestToast());
            }
            RepeatMode[] repeats = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
            String[] repeatToasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            // The modes step with i % 3, so the fourth tap (i = 3) lands on ONE_TRACK again.
            for (int i = 0; i < 4; i++) {
                tap(a, R.id.indicator_repeat);
                assertEquals(repeats[i % 3], list.repeatMode);
                assertEquals(repeats[i % 3].name(), prefs.getString("REPEAT_MODE", null));
                assertEquals(repeatToasts[i % 3], ShadowToast.getTextOfLatestToast());
            }
            menu(a, R.id.shuffle_mode_on);
            assertEquals(PlayMode.SHUFFLE, service.getPlayMode());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            menu(a, R.id.repeat_mode_all);
            assertEquals(RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            menu(a, R.id.goto_current_track);
            assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareFromMenuAndContextMenu() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            menu(a, R.id.share);
            Intent sent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            // The share text joins the title and the station's URL.
            assertEquals("Listening to Radio 1 http://localhost:8000/radio1", sent.getStringExtra(Intent.EXTRA_TEXT));
            // Item id 1 in group 4 of the context menu is expected to share Radio 2, the station
            // at row 1.
            RoboMenuItem share = new RoboMenuItem(1);
            share.setGroupId(4);
            assertTrue(a.onContextItemSelected(share));
            sent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Radio 2 http://localhost:8000/radio2", sent.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    @Test
    public void notificationWhilePlayingOpensScreenFromNotification() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            a.playlistView.getChildAt(1).performClick();
            playing("Radio 2");
            // The foreground notification carries the playing station's title.
            Notification n = shadowOf(service).getLastForegroundNotification();
            assertEquals("Radio 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Sending its content intent starts the screen with the fromNotification flag.
            n.contentIntent.send();
            Intent open = shadowOf(host.app).getNextStartedActivity();
            assertTrue(open.getBooleanExtra("fromNotification", false));
            assertEquals(a.getComponentName(), open.getComponent());
            // The screen opened from it follows the playing station.
            Shoutcastradio_1576662024_6c9c2e36f1 b = Robolectric
                    .buildActivity(Shoutcastradio_1576662024_6c9c2e36f1.class, open).setup().get();
            // Waits until the new screen's list shows its three rows.
            host.pumpUntil(() -> b.playlistView.getChildCount() == 3, 10_000);
            assertEquals("Radio 2", service.getCurrentItem().title);
            assertPauseShown(b, true);
            assertEquals("Radio 2", text(b, R.id.track_title));
            tap(b, R.id.stop);
            // Stopping from the second screen takes the service out of the foreground.
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failingStreamShowsErrorInTitleAndStops() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 a = launch();
            // With the server down, AppHost's MediaPlayer shadow finds no 200 answer and schedules
            // an I/O error one millisecond in.
            server.stop();
            a.playlistView.getChildAt(1).performClick();
            // The service stops on Radio 2, and the title shows the failure with the station's
            // name.
            until(() -> service.isStopped() && "Radio 2".equals(service.getCurrentItem().title));
            host.pump();
            assertEquals("Unable to play Radio 2", text(a, R.id.track_title));
            assertPauseShown(a, false);
            assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        } finally {
            server.stop();
        }
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirstAndCopiesAreAdopted() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            host = new AppHost();
            service = host.service(AudioService.class);
            // The list the screen's manager loads, saved under FILE; the service is given another
            // list, so the play intent has to load this one first.
            Playlist saved = stations("Shoutcastradio_1576662024_6c9c2e36f1/radio_playlist_0");
            new Playlist.PlaylistLoader(saved).save(host.app, FILE);
            service.setPlaylist(stations("other"));
            // The autoplay intent the screen builds for a download (context menu group 11).
            Intent play = new Intent(X.replace("extra.", "audio.action.PLAY"), null, host.app, AudioService.class);
            play.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 3).putExtra(X + "PLAYLIST_ID", saved.id)
                    .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getActionPrefix())
                    .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                            Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.createLoadIntent(host.app, FILE),
                            PendingIntent.FLAG_IMMUTABLE));
            host.app.startService(play);
            playing("Radio 2");
            // Radio 2 plays with the saved list's id, so the list was loaded before the track was
            // picked.
            assertEquals(saved.id, service.getPlaylist().id);
            // A reloaded copy is taken, keeping the playing item; another list's copy is not.
            Playlist copy = stations(saved.path);
            // Row 0 is removed from the copy, so the playing Radio 2 moves to index 0 in it.
            copy.items.remove(0);
            AudioService.playlistLoaded(copy);
            // A list with another id is ignored.
            AudioService.playlistLoaded(stations("other"));
            host.pump();
            assertSame(copy, service.getPlaylist());
            assertEquals(0, copy.getCurrentIndex());
            // The adopted copy takes over the playing state.
            assertEquals(AudioService.State.Playing, copy.playerState);
            // An expanded copy is taken too; an empty shell of the list is not.
            Playlist expanded = stations(saved.path);
            AudioService.playlistExpanded(expanded);
            // An expander built from only the id and name has no items loaded, and this shell is
            // not taken.
            AudioService.playlistExpanded(new Playlist.PlaylistExpander(saved.id, saved.name).build());
            host.pump();
            assertSame(expanded, service.getPlaylist());
            // The expanded list keeps Radio 2 at index 1.
            assertEquals(1, expanded.getCurrentIndex());
        } finally {
            server.stop();
        }
    }

    @Test
    public void nextAndPreviousIndexRules() {
        Playlist p = stations("rules");
        // From no current item, a manual next picks index 0.
        p.next(AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last of three items with repeat off, a manual next stays at 2, but an automatic
        // one ends at -1.
        p.next(AdvanceType.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceType.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Previous at index 0 stays there.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        // With ONE_TRACK, an automatic next repeats index 2, a manual next wraps to 0, and
        // previous from 0 wraps to 2.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.next(AdvanceType.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // With ALL_TRACKS, an automatic next wraps from 2 to 0, and previous wraps from 0 to 2,
        // then steps to 1.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.next(AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // In shuffle, for every repeat mode, 30 moves cycle through previous, manual next and
        // automatic next; each must land on a valid index and change it, except an automatic next
        // under ONE_TRACK, which must stay.
        p.playMode = PlayMode.SHUFFLE;
        for (RepeatMode mode : RepeatMode.values()) {
            p.repeatMode = mode;
            for (int i = 0; i < 30; i++) {
                int before = p.getCurrentIndex();
                if (i % 3 == 0) {
                    p.previous();
                } else {
                    p.next(i % 3 == 1 ? AdvanceType.MANUAL : AdvanceType.AUTOMATIC);
                }
                boolean stays = mode == RepeatMode.ONE_TRACK && i % 3 == 2;
                assertTrue(p.isValidIndex(p.getCurrentIndex()));
                assertEquals(stays, before == p.getCurrentIndex());
            }
        }
        // With no items, next leaves the index at -1.
        p.items = new ArrayList<>();
        p.next(AdvanceType.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
    }
}
