/*
 * Runs the firmware update for a pair of wireless earbuds. It checks the package's MD5 against the
 * server's update record, downloading the package first when it is missing, and then queries both
 * earbuds' versions and streams the file to one or both earbuds through the OTA manager. Control
 * passes through UpdateHandler messages: a delayed init message starts the version query, the
 * reply picks single- or dual-ear mode, and dual mode first switches the earbuds into OTA mode and
 * waits for a reconnection broadcast before building the channels. Each OtaChannel answers the
 * earbud's request packets with chunks of the file and posts percentages back as handler messages,
 * which updateProgress combines under otaLock into the shown progress and the final result.
 * Timeouts, disconnect broadcasts and failed retries all end in the failure view, from which the
 * button starts the flow again.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.callback.DataListener;
import com.priderio.app.smartheadset.android.ble.core.gatt.BaseGattManager;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.entities.DeviceType;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.ByteUtils;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pl.tajchert.nammu.PermissionCallback;

/**
 * @classname E1026UpdateActivity
 * @description 本类主要实现蓝牙耳机的OTA功能
 */

public class E1026UpdateActivity extends PwmBaseActivity {
    /**
     * Message codes for UpdateHandler; each what value selects one case in handleMessage. The
     * per-ear timeout and progress codes are also handed to OtaChannel, so the left and right
     * channels post distinct messages that the handler can tell apart.
     */
    private static final int MSG_WHAT_INIT_DELAY = 1;
    private static final int MSG_WHAT_START_UPDATE = 2;
    private static final int MSG_WHAT_OTA_TIME_OUT = 3;
    private static final int MSG_WHAT_SEND_UPDATE_COMMAND = 4;
    private static final int MSG_WHAT_OTA_LEFT_TIMEOUT = 199;
    private static final int MSG_WHAT_LEFT_PROGRESS = 200;
    private static final int MSG_WHAT_OTA_FAIL = 201;
    private static final int MSG_WHAT_OTA_DELAY = 432;
    private static final int MSG_WHAT_OTA_START = 1029;
    private static final int MSG_WHAT_OTA_RIGHT_TIMEOUT = 1991;
    private static final int MSG_WHAT_DEVICE_VERSION = 2000;
    private static final int MSG_WHAT_RIGHT_PROGRESS = 2001;
    private static final int MSG_WHAT_OTA_PREPARE = 2034;
    private static final int MSG_WHAT_OTA_OVERTIME = 5151;

    /**
     * Values of updateStatus. The button handler and updateResultView branch on them, and success
     * is kept once set: handleUpdateError and the timeout case never overwrite it.
     */
    private static final int UPDATE_STATUS_NONE = 0;
    private static final int UPDATE_STATUS_SUCCESS = 1;
    private static final int UPDATE_STATUS_FAILURE = 2;
    /** The package download is given up, as a failed one, after this long. */
    private static final long DOWNLOAD_TIME_OUT = 180000;
    /**
     * Uptime in milliseconds after which the MSG_WHAT_START_UPDATE polling stops waiting and
     * verifies whatever file is present. downloadUpdatePackage sets it to the current time plus
     * DOWNLOAD_TIME_OUT, and because it is uptime, deep sleep does not count toward the wait.
     */
    private long downloadDeadline;

    private ProgressBar progressBar;
    private View backButton;
    private TextView updateButton, versionText, descriptionText, proText, updateProHintView, updateProHintProView, result1Text, result2Text;
    private View descriptionLayout, updateProLayout, resultLayout;
    private SimpleDraweeView bluetoothIcon;
    private TextView bluetoothNameText;
    /**
     * Created once in initViews. Both of its buttons dismiss it and finish the activity, so a
     * disconnected headset ends this screen whichever button is pressed.
     */
    private ConfirmDialog2 reconnectDialog;
    private ImageView loadingImage;
    /**
     * showLoading rebuilds this each time the loading image turns visible.
     */
    private RotateAnimation loadingAnimation;

    // 升级状态：0 未开始，1 升级成功，2 升级失败
    private int updateStatus = 0;
    // 在非连接状态下点击升级时，等待蓝牙连接状态刷新，并发起升级
    private boolean waitingForConnect = false;
    // 升级包路径
    String otaFilePath = DeviceConstants.firmwareDir + "/ota.hex";
    // 重新连接耳机后发起升级次数
    private int reconnectCount = 0;
    /**
     * Built while the activity is constructed on the main thread, so its messages run on the main
     * looper. onDestroy sets it to null, and the data listener and the verify task check for that
     * before posting.
     */
    private UpdateHandler handler = new UpdateHandler(this);

    /**
     * Starts the version query. It resets both stored percentages, installs a data listener that
     * handles the version reply and routes every other packet to dispatchOtaData, enables
     * notifications, and then writes the two bytes 0xAA, 0x00. The listener is installed before
     * the write so that the reply has somewhere to go.
     */
    public void queryDeviceVersion() {
        mainProgress = 0;
        secondProgress = 0;
        mService.setDataListener(new DataListener() {
            @Override
            public void onData(String address, byte[] data) {
                // Once onDestroy has nulled the handler, arriving packets are dropped here.
                if (handler == null) {
                    return;
                }
                AppUtils.bytesToHex(data);
                // A version reply starts 0xAA, 0x00 and has at least 12 bytes. Bytes 4 to 6 and 8
                // to 10 hold the left and right versions, and bytes 7 and 11 hold the battery
                // levels.
                if (data.length > 11 && (data[0] & 0xFF) == 0xAA && data[1] == 0x00) {
                    // 左耳版本
                    String leftEarVersion = Integer.toHexString(data[4] & 0xff) + "." + Integer.toHexString(data[5] & 0xff) + "." + Integer.toHexString(data[6] & 0xff);
                    int leftBattery = data[7] & 0xff;
                    // Each version part is printed in hex, so bytes 0x01, 0x23, 0x45 read as
                    // "1.23.45". That string equals the decimal server string built below for
                    // version code 12345.
                    String rightEarVersion = Integer.toHexString(data[8] & 0xff) + "." + Integer.toHexString(data[9] & 0xff) + "." + Integer.toHexString(data[10] & 0xff);
                    int rightBattery = data[11] & 0xff;
                    Log.e("参数", "左耳,版本:" + leftEarVersion + "电量:" + leftBattery + "右耳,版本:" + rightEarVersion + "电量:" + rightBattery);
                    // The text is posted as MSG_WHAT_DEVICE_VERSION so that onDeviceVersion runs
                    // on the main thread.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("version", "左耳,版本:" + leftEarVersion + "电量:" + leftBattery + "右耳,版本:" + rightEarVersion + "电量:" + rightBattery);
                    message.setData(bundle);
                    message.what = MSG_WHAT_DEVICE_VERSION;
                    handler.sendMessage(message);

                    // Splits the server code into three decimal parts: 12345 gives 12345/10000 =
                    // 1, 12345%10000/100 = 23 and 12345%100 = 45, so "1.23.45". This step assumes
                    // the update record is present.
                    int serverVersionCode = getUpdateInfo().getVersion();
                    String serverVersion = serverVersionCode / 10000 + "." + serverVersionCode % 10000 / 100 + "." + serverVersionCode % 100;
                    startOtaForVersions(leftEarVersion, rightEarVersion, serverVersion);

                } else {
                    // Every other packet, including the earbuds' transfer requests, goes to the
                    // channel logic.
                    dispatchOtaData(address, data);
                }
            }
        });
        mService.getTwsOtaManager().enableNotification();
        // Only the left address is queried; the single reply is parsed for both earbuds.
        mService.getTwsOtaManager().writeToDevice(mService.getTwsOtaManager().leftAddress, new byte[]{(byte) 0xAA, (byte) 0x00});
    }

