package com.ixderex.cache;

/**
 * The entry exists but its valid time has passed.
 */
public class CacheExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheExpiredException(String key) {
        super("cache expired: " + key);
    }
}
