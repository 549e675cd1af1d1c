/*
 * Keeps one current AudioCacheMap of audio items, registered under a filename, and drives separate
 * saver, loader, downloader and updater services by intents, then listens for their local
 * broadcasts to update item statuses and send its own AudioCache broadcasts. A static registry
 * maps filenames to cache maps, and startSaver registers a map there before starting the saver
 * with only that name. Downloads hold slots counted in activeDownloads and tracked in pendingUrls;
 * each finished, cancelled or failed result releases one, and the last release saves pending
 * changes and drops the foreground notification. Timestamps decide whether a save is needed:
 * status changes move lastChangeTime, and a SAVED result moves lastSaveTime. Callers reach it
 * either as a started service through onStartCommand actions or as a bound AudioCacheController.
 */
package os.useful.radio.manele.romania;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through the action strings in onStartCommand, and as a bound
 * one, whose binder wraps this instance so callers use the AudioCacheController methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Map that every item getter and setter delegates to; it is null before onCreate and after
     * onDestroy, which is why those methods check it and fall back to empty values.
     */
    AudioCacheMap currentCache;
    /**
     * Name the current map is registered under; empty until switchCache runs. Downloader results
     * whose AUDIO_CACHE_FILENAME extra equals it count as downloads for the current cache.
     */
    String currentFilename = "";

    /**
     * lastSaveTime is set to saveStartTime, not to the arrival time of SAVED. Example: change at
     * 100, save starts at 150, change at 160, SAVED at 200; lastSaveTime becomes 150, which is
     * below 160, so the cache still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * URLs whose download holds a slot. It is created lazily and set back to null whenever it
     * empties, so every check goes through isPending, which handles null.
     */
    private Set<String> pendingUrls;
    /**
     * Given to every map this service creates or adopts; it turns each deletion result from the
     * map into a DELETED broadcast or an ERROR broadcast carrying the failed path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (from, to, success) -> {
        if (success) {
            broadcastDeleted(from, to);
        } else {
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };
    /**
     * Set in onCreate; every broadcast method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy, so each is registered at most once per instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Name of the save in progress, or empty when none runs; startSaver refuses a second save for
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String saverFilename;
    /**
     * Name of the load in progress, or empty; startLoader refuses the same name while it is set,
     * and loader results are matched against it.
     */
    private String loaderFilename;
    /**
     * A load deferred until the saver reports back; empty means none. startLoader and the LOADED
     * handling clear it when they handle that name.
     */
    private String pendingLoadFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download slots taken. Each startForegroundNotification adds one and each released
     * result subtracts one; releases clamp it at zero, and reaching zero saves changes and stops
     * the foreground state.
     */
    private int activeDownloads;
    
    /**
     * Static, so it outlives a single service instance within the process; created on the first
     * putCache and a ConcurrentHashMap, which rejects null keys and values.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity used for every map this service creates, in switchCache and onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call counts one slot. Reusing the same notification id means later calls and progress
     * updates replace one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry instead of storing it, since
     * the map cannot hold null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Stores a boolean true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; apply writes it asynchronously, so the call returns before the value reaches
     * disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null cache, or a name whose save is already
     * running, so repeated saveIfChanged calls while a save runs start only one saver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            
            // Registers the map under the name before the saver starts, since the intent carries
            // only the filename.
            putCache(filename, cache);
            
            intent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", filename);
            saverFilename = filename;
            // Taken before the saver starts, so any status change during the save gets a later
            // time and stays unsaved after SAVED.
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is used so the saver can be started from the background on
            // Android O and later, where such a service must call startForeground soon after
            // starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves under currentFilename; when that is still empty, startSaver does nothing even if
     * changes exist.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", from);
        intent.putExtra("os.useful.radio.manele.romania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as lastSaveTime counts as saved.
     * Before any change and any save both are 0, so the result is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update only changes text and progress on the same
     * builder. It uses the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Handles the three outcomes of the saver, only for the name in saverFilename. Each clears
     * saverFilename and starts any deferred load, but only SAVED advances lastSaveTime, so after a
     * cancel or error the changes stay unsaved and the next saveIfChanged starts another save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (file != null && file.equals(saverFilename)) {
                    // Changes made after the save started may be missing from the file, so they
                    // stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    // Clear state so a subsequent saveCache() isn't silently dropped
                    saverFilename = "";
                    // A deferred load starts only once the saver has reported, whatever the
                    // outcome, so loading and saving never overlap through this path.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (file != null && file.equals(saverFilename)) {
                    broadcastCancelled(file);
                    saverFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (file != null && file.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Always saves currentCache, even under a name other than currentFilename; a null or empty
     * name makes startSaver do nothing.
     */
    void saveCache(String file) {
        startSaver(file, currentCache);
    }

    /**
     * This and the other setItem methods change only the current map and do nothing when it is
     * null; status changes in the map reach statusCallback, which stamps lastChangeTime.
     */
    public void setItemSize(String url, int size) {
        if (currentCache != null) {
            currentCache.setSize(url, size);
        }
    }
    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    public void setItemStatusAt(String url, int status, CacheItem.Status prev) {
        if (currentCache != null) {
            currentCache.setStatusAt(url, status, prev);
        }
    }

    void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", from);
        intent.putExtra("os.useful.radio.manele.romania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    /**
     * Translates downloader results into map updates and AudioCache broadcasts. A result counts as
     * foreground when it was requested for the cache that is current now; other results are
     * processed only if the current map contains the URL, and DOWNLOADED results for another cache
     * file are also passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.AUDIO_CACHE_FILENAME");
            // download() stores currentFilename in this extra, so the match fails once switchCache
            // has moved to another file after the request was sent.
            boolean isForegroundDownload = file != null && file.equals(currentFilename);

            if ("os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only process downloads the current cache knows about
                    if (isForegroundDownload || currentCache.contains(url)) {
                        String path = intent.getStringExtra("os.useful.radio.manele.romania.extra.TO_PATH");
                        // setStatus goes through the map to statusCallback, which stamps
                        // lastChangeTime and broadcasts STATUS_CHANGE before the DOWNLOADING
                        // broadcast below.
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Usually already pending from download(); the set keeps a single entry
                        // either way.
                        addPendingUrl(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            
            if ("os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only process downloads the current cache knows about
                    if (isForegroundDownload || currentCache.contains(url)) {
                        String path = intent.getStringExtra("os.useful.radio.manele.romania.extra.TO_PATH");

                        // Pinned before the status change, so the DOWNLOADED status callback sees
                        // the item already pinned.
                        currentCache.setPinned(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // A download for another cache file is played and reported by the
                        // updater's SAVED handling below, so only once.
                        if (isForegroundDownload && intent.getBooleanExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // Computed before the URL leaves pendingUrls, since isPending reads that
                        // set; moving it below the removal would stop non-foreground downloads
                        // from releasing their slot.
                        boolean releaseSlot = isForegroundDownload || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Non-foreground downloads get their DOWNLOADED broadcast from the updater
                        // receiver after the updater reports SAVED, so it is sent once.
                        if (isForegroundDownload) {
                            broadcastDownloaded(url, path);
                        }
                        // When the last slot is released, pending changes are saved first, then
                        // stopForeground(true) removes the download notification.
                        if (releaseSlot) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads made for another cache file are recorded through the updater
                    if (!isForegroundDownload) {
                        String extraPath = intent.getStringExtra("os.useful.radio.manele.romania.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && url != null && !url.isEmpty()
                                && extraPath != null && !extraPath.isEmpty()) {
                            Intent entry = new Intent(
                                    "os.useful.radio.manele.romania.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader result, including AUTOPLAY
                                // and AUTOPLAY_INTENT, so the updater's SAVED result can carry
                                // autoplay back; the three puts below then set the updater's own
                                // keys.
                                entry.putExtras(intent.getExtras());
                            }
                            entry.putExtra("os.useful.radio.manele.romania.extra.AUDIO_CACHE_FILENAME", file);
                            entry.putExtra("os.useful.radio.manele.romania.extra.KEY", url);
                            entry.putExtra("os.useful.radio.manele.romania.extra.PATH", extraPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, entry);
                        }
                    }
                }
            } else if ("os.useful.radio.manele.romania.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only process downloads the current cache knows about
                    if (isForegroundDownload || currentCache.contains(url)) {
                        long progress = intent.getLongExtra("os.useful.radio.manele.romania.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("os.useful.radio.manele.romania.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("os.useful.radio.manele.romania.extra.TO_PATH");
                        if (path != null) {
                            // Keeps the text after the last '/' or, failing that, the last '\'.
                            // Example: "/data/cache/song.mp3" shows "song.mp3"; a path with
                            // neither separator shows whole.
                            int n = path.lastIndexOf('/');
                            if (n < 0) {
                                n = path.lastIndexOf('\\');
                            }
                            if (n >= 0) {
                                path = path.substring(n+1);
                            }
                        } else {
                            path = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)size, (int)progress, false)
                                .build();
                        // Uses the foreground notification's id, so the notification started in
                        // download() is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("os.useful.radio.manele.romania.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only process downloads the current cache knows about
                    if (isForegroundDownload || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                        // Release the slot held for this download
                        if (isForegroundDownload || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("os.useful.radio.manele.romania.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Only process downloads the current cache knows about
                    if (isForegroundDownload || currentCache.contains(url)) {
                        currentCache.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("os.useful.radio.manele.romania.extra.ERROR_MESSAGE");
                        // The message variant names the failed URL in FILE; without a message the
                        // generic error carries an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("os.useful.radio.manele.romania.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("os.useful.radio.manele.romania.extra.FILE", url);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Release the slot held for this download
                        if (isForegroundDownload || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", from);
        intent.putExtra("os.useful.radio.manele.romania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, a map loaded under another name is merged
     * with the current map, takes its place under currentFilename, and the loaded file is deleted
     * and marked not found; otherwise a LOADED for currentFilename makes the registered map
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = true;
                        AudioCacheMap cache = AudioCacheService.getCache(file);
                        if (merged) {
                            // A merge result for the current file itself is not merged, since the
                            // map registered under that name is already the current one.
                            if (file == null || file.length() <= 0 || file.equals(currentFilename)) {
                                merged = false;
                            } else if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;
                                // merge is called with the current map only when both exist and
                                // differ; the loaded map then becomes current.
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // Re-registers under currentFilename so a later save writes the
                                // merged map under the current name, not the old one.
                                putCache(currentFilename, currentCache);

                                File cacheFile = AudioCacheService.this.getFileStreamPath(file);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion result is ignored; markNotFound and the
                                    // registry removal below run without waiting for it.
                                    FileDeleter deleter = new FileDeleter(result -> { });
                                    deleter.execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(file);
                                    }
                                }
                            } else {
                                merged = false;
                            }
                        }
                        if (merged) {
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A LOADED for any other name is ignored here and leaves loaderFilename
                        // unchanged.
                        if (file.equals(currentFilename)) {
                            // merge is true, so entries in the map that was current are merged
                            // into the loaded map when the two differ.
                            switchCache(file, true);
                            if (file.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (file != null && file.equals(loaderFilename)) {
                    broadcastCancelled(file);
                    loaderFilename = "";
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                if (intent.getBooleanExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("os.useful.radio.manele.romania.extra.MERGE_AND_DELETE", false)
                        && file != null && file.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads made for another cache file. SAVED fires any autoplay
     * intent and broadcasts DOWNLOADED whether or not the URL is pending; a slot is released only
     * for pending URLs, and CANCELLED or ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("os.useful.radio.manele.romania.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("os.useful.radio.manele.romania.extra.PATH");

                    // Always fire the autoplay intent if requested
                    if (intent.getBooleanExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Release the slot if this download is tracked here
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not tracked here; still report it as downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("os.useful.radio.manele.romania.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("os.useful.radio.manele.romania.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Refuses a null or empty name and a load already running for that name. It uses startService
     * rather than startForegroundService, unlike the saver.
     */
    void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
            loaderFilename = file;
            startService(intent);
            if (file.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    // Makes the cache registered under the given file current, creating and loading it if missing
    void switchCache(String file, boolean merge) {
        // With no registered map, a fresh one gets the callbacks and is registered before the
        // loader starts, so the LOADED handling later finds a map under that name.
        AudioCacheMap cache = getCache(file);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            currentCache.statusCallback = statusCallback;
            putCache(file, currentCache);
            startLoader(file);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            // Merges only when asked and when the maps differ.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set last, so the current name changes only once currentCache already points at the map
        // for it.
        currentFilename = file;
    }

    /**
     * Returns true when the URL is already pending, when the cached file exists on disk, or when a
     * request was sent; false when there is no map, the URL is empty, or there is no connection.
     * overwrite only decides whether the on-disk check is skipped; an item marked cached whose
     * file is gone is downloaded again.
     */
    public boolean download(String urls, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(urls)) {
            return true;
        }
        if (currentCache != null && urls != null && urls.length() > 0) {
            if (!overwrite && currentCache.isCached(urls)) {
                String path = currentCache.getItemPath(urls);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY goes through statusCallback, so even a cache hit marks the map
                    // as changed.
                    currentCache.setStatus(urls, CacheItem.Status.READY);
                    broadcastAlreadyInCache(urls, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // A slot is only taken for a request sent to the downloader, whose result releases it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(urls, CacheItem.Status.QUEUED);
                // The return value of mkdirs is not checked; an existing directory is left as it
                // is.
                File cacheDirectory = new File(currentCache.getDirectory());
                cacheDirectory.mkdirs();
                String path = currentCache.getTempPath(urls);
                // The temp path is stored on the item first, so the TO_PATH read back from
                // getItemPath on the next lines reflects it.
                currentCache.setPath(urls, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", urls);
                intent.putExtra("os.useful.radio.manele.romania.extra.TO_PATH", currentCache.getItemPath(urls));
                intent.putExtra("os.useful.radio.manele.romania.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file so results can be told apart after
                // switchCache.
                intent.putExtra("os.useful.radio.manele.romania.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("os.useful.radio.manele.romania.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("os.useful.radio.manele.romania.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("os.useful.radio.manele.romania.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Added after the request is sent; the result handlers release a slot for any URL
                // found here.
                addPendingUrl(urls);
                return true;
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Carries an empty FILE extra, so receivers cannot tie this error to an item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.ERROR_MESSAGE", message);
        intent.putExtra("os.useful.radio.manele.romania.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe on both the set and the URL, so handlers can call it before checking pendingUrls.
     */
    boolean isPending(String urls) {
        return pendingUrls != null && urls != null && pendingUrls.contains(urls);
    }

    /**
     * Cache-first download with no autoplay.
     */
    public boolean enqueueDownload(String urls) {
        return download(urls, false, false, null);
    }

    /**
     * Returns true whenever the current map reports the URL cached and a connection exists, even
     * though the deletion itself may still be running; the outcome arrives later as DELETED or
     * ERROR. A missing file only resets pinned and status, without a DELETED broadcast.
     */
    public boolean deleteItem(String urls) {
        boolean status = false;
        if (currentCache != null && urls != null && urls.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isCached(urls)) {
                    String path = currentCache.getItemPath(urls);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback reads currentCache when it runs, so a cache switch
                            // during the deletion makes it update the new current map.
                            FileDeleter deleter = new FileDeleter(result -> {
                                if (result) {
                                    currentCache.setPinned(urls, false);
                                    currentCache.setStatus(urls, CacheItem.Status.READY);
                                    broadcastDeleted(urls, path);
                                } else {
                                    broadcastErrorMessage(urls, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            deleter.execute(path);
                        } else {
                            currentCache.setPinned(urls, false);
                            currentCache.setStatus(urls, CacheItem.Status.READY);
                        }
                    }
                    status = true;
                }
            }
        }
        return status;
    }

    void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FROM_URI", from);
        intent.putExtra("os.useful.radio.manele.romania.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public void setItemPinned(String url, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(url, pinned);
        }
    }

    public CacheItem getItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        }
        // Returns CacheItem.empty() rather than null when no map exists, so callers need no null
        // check.
        return CacheItem.empty();
    }

    public boolean containsItem(String url) {
        if (currentCache != null) {
            return currentCache.contains(url);
        } else {
            return false;
        }
    }

    public boolean isCached(String url) {
        if (currentCache != null) {
            return currentCache.isCached(url);
        } else {
            return false;
        }
    }

    public String getItemPath(String url) {
        if (currentCache != null) {
            return currentCache.getItemPath(url);
        } else {
            return "";
        }
    }

    public String getItemFileName(String url) {
        if (currentCache != null) {
            return currentCache.getItemFileName(url);
        } else {
            return "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the receiver registrations below and every broadcast use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O; the channel is low importance, hidden on
        // the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or EMPTY_CACHE with a fresh one; that map is not registered and
        // currentFilename stays empty, so nothing is saved until switchCache sets a name.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        currentCache.statusCallback = statusCallback;
        
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("os.useful.radio.manele.romania.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("os.useful.radio.manele.romania.FileDownloader.broadcast.PROGRESS");
            filter.addAction("os.useful.radio.manele.romania.FileDownloader.broadcast.CANCELLED");
            filter.addAction("os.useful.radio.manele.romania.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting saverFilename with the registration means no save is considered
                // running when this instance starts.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("os.useful.radio.manele.romania.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late result changes state while the service shuts down.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, so changes are still saved; the map stays in the
        // registry for the saver after this instance is gone.
        saveIfChanged();
        if (currentCache != null) {
            // Detaches both callbacks so later changes to a map still held elsewhere no longer
            // reach this destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // this getAction call could not handle.
        String action = intent.getAction();
        if (action.equals("os.useful.radio.manele.romania.AudioCache.action.START")) {
            // just start it and do the default ...
        } else if (action.equals("os.useful.radio.manele.romania.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; if that is also empty, saveCache
            // does nothing.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0)  {
                file = currentFilename;
            }
            boolean changed = true;
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
            // the save always runs.
            if (intent.getBooleanExtra("os.useful.radio.manele.romania.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                changed = false;
            }
            if (changed) {
                saveCache(file);
            }
        } else if (action.equals("os.useful.radio.manele.romania.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("os.useful.radio.manele.romania.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0)  {
                file = currentFilename;
            }
            startLoader(file);
        } else if (action.equals("os.useful.radio.manele.romania.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("os.useful.radio.manele.romania.AudioCache.action.DOWNLOAD")) {
            // The return value is not used; a refused or already satisfied request shows up only
            // through broadcasts.
            download(intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI"),
                    intent.getBooleanExtra("os.useful.radio.manele.romania.extra.OVERWRITE", false),
                    intent.getBooleanExtra("os.useful.radio.manele.romania.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("os.useful.radio.manele.romania.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("os.useful.radio.manele.romania.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("os.useful.radio.manele.romania.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change marks the cache as changed, so hasUnsavedChanges turns true until a
     * save started after it reports SAVED.
     */
    final StatusCallback statusCallback = (url, status) -> {
        // The timestamp is taken before broadcasting, so a save started by any listener of the
        // broadcast already counts this change.
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(status, url);
    };

    /**
     * Sends the status by its enum name as a string, then calls the external callback, if one is
     * set, after the local broadcast.
     */
    void broadcastStatus(CacheItem.Status status, String url) {
        Intent intent = new Intent();
        intent.setAction("os.useful.radio.manele.romania.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.radio.manele.romania.extra.STATUS", status.name());
        intent.putExtra("os.useful.radio.manele.romania.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
        if (externalStatusCallback != null) {
            externalStatusCallback.onStatusChanged(url, status);
        }
    }

    private StatusCallback externalStatusCallback;
}
