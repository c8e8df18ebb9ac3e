/*
 * Lazily creates one shared ThreadPool for database Jobs with at most 8 threads. submit queues a
 * job through put, and close purges and shuts down the pool, then clears the reference so the next
 * getInstance builds another.
 */
package com.ixderex.music.manager;

public class DatabaseThreadPool extends ThreadPool {

    private static final int MAX_THREAD_COUNT = 8;
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile DatabaseThreadPool instance;

    private DatabaseThreadPool() {
        super(2, MAX_THREAD_COUNT, 0, 3);
    }

    /**
     * Purges queued jobs, then shuts down. The instance is dropped, so the next getInstance()
     * builds a new pool.
     */
    public static void close() {
        getInstance().purge();
        getInstance().shutdown();
        instance = null;
    }

    public static DatabaseThreadPool getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (DatabaseThreadPool.class) {
                if (instance == null) {
                    instance = new DatabaseThreadPool();
                }
            }
            return instance;
        }
    }

    public static void submit(Job job) {
        DatabaseThreadPool.getInstance().put(job);
    }

}
