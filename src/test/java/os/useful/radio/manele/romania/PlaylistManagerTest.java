/*
 * Drives the playlist manager service through its intents and through the radio screen, and
 * records each local broadcast it sends into `events` as "NAME STATUS" text. `record()` must run
 * before anything is started, or early broadcasts are lost. Each test then pumps the host until
 * the expected text appears. Stations come either from a `RadioServer` that resolves the .pls
 * links, from a hand-built socket, or from the saved JSON file in the app's files directory. The
 * tests rewrite, damage or replace that file to reach each load result.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shoutcast.RadioServer;

/** The playlist manager's jobs as the radio screen drives them: its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The playlist file, found through `getFileStreamPath` in the app's private files directory.
     */
    private static final String FILE = "Shoutcastradio_1576662024_6c9c2e36f1_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Prefix shared by the manager's action names (PM + "action." + name) and broadcast names (PM
     * + "broadcast." + name).
     */
    private static final String PM = "os.useful.radio.manele.romania.Shoutcastradio_1576662024_6c9c2e36f1.PlaylistManager.";
    private final AppHost host = new AppHost();
    /** Broadcast names (without prefix) with their status: the STATUS extra, or for LOADED the status then. */
    private final List<String> events = new ArrayList<>();

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
        record();
        RadioServer server = RadioServer.start();
        ActivityController<Shoutcastradio_1576662024_6c9c2e36f1> first;
        try {
            first = start();
            host.pumpUntil(() -> events.contains("PLAYLIST_SAVED"), 10_000);
        } finally {
            server.stop();
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertStations(first.get());
        String saved = new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
        // `JSONObject` writes "/" as "\/", so this finds the stream address the .pls link resolved
        // to, and it requires that no .pls link remains.
        assertTrue(saved, saved.contains("localhost:8000\\/radio3\"") && !saved.contains(".pls"));
        // The screen to open from the playing notification survives the expansion.
        assertTrue(saved, saved.contains(Shoutcastradio_1576662024_6c9c2e36f1.class.getName()));

        // Cleared so that the wait below sees only the save caused by tearing the screen down, not
        // the earlier one.
        events.clear();
        first.pause().stop().destroy();
        host.pumpUntil(() -> events.contains("PLAYLIST_SAVED"), 5_000);
        events.clear();
        // The server is down: the stations can only come from the saved file.
        Shoutcastradio_1576662024_6c9c2e36f1 second = start().get();
        // The status is FRESH because the file is only moments old.
        assertEquals("PLAYLIST_LOADED FRESH", events.get(0));
        assertFalse(events.toString(), events.toString().contains("EXPANDED"));
        assertStations(second);
    }

    @Test
    public void refreshReExpandsWithItsSpinnerUntilExpandedOrError() throws Exception {
        record();
        RadioServer server = RadioServer.start();
        Shoutcastradio_1576662024_6c9c2e36f1 activity;
        MenuItem refresh;
        try {
            activity = start().get();
            host.pumpUntil(() -> events.contains("PLAYLIST_SAVED"), 10_000);
            Menu menu = shadowOf(activity).getOptionsMenu();
            refresh = menu.findItem(R.id.refresh);
            events.clear();
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            host.pumpUntil(() -> events.contains("PLAYLIST_EXPANDED"), 10_000);
            // A null action view means the spinner was removed once PLAYLIST_EXPANDED arrived.
            assertEquals(null, refresh.getActionView());
        } finally {
            server.stop();
        }
        events.clear();
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pumpUntil(() -> events.contains("PLAYLIST_ERROR ERROR_EXPANDING"), 10_000);
        assertEquals(null, refresh.getActionView());
        assertStations(activity);
    }

    @Test
    public void loadTakesAFileUpToADayOldAndNoStaleFutureOrDamagedOne() throws Exception {
        record();
        Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(host.app).loadFromResources(host.app).build());
        send("SAVE", 0);
        await("PLAYLIST_SAVED");
        long now = System.currentTimeMillis();
        // now − DAY + 60,000 is 23 h 59 min old, just inside a maximum age of DAY.
        stamp(now - DAY + 60_000);
        send("LOAD", DAY);
        await("PLAYLIST_LOADED FRESH");
        assertEquals(3, Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getCurrentPlaylist().size());
        // now − DAY − 60,000 is 24 h 1 min old, just past the limit.
        stamp(now - DAY - 60_000);
        send("LOAD", DAY);
        await("PLAYLIST_NOT_LOADED STALE");
        stamp(now + 60_000);
        send("LOAD", DAY);
        await("PLAYLIST_NOT_LOADED STALE");
        // Max age 0, as in the service's load intent, takes a file of any age.
        stamp(now - 30 * DAY);
        host.app.startService(Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.createLoadIntent(host.app, FILE));
        await("PLAYLIST_LOADED FRESH");

        // JSON cut off inside the items array, so parsing it fails.
        Files.write(file().toPath(), "{\"id\": \"x\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        send("LOAD", DAY);
        await("PLAYLIST_NOT_LOADED ERROR_LOADING");
        // A directory at the file's path makes the next SAVE unable to open it for writing.
        assertTrue(file().delete() && file().mkdir());
        send("SAVE", 0);
        await("PLAYLIST_ERROR ERROR_SAVING");
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        record();
        // A named pipe holds the load in openFileInput until the test writes the file's content.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        send("LOAD", DAY);
        // Waits until some thread's stack shows it stuck in `openFileInput`, the point where
        // cancelling must take effect.
        host.pumpUntil(() -> Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.toString(stack).contains("openFileInput")), 5_000);
        send("CANCEL", 0);
        host.pump();
        // Writing to the pipe unblocks the reader. `await` then requires the cancel result as the
        // only broadcast, with no LOADED.
        try (OutputStream out = new FileOutputStream(file())) {
            out.write("{\n\"id\": \"x\"\n}\n".getBytes(StandardCharsets.UTF_8));
        }
        await("PLAYLIST_ERROR CANCELLED_LOADING");
    }

    @Test
    public void cancelStopsARunningExpansionWithoutSaving() throws Exception {
        record();
        // Listens on loopback at the "radio.port" system property, defaulting to 8000, the port
        // the station links use.
        try (ServerSocket radio = new ServerSocket(Integer.getInteger("radio.port", 8000), 50, InetAddress.getLoopbackAddress())) {
            // Holds the first accepted connection; its arrival shows the expansion has reached the
            // network fetch.
            BlockingQueue<Socket> fetches = new ArrayBlockingQueue<>(1);
            new Thread(() -> {
                try {
                    fetches.add(radio.accept());
                } catch (IOException e) {
                    // closed
                }
            }).start();
            // As the screen's expandPlaylist does: an empty shell, then EXPAND with the station arrays.
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(host.app);
            shell.path = "radio_playlist_0";
            Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.setCurrentPlaylist(shell.build());
            Intent expand = intent("EXPAND", 0);
            expand.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_files);
            expand.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_titles);
            expand.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_descriptions);
            expand.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_types);
            expand.putExtra("os.useful.radio.manele.romania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            host.app.startService(expand);
            // Waits until the manager has connected, so the cancel lands mid-fetch.
            host.pumpUntil(() -> !fetches.isEmpty(), 5_000);
            send("CANCEL", 0);
            host.pump();
            // The .pls link is answered only now, after the cancel.
            try (Socket fetch = fetches.take()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(fetch.getInputStream(), StandardCharsets.US_ASCII));
                // Reads the request header lines up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                    // request head
                }
                // A minimal HTTP/1.0 response whose body lists one stream, enough for the fetch to
                // finish after the cancel.
                fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[playlist]\nFile1=http://localhost:8000/radio3\n"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            await("PLAYLIST_ERROR CANCELLED_EXPANDING");
        }
        // Pumped again so that any late EXPANDED or SAVED broadcast would show up in `events`
        // before the checks below.
        host.pump();
        assertEquals("[]", events.toString());
        assertFalse(file().exists());
    }

    /**
     * Builds an explicit intent for the manager service. It carries action PM + "action." +
     * action, the test's file name, and a maximum file age in milliseconds.
     */
    private Intent intent(String action, long maxAge) {
        Intent intent = new Intent(PM + "action." + action, null, host.app, Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.class);
        intent.putExtra(Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.EXTRA_FILENAME, FILE);
        return intent.putExtra(Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private void send(String action, long maxAge) {
        host.app.startService(intent(action, maxAge));
    }

    /** Waits for the broadcast, which must be the only one since the last. */
    private void await(String event) {
        // Pumps until any broadcast arrives, then requires the list to equal exactly this one, so
        // an extra or different broadcast fails. Clearing it lets the next `await` start empty.
        host.pumpUntil(() -> !events.isEmpty(), 10_000);
        assertEquals(List.of(event), events);
        events.clear();
    }

    private void stamp(long timestamp) throws Exception {
        // Reads the saved JSON, replaces only its "timestamp" field and writes it back, so a file
        // can be aged without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        Files.write(file().toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void record() {
        // Listens for the five broadcast names with the default category. Each one is added to
        // `events` as its name after the prefix, plus a status. For example, NOT_LOADED with
        // STATUS "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND", and a SAVED broadcast with
        // no status becomes just "PLAYLIST_SAVED".
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(PM.length() + "broadcast.".length());
                String status = intent.getStringExtra(Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.EXTRA_STATUS);
                if (name.equals("PLAYLIST_LOADED")) {
                    // LOADED carries no STATUS extra here, so the manager's status is read at the
                    // moment the broadcast is received.
                    status = Shoutcastradio_1576662024_6c9c2e36f1_PlaylistManager.getStatus(host.app).name();
                }
                // ERROR broadcasts are recorded as "PLAYLIST_ERROR " plus their status, for
                // example "PLAYLIST_ERROR ERROR_SAVING".
                events.add(name.equals("ERROR") ? "PLAYLIST_ERROR " + status : status == null ? name : name + " " + status);
            }
        }, filter);
    }

    private ActivityController<Shoutcastradio_1576662024_6c9c2e36f1> start() {
        // Opens the screen from the package's launcher intent, the way a user would.
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Shoutcastradio_1576662024_6c9c2e36f1> controller =
                Robolectric.buildActivity(Shoutcastradio_1576662024_6c9c2e36f1.class, launcher).setup();
        // `setup()` runs the start-up lifecycle. Stations then arrive later, so this waits until
        // the list's adapter holds at least one row.
        host.pumpUntil(() -> controller.get().playlistView.getAdapter() != null
                && controller.get().playlistView.getAdapter().getItemCount() > 0, 10_000);
        return controller;
    }

    private static void assertStations(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        // Three stations. The third must show the stream address from its resolved link, not the
        // link itself.
        TrackListAdapter list = (TrackListAdapter) activity.playlistView.getAdapter();
        assertEquals(3, list.getItemCount());
        assertEquals("http://localhost:8000/radio3", list.getItem(2).uri);
        assertEquals("Radio 3", list.getItem(2).title);
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }
}
