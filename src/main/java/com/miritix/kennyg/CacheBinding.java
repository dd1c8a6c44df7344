/*
 * Lets cache code push a track's new cache status, looked up by its key.
 */
package com.miritix.kennyg;

/**
 * Sets the cache status of a track, by its cache key.
 */
public interface CacheBinding {
    void setItemStatus(String key, CacheItem.CacheItemStatus status);
}
