/*
 * Wraps an online music SDK for the player: initManagers reads the app key and secret from
 * manifest metadata, initializes the SDK once, signs in with the device id and obtains the
 * playlist, recommendation, new-music and download managers. Several public methods return without
 * doing anything until that has set initialized. Downloads are keyed by the song id parsed as a
 * long plus a bitrate picked by chooseBitrate, so adding, looking up and checking downloads agree
 * on the same key. Hot songs and focus lists are cached in fields, and a hot-music error code of
 * -908 schedules a delayed initManagers(true) through the handler. Sharing builds WeChat requests
 * with that SDK.
 */
package com.priderio.app.smartheadset.android.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.storage.StoragePaths;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.SDKInterface;
import com.ixderex.music.download.DownloadEntry;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.FocusCategory;
import com.ixderex.music.model.FocusCategoryList;
import com.ixderex.music.model.FocusList;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.ShareMusic;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.music.onlinedata.FocusManager;
import com.ixderex.music.onlinedata.FreshMusicManager;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.PlaylistManager;
import com.ixderex.music.onlinedata.RadioManager;
import com.ixderex.music.onlinedata.RecommendManager;

import java.io.File;
import java.util.ArrayList;

//******************************************************************************
public class MusicService
{
    private final String TAG = "xjp";

    private Context context;

    private FocusManager focusManager;
    private FocusList focusList;
    private MusicList hotMusicList;
    
    private LoginManager loginManager;
    private OAuthManager oauthManager;
    private PlaylistManager playlistManager;
    private RecommendManager recommendManager;
    private FreshMusicManager freshMusicManager;
    
    private RadioManager radioManager;

    private DownloadManager downloadManager;
    /**
     * Set only by initSdk and never reset, so initialization happens at most once per instance.
     */
    private boolean initialized = false;
    /**
     * Stays null until initManagers passes its permission check.
     */
    private String savePath = null;
    
    // --------------------------------------------
    public MusicService(Context mContext)
    {
        // The handler field is built during construction with this thread's Looper, so the service
        // must be created on a thread that has one, such as the main thread.
        this.context = mContext;

    } // end of Constructor
    
    // --------------------------------------------
    private String uniqueTransactionId(String type)
    {
        // Example: type "music" gives "music" followed by the current millisecond count; two calls
        // within the same millisecond return the same id.
        String txId;
        if (type == null)
        {
            txId = String.valueOf(System.currentTimeMillis());
        }
        else
        {
            txId = type + System.currentTimeMillis();
        }

        return txId;

    } // end of uniqueTransactionId()
    
    // --------------------------------------------
    public static String chooseBitrate(Music localMusic)
    {
        // Used when the song lists no bitrates at all.
        String ret = "MP3-128K-FTD";
        ArrayList<String> bitrates = localMusic.bitrates;

        if ((bitrates != null) && (bitrates.size() > 0))
        {
            // Falls back to the last listed bitrate, then the loop below prefers "MP3-320K-FTD"
            // wherever it appears.
            ret = bitrates.get(bitrates.size() - 1);

            for (int i = 0; i < bitrates.size(); i++)
            {
                if (!bitrates.get(i).equals("MP3-320K-FTD"))
                {
                    continue;
                }

                ret = bitrates.get(i);
                break;
            }

            // Checks whether the chosen bitrate may be downloaded for this song's exclusivity; any
            // result other than 0 switches to "MP3-128K-FTD" if the song lists it. Example: list
            // ["MP3-128K-FTD", "MP3-320K-FTD"] picks 320K, and a nonzero check turns it into 128K;
            // a list holding only "AAC-48K" keeps that value either way.
            int ret2 = OnlineManagerEngine.getInstance(SmartHeadsetAppliaction.getInstance()).getMusicManager(SmartHeadsetAppliaction.getInstance()).isDownloadValidate(SmartHeadsetAppliaction.getInstance(), localMusic, localMusic.mExclusivity, ret);

            if (ret2 != 0)
            {
                for (int i = 0; i < bitrates.size(); i++)
                {
                    if (!bitrates.get(i).equals("MP3-128K-FTD"))
                    {
                        continue;
                    }

                    ret = bitrates.get(i);
                    break;
                }

            }
        }

        DebugLog.debug("xjp", "getBitrates  mTitle= " + localMusic.mTitle);
        DebugLog.debug("xjp", "getBitrates validate bitrate = " + ret);

        return ret;
        
    } // end of chooseBitrate()
    
