/*
 * Models the station list and a cursor that moves through it, and moves the list between three
 * forms: string-array resources, JSON in the app's private files, and a Playlist object.
 * PlaylistExpander turns the resource arrays into AudioItems, fetching .pls/.m3u links when expand
 * is used, and build() produces a Playlist. PlaylistLoader saves a playlist as JSON and reads it
 * back, and the public constructor copies what the loader read. next and previous move
 * currentIndex according to the play and repeat modes, drawing shuffle picks from one shared,
 * lazily created Random.
 */
package os.useful.radio.manele.romania;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/**
 * The station list, with its play and repeat modes and the current index (-1 = none).
 * Identity (isSamePlaylist) is id and name: both survive the manager's expansion, the path does not.
 */
public class Playlist {
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for another track; AUTOMATIC: the previous one ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and created by ensureInitialized; randomOtherIndex calls that before
     * its first use, so it is never read while null.
     */
    private static Random random;

    public String id;
    public String name;
    /**
     * Not part of identity; build derives id and name from it when those are unset.
     */
    public String path;
    public String title;
    public String audioFolder;
    public String activityClassName;
    public String baseDirectory;
    public String defaultArtwork;
    public String defaultArtist;
    public String defaultAlbum;
    /**
     * Milliseconds since the epoch; build sets the build time, fromJson the saved value.
     */
    public long timestamp;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Neither saved by toJson nor copied by the loader constructor, so a loaded playlist starts
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Not saved to JSON or copied, so every loaded or built playlist starts with no track
     * selected. setCurrentIndex does no range check; an out-of-range value makes getItem and
     * getCurrentItem return null and isCurrentIndex false.
     */
    private int currentIndex = -1;

    /**
     * Used by fromJson and build; fields not set there keep their defaults.
     */
    private Playlist() {
    }

