package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shoutcast.RadioServer;

/** The radio screen opens from the launcher intent with its toolbar, stations and controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherOpensTheRadioScreen() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            Shoutcastradio_1576662024_6c9c2e36f1 activity = new AppHost().launch();

            assertEquals("Radio", activity.getActionBar().getTitle().toString());
            assertEquals(3, activity.playlistView.getChildCount());
            for (int i = 0; i < 3; i++) {
                View row = activity.playlistView.getChildAt(i);
                assertEquals("Radio " + (i + 1), text(row, R.id.track_item_title));
                assertTrue(text(row, R.id.track_item_description).startsWith("Live stream"));
            }
            // The first station starts by itself; its row is the current one.
            assertTrue(activity.playlistView.getChildAt(0).isSelected());

            View controls = activity.findViewById(R.id.music_controls);
            assertTrue(controls.isShown());
            assertEquals("Radio 1", text(controls, R.id.track_title));
            assertEquals("0:00", text(controls, R.id.time_current));
            // Exactly one of play and pause shows; stop always does.
            assertTrue(controls.findViewById(R.id.play).isShown() != controls.findViewById(R.id.pause).isShown());
            assertTrue(controls.findViewById(R.id.stop).isShown());
        } finally {
            server.stop();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
