/*
 * Builds outgoing frames. buildFrame writes a 9-byte header: two fixed header bytes, then a
 * big-endian command id, payload length and rolling sequence number, then a checksum byte at index
 * 8; the payload follows. The buildX helpers supply the command id and payload for particular
 * commands. writeUnsigned lays out the big-endian fields. readUnsigned is the matching reader,
 * also used by BtCommandReceiver. The static sequence counter is advanced once per buildFrame
 * call.
 */
package com.priderio.app.smartheadset.android.bluetooth.protocol.command;

import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.Calendar;
import java.util.TimeZone;

public class PacketBuilder {

    private static final String TAG = "headset";

    /**
     * Incremented before use, so the first frame gets 1; only the low 16 bits reach the frame, so
     * 65537 is sent as 00 01.
     */
    private static int sequence = 0;

    public static int nextSequence() {
        return ++sequence;
    }

    /**
     * Big-endian read of 1, 2 or 4 bytes at offset; returns 0 for a null or too-short array and
     * for any other length. The 1-byte case is sign-extended (0xFF gives -1), and a 4-byte value
     * with the top bit set comes out negative.
     */
    public static int readUnsigned(byte[] data, int offset, int len) {
        int r = 0;
        if (data == null || data.length < (offset + len)) {
            return r;
        }
        switch (len) {
            case 1:
                r = data[offset];
                break;
            case 2:
                r = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                break;
            case 4:
                r = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                break;
            default:
                break;
        }
        return r;
    }

    /**
     * Writes data big-endian into len bytes and returns len so callers can advance their index; an
     * unsupported len, or an offset at or past the end, writes nothing and returns 0. Only offset
     * is bounds-checked, so the array must have room for all len bytes or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int writeUnsigned(byte[] tmp, int data, int offset, int len) {
        int r = 0;
        if (offset < tmp.length) {
            switch (len) {
                case 1:
                    tmp[offset] = (byte) (data & 0xFF);
                    break;
                case 2:
                    tmp[offset] = (byte) ((data >> 8) & 0xFF);
                    tmp[offset + 1] = (byte) (data & 0xFF);
                    break;
                case 4:
                    tmp[offset] = (byte) ((data >> 24) & 0xFF);
                    tmp[offset + 1] = (byte) ((data >> 16) & 0xFF);
                    tmp[offset + 2] = (byte) ((data >> 8) & 0xFF);
                    tmp[offset + 3] = (byte) (data & 0xFF);
                    break;
                default:
                    len = 0;
                    break;
            }
            r = len;
        }
        return r;
    }

    /*
     * common command
     */
    private static final int HDR1 = 0x11;
    private static final int HDR2_SEND = 0x00;

    public static final int CMD_ID_DEV_TIME_SYNC = 0x02;
    public static final int CMD_ID_DEV_HANDSHAKE = 0x03;
    public static final int CMD_ID_ERASE_MODE = 0x4D;

    /**
     * Wraps one byte, cut to its low 8 bits, as the payload of command 90.
     */
    public static byte[] buildSingleByteCmd(int value) {
        byte[] data = new byte[1];
        data[0] = (byte) value;
        return buildFrame(90, data, data.length);
    }

    /**
     * The frame is 9 + size bytes; size bytes are copied from the start of data, so data may be
     * longer than size, or null when size is 0, but must hold at least size bytes. The checksum is
     * computed with xorChecksum(tmp, 0, 7) after the header fields are written and before the
     * payload is copied.
     */
    public static byte[] buildFrame(int cmd, byte[] data, int size) {
        byte[] tmp = new byte[9 + size];

        // set header 0x11
        int index = 0;
        index += writeUnsigned(tmp, HDR1, index, 1);
        index += writeUnsigned(tmp, HDR2_SEND, index, 1);
        // set cmd id
        index += writeUnsigned(tmp, cmd, index, 2);
        // set length
        index += writeUnsigned(tmp, size, index, 2);
        // set no
        index += writeUnsigned(tmp, nextSequence(), index, 2);
        // set CRC
        index += writeUnsigned(tmp, HexUtils.xorChecksum(tmp, 0, 7), index, 1);
        // copy data
        if (data != null && size > 0) {
            System.arraycopy(data, 0, tmp, index, size);
        }
        return tmp;
    }

