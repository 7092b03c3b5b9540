package com.valtavel.khaled.aljelel;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one download cache, keyed by the uri of each track's source. The map keeps at most
 * its size in items: past it the oldest item is dropped and its downloaded file deleted, and the
 * DeleteListener is told. Every method is synchronized, since the screen's CacheSyncTask reads
 * and writes the map from a background thread.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes an item's file.
     */
    public interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean success);
    }

    /**
     * A map that holds nothing, for a cache that has none yet. No one writes into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The version of the format that write() produces and read() accepts.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Told of every status change; may be null.
     */
    public StatusListener statusListener;

    /**
     * Told of every file deleted by eviction; may be null.
     */
    public DeleteListener deleteListener;

    private final int maxSize;

    /**
     * The items in the order they were added, oldest first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener listener) {
        maxSize = size;
        deleteListener = listener;
    }

    /**
     * Fold the other map's items into this one. The other map holds the newer state, so its items
     * replace those with the same key here.
     * @param other The map to take the items of
     */
    public final void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        List<CacheItem> evicted = new ArrayList<>();
        List<String> evictedKeys = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
            evict(evictedKeys, evicted);
        }
        deleteFiles(evictedKeys, evicted);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != status;
            item.state = status;
        }
        // The listener is called outside the lock, since it broadcasts.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public final synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Mark whether the item's downloaded file is kept.
     */
    public final synchronized void setCached(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /**
     * @return The item's status, or NONE for an item that is not in the map
     */
    public final synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    public final synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return The item, or an empty item when the map has none for the key
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * Make a file name for a download of the uri: the last part of its path, behind the uri's
     * hash so that two sources with the same file name do not share a file.
     * @param uri The source uri
     * @return The file name within the cache folder
     */
    public final String createFilename(String uri) {
        String name = uri;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public final synchronized void setFilename(String key, String filename) {
        obtain(key).filePath = filename;
    }

    /**
     * @return The item's file name within the cache folder, or "" when it has none
     */
    public final synchronized String getFilename(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Return the full path of a file in the cache folder. The key is an item's uri, whose file
     * name is looked up, or else a file name within the folder itself.
     * @param key An item's uri or a file name
     * @return The full path, or "" when the item has no file
     */
    public final synchronized String getFullPath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheFolder(), name).getPath();
    }

    /**
     * @return The folder on the external storage that holds the downloaded files
     */
    public final String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Write the items, oldest first.
     */
    public final synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.filePath);
        }
    }

    /**
     * Read a map that write() produced.
     * @param in The stream
     * @param size The size of the new map
     * @return The map, with no listeners
     * @throws IOException when the stream is not such a map
     */
    public static AudioCacheMap read(DataInputStream in, int size) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache format");
        }
        AudioCacheMap map = new AudioCacheMap(size, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status", e);
            }
            item.progress = in.readInt();
            item.pinned = in.readBoolean();
            item.filePath = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Return the key's item, adding a new one (and evicting past the size) when there is none.
     * Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            List<CacheItem> evicted = new ArrayList<>();
            List<String> evictedKeys = new ArrayList<>();
            evict(evictedKeys, evicted);
            deleteFiles(evictedKeys, evicted);
        }
        return item;
    }

    /**
     * Drop the oldest items past the size. Called with the lock held.
     */
    private void evict(List<String> evictedKeys, List<CacheItem> evicted) {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            evictedKeys.add(entry.getKey());
            evicted.add(entry.getValue());
            oldest.remove();
        }
    }

    /**
     * Delete the downloaded files of evicted items and tell the DeleteListener.
     */
    private void deleteFiles(List<String> evictedKeys, List<CacheItem> evicted) {
        for (int i = 0; i < evicted.size(); i++) {
            CacheItem item = evicted.get(i);
            if (item.filePath != null && item.filePath.length() > 0) {
                File file = new File(getCacheFolder(), item.filePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(evictedKeys.get(i), file.getPath(), success);
                    }
                }
            }
        }
    }
}
