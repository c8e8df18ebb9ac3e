/*
 * Keeps one lazily created ThreadPoolExecutor with exactly two threads and an unbounded queue. At
 * most two tasks run at once, and the rest wait in order.
 */
package com.ixderex.music.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 播放器下载歌曲的线程池: runs the stream player's music download tasks, two at a time (the
 * playing song and the next one).
 */
public class StreamPlayerDownloadMusicThreadPool extends ThreadPoolExecutor {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile StreamPlayerDownloadMusicThreadPool instance;

    private StreamPlayerDownloadMusicThreadPool() {
        // Core and maximum are both 2, and the LinkedBlockingQueue has no bound, so the pool never
        // grows past two threads.
        super(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. A later submits call creates a
     * new pool.
     */
    public static void close() {
        getInstance().shutdownNow();
        instance = null;
    }

    public static StreamPlayerDownloadMusicThreadPool getInstance() {
        if (instance == null) {
            synchronized (StreamPlayerDownloadMusicThreadPool.class) {
                if (instance == null) {
                    instance = new StreamPlayerDownloadMusicThreadPool();
                }
            }
        }
        return instance;
    }

    public static void submits(Runnable task) {
        getInstance().execute(task);
    }
}
