package os.useful.radio.manele.romania;

/**
 * Tags looked up for a track.
 */
class TrackInfo {
    /**
     * Unset fields stay null, so readers check each one before use.
     */
    String artist;
    String album;
    String year;
}
