/*
 * Records a finished download in a cache file on an IntentService worker thread, going to the
 * foreground in onCreate. If AudioCacheService has a map registered for the file, that map is
 * updated; otherwise the file is read, or a new map is started. The updated map is then written
 * back. The answer is a local broadcast whose action starts as ERROR and is switched to SAVED only
 * after the write succeeds.
 */
package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY url, PATH file) as pinned and DOWNLOADED in
 * the cache file AUDIO_CACHE_FILENAME, in its registered map when there is one; answers SAVED
 * (echoing KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This uses the id after the saver's, so the two services' foreground notifications stay
        // separate.
        AudioCacheSaver.goForeground(this, AudioCacheSaver.NOTIFICATION_ID + 1);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("os.useful.radio.manele.romania.extra.KEY");
        String path = intent.getStringExtra("os.useful.radio.manele.romania.extra.PATH");
        Intent answer = new Intent("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                // A map made here is not registered, so only the file records the change.
                cache = getFileStreamPath(file).exists() ? AudioCacheMap.read(this, file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // With a registered map, adding a new key can evict that map's oldest entry and delete
            // its file.
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, file);
            answer.setAction("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.SAVED");
            answer.putExtra("os.useful.radio.manele.romania.extra.PATH", path);
            answer.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY",
                    intent.getBooleanExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", false));
            answer.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("os.useful.radio.manele.romania.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
