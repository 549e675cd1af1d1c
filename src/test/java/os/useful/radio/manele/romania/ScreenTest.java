/*
 * Covers three parts of the radio screen. The launcher test runs against a `RadioServer` and
 * checks the title, the three station rows, the current row and the playback controls. The divider
 * test lays out a three-row list with only the middle row selected and checks where the drawn
 * divider lands. The panel test checks that hiding the sliding panel waits for a fade before it
 * really becomes gone, and that showing it again in time keeps it visible.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shoutcast.RadioServer;

/** The radio screen opens from the launcher intent with its toolbar, stations and controls; its list and panel views. */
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

    @Test
    public void aSelectedRowsDividerIsDrawnInTheGapAboveIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // The private divider is replaced with a gray drawable two pixels high, so the size of the
        // drawn line is known.
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        divider.set(decoration, new ColorDrawable(Color.GRAY) {
            @Override
            public int getIntrinsicHeight() {
                return 2;
            }
        });
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(context);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Row(view);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
                // Only the middle row of three reports itself selected.
                holder.selected = position == 1;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Three rows of 50 px in a 100 × 400 list all get laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 400);
        decoration.onDraw(new Canvas(), list, null);
        // The drawable keeps the bounds it was last drawn with. Height 2 lying between row 0's
        // bottom and row 1's top means the rows were spaced at least 2 px apart, and the line
        // filled that gap.
        Rect drawn = ((Drawable) divider.get(decoration)).getBounds();
        assertEquals(2, drawn.height());
        assertTrue(drawn.top >= list.getChildAt(0).getBottom());
        assertTrue(drawn.bottom <= list.getChildAt(1).getTop());
    }

    /**
     * Row holder that answers the decoration's selection question from a flag set during binding.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.ItemSelector {
        boolean selected;

        Row(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }

    @Test
    public void hidingTheSlidingPanelFadesItOutThenRemovesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(panel);
        // Runs pending main-thread work so the panel is laid out and shown before it is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        panel.setVisibility(View.GONE);
        // Still VISIBLE straight after hiding, because removal waits for the fade.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 400 ms is enough for the fade to finish and the panel to become GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.getVisibility());
        panel.setVisibility(View.VISIBLE);
        panel.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE); // shown again before the fade ends: it stays
        // After twice as long, the panel is still VISIBLE, so the earlier pending removal was
        // dropped when it was shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
