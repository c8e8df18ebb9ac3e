/*
 * Manages Bluetooth LE GATT links for a subclass that supplies the callback and the sending of
 * bytes. connect creates or reuses the GattConnection stored under an address and makes it
 * current. The callback then carries each link from connection to service discovery, then to the
 * subclass checks, then to a queue of reads and notification enables that moves one step per
 * completed read or descriptor write. The connection map is shared by caller threads and Bluetooth
 * callbacks, so it is synchronized and the connected flag is volatile.
 */
package com.priderio.app.smartheadset.android.ble.core.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.priderio.app.smartheadset.android.bluetooth.protocol.listener.BaseEventListener;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * GATT links to several devices at once, keyed by address. After the services are discovered the
 * subclass checks them, and the requests its callback returns from initGatt run one at a time.
 * Every change of a link's state is broadcast as ACTION_CONNECTION_STATE.
 */
public abstract class BaseGattManager<L extends BaseEventListener> {

    public static final String ACTION_CONNECTION_STATE = "com.priderio.app.smartheadset.android.ble.connection_state";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_CONNECTED = "connected";

    /**
     * The standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the remote device start sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    /**
     * Reached from caller threads and from Bluetooth callback threads; closeBluetoothGatt holds
     * the map's lock while iterating, as a synchronized map requires.
     */
    private final Map<String, GattConnection> connections = Collections.synchronizedMap(new HashMap<String, GattConnection>());

    protected int productModel;
    /**
     * The device that sendData, isConnected() and disconnectGatt act on; null until the first
     * connect.
     */
    protected String currentAddress;
    protected L listener;
    protected DataStore dataStore;

    public BaseGattManager(Context context) {
        this.context = context;
    }

    protected abstract BaseGattCallback getGattCallback();

    public abstract void sendData(byte[] data);

