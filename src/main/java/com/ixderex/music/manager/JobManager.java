/*
 * Keeps one lazily created general ThreadPool, built with Thread.NORM_PRIORITY as its last
 * argument. submit passes jobs to put.
 */
package com.ixderex.music.manager;

/**
 * 通用任务线程池
 */
public class JobManager extends ThreadPool {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile JobManager instance;

    private JobManager() {
        super(3, 6, 0, Thread.NORM_PRIORITY);
    }

    /**
     * Creates a pool if none exists before shutting it down. The next submit starts a new one.
     */
    public static void close() {
        getInstance().shutdown();
        instance = null;
    }

    public static JobManager getInstance() {
        if (instance == null) {
            synchronized (JobManager.class) {
                if (instance == null) {
                    instance = new JobManager();
                }
            }
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
