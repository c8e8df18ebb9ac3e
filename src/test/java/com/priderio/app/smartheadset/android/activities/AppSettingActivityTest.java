/*
 * Tests the settings screen against the server the class rule provides: the warning-tone switch,
 * the voice choice with its spoken sample, the app update notice and the headset version checks.
 * The headset tests follow a fixed order, BleHeadset.prepare, Screens.bind, BleHeadset.connect and
 * then Screens.reportVersion, so the app is bound and linked before the device version arrives.
 * Results are read from AppUtils preferences, the application's state and shadow objects.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Dialog;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /**
     * As a class rule, one server runs for all tests in this class, including the update check the
     * app makes when it starts.
     */
    @ClassRule
    public static final ExternalResource server = Screens.server();

    @Test
    public void warningToneSwitchIsSavedAndApplied() {
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        CompoundButton tone = (CompoundButton) activity.findViewById(R.id.warning_tone_btn);
        // Flips whatever value is stored, so the test does not depend on the saved default.
        boolean wanted = !AppUtils.isWarningTone(activity);
        tone.setChecked(wanted);
        assertEquals(wanted, AppUtils.isWarningTone(activity));
        // The switch must both save the preference and apply it to the application's voice flag.
        assertEquals(wanted, SmartHeadsetAppliaction.getInstance().isVoiceEnabled());
    }

    @Test
    public void chosenVoiceIsShownAndSpeaksASample() {
        // the voice engine is up, as after its first use
        ReflectionHelpers.setStaticField(SpeechManager.class, "synthesizerReady", false);
        // getInstance creates the TextToSpeech that the shadow reports as the last instance;
        // calling its init listener with SUCCESS completes the start the way a real engine would.
        SpeechManager.getInstance(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        View voiceRow = activity.findViewById(R.id.language_layout);
        // The voice row must be visible once the engine has started.
        assertEquals(View.VISIBLE, voiceRow.getVisibility());
        voiceRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the voice ListView as its first child.
        ListView voices = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The position is looked up in the voice-name array, so the click hits the right entry
        // whatever the array order.
        int xiaoyu = Arrays.asList(activity.getResources().getStringArray(R.array.tts_voice_name)).indexOf("xiaoyu");
        voices.performItemClick(null, xiaoyu, xiaoyu);
        // Runs pending main-thread work so the choice is saved and the sample is spoken before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("xiaoyu", AppUtils.getTtsVoiceName(activity));
        assertEquals(activity.getString(R.string.tts_xiaoyu), ((TextView) activity.findViewById(R.id.language_tv)).getText().toString());
        assertEquals(activity.getString(R.string.hello_world), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void newerAppFromTheServerIsOfferedInTheStore() throws Exception {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        // the app asked the server for its latest version at its start
        Screens.await(app::isAppUpdateAvailable);
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updates_reminder).getVisibility());
        assertEquals(activity.getString(R.string.there_are_new_updates), ((TextView) activity.findViewById(R.id.update_text)).getText().toString());

        View check = activity.findViewById(R.id.check_for_updates_layout);
        check.performClick();
        // The update row starts an activity to show the store page; only the host of the started
        // intent's data URI is checked.
        assertEquals("app.mi.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void withoutItsHeadsetLinkTheHeadsetIsCheckedByItsOwnVersion() throws Exception {
        // the headset's data link only; its device info gives its version
        BleHeadset.prepare();
        Screens.bind();
        BleHeadset.connect();
        Screens.reportVersion("1.9.2");
        Screens.open(AppSettingActivity.class);
        // Settings asks the server's default check with that version: its 1.3.0 is no update
        Screens.awaitClock(() -> SmartHeadsetAppliaction.getInstance().getBtVersion() != null);
        assertFalse(SmartHeadsetAppliaction.getInstance().getBtVersion().isUpdate());
    }

    @Test
    public void aVersionWithALetterAfterItsNumberStillGivesTheHeadsetsVersionCode() throws Exception {
        BleHeadset.prepare();
        Screens.bind();
        BleHeadset.connect();
        // The expected 10902 equals 1*10000 + 9*100 + 2 for the numbers 1.9.2.
        Screens.reportVersion("1.9.2a");
        // its letter is dropped: 1.9.2
        Screens.awaitClock(() -> SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode() == 10902);
    }
}
