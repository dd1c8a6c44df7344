/*
 * Holds the figures a Shoutcast status page reports. parse extracts them from the page body, and
 * empty() supplies one shared instance that means no info is available.
 */
package com.miritix.kennyg;

import java.util.Locale;

/**
 * Figures of a Shoutcast server's status page (7.html).
 */
public class ShoutcastInfo {

    /**
     * The fields are public and mutable, so no caller may write to this shared instance; doing so
     * would change the no-info value for every caller.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Non-zero while the server has a source (online). */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String songTitle;

    /**
     * Package-private so that only parse and EMPTY create instances, and the title is never null.
     */
    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared "no stream info" value; callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server sends none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the status page: the body holds "current,status,peak,max,unique,bitrate,songtitle"
     * (the song title may itself contain commas). Null when the page is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        String text = page;
        // The lowercase copy is used only to find the body tags case-insensitively; the text
        // itself is cut from the original page.
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // Skips past the closing '>' of the opening body tag. A missing closing body tag takes
            // everything up to the end of the page.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = page.substring(start, end >= 0 ? end : page.length());
        }
        // Strips any remaining tags. The limit of 7 keeps commas in the title, so
        // "5,1,10,100,7,128,Artist - Song, Live" gives current 5, status 1, peak 10, max 100,
        // unique 7, bitrate 128 and title "Artist - Song, Live".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a status line, for example an error page.
        if (fields.length < 7) {
            return null;
        }
        // The title is kept untrimmed, with whatever spaces follow its comma.
        ShoutcastInfo info = new ShoutcastInfo(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-integer figure rejects the whole page, so no partly filled info is returned.
            return null;
        }
        return info;
    }
}