    /**
     * Command 92 with payload 1 for true and 0 for false.
     */
    public static byte[] buildBoolCmd(boolean switchValue) {
        byte[] values = new byte[1];
        if (switchValue) {
            values[0] = 0x01;
        } else {
            values[0] = 0x00;
        }
        return buildFrame(92, values, values.length);
    }

    /**
     * The payload is 12 bytes, not the 21 allocated, because index, the count actually written, is
     * passed as size: seven one-byte date and time fields, a 4-byte UTC offset and a trailing zero
     * byte.
     */
    public static byte[] buildTimeSync() {

        byte[] data = new byte[21];

        Calendar calendar = Calendar.getInstance();

        int yearSegment = calendar.get(Calendar.YEAR);
        // The year is sent in one byte as an offset from 2000; years up to 2000 are sent as 0.
        if (yearSegment > 2000) {
            yearSegment = yearSegment - 2000;
        } else {
            yearSegment = 0;
        }

        // Calendar.MONTH counts from 0, hence the +1, so the device sees 1 to 12.
        int monthSegment = calendar.get(Calendar.MONTH) + 1;
        int daySegment = calendar.get(Calendar.DAY_OF_MONTH);
        int hourSegment = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteSegment = calendar.get(Calendar.MINUTE);
        int secondSegment = calendar.get(Calendar.SECOND);

        // 如果是周日, getDay=0; 周一:getDay=1
        // 设备端: 0:周日, 1:周一
        int dayOfWeekSegment = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        TimeZone tz = TimeZone.getDefault();

        // getOffset returns milliseconds and includes any daylight-saving shift in effect at this
        // instant, so dividing by 1000 gives seconds despite the variable name; UTC+8 gives 28800,
        // written as 00 00 70 80.
        int zoneMS = tz.getOffset(calendar.getTimeInMillis()) / 1000;

        DebugLog.debug(TAG, "zoneMS = " + zoneMS);

        int index = 0;
        index += writeUnsigned(data, yearSegment, index, 1); // +1 byte
        index += writeUnsigned(data, monthSegment, index, 1);// +1 byte
        index += writeUnsigned(data, daySegment, index, 1); // +1 byte
        index += writeUnsigned(data, dayOfWeekSegment, index, 1); // +1 byte
        index += writeUnsigned(data, hourSegment, index, 1);   // +1 byte
        index += writeUnsigned(data, minuteSegment, index, 1); // +1 byte
        index += writeUnsigned(data, secondSegment, index, 1); // +1 byte
        index += writeUnsigned(data, zoneMS, index, 4);        // +4 byte
        index += writeUnsigned(data, 0, index, 1);             // +1 byte

        return buildFrame(CMD_ID_DEV_TIME_SYNC, data, index);
    }

    /**
     * Command 3 with the single payload byte 0xAA, giving a 10-byte frame: 11 00 00 03 00 01, the
     * sequence, the checksum, then AA.
     */
    public static byte[] buildHandshake() {
        byte[] data = new byte[1];
        data[0] = (byte) 0xAA;
        return buildFrame(CMD_ID_DEV_HANDSHAKE, data, data.length);
    }


    public static byte[] buildCmd64() {
        byte[] data = new byte[0];
        return buildFrame(64, data, data.length);
    }

    /**
     * 54 and 55 are the ids BtCommandReceiver routes to analyzeDevInfo and analyzeBatInfo; these
     * helpers send them with an empty payload.
     */
    public static byte[] buildCmd54() {
        byte[] data = new byte[0];
        return buildFrame(54, data, data.length);
    }

    public static byte[] buildCmd55() {
        byte[] data = new byte[0];
        return buildFrame(55, data, data.length);
    }


    /**
     * CMD_ID_ERASE_MODE equals 77, so this sends command 77 with payload 1.
     */
    public static byte[] buildCmd77() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x01;
        return buildFrame(CMD_ID_ERASE_MODE, data, data.length);
    }

    /**
     * The one-byte array is not sent because size is 0, so this is a header-only 9-byte frame;
     * buildCmd1 below does the same.
     */
    public static byte[] buildCmd78() {
        byte[] data = new byte[1];
        return buildFrame(78, data, 0);
    }

    public static byte[] buildCmd1() {
        byte[] data = new byte[1];
        return buildFrame(1, data, 0);
    }

    /**
     * Passing null works because buildFrame skips the copy when size is 0.
     */
    public static byte[] buildCmd91() {
        return buildFrame(91, null, 0);
    }

    public static byte[] buildCmd93() {
        return buildFrame(93, null, 0);
    }

}
