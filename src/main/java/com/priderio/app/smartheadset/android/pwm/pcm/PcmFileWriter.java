/*
 * Drains a PcmBufferQueue on whichever thread calls drainQueue, until another thread calls stop.
 * While saving is true, the valid bytes of each polled buffer go to a timestamp-named .pcm file
 * under soundDir, opened on the first buffer. Otherwise the buffer is dropped and any open file
 * closed. The loop checks the queue continuously without waiting.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmFileWriter {
    private PcmBufferQueue queue;
    private boolean saving;
    private boolean fileOpened = false;
    private FileOutputStream fstream;
    private String filePath;
    private PcmBuffer currentBuffer;
    private volatile boolean stopped = false;

    public PcmFileWriter(PcmBufferQueue queue) {
        this.queue = queue;
    }


    private void openFile() {
        // Set before the attempt and cleared on failure, so a failed open is retried on the next
        // buffer.
        fileOpened = true;
        filePath = DeviceConstants.soundDir + System.currentTimeMillis() + ".pcm";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fstream = new FileOutputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            fileOpened = false;
        }
        DebugLog.printOutWithCaller("pcm文件保存路径＝＝＝》" + filePath);
    }

    private void closeFile() {
        fileOpened = false;
        if (fstream != null) {
            try {
                fstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so the next openFile starts a new file with a new timestamp name.
            fstream = null;
        }
    }

    public void attachHelper(AudioHelper helper) {
    }

    public void drainQueue() {
		DebugLog.debug("ender", "Start PCMDeCode");
        // Reset on entry, so a stop called before drainQueue starts has no effect.
        stopped = false;
        while (!stopped) {
            if (queue.getBuffers().size() > 0) {
                currentBuffer = queue.poll();
                if (currentBuffer != null) {
                    if (saving) {
                        if (!fileOpened) {
                            openFile();
                        }
                        if (fileOpened && fstream != null) {
                            try {
                                fstream.write(currentBuffer.data, 0, currentBuffer.validLength);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Skips closeFile so the file stays open between buffers.
                        continue;
                    }
                    closeFile();
                }
            }
        }
        closeFile();
    }

    public void stop() {
        stopped = true;
    }

}
