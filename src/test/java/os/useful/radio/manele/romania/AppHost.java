package os.useful.radio.manele.romania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the part of the phone that Robolectric leaves out: it creates the services that the app
 * starts or binds (one instance per class, as Android does), hands them their intents and
 * bindings, pumps the main looper, and tells the MediaPlayer shadow which streams play: a stream
 * whose server answers with status 200 plays, any other fails with an I/O error.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use. Later starts and binds reach the same
     * object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by all services, so every onStartCommand gets a new, higher start id.
     */
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every stream claims to be an hour long (3,600,000 ms) and ready 100 ms after
            // prepare, so playback tests never reach its end.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3_600_000, 100);
            // Opens a real connection, so the stream's server must be up when the app sets its
            // source.
            if (!streamAnswers(url(source))) {
                // A stream that doesn't answer 200 fails 1 ms into playback with MEDIA_ERROR_IO,
                // driving the app's error path.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        // Made before the binding is registered, so the app's bindService and the start intents
        // that pump delivers reach this same AudioService.
        Service audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    /** Starts the app as the launcher does and runs it until its station list is filled. */
    Shoutcastradio_1576662024_6c9c2e36f1 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Shoutcastradio_1576662024_6c9c2e36f1 activity = Robolectric
                .buildActivity(Shoutcastradio_1576662024_6c9c2e36f1.class, launcher).setup().get();
        // setup only brings the activity to resumed. The list fills from background work, so this
        // waits up to 20 s for it.
        pumpUntil(() -> activity.playlistView.getAdapter() != null
                && activity.playlistView.getAdapter().getItemCount() > 0, 20_000);
        return activity;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // create() runs onCreate once, on first request only.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Hands every started service its intent, then runs what the main looper has due. */
    void pump() {
        Intent intent;
        // Idles first so queued work can start services. Repeats until no start is pending, since
        // onStartCommand may start further services.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Flags 0: a plain start, not a redelivery or retry.
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (intent != null);
    }

    /** Pumps until the condition holds, letting worker threads run; fails after timeoutMillis. */
    void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The 20 ms sleep between rounds lets worker threads post their results for the next pump.
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition already met never times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app's clock run on, as the seconds of playback pass. */
    void pass(Duration time) {
        // Whole seconds only: 2.5 s passes 2 s, and anything under 1 s passes nothing.
        for (long s = 0; s < time.getSeconds(); s++) {
            // One second at a time, with a pump after each, so services started by timers get
            // their intents in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump();
        }
    }

    static void clickOn(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL that the app handed to the player (DataSource keeps it private). */
    private static String url(DataSource source) {
        try {
            // Tied to the field's name inside Robolectric's DataSource. If that name differs,
            // every stream lookup throws.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean streamAnswers(String url) {
        try {
            URI uri = URI.create(url);
            // A URL without a port uses 80, as HTTP does.
            try (Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                // A silent server fails the read within 2 s rather than stalling the player's
                // prepare.
                socket.setSoTimeout(2000);
                OutputStream out = socket.getOutputStream();
                // Only the status line is needed, so a bare HTTP/1.0 request with a Host header is
                // enough.
                out.write(("GET " + uri.getRawPath() + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                // 12 bytes hold a status line up to its code, for example "HTTP/1.1 200".
                // readNBytes returns fewer if the stream ends first.
                byte[] head = new byte[12];
                int n = in.readNBytes(head, 0, head.length);
                return new String(head, 0, n, StandardCharsets.US_ASCII).contains(" 200");
            }
        } catch (Exception e) {
            // A bad URL, refused connection or timeout all count as a stream that doesn't answer.
            return false;
        }
    }
}
