/*
 * Runs Job objects on a ThreadPoolExecutor whose threads get a set priority, and keeps each job's
 * Future so the job can be cancelled later. put submits the job's runnable and records its Future
 * in a weak map. When the job has a positive max time, put also posts a delayed message to one
 * static Handler, which calls onTimeOut on an unfinished job and then cancel. remove and purge
 * cancel Futures with interruption, so they reach only jobs that went through put, and shutdown
 * purges before stopping the executor.
 */
package com.ixderex.music.manager;

import android.os.Handler;
import android.os.Message;

import com.ixderex.utils.LogUtil;

import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池
 *
 */
public abstract class ThreadPool {

    protected static final String TAG = "ThreadPool";
    private static final int MSG_TIMEOUT = 0x01;
    
    private ThreadPoolExecutor mPool;
    /**
     * Keyed weakly by Job, so an entry drops out once nothing else holds the job; purge and remove
     * look up Futures here.
     */
    private WeakHashMap<Job, Future<?>> mThreads = new WeakHashMap<Job, Future<?>>();
    /**
     * This is the same queue instance the executor uses, so clearing it in purge discards every
     * task not yet started.
     */
    private LinkedBlockingQueue<Runnable> mBlockQueue = new LinkedBlockingQueue<Runnable>();
    
    private ThreadPool() {
        // empty
    }
    
    public ThreadPool(int corePoolSize, int maxPoolSize, long timeout, final int threadPriority) {
        // With this unbounded queue the executor queues work once corePoolSize threads are busy
        // rather than adding threads toward maxPoolSize; timeout is in seconds.
        mPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, timeout, TimeUnit.SECONDS, mBlockQueue, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(threadPriority);
                return t;
            }
        });
    }
    
    void purge() {
        mPool.purge();
        mBlockQueue.clear();
        
        if (!mThreads.isEmpty()) {
            Set<Job> keys = mThreads.keySet();
            try {
                for (Job key : keys) {
                    Future<?> task = mThreads.get(key);
                    LogUtil.d(TAG, "Purge thread pool, " + key.getName() + " removed!");
                    
                    if (null != task) {
                        task.cancel(true);
                    }
                }
                mThreads.clear();
            } catch (ConcurrentModificationException cme) {
                cme.printStackTrace();
            }
        }
        
    }
    
    void put(Job job) {
        if (null != job) {
            LogUtil.d(TAG, "Put " + job.getName() + " into thread pool!");
            if (job.getMaxTime() > 0) {
                Message msg = mHandler.obtainMessage(MSG_TIMEOUT, job);
                // The delay is in milliseconds, and the message carries the job itself so the
                // handler can act on it.
                mHandler.sendMessageDelayed(msg, job.getMaxTime());
            }
            Future<?> future = mPool.submit(job.getRunnable());
            job.setThreadPool(this);
            mThreads.put(job, future);
        }
    }
    
    void remove(Job job) {
        if (null != job) {
            Future<?> future = mThreads.remove(job);
            if (null != future) {
                future.cancel(true);
            }
            
            mPool.remove(job.getRunnable());
            job.setThreadPool(null);
        }
    }
    
    public void shutdown() {
        purge();
        mPool.shutdown();
    }
    
    /**
     * Created without a Looper, so it binds to the thread that initializes this class and handles
     * timeouts there for every pool.
     */
    private static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    Job job = (Job) msg.obj;
                    if (null != job) {
                        if (!job.isFinish()) {
                            LogUtil.d(TAG, job.getName() + " time out!");
                            job.onTimeOut();
                        }
                        
                        // Runs even when the job has already finished, once its max time has
                        // elapsed.
                        job.cancel();
                    }
                    break;
            }
        }
        
    };
}
