package os.useful.radio.manele.romania;

import android.app.Activity;

/** Base of the interstitial ad helpers (ads are not rebuilt; nothing shows them). */
abstract class InterstitialHelperBase {
    public abstract String getName();

    protected abstract boolean isAvailable(Activity owner);

    protected abstract boolean isPreloading();

    protected abstract boolean isOpenable(Activity owner);

    protected abstract void destroy();

    protected abstract int getRequestCode();

    protected abstract boolean isBackButtonEnabled();
}
