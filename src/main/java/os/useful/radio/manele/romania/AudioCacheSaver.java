package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's private storage; answers SAVED, or ERROR when nothing is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses NOTIFICATION_ID + 1, so the two services keep separate notifications.
     */
    static final int NOTIFICATION_ID = 0x5a1e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This goes foreground in onCreate, before any intent is handled.
        goForeground(this, NOTIFICATION_ID);
    }

    /** Started with startForegroundService, so the cache services must go to the foreground. */
    static void goForeground(Service service, int id) {
        // On Android O and later the audio_cache channel must already exist for this notification
        // to be accepted.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
        String result = "ERROR";
        // A null or unregistered FILENAME gives ERROR, and nothing is written then.
        AudioCacheMap cache = AudioCacheService.getCache(file);
        if (cache != null) {
            try {
                cache.write(this, file);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            }
        }
        Intent answer = new Intent("os.useful.radio.manele.romania.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on both outcomes so listeners can match their request.
        answer.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
