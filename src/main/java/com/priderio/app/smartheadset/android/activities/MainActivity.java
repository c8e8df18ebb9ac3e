/*
 * Splash screen that plays an intro animation and then hands off to BurningActivity. onCreate
 * first reads a one-shot flag on the application object. If the flag is unset, it forwards
 * straight to BurningActivity; otherwise it clears the flag, builds the layout, wires up the
 * buttons, stores a display scale and asks for any denied permissions. Each time the window gains
 * focus, a delayed navigation message is posted to MainHandler and a sound is started; the handler
 * also runs the UI steps, chaining a translate animation, a shake and a logo-light view.
 * onServiceConnected uses the stored mcuid and the wired-headset state to decide whether the
 * service should start connecting.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.anim.LogoLightAnimation;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AnimationHelper;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.HttpUtil;
import com.priderio.app.smartheadset.android.utils.PermissionUtils;
import com.priderio.app.smartheadset.android.utils.PreferenceStore;
import com.priderio.app.smartheadset.android.utils.SoundPoolPlayer;
import com.priderio.app.smartheadset.android.view.StrokeTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.romainpiel.shimmer.ShimmerTextView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends PwmBaseActivity {

    /**
     * Delay in milliseconds between gaining window focus and the jump to BurningActivity.
     */
    private static final int INTERVAL_SCHEDULE_BURNING = 5800;

    /**
     * Keeps the last toast shown so showToast can cancel it before showing a new one, which stops
     * messages from queueing up.
     */
    private Toast toast;

    private ShimmerTextView logoTitle;

    private SoundPoolPlayer soundPlayer;

    private AnimationHelper animationHelper;

    private RelativeLayout wxBoundLayout;

    private RelativeLayout pathLayout;

    private LinearLayout bluetoothLayout;

    private LinearLayout storeLayout;

    private LinearLayout bottomLayout;

    private StrokeTextView noneOnemoreText;

    private ImageView bearImage, textImage, shakeImage;

    private View bgView;

    private LogoLightAnimation pathAnimView;

    private View iconLayout;

    /**
     * Created at construction, before onCreate, so scheduleBurning works even on the early-exit
     * path where no views exist.
     */
    private MainHandler handler = new MainHandler(this);

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Bluetooth start is refused with a toast while a wired headset is plugged in;
                // without a service binding, the tap does nothing.
                case R.id.layBluetooth:
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isWiredHeadsetOn()) {
                        showToast(getApplicationContext(), getResources().getString(R.string.to_remove_a_wired_headset), Toast.LENGTH_SHORT);
                    } else {
                        if (mService != null) {
                            DebugLog.info("info", "startBluetooth");
                            mService.startBluetooth();
                        }
                    }
                    break;
                case R.id.layStore:
                    HttpUtil.openUrl(getApplicationContext(), "http://m.1more.com/index.html", true);
                    // The slide-up enter animation is applied to whatever screen the URL opening
                    // starts.
                    overridePendingTransition(R.anim.slide_up, 0);
                    break;
            }
        }
    };

    /**
     * Static and holding only a weak reference, so delayed messages do not keep a finished
     * activity alive; once the activity is collected, messages are dropped by the null check.
     */
    private static class MainHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        if (activity.mService != null && activity.mService.isReady()) {
                        }
                        break;
                    // Navigation step: the sound is released, then BurningActivity is started with
                    // a "toggle" extra, and this activity finishes so it leaves the back stack.
                    case 2:
                        activity.stopSound();
                        boolean isVibrating = true;
                        // Defaults to vibrating when no payload is attached; scheduleBurning
                        // always attaches one, false on the early-exit path and true after focus.
                        if (msg.obj != null) {
                            isVibrating = (boolean) msg.obj;
                        }
                        Intent intent = new Intent(activity, BurningActivity.class);
                        intent.putExtra("toggle", isVibrating);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        DebugLog.debug("xjp", "HANDLER_MSG_TO_BURNING");
                        activity.finish();
                        break;
                    case 3:
                        activity.bearImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.bear_with_earphone_2));
                        break;
                    case 4:
                        activity.textImage.setVisibility(View.VISIBLE);
                        break;
                    // Message 5 is posted in this class only by case 6 below.
                    case 5:
                        activity.startTranslateAnimation();
                        break;
                    case 6:
                        // Debounce: repeated 6 messages within 100 ms collapse into a single
                        // translate animation, because each one cancels the pending 5 before
                        // re-posting it.
                        removeMessages(5);
                        sendEmptyMessageDelayed(5, 100);
                        break;
                }
            }
        }
    }

    private PermissionUtils.PermissionCallback2 permissionCallback = new PermissionUtils.PermissionCallback2() {
        @Override
        public void onResult(int index) {
            // A result of -100 ends the cycle; any other result re-checks, so the request repeats
            // while any permission is still denied.
            if (index != -100) {
                checkPendingPermissions();
            }
        }
    };

    private void checkPendingPermissions() {
        ArrayList<String> pendingPermissions = PermissionUtils.findDeniedPermissions(this, false);
        if (pendingPermissions != null && pendingPermissions.size() > 0) {
            PermissionUtils.requestPermissions(this, permissionCallback);
        }
    }

    private void showToast(Context context, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            // Clearing uses the inverted mask so the other window flags are kept.
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void scheduleBurning(boolean isVibrating, int time) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = isVibrating;
        // Only one navigation can be pending: calling again cancels the earlier message, so two
        // focus gains 2 s apart navigate 5800 ms after the second, not the first.
        handler.removeMessages(2);
        // Zero or negative delays navigate on the next handler pass; the early exit in onCreate
        // uses 0.
        if (time <= 0) {
            handler.sendMessage(msg);
        } else {
            handler.sendMessageDelayed(msg, time);
        }
    }

    private void fadeInBackground() {
        if (bgView != null) {
            // Fades from 10% to full opacity over 800 ms; fillAfter keeps the final alpha instead
            // of snapping back.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
            alphaAnimation.setDuration(800L);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible only when the fade starts, so it never shows at
                    // full opacity before the animation.
                    if (bgView != null) {
                        if (bgView.getVisibility() != View.VISIBLE) {
                            bgView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bgView.startAnimation(alphaAnimation);
        }
    }

    private void startTranslateAnimation() {
        if (shakeImage != null) {
            // First link of a three-step chain: translate, then shake on its end, then the
            // logo-light view on the shake's end. The background fade runs alongside the
            // translate.
            TranslateAnimation animation = animationHelper.createTranslateAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (shakeImage != null) {
                        if (shakeImage.getVisibility() != View.VISIBLE) {
                            shakeImage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startShakeAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            fadeInBackground();
            shakeImage.startAnimation(animation);
        }
    }

    private void startShakeAnimation() {
        if (shakeImage != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (shakeImage != null) {
                        if (shakeImage.getVisibility() != View.INVISIBLE) {
                            shakeImage.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (iconLayout != null) {
                        if (iconLayout.getVisibility() != View.VISIBLE) {
                            iconLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // By this point the animations have played, so pathLayout has been laid out;
                    // its height sizes the new LogoLightAnimation.
                    if (pathLayout != null) {
                        pathAnimView = new LogoLightAnimation(MainActivity.this, pathLayout.getHeight());
                        // -1 is MATCH_PARENT for both width and height.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                        // Removing the old children first means a repeated run replaces the
                        // previous light view instead of stacking a second one.
                        pathLayout.removeAllViews();
                        pathLayout.addView(pathAnimView, params);
                        pathAnimView.start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            shakeImage.startAnimation(animation);
        }
    }

    private void refreshViews() {
        updateViewVisibility();
    }

    /**
     * Run on every resume to reset the screen. The WeChat and bottom areas become INVISIBLE and
     * keep their space, the marker text is GONE, and the logo title is shown. Each view is
     * null-checked because the early exit in onCreate skips findViewById.
     */
    private void updateViewVisibility() {
        hideWxLayout();

        if (noneOnemoreText != null) {
            if (noneOnemoreText.getVisibility() == View.VISIBLE) {
                noneOnemoreText.setVisibility(View.GONE);
            }
        }

        if (bottomLayout != null) {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                bottomLayout.setVisibility(View.INVISIBLE);
            }
        }

        if (logoTitle != null) {
            if (logoTitle.getVisibility() != View.VISIBLE) {
                logoTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideWxLayout() {
        if (wxBoundLayout != null) {
            if (wxBoundLayout.getVisibility() == View.VISIBLE) {
                wxBoundLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void saveDisplayScale() {
        SharedPreferences mPrefs = getSharedPreferences("Message", Context.MODE_PRIVATE);
        if (mPrefs != null) {
            float density = getResources().getDisplayMetrics().density;
            // Stores half of the screen density: density 3.0 saves 1.5 under "scale" and 2.0 saves
            // 1.0. apply writes asynchronously.
            density = density / 2;
            DebugLog.debug("xjp", "SIZEWORD ------------------density " + density);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            mEditor.putFloat("scale", density);
            mEditor.apply();
        }
    }

    private void playSound() {
        DebugLog.debug("xjp", "playSoundPool");
        if (soundPlayer != null) {
            // An already active player is not restarted, so regaining focus mid-playback does not
            // start the sound again.
            if (!soundPlayer.isActive()) {
                soundPlayer.play(handler);
            }
        }
    }

    private void stopSound() {
        DebugLog.debug("xjp", "stopSoundPool");
        if (soundPlayer != null) {
            // Called before navigating and in onStop; the field stays non-null until onDestroy.
            soundPlayer.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 is the READ_PHONE_STATE request from onServiceConnected. It also
        // arrives here from onRequestPermissionsResult with a synthesized result code. Code 100
        // triggers another denied-permission check.
        if (101 == requestCode) {
            DebugLog.debug("xjp", "REQUEST_CODE_ASK_READ_PHONE_STATE resultCode = " + resultCode);
            if (resultCode == RESULT_CANCELED) {
                if (mService != null) {
                    mService.onPhoneStateRequestCanceled();
                }
            }
        } else if (requestCode == 100) {
            checkPendingPermissions();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);
        // The flag is consumed here: the first creation shows the splash and clears it, and any
        // later creation skips straight to BurningActivity with vibration off. Returning early
        // leaves every view field null.
        if (!SmartHeadsetAppliaction.getInstance().isShowMain()) {
            scheduleBurning(false, 0);
            return;
        } else {
            SmartHeadsetAppliaction.getInstance().setShowMain(false);
        }
        long onCreateStartTime = System.currentTimeMillis();
        setContentView(R.layout.activity_main);

        // On API 19 and above, the status bar is made translucent and its tint set transparent, so
        // the layout draws beneath it.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(android.R.color.transparent);
        }

        animationHelper = new AnimationHelper();
        soundPlayer = new SoundPoolPlayer(this);

        bearImage = (ImageView) findViewById(R.id.bear_img);
        textImage = (ImageView) findViewById(R.id.img_text);
        bgView = findViewById(R.id.view_bg);
        iconLayout = findViewById(R.id.icon_layout);

        shakeImage = (ImageView) findViewById(R.id.shake_image);
        pathLayout = (RelativeLayout) findViewById(R.id.path_layout);

        bluetoothLayout = (LinearLayout) findViewById(R.id.layBluetooth);
        storeLayout = (LinearLayout) findViewById(R.id.layStore);
        wxBoundLayout = (RelativeLayout) findViewById(R.id.layWxBound);
        wxBoundLayout.setVisibility(View.INVISIBLE);

        View wxBtn = findViewById(R.id.wx_btn);
        View wxBtn1 = findViewById(R.id.wx_btn1);

        // Both WeChat buttons behave the same: binding starts only while the service is bound and
        // no open id is stored.
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null) {
                    String wxOpenId = AppUtils.getOpenId(MainActivity.this);
                    if (wxOpenId == null) {
                        mService.startWxBinding();
                    }
                }
            }
        });

        wxBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null) {
                    String wxOpenId = AppUtils.getOpenId(MainActivity.this);
                    if (wxOpenId == null) {
                        mService.startWxBinding();
                    }
                }
            }
        });

        storeLayout.setOnClickListener(clickListener);
        bluetoothLayout.setOnClickListener(clickListener);

        // Both areas start hidden even though their click handlers are set.
        storeLayout.setVisibility(View.GONE);
        bluetoothLayout.setVisibility(View.GONE);

        noneOnemoreText = (StrokeTextView) findViewById(R.id.layNoneOnemore);

        logoTitle = (ShimmerTextView) findViewById(R.id.logo_title);
        bottomLayout = (LinearLayout) findViewById(R.id.layBottom);
        long onCreateEndTime = System.currentTimeMillis();
        DebugLog.debug("xjp","Main  Oncreate 耗时=" + (onCreateEndTime - onCreateStartTime));

        saveDisplayScale();

        // Runs last, after layout and preferences are set up, so a permission dialog appears over
        // a fully built screen.
        checkPendingPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, including a delayed navigation, so a destroyed activity
        // never launches BurningActivity.
        handler.removeCallbacksAndMessages(null);
        soundPlayer = null;
        DebugLog.info("info", "MainActivity  onDestory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        //统计页面
        MobclickAgent.onPageEnd( getClass().getName() );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grant array is treated as a denial. The result is routed through
            // onActivityResult, so both paths report a cancel to the service the same way.
            onActivityResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? RESULT_OK : RESULT_CANCELED, null);
            return;
        }
        // Other request codes go to PermissionUtils, which reports back through permissionCallback
        // and may re-request.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }

    @Override
    protected void onResume() {
        // Views are reset before super.onResume, so the screen is already in its default state
        // when the activity resumes.
        refreshViews();
        super.onResume();
        MobclickAgent.onPageStart( getClass().getName() );
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // On API 23 and above, phone-state permission is requested at runtime under code 101,
        // which onRequestPermissionsResult handles.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            int checkReadPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (checkReadPhone != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        }

        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // With no wired headset plugged in, the stored mcuid and open id are cleared, so the lookup
        // below reads "" and takes the connect branch.
        if (!audioManager.isWiredHeadsetOn()) {
            PreferenceStore.putString3(getApplicationContext(), "pre_mcuid", "tag_mcuid", "");
            PreferenceStore.putString3(getApplicationContext(), "pre_mcuid", "tag_openid", "");
        }

        String mcuId = PreferenceStore.getString(getApplicationContext(), "pre_mcuid", "tag_mcuid", "");
        DebugLog.debug("xjp", "Main  onServiceConnected mcuid = " + mcuId);
        // An empty id or the "not_onemore_earphone" marker means no known device. With Bluetooth
        // enabled, a connect is started unless the connection state is 2; for example, "" with
        // state 0 starts a connect and "" with state 2 does nothing. Any other stored id marks the
        // service connected without a new connect.
        if (mcuId.equals("") || mcuId.equals("not_onemore_earphone")) {
            if (mService != null && mService.isBluetoothEnabled()) {
                DebugLog.debug("xjp", "Main  onServiceConnected isBluetoothEnabled");
                if (SmartHeadsetAppliaction.getInstance().getConnectionState() != 2) {
                    mService.startConnect();
                }
            } else {
                if (!mcuId.equals("not_onemore_earphone")) {
                    if (mService != null && mService.isConnected()) {
                        if (noneOnemoreText != null && noneOnemoreText.getVisibility() != View.VISIBLE) {
                            if (logoTitle != null && logoTitle.getVisibility() != View.VISIBLE) {
                            }
                        }
                    }
                }
            }
        } else {
            if (mService != null) {
                mService.setConnected(true);
            }
        }
    }

    @Override
    protected void onStop() {
        DebugLog.debug("ender", "onStop");
        super.onStop();
        // Releasing the sound here keeps it from playing while the activity is not visible.
        stopSound();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugLog.debug("xjp", "onWindowFocusChanged hasFocus = " + hasFocus);
        if (hasFocus) {
            // Each focus gain restarts the 5800 ms countdown with vibration on. Losing focus stops
            // only the logo-light view and leaves the pending navigation in place.
            scheduleBurning(true, INTERVAL_SCHEDULE_BURNING);
            playSound();
        } else {
            if (pathAnimView != null) {
                pathAnimView.finish();
            }
        }
    }
}
