/*
 * Keeps one lazily created ThreadPool, built with Thread.NORM_PRIORITY - 1 as its last argument.
 */
package com.ixderex.music.manager;

/**
 * 图片加载线程池
 */
public class ImageThreadPool extends ThreadPool {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built pool.
     */
    private static volatile ImageThreadPool instance;

    private ImageThreadPool() {
        super(2, 4, 0, Thread.NORM_PRIORITY - 1);
    }

    /**
     * Calls getInstance, so closing when no pool exists first creates one. The next getInstance
     * builds a new pool.
     */
    public static void close() {
        getInstance().shutdown();
        instance = null;
    }

    public static ImageThreadPool getInstance() {
        if (instance == null) {
            synchronized (ImageThreadPool.class) {
                if (instance == null) {
                    instance = new ImageThreadPool();
                }
            }
        }
        return instance;
    }
}
