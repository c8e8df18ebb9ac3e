/*
 * Builds the side menu of the headset app and keeps it in step with the headset's Bluetooth link,
 * the login state and the update status. onCreateView inflates the layout, initViews finds the
 * views, bindClickListeners wires one shared click listener, and a refresh is queued.
 * onActivityCreated then registers broadcast receivers whose events drive the Bluetooth icon, the
 * rotating loading image, the battery ring and the update reminder. A Handler serialises refresh
 * work through numbered messages, and each refresh request first removes its pending copy. Menu
 * actions go through the hosting BurningActivity and its pwmService, which are read again on each
 * use, while device facts come from the application singleton.
 */
package com.priderio.app.smartheadset.android.menu;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.AppSelectorActivity;
import com.priderio.app.smartheadset.android.activities.AppSettingActivity;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.E1020SettingActivity;
import com.priderio.app.smartheadset.android.activities.HearingConservationActivity;
import com.priderio.app.smartheadset.android.activities.UserGuideActivity;
import com.priderio.app.smartheadset.android.activities.WebViewActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.bluetooth.protocol.command.BtCommandReceiver;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppState;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.BatteryCircleProgressBar;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.ixderex.music.download.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

import pl.tajchert.nammu.PermissionCallback;

/**
 * The host must be a BurningActivity: getBurningActivity casts getActivity() to that type, so any
 * other host throws ClassCastException the first time the menu reaches for it.
 */
public class MenuFragment extends Fragment{
    /**
     * Assigned in onActivityCreated and null before then; onDestroy checks it for null before
     * unregistering the local receivers.
     */
    protected LocalBroadcastManager localBroadcastManager;

    private CircleImageView avatarImage;
    private TextView userNameText;
    private View onemoreLayout;
    private TextView versionText;
    private View onemoreButtonLayout;
    private View e1020ButtonLayout;
    private View earButtonLayout;
    private View updatesReminderView;
    private View userGuideLayout;
    private View userSettingLayout;
    private View headsetInformationLayout;
    private View checkForUpdatesLayout;
    private View exitButton;
    private View storeLayout;
    private View twoDimensionCodeLayout;
    private View loudspeakerBoxButtonLayout;
    private View loudspeakerBoxLayout;
    private View beanLayout;

    private ImageView bleLoadImage;
    private ImageView bluetoothButton;
    private BatteryCircleProgressBar batteryProgressBar;

    /**
     * Cached cast of the host activity, filled lazily by getBurningActivity and read by nearly
     * every handler in the fragment.
     */
    private BurningActivity burningActivity;
    /**
     * Created on the first showBleLoading and reused after that; both the 30-second timeout
     * runnable and hideBleLoading cancel it.
     */
    private RotateAnimation rotateAnimation;
    /**
     * Identity token attached to the timeout runnable, so removeCallbacksAndMessages can drop only
     * that pending timeout and leave the numbered messages 0, 1 and 2 queued.
     */
    private final Object bleLoadTimeoutToken = new Object();

    /**
     * Holds the last toast from showToast, so a new message can cancel the one still on screen.
     */
    private Toast toast;

