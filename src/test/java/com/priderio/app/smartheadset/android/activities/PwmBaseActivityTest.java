package com.priderio.app.smartheadset.android.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.voice.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PwmBaseActivityTest {

    private static final String P = "com.priderio.app.smartheadset.android.";

    /** The system hands a headset button event to the app's active media session. */
    private void press(MediaSession session, int action, int repeat) {
        KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void headsetButtonHeldRecordsAnAmrReplyAndTriesTheRelay() throws Exception {
        UserGuideActivity screen = Screens.start(UserGuideActivity.class);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(screen);
        final List<Boolean> sent = new ArrayList<>();
        local.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getBooleanExtra("is_success", true));
            }
        }, new IntentFilter(P + "wx.send.message"));
        // music has started: the service's media session takes the headset button
        local.sendBroadcast(new Intent(P + "register_media_button_receiver"));
        shadowOf(Looper.getMainLooper()).idle();
        MediaSession session = ReflectionHelpers.getField(Screens.service, "mediaSession");
        assertTrue(session.isActive());

        // held: a reply is recorded as AMR and the recording dialog shows
        press(session, KeyEvent.ACTION_DOWN, 0);
        press(session, KeyEvent.ACTION_DOWN, 1);
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) ReflectionHelpers.getField(Recorder.getInstance(), "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, mic.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, mic.getAudioEncoder());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.click_earphone_playbtn_send), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        // Robolectric's recorder writes no file: the test writes what the AMR encoder would
        new File(mic.getOutputPath()).getParentFile().mkdirs();
        Files.write(new File(mic.getOutputPath()).toPath(), "#!AMR\n".getBytes());

        // let go: the reply goes to the WeChat relay for its upload token
        press(session, KeyEvent.ACTION_UP, 0);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
        assertEquals(screen.getString(R.string.being_sent), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        assertTrue(sent.isEmpty());
        // no stand-in serves the relay (https): after five retries the reply is reported unsent
        for (int i = 0; i < 200 && sent.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(Collections.singletonList(false), sent);
    }
}
