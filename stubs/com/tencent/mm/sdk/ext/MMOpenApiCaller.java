// Stand-in for the old WeChat SDK's ext part (com.tencent.mm.sdk.ext), written from its callers:
// the WeChat app is not rebuilt. It answers as a phone on which WeChat holds the messages handed
// to the app: it marks their ids read, and reads their voice files, which on this phone are
// AMR files or 16-bit mono PCM at 8000 Hz.
package com.tencent.mm.sdk.ext;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class MMOpenApiCaller {

    public static class MsgItem {
        public String msgId;
        public String fromUserId;
        public String fromUserNickName;
        /** 1 text, 2 voice (content is the voice file's path). */
        public int contentType;
        public String content;
    }

    public static class VoiceData {
        public String filePath;
        public int sampleRateInHz;
        public int channelConfig;
        public int audioFormat;
    }

    public static class MMResult {
        /** 1 on success. */
        public int retCode;
        public Object data;
    }

    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    private static final Set<String> readMsgIds = Collections.synchronizedSet(new HashSet<String>());

    /** Returns whether any of the messages was still unread. */
    public static boolean msgSetReaded(Context context, String appId, String[] msgIds) {
        return readMsgIds.addAll(Arrays.asList(msgIds));
    }

    public static void jumpToChattingUI(Context context, String appId, String userId) {
        Log.i("MMOpenApiCaller", "chat with " + userId);
    }

    public static boolean isAmr(String path) {
        byte[] head = new byte[AMR_HEADER.length];
        try (InputStream in = new FileInputStream(path)) {
            return in.read(head) == head.length && Arrays.equals(head, AMR_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    /** Gives the PCM of each voice file that holds any; data is a LinkedList of VoiceData. */
    public static MMResult decodeVoice(Context context, String appId, String[] paths) {
        LinkedList<VoiceData> voiceDatas = new LinkedList<>();
        for (String path : paths) {
            if (new File(path).length() > 0 && !isAmr(path)) {
                VoiceData voiceData = new VoiceData();
                voiceData.filePath = path;
                voiceData.sampleRateInHz = 8000;
                voiceData.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                voiceData.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                voiceDatas.add(voiceData);
            }
        }
        MMResult result = new MMResult();
        result.retCode = voiceDatas.isEmpty() ? 0 : 1;
        result.data = voiceDatas;
        return result;
    }
}
