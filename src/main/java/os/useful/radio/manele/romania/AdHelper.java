package os.useful.radio.manele.romania;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: ads are not rebuilt in this app, so the ad views are left empty and
 * hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is ignored. Otherwise any views already in it are dropped and it takes no
        // space.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad state is kept, so there is nothing to reset. */
    static void reset() {
    }
}
