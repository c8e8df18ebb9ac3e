/*
 * Keeps a first-in, first-out list of PcmBuffer copies shared between threads, with every method
 * synchronized on the queue. offer stores a fresh buffer holding a clone of the data array, so the
 * caller may reuse its own. poll removes and returns the oldest, or null when empty.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.ArrayList;

public class PcmBufferQueue {

    public int maxSize = 5;

    private ArrayList<PcmBuffer> buffers;

    public PcmBufferQueue() {
        buffers = new ArrayList<PcmBuffer>();
    }


    public synchronized PcmBuffer poll() {
        if (buffers == null || buffers.size() <= 0) {
            DebugLog.printErrWithCaller("缓存队列为空＝＝＝＝＝＝＝＝》");
            return null;
        }
        PcmBuffer buffer = buffers.get(0);
        buffers.remove(0);
        return buffer;
    }

    public synchronized boolean offer(PcmBuffer buffer) {
        if (buffers == null) {
            DebugLog.printErrWithCaller("缓存队列为空＝＝＝＝＝＝＝＝》");
            return false;
        }
        // Size must exceed maxSize before an offer is refused, so up to six buffers are held;
        // isFull uses the same test.
        if (buffers.size() > maxSize) {
            DebugLog.printErrWithCaller("缓存已经达到最大值＝＝＝＝＝＝＝＝》");
            return false;
        }

        PcmBuffer temp = new PcmBuffer(buffer.data.length);
        temp.data = buffer.data.clone();
        temp.validLength = buffer.validLength;
        temp.timestamp = buffer.timestamp;
        buffers.add(temp);
        return true;
    }

    public synchronized void clear() {
        if (buffers != null) {
            buffers.clear();
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public synchronized ArrayList<PcmBuffer> getBuffers() {
        return buffers;
    }

    public synchronized boolean isFull() {
        if (buffers == null) {
            return false;
        } else return buffers.size() > maxSize;
    }

}
