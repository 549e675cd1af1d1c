// Stand-in for the Android Support Library's ContextCompat: hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Needs API 26; the library falls back to startService.
        context.startForegroundService(intent);
    }
}
