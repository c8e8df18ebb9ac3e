package com.ixderex.cache;

/**
 * An object that DataCache can hold: it gives its data as text and reads it back.
 */
public interface Cacheable {

    /**
     * Reads data given by buildCacheData and returns the filled object.
     */
    Cacheable parseCacheData(String data);

    String buildCacheData();

    boolean isCacheable();

    /**
     * Rough size in memory, in characters.
     */
    long calculateMemSize();
}
