/*
 * Loads a saved audio cache from a private file on the IntentService worker thread and registers
 * it under the file name with AudioCacheService. The outcome goes out as a local broadcast whose
 * action ends in the result word.
 */
package os.useful.radio.manele.romania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private storage and registers the map with
 * AudioCacheService.putCache; answers LOADED, FILE_NOT_FOUND or ERROR (damaged file), echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
        String result;
        // A missing extra or a missing file yields FILE_NOT_FOUND without any parsing.
        if (file == null || !getFileStreamPath(file).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(file, AudioCacheMap.read(this, file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent answer = new Intent("os.useful.radio.manele.romania.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
        // MERGE_AND_DELETE is not used here; it is only passed back, so the receiver knows what to
        // do with the loaded map.
        answer.putExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
