/*
 * Runs a firmware upgrade of a headset over Bluetooth LE: it downloads the package, reboots the
 * device into update mode, scans for it and sends the image. A press on the progress control runs
 * the step held in mState. The package is downloaded or MD5-checked, then onReset sends a DFU
 * command over the current link and sets the static upgrading flag. While that flag is set, each
 * connection-state broadcast schedules a scan 2 s later. The scan looks for an advertised name
 * holding "ota" and the target address, and a match leads to readyOta. The GattConnector callback
 * then discovers services, asks for a 512-byte MTU and enables notifications, and passes link and
 * write results back to the inherited acceptBoolean, onWriteAck and resendAfter.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.core.gatt.BaseGattManager;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2.ConfirmDialogListener;
import app.prefs.GattConnector;
import app.prefs.listener.IntCallback;
import app.ble.BleScanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import pl.tajchert.nammu.PermissionCallback;

public class E1020UpdateActivity extends BtUpgradeActivity {

	/**
	 * Device address with colons removed and letters lowercased, set in onReset; while it is
	 * empty, every scan result is ignored.
	 */
	private String targetAddress = "";
	/**
	 * Step run by the next press in onProgressClicked; download, onReset, message 202,
	 * onScanFinished and onOtaOver move it forward.
	 */
	private UpgradeState mState = UpgradeState.WAIT;

	/**
	 * Carries message 201 (stop scanning) and message 202 (start scanning) to handleUiMessage, and
	 * also runs the scan start and stop tasks.
	 */
	public UpgradeHandler mHandler = new UpgradeHandler(this);
	private ConfirmDialog2 restartDialog;
	/**
	 * Handles only message 100: it builds the restart dialog once, then shows it unless it is
	 * already showing; both buttons dismiss it and close the activity.
	 */
	public Handler mRestartHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				if (restartDialog == null) {
					restartDialog = new ConfirmDialog2(E1020UpdateActivity.this);
					restartDialog.setContent(getString(R.string.restart_upgrade_hint), getString(R.string.cancel), getString(R.string.confirm));
					restartDialog.setListener(new ConfirmDialogListener() {

						@Override
						public void onConfirm() {
							restartDialog.dismiss();
							finish();
						}

						@Override
						public void onCancel() {
							restartDialog.dismiss();
							finish();
						}

					});
				}
				if (!restartDialog.isShowing()) {
					restartDialog.show();
				}
				break;
			}
		};
	};
	/**
	 * Order of the upgrade steps; WAIT and DOWNLOAD both take the download or checksum path in
	 * onProgressClicked.
	 */
	public enum UpgradeState {
		WAIT, DOWNLOAD, DfU, SCAN, BURN, SUCCESS
	}

	private BleScanner mScanner;

	/**
	 * Static, so every instance of this activity shares it. It is true from the DFU command in
	 * onReset until success, failure, timeout or onDestroy, and connection-state broadcasts start
	 * a scan only while it is true.
	 */
	private static boolean upgrading = false;

	/**
	 * Changes only downloadBtn's text colour, and nothing when downloadBtn is null.
	 */
	protected void setControlsEnabled(boolean enabled) {
		if (downloadBtn != null && downloadBtn != null) {
			if (enabled) {
                downloadBtn.setTextColor(getResources().getColor(R.color.font_scan_gray));
			} else {
                downloadBtn.setTextColor(getResources().getColor(R.color.font_scan_gray));
			}

		}
	}

	/**
	 * The payload size comes from deviceVersion, which acceptIntPair overwrites with the
	 * negotiated MTU after a successful change.
	 */
	@Override
	protected int getPacketPayloadSize() {
		return deviceVersion;
	}

	@Override
	protected boolean isLegacyDevice() {
		return true;
	}

	/**
	 * Dispatch target of UpgradeHandler, ignored once isDestroyed is set. Message 201 comes from a
	 * scan match; 202 comes from the connection-state receiver or from a press while in SCAN.
	 */
	public void handleUiMessage(Message msg) {
		if (isDestroyed) {
			return;
		}
		switch (msg.what) {
		case 201:
			if (mScanning) {
				postStopScan();
			}
			break;
		case 202:
			mState = UpgradeState.SCAN;
			startScanIfBluetoothOn();
			break;
		}
	}

	/**
	 * Delay from the latest run of mStartScanTask to mStopScanTask.
	 */
	public final long SCAN_TIMEOUT_MS = 26000;

	/**
	 * Deletes both the package at filePath and DeviceConstants.firmwareFilePath, and removes any
	 * earlier "upgrade" task, before queuing the new one, so no earlier copy is left where the
	 * task writes.
	 */
	private void startDownload() {
		if (getDownLoadManager() != null) {
			mState = UpgradeState.DOWNLOAD;
			postControlsEnabled(false);
			setStatusText(getString(R.string.downlaoding_upgrade));
			AppUtils.deleteFile(filePath);
			AppUtils.deleteFile(DeviceConstants.firmwareFilePath);
			SmartHeadsetAppliaction.getInstance().getDownloadManager().removeTask("upgrade");
			// Without a URL nothing is queued, so the controls are re-enabled and the failure text
			// is shown at once.
			if (getCheckBtVersion().getUrl() != null) {
				getDownLoadManager().addTask("upgrade", getCheckBtVersion().getUrl(), "upgrade.bin", filePath);
			} else {
				postControlsEnabled(true);
				setStatusText(getString(R.string.downlaod_upgrade_failed));
			}
		} else {
			// Reached when there is no download manager: only a toast is shown, and mState keeps
			// its value.
			makeText("url=null");
		}
	}

	/**
	 * Needs a network first; with no connection only a toast appears. A refused permission does
	 * nothing further.
	 */
	private void requestStoragePermissionAndDownload() {
		if (!AppUtils.isNetworkConnected(this)) {
			String msg = getString(R.string.network_disconnected);
			makeText(msg, Toast.LENGTH_SHORT);
		} else {
			checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
				@Override
				public void permissionGranted() {
					startDownload();
				}

				@Override
				public void permissionRefused() {

				}
			});
		}
	}

	// ********** OTA READY ******************************************************************
	private GattConnector mConnector;

	/**
	 * Only requests discovery; the result arrives later through mConnectorCallback.acceptInt. A
	 * false return closes the connector and ends this attempt.
	 */
	private void discoverServices() {
		if (stopped) {
			return;
		}
		boolean result = mConnector.discoverServices();
		if (!result) {
			logOta("xjp", "discoverServices reture false so bad");
			mConnector.close();
		} else {
			logOta("xjp", "discoverServices reture true but we need to wait the callback");
		}
	}

	/**
	 * A false return disconnects and closes at once; success is reported later through
	 * acceptCount.
	 */
	private void enableNotifications() {
		if (stopped) {
			return;
		}
		if (!mConnector.enableCharacteristicNotification(DeviceConstants.serviceUuid, DeviceConstants.writeCharUuid, DeviceConstants.notifyCharUuid)) {
			logOta("xjp", "enableCharacteristicNotification false ");
			mConnector.disconnect();
			mConnector.close();
		} else {
			logOta("xjp", "enableCharacteristicNotification return true");
		}
	}

	/**
	 * After connect, the chain runs acceptBoolean(true), discoverServices, acceptInt,
	 * requestMtu(512), acceptIntPair, enableNotifications, acceptCount, and finally the activity's
	 * own acceptBoolean(true). Every step except acceptBytes and acceptFlags first returns when
	 * stopped is set.
	 */
	private final IntCallback mConnectorCallback = new IntCallback() {
		@Override
		public void acceptInt(int status) {

			logOta("xjp", "onServicesDiscovered " + status);
			if (stopped) {
				return;
			}
			// If the expected service is missing, message 129 is sent 1 s later through the
			// inherited sendDelayedMessage.
			if (mConnector.hasService(DeviceConstants.serviceUuid, DeviceConstants.writeCharUuid)) {
				// If the MTU request can't be sent, notifications are enabled straight away with
				// the current payload size; otherwise acceptIntPair continues the chain.
				boolean rs = mConnector.requestMtu(512);
				if (!rs) {
					logOta("xjp", "requestMtu result false");
					enableNotifications();
				} else {
					logOta("xjp", "requestMtu DEFAULT_MTU = 512");
				}
			} else {
				logOta("xjp", "onServicesDiscovered error service");
				sendDelayedMessage(129, 1000L);
			}
		}

		@Override
		public void acceptIntPair(int status, int newMtu) {
			if (stopped) {
				return;
			}
			// Only a zero status replaces deviceVersion: a reply of 247 makes getPacketPayloadSize
			// return 247. The chain moves on to notifications whatever the status.
			if (status == 0) {
				logOta("xjp", "onMtuChanged mtu = " + newMtu);
				deviceVersion = newMtu;
			} else {
				logOta("xjp", "onMtuChanged false status = " + status);
			}
			enableNotifications();
		}

		@Override
		public void acceptBoolean(boolean status) {
			if (stopped) {
				return;
			}
			if (status) {
				logOta("xjp", "onConnectionStateChanged connected ready to discoverServices");
				discoverServices();
			} else {
				// A disconnect is passed on to the activity's own acceptBoolean.
				E1020UpdateActivity.this.acceptBoolean(status);
			}
		}

		@Override
		public void acceptBytes(byte[] value) {
			E1020UpdateActivity.this.acceptBytes(value);
		}

		@Override
		public void acceptFlags(int status) {
			// A zero status counts as an acknowledged write: onWriteAck runs, then resendAfter is
			// called with 10 ms. A nonzero status is only logged.
			if (status == 0) {
				onWriteAck();
				resendAfter(10L);
			} else {
				logOta("xjp", "onWritten return false status is " + status);
			}
		}

		@Override
		public void acceptCount(int status) {
			if (stopped) {
				return;
			}
			// A zero status hands acceptBoolean(true) to the activity, the same call a connect
			// would produce.
			if (status == 0) {
				E1020UpdateActivity.this.acceptBoolean(true);
			} else {
				logOta("xjp", "onCharacteristicNotifyEnabled false status is " + status);
			}
		}

	};

	/**
	 * mConnector stays null until this runs, which is why onPause, onDestroy and onOtaTimeout
	 * check it; mStateReceiver is registered here for connection-state broadcasts.
	 */
	@Override
	protected void initOtaThread() {
		super.initOtaThread();
		AppUtils.registerAppReceiver(this, mStateReceiver, bindViews());
		mConnector = new GattConnector();
		mConnector.setCallback(mConnectorCallback);
	}

	@Override
	protected boolean writePacket(byte[] data) {
		// Once stopped is set, writes are skipped but reported as successful.
		if (stopped) {
			return true;
		}
		boolean result = mConnector.write(data);
		// writeReady stays false until the write result comes back through acceptFlags. A failed
		// write only raises resendCount and returns false to the caller.
		if (result) {
			writeReady = false;
		} else {
			resendCount++;
			logOta("xjp", "sendData mConnector.write(data) return false failCount = " + resendCount);
		}
		return result;
	}

	/**
	 * Builds the filter for mStateReceiver, with ACTION_CONNECTION_STATE as its only action.
	 */
	public IntentFilter bindViews() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BaseGattManager.ACTION_CONNECTION_STATE);
		return intentFilter;
	}

	@Override
	protected void onConnectRequested() {
		if (stopped) {
			return;
		}
		// A refused connect closes the connector. An accepted one resets resendCount and reports
		// connecting, and the link result arrives through acceptBoolean.
		if (!mConnector.connect(this, bluetoothDevice)) {
			mConnector.close();
		} else {
			resendCount = 0;
			onConnecting();
		}
	}

	/**
	 * Each broadcast while upgrading drops any pending 202 and posts a new one 2000 ms later, so a
	 * burst waits for its last event: broadcasts at 0 s and 1.5 s start the scan at 3.5 s.
	 */
	public BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (upgrading) {
				mHandler.removeMessages(202);
				mHandler.sendEmptyMessageDelayed(202, 2000);
			}
		}
	};

	private void startScanIfBluetoothOn() {
		if (isDestroyed) {
			return;
		}
		// With Bluetooth off, the system enable request opens with code 124, and onActivityResult
		// retries once the user accepts.
		if (mService.getBleManager().getBluetoothAdapter().isEnabled()) {
			mHandler.post(mStartScanTask);
		} else {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 124);
		}
	}

	public void showScanningStatus() {
		postControlsEnabled(false);
		setStatusText(getString(R.string.scanning_dfu));
	}

	// ********** SCAN START ******************************************************************
	private ParcelUuid serviceUuid;
	/**
	 * True from a scan start until onScanFinished; it stops both double starts and a stop being
	 * handled twice.
	 */
	private boolean mScanning = false;

	/**
	 * Positive progress shows updateProView and hides progressLayout; zero or less does the
	 * reverse. Visibility is set only when it differs, and nothing happens while downloadProgress
	 * is null.
	 */
	@Override
	protected void onProgressUpdate(int newProgress) {
		if (downloadProgress != null) {
			downloadProgress.setProgress(newProgress);
			if (newProgress > 0) {
				if (updateProView.getVisibility() != View.VISIBLE) {
					updateProView.setVisibility(View.VISIBLE);
				}
				if (progressLayout.getVisibility() != View.INVISIBLE) {
					progressLayout.setVisibility(View.INVISIBLE);
				}
			} else {
				if (updateProView.getVisibility() != View.INVISIBLE) {
					updateProView.setVisibility(View.INVISIBLE);
				}
				if (progressLayout.getVisibility() != View.VISIBLE) {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Takes the singleton on first use and binds it to mScanListener, so results go to
	 * onDeviceFound and onBatchResults.
	 */
	private BleScanner getBleScanner() {
		if (mScanner == null) {
			mScanner = BleScanner.getInstance();
			mScanner.init(this, mScanListener);
		}
		return mScanner;
	}

	/**
	 * When no scan is active, it stops any running scan, sleeps one second on the handler's
	 * thread, starts a new scan and shows the scanning status.
	 */
	private final Runnable mStartScanTask = new Runnable() {
		@Override
		public void run() {
			if (mScanning == false) {
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).setUseHardwareBatchingIfSupported(false).build();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				if (serviceUuid != null) {
					ScanFilter sc = new ScanFilter.Builder().setServiceUuid(serviceUuid).build();
					filters.add(sc);
				}
				DebugLog.debug("startBleScanRun-------mUuid = " + serviceUuid);
				getBleScanner().stopScan2();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				getBleScanner().startScan2();
				showScanningStatus();
				mScanning = true;
			}
			// Runs even when a scan is already active, so each run pushes the 26 s stop further
			// out.
			mHandler.removeCallbacks(mStopScanTask);
			mHandler.postDelayed(mStopScanTask, SCAN_TIMEOUT_MS);
		}
	};

	/**
	 * Acts only while a scan is active, and hands off to onScanFinished, which chooses between
	 * burning and a retry hint.
	 */
	private final Runnable mStopScanTask = new Runnable() {
		@Override
		public void run() {
			if (mScanning) {
				getBleScanner().stopScan2();
				DebugLog.debug("stopBleScanRun ---------- ");
				onScanFinished();
			}
		}
	};

	public BleScanner.ScanListener mScanListener = new BleScanner.ScanListener() {

		@Override
		public void onScanStarted() {

		}

		@Override
		public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results count only until a device is chosen, and only after onReset has set
			// targetAddress.
			if (bluetoothDevice == null && AppUtils.isNotEmpty(targetAddress)) {
				DebugLog.debug("xjp", "onBleScanResult name =" + device.getName() + "   address = " + device.getAddress());

				if (AppUtils.isNotEmpty(device.getName())) {
					String deviceName = device.getName();
					String addrName = device.getAddress().replace(":", "").toLowerCase();
					deviceName = device.getName().toLowerCase();
					// The lowercased name must hold "ota" and either targetAddress or the device's
					// own colon-free address: target "aabbccddeeff" matches "ota_aabbccddeeff". A
					// match stores the device and posts a single 201, replacing any pending one.
					if (AppUtils.isNotEmpty(deviceName) && deviceName.contains("ota") && (deviceName.contains(targetAddress) || deviceName.contains(addrName))) {
						bluetoothDevice = device;
						mHandler.removeMessages(201);
						mHandler.sendEmptyMessage(201);
					}
				}
			}
		}

		@Override
		public void onBatchResults(List<android.bluetooth.le.ScanResult> results) {
			if (bluetoothDevice == null && AppUtils.isNotEmpty(targetAddress)) {
				for (int i = 0; i < results.size(); i++) {
					String deviceName = results.get(i).getDevice().getName();
					// Falls back to the scan-record name when the device reports none or an empty
					// one.
					if (deviceName == null || "".equals(deviceName)) {
						deviceName = results.get(i).getScanRecord().getDeviceName();
					}
					if (AppUtils.isNotEmpty(deviceName)) {
						deviceName = deviceName.toLowerCase();
					}
					DebugLog.debug("xjp", "onBleScanResult name =" + deviceName + "   address = " + results.get(i).getDevice().getAddress());

					if (AppUtils.isNotEmpty(deviceName)) {

						String addrName = results.get(i).getDevice().getAddress().replace(":", "").toLowerCase();
						if (AppUtils.isNotEmpty(deviceName) && deviceName.contains("ota") && (deviceName.contains(targetAddress) || deviceName.contains(addrName))) {
							bluetoothDevice = results.get(i).getDevice();
							mHandler.removeMessages(201);
							mHandler.sendEmptyMessage(201);
							// Stops at the first match in the batch.
							break;
						}
					}
				}
			}
		}

		@Override
		public void onScanStopped() {

		}

	};

	/**
	 * Uses the same matching rule as onBatchResults, but falls back to the scan-record name only
	 * when the name is null.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			DebugLog.debug("xjp", "onBleScanResult " + result.getDevice());
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			DebugLog.debug("xjp", "onBleScanResult---------- size =" + results.size());
			if (bluetoothDevice == null && AppUtils.isNotEmpty(targetAddress)) {
				for (int i = 0; i < results.size(); i++) {
					String deviceName = results.get(i).getDevice().getName();
					if (deviceName == null) {
						deviceName = results.get(i).getScanRecord().getDeviceName();
					}
					DebugLog.debug("xjp", "onBleScanResult name =" + deviceName + "   address = " + results.get(i).getDevice().getAddress());

					if (AppUtils.isNotEmpty(deviceName)) {

						String addrName = results.get(i).getDevice().getAddress().replace(":", "").toLowerCase();
						deviceName = results.get(i).getDevice().getName().toLowerCase();
						if (AppUtils.isNotEmpty(deviceName) && deviceName.contains("ota") && (deviceName.contains(targetAddress) || deviceName.contains(addrName))) {
							bluetoothDevice = results.get(i).getDevice();
							mHandler.removeMessages(201);
							mHandler.sendEmptyMessage(201);
							break;
						}
					}
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			DebugLog.debug("onBleScanFailed ");
		}
	};

	/**
	 * With a chosen device it moves to BURN, resets progress and calls readyOta. Without one it
	 * shows a retry hint and re-enables the controls, so a press in SCAN scans again. mScanning is
	 * cleared in both cases.
	 */
	public void onScanFinished() {
		if (!mScanning) {
			return;
		}

		if (bluetoothDevice != null) {
			mState = UpgradeState.BURN;
			postControlsEnabled(false);
			setStatusText(R.string.state_burn_start);
			postProgress(0);
			readyOta();
		} else {
			setStatusText(getString(R.string.scanning_failed_retry));
			postControlsEnabled(true);
		}
		mScanning = false;
	}

	/**
	 * Posted, not run directly, so stopping happens on mHandler's thread after the current
	 * message.
	 */
	public void postStopScan() {
		mHandler.post(mStopScanTask);
	}

	// ********** SCAN END ******************************************************************

	// ********** OTA START ******************************************************************
	@Override
	protected void onConnecting() {
		super.onConnecting();
		setStatusText(R.string.state_burn_connecting);
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		setStatusText(R.string.state_burn_connected);
	}

	/**
	 * Takes the address from the headset's BLE device first, then from the service's connected
	 * device. "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", the form scan names are checked against.
	 * It then sends DFU, stops any scan and sets upgrading so the next connection-state broadcast
	 * starts a scan. Without mService only the status changes.
	 */
	@Override
	protected void onReset() {
		postProgress(0);
		setStatusText(getString(R.string.send_dfu));
		postControlsEnabled(false);
		if (mService != null) {
			if (SmartHeadsetAppliaction.getInstance().getN2Device().getBleDevice() != null) {
				targetAddress = SmartHeadsetAppliaction.getInstance().getN2Device().getBleDevice().getAddress();
			} else {
				if (mService.getBleManager().getConnectedDevice() != null) {
					targetAddress = mService.getBleManager().getConnectedDevice().getAddress();
				}
			}
			if (AppUtils.isNotEmpty(targetAddress)) {
				targetAddress = targetAddress.replace(":", "").toLowerCase();
			}
			mState = UpgradeState.DfU;
			mService.getBleManager().sendDfuCommand();

			SmartHeadsetAppliaction.getInstance().setOtaUpdating(true);
			postStopScan();
			upgrading = true;
		}
	}

	/**
	 * Clears the flag and closes the connector without showing the restart dialog.
	 */
	@Override
	protected void onOtaTimeout() {
		upgrading = false;
		if (mConnector != null) {
			mConnector.close();
		}
	}

	@Override
	protected void onOtaFailed() {
		super.onOtaFailed();
		onUpgradeFailed();
	}

	/**
	 * Leaves mState at SUCCESS, so the next press finishes the activity, and clears both app-wide
	 * updating flags.
	 */
	@Override
	protected void onOtaOver() {
		super.onOtaOver();
		upgrading = false;
		mState = UpgradeState.SUCCESS;
		setStatusText(R.string.state_burn_data_send_ok);
		postControlsEnabled(true);
		postProgress(0);
		SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
		SmartHeadsetAppliaction.getInstance().setUpdating(false);
	}

	/**
	 * Resets the inherited state to 0, clears upgrading and progress, and posts message 100 to
	 * show the restart dialog.
	 */
	private void onUpgradeFailed() {
		state = 0;
		upgrading = false;
		postProgress(0);
		postControlsEnabled(true);
		setStatusText(getString(R.string.restart_upgrade));
		Log.e("ota升级失败", "失败");
		mRestartHandler.sendEmptyMessage(100);
	}
	// ********** OTA END ******************************************************************

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 124, the Bluetooth enable request, retries the scan, and only on RESULT_OK.
		if (124 == requestCode && Activity.RESULT_OK == resultCode) {
			startScanIfBluetoothOn();
		}
	}

	@Override
	protected void onDownLoadTaskStart(DownloadInfo taskInfo) {
		super.onDownLoadTaskStart(taskInfo);
		// Each download callback ignores tasks other than "upgrade".
		if (taskInfo != null && "upgrade".equals(taskInfo.getId())) {
			setStatusText(getString(R.string.downlaoding_upgrade));
			postControlsEnabled(false);
		}
	}

	@Override
	protected void onDownLoadTaskProgress(DownloadInfo taskInfo, boolean isCancel) {
		super.onDownLoadTaskProgress(taskInfo, isCancel);
		if (taskInfo != null && "upgrade".equals(taskInfo.getId())) {
			DebugLog.debug("xjp", "onProgress getDownloadSize = " + taskInfo.getDownloadedLength());
			DebugLog.debug("xjp", "onProgress getFileSize = " + taskInfo.getTotalLength());
			if (!isDestroyed) {
				setStatusText(getString(R.string.downlaoding_upgrade));
			}
		}
	}

	@Override
	protected void onDownLoadTaskSuccess(DownloadInfo taskInfo) {
		super.onDownLoadTaskSuccess(taskInfo);
		if (taskInfo != null && "upgrade".equals(taskInfo.getId())) {
			// Passes false, so a checksum mismatch after a fresh download ends in failure instead
			// of another download.
			verifyFirmwareAndProceed(false);
		}
	}

	@Override
	protected void onDownLoadTaskError(DownloadInfo errDownloadInfo) {
		super.onDownLoadTaskError(errDownloadInfo);
		// Re-enables the controls so a press in DOWNLOAD state retries.
		if (errDownloadInfo != null && "upgrade".equals(errDownloadInfo.getId())) {
			postControlsEnabled(true);
			setStatusText(getString(R.string.downlaod_upgrade_failed));
			postProgress(0);
		}
	}

	@Override
	protected void showStatus(String status) {
		// The same status text goes to both the button and the progress label; null is ignored.
		if (downloadBtn != null && status != null) {
			downloadBtn.setText(status);
		}
		if (progressText != null && status != null) {
			progressText.setText(status);
		}
	}

	@Override
	protected void onProgressClicked(View v) {
		if (mState != UpgradeState.SUCCESS) {
			if (mService != null && mService.getBleManager().isBluetoothEnabled()) {
				// The battery check applies only while Bluetooth is on and the upgrade has not
				// succeeded. Below 30 %, the press is refused.
				if (SmartHeadsetAppliaction.getInstance().getN2Device().getBatPercentage() < 30) {
					postControlsEnabled(true);
					setControlsEnabled(true);
					lowChargeView.setVisibility(View.VISIBLE);
					makeText(getString(R.string.bt_upgrade_low_charge), Toast.LENGTH_SHORT);
					return;
				}
			}
		}
		// Every press that gets past the battery check marks updating app-wide, resets
		// BtCommandReceiver and disables the controls before the state-specific step.
		SmartHeadsetAppliaction.getInstance().setUpdating(true);
		BtCommandReceiver.getInstance(SmartHeadsetAppliaction.getInstance()).reset();
		postControlsEnabled(false);
		setControlsEnabled(false);
		lowChargeView.setVisibility(View.INVISIBLE);
		switch (mState) {
		case WAIT:
		case DOWNLOAD:
			// With no file, or an empty one, it downloads. Otherwise it checksums the existing
			// file and downloads again if that check fails.
			if (AppUtils.getFileSize(filePath) <= 0) {
				requestStoragePermissionAndDownload();
			} else {
				checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
					@Override
					public void permissionGranted() {
						verifyFirmwareAndProceed(true);
					}

					@Override
					public void permissionRefused() {
					}
				});
			}
			break;
		case DfU:
			onReset();
			break;
		case SCAN:
			mHandler.removeMessages(202);
			mHandler.sendEmptyMessage(202);
			break;

		case BURN:
			readyOta();
			break;
		case SUCCESS:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the activity only while backBtn is visible or absent.
		if (backBtn == null || backBtn.getVisibility() == View.VISIBLE) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes here only when finishing; onDestroy covers the not-finishing case, so exactly one
		// of the two closes the connector.
		if (isFinishing() && mConnector != null) {
			mConnector.removeListener(this);
			mConnector.close();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static flag, the pending scan messages and both app-wide flags, and
		// unregisters the receiver from initOtaThread.
		closeScreen();
		upgrading = false;
		unregisterReceiver(mStateReceiver);
		mHandler.removeMessages(201);
		mHandler.removeMessages(202);
		SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
		SmartHeadsetAppliaction.getInstance().setUpdating(false);
		mScanCallback = null;
		postStopScan();
		if (!isFinishing() && mConnector != null) {
			mConnector.removeListener(this);
			mConnector.close();
		}
		super.onDestroy();
	}

	/**
	 * Hashes on a new cached thread pool, while onPreExecute and onPostExecute run on the UI
	 * thread. A missing file, missing version info or missing expected MD5 counts as a mismatch.
	 */
	private void verifyFirmwareAndProceed(final boolean showDownloadOnFail) {
		AsyncTask<Object, Object, Boolean> md5Checker = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected void onPreExecute() {
				setStatusText(getString(R.string.downlaoding_upgrade));
				postControlsEnabled(false);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				boolean matches = false;
				if (AppUtils.fileExists(filePath) && getCheckBtVersion() != null) {
					if (getCheckBtVersion().getMd5() != null) {
						String md5 = AppUtils.fileMd5Hex(filePath);
						DebugLog.debug("xjp","getMD5FromFile md5 = " + md5);
						DebugLog.debug("xjp","getMd5 = " + getCheckBtVersion().getMd5());
						// The hex digest may equal the expected value as given or lowercased, so
						// an expected "ABCD…" also matches "abcd…".
						if (md5.equals(getCheckBtVersion().getMd5()) || md5.equals(getCheckBtVersion().getMd5().toLowerCase())) {
							matches = true;
						}
					}
				}
				return matches;
			}

			@Override
			protected void onPostExecute(Boolean md5Ok) {
				// On a match, onReset starts the DFU step. On a mismatch it downloads again or
				// shows the error, depending on showDownloadOnFail.
				if (md5Ok) {
					E1020UpdateActivity.this.onReset();
				} else if (showDownloadOnFail) {
					requestStoragePermissionAndDownload();
				} else {
					postProgress(0);
					postControlsEnabled(true);
					setStatusText(getString(R.string.downlaod_upgrade_failed));
					makeText(getString(R.string.bluetooth_update_package_download_error), Toast.LENGTH_SHORT);
				}
			}
		};
		md5Checker.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Holds the activity weakly, so pending messages don't keep it alive, and drops messages once
	 * it is gone or destroyed.
	 */
	public static class UpgradeHandler extends Handler {
		private final WeakReference<E1020UpdateActivity> activityRef;

		public UpgradeHandler(E1020UpdateActivity e1020UpdateActivity) {
			this.activityRef = new WeakReference<>(e1020UpdateActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			E1020UpdateActivity e1020UpdateActivity = activityRef.get();
			if (e1020UpdateActivity == null || e1020UpdateActivity.isDestroyed) {
				return;
			}
			e1020UpdateActivity.handleUiMessage(msg);
		}
	}
}
