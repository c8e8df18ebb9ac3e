package com.priderio.app.smartheadset.android.pwm.log;

/**
 * Formats bytes as hex text and packs arrays of 0/1 ints into bytes, most significant bit first.
 */
public class HexBitConverter {

    public static String toHexString(byte[] buffer) {
        String strs = "";
        if (buffer != null) {
            StringBuffer sb = new StringBuffer(buffer.length);
            for (int a = 0; a < buffer.length; a++) {
                // Masking with 0xFF keeps the value in 0..255, so a negative byte prints as two
                // digits: (byte)-48 gives "d0", not "ffffffd0".
                String s = Integer.toHexString(buffer[a] & 0xFF);
                sb.append("0x");
                // Pads single digits, so 10 prints as "0x0a".
                if (s.length() < 2) {
                    sb.append(0);
                }
                // Every entry, the last included, ends with ", ". Null input gives an empty
                // string.
                sb.append(s.toLowerCase() + ", ");
            }
            strs = sb.toString();
        }
        return strs;

    }

    /**
     * when execute packBits(buffer), you must attention to consider
     * whether your int array if sufficient for 8bit/byte
     */
    public static String toHexString(int[] buffer) {
        return toHexString(packBits(buffer));
    }


    /**
     * This function will pack int array to bytes array. <br> buffer array should
     * be &quot;0&quot; or &quot;1&quot; (other values count as 0) and length is
     * sufficient for 8 bit or byte. <br> example: <br> input: <br>
     * int[] buffer = {1,1,0,1,0,0,0,0};
     * <br>output: <br> byte[] retBuffer = {(byte)0xd0};
     */
    public static byte[] packBits(int[] buffer) {
        byte[] retBuffer = null;
        if (buffer != null && buffer.length >= 0) {
            int splitLen = 8;
            int packBitsLen = buffer.length;
            // Rounds up, so 9 bits need 2 bytes.
            int packBytesLen = packBitsLen % splitLen == 0 ? packBitsLen / splitLen : packBitsLen / splitLen + 1;
            retBuffer = new byte[packBytesLen];

            String tmpStr = "";
            for (int i = 0; i < buffer.length; i++) {
                if (i % splitLen == 0) {
                    tmpStr = "";
                }
                if (buffer[i] == 0 || buffer[i] == 1) {
                    tmpStr += buffer[i];
                } else {
                    tmpStr += "0";
                }
                // A byte is written only when a group of eight completes, so a shorter trailing
                // group leaves its byte at 0.
                if (i % splitLen == (splitLen - 1)) {
                    // Base 2 maps "11010000" to 208, which the cast stores as (byte)0xd0.
                    retBuffer[i / splitLen] = (byte) Integer.parseInt(tmpStr, 2);
                }
            }
        }
        return retBuffer;

    }
}
