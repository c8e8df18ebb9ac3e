/*
 * Base activity that puts a sliding menu around its content, binds to PwmService for its whole
 * lifetime and shows a RecordingDialog driven by in-process broadcasts. onCreate creates the menu
 * helper, starts the bind and registers two receivers; onDestroy undoes each of these.
 * recordingReceiver turns start, end and send broadcasts into handler messages that set a dialog
 * phase in state. A STATE_COUNTDOWN message posts itself again every 100 ms and updates the dialog
 * from service values, and comparing state with lastState makes each phase's text get applied
 * once. The dialog closes itself 5 s into sending, or 1 s after a result arrives.
 */
package com.priderio.app.smartheadset.android.slidingmenu.lib.activity;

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
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.slidingmenu.lib.SlidingMenu;
import com.priderio.app.smartheadset.android.view.RecordingDialog;
import com.umeng.analytics.MobclickAgent;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

public class SlidingPwmActivity extends FragmentActivity {

    /**
     * Created in onCreate; every menu, content-view and findViewById method below goes through it,
     * so they are only usable after onCreate has run.
     */
    private SlidingMenuHelper sidebarHelper;
    protected LocalBroadcastManager broadcastManager;
    public SmartHeadsetAppliaction app;

    /**
     * Null until onServiceConnected; the handler checks for null before each use.
     * onServiceDisconnected clears only pwmBound, so this reference stays set.
     */
    public PwmService pwmService;
    /**
     * First set from the return value of bindService, so it is already true while the connection
     * is pending; unbindPwm relies on it to call unbindService at most once per bind.
     */
    protected boolean pwmBound = false;
    public boolean destroyed = false;

