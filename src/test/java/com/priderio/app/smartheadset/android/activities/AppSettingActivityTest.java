package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import server.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /** Runs before each test's app start, so the app's start-up checks reach it. */
    private static MusicServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MusicServer.startLocal();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A headset connects and the app's scan finds it advertising its model and address (the block
     * ff b0 02): it becomes the app's device, on the service's headset link that the settings
     * screen asks about.
     */
    private static void linkHeadset(int model) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("C0:11:22:33:44:55");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.priderio.app.smartheadset.android.bluetooth.connected")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        byte[] advert = Screens.bytes(2, 1, 6, 26, 0xff, 0xb0, 2, model, 0xc0, 0x11, 0x22, 0x33, 0x44, 0x55,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onBatchScanResults(Collections.singletonList(new ScanResult(headset, ScanRecord.parseFromBytes(advert), -50, 0)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(shadowOf(headset).getBluetoothGatts().get(0)).notifyConnection(headset.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(model, SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel());
    }

    @Test
    public void warningToneSwitchIsSavedAndApplied() {
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        CompoundButton tone = (CompoundButton) activity.findViewById(R.id.warning_tone_btn);
        boolean wanted = !AppUtils.isWarningTone(activity);
        tone.setChecked(wanted);
        assertEquals(wanted, AppUtils.isWarningTone(activity));
        assertEquals(wanted, SmartHeadsetAppliaction.getInstance().isVoiceEnabled());
    }

    @Test
    public void chosenVoiceIsShownAndSpeaksASample() {
        // the voice engine is up, as after its first use
        ReflectionHelpers.setStaticField(SpeechManager.class, "synthesizerReady", false);
        SpeechManager.getInstance(RuntimeEnvironment.getApplication());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        View voiceRow = activity.findViewById(R.id.language_layout);
        assertEquals(View.VISIBLE, voiceRow.getVisibility());
        voiceRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView voices = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        int xiaoyu = Arrays.asList(activity.getResources().getStringArray(R.array.tts_voice_name)).indexOf("xiaoyu");
        voices.performItemClick(null, xiaoyu, xiaoyu);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("xiaoyu", AppUtils.getTtsVoiceName(activity));
        assertEquals(activity.getString(R.string.tts_xiaoyu), ((TextView) activity.findViewById(R.id.language_tv)).getText().toString());
        assertEquals(activity.getString(R.string.hello_world), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void newerAppFromTheServerIsOfferedInTheStoreWhileAHeadsetIsLinked() throws Exception {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        // the app asked the server for its latest version at its start
        Screens.await(app::isAutoPlay);
        BleHeadset.prepare();
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updates_reminder).getVisibility());
        assertEquals(activity.getString(R.string.there_are_new_updates), ((TextView) activity.findViewById(R.id.update_text)).getText().toString());

        View check = activity.findViewById(R.id.check_for_updates_layout);
        check.performClick();
        assertEquals(activity.getString(R.string.update_status_no) + "V1.0", ShadowToast.getTextOfLatestToast());
        linkHeadset(3);
        check.performClick();
        assertEquals("app.mi.com", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void firmwareUpdateOpensTheUpdateScreenOfTheHeadsetModel() {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        CheckBtVersionRsp newer = new CheckBtVersionRsp();
        newer.setUpdate(true);
        app.setBtVersion(newer);
        BleHeadset.prepare();
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        linkHeadset(12);
        int[] models = {3, 12, 14, 16};
        Class<?>[] screens = {E1020UpdateActivity.class, E1026UpdateActivity.class, E1026UpdateActivity.class, S1001UpdateActivity.class};
        for (int i = 0; i < models.length; i++) {
            DeviceInfo headset = new DeviceInfo();
            headset.setProductModel(models[i]);
            app.setDeviceInfo(headset);
            activity.findViewById(R.id.check_for_bt_updates_layout).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
