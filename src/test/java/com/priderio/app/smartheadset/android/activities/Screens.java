package com.priderio.app.smartheadset.android.activities;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen as the app does: the service it binds is the app's PwmService.
 */
class Screens {

    static PwmService service;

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

    /** The headset's battery report (command 55: level, percentage, charging) to the app's frame reader. */
    static void reportBattery(int percent) throws Exception {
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
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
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
