// Stand-in for the Android Support Library's MenuItemCompat: the app's refresh-spinner pair, as an action view.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class MenuItemCompat {
    /** Starts the spinner. A MenuItem does not hand out its menu's context, so the application's is used. */
    public static void expandActionView(MenuItem item) {
        // Unlike the library, which expands the item's own view.
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }

    /** Stops the spinner. */
    public static void collapseActionView(MenuItem item) {
        item.setActionView(null);
    }
}
