package os.useful.radio.manele.romania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import shoutcast.RadioServer;

/** Track info: long press on a station, "Track info" in its context menu, dialogs 3 then 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The port of the stations, overridable with -Dradio.port; statusPage() binds this same port
     * to answer for them.
     */
    private static final int PORT = Integer.getInteger("radio.port", 8000);
    /**
     * JUnit makes a new test instance per test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void showsTheStationServersStatus() throws Exception {
        RadioServer server = RadioServer.start();
        // The raw socket connects before the app launches so the server has one listener when the
        // status is read; try-with-resources closes it before the finally block stops the server.
        try (Socket listener = new Socket("localhost", PORT)) {
            server.setSongTitle("Artist - Song, live");
            listener.getOutputStream().write("GET /radio1 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().readNBytes(200); // past the ICY header: counted as a listener
            Shoutcastradio_1576662024_6c9c2e36f1 activity = host.launch();
            String[] info = trackInfo(activity, 0);
            // Title and song are joined by an empty line; the comma inside the song title
            // survives.
            assertEquals("Radio 1\n\nArtist - Song, live", info[0]);
            // The peak also counts the stream the player opened when the app started station 1.
            assertTrue(info[1], info[1].matches("Server is online\nListeners: 1 of 32\nPeak listeners: [1-9]\n"
                    + "Max listeners: 32\nBitrate: 128 kbps"));
            assertEquals("Live stream, first station", info[2]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsOnlyAShoutcastStatusLine() {
        // Traced: the line inside the HTML body splits into 3 listeners, status 1, peak 5, max 100
        // and bitrate 64, and the title keeps its comma with "&amp;" decoded to "&". The fifth
        // value is expected as 100, the same as max, and not the line's 2.
        StreamInfo info = StreamInfoTask.parse("<html><body>3,1,5,100,2,64,Tom &amp; Jerry, live</body></html>");
        assertEquals("3 1 5 100 100 64 Tom & Jerry, live", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.serverMaxListeners + " "
                + info.bitrate + " " + info.getSummary());
        // An empty seventh field gives an empty summary; a status of 0 is still parsed.
        info = StreamInfoTask.parse("0,0,0,32,0,0,");
        assertEquals(0, info.status);
        assertEquals("", info.getSummary());
        // Six fields with no title, a non-number among the numbers, and an HTML page with no
        // status line each give null.
        assertNull(StreamInfoTask.parse("3,1,5,100,2,64"));
        assertNull(StreamInfoTask.parse("3,1,five,100,2,64,Song"));
        assertNull(StreamInfoTask.parse("<html><head><title>Icecast Streaming Media Server</title></head>"
                + "<body><h2>Status</h2></body></html>"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // Holds the status page's answer back so the lookup is still running when its progress
        // dialog is cancelled; the 10-second await keeps the server thread from waiting forever.
        CountDownLatch release = new CountDownLatch(1);
        // Launching first matters: launch() starts and stops the RadioServer on PORT, which
        // statusPage() binds next.
        Shoutcastradio_1576662024_6c9c2e36f1 activity = launch();
        HttpServer server = statusPage(n -> {
            release.await(10, TimeUnit.SECONDS);
            return "0,1,0,32,0,128,Song";
        }, new AtomicInteger());
        try {
            openTrackInfo(activity, 0);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Kept in a local so the same task can be polled after the cancel.
            AsyncTask<?, ?, ?> task = activity.trackInfoTask;
            progress.cancel();
            // Runs the cancel on the main looper before the answer is released, so the task can
            // only finish after it was cancelled.
            shadowOf(Looper.getMainLooper()).idle();
            release.countDown();
            host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10_000);
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            assertFalse(activity.showingTrackInfo);
            // The latest dialog is still the progress dialog, so no info dialog came up after the
            // cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
        Shoutcastradio_1576662024_6c9c2e36f1 activity = launch();
        // launch() already stopped the server, so nothing answers on the port.
        String[] info = trackInfo(activity, 0); // no server: tried again next time
        assertEquals("Radio 1", info[0]);
        assertNull(info[1]);
        assertNull(activity.lastBadHtml);
        AtomicInteger asked = new AtomicInteger();
        // The answer depends on the 1-based request count: request 1 gets an HTTP 404, later ones
        // an HTML page with no status line.
        HttpServer server = statusPage(n -> n == 1 ? null : "<html><body>Icecast</body></html>", asked);
        try {
            assertArrayEquals(new String[]{"Radio 1", null, "Live stream, first station"}, trackInfo(activity, 0));
            assertEquals("http://localhost:8000/radio1", activity.lastBadHtml); // HTTP 404, through the StreamListener
            // A third look at station 1 sends no request, because its URL is the one stored in
            // lastBadHtml; the count stays at 1.
            trackInfo(activity, 0);
            assertEquals(1, asked.get());
            // Station 2 sends request 2, whose HTML is not a status line, so its URL now replaces
            // station 1's in lastBadHtml.
            assertEquals("Radio 2", trackInfo(activity, 1)[0]);
            assertEquals("http://localhost:8000/radio2", activity.lastBadHtml); // not a status line
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFileTracksTagsReplaceTheSpinner() throws Exception {
        Shoutcastradio_1576662024_6c9c2e36f1 activity = launch();
        AudioItem item = ((TrackListAdapter) activity.playlistView.getAdapter()).getItem(0);
        // Turns the first station into a file track, so its info comes from the file's tags.
        item.type = AudioItem.Type.FILE;
        item.uri = "http://localhost:" + PORT + "/song.mp3";
        // 61000 ms is 61 s, which the title shows as "1:01".
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        assertEquals("Radio 1 (1:01)", trackInfo(activity, 0)[0]);
        // Dialog 3 is the progress spinner that track info shows before dialog 2.
        assertNull(shadowOf(activity).getDialogById(3)); // the spinner was removed
    }

    /** The station list is loaded with the radio server running, which then stops. */
    private Shoutcastradio_1576662024_6c9c2e36f1 launch() throws Exception {
        // The finally block stops the server once the launch returns, so the test body starts with
        // PORT free.
        RadioServer server = RadioServer.start();
        try {
            return host.launch();
        } finally {
            server.stop();
        }
    }

    interface Page {
        /**
         * Gets the request count from 1 upward; it may block, throw, or return null for an HTTP
         * 404.
         */
        String answer(int request) throws Exception;
    }

    /** A server on the stations' port whose /7.html gives the page's answer (null: HTTP 404). */
    private static HttpServer statusPage(Page pages, AtomicInteger asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Counted before answering, so a request whose answer throws is counted too.
                String page = pages.answer(asked.incrementAndGet());
                byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body, for the 404; a 200 gives the exact byte length.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // The handler may only throw IOException, so a checked Exception from the answer
                // is wrapped; the finally block closes the exchange on every path.
                throw new IllegalStateException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** Long press on the station, then "Track info" in the context menu. */
    private static void openTrackInfo(Shoutcastradio_1576662024_6c9c2e36f1 activity, int row) {
        // performLongClick returns true only when something handled the long press, here the row's
        // context menu.
        assertTrue(activity.playlistView.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is the newest AlertDialog, and "Track info" must be its first entry.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens track info and returns the info dialog's title, stream and description (null: hidden); closes it. */
    private String[] trackInfo(Shoutcastradio_1576662024_6c9c2e36f1 activity, int row) {
        openTrackInfo(activity, row);
        // ProgressDialog is itself an AlertDialog, so the instanceof check alone would also pass
        // while the spinner shows; the lookup runs off the main thread, so the wait polls.
        host.pumpUntil(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10_000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each entry is null when its TextView is not visible.
        String[] texts = {text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)};
        // Clicking the positive button closes the dialog before it is dropped below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Android calls onPrepareDialog on every showDialog, Robolectric only when it creates the
        // dialog: dropping the closed dialog lets the next show prepare it again.
        activity.removeDialog(2);
        return texts;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
