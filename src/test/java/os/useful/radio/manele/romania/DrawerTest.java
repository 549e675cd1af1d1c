/*
 * Checks the sections drawer on the radio screen and the store link that its second card opens.
 * The first test launches the app, opens the drawer through the toggle's Open sections
 * description, checks both cards, then adds or removes a fake viewer activity so the link resolves
 * to the market scheme, to the web address, or to nothing and a toast. The second test calls the
 * store-link class directly with a context whose sub-link string is replaced, one form at a time.
 */
package os.useful.radio.manele.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shoutcast.RadioServer;

/** The sections drawer and the store link it opens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The package query shared by every expected store link.
     */
    private static final String APP = "id=os.useful.radio.manele.romania";

    @Test
    public void storeCardOpensTheMarketPageOrItsWebFallback() throws Exception {
        // Started for the launch and stopped in finally.
        RadioServer server = RadioServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // With checking on, starting an activity that nothing resolves fails, so the test can
            // reach the fallback paths.
            shadowOf(app).checkActivities(true);
            Shoutcastradio_1576662024_6c9c2e36f1 activity = new AppHost().launch();
            ViewGroup sections = activity.findViewById(R.id.drawer_sections);
            // The cards' parent is the pane whose visibility tells an open drawer from a closed
            // one.
            View pane = (View) sections.getParent();
            assertFalse(pane.isShown());

            openDrawer(activity);
            assertTrue(pane.isShown());
            // Two cards, each with a title and a tinted icon found anywhere in its tree.
            assertEquals(2, sections.getChildCount());
            String[] titles = { "Radio", "More apps" };
            for (int i = 0; i < 2; i++) {
                ViewGroup card = (ViewGroup) sections.getChildAt(i);
                assertEquals(titles[i], ((TextView) find(card, TextView.class)).getText().toString());
                ImageView icon = (ImageView) find(card, ImageView.class);
                assertNotNull(icon.getDrawable());
                assertNotNull(icon.getImageTintList());
            }

            // The radio card only closes the drawer.
            click(sections.getChildAt(0));
            assertFalse(pane.isShown());
            assertNull(shadowOf(app).getNextStartedActivity());

            // With a store app, the market link; with only a browser, the web link; with neither, a toast.
            handle("market");
            openDrawer(activity);
            // The store card also closes the drawer.
            click(sections.getChildAt(1));
            assertFalse(pane.isShown());
            assertEquals("market://details?" + APP, viewed(app));

            // Removing the viewer drops its market filter; handle then adds it back with the http
            // filter only.
            shadowOf(app.getPackageManager()).removeActivity(new ComponentName("store", "Store"));
            handle("http");
            openDrawer(activity);
            click(sections.getChildAt(1));
            assertEquals("http://play.google.com/store/apps/details?" + APP, viewed(app));

            // With the viewer gone, no scheme resolves, so no activity starts and the toast shows.
            shadowOf(app.getPackageManager()).removeActivity(new ComponentName("store", "Store"));
            ShadowToast.reset();
            openDrawer(activity);
            click(sections.getChildAt(1));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /** Each sub-link form gets its own web page when no store app answers. */
    @Test
    public void subLinkFormsPickTheirWebLinks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        handle("http");
        handle("https");
        // Each row pairs a sub-link with the web link expected when only http and https viewers
        // exist: the dev form goes to https, the rest to http, and search lies outside the apps
        // path.
        String[][] forms = {
            { "details?" + APP, "http://play.google.com/store/apps/details?" + APP },
            { "developer?id=Some+Dev", "http://play.google.com/store/apps/developer?id=Some+Dev" },
            { "dev?id=123456", "https://play.google.com/store/apps/dev?id=123456" },
            { "search?q=radio", "http://play.google.com/store/search?q=radio" },
        };
        for (String[] form : forms) {
            // A new instance for each form, handed the context whose sub-link string is replaced.
            new Googleplay_1576662460_65a48c6ee1().runIntent(withSubLink(app, form[0]));
            assertEquals(form[0], form[1], viewed(app));
        }
    }

    private static void openDrawer(Shoutcastradio_1576662024_6c9c2e36f1 activity) {
        // Finds the toggle by its content description and clicks the first match.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Open sections",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(found.get(0));
    }

    private static void click(View view) {
        // Asserts a click listener ran, then runs posted work so the drawer's state settles.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first descendant of the given type in child order, or
     * null.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Registers a viewer for the scheme, as a store app or browser would. */
    private static void handle(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Every scheme goes to the one component store/Store, so each call widens the same viewer
        // and removing it clears all its schemes.
        ComponentName viewer = new ComponentName("store", "Store");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private static String viewed(Application app) {
        // Takes the next started activity, which must be a VIEW, and returns its data URI.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** A context whose store sub-link string is subLink. */
    private static Context withSubLink(Application app, String subLink) {
        Resources base = app.getResources();
        // Only getString is overridden, for the sub-link id; any other id falls through to the
        // real strings.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1576662460_65a48c6ee1_sublink ? subLink : super.getString(id);
            }
        };
        // The replaced resources sit on the application context, so only code that reaches strings
        // through getApplicationContext sees the sub-link.
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }
}
