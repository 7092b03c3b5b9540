package com.valtavel.khaled.aljelel.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the device's media decoders under Robolectric: ShadowMediaPlayer plays a source
 * for as long as the audio in it lasts, which this reads from the source itself (a WAV header in
 * a file, an asset or a server's answer). A server's answer with icy- headers is a live stream,
 * which has no length and never ends. A source that cannot be read has no media info, so
 * MediaPlayer.setDataSource fails for it as it would on a device.
 */
final class HostMedia {
    private static final int HEADER_BYTES = 4096;
    private static final AtomicInteger DESCRIPTORS = new AtomicInteger();

    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(HostMedia::mediaInfo);
        // A file descriptor is read at once, since the app closes it after setDataSource.
        DataSource.setFileDescriptorTransform(HostMedia::describe);
    }

    private static String describe(FileDescriptor descriptor, long offset) {
        String key = "fd:" + DESCRIPTORS.incrementAndGet() + "@" + offset;
        try {
            @SuppressWarnings("resource") // closing the channel would close the app's descriptor
            FileChannel channel = new FileInputStream(descriptor).getChannel();
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            channel.read(header, offset);
            int duration = wavDuration(header.array(), header.position());
            if (duration >= 0) {
                Host.addMediaInfo(key, new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        } catch (IOException e) {
            // no media info: the app's setDataSource fails
        }
        return key;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String location = ReflectionHelpers.getField(source, "dataSource");
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                return remoteInfo(location);
            }
            try (InputStream in = new FileInputStream(location)) {
                return fileInfo(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static ShadowMediaPlayer.MediaInfo remoteInfo(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            if (connection.getHeaderField("icy-name") != null) {
                // A live stream: no length, and the only event lies beyond any session.
                ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
                live.duration = -1;
                return live;
            }
            try (InputStream in = connection.getInputStream()) {
                return fileInfo(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static ShadowMediaPlayer.MediaInfo fileInfo(InputStream in) throws IOException {
        byte[] header = new byte[HEADER_BYTES];
        int length = 0;
        int count;
        while (length < header.length && (count = in.read(header, length, header.length - length)) > 0) {
            length += count;
        }
        int duration = wavDuration(header, length);
        return duration >= 0 ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null;
    }

    /**
     * @return The length in milliseconds of the WAV audio whose start is in the header, or -1
     * when the header is not a WAV file's
     */
    static int wavDuration(byte[] header, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(header, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            return -1; // not "RIFF" ... "WAVE"
        }
        int byteRate = 0;
        int position = 12;
        while (position + 8 <= length) {
            int id = buffer.getInt(position);
            int size = buffer.getInt(position + 4);
            if (id == 0x20746d66 && position + 20 <= length) { // "fmt "
                byteRate = buffer.getInt(position + 16);
            } else if (id == 0x61746164) { // "data"
                return byteRate > 0 ? (int) (size * 1000L / byteRate) : -1;
            }
            position += 8 + size + (size & 1);
        }
        return -1;
    }
}
