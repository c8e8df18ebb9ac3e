package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.MusicServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen as the app does: the service it binds is the app's PwmService.
 */
public class Screens {

    static PwmService service;
    /** The headset's BLE data link, as openFirmwareUpdate leaves it. */
    static BleHeadset headset;

    /** The stand-in server, up before each test's app starts, so that the app's start-up requests reach it. */
    static ExternalResource server() {
        return new ExternalResource() {
            MusicServer server;

            @Override
            protected void before() throws Exception {
                server = MusicServer.startLocal();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        bind();
        return open(screen, intent);
    }

    /** The app's PwmService, created and offered to the screens that bind it. */
    static PwmService bind() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PwmService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PwmService.class).setPackage(app.getPackageName()),
                new ComponentName(app, PwmService.class), service.onBind(null));
        return service;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The headset found and linked over BLE as the bound service does it (see PwmServiceTest): its
     * classic side connects, the scan finds its BLE side, whose GATT link is returned.
     */
    static BluetoothGatt linkHeadset() {
        BleHeadset.prepare();
        return BleHeadset.connect().gatt;
    }

    /**
     * A headset of this model connects and the app's scan finds it advertising its model and
     * address (the block ff b0 02): it becomes the app's device, and its headset link
     * (HeadsetBleClient) comes up.
     */
    public static void linkHeadset(int model) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("C0:11:22:33:44:55");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.priderio.app.smartheadset.android.bluetooth.connected")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        advertise(headset, model);
        shadowOf(shadowOf(headset).getBluetoothGatts().get(0)).notifyConnection(headset.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        org.junit.Assert.assertEquals(model, SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel());
    }

    /** The app's scan finds this device advertising the headset's block: ff b0 02, the model, the device's address, an id. */
    static void advertise(BluetoothDevice device, int model) {
        byte[] advert = bytes(2, 1, 6, 26, 0xff, 0xb0, 2, model, 0, 0, 0, 0, 0, 0,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        System.arraycopy(AppUtils.hexToBytes(device.getAddress().replace(":", "")), 0, advert, 8, 6);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onBatchScanResults(Collections.singletonList(new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The headset's device info (command 54, 79 bytes, the software version at 34) to the app's frame reader. */
    static void reportVersion(String version) throws Exception {
        byte[] frame = new byte[9 + 79];
        frame[0] = 0x01;
        frame[3] = 54;
        frame[5] = 79;
        frame[8] = (byte) HexUtils.xorChecksum(frame, 0, 7);
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, frame, 9 + 34, text.length);
        BtCommandReceiver.getInstance(RuntimeEnvironment.getApplication()).appendData(frame);
        awaitClock(() -> version.equals(SmartHeadsetAppliaction.getInstance().getN2Device().getSwVer()));
    }

    /**
     * The way a user reaches a firmware update: the headset of this model is linked (its headset
     * link, then, with dataLink, its BLE data link, kept in `headset`) and reports its software
     * version; Settings asks the server, its firmware row shows, telling of the newer version with
     * its reminder, and a tap on the row opens the update screen of the model, which is returned.
     * The server must be up before the app starts (its model list).
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openFirmwareUpdate(int model, String version, boolean dataLink) throws Exception {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        BleHeadset.prepare();
        bind();
        awaitClock(() -> app.findDeviceType(model) != null);
        linkHeadset(model);
        if (dataLink) {
            headset = BleHeadset.connect();
        }
        reportVersion(version);
        AppSettingActivity settings = open(AppSettingActivity.class);
        View row = settings.findViewById(R.id.check_for_bt_updates_layout);
        TextView text = settings.findViewById(R.id.update_bt_text);
        awaitClock(() -> row.getVisibility() == View.VISIBLE && app.getBtVersion() != null && app.getBtVersion().isUpdate()
                && text.getText().toString().equals(settings.getString(R.string.there_are_new_updates))
                && settings.findViewById(R.id.updates_bt_reminder).getVisibility() == View.VISIBLE);
        row.performClick();
        Intent update = shadowOf(settings).getNextStartedActivity();
        return (T) open(Class.forName(update.getComponent().getClassName()).asSubclass(Activity.class), update);
    }

    /** The headset's battery report (command 55: level, percentage, charging) to the app's frame reader. */
    public static void reportBattery(int percent) throws Exception {
        byte[] frame = {0x01, 0x00, 0x00, 55, 0x00, 0x03, 0x00, 0x00, 0x00, 5, (byte) percent, 0};
        frame[8] = (byte) HexUtils.xorChecksum(frame, 0, 7);
        BtCommandReceiver.getInstance(RuntimeEnvironment.getApplication()).appendData(frame);
        awaitClock(() -> SmartHeadsetAppliaction.getInstance().getBatteryLevel() == percent);
    }

    /**
     * Plays the device at the other end of this link: the app's callback still gets every event,
     * and each value the app writes is recorded, in order.
     */
    static List<byte[]> recordWrites(BluetoothGatt gatt) {
        final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) { app.onCharacteristicChanged(g, c, value); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        return written;
    }

    /** The device notifies these bytes on the characteristic. */
    static void answer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int... values) {
        byte[] value = bytes(values);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Lets the clock run in steps, with the app's threads, until the condition holds. */
    static void awaitClock(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        org.junit.Assert.assertTrue(condition.call());
    }

    /** Lets the screen's background work and the main looper run until the condition holds. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Starts a screen on the service already bound. */
    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }
}
