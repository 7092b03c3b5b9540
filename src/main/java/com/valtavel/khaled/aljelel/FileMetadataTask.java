package com.valtavel.khaled.aljelel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on the device, or of a file on a server by its URL.
 */
public class FileMetadataTask extends MetadataTask<String> {
    public FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = paths[0];
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
