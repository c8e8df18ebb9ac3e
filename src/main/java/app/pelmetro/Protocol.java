/*
 * Defines the callback interfaces BluzClient calls, the record types it builds from received byte
 * arrays, and Packet, the one record encoded for sending. Each parsing constructor walks a local
 * pos cursor from the given offset. Single bytes are read directly as signed Java bytes,
 * multi-byte values through Codec.Reader or ByteUtils, and fixed-length blocks with
 * System.arraycopy. BluzClient multiplies the static size() methods by the item index to locate
 * each record, so each size must equal the bytes its constructor consumes. A buffer too short for
 * a record makes its constructor throw an index exception.
 */
package app.pelmetro;

import android.util.Log;

import util.ByteUtils;

import java.util.List;

public final class Protocol {
    public interface RawDataListener {
        void onRawData(byte[] data);
    }

    /**
     * what, arg1 and arg2 are the dispatched message code and arguments. BluzClient also calls
     * this for the 16642 feature answer, with arg1 carrying the feature bits.
     */
    public interface CustomInfoListener {
        void onCustomInfo(int what, int arg1, int arg2, byte[] data);
    }

    /**
     * The list listeners receive only complete records, never more than the reported count where
     * one is used; a trailing fragment of the buffer is dropped.
     */
    public interface FolderListListener {
        void onFolderList(List<FolderItem> list);
    }

    public interface IntListListener {
        void onIntList(List<IntItem> list);
    }

    /**
     * At most one of the five payload arguments is non-null in a call, and all five are null when
     * the message held only the header.
     */
    public interface ResponseListener {
        void onResponse(CommandHeader commandHeader, ConfigInfo configInfo, PlayInfo playInfo, ExtraResponse extraResponse, AudioInfo audioInfo, ShortResponse shortResponse);
    }

    public interface StatusListener {
        void onStatus(StatusInfo statusInfo);
    }

    public interface FileListListener {
        void onFileList(List<FileItem> list);
    }

    public interface DetailListener {
        void onDetail(DetailInfo detailInfo);
    }

    public interface DataListener {
        void onData(int arg, byte[] data);
    }

    public interface FolderInfoListListener {
        void onFolderInfoList(List<FolderInfo> list);
    }

    public interface FolderStatusListener {
        void onFolderStatus(FolderStatus folderStatus);
    }

    public interface AlarmListListener {
        void onAlarmList(List<AlarmInfo> list);
    }

    public interface ElementListListener {
        void onElementList(List<ElementInfo> list);
    }

    /**
     * 32-byte record: type, subtype, then a 30-byte name, giving the 1 + 1 + 30 of size().
     */
    public static class FolderItem {
        public byte[] name = new byte[30];
        public byte type;
        public byte subtype;

        public FolderItem(byte[] buffer, int offset) {
            int pos = offset;
            type = buffer[pos++];
            subtype = buffer[pos++];
            System.arraycopy(buffer, pos, name, 0, 30);
            pos += 30;
        }

        public static int size() {
            return 32;
        }
    }

    /**
     * 64-byte record: type at 0, two skipped bytes, subtype at 3, then 60 data bytes from offset
     * 4. reserved is not filled from the buffer.
     */
    public static class FileItem {
        public byte[] reserved = new byte[2];
        public byte[] data = new byte[60];
        public byte type;
        public byte subtype;

        public FileItem(byte[] buffer, int offset) {
            int pos = offset;
            type = buffer[pos++];
            pos += 2;
            subtype = buffer[pos++];
            System.arraycopy(buffer, pos, data, 0, 60);
            pos += 60;
        }

        public static int size() {
            return 64;
        }
    }

    public static class Packet {
        public byte byte0;
        public byte byte1;
        public byte byte2;
        public byte byte3;
        public byte byte4;
        public byte byte5;
        public byte byte6;

        /**
         * Returns a new 8-byte array. Bytes 0 to 6 come from the fields, and byte 7 keeps Java's
         * default value of 0.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[8];
            bytes[0] = byte0;
            bytes[1] = byte1;
            bytes[2] = byte2;
            bytes[3] = byte3;
            bytes[4] = byte4;
            bytes[5] = byte5;
            bytes[6] = byte6;
            return bytes;
        }
    }

    public static class IntItem {
        public int value;

        public IntItem() {
        }

        /**
         * Reads one 4-byte int through Codec.Reader.readInt, matching size() of 4.
         */
        public IntItem(byte[] buffer, int offset) {
            value = Codec.Reader.readInt(buffer, offset);
            int pos = offset + 4;
        }

        public static int size() {
            return 4;
        }
    }

