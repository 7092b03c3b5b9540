package com.valtavel.khaled.aljelel;

/**
 * What other components ask of the download cache about single items. Each item is keyed by the
 * uri of its source.
 */
public interface AudioCacheApi {
    void setItemProgress(String fileName, int progress);

    void setItemProgressState(String fileName, int progress, CacheItem.Status state);

    void setItemState(String fileName, CacheItem.Status state);

    void setItemPinned(String fileName, boolean pinned);

    CacheItem getItem(String fileName);

    boolean hasItem(String fileName);

    /**
     * @return true if the item's downloaded file is kept in the cache
     */
    boolean isCached(String fileName);

    /**
     * @return The full path of the item's downloaded file
     */
    String getCachedPath(String fileName);

    /**
     * @return The name of the item's file within the cache folder
     */
    String getItemPath(String fileName);
}
