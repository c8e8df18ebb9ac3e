/*
 * Keeps one lazily created ThreadPool, built with Thread.NORM_PRIORITY + 1 as its last argument.
 * submit hands jobs to its put.
 */
package com.ixderex.music.manager;

/**
 * 即时任务线程池
 */
public class InstantThreadPool extends ThreadPool {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile InstantThreadPool instance;

    private InstantThreadPool() {
        super(2, 8, 0, Thread.NORM_PRIORITY + 1);
    }

    /**
     * Closing when no pool exists first creates one. After close, submit builds a new pool.
     */
    public static void close() {
        getInstance().shutdown();
        instance = null;
    }

    public static InstantThreadPool getInstance() {
        if (instance == null) {
            synchronized (InstantThreadPool.class) {
                if (instance == null) {
                    instance = new InstantThreadPool();
                }
            }
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
