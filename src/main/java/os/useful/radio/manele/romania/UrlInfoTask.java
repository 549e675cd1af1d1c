package os.useful.radio.manele.romania;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio URL or file path; reports null when it can't be read.
 */
class UrlInfoTask extends TrackInfoTask<String, MetaInfo> {
    UrlInfoTask(AsyncTaskCallbacks<MetaInfo> callbacks) {
        super(callbacks);
    }

    @Override
    protected MetaInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form of setDataSource takes network URLs as well as paths. The empty map
            // adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new MetaInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both paths, so the retriever is released even when reading fails.
            MetaInfo.release(retriever);
        }
    }
}
