/*
 * Plugs an interstitial into the InterstitialHelperBase contract under the name "appbrain" and
 * request code RequestCodes.APPBRAIN, while it reports itself as never available, never preloading
 * and never openable, keeps the back button disabled and has nothing to release on destroy.
 */
package os.useful.radio.manele.romania;

import android.app.Activity;

/**
 * Helper class to manage an AppBrain interstitial.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public final String getName() {
        return "appbrain";
    }

    @Override
    protected final boolean isAvailable(final Activity owner) {
        return false;
    }

    @Override
    protected final boolean isPreloading() {
        return false;
    }

    @Override
    protected final boolean isOpenable(final Activity owner) {
        return false;
    }

    @Override
    protected final void destroy() {
    }

    @Override
    protected final int getRequestCode() {
        return RequestCodes.APPBRAIN;
    }

    @Override
    protected final boolean isBackButtonEnabled() {
        return false;
    }
}
