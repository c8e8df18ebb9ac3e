/*
 * Manages one headset's Bluetooth links over three channels: classic profile connections (headset,
 * A2DP, health), a BLE scan-and-GATT session through the IBle interface, and a Gaia link polled
 * for status. ensureConnected and connectBluetoothDevice open profile proxies, and the listeners
 * then record connectedDevice, derive its type flags and send a connected broadcast or start
 * classic discovery. setScanEnabled drives BleScanner through startScanTask and stopScanTask;
 * found devices go to handleFoundDevice, which requests a GATT connection, and bleReceiver (active
 * only after registerBleReceiver) turns GATT events into service discovery, notification setup and
 * data messages. Results reach the rest of the app as numbered messages on eventHandler and as
 * broadcasts. destroyBluetooth tears all of this down.
 */
package com.priderio.app.smartheadset.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.csr.gaia.android.library.Gaia;
import com.csr.gaia.android.library.GaiaCommand;
import com.csr.gaia.android.library.GaiaLink;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.core.gatt.BaseGattManager;
import com.priderio.app.smartheadset.android.voice.SpeechManager;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.xtremeprog.sdk.ble.BleGattCharacteristic;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;
import app.ble.BleScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance tracks two devices: connectedDevice, the classic device found through profiles or
 * chosen by the caller, and bleDevice, the GATT peer adopted during BLE scanning.
 */
public class HeadsetBluetoothManager {
	private Context context;
	/**
	 * Supplied by the constructor's caller. It receives numbered messages (19, 21, 50, 54, 55, 57,
	 * 61) and runs the posted scan and discovery runnables. Most methods use it without a null
	 * check.
	 */
	private Handler eventHandler;
	private Toast toast;
	private BleScanner bleManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Fetched lazily by getBleInterface and may stay null; every use goes through that getter.
	 */
	private IBle bleInterface;

	/**
	 * Set by the profile-lookup callbacks, connectBluetoothDevice and setConnectedDevice. Each of
	 * them also recomputes isHeadsetDevice, isOneMoreBle and isScanMode from it.
	 */
	private BluetoothDevice connectedDevice;// 当前连接的蓝牙设备对象
	private BluetoothHealth healthProfile;
	private BluetoothHeadset headsetProfile;
	private BluetoothA2dp a2dpProfile;

	/**
	 * Written only by updateScanState. It decides whether handleFoundDevice connects an
	 * SPKDFU-named device straight away or passes it to eventHandler as message 55.
	 */
	private boolean keepScanning;
	private BluetoothDevice bleDevice;// 当前连接的BLE 设备对象
	/**
	 * Both characteristics are looked up again on each use, so these fields only keep the last
	 * lookup.
	 */
	private BleGattCharacteristic readCharacteristic = null;
	private BleGattCharacteristic writeCharacteristic = null;
	private String deviceName;// 当前BLE 设备名称

	/**
	 * Filled by addScannedDevice and cleared by updateScanState. ArrayList.add keeps duplicates,
	 * and connectFirstScannedDevice always takes index 0.
	 */
	private ArrayList<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * While true, connectBluetoothDevice returns without doing anything.
	 */
	private boolean scanPaused = false;

	private GaiaLink gaiaLink;
	private GaiaCommand gaiaCommand;
	/**
	 * connectGaia sets this as soon as connect returns without an IOException, and the CONNECTED
	 * message sets it again. DISCONNECTED, ERROR, a 514 acknowledgement and destroyGaia clear it.
	 * batteryPollTask stops rescheduling once it is false.
	 */
	private boolean gaiaConnected = false;
	/**
	 * A handler of its own, so removing reconnectTask from it cannot cancel the battery poll or
	 * any scan work.
	 */
	private Handler reconnectHandler = new Handler();
	/**
	 * reconnectTask does not reconnect while this is still the empty string.
	 */
	private String lastGaiaAddress = "";
	private int batteryLevel;
	/**
	 * Set only when a successful 514 acknowledgement makes this class drop the link itself. The
	 * DISCONNECTED that follows then schedules reconnectTask after 6.5 s. CONNECTED clears it.
	 */
	private boolean autoReconnect = false;

	/**
	 * All three are computed by AppUtils from connectedDevice. isScanMode decides whether scan
	 * results go to handleFoundDevice or are rebroadcast. isOneMoreBle decides whether the
	 * expected BLE names carry an address suffix.
	 */
	private boolean isHeadsetDevice = false;
	private boolean isOneMoreBle = false;
	private boolean isScanMode = false;

