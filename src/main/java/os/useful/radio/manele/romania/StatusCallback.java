/*
 * Receives the new CacheItem.Status of the item at the given URL.
 */
package os.useful.radio.manele.romania;

public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.Status status);
}
