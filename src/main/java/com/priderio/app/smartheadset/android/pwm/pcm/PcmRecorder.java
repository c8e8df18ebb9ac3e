/*
 * Captures PCM from the microphone, or from a test file, on the thread that calls start, which
 * blocks until stop is called from another thread. Device capture reads bufferSize-byte chunks,
 * computes a power level and hands each chunk to the AudioHelper. While saving is enabled, it also
 * appends each chunk to a .pcm file opened on demand, and it ends early once the shared queue is
 * full. File mode offers each chunk to the queue instead. RecordListener hears the start and end
 * of a run.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PcmRecorder {

    private PcmBufferQueue buffers; //录音完成之后的buffer数据

    private RecordListener listener; //录音开始，结束的回调

    private int bufferSize; // 丢给 recorder 的 buffer 大小要根据最小buffer大小来。

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private long startTime = 0;

    /**
     * Picks the source in start: true reads the test file, false the microphone.
     */
    private boolean isRecordFromFile = false;

    private volatile boolean stopRequested = false; // 是否请求停止录音

    /**
     * Read by the capture loop for every chunk, so startSaving and stopSaving take effect at the
     * next chunk.
     */
    private boolean saveEnabled = false;

    private FileOutputStream outputStream;
    private AudioRecord audioRecord;
    private boolean fileOpen = false;
    private String savePath;

    /**
     * Mean of the squared signed bytes of the latest read; reset to 0 when device capture begins.
     */
    private float currentPower = 0f;

    public PcmRecorder(PcmBufferQueue queue, int samplerate, int channelConfig, int audioformat) {
        stopRequested = false;
        buffers = queue;
        this.sampleRate = samplerate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioformat;
        // getMinBufferSize returns a negative error code for an unsupported combination, which
        // makes recordFromDevice log and return without recording.
        this.bufferSize = AudioRecord.getMinBufferSize(samplerate, channelConfig,
                audioformat);
        System.out.println("mBufferSize==>" + bufferSize);
    }

    /**
     * Must be set before device capture: every chunk is passed to its process method, and a null
     * here throws inside the loop, which ends the run without onRecordStop.
     */
    public AudioHelper audioHelper;

    public void setAudioHelper(AudioHelper helper) {
        this.audioHelper = helper;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 从设备录音，数据交给 AudioHelper 处理，开启保存时同时写入 pcm 文件
     */
    private void recordFromDevice() {
        // Without RECORD_AUDIO the method returns at once and the listener hears nothing.
        if (!SmartHeadsetAppliaction.getInstance().hasPermission(Manifest.permission.RECORD_AUDIO)) {
            return;
        }
		DebugLog.debug("ender", "PCMRecord recordFromDevice ");
        if (bufferSize > 0) {

            AudioRecord mAudioRecord = null;
            try {
                // Built with a buffer five times the minimum chunk size and reused if one already
                // exists; the finally block clears the field, so each run builds a new one.
                if (audioRecord == null) {
                    audioRecord = new AudioRecord(AudioSource.MIC, sampleRate,
                            channelConfig, audioFormat, bufferSize * 5);
                }
                mAudioRecord = audioRecord;
                if (mAudioRecord != null) {
                    try {
                        startTime = System.currentTimeMillis();
                        // Cleared here, so a stop requested before capture starts is discarded.
                        stopRequested = false;
						mAudioRecord.startRecording();

                        // 通知开始录音
                        if (listener != null) {

                            listener.onRecordStart();
                        }
                        DebugLog.printOutWithCaller("isStopRecord = " + stopRequested);
                        long temp;
                        currentPower = 0f;
                        int readLen;
                        while (!stopRequested) {
                            PcmBuffer buffer = null;
                            if (buffer == null) {
                                buffer = new PcmBuffer(bufferSize);
                            }
                            // Checked before each read; once the queue holds more than maxSize
                            // buffers, capture ends without a further read.
                            if (buffers.isFull()) {
                                DebugLog.printOutWithCaller("buffer full＝＝＝＝＝》");
                                break;
                            }

                            // Blocks until data arrives; a negative error code or 0 skips all the
                            // chunk handling below.
                            readLen = mAudioRecord.read(buffer.data, 0, bufferSize);
                            temp = 0;
                            for (int i = 0; i < readLen; i++) {
                                // Sums squares of the raw signed bytes read: 3 and -4 add 9 + 16
                                // = 25. The sum is then divided by readLen.
                                temp += buffer.data[i] * buffer.data[i];
                            }
                            if (readLen > 0) {
                                currentPower = ((float) temp) / ((float) readLen);
                                buffer.setValidLength(readLen);
                                // Milliseconds since this run began.
                                buffer.timestamp = System.currentTimeMillis() - startTime;
                                audioHelper.process(buffer.data,buffer.validLength);
                                if (saveEnabled) {
                                    // Opened on the first chunk after saving is enabled; if that
                                    // fails, it is retried on each later chunk.
                                    if (!fileOpen) {
                                        createPcmFile();
                                    }
                                    if (fileOpen && outputStream != null) {
                                        try {
                                            outputStream.write(buffer.data, 0, buffer.validLength);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Runs for every chunk while saving is off, closing any file
                                    // left open.
                                    closeFile();
                                }
                            }
                        }

                        // 通知录音结束
                        if (listener != null) {
                            // Reached only when the loop ends normally; an exception skips
                            // straight to the catch.
                            listener.onRecordStop();
                        }

                    } catch (Exception ex) {
						DebugLog.debug("ender", "PCMRecord recordFromDevice IllegalStateException");
                        ex.printStackTrace();
                    } finally {
                        if (mAudioRecord != null) {
                            // Always releases the device, including after an error. Only an
                            // initialized record can be stopped; stop would throw on another.
                            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                mAudioRecord.stop();
                            }
                            mAudioRecord.release();
                            audioRecord = null;
							DebugLog.debug("ender", "PCMRecord recordFromDevice Stop Record");
                        }
                        // Closes any save file whether capture ended normally or by an exception.
                        closeFile();
                    }

                    stopRequested = false;
                }
            }

            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DebugLog.printOutWithCaller("bufferSize is too small");
        }
        DebugLog.printOutWithCaller("recordFromDevice End");
    }

    /**
     * Reads the fixed test.pcm under externalRootDir in bufferSize chunks and offers each to the
     * queue until end of file or stop. A chunk refused by a full queue is dropped, not retried.
     * onRecordStart fires even when the file is missing, but onRecordStop fires only when it
     * existed.
     */
    private void recordFromFile() {
        if (!SmartHeadsetAppliaction.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
		DebugLog.debug("ender", "PCMRecord recordFromFile ");
        String filePath = DeviceConstants.externalRootDir + "test.pcm";
        DebugLog.printOutWithCaller("Record from file==>" + filePath);
        stopRequested = false;

        if (listener != null) {

            listener.onRecordStart();
        }
        FileInputStream in;
        File file = new File(filePath);
        if (file.exists()) {
            try {
                in = new FileInputStream(file);
                int readLen = 0;
                while (!stopRequested) {
                    PcmBuffer data = new PcmBuffer(bufferSize);
                    if (data.data == null) {
                        System.out.println("buffer full ＝＝＝＝＝》");
                        break;
                    }
                    readLen = in.read(data.data);
                    // read returns -1 at end of file; a shorter last chunk is offered with its
                    // valid length set.
                    if (readLen < 0) {
                        DebugLog.printOutWithCaller("File end=======>");
                        break;
                    } else {
                        data.setValidLength(readLen);
                        buffers.offer(data);
                    }
                }
                in.close();

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (listener != null) {

                listener.onRecordStop();
                stopRequested = false;

            }
        }

    }

    /**
     * Runs the whole capture on the calling thread and returns only after stop, a full queue, end
     * of file, an error or a failed permission check.
     */
    public void start() {
		DebugLog.debug("ender", "PCMRecord start isRecordFromFile = " + isRecordFromFile);
        if (isRecordFromFile) {
            if (!SmartHeadsetAppliaction.getInstance().hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            recordFromFile();
        } else {
            recordFromDevice();
        }
    }

    /**
     * Only sets a volatile flag that the loop checks before each chunk, so a read already in
     * progress still completes and is processed.
     */
    public void stop() {
        stopRequested = true;
    }


    /**
     * Without WRITE_EXTERNAL_STORAGE it returns with fileOpen still false. Each file is named by
     * the current time in milliseconds, so saving again after a close writes a new file.
     */
    private void createPcmFile() {
        if (!SmartHeadsetAppliaction.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        fileOpen = true;
        savePath = DeviceConstants.soundDir + System.currentTimeMillis() + ".pcm";
        DebugLog.debug("record", "createPcmFile pcmSavePath = " + savePath);
        try {
            File file = new File(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            fileOpen = false;
        }
        DebugLog.printOutWithCaller("pcm文件保存路径＝＝＝》" + savePath);
    }

    /**
     * The stream is closed but not cleared; fileOpen false makes the next save open a fresh
     * stream.
     */
    private void closeFile() {
        fileOpen = false;
        try {

            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public void startSaving() {
        saveEnabled = true;
    }

    /**
     * Closes the current file right away; a later startSaving writes to a new file.
     */
    public void stopSaving() {
        saveEnabled = false;
        closeFile();
    }

    /**
     * Path of the last save file attempted; null until saving first opens one, and it stays set
     * after the file closes.
     */
    public String getSavePath() {
        return savePath;
    }

    /**
     * Latest value from device capture; file mode does not update it.
     */
    public float getPower() {
        return currentPower;
    }
}
