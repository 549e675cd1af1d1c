/*
 * Exercises the cache service and the file downloader through their start intents and bound calls,
 * with a loopback HTTP server as the source of songs. The server answers by path: a name ending in
 * missing.mp3 gets 404, one ending in page.mp3 gets a six-byte HTML body, and any other gets an
 * audio body of SIZE bytes whose tail waits on the gate, so a test can watch a download stopped
 * midway. Every local broadcast of both services lands in seen, and the helpers name, events,
 * count, last and await read that list while AppHost pumps the main looper and delivers started
 * intents. Tests that need no pause open the gate first.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService and FileDownloader driven by their intents and bound calls, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra key the services read or send; the tests append names such as
     * FROM_URI, TIMESTAMP or TO_PATH.
     */
    private static final String X = "os.useful.radio.manele.romania.extra.";
    /**
     * SIZE is 6 << 20 = 6,291,456 bytes of song and HOLD is 2 << 20 = 2,097,152, so the
     * notification's progress stops at exactly HOLD while the gate is shut.
     */
    private static final int SIZE = 6 << 20, HOLD = 2 << 20;
    /**
     * A new AppHost per test instance gives each test its own service instances.
     */
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    /** The song's body stops after HOLD bytes until this opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Broadcasts in the order the receiver got them; some tests clear it between phases so the
     * expected lists start fresh.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * A cached pool adds threads as needed, so a response held at the gate does not stop other
     * requests from being served.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            try (OutputStream out = ex.getResponseBody()) {
                if (path.endsWith("missing.mp3")) {
                    // A length of -1 sends no body at all.
                    ex.sendResponseHeaders(404, -1);
                } else if (path.endsWith("page.mp3")) {
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // A 200 answer whose type is HTML, so the request succeeds at the HTTP level
                    // but carries no audio.
                    ex.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // Announcing SIZE gives the downloader its total, which the test later finds
                    // as the notification's maximum.
                    ex.sendResponseHeaders(200, SIZE);
                    out.write(new byte[HOLD]);
                    out.flush();
                    // Waits at most ten seconds; after that the rest is sent whether or not the
                    // gate opened.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[SIZE - HOLD]);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Listens to every action of the two services that the tests check; the default category
        // is added so intents that carry it still match.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction("os.useful.radio.manele.romania.AudioCache.broadcast." + a);
        }
        for (String a : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("os.useful.radio.manele.romania.FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only LocalBroadcastManager traffic is caught here; the autoplay PendingIntent goes
        // through the ordinary context, so tests look for it in the shadow's broadcast list
        // instead.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        // Opening the gate first releases any handler still holding the song body before the
        // server and its threads are stopped.
        gate.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadShowsProgressPinsTheFileAndIsThenAlreadyInCache() {
        String url = base + "song.mp3";
        // The broadcast the service is to send once the song is in place; its action is looked for
        // at the end of the download.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Delivered on the next pump, which hands the intent to the single AudioCacheService
        // instance that AppHost keeps.
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // Progress equals HOLD only after the first part arrived and the server sits at the gate.
        host.pumpUntil(() -> progress() == HOLD, 10_000);
        AudioCacheService acs = bind(host);
        File file = new File(acs.getItemPath(url));
        Notification shown = notification();
        // The maximum is the announced length and the text is the target file's name.
        assertEquals(SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        gate.countDown();
        // Opening the gate lets the remaining SIZE - HOLD = 4,194,304 bytes flow, then the test
        // waits for one DOWNLOADED broadcast.
        await("DOWNLOADED", 1);

        // events drops the downloader's broadcasts, so this is the cache service's own order:
        // three status changes and the DOWNLOADING and DOWNLOADED broadcasts between them.
        assertEquals(List.of("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), events());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // Downloads are written under the audio_cache directory of the app's files dir.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(SIZE, file.length());
        assertTrue(acs.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(url).status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // The progress notification is gone once the download ends.
        assertNull(notification());

        seen.clear();
        // Asking again for a cached URL still returns true but fetches nothing: the entry goes to
        // READY and ALREADY_IN_CACHE names the same path.
        assertTrue(acs.enqueueDownload(url));
        host.pump();
        assertEquals(List.of("=READY", "ALREADY_IN_CACHE"), events());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull("nothing to fetch, so no notification is left", notification());
    }

    @Test
    public void cancelByUrlAndTimestampStopsTheRunningDownloadAndFreesItsSlot() {
        String url = base + "song.mp3";
        AudioCacheService acs = bind(host);
        assertTrue(acs.enqueueDownload(url));
        // Read from the still-pending start intent before pump delivers it; cancels are matched
        // against this stamp.
        long stamp = shadowOf(app).peekNextStartedService().getLongExtra(X + "TIMESTAMP", 0);
        host.pumpUntil(() -> progress() == HOLD, 10_000);
        File file = new File(acs.getItemPath(url));

        // Each cancel is delivered by pump; the one stamped one below the request and the one for
        // another URL must both leave the download running.
        cancel(url, stamp - 1);
        assertEquals("a cancel older than the request is ignored", 0, count("FD CANCELLED"));
        cancel(base + "other.mp3", stamp);
        assertEquals("a cancel for another URL is ignored", 0, count("FD CANCELLED"));
        cancel(url, stamp);
        // The matching cancel marks the entry CANCELLED and drops the notification while the
        // server is still held.
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(url).status);
        assertNull(notification());
        gate.countDown();
        // Once the gate opens, the test waits until the downloader has broadcast CANCELLED twice
        // in all.
        host.pumpUntil(() -> count("FD CANCELLED") == 2, 10_000);
        assertFalse("the partial file is removed", file.exists());
        assertFalse(acs.isCached(url));

        // The slot is free: asking again sends a new request, whose answer comes after any the cancels caused.
        assertTrue(acs.enqueueDownload(url));
        // A larger stamp tells the new request apart from the cancelled one.
        long again = shadowOf(app).peekNextStartedService().getLongExtra(X + "TIMESTAMP", 0);
        assertTrue(again > stamp);
        // Waits for any downloader broadcast carrying the new stamp, then pumps once more so
        // trailing broadcasts arrive before checking that none was an error.
        host.pumpUntil(() -> seen.stream().anyMatch(i -> i.getAction().contains("FileDownloader")
                && i.getLongExtra(X + "TIMESTAMP", 0) == again), 10_000);
        host.pump();
        assertEquals(0, count("FD ERROR") + count("ERROR"));
        assertNull(notification());
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInErrorAndFreesTheSlot() {
        AudioCacheService acs = bind(host);
        // A 200 answer of HTML and a 404 must end the same way; seen is cleared for each URL.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String url = base + name;
            seen.clear();
            assertTrue(acs.enqueueDownload(url));
            // The notification is up right after the bound call, before any pump.
            assertNotNull(notification());
            await("ERROR", 1);
            assertEquals(List.of("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=ERROR", "ERROR"), events());
            // The downloader's error carries a non-empty message.
            assertFalse(last("FD ERROR").getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            assertFalse(new File(acs.getItemPath(url)).exists());
            assertFalse(acs.isCached(url));
            assertNull(name, notification());
        }
        // The slot is free again: a new request for the failed URL becomes a start intent carrying
        // it.
        assertTrue(acs.enqueueDownload(base + "page.mp3"));
        assertEquals(base + "page.mp3", shadowOf(app).peekNextStartedService().getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntryOrSaysWhyNot() throws IOException {
        // Opening the gate first lets the download run to its end without a pause.
        gate.countDown();
        String url = base + "song.mp3";
        AudioCacheService acs = bind(host);
        acs.enqueueDownload(url);
        await("DOWNLOADED", 1);
        File file = new File(acs.getItemPath(url));
        // The file is moved aside and a directory with a child takes its path, and such a
        // directory cannot be deleted, so the delete has to fail.
        File kept = new File(file.getPath() + ".kept");
        assertTrue(file.renameTo(kept));
        assertTrue(new File(file, "inside").mkdirs());

        app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", url));
        await("ERROR", 1);
        Intent error = last("ERROR");
        // The error names the URL in FILE and gives the unable_to_delete_file message with the
        // path, and the entry stays cached.
        assertEquals(url, error.getStringExtra(X + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(acs.isCached(url));

        // Restores the real file: the child, then the now-empty directory, then the rename back;
        // && stops at the first step that fails.
        assertTrue(new File(file, "inside").delete() && file.delete() && kept.renameTo(file));
        seen.clear();
        app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", url));
        await("DELETED", 1);
        // A successful delete resets the entry to READY and reports the removed path.
        assertEquals(List.of("=READY", "DELETED"), events());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
    }

    @Test
    public void savedCacheIsReadBackByANewService() {
        gate.countDown();
        String url = base + "song.mp3", name = "saved.dat";
        AudioCacheService first = bind(host);
        first.enqueueDownload(url);
        await("DOWNLOADED", 1);
        String path = first.getItemPath(url);
        // SAVE_CACHE writes the cache to the named file in the app's files dir, where
        // getFileStreamPath finds it.
        app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", name));
        await("SAVED", 1);
        assertEquals(name, last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath(name).exists());

        first.onDestroy();
        AudioCacheService.putCache(name, null); // the registry goes with the old process
        // A second AppHost builds a fresh service instance, which must not know the URL until
        // switchCache reads the saved file.
        AppHost next = new AppHost();
        AudioCacheService second = bind(next);
        assertFalse(second.containsItem(url));
        second.switchCache(name, false); // as the radio screen's cache connection does
        // Loading is reported by a LOADED broadcast carrying the file name.
        next.pumpUntil(() -> count("LOADED") == 1, 10_000);
        assertEquals(name, last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(second.isCached(url));
        // The path and status read back are those the first service had.
        assertEquals(path, second.getItemPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(url).status);
    }

    @Test
    public void otherCacheFileGetsItsDownloadAndIsThenMergedAndDeleted() throws Exception {
        gate.countDown();
        String url = base + "song.mp3", kept = base + "kept.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 2, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService.putCache("a.dat", null);
        AudioCacheService.putCache("b.dat", null);
        AudioCacheService acs = bind(host);
        acs.switchCache("a.dat", false);
        // The download starts while a.dat is the current cache; the test asserts the call returns
        // true.
        assertTrue(acs.download(url, false, true, autoplay));
        acs.switchCache("b.dat", false); // the download finishes for a.dat, no longer current
        // Pins another URL in b.dat, now current, to check later that the merge keeps the pin.
        acs.setItemPinned(kept, true);
        await("DOWNLOADED", 1);
        host.pump();
        // The cache service reports the same path the downloader wrote to.
        assertEquals(last("FD DOWNLOADED").getStringExtra(X + "TO_PATH"), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertNull(notification());
        // The current cache b.dat lacks the URL, while a.dat's file, read straight from disk,
        // holds it as DOWNLOADED.
        assertFalse(acs.containsItem(url));
        AudioCacheMap a = AudioCacheMap.read(app, "a.dat");
        assertTrue(a.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(url));

        // An AudioCacheLoader start with MERGE_AND_DELETE is to fold a.dat into the current cache
        // and then remove the file.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "a.dat")
                .putExtra(X + "MERGE_AND_DELETE", true);
        app.startService(merge);
        // Waits for both the LOADED broadcast and the file's removal.
        host.pumpUntil(() -> count("LOADED") == 1 && !app.getFileStreamPath("a.dat").exists(), 10_000);
        assertEquals("a.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(acs.isCached(url));
        // The merge adds the URL and keeps the pinned entry b.dat already had.
        assertTrue(acs.getItem(kept).pinned);
        assertTrue(AudioCacheService.getCache("b.dat").isCached(url));
        assertNull(AudioCacheService.getCache("a.dat"));
        // The service's preferences record a notfound_ flag under the merged file's name.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_a.dat", false));
    }

    /**
     * An explicit intent for AudioCacheService, its action built from the cache action prefix,
     * with no data URI.
     */
    private Intent cacheIntent(String action) {
        return new Intent("os.useful.radio.manele.romania.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** The service as a bound client gets it. */
    private static AudioCacheService bind(AppHost h) {
        // Calls onBind on the host's single instance and takes the service from the binder's
        // serviceRef, with no connection callback involved.
        ServiceBinder<?> binder = (ServiceBinder<?>) h.service(AudioCacheService.class).onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void cancel(String url, long stamp) {
        // Sends the downloader's cancel action for url and stamp, and the pump below has it
        // handled before returning.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", stamp));
        host.pump();
    }

    private Notification notification() {
        // The download notification by its id, or null when none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private int progress() {
        Notification n = notification();
        // -1 when no notification is shown, which never equals HOLD, so pumpUntil keeps waiting.
        return n == null ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    /** The cache service's broadcasts, "=" marking a status change. */
    private List<String> events() {
        return seen.stream().map(CacheTest::name).filter(n -> !n.startsWith("FD ")).collect(Collectors.toList());
    }

    private static String name(Intent i) {
        // Keeps the text after the last dot: STATUS_CHANGE with STATUS DOWNLOADING gives
        // =DOWNLOADING, the downloader's ERROR gives FD ERROR, and the cache's ERROR gives ERROR.
        String a = i.getAction(), n = a.substring(a.lastIndexOf('.') + 1);
        return n.equals("STATUS_CHANGE") ? "=" + i.getStringExtra(X + "STATUS")
                : a.contains("FileDownloader") ? "FD " + n : n;
    }

    /** How often a broadcast came; "FD " marks the downloader's. */
    private long count(String name) {
        return seen.stream().map(CacheTest::name).filter(name::equals).count();
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent i : seen) {
            // Overwrites on every match, so the latest one is kept; null when none matched.
            found = name.equals(name(i)) ? i : found;
        }
        return found;
    }

    private void await(String name, int times) {
        // Waits ten seconds at most for at least times broadcasts of that name.
        host.pumpUntil(() -> count(name) >= times, 10_000);
    }
}