	@SuppressLint("InlinedApi")
	public HeadsetBluetoothManager(Context mContext, Handler eventHandler) {
		DebugLog.debug("ender", "MyLeBluetoothUtils");
		context = mContext;
		this.eventHandler = eventHandler;
		// scanCallback is declared further down but is already assigned here, because Java runs
		// all field initializers before the constructor body.
		bleManager = new BleScanner(context, scanCallback);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bluetoothAdapter = ((BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE))
						.getAdapter();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * Starts classic discovery. It runs through eventHandler via scheduleDiscovery, not inline.
	 */
	private Runnable startDiscoveryTask = new Runnable() {
		@Override
		public void run() {
			DebugLog.debug("DiscoveryBluetoothDevice");
			if (bluetoothAdapter != null) {
				bluetoothAdapter.startDiscovery();// 開始搜索藍牙設備
			}
		}
	};

	/**
	 * Cancels only when discovery is actually running, so posting it at other times does nothing.
	 */
	private Runnable cancelDiscoveryTask = new Runnable() {
		@Override
		public void run() {
			DebugLog.debug("xjp", "Bluetooth cancelDiscovery");
			if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
		}
	};

	private Handler scanHandler = new Handler();

	// 每10秒查询一次耳机状态
	private Runnable batteryPollTask = new Runnable() {
		@Override
		public void run() {
			pollBatteryAndStatus();
			scanHandler.removeCallbacks(this);
			if (gaiaConnected) {
				scanHandler.postDelayed(this, 10000);
			}
		}
	};

	/**
	 * The first poll comes 1 s after connecting. Removing any pending copy first keeps a repeated
	 * CONNECTED from starting a second loop.
	 */
	private void onGaiaConnected() {
		gaiaConnected = true;
		autoReconnect = false;
		scanHandler.removeCallbacks(batteryPollTask);//去重
		scanHandler.postDelayed(batteryPollTask, 1000);
	}

	/**
	 * Sends a fixed batch of commands under vendor id 10. One exception abandons the rest of the
	 * batch until the next poll. Replies come back through gaiaMessageHandler as UNHANDLED, and
	 * handleGaiaAck acts only on 514 and 770.
	 */
	private void pollBatteryAndStatus() {
		if(gaiaConnected) {
			try {
				if (gaiaLink != null) {
					gaiaLink.sendCommand(10, 658);
					gaiaLink.sendCommand(10, 768);
					gaiaLink.sendCommand(10, 769);
					gaiaLink.sendCommand(10, 770);
					gaiaLink.sendCommand(10, 1809, new int[]{2, 0x99});
					gaiaLink.sendCommand(10, 1809, new int[]{2, 0x93});
					gaiaLink.sendCommand(10, 1809, new int[]{2, 0xB9});
					gaiaLink.sendCommand(10, 647);
					gaiaLink.sendCommand(10, 642);
					// This command goes through the byte-array overload; the earlier payloads use
					// int arrays.
					byte[ ] ptr = { 0, 47, 0, 0};
					gaiaLink.sendCommand(10, 1810, ptr);
					gaiaLink.sendCommand(10, 416);
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * Translates GaiaLink events from msg.what into the library's Message enum. Enum values not
	 * listed here leave the state unchanged.
	 */
	Handler gaiaMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			GaiaLink.Message message = GaiaLink.Message.valueOf(msg.what);
			switch (message) {
				case CONNECTED:
					onGaiaConnected();
					break;
				case DISCONNECTED:
					// Closes the link even though it reports a disconnect. The finally block makes
					// sure the flag is cleared and any reconnect is scheduled even if disconnect
					// throws.
					try {
						if (gaiaLink != null) {
							gaiaLink.disconnect();
						}
					} catch (Exception e) {
						DebugLog.debug("xjp", "Disconnect failed: " + e.getMessage());
					} finally {
						gaiaConnected = false;
						if (autoReconnect) {
							// Removing first means repeated DISCONNECTED events leave one pending
							// reconnect, 6.5 s after the latest one.
							reconnectHandler.removeCallbacks(reconnectTask);
							reconnectHandler.postDelayed(reconnectTask, 6500);
						}
					}
					break;
				case ERROR:
					gaiaConnected = false;
					break;
				case UNHANDLED:
					handleGaiaAck(msg);
					break;
			}

		}
	};

	/**
	 * Reconnects only when a link exists, an address is known and no connection is marked. An
	 * IOException is logged and not retried here.
	 */
	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			if (gaiaLink != null && !"".equalsIgnoreCase(lastGaiaAddress) && !gaiaConnected) {
				try {
					gaiaLink.connect(lastGaiaAddress);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("xjp", "Error when reconnecting device: " + e.getMessage());
				}
			}
		}
	};

	/**
	 * 查找已连接的设备，没有则开始搜索
	 */
	@SuppressLint("InlinedApi")
	private void connectConnectedProfiles() {
		if (bluetoothAdapter != null) {

			int profile = -1;

			int a2dpState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.A2DP);
			int headsetState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.HEADSET);
			int healthState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.HEALTH);

