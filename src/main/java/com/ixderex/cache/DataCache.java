package com.ixderex.cache;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache of response data with a valid time per entry. It keeps each object's
 * buildCacheData text and reads it back into the caller's template, so callers never share an
 * object. When the entries' sizes (calculateMemSize) pass MAX_MEM_SIZE, the least recently used
 * go first.
 */
public class DataCache {

    private static final long MAX_MEM_SIZE = 2 * 1024 * 1024;

    private static DataCache instance;

    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    private long mMemSize;

    private static class Entry {
        String data;
        long expireTime;
        long memSize;
    }

    private DataCache() {
    }

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }

    /**
     * Fills template from the entry under key and returns it.
     */
    public synchronized Cacheable get(String key, Cacheable template)
            throws CacheExpiredException, CacheUncachedException {
        Entry entry = key == null ? null : mEntries.get(key);
        if (entry == null) {
            throw new CacheUncachedException(key);
        }
        if (System.currentTimeMillis() > entry.expireTime) {
            clearCache(key);
            throw new CacheExpiredException(key);
        }
        return template.parseCacheData(entry.data);
    }

    /**
     * Holds value for validTime milliseconds. A null key, a validTime of 0 or less, or a value
     * that is not cacheable stores nothing.
     */
    public synchronized void put(String key, Cacheable value, long validTime) {
        if (key == null || validTime <= 0 || value == null || !value.isCacheable()) {
            return;
        }
        clearCache(key);
        Entry entry = new Entry();
        entry.data = value.buildCacheData();
        entry.expireTime = System.currentTimeMillis() + validTime;
        entry.memSize = Math.max(value.calculateMemSize(), entry.data.length());
        mEntries.put(key, entry);
        mMemSize += entry.memSize;
        Iterator<Map.Entry<String, Entry>> iterator = mEntries.entrySet().iterator();
        while (mMemSize > MAX_MEM_SIZE && iterator.hasNext()) {
            mMemSize -= iterator.next().getValue().memSize;
            iterator.remove();
        }
    }

    public synchronized void clearCache(String key) {
        Entry entry = key == null ? null : mEntries.remove(key);
        if (entry != null) {
            mMemSize -= entry.memSize;
        }
    }
}
