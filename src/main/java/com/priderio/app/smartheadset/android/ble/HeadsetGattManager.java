/*
 * Manages GATT links to the earbuds of a headset on top of BaseGattManager, with one
 * GattConnection per device address. Service and characteristic UUIDs are chosen from
 * productModel. When services are found, the callback stores each link's primary, vendor and
 * heart-rate characteristics, and initGatt queues the reads and subscriptions that follow.
 * Outgoing commands go two ways: sendData and sendCommandToDevice write packets of at most 20
 * bytes through writeAndNotify, while writeToDevice queues vendor writes on a WriteQueueThread,
 * which must already be started. Incoming notifications go to the listener, the command receiver
 * or the data store according to their characteristic, and classic profile proxies are held until
 * a link drops.
 */
package com.priderio.app.smartheadset.android.ble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.PacketBuilder;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.ble.core.gatt.BaseGattManager;
import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.bluetooth.DeviceEventListener;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeadsetGattManager extends BaseGattManager<DeviceEventListener> {

    /**
     * Same UUID string as HEART_RATE_SERVICE, the standard 0x180D Heart Rate service.
     */
    public static final UUID HRS_SERVICE_UUID = UUID
            .fromString("0000180D-0000-1000-8000-00805f9b34fb");

    /**
     * The service, notify and write UUIDs that the three getters return for productModel 1.
     */
    public static final UUID NORDIC_UART_SERVICE= UUID
            .fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORDIC_UART_NOTIFY = UUID
            .fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORDIC_UART_WRITE = UUID
            .fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * DEFAULT_* is returned for productModel 2 and for any model the getters' switches do not
     * list.
     */
    public static final UUID DEFAULT_SERVICE = UUID
            .fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID DEFAULT_NOTIFY = UUID
            .fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");
    public static final UUID DEFAULT_WRITE = UUID
            .fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    /**
     * The MODEL3, MODEL4 and MODEL5 UUIDs use the same strings as DEFAULT_*, so models 2 to 6 all
     * resolve to one service, one notify and one write characteristic.
     */
    public static final UUID MODEL4_SERVICE = UUID
            .fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL4_NOTIFY = UUID
            .fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");;
    public static final UUID MODEL4_WRITE = UUID
            .fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    /**
     * For model 16, notifications come from MODEL16_SERVICE, but the write characteristic is
     * MODEL16_ALT_WRITE. isRequiredServiceSupported falls back to MODEL16_ALT_SERVICE to find it.
     */
    public static final UUID MODEL16_SERVICE = UUID
            .fromString("00006666-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL16_NOTIFY = UUID
            .fromString("00008888-0000-1000-8000-00805F9B34FB");

    public static final UUID MODEL16_ALT_SERVICE = UUID
            .fromString("00007777-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL16_ALT_WRITE = UUID
            .fromString("00008877-0000-1000-8000-00805F9B34FB");

    public static final UUID MODEL3_SERVICE = UUID
            .fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL3_NOTIFY = UUID
            .fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");;
    public static final UUID MODEL3_WRITE = UUID
            .fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    public static final UUID MODEL5_SERVICE = UUID
            .fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL5_NOTIFY = UUID
            .fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");;
    public static final UUID MODEL5_WRITE = UUID
            .fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");


    /**
     * Looked up on every link whatever the model. writeToDevice writes to this characteristic, and
     * its notifications are saved to dataStore under the link's address.
     */
    public static final UUID VENDOR_SERVICE = UUID
            .fromString("65786365-6C70-6F69-6E74-2E636F6D0000");
    public static final UUID VENDOR_CHARACTERISTIC = UUID
            .fromString("65786365-6C70-6F69-6E74-2E636F6D0001");

    /**
     * Standard heart rate UUIDs. Measurement (0x2A37) notifications are parsed into heart rate and
     * step values; body sensor location (0x2A38) is read once per link.
     */
    public static final UUID HEART_RATE_SERVICE = UUID
            .fromString("0000180D-0000-1000-8000-00805f9b34fb");
    static final UUID BODY_SENSOR_LOCATION_CHARACTERISTIC = UUID
            .fromString("00002A38-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_MEASUREMENT_CHARACTERISTIC = UUID
            .fromString("00002A37-0000-1000-8000-00805f9b34fb");

    /**
     * Filled lazily by getBluetoothAdapter and kept for later calls.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Classic profile proxies, stored by the profile listeners so that closeProfiles can close
     * them.
     */
    private BluetoothHeadset headsetProfile;
    private BluetoothA2dp a2dpProfile;

    private BluetoothHealth healthProfile;

    /**
     * Sent by startOta. sendPing writes the same two bytes, written as the signed literals -86 and
     * 64.
     */
    private static final byte[] OTA_START = new byte[]{(byte) 0xAA, (byte) 0x40};

    private static HeadsetGattManager instance = null;
    /**
     * Null until startWriteThread runs, and null again after stopWriteThread. writeToDevice queues
     * nothing while it is null.
     */
    public WriteQueueThread writeThread;
    /**
     * Fed every chunk that arrives on the model's notify characteristic, and reset whenever a link
     * drops.
     */
    BtCommandReceiver commandHandler;

    /**
     * The earbuds of a TWS headset, each on its own link: the left one is the headset found
     * advertising, deviceName is its name; the right one is found by the scan in OTA mode.
     */
    public String leftAddress;
    public String rightAddress;
    public String deviceName;
    /**
     * When true, enableNotification opens only the left earbud's link.
     */
    private boolean singleEarMode = false;
    /**
     * When true, a link that drops is reconnected at once by onDeviceDisconnected.
     */
    private boolean otaMode = false;

    public HeadsetGattManager(Context mContext) {
        super(mContext);
        // The command receiver comes from BtCommandReceiver.getInstance with this manager's
        // context and is kept for the manager's lifetime.
        commandHandler = BtCommandReceiver.getInstance(mContext);
    }

    /**
     *
     * @return service uuid
     */
    final UUID getServiceUUID() {
        // Picks the primary service by productModel, starting from DEFAULT_SERVICE. For example,
        // model 6 gives MODEL3_SERVICE, 16 gives MODEL16_SERVICE, and an unlisted model such as 7
        // keeps the default.
        DebugLog.debug("xjp", "getServiceUUID productModel = " + productModel);
        UUID mS = DEFAULT_SERVICE;
        switch (productModel){
            case 1:
                mS = NORDIC_UART_SERVICE;
                break;
            case 2:
                mS = DEFAULT_SERVICE;
                break;
            case 3:
                mS = MODEL3_SERVICE;
                break;
            case 4:
                mS = MODEL4_SERVICE;
                break;
            case 5:
                mS = MODEL5_SERVICE;
                break;
            case 6:
                mS = MODEL3_SERVICE;
                break;
            case 16:
                mS = MODEL16_SERVICE;
                break;
            default:

        }


        return mS;
    }

    /**
     *
     * @return write characteristic uuid
     */
    final UUID getWriteUUID(){
        // Picks the write characteristic by productModel. For model 16 it returns
        // MODEL16_ALT_WRITE, which the primary service may not hold; isRequiredServiceSupported
        // then looks it up in MODEL16_ALT_SERVICE.
        DebugLog.debug("xjp", "getWriteUUID productModel = " + productModel);

        UUID mW = DEFAULT_WRITE;
        switch (productModel){
            case 1:
                mW = NORDIC_UART_WRITE;
                break;
            case 2:
                mW = DEFAULT_WRITE;
                break;
            case 3:
                mW = MODEL3_WRITE;
                break;
            case 4:
                mW = MODEL4_WRITE;
                break;
            case 5:
                mW = MODEL5_WRITE;
                break;
            case 6:
                mW = MODEL3_WRITE;
                break;
            case 16:
                mW = MODEL16_ALT_WRITE;
                break;
            default:

        }

        return mW;
    }

    /**
     *
     * @return notify characteristic uuid
     */
    final UUID getNotifyUUID(){
        // Picks the notify characteristic by productModel; onCharacteristicRead and
        // onCharacteristicNotified compare incoming UUIDs against this value on each call.
        DebugLog.debug("xjp", "getNotifyUUID productModel = " + productModel);

        UUID mN = DEFAULT_NOTIFY;
        switch (productModel){
            case 1:
                mN = NORDIC_UART_NOTIFY;
                break;
            case 2:
                mN = DEFAULT_NOTIFY;
                break;
            case 3:
                mN = MODEL3_NOTIFY;
                break;
            case 4:
                mN = MODEL4_NOTIFY;
                break;
            case 5:
                mN = MODEL5_NOTIFY;
                break;
            case 6:
                mN = MODEL3_NOTIFY;
                break;
            case 16:
                mN = MODEL16_NOTIFY;
                break;
            default:

        }

        return mN;
    }

    /**
     * Always false, so sendCommandB, C, D and H return before building any packet.
     */
    private boolean isFeatureEnabled() {
        return false;
    }

    /**
     * The byte indexes the hrs_locations string array. A value at or past the array's end gives
     * the hrs_location_other string, so with five entries, values 5 and up map to "other".
     */
    private String getSensorLocationName(byte value) {
        String[] locations = getContext().getResources().getStringArray(R.array.hrs_locations);
        return (value >= locations.length ? getContext().getString(R.string.hrs_location_other) : locations[value]);
    }

    /**
     * Hands BaseGattManager the callback below, which finds services, builds the init request
     * queue and routes notifications.
     */
    @Override
    protected BaseGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Sends a one-byte command built from id to currentAddress through sendData. Any exception
     * from building or sending is printed and dropped.
     */
    public void sendCommandById(int id) {
        try {
            sendData(PacketBuilder.buildSingleByteCmd(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the headset found advertising its model (the app's DeviceInfo) as the left earbud, starts
     * the write queue and opens the links of the earbuds being updated (the right one only when both
     * are); each link turns on its vendor notifications once its services are found (initGatt).
     */
    public void enableNotification() {
        DeviceInfo headset = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        // With no device info, leftAddress and deviceName keep whatever values they held before.
        BluetoothDevice device = headset == null ? null : headset.getDevice();
        if (device != null) {
            leftAddress = device.getAddress();
            deviceName = device.getName();
        }
        // The queue is started before the links are opened, so vendor writes made once a link is
        // up have somewhere to go.
        startWriteThread();
        openLink(leftAddress);
        if (!singleEarMode) {
            openLink(rightAddress);
        }
    }

    /**
     * Connects an earbud that has no link; returns whether its link is up already.
     */
    private boolean openLink(String address) {
        // A false result only means a connect was requested; the link comes up later through the
        // callback.
        if (isConnected(address)) {
            return true;
        }
        connect(address);
        return false;
    }

    public void setSingleEarMode(boolean singleEarMode) {
        this.singleEarMode = singleEarMode;
    }

    /**
     * In OTA mode an earbud whose link drops (it restarts into its updater) is connected again.
     */
    public void setOtaMode(boolean otaMode) {
        this.otaMode = otaMode;
    }

    public boolean isOtaMode() {
        return otaMode;
    }

    /**
     * In OTA mode the scan finds the earbuds advertising (PwmService): the one that is not the left
     * earbud is the right one, and its link is opened.
     */
    public void onEarbudFound(String address) {
        // Skipping the left earbud and any address that already has a connection keeps repeated
        // scan results from opening a second link to the same earbud.
        if (!address.equals(leftAddress) && getConnection(address) == null) {
            rightAddress = address;
            connect(address);
        }
    }

    /**
     * Starts an earbud's update with AA 40. An earbud without a link is connected first, and the
     * caller's retry sends the start.
     */
    public void startOta(String address) {
        // If the earbud was not yet connected, only the connect is issued here, and the start
        // bytes are left for a later call.
        if (!openLink(address)) {
            return;
        }
        // Needed because writeToDevice only queues the bytes when the write thread exists.
        startWriteThread();
        writeToDevice(address, OTA_START);
    }

    public void disconnect(String address) {
        // Only requests the disconnect. The characteristics are cleared later, when the callback
        // reports the link down.
        GattConnection connection = getConnection(address);
        if (connection != null && connection.gatt != null) {
            connection.gatt.disconnect();
        }
    }

    /**
     * Closes the links of both earbuds and stops the write queue.
     */
    public void close() {
        // The queue is stopped before the links close, so the thread does not write to a GATT that
        // is being closed.
        stopWriteThread();
        closeBluetoothGatt();
    }

    public void sendPing(String address)
    {
        // Goes through writeToDevice, so the same link, vendor service and write thread conditions
        // apply.
        writeToDevice(address, new byte[] { -86, 64});
    }

    /**
     * Builds one PacketBuilder packet and sends it to currentAddress through sendData. An
     * exception is printed and the command is dropped.
     */
    public void sendCommandF() {
        try {
            sendData(PacketBuilder.buildCmd54());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandE() {
        try {
            sendData(PacketBuilder.buildCmd55());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one packet carrying the on/off value, built by PacketBuilder.buildBoolCmd.
     */
    public void sendCommandFlag(boolean on) {
        try {
            sendData(PacketBuilder.buildBoolCmd(on));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once while isFeatureEnabled is false, so no time-sync packet is built.
     */
    public void sendCommandB() {// do nothing at present
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            sendData(PacketBuilder.buildTimeSync());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandD() {// do nothing at present
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            sendData(PacketBuilder.buildHandshake());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandC() {// do nothing at present
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            sendData(PacketBuilder.buildCmd64());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandG() {
        try {
            sendData(PacketBuilder.buildCmd77());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gated by isFeatureEnabled like sendCommandB, C and D, so it currently sends nothing.
     */
    public void sendCommandH() {
        if (!isFeatureEnabled()) {
            return;
        }
        try {
            sendData(PacketBuilder.buildCmd78());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ungated like F, E, G, J and K: it always attempts the send.
     */
    public void sendCommandI() {
        try {
            sendData(PacketBuilder.buildCmd1());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandJ() {
        try {
            sendData(PacketBuilder.buildCmd91());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommandK() {
        try {
            sendData(PacketBuilder.buildCmd93());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bit 0 of the heart rate flags byte picks the value width. Flags 0x01 means a UINT16 at
     * offset 1, and flags 0x00 means a UINT8 at offset 1.
     */
    private boolean isHrValue16Bit(byte flags) {
        return (flags & 0x01) != 0;
    }

    public void writeToDevice(String address, byte [] data)
    {
        // Does nothing unless the address has a connection, that connection found the vendor
        // service, and the link is connected.
        if(getConnection(address) == null){
            return;
        }
        if(getConnection(address).vendorService == null){
            return;
        }
        if(!isConnected(address)){
            return;
        }


        // The vendor characteristic is looked up once and cached on the connection; if the service
        // lacks it, the write is dropped.
        if(getConnection(address).vendorCharacteristic == null)
        {
            getConnection(address).vendorCharacteristic = getConnection(address).vendorService.getCharacteristic(VENDOR_CHARACTERISTIC);

            if(getConnection(address).vendorCharacteristic == null){
                return;
            }
        }
        // The field is read once, so the lock taken and the lock released below belong to the same
        // thread object even if stopWriteThread clears the field meanwhile. With no thread, the
        // value is set but nothing is queued.
        WriteQueueThread thread = writeThread;
        if (thread != null) {
            // Holding the queue's lock keeps the run loop from setting and writing this
            // characteristic between setValue and enqueueWrite.
            thread.writeLock.lock();
        }
        try {
            // The queue keeps a copy of data, which is set on the characteristic just before it is
            // written.
            getConnection(address).vendorCharacteristic.setValue(data);
            getConnection(address).vendorCharacteristic.setWriteType( getConnection(address).vendorCharacteristic.getWriteType());

            if(thread != null){
                thread.enqueueWrite(address, getConnection(address).vendorCharacteristic);
            }
        } finally {
            if (thread != null) {
                thread.writeLock.unlock();
            }
        }
    }

    @Override
    public void sendData(byte[] data) {
        // currentAddress comes from the base class. Every sendCommand* method reaches the device
        // through this call and sendCommandToDevice.
        sendCommandToDevice(currentAddress,data);
    }

    public void startWriteThread(){
        // Creates the thread only when none exists, so repeated calls from enableNotification and
        // startOta share one queue.
        if(writeThread == null){
            writeThread = new WriteQueueThread();
            writeThread.running = true;
            writeThread.start();
        }
    }

    @Override
    public void onDisconnect(String address) {
        // After the base class handles the lost link, every stored profile proxy is closed as
        // well.
        super.onDisconnect(address);
        closeProfiles();
    }

    public void writeToDeviceAndNotify(String address, byte [] data)
    {
        // Same checks and lazy lookup as writeToDevice. The bytes then go straight to
        // writeAndNotify instead of through the write queue, so they are not ordered with queued
        // writes.
        if(getConnection(address) == null){
            return;
        }
        if(getConnection(address).vendorService == null){
            return;
        }
        if(!isConnected(address)){
            return;
        }


        if(getConnection(address).vendorCharacteristic == null)
        {
            getConnection(address).vendorCharacteristic = getConnection(address).vendorService.getCharacteristic(VENDOR_CHARACTERISTIC);

            if(getConnection(address).vendorCharacteristic == null){
                return;
            }
        }
        getConnection(address).vendorCharacteristic.setValue(data);
        getConnection(address).vendorCharacteristic.setWriteType( getConnection(address).vendorCharacteristic.getWriteType());

        writeAndNotify( address,getConnection(address).vendorCharacteristic);
    }

    public void stopWriteThread(){
        // stopThread ends the loop and drops pending writes, and the interrupt is sent as well.
        // Clearing the field lets a later startWriteThread create a fresh thread.
        if(writeThread != null){
            writeThread.stopThread();
            writeThread.interrupt();
            writeThread = null;
        }
    }

    public void sendCommandToDevice(String address,byte[] data) {

        // The address must already have a GattConnection; the primary service and connection
        // checks then drop the command when the link is not ready.
        if (getConnection(address).primaryService == null) {
            return;
        }

        if (!isConnected(address)) {
            return;
        }

        // Looked up from the primary service with getWriteUUID and cached. It is cleared in
        // onDeviceDisconnected, so it is looked up again after a reconnect.
        if(getConnection(address).writeCharacteristic == null)
        {
            getConnection(address).writeCharacteristic = getConnection(address).primaryService.getCharacteristic(getWriteUUID());
            if(getConnection(address).writeCharacteristic == null){
                return;
            }
        }

        int len = data.length;

        // Commands of up to 20 bytes, the payload size of the default ATT MTU, go out in one
        // write.
        if(len <= 20)
        {
            getConnection(address).writeCharacteristic.setValue(data);
            DebugLog.debug("xjp", "sendCmd cmd : " + HexUtils.toHexString(data));

            writeAndNotify( address,getConnection(address).writeCharacteristic);
        }
        else {

            // index counts packets sent. A 40-byte command sends two 20-byte packets, and the loop
            // ends when index*20 reaches 40.
            int index =0;
            int size = 0;
            DebugLog.debug("xjp", "sendCmd cmd : " + HexUtils.toHexString(data));
            // split the command into packets of at most 20 bytes
            do {
                // Packets are cut 20 bytes at a time from offset index*20, and the last one
                // carries the remainder, so a 45-byte command goes out as 20, 20 and 5 bytes.
                int remain = len - index*20;
                size = remain < 20 ? remain : 20;
                byte[] src = new byte[size];
                System.arraycopy(data, index*20, src, 0, size);
                getConnection(address).writeCharacteristic.setValue(src);
                writeAndNotify( address,getConnection(address).writeCharacteristic);
                index++;
            } while(index * 20 < len);
        }

    }

    /**
     * Per-link callbacks. Each one finds its GattConnection through the address of gatt's device,
     * so both earbuds can be handled at once.
     */
    private final BaseGattCallback gattCallback = new BaseGattCallback() {

        @Override
        protected Deque<GattRequest> initGatt(BluetoothGatt gatt) {
            // Requests run in list order: read the notify characteristic, then subscribe to it,
            // then read the body sensor location, then subscribe to heart rate measurements and to
            // the vendor characteristic (the TWS earbuds answer there).
            // Missing characteristics are skipped, so the deque may be empty.
            final LinkedList<GattRequest> requests = new LinkedList<>();
            // The per-link characteristics used below are filled in by isRequiredServiceSupported
            // and isOptionalServiceSupported; the ones left null are skipped.
            Log.d("xjp", "initGatt");

            // we must read all required characteristics for the corresponding profile
            if (getConnection(gatt.getDevice().getAddress()) != null) {

                // The notify characteristic is read first and subscribed to second, so its current
                // value reaches the listener through onCharacteristicRead before any notification
                // does.
                if (getConnection(gatt.getDevice().getAddress()).notifyCharacteristic != null) {
                    requests.add(GattRequest.newReadRequest(gatt.getDevice().getAddress(),
                            getConnection(gatt.getDevice().getAddress()).notifyCharacteristic));
                    DebugLog.debug("xjp", "initGatt add newReadRequest ");
                }


                if (getConnection(gatt.getDevice().getAddress()).notifyCharacteristic != null) {
                    requests.add(GattRequest.newEnableNotificationsRequest(gatt.getDevice().getAddress(),
                            getConnection(gatt.getDevice().getAddress()).notifyCharacteristic));
                    DebugLog.debug("xjp", "initGatt add newEnableNotificationsRequest ");
                }

                if (getConnection(gatt.getDevice().getAddress()).locationCharacteristic != null)
                    requests.add(GattRequest.newReadRequest(gatt.getDevice().getAddress(),
                            getConnection(gatt.getDevice().getAddress()).locationCharacteristic));
                if (getConnection(gatt.getDevice().getAddress()).measurementCharacteristic != null)
                    requests.add(GattRequest.newEnableNotificationsRequest(gatt.getDevice().getAddress(),
                            getConnection(gatt.getDevice().getAddress()).measurementCharacteristic));
                if (getConnection(gatt.getDevice().getAddress()).vendorCharacteristic != null)
                    requests.add(GattRequest.newEnableNotificationsRequest(gatt.getDevice().getAddress(),
                            getConnection(gatt.getDevice().getAddress()).vendorCharacteristic));
            }
            return requests;
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reads are routed by UUID. The notify characteristic's value goes to onDeviceData,
            // and the body sensor location becomes a name string for onDeviceName.
            DebugLog.debug("xjp", "onCharacteristicRead--------------------------------");
            if (characteristic != null) {
                DebugLog.debug("xjp","onCharacteristicRead " + characteristic.getUuid());
                if (getNotifyUUID().equals(characteristic.getUuid())) {
                    listener.onDeviceData(gatt.getDevice(), characteristic.getValue());
                } else if (BODY_SENSOR_LOCATION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    // Read sensor location
                    final String location = getSensorLocationName(characteristic.getValue()[0]);
                    listener.onDeviceName(gatt.getDevice(), location);
                }
            }
        }

        @Override
        protected void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
            super.onDescriptorWrite(gatt, descriptor);
            Log.d("xjp", "IBleManager onDescriptorWrite-----------------------");
        }

        // Called per address when a link drops.
        @Override
        protected void onDeviceDisconnected(String address) {
            DebugLog.debug("xjp", "onDeviceDisconnected ---------------");
            // reset profile variables, we don't need them anymore
            if (getConnection(address) != null) {
                // Clearing these makes sendCommandToDevice and initGatt find them again after a
                // reconnect. The vendor service and characteristic are left set.
                getConnection(address).notifyCharacteristic = null;
                getConnection(address).writeCharacteristic = null;

                getConnection(address).locationCharacteristic = null;
                getConnection(address).measurementCharacteristic = null;
            }
            onDisconnect(address);
            // Resets the receiver that appendData feeds.
            commandHandler.reset();
            // In OTA mode the same address is connected again straight away.
            if (otaMode) {
                connect(address);
            }
        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications are routed by characteristic: the model's notify channel, heart rate
            // measurement, or the vendor characteristic; any other UUID is only logged.
            Log.d("xjp", "onCharacteristicNotified");
            if (characteristic != null) {
                if (getNotifyUUID().equals(characteristic.getUuid())) {
                    if (characteristic.getValue() != null) {
                        DebugLog.debug("xjp","recvData : " + HexUtils.toHexString(characteristic.getValue()));
                        // Each notify packet also sets the application's debug mode to false
                        // before the data is handed on.
                        SmartHeadsetAppliaction.getInstance().setDebugMode(false);
                        listener.onDeviceData(gatt.getDevice(), characteristic.getValue());
                        // The listener gets each raw chunk first; the chunk is then appended to
                        // the command receiver.
                        commandHandler.appendData(characteristic.getValue());
                    } else {
                        Log.d("xjp", "Received data, dataLength=0");
                    }
                } else if (HEART_RATE_MEASUREMENT_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    // Example: value bytes 01 48 00 give a 16-bit reading of 72, and bytes 00 48
                    // give an 8-bit reading of 72.
                    int value =0;
                    // Check if Heart Rate has 16 or 8 bit value (bit 0)
                    final byte flags = characteristic.getValue()[0];
                    if (isHrValue16Bit(flags))
                    {
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                    }
                    else
                    {
                        value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                    }
                    // update UI
                    listener.onDeviceStatus(gatt.getDevice(), value);
                    Log.d("xjp", "onCharacteristicNotified hrValue = " + value);

                    // Step count is read from bytes 4 and 5 of the same measurement packet. It is
                    // only reported when the packet has at least six bytes, since the parser
                    // returns -1 otherwise.
                    int stepValue = getStepCount(characteristic.getValue());
                    Log.d("xjp", "onCharacteristicNotified stepValue = " + stepValue);
                    if(stepValue >= 0){
                        listener.onDeviceEvent(gatt.getDevice(),stepValue);
                    }
                }
                else if(VENDOR_CHARACTERISTIC.equals(characteristic.getUuid())){
                    Log.d("xjp", "saveReceivedData 1026");
                    // Vendor data is saved under the sending earbud's address, so each earbud's
                    // replies are kept apart; without a dataStore it is dropped.
                    byte [] data = characteristic.getValue();
                    if(dataStore != null)
                    dataStore.save(gatt.getDevice().getAddress(),data);
                }
                else {
                    Log.d("xjp", "saveReceivedData 00");
                }
            }
        }

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Fills the link's primary service, write characteristic, vendor characteristic and
            // heart rate measurement characteristic. It reports support only when a write
            // characteristic was found.
            Log.d("xjp", "isRequiredServiceSupported");
            boolean requiredDeviceSupported = false;
            if (getConnection(gatt.getDevice().getAddress()) != null) {
                getConnection(gatt.getDevice().getAddress()).primaryService = gatt.getService(getServiceUUID());
                if (getConnection(gatt.getDevice().getAddress()).primaryService != null) {
                    getConnection(gatt.getDevice().getAddress()).writeCharacteristic = getConnection(gatt.getDevice().getAddress()).primaryService.getCharacteristic(getWriteUUID());

                    // Only model 16 has a fallback: if the primary service lacks the write
                    // characteristic, MODEL16_ALT_SERVICE is tried.
                    if(getConnection(gatt.getDevice().getAddress()).writeCharacteristic == null)
                    if(productModel == 16){
                        BluetoothGattService service = gatt.getService(MODEL16_ALT_SERVICE);
                        if(service != null)
                        getConnection(gatt.getDevice().getAddress()).writeCharacteristic = service.getCharacteristic(MODEL16_ALT_WRITE);

                    }
                }

                getConnection(gatt.getDevice().getAddress()).vendorService = gatt.getService(VENDOR_SERVICE);
                if(getConnection(gatt.getDevice().getAddress()).vendorService != null)
                {
                    getConnection(gatt.getDevice().getAddress()).vendorCharacteristic = getConnection(gatt.getDevice().getAddress()).vendorService.getCharacteristic(VENDOR_CHARACTERISTIC);
                    if(getConnection(gatt.getDevice().getAddress()).vendorCharacteristic != null){
                        // setCharacteristicNotification only turns on local delivery in Android;
                        // the vendor subscription request that initGatt queues is added as well.
                        gatt.setCharacteristicNotification(getConnection(gatt.getDevice().getAddress()).vendorCharacteristic, true);
                    }
                }

                getConnection(gatt.getDevice().getAddress()).heartRateService = gatt.getService(HEART_RATE_SERVICE);
                if(getConnection(gatt.getDevice().getAddress()).heartRateService != null){
                    getConnection(gatt.getDevice().getAddress()).measurementCharacteristic = getConnection(gatt.getDevice().getAddress()).heartRateService.getCharacteristic(HEART_RATE_MEASUREMENT_CHARACTERISTIC);
                }

                if (getConnection(gatt.getDevice().getAddress()).writeCharacteristic != null) {
                    DebugLog.debug("xjp", "mMUSICCharacteristic = " + getConnection(gatt.getDevice().getAddress()).writeCharacteristic.getUuid());
                }
                // A link without a write characteristic is reported as lacking its required
                // service, whatever else it offers.
                requiredDeviceSupported = (getConnection(gatt.getDevice().getAddress()).writeCharacteristic != null);
            }
            return requiredDeviceSupported;
        }

        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            // Fills the notify characteristic, sets up the vendor characteristic again, and fills
            // the body sensor location characteristic. It reports support only when the model's
            // notify characteristic exists.
            Log.d("xjp", "isOptionalServiceSupported");
            boolean optionalDeviceSupported = false;
            if (getConnection(gatt.getDevice().getAddress()) != null) {
                getConnection(gatt.getDevice().getAddress()).primaryService = gatt.getService(getServiceUUID());
                if (getConnection(gatt.getDevice().getAddress()).primaryService != null) {
                    getConnection(gatt.getDevice().getAddress()).notifyCharacteristic = getConnection(gatt.getDevice().getAddress()).primaryService
                            .getCharacteristic(getNotifyUUID());
                }

                getConnection(gatt.getDevice().getAddress()).vendorService = gatt.getService(VENDOR_SERVICE);
                if(getConnection(gatt.getDevice().getAddress()).vendorService != null)
                {
                    getConnection(gatt.getDevice().getAddress()).vendorCharacteristic = getConnection(gatt.getDevice().getAddress()).vendorService.getCharacteristic(VENDOR_CHARACTERISTIC);
                    if(getConnection(gatt.getDevice().getAddress()).vendorCharacteristic != null){
                        gatt.setCharacteristicNotification(getConnection(gatt.getDevice().getAddress()).vendorCharacteristic, true);
                    }
                }

                getConnection(gatt.getDevice().getAddress()).heartRateService = gatt.getService(HEART_RATE_SERVICE);
                if(getConnection(gatt.getDevice().getAddress()).heartRateService != null){
                    getConnection(gatt.getDevice().getAddress()).locationCharacteristic = getConnection(gatt.getDevice().getAddress()).heartRateService.getCharacteristic(BODY_SENSOR_LOCATION_CHARACTERISTIC);
                }

                if (getConnection(gatt.getDevice().getAddress()).notifyCharacteristic != null) {
                    DebugLog.debug("xjp", "mMUSICLocationCharacteristic = " + getConnection(gatt.getDevice().getAddress()).notifyCharacteristic.getUuid());
                }
                optionalDeviceSupported = (getConnection(gatt.getDevice().getAddress()).notifyCharacteristic != null);
            }
            return optionalDeviceSupported;
        }

        // Little-endian 16-bit count from bytes 4 and 5. For example, data[4]=0x10 and
        // data[5]=0x02 give 2*256+16 = 528; fewer than six bytes give -1.
        private int getStepCount(byte[] data){
            if (data != null && data.length >= 6){
                int count = (data[5] & 0xFF)*16*16 + (data[4] & 0xFF);
                return count;
            }else {
                return  -1;
            }

        }
    };



    /***
     * Récupération de l'instance de la connexion Bluetooth
     * @return
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // The adapter is first taken from the system BluetoothManager and cached, and profile
        // proxies are requested once an adapter is obtained.
        if (bluetoothAdapter == null) {
            try {
                BluetoothManager bm = (BluetoothManager) SmartHeadsetAppliaction.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bm != null) {
                    bluetoothAdapter = bm.getAdapter();
                }
                // The field is assigned before connectProfileProxy runs, so that method's own
                // getBluetoothAdapter calls return the cached adapter instead of entering this
                // block again.
                if (bluetoothAdapter != null) {
                    connectProfileProxy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Falls back to the default adapter when the system service gave none or threw.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                connectProfileProxy();
            }
        }
        return bluetoothAdapter;

    }

    /**
     * connect profile of headset
     */
    public boolean connectProfileProxy() {
        try {
            // Does nothing when there is no adapter or Bluetooth is off.
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                int profile = -1;
                int health = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
                int sco = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                int hel = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEALTH);
                // Only one profile is requested, in this order of preference: HEADSET if
                // connected, else A2DP, else HEALTH. If none is connected, no proxy is requested.
                if (sco == BluetoothProfile.STATE_CONNECTED) {
                    profile = BluetoothProfile.HEADSET;
                }
                else {
                    if (health == BluetoothProfile.STATE_CONNECTED) {
                        profile = BluetoothProfile.A2DP;
                    } else {
                        if (hel == BluetoothProfile.STATE_CONNECTED) {
                            profile = BluetoothProfile.HEALTH;
                        }
                    }
                }

                if( profile != -1){
                    // The result is whether Android accepted the proxy request; the proxy itself
                    // arrives later in onServiceConnected.
                    return getBluetoothAdapter().getProfileProxy( SmartHeadsetAppliaction.getInstance(), new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceDisconnected(int profile) {
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (proxy != null) {
                                // The proxy is stored in the field of its profile, so closeProfiles
                                // can close it.
                                if (profile == BluetoothProfile.HEADSET) {
                                    headsetProfile = (BluetoothHeadset) proxy;
                                } else if (profile == BluetoothProfile.A2DP) {
                                    a2dpProfile = (BluetoothA2dp) proxy;
                                } else if (profile == BluetoothProfile.HEALTH) {
                                    healthProfile = (BluetoothHealth) proxy;
                                }
                                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                                if (devices != null && devices.size() > 0) {
                                    for (BluetoothDevice btd : devices) {
                                    }

                                }
                            }
                        }
                    }, profile);

                }
            }
        } catch (Exception e) {
            DebugLog.debug("xjp", "isHeadsetBluetoothConnected Exception");
            e.printStackTrace();
        }
        // Also returned when Bluetooth is off, no profile is connected, or an exception occurred.
        return false;
    }

    /**
     * Each stored proxy is closed on its own, so a failure on one still lets the others close.
     */
    public void closeProfiles() {
        if (headsetProfile != null) {
            try {
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (healthProfile != null) {
            try {
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEALTH, healthProfile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (a2dpProfile != null) {
            try {
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private int pendingState = -1;
    /**
     * When a proxy connects, the app's N2 device is disconnected from that profile if connected.
     * BluetoothHeadset and BluetoothA2dp do not expose disconnect in the public SDK, so the method
     * is found and invoked by reflection.
     */
    private final BluetoothProfile.ServiceListener disconnectListener = new BluetoothProfile.ServiceListener() {  //蓝牙信息服务监听

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            DebugLog.debug("xjp","Bluetooth onServiceConnected");
            try {
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProfile = (BluetoothHeadset) proxy;
                    if (headsetProfile != null) {
                        int state = headsetProfile.getConnectionState(SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            Class<BluetoothHeadset> cls = BluetoothHeadset.class; //获取BluetoothHeadset.class
                            Method m = cls.getMethod("disconnect", BluetoothDevice.class);//获取disconnect 方法
                            m.invoke(headsetProfile, SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                        }
                    }
                } else if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    if (a2dpProfile != null) {
                        int state = a2dpProfile.getConnectionState(SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                        if (state == BluetoothProfile.STATE_CONNECTED) {
                            Class<BluetoothA2dp> cls = BluetoothA2dp.class;
                            Method m = cls.getMethod("disconnect", BluetoothDevice.class);
                            m.invoke(a2dpProfile, SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * The mirror of disconnectListener: when a HEADSET or A2DP proxy connects and the N2 device is
     * not connected on it, connect is invoked by reflection. A HEALTH proxy is only stored.
     */
    private final BluetoothProfile.ServiceListener connectListener = new BluetoothProfile.ServiceListener() {     //蓝牙连接服务监听

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if (profile == BluetoothProfile.HEALTH) {
                    healthProfile = (BluetoothHealth) proxy;
                }
                // The device is fetched for every profile, so a missing N2 device throws here and
                // ends in the catch below.
                final BluetoothDevice dev = SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice();
                DebugLog.debug("xjp", "Bluetooth onServiceConnected " + dev.getAddress());
                DebugLog.debug("xjp","Bluetooth onServiceConnected BondState " + dev.getBondState());
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProfile = (BluetoothHeadset) proxy;
                    if (headsetProfile != null) {
                        int state = headsetProfile.getConnectionState( dev);
                        if (state != BluetoothProfile.STATE_CONNECTED) {
                            DebugLog.debug("xjp", "BluetoothHeadset connect----------" + dev.getAddress());
                            Class<BluetoothHeadset> cls = BluetoothHeadset.class;
                            Method m = cls.getMethod("connect", BluetoothDevice.class);
                            m.invoke(headsetProfile, dev);
                        }
                    }
                } else if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    if (a2dpProfile != null) {
                        int state = a2dpProfile.getConnectionState(dev);
                        if (state != BluetoothProfile.STATE_CONNECTED) {
                            DebugLog.debug("xjp", "BluetoothA2dp connect----------" + dev.getAddress());
                            Class<BluetoothA2dp> cls = BluetoothA2dp.class;
                            Method m = cls.getMethod("connect", BluetoothDevice.class);
                            m.invoke(a2dpProfile, dev);
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.debug("xjp", "Bluetooth onServiceConnected Exception " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };






    /**
     * One consumer thread that performs queued vendor writes, oldest first. Producers call
     * enqueueWrite, and stopThread ends the loop and drops any pending writes.
     */
    public class WriteQueueThread extends Thread{
        /**
         * Guards the list, and is also taken by writeToDevice around setting the value and
         * enqueuing, so setting and writing a characteristic never interleave.
         */
        private final Lock writeLock = new ReentrantLock();
        // volatile: the loop below reads it without the lock and must see writes queued later
        private volatile List<PendingWrite> pendingWrites;

        /**
         * Volatile, so the loop sees stopThread's write without taking the lock.
         */
        private volatile boolean running = true;

        public void stopThread(){
            // running is cleared before the lock is taken, so the loop exits at its next check
            // even while waiting for the lock.
            running = false;
            writeLock.lock();
            try {
                if (pendingWrites != null) {
                    pendingWrites.clear();
                }
                pendingWrites = null;
            } finally {
                writeLock.unlock();
            }
        }

        public void enqueueWrite(String address, BluetoothGattCharacteristic characteristic){
                writeLock.lock();
            // The list is created on first use and again after stopThread has nulled it.
            if(pendingWrites == null){
                pendingWrites = new ArrayList<>();
            }


                // The characteristic object is shared with later writes, so a copy of its current
                // value is stored; this keeps each queued write's bytes apart.
                PendingWrite pendingWrite = new PendingWrite();
                pendingWrite.deviceAddress = address;
                pendingWrite.characteristic = characteristic;
                pendingWrite.value = characteristic.getValue().clone();
                pendingWrites.add(pendingWrite);
                writeLock.unlock();
        }

        @Override
        public void run() {
            while(running){
                // Checked without the lock first, then again under it, because stopThread may
                // clear and null the list between the two.
                if(pendingWrites != null && pendingWrites.size() > 0){
                    writeLock.lock();
                    if (pendingWrites != null && pendingWrites.size() > 0) {
                        // Suppose writeToDevice queued bytes A and then B on the same
                        // characteristic: the characteristic now holds B, but the entries hold A
                        // and B. Restoring the first entry's copy makes this write send A.
                        pendingWrites.get(0).characteristic.setValue(pendingWrites.get(0).value);
                        writeCharacteristic(pendingWrites.get(0).deviceAddress, pendingWrites.get(0).characteristic);
                        // The head is removed only after its write was issued, while the lock is
                        // still held.
                        pendingWrites.remove(0);
                    }
                    writeLock.unlock();
                }
            }
        }
    }

    /**
     * One queued write: the target address, the characteristic and the value to write to it.
     */
    public class PendingWrite{
        public String deviceAddress;
        public BluetoothGattCharacteristic characteristic;
        public byte[] value;
    }
}
