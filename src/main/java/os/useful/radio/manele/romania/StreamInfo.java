package os.useful.radio.manele.romania;

/**
 * A Shoutcast server's status for one stream, as its /7.html page gives it.
 */
class StreamInfo {
    /**
     * Never filled in, so its counts stay zero and songTitle empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is offline. */
    int status;
    int peakListeners;
    /** The server's listener limit; serverMaxListeners holds it too, for "current of max". */
    int maxListeners;
    int serverMaxListeners;
    int bitrate;
    String songTitle = "";

    /** The one instance that stands for "no status"; compared by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Only the song title; listener counts and bitrate are not included.
     */
    String getSummary() {
        return songTitle;
    }
}
