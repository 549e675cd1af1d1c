package os.useful.radio.manele.romania;

/**
 * One cache entry; pinned means its file is on disk and kept.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this one instance, and its fields are public, so writing to it
     * changes it for all callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean pinned;
    public String path = "";
    public String filename = "";
    public int size;

    public static CacheItem empty() {
        return EMPTY;
    }
}