			if (headsetState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.HEADSET;
			} else if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.A2DP;
			} else if (healthState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.HEALTH;
			}

			if (profile != -1 && context != null) {
				// getProfileProxy answers asynchronously. The device lookup happens in
				// onServiceConnected, not in this call.
				bluetoothAdapter.getProfileProxy(context,
						new BluetoothProfile.ServiceListener() {
							@Override
							public void onServiceDisconnected(int profile) {
								scheduleDiscovery();
							}

							@Override
							public void onServiceConnected(int profile,
														   BluetoothProfile proxy) {
								// Releases an older proxy for the same profile before the field is
								// overwritten.
								closeReplacedProxy(profile, proxy);
								if (profile == BluetoothProfile.HEADSET) {
									headsetProfile = (BluetoothHeadset) proxy;
								} else if (profile == BluetoothProfile.A2DP) {
									a2dpProfile = (BluetoothA2dp) proxy;
								} else if (profile == BluetoothProfile.HEALTH) {
									healthProfile = (BluetoothHealth) proxy;
								}

								List<BluetoothDevice> devices = proxy
										.getConnectedDevices();
								if (devices != null && devices.size() > 0) {
									// Devices with a null or empty name are skipped. The first
									// named device wins and returns at once. If every device is
									// skipped, the loop ends and discovery starts.
									for (BluetoothDevice device : devices) {
										if (device.getName() == null
												|| device.getName().isEmpty()) {
											continue;
										}
										DebugLog.debug(
												"xjp",
												"Bluetooth pairedDevices Name = "
														+ device.getName()
														+ "  Address = "
														+ device.getAddress());
										connectedDevice = device;
										isHeadsetDevice = AppUtils.isE1020Bluetooth(connectedDevice);
										isOneMoreBle = AppUtils.isBleDevice(connectedDevice);
										isScanMode = AppUtils.is802Device(connectedDevice);
										Intent intent = new Intent("com.priderio.app.smartheadset.android.bluetooth.connected");
										intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,BluetoothAdapter.STATE_CONNECTED);
										intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
										// Sent through the application context with this package's
										// custom action, carrying the standard connection-state
										// and device extras.
										context.getApplicationContext().sendBroadcast(intent);
										return;
									}
									// 没有带名称的设备，开始搜索
									scheduleDiscovery();
								} else {
									scheduleDiscovery();
								}
							}
						}, profile);
			} else {
				scheduleDiscovery();
			}
		} else {
			scheduleDiscovery();
		}
	}

	/**
	 * Posts instead of calling directly, so discovery starts on eventHandler's looper thread even
	 * when called from a profile callback.
	 */
	private void scheduleDiscovery() {
		eventHandler.post(startDiscoveryTask);
	}

	/**
	 * Example: if headsetProfile holds proxy A and the callback delivers B, A is closed before B
	 * is stored. If both are the same object, or the profile is not one of the three, nothing is
	 * closed.
	 */
	private void closeReplacedProxy(int profile, BluetoothProfile proxy) {
		BluetoothProfile old = profile == BluetoothProfile.HEADSET ? headsetProfile
				: profile == BluetoothProfile.A2DP ? a2dpProfile
				: profile == BluetoothProfile.HEALTH ? healthProfile : null;
		if (old != null && old != proxy && bluetoothAdapter != null) {
			try {
				bluetoothAdapter.closeProfileProxy(profile, old);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * Acts only while a scan is marked as running. It re-arms message 50 for 3 s later, and
	 * removing it first keeps at most one pending.
	 */
	private void scheduleRetryScan() {
		if (scanning) {// 没有发现我们设备，继续重试
			eventHandler.removeMessages(50);
			eventHandler.sendEmptyMessageDelayed(
					50, 3000);
		}
	}

	/**
	 * 延迟后重新扫描BLE 设备
	 */
	public void scheduleScanDelayed(long delay) {
		if (scanning) {// 继续重试
			eventHandler.removeMessages(50);
			eventHandler.sendEmptyMessageDelayed(
					50, delay);
		}
	}

	/**
	 * 添加扫描到的设备到list
	 */
	public void addScannedDevice(BluetoothDevice device) {
		if (device != null) {
			scannedDevices.add(device);
		}
	}

	/**
	 * 注册广播接收器
	 */
	public void  registerBleReceiver(Context context) {
		if (context != null && bleReceiver != null) {
			DebugLog.debug("xjp", "BleReceiver registerReceiver");
			AppUtils.registerAppReceiver(context, bleReceiver, BleService.getIntentFilter());
		}
	}

	/**
	 * 连接PWM Gaia
	 */
	public void connectGaia(String address) {
		DebugLog.debug("ender", "connectGaiaLink-------");
		disconnectAll();
		if (gaiaLink == null) {
			initGaiaLink();
		}
		this.lastGaiaAddress = address;
		if (address != null && !gaiaConnected) {
			try {
				DebugLog.debug("ender", "GaiaLink connect");
				gaiaLink.connect(address);
				gaiaConnected = true;
			} catch (IOException e) {
				e.printStackTrace();
				gaiaConnected = false;
			}
		}
	}

	/**
	 * No adapter: speaks an error. Adapter off: if called from discovery, re-arms message 21 for 2
	 * s later, keeping one pending. Adapter on: looks up connected profiles.
	 */
	public void ensureConnected(boolean isFromDiscover) {
		if (bluetoothAdapter == null) {
			SpeechManager.getInstance(context).speak("Device does not support Bluetooth",null);
		} else if (!bluetoothAdapter.isEnabled()) {
			DebugLog.debug("xjp", "Bluetooth is not enabled ");
			if (isFromDiscover  && eventHandler != null) {
				eventHandler.removeMessages(21);
				eventHandler.sendEmptyMessageDelayed(21, 2000);
			}
		} else {
			connectConnectedProfiles();
		}
	}

	public boolean isBluetoothEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	/**
	 * Attaching the receive handler is what routes link events to gaiaMessageHandler. Any
	 * exception is printed and swallowed.
	 */
	private void initGaiaLink() {
		DebugLog.debug("ender", "initGaiaLink");
		try {
			if (gaiaLink == null) {
				gaiaLink = new GaiaLink();
			}
			gaiaLink.setReceiveHandler(gaiaMessageHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the characteristic in DeviceConstants.serviceUuid on every call and returns the
	 * library's write-request result. A null bleDevice, a missing service or any other exception
	 * yields false.
	 */
	public boolean writeBleCharacteristic(byte[] value) {
		try {
			writeCharacteristic = getBleInterface()
					.getService(bleDevice.getAddress(),
							DeviceConstants.serviceUuid).getCharacteristic(
							DeviceConstants.readCharUuid);
			if (writeCharacteristic != null) {
				writeCharacteristic.setValue(value);
				DebugLog.debug("xjp", "sendCommand writeCharacteristic");
				return getBleInterface().requestWriteCharacteristic(
						bleDevice.getAddress(), writeCharacteristic, "");
			}
		} catch (Exception e) {
		}
		DebugLog.debug("xjp", "sendCommand false");
		return false;
	}

	/**
	 * Does nothing while scanning is paused. It cancels discovery, records the device and its
	 * flags, and then asks for HEADSET and A2DP proxies. connectProfileListener connects each
	 * proxy to connectedDevice.
	 */
	public void connectBluetoothDevice(BluetoothDevice device) {
		if (device != null && bluetoothAdapter != null && !scanPaused) {
			bluetoothAdapter.cancelDiscovery();
			connectedDevice = device;
			isHeadsetDevice = AppUtils.isE1020Bluetooth(connectedDevice);
			isOneMoreBle = AppUtils.isBleDevice(connectedDevice);
			isScanMode = AppUtils.is802Device(connectedDevice);
			DebugLog.debug("xjp", "Bluetooth connectBluetoothDevice "
					+ device.getAddress());
			// 连接HEADSET 和 A2DP 蓝牙设备
			bluetoothAdapter.getProfileProxy(context, connectProfileListener,
					BluetoothProfile.HEADSET);
			bluetoothAdapter.getProfileProxy(context, connectProfileListener,
					BluetoothProfile.A2DP);
		}
	}

	/**
	 * 注销广播接收器
	 */
	public void unregisterBleReceiver(Context context) {
		if (context != null && bleReceiver != null) {
			DebugLog.debug("xjp", "BleReceiver unregisterReceiver");
			context.unregisterReceiver(bleReceiver);
		}
	}

	/**
	 * 开启或停止扫描BLE 设备
	 */
	public void setScanEnabled(boolean enable) {
		DebugLog.debug("xjp", "---scanLeDevice enable = " + enable);
		eventHandler.removeMessages(50);
		eventHandler.removeCallbacks(startScanTask);
		eventHandler.removeCallbacks(stopScanTask);
		SmartHeadsetAppliaction.getInstance().getConnectionId();

		if (bleManager != null) {
			if (enable) {
				// Each enable schedules a stop after 40 s and a start after 1.5 s, giving a scan
				// window of about 38.5 s. Start and stop runnables from earlier calls are cancelled.
				eventHandler.postDelayed(stopScanTask, 40000);
				eventHandler.postDelayed(startScanTask, 1500);
			} else {
				eventHandler.post(stopScanTask);
			}
		}
	}

	/**
	 * Marks scanning before the scanner's own onScanStarted arrives, so retry scheduling sees it
	 * at once. It also asks for service discovery on any current bleDevice.
	 */
	private Runnable startScanTask = new Runnable() {
		@Override
		public void run() {
			scanning = true;
			discoverBleServices();
			bleManager.startScan2();
		}
	};

	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			// The flag is cleared only when the scanner reports it was scanning.
			if (bleManager.isScanning()) {
				bleManager.stopScan2();
				scanning = false;
			}
		}
	};

	public boolean isDiscovering() {
		return bluetoothAdapter != null && bluetoothAdapter.isDiscovering();
	}

	public void cancelDiscoveryAsync() {
		eventHandler.post(cancelDiscoveryTask);
	}

	public void setConnectedDevice(BluetoothDevice device) {
		connectedDevice = device;
		isHeadsetDevice = AppUtils.isE1020Bluetooth(connectedDevice);
		isOneMoreBle = AppUtils.isBleDevice(connectedDevice);
		isScanMode = AppUtils.is802Device(connectedDevice);
	}

	/**
	 * Example: with a bleDevice, enable false and PWM running, deviceName becomes "SPKDFU" and
	 * message 55 carrying bleDevice is sent 2 s later, keeping one pending. Every other case
	 * restarts scanning. A failure there dismisses the loading indicator.
	 */
	public void updateScanState(boolean enable) {
		DebugLog.debug("xjp", "scanLeDeviceUpdate");
		keepScanning = enable;
		scannedDevices.clear();

		if (bleDevice != null && !enable && SmartHeadsetAppliaction.getInstance().isPwmRunning()) {
			DebugLog.debug("xjp", "bleDevice!=null");
			deviceName = "SPKDFU";
			Message msg = new Message();
			msg.what = 55;
			msg.obj = bleDevice;
			eventHandler.removeMessages(55);
			eventHandler.sendMessageDelayed(msg,2000);
		} else {
			try {
				setScanEnabled(true);
			} catch (Exception e) {
				AppUtils.dismissLoading();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connects to the earliest entry; an empty list does nothing.
	 */
	public void connectFirstScannedDevice() {
		DebugLog.debug("xjp", "connectBluetoothDevice 1More Devices size = "+ scannedDevices.size());
		if (scannedDevices.size() > 0) {
			connectBluetoothDevice(scannedDevices.get(0));
		}
	}

	public void setScanPaused(boolean paused) {
		scanPaused = paused;
	}

	/**
	 * ArrayList.remove(Object) drops only the first entry equal to connectedDevice.
	 */
	public void removeConnectedFromScanned() {
		if (scannedDevices.size() > 0
				&& connectedDevice != null) {
			scannedDevices.remove(connectedDevice);
		}
	}

	public void setGaiaConnected(boolean isGaiaLinkConnected) {
		this.gaiaConnected = isGaiaLinkConnected;
	}

	/**
	 * Looks the characteristic up again on each call and passes it to
	 * setCharacteristicNotification. Without a bleDevice or interface, nothing happens. A missing
	 * service is caught and printed.
	 */
	public void setReadingEnabled(boolean isEnabled) {
		DebugLog.debug("xjp", "toggleReading enabled = " + isEnabled);
		if (bleDevice != null) {
			if (getBleInterface() != null) {
				try {
					readCharacteristic = getBleInterface().getService(
							bleDevice.getAddress(), DeviceConstants.serviceUuid)
							.getCharacteristic(DeviceConstants.writeCharUuid);
					if (readCharacteristic != null) {
						setCharacteristicNotification(readCharacteristic,
								isEnabled);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}

	/**
	 * Requests notification through the library, then writes a two-byte value to the
	 * characteristic: the standard ENABLE_NOTIFICATION_VALUE to enable, or two zero bytes to
	 * disable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void setCharacteristicNotification(
			BleGattCharacteristic characteristic, boolean enabled) {
		if (getBleInterface() != null) {
			if (bleDevice != null) {
				getBleInterface().requestCharacteristicNotification(
						bleDevice.getAddress(), characteristic);
			}
			byte[] value;
			if (enabled) {
				value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			} else {
				value = new byte[2];
			}
			characteristic.setValue(value);
			getBleInterface().requestWriteCharacteristic(bleDevice.getAddress(),
					characteristic, "");
		}
	}

	/**
	 * True only when nothing has been collected since the last clear and no classic discovery is
	 * running.
	 */
	public boolean isIdle() {
		return scannedDevices.size() == 0 && !isDiscovering();
	}

	/**
	 * Example: address "AA:BB:CC:DD:EE:FF" splits into six parts, and the last three give
	 * "DDEEFF", so the result is the fixed prefix plus "DDEEFF", all upper case. When isOneMoreBle
	 * is false, the result is the prefix with a trailing space.
	 */
	private String getBleDisplayName() {
		String add = "";
		if (isOneMoreBle) {
			String bleAdd = connectedDevice.getAddress();
			String[] mAddress = bleAdd.split(":");
			if (mAddress.length > 3) {
				add = mAddress[mAddress.length - 3]
						+ mAddress[mAddress.length - 2]
						+ mAddress[mAddress.length - 1];
			}
		}
		return ("1MORE BLE " + add).toUpperCase();
	}

	/**
	 * Uses the same three-part suffix as getBleDisplayName but a lowercase, hyphenated prefix, and
	 * keeps the address letters as returned.
	 */
	private String getBleAliasName() {
		String add = "";
		if (isOneMoreBle) {
			String bleAdd = connectedDevice.getAddress();
			String[] mAddress = bleAdd.split(":");
			if (mAddress.length > 3) {
				add = mAddress[mAddress.length - 3]
						+ mAddress[mAddress.length - 2]
						+ mAddress[mAddress.length - 1];
			}
		}
		add = "1more-" + add;
		return add;
	}

	/**
	 * Acts only when no scan is running. At 2 s it broadcasts "scanLeDevice" locally, unpauses and
	 * starts scanning, and on failure queues message 50 after 1 s. At 22 s it scans again in
	 * device mode 0 and pauses otherwise. These anonymous runnables are not cancelled by
	 * setScanEnabled.
	 */
	public void scheduleScanRetries() {
		if (!scanning) {
			eventHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					 Intent intent=new Intent();
					 intent.setAction("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
					 intent.putExtra("received_data","scanLeDevice");
					 SmartHeadsetAppliaction.getInstance().sendLocalBroadcast(intent);

					try {
						scanPaused = false;
						setScanEnabled(true);
					} catch (Exception e) {
						if (eventHandler != null) {
							eventHandler.removeMessages(50);
							eventHandler.sendEmptyMessageDelayed(50, 1000);
						}
						AppUtils.dismissLoading();
						e.printStackTrace();
					}
				}
			}, 2000);

			//开启第二次搜索
			eventHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (SmartHeadsetAppliaction.getInstance().getDeviceMode() == 0) {
						Log.e("panduan", "第二次搜索");
						setScanEnabled(true);
						setScanPaused(false);
					}else{
						setScanPaused(true);
					}
				}
			}, 22000);
		}
	}

	/**
	 * A name matches if it equals either generated name; null never matches.
	 */
	private boolean isOurBle(String name) {
		boolean isOur = name != null
				&& (name.equals(getBleAliasName()) || (name
						.equals(getBleDisplayName())));
		if (isOur) {
			DebugLog.debug("ender", "isOurBle " + name);
		} else {
			DebugLog.debug("ender", "is not our ble " + name + "   ----"
					+ getBleAliasName());
		}
		return isOur;
	}

	/**
	 * Acts only on successful acknowledgements; failures and non-acknowledgements are ignored.
	 */
	private void handleGaiaAck(Message msg) {
		gaiaCommand = (GaiaCommand) msg.obj;
		Gaia.Status status = gaiaCommand.getStatus();
		int commandId = gaiaCommand.getCommand();
		if (gaiaCommand.isAcknowledgement()
				&& status == Gaia.Status.SUCCESS) {
			switch (commandId) {
				// Setting autoReconnect before the disconnect makes the DISCONNECTED event that
				// follows schedule reconnectTask.
				case 514:
					try {
						if(gaiaConnected) {
							autoReconnect = true;
							gaiaLink.disconnect();
						}
					} catch (IOException ignore) {
					}
					gaiaConnected = false;
					break;

				// 获取电池电量
				case 770:
					// The first byte is a status. Only zero is read, and the next two bytes then
					// form a big-endian value. Example: bytes 0x0E and 0x10 give 3600, then (3600
					// - 3000) * 100 / 1200 = 50, sent as "50%" in message 57. No clamping is
					// applied, so only 3000 to 4200 maps onto 0 to 100.
					if (gaiaCommand.getByte(0) == 0) {
						batteryLevel = (gaiaCommand.getByte(1) & 0xFF) << 8 | gaiaCommand.getByte(2) & 0xFF;
					} else {
						batteryLevel = 0;
					}
					int percent = (batteryLevel - 3000) * 100 / 1200;
					SmartHeadsetAppliaction.getInstance().setBatteryLevel(percent);
					Message batteryMsg = new Message();
					batteryMsg.what = 57;
					batteryMsg.obj = percent+"%";
					eventHandler.removeMessages(57);
					eventHandler.sendMessage(batteryMsg);
					Log.d("xjp", "_____________________mBattery = " + batteryLevel);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Cached after the first non-null lookup from the application; a null result is asked for
	 * again on the next call.
	 */
	public IBle getBleInterface() {
		if (bleInterface == null) {
			bleInterface = SmartHeadsetAppliaction.getInstance().getBle();
		}
		return bleInterface;
	}

	/**
	 * Disconnects only bleDevice's address when one is known, and otherwise asks the application
	 * to disconnect everything. In both cases the session type is reset to 0, but only when the
	 * interface exists.
	 */
	public void disconnectAll() {
		try {
			if (getBleInterface() != null) {
				DebugLog.debug("xjp", "closeBluetoothGatt disconnectBluetoothGatt");
				if (bleDevice != null) {
					getBleInterface().disconnect(bleDevice.getAddress());
				} else {
					SmartHeadsetAppliaction.getInstance().disconnectAll();
				}
				SmartHeadsetAppliaction.getInstance().getAppState().setSessionType(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新发现BLE 服务
	 */
	public void discoverBleServices() {
		if (getBleInterface() != null && bleDevice != null) {
			DebugLog.debug("xjp", "BluetoothGattDiscoverServices bleDevice  = "+ bleDevice.getAddress());
			getBleInterface().discoverServices(bleDevice.getAddress());
		}
	}

	//Receiver to return BLE events
	private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			DebugLog.debug("xjp", "BleReceiver action = " + action);
			if ("com.xtremeprog.sdk.ble.not_supported".equals(action)) {

			} else if ("com.xtremeprog.sdk.ble.device_found".equals(action)) {
				if (isScanMode) {
					BluetoothDevice device = (BluetoothDevice) intent
							.getExtras().getParcelable("DEVICE");
				}
			} else if ("com.xtremeprog.sdk.ble.no_bt_adapter".equals(action)) {

			} else {
				Bundle extras = intent.getExtras();
				if (bleDevice == null
						|| bleDevice.getAddress().equals(
						extras.getString("ADDRESS"))) {
					// Connected: cancels the retry scan, asks for services, marks PWM running,
					// announces BLE_CONNECTED locally and stops scanning. Setting up notifications
					// waits for service_discovered.
					if ("com.xtremeprog.sdk.ble.gatt_connected".equals(action)) {
						DebugLog.debug("xjp", "BLE CONNECTED ");
						eventHandler.removeMessages(50);
						discoverBleServices();// 发现BLE 蓝牙服务
						SmartHeadsetAppliaction.getInstance().setPwmRunning(true);
						Intent intent2 = new Intent();
						intent2.setAction("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
						intent2.putExtra("received_data", "BLE_CONNECTED");
						SmartHeadsetAppliaction.getInstance().sendLocalBroadcast(intent2);
						setScanEnabled(false);
					} else if ("com.xtremeprog.sdk.ble.gatt_disconnected".equals(action)) {

						DebugLog.debug("xjp", "BLE DISCONNECTED MSG_WHAT_BLUETOOTH_STAERT_SCAN_BLE");
						SmartHeadsetAppliaction.getInstance().setPwmRunning(false);
						// the update screens wait for the headset's link to drop (it restarts into its updater)
						context.sendBroadcast(new Intent(BaseGattManager.ACTION_CONNECTION_STATE)
								.putExtra(BaseGattManager.EXTRA_ADDRESS, extras.getString("ADDRESS")).putExtra(BaseGattManager.EXTRA_CONNECTED, false));
						// Only in the special mode does a drop re-arm the retry scan, 6 s later.
						if (SmartHeadsetAppliaction.getInstance().isInSpecialMode()) {
							eventHandler.removeMessages(50);
							eventHandler.sendEmptyMessageDelayed(50, 6000);
						}

					} else if ("com.xtremeprog.sdk.ble.service_discovered"
							.equals(action)) {
						// Clears the cached characteristic, then looks it up again in the newly
						// discovered services to enable notifications.
						readCharacteristic = null;
						setReadingEnabled(true);
					} else if ("com.xtremeprog.sdk.ble.characteristic_read"
							.equals(action)
							|| "com.xtremeprog.sdk.ble.characteristic_changed"
							.equals(action)) {
						// Handling read
						byte[] value = extras
								.getByteArray("VALUE");

						// Empty or missing payloads are ignored. Every other payload goes to
						// eventHandler as a hex string in message 19.
						if (value != null && value.length > 0) {
							String read = AppUtils.bytesToHexSpaced(value);
							// 81 84 0x answers the hearing-protection query, 81 83 0x a switch: x is the mode.
							if (value.length > 2 && value[0] == (byte) 0x81 && (value[1] == (byte) 0x84 || value[1] == (byte) 0x83)) {
								SmartHeadsetAppliaction.getInstance().getN2Device().setMode(value[2]);
							}
							DebugLog.debug("xjp", "received data = " + read);
							 if (eventHandler != null) {
								Message msg = new Message();
								msg.what = 19;
								msg.obj = read;
								eventHandler.sendMessage(msg);
							}

							 // Receiving data also sets PWM running and announces BLE_CONNECTED
							 // once, if the gatt_connected branch has not already done so.
							 if(!SmartHeadsetAppliaction.getInstance().isPwmRunning()){
								 SmartHeadsetAppliaction.getInstance().setPwmRunning(true);
									Intent intent2 = new Intent();
									intent2.setAction("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
									intent2.putExtra("received_data","BLE_CONNECTED");
									SmartHeadsetAppliaction.getInstance().sendLocalBroadcast(intent2);
							 }
						}
					} else if ("com.xtremeprog.sdk.ble.characteristic_notification"
							.equals(action)) {
						DebugLog.debug("xjp", "Notification state changed!");
						boolean isEnabled = extras
								.getBoolean("VALUE");
						// Once notifications are enabled, message 54 is sent 500 ms later, keeping
						// one pending, unless bleDevice is named SPKDFU.
						if (isEnabled) {
							if (eventHandler != null && bleDevice != null
									&& !bleDevice.getName().equals("SPKDFU")) {
								eventHandler.removeMessages(54);
								eventHandler.sendEmptyMessageDelayed(
										54, 500);
							}
							DebugLog.debug("xjp", "-----------Stop Notify");
						} else {
							DebugLog.debug("xjp", "-----------Start Notify");
						}
					} else if ("com.xtremeprog.sdk.ble.characteristic_indication"
							.equals(action)) {
						DebugLog.debug("xjp", "Indication state changed!");
					} else if ("com.xtremeprog.sdk.ble.characteristic_write"
							.equals(action)) {
						DebugLog.debug("xjp", "Write success!");
					}
				}
			}
		}
	};

	// check if we're connected to our headset or not
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void checkConnectedProfiles() {
		DebugLog.debug("xjp", "isOurBluetoothConnected");
		if (bluetoothAdapter != null) {

			int profile = -1;

			int a2dpState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.A2DP);
			int headsetState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.HEADSET);
			int healthState = bluetoothAdapter
					.getProfileConnectionState(BluetoothProfile.HEALTH);

			if (headsetState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.HEADSET;
			} else if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.A2DP;
			} else if (healthState == BluetoothProfile.STATE_CONNECTED) {
				profile = BluetoothProfile.HEALTH;
			}

			if (profile != -1 && context != null) {
				DebugLog.debug("xjp", "isOurBluetoothConnected flag = "
						+ profile);
				bluetoothAdapter.getProfileProxy(context,
						new BluetoothProfile.ServiceListener() {
							@Override
							public void onServiceDisconnected(int profile) {
								DebugLog
										.debug("xjp",
												"isOurBluetoothConnected getProfileProxy onServiceDisconnected");
							}

							@Override
							public void onServiceConnected(int profile,
														   BluetoothProfile proxy) {
								closeReplacedProxy(profile, proxy);
								if (profile == BluetoothProfile.HEADSET) {
									headsetProfile = (BluetoothHeadset) proxy;
								} else if (profile == BluetoothProfile.A2DP) {
									a2dpProfile = (BluetoothA2dp) proxy;
								} else if (profile == BluetoothProfile.HEALTH) {
									healthProfile = (BluetoothHealth) proxy;
								}

								List<BluetoothDevice> devices = proxy
										.getConnectedDevices();
								if (devices != null && devices.size() > 0) {
									for (BluetoothDevice device : devices) {
										if (device.getName() == null
												|| device.getName().isEmpty()) {
											continue;
										}
										connectedDevice = device;
										isHeadsetDevice = AppUtils.isE1020Bluetooth(connectedDevice);
										isOneMoreBle = AppUtils.isBleDevice(connectedDevice);
										isScanMode = AppUtils.is802Device(connectedDevice);
										DebugLog
												.debug("xjp",
														"isOurBluetoothConnected getProfileProxy onServiceConnected");
										Intent intent = new Intent("com.priderio.app.smartheadset.android.bluetooth.connected");
										intent.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,	BluetoothAdapter.STATE_CONNECTED);
										intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
										context.getApplicationContext().sendBroadcast(intent);
										// Stops at the first named device; later devices in the
										// list are ignored.
										break;
									}
								}
							}
						}, profile);
			}
		}
	}

	/**
	 * Each close is tried on its own, so a failure on one profile does not stop the others.
	 */
	public void closeProfiles() {
		if (headsetProfile != null) {
			try {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
						headsetProfile);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		if (healthProfile != null) {
			try {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEALTH,
						healthProfile);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		if (a2dpProfile != null) {
			try {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
						a2dpProfile);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	}

	/**
	 * For HEADSET and A2DP, calls the proxy's connect(BluetoothDevice) by reflection on
	 * connectedDevice when it is not already connected. An A2DP failure shows a toast, dismisses
	 * loading and sends message 61. A HEADSET failure is only printed by the outer catch.
	 */
	private BluetoothProfile.ServiceListener connectProfileListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			DebugLog.debug("xjp", "Bluetooth onServiceConnected");
			closeReplacedProxy(profile, proxy);
			try {
				if (profile == BluetoothProfile.HEALTH) {
					healthProfile = (BluetoothHealth) proxy;  //健康设备
				}
				if (profile == BluetoothProfile.HEADSET) {
					headsetProfile = (BluetoothHeadset) proxy;
					if (headsetProfile != null) {
						if (headsetProfile.getConnectionState(connectedDevice) != BluetoothProfile.STATE_CONNECTED) {
							headsetProfile.getClass()
									.getMethod("connect",
											BluetoothDevice.class)
									.invoke(headsetProfile, connectedDevice);
						}
					}
				} else if (profile == BluetoothProfile.A2DP) {
					a2dpProfile = (BluetoothA2dp) proxy;
					try {
						if (a2dpProfile != null) {
							if (a2dpProfile.getConnectionState(connectedDevice) != BluetoothProfile.STATE_CONNECTED) {
								a2dpProfile.getClass()
										.getMethod("connect", BluetoothDevice.class)
										.invoke(a2dpProfile, connectedDevice);
							}
						}
					} catch (Exception ignore) {
						ignore.printStackTrace();
						if (context != null) {
							showToast(context, context.getString(R.string.bt_connect_exception), Toast.LENGTH_LONG);
						}
						AppUtils.dismissLoading();
						if (eventHandler != null) {
							eventHandler.removeMessages(61);
							eventHandler.sendEmptyMessage(61);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Mirror of connectProfileListener: it stores the proxy and calls disconnect(BluetoothDevice)
	 * by reflection when connectedDevice is currently connected. Failures are only printed.
	 */
	private BluetoothProfile.ServiceListener disconnectProfileListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			DebugLog.debug("xjp", "Bluetooth onServiceConnected");
			try {
				if (profile == BluetoothProfile.HEALTH) {
					healthProfile = (BluetoothHealth) proxy;
				}
				if (profile == BluetoothProfile.HEADSET) {
					headsetProfile = (BluetoothHeadset) proxy;
					if (headsetProfile != null) {
						if (headsetProfile.getConnectionState(connectedDevice) == BluetoothProfile.STATE_CONNECTED) {
							headsetProfile.getClass()
									.getMethod("disconnect",
											BluetoothDevice.class)
									.invoke(headsetProfile, connectedDevice);
						}
					}
				} else if (profile == BluetoothProfile.A2DP) {
					a2dpProfile = (BluetoothA2dp) proxy;
					if (a2dpProfile != null) {
						if (a2dpProfile.getConnectionState(connectedDevice) == BluetoothProfile.STATE_CONNECTED) {
							a2dpProfile.getClass()
									.getMethod("disconnect",
											BluetoothDevice.class)
									.invoke(a2dpProfile, connectedDevice);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set by startScanTask and onScanStarted, cleared by stopScanTask and onScanStopped. Retry
	 * scheduling and scheduleScanRetries depend on it.
	 */
	private boolean scanning = false;

	/**
	 * In scan mode, every result goes to handleFoundDevice. Otherwise only records whose hex text
	 * contains "ffb002" are rebroadcast as device_found with device, RSSI and raw record.
	 */
	private BleScanner.ScanListener scanCallback = new BleScanner.ScanListener() {
		@Override
		public void onDeviceFound(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
			if (isScanMode) {
					handleFoundDevice(bluetoothDevice);
			} else {
				String  scanRecord =AppUtils.bytesToHex(bytes);
				if(scanRecord.contains("ffb002")){//标记位
				    Intent intent = new Intent("com.xtremeprog.sdk.ble.device_found");
				    intent.putExtra("DEVICE", bluetoothDevice);
				    intent.putExtra("RSSI", i);
				    intent.putExtra("SCAN_RECORD", bytes);
					context.getApplicationContext().sendBroadcast(intent);
				}
			}
		}

		@Override
		public void onBatchResults(List<ScanResult> scanResults) {

			for (ScanResult result : scanResults) {
				if (isScanMode) {
					handleFoundDevice(result.getDevice());
				} else {
					String  scanRecord = AppUtils.bytesToHex(result.getScanRecord().getBytes());
					if(scanRecord.contains("ffb002")){//标记位
						Intent intent = new Intent("com.xtremeprog.sdk.ble.device_found");
						intent.putExtra("DEVICE", result.getDevice());
						intent.putExtra("RSSI", result.getRssi());
						intent.putExtra("SCAN_RECORD", result.getScanRecord().getBytes());
						context.getApplicationContext().sendBroadcast(intent);
					}
				}
			}
		}

		@Override
		public void onScanStarted() {
			scanning = true;
		}

		@Override
		public void onScanStopped() {
			scanning = false;
		}
	};

	/**
	 * Checked in order. A pending application state stops the scan. A matching name adopts the
	 * device and requests a connection, stopping the scan once the request is accepted. The same
	 * address seen again while no scan runs just stops scanning. An SPKDFU name on bleDevice's
	 * address either connects, when keepScanning is set, or sends message 55 after 3 s. Anything
	 * else re-arms the retry.
	 */
	private void handleFoundDevice(BluetoothDevice device) {
		if (isScanMode && device != null) {
			String name = device.getName();

			DebugLog.debug("xjp", "---find device name =" + name);
			DebugLog.debug("xjp", "find device address=" + device.getAddress());

			if(SmartHeadsetAppliaction.getInstance().isPending()){
				setScanEnabled(false);
			}
			else if (isOurBle(name)) {
				if (!scanning && bleDevice != null && device.getAddress().equals(bleDevice.getAddress())) {
					setScanEnabled(false);
				} else {
					bleDevice = device;
					SmartHeadsetAppliaction.getInstance().getN2Device().setBleDevice(device);
					deviceName = bleDevice.getName();
					if (getBleInterface() != null) {
						boolean connected = getBleInterface().requestConnect(device.getAddress());
						DebugLog.debug("xjp", "---requestConnect res =" + connected);
						if (connected) {
							setScanEnabled(false);
						}
					}
				}
			}
			else if (bleDevice != null && bleDevice.getAddress().equals(device.getAddress()) && "SPKDFU".equals(name)){
				DebugLog.debug("ender","SPKDFU Found-----------------");
				if(keepScanning){
					bleDevice = device;
					deviceName = bleDevice.getName();
					if(getBleInterface() != null && getBleInterface().requestConnect(device.getAddress())){
						setScanEnabled(false);
					}
				}else{
					Message msg = new Message();
					msg.what = 55;
					msg.obj = device;
					eventHandler.removeMessages(55);
					eventHandler.sendMessageDelayed(msg,3000);
					setScanEnabled(false);
				}
			} else {
				scheduleRetryScan();
			}
		}

	}

	/**
	 * Releases the profile proxies first, then the GATT link, then scanning, and finally the Gaia
	 * link.
	 */
	public void destroyBluetooth() {
		DebugLog.debug("ender", "BtDestroy-----------");
		closeProfiles();
		disconnectAll();
		setScanEnabled(false);
		destroyGaia();
	}

	/**
	 * Stops the poll before disconnecting, so no commands go to a closing link. Nulling the link
	 * makes the next connectGaia build a new one and attach the handler again.
	 */
	public void destroyGaia() {
		DebugLog.debug("ender", "GaiaLink destroy");
		scanHandler.removeCallbacks(batteryPollTask);
		if (gaiaLink != null) {
			try {
				gaiaLink.disconnect();
				gaiaConnected = false;
			} catch (Exception e) {
				e.printStackTrace();
				gaiaConnected = false;
			}
		}
		gaiaLink = null;
	}

	/**
	 * Example: name "X" with address "AA:BB:CC:DD:EE:FF" gives "X(EEFF)". Without a device, or
	 * with fewer than three address parts, the label is empty.
	 */
	public String getConnectedDeviceLabel() {
		String label = "";
		if (connectedDevice != null) {
			String add = "";
			String[] mAddress = connectedDevice.getAddress().split(":");// 蓝牙地址分割
			if (mAddress.length > 2) {
				add = mAddress[mAddress.length - 2]// "(xxxx)"
						+ mAddress[mAddress.length - 1];
				label = connectedDevice.getName() + "(" + add + ")";
			}
		}
		return label;
	}

	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	public BluetoothDevice getBleDevice() {
		return bleDevice;
	}

	public boolean isScanning() {
		return scanning;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isHeadsetDevice() {
		return isHeadsetDevice;
	}

	public boolean isOneMoreBle() {
		return isOneMoreBle;
	}

	public boolean isScanMode() {
		return isScanMode;
	}

	/**
	 * Cancels the previous toast so messages replace each other instead of queuing.
	 */
	private void showToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

}