    // --------------------------------------------
    private void setupOnline(boolean register)
    {
        // The SDK's partner sign-in, with this phone's id as the partner's user: it saves the
        // member and library ids that the cloud favourites need.
        if (register)
        {
            loginManager.loginByPartnerUID(context, DeviceId.getIMEI(context), null);
        }

    } // end of setupOnline()

    // --------------------------------------------
    private void ensureDownloadManager()
    {

        // The manager is created once; a save path that becomes known later is applied then.
        if (downloadManager == null)
        {
            // Created once and its download database opened; savePath may still be null here when
            // getDownloadManager runs before initManagers.
            downloadManager = DownloadManager.getInstance(context);
            downloadManager.openDownloadDB(context);
            downloadManager.setSavePath(savePath);
            // Starts with continuous downloading off; setContinueDownload can turn it on.
            downloadManager.setCotinueDownload(false);
        }
        else if (savePath != null)
        {
            downloadManager.setSavePath(savePath);
        }
        
    } // end of ensureDownloadManager()
    
    // --------------------------------------------
    public int getDownloadStatus(DownloadEntry entry)
    {
        // A null entry yields the fixed status 189 instead of throwing.
        int ret = 189;

        if (entry != null)
        {
            ret = entry.getDownloadStatus();
        }

        return ret;
        
    } // end of getDownloadStatus()

    // --------------------------------------------
    public DownloadEntry getDownloadEntry(Music music)
    {
        // Throws NumberFormatException when mId is null or not numeric.
        DownloadEntry ret ;

        ArrayList<String> bitrates = music.bitrates;

        if ((bitrates != null) && (bitrates.size() > 0))
        {
            // Uses the same bitrate choice as addDownload2, so the entry is found under the key it
            // was added with as long as chooseBitrate picks the same value again.
            String bitrate = chooseBitrate(music);
            // getDownloadManager also creates the manager when none exists yet, even before
            // initManagers.
            ret = getDownloadManager().getDownloadEntryInfo(Long.parseLong(music.mId), bitrate, false);
           
        }
        else
        {
            ret = getDownloadManager().getDownloadEntryInfo(Long.parseLong(music.mId), "MP3-128K-FTD", false);
        }


        return ret;
        
    } // end of getDownloadEntry()

    // --------------------------------------------
    public void pauseAllDownloads()
    {

        if (getDownloadManager() != null)
        {
            // Calling this before initManagers builds the manager with no save path.
            getDownloadManager().pauseAllDownload();
        }

    } // end of pauseAllDownloads()

    // --------------------------------------------
    public void loadRadioChannel(int radioId, RadioManager.RadioListener listener)
    {
        if (!initialized)
        {
            return;
        }

        // Fetched lazily on the first channel request and reused afterwards.
        if (radioManager == null)
        {
            radioManager = OnlineManagerEngine.getInstance(context).getRadioManager(context);
        }
        
        radioManager.getChannelAsync(radioId, 1, 10, false, listener);
        
    } // end of loadRadioChannel()

    // --------------------------------------------
    public void loadHotMusic(int page, boolean canUseCache, final FreshMusicManager.FreshMusicListener listener)
    {
        // A cached non-empty list is returned for the first page without checking initialized;
        // later pages are always fetched.
        if ((page <= 1) && (hotMusicList != null) && (hotMusicList.getItems() != null) && (hotMusicList.getItems().size() > 0))
        {
            listener.onGetHotMusic(hotMusicList);
            return;
        }

        // When not initialized or the new-music manager was never obtained, the listener is never
        // called.
        if (initialized && (freshMusicManager != null))
        {
            // Cleared before the request, so getHotMusicList returns null until the callback
            // arrives.
            hotMusicList = null;
            // The SDK takes the number of songs from the start of the list: the pages up to this
            // one, 10 songs a page.
            freshMusicManager.getHotMusicAsync(context, page * 10, canUseCache, new FreshMusicManager.FreshMusicListener()
            {

                // --------------------------------------------
                @Override
                public void onGetFreshMusic(MusicList freshMusicList)
                {
                   
                    if (freshMusicList.getErrorCode() == -908)
                    {
                        // Removing first keeps only one pending re-init, so repeated errors within
                        // 500 ms trigger a single initManagers(true).
                        handler.removeMessages(63);
                        handler.sendEmptyMessageDelayed(63, 500L);
                    }

                    // New-music results are passed on without being cached.
                    listener.onGetFreshMusic(freshMusicList);

                } // end of onGetFreshMusic()

                // --------------------------------------------
                @Override
                public void onGetHotMusic(MusicList musicList)
                {
                    DebugLog.debug(TAG, "MusicList = " + musicList.toString());
                    if (musicList.getErrorCode() == -908)
                    {
                        handler.removeMessages(63);
                        handler.sendEmptyMessageDelayed(63, 500L);
                    }

                    // Cached even when it carries an error, but the first-page shortcut above only
                    // reuses it when it has items.
                    hotMusicList = musicList;
                    listener.onGetHotMusic(musicList);

                } // end of onGetHotMusic()

            });
        }

    } // end of loadHotMusic()

