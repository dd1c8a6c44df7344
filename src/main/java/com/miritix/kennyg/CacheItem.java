/*
 * Holds one track's cache state: its download or playback status, whether the file is complete,
 * the file path and a saved position. The copy constructor and empty() give callers separate
 * instances they can change freely.
 */
package com.miritix.kennyg;

/**
 * One entry of an AudioCacheMap: the cached file of a track (keyed by its URI), its status and its
 * stored playback position.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and playback states set by the screens; the name is
     * broadcast and saved.
     */
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;

    /** The file at filePath holds the whole track. */
    public boolean cached;

    /** Absolute path of the cached file. */
    public String filePath;

    /** Stored playback position (ms). */
    public int value;

    CacheItem() {
    }

    /**
     * Copies every field, so the new entry can change without affecting the original.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        cached = other.cached;
        filePath = other.filePath;
        value = other.value;
    }

    /**
     * What a missing entry reads as: not cached, status NONE, no file.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so callers may modify it.
        return new CacheItem();
    }
}
