/*
 * Turns a raw byte stream into framed packets and passes their contents on as in-process
 * broadcasts. appendData stores incoming bytes in a 15000-byte circular array tracked by
 * writeIndex and readIndex. A background thread, started by the constructor, polls that buffer and
 * realigns on a 0x01 start byte. It checks each 9-byte header against its checksum byte and, once
 * the whole payload has arrived, passes the command id and payload to dispatchCommand. Depending
 * on the id, the payload is rebroadcast unchanged through LocalBroadcastManager, or parsed into
 * device info, battery info or a log record, stored on the application's device object and
 * broadcast under its own action. The recvBuffer monitor guards the index updates shared by the
 * appending caller and the thread.
 */
package com.priderio.app.smartheadset.android.bluetooth.protocol.command;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.Locale;

public final class BtCommandReceiver {

    private static final String TAG = "headset";

    /**
     * Capacity of the ring; once more than this many unread bytes pile up, appendData drops the
     * oldest ones by moving readIndex forward.
     */
    private final static int RECV_BUFF_SIZE = 15000;
    private final byte[] recvBuffer = new byte[RECV_BUFF_SIZE];
    /**
     * Created lazily by getInstance; the first caller's Context is the one kept and used for every
     * broadcast.
     */
    private static BtCommandReceiver instance = null;

    /**
     * Logical positions, not array offsets: a byte sits at index % RECV_BUFF_SIZE, writeIndex -
     * readIndex is the unread count, and both are volatile so the receive thread sees changes made
     * by appendData.
     */
    private volatile int writeIndex = 0;
    private volatile int readIndex = 0;
    private Context context;
    /**
     * Loop flag for ReceiveThread, set true in that thread's constructor before start() is called.
     */
    private boolean running = false;


    /**
     * Starting the thread here means parsing runs from the moment the singleton exists, polling
     * even while the buffer is empty.
     */
    private BtCommandReceiver(Context context) {
        this.context = context;
        new ReceiveThread().start();
    }

