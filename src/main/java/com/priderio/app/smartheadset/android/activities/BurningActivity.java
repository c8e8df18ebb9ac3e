/*
 * Hosts the main screen, a sliding-menu layout with a home fragment in front and a menu fragment
 * behind it, and runs the Bluetooth headset search around it. When the base activity reports its
 * service connection through onPwmConnected, serviceConnectedTask clears or reads the stored mcuid
 * preference. It then either starts a scan or marks the service connected, and registers
 * connectionReceiver. A user search runs through checkPermissionsThenScan, then checkGpsAndScan,
 * then discovery. bluetoothReceiver shows the searching toast once per request and dismisses the
 * result dialog on a connected event, while delayed handler messages with what 2 open
 * showBluetoothDialog after a connect error.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.burning.HomeFragment;
import com.priderio.app.smartheadset.android.menu.MenuFragment;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.slidingmenu.lib.SlidingMenu;
import com.priderio.app.smartheadset.android.slidingmenu.lib.activity.SlidingPwmActivity;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.PermissionUtils;
import com.priderio.app.smartheadset.android.utils.PreferenceStore;
import com.priderio.app.smartheadset.android.utils.ToastUtils;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.ConnectionDialog;
import com.priderio.app.smartheadset.android.view.FullscreenDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BurningActivity extends SlidingPwmActivity {

    /**
     * Fragment placed in content_frame; it is restored from saved state under the key "mContent"
     * and saved back under that key in onSaveInstanceState.
     */
    private Fragment mContent;
    private MenuFragment mFrag;

    /**
     * One result dialog, created on first use by showBluetoothDialog and reused afterwards;
     * bluetoothReceiver dismisses it when a connected event arrives.
     */
    private ConnectionDialog dialog;
    /**
     * Last toast shown by showToast, kept so the next call can cancel it before showing a new one.
     */
    private Toast toast;

    /**
     * Runs this activity's posted and delayed work on the main thread: what 1 shows the content,
     * and what 2 shows the search result dialog.
     */
    private BurningHandler handler2 = new BurningHandler(this);

    public Runnable serviceConnectedTask = new Runnable() {
        public void run() {

            // Other listeners are told the service is connected before the search decision below.
            broadcastManager.sendBroadcast(new Intent("com.priderio.app.smartheadset.android.burn.service.connected"));
            // 未插入有线耳机时清除保存的MCUID
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (!audioManager.isWiredHeadsetOn()) {
                PreferenceStore.putString3(getApplicationContext(), "pre_mcuid", "tag_mcuid", "");
                PreferenceStore.putString3(getApplicationContext(), "pre_mcuid", "tag_openid", "");
            }
            // An empty value means nothing was saved or it was just cleared above; that case and
            // the marker "not_onemore_earphone" both lead to a Bluetooth scan.
            String mcuid = PreferenceStore.getString(getApplicationContext(), "pre_mcuid",
                    "tag_mcuid", "");
            DebugLog.debug("headset_log", "onServiceConnected mcuid = " + mcuid);

            if (mcuid.equals("") || mcuid.equals("not_onemore_earphone")) {
                // 扫描音箱
                if (null != pwmService && pwmService.isBluetoothEnabled()) {
                    DebugLog.debug("headset_log", "Main  onServiceConnected isBluetoothEnabled");
                    // Scans only when the app-wide state is not STATE_CONNECTED, so an existing
                    // connection is left alone.
                    if (SmartHeadsetAppliaction.getInstance().getConnectionState() != BluetoothProfile.STATE_CONNECTED)
                        pwmService.startScan();
                }
            } else {
                // A stored id marks the service connected without scanning.
                if (null != pwmService)
                    pwmService.setConnected(true);
            }

            // Queues onResumeTask, the same task onResume posts, so false is reported to the
            // service after this setup.
            handler2.post(onResumeTask);

            // Connect-error broadcasts reach connectionReceiver only after this point; onDestroy
            // unregisters it.
            broadcastManager.registerReceiver(connectionReceiver,
                    new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.connect.error"));
        }
    };

    /**
     * Posted from onStop, so the service is told true while the screen is stopped.
     */
    public Runnable onStopTask = new Runnable() {
        public void run() {
            setBluetoothSearch(true);
        }
    };

    /**
     * Posted from onResume and serviceConnectedTask, so the service is told false.
     */
    public Runnable onResumeTask = new Runnable() {
        public void run() {
            setBluetoothSearch(false);
        }
    };

    /**
     * Set to true just before a discovery that this screen starts. The first discovery-started
     * event seen while unpaired shows the searching toast and clears the flag, so the toast
     * appears once per request.
     */
    private boolean searchPending = false;

    /**
     * Receives the app's event, connection and connected actions plus the system discovery started
     * and finished actions; no branch handles the finished action.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Intents without an action are ignored.
            if (AppUtils.isEmpty(action)) {
                return;
            }
            // An app event asks for Bluetooth: the system enable prompt opens with request code 1,
            // and onActivityResult handles the answer.
            if (action.equals("com.priderio.app.smartheadset.android.bluetooth.event")) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // No toast while a headset is paired; with no service at all, it counts as
                // unpaired.
                if ((null == pwmService || pwmService != null && !pwmService.isPaired())) {
                    if (searchPending) {
                        ToastUtils.show(R.string.bluetooth_headset_search);
                        searchPending = false;
                    }
                }
            } else if ("com.priderio.app.smartheadset.android.bluetooth.connection".equals(action)
                    || "com.priderio.app.smartheadset.android.bluetooth.connected".equals(action)) {
                // A missing state extra defaults to disconnected, so only an explicit
                // STATE_CONNECTED with a device does anything; other states are ignored.
                int connection = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;
                switch (connection) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        // 搜索音箱超时处理
                        handler2.removeMessages(2);
                        // 搜索音箱失败界面
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                }

            }
        }
    };

    /**
     * Handles connect-error broadcasts by deciding whether the not-found dialog should follow.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Defaults to false when the extra is absent.
            boolean found = intent.getBooleanExtra("found", false);
            // Clears any earlier pending dialog message so at most one is queued.
            handler2.removeMessages(2);
            if ((pwmService == null || !pwmService.getBleManager().isBluetoothEnabled()) &&
                    !SmartHeadsetAppliaction.getInstance().isSearching() && !found) {
                // Example: Bluetooth off, no search running and found false posts what 2 with obj
                // false one second later. handleMessage then calls showBluetoothDialog(false), the
                // not-found version.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = false;
                handler2.sendMessageDelayed(msg, 1000);
            }
        }
    };

    /**
     * Cancels the previous toast so rapid calls replace it instead of stacking.
     */
    private void showToast(Context context, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Called from onCreate before any other content is set, as requestWindowFeature must come
     * before setContentView. Reuses the saved content fragment or creates a HomeFragment, fills
     * both frames and sizes the menu.
     */
    private void setupSlidingMenu(Bundle savedInstanceState) {
        DebugLog.debug("headset_log", "setupSlidingMenu");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DebugLog.debug("headset_log", "requestWindowFeature");
        // set the Above View
        if (savedInstanceState != null)
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        if (mContent == null)
            mContent = new HomeFragment();
        setContentView(R.layout.content_frame);
        DebugLog.debug("headset_log", "setContentView");
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, mContent)
                .commit();
        // set the Behind View
        setBehindLayout(R.layout.menu_frame);
        // Unlike mContent, the menu fragment is created fresh each time and never restored.
        mFrag = new MenuFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, mFrag)
                .commit();
        DebugLog.debug("headset_log", "beginTransaction");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        DebugLog.debug("headset_log", "getMetrics");
        // Example: a 1080-pixel-wide screen gives a behind offset of 180 pixels (1080 / 6), with
        // integer division dropping any remainder.
        int width = metric.widthPixels;
        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        // 设置阴影图片
        sm.setShadowDrawable(R.drawable.shadow);
        // 设置菜单页面的偏移量
        sm.setBehindOffset(width / 6);
        // 设置菜单的滑动模式
        sm.setTouchModeAbove(0);

        // The full-screen guide appears only on the first menu opening, because the flag is saved
        // as false before the dialog shows.
        getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                DebugLog.debug("headset_log", "setOnOpenedListener onOpened");
                if (AppUtils.isShowGuideBluetooth(BurningActivity.this)) {
                    AppUtils.saveShowGuideBluetooth(BurningActivity.this, false);
                    final FullscreenDialog fullscreenDialog = new FullscreenDialog(BurningActivity.this,
                            R.style.Dialog_Fullscreen);
                    fullscreenDialog.show();
                }
            }
        });

        DebugLog.debug("headset_log", "setTouchModeAbove");
    }

    /**
     * Returns without searching if no location service is available. With GPS off, the user is
     * asked: confirm opens location settings with request 111 (handled in onActivityResult), and
     * cancel searches at once. With GPS on, it searches directly; each search sets searchPending,
     * resets Bluetooth and starts discovery, in that order.
     */
    private void checkGpsAndScan() {
        final LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;
        if (!locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            final ConfirmDialog2 dialog = new ConfirmDialog2(this);
            dialog.setContent(
                    this.getString(R.string.open_gps_start_scann),
                    this.getString(R.string.to_open_gps),
                    this.getString(R.string.start_to_scan));
            dialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // If no location settings screen exists, the general settings screen is tried;
                    // if that fails too, the error is swallowed and no search starts.
                    try {
                        startActivityForResult(intent, 111);
                    } catch (ActivityNotFoundException ex) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            startActivityForResult(intent, 111);
                        } catch (Exception e) {
                        }
                    }
                }

                public void onCancel() {
                    setSearchPending(true);
                    AppUtils.resetBluetooth(BurningActivity.this);
                    pwmService.startDiscovery();
                }
            });
            dialog.show();
        } else {
            setSearchPending(true);
            AppUtils.resetBluetooth(BurningActivity.this);
            pwmService.startDiscovery();
        }
    }

    // 蓝牙搜索结果
    public void setBluetoothSearch(boolean isSearchSuccess) {
        // Does nothing until the service is connected.
        if (null != pwmService) {
            pwmService.notifySearchResult(isSearchSuccess);
        }
    }

    public void setSearchPending(boolean searchPending) {
        this.searchPending = searchPending;
    }

    // 显示蓝牙耳机搜索结果对话框
    public void showBluetoothDialog(final boolean isConnected) {
        // Each call replaces the button listener and the texts, so the latest isConnected value
        // decides what the reused dialog's button does.
        if (null == dialog) {
            dialog = new ConnectionDialog(this, R.style.dialog);
        }
        dialog.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the not-found variant acts on its button: with a wired headset plugged in,
                // a toast asks to remove it; otherwise discovery restarts. The dialog closes in
                // every case.
                if (!isConnected) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isWiredHeadsetOn()) {
                        showToast(SmartHeadsetAppliaction.getInstance(),
                                getResources().getString(R.string.to_remove_a_wired_headset),
                                Toast.LENGTH_SHORT);
                    } else if (null != pwmService) {
                        // 重新搜索蓝牙
                        AppUtils.resetBluetooth(BurningActivity.this);
                        pwmService.startDiscovery();
                    }
                }
                dialog.dismiss();
            }
        });
        if (!isConnected) {
            dialog.setMessages(getResources().getString(R.string.didnot_find_a_bluetooth_headset),
                    getResources().getString(R.string.please_make_sure_the_bluetooth_headset_has_been_open),
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.recheck));
        } else {
            // The title stays empty when there is no service or no connected device.
            String title = "";
            if (null != pwmService && pwmService.getBleManager().getConnectedDevice() != null) {
                title = pwmService.getBleManager().getConnectedDevice().getName();
            }
            dialog.setMessages(getResources().getString(R.string.bluetooth_headset_connected),
                    title, getResources().getString(R.string.confirm),
                    getResources().getString(R.string.recheck));
        }
        // Avoids calling show on a dialog that is already visible.
        if (null != dialog && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Asks the home fragment to update its reminder; nothing happens before the content fragment
     * exists.
     */
    public void showRecordingDialog() {
        if (mContent != null) {
            ((HomeFragment) mContent).updateReminder();
        }
    }

    @Override
    protected void onPwmConnected() {
        super.onPwmConnected();
        // Posted rather than run inline, so the search setup runs after this callback returns.
        handler2.post(serviceConnectedTask);
        if (null != mFrag) {
            // The menu fragment, once created, gets handleBluetoothDisconnected on every service
            // connection.
            mFrag.handleBluetoothDisconnected();
        }
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    /**
     * Entry point for a search. Missing Bluetooth permissions are requested first, and the
     * callback comes back here, so the GPS check and scan run only when nothing is denied.
     */
    public void checkPermissionsThenScan() {
        ArrayList<String> missingPermission = PermissionUtils.findDeniedBluetoothPermissions(this, false);
        if (missingPermission != null && missingPermission.size() > 0) {
            PermissionUtils.requestBluetoothPermissions(this, permissionCallback);
        } else {
            checkGpsAndScan();
        }
    }

    /**
     * Result -100 ends the flow; any other result repeats the permission check, which asks again
     * or moves on to checkGpsAndScan.
     */
    PermissionUtils.PermissionCallback2 permissionCallback = new PermissionUtils.PermissionCallback2() {
        @Override
        public void onResult(int result) {
            switch (result) {
                case -100:
                    break;
                default: {
                    checkPermissionsThenScan();
                }
                break;
            }
        }
    };

    /**
     * Only disconnects through the BLE manager, and needs pwmService to be set.
     */
    public void connectDevice() {
        pwmService.getBleManager().disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the enable-Bluetooth prompt; cancelling it is reported to AppUtils and
        // shown as a long toast.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    AppUtils.cancelBluetoothEnable();
                    showToast(BurningActivity.this,
                            getResources().getString(R.string.open_bluetooth_error), Toast.LENGTH_LONG);
                    DebugLog.debug("headset_log", "onActivityResult RESULT_CANCELED");
                    break;
                case Activity.RESULT_OK:
                    DebugLog.debug("headset_log", "onActivityResult RESULT_OK");
                    break;
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                String action = data.getAction();
                if (action.equals("com.google.zxing.client.android.SCAN")) {
                    String rawResult = data.getStringExtra("SCAN_RESULT");
                    DebugLog.debug("headset_log", "rawResult = " + rawResult);
                    if (rawResult != null && (rawResult.contains("http://") ||
                            rawResult.contains("https://"))) {
                        // 打开WEB界面
                        Intent intent = new Intent(BurningActivity.this, WebViewActivity.class);
                        intent.putExtra("web_title",
                                getResources().getString(R.string.product_validation));
                        intent.putExtra("web_url", rawResult);
                        startActivity(intent);
                    } else if (rawResult != null) {
                        // 弹出Toast提示
                        showToast(BurningActivity.this,
                                getResources().getString(R.string.unable_to_identify_the_qr_code),
                                Toast.LENGTH_LONG);
                    }
                }
            }
        } else if (111 == requestCode) {
            // Request 111 returns from the settings screens opened in checkGpsAndScan; if GPS is
            // still off, nothing happens.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // When GPS is on after returning from location settings, discovery restarts with
                // the search toast enabled.
                setSearchPending(true);
                AppUtils.resetBluetooth(BurningActivity.this);
                pwmService.startDiscovery();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("headset_log", "onCreateView");

        setupSlidingMenu(savedInstanceState);

        DebugLog.debug("headset_log", "isOpenToggle = " + false);

        // Receive event
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priderio.app.smartheadset.android.bluetooth.event");
        filter.addAction("com.priderio.app.smartheadset.android.bluetooth.connection");
        filter.addAction("com.priderio.app.smartheadset.android.bluetooth.connected");
        // The app's own actions register through AppUtils.registerAppReceiver and the system
        // discovery actions through registerReceiver; one receiver handles both.
        AppUtils.registerAppReceiver(this, bluetoothReceiver, filter);

        filter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(bluetoothReceiver, filter);

        filter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, filter);
        DebugLog.debug("headset_log", "registerReceiver");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothReceiver);
        broadcastManager.unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves the whole task to the background instead of finishing, and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        switch (keyCode) {
            // Volume keys broadcast a volume-change notice and then still go on to the superclass
            // handler.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                if (broadcastManager != null) {
                    Intent intent = new Intent("com.priderio.app.smartheadset.android.volume.change");
                    broadcastManager.sendBroadcast(intent);
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Later getIntent calls return this intent rather than the one that started the activity.
        this.setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 130 is passed to PermissionUtils, which reports back through
        // permissionCallback.
        switch (requestCode) {
            case 130:
                PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler2.post(onResumeTask);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets setupSlidingMenu restore the same content fragment after recreation.
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler2.post(onStopTask);
    }

    /**
     * Holds the activity only weakly, so queued delayed messages do not keep it alive; messages
     * that arrive after it is gone or destroyed are dropped.
     */
    private static class BurningHandler extends Handler {
        private WeakReference<BurningActivity> activityRef;

        public BurningHandler(BurningActivity activity) {
            activityRef = new WeakReference<BurningActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BurningActivity activity = activityRef.get();
            if (activity == null || activity.destroyed) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.showContent();
                    break;
                case 2:
                    // Messages without a Boolean obj are ignored; obj false opens the not-found
                    // dialog.
                    if (msg.obj != null) {
                        boolean isCancel = (boolean) msg.obj;
                        activity.showBluetoothDialog(isCancel);
                    }
                    break;
            }
        }
    }

}
