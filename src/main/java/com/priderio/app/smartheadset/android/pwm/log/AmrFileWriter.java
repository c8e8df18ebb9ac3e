/*
 * Converts a PCM file into a file of AMR frames in two passes. First, encodeFrames resamples the
 * input from 44100 Hz to 8000 Hz, 16-bit, in 4096-byte blocks, writing into a temporary '_clipped'
 * PCM file beside the input. Then convertToAmr streams that file through AmrInputStream, writing
 * six fixed header bytes followed by the encoded bytes, and finally deletes the temporary file.
 * Errors are printed rather than thrown, so a failed step leaves a partial or empty output file.
 */
package com.priderio.app.smartheadset.android.pwm.log;

import com.priderio.app.smartheadset.android.voice.PcmResampler;
import com.priderio.app.smartheadset.android.playaudio.AmrInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmrFileWriter {

    private static PcmResampler encoder = new PcmResampler();

    public static void convertToAmr(String pcmPath, String amrPath) {
        // Drops the last four characters of the input path, so 'rec.pcm' gives 'rec_clipped.pcm';
        // a path shorter than four characters throws here.
        String temp_pcm_path = pcmPath.substring(0, pcmPath.length() - 4) + "_clipped" + ".pcm";
        encodeFrames(pcmPath, temp_pcm_path);
        try (InputStream inStream = new FileInputStream(temp_pcm_path);
             OutputStream outStream = new FileOutputStream(amrPath)) {
            AmrInputStream amr = new AmrInputStream(inStream);
            int count = 0;
            byte[] buf = new byte[4096];
            //添加amr文件头
            outStream.write(35);
            outStream.write(33);
            outStream.write(65);
            outStream.write(77);
            outStream.write(82);
            outStream.write(10);
            //字节写到文件中
            while ((count = amr.read(buf)) > 0) {
                outStream.write(buf, 0, count);
            }
            amr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after the try block whether or not encoding succeeded, so the temporary file is
        // removed even after an error above.
        File temp_pcm_file = new File(temp_pcm_path);

        if (temp_pcm_file.exists()) {
            temp_pcm_file.delete();
        }
    }

    private static void encodeFrames(String pcmPath, String temp_pcm_path) {
        try {

            int final_count;
            int final_left_bytes;

            File f = new File(pcmPath);
            long fileLength = f.length();
            // Only the first fileLength - 8820 bytes are kept, in whole 4096-byte blocks: 50000
            // bytes gives 41180, so 10 blocks, and the 220 leftover bytes are only logged. An
            // input under 8820 bytes gives no blocks and an empty temporary file.
            long finalFileLengh = fileLength - 8820L;

            final_count = (int) (finalFileLengh / 4096);
            final_left_bytes = (int) (finalFileLengh % 4096);


            DebugLog.debug("ender", "fileLength=" + fileLength);
            DebugLog.debug("ender", "finalFileLengh=" + finalFileLengh);
            DebugLog.debug("ender", "final_count=" + final_count);
            DebugLog.debug("ender", "final_left_bytes=" + final_left_bytes);

            try (InputStream in = new FileInputStream(pcmPath);
                 OutputStream out = new FileOutputStream(temp_pcm_path)) {

                int bytes_read = 0;
                byte[] buffer = new byte[4096];

                int count = 0;
                // The whole input is still read, but blocks past final_count are skipped without
                // being written.
                while ((bytes_read = in.read(buffer)) > 0) {
                    if (count < final_count) {
                        byte[] newBuffer = encoder.resample(buffer, 16, 44100, 8000);
                        out.write(newBuffer);
                        count++;
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            new File(temp_pcm_path).delete();
        }


    }


}