    /**
     * Replaces the channel list with a left channel at index 0 and, when channelCount is 2, a
     * right channel at index 1; larger counts add nothing more. handleOtaTimeout and the progress
     * cases rely on this order. In single-ear mode only the right channel is started. Otherwise
     * the left channel starts now and the right one follows 500 ms later through
     * MSG_WHAT_OTA_DELAY.
     */
    public void prepareOtaChannels(int channelCount) {
        channels.clear();

        for (int i = 0; i < channelCount; i++) {
            if (i == 0) {
                OtaChannel channel = new OtaChannel(handler, mService.getTwsOtaManager().leftAddress, MSG_WHAT_OTA_LEFT_TIMEOUT,
                        MSG_WHAT_LEFT_PROGRESS);
                channels.add(channel);
            } else if (i == 1) {
                OtaChannel channel = new OtaChannel(handler, mService.getTwsOtaManager().rightAddress, MSG_WHAT_OTA_RIGHT_TIMEOUT,
                        MSG_WHAT_RIGHT_PROGRESS);
                channels.add(channel);
            }
        }
        if (singleEarUpgrade) {
            startSecondOta();
        } else {
            startFirstOta();
        }

    }

    public void onDeviceVersion(String data) {

    }

    public void onProgressChanged(int leftProgress, int rightProgress) {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

    }