    // --------------------------------------------
    public void shareMusic(final Activity activity, long musicId, String playPositionId)
    {
        if (!initialized)
        {
            return;
        }

        // The callback runs once the SDK has the song's share data; nothing is sent if that never
        // arrives.
        OnlineManagerEngine.getInstance(activity).getMusicManager(activity).shareMusicAsync(musicId, playPositionId, new MusicManager.ShareListener()
        {
            public void onShareMusic(ShareMusic shareMusic)
            {
                // The WeChat API object is created and registered again on every share.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");

                api.registerApp("YOUR_WECHAT_APP_ID");

                // The install check is only logged; the request is sent regardless.
                boolean isWXAppInstalled = api.isWXAppInstalled();
                DebugLog.debug(TAG, "isWXAppInstalled = " + isWXAppInstalled);
                DebugLog.debug(TAG, "onShareMusic = " + shareMusic.toString());

                WXMusicObject music = new WXMusicObject();
                music.musicUrl = shareMusic.mItemUrl;
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = music;

                msg.title = shareMusic.mName;

                msg.description = shareMusic.mDescription;

                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
                // The thumbnail is always the launcher icon, not the album picture.
                msg.thumbData = AppUtils.bitmapToPng(bmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = MusicService.this.uniqueTransactionId("music");
                req.message = msg;
                // Scene 1 posts to the WeChat Moments timeline, while shareMusicInfo's text share
                // uses scene 0, a chat.
                req.scene = 1;
                
                api.sendReq(req);

            } // end of onShareMusic()
            
        });
        
    } // end of shareMusic()

    // --------------------------------------------
    public void shareMusicInfo(final Activity activity, MusicInfo musicInfo)
    {
        if (!initialized)
        {
            return;
        }

        // Songs without an SDK id are shared as plain text; others go through shareMusic with
        // their id.
        if ((musicInfo.getMusic() == null) || (musicInfo.getMusic().mId == null))
        {
            IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");

            api.registerApp("YOUR_WECHAT_APP_ID");

            boolean isWXAppInstalled = api.isWXAppInstalled();
            DebugLog.debug(TAG, "isWXAppInstalled = " + isWXAppInstalled);

            // Example: name "Song" and singer "A" give "Song  A", with two spaces.
            String text = musicInfo.getMusicName() + "  " + musicInfo.getMusicSinger();

            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = activity.getResources().getString(R.string.app_name);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = uniqueTransactionId("text");
            req.message = msg;
            req.scene = 0;
            api.sendReq(req);

        }
        else
        {
            // The id must parse as a long; no play position is passed.
            shareMusic(activity, Long.parseLong(musicInfo.getMusic().mId), null);
        }
        

    } // end of shareMusicInfo()

    // --------------------------------------------
    public void loadFocusList(final Activity activity, final FocusManager.FocusListener listener)
    {
        if (!initialized)
        {
            return;
        }

        // A cached non-empty list is handed back synchronously; category and node callbacks are
        // not repeated from cache.
        if ((focusList != null) && (focusList.getItems() != null) && (focusList.getItems().size() > 0))
        {
            listener.onGetFocusList(focusList);

        }
        else
        {
            // With no cache and a null activity, the listener is never called.
            if (activity != null)
            {
                if (focusManager == null)
                {
                    focusManager = OnlineManagerEngine.getInstance(activity).getFocusManager(activity);
                }

                focusManager.getFocusListAsync(activity, false, new FocusManager.FocusListener()
                {

                    // --------------------------------------------
                    @Override
                    public void onGetFocusCategory(FocusCategoryList focusCategoryList)
                    {
                        listener.onGetFocusCategory(focusCategoryList);

                    } // end of onGetFocusCategory()

                    // --------------------------------------------
                    @Override
                    public void onGetFocusList(FocusList list)
                    {
                        // Cached even when empty, so an empty result is fetched again on the next
                        // call.
                        focusList = list;
                        listener.onGetFocusList(focusList);
                        
                    } // end of onGetFocusList()

                    // --------------------------------------------
                    @Override
                    public void onGetFocusNode(FocusCategory category)
                    {
                        listener.onGetFocusNode(category);
                        
                    } // end of onGetFocusNode()
                    
                });
                
            }
            
        }
        
    } // end of loadFocusList()

    // --------------------------------------------
    public void initManagers(boolean useCache)
    {
        // Obtained even when the permission check below fails.
        oauthManager = OAuthManager.getInstance(context);

        // From API 23 the phone-state permission must be granted at run time; without it nothing
        // else is set up, initialized stays false and the guarded methods stay no-ops.
        if (Build.VERSION.SDK_INT >= 23)
        {
            int hasWriteContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED)
            {
                loginManager = LoginManager.getInstance(context);
                initSdk();
                // The useCache flag is passed on as setupOnline's register flag, so true means
                // signing in again.
                setupOnline(useCache);

                playlistManager = OnlineManagerEngine.getInstance(context).getPlayListManager(context);
                recommendManager = OnlineManagerEngine.getInstance(context).getRecommendManager(context);
                freshMusicManager = OnlineManagerEngine.getInstance(context).getFreshMusicManager(context);

                // Set before ensureDownloadManager so a manager created earlier by
                // getDownloadManager receives the path now.
                savePath = StoragePaths.getDownloadPath();
                ensureDownloadManager();
            }
            
        }
        else
        {
            // Below API 23 permissions are granted at install time, so setup runs unconditionally.
            loginManager = LoginManager.getInstance(context);
            initSdk();
            setupOnline(useCache);

            playlistManager = OnlineManagerEngine.getInstance(context).getPlayListManager(context);
            recommendManager = OnlineManagerEngine.getInstance(context).getRecommendManager(context);
            freshMusicManager = OnlineManagerEngine.getInstance(context).getFreshMusicManager(context);

            savePath = StoragePaths.getDownloadPath();
            ensureDownloadManager();

        }
        

    } // end of initManagers()