    /** Builds the playlist that loader.load read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Requires a loader whose load finished or that was built with a playlist; otherwise src
        // is null and the copy throws NullPointerException.
        Playlist src = loader.playlist;
        id = src.id;
        name = src.name;
        path = src.path;
        title = src.title;
        audioFolder = src.audioFolder;
        activityClassName = src.activityClassName;
        baseDirectory = src.baseDirectory;
        defaultArtwork = src.defaultArtwork;
        defaultArtist = src.defaultArtist;
        defaultAlbum = src.defaultAlbum;
        timestamp = src.timestamp;
        playMode = src.playMode;
        expandMode = src.expandMode;
        repeatMode = src.repeatMode;
        // The item list is shared with the loader's playlist, not copied.
        items = src.items;
    }

    /**
     * Synchronized so two threads cannot both create the generator; after the first call it does
     * nothing.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a station entry is a playlist link (.pls or .m3u) whose stream must be fetched. */
    public static boolean isExpandable(Context context) {
        // True as soon as any one entry is a link; an empty array gives false.
        for (String file : context.getResources().getStringArray(R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_files)) {
            if (isPlaylistLink(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistLink(String uri) {
        String p = Uri.parse(uri).getPath();
        p = p == null ? "" : p.toLowerCase(Locale.US);
        return p.endsWith(".pls") || p.endsWith(".m3u");
    }

    public int size() {
        // A null list counts as empty, which keeps every index check working.
        return items == null ? 0 : items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two nulls compare equal, so two playlists with neither id nor name count as the same.
        return other != null && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 even when currentIndex holds -1, so "no track" never matches an index.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose uri is null.
        return item == null ? null : item.uri;
    }

    /**
     * Repeat OFF: past the last track an AUTOMATIC advance gives -1 (playback ends) and a MANUAL
     * one stays on the last track. ONE_TRACK keeps the track on an AUTOMATIC advance; otherwise
     * ONE_TRACK and ALL_TRACKS wrap from the last track to the first. SHUFFLE picks another index
     * at random.
     */
    public void next(AdvanceType type) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
        } else if (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC && isValidIndex(currentIndex)) {
            return;
        } else if (playMode == PlayMode.SHUFFLE) {
            // Shuffle ignores the repeat mode: it never ends playback, and with two or more tracks
            // it never returns the current index.
            currentIndex = randomOtherIndex(n);
        } else if (currentIndex + 1 < n) {
            // From -1 this selects the first track.
            currentIndex++;
        } else {
            // With 3 tracks at index 2: ONE_TRACK or ALL_TRACKS give 0; OFF gives 2 for MANUAL and
            // -1 for AUTOMATIC.
            currentIndex = repeatMode != RepeatMode.OFF ? 0 : type == AdvanceType.MANUAL ? n - 1 : -1;
        }
    }

    /** At the first track: stays there with repeat OFF, wraps to the last one otherwise. */
    public void previous() {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
        } else if (playMode == PlayMode.SHUFFLE) {
            // Shuffle treats previous like next and picks a random other track, not the one played
            // before.
            currentIndex = randomOtherIndex(n);
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Also reached from -1: with repeat OFF it selects 0, otherwise the last track, e.g.
            // index 2 of 3.
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : n - 1;
        }
    }

    private int randomOtherIndex(int n) {
        ensureInitialized();
        if (n == 1) {
            // With one track the only choice is 0, even when that is the current track.
            return 0;
        }
        if (!isValidIndex(currentIndex)) {
            // With no valid current track, any index may be chosen.
            return random.nextInt(n);
        }
        int r = random.nextInt(n - 1);
        // Draws from n-1 slots and shifts values at or above the current index up by one, so the
        // current index is skipped and the others stay equally likely. Example: n=4, current=1;
        // r=0 gives 0, r=1 gives 2, r=2 gives 3.
        return r >= currentIndex ? r + 1 : r;
    }

    /**
     * A missing key or a JSON null both give Java null; any other value is returned as a string.
     */
    private static String str(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * timestamp, the three mode names and items are required; a missing one throws JSONException
     * and an unknown mode name throws IllegalArgumentException from valueOf, and load reports both
     * as IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = str(json, "id");
        p.name = str(json, "name");
        p.path = str(json, "path");
        p.title = str(json, "title");
        p.audioFolder = str(json, "audioFolder");
        p.activityClassName = str(json, "activityClassName");
        p.baseDirectory = str(json, "baseDirectory");
        p.defaultArtwork = str(json, "defaultArtwork");
        p.defaultArtist = str(json, "defaultArtist");
        p.defaultAlbum = str(json, "defaultAlbum");
        p.timestamp = json.getLong("timestamp");
        p.playMode = PlayMode.valueOf(json.getString("playMode"));
        p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // An absent or null type stays null instead of reaching valueOf.
            String type = str(o, "type");
            AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                    type == null ? null : AudioItem.Type.valueOf(type));
            item.artist = str(o, "artist");
            item.album = str(o, "album");
            item.year = str(o, "year");
            p.items.add(item);
        }
        return p;
    }

    /**
     * The timestamp written is the argument, not p.timestamp, so save can stamp the time of
     * writing.
     */
    private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
        JSONObject json = new JSONObject();
        // Putting a null value leaves the key out, so null fields are absent in the file and str
        // reads them back as null.
        json.put("id", p.id);
        json.put("name", p.name);
        json.put("path", p.path);
        json.put("title", p.title);
        json.put("audioFolder", p.audioFolder);
        json.put("activityClassName", p.activityClassName);
        json.put("baseDirectory", p.baseDirectory);
        json.put("defaultArtwork", p.defaultArtwork);
        json.put("defaultArtist", p.defaultArtist);
        json.put("defaultAlbum", p.defaultAlbum);
        json.put("timestamp", timestamp);
        json.put("playMode", p.playMode.name());
        json.put("expandMode", p.expandMode.name());
        json.put("repeatMode", p.repeatMode.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : p.items) {
            JSONObject o = new JSONObject();
            o.put("title", item.title);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("uri", item.uri);
            o.put("description", item.description);
            o.put("type", item.type == null ? null : item.type.name());
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        /** PENDING, RUNNING, then FINISHED, STOPPED (failed) or CANCELLED. */
        public enum LoadState { STOPPED, PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so another thread can set CANCELLED and have the reading loop see it between
         * lines.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved playlist was written. */
        public long timestamp;
        /**
         * Set by the constructor for saving, or by a finished load; the Playlist(loader, context)
         * constructor reads it directly.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException, damaged content IOException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // Reads from the app's private files directory; a missing file throws
                // FileNotFoundException here, and the finally block below then marks the load
                // STOPPED.
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    // Cancellation is checked after each readLine, so a line read after cancel is
                    // dropped.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Leaves playlist unchanged; the finally block does not touch CANCELLED.
                    return;
                }
                playlist = fromJson(new JSONObject(text.toString()));
                timestamp = playlist.timestamp;
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown enum name in valueOf; both it and
                // malformed JSON are reported as a damaged file.
                throw new IOException("Damaged playlist file " + filename, e);
            } finally {
                if (state == LoadState.RUNNING) {
                    // Any exit that neither finished nor was cancelled, including an IOException
                    // while reading, ends as STOPPED, so state is not left RUNNING.
                    state = LoadState.STOPPED;
                }
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check for cancellation before writing.
            state = LoadState.RUNNING;
            try {
                // The same time is stored in the file, so a later load of this file sets the same
                // timestamp.
                timestamp = System.currentTimeMillis();
                // Serialised in full before the file is opened, so a JSON failure leaves any
                // existing file untouched.
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file with this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.STOPPED;
                }
            }
        }
    }

    /**
     * Builds a playlist from the station arrays. expand() fetches each playlist link (.pls/.m3u)
     * and puts the stream URLs it lists in its place; any fetch error fails the whole expansion.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id;
        public String name;
        public String path;
        public String activityClassName;
        public String baseDirectory;
        public String defaultArtwork;
        public String defaultArtist;
        public String defaultAlbum;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile so another thread can poll progress while expand runs.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * Set by cancel, possibly from another thread; expand checks it before each entry and once
         * more at the end.
         */
        private volatile boolean cancelled;
        /**
         * Replaced whole by loadFromResources or a finished expand, and copied in build, so a
         * built playlist does not share it.
         */
        private List<AudioItem> items = new ArrayList<>();

        /**
         * Sets nothing, so id, name and path stay null until assigned.
         */
        public PlaylistExpander(Context context) {
        }

        /** Keeps the identity of the playlist being expanded. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Takes the stations from the four arrays as they are, without fetching links. */
        public PlaylistExpander loadFromResources(Context context) {
            Resources res = context.getResources();
            // The four arrays are parallel: index i of each describes one station, so titles,
            // descriptions and types must be at least as long as files, or entry throws
            // ArrayIndexOutOfBoundsException.
            String[] files = res.getStringArray(R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_files);
            String[] titles = res.getStringArray(R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_titles);
            String[] descriptions = res.getStringArray(R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_descriptions);
            String[] types = res.getStringArray(R.array.Shoutcastradio_1576662024_6c9c2e36f1_track_types);
            // state is not changed, so toPlaylist still returns null after this and callers use
            // build.
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // Results go into a separate list, so items changes only when every entry succeeded.
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        // A cancel between entries stops at once and leaves items as it was.
                        state = ExpandState.CANCELLED;
                        return this;
                    }
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    if (isPlaylistLink(entry.uri)) {
                        // Each URL found gets the link's title, description and type; a link that
                        // lists no URLs adds nothing.
                        for (String url : fetchStreamUrls(entry.uri)) {
                            expanded.add(new AudioItem(url, entry.title, entry.description, entry.type));
                        }
                    } else {
                        expanded.add(entry);
                    }
                }
            } catch (IOException e) {
                // items keeps its earlier contents after a failed fetch.
                e.printStackTrace();
                state = ExpandState.FAILED;
                return this;
            }
            items = expanded;
            // A cancel during the last fetch still stores the results but reports CANCELLED, so
            // toPlaylist returns null.
            state = cancelled ? ExpandState.CANCELLED : ExpandState.FINISHED;
            return this;
        }

        /** The expanded playlist, or null when expansion failed or was cancelled. */
        public Playlist toPlaylist() {
            // PENDING and RUNNING give null too, not only failure or cancellation.
            return state == ExpandState.FINISHED ? build() : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The id, when not given, is derived from the path, so it stays the same across runs. */
        public Playlist build() {
            Playlist p = new Playlist();
            // Example: path "/lists/rock.pls" with no id gives the name-based MD5 UUID of its
            // UTF-8 bytes, the same on every run, and name "rock.pls"; with no path, id and name
            // stay as given.
            p.id = (id != null || path == null) ? id : UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString();
            p.name = (name != null || path == null) ? name : path.substring(path.lastIndexOf('/') + 1);
            p.path = path;
            p.activityClassName = activityClassName;
            p.baseDirectory = baseDirectory;
            p.defaultArtwork = defaultArtwork;
            p.defaultArtist = defaultArtist;
            p.defaultAlbum = defaultAlbum;
            p.expandMode = expandMode;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            // The new playlist gets its own list, but the AudioItem objects in it are shared.
            p.items = new ArrayList<>(items);
            // Stamped at build time; PlaylistLoader.save writes its own time instead.
            p.timestamp = System.currentTimeMillis();
            return p;
        }

        private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // The type name is trimmed and upper-cased with Locale.US, so " x " is looked up as X;
            // an unknown name throws IllegalArgumentException.
            return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i].trim().toUpperCase(Locale.US)));
        }

        /** .pls: the values of its FileN= lines; .m3u: its lines that are not comments. */
        private static List<String> fetchStreamUrls(String link) throws IOException {
            // expand calls this only for playlist links, so the path is known to end in .pls or
            // .m3u.
            boolean pls = Uri.parse(link).getPath().toLowerCase(Locale.US).endsWith(".pls");
            HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
            // 15-second limits on connecting and on each read keep a dead server from stalling the
            // expansion indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            List<String> urls = new ArrayList<>();
            try {
                // The body is read as UTF-8 whatever charset the server declares; an HTTP error
                // status makes getInputStream throw IOException, which fails the expansion.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (pls) {
                        if (eq > 0 && line.toLowerCase(Locale.US).startsWith("file")) {
                            urls.add(line.substring(eq + 1).trim());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and #-directives such as #EXTINF are dropped; every other
                        // trimmed line is taken as a URL as it stands.
                        urls.add(line);
                    }
                }
            } finally {
                // Disconnects even when reading fails; the IOException still reaches expand.
                conn.disconnect();
            }
            return urls;
        }
    }
}
