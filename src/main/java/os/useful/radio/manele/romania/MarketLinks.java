package os.useful.radio.manele.romania;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store links; which store this build is for comes from the bool resources amazon_market and alternate_market. */
final class MarketLinks {
    private MarketLinks() {
    }

    static boolean isAmazonMarket() {
        return ActivityThread.currentApplication().getResources().getBoolean(R.bool.amazon_market);
    }

    static boolean isAlternateMarket() {
        return ActivityThread.currentApplication().getResources().getBoolean(R.bool.alternate_market);
    }

    /** The id parameter of a store sub-link such as "details?id=com.example&hl=en", "" if it has none. */
    static String extractAppId(String subLink) {
        int start = subLink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        // Skips "id=" itself: in "details?id=com.example&hl=en" it sits at 8, so start is 11 and
        // the result is "com.example".
        start += 3;
        int end = subLink.indexOf('&', start);
        return end < 0 ? subLink.substring(start) : subLink.substring(start, end);
    }

    /** The alternate store's page for the sub-link's app, "" when this build has no such store link. */
    static String getAlternateMarketLink(Context context, String subLink) {
        String format = context.getString(R.string.alternate_market_link);
        // An empty format means this build has no alternate store link; otherwise the id fills its
        // single placeholder.
        return format.length() == 0 ? "" : String.format(format, extractAppId(subLink));
    }

    /** Opens uri; if no app handles it, opens fallbackWebUri; if that fails too, shows a toast. */
    static void openLink(Context context, String uri, String fallbackWebUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException falls through to the fallback; other failures to
            // start propagate.
            try {
                context.startActivity(viewIntent(context, fallbackWebUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
