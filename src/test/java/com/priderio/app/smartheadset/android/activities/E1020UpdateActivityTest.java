package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Firmware update of the default model: download, MD5, DFU command, scan, GATT link, BEST OTA. */
@RunWith(RobolectricTestRunner.class)
public class E1020UpdateActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/** What the app writes to the updater, in order. */
	private List<byte[]> written;
	@ClassRule
	public static final ExternalResource server = Screens.server();

	/** The headset in its updater: the app's service and characteristics, every write recorded. */
	private BluetoothGattCharacteristic playUpdater(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(DeviceConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(DeviceConstants.writeCharUuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(DeviceConstants.notifyCharUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(DeviceConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		written = Screens.recordWrites(gatt);
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		return notify;
	}

	private static byte[] le32(int first, long value) {
		return new byte[]{(byte) first, 0x42, 0x45, 0x53, 0x54, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	private static long crc(byte[] data, int from, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, from, length);
		return crc.getValue();
	}

	@Test
	public void fromSettingsDownloadsChecksSendsDfuFindsTheUpdaterAndWritesBestPackets() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] firmware = Files.readAllBytes(new File("stubs/server/files/fw-7-20107.bin").toPath());

		// a model-7 headset with 1.9.2: Settings offers the server's 2.1.7 and opens this screen
		E1020UpdateActivity screen = Screens.openFirmwareUpdate(7, "1.9.2", true);
		BluetoothGatt headset = Screens.headset.gatt;
		Screens.reportBattery(80);

		screen.findViewById(R.id.progress_layout).performClick();
		// downloaded, MD5-checked, then the headset is told to restart into its updater (command 82;
		// Settings' hearing-protection query went before it)
		Screens.awaitClock(() -> shadowOf(headset).getLatestWrittenBytes().length > 3 && shadowOf(headset).getLatestWrittenBytes()[3] == 82);
		assertArrayEquals(firmware, Files.readAllBytes(new File(DeviceConstants.firmwareFilePath).toPath()));
		assertArrayEquals(new byte[]{0x11, 0x00, 0x00, 82, 0x00, 0x00}, Arrays.copyOf(shadowOf(headset).getLatestWrittenBytes(), 6));

		// it restarts: the link drops and the updater advertises "ota" and the headset's address
		shadowOf(headset).notifyDisconnection(headset.getDevice().getAddress());
		BluetoothDevice updater = adapter.getRemoteDevice("B0:18:6F:00:10:11");
		shadowOf(updater).setName("OTA b0186f001010");
		Screens.awaitClock(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty() && ((TextView) screen.findViewById(R.id.pro_text)).getText().toString().equals(screen.getString(R.string.scanning_dfu)));
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onBatchScanResults(Collections.singletonList(new ScanResult(updater, null, -40, 0)));
		}
		Screens.awaitClock(() -> !shadowOf(updater).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(updater).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic notify = playUpdater(gatt);

		// file info: size less the 4-byte trailer and its CRC-32, little-endian
		Screens.awaitClock(() -> written.size() == 1);
		byte[] info = Arrays.copyOf(le32(0x80, firmware.length - 4), 13);
		System.arraycopy(le32(0, crc(firmware, 0, firmware.length - 4)), 5, info, 9, 4);
		assertArrayEquals(info, written.get(0));

		// the updater answers with its versions and a payload size of 40: the 92-byte settings block follows in 0x86 packets
		Screens.answer(gatt, notify, 0x81, 0x42, 0x45, 0x53, 0x54, 1, 0, 1, 0, 40, 0);
		Screens.awaitClock(() -> written.size() == 4);
		assertEquals(0x86, written.get(1)[0] & 0xff);
		assertEquals(88, written.get(1)[1]);
		assertEquals(39 + 39 + 14 + 3, written.get(1).length + written.get(2).length + written.get(3).length);

		// settings accepted: the image goes out in groups, each data packet (0x85) closed by its CRC (0x82)
		Screens.answer(gatt, notify, 0x87, 0x01);
		Screens.awaitClock(() -> written.size() == 6);
		byte[] data = new byte[7];
		data[0] = (byte) 0x85;
		System.arraycopy(firmware, 0, data, 1, 6);
		assertArrayEquals(data, written.get(4));
		assertArrayEquals(le32(0x82, crc(firmware, 0, 6)), written.get(5));

		// two groups acknowledged: the next group goes out and the progress shows 1 %
		Screens.answer(gatt, notify, 0x11, 0x22);
		Screens.awaitClock(() -> written.size() == 8);
		System.arraycopy(firmware, 6, data, 1, 6);
		assertArrayEquals(data, written.get(6));
		Screens.answer(gatt, notify, 0x11, 0x22);
		Screens.awaitClock(() -> ((ProgressBar) screen.findViewById(R.id.download_progress)).getProgress() == 1);

		// the updater's verdict ends the update
		Screens.answer(gatt, notify, 0x84, 0x01);
		Screens.awaitClock(() -> ((TextView) screen.findViewById(R.id.pro_text)).getText().toString().equals(screen.getString(R.string.state_burn_data_send_ok)));
	}

	@Test
	public void aFirmwareWhoseMd5DiffersIsRefused() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppUtils.checkE1020BtVersion(0, 0, LocalBroadcastManager.getInstance(app));
		Screens.awaitClock(() -> SmartHeadsetAppliaction.getInstance().getBtVersion() != null);
		SmartHeadsetAppliaction.getInstance().getBtVersion().setMd5("0123456789ABCDEF0123456789ABCDEF");

		E1020UpdateActivity screen = Screens.start(E1020UpdateActivity.class);
		screen.findViewById(R.id.progress_layout).performClick();
		// the downloaded file does not match: a toast says so, the screen ends at the failed
		// download, and no DFU command follows
		Screens.awaitClock(() -> ShadowToast.getLatestToast() != null && screen.getString(R.string.bluetooth_update_package_download_error)
				.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString())
				&& screen.getString(R.string.downlaod_upgrade_failed).equals(((TextView) screen.findViewById(R.id.pro_text)).getText().toString()));
	}
}
