/*
 * Names the kinds of track a playlist can hold. fromString maps a track-types array entry to a
 * constant and falls back on the track file when the entry is not recognised.
 */
package com.miritix.kennyg;

/**
 * Kind of a track, as written in the {@code Audio5470xx_track_types} arrays.
 */
public enum TrackType {
    /** A file under the app's assets, in the playlist's audio folder. */
    ASSET("asset"),
    /** An audio file on a web server; it can be cached. */
    REMOTE("remote"),
    /** A Shoutcast/Icecast live stream. */
    STREAM("stream"),
    /** An RSS feed whose audio enclosures become REMOTE tracks when the playlist is expanded. */
    PODCAST("podcast");

    /**
     * The string used in the track-types arrays, compared ignoring case.
     */
    private final String value;

    TrackType(String value) {
        this.value = value;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isExpandable() {
        return this == PODCAST;
    }

    /**
     * The type named by {@code value} (ignoring case). An unknown value falls back on the file:
     * REMOTE when it starts with "http", else ASSET.
     */
    public static TrackType fromString(String value, String file) {
        for (TrackType type : values()) {
            // equalsIgnoreCase(null) is false, so a null type simply falls through to the file
            // check.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return file != null && file.regionMatches(true, 0, "http", 0, 4) ? REMOTE : ASSET;
    }
}
