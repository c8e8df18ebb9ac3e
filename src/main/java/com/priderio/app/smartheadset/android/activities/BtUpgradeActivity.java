/*
 * Runs a Bluetooth firmware upgrade (OTA) of a headset from the file at
 * DeviceConstants.firmwareFilePath, treating its last four bytes as a trailing CRC. readyOta
 * queues MSG_ON_CONNECT on a background OtaHandler thread. On connect, sendFileInfo writes a
 * file-info packet. A 0x81 reply leads to the config block (loadOtaConfig, sendNextConfigPacket);
 * a 0x87 verdict then leads to loadNewProfile and sendNextPacket, which advance on 0x83, ACK or
 * NAK replies until a 0x84 verdict. If no reply arrives within 5 s, the older loadFile format is
 * used instead. state, packetIndex and subPacketIndex are shared between the OTA thread and the
 * device callbacks under lock, and all UI changes go through uiHandler.
 */
package com.priderio.app.smartheadset.android.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.entities.DeviceType;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.ByteUtils;
import com.priderio.app.smartheadset.android.utils.PacketUtils;
import com.priderio.app.smartheadset.android.utils.PreferenceStore2;
import app.prefs.PrefsHelper;
import app.prefs.listener.ValueCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Abstract screen for the upgrade: subclasses supply the link (writePacket, onConnectRequested,
 * getPacketPayloadSize), the UI hooks and the timeout wrap-up, while this class builds packets and
 * runs the protocol. As a ValueCallback it receives connection changes through acceptBoolean and
 * device replies through acceptBytes.
 */
public abstract class BtUpgradeActivity extends WakeLockActivity implements ValueCallback {
    /**
     * Read again by each loader and by sendFileInfo on every attempt, so replacing the file
     * between attempts changes what is sent.
     */
    protected final String filePath = DeviceConstants.firmwareFilePath;
    protected final String binFileName = "upgrade.bin";
    protected final String upgradeTag = "upgrade";
    /**
     * The values do not follow the order of the flow: STATE_OTA_ERROR (4) is below STATE_OTA_ING
     * (5). canStartOta only admits STATE_IDLE, STATE_OTA_ERROR and STATE_OTA_COMPLETE, so code
     * must compare states for equality, never by order.
     */
    public final static int STATE_IDLE = 0;
    protected final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    protected final static int STATE_OTA_ING = 5;
    protected final static int STATE_OTA_ERROR = 4;
    protected final static int STATE_OTA_COMPLETE = 6;
    protected final static int STATE_OTA_CONFIG = 7;

    // messages handled by the OTA thread
    protected static final int MSG_ON_CONNECT = 128;
    /**
     * Besides being queued directly after a final verdict, this is the arg2 of the 30 s transfer
     * timeout and the 5 s config timeout, so each of those ends in onOtaTimeout on the OTA thread.
     */
    protected static final int MSG_ON_TIMEOUT = 129;
    protected static final int LOAD_FILE = 130;
    protected static final int START_OTA = 131;
    protected static final int MSG_SEND_MESSAGE = 132;
    protected static final int MSG_SEND_INFO = 133;
    protected static final int LOAD_NEW_PROFILE = 134;
    protected static final int MSG_RESEND = 136;
    protected static final int LOAD_LEGACY_PROFILE = 137;
    protected static final int MESSAGE_LOAD_OTA_CONFIG_FILE = 144;
    protected static final int START_OTA_CONFIG = 145;
    protected static final int MSG_SEND_CONFIG_MESSAGE = 146;

    protected boolean stopped = false;

    /**
     * Fixed chunk size of the old format built by loadFile; unlike the other loaders it ignores
     * getPacketPayloadSize.
     */
    public static final int MAX_PAYLOAD = 256;
    // OTA 数据按 CRC 分组，每组包含若干数据包
    protected byte[][][] profileData;
    //packet index表示当前发到的 第几个 packet的个数
    protected int packetIndex = 0;
    //sub packet index表示 一个packet 里面的第几个子包
    protected int subPacketIndex = 0;
    /**
     * Little-endian value of bytes 9 and 10 of the 0x81 file-info reply, stored by acceptBytes.
     */
    protected int deviceVersion;
    /**
     * True selects the new-format rules in sendNextPacket: sends ignore writeReady, and the last
     * group is awaited like any other instead of ending the OTA as soon as it is written.
     */
    protected boolean newProfileSupported = false;

    /**
     * Config block from loadOtaConfig, split into packets that each start with 0x86; null after a
     * load failure or onConfigFailed.
     */
    protected byte[][] configData;
    protected int configPacketIndex = 0;

    /**
     * Set only by loadNewProfile; progress is computed from the number of groups in profileData
     * instead.
     */
    protected int totalPacketCount = 0;

    /**
     * Volatile because it is written on the OTA thread and in device callbacks and read on the
     * main thread in closeScreen and readyOta.
     */
    protected volatile int state = STATE_IDLE;

    protected BluetoothDevice bluetoothDevice;

    /**
     * Serialises the send methods on the OTA thread with acceptBytes and resendAfter, so a reply
     * can never change packetIndex or subPacketIndex halfway through choosing and writing a
     * packet.
     */
    protected final Object lock = new Object();
    /**
     * Gates old-format sends in sendNextPacket; onWriteAck sets it true.
     */
    protected volatile boolean writeReady = true;

    /**
     * Replies compared by exact content. ACK moves to the next group; NAK restarts the current
     * group from its first sub-packet.
     */
    protected static final byte[] ACK_CODE = new byte[]{0x11, 0x22};
    protected static final byte[] NAK_CODE = new byte[]{0x33, 0x44};

    private final String otaConfigName = "ota_config";
    protected HandlerThread otaThread;
    protected OtaHandler otaHandler;
    /**
     * Only feed the timing log in onOtaFailed and onOtaOver; fileSize is the full file length,
     * trailing CRC included, as set by sendFileInfo.
     */
    protected long resendCount = 0;
    protected long fileSize = 0;
    /**
     * Set by onConnecting; both outcome logs report whole seconds since then.
     */
    protected long startTime;
    /**
     * With 5 retries, disconnects 1 to 5 seen while connecting each schedule a reconnect 3000 ms
     * later; the sixth gives up with STATE_OTA_ERROR.
     */
    protected final int MAX_CONNECT_RETRIES = 5;
    protected final int RECONNECT_DELAY_MS = 3000;
    protected int connectRetryCount = 0;
    protected int otaCount = 0;
    protected int failCount = 0;
    protected TextView versionUpdateText;
    protected TextView descriptionText;
    protected View backBtn;
    protected TextView progressText;
    protected TextView headsetName;
    protected TextView downloadBtn;
    protected View updateProView;
    protected View progressLayout;
    protected ProgressBar downloadProgress;
    protected View lowChargeView;
    protected ImageView headsetImg;

    /**
     * Runs on otaThread, so loading files, building packets and writing them all happen one
     * message at a time, off the main thread, and never overlap each other.
     */
    public class OtaHandler extends Handler {
        public OtaHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes not listed are ignored. Every case calls a method of the enclosing
         * activity, so each of those runs on the OTA thread.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_FILE:
                    loadFile();
                    break;
                case LOAD_NEW_PROFILE:
                    loadNewProfile();
                    break;
                case LOAD_LEGACY_PROFILE:
                    loadLegacyProfile();
                    break;
                case START_OTA: {
                    startOta();
                    break;
                }
                case MSG_SEND_MESSAGE: {
                    sendNextPacket();
                    break;
                }

