/*
 * Little-endian helpers for OTA frames. Reader reads and writes 16-bit and 32-bit fields, and
 * Unpacker reads shorts and one-byte characters. There are also helpers for hex display and null
 * checks.
 */
package com.actions.ibluz.ota.update;

/**
 * <pre>
 * desc  : 字节工具，小端。Reader 读设备字段，Unpacker 读帧头和字符
 * </pre>
 */
class ByteUtils {

    /**
     * Stops at whichever is shorter, length or the array. For example, {0x0A, 0xFF} with length 5
     * gives "0A FF", and null gives "".
     */
    static String toHexString(byte[] data, int length) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) {
            builder.append(String.format("%02X ", data[i]));
        }
        return builder.toString().trim();
    }

    static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    static class Reader {

        /**
         * The low byte comes first, so bytes 0x34, 0x12 read as 0x1234.
         */
        static short readShort(byte[] data, int offset) {
            return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
        }

        static int readInt(byte[] data, int offset) {
            // The low half is masked so its sign bit does not spread. The high half's sign carries
            // into the int.
            return (readShort(data, offset) & 0xFFFF) | readShort(data, offset + 2) << 16;
        }

        static void writeShort(byte[] data, int offset, int value) {
            data[offset] = (byte) value;
            data[offset + 1] = (byte) (value >> 8);
        }

        /**
         * Writes the low 16 bits, then value >> 16, giving four bytes with the least significant
         * first.
         */
        static void writeInt(byte[] data, int offset, int value) {
            writeShort(data, offset, value);
            writeShort(data, offset + 2, value >> 16);
        }
    }

    static class Unpacker {

        static short readShort(byte[] data, int offset) {
            return Reader.readShort(data, offset);
        }

        /**
         * Each byte becomes a char from 0 to 255, so the text is read as Latin-1.
         */
        static char[] readChars(byte[] data, int offset, int count) {
            char[] chars = new char[count];
            for (int i = 0; i < count; i++) {
                chars[i] = (char) (data[offset + i] & 0xFF);
            }
            return chars;
        }
    }
}
