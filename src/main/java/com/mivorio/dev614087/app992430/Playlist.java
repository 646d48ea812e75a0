/*
 * Holds a fixed track list together with a movable current index, play modes and metadata, and
 * moves that index either in list order or through a shuffled play order. PlaylistBuilder
 * assembles a list from resource arrays and fetches and parses any M3U entries over the network.
 * PlaylistLoader snapshots a list to JSON in private storage and reads it back. Both extend Job,
 * whose volatile flags let the main thread watch work running on a worker, and both report cancel
 * or failure through flags where they can rather than through exceptions. A successful load
 * records the list's id in a static field shared by every instance.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A track list with its current index, its modes and the playback state that AudioService writes
 * into it. A screen, its adapter and the service share one instance, so the index and the state
 * are always read from the list itself.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC plays the next track when one has finished; MANUAL stops there.
     */
    public enum AutoMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * MANUAL is a move the user asks for; TRACK_FINISHED follows a track played to its end, and
     * repeats that track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_FINISHED
    }

    /**
     * Static and volatile: a load on a worker thread writes it, and any thread reads it through
     * getLastLoadedId.
     */
    private static volatile String lastLoadedId;

    public String id;
    public String title;
    /**
     * Assets of this list sit under this folder of the assets; null or empty for the top level.
     */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String releaseDate;
    public String album;
    public String prevPlaylistId;
    public int currentPosition;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AutoMode autoMode = AutoMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 when there is no current track.
     */
    int currentIndex = -1;
    private final List<AudioItem> items;
    /**
     * The order that next and previous follow under SHUFFLE; the items keep their own order.
     */
    private int[] playOrder;

    private Playlist(List<AudioItem> items) {
        // The wrapper is only a view, which is why build passes a copy; otherwise later addTracks
        // calls on the builder would show through into the list.
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * The id of the list that a PlaylistLoader read last, or null.
     */
    static String getLastLoadedId() {
        return lastLoadedId;
    }

    /**
     * True when one of the entries is a playlist file, which only expansion turns into tracks.
     * Only the arrays are read, so this is cheap enough for the main thread.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter of the two arrays, so an entry without a partner in the other array
        // is not checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with AudioItem.matches rather than identity; the first hit wins, and the result is
     * -1 when nothing matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Objects.equals lets a null uri match a track whose uri is also null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        // Every index except the current one is collected and shuffled, and a valid current index
        // is then put first, so a new order never jumps away from the playing track. With
        // currentIndex -1, all indexes are shuffled and none is pinned.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track, wrapping only under ALL_TRACKS. A finished track under ONE_TRACK
     * stays current. Returns false, with the index unchanged, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // Under ONE_TRACK a finished track stays current. The result is true when there is a
        // current track to replay and false when currentIndex is -1, and the index does not move
        // either way. A MANUAL next under ONE_TRACK still moves on.
        if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return move(1);
    }

    /**
     * Moves to the previous track, wrapping only under ALL_TRACKS; false at the start otherwise.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Shared by next and previous, with a step of +1 or -1. It works on positions in the play
     * order: under SEQUENTIAL these are the indexes themselves, and under SHUFFLE they are slots
     * in playOrder that are mapped back to indexes at the end.
     */
    private boolean move(int step) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        int[] order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is redrawn only when it is missing or its length differs from the list, so
            // switching to SHUFFLE draws once and later moves reuse that order.
            if (playOrder == null || playOrder.length != size) {
                shuffle();
            }
            order = playOrder;
        }
        int position = currentIndex;
        if (order != null) {
            position = -1;
            // A current index that is not in the order, such as -1, leaves position at -1.
            for (int i = 0; i < size; i++) {
                if (order[i] == currentIndex) {
                    position = i;
                }
            }
        }
        // Without a current track, next starts at the first and previous at the last.
        if (position < 0) {
            // Example with size 4 and no current track: next gives -1 + 1 = 0, and previous gives
            // 4 - 1 = 3.
            position = step > 0 ? -1 : size;
        }
        position += step;
        // Example with size 4: next from position 3 gives 4, which under ALL_TRACKS wraps to (4 +
        // 4) % 4 = 0, and previous from 0 gives -1, which wraps to (-1 + 4) % 4 = 3. Without
        // ALL_TRACKS, both return false and leave currentIndex untouched.
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + size) % size;
        }
        currentIndex = order != null ? order[position] : position;
        return true;
    }

    /**
     * The same list, maybe in another version: same id and title. False for null.
     */
    public boolean matches(Playlist other) {
        // Tracks, modes and the current index are not compared, so an edited version of the same
        // list still matches.
        return other != null && Objects.equals(id, other.id) && Objects.equals(title, other.title);
    }

    /**
     * A matching list with the same tracks in the same order and the same current index.
     */
    public boolean isSame(Playlist other) {
        // Identity settles it at once; otherwise the modes and all metadata apart from id and
        // title are still ignored.
        return other == this || (matches(other) && hasSameTracks(other)
                && currentIndex == other.currentIndex);
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sizes are compared first, then the tracks pairwise with AudioItem.matches in order, so
        // the same tracks in another order do not count as the same.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a builder's or a loader's work has not started yet or is under way. The main thread
     * reads this while the work runs on a worker thread.
     */
    abstract static class Job {
        /**
         * pending starts true and only begin clears it, while running is true between begin and
         * end. After end both are false, which reads as finished.
         */
        private volatile boolean pending = true;
        private volatile boolean running;

        void begin() {
            pending = false;
            running = true;
        }

        void end() {
            running = false;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Builds a list from the four parallel resource arrays (files, titles, descriptions, types).
     * Each entry is one track, except a playlist entry, which is read from its address and
     * expanded into the tracks it names. Expansion checks for cancel between entries.
     */
    public static class PlaylistBuilder extends Job {
        public String id;
        /**
         * Becomes the list's title.
         */
        public String name;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AutoMode autoMode = AutoMode.AUTOMATIC;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String releaseDate;
        public String album;
        public String prevPlaylistId;
        public int currentPosition;
        /**
         * -1 starts the list at its first track.
         */
        public int currentIndex = -1;
        /**
         * Filled by addTracks and copied by build; several addTracks calls append to the same
         * list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel is called from another thread while addTracks or expand loops on
         * a worker.
         */
        private volatile boolean cancelled;
        /**
         * Set by a failed expansion and never cleared, so one unreadable playlist entry makes
         * build return null even though the other entries were added.
         */
        private boolean failed;

        /**
         * The context is not kept: addTracks takes its own.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.name = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * Runs on the calling thread and may read from the network, so it belongs on a worker
         * thread, since Android forbids network calls on the main thread. files sets the number of
         * entries, and missing titles, descriptions or types read as null through entry. A failed
         * expansion is logged and marks the builder failed, but the loop goes on to the next
         * entry; a cancel stops the loop before the next entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            begin();
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String description = entry(descriptions, i);
                    AudioItem.Type type = AudioItem.Type.parse(entry(types, i), files[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            expand(files[i], description);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), description, type));
                    }
                }
            } finally {
                // end runs even when parsing or expansion throws an unchecked exception, so
                // isRunning does not stay true.
                end();
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }

        /**
         * Reads an M3U file. "#EXTINF:seconds,Artist - Title" gives the next entry's title and
         * artist; other lines starting with # are skipped. Relative entries are resolved against
         * the file's address.
         */
        private void expand(String address, String description) throws IOException {
            // The 15-second timeouts apply separately, one to connecting and one to each read.
            URL base = new URL(address);
            URLConnection connection = base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String info = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // Only the text after the first comma is kept, and info is cleared after each
                    // track, so an EXTINF line applies only to the entry that follows it. A line
                    // without a comma leaves info null, and that entry then takes its own path
                    // line as its title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        info = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines are resolved against the playlist file's own address, so
                        // song.mp3 lands in the same folder as the playlist file; absolute
                        // addresses are kept as they are.
                        String uri = new URL(base, line).toString();
                        String artist = null;
                        String title = info != null && info.length() > 0 ? info : line;
                        // Example: the EXTINF text "Artist - Song" gives artist "Artist" and title
                        // "Song". Because of the info check, a title taken from the raw path line
                        // is never split, even when it contains the separator.
                        int dash = title.indexOf(" - ");
                        if (info != null && dash > 0) {
                            artist = title.substring(0, dash);
                            title = title.substring(dash + 3);
                        }
                        AudioItem item = new AudioItem(uri, title, description,
                                AudioItem.Type.parse(null, uri));
                        item.artist = artist;
                        items.add(item);
                        info = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Null when cancelled or when a playlist entry could not be read.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.autoMode = autoMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.releaseDate = releaseDate;
            playlist.album = album;
            playlist.prevPlaylistId = prevPlaylistId;
            playlist.currentPosition = currentPosition;
            // Example: currentIndex 5 with three tracks becomes 0, and any index becomes -1 when
            // there are no tracks.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex
                    : (items.isEmpty() ? -1 : 0);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads or writes a list as a JSON file in the app's private files. The file holds the save
     * time, the list's fields and modes, its current index and its tracks in order.
     */
    public static class PlaylistLoader extends Job {

        public enum LoaderCancelMode {
            NONE,
            CANCEL
        }

        /**
         * Written from the main thread while a load runs on a worker thread.
         */
        public volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
        /**
         * When the file that load read was saved, in ms since the epoch.
         */
        public long timestamp;
        /**
         * Built once in the constructor. It is null for the loading constructor or when
         * serialising failed, and in either case save throws IOException.
         */
        private final JSONObject snapshot;
        private Playlist playlist;
        private boolean failed;

        public PlaylistLoader() {
            snapshot = null;
        }

        /**
         * For saving. The list is copied here, so later changes on another thread do not reach
         * the file.
         */
        public PlaylistLoader(Playlist playlist) {
            JSONObject json = null;
            try {
                // toJson runs on the caller's thread at construction, which freezes the list's
                // state at that moment, including its index.
                json = toJson(playlist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            snapshot = json;
        }

        /**
         * Throws FileNotFoundException for a missing file. Content that is not a list, or a
         * cancel, ends normally with hasFailed or isCancelled true.
         */
        public void load(Context context, String filename) throws IOException {
            // read closes the input stream. A missing file throws before any flag is set and
            // leaves failed false; end still runs in the finally block.
            begin();
            try {
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                // timestamp is set before the tracks are parsed, so it holds the file's save time
                // even when a cancel leaves the list null.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                if (playlist != null) {
                    lastLoadedId = playlist.id;
                }
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                end();
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                if (snapshot == null) {
                    throw new IOException("No playlist to save");
                }
                String text;
                try {
                    // put changes the snapshot itself, so saving twice from one loader rewrites
                    // the timestamp in place. MODE_PRIVATE replaces any earlier file of the same
                    // name rather than appending to it.
                    text = snapshot.put("timestamp", System.currentTimeMillis()).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } finally {
                end();
            }
        }

        /**
         * The list that load read; null before a successful load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == LoaderCancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The bytes are collected whole and decoded once, so a UTF-8 character split
                // across two 8192-byte reads still decodes correctly.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are simply absent
            // from the file, and string reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("releaseDate", playlist.releaseDate);
            json.put("album", playlist.album);
            json.put("prevPlaylistId", playlist.prevPlaylistId);
            json.put("currentPosition", playlist.currentPosition);
            json.put("currentIndex", playlist.currentIndex);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("autoMode", playlist.autoMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // The type is stored by its constant name and read back with valueOf, so these
                // names are part of the file format.
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Null when a cancel arrives between two tracks.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                // Checked before each track, so a cancel during a long list returns null instead
                // of a partial list. load then leaves playlist null and lastLoadedId as it was.
                if (isCancelled()) {
                    return null;
                }
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.category = string(json, "category");
            playlist.releaseDate = string(json, "releaseDate");
            playlist.album = string(json, "album");
            playlist.prevPlaylistId = string(json, "prevPlaylistId");
            // getInt throws JSONException for a missing key, and load reports that as failed.
            playlist.currentPosition = json.getInt("currentPosition");
            // setCurrentIndex ignores out-of-range values, so a stored index past the end, say 7
            // with three tracks, leaves the list at -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.autoMode = AutoMode.valueOf(json.getString("autoMode"));
            return playlist;
        }

        /**
         * A missing key reads as null, as it was before saving.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