                case MSG_SEND_INFO: {
                    sendFileInfo();
                    break;
                }

                case MSG_ON_CONNECT: {
                    onConnectRequested();
                    break;
                }
                case MESSAGE_LOAD_OTA_CONFIG_FILE: {
                    loadOtaConfig();
                    break;
                }
                case START_OTA_CONFIG: {
                    startOtaConfig();
                    break;
                }
                case MSG_SEND_CONFIG_MESSAGE: {
                    sendNextConfigPacket();
                    break;
                }
                // Fires after 10 s without a reply in the middle of a group. It sends whatever
                // subPacketIndex now points at; after a successful write that is the next unsent
                // sub-packet, not a repeat of the last one.
                case MSG_RESEND: {
                    logOta("ota", "resend the msg");
                    sendDelayedMessage(MSG_SEND_MESSAGE, 0L);
                    break;
                }
                case MSG_ON_TIMEOUT: {
                    onOtaTimeout();
                    break;
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * status, progress and timeout messages are handled there.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by setStatusText, so any thread can change the status text.
                case MSG_STATUS_TEXT:
                    showStatus(msg.obj.toString());
                    break;
                // Code 1 comes from postProgress; the boxed Integer is unboxed here.
                case 1:
                    onProgressUpdate((Integer) msg.obj);
                    break;
                // 超时：显示提示并执行 arg2 指定的后续消息
                case MSG_TIME_OUT:
                // Both timeouts show the string in arg1 and queue arg2 on the OTA thread. For the
                // file-info timeout arg2 is LOAD_FILE, falling back to the old format. When arg2
                // is MSG_ON_TIMEOUT, the "mode"+Build.MODEL preference flips: a non-empty value is
                // cleared, and an empty or null one becomes "false".
                case MSG_SEND_INFO_TIME_OUT: {
                        logOta("ota", "MSG_SEND_INFO_TIME_OUT|MSG_SEND_INFO_TIME_OUT time out");
                        showStatus(getString(msg.arg1));
                        sendDelayedMessage(msg.arg2, 0);
                        if (msg.arg2 == MSG_ON_TIMEOUT) {
                            String preference = PreferenceStore2.getString2("mode" + Build.MODEL);
                            if (!"".equals(preference) && preference != null) {
                                PreferenceStore2.putString("mode" + Build.MODEL, "");
                            } else {
                                PreferenceStore2.putString("mode" + Build.MODEL,"false");
                            }
                        }
                    break;
                }
                // Shows the status like code 0; no method shown here posts code 4.
                case 4:
                    showStatus(msg.obj.toString());
                    break;
                // Posted only by postControlsEnabled; as the last case it needs no break.
                case 5:
                    boolean enabled = (Boolean) msg.obj;
                    setControlsEnabled(enabled);
            }
        }
    };

    /**
     * Passes the image URL from the device type to the application's image loader for headsetImg.
     */
    private void loadImage(String green_img_url, ImageView imageView) {
        DebugLog.debug("loadImage uri = " + green_img_url);
        SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(green_img_url, imageView);
    }

    /**
     * Disabling hides the back button with INVISIBLE, so the layout keeps its space, and stops
     * progressLayout taking clicks.
     */
    private void setControlsEnabled(boolean enabled) {
        if (progressLayout != null) {
            progressLayout.setEnabled(enabled);
        }
        if (backBtn != null) {
            if (enabled) {
                backBtn.setVisibility(View.VISIBLE);
            } else {
                backBtn.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Rejects a start while connecting, connected, configuring or transferring, so readyOta called
     * twice does not start two sessions.
     */
    private boolean canStartOta() {
        return state == STATE_IDLE || state == STATE_OTA_ERROR || state == STATE_OTA_COMPLETE;
    }

    /**
     * Must run after setContentView. The listener calls use backBtn and progressLayout without
     * null checks, so the layout must contain both ids; updateVersionInfo runs first because it
     * reads the views bound above it.
     */
    private void bindViews() {
        backBtn = findViewById(R.id.back_btn);
        progressText = findViewById(R.id.pro_text);
        updateProView = findViewById(R.id.update_pro);
        progressLayout = findViewById(R.id.progress_layout);
        downloadBtn = findViewById(R.id.download_btn);
        descriptionText = findViewById(R.id.description);
        versionUpdateText = findViewById(R.id.version_update);
        downloadProgress = findViewById(R.id.download_progress);
        lowChargeView = findViewById(R.id.bt_upgrade_low_charge);
        headsetImg = findViewById(R.id.headset_img);
        headsetName = findViewById(R.id.headset_name);
        updateVersionInfo();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProgressClicked(view);
            }
        });
    }


    /**
     * Builds the 92-byte config block and splits it into 0x86 packets. The firmware file is only
     * read to copy three of its trailing bytes; all other fields come from preferences.
     */
    private void loadOtaConfig() {
        DebugLog.debug("ota", "loadOtaConfig");
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            int imgSize;
            int packetSize;
            int packetTotalCount;
            int i;
            // available() is taken as the whole file length, and the whole file is read into buf
            // in one call.
            imgSize = in.available();
            byte[] buf = new byte[imgSize];
            in.read(buf, 0, imgSize);
            // 88 bytes of body plus a 4-byte CRC32 at offsets 88 to 91. Zero-filled array slots
            // double as padding and as the field value for options left off.
            int totalSize = 88 + 4;
            byte[] crcBuffer = new byte[totalSize];
            // Bytes 0 to 3 hold the body length 88 in little-endian order.
            crcBuffer[0] = 88;
            crcBuffer[1] = 0;
            crcBuffer[2] = 0;
            crcBuffer[3] = 0;
            // Bytes 4 to 6 copy the first three of the file's last four bytes (offsets size-4 to
            // size-2); byte 7 stays zero.
            crcBuffer[4] = buf[imgSize - 4];
            crcBuffer[5] = buf[imgSize - 3];
            crcBuffer[6] = buf[imgSize - 2];
            // Flag bits: 0 clear user data, 1 BT name, 2 BLE name, 3 BT address, 4 BLE address.
            // For example, clearing user data plus a new BLE address gives 0x01 | 0x10 = 0x11 in
            // byte 8.
            byte flag = 0;
            boolean clearUserData = (Boolean) PrefsHelper.getPreferenceValue(this,
                    "ota_config_clear_user_data", false);
            boolean updateBtAddress = (Boolean) PrefsHelper.getPreferenceValue(this,
                    "ota_config_update_bt_address", false);

            boolean updateBtName = (Boolean) PrefsHelper.getPreferenceValue(this,
                    "ota_config_update_bt_name", false);
            boolean updateBleAddress = (Boolean) PrefsHelper.getPreferenceValue(this,
                    "ota_config_update_ble_address", false);
            boolean updateBleName = (Boolean) PrefsHelper.getPreferenceValue(this,
                    "ota_config_update_ble_name", false);

            if (clearUserData) {
                flag |= (byte) (1 << 0);
            }
            if (updateBtName) {
                flag |= (byte) (1 << 1);
            }
            if (updateBleName) {
                flag |= (byte) (1 << 2);
            }
            if (updateBtAddress) {
                flag |= (byte) (1 << 3);
            }
            if (updateBleAddress) {
                flag |= (byte) (1 << 4);
            }
            crcBuffer[8] = flag;
            // Names are encoded with the platform default charset and cut to 32 bytes; the BT name
            // fills bytes 12 to 43 and the BLE name bytes 44 to 75, and shorter names leave zeros
            // after them.
            if (updateBtName) {
                String btName = (String) PrefsHelper.getPreferenceValue(this,
                        "ota_config_update_bt_name_value", "");
                byte[] nameBuffer = btName.getBytes();
                int length = nameBuffer.length > 32 ? 32 : nameBuffer.length;
                for (i = 0; i < length; i++) {
                    crcBuffer[i + 12] = nameBuffer[i];
                }
            }
            if (updateBleName) {
                String bleName = (String) PrefsHelper.getPreferenceValue(this,
                        "ota_config_update_ble_name_value", "");
                byte[] nameBuffer = bleName.getBytes();
                int length = nameBuffer.length > 32 ? 32 : nameBuffer.length;
                for (i = 0; i < length; i++) {
                    crcBuffer[i + 12 + 32] = nameBuffer[i];
                }
            }
            // The address must be 12 hex digits with no separators. Pair i goes to byte 81-i, so
            // the order is reversed: "A1B2C3D4E5F6" puts 0xA1 at byte 81 and 0xF6 at byte 76. A
            // shorter or non-hex string throws, and the generic catch reports the load as failed.
            if (updateBtAddress) {
                String btAddress = (String) PrefsHelper.getPreferenceValue(this,
                        "ota_config_update_bt_address_value", "");
                for (i = 0; i < 6; i++) {
                    crcBuffer[81 - i] =
                            Integer.valueOf(btAddress.substring(i * 2, i * 2 + 2), 16).byteValue();
                }
            }
            // Same reversed layout for the BLE address, with byte 87 down to byte 82.
            if (updateBleAddress) {
                String bleAddress = (String) PrefsHelper.getPreferenceValue(this,
                        "ota_config_update_ble_address_value", "");
                for (i = 0; i < 6; i++) {
                    crcBuffer[87 - i] =
                            Integer.valueOf(bleAddress.substring(i * 2, i * 2 + 2), 16).byteValue();
                }
            }
            // The CRC covers bytes 0 to 87 only and is stored little-endian after them.
            long crc = ByteUtils.crc32(crcBuffer, 0, crcBuffer.length - 4);
            crcBuffer[88] = (byte) crc;
            crcBuffer[89] = (byte) (crc >> 8);
            crcBuffer[90] = (byte) (crc >> 16);
            crcBuffer[91] = (byte) (crc >> 24);
            // One byte is kept back for the 0x86 prefix, so no packet exceeds
            // getPacketPayloadSize. With a payload of 20: packetSize 19 and (92+18)/19 = 5 packets
            // of 19, 19, 19, 19 and 16 bytes, plus the prefix.
            packetSize = getPacketPayloadSize() - 1;
            packetTotalCount = ((totalSize + packetSize - 1) / packetSize);
            configData = new byte[packetTotalCount][];
            int offset = 0;
            for (i = 0; i < packetTotalCount; ++i) {
                // Shrinks only the last slice, to what remains of the 92 bytes.
                if (offset + packetSize > totalSize) {
                    packetSize = totalSize - offset;
                }
                configData[i] = new byte[1 + packetSize];
                configData[i][0] = (byte) 0x86;
                System.arraycopy(crcBuffer, offset, configData[i], 1, packetSize);
                offset += packetSize;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            configData = null;
        } catch (IOException e) {
            e.printStackTrace();
            configData = null;
        } catch (Exception e) {
            e.printStackTrace();
            configData = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both callbacks run on the OTA thread; on success START_OTA_CONFIG is queued.
        if (configData != null) {
            onLoadConfigSuccess();
        } else {
            onLoadConfigFailed();
        }
    }

    /**
     * Builds the new format. The image, without its trailing CRC, is cut into CRC groups of
     * onePercentBytes, and each group into 0x85 data packets of packetSize. Each group ends with a
     * 9-byte packet: 0x82, four fixed marker bytes and the group's CRC32 in little-endian order. A
     * final group holds the single byte 0x88.
     */
    protected void loadNewProfile() {
        logOta("ota", "loadFileForNewProfile");
        newProfileSupported = true;
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            int crcCount;
            int imgSize;
            int packetCount;
            int crcCountPerHunderd;
            int onePercentBytes;
            int needCrcBytes;
            int packetSize;
            int i;
            // The length excludes the file's trailing four CRC bytes, which are never read.
            imgSize = in.available();
            // 减去最后四位的CRC
            imgSize -= 4;
            int crcTotal = imgSize;
            // Packet size depends on the payload size and on isLegacyDevice, through PacketUtils.
            packetSize = PacketUtils.getPacketSize(imgSize, getPacketPayloadSize(), isLegacyDevice());
            packetCount = (imgSize + packetSize - 1) / packetSize;
            onePercentBytes = PacketUtils.getOnePercentBytes(imgSize);//百分之多少数据算一个crc
            // Ceiling division. For example, with imgSize 1000 and onePercentBytes 400 there are
            // (1000+399)/400 = 3 groups.
            crcCount = (crcTotal + onePercentBytes - 1) / onePercentBytes;// CRCNum
            totalPacketCount = packetCount;
            // One slot more than the CRC groups, for the 0x88 terminator group.
            profileData = new byte[crcCount + 1][][];
            DebugLog.debug("ota", "new profile imgeSize: " + imgSize + "; totalPacketCount "
                    + packetCount + "; onePercentBytes " + onePercentBytes + "; crcCount "
                    + crcCount);
            byte[] buf = new byte[imgSize];
            in.read(buf, 0, imgSize);
            int count = 0;
            int bufOffset = 0;
            for (; count < crcCount; ++count) {
                if (packetSize == 0) {
                    Log.e("ota", ">>");
                }
                // Ceiling of packets per group. With onePercentBytes 400 and packetSize 180 this
                // is 3, holding 180, 180 and 400 % 180 = 40 bytes.
                crcCountPerHunderd = (onePercentBytes + packetSize - 1) / packetSize;//一个百分比数据可被分为多少个包
                needCrcBytes = onePercentBytes;//要生成CRC的总字节数
                // The last group takes whatever remains. With imgSize 1000 that is 1000-800 = 200
                // bytes, or 2 packets of 180 and 20.
                if (crcCount - 1 == count) {
                    needCrcBytes = imgSize - bufOffset;
                    crcCountPerHunderd = (needCrcBytes + packetSize - 1) / packetSize;
                }
                logOta("ota", "CRC BYTES = " + needCrcBytes);
                // The extra slot holds the group's CRC packet, so every group is its data packets
                // followed by one CRC packet.
                profileData[count] = new byte[crcCountPerHunderd + 1][];
                int dataCount = 0;
                for (i = 0; i < crcCountPerHunderd; ++i) {
                    int sendDataLen = packetSize;
                    // Only the last packet of a group is shortened, so group boundaries stay on
                    // CRC boundaries even when onePercentBytes is not a multiple of packetSize.
                    if (i == crcCountPerHunderd - 1) {
                        sendDataLen = (needCrcBytes % packetSize == 0) ? packetSize : (needCrcBytes % packetSize);
                    }
                    profileData[count][i] = new byte[sendDataLen + 1];
                    System.arraycopy(buf, bufOffset, profileData[count][i], 1, sendDataLen);
                    profileData[count][i][0] = (byte) 0x85;

                    bufOffset += sendDataLen;
                    dataCount += sendDataLen;
                }
                // bufOffset - dataCount is where this group began, so the CRC covers exactly the
                // group's data bytes.
                long crc = ByteUtils.crc32(buf, bufOffset - dataCount, needCrcBytes);
                profileData[count][crcCountPerHunderd] = new byte[]{(byte) 0x82, 0x42, 0x45, 0x53,
                        0x54, (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16),
                        (byte) (crc >> 24)};
            }
            // The terminator group is sent like any other; sendNextPacket then waits for the
            // device's final verdict.
            profileData[crcCount] = new byte[1][];
            profileData[crcCount][0] = new byte[]{(byte) 0x88};
        } catch (IOException e) {
            e.printStackTrace();
            profileData = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (profileData == null) {
            onLoadFileFailed();
        } else {
            onLoadFileSuccess();
        }
    }

    /**
     * Builds the same packet layout as loadNewProfile, with packet size, count and group count
     * taken from PacketUtils' legacy rules, and also sets newProfileSupported. Packets are spread
     * over groups by rounded-up proportional bounds.
     */
    @Deprecated
    protected void loadLegacyProfile() {
        logOta("ota", "loadFileForNewProfile");
        newProfileSupported = true;
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            int imgSize;
            int totalLength;
            int packetSize;
            int packetTotalCount;
            int crcCount;
            totalLength = in.available();
            // 减去最后四位的CRC
            imgSize = totalLength - 4;
            getPacketPayloadSize();
            packetSize = PacketUtils.getLegacyPacketSize(imgSize);
            packetTotalCount = PacketUtils.getLegacyPacketCount(imgSize);
            crcCount = PacketUtils.getLegacyCrcCount(imgSize);
            profileData = new byte[crcCount + 1][][];
            DebugLog.debug("ota", "new profile totalLength: " + totalLength
                    + "; packetTotalCount " + packetTotalCount + "; packet payload "
                    + packetSize + "; crcCount " + crcCount);
            byte[] buf = new byte[imgSize];
            in.read(buf, 0, imgSize);
            int i, j;
            int count = 0;
            for (i = 0; i < crcCount; ++i) {
                // Ceiling of i/crcCount of all packets. For 10 packets in 3 groups the bounds are
                // 0, 4, 7 and 10, giving groups of 4, 3 and 3 packets.
                int parentStartPos = (int) Math.ceil((double) i / (double) crcCount * packetTotalCount); // 当前DataParts的起始Part
                int parentEndPos =
                        (int) Math.ceil((double) (i + 1) / (double) crcCount * packetTotalCount); // 当前DataParts的结束Part
                int parentCount = parentEndPos - parentStartPos;
                profileData[i] = new byte[parentCount + 1][];
                int groupStart = count;
                for (j = 0; j < parentCount; ++j) {
                    int sendDataLen = packetSize;
                    // Only the packet that would pass the image end is shortened.
                    if (count + packetSize > imgSize) {
                        sendDataLen = imgSize - count;
                    }
                    profileData[i][j] = new byte[sendDataLen + 1];
                    System.arraycopy(buf, count, profileData[i][j], 1, sendDataLen);
                    profileData[i][j][0] = (byte) 0x85;
                    count += sendDataLen;
                }
                // count - groupStart is exactly the bytes this group copied, so the CRC matches
                // its packets.
                long crc = ByteUtils.crc32(buf, groupStart, count - groupStart);
                profileData[i][parentCount] = new byte[]{(byte) 0x82, 0x42, 0x45, 0x53, 0x54,
                        (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16),
                        (byte) (crc >> 24)};
            }
            profileData[crcCount] = new byte[1][];
            profileData[crcCount][0] = new byte[]{(byte) 0x88};
        } catch (IOException e) {
            e.printStackTrace();
            profileData = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Exceptions other than IOException are only logged and leave profileData as it stands, so
        // this check reads whatever was built.
        if (profileData == null) {
            onLoadFileFailed();
        } else {
            onLoadFileSuccess();
        }
    }

    /**
     * Builds the old format: every 256-byte chunk is a group with one packet, a 16-byte header
     * followed by the data. Clearing newProfileSupported makes sendNextPacket wait for writeReady,
     * and lets the last chunk end the OTA as soon as it is written.
     */
    protected void loadFile() {
        logOta("ota", "loadFile");
        newProfileSupported = false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            int imgSize;
            int totalLength;
            int packetCount;
            // The trailing four CRC bytes are excluded from the chunks and simply left unread in
            // the stream.
            totalLength = in.available();
            // 减去最后四位的CRC
            imgSize = totalLength - 4;
            getPacketPayloadSize();
            // Ceiling division. For example, 600 image bytes give 3 chunks of 256, 256 and 88
            // bytes.
            packetCount = (imgSize + MAX_PAYLOAD - 1) / MAX_PAYLOAD;
            profileData = new byte[packetCount][][];
            DebugLog.debug("ota", "totalLength: " + totalLength + " packetCount "
                    + packetCount + " packet payload " + MAX_PAYLOAD);
            int num = 0;
            int len = MAX_PAYLOAD;
            for (int i = 0; i < packetCount; ++i) {
                if (num + len > imgSize) {
                    len = imgSize - num;
                }
                profileData[i] = new byte[1][];
                profileData[i][0] = new byte[len + 16];
                // Chunks are read one after another from the stream, so chunk i always holds bytes
                // 256*i onward.
                in.read(profileData[i][0], 16, len);
                long crc = ByteUtils.crc32(profileData[i][0], 16, len);
                // Header: two fixed bytes, then the chunk count (16-bit), the chunk length
                // (32-bit), the chunk's CRC32 and the chunk index (16-bit), all little-endian,
                // then a zero byte and the checksum byte.
                profileData[i][0][0] = (byte) 0xBE;
                profileData[i][0][1] = (byte) 0x64;
                profileData[i][0][2] = (byte) packetCount;
                profileData[i][0][3] = (byte) (packetCount >> 8);
                profileData[i][0][4] = (byte) len;
                profileData[i][0][5] = (byte) (len >> 8);
                profileData[i][0][6] = (byte) (len >> 16);
                profileData[i][0][7] = (byte) (len >> 24);
                profileData[i][0][8] = (byte) crc;
                profileData[i][0][9] = (byte) (crc >> 8);
                profileData[i][0][10] = (byte) (crc >> 16);
                profileData[i][0][11] = (byte) (crc >> 24);
                profileData[i][0][12] = (byte) i;
                profileData[i][0][13] = (byte) (i >> 8);
                profileData[i][0][14] = (byte) 0x00;
                // The last header byte is the inverted result of ByteUtils.xorChecksum over the
                // header bytes already filled, so it must be set last.
                profileData[i][0][15] = (byte) ~ByteUtils.xorChecksum(profileData[i][0], 15);
                num += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
            profileData = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (profileData == null) {
            onLoadFileFailed();
        } else {
            onLoadFileSuccess();
        }
    }

    /**
     * Chooses the packet-size rule in loadNewProfile.
     */
    protected abstract boolean isLegacyDevice();

    /**
     * Only reports; state and indices are left as they are.
     */
    protected void onLoadFileFailed() {
        logOta("ota", "onLoadFileFailed");
        setStatusText(R.string.load_file_failed);

    }

    /**
     * Runs on the OTA thread, so START_OTA is handled only after the current load message returns.
     */
    protected void onLoadFileSuccess() {
        logOta("ota", "onLoadFileSuccessfully");
        setStatusText(R.string.load_file_successfully);
        sendDelayedMessage(START_OTA, 0);
    }

    /**
     * Entry point for a session. It needs a chosen device and an existing firmware file, and does
     * nothing while canStartOta is false. Progress is reset to 0 before the connect request is
     * queued.
     */
    protected void readyOta() {
        logOta("ota", "readyOta " + state);
        if (bluetoothDevice == null) {
            makeText(
                    getString(R.string.pick_device_tips));
            return;
        }
        if (!AppUtils.fileExists(filePath)) {
            makeText(
                    getString(R.string.pick_File_tips));
            return;
        }
        if (canStartOta()) {
            postProgress(0);
            sendDelayedMessage(MSG_ON_CONNECT, 0);
        }
    }

    /**
     * Forces STATE_IDLE first, so the canStartOta check always passes here, and queues the connect
     * request 3000 ms later. sendDelayedMessage drops any connect request already pending.
     */
    protected void reconnect() {
        logOta("ota", "reconnect " + state + " SPAN TIME IS "
                        + RECONNECT_DELAY_MS
        );
        DebugLog.debug("ota", "reconnect " + state + " SPAN TIME IS "
                + RECONNECT_DELAY_MS);
        state = STATE_IDLE;
        if (canStartOta()) {
            postProgress(0);
            sendDelayedMessage(MSG_ON_CONNECT, RECONNECT_DELAY_MS);
        }
    }

    /**
     * The state must be STATE_OTA_ING before the first send is queued, because sendNextPacket
     * returns at once in any other state.
     */
    protected void startOta() {
        logOta("ota", "startOta " + (newProfileSupported));
        setStatusText(String.format(getString(R.string.ota_ing), "0%"));
        state = STATE_OTA_ING;
        sendDelayedMessage(MSG_SEND_MESSAGE, 0);
    }

    /**
     * Like startOta: sendNextConfigPacket only sends while the state is STATE_OTA_CONFIG.
     */
    protected void startOtaConfig() {
        DebugLog.debug("ota", "startOta " + state);
        state = STATE_OTA_CONFIG;
        sendDelayedMessage(MSG_SEND_CONFIG_MESSAGE, 0);
    }

    /**
     * Writes at most one sub-packet per call. A failed write is retried 40 ms later at the same
     * position. After a write, a 10 s timeout (MSG_RESEND) is armed mid-group, or a 30 s one
     * (MSG_ON_TIMEOUT) once the group is complete, because the device's verdict is then due.
     */
    protected void sendNextPacket() {
        synchronized (lock) {
            if (state != STATE_OTA_ING || profileData == null) {
                logOta("ota", "otaNext  -> mState != STATE_OTA_ING || mOtaData == null ");
                return;
            }
            // All groups have been acknowledged; further send messages are ignored.
            if (packetIndex == profileData.length) {
                logOta("ota", "otaNext -> mState != STATE_OTA_ING || mOtaData == null ");
                return;
            }
            if (newProfileSupported || writeReady) {
                // Once a group is fully written, further calls do nothing until a reply resets
                // subPacketIndex, so a duplicate send message cannot re-send a group early.
                if (subPacketIndex < profileData[packetIndex].length) {
                    if (!writePacket(profileData[packetIndex][subPacketIndex])) {
                        logOta("ota", "otaNext write failed , try to resend");
                        sendDelayedMessage(MSG_SEND_MESSAGE, 40);
                        return;
                    }
                    // In the old format each group has a single packet, so after the last chunk is
                    // written, onOtaOver ends the session without waiting for a reply.
                    if (newProfileSupported || packetIndex != profileData.length - 1) {
                        subPacketIndex++;
                        if (subPacketIndex == profileData[packetIndex].length) {
                            // Removes any pending MSG_TIME_OUT before arming a new one, so only
                            // the latest timeout can fire.
                            this.removeTimeout();
                            this.sendTimeoutMessage(R.string.ota_time_out,
                                    MSG_ON_TIMEOUT,
                                    30000L
                            );
                        } else {
                            this.removeTimeout();
                            this.sendTimeoutMessage(R.string.ota_time_out,
                                    MSG_RESEND,
                                    10000L
                            );
                        }
                    } else {
                        onOtaOver();
                        return;
                    }
                }
            } else {
                logOta("ota", "otaNext  -> (mSupportNewOtaProfile || mWritten) is false  "
                        + newProfileSupported + " ;" + (
                        writeReady
                ));
            }
        }
    }

    /**
     * Writes one config packet per call and retries 10 ms later on failure. Further packets go out
     * only when MSG_SEND_CONFIG_MESSAGE is queued again, as resendAfter does in STATE_OTA_CONFIG.
     * After the last packet, the device has 5 s to send its 0x87 verdict.
     */
    protected void sendNextConfigPacket() {
        synchronized (lock) {
            if (state != STATE_OTA_CONFIG || configData == null) {
                logOta("ota", "otaConfigNext mState != STATE_OTA_CONFIG || mOtaConfigData == null");
                return;
            }
            if (configPacketIndex == configData.length) {
                logOta("ota", "otaConfigNext mOtaConfigPacketCount == mOtaConfigData.length");
                return;
            }

            logOta("ota", "otaConfigNext " + configPacketIndex + "; " + configData.length
                    + " mWritten = " + (
                    writeReady
            ));
            if (!writePacket(configData[configPacketIndex])) {
                DebugLog.debug("ota", "otaConfigNext write failed");
                sendDelayedMessage(MSG_SEND_CONFIG_MESSAGE, 10);
                return;
            }
            configPacketIndex++;
            if (configPacketIndex == this.configData.length) {
                sendTimeoutMessage(R.string.ota_config_time_out, MSG_ON_TIMEOUT,
                        5000
                );
            }
        }
    }

    /**
     * Cancels both UI-side timeouts so neither a resend nor the old-format fallback fires; state
     * and OTA-thread messages are left untouched.
     */
    protected void pauseOta() {
        removeTimeout();
        this.uiHandler.removeMessages(MSG_SEND_INFO_TIME_OUT);
        stopped = true;
    }

    /**
     * Closes only from STATE_IDLE. Any other state ignores the request, so the screen stays open
     * while connecting, configuring or transferring.
     */
    @Override
    protected void closeScreen() {
        logOta("ota", "exit");
        switch (state) {
            case STATE_IDLE: {
                finish();
                break;
            }
            default: {

            }
        }
    }

    /**
     * Called on uiHandler's thread with already formatted text.
     */
    protected abstract void showStatus(String s);

    protected abstract void onProgressUpdate(int progress);

    protected abstract void onProgressClicked(View view);


    /**
     * 超时后显示提示并发送 arg2 指定的消息
     *
     * @param resId
     * @param arg2
     * @param span
     */
    protected void sendTimeoutMessage(int resId, int arg2, long span) {
        // Always posted as MSG_TIME_OUT, so removeTimeout cancels it; arg1 is the string resource
        // to show and arg2 the message to queue on the OTA thread when it fires.
        Message msg = uiHandler.obtainMessage(MSG_TIME_OUT);
        msg.arg1 = resId;
        msg.arg2 = arg2;
        uiHandler.sendMessageDelayed(msg, span);
    }

    /**
     * Removes any pending message with the same code first, so each code is queued at most once
     * and a new delay replaces the old one. Two quick NAKs therefore cause only one pending send.
     */
    protected void sendDelayedMessage(int what, long delayed) {
        otaHandler.removeMessages(what);
        if (delayed == 0) {
            otaHandler.sendEmptyMessage(what);
        } else {
            otaHandler.sendEmptyMessageDelayed(what, delayed);
        }
    }

    /**
     * Picks the send message that matches the current state and does nothing in other states;
     * holding lock keeps the state check in step with acceptBytes.
     */
    protected void resendAfter(long timeOut) {
        synchronized (lock) {
            if (state == STATE_OTA_ING) {
                sendDelayedMessage(MSG_SEND_MESSAGE, timeOut);
            } else if (state == STATE_OTA_CONFIG) {
                sendDelayedMessage(MSG_SEND_CONFIG_MESSAGE, timeOut);
            }
        }
    }

    /**
     * Drops the entry when tag or text is null; both device kinds log the same way.
     */
    protected void logOta(String tag, String string) {
        if (string == null || tag == null) {
            return;
        }
        if (isLegacyDevice()) {
            DebugLog.debug(tag, string);
        } else {
            DebugLog.debug(tag, string);
        }
    }

    /**
     * A connect hands over to onConnected. A disconnect first cancels both timeouts, then acts by
     * state. While connecting it counts retries; during transfer it fails the session; in other
     * non-idle states it reports the disconnect and fails. onOtaFailed always leaves
     * STATE_OTA_COMPLETE, overwriting STATE_OTA_ERROR.
     */
    @Override
    @SuppressLint("StringFormatMatches")
    public void acceptBoolean(boolean isConnected) {
        logOta("ota", "onConnectionStateChanged " + isConnected + "; " + state);
        if (isConnected) {
            onConnected();
        } else {
            removeTimeout();
            this.uiHandler.removeMessages(MSG_SEND_INFO_TIME_OUT);
            if (state == STATE_CONNECTING) {
                logOta("ota", "mState == STATE_CONNECTING");
                // Only disconnects seen in STATE_CONNECTING count, and reconnect sets STATE_IDLE,
                // so a retry is counted again only once onConnecting has set STATE_CONNECTING.
                connectRetryCount++;
                if (connectRetryCount <= MAX_CONNECT_RETRIES) {
                    setStatusText(String.format(
                            getString(R.string.connect_reconnect_try),
                            connectRetryCount
                    ));
                    reconnect();
                } else {
                    setStatusText(R.string.connect_failed);
                    state = STATE_OTA_ERROR;
                    onOtaFailed();
                }
            } else if (state == STATE_OTA_ING) {
                logOta("ota", "mState == STATE_OTA_ING");
                onOtaFailed();
            } else if (state != STATE_IDLE) {
                logOta("ota", "mState != STATE_IDLE");
                setStatusText(R.string.disconnected);
                state = STATE_OTA_ERROR;
                onOtaFailed();
            }
        }
    }

    /**
     * Dispatches device replies under lock: ACK/NAK and 0x83 move through groups, 0x81 answers the
     * file info, 0x84 is the final verdict and 0x87 the config verdict. Each recognised reply
     * removes the pending timeout before acting.
     */
    @Override
    public void acceptBytes(byte[] value) {
        logOta("ota", "onReceive data = "  + ByteUtils.toHexString(value));
        synchronized (lock) {
            DebugLog.debug("ota", "onReceive " + ByteUtils.toHexString(value));
            if (ByteUtils.equalsBytes(ACK_CODE, value)) {
                removeTimeout();
                // The next group always starts at its first sub-packet.
                subPacketIndex = 0;
                packetIndex++;

                // Progress counts groups, terminator included. With 51 groups and packetIndex 17
                // this gives 33%, and 100% is posted by onOtaOver.
                int percent = packetIndex * 100 / profileData.length;
                setStatusText(String.format(getString(R.string.ota_ing), percent + "%"));
                postProgress(percent);

                sendDelayedMessage(MSG_SEND_MESSAGE, 0);

            } else if (ByteUtils.equalsBytes(NAK_CODE, value)) {
                //重发数据
                removeTimeout();
                // packetIndex is unchanged, so the whole current group, CRC packet included, is
                // written again.
                subPacketIndex = 0;
                sendDelayedMessage(MSG_SEND_MESSAGE, 0);
            } else if (ByteUtils.startsWith(
                    value,
                    new byte[]{(byte) 0x81, 0x42, 0x45, 0x53, 0x54}
            )) {
                // A 0x81 reply cancels the 5 s file-info fallback, so the config path is taken
                // instead of loadFile.
                this.uiHandler.removeMessages(MSG_SEND_INFO_TIME_OUT);
                // Bytes 5 to 10 hold three little-endian 16-bit values; for example 0x34 then 0x12
                // at 5 and 6 gives a software version of 0x1234.
                int softwareVersion = (value[5] & 0xff) | ((value[6] & 0xff) << 8);
                int hardwareVersion = (value[7] & 0xff) | ((value[8] & 0xff) << 8);
                DebugLog.debug("ota",
                        "softwareVersion " + Integer.toHexString(softwareVersion) + "; hardwareVersion " + Integer
                                .toHexString(hardwareVersion));
                deviceVersion = (value[9] & 0xff) | ((value[10] & 0xff) << 8);
                sendDelayedMessage(MESSAGE_LOAD_OTA_CONFIG_FILE, 0);
            } else if ((value[0] & 0xFF) == 0x83) {
                // A 4-byte reply with 0x84 at index 2 carries the final verdict at index 3: 0x01
                // succeeds and 0x00 fails, and both then queue MSG_ON_TIMEOUT for the subclass
                // wrap-up. Any other verdict byte only clears the timeout.
                if (value.length == 4 && (value[2] & 0xFF) == 0x84) {
                    removeTimeout();
                    if ((value[3] & 0xFF) == 0x01) {
                        onOtaOver();
                        sendDelayedMessage(MSG_ON_TIMEOUT, 0);
                    } else if ((value[3] & 0xFF) == 0x00) {
                        onOtaFailed();
                        sendDelayedMessage(MSG_ON_TIMEOUT, 0);
                    }
                    subPacketIndex = 0;
                } else {
                    // Group verdict at index 1: 0x01 moves on, 0x00 keeps the index. Either way
                    // subPacketIndex resets and a send is queued, so a rejected group is written
                    // again from its start.
                    removeTimeout();
                    int percent = 0;
                    if ((value[1] & 0xFF) == 0x01) {
                        packetIndex++;
                        percent = packetIndex * 100 / profileData.length;
                        setStatusText(String.format(getString(R.string.ota_ing), percent + "%"));
                        postProgress(percent);
                    } else if ((value[1] & 0xFF) == 0x00) {
                        //如果重发，包索引不变
                        packetIndex = packetIndex;
                        percent = packetIndex * 100 / profileData.length;
                        setStatusText(String.format(getString(R.string.ota_ing), percent + "%"));
                        postProgress(percent);
                    }


                    subPacketIndex = 0;
                    Log.e("test", "befor time " + System.currentTimeMillis());
                    sendDelayedMessage(MSG_SEND_MESSAGE, 0);
                }
            } else if ((value[0] & 0xFF) == 0x84) {
                // Standalone final verdict at index 1, handled like the 4-byte form above.
                removeTimeout();
                if ((value[1] & 0xFF) == 0x01) {
                    onOtaOver();
                    sendDelayedMessage(MSG_ON_TIMEOUT, 0);
                } else if ((value[1] & 0xFF) == 0x00) {
                    onOtaFailed();
                    sendDelayedMessage(MSG_ON_TIMEOUT, 0);
                }
                subPacketIndex = 0;
            } else if ((value[0] & 0xFF) == 0x87) {
                // A 0x01 config verdict loads the new-format image whatever isLegacyDevice
                // returns; any other value fails the config and runs the timeout wrap-up.
                removeTimeout();
                if ((value[1] & 0xFF) == 0x01) {
                    if (isLegacyDevice()) {
                        sendDelayedMessage(LOAD_NEW_PROFILE, 0);
                    } else {
                        sendDelayedMessage(LOAD_NEW_PROFILE, 0);
                    }
                } else {
                    onConfigFailed();
                    sendDelayedMessage(MSG_ON_TIMEOUT, 0);
                }
            }
        }
    }

    /**
     * Returning false makes the caller retry after a short delay: 40 ms for data and 10 ms for
     * config packets. sendFileInfo ignores the result.
     */
    protected abstract boolean writePacket(byte[] packet);

    protected void postProgress(int progress) {
        Message msg = uiHandler.obtainMessage(1);
        msg.obj = progress;
        uiHandler.sendMessage(msg);
    }

    /**
     * Drops any pending enable/disable first, so only the latest request is applied.
     */
    protected void postControlsEnabled(boolean enabled) {
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(5);
            msg.obj = enabled;
            uiHandler.removeMessages(5);
            uiHandler.sendMessage(msg);
        }

    }

    protected abstract void onReset();

    /**
     * Runs on the OTA thread when MSG_ON_CONNECT is handled.
     */
    protected abstract void onConnectRequested();

    /**
     * Runs on the OTA thread, both after a timeout and after any final verdict.
     */
    protected abstract void onOtaTimeout();

    /**
     * Upper bound for one written packet; loadOtaConfig takes one byte of it for the packet
     * prefix.
     */
    protected abstract int getPacketPayloadSize();

    /**
     * Logs time, resends and speed. When spanTime is 0 the divisor becomes fileSize, so the speed
     * reads 1 B/s; 120000 bytes over 40 s logs 3000 B/s. Indices reset and state becomes
     * STATE_OTA_COMPLETE, which canStartOta accepts. profileData and configData are kept.
     */
    protected void onOtaFailed() {
        logOta("ota", "onOtaFailed");
        otaCount++;
        failCount++;
        int spanTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        DebugLog.debug("ota", "升级失败 耗时 "
                + spanTime +
                " s 重发包数 " + resendCount + " 速度 :" + (fileSize / ((spanTime == 0) ? fileSize : spanTime)) + " B/s");
        connectRetryCount = 0;
        packetIndex = 0;
        subPacketIndex = 0;
        configPacketIndex = 0;
        state = STATE_OTA_COMPLETE;
    }

    /**
     * Counts the session and logs its duration like onOtaFailed, then forces the progress bar to
     * 100, since group-based progress stops short of it.
     */
    protected void onOtaOver() {
        logOta("ota", "onOtaOver");
        otaCount++;
        int spanTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
        DebugLog.debug("ota", "升级成功 耗时 "
                + spanTime +
                " s 重发包数 " + resendCount + " 速度 :" + (fileSize / ((spanTime == 0) ? fileSize : spanTime)) + " B/s");
        postProgress(100);
        // Indices reset and the state returns to idle, so a new OTA can start and closeScreen
        // lets the screen close.
        packetIndex = 0;
        subPacketIndex = 0;
        configPacketIndex = 0;
        state = STATE_IDLE;

    }

    /**
     * Starts the timer used by the outcome logs. STATE_CONNECTING is the only state in which
     * acceptBoolean counts disconnects as retries.
     */
    protected void onConnecting() {
        logOta("ota", "onConnecting");
        startTime = System.currentTimeMillis();
        setStatusText(R.string.connecting_device);
        state = STATE_CONNECTING;
    }

    /**
     * The file-info send is queued on the OTA thread; a successful connection clears the retry
     * count.
     */
    protected void onConnected() {
        logOta("ota", "onConnected");
        sendDelayedMessage(MSG_SEND_INFO, 0);
        setStatusText(R.string.connected);
        state = STATE_CONNECTED;
        connectRetryCount = 0;
    }

    /**
     * Resolves the string here and posts it, like the String overload, so it is usable from any
     * thread.
     */
    protected void setStatusText(int resId) {
        setStatusText(getString(resId));
    }

    protected void setStatusText(String status) {
        Message msg = uiHandler.obtainMessage(MSG_STATUS_TEXT);
        msg.obj = status;
        uiHandler.sendMessage(msg);
    }

    /**
     * uiHandler codes, with 1, 4 and 5 used as literals. MSG_TIME_OUT and MSG_SEND_INFO_TIME_OUT
     * are separate, so removeTimeout leaves the file-info fallback pending, and callers remove it
     * explicitly when it must go.
     */
    protected static final int MSG_TIME_OUT = 2;
    protected static final int MSG_SEND_INFO_TIME_OUT = 3;
    protected static final int MSG_STATUS_TEXT = 0;

    /**
     * The order matters: the layout before bindViews, and the OTA thread before anything can post
     * to otaHandler. If no adapter exists or it is off, a system request to enable Bluetooth is
     * started with request code 1036.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logOta("ota", "onCreate");
        setContentView(R.layout.activity_bt_upgrade);
        bindViews();
        initOtaThread();
        BluetoothAdapter bluetoothAdapter = null;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1036);
        }
    }

    /**
     * otaHandler is null until this runs, so sendDelayedMessage may only be used after onCreate.
     */
    protected void initOtaThread() {
        otaThread = new HandlerThread("ota");
        otaThread.start();
        otaHandler = new OtaHandler(otaThread.getLooper());
    }

    /**
     * Cancels pending timeouts and sends, then quits the looper, which also drops any other queued
     * OTA messages.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logOta("ota", "onDestroy");
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_SEND_INFO_TIME_OUT);
            uiHandler.removeMessages(MSG_TIME_OUT);
        }
        if (otaHandler != null) {
            otaHandler.removeMessages(MSG_SEND_MESSAGE);
            otaHandler.removeMessages(MSG_SEND_CONFIG_MESSAGE);
        }
        if (otaThread != null && otaThread.isAlive()) {
            otaThread.quit();
        }
    }

    /**
     * The home button goes through closeScreen, so it is ignored unless the state is idle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                closeScreen();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state, PersistableBundle persistentState) {
        super.onRestoreInstanceState(state, persistentState);
    }

    @Override
    protected void onResume() {
        logOta("ota", "onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Name priority: the name in the version info, then the name of the known device type, then
     * the name reported by the BLE manager. The image is loaded only when the device type is
     * known.
     */
    @Override
    protected void onServiceConnected(){
        super.onServiceConnected();
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        DeviceType deviceType = null;
        if (deviceInfo != null) {
            deviceType =
                    SmartHeadsetAppliaction.getInstance().findDeviceType(deviceInfo.getProductModel());
        }
        if (headsetName != null) {
            boolean isName = false;
            if(getCheckBtVersion()!=null&&AppUtils.isNotEmpty(getCheckBtVersion().getName())){
                headsetName.setText(getCheckBtVersion().getName());
                isName = true;
            } else if (deviceType != null) {
                isName = true;
                headsetName.setText(deviceType.getName());
            }
            if(!isName&&mService!=null){
                headsetName.setText(mService.getBleManager().getDeviceName());
            }
        }
        if (deviceType!=null&&headsetImg != null) {
            loadImage(deviceType.getImage(),
                    headsetImg);
        }
    }

    @Override
    protected void onStop() {
        logOta("ota", "onStop");
        super.onStop();

    }


    /**
     * May return null; every caller checks before use.
     */
    protected CheckBtVersionRsp getCheckBtVersion() {
        return SmartHeadsetAppliaction.getInstance().getBtVersion();
    }

    /**
     * The version integer is split into three fields by 10000 and 100, so 20105 becomes "V2.1.5".
     * The English description is chosen for a UK or US country or a non-Chinese locale when it
     * exists, otherwise the default one. Literal backslash-n sequences become line breaks.
     */
    protected void updateVersionInfo() {
        if (versionUpdateText != null && descriptionText != null) {
            if (getCheckBtVersion() != null) {
                int version = getCheckBtVersion().getVersion();
                String firstNum = version / 10000 + "";
                String secondNum = version % 10000 / 100 + "";
                String thirdNum = version % 100 + "";
                String v = firstNum + "." + secondNum + "." + thirdNum;
                versionUpdateText
                        .setText(String.format(getString(R.string.bt_upgrade_version), "", "V" + v));
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                } else {
                    locale = getResources().getConfiguration().locale;
                }
                if (((locale.getCountry().equals("UK")
                        || locale.getCountry().equals("US"))
                        && (getCheckBtVersion().getDescriptionEn() != null))
                        || (!AppUtils.isChineseLocale() && getCheckBtVersion().getDescriptionEn() != null)) {
                    descriptionText
                            .setText(getCheckBtVersion().getDescriptionEn().replace("\\n", "\n"));
                } else if (getCheckBtVersion().getDescription() != null) {
                    descriptionText.setText(getCheckBtVersion().getDescription().replace("\\n", "\n"));
                } else {
                    descriptionText.setText("");
                }
                if (headsetName != null) {
                    boolean isName = false;
                    if(getCheckBtVersion()!=null&&AppUtils.isNotEmpty(getCheckBtVersion().getName())){
                        headsetName.setText(getCheckBtVersion().getName());
                        isName = true;
                    }
                    if(!isName&&mService!=null){
                        headsetName.setText(mService.getBleManager().getDeviceName());
                    }
                }

            } else {
                versionUpdateText.setText(String
                        .format(getString(R.string.bt_upgrade_version), "", "V" + getString(
                                R.string.new_version)));
                descriptionText.setText("");
                headsetName.setText("");
            }
        }
    }

    /**
     * Cancels only MSG_TIME_OUT; the file-info fallback must be removed separately.
     */
    protected void removeTimeout() {
        uiHandler.removeMessages(MSG_TIME_OUT);
    }

    protected void onLoadConfigFailed() {
        logOta("ota", "onLoadOtaConfigFailed");
        setStatusText(R.string.load_ota_config_failed);
    }

    /**
     * Runs on the OTA thread; queues START_OTA_CONFIG.
     */
    protected void onLoadConfigSuccess() {
        logOta("ota", "onLoadOtaConfigSuccessfully");
        setStatusText(R.string.load_ota_config_successfully);
        sendDelayedMessage(START_OTA_CONFIG, 0);
    }

    /**
     * Drops the config block and returns to STATE_IDLE, so readyOta can start over.
     */
    protected void onConfigFailed() {
        setStatusText(R.string.ota_config_failed);
        configData = null;
        configPacketIndex = 0;
        configPacketIndex = 0;
        state = STATE_IDLE;
    }

    /**
     * Releases the writeReady gate for the next old-format send.
     */
    protected void onWriteAck() {
        writeReady = true;
    }

    /**
     * Runs on the OTA thread. It sends a 13-byte info packet: 0x80, four fixed marker bytes, then
     * the image length and CRC32 in little-endian order, both without the trailing four bytes. For
     * example, a length of 0x12345 is sent as 45 23 01 00.
     */
    protected void sendFileInfo() {
        FileInputStream in = null;
        try {
            logOta("ota", "sendFileInfo MSG_SEND_INFO_TIME_OUT");
            in = new FileInputStream(filePath);
            int imgSize;
            imgSize = in.available();
            fileSize = imgSize;
            imgSize = imgSize - 4;
            byte[] buf = new byte[imgSize];
            in.read(buf, 0, imgSize);
            long crc = ByteUtils.crc32(buf, 0, buf.length);
            // Armed before the write, so even a fast 0x81 reply finds it and cancels it.
            // Otherwise, 5 s later the old_ota_profile text is shown and LOAD_FILE runs.
            Message msg = uiHandler.obtainMessage(MSG_SEND_INFO_TIME_OUT);
            msg.arg1 = R.string.old_ota_profile;
            msg.arg2 = LOAD_FILE;
            uiHandler.sendMessageDelayed(msg, 5000L);
            writePacket(
                    new byte[]{(byte) 0x80, 0x42, 0x45, 0x53, 0x54, (byte) imgSize, (byte) (
                            imgSize
                                    >> 8), (byte) (imgSize >> 16), (byte) (
                            imgSize >> 24
                    ), (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (
                            crc >> 24
                    ),
                    });
        } catch (Exception e) {
            // A missing or unreadable file reports the load failure and ends the session through
            // onOtaFailed.
            e.printStackTrace();
            onLoadFileFailed();
            onOtaFailed();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
