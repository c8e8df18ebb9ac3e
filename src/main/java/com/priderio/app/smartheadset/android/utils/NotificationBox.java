/*
 * Builds and posts the app's status-bar notifications: a plain app notice, a music notification
 * with playback buttons and a headset battery bar, a "burning" notification, a verify notice and
 * an alarm. The app notice, burning and music notifications share id 2541, and notificationType
 * records which of them was posted last; verify uses 545 and alarm 369. Each show method first
 * checks the application's exiting, disabled and blocked flags. It then fetches the
 * NotificationManager if needed, builds its Notification once and caches it, updates fields or
 * RemoteViews and reposts. Only getInstance creates the API 26+ channel, so it must run before any
 * post.
 */
package com.priderio.app.smartheadset.android.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.List;

/**
 * Keeps one cached Notification per kind and reuses it across calls. Callers are expected to go
 * through getInstance, so that the shared instance exists and, on API 26+, so does its channel.
 */
public class NotificationBox {


    /**
     * Built once by initAppNotification. Later calls change only the ticker, category, icon and
     * ticker view, so its content title and text stay those of the first call.
     */
    private Notification appNotification;
    /**
     * Set back to null by showMusicNotification when the battery level moves between negative and
     * non-negative, which makes initMusicNotification build a new one on the same call.
     */
    private Notification musicNotification;
    /**
     * Created by the first showBurningNotification. Later calls replace its contentView,
     * contentIntent and tickerView in place and post it again under 2541.
     */
    private Notification burningNotification;
    /**
     * Built once. Its content text stays that of the first call, while the ticker, category, time,
     * intent, sound and vibration are set again on every post.
     */
    private Notification alarmNotification;

    /**
     * On API 26+ this is fetched by getInstance; otherwise each show or remove method fetches it
     * lazily. It stays null until one of them runs.
     */
    private NotificationManager notificationManager;

    /**
     * Created on the first getInstance call with the Context given then. Contexts passed on later
     * calls are not used.
     */
    private static NotificationBox instance = null;
    // What is currently shown under id 2541: 0 app info, 1 burning, 2 music.
    public static int notificationType = 0;

    private Context context;
    /**
     * Captured at construction. It holds the same value as Build.VERSION.SDK_INT, which some
     * checks below read directly instead.
     */
    private int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Used both as the channel group id and as the channel id. Every builder on API 26+ is pointed
     * at this channel.
     */
    private static String channelId = "onemore_channel_01";
    /**
     * The battery level used for the last music post, or -1 before any post. Only its sign is
     * compared: a change between negative and non-negative forces a rebuild of musicNotification.
     */
    private int lastMusicState = -1;

    /**
     * Built on the first showVerifyNotification with non-empty text, then reused for every later
     * post under id 545.
     */
    private Notification verifyNotification;


    /**
     * Only stores the context. It neither fetches the NotificationManager nor creates the channel;
     * getInstance does both.
     */
    public NotificationBox(Context context) {
        DebugLog.debug("dev", "new NotificationBox");
        this.context = context;
    }

    /**
     * Creates the shared instance lazily. On API 26+, the first call also fetches the manager and
     * registers a channel group and a low-importance channel, both under channelId. Later calls
     * return the cached instance and do not touch the channel again.
     */
    public static NotificationBox getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationBox(context);
            if (instance.notificationManager == null && Build.VERSION.SDK_INT >= 26) {
                instance.notificationManager =
                        (NotificationManager) instance.context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannelGroup group = new NotificationChannelGroup(channelId,"Sample Audio");
                instance.notificationManager.createNotificationChannelGroup(group);
                // IMPORTANCE_LOW on this channel governs alerting for every notification posted to
                // it on API 26+.
                NotificationChannel channel = new NotificationChannel(channelId, "Sample Audio",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setGroup(channelId);
                instance.notificationManager.createNotificationChannel(channel);
            }
        }

