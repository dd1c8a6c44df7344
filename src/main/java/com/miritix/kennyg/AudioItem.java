/*
 * Holds one playlist track's address, kind and descriptive text, and lets it travel between
 * components as a Parcelable. For playback, a track's identity is the pair of type and uri, which
 * isSameItem and areSame compare. The shared EMPTY sentinel has both set to null, so it matches no
 * real track.
 */
package com.miritix.kennyg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. {@code uri} is the asset file name, the web address or the stream
 * address, and is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** The shared sentinel: it has neither uri nor type, so it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the uri is an http(s) address (REMOTE and STREAM tracks). */
    public boolean hasWebUri() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same uri and type. */
    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two items with a null uri and the
        // same type match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // This is also true when both are null, through the identity check.
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        // The enum travels by its name. createFromParcel must read the fields in exactly this
        // order.
        dest.writeString(type == null ? null : type.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String type = in.readString();
            // Java evaluates the two readString calls in the argument list from left to right.
            // Title is therefore read before description, matching the order writeToParcel used.
            AudioItem item = new AudioItem(uri, type == null ? null : TrackType.valueOf(type), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