    /**
     * Returns the shared receiver and creates it, which starts its thread, on the first call only;
     * the context argument of later calls is ignored.
     */
    public static BtCommandReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new BtCommandReceiver(context);
        }
        return instance;
    }

    /**
     * Copies the non-zero bytes of bytes[index, index + count) into a String in the platform
     * default charset, so zero padding anywhere in the field, not only at its end, is dropped;
     * e.g. 'A', 0, 'B', 0 with count 4 gives "AB". Returns null for a null array, an array shorter
     * than count, or a count of zero, and an empty string when every byte is zero.
     */
    private String extractString(byte[] bytes, int index, int count) {
        byte[] buff = new byte[count];

        if (bytes == null || bytes.length < count) {
            return null;
        }

        if (count <= 0) {
            return null;
        }
        int validCount = 0;
        for (int i = index; i < index + count; i++) {
            // Positions past the end of the array are skipped, so a field that runs off the end
            // comes back shortened instead of throwing.
            if (bytes.length > i) {
                if (bytes[i] != 0) {
                    buff[validCount] = bytes[i];
                    validCount++;
                }
            }
        }

        if (buff.length > 0) {
            return new String(buff, 0, validCount);
        }
        return null;
    }


    /**
     * Routes one checksum-verified packet by its command id: most ids are rebroadcast raw through
     * sendResponse, 82 goes through sendOtaResponse, 13, 54 and 55 are parsed here, and unknown
     * ids are ignored. It runs on the receive thread, so a slow handler holds up parsing of later
     * packets.
     */
    private void dispatchCommand(int cmd, byte[] data) {
        DebugLog.debug(TAG, "dealCommandData type = " + cmd);
        DebugLog.debug(TAG, "dealCommandData: " + HexUtils.toHexString(data));
        switch (cmd) {
            case 1:
            case 3:
            case 10:
                sendResponse(cmd, data);
                break;
            case 13:
                analyzeLogData(data);
                break;
            case 44:
                int fileVer = 0;
                if (data.length > 1) {
                    fileVer = (Byte.toUnsignedInt(data[0]) << 8) + Byte.toUnsignedInt(data[1]);
                }
                sendResponse(cmd, data);
                break;
            case 45:
                sendResponse(cmd, data);
                break;
            case 54:
                analyzeDevInfo(data);
                break;
            case 55:
                analyzeBatInfo(data);
                break;
            case 56:
            case 57:
            case 58:
            case 62:
            case 63:
            case 64:
            case 72:
            case 77:
                sendResponse(cmd, data);
                break;
            case 78:
                // the payload carries the classic BT address in reversed byte order
                if (data != null && data.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Only a 7-byte payload is formatted: bytes 6 down to 1 are joined with ':'
                    // (no separator after byte 1) and byte 0 is left out; the payload is forwarded
                    // whatever its length.
                    if (data.length == 7) {
                        int i = 6;
                        while (i > 0) {
                            if (i > 1) {
                                stringBuilder.append(HexUtils.toHexByte(data[i])).append(":");
                            } else {
                                stringBuilder.append(HexUtils.toHexByte(data[i]));
                            }
                            i--;
                        }
                        DebugLog.debug(TAG, "CMD_ID_CLASS_BT_STATUS class bt address = " + stringBuilder);
                    }
                }
                sendResponse(cmd, data);
                break;
            case 81:
                sendResponse(cmd, data);
                break;
            case 82:
                sendOtaResponse(cmd, data);
                break;
            case 85:
            case 86:
            case 90:
            case 91:
            case 92:
            case 93:
                sendResponse(cmd, data);
                break;
            default:
                break;
        }
    }


    /**
     * cmd is a long, so the CMD extra is stored as a long and receivers must read it with
     * getLongExtra; an empty payload is only logged and nothing is broadcast.
     */
    private void sendResponse(long cmd, byte[] data) {
        if (data.length == 0) {

            DebugLog.error(TAG, "no motion data");

        } else {
            Intent sendIntent = new Intent("com.priderio.app.n2.bluetooth.response");
            sendIntent.putExtra("CMD", cmd);
            sendIntent.putExtra("DATA", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
        }
    }

    /**
     * Same rules as sendResponse, but the broadcast uses a separate action string, so only
     * receivers registered for that action get these packets.
     */
    private void sendOtaResponse(long cmd, byte[] data) {
        if (data.length == 0) {
            DebugLog.error(TAG, "no motion data");
        } else {
            Intent sendIntent = new Intent("com.priderio.app.n2.bluetooth.ota.response");
            sendIntent.putExtra("CMD", cmd);
            sendIntent.putExtra("DATA", data);
            LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
        }
    }


    /**
     * Expects at least 79 bytes in a fixed layout: zero-padded text fields at offsets 0 (12
     * bytes), 12 (12), 24, 34, 44 and 54 (10 each) and 64 (8), then a big-endian year at 72-73 and
     * one byte each for month, day, hour, minute and second at 74-78. Shorter payloads are logged
     * and dropped.
     */
    private void analyzeDevInfo(byte[] data) {
        DebugLog.debug(TAG, "analyzeDevInfoCommand " + HexUtils.toHexString(data));

        if (data == null || data.length < 79) {
            DebugLog.error(TAG, "dev info data too short");
            return;
        }

        String devName = extractString(data, 0, 12);
        String manuallName = extractString(data, 12, 12);
        String fwVer = extractString(data, 24, 10);
        String swVer = extractString(data, 34, 10);
        String hwVer = extractString(data, 44, 10);
        String modelNum = extractString(data, 54, 10);
        String serNum = extractString(data, 64, 8);
        // Example: year bytes 0x01 0x02 give 258, which the format below pads to "0258".
        int buildYear = ((data[72] & 0xff) << 8) | (data[73] & 0xff);
        int buildMonth = (data[74] & 0xff);
        int buildDay = (data[75] & 0xff);
        int buildTimeH = (data[76] & 0xff);
        int buildTimeM = (data[77] & 0xff);
        int buildTimeS = (data[78] & 0xff);
        // Builds a 14-digit year-month-day-hour-minute-second string; each field is zero-padded
        // but not range-checked, so a byte above 99 widens its slot.
        String buildTime = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", buildYear, buildMonth, buildDay, buildTimeH, buildTimeM, buildTimeS);
        // The parsed values are stored on the application's device object before the broadcast
        // goes out, so a DEV_INFO listener can read them from either place.
        SmartHeadsetAppliaction.getInstance().getN2Device().setDevName(devName);
        SmartHeadsetAppliaction.getInstance().getN2Device().setManuallName(manuallName);
        SmartHeadsetAppliaction.getInstance().getN2Device().setFwVer(fwVer);
        SmartHeadsetAppliaction.getInstance().getN2Device().setSwVer(swVer);
        SmartHeadsetAppliaction.getInstance().getN2Device().setHwVer(hwVer);
        SmartHeadsetAppliaction.getInstance().getN2Device().setModelNum(modelNum);
        SmartHeadsetAppliaction.getInstance().getN2Device().setSerNum(serNum);
        SmartHeadsetAppliaction.getInstance().getN2Device().setBuildTime(buildTime);

        DebugLog.debug(TAG, "DEV_INFO devName = " + devName + "  manuallName = " + manuallName +
                "  fwVer = " + fwVer + "  swVer = " + swVer + "  hwVer = " + hwVer + "  modelNum = " + modelNum +
                "  serNum = " + serNum + "  buildTime = " + buildTime);

        Intent devInfoIntent = new Intent("com.bitaxon.action.DEV_INFO");
        devInfoIntent.putExtra("dev_name", devName);
        devInfoIntent.putExtra("manual_name", manuallName);
        devInfoIntent.putExtra("fw_ver", fwVer);
        devInfoIntent.putExtra("sw_ver", swVer);
        devInfoIntent.putExtra("hw_ver", hwVer);
        devInfoIntent.putExtra("model_num", modelNum);
        devInfoIntent.putExtra("serial_num", serNum);
        devInfoIntent.putExtra("build_time", buildTime);
        LocalBroadcastManager.getInstance(context).sendBroadcast(devInfoIntent);

    }

    /**
     * Reads three bytes: level, percentage and charge state. They are signed Java bytes and the
     * int casts keep the sign, so 0xFF arrives as -1; payloads under 3 bytes are logged and
     * dropped.
     */
    private void analyzeBatInfo(byte[] data) {
        if (data == null || data.length < 3) {
            DebugLog.error(TAG, "bat info data too short");
            return;
        }
        byte batLevel = data[0];
        byte batPercentage = data[1];
        byte chargeState = data[2];
        SmartHeadsetAppliaction.getInstance().getN2Device().setBatLevel(batLevel);
        SmartHeadsetAppliaction.getInstance().getN2Device().setBatPercentage(batPercentage);
        SmartHeadsetAppliaction.getInstance().getN2Device().setChargeState(chargeState);
        // The application-wide battery value takes the percentage byte, not the level byte.
        SmartHeadsetAppliaction.getInstance().setBatteryLevel(batPercentage);
        DebugLog.debug(TAG, "batLevel = " + batLevel + "  batPercentage = " + batPercentage + "  chargeState = " + chargeState);

        Intent batInfoIntent = new Intent("com.bitaxon.action.BAT_INFO");
        batInfoIntent.putExtra("bat_level", (int) batLevel);
        batInfoIntent.putExtra("bat_percentage", (int) batPercentage);
        batInfoIntent.putExtra("charge_state", (int) chargeState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(batInfoIntent);
    }


    /**
     * Walks the payload as tagged records: tag 1 is a one-byte filler, tag 2 is followed by five
     * 4-byte big-endian fields and a 64-byte zero-padded file name (85 bytes in all), and any
     * other byte ends the scan. A later tag-2 record overwrites an earlier one, so only the last
     * is logged and broadcast.
     */
    private void analyzeLogData(byte[] data) {

        if (data == null || data.length < 1) return;

        int faultID = 0;
        int programCounter = 0;
        int errorInfo = 0;
        int errCode = 0;
        int lineNum = 0;
        String fileName = "";

        int i = 0;
        while (i < data.length) {
            switch (data[i]) {
                case 1:
                    i++;
                    break;
                case 2:
                    // The pre-increment steps past the tag byte; each field that readUnsigned
                    // cannot read in full becomes 0, and a value with the top bit set comes out
                    // negative.
                    faultID = PacketBuilder.readUnsigned(data, ++i, 4);
                    i += 4;
                    programCounter = PacketBuilder.readUnsigned(data, i, 4);
                    i += 4;
                    errorInfo = PacketBuilder.readUnsigned(data, i, 4);
                    i += 4;
                    errCode = PacketBuilder.readUnsigned(data, i, 4);
                    i += 4;
                    lineNum = PacketBuilder.readUnsigned(data, i, 4);
                    i += 4;
                    // extractString returns null when the whole payload is under 64 bytes, and the
                    // concatenation below prints that as "null".
                    fileName = extractString(data, i, 64);
                    i += 64;
                    break;
                default:
                    i = data.length;
                    break;
            }
        }

        String logData = "fault_id:" + faultID + "\npc:" + programCounter +
                "\nerror_info:" + errorInfo + "\nerr_code:" + errCode + "\nline_num:" +
                lineNum + "\nfileName:" + fileName;

        DebugLog.writeToFile(TAG, logData);


        Intent logDataIntent = new Intent("com.bitaxon.action.EXTRACT_LOG");
        logDataIntent.putExtra("log_data", logData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(logDataIntent);

    }


    /**
     * Discards all buffered bytes by rewinding both indices; the array contents stay as they are
     * until later appends overwrite them.
     */
    public void reset() {
        writeIndex = 0;
        readIndex = 0;
    }

    /**
     * Append more data from the remote BT client to the receive ring buffer.
     */
    public void appendData(byte[] data) {
        DebugLog.debug(TAG, "HeadIndex = " + writeIndex);

        if (data != null) {
            // Bytes are written from the current logical write position, wrapping with %
            // RECV_BUFF_SIZE; a null array is ignored and an empty one changes nothing.
            int curIndex = writeIndex;
            synchronized (recvBuffer) {
                for (byte d : data) {
                    recvBuffer[((curIndex++) % RECV_BUFF_SIZE)] = d;
                }
                // Overflow keeps only the newest RECV_BUFF_SIZE bytes: with readIndex 0,
                // writeIndex 14990 and a 20-byte append, writeIndex becomes 15010 and readIndex
                // moves to 10, dropping the 10 oldest unread bytes.
                writeIndex += data.length;

                // 是否写越界
                if (writeIndex - readIndex > RECV_BUFF_SIZE) {
                    // 移动读指针
                    readIndex = writeIndex - RECV_BUFF_SIZE;
                }

                // 如果读指针越过BUFF_SIZE大小
                // 则读写指针统一回退BUFF_SIZE大小
                if (readIndex >= RECV_BUFF_SIZE) {
                    // Taking the same ring size off both keeps the numbers small while every index
                    // % RECV_BUFF_SIZE and the unread count stay unchanged; e.g. 15000 and 15020
                    // become 0 and 20.
                    readIndex -= RECV_BUFF_SIZE;
                    writeIndex -= RECV_BUFF_SIZE;
                }
            }
        }
    }


    /**
     * Unread byte count, computed from the two volatile indices without taking the recvBuffer
     * lock.
     */
    public int availableCount() {
        return writeIndex - readIndex;
    }


    /**
     * Polling parser: each pass either consumes one complete packet, drops one byte to realign, or
     * sleeps briefly while waiting for more data.
     */
    private class ReceiveThread extends Thread {

        /**
         * Scratch copy of the 9-byte header: 0x01 start byte, big-endian command id at bytes 2-3,
         * big-endian payload length at 4-5, checksum at byte 8.
         */
        final byte[] frame = new byte[9];
        int index = 0;

        public ReceiveThread() {
            running = true;
        }

        @Override
        public void run() {
            while (running) {
                int count = availableCount();
                // skip bytes until a frame starting with 0x01 is at the read position
                if (count <= 0 || (recvBuffer[readIndex % RECV_BUFF_SIZE] == 0x01)) {
                    // The header is copied without advancing readIndex, so if the payload is still
                    // incomplete the same header is read again on the next pass.
                    if (count >= 9) {
                        index = readIndex;
                        for (int i = 0; i < 9; i++) {
                            index %= RECV_BUFF_SIZE;
                            frame[i] = recvBuffer[index];
                            index++;
                        }

                        // Only header bytes feed the checksum, so payload bytes are not verified.
                        // A mismatch drops just the start byte, so a real packet starting inside
                        // this header can still be found.
                        if (HexUtils.xorChecksum(frame, 0, 7) == frame[8]) {
                            // analyze header
                            int cmdType = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                            int msgLen = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
                            if (count >= 9 + msgLen) {
                                byte[] data = new byte[msgLen];
                                // readIndex moves past header and payload in one locked step, so
                                // appendData's overflow handling cannot move it in between.
                                synchronized (recvBuffer) {
                                    readIndex += 9;
                                    index = readIndex;
                                    for (int j = 0; j < msgLen; j++) {
                                        index %= RECV_BUFF_SIZE;
                                        data[j] = recvBuffer[index];
                                        index++;
                                    }
                                    readIndex += msgLen;
                                }
                                // Dispatch runs outside the lock, so appends are not blocked while
                                // a handler works.
                                dispatchCommand(cmdType, data);
                            } else {
                                try {
                                    // Short wait for the rest of the payload; an interrupt is only
                                    // printed and the loop goes on.
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            DebugLog.debug(TAG, "crc not match");
                            synchronized (recvBuffer) {
                                readIndex++;
                            }
                        }
                    } else {
                        try {
                            // Reached with fewer than 9 unread bytes, an empty buffer included,
                            // since the count <= 0 test above sends that case here as well.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any byte other than 0x01 at the read position is discarded one at a time
                    // until a start byte lines up.
                    DebugLog.debug(TAG, "mRecvBuff[mTailIndex] != 0x01");
                    synchronized (recvBuffer) {
                        readIndex++;
                    }
                }
            }
        }
    }

}
