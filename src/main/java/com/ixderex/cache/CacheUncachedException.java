package com.ixderex.cache;

/**
 * No entry is held under the key.
 */
public class CacheUncachedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheUncachedException(String key) {
        super("not cached: " + key);
    }
}
