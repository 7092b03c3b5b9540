package com.valtavel.khaled.aljelel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's figures from its server's /7.html page. The page holds one line of
 * comma-separated values: current listeners, status (1 on the air), peak listeners, maximum
 * listeners, unique listeners, bitrate and the title of the song on the air.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    /**
     * The page is a line; anything longer is not one.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    public StreamMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Stream servers give the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            return parse(readPage(connection.getInputStream()));
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1 && page.size() <= MAX_PAGE_BYTES) {
                page.write(buffer, 0, count);
            }
            return page.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * @return The figures on the page, or TrackInfo.empty() when it is not such a page
     */
    static TrackInfo parse(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
