/*
 * Runs Job objects for data requests on one shared ThreadPoolExecutor, which getInstance creates
 * lazily with a core size of 3, a maximum of 4, an unbounded LinkedBlockingQueue and threads at
 * priority 8. Callers go through the static submit. close shuts the pool down and drops the
 * reference, so a later call builds a fresh pool.
 */
package com.ixderex.music.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用于数据请求的线程池。
 * 
 */
public class DataRequestThreadPool extends ThreadPoolExecutor {

    protected static final String TAG = "DataRequestThreadPool";
    private static final int DEFAULT_CORE_POOL_SIZE = 3;
    private static final int DEFAULT_MAX_POOL_SIZE = 4;

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile DataRequestThreadPool instance;

    public DataRequestThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * Pending tasks are purged, then the pool is shut down. The instance is reset, so the next
     * getInstance() builds a new pool.
     */
    public static void close() {
        getInstance().purge();
        // Stops new submissions to this pool but returns without waiting for running jobs.
        getInstance().shutdown();
        instance = null;
    }

    public static DataRequestThreadPool getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (DataRequestThreadPool.class) {
                if (instance == null) {
                    instance = new DataRequestThreadPool(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, 0,
                            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                                @Override
                                public Thread newThread(Runnable r) {
                                    Thread t = new Thread(r);
                                    // 8 is above Thread.NORM_PRIORITY (5), so request threads are
                                    // scheduled ahead of default-priority threads.
                                    t.setPriority(8);
                                    return t;
                                }

                            });
                }
            }
            return instance;
        }
    }

    /**
     * 提交任务
     * 
     * @param job
     */
    public static void submit(Job job) {
        // Only the Job's Runnable is submitted. The returned Future is discarded, so an exception
        // thrown by the job stays in it and never reaches the caller.
        DataRequestThreadPool.getInstance().submit(job.getRunnable());
    }

}
