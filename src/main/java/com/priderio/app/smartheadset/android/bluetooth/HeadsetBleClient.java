/*
 * Connects the app to a headset over BLE GATT and picks the service, write and notify
 * characteristics from a numeric product model. Incoming notifications go to a listener, a command
 * receiver and a data store. The GATT callback's service checks fill the characteristic fields,
 * initGatt turns those that were found into a queue of read and enable-notification requests, and
 * disconnection clears them again. Commands go out through sendData, which splits them into writes
 * of at most 20 bytes. Extra-service bytes go through a background WriteQueueThread, which only
 * runs after startWriteThread. Classic profile proxies (headset, A2DP, health) are opened through
 * the adapter in connectProfiles and closed on disconnect.
 */
package com.priderio.app.smartheadset.android.bluetooth;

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
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.PacketBuilder;
import com.priderio.app.smartheadset.android.ble.core.gatt.BaseGattManager;
import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeadsetBleClient extends BaseGattManager<DeviceEventListener> {

    /**
     * Service, write and notify UUIDs for product model 1, as selected by getServiceUuid,
     * getWriteUuid and getNotifyUuid.
     */
    public static final UUID NORDIC_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORDIC_UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NORDIC_UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * UUID set for product model 2 and for any unknown model. The model B, C and D sets below hold
     * the same UUID values, so models 2 to 6 all resolve to the same service and characteristics.
     */
    public static final UUID MODEL_A_SERVICE = UUID.fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL_A_NOTIFY = UUID.fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");
    public static final UUID MODEL_A_WRITE = UUID.fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    public static final UUID MODEL_B_SERVICE = UUID.fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL_B_NOTIFY = UUID.fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");
    public static final UUID MODEL_B_WRITE = UUID.fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    /**
     * Model 16 uses 16-bit UUIDs in the Bluetooth base UUID form. Its write characteristic may sit
     * on MODEL_16_ALT_SERVICE instead of the main service; isRequiredServiceSupported handles that
     * case.
     */
    public static final UUID MODEL_16_SERVICE = UUID.fromString("00006666-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_16_NOTIFY = UUID.fromString("00008888-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_16_ALT_SERVICE = UUID.fromString("00007777-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_16_WRITE = UUID.fromString("00008877-0000-1000-8000-00805F9B34FB");

    public static final UUID MODEL_C_SERVICE = UUID.fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL_C_NOTIFY = UUID.fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");
    public static final UUID MODEL_C_WRITE = UUID.fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    public static final UUID MODEL_D_SERVICE = UUID.fromString("e6781ec0-bce6-11e5-8439-0002a5d5c51b");
    public static final UUID MODEL_D_NOTIFY = UUID.fromString("18ac9920-bce7-11e5-ae01-0002a5d5c51b");
    public static final UUID MODEL_D_WRITE = UUID.fromString("09412640-bce7-11e5-9e04-0002a5d5c51b");

    /**
     * Optional extra service. Its characteristic receives notifications that go to dataStore, and
     * it is also the target of sendExtraData writes.
     */
    public static final UUID EXTRA_SERVICE = UUID.fromString("65786365-6C70-6F69-6E74-2E636F6D0000");
    public static final UUID EXTRA_CHARACTERISTIC = UUID.fromString("65786365-6C70-6F69-6E74-2E636F6D0001");

    /**
     * Standard heart rate characteristics: body sensor location is read once, and the measurement
     * is subscribed to for notifications.
     */
    static final UUID BODY_SENSOR_LOCATION = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

    public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_SERVICE_ALT = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic references filled in by the service checks in gattCallback and used by
     * initGatt, sendData and sendExtraData. Only the characteristic fields are cleared on
     * disconnect; the service fields keep their last values.
     */
    BluetoothGattService musicService;
    BluetoothGattCharacteristic musicLocationCharacteristic;
    BluetoothGattCharacteristic musicCharacteristic;
    BluetoothGattService heartRateService;
    BluetoothGattCharacteristic bodySensorCharacteristic;
    BluetoothGattCharacteristic heartRateCharacteristic;

    /**
     * Receives every notified byte chunk from the product's notify characteristic and is reset on
     * disconnect.
     */
    BtCommandReceiver packetHandler;

    BluetoothGattService extraService;
    BluetoothGattCharacteristic extraCharacteristic;

    private static HeadsetBleClient INSTANCE = null;

    /**
     * Stays null until startWriteThread runs. While it is null, sendExtraData writes nothing.
     */
    public WriteQueueThread writeQueueThread;

    /**
     * The command receiver is fetched once here, so every callback and send path shares the same
     * instance.
     */
    public HeadsetBleClient(Context context) {
        super(context);

        packetHandler = BtCommandReceiver.getInstance(context);
    }


    /**
     * Maps productModel, a field of the base class, to the GATT service UUID. Example: model 6
     * returns MODEL_C_SERVICE, and a model such as 9 falls to MODEL_A_SERVICE. The three switches
     * here and below must list the same model cases, or a model would get its service and
     * characteristics from different sets.
     */
    final UUID getServiceUuid() {
        DebugLog.debug("devlog", "getServiceUUID productModel = " + productModel);
        switch (productModel) {
            case 1:
                return NORDIC_UART_SERVICE;
            case 2:
                return MODEL_A_SERVICE;
            case 3:
            case 6:
                return MODEL_C_SERVICE;
            case 4:
                return MODEL_B_SERVICE;
            case 5:
                return MODEL_D_SERVICE;
            case 16:
                return MODEL_16_SERVICE;
            default:
                return MODEL_A_SERVICE;
        }
    }

    /**
     * Same model mapping as getServiceUuid, but returns the write characteristic UUID that
     * sendData and isRequiredServiceSupported use.
     */
    final UUID getWriteUuid() {
        DebugLog.debug("devlog", "getWriteUUID productModel = " + productModel);
        switch (productModel) {
            case 1:
                return NORDIC_UART_WRITE;
            case 2:
                return MODEL_A_WRITE;
            case 3:
            case 6:
                return MODEL_C_WRITE;
            case 4:
                return MODEL_B_WRITE;
            case 5:
                return MODEL_D_WRITE;
            case 16:
                return MODEL_16_WRITE;
            default:
                return MODEL_A_WRITE;
        }
    }

    /**
     * Same model mapping again, for the notify characteristic. Incoming reads and notifications
     * are matched against this UUID to decide whether the bytes are device data.
     */
    final UUID getNotifyUuid() {
        DebugLog.debug("devlog", "getNotifyUUID productModel = " + productModel);
        switch (productModel) {
            case 1:
                return NORDIC_UART_NOTIFY;
            case 2:
                return MODEL_A_NOTIFY;
            case 3:
            case 6:
                return MODEL_C_NOTIFY;
            case 4:
                return MODEL_B_NOTIFY;
            case 5:
                return MODEL_D_NOTIFY;
            case 16:
                return MODEL_16_NOTIFY;
            default:
                return MODEL_A_NOTIFY;
        }
    }


    /**
     * Gate for sendPreset3, sendPreset4, sendPreset5 and sendPreset7; each of them sends only when
     * this returns true.
     */
    private boolean isSupported() {
        return false;
    }


    /**
     * Maps a body sensor location byte to a name from a string-array resource. Java bytes are
     * signed, so a raw value above 127 arrives negative and, like any index at or past the array
     * length, yields the "other" string.
     */
    private String getLocationName(byte location) {
        String[] locations = getContext().getResources().getStringArray(R.array.hrs_locations);
        if (location < 0 || location >= locations.length) {
            return getContext().getString(R.string.hrs_location_other);
        }
        return locations[location];
    }

    /**
     * Tests bit 0 of the heart rate flags byte, which selects a 16-bit instead of an 8-bit heart
     * rate value.
     */
    private boolean isFirstBitSet(byte bb) {
        return (bb & 1) != 0;
    }

    @Override
    protected BaseGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Callback that the base class drives through the connection. The service checks fill the
     * characteristic fields, initGatt queues setup requests from them, and the notify and read
     * handlers route incoming bytes by characteristic UUID.
     */
    private final BaseGattCallback gattCallback = new BaseGattCallback() {

        // Builds the setup queue in a fixed order: read the product notify characteristic, enable
        // its notifications, read body sensor location, then enable heart rate notifications. Each
        // step is added only if its characteristic was found, so a device without the heart rate
        // service gets just the first two, and one with nothing found gets an empty queue.
        @Override
        protected Deque<GattRequest> initGatt(BluetoothGatt gatt) {
            Log.d("devlog", "initGatt");
            final LinkedList<GattRequest> queue = new LinkedList<>();

            if (musicLocationCharacteristic != null) {
                queue.add(GattRequest.newReadRequest(gatt.getDevice().getAddress(), musicLocationCharacteristic));
                DebugLog.debug("devlog", "initGatt add newReadRequest ");
            }
            if (musicLocationCharacteristic != null) {
                queue.add(GattRequest.newEnableNotificationsRequest(gatt.getDevice().getAddress(), musicLocationCharacteristic));
                DebugLog.debug("devlog", "initGatt add newEnableNotificationsRequest ");
            }
            if (bodySensorCharacteristic != null) {
                queue.add(GattRequest.newReadRequest(gatt.getDevice().getAddress(), bodySensorCharacteristic));
            }
            if (heartRateCharacteristic != null) {
                queue.add(GattRequest.newEnableNotificationsRequest(gatt.getDevice().getAddress(), heartRateCharacteristic));
            }
            return queue;
        }

        // Nulls the characteristic references so that sendData and initGatt look them up again on
        // the next connection instead of using objects from the old GATT session.
        @Override
        protected void onDeviceDisconnected(String address) {
            DebugLog.debug("devlog", "onDeviceDisconnected ---------------");
            musicLocationCharacteristic = null;
            musicCharacteristic = null;
            bodySensorCharacteristic = null;
            heartRateCharacteristic = null;
            // This also closes the profile proxies, through the onDisconnect override in this class.
            onDisconnect(address);
            // Resets the command receiver, which appendData fed during the session.
            packetHandler.reset();
        }

        // A read of the product notify characteristic goes to the listener as raw data. A body
        // sensor location read takes only the first byte of the value and reports its location
        // name through onDeviceName.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            DebugLog.debug("devlog", "onCharacteristicRead--------------------------------");
            if (characteristic != null) {
                DebugLog.debug("devlog", "onCharacteristicRead " + characteristic.getUuid());
                if (getNotifyUuid().equals(characteristic.getUuid())) {
                    listener.onDeviceData(gatt.getDevice(), characteristic.getValue());
                } else if (BODY_SENSOR_LOCATION.equals(characteristic.getUuid())) {
                    final String locationName = getLocationName(characteristic.getValue()[0]);
                    listener.onDeviceName(gatt.getDevice(), locationName);
                }
            }
        }

        @Override
        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            super.onDescriptorWrite(gatt, descriptor);
            Log.d("devlog", "IBleManager onDescriptorWrite-----------------------");
        }

        // Routes each notification by UUID. Product data is logged, passed to the listener, then
        // appended to the command receiver. Heart rate data becomes a status value and a step
        // value. Extra-characteristic data goes to dataStore.
        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("devlog", "onCharacteristicNotified");
            if (characteristic != null) {
                if (getNotifyUuid().equals(characteristic.getUuid())) {
                    final byte[] data = characteristic.getValue();
                    if (data != null) {
                        DebugLog.debug("devlog", "recvData : " + HexUtils.toHexString(data));
                        // Any product notification turns the application's debug mode off.
                        SmartHeadsetAppliaction.getInstance().setDebugMode(false);
                        listener.onDeviceData(gatt.getDevice(), data);
                        packetHandler.appendData(data);
                    } else {
                        Log.d("devlog", "Received data, dataLength=" + 0);
                    }
                } else if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                    // Heart rate value starts at offset 1 after the flags byte. Example: flags
                    // 0x00 and byte 1 = 72 reads 72 as UINT8; flags 0x01 reads bytes 1 and 2 as a
                    // little-endian UINT16.
                    final int format;
                    if (isFirstBitSet(characteristic.getValue()[0])) {
                        format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    } else {
                        format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    }
                    final int hrValue = characteristic.getIntValue(format, 1);
                    listener.onDeviceStatus(gatt.getDevice(), hrValue);
                    Log.d("devlog", "onCharacteristicNotified hrValue = " + hrValue);

                    // The step value is reported only when the packet has at least 6 bytes;
                    // parseStepCount returns -1 otherwise.
                    final int stepValue = parseStepCount(characteristic.getValue());
                    Log.d("devlog", "onCharacteristicNotified stepValue = " + stepValue);
                    if (stepValue >= 0) {
                        listener.onDeviceEvent(gatt.getDevice(), stepValue);
                    }

                } else if (EXTRA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    Log.d("devlog", "saveReceivedData 1026");
                    byte[] data = characteristic.getValue();
                    // dataStore may be null; the data is then dropped.
                    if (dataStore != null) {
                        dataStore.save(gatt.getDevice().getAddress(), data);
                    }
                } else {
                    Log.d("devlog", "saveReceivedData 00");
                }
            }
        }

        // Little-endian 16-bit value in bytes 4 and 5, or -1 if the packet is too short.
        private int parseStepCount(byte[] data) {
            if (data == null || data.length < 6) {
                return -1;
            }

            // 16 * 16 is 256, so data[5] is the high byte. Example: data[4] = 0x10 and data[5] =
            // 0x02 give 2 * 256 + 16 = 528. Masking with 0xff keeps bytes above 127 from going
            // negative.
            return ((data[5] & 0xff) * 16 * 16) + (data[4] & 0xff);
        }

        // Finds the product write characteristic for the current model, and the connection counts
        // as supported only when that characteristic exists. Along the way it enables local
        // notifications for the extra characteristic and records the heart rate measurement
        // characteristic, neither of which affects the result.
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            Log.d("devlog", "isRequiredServiceSupported");
            musicService = gatt.getService(getServiceUuid());
            if (musicService != null) {
                musicCharacteristic = musicService.getCharacteristic(getWriteUuid());
                if (musicCharacteristic == null) {
                    // Product model 16 may expose its write characteristic on a separate service.
                    if (productModel == 16) {
                        BluetoothGattService altService = gatt.getService(MODEL_16_ALT_SERVICE);
                        if (altService != null) {
                            musicCharacteristic = altService.getCharacteristic(MODEL_16_WRITE);
                        }
                    }
                }
            }


            extraService = gatt.getService(EXTRA_SERVICE);
            if (extraService != null) {
                extraCharacteristic = extraService.getCharacteristic(EXTRA_CHARACTERISTIC);
                if (extraCharacteristic != null) {
                    gatt.setCharacteristicNotification(extraCharacteristic, true);
                }
            }

            heartRateService = gatt.getService(HEART_RATE_SERVICE_ALT);
            if (heartRateService != null) {
                heartRateCharacteristic = heartRateService.getCharacteristic(HEART_RATE_MEASUREMENT);
            }

            if (musicCharacteristic != null) {
                DebugLog.debug("devlog", "mMUSICCharacteristic = " + musicCharacteristic.getUuid());
            }

            return musicCharacteristic != null;
        }

        // Looks up the product notify characteristic and the body sensor location characteristic
        // for initGatt. It returns true only when the notify characteristic exists. The
        // extra-service setup repeats the one in isRequiredServiceSupported, so it runs whichever
        // check is called.
        @Override
        protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
            Log.d("devlog", "isOptionalServiceSupported");
            musicService = gatt.getService(getServiceUuid());
            if (musicService != null) {
                musicLocationCharacteristic = musicService.getCharacteristic(getNotifyUuid());
            }

            extraService = gatt.getService(EXTRA_SERVICE);
            if (extraService != null) {
                extraCharacteristic = extraService.getCharacteristic(EXTRA_CHARACTERISTIC);
                if (extraCharacteristic != null) {
                    gatt.setCharacteristicNotification(extraCharacteristic, true);
                }
            }

            heartRateService = gatt.getService(HEART_RATE_SERVICE_ALT);
            if (heartRateService != null) {
                bodySensorCharacteristic = heartRateService.getCharacteristic(BODY_SENSOR_LOCATION);
            }


            if (musicLocationCharacteristic != null) {
                DebugLog.debug("devlog", "mMUSICLocationCharacteristic = " + musicLocationCharacteristic.getUuid());
            }

            return musicLocationCharacteristic != null;
        }
    };

    /**
     * Builds a one-byte command packet and sends it through sendData. Any exception is printed,
     * not thrown, so callers cannot tell a send failed.
     */
    public void sendIntCommand(int cmd) {
        try {
            sendData(PacketBuilder.buildSingleByteCmd(cmd));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as sendIntCommand, with a packet built from a boolean.
     */
    public void sendBoolCommand(boolean value) {
        try {
            sendData(PacketBuilder.buildBoolCmd(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to the extra characteristic through the write queue. It does nothing unless the extra
     * service was found and the link is connected, and it fetches the characteristic lazily if the
     * service check did not set it.
     */
    public void sendExtraData(byte[] bytes) {
        if (extraService != null && isConnected()) {
            if (extraCharacteristic == null) {
                extraCharacteristic = extraService.getCharacteristic(EXTRA_CHARACTERISTIC);
                if (extraCharacteristic == null) {
                    return;
                }
            }
            // The queue keeps a copy of these bytes. While writeQueueThread is null, the value is
            // set but nothing is written.
            extraCharacteristic.setValue(bytes);
            if(writeQueueThread != null){
            	writeQueueThread.enqueueWrite(extraCharacteristic);
            }
        }
    }

    /**
     * Sends a fixed two-byte payload on the extra characteristic, so it depends on the extra
     * service and on a running write thread.
     */
    public void sendHandshake(){
    	sendExtraData(new byte[]{(byte)0xAA,(byte)0x40});
    }

    /**
     * Sends command bytes on the write characteristic for the current model, and drops them
     * silently when not connected or when no write characteristic exists. Payloads of up to 20
     * bytes go in one write; longer ones are split in order.
     */
    @Override
    public void sendData(byte[] bytes) {
        if (musicService != null && isConnected()) {
            if (musicCharacteristic == null) {
                musicCharacteristic = musicService.getCharacteristic(getWriteUuid());
                if (musicCharacteristic == null) {
                    return;
                }
            }

            if(bytes.length <= 20) {//最长字节是20， 故数据包超过20就要分包发
            	musicCharacteristic.setValue(bytes);
            	DebugLog.debug("devlog", "sendCmd cmd : " + HexUtils.toHexString(bytes));
            	writeAndNotify(currentAddress, musicCharacteristic);
            }else {
            	 DebugLog.debug("devlog", "sendCmd cmd : " + HexUtils.toHexString(bytes));
            	// Example with 45 bytes: i = 0 sends bytes 0 to 19, i = 1 sends 20 to 39, i = 2
            	// sends the last 5, and i = 3 stops because 60 is not below 45.
            	for(int i=0; i*20<bytes.length; i++) {
            		byte[] cmdbytes = new byte[bytes.length-i*20 < 20? bytes.length-i*20:20]; //每次发送最多20字节数据，不足20的有多少发多少；
            		System.arraycopy(bytes, i*20, cmdbytes, 0, cmdbytes.length);
            		musicCharacteristic.setValue(cmdbytes);
            		writeAndNotify(currentAddress, musicCharacteristic);
            	}
            }
        }
    }

    /**
     * Pairs a characteristic with its own copy of the value. The same characteristic object is
     * reused for every extra write, so each queued write needs its own bytes.
     */
    public class PendingWrite {
        public BluetoothGattCharacteristic characteristic;
        public byte[] value;
    }

    /**
     * Sends queued extra-characteristic writes in first-in, first-out order on its own thread,
     * using queueLock to guard pendingWrites against enqueueWrite and shutdown on other threads.
     */
    public class WriteQueueThread extends Thread {
        private final Lock queueLock = new ReentrantLock();
        private List<PendingWrite> pendingWrites;
        private volatile boolean running = true;

        /**
         * Stops the loop and discards any unsent writes. A later enqueueWrite creates a new list,
         * but no write is sent once running is false.
         */
        public void shutdown(){
            running = false;
            queueLock.lock();
            if(pendingWrites != null){
                pendingWrites.clear();
            }
            pendingWrites = null;
            queueLock.unlock();
        }

        /**
         * Clones the characteristic's current value, so a later setValue by another caller cannot
         * change what this entry will send.
         */
        public void enqueueWrite(BluetoothGattCharacteristic characteristic){
            queueLock.lock();

            if(pendingWrites == null){
                pendingWrites = new ArrayList<>();
            }

            PendingWrite pendingWrite = new PendingWrite();
            pendingWrite.characteristic = characteristic;
            pendingWrite.value = characteristic.getValue().clone();

            pendingWrites.add(pendingWrite);

            queueLock.unlock();
        }

        @Override
        public void run() {
            while(running) {
                // The unlocked check lets the loop skip taking the lock when the list is empty.
                // The list is checked again under the lock because shutdown may have nulled or
                // cleared it in between.
                final List<PendingWrite> writes = pendingWrites;
                if(writes != null && writes.size() > 0){
                    queueLock.lock();

                    if(pendingWrites != null && pendingWrites.size() > 0){
                        final PendingWrite pendingWrite = pendingWrites.get(0);

                        // Restores the snapshot into the shared characteristic just before
                        // writing, because other sends may have changed its value since it was
                        // queued.
                        pendingWrite.characteristic.setValue(pendingWrite.value);
                        writeCharacteristic(currentAddress, pendingWrite.characteristic);

                        pendingWrites.remove(0);
                    }

                    queueLock.unlock();
                }
            }
        }
    }

    /**
     * Creates and starts the thread only if none exists. A Java thread cannot be started twice, so
     * stopWriteThread nulls the field to let this method make a fresh one.
     */
    public void startWriteThread(){
        if(writeQueueThread == null){
            writeQueueThread = new WriteQueueThread();
            writeQueueThread.running = true;
            writeQueueThread.start();
        }
    }

    /**
     * Stops the loop, wakes the thread with interrupt, then drops the reference so sendExtraData
     * stops queueing until the next startWriteThread.
     */
    public void stopWriteThread(){
        if(writeQueueThread != null){
            writeQueueThread.shutdown();
            writeQueueThread.interrupt();
            writeQueueThread = null;
        }
    }

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Gets the adapter lazily, first from the application's BluetoothManager and otherwise from
     * the default adapter. Each successful lookup also calls connectProfiles. That call re-enters
     * this method, but the field is already set by then, so the nested call just returns it.
     */
    public BluetoothAdapter getBluetoothAdapter() {

        if(bluetoothAdapter == null) {

            try {
                final BluetoothManager bluetoothManager = (BluetoothManager) SmartHeadsetAppliaction.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);

                if (bluetoothManager != null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }

                if (bluetoothAdapter != null) {
                    connectProfiles();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(bluetoothAdapter == null){
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                connectProfiles();
            }
        }

        return bluetoothAdapter;
    }

    private BluetoothHeadset headsetProfile;
    private BluetoothHealth healthProfile;
    private BluetoothA2dp a2dpProfile;

    private int profileState = -1;

    /**
     * When a proxy arrives, checks whether the device from getN2Device().getClassDevice() is
     * connected on that profile and, if so, calls the proxy's disconnect method, looked up by name
     * at runtime. Any failure, including a missing method, is caught and only printed.
     */
    private final BluetoothProfile.ServiceListener disconnectProfilesListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            DebugLog.debug("devlog", "Bluetooth onServiceConnected");
            try {
                if (profile == BluetoothProfile.HEADSET) {
                    headsetProfile = (BluetoothHeadset) proxy;
                    if(headsetProfile != null && headsetProfile.getConnectionState(SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice()) == BluetoothProfile.STATE_CONNECTED){
                        final Method method = headsetProfile.getClass().getMethod("disconnect", new Class[]{BluetoothDevice.class});
                        method.invoke(headsetProfile, SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                    }
                }else if(profile == BluetoothProfile.A2DP){
                    a2dpProfile = (BluetoothA2dp)proxy;
                    if(a2dpProfile != null && a2dpProfile.getConnectionState(SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice()) == BluetoothProfile.STATE_CONNECTED){
                        final Method method = a2dpProfile.getClass().getMethod("disconnect", new Class[]{BluetoothDevice.class});
                        method.invoke(a2dpProfile, SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };

    /**
     * Mirror of disconnectProfilesListener: it stores a health proxy, and for headset or A2DP it
     * calls connect by reflection on the device when that device is not already connected. A null
     * device or a missing method ends up in the catch.
     */
    private final BluetoothProfile.ServiceListener connectProfilesListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if(profile == BluetoothProfile.HEALTH){
                    healthProfile = (BluetoothHealth) proxy;
                }

                BluetoothDevice device = SmartHeadsetAppliaction.getInstance().getN2Device().getClassDevice();
                DebugLog.debug("devlog", "Bluetooth onServiceConnected " + device.getAddress());
                DebugLog.debug("devlog", "Bluetooth onServiceConnected BondState " + device.getBondState());
                if (profile == BluetoothProfile.HEADSET) {


                    headsetProfile = (BluetoothHeadset) proxy;
                    if (headsetProfile != null && headsetProfile.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                        DebugLog.debug("devlog", "BluetoothHeadset connect----------" + device.getAddress());

                        final Method method = headsetProfile.getClass().getMethod("connect", new Class[]{BluetoothDevice.class});
                        method.invoke(headsetProfile, device);
                    }
                } else if (profile == BluetoothProfile.A2DP) {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    if (a2dpProfile != null && a2dpProfile.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                        DebugLog.debug("devlog", "BluetoothA2dp connect----------" + device.getAddress());

                        final Method method = a2dpProfile.getClass().getMethod("connect", new Class[]{BluetoothDevice.class});
                        method.invoke(a2dpProfile, device);
                    }
                }
            } catch (Exception e) {
                DebugLog.debug("devlog", "Bluetooth onServiceConnected Exception " + e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * Opens a proxy for one profile, chosen in priority order: headset if connected, else A2DP,
     * else health. Example: headset disconnected and A2DP connected selects A2DP. If none is
     * connected, or the adapter is missing or disabled, no proxy is requested and the result is
     * false.
     */
    public boolean connectProfiles(){

        try {
            if (getBluetoothAdapter() != null && getBluetoothAdapter().isEnabled()) {
                final int a2dp = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
                final int headset = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
                final int health = getBluetoothAdapter().getProfileConnectionState(BluetoothProfile.HEALTH);

                int status = BluetoothProfile.HEADSET;

                if(headset != BluetoothProfile.STATE_CONNECTED){
                    if(a2dp == BluetoothProfile.STATE_CONNECTED){
                        status = BluetoothProfile.A2DP;
                    }else if(health == BluetoothProfile.STATE_CONNECTED){
                        status = BluetoothProfile.HEALTH;
                    }else{
                        status = -1;
                    }
                }

                if (status != -1) {
                    // The return value is getProfileProxy's own result. The proxy itself arrives
                    // later through the listener, which stores it in the matching field.
                    return getBluetoothAdapter().getProfileProxy(SmartHeadsetAppliaction.getInstance(), new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            final List<BluetoothDevice> devices;
                            // Stores the proxy in the field matching its profile, where
                            // closeProfileProxies later finds it.
                            if (proxy != null) {
                                if (profile == BluetoothProfile.HEADSET) {
                                    headsetProfile = (BluetoothHeadset) proxy;
                                } else if (profile == BluetoothProfile.A2DP) {
                                    a2dpProfile = (BluetoothA2dp) proxy;
                                } else if (profile == BluetoothProfile.HEALTH) {
                                    healthProfile = (BluetoothHealth) proxy;
                                }

                                devices = proxy.getConnectedDevices();
                                if (devices != null && devices.size() > 0) {
                                    for (BluetoothDevice device : devices) {
                                    }
                                }
                            }

                        }

                        @Override
                        public void onServiceDisconnected(int profile) {

                        }
                    }, status);

                }
            }
        }catch(Exception e){
            DebugLog.debug("devlog", "isHeadsetBluetoothConnected Exception");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the base disconnect handling first, then releases the profile proxies.
     */
    @Override
    public void onDisconnect(String address) {
        super.onDisconnect(address);
        closeProfileProxies();
    }

    /**
     * Closes each stored proxy in its own try block, so a failure on one profile still lets the
     * others close. getBluetoothAdapter may run its lazy lookup again here if the adapter field is
     * still null.
     */
    public void closeProfileProxies(){
        if(headsetProfile != null){
            try{
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEADSET,headsetProfile);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(healthProfile != null){
            try{
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.HEALTH,healthProfile);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(a2dpProfile != null){
            try{
                getBluetoothAdapter().closeProfileProxy(BluetoothProfile.A2DP,a2dpProfile);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The preset senders each build a fixed packet through PacketBuilder and pass it to sendData,
     * printing any exception instead of throwing it.
     */
    public void sendPreset1() {
        try {
            sendData(PacketBuilder.buildCmd55());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPreset2() {
        try {
            sendData(PacketBuilder.buildCmd54());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only when isSupported returns true; sendPreset4, sendPreset5 and sendPreset7 use the
     * same gate.
     */
    public void sendPreset3() {
        if (isSupported()) {
            try {
                sendData(PacketBuilder.buildTimeSync());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendPreset4() {
        if (isSupported()) {
            try {
                sendData(PacketBuilder.buildCmd64());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendPreset5() {
        if (isSupported()) {
            try {
                sendData(PacketBuilder.buildHandshake());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendPreset6() {
        try {
            sendData(PacketBuilder.buildCmd77());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPreset7() {
        if (isSupported()) {
            try {
                sendData(PacketBuilder.buildCmd78());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not gated by isSupported, so like sendPreset1, 2, 6, 9 and 10 it sends whenever sendData's
     * connection checks pass.
     */
    public void sendPreset8() {
        try {
            sendData(PacketBuilder.buildCmd1());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPreset9() {
        try {
            sendData(PacketBuilder.buildCmd91());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPreset10() {
        try {
            sendData(PacketBuilder.buildCmd93());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