    public static class DetailInfo {
        public byte[] text1 = new byte[64];
        public byte[] text2 = new byte[92];
        public byte[] text3 = new byte[52];
        public byte[] text4 = new byte[52];
        public byte[] text5 = new byte[52];
        public byte flag1;
        public byte flag2;
        public byte flag3;
        public byte flag4;
        public byte flag5;
        public byte flag6;

        public DetailInfo() {
        }

        /**
         * Consumes 318 bytes: flag1 and flag2, the 64-byte text1, then flag3 to flag6, each
         * followed by its block of 92, 52, 52 or 52 bytes. BluzClient parses at offset 0, so the
         * buffer needs at least 318 bytes.
         */
        public DetailInfo(byte[] buffer, int offset) {
            int pos = offset;
            flag1 = buffer[pos++];
            flag2 = buffer[pos++];
            System.arraycopy(buffer, pos, text1, 0, 64);
            pos += 64;
            flag3 = buffer[pos++];
            System.arraycopy(buffer, pos, text2, 0, 92);
            pos += 92;
            flag4 = buffer[pos++];
            System.arraycopy(buffer, pos, text3, 0, 52);
            pos += 52;
            flag5 = buffer[pos++];
            System.arraycopy(buffer, pos, text4, 0, 52);
            pos += 52;
            flag6 = buffer[pos++];
            System.arraycopy(buffer, pos, text5, 0, 52);
            pos += 52;
        }
    }

    public static class FolderInfo {
        public byte[] folderName = new byte[65];
        public short beginIndex;
        public short endIndex;
        public byte encType;

        /**
         * 70 bytes: beginIndex and endIndex as 2-byte shorts, encType, then a 65-byte name; 2 + 2
         * + 1 + 65 gives size(). The debug log runs for every record parsed.
         */
        public FolderInfo(byte[] buffer, int offset) {
            Log.d("ContentValues", "RemoteMusicFolderInfo() called with:  offset = [" + offset + "]");
            beginIndex = Codec.Reader.readShort(buffer, offset);
            int pos = offset + 2;
            endIndex = Codec.Reader.readShort(buffer, pos);
            pos += 2;
            encType = buffer[pos++];
            System.arraycopy(buffer, pos, folderName, 0, 65);
            pos += 65;
        }

        public static int size() {
            return 70;
        }

        @Override
        public String toString() {
            return " beginIndex :" + ((int) beginIndex) + " endIndex :" + ((int) endIndex) + " encType :" + ((int) encType) + " folderNameBuffer :" + folderName;
        }
    }

    public static class FolderStatus {
        public byte field1;
        public byte field2;
        public short field3;
        public String field4;
        public int field5;

        /**
         * arg is split into four bytes by ByteUtils.Converter.intToBytes: bytes 0 and 1 become
         * field1 and field2, and bytes 2 and 3 the short field3. From buffer, field4 is a string
         * read from offset 0 by ByteUtils.readString, and field5 is an int at offset 6. The log
         * line reads buffer.length, so a null buffer throws.
         */
        public FolderStatus(int arg, byte[] buffer) {
            byte[] argBytes = ByteUtils.Converter.intToBytes(arg);
            Log.d("ContentValues", "RemoteMusicFoldersStatusInfo() called with: arg1 = [" + ByteUtils.format(argBytes, argBytes.length) + "], buffer = [" + ByteUtils.format(buffer, buffer.length) + "]");
            field1 = argBytes[0];
            field2 = argBytes[1];
            field3 = ByteUtils.Converter.readShort(argBytes, 2);
            field4 = ByteUtils.readString(buffer, 0);
            field5 = ByteUtils.Converter.readInt(buffer, 6);
        }
    }

    /**
     * part1 to part5 stay null, and their flags stay 0, when the matching feature bit is clear.
     */
    public static class ElementInfo {
        public byte[] part1 = null;
        public byte[] part2 = null;
        public byte[] part3 = null;
        public byte[] part4 = null;
        public byte[] part5 = null;
        public int id;
        public byte kind;
        public byte flag1;
        public byte flag2;
        public byte flag3;
        public byte flag4;
        public byte flag5;

