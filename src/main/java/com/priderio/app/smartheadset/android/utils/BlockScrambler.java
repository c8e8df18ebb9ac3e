/*
 * Decodes a short block of byte values: transform expands the first value into a chain of round
 * keys, each made by mixByte from the previous key and its index. It then runs unmixByte on each
 * later value with the key of the position before it. mixByte and unmixByte use the same XOR,
 * nibble rotation and per-nibble table steps, in opposite order.
 */
package com.priderio.app.smartheadset.android.utils;

public class BlockScrambler {
    private static final int[] indexTable = new int[]{0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf};
    private static final int[] sbox1 = new int[]{0x4, 0x8, 0x5, 0x1, 0xF, 0xC, 0x0, 0x2, 0xE, 0xD, 0x3, 0x6, 0x9, 0x7, 0xB, 0xA};
    private static final int[] sbox2 = new int[]{0x6, 0x3, 0x7, 0xA, 0x0, 0x2, 0xB, 0xD, 0x1, 0xC, 0xF, 0xE, 0x5, 0x9, 0x8, 0x4};
    private static final int[] sbox3 = new int[]{0x5, 0xA, 0x8, 0xE, 0x0, 0x7, 0xF, 0x1, 0xC, 0x6, 0x2, 0xD, 0x9, 0x3, 0xB, 0x4};
    private static final int[] sbox4 = new int[]{0x4, 0x7, 0xA, 0xD, 0xF, 0x0, 0x9, 0x5, 0x2, 0xC, 0x1, 0xE, 0x8, 0xB, 0x3, 0x6};
    /**
     * Static, so every call to transform overwrites the same entries 0..size-2, and those entries
     * are shared with any other call.
     */
    private static int[] roundKeys = new int[16];

    // XORs the two values, permutes the bits and substitutes both nibbles
    private static int mixByte(int ind, int keyInd) {
        int tmp = (ind ^ keyInd);
        // Rotates the low nibble left and the high nibble right by one bit, so 0x18 becomes 0x81.
        tmp = (((tmp << 1) & 0xe) | ((tmp >> 1) & 0x70) | (((tmp << 3) & 0x80) | ((tmp >> 3) & 0x01)));
        return (((sbox1[(tmp >> 4) & 0x0F]) << 4) | sbox3[tmp & 0x0F]);
    }

    // Derives round keys from data[0] and decodes data[1..size-1] into key[0..size-2]
    public static boolean transform(int[] data, int[] key, int size) {
        // Size is capped at 16, the length of roundKeys and indexTable. Data must have at least
        // size entries, and always at least one because data[0] is read first. Key must have at
        // least size-1 entries.
        if (size > 16) {
            return false;
        }
        int i, j;
        roundKeys[0] = data[0];
        for (i = 1; i < size - 1; i++) {
            roundKeys[i] = mixByte(roundKeys[i - 1], indexTable[i]);
        }
        for (i = 1; i < size; i++) {
            key[i - 1] = unmixByte(data[i], roundKeys[i - 1]);
        }
        return true;
    }

    // Inverse substitution of both nibbles, bit permutation, then XOR with the round key
    private static int unmixByte(int ind, int keyInd) {
        int tmp = ((sbox2[(ind >> 4) & 0x0F] << 4) | sbox4[ind & 0x0F]);
        // Rotates the high nibble left and the low nibble right, which undoes the rotation in
        // mixByte: 0x81 gives back 0x18.
        tmp = (((tmp << 1) & 0xE0) | ((tmp >> 1) & 0x07) | (((tmp & 0x80) >> 3) | ((tmp & 0x01) << 3)));

        return (tmp ^ keyInd);
    }

    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
