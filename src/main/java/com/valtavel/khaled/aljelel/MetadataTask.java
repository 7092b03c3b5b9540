package com.valtavel.khaled.aljelel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads what a track's source says about it off the main thread, and hands the TrackInfo, or
 * TrackInfo.empty() when nothing could be read, to its listener on the main thread. A cancelled
 * task hands nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final TrackInfoListener listener;

    protected MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info != null ? info : TrackInfo.empty());
    }

    /**
     * Read a file's tags: its artist, album and year become the description, and its bitrate is
     * given in kbps.
     * @return The info, or TrackInfo.empty() when the file has none of these tags
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        StringBuilder description = new StringBuilder();
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                description.append(description.length() > 0 ? ", " : "").append(value.trim());
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (description.length() == 0 && bitrate == null) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.description = description.toString();
        try {
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        } catch (NumberFormatException e) {
            info.bitrate = 0;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Releasing a retriever that never opened its source can fail; nothing is held.
        }
    }
}
