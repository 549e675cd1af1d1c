package os.useful.radio.manele.romania;

/**
 * Receives the tags of a track, or null when none could be read.
 */
interface TrackInfoCallback {
    /**
     * Implementations check info for null before reading any of its fields.
     */
    void onTrackInfoReady(TrackInfo info);
}
