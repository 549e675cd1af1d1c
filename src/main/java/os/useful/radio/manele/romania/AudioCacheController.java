/*
 * Operations on the audio cache that a bound client can call, each keyed by an item's URL:
 * downloads, deletion, setting item fields and status, and lookups of the stored file and
 * directory.
 */
package os.useful.radio.manele.romania;

import android.app.PendingIntent;

/**
 * The cache calls AudioCacheService offers to a bound client.
 */
public interface AudioCacheController {
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean enqueueDownload(String url);
    boolean deleteItem(String url);
    void setItemSize(String url, int size);
    void setItemStatus(String url, CacheItem.Status status);
    /**
     * The new status is passed as an ordinal, with prev as the status expected beforehand.
     */
    void setItemStatusAt(String url, int status, CacheItem.Status prev);
    void setItemPinned(String url, boolean pinned);
    CacheItem getItem(String url);
    boolean containsItem(String url);
    boolean isCached(String url);
    String getItemPath(String url);
    String getItemFileName(String url);
    String getCacheDirectory();
}