        return instance;
    }

    /**
     * Returns the cached app notification for use as a foreground notification, without posting
     * it. initAppNotification assigns appNotification on both of its build paths, so the fields
     * below are always written to a real object. The title and subtitle reach its content text
     * only on the first build; here they set only the ticker and category.
     */
    public Notification getForegroundNotification(String title, String subtitle) {

        DebugLog.debug("dev", "getForegroundNotification");
        initAppNotification(title, subtitle);
        if (appNotification != null) {
            appNotification.icon = R.mipmap.ic_launcher;
        }

        appNotification.tickerText = title;
        appNotification.category = subtitle;
        appNotification.icon = R.mipmap.ic_launcher;
        return appNotification;
    }


    /**
     * Cancels id 545 only. The cached verifyNotification is kept, and the next
     * showVerifyNotification reuses it.
     */
    public void removeVerifyNotification(){
        DebugLog.debug("dev", "RemoveVerifyNotification");
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager != null) {
            notificationManager.cancel(545);
        }
    }

    /**
     * Posts under id 545 when either the title or the subtitle is non-empty; when both are null or
     * empty it does nothing. The notification is built once. Every call then refreshes its tap
     * intent, ticker, category and timestamp before posting it again.
     */
    public void showVerifyNotification(String title, String subtitle,Intent intent) {
        DebugLog.debug("dev", "NotificationVerifyInfo");

        // Every public show method starts with this gate on the application flags and returns
        // before any notification work if one is set.
        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }

        if((title != null && !title.isEmpty())|| (subtitle != null && !subtitle.isEmpty())) {

            if (notificationManager == null) {
                notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The builder's content text is set only on this first build. Later subtitles change
            // the category field but not the text shown.
            if (verifyNotification == null) {
                if (sdkVersion >= 16) {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setTicker(title);
                    builder.setContentText(subtitle);
                    builder.setCategory(subtitle);
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder.setChannelId(channelId);
                    }
                    verifyNotification = builder.build();
                } else {
                    verifyNotification = new Notification(R.mipmap.ic_launcher,
                            title, System.currentTimeMillis());
                }

            }

            // Request code 0 with FLAG_UPDATE_CURRENT: when the new intent matches the previous
            // one, its extras replace those in the existing PendingIntent, so a tap launches the
            // latest intent. FLAG_IMMUTABLE stops the receiver from changing it.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) ;

            verifyNotification.contentIntent = pendingIntent;

            verifyNotification.tickerText = title;
            verifyNotification.category = subtitle;
            // A fresh timestamp on each call, so the reposted notice shows the time of this call.
            verifyNotification.when = System.currentTimeMillis();
            verifyNotification.icon = R.mipmap.ic_launcher;

            boolean mCanCreatNoti = true;
            if(SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                    ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()){
                mCanCreatNoti = false;
            }

            if (mCanCreatNoti && notificationManager != null) {
                // Cancelling first removes the old entry, so notify posts a new one instead of
                // updating the existing one in place.
                notificationManager.cancel(545);
                notificationManager.notify(545, verifyNotification);
            }
        }
    }


    /**
     * Shows the burning notification under the shared id 2541, using the headset battery level
     * read from the application. On first use it builds the notification around noti_burn_layout.
     * After that it fills a new RemoteViews and assigns it to the cached object. Below API 15 it
     * falls back to the app notice.
     */
    public void showBurningNotification(String title, String subtitle, boolean isPlay) {

        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }
        DebugLog.debug("dev", "NotificationBurningInfo");
        // Read once per call. A level of zero or less hides the battery area in
        // fillBurningRemoteViews, and so does an unreported battery.
        int batteryLevel = SmartHeadsetAppliaction.getInstance().getBatteryLevel();

        if (sdkVersion >= 15) {
            if (notificationManager == null) {
                notificationManager =
                        (NotificationManager) this.context.getSystemService(
                                Context.NOTIFICATION_SERVICE);
            }

            if (burningNotification == null) {
                DebugLog.debug("dev", "new burningNotification");
                if (sdkVersion >= 16) {

                    Notification.Builder builder = new Notification.Builder(context);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                            R.layout.noti_burn_layout);
                    fillBurningRemoteViews(remoteViews, title, subtitle, batteryLevel, isPlay);
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder.setChannelId(channelId);
                    }
                    // createContentIntent returns null, so no content intent is attached here. The
                    // ongoing flag set on this first build carries over to every later update.
                    builder.setContentIntent(createContentIntent())
                            .setContent(remoteViews)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true)
                            .setTicker("burning");
                    burningNotification = builder.build();
                } else {

                    burningNotification = new Notification(R.mipmap.ic_launcher,
                            "Start SmartHeadset", System.currentTimeMillis());
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                            R.layout.noti_burn_layout);
                    fillBurningRemoteViews(remoteViews, title, subtitle, batteryLevel, isPlay);
                    burningNotification.contentView = remoteViews;
                    burningNotification.contentIntent = createContentIntent();
                    burningNotification.tickerText = "burning";
                }
                // tickerView is set after either build path. The update branch below sets it again
                // on every call.
                burningNotification.tickerView = createFloatingViews();

                // If slot 2541 last held the app notice or the music notification, it is cancelled
                // first so the burning one is posted fresh. notificationType then records 1.
                if (notificationType != 1) {
                    notificationManager.cancel(2541);
                }
                notificationManager.notify(2541, burningNotification);
                notificationType = 1;

            } else {

                // Update path: contentView, contentIntent and tickerView are replaced on the
                // cached object before posting it again. Settings made at build time, such as the
                // small icon and ticker text, stay as they were.
                DebugLog.debug("dev", "update burningNotification-----------------------------");
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.noti_burn_layout);
                fillBurningRemoteViews(remoteViews, title, subtitle, batteryLevel, isPlay);
                burningNotification.contentView = remoteViews;
                burningNotification.contentIntent = createContentIntent();
                burningNotification.tickerView = createFloatingViews();

                if (notificationType != 1) {
                    notificationManager.cancel(2541);
                }
                notificationManager.notify(2541, burningNotification);
                notificationType = 1;
            }
        } else {
            // Below API 15 the app name replaces the title. showAppInfoNotification then drops the
            // call if subtitle is null or empty.
            showAppInfoNotification(context.getResources().getString(R.string.app_name), subtitle);
        }
    }

    /**
     * Posts the plain app notice under 2541, but only when both title and subtitle are non-empty.
     * The notification is built once by initAppNotification, so its content title and text come
     * from the first successful call. Later calls update the ticker text and category.
     */
    public void showAppInfoNotification(String title, String subtitle) {
        DebugLog.debug("dev", "NotificationAppInfo");
        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }

        if((title != null && !title.isEmpty())&& (subtitle != null && !subtitle.isEmpty())) {

            initAppNotification(title, subtitle);
            if (appNotification == null) {
                return;
            }

            appNotification.icon = R.mipmap.ic_launcher;
            appNotification.tickerText = title;
            appNotification.category = subtitle;

            // initAppNotification fetched the manager. If it is still null, nothing is posted and
            // notificationType keeps its old value.
            if (notificationManager != null) {
                appNotification.tickerView = createFloatingViews();
                // Same slot handoff as for burning: cancel when another kind was posted last, then
                // record 0.
                if (notificationType != 0) {
                    notificationManager.cancel(2541);
                }
                notificationManager.notify(2541, appNotification);
                notificationType = 0;

            }
        }
    }

    /**
     * Shows the music notification under 2541. A null or empty title shows the generic running
     * notice through notifyAppInfo instead. Otherwise the battery level decides whether the cached
     * notification is discarded; initMusicNotification then builds or refreshes it and the id is
     * posted again. Below API 15 it posts the app notice, with the artist as subtitle.
     */
    public void showMusicNotification(String title, String artist, boolean isPlay,
                                    boolean isCollected, MusicInfo music, Bitmap bmpLocal) {
        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }
        DebugLog.debug("dev", " NotificationMusicInfo mTitle = " + title);
        DebugLog.debug("dev", " NotificationMusicInfo mArtist = " + artist);
        DebugLog.debug("dev", " NotificationMusicInfo isPlay = " + isPlay);
        DebugLog.debug("dev", " NotificationMusicInfo isCollected = " + isCollected);
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) this.context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
        }

        if ((title == null || title.isEmpty())) {
            notifyAppInfo();
        } else {

            if (sdkVersion >= 15) {
                int batteryLevel = SmartHeadsetAppliaction.getInstance().getBatteryLevel();
                // Rebuild when the battery level switches between known and unknown (layout changes).
                if (((lastMusicState < 0) && (batteryLevel >= 0))
                        || ((lastMusicState >= 0) && (batteryLevel < 0))) {
                    // Example: with lastMusicState at -1, a level of 80 discards the cache and a
                    // new notification is built. A following level of 60 keeps it, and only the
                    // views are refreshed. A later -1 discards it again. A level of 0 counts as
                    // known here, while buildRemoteViews picks noti_layout for it.
                    musicNotification = null;
                }

                initMusicNotification(title, artist, isPlay, batteryLevel,
                        isCollected, music, bmpLocal);
                // Cancel when the slot last held the app notice or the burning notification, then
                // record 2.
                if (notificationType != 2) {
                    notificationManager.cancel(2541);
                }

                notificationManager.notify(2541, musicNotification);
                notificationType = 2;
                // Stored after posting, so the next call compares against the level of this post.
                lastMusicState = batteryLevel;
            } else {
                showAppInfoNotification(title, artist);
            }
        }
    }


    /**
     * Clears the shared slot 2541, removing whichever of the app notice, burning or music
     * notification is showing. Cached notifications and notificationType are kept, so the next
     * show call reuses them.
     */
    public void removePlayNotification(){
        DebugLog.debug("dev", "RemovePlayNotification");
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) this.context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager != null) {
            notificationManager.cancel(2541);
        }
    }

    /**
     * Cancels id 5421, the verify slot 545, the alarm slot 369 and the shared slot 2541. Cached
     * notifications and notificationType are left unchanged.
     */
    public void removeAllNotifications(){
        DebugLog.debug("dev", "RemoveAllNotification");
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) this.context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
        }

        if (notificationManager != null) {
            notificationManager.cancel(5421);
            notificationManager.cancel(545);
            notificationManager.cancel(369);
            notificationManager.cancel(2541);
        }
    }


    /**
     * Posts an alerting notice under 369, with the default notification sound and a vibration
     * pattern. It skips the post when this process is in the foreground and its own activity is on
     * top. It needs a non-empty title or subtitle.
     */
    public void showAlarmNotification(String title, String subtitle) {
        DebugLog.debug("dev", "NotificationAlarm");
        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }

        ActivityManager mActivityManager =
               (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(mActivityManager != null) {
            // Only the most recent task is checked. While the app is in the foreground and that
            // task's top activity belongs to this package, the alarm is suppressed.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos =
                    mActivityManager.getRunningTasks(1);
            // getMyMemoryState fills in the importance of the calling process only, so
            // IMPORTANCE_FOREGROUND here refers to this app.
            ActivityManager.RunningAppProcessInfo processInfo =
                    new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            // No alarm notification while one of this app's tasks is on top.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);
                if (taskInfo.topActivity != null
                        && taskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
                    DebugLog.debug("NotificationAlarm topActivity.getPackageName() = "
                            + taskInfo.topActivity.getPackageName());
                    DebugLog.debug("NotificationAlarm mContext.getPackageName() = "
                            + context.getPackageName());
                    return;
                }
            }
        }

        if ((title != null && !title.isEmpty()) ||(subtitle != null && !subtitle.isEmpty())) {
            if (notificationManager == null) {
                notificationManager =
                        (NotificationManager) this.context.getSystemService(
                                Context.NOTIFICATION_SERVICE);
            }
            // The content text is fixed at this first build. Each later call refreshes only the
            // ticker, category, time, intent, sound and vibration.
            if (alarmNotification == null) {
                if (sdkVersion >= 16) {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setTicker(title);
                    builder.setContentText(subtitle);
                    builder.setCategory(subtitle);
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder.setChannelId(channelId);
                    }
                    builder.setAutoCancel(true);
                    // On API 23+ the small icon is set again as an Icon object built from the same
                    // resource, replacing the resource id set above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Icon icon =
                                Icon.createWithResource(SmartHeadsetAppliaction.getInstance(),
                                        R.mipmap.ic_launcher);
                        builder.setSmallIcon(icon);
                    }
                    alarmNotification = builder.build();

                } else {
                    alarmNotification = new Notification(R.mipmap.ic_launcher,
                            title, System.currentTimeMillis());

                }
            }


            alarmNotification.contentIntent = createContentIntent();

            alarmNotification.tickerText = title;
            alarmNotification.category = subtitle;
            alarmNotification.when = System.currentTimeMillis();
            alarmNotification.icon = R.mipmap.ic_launcher;
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            alarmNotification.sound = uri;
            // The pattern is in milliseconds and alternates off and on: wait 1000, vibrate 800,
            // then pause 400.
            alarmNotification.vibrate = new long[]{1000, 800, 400};


            boolean mCanCreatNoti = true;

            if(SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                    ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()){
                mCanCreatNoti = false;
            }

            if (mCanCreatNoti && notificationManager != null) {
                // Cancelling first makes the alarm post as a new entry under 369 rather than
                // update the old one.
                notificationManager.cancel(369);
                notificationManager.notify(369, alarmNotification);
            }
        }
    }

    /**
     * Builds musicNotification when it is null; otherwise it only swaps the compact and expanded
     * RemoteViews. The first build fixes the large icon, the content intent (null from
     * createDefaultIntent), the ticker view and the ongoing flag. The refresh path leaves these
     * untouched, so a new bmpLocal reaches the views but not the large icon.
     */
    private void initMusicNotification(String mTitle,String mArtist,boolean isPlay,
                     int batteryLevel,boolean isCollected,MusicInfo music,Bitmap bmpLocal){
        DebugLog.debug("dev"," initMusicNotification");
        if (musicNotification == null) {
            DebugLog.debug("dev"," musicNotification == null");
            if (sdkVersion >= 16) {

                RemoteViews remoteViews = buildRemoteViews(mTitle,mArtist,isPlay,batteryLevel, music, bmpLocal);
                Notification.Builder builder = new Notification.Builder(context);
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setChannelId(channelId);
                }
                builder.setContentIntent(createDefaultIntent()).setContent(remoteViews)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(bmpLocal)
                        .setOngoing(true)
                        .setTicker("music is playing");
                    musicNotification = builder.build();
                musicNotification.tickerView = createFloatingViews();
                    if (sdkVersion >= 16) {
                        try {
                            // An exception while building the expanded view is printed and
                            // swallowed, so the notification still posts with only its compact
                            // view.
                            musicNotification.bigContentView = buildBigRemoteViews(
                                    mTitle,mArtist,isPlay,batteryLevel, isCollected, music, bmpLocal);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Legacy constructor path: the compact view, null content intent, ticker view
                    // and ticker text are assigned as fields instead of through a builder.
                    musicNotification = new Notification(R.mipmap.ic_launcher,
                        "Start SmartHeadset", System.currentTimeMillis());

                RemoteViews remoteViews = buildRemoteViews(mTitle,mArtist,isPlay,batteryLevel, music, bmpLocal);
                musicNotification.contentView = remoteViews;
                musicNotification.contentIntent = createDefaultIntent();
                musicNotification.tickerView = createFloatingViews();
                musicNotification.tickerText = "music is playing";
                if (sdkVersion >= 16) {
                    try {
                        musicNotification.bigContentView = buildBigRemoteViews(
                                mTitle,mArtist,isPlay,batteryLevel, isCollected, music, bmpLocal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                }
            } else {
            // Refresh path: a new compact view replaces contentView on the cached object. Its
            // layout follows the new battery level.
            RemoteViews remoteViews = buildRemoteViews(mTitle,mArtist,isPlay,batteryLevel, music, bmpLocal);
            musicNotification.contentView = remoteViews;

            if (sdkVersion >= 16) {
                try {
                    // If the expanded view fails here, the earlier bigContentView stays in place.
                    musicNotification.bigContentView = buildBigRemoteViews(
                            mTitle,mArtist,isPlay,batteryLevel, isCollected, music, bmpLocal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }
        }

    /**
     * Returns null. The burning and alarm notifications that take this value carry no content
     * PendingIntent.
     */
    private PendingIntent createContentIntent() {
        return null;
    }

    /**
     * Returns null, so the music notification carries no content PendingIntent.
     */
    private PendingIntent createDefaultIntent() {
        return null;
    }

    /**
     * Each call inflates a new RemoteViews of floating_func_layout. It is set as tickerView on the
     * app notice, burning and music notifications.
     */
    private RemoteViews createFloatingViews() {

        RemoteViews remoteViews = null;
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.floating_func_layout);
        return remoteViews;
    }

    /**
     * Shows the app notice with the app name and the running text, both taken from resources.
     */
    private void notifyAppInfo() {
        DebugLog.debug("dev", "NotifAppInfo");
        if(SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()){
            return;
        }
        showAppInfoNotification(context.getResources().getString(R.string.app_name),
                context.getResources().getString(R.string.notification_text_running));
    }


    /**
     * Fetches the manager if needed and builds appNotification once. On API 16+ the builder sets
     * minimum priority and auto-cancel. The legacy constructor below uses the app name as ticker
     * and ignores the title and subtitle.
     */
    private void initAppNotification(String title, String subtitle) {
        DebugLog.debug("dev", "initAppNotificationManager");
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) this.context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
        }
        if (appNotification == null) {
            if (sdkVersion >= 16) {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentText(subtitle);
                builder.setContentTitle(title);
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setChannelId(channelId);
                }
                builder.setWhen(System.currentTimeMillis());
                builder.setPriority(Notification.PRIORITY_MIN);
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setAutoCancel(true);
                appNotification = builder.build();
            } else {
                appNotification = new Notification(
                        R.mipmap.ic_launcher, context.getString(R.string.app_name), System.currentTimeMillis());
            }
        }
    }


    /**
     * Chooses big_noti_layout1 only when the battery is reported and the level is positive;
     * otherwise it uses big_noti_layout. fillBigMusicRemoteViews applies the same test, so the
     * chosen layout and the battery visibility agree.
     */
    private RemoteViews buildBigRemoteViews(String title, String subtitle, boolean isPlay, int batteryLevel, boolean isCollected, MusicInfo lastMusicInfo, Bitmap appIconBitmap) {
        RemoteViews bigRemoteViews;
        if (SmartHeadsetAppliaction.getInstance().isBatteryReported() && batteryLevel > 0) {
            bigRemoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.big_noti_layout1);
        } else {
            bigRemoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.big_noti_layout);
        }
        fillBigMusicRemoteViews(bigRemoteViews, title, subtitle, isPlay, batteryLevel, isCollected, lastMusicInfo, appIconBitmap);
        return bigRemoteViews;
    }

    /**
     * fillMusicRemoteViews still checks isBatteryReported. With a positive level but no report,
     * noti_layout1 is used with battery_layout hidden.
     */
    private RemoteViews buildRemoteViews(String title, String subtitle, boolean isPlay, int batteryLevel, MusicInfo lastMusicInfo, Bitmap appIconBitmap) {
        RemoteViews remoteViews;
        // Only a positive level picks noti_layout1. Zero and negative levels use noti_layout,
        // whatever isBatteryReported says.
        if (batteryLevel <= 0) {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.noti_layout);

        } else {
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.noti_layout1);
        }
        fillMusicRemoteViews(remoteViews, title, subtitle, isPlay, batteryLevel, lastMusicInfo, appIconBitmap);
        return remoteViews;
    }

    /**
     * Fills the expanded music view: title, subtitle, play or pause icon, battery area, favourite
     * icon and cover image. It then wires click broadcasts onto the buttons.
     */
    private void fillBigMusicRemoteViews(RemoteViews remoteViews,
                                         String title, String subtitle, boolean isPlay,
                                         int batteryLevel, boolean isCollected,
                                         MusicInfo lastMusicInfo, Bitmap appIconBitmap) {
        remoteViews.setTextViewText(R.id.content_title, title);
        remoteViews.setTextViewText(R.id.content_info, subtitle);
        if (isPlay) {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_pause);
        } else {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_start);
        }

        // The battery text is the resource prefix followed by the level and a percent sign, so 72
        // shows the prefix then "72%".
        if (SmartHeadsetAppliaction.getInstance().isBatteryReported() && batteryLevel > 0) {
            remoteViews.setViewVisibility(R.id.battery_layout, View.VISIBLE);
            remoteViews.setTextViewText(R.id.battery_text,
                    context.getResources().getString(R.string.bluetooth_headset_battery)
                            + batteryLevel + "%");
            remoteViews.setProgressBar(R.id.battery_progress_red,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_yellow,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_green,
                    100, batteryLevel, false);
            // Colour by level: 1 to 30 red, 31 to 50 yellow, 51 and up green. For example, 45
            // fails the first test and passes the second, so only the yellow bar shows. All three
            // bars carry the same progress out of 100, so changing colour only changes visibility.
            if (batteryLevel <= 30) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else if (batteryLevel <= 50) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.VISIBLE);
            }
        } else {
            remoteViews.setViewVisibility(R.id.battery_layout, View.GONE);
        }

        if (isCollected) {
            remoteViews.setImageViewResource(R.id.favor, R.drawable.icon_dorpdown_love_hover);
        } else {
            remoteViews.setImageViewResource(R.id.favor, R.drawable.icon_dorpdown_love);
        }
        // Cover order: first the artwork read from the saved file path, then the passed bitmap,
        // then default_cover. Both inner branches decode default_cover, so a picture URL does not
        // change the result.
        if (lastMusicInfo != null) {

            Bitmap bmpLocal = AudioArtworkLoader.loadArtwork(lastMusicInfo.getSavePath());
            if (bmpLocal != null) {
                remoteViews.setBitmap(R.id.image, "setImageBitmap", bmpLocal);
            } else if (appIconBitmap != null) {
                remoteViews.setBitmap(R.id.image, "setImageBitmap", appIconBitmap);

            } else {
                if (lastMusicInfo.getPicUrl() != null
                        || (lastMusicInfo.getMusic() != null
                        && lastMusicInfo.getMusic().mPicBig != null)) {
                    Bitmap defaultBitmap =
                            BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);

                    if (defaultBitmap != null) {
                        remoteViews.setBitmap(R.id.image,
                                "setImageBitmap", defaultBitmap);

                    }
                } else {
                    Bitmap defaultBitmap =
                            BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);

                    if (defaultBitmap != null) {
                        remoteViews.setBitmap(R.id.image,
                                "setImageBitmap", defaultBitmap);
                    }
                }
            }
        } else if (appIconBitmap != null) {
            remoteViews.setBitmap(R.id.image, "setImageBitmap",appIconBitmap);
        } else {
            Bitmap defaultBitmap =
                    BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);
            if (defaultBitmap != null) {
                remoteViews.setBitmap(R.id.image, "setImageBitmap",defaultBitmap);
            }
        }

        // Each button gets a broadcast PendingIntent with request code 0. The distinct action
        // strings keep the PendingIntents separate. The expanded view wires favourite, exit, play,
        // previous and next.
        Intent collectedIntent = new Intent(
                "com.priderio.app.smartheadset.android.ting.collectedbtn.onclick");
        PendingIntent collectedPendIntent =
                PendingIntent.getBroadcast(
                        context, 0, collectedIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.favor, collectedPendIntent);

        Intent exitIntent =
                new Intent("com.priderio.app.smartheadset.android.music.stop.onclick");
        PendingIntent exitPendIntent =
                PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.exit_btn, exitPendIntent);

        Intent playIntent =
                new Intent("com.priderio.app.smartheadset.android.ting.playbtn.onclick");
        PendingIntent playPendIntent =
                PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.play_btn, playPendIntent);

        Intent preIntent =
                new Intent("com.priderio.app.smartheadset.android.ting.previousbtn.onclick");
        PendingIntent prePendIntent =
                PendingIntent.getBroadcast(context, 0, preIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.pre_song, prePendIntent);

        Intent nextIntent =
                new Intent("com.priderio.app.smartheadset.android.ting.nextbtn.onclick");
        PendingIntent nextPendIntent =
                PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.next, nextPendIntent);
    }


    /**
     * Same text, play icon, battery and cover logic as fillBigMusicRemoteViews, but it sets no
     * favourite icon. Only exit, play and next get click intents, so the compact view offers no
     * previous or favourite action.
     */
    private void fillMusicRemoteViews(RemoteViews remoteViews,
                                      String title, String subtitle, boolean isPlay,
                                      int batteryLevel, MusicInfo lastMusicInfo, Bitmap appIconBitmap) {
        DebugLog.debug("dev"," updateMusicRemoteViews");
        remoteViews.setTextViewText(R.id.content_title, title);
        remoteViews.setTextViewText(R.id.content_info, subtitle);

        if (isPlay) {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_pause);
        } else {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_start);
        }
        if (SmartHeadsetAppliaction.getInstance().isBatteryReported() && batteryLevel > 0) {
            remoteViews.setViewVisibility(R.id.battery_layout, View.VISIBLE);
            remoteViews.setTextViewText(R.id.battery_text,
                    context.getResources().getString(R.string.bluetooth_headset_battery)
                            + batteryLevel + "%");
            remoteViews.setProgressBar(R.id.battery_progress_red,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_yellow,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_green,
                    100, batteryLevel, false);
            if (batteryLevel <= 30) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else if (batteryLevel <= 50) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.VISIBLE);
            }

        } else {
            remoteViews.setViewVisibility(R.id.battery_layout, View.GONE);
        }

        if (lastMusicInfo != null) {

            Bitmap bmpLocal = AudioArtworkLoader.loadArtwork(lastMusicInfo.getSavePath());
            if (bmpLocal != null) {
                remoteViews.setBitmap(R.id.image, "setImageBitmap", bmpLocal);
            } else if (appIconBitmap != null) {
                remoteViews.setBitmap(R.id.image, "setImageBitmap", appIconBitmap);

            } else {
                if (lastMusicInfo.getPicUrl() != null
                        || (lastMusicInfo.getMusic() != null
                        && lastMusicInfo.getMusic().mPicBig != null)) {
                    Bitmap defaultBitmap =
                            BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);

                    if (defaultBitmap != null) {
                        remoteViews.setBitmap(R.id.image,
                                "setImageBitmap", defaultBitmap);

                    }
                } else {
                    Bitmap defaultBitmap =
                            BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);

                    if (defaultBitmap != null) {
                        remoteViews.setBitmap(R.id.image,
                                "setImageBitmap", defaultBitmap);
                    }
                }
            }
        } else if (appIconBitmap != null) {
            remoteViews.setBitmap(R.id.image,
                    "setImageBitmap", appIconBitmap);
        } else {
            Bitmap defaultBitmap =
                    BitmapFactory.decodeResource(SmartHeadsetAppliaction.getInstance().getResources(), R.drawable.default_cover);
            if (defaultBitmap != null) {
                remoteViews.setBitmap(R.id.image,
                        "setImageBitmap", defaultBitmap);
            }
        }


        Intent exitIntent =
                new Intent("com.priderio.app.smartheadset.android.music.stop.onclick");
        PendingIntent exitPendIntent =
                PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.exit_btn, exitPendIntent);

        Intent playIntent =
                new Intent("com.priderio.app.smartheadset.android.ting.playbtn.onclick");
        PendingIntent playPendIntent =
                PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.play_btn, playPendIntent);

        Intent nextIntent =
                new Intent("com.priderio.app.smartheadset.android.ting.nextbtn.onclick");
        PendingIntent nextPendIntent =
                PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.next, nextPendIntent);

    }


    /**
     * Fills noti_burn_layout. The title falls back to the app name when null or empty, the
     * subtitle is used as given, and the play icon follows isPlay. If the gate trips, it returns
     * before filling anything, leaving the layout as inflated.
     */
    private void fillBurningRemoteViews(RemoteViews remoteViews,
                                        String title, String subtitle, int batteryLevel, boolean isPlay) {
        if (SmartHeadsetAppliaction.getInstance().isExiting()
                || SmartHeadsetAppliaction.getInstance().isNotificationDisabled()
                ||  SmartHeadsetAppliaction.getInstance().isNotificationBlocked()) {
            return;
        }
        DebugLog.debug("dev", "update updateBurningRemoteViews");
        if (title == null || title.isEmpty()) {
            remoteViews.setTextViewText(R.id.content_title,
                    context.getResources().getString(R.string.app_name));
        } else {
            remoteViews.setTextViewText(R.id.content_title, title);
        }

        remoteViews.setTextViewText(R.id.content_info, subtitle);
        if (isPlay) {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_pause);
        } else {
            remoteViews.setImageViewResource(R.id.play_btn, R.drawable.icon_dropdown_start);
        }

        // Besides battery_layout, battery_text is made visible here. image_marginleft is set
        // opposite to the battery area: hidden while the battery shows, visible when it is hidden.
        if (SmartHeadsetAppliaction.getInstance().isBatteryReported() && batteryLevel > 0) {
            remoteViews.setViewVisibility(R.id.battery_layout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_text, View.VISIBLE);
            remoteViews.setTextViewText(R.id.battery_text,
                    context.getResources().getString(R.string.bluetooth_headset_battery)
                            + batteryLevel + "%");
            remoteViews.setProgressBar(R.id.battery_progress_red,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_yellow,
                    100, batteryLevel, false);
            remoteViews.setProgressBar(R.id.battery_progress_green,
                    100, batteryLevel, false);
            if (batteryLevel <= 30) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else if (batteryLevel <= 50) {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.battery_progress_red, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_yellow, View.GONE);
                remoteViews.setViewVisibility(R.id.battery_progress_green, View.VISIBLE);
            }
            remoteViews.setViewVisibility(R.id.image_marginleft, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.image_marginleft, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.battery_layout, View.GONE);
        }

        // The burning buttons broadcast their own play and stop actions, separate from the music
        // actions. Only play and exit are wired.
        Intent playIntent =
                new Intent("com.priderio.app.smartheadset.android.burn.playbtn.onclick");
        PendingIntent playPendIntent =
                PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.play_btn, playPendIntent);

        Intent exitIntent =
                new Intent("com.priderio.app.smartheadset.android.burn.stop.onclick");
        PendingIntent exitPendIntent =
                PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.exit_btn, exitPendIntent);
    }

}
