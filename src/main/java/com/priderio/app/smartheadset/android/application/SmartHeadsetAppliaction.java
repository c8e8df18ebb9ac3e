/*
 * Process-wide Application that starts the app's services and holds the headset session state
 * shared by screens and services. onCreate sets the static instance, loads device types and
 * product address ranges, and initialises the image libraries. It then starts PwmService, reads
 * the voice settings and binds the BLE service. Other code reaches the state through getInstance
 * and plain getters and setters. The class turns state changes, download events and lyric lookups
 * into LocalBroadcastManager intents that listeners match by action string. reset returns most
 * session fields to their starting values without touching the service binding.
 */
package com.priderio.app.smartheadset.android.application;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.iflytek.cloud.SpeechUtility;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.priderio.app.smartheadset.android.download.DownloadListener;
import com.priderio.app.smartheadset.android.download.DownloadService;
import com.priderio.app.smartheadset.android.download.DownloadTaskQueue;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.entities.BlueToothProduct;
import com.priderio.app.smartheadset.android.entities.BlueToothProductRsp;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.entities.DeviceType;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.entities.N2Device;
import com.priderio.app.smartheadset.android.entities.WechatContact;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CurrHeadsetUtil;
import com.priderio.app.smartheadset.android.utils.NotificationBox;
import com.ixderex.music.model.LrcPic;
import com.ixderex.music.model.LrcPicList;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.SearchManager;
import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.tajchert.nammu.Nammu;

