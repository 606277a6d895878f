/*
 * Keeps a track list, a cursor and play settings, and moves the cursor along either the list order
 * or a shuffled permutation held in order. advance and previous first call prepareOrder, which
 * shuffles lazily once SHUFFLE is set and restores the identity order when SEQUENTIAL returns, so
 * a change of playlistMode needs no other call. PlaylistExpander gathers tracks from resource
 * arrays, or by fetching and parsing M3U and PLS playlists on the calling thread, and cancel can
 * be called from another thread. PlaylistFile round-trips a playlist through JSON in app-private
 * storage, tracking progress in a volatile state whose CANCELLED value changeState never
 * overwrites.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

/**
 * An ordered list of tracks with a cursor (-1 for none). The play order follows the list, or a
 * shuffled order of it in SHUFFLE mode; the list itself keeps its order, so row positions stay.
 * Playlists come from a {@link PlaylistExpander} (built from a screen's resource arrays, or
 * expanded by a playlist manager) or from a {@link PlaylistFile}.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: next asked for by the user; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The key that tells one logical playlist from another, such as "Audio596022/playlist_12". */
    public String id;
    public String title;
    /** Assets of this playlist are at folder/uri, or at uri when the folder is null or empty. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String activityClassName;
    public String creator;
    public String annotation;
    public String info;
    public String image;

    /**
     * The list is kept as passed, not copied; build and fromJson each pass a list made for this
     * playlist.
     */
    private final List<AudioItem> items;
    /** Play order: positions into items. */
    private int[] order;
    /**
     * Tells which order order holds: true after shuffle, false once prepareOrder restores the
     * identity order for SEQUENTIAL.
     */
    private boolean shuffled;
    /**
     * An index into items, not a position in order, so a change of playlistMode keeps the same
     * track current.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // order starts as the identity, so three items give {0, 1, 2}. Its length stays the size
        // at construction.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Each item's uri must be non-null. With duplicate uris the first index is returned,
            // and a null argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track of the play order. At the end it wraps only when all
     * tracks repeat; a completed track under ONE_TRACK stays current. Returns false when there is
     * no next track (the cursor then stays).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        prepareOrder();
        // With no current track, the first of the play order starts, whatever the reason or repeat
        // mode.
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // Only a COMPLETED advance repeats the track; a MANUAL one under ONE_TRACK still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // For example, with order {2, 0, 1} and current 0, the position is 1, so 1 comes next.
        // From 1, the last position, ALL_TRACKS goes to 2; other modes return false and 1 stays
        // current.
        int position = positionInOrder(currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order, wrapping to the last only when all
     * tracks repeat.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        prepareOrder();
        // With no current track the position counts as 0, so previous either wraps to the last
        // track or settles on the first.
        int position = currentIndex == -1 ? 0 : positionInOrder(currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            // At the start, without ALL_TRACKS, the cursor is put on the first of the order and
            // false is returned. For example, order {2, 0, 1} at 2 stays at 2.
            currentIndex = order[0];
            return false;
        }
        return true;
    }

    /**
     * Draws a new random play order. The current track comes first, so the rest follow it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions);
        if (currentIndex != -1) {
            // Putting the current track at position 0 lets advance play every other track once
            // before the end. For example, current 3 of five gives order {3, a, b, c, d}.
            positions.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
        // shuffle can be called in SEQUENTIAL mode too; prepareOrder then drops that order at the
        // next advance or previous.
        shuffled = true;
    }

    private void prepareOrder() {
        // A SHUFFLE playlist is shuffled once and keeps that order until shuffle is called again
        // or the mode returns to SEQUENTIAL.
        if (playlistMode == PlaylistMode.SHUFFLE && !shuffled) {
            shuffle();
        } else if (playlistMode == PlaylistMode.SEQUENTIAL && shuffled) {
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            shuffled = false;
        }
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same key. Null-safe. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists without an id count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Both orders are brought up to date first, so this check can shuffle either playlist as a
        // side effect.
        prepareOrder();
        other.prepareOrder();
        for (int i = 0; i < order.length; i++) {
            // Tracks are compared at each play position, so the same tracks in a different
            // shuffled order give false.
            if (!items.get(order[i]).isSameAs(other.items.get(other.order[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the track types (or files) name a remote playlist, which a playlist manager must
     * expand; otherwise the tracks are built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A type missing because types is shorter than files is passed as null, together with
            // the file name.
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** A diagnostic hook that screens call before attaching a playlist; it checks nothing. */
    public static void debugCheck() {
    }

    /**
     * Builds a playlist: from a screen's four parallel resource arrays (withResources), or by
     * expanding them, which fetches each remote playlist entry (M3U or PLS) and puts its entries
     * in its place. Expanding runs on a worker thread and can be cancelled from another.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String creator;
        public String annotation;
        public String info;
        public String image;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile because expand runs on one thread while cancel and the status
         * getters are called from others.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The connection of the playlist being fetched, kept so cancel can disconnect a blocked
         * read; it is null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            android.content.res.Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                // When an array is shorter than files, the missing titles, descriptions or types
                // become empty strings.
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), AudioItem.TrackType.of(entry(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each remote playlist entry replaced by the tracks it
         * lists. A playlist that can't be fetched or read fails the expansion (build gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry, and tracks added before the cancel stay
                // in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(entry(trackTypes, i), files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(fetchEntries(files[i], entry(titles, i), entry(descriptions, i)));
                    } else {
                        items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                // An IOException after a cancel, such as a read broken by cancel's disconnect,
                // does not count as failure. build then still returns the tracks gathered so far.
                failed = !cancelled;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> fetchEntries(String url, String title, String description) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the cancelled check, so either cancel sees it and
            // disconnects it, or this code sees the flag.
            connection = http;
            if (cancelled) {
                http.disconnect();
                throw new IOException("cancelled");
            }
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                // Only 200 is accepted; for example, 404 or 500 fails the expansion.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                // getURL gives the URL after any redirects, and it serves as the base for relative
                // entries.
                List<AudioItem> entries = parseEntries(http.getInputStream(), http.getURL(), title, description);
                // A playlist with no entries fails just like a network error.
                if (entries.isEmpty()) {
                    throw new IOException("no entries in " + url);
                }
                return entries;
            } catch (RuntimeException e) {
                // HttpURLConnection can fail this way when cancel() disconnects it meanwhile.
                throw new IOException(e);
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /**
         * Reads an M3U (one uri a line, with #EXTINF:seconds,title before it) or a PLS
         * (FileN=, TitleN=, LengthN=) playlist. A length of -1 marks a live stream. Entries
         * without a title are named after the playlist entry.
         */
        static List<AudioItem> parseEntries(InputStream in, URL base, String title, String description) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Holds PLS entries, one per number N at index N-1, each a triple of file, title and
            // length.
            List<String[]> pls = new ArrayList<>();
            String extinfTitle = null;
            boolean extinfLive = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // The key is the lowercased text before the first '=', and a line starting with
                // '=' has none. A URL with a query, like a?b=c, gets a key that matches nothing
                // below, so it is read as a URI.
                String key = eq > 0 ? line.substring(0, eq).toLowerCase(java.util.Locale.ROOT) : "";
                // Blank lines, section headers such as [playlist], NumberOfEntries and Version
                // carry no track.
                if (line.isEmpty() || line.startsWith("[") || key.equals("numberofentries") || key.equals("version")) {
                    continue;
                } else if (key.matches("(file|title|length)\\d+")) {
                    // The digits give N, so File2 gives 2. pls is padded with empty triples up to
                    // N, so entries may come in any order.
                    int n = Integer.parseInt(key.replaceAll("\\D", ""));
                    while (pls.size() < n) {
                        pls.add(new String[3]);
                    }
                    // ftl maps file, title and length to slots 0, 1 and 2; for example,
                    // Title2=Jazz sets pls[1][1] to Jazz.
                    pls.get(n - 1)["ftl".indexOf(key.charAt(0))] = line.substring(eq + 1).trim();
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The duration follows the 8 characters of #EXTINF:. For example,
                    // #EXTINF:-1,Radio is live with title Radio, while #EXTINF:215,Song is not.
                    extinfLive = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-1");
                    extinfTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    // Any other non-comment line is a URI resolved against base: a relative name
                    // lands next to the playlist file, and an absolute URL stays as it is. The
                    // #EXTINF values apply to this entry only.
                    entries.add(entry(new URL(base, line).toString(), extinfTitle, extinfLive, title, entries.size(), description));
                    extinfTitle = null;
                    extinfLive = false;
                }
            }
            // PLS entries come after all M3U entries, in order of N. A number given only a title
            // or a length, with no File, is skipped.
            for (String[] p : pls) {
                if (p[0] != null) {
                    // An entry is live only when LengthN is exactly -1.
                    entries.add(entry(new URL(base, p[0]).toString(), p[1], "-1".equals(p[2]), title, entries.size(), description));
                }
            }
            return entries;
        }

        private static AudioItem entry(String uri, String entryTitle, boolean live, String title, int n, String description) {
            // Untitled entries take the playlist's title, numbered from the second on: with title
            // Radio, the third entry (n = 2) is Radio 3. n counts all entries so far, titled or
            // not.
            String name = TextUtils.isEmpty(entryTitle) ? (n == 0 ? title : title + " " + (n + 1)) : entryTitle;
            return new AudioItem(name, uri, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
        }

        private static String entry(String[] array, int i) {
            // A null or too short array yields an empty string rather than failing.
            return array != null && i < array.length ? array[i] : "";
        }

        /** Stops a running expansion, from any thread. */
        public void cancel() {
            // The flag is set before the disconnect, so when the worker's read fails it already
            // sees cancelled and does not mark the expansion failed.
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, or null when the expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // items is copied, so later expander calls do not change the built playlist. folder is
            // not carried over and stays null.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            return playlist;
        }
    }

    /**
     * A playlist stored as JSON in an app-private file, with the time it was saved. A load is
     * cancelled by setting state to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because a load or save runs on one thread while another may set CANCELLED.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and an unreadable one
         * IOException; content that is not a playlist leaves the file failed.
         */
        public void load(Context context, String filename) throws IOException {
            // changeState leaves a CANCELLED state as it is, so a load on a cancelled file stays
            // CANCELLED and stops after its first buffer.
            changeState(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) {
                        // A cancelled load returns without an exception and leaves playlist, json
                        // and timestamp unchanged.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // FAILED is set directly, not through changeState, so an I/O error ends in FAILED
                // even after a cancel. A missing file fails the same way.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException and ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                changeState(LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                changeState(LoaderState.FAILED);
            }
        }

        private synchronized void changeState(LoaderState next) {
            // CANCELLED is final for changeState: once set, no later state replaces it.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** The loaded playlist. */
        public Playlist read(Context context) {
            // context is unused. The result is null until a load succeeds, unless a playlist was
            // given to the constructor.
            return playlist;
        }

        /** Writes the playlist with the time now, through a temporary file. */
        public void save(Context context, String filename) throws IOException {
            changeState(LoaderState.SAVING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject object = toJson(playlist);
                object.put("timestamp", timestamp);
                // getFileStreamPath points into the same private files directory that
                // openFileInput reads in load.
                File target = context.getFileStreamPath(filename);
                // The data is written to a .tmp file and then renamed, so a failed write leaves
                // the previous file intact.
                File temp = new File(target.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                changeState(LoaderState.SAVED);
            } catch (JSONException | IOException e) {
                changeState(LoaderState.FAILED);
                // IOExceptions pass through unchanged; JSONExceptions are wrapped in one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // org.json's put drops a key whose value is null, so null fields are absent, and
            // fromJson's optString(..., null) reads them back as null.
            o.put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("source", p.source.name()).put("activityClassName", p.activityClassName)
                    .put("creator", p.creator).put("annotation", p.annotation).put("info", p.info).put("image", p.image)
                    .put("playlistMode", p.playlistMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            // Tracks are stored in list order, not play order.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("trackType", item.trackType.name()));
            }
            return o.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // uri and trackType are required. A missing one throws JSONException, and an
                // unknown trackType name throws IllegalArgumentException.
                AudioItem item = new AudioItem(t.optString("title"), t.getString("uri"), t.optString("description"),
                        AudioItem.TrackType.valueOf(t.getString("trackType")));
                item.artist = t.optString("artist");
                item.album = t.optString("album");
                item.year = t.optString("year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.folder = o.optString("folder", null);
            p.source = PlaylistSource.valueOf(o.getString("source"));
            p.activityClassName = o.optString("activityClassName", null);
            p.creator = o.optString("creator", null);
            p.annotation = o.optString("annotation", null);
            p.info = o.optString("info", null);
            p.image = o.optString("image", null);
            p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // The index goes through setCurrentIndex, so a saved index beyond the track count
            // becomes -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }
    }
}
