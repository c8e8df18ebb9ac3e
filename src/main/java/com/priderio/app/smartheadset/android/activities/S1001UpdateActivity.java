/*
 * Runs the headset firmware update screen: it makes sure an OTA package is on disk and matches the
 * server's MD5, downloading it through the app service when needed, then opens a Bluz connection
 * and streams the package with an OtaUpdater. Control moves mostly through UpdateHandler messages:
 * 2 polls the download, 1 starts the Bluz connection five seconds after the update command, 200
 * carries progress, 199 fires when nothing has been sent for 1.5 s, 201 and 3 lead to the failure
 * view, and 202 leads to the success view. updateStatus (0 idle, 1 success, 2 failed) decides what
 * refreshUpdateResultView shows and what the main button does. The app-wide updating and
 * OTA-updating flags are set on the way in and cleared on success, failure and timeout; onDestroy
 * also clears the updating flag. The Bluz manager, controller and updater are created lazily and
 * dropped together by releaseOtaResources, so a later attempt builds them afresh.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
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

import com.actions.ibluz.ota.update.UpdateRequest;
import com.actions.ibluz.ota.update.UpdatePartConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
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

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import pl.tajchert.nammu.PermissionCallback;

/**
 * 耳机升级界面
 */
public class S1001UpdateActivity extends PwmBaseActivity {

    // 0: 未升级, 1: 升级成功, 2: 升级失败
    private int updateStatus = 0;
    /** 页面布局 **/
    private View updateDescriptionLayout;
    /**
     * Shown while an update runs; its visibility also makes onBackPressed ignore the Back key.
     */
    private View progressLayout;
    /**
     * Holds result1 and result2; only refreshUpdateResultView shows it, for status 1 or 2, and
     * setUpdateViewState hides it again.
     */
    private View resultLayout;
    /** 更新按钮 **/
    private TextView updateBtn;
    private View backBtn;
    /** 耳机版本信息显示 **/
    private TextView versionUpdate;
    private TextView description;
    /** 进度条 **/
    private ProgressBar progressBar;
    private TextView progressText;
    /** 耳机图标名称 **/
    private TextView bluetoothName;
    private SimpleDraweeView bluetoothIcon;
    /** 升级结果显示 **/
    private TextView result1;
    private TextView result2;
    /**
     * Spinning image that showLoading starts from message 1; updateProgress hides it on the first
     * progress value between 1 and 98.
     */
    private ImageView mLoadingImg;

    private RotateAnimation loadingAnimation;

    /**
     * Single fixed location for the package: downloads are saved here, verifyUpdatePackage hashes
     * it, and startOtaUpdate passes it to the updater as the firmware path.
     */
    String otaFilePath = DeviceConstants.firmwareDir + "/upgrade.ota";
    /**
     * Created with the activity; onDestroy sets it to null, and the AsyncTask in
     * verifyUpdatePackage checks for that before touching the UI.
     */
    private UpdateHandler handler = new UpdateHandler(this);
    private ConfirmDialog2 disconnectDialog;
    /**
     * Message 4 counts re-sends of the update command here and re-sends only while the count stays
     * below 3; every new command sequence resets it to 0.
     */
    private int retryCount = 0;    // 重试次数统计
    /** The package download is given up, as a failed one, after this long. */
    private static final long DOWNLOAD_TIME_OUT = 180000;
    /**
     * Uptime in milliseconds after which message 2 stops polling; downloadUpdatePackage sets it to
     * now plus 180000, which is three minutes. Because it uses uptime, a change to the wall clock
     * doesn't move it.
     */
    private long downloadDeadline;

    /**
     * Read again from the ota_cig.xml asset on each startOtaUpdate call and passed to the request
     * builder; if reading fails it keeps its earlier value, which may be null.
     */
    private UpdatePartConfig updatePartConfig = null;
    private com.actions.ibluz.a.b_2 bluzManager = null;
    private app.pelmetro.BluzClient bluzController = null;
    private com.actions.ibluz.ota.update.OtaUpdater otaUpdater = null;
    /**
     * Extra part files for the request, keyed by part id byte; startOtaUpdate adds one addPartFile
     * entry per key.
     */
    private HashMap<Byte, String> otaConfigValues = new HashMap<>();
    /**
     * Set when a failed update is resumed while the service isn't connected; dataReceiver clears
     * it and sends the update command again on the next BLE_CONNECTED broadcast. startUpdate
     * resets it at the start of each attempt.
     */
    private boolean pendingUpdate = false;

    /**
     * Bluz设备连接监听
     */
    private com.actions.ibluz.a.b_2.a_2 bluzListener = new com.actions.ibluz.a.b_2.a_2() {

        @Override
        public void a(BluetoothDevice device) {
            // The OTA chain starts only when no controller exists yet, so it runs once per
            // controller; b clears the controller, which lets the next a callback start it again.
            if (bluzController == null)
                onBluzDeviceChanged();
        }

        @Override
        public void b(BluetoothDevice device) {
            // With the controller cleared, the DataSender in initOtaUpdater drops outgoing data
            // and no longer pushes back the stall check.
            bluzController = null;
        }
    };

