package util;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the iBluz protocol. Numbers are little-endian (low byte first).
 */
public class ByteUtils {

    public static class Converter {

        public static byte[] intToBytes(int value) {
            return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
        }

        public static short readShort(byte[] buffer, int offset) {
            return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8);
        }

        public static int readInt(byte[] buffer, int offset) {
            return (readShort(buffer, offset) & 0xFFFF) | readShort(buffer, offset + 2) << 16;
        }
    }

    /** The first length bytes in hex, separated by spaces. */
    public static String format(byte[] buffer, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(i > 0 ? " " : "").append(String.format("%02x", buffer[i] & 0xFF));
        }
        return text.toString();
    }

    /** The UTF-8 text from offset up to the first zero byte or the end of the buffer. */
    public static String readString(byte[] buffer, int offset) {
        int end = offset;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }
}
