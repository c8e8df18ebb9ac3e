/*
 * Converts raw PCM bytes to a new sample rate by decoding them to shorts, linearly interpolating
 * them with Resampler and encoding the result at the same sample width.
 */
package com.priderio.app.smartheadset.android.voice;

public class PcmResampler {
	// unpacks little-endian PCM samples, resamples them and packs them back
    public byte[] resample(byte[] pcmData, int bitsPerSample, int srcSampleRate, int dstSampleRate) {
        int outIndex = 0;
        // bitsPerSample must be at least 8, or this is zero and the division fails; trailing bytes
        // that do not fill a whole sample are dropped.
        int bytesPerSample = bitsPerSample / 8;
        int sampleCount = pcmData.length / bytesPerSample;
        short[] samples = new short[sampleCount];
        int byteIndex = 0;
        for (int i = 0; i < sampleCount; i++) {
            short sample = 0;
            int byteOfSample = 0;
            while (byteOfSample < bytesPerSample) {
                // Little-endian: byte 0x34 followed by 0x12 builds 0x1234. 8-bit samples become
                // unsigned values 0–255.
                sample |= (short) ((pcmData[byteIndex] & 0xff) << byteOfSample * 8);
                byteOfSample++;
                byteIndex++;
            }
            samples[i] = sample;
        }
        short[] resampled = new Resampler().resample(srcSampleRate, dstSampleRate, samples);
        int length = resampled.length;
        byte[] result;
        if (bytesPerSample == 1) {
            result = new byte[length];
            for (; outIndex < length; outIndex++) {
                result[outIndex] = (byte) resampled[outIndex];
            }
        } else {
            // Any width other than one byte is written back as two bytes, low byte first.
            result = new byte[length * 2];
            for (; outIndex < resampled.length; outIndex++) {
                result[outIndex * 2] = (byte) (resampled[outIndex] & 0xff);
                result[outIndex * 2 + 1] = (byte) (resampled[outIndex] >> 8 & 0xff);
            }
        }
        return result;
    }
}
