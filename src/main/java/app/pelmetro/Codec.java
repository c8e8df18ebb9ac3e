/*
 * Builds and reads the little-endian iBluz messages, a 16-byte header followed by the data. Packer
 * writes head, command, total length, arg1 and arg2 at offsets 0, 4, 6, 8 and 12, leaving bytes
 * 2-3 zero. Reader reads those fields back through ByteUtils.Converter. CommandHandler uses
 * HEADER_SIZE and Reader to split incoming messages.
 */
package app.pelmetro;

import util.ByteUtils;

/**
 * The iBluz message: a 16-byte header (head, target, command, total length with the header,
 * arg1, arg2; little-endian) followed by the data.
 */
public final class Codec {
    private static final int HEAD = 0xAA55;
    /**
     * Package-private because CommandHandler reads it to check message length and to find where
     * the data starts.
     */
    static final int HEADER_SIZE = 16;

    public static final class Reader {
        public static int readInt(byte[] buffer, int offset) {
            return ByteUtils.Converter.readInt(buffer, offset);
        }

        public static short readShort(byte[] buffer, int offset) {
            return ByteUtils.Converter.readShort(buffer, offset);
        }
    }

    public static final class Packer {
        public static byte[] pack(int command, int arg1, int arg2, byte[] data) {
            // Null data gives a header-only message of 16 bytes, and its length field reads 16.
            int dataLength = data == null ? 0 : data.length;
            byte[] message = new byte[HEADER_SIZE + dataLength];
            put(message, 0, HEAD, 2);
            put(message, 4, command, 2);
            // The total length includes the header, so 4 data bytes give 20.
            put(message, 6, message.length, 2);
            put(message, 8, arg1, 4);
            put(message, 12, arg2, 4);
            if (data != null) {
                System.arraycopy(data, 0, message, HEADER_SIZE, dataLength);
            }
            return message;
        }

        /**
         * Keeps only the first size bytes of the array that intToBytes returns.
         */
        private static void put(byte[] message, int offset, int value, int size) {
            System.arraycopy(ByteUtils.Converter.intToBytes(value), 0, message, offset, size);
        }
    }
}
