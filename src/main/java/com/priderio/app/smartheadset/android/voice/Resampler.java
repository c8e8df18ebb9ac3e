/*
 * Linearly interpolates 16-bit samples from one sample rate to another.
 */
package com.priderio.app.smartheadset.android.voice;

public class Resampler {
	// first add interpolation then add original value.
    public short[] resample(int srcSampleRate, int dstSmapleRate, short[] srcAudioData) {
        if (srcSampleRate != dstSmapleRate) {

            // Example: 160 samples from 8000 to 16000 Hz give 320 output samples and scaleFactor
            // 2, and output 3 maps to source position 1.5, halfway between samples 1 and 2. Empty
            // input gives zero outputs.
            int destAudioLen = Math.round((float) srcAudioData.length / (float) srcSampleRate * dstSmapleRate);
            float scaleFactor = (float) destAudioLen / srcAudioData.length;

            short[] destAudioData = new short[destAudioLen];
            for (int i = 0; i < destAudioLen; i++) {
                float lookup = i / scaleFactor;
                int lookup_before = (int) Math.floor(lookup);
                // these two are used for linear interpolation
                int lookup_after = lookup_before + 1;
                // Clamped to the final sample, so the tail repeats the last value.
                if (lookup_after >= srcAudioData.length) {
                    lookup_after = srcAudioData.length - 1;
                }
                destAudioData[i] = (short) (srcAudioData[lookup_before] +
                        (srcAudioData[lookup_after] - srcAudioData[lookup_before]) *
                                (lookup - lookup_before));
            }
            return destAudioData;
        } else {
            // Equal rates return the input array itself, not a copy.
            return srcAudioData;
        }
    }
}