    protected ServiceConnection pwmConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the LocalBinder that PwmService hands to clients in this
            // process.
            PwmService.LocalBinder binder = (PwmService.LocalBinder) service;
            pwmService = binder.getService();
            pwmBound = true;
            // Runs after pwmService is assigned, so subclass hooks always see a non-null service.
            onPwmConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            pwmBound = false;
        }
    };

    /**
     * Hook for subclasses, called on each connection; does nothing by default.
     */
    protected void onPwmConnected() {

    }

    public void unbindPwm() {
        // Guarded so that calls from both stopService and onDestroy unbind only once.
        if (pwmBound) {
            DebugLog.debug("headset", "activity unbindService");
            unbindService(pwmConnection);
            pwmBound = false;
        }
    }

    /**
     * @param v       a view to be added to the behind view
     * @param layoutParams the layout params for the view
     */
    public void addBehindView(final View v, ViewGroup.LayoutParams layoutParams) {
        sidebarHelper.setBehindContentView(v, layoutParams);
    }

    /**
     * If the permission is already held, the callback runs at once on the calling thread;
     * otherwise Nammu asks the user and the answer arrives through onRequestPermissionsResult
     * below.
     */
    public void requestPermission(final String permission, final PermissionCallback callback) {
        //首先检查权限
        if (Nammu.checkPermission(permission)) {
            //权限已经获得，直接回调
            callback.permissionGranted();
        } else {
            //申请权限
            Nammu.askForPermission(this, permission, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    //申请权限成功
                    if (Nammu.checkPermission(permission)) {
                        callback.permissionGranted();
                    } else {
                        callback.permissionRefused();
                    }
                }

                @Override
                public void permissionRefused() {
                    //用户拒绝了权限
                    callback.permissionRefused();
                }
            });
        }
    }

    /**
     * Sets the behind view Content view.
     *
     * @param layoutResID The layout file ID
     */
    public void setBehindLayout(int layoutResID) {
        // Inflated with no parent, so the root's layout params from XML are dropped and
        // setBehindContentView applies MATCH_PARENT in their place.
        final View v = getLayoutInflater().inflate(layoutResID, null);
        setBehindContentView(v);
    }

    /**
     * Gets the sliding menu.
     *
     * @return The sliding menu
     */
    public SlidingMenu getSlidingMenu() {
        return sidebarHelper.getSlidingMenu();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any other setup.
        Nammu.init(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Assumes the application object is a SmartHeadsetAppliaction; any other class would throw
        // ClassCastException here.
        app = (SmartHeadsetAppliaction) getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The helper must exist before a subclass calls setContentView after super.onCreate,
        // because the override below registers the view with it.
        sidebarHelper = new SlidingMenuHelper(this);
        sidebarHelper.onCreate(savedInstanceState);


        Intent intent = new Intent(this, PwmService.class);
        // Limits the intent to this app's own package.
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running; the result only says whether
        // the bind request was accepted, not that the connection is up.
        pwmBound = bindService(intent, pwmConnection, Context.BIND_AUTO_CREATE);

        DebugLog.debug("headset", "activity bindPwmService");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.start.recording");
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.end.recording");
        intentFilter.addAction("com.priderio.app.smartheadset.android.wx.send.message");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager reach these receivers.
        broadcastManager.registerReceiver(recordingReceiver, intentFilter);

        IntentFilter finishIntentFilter = new IntentFilter();
        finishIntentFilter.addAction("com.priderio.app.smartheadset.android.pwmservice.stop");
        // Any stop broadcast finishes the activity through finishReceiver.
        broadcastManager.registerReceiver(finishReceiver, finishIntentFilter);
    }

    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debug("headset", "RecordingReceiver getAction = " + intent.getAction());
            if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.start.recording")) {
                showRecordingDialog();
                // Removing before sending keeps exactly one tick chain alive; because each tick
                // posts the next one, a second chain would double the update rate. The
                // SHOW_RECORDING queued just before this message runs first and replaces it with a
                // 100 ms delayed tick.
                handler.removeMessages(STATE_COUNTDOWN);
                handler.sendEmptyMessage(STATE_COUNTDOWN);
            } else if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.end.recording")) {
                // Cancels a recording phase or tick still queued from the start broadcast, so the
                // sending phase cannot be overwritten by a later SHOW_RECORDING.
                handler.removeMessages(SHOW_RECORDING);
                handler.removeMessages(STATE_COUNTDOWN);
                handler.removeMessages(MSG_SENDING);
                handler.sendEmptyMessage(MSG_SENDING);
            } else if (intent.getAction().equals("com.priderio.app.smartheadset.android.wx.send.message")) {
                handler.removeMessages(SHOW_RECORDING);
                handler.removeMessages(STATE_COUNTDOWN);

                DebugLog.debug("headset", "RecordingDialog dismiss");
                // A missing extra counts as success; arg1 is 0 for success and 1 for failure, as
                // MSG_SEND_RESULT expects.
                boolean isUploaded = intent.getBooleanExtra("is_success", true);
                Message msg = new Message();
                msg.what = MSG_SEND_RESULT;
                if (isUploaded) {
                    msg.arg1 = 0;
                } else {
                    msg.arg1 = 1;
                }
                handler.removeMessages(MSG_SEND_RESULT);
                handler.sendMessage(msg);
            }

            // abortBroadcast applies only to ordered broadcasts, so it is called only when the
            // broadcast is one.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    };

    /**
     * 显示录音对话框
     */
    private void showRecordingDialog() {
        // Created once and reused for every later recording.
        if (recordingDialog == null) {
            recordingDialog = new RecordingDialog(this, R.style.recording_dialog);
        }
        // Cancels a DIALOG_DISMISS still pending from the previous cycle, such as inside the 1 s
        // after a result, so it cannot close the new recording.
        handler.removeMessages(DIALOG_DISMISS);
        handler.removeMessages(SHOW_RECORDING);
        handler.sendEmptyMessage(SHOW_RECORDING);
        // Stops the tick loop whenever the dialog closes, whether through DIALOG_DISMISS or by the
        // user.
        recordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(STATE_COUNTDOWN);
            }
        });

        // With both phases reset to 0, SHOW_RECORDING moves state to 1 while lastState stays 0, so
        // the first tick applies the recording text.
        dialogTicks = 0;
        lastState = 0;
        state = 0;
        recordingDialog.show();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        // Passing null drops every pending message, which ends the tick loop and any scheduled
        // dismiss before the dialog is touched.
        handler.removeCallbacksAndMessages(null);
        // Closes a showing dialog so its window is not left attached to a destroyed activity.
        if (recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.dismiss();
        }
        unbindPwm();
        if (recordingReceiver != null) {
            broadcastManager.unregisterReceiver(recordingReceiver);
        }

        broadcastManager.unregisterReceiver(finishReceiver);
        DebugLog.debug("headset", "activity onDestroy");
        // Goes through the overridden setContentView, so the menu helper also registers the empty
        // layout before super.onDestroy.
        setContentView(R.layout.null_layout);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu helper gets the key first; the activity's default handling runs only when the
        // helper returns false.
        boolean b = sidebarHelper.onKeyUp(keyCode, event);
        if (b) {
            return b;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // While paused, ticks still count and post the next tick but skip every dialog update; the
        // loading animation is stopped here.
        paused = true;
        if (recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.stopLoading();
        }
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the framework's onPostCreate so the helper can act on the content view that
        // is already set.
        sidebarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to Nammu, which fires the callbacks passed in requestPermission.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean paused = false;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts loading only in the sending phase, the only phase in which the tick handler
        // starts it.
        if (recordingDialog != null && recordingDialog.isShowing() && lastState == STATE_SENDING) {
            recordingDialog.startLoading();
        }
        MobclickAgent.onResume(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The helper saves its own state into the same bundle.
        sidebarHelper.onSaveInstanceState(outState);
    }

    /**
     * Sets the behind view content view.
     *
     * @param view The behind view
     */
    public void setBehindContentView(View view) {
        addBehindView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int id) {
        // Routed through the View overload so the inflated view gets MATCH_PARENT params and is
        // registered with the helper.
        setContentView(getLayoutInflater().inflate(id, null));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View v) {
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#setContentView(android.view.View,
     * android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        // The framework sets the view first, then the helper registers it as the content above the
        // menu.
        super.setContentView(v, params);
        sidebarHelper.registerAboveContentView(v, params);
    }

    private RecordingDialog recordingDialog;

    /**
     * Counts 100 ms ticks; it is also used as the dialog's progress value, and on every tenth tick
     * it is set again from the service's long-press count.
     */
    private int dialogTicks = 0;
    /**
     * The phase whose text was last applied to the dialog; state is the phase the messages asked
     * for, and 0 means idle in both.
     */
    private int lastState = 0;
    private int state = 0;
    private boolean sendSuccess = true;

    // handler messages
    private static final int STATE_COUNTDOWN = 0;
    /**
     * Handler message codes; these share a number range with the phase values below but are used
     * only as msg.what.
     */
    private static final int SHOW_RECORDING = 2;
    private static final int MSG_SENDING = 4;
    private static final int MSG_SEND_RESULT = 5;
    private static final int DIALOG_DISMISS = 6;

    // dialog states
    private static final int STATE_RECORDING = 1;
    private static final int STATE_SENDING = 2;
    private static final int SEND_RESULT = 3;

    /**
     * Built while the activity is constructed, so messages are handled on that thread's looper,
     * the main thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_COUNTDOWN:
                    dialogTicks += 1;
                    if (recordingDialog != null && recordingDialog.isShowing() && !paused) {
                        // Example: with a long-press count of 12, the tick that reaches a multiple
                        // of 10 sets dialogTicks to 120, the next nine ticks give 121 to 129, and
                        // tick 130 is set again from the count.
                        if (dialogTicks % 10 == 0 && pwmService != null) {
                            dialogTicks = pwmService.getLongPressCount() * 10;
                        }
                        // After the step above dialogTicks is a multiple of 10, so this check uses
                        // the same tick; the countdown shows for counts 50 to 59, and only before
                        // sending.
                        if (dialogTicks % 10 == 0 && pwmService != null && pwmService.getLongPressCount() >= 50
                                && pwmService.getLongPressCount() < 60 && state < STATE_SENDING) {
                            recordingDialog.setCountdown(pwmService.getLongPressCount());
                        }
                        // Every third tick, about every 300 ms, the background alpha follows the
                        // service's record position.
                        if (dialogTicks % 3 == 0 && pwmService != null) {
                            recordingDialog.setBackgroundAlpha(pwmService.getRecordPosition());
                        }
                        // Progress is frozen once sending starts.
                        if (state < STATE_SENDING) {
                            recordingDialog.setProgress(dialogTicks);
                        }
                        // Text and loading are applied only when the phase changes, not on every
                        // tick.
                        if (state != lastState && pwmService != null) {
                            lastState = state;
                            if (state == STATE_RECORDING) {
                                if (!pwmService.hasWxButton()) {
                                    String label = getResources().getString(R.string.click_earphone_playbtn_send);
                                    recordingDialog.setupContent(pwmService.getCurrentReplier(), label, null);
                                } else {
                                    String label = getResources().getString(R.string.click_earphone_wxbtn_send);
                                    recordingDialog.setupContent(pwmService.getCurrentReplier(), label, null);
                                }
                            } else if (state == STATE_SENDING) {
                                String label = getResources().getString(R.string.being_sent);
                                recordingDialog.setupContent(pwmService.getCurrentReplier(), label, null);
                                recordingDialog.startLoading();
                            } else if (state == SEND_RESULT) {
                                recordingDialog.stopLoading();
                                if (sendSuccess) {
                                    recordingDialog.setMessage(getResources().getString(R.string.send_success), true);
                                } else {
                                    recordingDialog.setMessage(getResources().getString(R.string.send_failed), false);
                                }
                            }
                        }
                    }
                    // The loop posts itself even while the dialog is hidden or the activity is
                    // paused; it ends only when STATE_COUNTDOWN is removed.
                    handler.removeMessages(STATE_COUNTDOWN);
                    handler.sendEmptyMessageDelayed(STATE_COUNTDOWN, 100);
                    break;
                case SHOW_RECORDING:
                    state = STATE_RECORDING;
                    handler.removeMessages(STATE_COUNTDOWN);
                    handler.sendEmptyMessageDelayed(STATE_COUNTDOWN, 100);
                    break;
                case MSG_SENDING:
                    state = STATE_SENDING;
                    handler.removeMessages(STATE_COUNTDOWN);
                    handler.sendEmptyMessageDelayed(STATE_COUNTDOWN, 100);

                    handler.removeMessages(DIALOG_DISMISS);
                    // The dialog closes 5 s after sending starts unless a result arrives first; a
                    // result replaces this with a 1 s delay.
                    handler.sendEmptyMessageDelayed(DIALOG_DISMISS, 5000);
                    break;
                case MSG_SEND_RESULT:
                    if (msg.arg1 == 0) {
                        sendSuccess = true;
                    } else {
                        sendSuccess = false;
                    }
                    state = SEND_RESULT;
                    handler.removeMessages(STATE_COUNTDOWN);
                    handler.sendEmptyMessageDelayed(STATE_COUNTDOWN, 100);

                    handler.removeMessages(DIALOG_DISMISS);
                    handler.sendEmptyMessageDelayed(DIALOG_DISMISS, 1000);
                    break;
                case DIALOG_DISMISS:
                    // The phase and result are reset only when a dialog was actually showing;
                    // dialogTicks is reset in showRecordingDialog instead.
                    handler.removeMessages(STATE_COUNTDOWN);
                    if (recordingDialog != null && recordingDialog.isShowing()) {
                        recordingDialog.dismiss();
                        lastState = 0;
                        state = 0;
                        sendSuccess = true;
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which is the empty default
            // for this plain Handler.
            return false;
        }
    });

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Falls back to the helper's lookup, so ids inside the menu views can be found.
        return v == null ? sidebarHelper.findViewById(id) : v;
    }

    @Override
    public boolean stopService(Intent name) {
        // Unbinds before stopping, because a service with bound clients keeps running until they
        // unbind; this happens on every stopService call, whatever the intent.
        unbindPwm();
        return super.stopService(name);
    }
}
