package com.valtavel.khaled.aljelel;

/**
 * What a track's source says about it: a stream server's listener figures, or a file's tags. The
 * shared empty() instance stands for "nothing could be read", and callers compare it by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /** The song now on the air, or the file's artist, album and year. */
    String description = "";

    /**
     * @return The instance that means no information
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
