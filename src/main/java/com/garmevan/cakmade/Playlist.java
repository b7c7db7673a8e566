package com.garmevan.cakmade;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one screen, with the current track, the play order and the repeat and shuffle
 * modes. Built by {@link Expander}, kept in the app's files by {@link Loader}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Where the playlist came from: the screens build theirs from resource arrays. */
    public enum Source {
        AUTOMATIC
    }

    /** Why the playlist moves on: a button press, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_COMPLETED
    }

    /** The playlist's key; also its asset folder. */
    public final String id;
    public final String name;
    public final String folder;
    public String description = "";
    public String comment = "";
    public String category = "";
    public String artwork = "";
    public long created;
    public long modified;
    /** Index of the current track, -1 when there is none. */
    public int currentTrack = -1;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Source source = Source.AUTOMATIC;
    public String activityClassName;

    private final List<AudioItem> items;
    /* Play order while shuffling: a permutation of the item indexes. */
    private List<Integer> shuffleOrder;

    /*
     * The screen of each playlist id, as the screens name it. The managers rebuild playlists from
     * the id and name alone, so their playlists take the screen from here.
     */
    private static final Map<String, String> screens = new ConcurrentHashMap<>();

    /**
     * Records the screen when both id and screen are given. With no screen given, it returns the
     * one recorded for the id, or null. Example: building "a" with "Main" records it, and a later
     * build of "a" without a screen gets "Main".
     */
    private static String screenOf(String id, String activityClassName) {
        if (id != null && activityClassName != null) {
            screens.put(id, activityClassName);
        }
        return activityClassName != null || id == null ? activityClassName : screens.get(id);
    }

    /**
     * The items are copied, so later changes to the passed list do not reach the playlist.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = new ArrayList<>(items);
    }

    /**
     * Whether the given track-types array names a live stream, which the playlist manager must
     * expand before it can be played.
     */
    public static boolean containsLiveStreams(Context context, int typesArrayRes, int filesArrayRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayRes);
        // Only indexes present in both arrays are checked; extra types are ignored.
        final int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromCode(types[i]).isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are handed between the screens and the service on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are handed over on the main thread");
        }
    }

    /** Same playlist: the ids match. */
    public boolean isSameAs(Playlist other) {
        // Playlists with a null id are never the same, not even the same object with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same track uris in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        // An index outside the playlist sets the current track to -1.
        currentTrack = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentTrack is -1.
        return index >= 0 && index == currentTrack;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at the index, null outside the playlist. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Makes a new random play order, starting with the current track. */
    public void shuffle() {
        // Every index but the current one is shuffled, and the current one then goes first. With 4
        // items and track 2 current the order is [2, then 0, 1, 3 in random order]. With no
        // current track, all indexes are shuffled.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentTrack) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentTrack)) {
            order.add(0, currentTrack);
        }
        shuffleOrder = order;
    }

    /* The play order: the item indexes in turn, shuffled in shuffle mode. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stored order is reused until the item count changes, so it may not start at the
            // current track.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh list 0..n-1 on each call.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A completed track is played again with repeat
     * one; past the last track the order starts again with repeat all or a button press, and with
     * repeat off a completed track leaves no current track (-1).
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentTrack = -1;
            return;
        }
        // Repeat one holds a completed track, while a button press still moves on. With no current
        // track it falls through.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return;
        }
        final List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position is 0 and the first track of the
        // order plays.
        final int position = order.indexOf(currentTrack) + 1;
        if (position < order.size()) {
            currentTrack = order.get(position);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = order.get(0);
        } else {
            currentTrack = -1;
        }
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentTrack = -1;
            return;
        }
        final List<Integer> order = playOrder();
        final int position = order.indexOf(currentTrack);
        // With no current track it starts at the first track of the order, not the last.
        if (position < 0) {
            currentTrack = order.get(0);
        } else {
            // Adding size before the modulo keeps the result non-negative: position 0 of 5 gives
            // (0 + 4) % 5 = 4, the last.
            currentTrack = order.get((position + order.size() - 1) % order.size());
        }
    }

    /**
     * Builds a playlist: a screen with {@link #Expander(Context)} and {@link #path}, a playlist
     * manager with {@link #Expander(String, String)}. It also runs as the manager's expand task,
     * so it keeps a state that the manager can cancel.
     */
    public static class Expander {
        /** The playlist's id, also its asset folder. */
        public String path;
        public String name;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description = "";
        public String comment = "";
        public String category = "";
        public String artwork = "";
        public long created = System.currentTimeMillis();
        /**
         * A new playlist counts as modified when it was created.
         */
        public long modified = created;
        public int currentTrack = -1;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel can come from a thread other than the one expanding.
         */
        private volatile Loader.PlaylistStoreState state = Loader.PlaylistStoreState.PENDING;

        public Expander(Context context) {
            // Any context but an Activity gives an empty name; path stays null until it is set.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        public Expander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays as they are. */
        public Expander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            addAll(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            return this;
        }

        /**
         * Adds the tracks, each live stream given as a .pls or .m3u address replaced by the stream
         * addresses it lists (kept as given when they cannot be fetched).
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING and only RUNNING becomes FINISHED, so a cancel during
            // the run stays CANCELLED.
            if (state == Loader.PlaylistStoreState.PENDING) {
                state = Loader.PlaylistStoreState.RUNNING;
            }
            addAll(files, titles, descriptions, types, true);
            if (state == Loader.PlaylistStoreState.RUNNING) {
                state = Loader.PlaylistStoreState.FINISHED;
            }
            return this;
        }

        private void addAll(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // A cancel stops before the next file; tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final String title = at(titles, i);
                final String description = at(descriptions, i);
                final AudioItem.Type type = AudioItem.Type.fromCode(at(types, i));
                // The list is fetched only when expand is set, the type is a live stream and the
                // address is an http(s) .pls or .m3u.
                final List<String> streams = expand && type.isLiveStream() && isStreamList(files[i])
                        ? fetchStreamList(files[i]) : Collections.<String>emptyList();
                // When no addresses are fetched, the list address itself is kept as the track.
                if (streams.isEmpty()) {
                    items.add(new AudioItem(files[i], title, description, type));
                }
                for (String stream : streams) {
                    items.add(new AudioItem(stream, title, description, type));
                }
            }
        }

        private static String at(String[] values, int index) {
            // A missing or short array gives "" for that track.
            return values != null && index < values.length ? values[index] : "";
        }

        private static boolean isStreamList(String uri) {
            String lower = uri.toLowerCase(Locale.US);
            final int query = lower.indexOf('?');
            if (query >= 0) {
                lower = lower.substring(0, query);
            }
            return (lower.startsWith("http://") || lower.startsWith("https://"))
                    && (lower.endsWith(".pls") || lower.endsWith(".m3u"));
        }

        /* The stream addresses a .pls (FileN=) or .m3u (lines not starting with #) lists; none on failure. */
        private static List<String> fetchStreamList(String address) {
            final List<String> streams = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                // The connect and each read wait at most 5 seconds, blocking the expanding thread.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return streams;
                }
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // The .pls format is chosen when ".pls" appears anywhere in the address, its query
                // included.
                final boolean pls = address.toLowerCase(Locale.US).contains(".pls");
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls) {
                        // Entries read FileN=address; the other lines name titles and lengths.
                        if (!line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                            continue;
                        }
                        // Everything after the first '=' is the address.
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    // Only absolute http(s) lines are kept; comments, blank lines and relative
                    // lines are dropped.
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        streams.add(line);
                    }
                }
                reader.close();
            } catch (IOException | RuntimeException e) {
                // Addresses read before the failure are dropped, so the caller keeps the list
                // address as given.
                streams.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return streams;
        }

        /** Makes the playlist from what was set and added. */
        public Playlist build() {
            final Playlist playlist = new Playlist(path, name, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Records or looks up the screen for the id.
            playlist.activityClassName = screenOf(path, activityClassName);
            playlist.description = description;
            playlist.comment = comment;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.created = created;
            playlist.modified = modified;
            // Goes through setCurrentIndex, so an out-of-range currentTrack becomes -1.
            playlist.setCurrentIndex(currentTrack);
            return playlist;
        }

        public void cancel() {
            state = Loader.PlaylistStoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Loader.PlaylistStoreState.CANCELLED;
        }

        /** Made but not begun yet. */
        public boolean isPending() {
            return state == Loader.PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.PlaylistStoreState.RUNNING;
        }
    }

    /**
     * Keeps a playlist as JSON in the app's files: {@link #Loader()} then {@link #open} and
     * {@link #read} to load, {@link #Loader(Playlist)} then {@link #write} to save.
     */
    public static class Loader {

        public enum PlaylistStoreState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** When the opened file was last written (ms). */
        public long lastModified;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, an unreadable one fails. */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = PlaylistStoreState.RUNNING;
            final byte[] data;
            try (InputStream in = context.openFileInput(filename)) {
                // Read only once the file is open, so a missing file has already thrown.
                lastModified = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading between 8192-byte buffers, and the bytes read so far are
                // then dropped below.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    out.write(buffer, 0, count);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                // FAILED is set before rethrowing, FileNotFoundException included.
                state = PlaylistStoreState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Bad JSON, a missing id or tracks, or an unknown enum name leave the state FAILED
                // without throwing; callers check hasFailed.
                playlist = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException | RuntimeException e) {
                state = PlaylistStoreState.FAILED;
            }
        }

        /** The playlist opened or given. */
        public Playlist read(Context context) {
            // Null after a failed or cancelled open on a loader made without a playlist.
            return playlist;
        }

        /** Writes the given playlist to the file. */
        public void write(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            // MODE_PRIVATE replaces the whole file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                // Wrapped so callers handle one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistStoreState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStoreState.FAILED;
        }

        /** Made but not begun yet. */
        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("comment", playlist.comment);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("created", playlist.created);
            json.put("modified", playlist.modified);
            json.put("currentTrack", playlist.currentTrack);
            // Enums are saved by name. Renaming a constant makes valueOf throw for saved files,
            // and those then fail to load.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("source", playlist.source.name());
            // A null screen removes the key, and fromJson reads a missing key back as null.
            json.put("activityClassName", playlist.activityClassName);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // Saved by code and read back through fromCode.
                track.put("type", item.type.code);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Only "tracks", "id" and each track's "uri" are required. Other fields fall back to
            // "", 0 or the defaults below.
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.fromCode(track.optString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            final Playlist playlist = new Playlist(json.getString("id"), json.optString("name"), items);
            playlist.description = json.optString("description");
            playlist.comment = json.optString("comment");
            playlist.category = json.optString("category");
            playlist.artwork = json.optString("artwork");
            playlist.created = json.optLong("created");
            playlist.modified = json.optLong("modified");
            // A missing value gives -1, and an index outside the loaded tracks also becomes -1.
            playlist.setCurrentIndex(json.optInt("currentTrack", -1));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
            playlist.activityClassName = screenOf(playlist.id,
                    json.isNull("activityClassName") ? null : json.optString("activityClassName"));
            return playlist;
        }
    }
}
