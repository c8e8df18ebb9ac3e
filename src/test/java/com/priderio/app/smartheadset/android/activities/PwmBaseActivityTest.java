/*
 * Exercises the service's voice-reply path. A held headset-hook key on the service's media session
 * starts an AMR recording and shows a dialog. Letting go releases the recorder and uploads the
 * file to the local music server, and a spoken refusal follows with no send result broadcast. A
 * second test checks that each received voice file plays on an AudioTrack and that stopReplying
 * drops a file still queued. Both tests reach private state (the session, recorder, replier and
 * voice-engine flag) through ReflectionHelpers, so renaming those fields breaks them.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.utils.WechatReplier;
import com.priderio.app.smartheadset.android.voice.Recorder;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.MusicServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PwmBaseActivityTest {

    /**
     * Package prefix of the local broadcast actions; joined with the suffixes below, it forms the
     * exact action strings the test sends and listens for.
     */
    private static final String P = "com.priderio.app.smartheadset.android.";

    /** The system hands a headset button event to the app's active media session. */
    private void press(MediaSession session, int action, int repeat) {
        // Down time and event time are 0; repeat tells the first DOWN (0) from the repeated DOWN
        // (1) that marks the button as held.
        KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
        // Called through ReflectionHelpers with explicit parameter classes, so that the overload
        // taking a RemoteUserInfo and an ACTION_MEDIA_BUTTON intent carrying the key event is the
        // one chosen.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
        // 200 ms of main-looper time lets the session callback and whatever it posts run before
        // the next press or assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void headsetButtonHeldRecordsAnAmrReplyAndUploadsItToTheRelay() throws Exception {
        MusicServer server = MusicServer.startLocal();
        try {
            // Kept in its own method so the server is stopped in finally even when an assertion
            // inside fails.
            recordAndSend(server);
        } finally {
            server.stop();
        }
    }

    private void recordAndSend(MusicServer server) throws Exception {
        UserGuideActivity screen = Screens.start(UserGuideActivity.class);
        // the voice engine is up, as after its first use
        ReflectionHelpers.setStaticField(SpeechManager.class, "synthesizerReady", false);
        SpeechManager.getInstance(screen);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(screen);
        final List<Boolean> sent = new ArrayList<>();
        // Records the is_success extra of every send broadcast, defaulting to true; the final
        // check that the list is empty shows no send result was broadcast at all.
        local.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getBooleanExtra("is_success", true));
            }
        }, new IntentFilter(P + "wx.send.message"));
        // music has started: the service's media session takes the headset button
        local.sendBroadcast(new Intent(P + "register_media_button_receiver"));
        // Drains the main looper so the broadcast is delivered and the session is active before
        // the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaSession session = ReflectionHelpers.getField(Screens.service, "mediaSession");
        assertTrue(session.isActive());

        // held: a reply is recorded as AMR and the recording dialog shows
        press(session, KeyEvent.ACTION_DOWN, 0);
        // A second DOWN with repeat count 1 follows the first, as when a key stays pressed; the
        // recorder is checked only after it.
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

        // let go: the reply is uploaded to the WeChat relay with the media token the service fetched
        press(session, KeyEvent.ACTION_UP, 0);
        // After UP the recorder is already released, and the same dialog has switched to the
        // sending text.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
        assertEquals(screen.getString(R.string.being_sent), ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        Map<String, byte[]> uploads = server.getVoiceFiles();
        // The upload runs off the main thread, so awaitClock polls with real sleeps and clock
        // steps, failing after 300 rounds.
        Screens.awaitClock(() -> !uploads.isEmpty());
        assertArrayEquals("#!AMR\n".getBytes(), uploads.values().iterator().next());
        // nobody signed in to WeChat here, so no send token can be had: the relay refuses the send
        // and the user is asked to authorise WeChat
        String certify = screen.getString(R.string.wechat_need_to_be_certified);
        Screens.awaitClock(() -> certify.equals(shadowOf(tts).getLastSpokenText()));
        // Exactly one upload: the refused send must not cause a second one.
        assertEquals(1, uploads.size());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void voiceMessagesPlayOnATrackEachAndNoneOnceReplyingStops() throws Exception {
        UserGuideActivity screen = Screens.start(UserGuideActivity.class);
        WechatReplier replier = ReflectionHelpers.getField(Screens.service, "replier");
        // a received voice message, not AMR: it is decoded to PCM and streamed
        File voice = new File(screen.getCacheDir(), "voice.pcm");
        // 1600 zero bytes in a .pcm file, so the file is not AMR and takes the decode-to-PCM path
        // described above.
        Files.write(voice.toPath(), new byte[1600]);
        final List<AudioTrack> tracks = Collections.synchronizedList(new ArrayList<AudioTrack>());
        // The listener adds the track of every audio write from any thread, hence the synchronized
        // list. It is removed in finally because the listener list is static and would otherwise
        // reach later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> tracks.add(track);
        ShadowAudioTrack.addAudioDataListener(played);
        try {
            // the second message's track is made once the first one's is released
            replier.decodeAndPlayVoice(voice.getPath());
            Screens.awaitClock(() -> tracks.size() == 1);
            replier.decodeAndPlayVoice(voice.getPath());
            Screens.awaitClock(() -> tracks.size() == 2);
            // The first track has been released by the time the second one plays, which leaves its
            // state STATE_UNINITIALIZED.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());

            // replying stops while a third message still waits to be decoded: it never plays
            CountDownLatch busy = new CountDownLatch(1);
            // Occupies AsyncTask.SERIAL_EXECUTOR until the latch opens, so work queued on it
            // afterwards, such as the third decode, waits until stopReplying has run.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            replier.decodeAndPlayVoice(voice.getPath());
            replier.stopReplying();
            busy.countDown();
            // A condition that never holds makes await run all 100 rounds of 50 ms sleeps and
            // looper idles, about five seconds, giving the released decode time to play if it were
            // going to.
            Screens.await(() -> false);
            assertEquals(2, tracks.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
        }
    }
}
