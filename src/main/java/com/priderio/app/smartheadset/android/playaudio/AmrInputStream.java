/*
 * Pulls raw PCM from the wrapped stream and returns encoded bytes through a MediaCodec encoder
 * configured for 8000 Hz, one channel and 12200 bit/s. read alternates between feed, which queues
 * up to one frame of PCM into an input buffer, and drain, which copies one output buffer into out.
 * Callers are served from out until it is used up. The end of the source becomes an end-of-stream
 * flag on the codec, and read returns -1 once that flag comes back out.
 */
package com.priderio.app.smartheadset.android.playaudio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads 8 kHz, 16-bit mono PCM from a stream and gives it back encoded as AMR-NB frames, through
 * the platform's AMR-NB encoder.
 */
public class AmrInputStream extends InputStream {

    private static final long TIMEOUT_US = 10000;

    private final InputStream in;
    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    // one 20 ms frame of PCM
    private final byte[] frame = new byte[320];
    /**
     * Holds the encoded bytes of the last drained buffer, and outPos is how far callers have read
     * into it. It starts empty, so the first read pulls from the codec.
     */
    private byte[] out = new byte[0];
    private int outPos = 0;
    private boolean inputDone = false;
    private boolean outputDone = false;

    public AmrInputStream(InputStream in) throws IOException {
        this.in = in;
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask maps the byte into 0..255, so a byte of 0xFF is not mistaken for end of stream.
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // This loops because a drain can yield nothing (a timeout or codec config data) and leave
        // out empty; only the end-of-stream flag ends the loop with -1.
        while (outPos >= out.length) {
            if (outputDone) {
                return -1;
            }
            feed();
            drain();
        }
        int n = Math.min(len, out.length - outPos);
        System.arraycopy(out, outPos, b, off, n);
        outPos += n;
        return n;
    }

    private void feed() throws IOException {
        if (inputDone) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        int n = 0;
        int count;
        // Reads until the frame is full or the source returns 0 or -1, so a short final chunk is
        // queued with its real length.
        while (n < frame.length && (count = in.read(frame, n, frame.length - n)) > 0) {
            n += count;
        }
        if (n == 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            ByteBuffer buffer = codec.getInputBuffers()[index];
            buffer.clear();
            buffer.put(frame, 0, n);
            codec.queueInputBuffer(index, 0, n, 0, 0);
        }
    }

    private void drain() {
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer buffer = codec.getOutputBuffers()[index];
        buffer.position(info.offset);
        // Codec config data gives a zero-length array, so that buffer hands callers no bytes and
        // read loops again.
        out = new byte[(info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ? 0 : info.size];
        buffer.get(out);
        outPos = 0;
        codec.releaseOutputBuffer(index, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            outputDone = true;
        }
    }

    @Override
    public void close() throws IOException {
        codec.stop();
        codec.release();
        in.close();
    }
}
