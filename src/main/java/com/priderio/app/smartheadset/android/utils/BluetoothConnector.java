/*
 * Puts two Bluetooth back ends behind one object: a HeadsetBluetoothManager when a BLE SDK is
 * detected, otherwise a ClassicBluetoothUtils, and each public method forwards to whichever one
 * the constructor created. The choice comes from isSupported, which detects the SDK type on first
 * use and caches it, so the same branch is taken for the life of the object. A Handler bound to
 * the constructing thread's Looper defers two actions, a connection check and an auto-connect
 * update, and drops earlier pending copies of each. Several operations exist only on the BLE side
 * and do nothing or return false or null with the classic back end.
 */
package com.priderio.app.smartheadset.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.PacketBuilder;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.BleService.BLESDK;

import java.util.ArrayList;

public class BluetoothConnector {
    private static final int CMD_ID_OTA = 82;
    /**
     * Cached result of detectSdkType; stays null until isSupported first runs.
     */
    private BleService.BLESDK sdkType = null;
    private HeadsetBluetoothManager bleManager;
    private ClassicBluetoothUtils classicManager;

    // what 0: check the connection, what 1: apply the connect flag carried in obj
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                {
                    checkConnection();
                }
                break;
                case 1:
                {
                    // A null obj is ignored; postStateChange always boxes a Boolean here, so the
                    // cast holds for the messages it sends.
                    if (msg.obj != null) {
                        boolean isConnected = (Boolean) msg.obj;
                        setAutoConnect(isConnected);
                    }
                }
                break;
            }
        }
    };

    /**
     * isSupported runs detectSdkType here and fixes the back end, so the application singleton
     * must already exist because detection reads its PackageManager. Only one manager is created
     * and the other field stays null, which is why every method null-checks before forwarding.
     */
    public BluetoothConnector(Context context, Handler handler) {
        if (isSupported()) {
            if (bleManager == null)
                bleManager = new HeadsetBluetoothManager(context, handler);
        } else {
            if (classicManager == null)
                classicManager = new ClassicBluetoothUtils(context, handler);
        }
    }

    private void checkConnection() {
        DebugLog.debug("jdoe","isOurBluetoothConnected");
        if (isSupported()) {
            if (bleManager != null)
                bleManager.checkConnectedProfiles();
        } else {
            if (classicManager != null)
                classicManager.checkOurBluetoothConnected();
        }

    }

    /**
     * Returns ANDROID when the platform reports the BLE feature. Otherwise it searches the system
     * shared library names for vendor BLE stacks and checks the first name before the second, so a
     * device listing both gets the first one's SDK type. A device listing neither gets
     * NOT_SUPPORTED, which selects the classic back end.
     */
    private BleService.BLESDK detectSdkType() {
        BleService.BLESDK sdk = BLESDK.ANDROID;
        boolean supportBle = SmartHeadsetAppliaction.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (supportBle) {
            sdk = BLESDK.ANDROID;
        } else {
            ArrayList<String> nameList = new ArrayList<String>();
            String[] libraries = SmartHeadsetAppliaction.getInstance().getPackageManager()
                    .getSystemSharedLibraryNames();
            for (String lib : libraries) {
                nameList.add(lib);
            }
            if (nameList.contains("com.samsung.android.sdk.bt")) {
                sdk = BLESDK.SAMSUNG;
            } else if (nameList.contains("com.broadcom.bt")) {
                sdk = BLESDK.BROADCOM;
            } else {
                sdk = BLESDK.NOT_SUPPORTED;
            }
        }
        return sdk;
    }

    /**
     * Only the BLE back end has a delayed scan scheduler, so this does nothing with the classic
     * back end.
     */
    public void setConnectionTimeout(long timeout) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.scheduleScanDelayed(timeout);
        }
    }

    /**
     * Null devices are dropped; otherwise the device goes to addScannedDevice on BLE or addDevice
     * on classic.
     */
    public void connectDevice(BluetoothDevice device) {
        if (device != null) {
            if (isSupported()) {
                if (bleManager != null)
                    bleManager.addScannedDevice(device);
            } else {
                if (classicManager != null) {
                    classicManager.addDevice(device);
                }
            }

        }
    }

    /**
     * Passes the context to registerBleReceiver on BLE only; clearContext with the same context
     * calls the matching unregister.
     */
    public void setContext(android.content.Context context) {
        if (context != null) {
            if (isSupported()) {
                if (bleManager != null)
                    bleManager.registerBleReceiver(context);
            }
        }
    }

    /**
     * Starts a Gaia link to the given address on whichever back end is active.
     */
    public void connectByAddress(String address) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.connectGaia(address);
        } else {
            if (classicManager != null)
                classicManager.connectGaiaLink(address);
        }
    }

    /**
     * Removes any pending what-1 message first so only the latest state is delivered, then posts
     * it at once; setAutoConnect runs later on the handler's thread.
     */
    public void postStateChange(boolean isConnected) {
        messageHandler.removeMessages(1);
        Message msgRotary = new Message();
        msgRotary.what = 1;
        msgRotary.obj = isConnected;
        messageHandler.sendMessage(msgRotary);
    }


    public boolean isBluetoothEnabled() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isBluetoothEnabled();
        } else {
            if (classicManager != null)
                return  classicManager.isBluetoothEnabled();
        }
        return false;
    }

    /**
     * Logs the frame as hex and writes it as a BLE characteristic; with the classic back end
     * nothing is written and false is returned.
     */
    public boolean sendCommand(byte[] command) {
        DebugLog.debug("rroe", "sendCommand " + AppUtils.bytesToHexString(command));
        boolean result = false;
        if (isSupported()) {
            if (bleManager != null)
                result= bleManager.writeBleCharacteristic(command);
        }

        return result;
    }

    /**
     * Forwards to connectBluetoothDevice on BLE or connectDevice on classic; a null device is
     * ignored.
     */
    public void disconnectDevice(BluetoothDevice device) {
        if (device != null) {
            if (isSupported()) {
                if (bleManager != null)
                    bleManager.connectBluetoothDevice(device);
            } else {
                if (classicManager != null)
                    classicManager.connectDevice(device);
            }

        }
    }

    public void clearContext(android.content.Context context) {
        if (context != null) {
            if (isSupported()) {
                if (bleManager != null)
                    bleManager.unregisterBleReceiver(context);
            }
        }
    }

    /**
     * Called directly or from the what-1 message posted by postStateChange; it forwards to
     * ensureConnected or connectIfEnabled.
     */
    public void setAutoConnect(boolean isConnected) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.ensureConnected(isConnected);
        } else {
            if (classicManager != null)
                classicManager.connectIfEnabled(isConnected);
        }
    }


    /**
     * Returns the active manager's isDiscovering result, or false when no manager exists.
     */
    public boolean isServiceReady(){
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isDiscovering();
        } else {
            if (classicManager != null)
                return classicManager.isDiscovering();
        }
        return false;
    }

    /**
     * Delegates to connectFirstScannedDevice on BLE or connectFirstDevice on classic.
     */
    public void disconnect() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.connectFirstScannedDevice();
        } else {
            if (classicManager != null)
                classicManager.connectFirstDevice();
        }
    }

    /**
     * Passes the device, which may be null, to the active manager's setConnectedDevice.
     */
    public void forgetDevice(BluetoothDevice device) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.setConnectedDevice(device);
        } else {
            if (classicManager != null)
                classicManager.setConnectedDevice(device);
        }
    }

    /**
     * Forwards the flag to setScanEnabled; with the classic back end it only logs.
     */
    public void scanLeDevice(boolean enable) {
        DebugLog.debug("MyBluetoothUtils scanLeDevice");
        if (isSupported()) {
            if (bleManager != null)
                bleManager.setScanEnabled(enable);
        }
    }

    public void stopScan() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.cancelDiscoveryAsync();
        } else {
            if (classicManager != null)
                classicManager.cancelDiscovery();
        }
    }


    /**
     * Forwards to updateScanState on BLE only; reconnectForDfu also goes through here.
     */
    public void setReconnect(boolean enabled){
        if (isSupported()) {
            if (bleManager != null)
                bleManager.updateScanState(enabled);
        }
    }

    /**
     * Delegates to removeConnectedFromScanned on BLE or removeConnectedDevice on classic.
     */
    public void release() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.removeConnectedFromScanned();
        } else {
            if (classicManager != null)
                classicManager.removeConnectedDevice();
        }
    }

    /**
     * Forwards to setScanPaused on BLE or setConnecting on classic.
     */
    public void setNotifyEnabled(boolean enabled) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.setScanPaused(enabled);
        } else {
            if (classicManager != null)
                classicManager.setConnecting(enabled);
        }
    }

    /**
     * Returns the active manager's isIdle result, or false when no manager exists.
     */
    public boolean isConnecting()
    {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isIdle();
        } else {
            if (classicManager != null)
                return classicManager.isIdle();
        }
        return false;
    }

    public void setWriteEnabled(boolean enabled) {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.setGaiaConnected(enabled);
        } else {
            if (classicManager != null)
                classicManager.setGaiaConnected(enabled);
        }
    }

    public void startScan() {
        DebugLog.debug("MyBluetoothUtils scanLeDevice");
        if (isSupported()) {
            if (bleManager != null)
                bleManager.scheduleScanRetries();
        }
    }

    /**
     * Logs the flag, then applies it through setReconnect, so it has an effect only on BLE.
     */
    public void reconnectForDfu(boolean enabled) {
        DebugLog.debug("rroe", "connectingSPKDFU reconnect = " + enabled);
        setReconnect(enabled);
    }

    /**
     * Returns the platform default adapter whatever the back end is; it is null on hardware
     * without Bluetooth.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Asks the headset to restart into its updater (headset command 82, no payload).
     */
    public void sendDfuCommand() {
        // Builds the frame with a null payload of length 0 and sends it through sendCommand, so it
        // only goes out over BLE.
        sendCommand(PacketBuilder.buildFrame(CMD_ID_OTA, null, 0));
    }

    public BluetoothDevice getConnectedDevice() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.getBleDevice();
        } return null;
    }

    /**
     * Returns the BLE manager's getDeviceName result; null on classic.
     */
    public String getConnectedAddress() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.getDeviceName();
        } return null;
    }

    /**
     * Calls disconnectAll on the BLE manager; does nothing on classic.
     */
    public void startService() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.disconnectAll();
        }
    }

    /**
     * Calls discoverBleServices on the BLE manager; does nothing on classic.
     */
    public void stopService() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.discoverBleServices();
        }
    }

    /**
     * Replaces any pending check with one 800 ms ahead, so repeated calls within 800 ms of each
     * other lead to a single checkConnection.
     */
    public void scheduleConnectionCheck() {
        messageHandler.removeMessages(0);
        messageHandler.sendEmptyMessageDelayed(0, 800);
    }

    /**
     * Returns an empty string, not null, when no manager exists.
     */
    public String getDeviceName() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.getConnectedDeviceLabel();
        } else {
            if (classicManager != null)
                return classicManager.getDeviceLabel();
        }
        return "";

    }

    public BluetoothDevice getDevice() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.getConnectedDevice();
        } else {
            if (classicManager != null)
                return classicManager.getConnectedDevice();
        }
        return null;
    }

    /**
     * Reports the BLE manager's isHeadsetDevice result; always false on classic.
     */
    public boolean isPowerOn() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isHeadsetDevice();
        }
        return false;

    }

    public boolean isHeadsetConnected() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isOneMoreBle();
        }
        return false;

    }

    /**
     * Reports the BLE manager's isScanMode result; always false on classic.
     */
    public boolean isSupportedDevice() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isScanMode();
        }
        return false;
    }

    /**
     * Unlike the other methods it skips isSupported and tears down whichever manager exists.
     */
    public void destroy() {
        if (bleManager != null)
            bleManager.destroyGaia();
        if (classicManager != null)
            classicManager.disconnectGaia();
    }

    /**
     * Calls destroyBluetooth on BLE or disconnectGaia on classic.
     */
    public void stopConnection() {
        if (isSupported()) {
            if (bleManager != null)
                bleManager.destroyBluetooth();
        } else {
            if (classicManager != null)
                classicManager.disconnectGaia();
        }
    }

    public boolean isBonded() {
        if (isSupported()) {
            if (bleManager != null)
                return bleManager.isScanning();
        } return false;
    }

    /**
     * True only on BLE when the manager's connected device passes AppUtils.isBleDevice; with the
     * classic back end the result stays false.
     */
    public boolean hasValidDevice() {
        boolean validDevice = false;
        if (isSupported()) {
            if (bleManager != null && AppUtils.isBleDevice(bleManager.getConnectedDevice())) {
               validDevice = true;
            }
        } else {
            if (classicManager != null) {
            }
        }
        return validDevice;

    }

    // detects the BLE SDK once; classic Bluetooth is used when none is available
    public boolean isSupported() {
        if (sdkType == null) {
            sdkType = detectSdkType();
        }
        return sdkType != BLESDK.NOT_SUPPORTED;
    }
}
