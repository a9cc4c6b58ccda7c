/*
 * AudioCacheMap calls it only when an entry's status actually changes.
 */
package com.mivorio.dev137436.app610400;

/**
 * Told of each status change of an entry in an {@link AudioCacheStore}.
 */
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheEntryStatus status);
}
