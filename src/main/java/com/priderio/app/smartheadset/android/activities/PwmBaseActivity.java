/*
 * Base activity that binds to PwmService on creation, listens through the local broadcast manager
 * for recording, service-stop and download events, and undoes all of that in onDestroy. Recording
 * broadcasts drive a small state machine (idle, recording, sending, sent) kept in recordingState
 * and newRecordingState. The broadcast handlers only set the target state through
 * mRecordingHandler messages, and a self-rescheduling 100 ms tick applies it to a RecordingDialog
 * while reading the long-press count and record position from the bound service. Download
 * broadcasts are unpacked and passed to empty protected hooks, as is onServiceConnected, for
 * subclasses to override. It also offers permission checks through Nammu, a single custom toast
 * and access to the application's download queue.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.download.DownloadTaskQueue;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.RecordingDialog;
import com.umeng.analytics.MobclickAgent;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Activity基类。
 */
public class PwmBaseActivity extends Activity {

    /**
     * Message codes for mRecordingHandler; they only need to be distinct, because removeMessages
     * clears pending messages of one kind by its code.
     */
    private static final int MSG_WHAT_BEING_SENT = 4;
    private static final int MSG_WHAT_WX_SENT = 5;
    private static final int MSG_WHAT_RECORDING_DIALOG_DISMISS = 6;
    private static final int MSG_WHAT_UPDATE_RECORDING_REPLIER = 2;
    private static final int MSG_WHAT_UPDATE_RECORDING_PROGRESS = 0;
    protected final String TAG = "xjp";
    /**
     * Null until the binding completes, so every service call in the tick checks it first.
     */
    public PwmService mService;
    /**
     * Starts as bindService's return value, then becomes true on connect and false on disconnect;
     * unbindService acts only while it is true, so repeated calls do nothing.
     */
    protected boolean mBound = false;
    /**
     * Set in onDestroy; makeText and the download receiver return early once it is true.
     */
    public boolean isDestroyed = false;
    protected SmartHeadsetAppliaction mApplication;
    protected LocalBroadcastManager mLBM;
    /**
     * While true the tick keeps rescheduling but skips every dialog update.
     */
    private boolean isActivityPause = false;
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be PwmService's LocalBinder, which holds when the
            // service runs in this process.
            PwmService.LocalBinder binder = (PwmService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Runs after mService and mBound are set, so overrides can use the service directly.
            PwmBaseActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }

    };
    private RecordingDialog mRecordingDialog;
    private BroadcastReceiver mRecordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug(TAG, "RecordingReceiver getAction = " + intent.getAction());

            // Start of recording shows the dialog and fires a tick at once; removing pending ticks
            // first keeps only one tick chain running.
            if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.start.recording")) {
                showRecordingDialog();

                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                mRecordingHandler.sendEmptyMessage(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
            } else if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.end.recording")) {
                // End of recording drops pending state and tick messages, then switches to
                // sending, which also schedules the 5 s auto-dismiss.
                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_REPLIER);
                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                mRecordingHandler.removeMessages(MSG_WHAT_BEING_SENT);

                mRecordingHandler.sendEmptyMessage(MSG_WHAT_BEING_SENT);
            } else if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.send.message")) {
                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_REPLIER);
                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                DebugLog.debug(TAG, "RecordingDialog dismiss");

                // A missing extra counts as success.
                boolean isSuccess = intent.getBooleanExtra("is_success", true);

                Message msg = new Message();
                msg.what = MSG_WHAT_WX_SENT;

                // arg1 carries the result, 0 for success and 1 for failure, and MSG_WHAT_WX_SENT
                // reads it back.
                if (isSuccess) {
                    msg.arg1 = 0;
                } else {
                    msg.arg1 = 1;
                }

                // Replaces any pending send result, so only the latest one is applied.
                mRecordingHandler.removeMessages(MSG_WHAT_WX_SENT);
                mRecordingHandler.sendMessage(msg);
            }

            // abortBroadcast is only valid for ordered broadcasts, hence the check.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    };
    /**
     * Tick counter, one per 100 ms tick, reset to 0 each time the dialog is shown.
     */
    private int mRecordingProgress = 0;
    /**
     * recordingState is what the dialog currently shows and newRecordingState is the target set by
     * messages; the tick copies the target over and updates the dialog once per change.
     */
    private int recordingState = 0;//0:idle,1:recording,2:sending message,3:send over
    private int newRecordingState = 0;//0:idle,1:recording,2:sending message,3:send over
    private boolean isSendSuccess = true;
    Handler mRecordingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_UPDATE_RECORDING_PROGRESS:
                    // Example: a fresh dialog counts 1, 2, … 9, then reaches 10 and resyncs below.
                    mRecordingProgress++;
                    if (mRecordingDialog != null && mRecordingDialog.isShowing()
                            && !isActivityPause) {
                        // About once a second the counter resyncs to the service's long-press
                        // count times ten; a count of 52 gives 520. The result is still a multiple
                        // of ten, so the checks below see the same tick.
                        if (mRecordingProgress % 10 == 0 && mService != null) {
                            mRecordingProgress = mService.getLongPressCount() * 10;
                        }
                        // The countdown shows only while the count is 50 to 59 and the state is
                        // still idle or recording; a count of 55 passes, 60 does not.
                        if (mRecordingProgress % 10 == 0 && mService != null && mService.getLongPressCount() >= 50 && mService.getLongPressCount() < 60 && newRecordingState < 2) {
                            mRecordingDialog.setCountdown(mService.getLongPressCount());
                        }
                        // About every 300 ms the dialog's background alpha follows the service's
                        // record position.
                        if (mRecordingProgress % 3 == 0 && mService != null) {
                            mRecordingDialog.setBackgroundAlpha(mService.getRecordPosition());
                        }
                        // Progress freezes once sending starts (state 2 or 3).
                        if (newRecordingState < 2) {
                            mRecordingDialog.setProgress(mRecordingProgress);
                        }
                        // The dialog content is rebuilt once per state change, not on every tick.
                        if (newRecordingState != recordingState && mService != null) {
                            recordingState = newRecordingState;
                            if (newRecordingState == 1) {
                                // The prompt text depends on whether the service reports the extra
                                // button.
                                if (!mService.hasWxButton()) {
                                    String message = getResources().getString(R.string.click_earphone_playbtn_send);
                                    mRecordingDialog.setupContent(mService.getCurrentReplier(), message, null);
                                } else {
                                    String message = getResources().getString(R.string.click_earphone_wxbtn_send);
                                    mRecordingDialog.setupContent(mService.getCurrentReplier(), message, null);
                                }
                            } else if (newRecordingState == 2) {
                                String message = getResources().getString(R.string.being_sent);
                                mRecordingDialog.setupContent(mService.getCurrentReplier(), message, null);
                                mRecordingDialog.startLoading();
                            } else if (newRecordingState == 3) {
                                // Sent state stops the spinner and shows success or failure from
                                // isSendSuccess, which MSG_WHAT_WX_SENT sets.
                                mRecordingDialog.stopLoading();
                                if (isSendSuccess) {
                                    mRecordingDialog.setMessage(getResources().getString(R.string.send_success), true);
                                } else {
                                    mRecordingDialog.setMessage(getResources().getString(R.string.send_failed), false);
                                }
                            }
                        }
                    }
                    // The tick always reschedules itself, even while paused or with the dialog
                    // hidden; only the dismiss listener, the dismiss message and onDestroy stop the loop.
                    mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_RECORDING_PROGRESS, 100);
                    break;
                case MSG_WHAT_BEING_SENT:
                    // Sending: the tick restarts within 100 ms to apply state 2. If no send result
                    // arrives, the dialog closes 5 s later; a send result replaces this with a 1 s
                    // dismiss.
                    newRecordingState = 2;
                    mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_RECORDING_PROGRESS, 100);

                    mRecordingHandler.removeMessages(MSG_WHAT_RECORDING_DIALOG_DISMISS);
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_RECORDING_DIALOG_DISMISS, 5000);
                    break;
                case MSG_WHAT_WX_SENT:
                    // arg1 is 0 for success, as packed by the receiver.
                    if (msg.arg1 == 0) {
                        isSendSuccess = true;
                    } else {
                        isSendSuccess = false;
                    }
                    newRecordingState = 3;
                    mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_RECORDING_PROGRESS, 100);

                    mRecordingHandler.removeMessages(MSG_WHAT_RECORDING_DIALOG_DISMISS);
                    // The result stays visible for 1 s before the dialog closes.
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_RECORDING_DIALOG_DISMISS, 1000);
                    break;
                case MSG_WHAT_UPDATE_RECORDING_REPLIER:
                    // Recording state, posted by showRecordingDialog.
                    newRecordingState = 1;
                    mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                    mRecordingHandler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE_RECORDING_PROGRESS, 100);
                    break;
                case MSG_WHAT_RECORDING_DIALOG_DISMISS:
                    // Stops the tick before dismissing, then resets both states and the flag so
                    // the next round starts idle.
                    mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
                    if (mRecordingDialog != null && mRecordingDialog.isShowing()) {
                        mRecordingDialog.dismiss();
                    }
                    recordingState = 0;
                    newRecordingState = 0;
                    isSendSuccess = true;
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run too, which does nothing here because
            // the Handler is not subclassed.
            return false;
        }
    });
    /**
     * A stop broadcast finishes every live activity built on this class, because each one
     * registers this receiver.
     */
    private BroadcastReceiver mStopPwmServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * One toast at a time; the view is inflated once and reused.
     */
    private Toast mToast;
    private View layoutToast;

    private void showRecordingDialog() {
        // The dialog is created lazily once and reused for later rounds.
        if (mRecordingDialog == null) {
            mRecordingDialog = new RecordingDialog(PwmBaseActivity.this, R.style.recording_dialog);
        }
        // Cancels a pending dismiss from an earlier round so it cannot close the new dialog. The
        // posted message runs after this method returns, so the state resets below do not undo
        // state 1.
        mRecordingHandler.removeMessages(MSG_WHAT_RECORDING_DIALOG_DISMISS);
        mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_REPLIER);
        mRecordingHandler.sendEmptyMessage(MSG_WHAT_UPDATE_RECORDING_REPLIER);
        // Stops the tick on any dismissal, including ones not made by the handler.
        mRecordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRecordingHandler.removeMessages(MSG_WHAT_UPDATE_RECORDING_PROGRESS);
            }
        });
        mRecordingProgress = 0;
        recordingState = 0;
        newRecordingState = 0;
        mRecordingDialog.show();
    }

    /**
     * Reports granted only when both permissions end up granted, asking for the first and then the
     * second. A refusal is forwarded at once. An empty permission or a null callback refuses
     * immediately, calling the callback only if there is one.
     */
    public void checkPermission(final String permission1, final String permission2, final PermissionCallback callback) {
        if (AppUtils.isEmpty(permission1) || AppUtils.isEmpty(permission2) || callback == null) {
            if (callback != null) {
                callback.permissionRefused();
            }
            return;
        }
        if (Nammu.checkPermission(permission1)) {
            if (Nammu.checkPermission(permission2)) {
                callback.permissionGranted();
            } else {
                Nammu.askForPermission(PwmBaseActivity.this, permission2, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        // A grant is rechecked before it is reported; if the recheck fails, the
                        // callback is not called.
                        if (Nammu.checkPermission(permission2)) {
                            callback.permissionGranted();
                        }
                    }

                    @Override
                    public void permissionRefused() {
                        callback.permissionRefused();
                    }
                });
            }
        } else {
            Nammu.askForPermission(PwmBaseActivity.this, permission1, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    if (Nammu.checkPermission(permission1)) {
                        if (Nammu.checkPermission(permission2)) {
                            callback.permissionGranted();
                        } else {
                            Nammu.askForPermission(PwmBaseActivity.this, permission2, new PermissionCallback() {
                                @Override
                                public void permissionGranted() {
                                    if (Nammu.checkPermission(permission2)) {
                                        callback.permissionGranted();
                                    }
                                }

                                @Override
                                public void permissionRefused() {
                                    callback.permissionRefused();
                                }
                            });
                        }
                    }
                }

                @Override
                public void permissionRefused() {
                    callback.permissionRefused();
                }
            });
        }
    }

    /**
     * Single-permission form of the flow above, with the same recheck after a grant and no null or
     * empty checks.
     */
    public void checkPermission(final String permission, final PermissionCallback callback) {
        if (Nammu.checkPermission(permission)) {
            callback.permissionGranted();
        } else {
            Nammu.askForPermission(PwmBaseActivity.this, permission, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    if (Nammu.checkPermission(permission)) {
                        callback.permissionGranted();
                    }
                }

                @Override
                public void permissionRefused() {
                    callback.permissionRefused();
                }
            });
        }
    }

    protected DownloadTaskQueue getDownLoadManager() {
        // The queue belongs to the application singleton, so all activities share it.
        return SmartHeadsetAppliaction.getInstance().getDownloadManager();
    }

    public void makeText(String msg) {
        makeText(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Ignores null or empty text and any call after destroy. It cancels the previous toast so only
     * the newest shows, building a new Toast around the same view.
     */
    public void makeText(String msg, int duration) {
        if (msg == null || msg.isEmpty() || isDestroyed) {
            return;
        }
        if (layoutToast == null) {
            LayoutInflater inflate = getLayoutInflater();
            // If the current layout has no view with that id, the root is null and the layout is
            // inflated unattached.
            layoutToast = inflate.inflate(R.layout.custome_toast_layout,
                    (ViewGroup) findViewById(R.id.toast_layout_root));
        }
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = new Toast(PwmBaseActivity.this);
        TextView text = (TextView) layoutToast.findViewById(R.id.toast_text);
        text.setText(msg);
        mToast.setDuration(duration);
        mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        mToast.setView(layoutToast);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nammu gets the application context before super.onCreate, so the permission helpers work
        // in every subclass.
        Nammu.init(getApplicationContext());
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before any content is set, so subclasses call
        // setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mApplication = (SmartHeadsetAppliaction) getApplicationContext();
        mLBM = LocalBroadcastManager.getInstance(PwmBaseActivity.this);

        Intent intent = new Intent(this, PwmService.class);
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if needed; the result records whether the bind was
        // accepted.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        DebugLog.debug(TAG, "activity bindPwmService");

        // Each receiver registered here is unregistered in onDestroy; the two lists must stay
        // paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priderio.app.smartheadset.android.wx.start.recording");
        filter.addAction("com.priderio.app.smartheadset.android.wx.end.recording");
        filter.addAction("com.priderio.app.smartheadset.android.wx.send.message");
        mLBM.registerReceiver(mRecordingReceiver, filter);
        mLBM.registerReceiver(mStopPwmServiceReceiver, new IntentFilter("com.priderio.app.smartheadset.android.pwmservice.stop"));

        IntentFilter downLoadFilter = new IntentFilter();
        downLoadFilter.addAction("download.task.Listener.onStart");
        downLoadFilter.addAction("download.task.Listener.onProgress");
        downLoadFilter.addAction("download.task.Listener.onStop");
        downLoadFilter.addAction("download.task.Listener.onError");
        downLoadFilter.addAction("download.task.Listener.onSuccess");
        mLBM.registerReceiver(mDownLoadTaskListenerReceiver, downLoadFilter);
    }

    /**
     * Hook for subclasses, called on each connect after mService is set.
     */
    protected void onServiceConnected() {

    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks arriving during teardown return early.
        isDestroyed = true;
        if (mRecordingDialog != null && mRecordingDialog.isShowing()) {
            mRecordingDialog.dismiss();
        }
        // Clears every pending tick, state and dismiss message so none runs after destroy.
        mRecordingHandler.removeCallbacksAndMessages(null);
        unbindService();
        if (mLBM != null) {
            if (mRecordingReceiver != null) {
                mLBM.unregisterReceiver(mRecordingReceiver);
            }
            mLBM.unregisterReceiver(mDownLoadTaskListenerReceiver);
            mLBM.unregisterReceiver(mStopPwmServiceReceiver);
        }
        DebugLog.debug(TAG, "activity onDestroy");
        setContentView(R.layout.null_layout);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The spinner stops while paused; onResume restarts it only in the sending state.
        if (mRecordingDialog != null && mRecordingDialog.isShowing()) {
            mRecordingDialog.stopLoading();
        }
        isActivityPause = true;
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPause = false;
        // Only the sending state (2) shows the spinner.
        if (mRecordingDialog != null && mRecordingDialog.isShowing() && recordingState == 2) {
            mRecordingDialog.startLoading();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean stopService(Intent name) {
        unbindService();
        return super.stopService(name);
    }

    /**
     * Unbinds once; later calls find mBound false and do nothing.
     */
    public void unbindService() {
        if (mBound) {
            DebugLog.debug(TAG, "activity unbindService");
            unbindService(mConnection);
            mBound = false;
        }
    }

    private final BroadcastReceiver mDownLoadTaskListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events after destroy are ignored.
            if (isDestroyed) {
                return;
            }
            String action = intent.getAction();
            if (AppUtils.isEmpty(action)) {
                return;
            }
            // Intents without an action or without a DownloadInfo under "SQLDownLoadInfo" are
            // dropped before dispatch.
            DownloadInfo downLoadInfo = (DownloadInfo) intent.getSerializableExtra("SQLDownLoadInfo");
            if (downLoadInfo == null) {
                return;
            }

            switch (action) {
                case "download.task.Listener.onStart":
                    onDownLoadTaskStart(downLoadInfo);
                    break;
                case "download.task.Listener.onProgress":
                    // A missing isSupportBreakpoint extra defaults to true, here and for stop.
                    boolean isSupportBreakpoint = intent.getBooleanExtra("isSupportBreakpoint", true);
                    onDownLoadTaskProgress(downLoadInfo, isSupportBreakpoint);
                    break;
                case "download.task.Listener.onStop":
                    boolean isSupportBreakpoint1 = intent.getBooleanExtra("isSupportBreakpoint", true);
                    onDownLoadTaskStop(downLoadInfo, isSupportBreakpoint1);
                    break;
                case "download.task.Listener.onError":
                    onDownLoadTaskError(downLoadInfo);
                    break;
                case "download.task.Listener.onSuccess":
                    onDownLoadTaskSuccess(downLoadInfo);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Download hooks are empty; subclasses override the ones they need. Each is called only with a
     * non-null DownloadInfo.
     */
    protected void onDownLoadTaskSuccess(DownloadInfo info) {

    }

    protected void onDownLoadTaskError(DownloadInfo info) {

    }

    protected void onDownLoadTaskProgress(DownloadInfo info, boolean isSupportBreakpoint) {

    }

    protected void onDownLoadTaskStart(DownloadInfo info) {
    }

    /**
     * The stop hook gets the same DownloadInfo plus the breakpoint flag.
     */
    protected void onDownLoadTaskStop(DownloadInfo progress, boolean isSupportBreakpoint) {
    }
}