    /**
     * Chooses the update mode from the reported versions. If both earbuds differ from the server
     * and neither reports a rejected or zero version, the prepare step runs after 3 s, and the
     * update fails at 40 s unless a connection broadcast cancels MSG_WHAT_OTA_OVERTIME first.
     * Every other case uses single-ear mode.
     */
    public void startOtaForVersions(String leftEarVersion, String rightEarVersion, String serverVersion) {
        if (isUpgradeNeeded(leftEarVersion, rightEarVersion, serverVersion)) {
            Log.e("ota mode", "双耳");
            handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_PREPARE, 3000);
            handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_OVERTIME, 40 * 1000);
        } else if ((!isValidVersion(rightEarVersion) || !isValidVersion(leftEarVersion))) {
            Log.e("ota mode", "单耳，特殊版本" + "rigth:" + rightEarVersion + ",left:" + leftEarVersion);
            OtaChannel leftChannel = new OtaChannel(handler, mService.getTwsOtaManager().leftAddress, MSG_WHAT_OTA_LEFT_TIMEOUT,
                    MSG_WHAT_LEFT_PROGRESS);
            channels.add(leftChannel);
            mService.getTwsOtaManager().setSingleEarMode(true);
            singleEarUpgrade = true;
            channels.get(0).startTransfer();
        } else {
            // The device name decides which earbud is compared with the server. For the three
            // names listed here the left version is compared; for every other name the right one
            // is.
            String currentModel = mService.getTwsOtaManager().deviceName;
            if ("1MORE Stylish TWS L-\u2160".equals(currentModel) || "1MORE Stylish TWS L-I".equals(currentModel) || "nubia pods L".equals(currentModel)) {
                // Example: left "1.23.45" equals the server and right is "1.20.0". The single-ear
                // flag is set and the prepare step runs with a 60 s overtime. prepareOtaChannels
                // then starts only the channel at index 1.
                if (leftEarVersion.equals(serverVersion) && isNonZeroVersion(rightEarVersion)) {
                    Log.e("ota mode", "单耳,左耳不用升级，搜索右耳升级" + "rigth:" + rightEarVersion + ",left:" + leftEarVersion);
                    singleEarUpgrade = true;
                    handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_PREPARE, 3000);
                    handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_OVERTIME, 60 * 1000);
                } else {
                    // Any other combination for these names updates the left earbud alone,
                    // starting now.
                    Log.e("ota mode", "单耳,左耳升级，右耳不升级" + "rigth:" + rightEarVersion + ",left:" + leftEarVersion);
                    OtaChannel leftChannel = new OtaChannel(handler, mService.getTwsOtaManager().leftAddress, MSG_WHAT_OTA_LEFT_TIMEOUT,
                            MSG_WHAT_LEFT_PROGRESS);
                    channels.add(leftChannel);
                    mService.getTwsOtaManager().setSingleEarMode(true);
                    singleEarUpgrade = true;
                    channels.get(0).startTransfer();
                }
            } else {
                // Mirrors the branch above with the comparison made on the right earbud. The
                // channel started later is still index 1, because prepareOtaChannels in single-ear
                // mode starts only that one.
                if (rightEarVersion.equals(serverVersion) && isNonZeroVersion(leftEarVersion)) {
                    Log.e("ota mode", "单耳,右耳不用升级，搜索左耳升级" + "rigth:" + rightEarVersion + ",left:" + leftEarVersion);
                    singleEarUpgrade = true;
                    handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_PREPARE, 3000);
                    handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_OVERTIME, 60 * 1000);
                } else {
                    // In this fallback the channel built also uses the left address.
                    Log.e("ota mode", "单耳,右耳升级，左耳不升级" + "rigth:" + rightEarVersion + ",left:" + leftEarVersion);
                    OtaChannel leftChannel = new OtaChannel(handler, mService.getTwsOtaManager().leftAddress, MSG_WHAT_OTA_LEFT_TIMEOUT,
                            MSG_WHAT_LEFT_PROGRESS);

                    channels.add(leftChannel);
                    mService.getTwsOtaManager().setSingleEarMode(true);
                    singleEarUpgrade = true;
                    channels.get(0).startTransfer();
                }
            }
        }
    }

    /**
     * Routes a packet that is not a version reply. Before any channel exists, a packet longer than
     * 4 bytes starting 0xAA, 0x42, 0x05, 0xFF creates a single-ear left channel and starts it;
     * other packets are dropped. Once channels exist, the packet goes to every channel whose
     * address equals the sender's, and it is dropped when none matches.
     */
    public void dispatchOtaData(String address, byte[] data) {
        if (channels.size() == 0) {
            if (data.length > 4 && (data[0] & 0xFF) == 0xAA && (data[1] & 0xff) == 0x42 && (data[2] & 0xff) == 0x05
                    && (data[3] & 0xff) == 0xff) {
                OtaChannel channel = new OtaChannel(handler, mService.getTwsOtaManager().leftAddress, MSG_WHAT_OTA_LEFT_TIMEOUT,
                        MSG_WHAT_LEFT_PROGRESS);
                channels.add(channel);
                mService.getTwsOtaManager().setSingleEarMode(true);
                singleEarUpgrade = true;
                channels.get(0).startTransfer();
            }
        } else {
            for (OtaChannel channel : channels) {
                if (address.equals(channel.deviceAddress)) {
                    channel.onCommandReceived(data);
                }
            }
        }
    }

    /**
     * Writes the low length bytes of value, most significant first, and drops any higher bytes.
     * For 70000 with length 3: 70000 is 0x011170, giving 0x01, 0x11, 0x70.
     */
    public byte[] toBigEndianBytes(long value, int length) {
        final byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return result;
    }

    /**
     * Starts the left channel now and schedules the right one 500 ms later through
     * MSG_WHAT_OTA_DELAY, so the two transfers begin apart.
     */
    public void startFirstOta() {
        channels.get(0).startTransfer();
        handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_DELAY, 500);
    }

    /**
     * Maps a timeout code back to its channel: the left code to index 0 and the right code to
     * index 1. A right timeout assumes that index 1 exists.
     */
    public void handleOtaTimeout(int msgWhat) {
        if (msgWhat == MSG_WHAT_OTA_LEFT_TIMEOUT) {
            channels.get(0).retry();
        } else if (msgWhat == MSG_WHAT_OTA_RIGHT_TIMEOUT) {
            channels.get(1).retry();
        }
    }

    /**
     * Latest left and right percentages. They are static, so they are shared by all instances and
     * outlive the activity; queryDeviceVersion resets them to 0 before each update.
     */
    private static int mainProgress = 0;
    private static int secondProgress = 0;
    /**
     * Guards the two percentages and the left channel's ready flag, which the progress cases of
     * the handler and updateProgress both read and change.
     */
    private final Lock otaLock = new ReentrantLock();
    /**
     * True when only one earbud is updated. Progress is then taken as reported instead of
     * averaged, and the handler skips holding and releasing the left channel.
     */
    private boolean singleEarUpgrade = false;
    /**
     * Server version code saved by refreshUpdateInfo and written to the device record when
     * progress reaches 100.
     */
    private int targetVersion = 0;

    /**
     * Main-thread dispatcher for every delayed or cross-thread event of the update. It holds the
     * activity weakly and returns early once that activity has been collected; the two progress
     * cases reach the enclosing instance directly.
     */
    public class UpdateHandler extends Handler {
        private WeakReference<E1026UpdateActivity> activityRef;

        public UpdateHandler(E1026UpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final E1026UpdateActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Fires 5 s after sendUpdateCommand. It hides the dialog and, if the service is
                // bound, switches to the progress view, starts the spinner and queries the
                // earbuds' versions.
                case MSG_WHAT_INIT_DELAY:
                    AppUtils.dismissLoading();
                    if (activity.mService != null) {
                        activity.setUpdatingUi(true);
                        activity.showLoading();
                        activity.queryDeviceVersion();
                    }
                    break;
                // Polls the service's download list for an entry with the package URL that is in
                // state 2 or past 99 percent. Once such an entry is found, the file is verified
                // with retry off, so a checksum mismatch does not start another download.
                case MSG_WHAT_START_UPDATE:
                    boolean update = false;
                    if (activity.mService != null) {
                        ArrayList<MusicInfo> musics = activity.mService.getDownloadList();
                        if (musics != null && musics.size() > 0 && activity.getUpdateInfo() != null
                                && activity.getUpdateInfo().getUrl() != null) {
                            for (int i = 0; i < musics.size(); i++) {
                                if (musics.get(i).getMusicUrl().equals(activity.getUpdateInfo().getUrl())
                                        && (musics.get(i).getDownloadState() == 2
                                        || musics.get(i).getProgress() > 99)) {
                                    activity.verifyAndStartUpdate(false);
                                    update = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Past the deadline the package is checked as it stands, which reports a
                    // download that failed or stalled.
                    if (!update && SystemClock.uptimeMillis() >= activity.downloadDeadline) {
                        activity.verifyAndStartUpdate(false);
                    } else if (!update) {
                        activity.handler.removeMessages(MSG_WHAT_START_UPDATE);
                        activity.handler.sendEmptyMessageDelayed(MSG_WHAT_START_UPDATE, 1000);
                    }
                    break;
                // Final failure path, used by abortOta and by the Bluetooth-off and disconnect
                // messages. It clears both app-wide update flags and keeps a success that is
                // already recorded.
                case MSG_WHAT_OTA_TIME_OUT:
                    SmartHeadsetAppliaction.getInstance().setUpdating(false);
                    SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                    if (activity.updateStatus != UPDATE_STATUS_SUCCESS) {
                        activity.updateStatus = UPDATE_STATUS_FAILURE;
                    }
                    DebugLog.debug("otaDebug", "MSG_WHAT_UPDATE_TIME_OUT");
                    activity.updateResultView();
                    break;
                case MSG_WHAT_OTA_FAIL:
                    activity.handleUpdateError();
                    break;
                // Left progress report. In dual mode, when the stored left value is 95 and the
                // right side is between 1 and 99, the left channel's ready flag is cleared. Its
                // later packets are then parked in pendingPacket instead of written.
                case MSG_WHAT_LEFT_PROGRESS: {
                    if (!E1026UpdateActivity.this.singleEarUpgrade) {
                        E1026UpdateActivity.this.otaLock.lock();
                        if (E1026UpdateActivity.secondProgress > 0 && E1026UpdateActivity.secondProgress < 100
                                && E1026UpdateActivity.mainProgress == 95) {
                            E1026UpdateActivity.this.channels.get(0).ready = false;

                        }
                        E1026UpdateActivity.this.otaLock.unlock();
                    }
                    Log.e("msg_main_ota_pro", "" + msg.arg1);
                    activity.updateProgress(0, msg.arg1);
                    break;
                }
                // Right progress report. When the right side reaches 100 while the left channel is
                // held, the left channel is released and its parked packet resent, or its transfer
                // restarted if nothing was parked. This lets the right earbud finish first when
                // the left one has reached 95 during the right's transfer.
                case MSG_WHAT_RIGHT_PROGRESS: {
                    if (!E1026UpdateActivity.this.singleEarUpgrade) {
                        E1026UpdateActivity.this.otaLock.lock();
                        if (msg.arg1 == 100 && !E1026UpdateActivity.this.channels.get(0).ready) {// 两耳都有
                            E1026UpdateActivity.this.channels.get(0).ready = true;
                            E1026UpdateActivity.this.channels.get(0).resendLast();
                        }
                        E1026UpdateActivity.this.otaLock.unlock();
                    }
                    Log.e("msg_um_ota_pro", "" + msg.arg1);
                    activity.updateProgress(1, msg.arg1);
                    break;
                }
                case MSG_WHAT_DEVICE_VERSION: {
                    Bundle data = msg.getData();
                    String version = data.getString("version");
                    activity.onDeviceVersion(version);
                    break;
                }
                // Arrives 3 s after an earbud reconnects in OTA mode; builds both channels and
                // starts the transfer.
                case MSG_WHAT_OTA_START: {
                    Log.i("E1026 ota", "start ota");
                    activity.prepareOtaChannels(2);
                    break;
                }
                case MSG_WHAT_OTA_DELAY: {
                    activity.startSecondOta();
                    break;
                }
                // Prepare step, scheduled 3 s after the version reply.
                case MSG_WHAT_OTA_PREPARE: {
                    activity.stopOtaDevice();
                    break;
                }
                // No connection broadcast arrived within the overtime after the prepare step, so
                // the update fails.
                case MSG_WHAT_OTA_OVERTIME:
                    activity.handleUpdateError();
                    break;
                // Counts a resend and sends again only while the count stays below 3. Callers
                // reset reconnectCount to 0 before a fresh start, so at most two resends come from
                // here.
                case MSG_WHAT_SEND_UPDATE_COMMAND:
                    activity.reconnectCount++;
                    if (activity.reconnectCount < 3) {
                        activity.sendUpdateCommand(true);
                    }
                    break;
                // Channel timeouts are passed to retry on the matching channel.
                case MSG_WHAT_OTA_LEFT_TIMEOUT: {
                    activity.handleOtaTimeout(MSG_WHAT_OTA_LEFT_TIMEOUT);
                    break;
                }
                case MSG_WHAT_OTA_RIGHT_TIMEOUT: {
                    activity.handleOtaTimeout(MSG_WHAT_OTA_RIGHT_TIMEOUT);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Binds the views, hides the two hint texts, wires the back and update buttons, creates the
     * reconnect dialog, and then fills in the version and release notes. showDeviceInfo runs only
     * after the name text and icon it writes to are bound.
     */
    private void initViews() {
        updateProHintView = (TextView) findViewById(R.id.update_pro_hint_view);
        updateProHintView.setVisibility(View.GONE);
        updateProHintProView = (TextView) findViewById(R.id.update_pro_hint_pro_view);
        updateProHintProView.setVisibility(View.GONE);
        bluetoothNameText = (TextView) findViewById(R.id.bluetooth_name);
        bluetoothIcon = (SimpleDraweeView) findViewById(R.id.bluetooth_update_icon);
        showDeviceInfo();
        progressBar = (ProgressBar) findViewById(R.id.update_progress);

        backButton = findViewById(R.id.back_btn);
        updateButton = (TextView) findViewById(R.id.update_btn);

        descriptionLayout = findViewById(R.id.update_description_layout);
        versionText = (TextView) findViewById(R.id.version_update);
        descriptionText = (TextView) findViewById(R.id.description);
        proText = (TextView) findViewById(R.id.pro_text);
        updateProLayout = findViewById(R.id.update_pro);

        resultLayout = findViewById(R.id.update_result_layout);
        result1Text = (TextView) findViewById(R.id.result1);
        result2Text = (TextView) findViewById(R.id.result2);
        loadingImage = (ImageView) findViewById(R.id.loading_img_view);

        // Lets long notes scroll. refreshUpdateInfo later replaces this with LinkMovementMethod,
        // which also scrolls.
        descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The action depends on updateStatus. Before any attempt it checks Bluetooth, the
        // connection and a battery level above 30. After a failure it restarts without those
        // checks. After a success it closes the screen.
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (updateStatus == UPDATE_STATUS_NONE) {
                    if (!mService.isBluetoothEnabled()) {
                        Toast.makeText(E1026UpdateActivity.this,
                                getResources().getString(R.string.bluetooth_update_error2), Toast.LENGTH_LONG).show();
                    } else {
                        if (mService.isHeadsetConnected()) {
                            // A battery level of exactly 30 is also refused.
                            if (SmartHeadsetAppliaction.getInstance().getBatteryLevel() <= 30) {
                                Toast.makeText(E1026UpdateActivity.this,
                                        getResources().getString(R.string.bluetooth_battery_too_low), Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                onUpdateButtonClicked();
                            }
                        } else {
                            // Checked so that repeated taps do not show the dialog twice.
                            if (!reconnectDialog.isShowing()) {
                                reconnectDialog.show();
                            }
                        }
                    }
                } else if (updateStatus == UPDATE_STATUS_FAILURE) {
                    onUpdateButtonClicked();
                } else {
                    finish();
                }
            }
        });

        if (reconnectDialog == null) {
            reconnectDialog = new ConfirmDialog2(this);
            reconnectDialog.setContent(getString(R.string.bluetooth_headset_disconnected_reconnect), getString(R.string.cancel),
                    getString(R.string.confirm));
            reconnectDialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {

                @Override
                public void onCancel() {
                    reconnectDialog.dismiss();
                    finish();
                }

                @Override
                public void onConfirm() {
                    reconnectDialog.dismiss();
                    finish();
                }
            });
        }

        // Runs last because it writes into versionText and descriptionText, bound above.
        refreshUpdateInfo();
    }

    /**
     * Shows the name and image of the device type that matches the connected product model. With
     * no device info or no matching type, the layout's defaults stay.
     */
    private void showDeviceInfo() {
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            DeviceType deviceType = SmartHeadsetAppliaction.getInstance().findDeviceType(deviceInfo.getProductModel());
            if (deviceType != null) {
                bluetoothNameText.setText(deviceType.getName());
                AppUtils.loadImage(bluetoothIcon, deviceType.getImage(), R.drawable.shake_image);
            }
        }
    }

    /**
     * Builds the heading and the notes from the server record; for example, version code 12345
     * becomes "v1.23.45" inside the formatted resource string. A Japanese locale tag gets a fixed
     * heading and the bundled notes. UK or US country prefers the English description, Chinese
     * locales or a missing English text use the default description, and other locales use
     * English. Without a record, a generic heading and empty notes are shown.
     */
    private void refreshUpdateInfo() {
        // Does nothing if it is called before initViews has bound these views.
        if (versionText != null && descriptionText != null) {
            if (getUpdateInfo() != null) {
                int serverVersionCode = getUpdateInfo().getVersion();
                targetVersion = serverVersionCode;
                String serverVersion = serverVersionCode / 10000 + "." + serverVersionCode % 10000 / 100 + "." + serverVersionCode % 100;
                String v = "v" + serverVersion;
                v = String.format(getResources().getString(R.string.bluetooth_update_version), v);
                String japaneseTag = "ja-jp";
                String japaneseTag2 = "ja-CN";
                String loc;
                Locale locale;
                // From Android N the first configured locale is used; earlier versions expose a
                // single locale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = getResources().getConfiguration().getLocales().get(0);
                    loc = locale.toLanguageTag();
                } else {
                    locale = getResources().getConfiguration().locale;
                    loc = locale.toLanguageTag();
                }
                Log.e("loc", locale.getCountry());
                // Tags are compared in upper case, so "ja-JP" and "JA-jp" both match.
                if (japaneseTag.toUpperCase().equals(loc.toUpperCase()) || japaneseTag2.toUpperCase().equals(loc.toUpperCase())) {
                    // 日语
                    String hintText = getString(R.string.update_hint_text);
                    //日本语版版本号改成0.40.00
                    versionText.setText("v0.40.00 ファームウェアアップデート");
                    // The bundled releaseNotes come first, followed by the hint resource.
                    hintText = this.releaseNotes + hintText;
                    // Newlines become <br /> because Html.fromHtml treats plain newlines as
                    // spaces. Every description below gets the same conversion.
                    hintText = hintText.replace("\n", "<br />");
                    Spanned text = null;
                    // The overload with flags exists from Android N; older versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text = Html.fromHtml(hintText, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        text = Html.fromHtml(hintText);
                    }
                    descriptionText.setText(text);
                    // Makes links in the notes tappable.
                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {

                    versionText.setText(v);
                    // The country is compared in upper case against "UK" and "US".
                    if ((locale.getCountry().toUpperCase().equals("UK")
                            || locale.getCountry().toUpperCase().equals("US"))) {
                        if (getUpdateInfo().getDescriptionEn() != null) {
                            String hintText = getUpdateInfo().getDescriptionEn();
                            hintText = hintText.replace("\n", "<br />");
                            Spanned text = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                text = Html.fromHtml(hintText, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                text = Html.fromHtml(hintText);
                            }
                            descriptionText.setText(text);
                            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            if (getUpdateInfo().getDescription() != null) {
                                String hintText = getUpdateInfo().getDescription();
                                hintText = hintText.replace("\n", "<br />");
                                Spanned text = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    text = Html.fromHtml(hintText, Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    text = Html.fromHtml(hintText);
                                }
                                descriptionText.setText(text);
                                descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                descriptionText.setText("");
                            }
                        }
                    } else if (AppUtils.isChineseLocale() || getUpdateInfo().getDescriptionEn() == null) {
                        // Reached for a Chinese locale, or for any locale when no English text
                        // exists.
                        if (getUpdateInfo().getDescription() != null) {
                            String desc = getUpdateInfo().getDescription();
                            desc = desc.replace("\n", "<br />");
                            Spanned text = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                text = Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                text = Html.fromHtml(desc);
                            }
                            descriptionText.setText(text);
                            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            descriptionText.setText("");
                        }
                    } else {
                        // Only reached with a non-null English text, since the branch above takes
                        // the null case.
                        String desc = getUpdateInfo().getDescriptionEn();
                        desc = desc.replace("\n", "<br />");
                        Spanned text = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            text = Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            text = Html.fromHtml(desc);
                        }
                        descriptionText.setText(text);
                        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }

            } else {
                // No record yet. dataReceiver calls this method again on a check_bt_version
                // message.
                versionText.setText(getResources().getString(R.string.bluetooth_new_version));
                descriptionText.setText("");
            }
        }
    }

    /**
     * Starts or restarts the update. A recorded success only shows a warning, and a record that
     * reports no update only shows a notice. Otherwise the app-wide updating flag is set and the
     * command receiver reset. Then, once storage permissions are granted, a missing package is
     * downloaded and a present one is verified, with a fresh download on a checksum mismatch.
     */
    private void onUpdateButtonClicked() {
        if (updateStatus == UPDATE_STATUS_SUCCESS) {
            Toast.makeText(this, getString(R.string.bluetooth_update_warn), Toast.LENGTH_SHORT).show();
            return;
        } else if (getUpdateInfo() != null && !getUpdateInfo().isUpdate()) {
            Toast.makeText(this, getString(R.string.update_status_no), Toast.LENGTH_SHORT).show();
            return;
        }
        SmartHeadsetAppliaction.getInstance().setUpdating(true);
        BtCommandReceiver.getInstance(SmartHeadsetAppliaction.getInstance()).reset();
        waitingForConnect = false;
        if (updateStatus == UPDATE_STATUS_NONE) {
            // Both storage permissions are requested; only the granted callback acts.
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            if (!AppUtils.fileExists(otaFilePath)) {
                                downloadUpdatePackage();
                            } else {
                                verifyAndStartUpdate(true);
                            }
                        }

                        @Override
                        public void permissionRefused() {

                        }
                    });
        } else if (updateStatus == UPDATE_STATUS_FAILURE) {
            // The progress display is set back to 0 before a retry.
            progressBar.setProgress(0);
            proText.setText("0");
            if (mService != null && mService.isHeadsetConnected()) {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        new PermissionCallback() {
                            @Override
                            public void permissionGranted() {
                                if (!AppUtils.fileExists(otaFilePath)) {
                                    downloadUpdatePackage();
                                } else {
                                    verifyAndStartUpdate(true);
                                }
                            }

                            @Override
                            public void permissionRefused() {

                            }
                        });
            } else {
                // With the headset disconnected after a failure, the command is sent now and sent
                // again when dataReceiver sees BLE_CONNECTED while this flag is set.
                waitingForConnect = true;
                AppUtils.showLoadingDialog(this);
                reconnectCount = 0;
                sendUpdateCommand(true);
            }
        } else {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            if (!AppUtils.fileExists(otaFilePath)) {
                                downloadUpdatePackage();
                            } else {
                                verifyAndStartUpdate(true);
                            }
                        }

                        @Override
                        public void permissionRefused() {

                        }
                    });
        }
    }

    /**
     * Switches between the progress view, where the description, update button and back button are
     * hidden, and the start view. Returning to the start view also cancels pending channel
     * timeouts and the final timeout, so none of them fires on the idle screen. In both cases the
     * result panel is hidden and the button label reset. Each visibility change is applied only
     * when the state differs.
     */
    private void setUpdatingUi(boolean isUpdating) {
        if (isUpdating) {
            AppUtils.dismissLoading();
            if (descriptionLayout != null && descriptionLayout.getVisibility() != View.GONE) {
                descriptionLayout.setVisibility(View.GONE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.INVISIBLE) {
                updateButton.setVisibility(View.INVISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.INVISIBLE) {
                backButton.setVisibility(View.INVISIBLE);
            }
            if (updateProLayout != null && updateProLayout.getVisibility() != View.VISIBLE) {
                updateProLayout.setVisibility(View.VISIBLE);
            }
        } else {
            handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
            handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
            handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);

            if (descriptionLayout != null && descriptionLayout.getVisibility() != View.VISIBLE) {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (updateProLayout != null && updateProLayout.getVisibility() != View.GONE) {
                updateProLayout.setVisibility(View.GONE);
            }
        }
        if (resultLayout != null && resultLayout.getVisibility() != View.GONE) {
            resultLayout.setVisibility(View.GONE);
        }
        updateButton.setText(getResources().getString(R.string.start_update));
    }

    /**
     * Shows the view for updateStatus. Success and failure both cancel the channel timeouts and
     * the final timeout, show the result panel and bring back both buttons. Success also closes
     * the OTA GATT link, while failure sets a retry label. NONE returns to the start view.
     */
    private void updateResultView() {
        DebugLog.debug("otaDebug", "resetUpdateResultView updateStatus = " + updateStatus);
        if (updateStatus == UPDATE_STATUS_NONE) {
            setUpdatingUi(false);

        } else if (updateStatus == UPDATE_STATUS_SUCCESS) {
            handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
            handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
            handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
            if (resultLayout != null && resultLayout.getVisibility() != View.VISIBLE) {
                resultLayout.setVisibility(View.VISIBLE);
            }
            if (descriptionLayout != null && descriptionLayout.getVisibility() != View.GONE) {
                descriptionLayout.setVisibility(View.GONE);
            }
            if (updateProLayout != null && updateProLayout.getVisibility() != View.GONE) {
                updateProLayout.setVisibility(View.GONE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
            }
            result1Text.setText(getResources().getString(R.string.bluetooth_update_success));
            updateButton.setText(getResources().getString(R.string.confirm));
            if (mService != null && mService.getTwsOtaManager() != null) {
                // 升级成功后立即断开
                DebugLog.debug("otaDebug", "resetUpdateResultView closeBluetoothGatt");
                mService.getTwsOtaManager().closeBluetoothGatt();
            }
        } else if (updateStatus == UPDATE_STATUS_FAILURE) {
            if (handler != null) {
                handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
                handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
                handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
            }
            if (resultLayout != null && resultLayout.getVisibility() != View.VISIBLE) {
                resultLayout.setVisibility(View.VISIBLE);
            }
            if (descriptionLayout != null && descriptionLayout.getVisibility() != View.GONE) {
                descriptionLayout.setVisibility(View.GONE);
            }
            if (updateProLayout != null && updateProLayout.getVisibility() != View.GONE) {
                updateProLayout.setVisibility(View.GONE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
            }
            result1Text.setText(getResources().getString(R.string.bluetooth_update_error1));
            result2Text.setText(getResources().getString(R.string.bluetooth_update_error2));
            updateButton.setText(getResources().getString(R.string.resume_update));
        }
    }

    /**
     * Does nothing while the service is unbound. Otherwise it marks OTA as running, shows the
     * loading dialog and schedules MSG_WHAT_INIT_DELAY 5 s later, dropping any earlier one so that
     * a repeat call restarts the wait.
     */
    private void sendUpdateCommand(boolean needToSet) {
        if (mService != null) {
            SmartHeadsetAppliaction.getInstance().setOtaUpdating(true);
            // the earbuds' links open now, so that they are up for the version query that follows
            mService.getTwsOtaManager().enableNotification();
            DebugLog.debug("otaDebug", "UpdateBt sendCommand res = " + true);
            AppUtils.showLoadingDialog(this);
            handler.removeMessages(MSG_WHAT_INIT_DELAY);
            Message msg = new Message();
            msg.what = MSG_WHAT_INIT_DELAY;
            msg.obj = false;
            handler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Failure handler for MSG_WHAT_OTA_FAIL and the overtime. Once success is recorded it does
     * nothing. Otherwise it clears the app-wide flags, shows the failure view, takes the manager
     * out of OTA mode, and disconnects when a second channel exists.
     */
    private void handleUpdateError() {
        DebugLog.debug("otaDebug", "dfu update handleError");
        if (updateStatus != UPDATE_STATUS_SUCCESS) {
            SmartHeadsetAppliaction.getInstance().setUpdating(false);
            SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);

            updateStatus = UPDATE_STATUS_FAILURE;
            updateResultView();
            mService.getTwsOtaManager().setOtaMode(false);
            if (channels.size() > 1) {
                channels.get(1).disconnectChannel();
            }
        }
    }

    /**
     * Downloads the package through the service's download list. Without a network connection it
     * only warns. Otherwise it ensures the firmware directory exists, removes an old file together
     * with its saved progress and download entry, and queues a fresh download of the record's URL
     * to otaFilePath. It then polls with MSG_WHAT_START_UPDATE, first after 1.5 s, until the entry
     * completes or DOWNLOAD_TIME_OUT passes.
     */
    private void downloadUpdatePackage() {
        DebugLog.debug("otaDebug", "DownloadUpdatePackage ");
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_LONG).show();
            AppUtils.dismissLoading();
        } else {
            AppUtils.showLoadingDialog(this);
            AppUtils.ensureDirectory(DeviceConstants.firmwareDir);
            if (AppUtils.fileExists(otaFilePath)) {
                AppUtils.deleteFile(otaFilePath);
                // With no record, the old file stays deleted and neither a download nor polling
                // starts.
                if (getUpdateInfo() == null) {
                    return;
                }
                AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
                if (mService != null && getUpdateInfo() != null) {
                    MusicInfo music = new MusicInfo();
                    music.setMusicName("ota");
                    music.setMusicUrl(getUpdateInfo().getUrl());
                    music.setSavePath(otaFilePath);
                    mService.removeDownload(music);
                }
            }

            if (mService != null && getUpdateInfo() != null) {
                mService.resetDownloads();
                MusicInfo music = new MusicInfo();
                music.setMusicName("ota");
                music.setMusicUrl(getUpdateInfo().getUrl());
                music.setSavePath(otaFilePath);
                music.setFileLength(-1);
                // The progress preference keyed by the URL is reset to 0 and any leftover file
                // removed just before the download starts.
                AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
                AppUtils.deleteFile(otaFilePath);
                mService.startDownload(music);
            }

            // Set before the first poll, which compares the current uptime against it.
            downloadDeadline = SystemClock.uptimeMillis() + DOWNLOAD_TIME_OUT;
            handler.removeMessages(MSG_WHAT_START_UPDATE);
            handler.sendEmptyMessageDelayed(MSG_WHAT_START_UPDATE, 1500);
        }
    }

    /**
     * Checks the package's MD5 on a background thread and acts on the result on the main thread. A
     * match sends the update command. On a mismatch, retry true (the button path) downloads again.
     * Retry false (the polling path) shows a download error and returns to the start view, so a
     * failed check after a download ends the attempt instead of downloading again.
     */
    private void verifyAndStartUpdate(final boolean retry) {
        final AsyncTask verifyPackageTask = new AsyncTask() {

            @Override
            protected void onPreExecute() {

            }

            protected Boolean verifyPackage(Object... params) {
                // Without a record, a version check is requested through mLBM; the checksum test
                // below still needs the record.
                if (getUpdateInfo() == null) {
                    AppUtils.checkBtVersion(0, mLBM);
                }
                if (AppUtils.fileExists(otaFilePath) && getUpdateInfo() != null && getUpdateInfo().getMd5() != null) {
                    String md5 = AppUtils.fileMd5Hex(otaFilePath);
                    DebugLog.debug("otaDebug", "getMD5FromFile md5 = " + md5);
                    DebugLog.debug("otaDebug", "getMd5 = " + getUpdateInfo().getMd5());
                    // The file's digest must equal the expected value as given or its lower-case
                    // form. A missing file or missing expected value counts as a mismatch.
                    if (md5.equals(getUpdateInfo().getMd5()) || md5.equals(getUpdateInfo().getMd5().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return verifyPackage(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // Skips the result once onDestroy has nulled the handler.
                if (handler == null) {
                    return;
                }
                handleResult((Boolean) result);
            }

            protected void handleResult(Boolean res) {
                if (res) {
                    reconnectCount = 0;
                    sendUpdateCommand(false);
                } else if (retry) {
                    downloadUpdatePackage();
                } else {
                    AppUtils.dismissLoading();
                    Toast.makeText(E1026UpdateActivity.this,
                            getString(R.string.bluetooth_update_package_download_error), Toast.LENGTH_SHORT).show();
                    setUpdatingUi(false);
                }
            }

        };
        // Runs on a new cached thread pool instead of AsyncTask's default serial executor.
        verifyPackageTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The server's update record, held app-wide; it may be null, so callers check it.
     */
    private CheckBtVersionRsp getUpdateInfo() {
        return SmartHeadsetAppliaction.getInstance().getBtVersion();
    }

    /**
     * Starts an endless one-second linear rotation of the loading image about its centre; going
     * from 360 to 0 degrees turns it counterclockwise. It only acts when the image is not yet
     * visible, so repeated calls do not restart the animation.
     */
    private void showLoading() {
        if (loadingImage.getVisibility() != View.VISIBLE) {
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.setImageResource(R.drawable.loading);
            LinearInterpolator lin = new LinearInterpolator();
            loadingAnimation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(lin);
            DebugLog.info("otaDebug", "checkLoading VISIBLE");
            loadingImage.startAnimation(loadingAnimation);
        }
    }

    /**
     * Hides the loading image and replaces its drawable with a transparent colour.
     */
    private void hideLoading() {
        if (loadingImage != null && loadingImage.getVisibility() == View.VISIBLE) {
            DebugLog.info("otaDebug", "checkLoading INVISIBLE");
            loadingImage.setVisibility(View.INVISIBLE);
            loadingImage.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Receiver for GATT connection-state broadcasts, registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // the first earbud back in OTA mode after the prepare step (its overtime pending) starts the update
            if (channels.size() == 0 && intent.getBooleanExtra(BaseGattManager.EXTRA_CONNECTED, false)
                    && handler.hasMessages(MSG_WHAT_OTA_OVERTIME)) {// 尚未建立升级通道时，延迟发起双耳升级
                // Removing the overtime cancels the failure and also closes this window, so later
                // connection events do not schedule a second start.
                handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_START, 3000);
                handler.removeMessages(MSG_WHAT_OTA_OVERTIME);
            }
        }
    };

    /**
     * Reads three bytes as an unsigned big-endian number: 0x01, 0x11, 0x70 give 65536 + 4352 + 112
     * = 70000. The array needs at least three bytes.
     */
    public int readUInt24(byte[] in) {
        return ((in[0] & 0xFF) * 256 * 256) + ((in[1] & 0xFF) * 256) + ((in[2] & 0xFF) * 1);
    }

    /**
     * Rejects "0.31.0" and "0.26.0". An earbud on either version is updated through the single-ear
     * left channel in startOtaForVersions.
     */
    public boolean isValidVersion(String version) {
        return !"0.31.0".equals(version) && !"0.26.0".equals(version);
    }

    /**
     * Inflates the layout and binds the views. If no update record is held, it requests a version
     * check using the device's version code, or 0 without a device. It then registers the two
     * receivers that handle headset messages and connection changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e1026_update_layout);
        initViews();

        if (getUpdateInfo() == null) {
            if (SmartHeadsetAppliaction.getInstance().getN2Device() != null) {
                AppUtils.checkBtVersion(SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode(), mLBM);
            } else {
                AppUtils.checkBtVersion(0, mLBM);
            }
        }
        // Local broadcasts on this action carry the headset's text messages that dataReceiver
        // reads.
        mLBM.registerReceiver(dataReceiver, new IntentFilter(
                "com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
        AppUtils.registerAppReceiver(this, connectionReceiver, new IntentFilter(BaseGattManager.ACTION_CONNECTION_STATE));

    }

    /**
     * Clears the updating flag, unregisters both receivers, cancels the listed pending messages,
     * leaves OTA mode and disconnects when a second channel exists. The handler is nulled last so
     * that late callbacks stop.
     */
    @Override
    protected void onDestroy() {
        SmartHeadsetAppliaction.getInstance().setUpdating(false);
        unregisterReceiver(connectionReceiver);
        mLBM.unregisterReceiver(dataReceiver);
        handler.removeMessages(MSG_WHAT_SEND_UPDATE_COMMAND);
        handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
        handler.removeMessages(MSG_WHAT_START_UPDATE);
        handler.removeMessages(MSG_WHAT_INIT_DELAY);
        handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
        handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);

        mService.getTwsOtaManager().setOtaMode(false);
        if (channels.size() > 1) {
            channels.get(1).disconnectChannel();
        }
        super.onDestroy();
        // Set after super.onDestroy; the data listener and the verify task check for null before
        // posting.
        handler = null;
    }

    @Override
    protected void onPause() {
        // Page tracking is ended here and started in onResume, keyed by the class name.
        MobclickAgent.onPageEnd(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart(this.getClass().getName());
        super.onResume();
    }

    /**
     * Rejects "0.0.0"; isUpgradeNeeded and the single-ear branches use this check before running
     * the prepare step.
     */
    public boolean isNonZeroVersion(String version) {
        return !"0.0.0".equals(version);
    }

    /**
     * True only when neither earbud matches the server version and both versions are valid and
     * non-zero. Left "1.20.0", right "1.21.0" and server "1.23.45" give true; a right of "0.0.0"
     * gives false.
     */
    public boolean isUpgradeNeeded(String leftEarVersion, String rightEarVersion, String serverVersion) {
        return !leftEarVersion.equals(serverVersion) && !rightEarVersion.equals(serverVersion) && isValidVersion(leftEarVersion)
                && isValidVersion(rightEarVersion) && isNonZeroVersion(leftEarVersion)
                && isNonZeroVersion(rightEarVersion);
    }

    /**
     * Feeds the package to one earbud, with the device driving the exchange: it asks for the
     * length, then for chunks by offset, and the channel answers each request with the bytes asked
     * for. Every packet sent arms a 20 s timeout, every packet received cancels it, and progress
     * is posted under progressWhat.
     */
    public class OtaChannel {
        private FileInputStream firmwareStream;
        /**
         * Last packet withheld while ready was false; resendLast sends it.
         */
        private byte[] pendingPacket;
        private int timeoutWhat = 0;
        private int progressWhat = 0;
        private int offset = 0;
        private int fileLength = 0;
        private byte[] firmware = null;
        /**
         * Last percentage posted. A restart request (0x43, status 0) counts as failure once this
         * is non-zero.
         */
        private int lastPercent = 0;
        /**
         * Timeouts in a row since the last received packet.
         */
        private int retryCount = 0;
        /**
         * The left-progress case clears this to hold the channel; while it is false, sendPacket
         * stores packets instead of writing them.
         */
        private boolean ready = true;
        public String deviceAddress;
        /**
         * Every construction shown passes the activity's handler, so packets removed here and
         * timeouts posted through the activity field use the same queue.
         */
        private Handler handler;

        public OtaChannel(Handler handler, String deviceAddress, int timeoutWhat, int progressWhat) {
            this.deviceAddress = deviceAddress;
            this.handler = handler;
            this.timeoutWhat = timeoutWhat;
            this.progressWhat = progressWhat;
            this.ready = true;
        }

        /**
         * Handles one packet from this earbud, chosen by its second byte. Any packet of at least
         * two bytes counts as a sign of life: the pending timeout is removed and retryCount is
         * reset.
         */
        public void onCommandReceived(byte[] response) {
            if (response == null || response.length < 2) {
                return;
            }
            handler.removeMessages(timeoutWhat);
            retryCount = 0;

            switch (response[1]) {
                // 0x40 starts a transfer. The whole file is read into memory once, and the cached
                // fileLength carries it across restarts. The length is then sent as 0xAA, 0x41, 3
                // and three big-endian bytes, so a 70000-byte file sends 0x01, 0x11, 0x70.
                case (byte) 0x40: {
                    if (firmwareStream == null) {
                        try {
                            this.firmwareStream = new FileInputStream(otaFilePath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    this.offset = 0;
                    if (fileLength == 0) {
                        try {
                            // available() is taken as the file size and the file is read in one
                            // call; the stream is closed in finally.
                            this.fileLength = this.firmwareStream.available();
                            this.firmware = new byte[this.fileLength];
                            this.firmwareStream.read(this.firmware, 0, this.fileLength);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                this.firmwareStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (this.fileLength != 0) {
                        final byte[] srcData = toBigEndianBytes(this.fileLength, 3);
                        final byte[] data = new byte[6];
                        data[0] = (byte) 0xAA;
                        data[1] = (byte) 0x41;
                        data[2] = 3;
                        data[3] = (byte) (srcData[0] & 0xFF);
                        data[4] = (byte) (srcData[1] & 0xFF);
                        data[5] = (byte) (srcData[2] & 0xFF);
                        sendPacket(data);
                    }
                    break;
                }
                // 0x41 with status 1 is the first chunk request: byte 4 gives the size and bytes 5
                // to 7 the offset. The answer is 0xAA, 0x42, the size and the bytes from that
                // offset, with the size cut at the end of the file.
                case (byte) 0x41: {
                    if (response.length > 7 && response[3] == 1) {
                        int data_len = (response[4] & 0xFF);

                        offset = readUInt24(new byte[]{response[5], response[6], response[7]});
                        if (firmware != null && offset < fileLength) {

                            // Example: file length 70000, offset 69900 and a request of 200 send
                            // 100 bytes.
                            if ((fileLength - offset) < data_len) {
                                data_len = fileLength - offset;
                            }
                            final byte[] data = new byte[data_len + 3];
                            data[0] = (byte) 0xAA;
                            data[1] = (byte) 0x42;
                            data[2] = (byte) data_len;
                            System.arraycopy(firmware, offset, data, 3, data_len);

                            sendPacket(data);
                        }
                    }
                    break;

                }
                // 0x42 with status 2 asks for the next chunk in the same way and also drives
                // progress. Status 3 reports the earbud finished at 100 percent, and status 255 is
                // answered with 0xAA, 0x43.
                case (byte) 0x42: {
                    if (response.length > 7 && response[3] == 2) {
                        Log.i("sendlength:filelength",
                                "0x02:" + readUInt24(new byte[]{response[5], response[6], response[7]}) + ":" + fileLength);
                        String msg = AppUtils.bytesToHex(response);

                        int data_len = (response[4] & 0xFF);
                        if (data_len == 0) {
                            if (255 == (response[3] & 0xff)) {
                                sendPacket(new byte[]{(byte) 0xAA, (byte) 0x43,});
                                handler.sendEmptyMessage(MSG_WHAT_OTA_FAIL);
                            }

                        } else {
                            offset = readUInt24(new byte[]{response[5], response[6], response[7]});
                            if (firmware != null && offset < fileLength) {

                                if ((fileLength - offset) < data_len) {
                                    data_len = fileLength - offset;
                                }
                                // Integer percentage of the offset: offset 35000 of 70000 gives
                                // 50. Only new values are posted, so the handler gets one message
                                // per change.
                                int percent = (offset) * 100 / fileLength;
                                if (lastPercent != percent) {
                                    lastPercent = percent;
                                    Message message = new Message();
                                    message.arg1 = lastPercent;
                                    message.what = progressWhat;
                                    handler.sendMessage(message);
                                    Log.e("pro", deviceAddress + ":" + lastPercent);
                                }

                                final byte[] data = new byte[data_len + 3];

                                data[0] = (byte) 0xAA;
                                data[1] = (byte) 0x42;
                                data[2] = (byte) data_len;

                                System.arraycopy(firmware, offset, data, 3, data_len);
                                Log.e("write", deviceAddress);
                                sendPacket(data);
                            }
                        }
                        Log.d("read data", deviceAddress + ":" + msg);

                    } else if (response.length > 3 && response[3] == 3) {
                        Message message = new Message();
                        message.arg1 = 100;
                        message.what = progressWhat;
                        handler.sendMessage(message);
                    } else if (response.length > 3 && (response[3] & 0xff) == 255) {
                        sendPacket(new byte[]{(byte) 0xAA, (byte) 0x43,});
                    }
                    break;
                }
                // 0x43 with byte 2 equal to 5: status 0 restarts the transfer if no progress has
                // been posted yet and fails the update otherwise; status 255 fails it.
                case (byte) 0x43: {
                    if (response.length > 3 && response[2] == 5) {
                        if (response[3] == 0) {
                            Log.e("otaDebugM", AppUtils.bytesToHex(response));
                            if (lastPercent != 0) {
                                handler.sendEmptyMessage(MSG_WHAT_OTA_FAIL);
                            } else {
                                startTransfer();

                            }
                        } else if ((response[3] & 0xff) == 255) {
                            handler.sendEmptyMessage(MSG_WHAT_OTA_FAIL);
                        }
                    }
                    break;
                }

            }
        }

        /**
         * Sends the withheld packet, or restarts the transfer when nothing was withheld.
         */
        public void resendLast() {
            if (pendingPacket != null && pendingPacket.length > 0) {
                sendPacket(pendingPacket);
            } else {
                startTransfer();
            }
        }

        /**
         * Arms the timeout before asking the manager to start OTA on this address.
         */
        public void startTransfer() {
            startTimeout();
            mService.getTwsOtaManager().startOta(deviceAddress);
        }

        /**
         * Each write arms another timeout, and onCommandReceived removes all of them at once. When
         * ready is false, the packet replaces any earlier pending one and no timeout is armed.
         */
        public void sendPacket(byte[] data) {
            if (ready) {
                startTimeout();
                mService.getTwsOtaManager().writeToDevice(deviceAddress, data);
            } else {
                pendingPacket = data;
            }

        }

        /**
         * Each received packet resets retryCount, so one silent timeout restarts the transfer
         * (count 1) and a second in a row aborts it (count 2).
         */
        public void retry() {
            retryCount++;
            if (retryCount < 2) {
                startTransfer();
            } else {
                abortOta();
            }
        }

        /**
         * Cancels every channel timeout and the final timeout, and disconnects when two channels
         * exist. It then posts the final timeout one second later, and that case records the
         * failure.
         */
        private void abortOta() {
            E1026UpdateActivity.this.handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
            E1026UpdateActivity.this.handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
            E1026UpdateActivity.this.handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
            if (channels.size() > 1) {
                channels.get(1).disconnectChannel();
            }
            E1026UpdateActivity.this.handler.sendEmptyMessageDelayed(MSG_WHAT_OTA_TIME_OUT, 1000);

        }

        /**
         * 20 s per outstanding packet, posted under this channel's own timeout code.
         */
        protected void startTimeout() {
            E1026UpdateActivity.this.handler.sendEmptyMessageDelayed(timeoutWhat, 20000);

        }

        /**
         * Disconnects the manager's right address when one is set and then closes the manager; the
         * address used is the same whichever channel this is called on.
         */
        public void disconnectChannel() {
            if (!"".equals(mService.getTwsOtaManager().rightAddress) && mService.getTwsOtaManager().rightAddress != null) {
                mService.getTwsOtaManager().disconnect(mService.getTwsOtaManager().rightAddress);
            }
            mService.getTwsOtaManager().close();
        }

    }

    /**
     * Starts the channel at index 1, which prepareOtaChannels builds for the right earbud.
     */
    public void startSecondOta() {
        channels.get(1).startTransfer();
    }

    /**
     * Leaves the next step to connectionReceiver, which starts the channels when a connection
     * event arrives while the overtime is still pending.
     */
    public void stopOtaDevice() {
        // stop otaDevice
        mService.getTwsOtaManager().setOtaMode(true);
        mService.getTwsOtaManager().disconnectGatt();
        // search for the earbuds restarting in OTA mode
        mService.getBleManager().scanLeDevice(true);

    }

    /**
     * Per-earbud channels: index 0 has the left address and index 1, when present, the right one.
     * Only prepareOtaChannels clears the list.
     */
    public List<OtaChannel> channels = new ArrayList<>();

    /**
     * Stores one side's percentage (0 left, otherwise right) and shows the total under otaLock. In
     * dual mode the total is the integer mean, so left 100 and right 61 give 80. At 100, the new
     * version is saved to the device record and a version check sent. The flags and OTA mode are
     * then cleared, the link closed and success shown.
     */
    public void updateProgress(int side, int progress) {
        otaLock.lock();
        if (side == 0) {
            mainProgress = progress;
            Log.e("main_ota_pro", "" + progress);
        } else {
            secondProgress = progress;
            Log.e("umain_ota_pro", "" + progress);
        }
        onProgressChanged(mainProgress, secondProgress);
        int totalProgress = progress;
        if (!singleEarUpgrade) {
            totalProgress = (mainProgress + secondProgress) / 2;
        }
        Log.e("uumain_ota_pro", "" + totalProgress);
        if (totalProgress == 100) {
            SmartHeadsetAppliaction.getInstance().getN2Device().setVersionCode(targetVersion);
            AppUtils.checkE1020BtVersion(targetVersion, SmartHeadsetAppliaction.getInstance().getDeviceInfo().getProductModel(), mLBM);
            proText.setText(totalProgress + "");
            SmartHeadsetAppliaction.getInstance().setUpdating(false);
            SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
            mService.getTwsOtaManager().setOtaMode(false);
            if (channels.size() > 1) {
                channels.get(1).disconnectChannel();
            }
            updateStatus = UPDATE_STATUS_SUCCESS;
            updateResultView();
        } else {
            DebugLog.debug("otaDebug", "dfu update progress = " + totalProgress);
            if (progressBar != null && totalProgress >= 0) {
                progressBar.setProgress(totalProgress);
            }

            if (totalProgress >= 0 && totalProgress <= 100) {
                proText.setText(totalProgress + "");
            }
            // A total of -6 is displayed as 100.
            if (totalProgress == -6) {
                proText.setText(100 + "");
            }
            // Between 1 and 98 percent the spinner gives way to the progress view; 0 and 99 leave
            // the views as they are.
            if (totalProgress > 0 && totalProgress < 99) {
                hideLoading();
                setUpdatingUi(true);
            }
        }
        otaLock.unlock();
    }

    /**
     * Back is ignored while the progress panel is visible, so a running update cannot be left this
     * way.
     */
    @Override
    public void onBackPressed() {
        if (updateProLayout == null || updateProLayout.getVisibility() != View.VISIBLE) {
            finish();
            super.onBackPressed();
        }

    }

    /**
     * Notes placed ahead of the hint text, shown only for Japanese locale tags.
     */
    public String releaseNotes = "1.音量調整機能の追加\n"
            + "2.バグ修正\n";
    /**
     * Handles text messages from the headset service. BLE_CONNECTED sends the update command again
     * when a retry is waiting for the headset, and check_bt_version refreshes the shown record.
     * Bluetooth off or a disconnect cancels the channel timeouts, disconnects each channel and
     * fails the update at once through MSG_WHAT_OTA_TIME_OUT.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("received_data");
            if (data != null) {
                if (data.startsWith("BLE_CONNECTED")) {
                    if (waitingForConnect) {
                        waitingForConnect = false;
                        reconnectCount = 0;
                        sendUpdateCommand(true);
                    }
                } else if (data.startsWith("check_bt_version")) {
                    refreshUpdateInfo();
                } else if ("BT_STATE_OFF".equals(data)) {
                    handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
                    handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
                    handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
                    for (OtaChannel channel : channels) {
                        channel.disconnectChannel();
                    }
                    // The timeout case keeps a recorded success, so Bluetooth going off after
                    // completion does not turn success into failure.
                    handler.sendEmptyMessage(MSG_WHAT_OTA_TIME_OUT);
                } else if ("BT_DISCONNECTED".equals(data)) {
                    handler.removeMessages(MSG_WHAT_OTA_LEFT_TIMEOUT);
                    handler.removeMessages(MSG_WHAT_OTA_RIGHT_TIMEOUT);
                    handler.removeMessages(MSG_WHAT_OTA_TIME_OUT);
                    for (OtaChannel channel : channels) {
                        channel.disconnectChannel();
                    }
                    handler.sendEmptyMessage(MSG_WHAT_OTA_TIME_OUT);
                }
            }
        }
    };
}