        // Optional blocks follow depending on the supported-feature bits.
        public ElementInfo(byte[] buffer, int offset, int features) {
            // The fixed part is the 4-byte id and the kind byte. Each set bit from 24 to 28 then
            // adds its flag byte and block, in bit order, so a clear bit shifts every later block
            // forward.
            id = Codec.Reader.readInt(buffer, offset);
            int pos = offset + 4;
            kind = buffer[pos++];
            // 16777216, 33554432, 67108864, 134217728 and 268435456 are 1 << 24 through 1 << 28.
            if ((16777216 & features) != 0) {
                flag1 = buffer[pos++];
                part1 = new byte[64];
                System.arraycopy(buffer, pos, part1, 0, part1.length);
                pos += 64;
            }
            if ((33554432 & features) != 0) {
                flag2 = buffer[pos++];
                part2 = new byte[92];
                System.arraycopy(buffer, pos, part2, 0, part2.length);
                pos += 92;
            }
            if ((67108864 & features) != 0) {
                flag3 = buffer[pos++];
                part3 = new byte[52];
                System.arraycopy(buffer, pos, part3, 0, part3.length);
                pos += 52;
            }
            if ((134217728 & features) != 0) {
                flag4 = buffer[pos++];
                part4 = new byte[52];
                System.arraycopy(buffer, pos, part4, 0, part4.length);
                pos += 52;
            }
            if ((features & 268435456) != 0) {
                flag5 = buffer[pos++];
                part5 = new byte[52];
                System.arraycopy(buffer, pos, part5, 0, part5.length);
                pos += part5.length;
            }
        }

        /**
         * Must agree with the constructor: 5 for id and kind, plus 65, 93, 53, 53 or 53 (flag byte
         * plus block) for each set bit. Only bits 24 and 25 set gives 5 + 65 + 93 = 163, and -1
         * gives 322.
         */
        public static int size(int features) {
            int length = 5;
            if ((16777216 & features) != 0) {
                // Assigning instead of adding gives the same result, because length is still 5 at
                // this point.
                length = 5 + 65;
            }
            if ((features & 33554432) != 0) {
                length += 93;
            }
            if ((features & 67108864) != 0) {
                length += 53;
            }
            if ((features & 134217728) != 0) {
                length += 53;
            }
            if ((features & 268435456) != 0) {
                return length + 53;
            }
            return length;
        }
    }

    public static class StatusInfo {
        public byte[] pad = new byte[1];
        public byte field1;
        public byte field2;
        public byte status;

        public StatusInfo() {
        }

        /**
         * Reads field1, field2 and status from three consecutive bytes and skips a fourth,
         * consuming 4 bytes; pad is not filled.
         */
        public StatusInfo(byte[] buffer, int offset) {
            int pos = offset;
            field1 = buffer[pos++];
            field2 = buffer[pos++];
            status = buffer[pos++];
            pos += 1;
        }
    }

    public static class ShortResponse {
        public byte[] pad = new byte[3];
        public byte type;

        public ShortResponse() {
        }

        /**
         * Reads type from the first byte; the next three bytes are skipped and pad is not filled.
         */
        public ShortResponse(byte[] buffer, int offset) {
            type = buffer[offset];
            int pos = offset + 1 + 3;
        }
    }

    public static class AudioInfo {
        public byte[] pad = new byte[3];
        public int field1;
        public int field2;
        public int field3;
        public int field4;

        /**
         * 8 bytes: a 2-byte short widened into field1, three single bytes into field2 to field4,
         * then three skipped bytes. Byte widening keeps the sign, so a raw 0xFF arrives as -1, not
         * 255.
         */
        public AudioInfo(byte[] buffer, int offset) {
            field1 = Codec.Reader.readShort(buffer, offset);
            int pos = offset + 2;
            field2 = buffer[pos++];
            field3 = buffer[pos++];
            field4 = buffer[pos++];
            pos += 3;
        }
    }

    public static class AlarmInfo {
        public byte[] title = new byte[32];
        public byte field1;
        public byte field2;
        public byte field3;
        public byte field4;
        public byte field5;
        public byte field6;
        public byte field7;
        public byte field8;
        public int time;

        /**
         * Sets fixed values; field2 and field7 keep 0. title is replaced by the literal's
         * getBytes() result, so its length differs from the 32 bytes the parsing constructor
         * fills.
         */
        public AlarmInfo() {
            title = new String("Alarm Stub").getBytes();
            field1 = (byte) 1;
            field3 = (byte) 0;
            field4 = (byte) 127;
            field5 = (byte) 10;
            field6 = (byte) 30;
            field8 = (byte) 3;
            time = 0;
        }

        /**
         * 44 bytes: 32-byte title, eight single-byte fields, then a 4-byte time; 32 + 8 + 4
         * matches size().
         */
        public AlarmInfo(byte[] buffer, int offset) {
            System.arraycopy(buffer, offset, title, 0, 32);
            int pos = offset + 32;
            field1 = buffer[pos++];
            field2 = buffer[pos++];
            field3 = buffer[pos++];
            field4 = buffer[pos++];
            field5 = buffer[pos++];
            field6 = buffer[pos++];
            field7 = buffer[pos++];
            field8 = buffer[pos++];
            time = Codec.Reader.readInt(buffer, pos);
            pos += 4;
        }

