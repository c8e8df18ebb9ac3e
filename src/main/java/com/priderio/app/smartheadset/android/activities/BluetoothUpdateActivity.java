/*
 * Runs an over-the-air firmware update of the connected headset from one screen: it shows the
 * available version and notes, fetches and checks the package, then hands the headset to the DFU
 * service and shows progress and the outcome. A tap on the update button passes permission checks
 * and leads to downloadUpdatePackage or verifyFirmware. The download is polled through
 * UpdateHandler until it finishes or its deadline passes, and a matching MD5 leads to
 * sendUpdateCommand, whose reconnect for DFU follows five seconds later. From then on dfuReceiver
 * turns the DFU library's progress and error broadcasts into screen state. updateStatus is shared
 * by the click handler, the timeout and the result view, and every DFU broadcast pushes back a
 * 30-second timeout that marks the update failed if it fires.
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
import android.text.method.ScrollingMovementMethod;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

import no.nordicsemi.android.dfu.MyDfuService;

import pl.tajchert.nammu.PermissionCallback;

public class BluetoothUpdateActivity extends PwmBaseActivity {

    /**
     * Message codes for UpdateHandler. Every place that queues one of these first removes pending
     * messages with the same code, so at most one of each kind waits at a time.
     */
    private static final int MSG_WHAT_SEND_UPDATE_COMMAND = 1;
    private static final int MSG_WHAT_BT_UPDATE = 2;
    private static final int MSG_WHAT_UPDATE_TIME_OUT = 3;
    private static final int MSG_WHAT_RETRY_UPDATE_COMMAND = 4;
    /** The package download is given up, as a failed one, after this long. */
    private static final long DOWNLOAD_TIME_OUT = 180000;
    /**
     * Uptime in ms after which the download poll stops waiting. Each download start sets it to now
     * plus DOWNLOAD_TIME_OUT. Uptime is used so that changes to the wall clock do not move it.
     */
    private long downloadDeadline;

    private View backButton;

    private TextView updateButton;

    private View updateDescriptionLayout;

    private TextView versionText;

    private TextView descriptionText;

    private TextView progressText;

    private View updateProgressView;

    private ProgressBar progressBar;

    private SimpleDraweeView iconView;


    private TextView bluetoothNameText;


    /**
     * Created once at the end of initViews. Both of its buttons dismiss it and close the screen.
     */
    private ConfirmDialog2 disconnectDialog;


    private View updateResultLayout;

    private TextView result1Text;

    private TextView result2Text;
    /**
     * 0 before any attempt, 1 after a completed update, 2 after a failed or timed-out one. It
     * chooses the layout resetUpdateResultView draws and what the next tap on the update button
     * does.
     */
    private int updateStatus = 0;

    /**
     * Set when a failed update is resumed while the headset is disconnected, so that the next
     * BLE_CONNECTED event sends the update command once more. That event clears it, and so does
     * each new tap.
     */
    private boolean retryConnect = false;
    /**
     * Fixed location of the package. Download and MD5 check both use it, and a new download
     * deletes whatever is there first.
     */
    String filePath = DeviceConstants.firmwareDir + "/ota.hex";


    private ImageView loadingImageView;


    /**
     * Looks up the views, wires the back and update buttons, fills in the version text and builds
     * the disconnect dialog. showDeviceInfo runs right after the name and icon views are found
     * because it writes into them.
     */
    private void initViews() {
        bluetoothNameText = (TextView) findViewById(R.id.bluetooth_name);
        iconView = (SimpleDraweeView) findViewById(R.id.bluetooth_update_icon);
        showDeviceInfo();
        progressBar = (ProgressBar) findViewById(R.id.update_progress);

        backButton = (View) findViewById(R.id.back_btn);

        updateButton = (TextView) findViewById(R.id.update_btn);
        updateDescriptionLayout = (View) findViewById(R.id.update_description_layout);
        versionText = (TextView) findViewById(R.id.version_update);

        descriptionText = (TextView) findViewById(R.id.description);
        progressText = (TextView) findViewById(R.id.pro_text);
        updateProgressView = (View) findViewById(R.id.update_pro);

        updateResultLayout = (View) findViewById(R.id.update_result_layout);
        result1Text = (TextView) findViewById(R.id.result1);
        result2Text = (TextView) findViewById(R.id.result2);
        loadingImageView = (ImageView) findViewById(R.id.loading_img_view);



        descriptionText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Stops the DFU service and closes the screen. setUpdating(true) hides this button during
        // an update, so it only acts when the screen is idle or showing a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BluetoothUpdateActivity.this, MyDfuService.class);
                stopService(intent);
                finish();
            }
        });





        // Checks run in order: the service must report update support, then a connection, then a
        // battery level above 10. For example, level 10 is refused with a toast and level 11 goes
        // on to onUpdateClick. A disconnected headset shows the reconnect dialog instead, unless
        // it is already showing.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mService.isUpdateSupported()) {
                    Toast.makeText(BluetoothUpdateActivity.this, getResources().getString(R.string.bluetooth_update_error2), Toast.LENGTH_LONG).show();
                }else if (mService.isConnected()){
                    if (SmartHeadsetAppliaction.getInstance().getBatteryLevel() <= 10){
                        Toast.makeText(BluetoothUpdateActivity.this, getResources().getString(R.string.bluetooth_battery_too_low), Toast.LENGTH_LONG).show();
                    } else {
                        onUpdateClick();
                    }

                } else {
                    if (!disconnectDialog.isShowing()) {
                        disconnectDialog.show();
                    }
                }
            }
        });



        // Fills the version and notes from whatever version info is cached now. dataReceiver calls
        // this again when a check_bt_version event arrives.
        refreshVersionInfo();

        // Either choice in this dialog closes the screen, so a disconnected headset ends the flow
        // here rather than waiting.
        if(disconnectDialog == null) {
            disconnectDialog = new ConfirmDialog2(this);
            disconnectDialog.setContent(getString(R.string.bluetooth_headset_disconnected_reconnect), getString(R.string.cancel), getString(R.string.confirm));
            disconnectDialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {
                @Override
                public void onCancel() {
                    disconnectDialog.dismiss();
                    finish();
                }

                @Override
                public void onConfirm() {
                    disconnectDialog.dismiss();
                    finish();
                }
            });
        }
    }



    /**
     * Set to null in onDestroy after all its messages are removed. verifyFirmware's onPostExecute
     * tests for that null before touching the screen.
     */
    private UpdateHandler handler = new UpdateHandler(this);

    /**
     * Static and holding only a weak reference, so delayed messages do not keep a closed activity
     * reachable. A message that arrives after the activity has been collected is dropped.
     */
    private static class UpdateHandler extends Handler {
        private WeakReference<BluetoothUpdateActivity> activityRef;

        public UpdateHandler(BluetoothUpdateActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothUpdateActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_WHAT_BT_UPDATE://升级之前查询文件是否下载完成，如果没有，则重复查询。
                        boolean result = false;
                        if(activity.mService != null){

                            // The service's download list is searched for the package URL. With no
                            // service, an empty list or no version URL, the poll falls through to
                            // the deadline check.
                            ArrayList<MusicInfo> musicInfos = activity.mService.getDownloadList();
                            if(musicInfos != null && musicInfos.size() > 0){
                                if(activity.getUpdateInfo() != null && activity.getUpdateInfo().getUrl() != null) {
                                    for (int i = 0; i < musicInfos.size(); i++){
                                        // A download counts as finished when an entry with the
                                        // same URL has download state 2 or progress above 99. The
                                        // package is then verified with shouldRetry false, so a
                                        // bad package ends in an error toast instead of another
                                        // download.
                                        if(musicInfos.get(i).getMusicUrl().equals(activity.getUpdateInfo().getUrl()) && (musicInfos.get(i).getDownloadState() == 2 || musicInfos.get(i).getProgress() > 99)) {
                                          activity.verifyFirmware(false);
                                            result = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Past the deadline the package is checked as it stands, which reports a
                        // download that failed or stalled.
                        if (!result && SystemClock.uptimeMillis() >= activity.downloadDeadline) {
                            activity.verifyFirmware(false);
                        } else if (!result){
                            activity.handler.removeMessages(MSG_WHAT_BT_UPDATE);
                            activity.handler.sendEmptyMessageDelayed(MSG_WHAT_BT_UPDATE, 1000);
                        }

                        break;
                    case MSG_WHAT_SEND_UPDATE_COMMAND://去发送升级命令

                        // The modal loading dialog gives way to the in-page spinner.
                        // setUpdating(true) also starts the 30-second timeout, so a reconnect that
                        // never produces DFU broadcasts ends as a failed update.
                        AppUtils.dismissLoading();
                        if (activity.mService != null) {
                            activity.setUpdating(true);
                            activity.showLoading();
                            boolean checkUpdate = false;
                            if (msg.obj != null) {
                                // obj is false after the command write succeeded and true after it
                                // failed with no retry path. A message without obj counts as
                                // false.
                                checkUpdate = (boolean) msg.obj;
                            }
                            activity.mService.getBleManager().reconnectForDfu(checkUpdate);
                        }
                        break;
                    case MSG_WHAT_UPDATE_TIME_OUT://升级超时
                        // Clears both app-wide update flags. A success already recorded is kept;
                        // any other state becomes a failure, and the result view is redrawn for
                        // it.
                        SmartHeadsetAppliaction.getInstance().setUpdating(false);
                        SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                        if (activity.updateStatus != 1){
                             activity.updateStatus = 2;
                        }
                        DebugLog.info("jdoe", "MSG_WHAT_UPDATE_TIME_OUT");
                        activity.resetUpdateResultView();
                        break;
                    case MSG_WHAT_RETRY_UPDATE_COMMAND:
                        // retryCount is set to 0 before every sendUpdateCommand(true) that can
                        // start a retry chain. Counts 1 and 2 therefore resend and count 3 stops,
                        // giving at most three writes in all.
                        activity.retryCount++;
                        if (activity.retryCount < 3){
                            activity.sendUpdateCommand(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Every broadcast resets the 30-second timeout, including log broadcasts that get no other
     * handling here. The update therefore only times out after 30 s with no broadcast at all.
     */
    private final BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            resetTimeout();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                // The value is a percentage or a negative stage code, and 0 when the extra is
                // missing.
                final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);

                DebugLog.info("jdoe", "dfu update progress = " + progress);
                // The bar and the number follow percentages only. The stage code -6 sets the
                // number to 100 instead.
                if (progressBar != null && progress >= 0) {
                    progressBar.setProgress(progress);
                }


                if (progress >= 0 && progress <= 100) {
                    progressText.setText("" + progress);
                }


                if (progress == -6) {
                    progressText.setText("100");
                }


                // A percentage strictly between 0 and 99 means the transfer is running, so the
                // spinner is replaced by the progress view. Each such call to setUpdating(true)
                // also restarts the timeout.
                if (progress > 0 && progress < 99) {
                    hideLoading();
                    setUpdating(true);
                }
                // Progress values reach handleError with isError false, so only -6 has any effect
                // there. The failure branch needs isError.
                handleError(progress, false);

            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                // An error clears the app-wide updating flag at once, and handleError then picks
                // the outcome from the value. Error values of 0 or below also reset the shown
                // number to 0.
                SmartHeadsetAppliaction.getInstance().setUpdating(false);
                final int error = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                DebugLog.info("jdoe", "dfu update error1 = " + error);
                if (error <= 0) {
                    progressText.setText("0");
                }
                handleError(error, true);
            }

        }
    };

    /**
     * Maps a DFU progress or error value to an outcome. -6 clears the cached version info and both
     * update flags, records success, draws the success view and stops the DFU service. The listed
     * negative codes do nothing. Any other value counts as a failure only when it came as an error
     * and no success is recorded.
     */
    private void handleError(int error, boolean isError){
        DebugLog.info("jdoe", "dfu update handleError  progress = " + error + "   error = " + isError);
        switch (error) {
            case -6:// 升级完成
                SmartHeadsetAppliaction.getInstance().setBtVersion((CheckBtVersionRsp) null);
                SmartHeadsetAppliaction.getInstance().setUpdating(false);
                SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                updateStatus = 1;
                resetUpdateResultView();
                Intent intent = new Intent(this, MyDfuService.class);
                stopService(intent);
                break;
            case -5:// 升级过程中的状态，不做处理
            case -4:
            case -2:
            case -1:
                break;
            default:
                // The updateStatus check stops a late error after completion from turning a
                // success into a failure.
                if (isError && updateStatus != 1){
                    SmartHeadsetAppliaction.getInstance().setUpdating(false);
                    SmartHeadsetAppliaction.getInstance().setOtaUpdating(false);
                    updateStatus = 2;
                    resetUpdateResultView();
                }
                break;
        }
    }

    /**
     * true switches to the progress layout and restarts the 30-second timeout; false returns to
     * the description layout and cancels the timeout. Both paths hide the result layout and set
     * the button text to start_update, so a later call undoes a result drawn by
     * resetUpdateResultView.
     */
    private void setUpdating(boolean updating) {
        if (updating) {
            AppUtils.dismissLoading();
            resetTimeout();
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE) {
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.INVISIBLE) {
                updateButton.setVisibility(View.INVISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.INVISIBLE) {
                backButton.setVisibility(View.INVISIBLE);
            }

            if (updateProgressView != null && updateProgressView.getVisibility() != View.VISIBLE) {
                updateProgressView.setVisibility(View.VISIBLE);
            }
        } else {
            handler.removeMessages(MSG_WHAT_UPDATE_TIME_OUT);
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.VISIBLE) {
                updateDescriptionLayout.setVisibility(View.VISIBLE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (updateProgressView != null && updateProgressView.getVisibility() != View.INVISIBLE) {
                updateProgressView.setVisibility(View.INVISIBLE);
            }
        }
        if (updateResultLayout != null && updateResultLayout.getVisibility() != View.INVISIBLE) {
            updateResultLayout.setVisibility(View.INVISIBLE);
        }
        updateButton.setText(getResources().getString(R.string.start_update));
    }

    /**
     * Shows the name and icon of the device type that matches the current device's product model.
     * Nothing changes when there is no device or no match.
     */
    private void showDeviceInfo(){
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if(deviceInfo != null){
            DeviceType deviceType = SmartHeadsetAppliaction.getInstance().findDeviceType(deviceInfo.getProductModel());
            if(deviceType != null){
                bluetoothNameText.setText(deviceType.getName());
                AppUtils.loadImage(iconView, deviceType.getImage(), R.drawable.shake_image);
            }
        }
    }
    /**
     * Writes a fixed command to the headset and marks an OTA update as running, whether or not the
     * write succeeded. checkUpdate says whether a failed write may be retried or followed by a
     * reconnect.
     */
    private void sendUpdateCommand(boolean checkUpdate) {
        boolean result;
        if (mService != null) {
            result = mService.getBleManager().sendCommand(AppUtils.hexToBytes("810801"));

            SmartHeadsetAppliaction.getInstance().setOtaUpdating(true);

            DebugLog.info("jdoe", "UpdateBt sendCommand res = " + result);
            // After a successful write, the reconnect for DFU follows in 5 s with obj false.
            if (result) {
                AppUtils.showLoadingDialog(BluetoothUpdateActivity.this);
                handler.removeMessages(MSG_WHAT_SEND_UPDATE_COMMAND);
                Message msg = new Message();
                msg.what = MSG_WHAT_SEND_UPDATE_COMMAND;
                msg.obj = false;
                handler.sendMessageDelayed(msg, 5000);
            } else {
                if (checkUpdate)
                {
                    // A failed write is retried in 2 s through MSG_WHAT_RETRY_UPDATE_COMMAND when
                    // a device is known, its name is not SPKDFU and a cached device exists.
                    // Otherwise the reconnect is still attempted after 5 s, with obj true.
                    if (mService.getBleManager().getDevice() != null && mService.getBleManager().getDeviceName() != null &&  !mService.getBleManager().getDeviceName().equals("SPKDFU") &&  SmartHeadsetAppliaction.getInstance().hasCachedDevice()) {// 有缓存设备时，稍后重试发送命令
                        AppUtils.showLoadingDialog(BluetoothUpdateActivity.this);
                        handler.removeMessages(MSG_WHAT_RETRY_UPDATE_COMMAND);
                        handler.sendEmptyMessageDelayed(MSG_WHAT_RETRY_UPDATE_COMMAND, 2000);
                    } else {
                        AppUtils.showLoadingDialog(BluetoothUpdateActivity.this);
                        handler.removeMessages(MSG_WHAT_SEND_UPDATE_COMMAND);
                        Message msg = new Message();
                        msg.what = MSG_WHAT_SEND_UPDATE_COMMAND;
                        msg.obj = true;
                        handler.sendMessageDelayed(msg, 5000);
                    }
                } else if (!mService.isConnected()) {
                    Toast.makeText(BluetoothUpdateActivity.this, getResources().getString(R.string.bluetooth_headset_disconnected_reconnect), Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * Does nothing until both text views exist.
     */
    private void refreshVersionInfo() {
        if (versionText == null || descriptionText == null) {
            return;
        }
        if (getUpdateInfo() != null) {
            int currentVersion = getUpdateInfo().getVersion();
            // The version packs three decimal fields as major*10000 + minor*100 + patch. For 10203
            // the fields are 10203/10000 = 1, 10203%10000/100 = 2 and 10203%100 = 3, giving
            // v1.2.3.
            String str = "v" + currentVersion / 10000 + "." + currentVersion % 10000 / 100 + "." + currentVersion % 100;
            versionText.setText(String.format(getResources().getString(R.string.bluetooth_update_version), str));
            Locale deviceLocal;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceLocal = getResources().getConfiguration().getLocales().get(0);
            } else {
                deviceLocal = getResources().getConfiguration().locale;
            }
            // English notes win for country UK or US, then for any locale that AppUtils does not
            // report as Chinese; otherwise the Chinese notes are used. Line breaks are stored as a
            // backslash followed by n, and these are turned into real newlines.
            if ((deviceLocal.getCountry().equals("UK") || deviceLocal.getCountry().equals("US")) && getUpdateInfo().getDescriptionEn() != null) {
                descriptionText.setText(getUpdateInfo().getDescriptionEn().replace("\\n", "\n"));
            } else if (!AppUtils.isChineseLocale() && getUpdateInfo().getDescriptionEn() != null) {
                descriptionText.setText(getUpdateInfo().getDescriptionEn().replace("\\n", "\n"));
            } else if (getUpdateInfo().getDescription() != null) {
                descriptionText.setText(getUpdateInfo().getDescription().replace("\\n", "\n"));
            } else {
                descriptionText.setText("");
            }
        } else {
            versionText.setText(getResources().getString(R.string.bluetooth_new_version));
            descriptionText.setText("");
        }
    }

    /**
     * Counts retries of the update command. The limit is applied in the
     * MSG_WHAT_RETRY_UPDATE_COMMAND case.
     */
    private int retryCount = 0;


    /**
     * Hashes the stored package in the background, then on the main thread either sends the update
     * command or handles the mismatch. shouldRetry chooses between downloading again and giving up
     * with an error toast; the download poll passes false so a bad download does not loop.
     */
    private void verifyFirmware(final boolean shouldRetry) {
        new AsyncTask() {
 
            @Override
            protected void onPreExecute() {
            }

            protected Boolean checkFirmware(Object... params) {
                // With no version info, a version check is requested. If the info is still missing
                // when read just after, this run returns false.
                if (getUpdateInfo() == null) {
                    AppUtils.checkBtVersion(0, mLBM);
                }
                if (!AppUtils.fileExists(filePath) || getUpdateInfo() == null || getUpdateInfo().getMd5() == null) {
                    return false;
                }
                boolean result = false;
                String md5 = AppUtils.fileMd5Hex(filePath);
                DebugLog.info("jdoe", "getMD5FromFile md5 = " + md5);
                DebugLog.info("jdoe", "getMd5 = " + getUpdateInfo().getMd5());
                // A missing file or a missing expected digest returns false before any hashing.
                // The computed hex digest may match the expected value as given or in lower case.
                if (md5.equals(getUpdateInfo().getMd5()) || md5.equals(getUpdateInfo().getMd5().toLowerCase())) {
                    result = true;
                }
                return result;
            }

            protected void handleResult(Boolean result){
                if (result) {
                    // Resetting retryCount gives a failed command write its full retry budget.
                    retryCount = 0;
                    sendUpdateCommand(false);
                } else {
                    if (shouldRetry) {
                        downloadUpdatePackage();
                    } else {
                        AppUtils.dismissLoading();
                        Toast.makeText(BluetoothUpdateActivity.this, getString(R.string.bluetooth_update_package_download_error), Toast.LENGTH_SHORT).show();
                        setUpdating(false);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
               return checkFirmware(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                // handler is null only after onDestroy, so a result that arrives after the screen
                // closed is dropped.
                if (handler == null) {
                    return;
                }
                handleResult((Boolean) o);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * After a success the button reads confirm, and a tap just closes the screen. If the version
     * info says no update is available, only a toast is shown. Otherwise the app-wide updating
     * flag is set, the command receiver is reset and the flow starts from the package: download it
     * if absent, or verify it and download again on a mismatch.
     */
    private void onUpdateClick() {
        if (updateStatus == 1){
            Intent intent = new Intent(BluetoothUpdateActivity.this, MyDfuService.class);
            stopService(intent);
            finish();
        } else if (getUpdateInfo() != null && !getUpdateInfo().isUpdate()) {
            Toast.makeText(this, getString(R.string.update_status_no), Toast.LENGTH_SHORT).show();

        } else {
            SmartHeadsetAppliaction.getInstance().setUpdating(true);
            BtCommandReceiver.getInstance(SmartHeadsetAppliaction.getInstance()).reset();
            retryConnect = false;

            if (updateStatus == 0) {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        if (!AppUtils.fileExists(filePath)) {
                            downloadUpdatePackage();
                        } else {
                            verifyFirmware(true);
                        }
                    }

                    @Override
                    public void permissionRefused() {
                    }
                });
            } else if (updateStatus == 2){
                // Resuming after a failure clears the old progress first.
                progressBar.setProgress(0);
                progressText.setText("0");
                if (mService != null && mService.isConnected()) {
                    checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            if (!AppUtils.fileExists(filePath)) {
                                downloadUpdatePackage();
                            } else {
                                verifyFirmware(true);
                            }
                        }

                        @Override
                        public void permissionRefused() {
                        }
                    });
                } else {
                    // When the headset is disconnected, the command is sent with retries, and
                    // retryConnect makes the next BLE_CONNECTED event send it again from a fresh
                    // count.
                    retryConnect = true;
                    AppUtils.showLoadingDialog(BluetoothUpdateActivity.this);
                    retryCount = 0;
                    sendUpdateCommand(true);
                }
            } else {
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        if (!AppUtils.fileExists(filePath)) {
                            downloadUpdatePackage();
                        } else {
                            verifyFirmware(true);
                        }
                    }

                    @Override
                    public void permissionRefused() {
                    }
                });
            }
        }
    }

    /**
     * Log broadcasts are received only so that dfuReceiver resets the timeout on them.
     */
    private static IntentFilter createDfuIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    /**
     * Back is ignored while the progress view shows, so an update in progress cannot be left this
     * way. Otherwise the DFU service is stopped and the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (updateProgressView == null || updateProgressView.getVisibility() != View.VISIBLE) {
            Intent intent = new Intent(this, MyDfuService.class);
            stopService(intent);
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Draws the screen for updateStatus. 0 returns to the idle layout; 1 and 2 cancel the timeout
     * and show the result layout with success or failure text. Any other value changes nothing.
     */
    private void resetUpdateResultView() {
        DebugLog.info("jdoe", "resetUpdateResultView updateStatus = " + updateStatus);
        if (updateStatus == 0){
            setUpdating(false);
        } else if(updateStatus == 1)
        {
            handler.removeMessages(MSG_WHAT_UPDATE_TIME_OUT);
            if (updateResultLayout != null && updateResultLayout.getVisibility() != View.VISIBLE) {
                updateResultLayout.setVisibility(View.VISIBLE);
            }
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE) {
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            }
            if (updateProgressView != null && updateProgressView.getVisibility() != View.INVISIBLE) {
                updateProgressView.setVisibility(View.INVISIBLE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
             if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                 backButton.setVisibility(View.VISIBLE);
             }
            // After a success the button reads confirm, which onUpdateClick treats as close, and
            // the BLE manager's startService is called.
            result1Text.setText(getResources().getString(R.string.bluetooth_update_success));
            updateButton.setText(getResources().getString(R.string.confirm));
            if (mService != null && mService.getBleManager() != null) {
                DebugLog.info("jdoe", "resetUpdateResultView closeBluetoothGatt");
                mService.getBleManager().startService();
            }
        } else if(updateStatus == 2){
            handler.removeMessages(MSG_WHAT_UPDATE_TIME_OUT);
            if (updateResultLayout != null && updateResultLayout.getVisibility() != View.VISIBLE) {
                updateResultLayout.setVisibility(View.VISIBLE);
            }
            if (updateDescriptionLayout != null && updateDescriptionLayout.getVisibility() != View.INVISIBLE) {
                updateDescriptionLayout.setVisibility(View.INVISIBLE);
            }
            if (updateProgressView != null && updateProgressView.getVisibility() != View.INVISIBLE) {
                updateProgressView.setVisibility(View.INVISIBLE);
            }
            if (updateButton != null && updateButton.getVisibility() != View.VISIBLE) {
                updateButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
            }
            result1Text.setText(getResources().getString(R.string.bluetooth_update_error1));
            result2Text.setText(getResources().getString(R.string.bluetooth_update_error2));
            // After a failure the button reads resume_update, and the next tap takes the
            // updateStatus 2 path in onUpdateClick.
            updateButton.setText(getResources().getString(R.string.resume_update));
        }
    }


    /**
     * Restarts the 30 000 ms update timeout. It runs on every DFU broadcast and every
     * setUpdating(true), so the update fails only after 30 s with neither.
     */
    private void resetTimeout() {
        handler.removeMessages(MSG_WHAT_UPDATE_TIME_OUT);
        handler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_TIME_OUT, 30 * 1000);
    }

    /**
     * With no network it only shows a toast and closes the loading dialog, and no poll is
     * scheduled. Otherwise the earlier file and its saved value, stored under the package URL, are
     * removed. A fresh download is then started through the service, and polling begins after 1.5
     * s.
     */
    private void downloadUpdatePackage() {
        DebugLog.info("jdoe", "DownloadUpdatePackage ");
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.network_disconnected), Toast.LENGTH_LONG).show();
            AppUtils.dismissLoading();
        } else {
            AppUtils.showLoadingDialog(BluetoothUpdateActivity.this);
            AppUtils.ensureDirectory(DeviceConstants.firmwareDir);
            // Before the new download is queued, the old file is deleted and its download entry is
            // removed from the service.
            if (AppUtils.fileExists(filePath)) {
                AppUtils.deleteFile(filePath);
                if (getUpdateInfo() != null) {
                    AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
                }

                if(mService != null) {
                    if (getUpdateInfo() != null) {
                        MusicInfo musicInfo = new MusicInfo();
                        musicInfo.setMusicName("ota");
                        musicInfo.setMusicUrl(getUpdateInfo().getUrl());
                        musicInfo.setSavePath(filePath);
                        mService.removeDownload(musicInfo);
                    }
                }
            }
            if(mService != null) {
                ///// 下载升级包
                if (getUpdateInfo() != null) {
                    mService.resetDownloads();
                    MusicInfo musicInfo = new MusicInfo();
                    musicInfo.setMusicName("ota");
                    musicInfo.setMusicUrl(getUpdateInfo().getUrl());
                    musicInfo.setSavePath(filePath);
                    musicInfo.setFileLength(-1L);
                    AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), getUpdateInfo().getUrl(), 0);
                    AppUtils.deleteFile(filePath);
                    mService.startDownload(musicInfo);
                }
            }
            // The deadline and the poll are set even when no download started because the service
            // or version info is missing. In that case the poll verifies the package once the
            // deadline passes.
            downloadDeadline = SystemClock.uptimeMillis() + DOWNLOAD_TIME_OUT;
            handler.removeMessages(MSG_WHAT_BT_UPDATE);
            handler.sendEmptyMessageDelayed(MSG_WHAT_BT_UPDATE, 1500);
        }
    }

    /**
     * Reads the version info cached in the application on every call, so a check that completes
     * later is seen here without a refresh.
     */
    private CheckBtVersionRsp getUpdateInfo() {
        return SmartHeadsetAppliaction.getInstance().getBtVersion();
    }


    /**
     * When no version info is cached, a check is requested with the connected device's version
     * code, or 0 without a device. The receivers are registered after initViews because both write
     * into its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_update_layout);
        initViews();
        if (getUpdateInfo() == null) {
            if (SmartHeadsetAppliaction.getInstance().getN2Device() != null) {
                AppUtils.checkBtVersion(SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode(), mLBM);
            } else {
                AppUtils.checkBtVersion(0, mLBM);
            }
        }
        mLBM.registerReceiver(dataReceiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
        // the DFU library broadcasts on the androidx LocalBroadcastManager
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(dfuReceiver, createDfuIntentFilter());
    }

    /**
     * Undoes onCreate and stops pending work: both receivers, every queued message kind, the DFU
     * service and the app-wide updating flag. handler is nulled last, and a finishing
     * verifyFirmware task checks for that.
     */
    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuReceiver);
        SmartHeadsetAppliaction.getInstance().setUpdating(false);
        mLBM.unregisterReceiver(dataReceiver);
        handler.removeMessages(MSG_WHAT_RETRY_UPDATE_COMMAND);
        handler.removeMessages(MSG_WHAT_UPDATE_TIME_OUT);
        handler.removeMessages(MSG_WHAT_BT_UPDATE);
        handler.removeMessages(MSG_WHAT_SEND_UPDATE_COMMAND);
        Intent intent = new Intent(this, MyDfuService.class);
        stopService(intent);
        super.onDestroy();
        handler = null;
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(this.getClass().getName());
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart(this.getClass().getName());
        super.onResume();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }


    /**
     * Handles text events from the headset connection. BLE_CONNECTED resumes a pending retry (see
     * retryConnect), and check_bt_version redraws the version text.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String value = intent.getStringExtra("received_data");
            if (value != null) {
                if (value.startsWith("BLE_CONNECTED")) {
                    if (retryConnect) {
                        retryConnect = false;
                        retryCount = 0;
                        sendUpdateCommand(true);
                    }
                } else if (value.startsWith("check_bt_version")) {
                    refreshVersionInfo();
                }
            }
        }
    };

    private RotateAnimation loadingAnimation;

    /**
     * Starts the in-page spinner only if it is not already showing. The image turns from 360° to
     * 0° about its centre once per second, linearly, and repeats without end, since -1 is
     * Animation.INFINITE.
     */
    private void showLoading(){
        if(loadingImageView.getVisibility() != View.VISIBLE) {
            loadingImageView.setVisibility(View.VISIBLE);
            loadingImageView.setImageResource(R.drawable.loading);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            loadingAnimation = new RotateAnimation(360f,0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(-1);
            loadingAnimation.setInterpolator(linearInterpolator);
            DebugLog.debug("jdoe", "checkLoading VISIBLE");
            loadingImageView.startAnimation(loadingAnimation);
        }
    }
    /**
     * Hides the spinner and swaps its image for a transparent one. dfuReceiver calls this once
     * progress is above 0.
     */
    private void hideLoading(){
        if(loadingImageView != null && loadingImageView.getVisibility() == View.VISIBLE) {
            DebugLog.debug("jdoe", "checkLoading INVISIBLE");
            loadingImageView.setVisibility(View.INVISIBLE);
            loadingImageView.setImageResource(android.R.color.transparent);
        }
    }

}