    // --------------------------------------------
    public boolean deleteMusicFile(MusicInfo musicInfo)
    {
        boolean ret = false;
       

        String path = "";
        // Sources are tried in order: an existing saved file, then the SDK download entry's path
        // even if that file is gone, then the music URL when it names an existing local file.
        if ((musicInfo.getSavePath() != null) && (AppUtils.fileExists(musicInfo.getSavePath())))
        {
            path = musicInfo.getSavePath();
        }
        else if (musicInfo.getMusic() != null)
        {
            DownloadEntry entry = getDownloadEntry(musicInfo.getMusic());
            if (entry != null)
            {
                path = entry.getFullPath();
            }
        }
        else if ((musicInfo.getMusicUrl() != null) && AppUtils.fileExists(musicInfo.getMusicUrl()))
        {
           path = musicInfo.getMusicUrl();
        }

        // Logged at error level on every call.
        DebugLog.error(TAG, "delMusic path = " + path);

        // delete music
        if ((path != null) && !path.isEmpty())
        {
            ret = AppUtils.deleteFile(path);
        }
        
        return ret;
        
    } // end of deleteMusicFile()

    // --------------------------------------------
    public void resumeAllDownloads()
    {
        if (getDownloadManager() != null)
        {
            getDownloadManager().resumeAllDownload();
        }

    } // end of resumeAllDownloads()

    // --------------------------------------------
    public void addDownload2(Music music)
    {
        DebugLog.debug(TAG, "addDownload music = " + music.mTitle);

        // Silently ignored until initialized.
        if (initialized && (getDownloadManager() != null))
        {
            ArrayList<String> bitrates = music.bitrates;

            if ((bitrates != null) && (bitrates.size() > 0))
            {
                String bitrate = chooseBitrate(music);
                
                // The song id must parse as a long.
                getDownloadManager().addDownload(Long.parseLong(music.mId), bitrate, false);
            }
            else
            {
                getDownloadManager().addDownload(Long.parseLong(music.mId), "MP3-128K-FTD", false);
            }
            
        }

    } // end of addDownload2()

