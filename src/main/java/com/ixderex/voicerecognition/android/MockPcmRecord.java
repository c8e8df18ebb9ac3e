/*
 * Stands in for a microphone recorder during tests by serving 16-bit mono PCM from a file instead
 * of capturing audio. The constructor opens the file, and startRecording sets the clock baseline.
 * Each read pulls raw bytes, turns each byte pair into a short in the device's native byte order,
 * and returns silence once the data runs out. When isBlocked is true, reads are paced so the audio
 * arrives at its recorded rate. stop closes the file, and after that getState reports the recorder
 * as uninitialized.
 */
package com.ixderex.voicerecognition.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * 模拟录音，测试时从文件读取PCM数据代替真实录音
 */
public class MockPcmRecord extends AudioRecord{

	private static final String TAG = "MockPcmRecord";
	private static final boolean DEBUG = false;
	
    private FileInputStream mFileInputStream = null;
    /**
     * Scheduled time of the next read in milliseconds; startRecording sets it and each read
     * advances it by that read's duration.
     */
    private long mLastReadTime = 0;
    /**
     * When true, read sleeps until the scheduled time so the file is consumed no faster than real
     * time.
     */
    private boolean isBlocked = false;
    private int mSampleRate = 0;
    
    /**
     * 
     * @param file 预先准备好的PCM数据文件路径
     * @param sampleRate 采样率
     * @param bufferSize 缓冲区大小
     * @throws FileNotFoundException
     */
	public MockPcmRecord(String file, int sampleRate, int bufferSize) throws FileNotFoundException {
		super(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mSampleRate = sampleRate;
		mFileInputStream = new FileInputStream(file);
	}
	
	@Override
	public int getSampleRate(){
		return mSampleRate;
	}
	
	@Override
	public int getState(){
		// State follows the file stream rather than the base recorder, so after stop nulls the
		// stream this reports uninitialized.
		return mFileInputStream != null ? AudioRecord.STATE_INITIALIZED : AudioRecord.STATE_UNINITIALIZED;
	}
	
	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		ByteOrder byteOrder = ByteOrder.nativeOrder();
		byte[] buffer = new byte[sizeInShorts * 2];
		int size = -1;
		
		if(mFileInputStream == null)
		{
			return -1;
		}
		
		try
		{
			// 本次读取的数据对应的毫秒数，阻塞模式下据此控制读取速度
			int step = sizeInShorts / (mSampleRate / 1000);
			long currentTime = System.currentTimeMillis();
			if (isBlocked && currentTime - mLastReadTime < step)
				Thread.sleep(mLastReadTime + step - currentTime);
			// Advancing the schedule by step, not resetting it to the current time, keeps pacing
			// on the audio timeline even if a read returns late.
			mLastReadTime = mLastReadTime + step;
			// Shares the monitor with stop, so the stream cannot be closed and nulled while this
			// read is using it.
			synchronized (this) {
				size = mFileInputStream != null ?
						mFileInputStream.read(buffer, 0, sizeInShorts * 2) : -1;
			}
		}
		catch (IOException e)
		{
			size = -1;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		
		int bufferReadResult = sizeInShorts;
		if (size > 0)
		{
			// Bytes are paired in native order; on a little-endian device the bytes 0x34, 0x12
			// become the short 0x1234. A trailing odd byte is dropped by size / 2.
			for (int i = 0; i < size / 2; i++)
			{
				if (byteOrder.equals(ByteOrder.BIG_ENDIAN))
				 	audioData[offsetInShorts+i] = (short) ((buffer[i * 2] & 0xff) << 8 | buffer[(i * 2) + 1] & 0xff);
				else audioData[offsetInShorts+i] = (short) ((buffer[(i * 2) + 1] & 0xff) << 8 | buffer[i * 2] & 0xff);
			}
			bufferReadResult = size/2;
		}
		else
		{
			// At end of file, after an I/O error or on interrupt, the buffer is filled with zeros
			// and the full sizeInShorts is reported, so callers get silence rather than an error.
			for (int i = 0; i < sizeInShorts; i++)
			{
				audioData[offsetInShorts+i] = (short)0;
			}
		}
		
		return bufferReadResult;
	}
	
	@Override
	public void release() {
		super.release();
	}
	
	@Override
	public void startRecording() {
		// Does not start the base recorder; it only sets the pacing baseline.
		mLastReadTime = System.currentTimeMillis();
	}
	
	@Override
	public void stop() {
		synchronized (this) {
			if (mFileInputStream != null)
			{
				try {
					mFileInputStream.close();
				} catch (IOException e) {}
			}
			mFileInputStream = null;
		}
	}

}