    /**
     * Cancelling the previous toast first means rapid taps replace the message on screen instead
     * of queuing several toasts one after another.
     */
    private void showToast(Context context, String message, int duration){
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * Looks up every view that the click listener and the refresh methods use, and sets the first
     * visibility of the user-guide entry and of the login-dependent header. It must run before
     * bindClickListeners, because that method dereferences these fields directly.
     */
    private void initViews(View view){
        loudspeakerBoxLayout = view.findViewById(R.id.loudspeaker_box_layout);
        loudspeakerBoxButtonLayout = view.findViewById(R.id.loudspeaker_box_btn_layout);

        userGuideLayout = view.findViewById(R.id.user_guide_layout);
        // Hidden first, so the entry stays hidden when no device info exists yet; the check below
        // can only reveal it.
        userGuideLayout.setVisibility(View.GONE);
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if(deviceInfo != null){
            // The two halves differ only in the product model. The guide shows when the connection
            // state is 2, the device is verified, its info is ready, and the model is 12 or 14.
            // For example, model 13 under the same conditions takes the else branch and hides the
            // guide.
            if((SmartHeadsetAppliaction.getInstance()
                    .getConnectionState() == 2 &&
                    SmartHeadsetAppliaction.getInstance().isDeviceVerified() &&
                    12 == deviceInfo.getProductModel() &&
                    SmartHeadsetAppliaction.getInstance().isDeviceInfoReady()) ||
                    (SmartHeadsetAppliaction.getInstance()
                            .getConnectionState() == 2 &&
                            SmartHeadsetAppliaction.getInstance().isDeviceVerified() &&
                            14 == deviceInfo.getProductModel() &&
                            SmartHeadsetAppliaction.getInstance().isDeviceInfoReady())){
                userGuideLayout.setVisibility(View.VISIBLE);
            }else{
                userGuideLayout.setVisibility(View.GONE);
            }
        }

        bleLoadImage = (ImageView) view.findViewById(R.id.bl_load);
        batteryProgressBar = (BatteryCircleProgressBar) view.findViewById(R.id.bt_battery_progress);
        e1020ButtonLayout = view.findViewById(R.id.e1020bt_btn_layout);
        avatarImage = (CircleImageView)view.findViewById(R.id.avatar);
        userNameText = (TextView)view.findViewById(R.id.user_name);
        userNameText.setClickable(true);
        avatarImage.setClickable(true);

        onemoreLayout = view.findViewById(R.id.one_more);
        versionText = (TextView)view.findViewById(R.id.versions);
        earButtonLayout = view.findViewById(R.id.ear_btn_layout);
        userSettingLayout = view.findViewById(R.id.user_setting_layout);
        updatesReminderView = view.findViewById(R.id.updates_reminder);
        beanLayout = view.findViewById(R.id.bean_layout);
        onemoreButtonLayout = view.findViewById(R.id.onemore_btn_layout);
        headsetInformationLayout = view.findViewById(R.id.headset_information_layout);
        checkForUpdatesLayout = view.findViewById(R.id.check_for_updates_layout);
        exitButton = view.findViewById(R.id.exit_btn);
        storeLayout = view.findViewById(R.id.store_layout);
        twoDimensionCodeLayout = view.findViewById(R.id.two_dimension_code_layout);
        bluetoothButton = (ImageView) view.findViewById(R.id.bluetooth_btn);
        // Prefixes the version name with V, so a version name of 2.1.0 reads V2.1.0.
        versionText.setText("V"+AppUtils.getAppVersionName(getActivity()));
        String userName = AppUtils.getUserName(getActivity());
        String avatarUrl = AppUtils.getUserImage(getActivity());
        // A null or empty name leaves the text from the layout in place. initUserInfo handles the
        // same case with a login prompt instead.
        if((userName != null) && !userName.isEmpty()){
            userNameText.setText(userName);
        }
        if((avatarUrl != null) && !avatarUrl.isEmpty()){
            SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(avatarUrl, avatarImage);
        }
        // Login status 0 shows the app icon, hides the name while keeping its space, and shows
        // both onemore views. Status 1 shows the name and removes the onemore views. Any other
        // value leaves these views as inflated. Each change is guarded, so a view that already has
        // the right visibility is not touched.
        if(AppState.loginStatus == 0){
            avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
            if(userNameText.getVisibility() != View.INVISIBLE) userNameText.setVisibility(View.INVISIBLE);
            if(onemoreButtonLayout.getVisibility() != View.VISIBLE) onemoreButtonLayout.setVisibility(View.VISIBLE);
            if(onemoreLayout.getVisibility() != View.VISIBLE) onemoreLayout.setVisibility(View.VISIBLE);
        }else if(AppState.loginStatus == 1){
            if(userNameText.getVisibility() != View.VISIBLE) userNameText.setVisibility(View.VISIBLE);
            if(onemoreButtonLayout.getVisibility() != View.GONE) onemoreButtonLayout.setVisibility(View.GONE);
            if(onemoreLayout.getVisibility() != View.GONE) onemoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null only until an attached activity has been seen. After that the cached instance
     * is returned, even when getActivity() later returns null.
     */
    private BurningActivity getBurningActivity(){
        if(getActivity() != null && burningActivity == null){
            burningActivity = (BurningActivity)getActivity();
        }
        return burningActivity;
    }

    /**
     * Re-evaluates the user-guide entry with the same rule as initViews, then decides whether the
     * update reminder dot shows.
     */
    private void refreshUpdateState(){
        DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
        if(deviceInfo != null){
            if((SmartHeadsetAppliaction.getInstance()
                    .getConnectionState() == 2 &&
                    SmartHeadsetAppliaction.getInstance().isDeviceVerified() &&
                    12 == deviceInfo.getProductModel() &&
                    SmartHeadsetAppliaction.getInstance().isDeviceInfoReady()) ||
                    (SmartHeadsetAppliaction.getInstance()
                            .getConnectionState() == 2 &&
                            SmartHeadsetAppliaction.getInstance().isDeviceVerified() &&
                            14 == deviceInfo.getProductModel() &&
                            SmartHeadsetAppliaction.getInstance().isDeviceInfoReady())){
                userGuideLayout.setVisibility(View.VISIBLE);
            }else{
                userGuideLayout.setVisibility(View.GONE);
            }
        }
        // The dot hides unless an app update is available, or all of these hold: device info
        // ready, a BT version present that reports an update, and the reminder setting enabled.
        // For example, with no app update, info ready, an updatable version and the reminder
        // disabled, the dot hides. An app update alone shows it, whatever the headset reports.
        if((!SmartHeadsetAppliaction.getInstance()
                .isAppUpdateAvailable()) && (!SmartHeadsetAppliaction.getInstance()
                .isDeviceInfoReady() ||
                (SmartHeadsetAppliaction.getInstance().getBtVersion() == null) ||
                !SmartHeadsetAppliaction.getInstance().getBtVersion().isUpdate()
                || !SmartHeadsetAppliaction.getInstance().isUpdateReminderEnabled())){
            if(updatesReminderView != null && updatesReminderView.getVisibility() != View.GONE)
                updatesReminderView.setVisibility(View.GONE);
        }else{
            if(updatesReminderView != null && updatesReminderView.getVisibility() != View.VISIBLE)
                updatesReminderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a negative language setting the system locale decides: a tag starting with zh- gives 0
     * and any other tag gives 1. A setting of zero or more is returned unchanged. For example,
     * setting -1 with locale zh-CN gives 0, and setting 3 gives 3.
     */
    private int getLanguageType(){
        int type;
        if(SmartHeadsetAppliaction.getInstance().getLanguageSetting() < 0){
            String localeStr = getLocaleTag();
            if(localeStr != null && localeStr.startsWith("zh-")){
                type = 0;
            }else{
                type = 1;
            }
        }else{
            type = SmartHeadsetAppliaction.getInstance().getLanguageSetting();
        }
        return type;
    }

    /**
     * One listener serves every menu entry and dispatches on the id of the clicked view; an id
     * without a case falls to default and does nothing.
     */
    private void bindClickListeners(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    // Opens the E1020 settings screen only while a host activity is available.
                    case R.id.e1020bt_btn_layout:
                        if(getBurningActivity() != null){
                            Intent intent = new Intent(getBurningActivity(), E1020SettingActivity.class);
                            getBurningActivity().startActivity(intent);
                        }
                        break;
                    case R.id.ear_btn_layout:
                        if(getBurningActivity() != null){
                            if(getBurningActivity() != null
                                    && getBurningActivity().pwmService != null){
                                // Shows one warning when the headset is unavailable and another
                                // when it is available but not a connected device of ours. The
                                // hearing screen opens afterwards in every case once the host
                                // exists, and with a null pwmService it opens without any warning.
                                if(getBurningActivity().pwmService.isHeadsetAvailable()){
                                    if(getBurningActivity().pwmService.isHeadsetConnected() &&
                                            getBurningActivity().pwmService.isOurBleDevice()){

                                    }else{
                                        showToast(SmartHeadsetAppliaction.getInstance(), getResources().getString(R.string.hearing_protection_is_not_available), Toast.LENGTH_LONG);
                                    }
                                }else{
                                    showToast(SmartHeadsetAppliaction.getInstance(), getResources().getString(R.string.no_headphone_exception), Toast.LENGTH_SHORT);
                                }
                            }
                            Intent intent = new Intent(getBurningActivity(), HearingConservationActivity.class);
                            getBurningActivity().startActivity(intent);
                        }
                        break;
                    case R.id.onemore_btn_layout:
                        // The toast only appears when recording is not ready; availability of the
                        // headset picks which message shows. The app selector opens after that
                        // whatever the result.
                        if(getBurningActivity() != null
                                && getBurningActivity().pwmService != null
                                && !getBurningActivity().pwmService.isRecordingReady()){
                            if(getBurningActivity().pwmService.isHeadsetAvailable()){
                                showToast(SmartHeadsetAppliaction.getInstance(), getResources().getString(R.string.has_no_1more_button), Toast.LENGTH_LONG);
                            }else{
                                showToast(SmartHeadsetAppliaction.getInstance(), getResources().getString(R.string.no_headphone_exception), Toast.LENGTH_SHORT);
                            }
                        }
                        Intent intent = new Intent(getBurningActivity(), AppSelectorActivity.class);
                        getBurningActivity().startActivity(intent);
                        break;
                    case R.id.check_for_updates_layout:
                        checkForUpdates();
                        break;
                    case R.id.exit_btn:
                        // Only the confirm button gets a listener here. It stops audio playback,
                        // stops PwmService, resets the command receiver, exits the application and
                        // pauses all downloads, and dismisses the dialog last.
                        final ConfirmDialog2 dialog = new ConfirmDialog2(getBurningActivity(), R.style.dialog);
                        dialog.setButtonListeners(null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getBurningActivity().pwmService != null) {
                                    getBurningActivity().pwmService.stopPlayAudio();
                                }
                                Intent playIntent = new Intent(getBurningActivity(), PwmService.class);
                                getBurningActivity().stopService(playIntent);
                                BtCommandReceiver.getInstance(getBurningActivity()).reset();
                                SmartHeadsetAppliaction.getInstance().exit();
                                DownloadManager.getInstance(getBurningActivity()).pauseAllDownload();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    case R.id.avatar:
                    case R.id.user_name:
                        Log.d("dev","BurningActivity doWeixinAuth ");
                        // Tapping the avatar or the name starts account binding only for a
                        // logged-in user (status 1) with a live pwmService and no stored access
                        // token. The player is paused before binding starts.
                        if(getBurningActivity() != null && AppState.loginStatus == 1 && getBurningActivity().pwmService != null){
                            String authToken = AppUtils.getMessageAccessToken(getBurningActivity());
                            if((authToken == null) || authToken.isEmpty()){
                                getBurningActivity().pwmService.getPlayer().pauseIfPlaying();
                                getBurningActivity().pwmService.startWxBinding();
                            }
                        }
                        break;
                    case R.id.user_setting_layout:
                        if(getBurningActivity() != null){
                            Intent settingPageIntent = new Intent(getBurningActivity(), AppSettingActivity.class);
                            getBurningActivity().startActivity(settingPageIntent);
                        }
                        break;
                    case R.id.user_guide_layout:
                        Intent guidePageIntent = new Intent(getBurningActivity(), UserGuideActivity.class);
                        getBurningActivity().startActivity(guidePageIntent);
                        break;
                    case R.id.two_dimension_code_layout:
                        if(getBurningActivity() != null){
                            // Scanning needs the camera permission. When it is granted, the
                            // capture screen starts through the host's startActivityForResult with
                            // request code 1001, so its result arrives in the host activity rather
                            // than in this fragment. A refusal does nothing.
                            getBurningActivity().requestPermission(Manifest.permission.CAMERA, new PermissionCallback(){
                                @Override
                                public void permissionGranted(){
                                    DebugLog.debug("permissionGranted startCaptureActivity");
                                    Intent startIntent = new Intent(getBurningActivity(), CaptureActivity.class);
                                    getBurningActivity().startActivityForResult(startIntent, 1001);
                                }

                                @Override
                                public void permissionRefused(){

                                }
                            });

                        }
                        break;
                    case R.id.store_layout:
                        if(getBurningActivity() != null){
                            Intent intent2 = new Intent(getBurningActivity(), WebViewActivity.class);
                            // The store address follows getLanguageType: the values 0, 2 and 3
                            // each pick their own address, and any other value, including 1, picks
                            // the last one.
                            int languageType = getLanguageType();
                            if (languageType == 0) {
                                intent2.putExtra("web_url",  "http://m.shop.example/index.html");
                            } else if (languageType == 2) {
                                intent2.putExtra("web_url",  "http://shop-au.example");
                            } else if (languageType == 3) {
                                intent2.putExtra("web_url",  "https://www.shop-sg.example");
                            } else {
                                intent2.putExtra("web_url",  "http://usa.shop.example");
                            }
                            intent2.putExtra("web_title", getString(R.string.str_store));
                            getBurningActivity().startActivity(intent2);
                        }
                        break;
                    case R.id.bean_layout:
                        if(getBurningActivity() != null){
                            Intent intent2 = new Intent(getBurningActivity(), WebViewActivity.class);
                            intent2.putExtra("web_url",  "http://hd.shop.example/mall/index.html");
                            intent2.putExtra("web_title", getString(R.string.bean_store));
                            getBurningActivity().startActivity(intent2);
                        }
                        break;
                    case R.id.bluetooth_btn:
                        if(getBurningActivity() != null){
                            AudioManager am = (AudioManager)getBurningActivity().getSystemService(Context.AUDIO_SERVICE);

                            // A plugged-in wired headset blocks the Bluetooth action entirely; the
                            // early return skips all the connection handling below.
                            if(am.isWiredHeadsetOn()){
                                //连接线控的时候
                                showToast(SmartHeadsetAppliaction.getInstance(), getResources().getString(R.string.to_remove_a_wired_headset), Toast.LENGTH_SHORT);
                                return ;
                            }
                            if(getBurningActivity().pwmService != null){
                                // With no headset connected, a tap asks for location permission
                                // and then has the host check its permissions and scan.
                                if(!getBurningActivity().pwmService.isHeadsetConnected()){
                                    requestLocationAndOpenBluetooth();
                                }else{
                                    // With the BLE link up, a tap stops the connection but keeps
                                    // the connected icon. It queues a visibility refresh for 500
                                    // ms later, hides the reminder, the guide and the battery
                                    // ring, and shows the host's recording dialog.
                                    if(getBurningActivity().pwmService.getBleManager().isHeadsetConnected()){
                                        getBurningActivity().pwmService.getBleManager().stopConnection();
                                        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_connceted));
                                        // Removing the pending message 1 before sending a new one
                                        // keeps at most one refresh queued, so a burst of events
                                        // collapses into a single refresh. The same pair of calls
                                        // repeats throughout the fragment.
                                        handler.removeMessages(1);
                                        handler.sendEmptyMessageDelayed(1, 500);

                                        if(updatesReminderView != null &&
                                                updatesReminderView.getVisibility() != View.GONE){
                                            updatesReminderView.setVisibility(View.GONE);
                                        }
                                        if(userGuideLayout != null &&
                                                userGuideLayout.getVisibility() == View.VISIBLE){
                                            userGuideLayout.setVisibility(View.GONE);
                                        }
                                        if(batteryProgressBar != null &&
                                                batteryProgressBar.getVisibility() == View.VISIBLE){
                                            batteryProgressBar.setVisibility(View.GONE);
                                        }
                                        getBurningActivity().showRecordingDialog();
                                    }else{
                                        // Headset connected without a BLE link: the tap marks a
                                        // search as pending and asks the host to connect once
                                        // location is granted.
                                        getBurningActivity().setSearchPending(true);
                                        requestLocationAndScan();
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Binds the shared listener to every entry. initViews must have found these views first,
        // or these calls throw NullPointerException.
        e1020ButtonLayout.setOnClickListener(onClickListener);
        earButtonLayout.setOnClickListener(onClickListener);
        onemoreButtonLayout.setOnClickListener(onClickListener);
        beanLayout.setOnClickListener(onClickListener);
        userSettingLayout.setOnClickListener(onClickListener);
        headsetInformationLayout.setOnClickListener(onClickListener);
        checkForUpdatesLayout.setOnClickListener(onClickListener);
        userGuideLayout.setOnClickListener(onClickListener);
        exitButton.setOnClickListener(onClickListener);
        storeLayout.setOnClickListener(onClickListener);
        twoDimensionCodeLayout.setOnClickListener(onClickListener);
        userNameText.setOnClickListener(onClickListener);
        avatarImage.setOnClickListener(onClickListener);
        bluetoothButton.setOnClickListener(onClickListener);
    }

    /**
     * Asks the host for fine location and, when it is granted, has the host connect to the device;
     * a refusal is ignored.
     */
    private void requestLocationAndScan(){
        getBurningActivity().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback(){
            @Override
            public void permissionGranted(){
                DebugLog.debug("permissionGranted scanBle");
                getBurningActivity().connectDevice();
            }

            @Override
            public void permissionRefused(){

            }
        });
    }

    private void requestLocationAndOpenBluetooth(){
        // Drops any queued message 2 before asking for location, so a delayed search step from the
        // handler does not also run; when permission is granted, the host checks its permissions
        // and scans.
        handler.removeMessages(2);
        getBurningActivity().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback(){
            @Override
            public void permissionGranted(){
                DebugLog.debug("permissionGranted openAndInitBluetooth");
                getBurningActivity().checkPermissionsThenScan();
            }

            @Override
            public void permissionRefused(){

            }
        });
    }

    /**
     * Runs only with a host and a pwmService. The ear and onemore entries show only when the
     * headset is available, connected, recognised by both the BLE and the Bluetooth check, and
     * verified; otherwise they hide. With no headset available, all three entries hide.
     */
    private void updateButtonsVisibility(){
        if((getBurningActivity() != null)
                &&
                getBurningActivity().pwmService != null){
            if(getBurningActivity().pwmService.isHeadsetAvailable()){
                if(getBurningActivity().pwmService.isHeadsetConnected() &&
                        getBurningActivity().pwmService.isOurBleDevice() &&
                        getBurningActivity().pwmService.isOurBleBluetooth() &&
                        SmartHeadsetAppliaction.getInstance().isDeviceVerified()){

                    if(earButtonLayout != null && earButtonLayout.getVisibility() != View.VISIBLE) earButtonLayout.setVisibility(View.VISIBLE);
                    if(onemoreButtonLayout != null && onemoreButtonLayout.getVisibility() != View.VISIBLE) onemoreButtonLayout.setVisibility(View.VISIBLE);
                    DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
                    // The E1020 rule is the same in both branches: model 8, 3 or 6 with the BLE
                    // link connected. For example, model 6 with BLE up but not verified hides ear
                    // and onemore but still shows E1020.
                    if(deviceInfo != null &&
                            (deviceInfo.getProductModel() == 8 ||
                                    deviceInfo.getProductModel() == 3 ||
                                    deviceInfo.getProductModel() == 6) &&
                            getBurningActivity().pwmService.getBleManager().isHeadsetConnected()){
                        if(e1020ButtonLayout != null && e1020ButtonLayout.getVisibility() != View.VISIBLE) e1020ButtonLayout.setVisibility(View.VISIBLE);
                    }else{
                        if(e1020ButtonLayout != null && e1020ButtonLayout.getVisibility() != View.GONE) e1020ButtonLayout.setVisibility(View.GONE);
                    }

                }else{
                    if(earButtonLayout != null && earButtonLayout.getVisibility() != View.GONE) earButtonLayout.setVisibility(View.GONE);
                    if(onemoreButtonLayout != null && onemoreButtonLayout.getVisibility() != View.GONE) onemoreButtonLayout.setVisibility(View.GONE);

                    DeviceInfo deviceInfo = SmartHeadsetAppliaction.getInstance().getDeviceInfo();
                    if(deviceInfo != null &&
                            (deviceInfo.getProductModel() == 8 ||
                                    deviceInfo.getProductModel() == 3 ||
                                    deviceInfo.getProductModel() == 6) &&
                            getBurningActivity().pwmService.getBleManager().isHeadsetConnected()){
                        if(e1020ButtonLayout != null && e1020ButtonLayout.getVisibility() != View.VISIBLE) e1020ButtonLayout.setVisibility(View.VISIBLE);
                    }else{
                        if(e1020ButtonLayout != null && e1020ButtonLayout.getVisibility() != View.GONE) e1020ButtonLayout.setVisibility(View.GONE);
                    }
                }
            }else{
                if(earButtonLayout != null && earButtonLayout.getVisibility() != View.GONE) earButtonLayout.setVisibility(View.GONE);
                if(onemoreButtonLayout != null && onemoreButtonLayout.getVisibility() != View.GONE) onemoreButtonLayout.setVisibility(View.GONE);
                if(e1020ButtonLayout != null && e1020ButtonLayout.getVisibility() != View.GONE) e1020ButtonLayout.setVisibility(View.GONE);

            }
        }
    }

    /**
     * On the user-info broadcast, sets the login status to 1 before refreshing the header. The
     * avatar click handler reads that status when it decides whether to start binding.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.loginStatus = 1;
            initUserInfo();
        }
    };

    /**
     * Unlike initViews, this falls back to defaults: a null or empty name shows the click-to-login
     * text, and a missing avatar URL shows the default avatar.
     */
    private void initUserInfo(){
        DebugLog.debug("dev","MenuFragment initUserInfo");
        String userName = AppUtils.getUserName(getActivity());
        String avatarUrl = AppUtils.getUserImage(getActivity());
        if((userName != null) && !userName.isEmpty()){
            userNameText.setText(userName);
        }else{
            userNameText.setText(getResources().getString(R.string.click_login));
        }
        if((avatarUrl != null) && !avatarUrl.isEmpty()){
            SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(avatarUrl, avatarImage);
        }else{
            avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.user_avatar));
        }
    }

    /**
     * Swaps the battery ring for a spinning loading image and arms a 30-second timeout for it.
     */
    private void showBleLoading(){
        if(batteryProgressBar != null && batteryProgressBar.getVisibility() != View.INVISIBLE){
            batteryProgressBar.setVisibility(View.INVISIBLE);
        }
        if(bleLoadImage != null && bleLoadImage.getVisibility() != View.VISIBLE){
            bleLoadImage.setVisibility(View.VISIBLE);
        }
        bleLoadImage.setImageResource(R.drawable.bluetooth_loading);
        // Rotates from 360 to 0 degrees around the image centre. The spin runs counter-clockwise,
        // one full turn per second at constant speed, and repeats without end.
        if(rotateAnimation == null){
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation =
                    new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(lin);
        }
        bleLoadImage.startAnimation(rotateAnimation);
        //If it can not get connected in 30s, it is time to stop load animation
        handler.removeCallbacksAndMessages(bleLoadTimeoutToken);
        // The deadline is uptimeMillis plus 30000, that is, 30 seconds from now on the uptime
        // clock. The runnable acts only if the spinner is still visible: it hides the spinner,
        // cancels the animation, and shows the failure toast only while a host is attached.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if(bleLoadImage.getVisibility() == View.VISIBLE){
                    bleLoadImage.setVisibility(View.INVISIBLE);
                    bleLoadImage.setImageResource(android.R.color.transparent);
                    rotateAnimation.cancel();
                    if(getActivity() != null){
                        Toast.makeText(getActivity(), "BLE Connection Failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, bleLoadTimeoutToken, SystemClock.uptimeMillis() + 30000);
    }

    /**
     * Acts only on a visible spinner. Any pending timeout stays queued, then finds the spinner
     * hidden and does nothing.
     */
    private void hideBleLoading(){
        if(bleLoadImage != null && bleLoadImage.getVisibility() == View.VISIBLE){
            bleLoadImage.setVisibility(View.INVISIBLE);
            bleLoadImage.setImageResource(android.R.color.transparent);
            if(rotateAnimation != null){
                rotateAnimation.cancel();
            }
        }
    }

    /**
     * Returns early while the spinner shows, so the battery ring never appears during a connection
     * attempt. A positive level shows the ring with that value. Zero or less hides the ring but
     * keeps its space. Both cases end by rescheduling the visibility refresh 500 ms later.
     */
    private void updateBatteryProgress(){
        if(bleLoadImage == null || bleLoadImage.getVisibility() == View.VISIBLE){
            return;
        }
        int batteryValue = SmartHeadsetAppliaction.getInstance().getBatteryLevel();
        if(batteryValue > 0){
            if(batteryProgressBar != null && batteryProgressBar.getVisibility() != View.VISIBLE){
                batteryProgressBar.setVisibility(View.VISIBLE);
            }

            hideBleLoading();

            batteryProgressBar.setProgress(batteryValue);
        }else{
            if(batteryProgressBar != null && batteryProgressBar.getVisibility() != View.INVISIBLE){
                batteryProgressBar.setVisibility(View.INVISIBLE);
            }
        }
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Connection state 2 shows the connected icon and, if BLE is not yet connected, asks the host
     * to connect. Any other state shows the plain icon and stops the spinner. The refresh at the
     * end is queued even when the host, the service or the button is missing.
     */
    private void bluetoothButtonInit(){
        if(getBurningActivity() != null &&
                getBurningActivity().pwmService != null &&
                bluetoothButton != null){
            DebugLog.debug("dev","init Bluetooth Btn "+ SmartHeadsetAppliaction.getInstance().getConnectionState());
            if(SmartHeadsetAppliaction.getInstance().getConnectionState() == 2){
                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_connceted));
                if(!getBurningActivity().pwmService.getBleManager().isHeadsetConnected()){
                    getBurningActivity().connectDevice();
                }

            }else{
                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_btn));
                hideBleLoading();
            }
        }
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * 是否处于蓝牙连接状态
     */
    public boolean isBluetoothConnected(){
        // True only when pwmService and its BLE manager both exist and the manager reports the
        // headset connected; the classic Bluetooth state is not consulted.
        return getBurningActivity().pwmService != null
                && getBurningActivity().pwmService.getBleManager() != null
                && getBurningActivity().pwmService.getBleManager().isHeadsetConnected();
    }

    /**
     * Public hook for the host. When BLE is down it hides the update reminder and the battery ring
     * and shows the recording dialog; when BLE is up it does nothing.
     */
    public void handleBluetoothDisconnected(){
        if(!isBluetoothConnected()) {
            if(updatesReminderView != null && updatesReminderView.getVisibility() != View.GONE){
                updatesReminderView.setVisibility(View.GONE);
            }
            if(batteryProgressBar != null && batteryProgressBar.getVisibility() == View.VISIBLE){
                batteryProgressBar.setVisibility(View.GONE);
            }
            getBurningActivity().showRecordingDialog();
        }
    }

    /**
     * Handles the app's two connection actions and the system adapter-state action. For a
     * connection event that carries a device, disconnected shows the plain icon and refreshes
     * after 500 ms, and connected shows the connected icon and refreshes after 1500 ms. Other
     * states, and events without a device, are ignored. A missing state extra reads 0, the value
     * of BluetoothProfile.STATE_DISCONNECTED.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.priderio.app.smartheadset.android.bluetooth.connection".equals(intent.getAction()) ||
                    "com.priderio.app.smartheadset.android.bluetooth.connected".equals(intent.getAction())){
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(bluetoothDevice != null){
                    switch (connectionState){
                        case BluetoothProfile.STATE_DISCONNECTED:{    //disconnected
                            bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_btn));
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 500);
                            break;
                        }
                        case BluetoothProfile.STATE_CONNECTED:{     //connected
                            bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_connceted));
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 1500);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
                // Only STATE_OFF resets the icon. A missing extra reads -1, which matches no
                // adapter state.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if(bluetoothState == BluetoothAdapter.STATE_OFF){
                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth_btn));
                }
            }
        }
    };

    /**
     * Re-initialises the button on the service-connected broadcast. While pwmService is still
     * null, bluetoothButtonInit only queues a refresh.
     */
    private BroadcastReceiver serviceConnectedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bluetoothButtonInit();
        }
    };

    /**
     * Dispatches on the prefix of the received_data string; startsWith lets a payload carry extra
     * text after its keyword. Version checks and disconnects refresh the reminder and stop the
     * spinner. Adapter-off and BLE-connected also drop any queued message 0 and make the button
     * visible again. A scan shows the spinner, and a battery report updates the ring. A null extra
     * or an unknown prefix is ignored.
     */
    private BroadcastReceiver receivedDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("received_data");
            if(data != null){
                if(data.startsWith("check_bt_version") ||
                        data.startsWith("BT_DISCONNECTED")){
                    refreshUpdateState();
                    hideBleLoading();
                }else if(data.startsWith("BT_STATE_OFF")){
                    refreshUpdateState();
                    handler.removeMessages(0);
                    hideBleLoading();
                    if(bluetoothButton != null && bluetoothButton.getVisibility() != View.VISIBLE){
                        bluetoothButton.setVisibility(View.VISIBLE);
                    }
                }else if(data.startsWith("scanLeDevice")){
                    //If we scan to LeDevice, The BLE load should be shown.
                    showBleLoading();
                }else if(data.startsWith("BLE_CONNECTED")){
                    handler.removeMessages(0);
                    hideBleLoading();
                    if(bluetoothButton != null && bluetoothButton.getVisibility() != View.VISIBLE){
                        bluetoothButton.setVisibility(View.VISIBLE);
                    }
                }else if(data.startsWith("bt_battery")){
                    updateBatteryProgress();
                }
            }
        }
    };

    // 0: check connection status, 1: update button visibility, 2: start search
    Handler handler = new Handler(new Handler.Callback() {
        // The Handler is built at field initialisation with the Looper of the constructing thread,
        // so its messages run on that thread. A case that needs the host retries itself every 200
        // ms until getBurningActivity returns a value. Returning false passes the message on to
        // the Handler's own handleMessage, which does nothing for a plain Handler.
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what){
                case 1:
                    if(getBurningActivity() != null){
                        updateButtonsVisibility();
                    }else{
                        getBurningActivity();
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 200);
                    }
                    break;

                case 0:
                    if(getBurningActivity() != null &&
                            getBurningActivity().pwmService != null &&
                            bluetoothButton != null){
                        // The spinner starts only when BLE is active, a headset is connected and
                        // isBluetoothOnly is false. Otherwise any further queued message 0 is
                        // discarded.
                        if(getBurningActivity().pwmService.isBleActive() &&
                                getBurningActivity().pwmService.isHeadsetConnected() &&
                                !getBurningActivity().pwmService.isBluetoothOnly()){
                            showBleLoading();
                        }else{
                            handler.removeMessages(0);
                        }
                    }else{
                        getBurningActivity();
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 200);
                    }
                    break;
                case 2:
                    // Marks a search as pending, then pauses both the player and the service's own
                    // audio playback.
                    if(getBurningActivity() != null){
                        getBurningActivity().setSearchPending(true);
                        getBurningActivity().pwmService.getPlayer().pauseIfPlaying();
                        getBurningActivity().pwmService.pausePlayAudio();
                    }else{
                        getBurningActivity();
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 200);
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    /**
     * Joins language and country with a hyphen, for example zh-CN or en-US; getLanguageType only
     * checks whether the result starts with zh-.
     */
    public String getLocaleTag() {
        final Locale def = Locale.getDefault();
        return String.format("%s-%s", def.getLanguage(), def.getCountry());
    }

    /**
     * Registers the system-broadcast receivers through AppUtils and the in-app ones through
     * LocalBroadcastManager, then initialises the button and queues a refresh. stateFilter copies
     * the two connection actions and adds the adapter-state action.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(getBurningActivity());
        IntentFilter userInfoFilter = new IntentFilter("com.priderio.app.smartheadset.android.weixin.userinfo");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.priderio.app.smartheadset.android.bluetooth.connection");
        intentFilter.addAction("com.priderio.app.smartheadset.android.bluetooth.connected");
        IntentFilter stateFilter = new IntentFilter(intentFilter);
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppUtils.registerAppReceiver(getBurningActivity(), userInfoReceiver, userInfoFilter);
        AppUtils.registerAppReceiver(getBurningActivity(), bluetoothStateReceiver, intentFilter);
        AppUtils.registerAppReceiver(getBurningActivity(), bluetoothStateReceiver, stateFilter);
        localBroadcastManager.registerReceiver(serviceConnectedReceiver, new IntentFilter("com.priderio.app.smartheadset.android.burn.service.connected"));
        localBroadcastManager.registerReceiver(receivedDataReceiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
        bluetoothButtonInit();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Caches the host before inflating, so that bluetoothButtonInit below can reach pwmService.
     * The layout is inflated without attaching to the container, because the fragment manager adds
     * the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBurningActivity();

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.menu, container, false);
        initViews(view);
        bindClickListeners();
        bluetoothButtonInit();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
        return view;
    }

    /**
     * System receivers are unregistered through the cached host, and local ones through the
     * manager, each only when that object exists. This all happens before super.onDestroy.
     */
    @Override
    public void onDestroy(){
        if(getBurningActivity() != null){
            if(bluetoothStateReceiver != null){
                getBurningActivity().unregisterReceiver(bluetoothStateReceiver);
            }
            if(userInfoReceiver != null){
                getBurningActivity().unregisterReceiver(userInfoReceiver);
            }
        }
        if(localBroadcastManager != null
                && serviceConnectedReceiver != null){
            localBroadcastManager.unregisterReceiver(serviceConnectedReceiver);
        }
        if(localBroadcastManager != null
                && receivedDataReceiver != null){
            localBroadcastManager.unregisterReceiver(receivedDataReceiver);
        }
        super.onDestroy();
    }

    /**
     * Goes where the entry's reminder points, by the settings screen's paths: a newer app to the
     * store, a newer headset firmware to the update screen of the headset's model.
     */
    private void checkForUpdates(){
        SmartHeadsetAppliaction app = SmartHeadsetAppliaction.getInstance();
        if(app.isAppUpdateAvailable()){
            AppUtils.openAppUpdate(getBurningActivity());
        }else if(app.getBtVersion() != null && app.getBtVersion().isUpdate() && app.getDeviceInfo() != null){
            startActivity(AppSettingActivity.getBtUpdateIntent(getBurningActivity()));
        }else{
            showToast(app, getString(R.string.update_status_no) + "V" + AppUtils.getAppVersionName(getBurningActivity()), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Ends the analytics page timing that onResume starts, keyed by this class's name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    /**
     * Sends an immediate message 0, refreshes the reminder and queues a visibility refresh before
     * super.onResume. After super, it updates the battery ring and the button state. Each later
     * call removes the pending message 1 and queues its own, so the last one decides when the
     * refresh runs.
     */
    @Override
    public void onResume() {
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
        refreshUpdateState();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        updateBatteryProgress();
        bluetoothButtonInit();
    }

}
