package com.priderio.app.smartheadset.android.utils;

import java.util.zip.CRC32;

public class ByteUtils {
	/**
	 * XOR of the first dataSize bytes. It returns 0 when dataSize is 0, and {0x01, 0x03} gives
	 * 0x02.
	 */
	public static byte xorChecksum(byte[] data, int dataSize) {
		byte xor = (byte) 0;
		for(int idx = 0; idx < dataSize; idx++){
			xor ^= data[idx];
		}
		return xor;
	}
	
	public static long crc32(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		// The unsigned CRC-32 fits in a long, ranging from 0 to 2^32 - 1.
		return crc.getValue();
	}
	
	public static String toHexString(byte[] data){
		StringBuilder sb = new StringBuilder();
		for(byte b : data){
			// Lower-case pairs, each followed by a comma including the last, e.g. {0x0A, (byte)
			// 0xFF} gives "0a,ff,".
			sb.append(String.format("%02x", b)).append(",");
		}
		return sb.toString();
	}
	
	public static boolean equalsBytes(byte[] bytes1, byte[] bytes2){
		// Two null arrays are equal.
		if (bytes1 == null) {
            return (bytes2 == null);
        } else if (bytes2 == null) { 
            return false;
        } else if (bytes1 == bytes2) {
            return true;
        } else if (bytes1.length != bytes2.length) {
            return false;
        } else {
            for (int idx = 0; idx < bytes1.length; idx++) {
                if (bytes1[idx] != bytes2[idx]) {
                    return false;
                }
            }
            return true;
        }
	}
	
	public static boolean startsWith(byte[] bytes1, byte[] bytes2){
		// A null prefix matches any array, but a null array matches only a null prefix. An empty
		// prefix always matches.
		if (bytes1 == null) {
            return (bytes2 == null);
        } else if (bytes2 == null) { 
            return true;
        } else if (bytes1.length < bytes2.length) {
        	return false;
        } else {
            for (int idx = 0; idx < bytes2.length; idx++) {
                if (bytes1[idx] != bytes2[idx]) {
                    return false;
                }
            }
            return true;
        }
	}
}
