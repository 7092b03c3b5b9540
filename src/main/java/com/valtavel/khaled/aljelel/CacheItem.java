package com.valtavel.khaled.aljelel;

/**
 * One entry of an AudioCacheMap: what is known of a track's download and play state.
 */
public class CacheItem {
    /**
     * The states of a cached item. The download states come from the cache service, the play
     * states from the screen's reconciliation of the list with the player.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status state = Status.NONE;
    /** True while the downloaded file is kept in the cache folder. */
    public boolean pinned;
    /** The downloaded file's name within the cache folder, or "" before a download. */
    public String filePath = "";
    /** The play position in milliseconds. */
    public int progress;

    /**
     * @return A new item with no state, for callers that need an item where none exists
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