        public static int size() {
            return 44;
        }
    }

    public static class ConfigInfo {
        public int timeout;
        public int position;
        public int count;
        public byte sub1;
        public byte sub5;
        public byte sub0;
        public byte sub2;
        public byte sub3;
        public byte sub4;
        public byte sub6;
        public int value;

        /**
         * Sets position 0, count 10, timeout 300000, sub1 2 and sub5 1; all other fields keep Java
         * defaults.
         */
        public ConfigInfo() {
            position = 0;
            count = 10;
            timeout = 300000;
            sub1 = 0x02;
            sub5 = 1;
        }

        /**
         * 24 bytes: sub0 to sub6 in that order, one skipped byte, then value, timeout, position
         * and count as 4-byte ints. The wire order comes from this constructor, not from the field
         * declaration order.
         */
        public ConfigInfo(byte[] buffer, int offset) {
            int pos = offset;
            sub0 = buffer[pos++];
            sub1 = buffer[pos++];
            sub2 = buffer[pos++];
            sub3 = buffer[pos++];
            sub4 = buffer[pos++];
            sub5 = buffer[pos++];
            sub6 = buffer[pos++];
            pos += 1;
            value = Codec.Reader.readInt(buffer, pos);
            pos += 4;
            timeout = Codec.Reader.readInt(buffer, pos);
            pos += 4;
            position = Codec.Reader.readInt(buffer, pos);
            pos += 4;
            count = Codec.Reader.readInt(buffer, pos);
            pos += 4;
        }
    }

    public static class PlayInfo {
        public byte field1;
        public byte field2;
        public byte field3;
        public int mode;

        public PlayInfo() {
        }

        /**
         * 8 bytes: field1, field2, one skipped byte, field3, then the 4-byte mode.
         */
        public PlayInfo(byte[] buffer, int offset) {
            int pos = offset;
            field1 = buffer[pos++];
            field2 = buffer[pos++];
            pos += 1;
            field3 = buffer[pos++];
            mode = Codec.Reader.readInt(buffer, pos);
            pos += 4;
        }
    }

    public static class ExtraResponse {
        public byte[] pad = new byte[3];
        public byte type;

        public ExtraResponse() {
        }

        /**
         * Same layout as ShortResponse: a type byte followed by three skipped bytes; pad is not
         * filled.
         */
        public ExtraResponse(byte[] buffer, int offset) {
            type = buffer[offset];
            int pos = offset + 1 + 3;
        }
    }

    public static class CommandHeader {
        public byte[] reserved = new byte[2];
        public byte flags;
        public byte status;
        public byte type;
        public byte field4;
        public byte field5;
        public byte field6;
        public byte field7;
        public byte field8;
        public byte field9;
        public byte field10;
        public byte field11;
        public byte field12;
        public byte field13;
        public byte field14;
        public byte field15;
        public byte field16;
        public byte field17;
        public byte field18;
        public byte field19;
        public byte field20;
        public byte field21;
        public byte field22;

        /**
         * Only flags (31) and status (0) are set; every other field, type included, keeps 0.
         */
        public CommandHeader() {
            flags = 31;
            status = 0;
        }

        /**
         * type comes first, then flags, status and field4 to field22 one byte each, then two
         * skipped bytes; reserved is not filled. These 22 + 2 bytes match size(), which BluzClient
         * uses both to detect a payload and as the payload offset.
         */
        public CommandHeader(byte[] buffer, int offset) {
            int pos = offset;
            type = buffer[pos++];
            flags = buffer[pos++];
            status = buffer[pos++];
            field4 = buffer[pos++];
            field5 = buffer[pos++];
            field6 = buffer[pos++];
            field7 = buffer[pos++];
            field8 = buffer[pos++];
            field9 = buffer[pos++];
            field10 = buffer[pos++];
            field11 = buffer[pos++];
            field12 = buffer[pos++];
            field13 = buffer[pos++];
            field14 = buffer[pos++];
            field15 = buffer[pos++];
            field16 = buffer[pos++];
            field17 = buffer[pos++];
            field18 = buffer[pos++];
            field19 = buffer[pos++];
            field20 = buffer[pos++];
            field21 = buffer[pos++];
            field22 = buffer[pos++];
            pos += 2;
        }

        public static int size() {
            return 24;
        }
    }
}
