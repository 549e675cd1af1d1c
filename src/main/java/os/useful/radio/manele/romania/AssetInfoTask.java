/*
 * Reads an asset's media tags on a background thread into a MetaInfo for the callbacks passed to
 * the TrackInfoTask base. The retriever and the asset's descriptor are released after every
 * attempt, whether it succeeded or not.
 */
package os.useful.radio.manele.romania;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, then closes its descriptor; reports null when it can't be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MetaInfo> {
    AssetInfoTask(AsyncTaskCallbacks<MetaInfo> callbacks) {
        super(callbacks);
    }

    @Override
    protected MetaInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's region of the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new MetaInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetaInfo.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
