/*
 * Base activity that binds to PwmService and, driven by local broadcasts, shows a recording dialog
 * whose content follows a phase value: 0 right after showing, 1 for the send prompt, 2 while
 * sending, 3 for the result, then dismissal. The broadcast receivers only post messages to one
 * Handler. That handler owns the phase, the tick counter and every dialog update, and re-posts a
 * 100 ms update tick while the dialog is up. The bound service supplies the long-press count,
 * record position, replier and button type the dialog shows, so updates that need it wait until
 * onServiceConnected has stored it. Subclasses get the onServiceReady hook and
 * checkAndRequestPermissions for asking for two runtime permissions in turn.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.RecordingDialog;
import com.umeng.analytics.MobclickAgent;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class RecordingActivity extends FragmentActivity {
    protected SmartHeadsetAppliaction app;
    protected LocalBroadcastManager broadcastManager;

    /**
     * True only while the bindService call from onCreate succeeded and has not been undone, so
     * unbindService runs at most once.
     */
    private boolean bindRequested = false;

    /**
     * Set to true at the start of onDestroy and never reset.
     */
    public boolean destroyed = false;

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the LocalBinder that PwmService returns to a bind from this
            // package; onServiceReady runs after pwmService is set, so the hook can use it.
            PwmService.LocalBinder binder = (PwmService.LocalBinder) service;
            pwmService = binder.getService();
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pwmService keeps its last value.
        }
    };

    /**
     * True between onPause and onResume; while set, update ticks keep counting and rescheduling
     * but leave the dialog untouched.
     */
    private boolean paused = false;
    /**
     * Maps the three recording actions to handler messages instead of touching the dialog
     * directly, so every phase change runs in handler order on the thread of the handler's Looper;
     * pending messages that would conflict are removed before each new one.
     */
    private BroadcastReceiver recordingReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug("dev","RecordingReceiver getAction = " +intent.getAction());
            if(intent.getAction().equals("com.priderio.app.smartheadset.android.wx.start.recording")) {
                // Showing queues MSG_SEND_REGONIZED; the tick is then restarted at once, and
                // removing it first keeps a single tick chain.
                showRecordingDialog();
                //开始计时
                handler.removeMessages(MSG_UPDATE);
                handler.sendEmptyMessage(MSG_UPDATE);
            } else if(intent.getAction().equals("com.priderio.app.smartheadset.android.wx.end.recording")) {
                // Cancels a still-pending phase-1 message and the tick, so the MSG_SEND_MESSAGE
                // queued next is what moves the phase to 2 and restarts ticking.
                handler.removeMessages(MSG_SEND_REGONIZED);
                handler.removeMessages(MSG_UPDATE);
                handler.removeMessages(MSG_SEND_MESSAGE);
                handler.sendEmptyMessage(MSG_SEND_MESSAGE);
            } else if(intent.getAction().equals("com.priderio.app.smartheadset.android.wx.send.message")) {
                handler.removeMessages(MSG_SEND_REGONIZED);
                handler.removeMessages(MSG_UPDATE);
                DebugLog.debug("dev", "RecordingDialog dismiss");
                // A missing extra counts as success; arg1 carries the result as 0 for success and
                // 1 for failure, which the handler turns back into sendSuccess.
                boolean isSuccess = intent.getBooleanExtra("is_success", true);
                Message msg = new Message();
                msg.what = MSG_SENT_MESSAGE_BACK;
                if(isSuccess){
                    msg.arg1 = 0;
                }else{
                    msg.arg1 = 1;
                }
                handler.removeMessages(MSG_SENT_MESSAGE_BACK);
                handler.sendMessage(msg);
            }
            // Stops delivery to lower-priority receivers when the broadcast arrives as an ordered
            // one.
            if(this.isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    };

    private RecordingDialog recordingDialog;
    /**
     * Ticks of the 100 ms update loop since the dialog was shown, resynced every tenth tick from
     * the service's long-press count.
     */
    private int elapsedTicks = 0;
    /**
     * Last phase already drawn into the dialog; it differs from phase only until the next tick
     * with a bound service draws the change.
     */
    private int lastState = 0;
    private int phase = 0;
    /**
     * Outcome of the last send, set by MSG_SENT_MESSAGE_BACK and read when phase 3 is drawn; reset
     * to true on dismissal.
     */
    private boolean sendSuccess = true;

    /**
     * MSG_SENT_MESSAGE_BACK and MSG_DISMISS_RECORDING_DIALOG are declared further down; as
     * compile-time constants they can still be used as case labels here.
     */
    final static int MSG_UPDATE = 0;
    private final static int MSG_SEND_REGONIZED = 2;
    private final static int MSG_SEND_MESSAGE = 4;

    /**
     * Created during the activity's field initialisation, so it uses the Looper of the thread that
     * builds the activity. Returning false lets Handler.handleMessage run too, which by default
     * does nothing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    elapsedTicks++;
                    if(recordingDialog != null && recordingDialog.isShowing() && !paused) {
                        // Every tenth tick elapsedTicks is replaced by ten times the long-press
                        // count, e.g. a count of 7 gives 70; the nine ticks in between add one
                        // each.
                        if(elapsedTicks % 10 == 0 && pwmService != null) {
                            elapsedTicks = pwmService.getLongPressCount() * 10;
                        }

                        // The countdown is shown only for counts 50 through 59, checked on the
                        // same tenth ticks, and not once sending has begun.
                        if(elapsedTicks % 10 == 0 && pwmService != null &&
                                pwmService.getLongPressCount() >= 50 &&
                                pwmService.getLongPressCount() < 60 && phase < 2) {
                            recordingDialog.setCountdown(pwmService.getLongPressCount());
                        }
                        // Background alpha follows the record position every third tick, i.e.
                        // every 300 ms.
                        if (elapsedTicks % 3 == 0 && pwmService != null) {
                            recordingDialog.setBackgroundAlpha(pwmService.getRecordPosition());
                        }
                        // Progress stops moving from phase 2 on.
                        if(phase < 2) {
                            recordingDialog.setProgress(elapsedTicks);
                        }
                        // A new phase is shown only once the service is bound.
                        if(phase != lastState && pwmService != null) {
                            // lastState is updated first so each phase is drawn once; phase 0
                            // equals the reset lastState and draws nothing.
                            lastState = phase;
                            if (phase == 1) {
                                String info = "";
                                // The prompt text depends on hasWxButton(): the play-button text
                                // when false, the wx-button text when true.
                                if (!pwmService.hasWxButton()) {
                                    info = getResources().getString(R.string.click_earphone_playbtn_send);
                                    recordingDialog.setupContent(pwmService.getCurrentReplier(), info, null);
                                } else {
                                    info = getResources().getString(R.string.click_earphone_wxbtn_send);
                                    recordingDialog.setupContent(pwmService.getCurrentReplier(), info, null);
                                }
                            } else if (phase == 2) {
                                String info = getResources().getString(R.string.being_sent);
                                recordingDialog.setupContent(pwmService.getCurrentReplier(), info, null);
                                recordingDialog.startLoading();
                            } else if (phase == 3) {
                                recordingDialog.stopLoading();
                                if (sendSuccess) {
                                    recordingDialog.setMessage(getResources().getString(R.string.send_success), true);
                                } else {
                                    recordingDialog.setMessage(getResources().getString(R.string.send_failed), false);
                                }
                            }
                        }

                    }

                    // Rescheduled even when paused or hidden, so the chain keeps running until
                    // MSG_DISMISS_RECORDING_DIALOG, the dialog's dismiss listener or onDestroy
                    // removes it.
                    handler.removeMessages(MSG_UPDATE);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);
                    break;

                case MSG_SEND_REGONIZED:
                    // Moving to phase 1 pushes the next tick 100 ms out, and that tick draws the
                    // new prompt.
                    phase = 1;

                    handler.removeMessages(MSG_UPDATE);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);
                    break;

                case MSG_SEND_MESSAGE:
                    // Phase 2 with a dismissal scheduled after 5 s; a send result arriving earlier
                    // replaces it with a 1 s one.
                    phase = 2;

                    handler.removeMessages(MSG_UPDATE);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);

                    handler.removeMessages(MSG_DISMISS_RECORDING_DIALOG);
                    handler.sendEmptyMessageDelayed(MSG_DISMISS_RECORDING_DIALOG, 5000);
                    break;

                case MSG_SENT_MESSAGE_BACK:
                    // arg1 of 0 means success, any other value failure; the result shows for 1 s
                    // before the dialog closes.
                    if(msg.arg1 == 0){
                        sendSuccess = true;
                    }else{
                        sendSuccess = false;
                    }
                    phase = 3;

                    handler.removeMessages(MSG_UPDATE);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE, 100);

                    handler.removeMessages(MSG_DISMISS_RECORDING_DIALOG);
                    handler.sendEmptyMessageDelayed(MSG_DISMISS_RECORDING_DIALOG, 1000);

                    break;

                case MSG_DISMISS_RECORDING_DIALOG:
                    handler.removeMessages(MSG_UPDATE);
                    // Phase, lastState and sendSuccess are reset only if the dialog was actually
                    // showing.
                    if(recordingDialog != null && recordingDialog.isShowing()) {
                        recordingDialog.dismiss();
                        lastState = 0;
                        phase = 0;
                        sendSuccess = true;
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    private final static int MSG_SENT_MESSAGE_BACK = 5;
    private final static int MSG_DISMISS_RECORDING_DIALOG = 6;


    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the activity on the PwmService stop action.
            finish();
        }
    };

    public PwmService pwmService;

    private void showRecordingDialog() {
        // One dialog instance is reused across recordings.
        if(recordingDialog == null) {
            recordingDialog =new RecordingDialog(RecordingActivity.this, R.style.recording_dialog);
        }

        // A dismissal still pending from an earlier send is cancelled so it cannot close the new
        // recording.
        handler.removeMessages(MSG_DISMISS_RECORDING_DIALOG);
        handler.removeMessages(MSG_SEND_REGONIZED);
        // The message is queued before phase is zeroed below but runs only after this method
        // returns, so the phase goes 0 and then 1.
        handler.sendEmptyMessage(MSG_SEND_REGONIZED);

        // Dismissal by any path, including the user, stops the update tick.
        recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(MSG_UPDATE);
            }
        });
        elapsedTicks = 0;
        lastState = 0;
        phase = 0;
        recordingDialog.show();
    }

    /**
     * Called from onServiceConnected once pwmService is set; empty here.
     */
    protected void onServiceReady() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Nammu.init(getApplicationContext());
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cast requires the application class to be SmartHeadsetAppliaction.
        app = (SmartHeadsetAppliaction) getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, PwmService.class);
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE creates the service if needed; the returned flag records whether
        // unbinding is needed later.
        bindRequested = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.start.recording");
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.end.recording");
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.send.message");
        // Both receivers are registered with LocalBroadcastManager, so only broadcasts sent
        // through it inside this process reach them; both are unregistered in onDestroy.
        broadcastManager.registerReceiver(recordingReceiver, intentFilter);
        IntentFilter stopFilter = new IntentFilter();
        stopFilter.addAction("com.priderio.app.smartheadset.android.pwmservice.stop");
        broadcastManager.registerReceiver(stopReceiver, stopFilter);
    }

    /**
     * bindRequested guards against unbinding twice, which would throw IllegalArgumentException.
     */
    public void unbindPwmService() {
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        unbindPwmService();

        // A null token removes every pending tick, phase and dismissal message so none runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if(recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.dismiss();
        }

        if(recordingReceiver != null) {
            broadcastManager.unregisterReceiver(recordingReceiver);
        }

        broadcastManager.unregisterReceiver(stopReceiver);
        DebugLog.debug("dev", "activity onDestroy");
        setContentView(R.layout.null_layout);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        // The loading animation stops on pause; onResume restarts it only if phase 2 was the last
        // one drawn.
        if(recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.stopLoading();
        }

        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if(recordingDialog != null && recordingDialog.isShowing() && lastState == 2) {
            recordingDialog.startLoading();
        }
        MobclickAgent.onResume(this);

    }

    @Override
    public boolean stopService(Intent name) {
        unbindPwmService();
        return super.stopService(name);
    }

    /**
     * Checks the {@code first} and then the {@code second} permission with Nammu, one after the other.
     * Asks only for permissions that have not been granted yet.
     */
    public void checkAndRequestPermissions(final String first, final String second, final PermissionCallback callback) {
        // Empty permission names or a null callback end here: a non-null callback gets
        // permissionRefused and nothing is requested.
        if (AppUtils.isEmpty(first) || AppUtils.isEmpty(second) || callback == null) {
            if (callback != null) {
                callback.permissionRefused();
            }
            return;
        }
        if (Nammu.checkPermission(first)) {
            if (Nammu.checkPermission(second)) {
                callback.permissionGranted();
            } else {
                // Only the second permission is missing.
                Nammu.askForPermission(RecordingActivity.this, second, new PermissionCallback() {
                    @Override
                    public void permissionGranted() {
                        // The grant is re-checked, and the caller's callback runs only if that
                        // check passes.
                        if (Nammu.checkPermission(second)) {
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
            // The first permission is missing: ask for it, then treat the second as above, so the
            // caller gets at most one outcome after at most two prompts.
            Nammu.askForPermission(RecordingActivity.this, first, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    if (Nammu.checkPermission(first)) {
                        if (Nammu.checkPermission(second)) {
                            callback.permissionGranted();
                        } else {
                            Nammu.askForPermission(RecordingActivity.this, second, new PermissionCallback() {
                                @Override
                                public void permissionGranted() {
                                    if (Nammu.checkPermission(second)) {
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
}
