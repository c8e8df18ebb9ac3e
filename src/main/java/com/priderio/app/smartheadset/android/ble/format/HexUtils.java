/*
 * Small hex and checksum helpers over byte arrays: an XOR checksum over an inclusive range, plus
 * uppercase hex text for one byte or a whole buffer, where the text helpers catch any exception,
 * log it and return an empty string.
 */
package com.priderio.app.smartheadset.android.ble.format;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class HexUtils {
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	// XOR of the bytes from start to end, both inclusive
	public static int xorChecksum(byte[] bytearray, int start, int end){
		int checksum = 0;
		int len = bytearray.length;
		// An end past the array is clamped to the last index, but start is used as given; each
		// byte is sign-extended before the XOR, so a single 0x80 gives -128.
		if (end >= len) end = len - 1;

		for (int i = start; i <= end; i++)
			checksum ^= bytearray[i];

		return checksum;
	}

	public static String toHexByte(byte b)  {
		String r = "";
		try {
			// The high nibble is masked before shifting, so negative bytes still map to 0..15;
			// (byte)0xA5 gives "A5".
			r = String.valueOf(HEX_DIGITS[(b & 0xf0) >>> 4]) + HEX_DIGITS[b & 0xf];
		} catch (Exception e) {
			DebugLog.debug("xjp","toHexString Exception "+e.getMessage());
			e.printStackTrace();
		}
		return r;
	}
	
	public static String toHexString(byte[] buffer) {
		String r = "";
		try {
			if (buffer != null) {
				StringBuilder kq = new StringBuilder(buffer.length * 2);

				for (byte b : buffer) {
					kq.append(HEX_DIGITS[(b & 0xf0) >>> 4]);
					kq.append(HEX_DIGITS[b & 0x0f]);
					// Every byte, the last included, is followed by a space, so {0x01, 0xFF} gives
					// "01 FF " with a trailing space; a null buffer gives "".
					kq.append(' ');
				}
				r = kq.toString();
			}
		} catch (Exception e) {
			DebugLog.debug("xjp", "toHexString Exception " + e.getMessage());
			e.printStackTrace();
		}
		return r;
	}
}
