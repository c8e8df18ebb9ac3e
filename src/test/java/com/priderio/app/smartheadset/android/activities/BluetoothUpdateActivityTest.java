package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.MyDfuService;
import server.MusicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUpdateActivityTest {

    @Test
    public void firmwareIsHandedToNordicDfuAndItsProgressShown() throws Exception {
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BleService ble = Robolectric.setupService(BleService.class);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ble.onBind(null));
        app.bindBleService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MusicServer server = MusicServer.startLocal();
        try {
            BluetoothUpdateActivity activity = Screens.start(BluetoothUpdateActivity.class);
            Screens.await(() -> app.getBtVersion() != null);

            // the headset connects, then its BLE side, which takes the update command
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice headset = adapter.getRemoteDevice("B0:18:6F:00:00:10");
            shadowOf(headset).setName("802BT");
            app.sendBroadcast(new Intent("com.priderio.app.smartheadset.android.bluetooth.connected").putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                    .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            BluetoothDevice bleSide = adapter.getRemoteDevice("B0:18:6F:00:10:10");
            shadowOf(bleSide).setName("1MORE BLE 000010");
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onBatchScanResults(Collections.singletonList(new ScanResult(bleSide, null, -50, 0)));
            }
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothGatt gatt = shadowOf(bleSide).getBluetoothGatts().get(0);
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
            assertEquals(600, new File(firmware).length());

            LocalBroadcastManager dfuBroadcasts = LocalBroadcastManager.getInstance(app);
            dfuBroadcasts.sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
            assertEquals("42", ((TextView) activity.findViewById(R.id.pro_text)).getText().toString());
            dfuBroadcasts.sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
            assertEquals(activity.getString(R.string.bluetooth_update_success), ((TextView) activity.findViewById(R.id.result1)).getText().toString());
            assertEquals(new ComponentName(app, MyDfuService.class), shadowApp.getNextStoppedService().getComponent());
        } finally {
            server.stop();
        }
    }
}
