package os.useful.radio.manele.romania;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shoutcast.RadioServer;

/**
 * The start command (see README): runs the app from its launcher intent with the stand-in radio
 * server, prints what the screen shows and writes screenshots to target/. Excluded from the test
 * run; start it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before the launch so the app has a server to reach while it starts, and while
        // the station is picked later.
        RadioServer server = RadioServer.start();
        try {
            AppHost host = new AppHost();
            Shoutcastradio_1576662024_6c9c2e36f1 activity = host.launch();
            show(activity, "screen.png");
            System.out.println("-- tapping the second station --");
            activity.playlistView.getChildAt(1).performClick();
            // The station list is in order, so child 1 is the second row; the wait polls the
            // service's current item until its title is "Radio 2", with a 10_000 limit.
            host.pumpUntil(() -> host.service(AudioService.class).getCurrentItem().title.equals("Radio 2"), 10_000);
            // Lets three seconds pass in the app, so the second screenshot shows the playing state
            // rather than the moment of the click.
            host.pass(Duration.ofSeconds(3));
            show(activity, "screen-playing.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the action bar title, one line per station row and the controls' visible texts with
     * the play, pause and stop states, then draws the whole decor view into a PNG under target/.
     */
    private static void show(Shoutcastradio_1576662024_6c9c2e36f1 activity, String png) throws Exception {
        System.out.println("Title: " + activity.getActionBar().getTitle());
        ViewGroup list = activity.playlistView;
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Station " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        View controls = activity.findViewById(R.id.music_controls);
        System.out.println("Controls: " + texts(controls) + " play "
                + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
                + ", stop " + shown(activity, R.id.stop));
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: Bitmap.createBitmap throws on a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        // Creates target/ on a first run; when it already exists, mkdirs just returns false.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String shown(Shoutcastradio_1576662024_6c9c2e36f1 activity, int id) {
        // INVISIBLE and GONE both print as "hidden".
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * Walks the view tree depth first: a row holding visible TextViews "Radio 1" and "Live" gives
     * "[Radio 1][Live]". Only the children's visibility is checked, not the view's own, and a view
     * that is neither a TextView nor a ViewGroup gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    out.append(texts(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