public class SmartHeadsetAppliaction extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before that; requestLrcPic depends on it.
     */
    private static SmartHeadsetAppliaction instance = null;

    private CurrHeadsetUtil appState;

    private ImageLoader imageLoader;

    private DeviceInfo deviceInfo;

    private boolean appUpdateAvailable = false;

    /**
     * True once setBatteryLevel has run since start or the last reset.
     */
    private boolean batteryReported;

    private LocalBroadcastManager broadcastManager;

    private boolean voiceEnabled = true;

    private String voiceName = "xiaoyan";

    /**
     * Stays -1 until a level is stored; setBatteryLevel and getBatteryLevel both cap it at 100.
     */
    private int batteryLevel = -1;

    private boolean autoConnect = true;

    private SearchManager searchManager;

    private BleService bleService = null;

    private IBle bleInterface = null;

    private CheckBtVersionRsp btVersion;

    private boolean pwmRunning;

    /**
     * Cache of lyric and cover results. findLrcPic searches it by title, requestLrcPic appends to
     * it, and only reset empties it.
     */
    private ArrayList<LrcPic> lrcPics = new ArrayList<LrcPic>();

    private ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();

    /**
     * isInSpecialMode compares this with 2, and reset returns it to 0.
     */
    private int deviceMode = 0;

    private N2Device n2Device;

    private String deviceAddress;

    private List<WechatContact> wechatContacts;

    /**
     * Address ranges that findProduct checks. setProducts replaces the contents in place, so the
     * same list object is kept.
     */
    private List<BlueToothProduct> products = new ArrayList<>();

    private boolean pending = false;

    private boolean syncing = false;

    private int mobilePlayChoice = 0;

    private int connectionId = -1;

    private long lastTimestamp = 0;

    private boolean headsetConnected = false;

    private final Map<String, String> paramMap = new HashMap<String, String>();

    /**
     * Tracked alongside bleService so that unbindBleService only unbinds a live binding.
     */
    private boolean serviceBound = false;

    private DownloadTaskQueue downloadManager;

    private boolean debugMode = false;

    private List<DeviceType> deviceTypes = new ArrayList<>();

    private boolean exiting = false;

    private boolean searching = false;

    private boolean showMain = true;

    private boolean updating = false;

    private boolean otaUpdating = false;

    private boolean awaitingData = false;

    private String onlineMusicCache;

    private void initSpeech() {
        // Registers the speech engine with this application and its appid parameter string;
        // onCreate calls it near the end.
        SpeechUtility.createUtility(SmartHeadsetAppliaction.this, "appid=YOUR_IFLYTEK_APPID");
    }

    private void startPwmService() {

        DebugLog.debug("xjp", "SmartHeadsetAppliaction startPwmService");

        Intent pwm = new Intent(this, PwmService.class);
        pwm.setAction("com.priderio.app.smartheadset.android.pwm.pcm.PwmService");
        pwm.setPackage(getPackageName());

        // From Android 8.0, a background start must use startForegroundService. The started
        // service then has to call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(pwm);
        } else {
            startService(pwm);
        }
    }

    /**
     * Lazy because reset nulls the field. Every broadcast helper goes through here, so a manager
     * is recreated on demand.
     */
    private LocalBroadcastManager getBroadcastManager() {

        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        return broadcastManager;
    }

    private void loadProducts() {

        try {
            // Any failure here drops through to the built-in ranges below. That covers no stored
            // list, an empty string, bad JSON or an empty address list.
            String json = AppUtils.getBtProducts(this);

            if (json != null && !json.isEmpty()) {

                BlueToothProductRsp rsp = JSON.parseObject(json, BlueToothProductRsp.class);

                if (rsp != null && rsp.getAddrs() != null && rsp.getAddrs().size() > 0) {
                    // setProducts also broadcasts the blueTooth_product_list message.
                    setProducts(rsp.getAddrs());
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // default address ranges when no product list is stored
        BlueToothProduct p0 = new BlueToothProduct();
        // Appended without clearing first and without the product-list broadcast. In onCreate the
        // list is still empty at this point.
        p0.setStart("eb:07:bf:00:00:fa");
        p0.setEnd("eb:07:bf:00:27:0f");
        p0.setType("bt");
        p0.setModel("eb100");
        products.add(p0);

        BlueToothProduct p1 = new BlueToothProduct();
        p1.setStart("B0:18:6F:00:00:00");
        p1.setEnd("B0:18:6F:00:02:25");
        p1.setType("ble");
        p1.setModel("802bt");
        products.add(p1);
    }

    public static void initImageLoader(SmartHeadsetAppliaction application) {

        // Images are cached in memory and on disk and fade in over 200 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(200, true, false, false))
                .build();

        // One loader thread and a weak-reference memory cache keep memory use low, and only one
        // size per image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(application)
                .defaultDisplayImageOptions(options)
                .threadPoolSize(1)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .build();

        ImageLoader.getInstance().init(config);
        // getImageLoader calls this again after reset has cleared the field.
        application.setImageLoader(ImageLoader.getInstance());
    }

    public static SmartHeadsetAppliaction getInstance() {
        return instance;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public N2Device getN2Device() {
        return n2Device;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DownloadTaskQueue getDownloadManager() {

        // The queue is fetched and its user id set only on the first call.
        if (downloadManager == null) {
            downloadManager = DownloadService.getManager();
            downloadManager.setUserId("1more");
        }

        // A new callback is passed on every call, not just the first. Each event becomes a local
        // broadcast that carries the DownloadInfo under SQLDownLoadInfo when it is non-null.
        downloadManager.setCallback(new DownloadListener() {

            @Override
            public void onStart(DownloadInfo sql) {
                DebugLog.debug("xjp", "DownLoadListener onStart");

                Intent intent = new Intent("download.task.Listener.onStart");
                if (sql != null) {
                    intent.putExtra("SQLDownLoadInfo", sql);
                }
                broadcastIntent(intent);
            }

            @Override
            public void onProgress(DownloadInfo sql, boolean isDownSupportRANGE) {
                DebugLog.debug("xjp", "DownLoadListener onProgress");

                Intent intent = new Intent("download.task.Listener.onProgress");
                if (sql != null) {
                    intent.putExtra("SQLDownLoadInfo", sql);
                }
                // isSupportBreakpoint carries the range flag the queue passed in.
                intent.putExtra("isSupportBreakpoint", isDownSupportRANGE);

                broadcastIntent(intent);
            }

            @Override
            public void onCancel(DownloadInfo sql) {
                DebugLog.debug("xjp", "DownLoadListener onError");

                // A cancelled download is reported under the onError action, so receivers cannot
                // tell a cancel from an error by action alone.
                Intent intent = new Intent("download.task.Listener.onError");
                if (sql != null) {
                    intent.putExtra("SQLDownLoadInfo", sql);
                }
                broadcastIntent(intent);
            }

            @Override
            public void onStop(DownloadInfo sql, boolean isDownSupportRANGE) {
                DebugLog.debug("xjp", "DownLoadListener onStop");

                Intent intent = new Intent("download.task.Listener.onStop");
                if (sql != null) {
                    intent.putExtra("SQLDownLoadInfo", sql);
                }
                intent.putExtra("isSupportBreakpoint", isDownSupportRANGE);

                broadcastIntent(intent);
            }

            @Override
            public void onComplete(DownloadInfo sql) {
                DebugLog.debug("xjp", "DownLoadListener onSuccess");

                // A finished download is reported under the onSuccess action.
                Intent intent = new Intent("download.task.Listener.onSuccess");
                if (sql != null) {
                    intent.putExtra("SQLDownLoadInfo", sql);
                }

                broadcastIntent(intent);
            }
        });

        return downloadManager;
    }

    public ArrayList<MusicInfo> getMusicList() {
        return musicList;
    }

    public List<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    /**
     * On connect this sets bleService and bleInterface; when the service drops, all three fields
     * are cleared.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleInterface = null;
            bleService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the cast and lookup, so it stays true if they throw; the exception is
            // only printed.
            serviceBound = true;

            try {
                bleService = ((BleService.LocalBinder)service).getService();
                bleInterface = bleService.getBle();

                if (bleInterface != null) {

                    bleInterface.adapterEnabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void bindBleService() {

        // Guards on bleService, which is set only once the connection callback has run.
        if (bleService == null) {
            Intent gattServiceIntent = new Intent(this, BleService.class);
            bindService(gattServiceIntent, bleServiceConnection, BIND_AUTO_CREATE);
        }
    }

    public void setBatteryLevel(int level) {
        // Marked even when the level is unchanged, and the broadcast below is sent every time.
        batteryReported = true;
        if (this.batteryLevel != level) {
            this.batteryLevel = level;
        }

        // Only the upper bound is capped: 120 is stored as 100, while a negative value is kept as
        // it is.
        if (batteryLevel > 100) {
            batteryLevel = 100;
        }

        Intent intent = new Intent("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
        // Receivers get only the bt_battery tag and read the value through getBatteryLevel.
        intent.putExtra("received_data", "bt_battery");

        getBroadcastManager().sendBroadcast(intent);
    }

    public void sendLocalBroadcast(Intent intent) {

        if (intent != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setBtVersion(CheckBtVersionRsp btVersion) {
        this.btVersion = btVersion;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setAppState(CurrHeadsetUtil appState) {
        this.appState = appState;
    }

    /**
     * picBitmap must be non-null; its title, large picture and lyric link go out as extras.
     */
    public void broadcastLrcPic(LrcPic picBitmap) {

        Intent mIntent = new Intent("com.priderio.app.smartheadset.android.get.music.lrc_pic");
        mIntent.putExtra("music_name", picBitmap.getTitle());
        mIntent.putExtra("music_pic", picBitmap.getPicBig());
        mIntent.putExtra("music_lrc", picBitmap.getLrclink());
        getBroadcastManager().sendBroadcast(mIntent);
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }

    /**
     * A cached entry is broadcast at once. Otherwise the search manager (created lazily, once) looks
     * it up, and the first answer is cached and broadcast.
     */
    public void requestLrcPic(String title, String artist) {

        // Looks in the cache first, by exact title.
        LrcPic pic = getInstance().findLrcPic(title);

        if (pic != null) {
            broadcastLrcPic(pic);
        } else {

            if (searchManager == null) {
                // Goes through getInstance, so onCreate must have run. Once created, the manager
                // is kept for later calls.
                searchManager = OnlineManagerEngine.getInstance(getInstance()).getSearchManager(getInstance());
            }

            if (searchManager != null) {

                DebugLog.debug("xjp", "onGetLrcPicList getLyricPicAsync title = " + title);
                searchManager.getLyricPicAsync(this, title, artist, new SearchManager.LrcPicSearchListener() {
                    @Override
                    public void onGetLrcPicList(LrcPicList lrcPicList) {
                        if (lrcPicList != null && lrcPicList.getItems() != null && lrcPicList.getItems().size() > 0) {
                            // Only the first result is used. It is cached under its own title,
                            // which findLrcPic later compares with the requested one. Nothing is
                            // broadcast when the list is null or empty.
                            LrcPic found = lrcPicList.getItems().get(0);
                            lrcPics.add(found);
                            broadcastLrcPic(found);
                        }
                    }
                });
            }
        }
    }

    public void setMusicList(ArrayList<MusicInfo> musicList) {
        this.musicList = musicList;
    }

    public void setWechatContacts(List<WechatContact> wechatContacts) {
        this.wechatContacts = wechatContacts;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(base);
    }

    public void setAppUpdateAvailable(boolean appUpdateAvailable) {
        this.appUpdateAvailable = appUpdateAvailable;
    }

    public LrcPic findLrcPic(String title) {

        // Null or empty titles never match. Matching is exact and case-sensitive and the first hit
        // wins, so "Hello" does not find an entry titled "hello".
        if (title == null || title.isEmpty()) {
            return null;
        }

        if (lrcPics == null || lrcPics.size() <= 0) {
            return null;
        }

        for (int i = 0; i < lrcPics.size(); i++) {

            if (lrcPics.get(i).getTitle() == null) {
                continue;
            }

            if (title.equals(lrcPics.get(i).getTitle())) {
                return lrcPics.get(i);
            }
        }

        return null;
    }

    public void unbindBleService() {
        // Unbinds only a live binding; bleService and bleInterface keep their values afterwards.
        if (bleServiceConnection != null && bleService != null && serviceBound) {
            unbindService(bleServiceConnection);
            serviceBound = false;
        }
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void broadcastIntent(Intent intent) {
        getBroadcastManager().sendBroadcast(intent);
    }

    public void setProducts(List<BlueToothProduct> products) {
        // products must be non-null. Its contents are copied into the existing list, so the
        // caller's list is not kept.
        this.products.clear();
        this.products.addAll(products);

        sendMessage("blueTooth_product_list");
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }

    public IBle getBle() {
        return bleInterface;
    }

    public void setMobilePlayChoice(int mobilePlayChoice) {
        this.mobilePlayChoice = mobilePlayChoice;
    }

    public void sendAction(String action) {
        // Null or empty actions are dropped; otherwise a bare intent with that action is sent
        // locally.
        if (action == null || action.isEmpty()) {
            return;
        }

        Intent intent = new Intent(action);
        getBroadcastManager().sendBroadcast(intent);
    }

    public void setDeviceTypes(List<DeviceType> deviceTypes) {
        this.deviceTypes = deviceTypes;
    }

    public void setBatteryReported(boolean batteryReported) {
        this.batteryReported = batteryReported;
    }

    public DeviceType findDeviceType(int type) {

        DebugLog.debug("getDeviceType type = " + type);

        // Returns the first entry whose type equals the argument, or null for an empty list or no
        // match.
        if (deviceTypes == null || deviceTypes.size() <= 0) {
            return null;
        }

        for (int i = 0; i < deviceTypes.size(); i++) {
            if (deviceTypes.get(i).getType() == type) {
                DebugLog.debug("getDeviceType getName = " + deviceTypes.get(i).getName());
                return deviceTypes.get(i);
            }
        }

        return null;
    }

    public void disconnectAll() {
        if (bleInterface != null) {
            bleInterface.disconnectAllBle();
        }
    }

    public void sendMessage(String message) {
        // Only null is dropped. An empty string is still sent as the received_data extra of the
        // handle_message action.
        if (message == null) {
            return;
        }
        Intent intent = new Intent("com.priderio.app.smartheadset.android.handle_message");
        intent.putExtra("received_data", message);
        getBroadcastManager().sendBroadcast(intent);
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public BlueToothProduct findProduct(String addr) {

        // The first product whose isThisProduct accepts addr wins, so list order decides between
        // overlapping entries.
        if (products == null || products.size() <= 0) {
            return null;
        }

        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).isThisProduct(addr)) {
                return products.get(i);
            }
        }

        return null;
    }

    public void setPwmRunning(boolean pwmRunning) {
        this.pwmRunning = pwmRunning;
    }

    public List<WechatContact> getWechatContacts() {
        return wechatContacts;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void clearWechatContacts() {
        // Empties the list in place; a null list is left null.
        if (wechatContacts != null && wechatContacts.size() > 0) {
            wechatContacts.clear();
        }
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean hasPermission(String permission) {

        // Empty names are refused before asking Nammu, which relies on the Nammu.init done in
        // onCreate.
        if (AppUtils.isEmpty(permission)) {
            return false;
        }

        return Nammu.checkPermission(permission);
    }

    public ImageLoader getImageLoader() {

        // Rebuilds the loader on first use after reset.
        if (imageLoader == null) {
            initImageLoader(this);
        }

        return imageLoader;
    }

    public void setHeadsetConnected(boolean headsetConnected) {
        this.headsetConnected = headsetConnected;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isAppUpdateAvailable() {
        return appUpdateAvailable;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public int getBatteryLevel() {

        DebugLog.debug("xjp", "mBTBattery = " + batteryLevel);

        // Capped again on read; returns -1 while no level has been stored.
        if (batteryLevel > 100) {
            batteryLevel = 100;
        }

        return batteryLevel;
    }

    public boolean isBatteryReported() {
        return batteryReported;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public CurrHeadsetUtil getAppState() {
        return appState;
    }

    @Override
    public void onCreate() {

        DebugLog.debug("xjp", "SmartHeadsetAppliaction onCreate");

        super.onCreate();

        Nammu.init(getApplicationContext());

        headsetConnected = false;
        // The broadcast manager and instance are ready before any loading below. Code reached from
        // these steps can therefore broadcast and call getInstance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;

        // Appends to deviceTypes rather than replacing it.
        deviceTypes.addAll(AppUtils.getDeviceModes());
        AppUtils.fetchModelList();

        // Fills products from storage or the built-in ranges before any address check.
        loadProducts();

        if (AppUtils.isNetworkConnected(instance)) {
            AppUtils.checkBluetoothInfo();
        }

        Set<RequestListener> listeners = new HashSet<>();
        listeners.add(new RequestLoggingListener());
        // Fresco must be initialised before any of its views inflate; every request is logged
        // through RequestLoggingListener.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).setRequestListeners(listeners).build();
        Fresco.initialize(this, config);
        n2Device = new N2Device();
        setAppState(new CurrHeadsetUtil());

        // Started before the image loader and the BLE binding; see startPwmService for the Android
        // 8.0 rule.
        startPwmService();

        initImageLoader(this);

        setVoiceEnabled(AppUtils.isWarningTone(instance));
        setVoiceName(AppUtils.getTtsVoiceName(instance));

        AppUtils.checkAppUpdate(instance);

        initSpeech();

        // Bound last, and getBle stays null until the connection callback arrives.
        bindBleService();
    }

    @Override
    public void onTerminate() {

        DebugLog.debug("xjp", "SmartHeadsetAppliaction------------onTerminate");

        super.onTerminate();
    }

    public CheckBtVersionRsp getBtVersion() {
        return btVersion;
    }

    public void stopPwmService() {
        // Does not stop the service itself. It sends the pwmservice.stop local broadcast and
        // leaves the stopping to whoever receives it.
        Intent stopPwmIntent = new Intent("com.priderio.app.smartheadset.android.pwmservice.stop");
        getBroadcastManager().sendBroadcast(stopPwmIntent);
    }

    /**
     * Returns session fields to their starting values. deviceInfo, n2Device, headsetConnected,
     * deviceTypes, musicList, the updating and searching flags and the BLE binding are left as
     * they are. Clearing products means findProduct returns null until setProducts runs again.
     */
    public void reset() {
        deviceAddress = null;
        products.clear();
        lrcPics.clear();
        btVersion = null;
        setAppState(new CurrHeadsetUtil());
        voiceName = "xiaoyan";
        imageLoader = null;
        wechatContacts = null;
        broadcastManager = null;
        pending = false;
        syncing = false;
        mobilePlayChoice = 0;
        pwmRunning = false;
        deviceMode = 0;
        batteryLevel = -1;
        batteryReported = false;
        autoConnect = true;
        appUpdateAvailable = false;
        voiceEnabled = true;
    }

    public int getDeviceMode() {

        return deviceMode;
    }

    public boolean isPwmRunning() {
        return pwmRunning;
    }

    /**
     * Exit from the menu: notifications stop and the screens and PwmService are told to finish.
     */
    public void exit() {
        // isExiting reports this from now on, and nothing in this class clears it.
        exiting = true;
        NotificationBox.getInstance(this).removeAllNotifications();
        stopPwmService();
    }

    public boolean isExiting() {
        return exiting;
    }

    public boolean isNotificationDisabled() {
        // True when notifications for the app are turned off in system settings.
        return !NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Notifications wait while the headset firmware is being updated.
     */
    public boolean isNotificationBlocked() {
        return updating || otaUpdating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setOtaUpdating(boolean otaUpdating) {
        this.otaUpdating = otaUpdating;
    }

    public int getConnectionState() {
        // Maps the flag onto the platform's profile constants, STATE_CONNECTED (2) or
        // STATE_DISCONNECTED (0).
        return headsetConnected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean isShowMain() {
        return showMain;
    }

    public void setShowMain(boolean showMain) {
        this.showMain = showMain;
    }

    /**
     * A headset is ours when its address lies in one of the product ranges.
     */
    public boolean isDeviceVerified() {
        // Also false when no address is stored or the product list is empty.
        return deviceAddress != null && findProduct(deviceAddress) != null;
    }

    public boolean isDeviceInfoReady() {
        return deviceInfo != null;
    }

    /**
     * The headset's own firmware version is known: its device-info frame has set the N2 device's
     * version code (N2Device.setSwVer). The server's answer is getBtVersion.
     */
    public boolean isVersionChecked() {
        return n2Device != null && n2Device.getVersionCode() > 0;
    }

    /**
     * Firmware updates are offered for the models in the server's model list.
     */
    public boolean isBtUpdateSupported() {
        // The product model is compared with DeviceType.getType through findDeviceType.
        return deviceInfo != null && findDeviceType(deviceInfo.getProductModel()) != null;
    }

    public boolean hasCachedDevice() {
        return deviceAddress != null;
    }

    public boolean isUpdateReminderEnabled() {
        // The inverse of isNotificationBlocked, so reminders are off while either update flag is
        // set.
        return !isNotificationBlocked();
    }

    /**
     * The app has no language choice of its own, so the menu follows the system locale (-1).
     */
    public int getLanguageSetting() {
        return -1;
    }

    public int getNetType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Returns a ConnectivityManager type constant, or -1 when there is no manager, no active
        // network or a network that is not connected. TYPE_MOBILE is 0, so 0 means mobile data,
        // not no network.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public String getOnlineMusicCache() {
        return onlineMusicCache;
    }

    public void setOnlineMusicCache(String onlineMusicCache) {
        this.onlineMusicCache = onlineMusicCache;
    }

    public void setAwaitingData(boolean awaitingData) {
        this.awaitingData = awaitingData;
    }
    /**
     * True only for deviceMode 2.
     */
    public boolean isInSpecialMode() {
        return (getDeviceMode() == 2);
    }

    public void releaseWakeLock() {
        DebugLog.debug("xjp", "releaseWakeLock----------------------");
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isPending() {
        return pending;
    }

    public int getMobilePlayChoice() {
        return mobilePlayChoice;
    }


    public boolean isSyncing() {

        return syncing;
    }
}
