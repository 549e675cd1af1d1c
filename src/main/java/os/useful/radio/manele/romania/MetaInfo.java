/*
 * Reads the tags of one source from a MediaMetadataRetriever once, at construction, into plain
 * strings for display; release closes the retriever and only logs a failure.
 */
package os.useful.radio.manele.romania;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of an audio file or URL; a field is "" when the file does not have it.
 */
class MetaInfo {
    String duration = "";
    String artist;
    String album;
    String year;
    /** Format and bitrate, e.g. "audio/mpeg, 128 kbps". */
    String details;

    MetaInfo(MediaMetadataRetriever retriever) {
        String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (millis != null) {
            // The retriever reports milliseconds as a decimal string; a non-numeric value throws
            // NumberFormatException out of the constructor.
            duration = TimeFormatter.formatTime(Integer.parseInt(millis));
        }
        artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        details = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // Example: mime "audio/mpeg" and bitrate "128000" give "audio/mpeg, 128 kbps"; with no
            // mime it is just "128 kbps". Integer division drops the remainder, so 127999 shows as
            // 127.
            details += (details.length() > 0 ? ", " : "") + Integer.parseInt(bitrate) / 1000 + " kbps";
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
