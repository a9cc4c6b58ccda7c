/*
 * Per-URI download state. In AudioCacheMap the getters answer for unknown URIs with an empty
 * item's values, the setters create the entry, and status changes go to the listener set with
 * setListener. createPath and getTempPath build file names under getCacheDirectory.
 */
package com.mivorio.dev137436.app610400;

/**
 * Per-URI state of downloaded episodes: status, priority (the saved play position), the file
 * under the cache directory and whether it is complete.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setPriority(String uri, int priority);

    void setStatusWithPriority(String uri, int priority, CacheItem.CacheEntryStatus status);

    void setStatus(String uri, CacheItem.CacheEntryStatus status);

    void setFilePath(String uri, String filePath);

    void setComplete(String uri, boolean complete);

    boolean contains(String uri);

    boolean isCached(String uri);

    int getPriority(String uri);

    CacheItem.CacheEntryStatus getStatus(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    String createPath(String uri);
}
