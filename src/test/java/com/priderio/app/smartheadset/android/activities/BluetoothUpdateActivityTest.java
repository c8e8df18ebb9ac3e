/*
 * Drives BluetoothUpdateActivity through a whole firmware update under Robolectric. It binds the
 * real BleService, starts a local MusicServer that supplies the version info and firmware, and
 * connects a headset and then its BLE side. It presses update and checks the intent that starts
 * MyDfuService. That service is then run against a simulated legacy DFU bootloader built by
 * playBootloader. The test answers each control point command through Screens.answer and finally
 * checks the screen's success text and full progress bar. The `written` field is filled only once
 * playBootloader has run, so every wait on it must come after that call.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.xtremeprog.sdk.ble.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.MyDfuService;
import server.MusicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application, so the permissions, bound service and shadow
 * GATT state set here do not leak into other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUpdateActivityTest {

    /** What the app writes to the headset's DFU bootloader, in order. */
    private List<byte[]> written;

    /** The headset in its legacy DFU bootloader: the DFU service with its control point and packet characteristics. */
    private BluetoothGattCharacteristic playBootloader(BluetoothGatt gatt) {
        // The control point allows write and notify, so commands go out and responses come back on
        // it. The packet characteristic is write-without-response and carries the image data.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001530-1212-efde-1523-785feabcd123"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(UUID.fromString("00001531-1212-efde-1523-785feabcd123"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(DeviceConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00001532-1212-efde-1523-785feabcd123"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Services, notification permission and write recording are all set up before the
        // connection is reported, so writes the library makes right after connecting are already
        // recorded.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(controlPoint);
        // Replaces the list for this link; later assertions index it from 0 in write order.
        written = Screens.recordWrites(gatt);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        return controlPoint;
    }

    @Test
    public void firmwareIsHandedToNordicDfuAndItsProgressShown() throws Exception {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The firmware is stored as a file, so the storage permissions must be granted before the
        // update starts.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BleService ble = Robolectric.setupService(BleService.class);
        // Robolectric hands this binder to bindBleService, so the app talks to the real BleService
        // instance created just above.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ble.onBind(null));
        app.bindBleService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The server is stopped in the finally block even when an assertion fails, so the port is
        // not left held for later tests.
        MusicServer server = MusicServer.startLocal();
        try {
            BluetoothUpdateActivity activity = Screens.start(BluetoothUpdateActivity.class);
            // Waits until the server's version info has reached the application; the update screen
            // needs it before the button can download anything.
            Screens.await(() -> app.getBtVersion() != null);

            // the headset connects, then its BLE side, which takes the update command
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice headset = adapter.getRemoteDevice("B0:18:6F:00:00:10");
            shadowOf(headset).setName("802BT");
            app.sendBroadcast(new Intent("com.priderio.app.smartheadset.android.bluetooth.connected").putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                    .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
            // Four virtual seconds let the main looper run the delayed work posted after the
            // connected broadcast; the scan callbacks read next are registered by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            BluetoothDevice bleSide = adapter.getRemoteDevice("B0:18:6F:00:10:10");
            shadowOf(bleSide).setName("1MORE BLE 000010");
            // Every registered scan callback gets the BLE side, at an RSSI of -50, as a single
            // batch result.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onBatchScanResults(Collections.singletonList(new ScanResult(bleSide, null, -50, 0)));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The first GATT opened on the BLE side is the app's data link; the bootloader link
            // becomes the second one.
            BluetoothGatt gatt = shadowOf(bleSide).getBluetoothGatts().get(0);
            // A single writable characteristic is enough for the app to write the update command
            // on connecting.
            BluetoothGattService fff0 = new BluetoothGattService(DeviceConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            fff0.addCharacteristic(new BluetoothGattCharacteristic(DeviceConstants.readCharUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(fff0);
            shadowOf(gatt).notifyConnection(bleSide.getAddress());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            app.setBatteryLevel(80);

            activity.findViewById(R.id.update_btn).performClick();
            // download and MD5 check, the update command, then the headset restarts into DFU mode
            shadowApp.clearStartedServices();
            Intent dfu = null;
            // Polls at most 100 times. Each round sleeps 50 ms of real time so the download thread
            // can progress, then advances the looper by 500 ms. That is about 5 s real and 50 s
            // virtual time before dfu stays null.
            for (int i = 0; i < 100 && dfu == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                dfu = shadowApp.getNextStartedService();
            }
            assertArrayEquals(AppUtils.hexToBytes("810801"), shadowOf(gatt).getLatestWrittenBytes());
            assertEquals(new ComponentName(app, MyDfuService.class), dfu.getComponent());
            assertEquals(bleSide.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            String firmware = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
            assertEquals(DeviceConstants.firmwareDir + "/ota.hex", firmware);
            // The file served and written to disk is 600 bytes of Intel HEX text, not the binary
            // image.
            assertEquals(600, new File(firmware).length());

            // MyDfuService, started as the app starts it, links to the headset's legacy Nordic DFU bootloader
            Robolectric.buildService(MyDfuService.class, dfu).create().startCommand(0, 1);
            // The library opens its own link, so the bootloader shows up as a second GATT on the
            // same device.
            Screens.await(() -> shadowOf(bleSide).getBluetoothGatts().size() == 2);
            BluetoothGatt bootloader = shadowOf(bleSide).getBluetoothGatts().get(1);
            BluetoothGattCharacteristic controlPoint = playBootloader(bootloader);

            // Android's GATT stack confirms the control point's notification switch after the call returns; the shadow
            // confirms it inside the call, before the library waits for it: once the library has written the switch,
            // it is confirmed again until the library goes on
            BluetoothGattDescriptor notifications = controlPoint.getDescriptor(DeviceConstants.clientConfigUuid);
            // Each poll re-delivers onDescriptorWrite while the descriptor holds the enable value,
            // until the library's first control point write is recorded.
            Screens.await(() -> {
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications.getValue())) {
                    shadowOf(bootloader).getGattCallback().onDescriptorWrite(bootloader, notifications, BluetoothGatt.GATT_SUCCESS);
                }
                return !written.isEmpty();
            });
            // start (application), its size: 216 bytes of the Intel HEX file's data
            Screens.await(() -> written.size() == 2);
            // 0x01 starts the transfer and 0x04 selects the application. The next write gives
            // three 32-bit little-endian sizes, and only the third is set: 216, 0, 0, 0 reads as
            // 216.
            assertArrayEquals(Screens.bytes(0x01, 0x04), written.get(0));
            assertArrayEquals(Screens.bytes(0, 0, 0, 0, 0, 0, 0, 0, 216, 0, 0, 0), written.get(1));
            // Response opcode 0x10 for request 0x01, with status 0x01, lets the library go on to
            // the receive step.
            Screens.answer(bootloader, controlPoint, 0x10, 0x01, 0x01);
            // receive the image, its data in 20-byte packets
            Screens.await(() -> written.size() == 3 + 11);
            assertArrayEquals(Screens.bytes(0x03), written.get(2));
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            for (String line : Files.readAllLines(new File(firmware).toPath())) {
                // An Intel HEX record holds its type at character 7, and type 00 is data. The data
                // runs from character 9 to just before the two-character checksum at the end.
                if (line.startsWith("00", 7)) {
                    image.write(AppUtils.hexToBytes(line.substring(9, line.length() - 2)));
                }
            }
            // Writes 3 to 13 are the 11 data packets; joined, they must equal the HEX file's data
            // bytes in order.
            for (byte[] packet : written.subList(3, 14)) {
                sent.write(packet);
            }
            assertArrayEquals(image.toByteArray(), sent.toByteArray());
            // Confirms the image was received, which lets the library send validate (0x04).
            Screens.answer(bootloader, controlPoint, 0x10, 0x03, 0x01);
            // validate, then activate and reset: the headset restarts on its new firmware
            Screens.await(() -> written.size() == 15);
            assertArrayEquals(Screens.bytes(0x04), written.get(14));
            Screens.answer(bootloader, controlPoint, 0x10, 0x04, 0x01);
            // After validation succeeds, the library sends 0x05 to activate and reset.
            Screens.await(() -> written.size() == 16);
            assertArrayEquals(Screens.bytes(0x05), written.get(15));
            // The bootloader drops the link as a reset would, which lets the library finish.
            shadowOf(bootloader).notifyDisconnection(bleSide.getAddress());

            // the library's progress and completion reach the screen
            Screens.awaitClock(() -> activity.getString(R.string.bluetooth_update_success).equals(((TextView) activity.findViewById(R.id.result1)).getText().toString()));
            assertEquals(100, ((ProgressBar) activity.findViewById(R.id.update_progress)).getProgress());
            // After the update the DFU service has stopped itself, so it is the next stopped
            // service recorded.
            assertEquals(new ComponentName(app, MyDfuService.class), shadowApp.getNextStoppedService().getComponent());
        } finally {
            server.stop();
        }
    }
}
