package com.ixderex.music.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * 后台任务. run() works on a pool thread; onPostRun() follows on the thread that created the
 * job (the main thread when the creating thread has no Looper), where listeners are called.
 */
public abstract class Job {

    private String mName;

    private ThreadPool mThreadPool;

    private volatile boolean mFinish;

    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                Job.this.run();
            } finally {
                mFinish = true;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPostRun();
                    }
                });
            }
        }
    };

    protected abstract void run();

    protected void onPostRun() {
    }

    public Runnable getRunnable() {
        return mRunnable;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Milliseconds a pool allows the job; 0 means no limit.
     */
    public long getMaxTime() {
        return 0;
    }

    void setThreadPool(ThreadPool threadPool) {
        mThreadPool = threadPool;
    }

    public boolean isFinish() {
        return mFinish;
    }

    public void onTimeOut() {
    }

    /**
     * Takes the job out of the pool it was put into, stopping it if it runs.
     */
    public void cancel() {
        ThreadPool threadPool = mThreadPool;
        if (threadPool != null) {
            threadPool.remove(this);
        }
    }
}