    // --------------------------------------------
    public void setContinueDownload(boolean downloadAllOrOne)
    {
        if (getDownloadManager() != null)
        {
            // The flag name comes from the SDK method as spelled.
            getDownloadManager().setCotinueDownload(downloadAllOrOne);
        }
    } // end of setContinueDownload()

    // --------------------------------------------
    public boolean isMusicDownloaded(MusicInfo item)
    {
        boolean ret = false;
        
        String path = "";
        // A saved path takes priority even when that file is missing, so the SDK entry is then
        // never consulted and the result is false.
        if (null != item.getSavePath())
        {

            path = item.getSavePath();
        }
        else if (null != item.getMusic())
        {
            DownloadEntry entry = getDownloadEntry(item.getMusic());
            if (entry != null)
            {
                int downloadState = getDownloadStatus(entry);
                DebugLog.debug("ender", "downloadState = " + downloadState);

                // 下载状态为192或193时直接视为已下载
                if ((downloadState == 192) 
                    || (downloadState == 193))
                {
                    // These two states count as downloaded without checking the file.
                    return true;
                }

                path = entry.getFullPath();
            }
        }

        DebugLog.debug(TAG, "MSG_MUSIC_CONTROL_BTN1 path = " + path);
        if ((path != null) && !path.isEmpty())
        {
            File file = new File(path);
            // True only when the resolved path exists on disk.
            if ((file != null) && file.exists())
            {
                ret = true;
            }

        }

        return ret;
        
    } // end of isMusicDownloaded()

    // --------------------------------------------
    public void initSdk()
    {
        // A second call, including the one made when the handler re-runs initManagers, returns
        // immediately.
        if (initialized)
        {
            return;
        }

        ApplicationInfo appInfo = null;
        try
        {
            // If the package lookup fails, appKey and secret stay null and are passed to the SDK
            // as null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String appKey = null;
        String secret = null;
        if (appInfo != null)
        {
            // Read from the application's manifest meta-data under these two keys.
            appKey = appInfo.metaData.getString("TING_APP_KEY");
            secret = appInfo.metaData.getString("TING_SECRET_KEY");
        }

        // Both token callbacks only log.
        SDKInterface onSDKInterface = new SDKInterface()
        {
            // --------------------------------------------
            @Override
            public void onAccountTokenInvalid()
            {
                DebugLog.debug(TAG, "onInitSdk SDKInterface onAccountTokenInvalid ");

            } // end of onAccountTokenInvalid()
            
             // --------------------------------------------
            @Override
            public void onOrdinaryInvalid()
            {
                DebugLog.debug(TAG, "onInitSdk SDKInterface onOrdinaryInvalid ");

            } // end of onOrdinaryInvalid()
            
        };
        String scope = "basic";

        DebugLog.debug(TAG, "onInitSdk appkey = " + appKey);
        DebugLog.debug(TAG, "onInitSdk scope = " + scope);

        SDKEngine.getInstance().init(context, appKey, secret, scope, onSDKInterface);

        // Set after init returns without checking a result, so every later initSdk call is
        // skipped.
        initialized = true;

    } // end of initSdk()
    
    // --------------------------------------------
    Handler handler = new Handler(new Handler.Callback()
    {

        // --------------------------------------------
        public boolean handleMessage(Message msg)
        {

            // Only message 63, posted by loadHotMusic after a -908 error code, re-runs
            // initManagers(true); initSdk is then skipped, while sign-in and manager lookups
            // repeat.
            switch (msg.what)
            {
                case 63:
                    initManagers(true);
                    break;
                    
                default:
                    break;
            }
            
            // Returning false lets the Handler's own handleMessage run as well.
            return false;

        } // end of handleMessage()
        
    });

    // --------------------------------------------
    public MusicList getHotMusicList()
    {      
        // Null while a hot-music request is pending, before any request, or after one cleared it.
        return hotMusicList;
        
    } // end of getHotMusicList()

    // --------------------------------------------
    public DownloadManager getDownloadManager()
    {
        // Creates the manager on first use and reapplies a known save path on every call.
        ensureDownloadManager();
        return downloadManager;

    } // end of getDownloadManager()

} // end of class MusicService
