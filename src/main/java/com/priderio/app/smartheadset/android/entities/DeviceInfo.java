/*
 * Describes a scanned Bluetooth device and parses its advertisement bytes for a product model and
 * a device id. setBluetoothDevice takes the address and name from the device, turns the scan
 * record into hex, finds the vendor marker, reads the model and the embedded six-byte address, and
 * slices a hex id that ends with the block. It reports a match when the embedded address equals
 * the device's own, or when the model byte is 70. As a Parcelable it writes only device,
 * productModel and deviceID, so name and address are lost.
 */
package com.priderio.app.smartheadset.android.entities;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

public class DeviceInfo implements Parcelable {
    private String name;
    private BluetoothDevice device;
    private String address;
    /**
     * Product codes kept in productModel; the parser assigns N2_PRODUCT itself and otherwise
     * stores the raw model byte.
     */
    public static final int N2_PRODUCT = 1;
    public static final int IBFREE_PRODUCT = 2;
    public static final int E1020_PRODUCT = 3;
    public static final int E1001_PRODUCT = 4;
    public static final int E1004_PRODUCT = 5;

    public static final int E1020BS_PRODUCT = 6;
    public static final int E1020EN_PRODUCT = 8;

    public static final int S1001_EN_PRODUCT = 16;
    public static final int E1026_PLUS_PRODUCT = 12;
    public static final int E1026_NUBIAPODS_EN_PRODUCT = 14;
    
    private int productModel;
    private String deviceID;

    /**
     * Reads in the same order writeToParcel writes: device, productModel, deviceID; name and
     * address come back null.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {

            DeviceInfo device = new DeviceInfo();
            device.device = in.readParcelable(BluetoothDevice.class
                    .getClassLoader());
            device.productModel = in.readInt();
            device.deviceID = in.readString();
            return device;
        }

        @Override
        public DeviceInfo[] newArray(int size) {

            return new DeviceInfo[size];
        }

    };


    @Override
    public int describeContents() {

        return 0;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getName() {
        return name;
    }

    public int getProductModel() {
        return productModel;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean setBluetoothDevice(BluetoothDevice device, byte[] scanRecord) {
        // The device is stored before parsing, so it is kept even when the record is rejected. Any
        // exception, such as an index past a short record, is caught and printed, and the current
        // isDevice is returned.
        boolean isDevice = false;
        this.device = device;
        try {
            if (device != null) {
                // Normalised to lower-case without colons, so "AA:BB:CC:DD:EE:FF" becomes
                // "aabbccddeeff", the same form used in the address comparison below.
                this.address = device.getAddress().toLowerCase().replace(":", "");
                this.name = device.getName();
            }
            if (scanRecord != null && scanRecord != null && scanRecord.length > 0) {
                // The index arithmetic below treats each byte as two hex chars, so a hex index
                // halved is a byte index.
                String scanRecord16 = AppUtils.bytesToHexString(scanRecord);

                // The vendor data block is marked by the bytes ff b0 02
                if (!scanRecord16.contains("ffb002")) {
                    return false;
                }
                DebugLog.debug("DeviceInfo " + "scanRecord" + "------------------------------------------");
                // Index of the length byte that precedes the marker
                int resetLen = 24;
                String result[] = scanRecord16.split("ffb002");
                if (result != null && result.length > 1) {
                    // The hex index of the first byte-aligned marker, halved, is the marker's byte
                    // index, and the length byte sits one before it. A 20-char prefix puts the
                    // length byte at index 9.
                    int markerIndex = scanRecord16.indexOf("ffb002");
                    while (markerIndex >= 0 && markerIndex % 2 != 0) {
                        markerIndex = scanRecord16.indexOf("ffb002", markerIndex + 1);
                    }
                    // If no occurrence is byte-aligned, markerIndex ends at -1 and resetLen
                    // becomes -1/2 - 1 = -1, so the read below throws and the method returns
                    // false.
                    resetLen = markerIndex / 2 - 1;
                }
                // Unsigned value of the length byte; every id slice below ends just after byte
                // resetLen + length.
                int length = scanRecord[resetLen] & 0xff;

                // Re-checks the marker at byte level, since 255, 176 and 2 are ff, b0 and 02; a
                // wrong resetLen leaves productModel and deviceID untouched and returns false.
                if ((scanRecord[resetLen + 1] & 0xff) == 255 && (scanRecord[resetLen + 2] & 0xff) == 176 && (scanRecord[resetLen + 3] & 0xff) == 2) {
                    // Marker is followed by the model byte and the 6-byte device address
                    byte[] address = new byte[6];
                    productModel = scanRecord[resetLen + 4] & 0xff;
                    for (int i = 0; i < 6; ++i) {
                        address[i] = scanRecord[resetLen + 5 + i];
                    }
                    String mcAddress = AppUtils.bytesToHexString(address).toLowerCase();
                    String dvbAddress = device.getAddress().toLowerCase().replace(":", "");
                    DebugLog.debug("DeviceInfo scanRecord productModel = " + productModel);

                    // Model 70 carries a 24-char id and is reported as N2
                    if (productModel == 70) {
                        // With resetLen 9 and length 26 the end is 2*(9+26+1) = 72, so the id is
                        // hex 48 to 72, the last 12 bytes. isDevice is set without any address
                        // check.
                        deviceID = scanRecord16.substring(2 * (resetLen + length + 1) - 24, 2 * (resetLen + length + 1));
                        productModel = N2_PRODUCT;
                        isDevice = true;
                    } else if (2 * (resetLen + length + 1) - 32 < 0) {
                        deviceID = scanRecord16.substring(2 * (resetLen + 11), 2 * (resetLen + 11) + 32);
                    } else {
                        // Otherwise the id is the last 16 bytes of the block; resetLen 9 and
                        // length 30 give hex 48 to 80.
                        deviceID = scanRecord16.substring(2 * (resetLen + length + 1) - 32, 2 * (resetLen + length + 1));
                    }

                    // Other models count only when the embedded address matches the advertiser's,
                    // though productModel and deviceID are still set when it does not.
                    if (mcAddress.equals(dvbAddress)) {
                        isDevice = true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDevice;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setProductModel(int productModel) {
        this.productModel = productModel;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match CREATOR's reads, so a new field has to be added to both in
        // the same position.
        out.writeParcelable(device, flags);
        out.writeInt(productModel);
        out.writeString(deviceID);
    }
}
