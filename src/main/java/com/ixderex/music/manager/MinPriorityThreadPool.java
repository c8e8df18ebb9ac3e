/*
 * Keeps one lazily created ThreadPool, built with Thread.MIN_PRIORITY as its last argument. submit
 * queues jobs through put.
 */
package com.ixderex.music.manager;

/**
 * 最低优先级的线程池, 用于日志等后台任务
 */
public class MinPriorityThreadPool extends ThreadPool {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built pool.
     */
    private static volatile MinPriorityThreadPool instance;

    private MinPriorityThreadPool() {
        super(1, 2, 0, Thread.MIN_PRIORITY);
    }

    /**
     * Closing when no pool exists first creates one. The next submit or getInstance builds a new
     * pool.
     */
    public static void close() {
        getInstance().shutdown();
        instance = null;
    }

    public static MinPriorityThreadPool getInstance() {
        if (instance == null) {
            synchronized (MinPriorityThreadPool.class) {
                if (instance == null) {
                    instance = new MinPriorityThreadPool();
                }
            }
        }
        return instance;
    }

    public static void submit(Job job) {
        getInstance().put(job);
    }
}
