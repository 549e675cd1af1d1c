package os.useful.radio.manele.romania;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state. Callers pass no Context, so the process's application
 * (ActivityThread.currentApplication(), set before any component of the app runs) is used.
 */
public class ConnectivityChecker {
    private static ConnectivityManager manager() {
        return (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Background downloads are only started on a connected network that is not metered.
     */
    public static boolean canDownload() {
        // Short-circuits, so the metered check only runs while a network is connected.
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
