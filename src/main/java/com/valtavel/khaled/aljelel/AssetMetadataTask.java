/*
 * Reads a track's tags from the first asset descriptor given, on the task's background thread, and
 * yields an empty TrackInfo when reading fails.
 */
package com.valtavel.khaled.aljelel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, which the task closes when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // The offset and length keep reading within this asset, since its file descriptor can
            // span the whole packed app file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Runs whether reading succeeded or failed.
            release(retriever);
        }
    }
}
