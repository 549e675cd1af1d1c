/*
 * Holds cache entries keyed by URL in a LinkedHashMap bounded by a capacity, and writes them to or
 * reads them from a private file as a JSON array. Adding an entry past the capacity evicts the
 * oldest inserted entry and deletes its file. Setters create a missing entry on first use, while
 * getItem returns CacheItem.empty() instead. The accessors lock on this object, but setStatus
 * calls statusCallback outside the lock.
 */
package os.useful.radio.manele.romania;

import android.app.ActivityThread;
import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URL in insertion order. Beyond the capacity the oldest entry is dropped and
 * its file deleted, reported through deleteCallback. Every setStatus calls statusCallback.
 * Saved as a JSON array of entries in the app's private files.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every entry put in this map is evicted at once, so it stays empty and
     * setters on it have no lasting effect.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String from, String to, boolean success);
    }

    public DeleteCallback deleteCallback;
    public StatusCallback statusCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each new key is put. With capacity 2, for example, putting a third
                // URL makes the size 3 and evicts the first URL inserted.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An entry with an empty path, or whose file is already gone, is dropped without
                // calling deleteCallback.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Because lookup creates the entry, even a setter for an unknown URL adds an entry and may
     * evict the oldest one.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An entry counts as cached only when it is pinned and has a file path. An entry that has
        // only a status does not count.
        return item != null && item.pinned && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // This never returns null, so callers can read fields for unknown URLs directly.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public String getItemPath(String url) {
        return getItem(url).path;
    }

    public String getItemFileName(String url) {
        return getItem(url).filename;
    }

    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The download target for a URL: its guessed file name in the cache directory, prefixed with
     * the URL's hash so equal names from different URLs do not collide.
     */
    public String getTempPath(String url) {
        // The hash is printed as unsigned hex, so a negative hashCode gives eight digits.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = item(url);
        item.path = path;
        item.filename = new File(path).getName();
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public void setStatus(String url, CacheItem.Status status) {
        // The status is written under the lock, and the callback runs after the lock is released,
        // so a callback can call back into this map.
        synchronized (this) {
            item(url).status = status;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(url, status);
        }
    }

    /**
     * Sets the status with the given ordinal only while the entry's status is still prev.
     */
    public void setStatusAt(String url, int status, CacheItem.Status prev) {
        if (getStatus(url) == prev) {
            // status indexes Status.values(), so an out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            setStatus(url, CacheItem.Status.values()[status]);
        }
    }

    /**
     * Takes over all entries of other; its entries replace entries for the same URL.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock first, so the two locks are never held
        // together.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // New URLs can evict this map's oldest entries past the capacity, while an existing
            // URL keeps its place in the order. The CacheItem objects are shared with other, so a
            // change made through either map shows in both.
            items.putAll(copy);
        }
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        // Entries are added in file order, which restores the saved order. Loading more entries
        // than the default capacity evicts the first ones and deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.item(entry.getString("url"));
            // A status name that is not in CacheItem.Status makes valueOf throw
            // IllegalArgumentException, and a missing key throws JSONException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.pinned = entry.getBoolean("pinned");
            item.path = entry.getString("path");
            item.filename = entry.getString("filename");
            item.size = entry.getInt("size");
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("url", e.getKey()).put("status", item.status.name())
                    .put("pinned", item.pinned).put("path", item.path).put("filename", item.filename)
                    .put("size", item.size));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