    public Context getContext() {
        return context;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setProductModel(int productModel) {
        this.productModel = productModel;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public GattConnection getConnection(String address) {
        return address == null ? null : connections.get(address);
    }

    public boolean isConnected(String address) {
        GattConnection connection = getConnection(address);
        return connection != null && connection.connected;
    }

    /**
     * Whether the device sendData writes to is connected.
     */
    public boolean isConnected() {
        return isConnected(currentAddress);
    }

    /**
     * Opens a link to the device and makes it the one sendData writes to.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) {
            return false;
        }
        // Set before the link is made, so the address stays current even when connectGatt returns
        // null.
        currentAddress = address;
        GattConnection connection = connections.get(address);
        if (connection == null) {
            connection = new GattConnection();
            connections.put(address, connection);
        }
        // A link opened before is reconnected through its existing gatt instead of a second one
        // being opened.
        if (connection.gatt != null) {
            return connection.gatt.connect();
        }
        // autoConnect is false, so this is a direct connection attempt, using the callback the
        // subclass supplies.
        connection.gatt = adapter.getRemoteDevice(address).connectGatt(context, false, getGattCallback());
        return connection.gatt != null;
    }

    /**
     * Only disconnects the current link: the gatt and its entry stay so connect can reuse them,
     * and the new state arrives through onConnectionStateChange.
     */
    public void disconnectGatt() {
        GattConnection connection = getConnection(currentAddress);
        if (connection != null && connection.gatt != null) {
            connection.gatt.disconnect();
        }
    }

    public void closeBluetoothGatt() {
        // Closes every link and forgets them all, so the next connect builds fresh ones.
        synchronized (connections) {
            for (GattConnection connection : connections.values()) {
                if (connection.gatt != null) {
                    connection.gatt.close();
                }
            }
            connections.clear();
        }
    }

    /**
     * Closes the link of a device that went away.
     */
    public void onDisconnect(String address) {
        // With the entry removed, later read and descriptor callbacks for this address find no
        // connection and run no more queued requests.
        GattConnection connection = connections.remove(address);
        if (connection != null && connection.gatt != null) {
            connection.gatt.close();
        }
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        GattConnection connection = getConnection(address);
        // Gives false for an unknown address, an unopened link or no characteristic; otherwise the
        // platform's result tells whether the write was started.
        if (connection == null || connection.gatt == null || characteristic == null) {
            return false;
        }
        return connection.gatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes at once, without waiting for the requests of the link.
     */
    public boolean writeAndNotify(String address, BluetoothGattCharacteristic characteristic) {
        return writeCharacteristic(address, characteristic);
    }

    public interface DataStore {
        void save(String address, byte[] data);
    }

    /**
     * One link: its gatt, its state and the services and characteristics the subclass finds.
     */
    public static class GattConnection {
        public BluetoothGatt gatt;
        /**
         * A callback sets it on a Bluetooth thread while callers read it on others.
         */
        public volatile boolean connected;
        /**
         * Filled by initGatt after discovery and drained from the front, one request per completed
         * read or descriptor write.
         */
        public Deque<GattRequest> requests;
        public BluetoothGattService primaryService;
        public BluetoothGattService vendorService;
        public BluetoothGattService heartRateService;
        public BluetoothGattCharacteristic writeCharacteristic;
        public BluetoothGattCharacteristic notifyCharacteristic;
        public BluetoothGattCharacteristic vendorCharacteristic;
        public BluetoothGattCharacteristic locationCharacteristic;
        public BluetoothGattCharacteristic measurementCharacteristic;
    }

    public static final class GattRequest {
        final boolean read;
        final String address;
        final BluetoothGattCharacteristic characteristic;

        private GattRequest(boolean read, String address, BluetoothGattCharacteristic characteristic) {
            this.read = read;
            this.address = address;
            this.characteristic = characteristic;
        }

        public static GattRequest newReadRequest(String address, BluetoothGattCharacteristic characteristic) {
            return new GattRequest(true, address, characteristic);
        }

        public static GattRequest newEnableNotificationsRequest(String address, BluetoothGattCharacteristic characteristic) {
            return new GattRequest(false, address, characteristic);
        }
    }

    protected abstract class BaseGattCallback extends BluetoothGattCallback {

        /**
         * The reads and notification enables to run once the services pass the checks; with null
         * or an empty queue nothing runs.
         */
        protected abstract Deque<GattRequest> initGatt(BluetoothGatt gatt);

        /**
         * false makes onServicesDiscovered disconnect the link.
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isOptionalServiceSupported(BluetoothGatt gatt);

        protected abstract void onDeviceDisconnected(String address);

        /**
         * Hook for a successful read; the overload with a status calls it only on GATT_SUCCESS.
         */
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            GattConnection connection = getConnection(address);
            // Any status other than success counts as disconnected, whatever newState says.
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            // The broadcast and the listener still fire for an address without an entry, e.g. one
            // that onDisconnect removed.
            if (connection != null) {
                connection.connected = connected;
            }
            Intent intent = new Intent(ACTION_CONNECTION_STATE);
            intent.putExtra(EXTRA_ADDRESS, address);
            intent.putExtra(EXTRA_CONNECTED, connected);
            context.sendBroadcast(intent);
            if (listener != null) {
                listener.onConnectionStateChanged(gatt.getDevice(), connected);
            }
            if (connected) {
                gatt.discoverServices();
            } else {
                onDeviceDisconnected(address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            GattConnection connection = getConnection(gatt.getDevice().getAddress());
            // A failed discovery, a link without an entry or a missing required service ends the
            // link.
            if (status != BluetoothGatt.GATT_SUCCESS || connection == null || !isRequiredServiceSupported(gatt)) {
                gatt.disconnect();
                return;
            }
            isOptionalServiceSupported(gatt);
            connection.requests = initGatt(gatt);
            nextRequest(gatt, connection);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            }
            // The queue moves on whatever the status, so one failed read does not hold up the
            // remaining requests.
            nextRequest(gatt, getConnection(gatt.getDevice().getAddress()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDescriptorWrite(gatt, descriptor);
            }
            // As with reads, a failed enable still moves the queue on.
            nextRequest(gatt, getConnection(gatt.getDevice().getAddress()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicNotified(gatt, characteristic);
        }

        /**
         * Starts only the head of the queue; the next request waits for this one's completion
         * callback, since Android runs one GATT operation at a time per link. E.g. a queue of read
         * A then enable B reads A, waits for onCharacteristicRead, and only then enables B. An
         * enable first turns notifications on locally and then writes the descriptor so that the
         * device sends them.
         */
        private void nextRequest(BluetoothGatt gatt, GattConnection connection) {
            if (connection == null || connection.requests == null) {
                return;
            }
            GattRequest request = connection.requests.poll();
            if (request == null) {
                return;
            }
            if (request.read) {
                gatt.readCharacteristic(request.characteristic);
                return;
            }
            gatt.setCharacteristicNotification(request.characteristic, true);
            BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without the descriptor no write callback will come, so the next request starts at
            // once instead of the queue stalling.
            if (descriptor == null) {
                nextRequest(gatt, connection);
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }
}
