package com.valtavel.khaled.aljelel;

/**
 * Receives the result of a MetadataTask on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
