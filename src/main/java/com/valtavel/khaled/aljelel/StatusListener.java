package com.valtavel.khaled.aljelel;

/**
 * Told when the status of an item in an AudioCacheMap changes.
 */
public interface StatusListener {
    /**
     * @param fileName The item's key, the uri of its source
     * @param status The new status
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
}
