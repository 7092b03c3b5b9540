package com.valtavel.khaled.aljelel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The tracks of one list, with its play modes and current track. The screen shows it, the audio
 * service plays it, and the playlist manager expands, saves and loads it on its own thread.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Where a list came from. AUTOMATIC lists are built by the app from its track resources.
     */
    public enum Source { AUTOMATIC }

    /**
     * Why the list moves on: a user's request, or the end of a track, which follows the repeat
     * mode.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /**
     * The version of the saved file's format.
     */
    static final int VERSION = 1;

    /**
     * Held by the playlist manager's thread while it reads a list to save it or publishes a list
     * it built; see prepare().
     */
    static final ReentrantLock LOCK = new ReentrantLock();

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public Source source = Source.AUTOMATIC;
    /** The assets folder that asset tracks are relative to; "" is the assets' root. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The class name of the screen that shows the list. */
    public String owner;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int version = VERSION;
    /** The tracks in play order, shuffled when shuffle() was called. */
    public List<AudioItem> items;
    /** The tracks in their first order, kept by shuffle(); null until then. */
    public List<AudioItem> originalItems;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String thumbnail;
    public String description;
    public String url;
    private int currentIndex = -1;

    public Playlist() {
        items = new ArrayList<>();
    }

    /**
     * Build the list that a PlaylistFile loaded.
     * @param file A file whose load() finished
     * @param context The current context
     * @throws IOException when the file does not hold a playlist
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
            folder = json.optString("folder", "");
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            owner = json.optString("owner", null);
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            version = json.optInt("version", VERSION);
            thumbnail = json.optString("thumbnail", null);
            description = json.optString("description", null);
            url = json.optString("url", null);
            items = readItems(json.getJSONArray("items"));
            originalItems = json.has("originalItems") ? readItems(json.getJSONArray("originalItems")) : null;
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist", e);
        }
    }

    /**
     * Wait while the playlist manager's thread reads or publishes a list, so that the caller may
     * compare and change the lists it was handed.
     */
    public static void prepare() {
        LOCK.lock();
        LOCK.unlock();
    }

    /**
     * @return true if the screen's track list holds an entry, such as a playlist file, that only
     * the playlist manager's expansion turns into tracks
     */
    public static boolean needsExpansion(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio626754_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the other list is this list, perhaps in another copy
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return true if the track exists and is something a player can play
     */
    public boolean canPlay(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0
                && item.type != AudioItem.Type.PLAYLIST;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * @param index A track index, or -1 for none; others are ignored
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Move to the track before the current one, from the first to the last.
     * @return The new current index, or -1 for an empty list
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
        return currentIndex;
    }

    /**
     * Move to the track after the current one. A manual advance goes from the last track to the
     * first. An automatic one follows the repeat mode: ONE_TRACK stays, ALL_TRACKS goes round, and
     * OFF ends after the last track.
     * @return The new current index, or -1 when nothing follows
     */
    public int next(Advance advance) {
        if (size() == 0) {
            return -1;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next = currentIndex + 1;
        if (next >= size()) {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        currentIndex = next;
        return next;
    }

    /**
     * Put the tracks in a new random play order, keeping their first order in originalItems. The
     * current track stays current.
     */
    public void shuffle() {
        if (originalItems == null) {
            originalItems = new ArrayList<>(items);
        }
        AudioItem current = getCurrentItem();
        List<AudioItem> order = new ArrayList<>(originalItems);
        Collections.shuffle(order, RANDOM);
        items = order;
        currentIndex = current != null ? order.indexOf(current) : -1;
    }

    private static List<AudioItem> readItems(JSONArray array) throws JSONException {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            AudioItem item = new AudioItem(json.optString("title", ""), json.getString("uri"),
                    json.optString("description", ""), AudioItem.Type.valueOf(json.getString("type")));
            item.artist = json.optString("artist", null);
            item.album = json.optString("album", null);
            item.year = json.optString("year", null);
            list.add(item);
        }
        return list;
    }

    private static JSONArray writeItems(List<AudioItem> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : list) {
            JSONObject json = new JSONObject();
            json.put("title", item.title);
            json.put("artist", item.artist);
            json.put("album", item.album);
            json.put("year", item.year);
            json.put("uri", item.uri);
            json.put("description", item.description);
            json.put("type", item.type.name());
            array.put(json);
        }
        return array;
    }

    /**
     * A playlist as a json file in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, ERROR }

        /**
         * Volatile, since the playlist manager cancels a load from its main thread.
         */
        public volatile LoadState loadState;
        /** When the file was saved. */
        public long loadTimeMillis;
        JSONObject json;

        /**
         * A file to load.
         */
        public PlaylistFile() {
            loadState = LoadState.PENDING;
        }

        /**
         * A file to save, holding a copy of the list taken now.
         */
        public PlaylistFile(Playlist playlist) {
            LOCK.lock();
            try {
                json = new JSONObject();
                json.put("version", VERSION);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("source", playlist.source.name());
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("owner", playlist.owner);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("thumbnail", playlist.thumbnail);
                json.put("description", playlist.description);
                json.put("url", playlist.url);
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("items", writeItems(playlist.items));
                if (playlist.originalItems != null) {
                    json.put("originalItems", writeItems(playlist.originalItems));
                }
                loadState = LoadState.LOADED;
            } catch (JSONException e) {
                // Only a key that is null or a number that is not finite fails, and none is put.
                throw new IllegalStateException(e);
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * @return true while the file has not started loading
         */
        public boolean isReady() {
            return loadState == LoadState.PENDING;
        }

        /**
         * Read the file. A cancel during the read leaves the state CANCELLED.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void load(Context context, String name) throws IOException {
            loadState = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFileStreamPath(name)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (loadState == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                JSONObject loaded = new JSONObject(text.toString());
                loadTimeMillis = loaded.getLong("savedTimeMillis");
                json = loaded;
            } catch (JSONException e) {
                loadState = LoadState.ERROR;
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                loadState = LoadState.ERROR;
                throw e;
            }
            if (loadState != LoadState.CANCELLED) {
                loadState = LoadState.LOADED;
            }
        }

        /**
         * Write the file, through a temporary file so that a failed save leaves the earlier file
         * whole.
         */
        public void save(Context context, String name) throws IOException {
            File file = context.getFileStreamPath(name);
            File temporary = context.getFileStreamPath(name + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                json.put("savedTimeMillis", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
            if (!temporary.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Builds a list from the four track arrays. build() takes the tracks as they are; create()
     * also expands each playlist entry (an .m3u asset or URL) into the tracks it lists, and can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        public enum ExpandState { STATIC, PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        /**
         * The application, for the playlist files among the assets. It is taken from the first
         * expander that the screen builds, before it asks the playlist manager to expand.
         */
        private static Context appContext;

        public String id;
        public String title;
        public String folder = "";
        public String owner;
        public String thumbnail;
        public String description;
        public String url;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public volatile ExpandState expandState = ExpandState.PENDING;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder != null ? folder : "";
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * @return The list of the tracks as they were set, unexpanded
         */
        public Playlist build() {
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                tracks.add(track(i));
            }
            return newPlaylist(tracks);
        }

        /**
         * Set the tracks for create().
         */
        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * Expand the tracks into a list.
         * @return The list, or null if it was cancelled or a playlist file could not be read
         */
        public Playlist create() {
            expandState = ExpandState.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem track = track(i);
                    if (track.type == AudioItem.Type.PLAYLIST) {
                        tracks.addAll(readPlaylistFile(track.uri));
                    } else {
                        tracks.add(track);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                expandState = ExpandState.FAILED;
                return null;
            }
            // The list is published under the lock, so that a cancel that arrives until then
            // still wins, and so that the screen's prepare() waits for it.
            LOCK.lock();
            try {
                if (isCancelled()) {
                    return null;
                }
                expandState = ExpandState.EXPANDED;
                return newPlaylist(tracks);
            } finally {
                LOCK.unlock();
            }
        }

        /**
         * Stop an expansion that is pending or running.
         */
        public void cancel() {
            if (expandState == ExpandState.PENDING || expandState == ExpandState.RUNNING) {
                expandState = ExpandState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        private AudioItem track(int index) {
            return new AudioItem(entry(titles, index), files[index], entry(descriptions, index),
                    AudioItem.Type.fromName(entry(types, index)));
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        private Playlist newPlaylist(List<AudioItem> tracks) {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.owner = owner;
            playlist.thumbnail = thumbnail;
            playlist.description = description;
            playlist.url = url;
            playlist.source = source;
            playlist.shuffleMode = shuffle;
            playlist.repeatMode = repeat;
            playlist.items = tracks;
            return playlist;
        }

        /**
         * Read the entries of an .m3u file: a URL becomes a remote track, an absolute path a file
         * and anything else an asset beside the playlist. A "#EXTINF:seconds,title" line names the
         * entry after it.
         */
        private List<AudioItem> readPlaylistFile(String uri) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            boolean remote = uri.startsWith("http://") || uri.startsWith("https://");
            String base = remote ? uri.substring(0, uri.lastIndexOf('/') + 1)
                    : (uri.contains("/") ? uri.substring(0, uri.lastIndexOf('/') + 1) : "");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(openPlaylistFile(uri, remote),
                    StandardCharsets.UTF_8))) {
                String line;
                String name = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Type type;
                        String entry = line;
                        if (line.startsWith("http://") || line.startsWith("https://")) {
                            type = AudioItem.Type.REMOTE;
                        } else if (line.startsWith("/")) {
                            type = AudioItem.Type.FILE;
                        } else {
                            type = remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
                            entry = base + line;
                        }
                        tracks.add(new AudioItem(name != null ? name : line, entry, "", type));
                        name = null;
                    }
                }
            }
            return tracks;
        }

        private InputStream openPlaylistFile(String uri, boolean remote) throws IOException {
            if (remote) {
                return NetworkUtils.openStream(uri);
            }
            if (appContext == null) {
                throw new IOException("No assets to read " + uri + " from");
            }
            return appContext.getAssets().open(folder.length() > 0 ? folder + "/" + uri : uri);
        }
    }
}
