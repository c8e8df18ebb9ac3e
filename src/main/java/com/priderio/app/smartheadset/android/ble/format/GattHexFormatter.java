/*
 * Renders the value bytes of a Bluetooth GATT characteristic or descriptor as uppercase hex pairs
 * joined by dashes, with both entry points handing the raw value to toHexDump.
 */
package com.priderio.app.smartheadset.android.ble.format;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GattHexFormatter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String fromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return toHexDump(characteristic.getValue());
    }

    public static String fromDescriptor(BluetoothGattDescriptor descridptor) {
        return toHexDump(descridptor.getValue());
    }

    public static String toHexDump(byte[] buffer) {
        // Null or empty input returns an empty string with no prefix, which also keeps the array
        // size below from going negative.
        if (buffer == null || buffer.length == 0) return "";

        // Two digits per byte plus one dash between neighbours: bytes {0x0A, 0xFF} need 3*2-1 = 5
        // chars and give "(0x) 0A-FF".
        char[] chars = new char[3 * buffer.length - 1];
        for (int i = 0; i < buffer.length; i++) {
            // Masking lifts the signed byte into 0..255, so both digit lookups stay within the 16
            // entries; byte -1 becomes 255 and prints "FF".
            int v = buffer[i] & 0xFF;
            chars[i * 3] = HEX_DIGITS[v >>> 4];
            chars[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            if (i != buffer.length - 1) {
                chars[i * 3 + 2] = '-';
            }
        }
        return "(0x) " + new String(chars);
    }
}