    /**
     * 修改UI显示
     */
    private void setUpdateViewState(boolean isStartUpdate) {
        // 更新中
        if (isStartUpdate) {
            // Entering the running state dismisses the loading dialog and hides the description
            // and both buttons, so the user can't leave during the transfer. It then shows the
            // progress layout. Each view is changed only when its visibility differs.
            AppUtils.dismissLoading();

            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE)
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            if (updateBtn != null && updateBtn.getVisibility() != View.INVISIBLE)
                updateBtn.setVisibility(View.INVISIBLE);
            if (backBtn != null && backBtn.getVisibility() != View.INVISIBLE)
                backBtn.setVisibility(View.INVISIBLE);
            if (progressLayout != null && progressLayout.getVisibility() != View.VISIBLE)
                progressLayout.setVisibility(View.VISIBLE);
        } else {
            // Returning to the description state cancels the pending stall check (199) and timeout
            // (3), so neither of them can switch the screen to the failure view later.
            handler.removeMessages(199);
            handler.removeMessages(3);
            // 更新描述页面
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.VISIBLE)
                updateDescriptionLayout.setVisibility(View.VISIBLE);
            if (updateBtn != null && updateBtn.getVisibility() != View.VISIBLE)
                updateBtn.setVisibility(View.VISIBLE);
            if (backBtn != null && backBtn.getVisibility() != View.VISIBLE)
                backBtn.setVisibility(View.VISIBLE);
            if (progressLayout != null && progressLayout.getVisibility() != View.INVISIBLE)
                progressLayout.setVisibility(View.INVISIBLE);
        }
        // Both states hide the result layout. Both also reset the button label to the start text,
        // because refreshUpdateResultView may have changed it to confirm or resume.
        if (resultLayout != null && resultLayout.getVisibility() != View.INVISIBLE)
            resultLayout.setVisibility(View.INVISIBLE);

        updateBtn.setText(getResources().getString(R.string.start_update));
    }

    /**
     * 发送升级命令
     */
    private void sendUpdateCommand(boolean useSPP) {
        // When the service isn't bound nothing happens: no message 1 is queued, so the connection
        // step never starts.
        if (mService != null) {
            //设为true
            SmartHeadsetAppliaction.getInstance().setOtaUpdating(true);
            boolean res = true;
            DebugLog.debug("jsm", "UpdateBt sendCommand res = " + res);
            AppUtils.showLoadingDialog(S1001UpdateActivity.this);
            // Any queued message 1 is removed first, so repeated calls (from message 4 or from the
            // BLE_CONNECTED path) don't stack connection attempts. The one message kept fires 5000
            // ms after the latest call.
            handler.removeMessages(1);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = false;
            handler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Checks the on-disk package against the server MD5 on a background thread, then acts on the
     * UI thread. A match sends the update command. A mismatch downloads again when redownload is
     * true, as startUpdate passes; when false, as the download poll passes, it shows the download
     * error and returns to the description view, so a bad download isn't fetched again and again.
     */
    private void verifyUpdatePackage(final boolean redownload) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // 判断MD5
                if (getUpdateInfo() == null) {
                    // No cached info, so a version check is requested here; the test below reads
                    // the info again and returns false if it is still missing.
                    AppUtils.checkBtVersion(0, mLBM);
                }
                if (AppUtils.fileExists(otaFilePath) && getUpdateInfo() != null && getUpdateInfo().getMd5() != null) {
                    // 判断md5一致就本地不重复下载了，直接发送升级指令
                    String fileMd5 = AppUtils.fileMd5Hex(otaFilePath);
                    DebugLog.debug("jsm", "getMD5FromFile md5 = " + fileMd5);
                    DebugLog.debug("jsm", "getMd5 = " + getUpdateInfo().getMd5());
                    // The digest is compared both as given and lower-cased, so a server value
                    // "ABC1..." matches a file digest "abc1...".
                    if (fileMd5.equals(getUpdateInfo().getMd5()) || fileMd5.equals(getUpdateInfo().getMd5().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean verifyResult) {
                super.onPostExecute(verifyResult);
                // onDestroy nulls handler, so a result that arrives after the screen is gone is
                // dropped instead of touching views.
                if (handler == null) {
                    return;
                }
                if (verifyResult) {
                    // A verified package starts a fresh command sequence, so the retry count goes
                    // back to zero.
                    retryCount = 0;
                    sendUpdateCommand(false);
                } else {
                    if (redownload) {
                        downloadUpdatePackage();
                    } else {
                        AppUtils.dismissLoading();
                        Toast.makeText(S1001UpdateActivity.this, getString(R.string.bluetooth_update_package_download_error), Toast.LENGTH_SHORT).show();
                        setUpdateViewState(false);
                    }
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void initViews() {
        bluetoothName = (TextView) findViewById(R.id.bluetooth_name);
        bluetoothIcon = (SimpleDraweeView) findViewById(R.id.bluetooth_update_icon);
        // This must follow the two lookups above, because loadDeviceInfo writes into bluetoothName
        // and bluetoothIcon.
        loadDeviceInfo();
        progressBar = (ProgressBar) findViewById(R.id.update_progress);
        backBtn = findViewById(R.id.back_btn);
        updateBtn = (TextView) findViewById(R.id.update_btn);
        updateDescriptionLayout = findViewById(R.id.update_description_layout);
        versionUpdate = (TextView) findViewById(R.id.version_update);
        description = (TextView) findViewById(R.id.description);
        progressText = (TextView) findViewById(R.id.pro_text);
        progressLayout = findViewById(R.id.update_pro);
        resultLayout = findViewById(R.id.update_result_layout);
        result1 = (TextView) findViewById(R.id.result1);
        result2 = (TextView) findViewById(R.id.result2);
        mLoadingImg = (ImageView) findViewById(R.id.loading_img_view);

        // Lets a long change description scroll inside its TextView.
        description.setMovementMethod(ScrollingMovementMethod.getInstance());
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                S1001UpdateActivity.this.finish();
            }
        });

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only status 0 runs the checks, and any other status closes the screen. Starting
                // needs a ready service, a connected headset and a battery level above 30, so a
                // level of exactly 30 is refused.
                if (updateStatus == 0) {
                    if (mService.isReady()) {
                        if (mService.isConnected()) {
                            if (SmartHeadsetAppliaction.getInstance().getBatteryLevel() <= 30) {
                                Toast.makeText(S1001UpdateActivity.this, getResources().getString(R.string.bluetooth_battery_too_low), Toast.LENGTH_LONG).show();
                            } else {
                                startUpdate();
                            }
                        } else {
                            // The isShowing check keeps a second show from stacking while the
                            // dialog is already up.
                            if (!disconnectDialog.isShowing()) {
                                disconnectDialog.show();
                            }
                        }
                    } else {
                        Toast.makeText(S1001UpdateActivity.this, getResources().getString(R.string.bluetooth_update_error2), Toast.LENGTH_LONG).show();
                    }

                } else {
                    S1001UpdateActivity.this.finish();
                }
            }
        });

        // Created once per activity; both of its buttons dismiss it and close the screen alike.
        if (disconnectDialog == null) {
            disconnectDialog = new ConfirmDialog2(this);
            disconnectDialog.setContent(getString(R.string.bluetooth_headset_disconnected_reconnect), getString(R.string.cancel), getString(R.string.confirm));
            disconnectDialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {
                @Override
                public void onCancel() {
                    disconnectDialog.dismiss();
                    S1001UpdateActivity.this.finish();
                }

                @Override
                public void onConfirm() {
                    disconnectDialog.dismiss();
                    S1001UpdateActivity.this.finish();
                }
            });
        }

        updateVersionInfo();
    }

    /**
     * 加载设备信息
     */
    private void loadDeviceInfo() {
        // Nothing is shown when either the device info or the device type for its product model is
        // missing.
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            DeviceType deviceType = SmartHeadsetAppliaction.getInstance().findDeviceType(deviceInfo.getProductModel());
            if (deviceType != null) {
                bluetoothName.setText(deviceType.getName());
                AppUtils.loadImage(bluetoothIcon, deviceType.getImage(), R.drawable.shake_image);
            }
        }
    }

    /**
     * Creates the manager on first use and reuses it until releaseOtaResources clears it.
     */
    public com.actions.ibluz.a.b_2 getBluzManager()
    {
        if (bluzManager == null) {
            bluzManager = com.actions.ibluz.a.a_2.a(this);
        }
        return bluzManager;
    }

    /**
     * Wraps the current manager in a BluzClient, or clears the controller when there is no
     * manager. The anonymous k subclass is built and its a() is called at once; that override logs
     * and asks the controller for its status.
     */
    private void initBluzController() {

        if (bluzManager == null){
            bluzController = null;
        } else {
            bluzController = new app.pelmetro.BluzClient(bluzManager);
            new com.actions.ibluz.b.b_2.k(){
                public void a(){
                    Log.i("jsm", "BluzManager onReady: ");
                    if (bluzController != null) {
                        bluzController.requestStatus();
                    }
                }
            }.a();
        }
    }


    /***
     * 更新版本信息
     */
    private void updateVersionInfo() {
        // Guards against a call before initViews has bound the two text views.
        if (versionUpdate == null || description == null) {
            return;
        }
        Locale locale;
        if (getUpdateInfo() != null) {
            int vCode = getUpdateInfo().getVersion();
            // The integer version packs major, minor and patch as decimal pairs. For example,
            // 10203 gives 10203 / 10000 = 1, (10203 % 10000) / 100 = 2 and 10203 % 100 = 3, which
            // is shown as v1.2.3.
            versionUpdate.setText(String.format(getResources().getString(R.string.bluetooth_update_version),
                    "v" + vCode / 10000 + "." + (vCode % 10000) / 100 + "." + vCode % 100));
            // Configuration.getLocales exists from API 24; older releases read the deprecated
            // locale field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = getResources().getConfiguration().locale;
            }
            // The English text is used when the country is UK or US, or when the locale isn't
            // Chinese, as long as an English description exists. Otherwise the Chinese description
            // is used, or an empty string. The server text carries literal backslash-n pairs,
            // which are replaced with real line breaks.
            if (!((locale.getCountry().equals("UK") || locale.getCountry().equals("US")) && getUpdateInfo().getDescriptionEn() != null)) {
                if (!AppUtils.isChineseLocale() && getUpdateInfo().getDescriptionEn() != null) {
                    description.setText(getUpdateInfo().getDescriptionEn().replace("\\n", "\n"));
                } else {
                    if (getUpdateInfo().getDescription() != null) {
                        description.setText(getUpdateInfo().getDescription().replace("\\n", "\n"));
                    } else {
                        description.setText("");
                    }
                }
            } else {
                description.setText(getUpdateInfo().getDescriptionEn().replace("\\n", "\n"));
            }
        } else {
            versionUpdate.setText(getResources().getString(R.string.bluetooth_new_version));
            description.setText("");
        }
    }

    /**
     * Does nothing after a success. When the info says no update is available it only shows a
     * toast, while missing info still lets it proceed. Otherwise it marks the app as updating,
     * resets BtCommandReceiver, and, once storage permission is granted, downloads the package if
     * the file is absent or verifies it (downloading again on a mismatch).
     */
    private void startUpdate() {
        if (updateStatus != 1) {
            // 如果有更新信息才进行更新
            if (getUpdateInfo() != null && getUpdateInfo().isUpdate() == false) {
                Toast.makeText(this, getString(R.string.update_status_no), Toast.LENGTH_SHORT).show();
            } else {
                // 设为true
                SmartHeadsetAppliaction.getInstance().setUpdating(true);
                BtCommandReceiver.getInstance(SmartHeadsetAppliaction.getInstance()).reset();

                pendingUpdate = false;

                if (updateStatus == 0) {

                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            if (!AppUtils.fileExists(otaFilePath)) {
                                downloadUpdatePackage();
                            } else {
                                verifyUpdatePackage(true);
                            }
                        }

                        // A refused storage permission does nothing, so the screen stays as it is.
                        @Override
                        public void permissionRefused() {

                        }
                    });

                } else if (updateStatus == 2) {
                    // Resuming after a failure clears the shown progress first.
                    progressBar.setProgress(0);
                    progressText.setText("0");

                    // With the service connected, the flow is the same as for status 0. Otherwise
                    // sendUpdateCommand runs at once with whatever package is on disk, and
                    // pendingUpdate makes dataReceiver send it again on the next BLE_CONNECTED
                    // broadcast.
                    if (mService != null && mService.isConnected()) {
                        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                            @Override
                            public void permissionGranted() {
                                if (!AppUtils.fileExists(otaFilePath)) {
                                    downloadUpdatePackage();
                                } else {
                                    verifyUpdatePackage(true);
                                }
                            }

                            @Override
                            public void permissionRefused() {

                            }
                        });
                    } else {
                        pendingUpdate = true;
                        AppUtils.showLoadingDialog(S1001UpdateActivity.this);
                        retryCount = 0;
                        sendUpdateCommand(true);
                    }

                } else {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            if (!AppUtils.fileExists(otaFilePath)) {
                                downloadUpdatePackage();
                            } else {
                                verifyUpdatePackage(true);
                            }
                        }

                        @Override
                        public void permissionRefused() {

                        }
                    });
                }
            }
        }
    }

    /**
     * 刷新升级结果
     */
    private void refreshUpdateResultView() {
        DebugLog.debug("jsm", "resetUpdateResultView updateStatus = " + updateStatus);
        // Status 0 returns to the description view. Statuses 1 and 2 both cancel the stall and
        // timeout messages and show the result layout with both buttons; they differ only in texts
        // and in the step that follows a success.
        if (updateStatus == 0) {
            setUpdateViewState(false);
        } else if (updateStatus == 1) {
            handler.removeMessages(199);
            handler.removeMessages(3);
            // 更新完成界面
            if (resultLayout != null && resultLayout.getVisibility() != View.VISIBLE) {
                resultLayout.setVisibility(View.VISIBLE);
            }
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE) {
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            }
            if (progressLayout != null && progressLayout.getVisibility() != View.INVISIBLE) {
                progressLayout.setVisibility(View.INVISIBLE);
            }
            if (updateBtn != null && updateBtn.getVisibility() != View.VISIBLE) {
                updateBtn.setVisibility(View.VISIBLE);
            }
            if (backBtn != null && backBtn.getVisibility() != View.VISIBLE) {
                backBtn.setVisibility(View.VISIBLE);
            }
            result1.setText(getResources().getString(R.string.bluetooth_update_success));
            updateBtn.setText(getResources().getString(R.string.confirm));
            // After a success, startService is called on the service's BLE manager when both
            // exist.
            if (mService != null && mService.getBleManager() != null) {
                DebugLog.debug("jsm", "resetUpdateResultView closeBluetoothGatt");
                mService.getBleManager().startService();
            }
        } else if (updateStatus == 2) {
            handler.removeMessages(199);
            handler.removeMessages(3);
            if (resultLayout != null && resultLayout.getVisibility() != View.VISIBLE) {
                resultLayout.setVisibility(View.VISIBLE);
            }
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE) {
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            }
            if (progressLayout != null && progressLayout.getVisibility() != View.INVISIBLE) {
                progressLayout.setVisibility(View.INVISIBLE);
            }
            if (updateBtn != null && updateBtn.getVisibility() != View.VISIBLE) {
                updateBtn.setVisibility(View.VISIBLE);
            }
            if (backBtn != null && backBtn.getVisibility() != View.VISIBLE) {
                backBtn.setVisibility(View.VISIBLE);
            }
            result1.setText(getResources().getString(R.string.bluetooth_update_error1));
            result2.setText(getResources().getString(R.string.bluetooth_update_error2));
            updateBtn.setText(getResources().getString(R.string.resume_update));
        }
    }

    /**
     * Without a network connection it shows a toast, dismisses the loading dialog and schedules
     * nothing. Otherwise it deletes any stale package and removes its download record, starts a
     * fresh download through the service, and queues a poll (message 2) for 1500 ms with a
     * deadline three minutes away.
     */
    private void downloadUpdatePackage() {
        DebugLog.debug("jsm", "DownloadUpdatePackage ");
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_LONG).show();
            AppUtils.dismissLoading();
            return;
        }
        AppUtils.showLoadingDialog(S1001UpdateActivity.this);
        // 创建文件夹
        AppUtils.ensureDirectory(DeviceConstants.firmwareDir);
        // 如果文件存在则先删掉
        if (AppUtils.fileExists(otaFilePath)) {
            AppUtils.deleteFile(otaFilePath);
            // If the cached info is gone once the old file is deleted, the method returns before
            // starting a download or scheduling the poll.
            if (getUpdateInfo() == null)
                return;
            // The int preference keyed by the package URL is set to 0 here and again before the
            // new download, so both paths start from the same stored value.
            AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
            if (mService != null && getUpdateInfo() != null) {
                MusicInfo musicInfo = new MusicInfo();
                musicInfo.setMusicName("ota");
                musicInfo.setMusicUrl(getUpdateInfo().getUrl());
                musicInfo.setSavePath(otaFilePath);
                mService.removeDownload(musicInfo);

            }
        }
        // 开始下载升级包
        if (mService != null && getUpdateInfo() != null) {
            mService.resetDownloads();
            MusicInfo musicInfo = new MusicInfo();
            musicInfo.setMusicName("ota");
            musicInfo.setMusicUrl(getUpdateInfo().getUrl());
            musicInfo.setSavePath(otaFilePath);
            musicInfo.setFileLength(-1);
            AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
            AppUtils.deleteFile(otaFilePath);
            mService.startDownload(musicInfo);
        }
        // The deadline uses uptime, matching the check in message 2. The first poll waits 1500 ms
        // and later ones wait 1000 ms each, so about 180 polls can run before the deadline forces
        // verification.
        downloadDeadline = SystemClock.uptimeMillis() + DOWNLOAD_TIME_OUT;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 1500);
    }

    /**
     * Reads the app-wide version response on every call. It stays null until a version check has
     * stored one, so callers test it each time instead of keeping a copy.
     */
    private CheckBtVersionRsp getUpdateInfo() {
        return SmartHeadsetAppliaction.getInstance().getBtVersion();
    }

    /**
     * Starts only when the image is hidden, so repeated calls don't restart the animation. The
     * image turns from 360 to 0 degrees about its centre, one turn per 1000 ms at constant speed,
     * repeating without end. This method needs initViews to have run, while hideLoading tolerates
     * a null view.
     */
    private void showLoading() {
        if (mLoadingImg.getVisibility() != View.VISIBLE) {
            mLoadingImg.setVisibility(View.VISIBLE);
            mLoadingImg.setImageResource(R.drawable.loading);
            LinearInterpolator interpolator = new LinearInterpolator();
            loadingAnimation = new RotateAnimation(360F, 0F, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(interpolator);
            DebugLog.info("jsm", "checkLoading VISIBLE");
            mLoadingImg.startAnimation(loadingAnimation);
        }
    }

    /**
     * Hides the spinner and swaps in a transparent image so that nothing is left drawn.
     */
    private void hideLoading() {
        if (mLoadingImg != null && mLoadingImg.getVisibility() == View.VISIBLE) {
            DebugLog.info("jsm", "checkLoading INVISIBLE");
            mLoadingImg.setVisibility(View.INVISIBLE);
            mLoadingImg.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Stops the stall check and schedules resource release for 500 ms later. Once the status is 1,
     * a late error changes nothing on screen; otherwise both app flags are cleared and the failure
     * view is shown.
     */
    private void handleUpdateError()
    {
        this.handler.removeMessages(199);
        releaseOtaResourcesLater();
        DebugLog.debug("jsm", "dfu update handleError");
        if (updateStatus != 1) {
            SmartHeadsetAppliaction.getInstance().setUpdating(false);
            SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
            updateStatus = 2;
            refreshUpdateResultView();
        }
    }

    /**
     * Reached from message 199, which fires when the updater has sent nothing for 1.5 s. It
     * releases resources after 500 ms and queues message 3 after 500 ms; message 3 shows failure
     * unless a success has arrived in the meantime.
     */
    private void handleProgressStall()
    {
        releaseOtaResourcesLater();
        this.handler.removeMessages(199);
        this.handler.removeMessages(3);
        this.handler.sendEmptyMessageDelayed(3, 500L);
    }

    /**
     * The Back key is ignored while the progress layout is visible, so a running update can't be
     * left with it.
     */
    @Override
    public void onBackPressed() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        } else {
            S1001UpdateActivity.this.finish();
            super.onBackPressed();
        }
    }

    /**
     * 耳机断开连接接受
     */
    public BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Disconnect or Bluetooth-off broadcasts (see createDisconnectFilter) send message 201
            // only once updateStatus is no longer 0, and handleUpdateError then leaves status 1
            // unchanged.
            if (updateStatus != 0) {
                handler.sendEmptyMessage(201);
            }
        }
    };

    /**
     * message handler
     */
    private static class UpdateHandler extends Handler {
        /**
         * A weak reference, so queued messages don't keep a finished activity alive; messages that
         * arrive after it has been collected are dropped.
         */
        private WeakReference<S1001UpdateActivity> activityRef;

        public UpdateHandler(S1001UpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            S1001UpdateActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // 升级进度超时检查
                    case 199:
                        activity.handleProgressStall();
                        break;
                    // 升级成功
                    case 202:
                        // The stall check is cancelled first, so it can't release resources or
                        // queue a timeout after the success.
                        removeMessages(199);
                        SmartHeadsetAppliaction.getInstance().setUpdating(false);
                        SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                        activity.updateStatus = 1;
                        activity.refreshUpdateResultView();
                        break;
                    // 升级失败
                    case 201:
                        activity.handleUpdateError();
                        break;
                    // 开始连接Bluz设备进行升级
                    case 1:
                        // Fires 5000 ms after sendUpdateCommand. It switches to the progress view
                        // with the spinner and binds the Bluz listener, whose a callback carries
                        // on in onBluzDeviceChanged.
                        AppUtils.dismissLoading();
                        activity.setUpdateViewState(true);
                        activity.showLoading();
                        activity.connectBluz();
                        break;
                    // 检查升级包下载状态
                    case 2:
                        boolean finish = false;
                        if (activity.mService != null) {
                            ArrayList<MusicInfo> list = activity.mService.getDownloadList();
                            // Looks for the service's download entry with the package URL.
                            // Download state 2, or progress above 99, counts as finished, and the
                            // file is then verified without downloading again.
                            if (list != null && list.size() > 0 && activity.getUpdateInfo() != null && activity.getUpdateInfo().getUrl()!= null) {
                                for (int m = 0; m < list.size(); m++) {
                                    if (list.get(m).getMusicUrl().equals(activity.getUpdateInfo().getUrl())) {
                                        if (list.get(m).getDownloadState() == 2 || list.get(m).getProgress() > 99) {
                                            activity.verifyUpdatePackage(false);
                                            finish = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Past the deadline the package is checked as it stands, which reports a
                        // download that failed or stalled.
                        if (!finish && SystemClock.uptimeMillis() >= activity.downloadDeadline) {
                            activity.verifyUpdatePackage(false);
                        } else if (!finish) {
                            activity.handler.removeMessages(2);
                            activity.handler.sendEmptyMessageDelayed(2, 1000);
                        }
                        break;
                    // 更新超时，显示更新失败
                    case 3:
                        SmartHeadsetAppliaction.getInstance().setUpdating(false);
                        SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                        // Both flags are cleared even after a success; the status turns to failed
                        // only when it wasn't already 1.
                        if (activity.updateStatus != 1) {
                            activity.updateStatus = 2;
                        }
                        DebugLog.debug("jsm", "MSG_WHAT_UPDATE_TIME_OUT");
                        activity.refreshUpdateResultView();
                        break;
                    // 重试发送升级命令
                    case 4:
                        // Each message 4 counts one retry and re-sends only while the count is 1
                        // or 2, so there are at most two re-sends per sequence.
                        activity.retryCount++;
                        if (activity.retryCount < 3)
                            activity.sendUpdateCommand(true);
                        break;
                    // 升级进度
                    case 200:
                        // arg1 carries the percentage that onProgress worked out.
                        activity.updateProgress(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Joins the bytes as unpadded hex, each followed by a space. Masking with 0xFF stops sign
     * extension, so (byte) 0xFF gives "ff" rather than "ffffffff", and 0x0A gives "a".
     */
    public String bytesToHex(byte[] bytes) {
        String ret = "";
        for (int i = 0; i < bytes.length; i++) {
            ret += Integer.toHexString(bytes[i] & 0xFF);
            ret += " ";
        }
        return ret;
    }

    public void updateProgress(int current)
    {
        DebugLog.debug("jsm", "dfu update progress = " + current);
        // Negative values leave the bar unchanged, and the text shows only values from 0 to 100;
        // -6 sets the text to 100.
        if (progressBar != null && current >= 0)
            progressBar.setProgress(current);
        if (current >= 0 && current <= 100)
            progressText.setText(current + "");
        // 升级完成
        if (current == -6) {
            progressText.setText("100");
        }
        // The first progress value between 1 and 98 replaces the spinner with the progress view,
        // while 0, 99 and 100 leave the view as it is.
        if (current > 0 && current < 99) {
            hideLoading();
            setUpdateViewState(true);
        }
    }

    /**
     * Release runs 500 ms later on the handler, after the current callback has returned.
     */
    public void releaseOtaResourcesLater()
    {
        this.handler.postDelayed(new Runnable()
                                 {
                                     public void run()
                                     {
                                         releaseOtaResources();
                                     }
                                 }
                , 500L);
    }

    /**
     * 释放升级资源
     */
    public void releaseOtaResources()
    {
        // Cancels the updater's timeout and clears all three references, so the next connectBluz
        // and onBluzDeviceChanged build new ones; the manager first receives a(null) and g().
        if (otaUpdater != null) {
            otaUpdater.cancelTimeout();
            otaUpdater = null;
        }
        if (bluzController != null) {
            bluzController = null;
        }
        if (bluzManager != null) {
            bluzManager.a(null);
            bluzManager.g();
            bluzManager = null;
        }
    }

    /**
     * Needs bluzManager to be set; connectBluz makes sure of that before calling this.
     */
    protected void bindBluzListener() {
        bluzManager.a(bluzListener);
    }

    /**
     * The order matters. The controller must exist before initOtaUpdater sets its raw-data
     * listener, and the updater must exist before startOtaUpdate hands it the request.
     */
    public void onBluzDeviceChanged()
    {
        Log.i("jsm", "setBluzDeviceChanged");
        initBluzController();
        initOtaUpdater();
        startOtaUpdate();
    }

    /**
     * Builds the update request from the package path, the extra part files, the callbacks and the
     * ota_cig.xml part config, then starts the transfer. Any exception while building or starting
     * shows its message as a toast, switches to failure and suspends the updater.
     */
    public void startOtaUpdate()
    {
        UpdateRequest.Builder otaConfigBuilder = new UpdateRequest.Builder();
        try {
            if ((otaFilePath != null) && (otaFilePath.length() > 0))
            {
                otaConfigBuilder.setFirmwarePath(this.otaFilePath);
            }
            if ((this.otaConfigValues != null) && (this.otaConfigValues.size() > 0))
            {
                for (Map.Entry<Byte, String> entry : this.otaConfigValues.entrySet())
                {
                    otaConfigBuilder.addPartFile(entry.getKey().byteValue(), entry.getValue());
                }
            }
            otaConfigBuilder.setListener(new com.actions.ibluz.ota.update.UpdateCallback() {

                @Override
                public void onComplete()
                {
                    // Success is queued before the stall check is removed; the headset is then
                    // sent reboot, and resources are released 500 ms later.
                    handler.sendEmptyMessage(202);
                    handler.removeMessages(199);
                    if (otaUpdater != null)
                        otaUpdater.reboot();
                    releaseOtaResourcesLater();
                }

                @Override
                public void onStatus(int errorCode)
                {
                    Log.e("err", "" + errorCode);
                    // Status 2 resets the updater and builds and starts the whole request again,
                    // while 1, 3, 4 and 153 end in failure. Any other code is only logged.
                    switch (errorCode)
                    {
                        default:
                            break;
                        case 2:
                            if (otaUpdater != null)
                                otaUpdater.reset();
                            startOtaUpdate();
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 153:
                           handleUpdateError();
                            break;
                    }

                }

                @Override
                public void onProgress(int current, int max)
                {


                    Log.e("maxProgress", "" + max);
                    // The percentage is scaled only when max exceeds 100: 512 of 2048 gives 512 *
                    // 100 / 2048 = 25. When max is 100 or less, no progress message is sent.
                    if (max > 100)
                    {
                        current = current * 100 / max;
                        Log.e("cur", "" + current);
                        Message message = new Message();
                        message.arg1 = current;
                        message.what = 200;
                        handler.sendMessage(message);

                    }
                }
            });
            InputStream inputStream = null;
            try
            {
                // The part layout comes from the bundled ota_cig.xml asset. If reading fails the
                // exception is only logged and updatePartConfig keeps its earlier value, and
                // finally closes the stream either way.
                inputStream = getResources().getAssets().open("ota_cig.xml");
                if (inputStream == null){
                    Toast.makeText(this, "input==null", Toast.LENGTH_SHORT).show();
                    Log.e("inputStream", "null==inputStream");
                }
                else {
                    Log.e("inputStream", "null!=inputStream");
                }
                updatePartConfig = new UpdatePartConfig(inputStream);
                if (updatePartConfig == null) {
                    Toast.makeText(this, "mUpdatePartConfig==null", Toast.LENGTH_SHORT).show();
                    Log.e("UpdatePartConfig", "null==UpdatePartConfig");
                }else {
                    Log.e("UpdatePartConfig", "null!=UpdatePartConfig");
                }
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                Log.e("UpdatePartConfig", "IOException");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            otaConfigBuilder.setPartConfig(updatePartConfig);
            UpdateRequest otaConfig = otaConfigBuilder.build();
            otaConfig.getFirmwareName();
            otaConfig.getFirmwareVersion();
            // startUpdate2 needs the otaUpdater made by initOtaUpdater; outgoing data then flows
            // through its DataSender.
            otaUpdater.startUpdate2(otaConfig);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            handleUpdateError();
            otaUpdater.suspendUpdate2();
        }
    }

    /**
     * Creates the updater only once and wires it both ways: outgoing bytes go to the controller's
     * sendRaw, and incoming raw data goes to onReceive. bluzController must be non-null here,
     * because the listener is set on it directly.
     */
    public void initOtaUpdater()
    {
        Log.i("jsm", "initOtaUpdater");
        if (otaUpdater == null)
        {
            Log.i("jsm", "getOtaUpdater: new one");
            otaUpdater = new com.actions.ibluz.ota.update.OtaUpdater(this, new com.actions.ibluz.ota.update.DataSender()
            {
                @Override
                public void send(byte[] data)
                {
                    Log.e("send", bytesToHex(data));
                    if (bluzController != null)
                    {
                        bluzController.sendRaw(data);
                        // Each chunk sent pushes the stall check 1.5 s further away, so message
                        // 199 fires only after 1.5 s without any send.
                        scheduleProgressCheck();
                    }
                }
            });
            bluzController.setRawDataListener(new app.pelmetro.Protocol.RawDataListener()
                    {
                        @Override
                        public void onRawData(byte[] data)
                        {
                            otaUpdater.onReceive(data);
                        }
                    });

        }

    }

    public void connectBluz()
    {
        if (bluzManager == null)
            bluzManager = getBluzManager();
        bindBluzListener();
    }

    /**
     * The two actions are the app's own headset-disconnect and Bluetooth-off broadcasts, which
     * onCreate registers on mLBM.
     */
    public IntentFilter createDisconnectFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.priderio.app.smartheadset.android.bt.disconnect");
        intentFilter.addAction("com.priderio.app.smartheadset.android.bt.off");
        return intentFilter;
    }

    /**
     * Replaces any pending stall check with one set 1500 ms from now.
     */
    protected void scheduleProgressCheck()
    {
        this.handler.removeMessages(199);
        this.handler.sendEmptyMessageDelayed(199, 1500L);
    }

    /**
     * Once the views are bound, a version check is requested when no info is cached, using the N2
     * device's version code or 0. Both receivers are registered after initViews, so
     * updateVersionInfo always finds its views; onDestroy unregisters them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_update_layout);
        initViews();

        // 判断是否有新的版本，没有则请求接口
        if (getUpdateInfo() == null) {
            if (SmartHeadsetAppliaction.getInstance().getN2Device() != null) {
                AppUtils.checkBtVersion(SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode(), mLBM);
            } else {
                AppUtils.checkBtVersion(0, mLBM);
            }
        }

        mLBM.registerReceiver(dataReceiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
        mLBM.registerReceiver(deviceStateReceiver, createDisconnectFilter());
    }

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two prefixes matter. BLE_CONNECTED re-sends a pending command from a resumed
            // failed update, and check_bt_version refreshes the version text and description.
            String data = intent.getStringExtra("received_data");
            if (data == null)
                return;
            if (data.startsWith("BLE_CONNECTED")) {
                if (pendingUpdate) {
                    pendingUpdate = false;
                    retryCount = 0;
                    sendUpdateCommand(true);
                }
            } else if (data.startsWith("check_bt_version")) {
                updateVersionInfo();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clears the updating flag, unregisters both receivers, and removes messages 4, 3, 199, 2
        // and 1 before releasing the Bluz resources. handler is nulled last, after
        // super.onDestroy, and the verify task checks for that.
        SmartHeadsetAppliaction.getInstance().setUpdating(false);
        mLBM.unregisterReceiver(dataReceiver);
        mLBM.unregisterReceiver(deviceStateReceiver);
        handler.removeMessages(4);
        handler.removeMessages(3);
        handler.removeMessages(199);
        handler.removeMessages(2);
        handler.removeMessages(1);
        releaseOtaResources();
        super.onDestroy();
        handler = null;
    }

    @Override
    protected void onResume() {
        // Page timing for analytics, keyed by the class name; onPageEnd in onPause closes it.
        MobclickAgent.onPageStart(this.getClass().getName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }
}
