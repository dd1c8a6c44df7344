/*
 * Callback that receives a cache entry's key and each newly set status.
 */
package com.miritix.kennyg;

/**
 * Told of every status set on a cache entry.
 */
public interface ItemStatusListener {
    void onItemStatusChanged(String key, CacheItem.CacheItemStatus status);
}
