/*
 * Shows a list of online songs, loaded from a cached JSON string or an HTTP request, and lets the
 * user play each one, download it or cancel its download. Loaded entries go through
 * updateMusicList, which URL-encodes names, builds file names and restores each file's download
 * state. The entries then either go straight into musicInfos or are first sorted by pinyin letters
 * in loadMusicAsync. One Handler ties the parts together: it gets a progress refresh every 500 ms
 * from a background ProgressRunnable, and it turns codes that carry a list position into download,
 * cancel and play. Polling starts in onResume and stops in onPause, and the download service is
 * taken lazily from the host activity by bindServices.
 */
package com.priderio.app.smartheadset.android.burning;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.adapter.MusicListAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.storage.StoragePaths;
import com.priderio.app.smartheadset.android.utils.AnimationHelper;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CharacterParser;
import com.priderio.app.smartheadset.android.utils.HttpUtil;
import com.priderio.app.smartheadset.android.utils.MusicInfoComparator;
import com.priderio.app.smartheadset.android.utils.RequestCallback;
import com.priderio.app.smartheadset.android.utils.ToastUtils;
import com.priderio.app.smartheadset.android.view.SideBar;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import pl.tajchert.nammu.PermissionCallback;

public class OnlineMusicFragment extends Fragment {
    /**
     * Host activity, filled lazily from getActivity() by onCreateView, onActivityCreated or
     * bindServices, so it can still be null before the fragment is attached.
     */
    private MusicListActivity activity;
    /**
     * Backing list for the adapter. It is cleared and refilled on each load but never replaced, so
     * the reference handed to the adapter stays current.
     */
    private ArrayList<MusicInfo> musicInfos = new ArrayList();
    private ListView musicList;
    private MusicListAdapter adapter = null;
    /**
     * May stay null until the activity's service exists; every use checks for null or calls
     * bindServices first.
     */
    private PwmService downloadService = null;
    private ImageView loadingImage;
    private RotateAnimation rotateAnimation;
    private View loadingView;
    private TextView emptyView;
    private SideBar sideBar;
    private TextView letterHint;
    private AnimationHelper animationHelper;
    private Toast toast;
    private CharacterParser pinyinHelper;
    private MusicInfoComparator pinyinComparator;
    /**
     * Written on the main thread and read by the polling thread, hence volatile. A polling loop
     * keeps going only while this still points at that loop's own thread.
     */
    private volatile Thread workerThread = null;
    private volatile boolean running = true;
    // Posts a download progress refresh every 500 ms while polling is enabled.
    public class ProgressRunnable implements Runnable {

        @Override
        public void run() {
            // Setting workerThread to null or to a newer thread ends this loop after its current
            // sleep, so old threads retire without an interrupt.
            while (running && workerThread == Thread.currentThread()) {
                try {
                    Message msg = new Message();
                    msg.what = 1;
                    // Drops any refresh still queued, so a slow main thread never holds more than
                    // one pending refresh.
                    handler.removeMessages(1);
                    handler.sendMessage(msg);

                    // An interrupt during the sleep is caught below and the loop simply checks its
                    // conditions again.
                    Thread.sleep(500);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Each call replaces the static instance with a fresh fragment.
     */
    public static OnlineMusicFragment newInstance() {
        instance = new OnlineMusicFragment();
        return instance;
    }
    /**
     * Hands the whole current list and the index to the activity, so the position must index
     * musicInfos as currently sorted.
     */
    private  void playMusic(int position, boolean isSearchResult) {
        DebugLog.error("xjp", "playMusic position = "+position);
        if (getActivity() != null) {
            ((MusicListActivity)getActivity()).playFavoriteList(musicInfos, position, isSearchResult);
        }
    }
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Codes: 1
     * refreshes progress, 2 downloads, 3 cancels, 4 plays (arg1 is the position for 2 to 4), 5
     * hides the side bar, 6 hides the loading view.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // With no service yet, each tick retries binding, so polling recovers once the
                    // activity's service appears.
                    if (downloadService != null && downloadService.getDownloadList() != null) {
                        adapter.updateDownloadStates(downloadService.getDownloadList());
                    } else {
                        bindServices();
                        DebugLog.error("xjp", "Download service is null");
                    }
                    break;
                case 2:
                    // Copied into a final local because the permission callback can run after this
                    // message is gone.
                    final int position = msg.arg1;
                    // The download starts only after storage permission is granted; a refusal does
                    // nothing.
                    activity.checkAndRequestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionCallback() {
                        @Override
                        public void permissionGranted() {
                            downloadMusic(adapter.getMusicAt(position));
                        }

                        @Override
                        public void permissionRefused() {

                        }
                    });
                    break;
                case 3:
                    cancelDownload(adapter.getMusicAt(msg.arg1));
                    break;
                case 4:
                    // Playback from this message always passes true as the search-result flag.
                    playMusic(msg.arg1, true);
                    break;
                case 5:
                    hideSideBar();
                    break;
                case 6:
                    hideLoading();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Static reference set only by newInstance.
     */
    private static OnlineMusicFragment instance = null;
    /**
     * Cancelling the previous toast makes a rapid series of messages replace one another rather
     * than queue up.
     */
    private void showToast(Context context, String message, int duration) {

        if (toast != null) {

            toast.cancel();

        }

        toast = Toast.makeText(context, message, duration);

        toast.show();

    }
    private void downloadMusic(MusicInfo musicInfo)
    {
        DebugLog.error("xjp", "downloadMusic");
        // Binding first picks up a service that became available after the fragment was created.
        bindServices();
        if (downloadService == null) {
            showToast(getActivity(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT);
            DebugLog.error("xjp", "Download Service is null");
        } else {
            String path = StoragePaths.prepareDownloadDir();
            // A null directory is reported to the user as unmounted storage.
            if (path == null) {
                DebugLog.error("xjp", "Prepared Download Path Failed");
                ToastUtils.show(R.string.sd_unmount);
            } else {
                File saveFile = new File(path + File.separator + musicInfo.getMusicFullname());
                // The file name comes from server data, so the resolved path is checked. For
                // example, with dir "/sdcard/dl", the name "../a.mp3" resolves to "/sdcard/a.mp3",
                // which does not start with "/sdcard/dl/", so it is rejected.
                if (!isInsideDir(path, saveFile)) {
                    DebugLog.error("xjp", "Invalid music file name");
                    ToastUtils.show(R.string.download_failed);
                    return;
                }
                // The save path is set on the entry before startDownload, so the service gets the
                // target location with the entry.
                musicInfo.setSavePath(path + File.separator + musicInfo.getMusicFullname());
                if (downloadService.startDownload(musicInfo)) {
                    ToastUtils.show(R.string.start_download);
                } else {
                    ToastUtils.show(R.string.download_failed);
                }
            }
        }
    }
    /**
     * Compares canonical paths, which resolve "..". The trailing separator keeps "/x/dl" from
     * matching "/x/dl2/f.mp3". Any IOException counts as outside the directory.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Mutates every entry in place before it is shown, then picks the sorted or the direct path.
     */
    private void updateMusicList(List<MusicInfo> musics, boolean refresh) {
        for (MusicInfo music : musics) {
            DebugLog.debug("ender", "song = " + music.getMusicName());
            DebugLog.debug("ender", "picUrl = " + music.getPicUrl());
            try {
                // URLEncoder turns spaces into "+", so for the name "a b" the URL segment "a b"
                // becomes "a+b". If encoding fails, the URL is left as it was.
                String codedName = URLEncoder.encode(music.getMusicName(), "UTF-8");
                music.setMusicUrl(music.getMusicUrl().replace(music.getMusicName(), codedName));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = music.getMusicUrl();
            // Takes everything from the URL's last dot, dot included. For example, ".../a+b.mp3"
            // gives ".mp3", and the full name becomes "a b.mp3" from the raw, unencoded name.
            String mType = url.substring(url.lastIndexOf("."), url.length());
            music.setMusicFullname(music.getMusicName() + mType);

            // Check the download state of the local file.
            String downloadDir = StoragePaths.prepareDownloadDir();
            String musicPath = downloadDir + File.separator + music.getMusicFullname();
            File musicFile = new File(musicPath);
            // The state saved in preferences is looked up by the file path; only a stored state of
            // 2 is kept, and any other value resets the entry to 0.
            int status = music.getDownloadState();
            if (musicPath != null) {
                status = AppUtils.getKidsPref(SmartHeadsetAppliaction.getInstance(), musicPath);
            }
            if (status == 2) {
                music.setDownloadState(status);
            } else {
                music.setDownloadState(0);
            }


            // Even a kept state is reset to 0 unless the file exists and lies inside the download
            // directory; the save path is set only when both hold.
            if (AppUtils.fileExists(musicPath) && isInsideDir(downloadDir, musicFile)) {
                music.setSavePath(musicPath);
            } else {
                music.setDownloadState(0);
            }
        }

        // Any nonzero sort type sorts on a background task; type 0 keeps the server order and
        // updates the list right away.
        if (activity != null && activity.getSortType() != 0) {
            loadMusicAsync(musics, refresh);
        } else {
            musicInfos.clear();
            musicInfos.addAll(musics);
            if (refresh) {
                showSideBarTimed();
            }
            refreshList();
            AppUtils.dismissLoading();
            hideLoading();
        }
    }
    /**
     * Does nothing but log when no service is bound; the toast reports whether the service removed
     * the entry.
     */
    private void cancelDownload(MusicInfo musicInfo)
    {
        if (downloadService == null) {
            DebugLog.error("xjp", "Download Service is null");
        } else {
            if (downloadService.removeDownload(musicInfo)) {
                ToastUtils.show(R.string.cancel_download);
            } else {
                ToastUtils.show(R.string.cancel_download_failed);
            }
        }
    }
    /**
     * Wired only in the Chinese locale, from onCreateView.
     */
    private void setListeners() {
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                playMusic(position, true);
            }

        });

        // ACTION_DOWN records the item count and visible row count. A move hides the player only
        // when the list has more items than rows, meaning it can scroll, and lifting the finger
        // asks the activity to show it again. Returning false leaves scrolling and item clicks to
        // the ListView.
        musicList.setOnTouchListener(new View.OnTouchListener() {

            float startY = 0;
            int totalCount;
            int childCount;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startY = event.getY();
                        totalCount = musicList.getCount();
                        childCount = musicList.getChildCount();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        activity.scheduleShowPlayer();
                        startY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.performClick();
                        if (totalCount > childCount) {
                            activity.hidePlayerContainer();
                        }
                }

                return false;
            }
        });
        // A touch scroll shows the side bar. Going idle (re)arms a 2-second hide, so the bar fades
        // 2 s after the last scroll ends.
        musicList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        showSideBar();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        handler.removeMessages(5);
                        handler.sendEmptyMessageDelayed(5, 2000);
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Each letter touch pushes the hide back by 2 s, then jumps to the first item in that
        // letter's section; -1 means no item has that letter.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onLetterChanged(String s) {
                handler.removeMessages(5);
                handler.sendEmptyMessageDelayed(5, 2000);
                if (adapter != null) {
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        musicList.setSelection(position);
                    }
                }
            }
        });
    }
    /**
     * Only sort type 1 shows the letter bar. This variant also arms the 2-second hide, because no
     * scroll follows a load to arm it.
     */
    private void showSideBarTimed() {
        if (sideBar != null && sideBar.getVisibility() != View.VISIBLE && activity != null && activity.getSortType() == 1) {
            sideBar.startAnimation(animationHelper.getShowAnimation());
            sideBar.setVisibility(View.VISIBLE);
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 2000);
        }
    }
    /**
     * No timer here; the idle scroll state arms the hide.
     */
    private void showSideBar() {
        if (sideBar != null && sideBar.getVisibility() != View.VISIBLE && activity != null && activity.getSortType() == 1) {
            sideBar.startAnimation(animationHelper.getShowAnimation());
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached through code 5, which is posted only after onCreateView has assigned sideBar.
     */
    private void hideSideBar() {
        if (sideBar.getVisibility() == View.VISIBLE) {
            sideBar.startAnimation(animationHelper.getHideAnimation());
            sideBar.setVisibility(View.GONE);
        }
    }
    /**
     * Only fills fields that are still null and never clears them, so repeated calls are harmless.
     */
    private void bindServices() {
        if (getActivity() != null && activity == null) {
            activity = (MusicListActivity)getActivity();
        }
        if (activity != null && activity.pwmService != null && downloadService == null) {
            downloadService = activity.pwmService;
        }
    }
    /**
     * With an empty list the adapter keeps its previous data and only the empty view is shown.
     */
    private void refreshList() {
        if (musicInfos != null && musicInfos.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
            adapter.setMusicList(musicInfos);
            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    private void showLoading() {
        // A 15-second fallback (code 6) hides the spinner even if the request never returns;
        // re-arming cancels the earlier one.
        handler.removeMessages(6);
        handler.sendEmptyMessageDelayed(6, 15000);
        emptyView.setVisibility(View.INVISIBLE);
        if (loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingImage.setImageResource(R.drawable.loading);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            // Turns from 360 to 0 degrees around the image centre, once per second, repeating
            // without end, at constant speed.
            rotateAnimation = new RotateAnimation(360f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(linearInterpolator);
            DebugLog.info("info", "checkLoading VISIBLE");
            loadingImage.startAnimation(rotateAnimation);
        }
    }

    private void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            DebugLog.info("info", "checkLoading INVISIBLE");
            loadingView.setVisibility(View.INVISIBLE);
            // Clearing the image hides the spinner drawable; the empty view then follows whether
            // the list has items.
            loadingImage.setImageResource(android.R.color.transparent);
        }
        if (musicInfos != null && musicInfos.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    public void refreshMusic(MusicInfo musicInfo) {
        if (adapter != null) {
            adapter.setPlayingMusic(musicInfo);
        }
    }
    /**
     * Starting the updater here begins progress polling as soon as a service is supplied.
     */
    public void setDownloadService(PwmService pwmService) {
        downloadService = pwmService;
        startUpdater();
    }
    /**
     * Sorting mutates the given list in place on a new cached thread pool. An exception is printed
     * and the list is passed on as far as it got. onPostExecute then copies it into musicInfos on
     * the main thread.
     */
    public void loadMusicAsync( final List<MusicInfo> musics, final boolean refresh) {
        new AsyncTask() {
            protected List<MusicInfo> sortInBackground(Object ...object1) {
                try {
                    if (activity.getSortType() != 0) {
                        if (musics != null && musics.size() > 0) {
                            for (int i=0; i<musics.size(); i++) {
                                if (musics.get(i).getMusicName() != null )
                                    musics.get(i).setSortLetters(pinyinHelper.toPinyin(musics.get(i).getMusicName().toLowerCase(Locale.getDefault())));
                            }
                        }
                        Collections.sort(musics, pinyinComparator);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return musics;
            }
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Object doInBackground(Object[] params) {
                return sortInBackground(params);
            }
            protected void updateList(List<MusicInfo> sorted) {
                musicInfos.clear();
                musicInfos.addAll(sorted);
                if (refresh) {
                    showSideBarTimed();
                }
                refreshList();
                hideLoading();
            }

            @Override
            protected void onPostExecute(Object o) {
                updateList((List<MusicInfo>)o);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Runs only in the Chinese locale. A cached response that parses is used with no network
     * request and no spinner; a missing, empty or unparsable cache falls through to the HTTP
     * request.
     */
    public void loadMusic(final boolean refresh) {
        if (AppUtils.isChineseLocale()) {
            DebugLog.debug("xjp", "initMusicList");
            // Cleared first, so the old entries are gone while the new data loads.
            musicInfos.clear();
            String response = SmartHeadsetAppliaction.getInstance().getOnlineMusicCache();
            if (response != null && !response.isEmpty()) {
                try {
                    List<MusicInfo> musics = JSON.parseArray(response, MusicInfo.class);
                    updateMusicList(musics, refresh);
                    return;
                } catch (Exception e) {
                }
            }
            showLoading();
            HttpUtil.httpGetAsync("http://api.example/getMusicCode.html", new RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        DebugLog.debug("ender", "response = " + response);
                        List<MusicInfo> musics = JSON.parseArray(response, MusicInfo.class);
                        if (musics != null) {
                            // The raw response is cached only when it parsed to a non-null list,
                            // so later loads can skip the network.
                            SmartHeadsetAppliaction.getInstance().setOnlineMusicCache(response);
                            updateMusicList(musics, refresh);
                        } else {
                            AppUtils.dismissLoading();
                            hideLoading();
                        }
                    } catch (Exception e) {
                        hideLoading();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    DebugLog.debug("ender", "response = onFailure");
                    hideLoading();
                    AppUtils.dismissLoading();
                }
            });
        }
    }
    /**
     * Does not interrupt; the old thread sees the cleared reference and exits after its current
     * sleep.
     */
    public void stopPolling(){
        running = false;
        workerThread = null;
    }
    public void startPolling(){
        running = true;
        startUpdater();
    }
    /**
     * After stopPolling the old thread may still be alive, but workerThread is null, so a new
     * thread starts and the old one exits when it wakes.
     */
    public void startUpdater() {
        bindServices();
        if (downloadService != null) {
            if (workerThread == null || !workerThread.isAlive()) {
                workerThread = new Thread(new ProgressRunnable());
                workerThread.start();
            }
        } else {
            DebugLog.error("xjp", "Get download service is null");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Same lazy capture as onCreateView, so the service is picked up whichever of the two runs
        // first.
        if (getActivity() != null && activity == null) {
            activity = (MusicListActivity)getActivity();
            if (activity.pwmService != null) {
                downloadService = activity.pwmService;
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is not attached here; the fragment manager
        // attaches the returned view.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.online_hd_1more, null);
        if (getActivity() != null && activity == null) {
            activity = (MusicListActivity)getActivity();
            if (activity.pwmService != null) {
                downloadService = activity.pwmService;
            }
        }
        animationHelper = new AnimationHelper();
        loadingView = layout.findViewById(R.id.loading_view);
        loadingImage = (ImageView) layout.findViewById(R.id.loading_img_view);
        emptyView = (TextView) layout.findViewById(R.id.list_isempty);
        letterHint = (TextView) layout.findViewById(R.id.dialog);
        sideBar = (SideBar) layout.findViewById(R.id.sidebar);
        sideBar.setTextView(letterHint);
        musicList = (ListView) layout.findViewById(R.id.music_list);
        // The adapter gets the handler and the list view, and can post codes 2 to 4 with a
        // position.
        adapter = new MusicListAdapter(activity, handler);
        adapter.setListView(musicList);
        musicList.setAdapter(adapter);
        pinyinHelper = CharacterParser.getInstance();
        pinyinComparator = new MusicInfoComparator();
        // Tapping the empty view retries the load when the network is connected, and otherwise
        // shows a toast.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        DebugLog.debug("xjp", "isOnline");
                        loadMusic(true);
                    } else {
                        showToast(getActivity(), getActivity().getResources().getString(R.string.network_disconnected), Toast.LENGTH_LONG);
                    }
                }
            }
        });
        // Outside the Chinese locale, no listeners are set and nothing loads, so the list stays
        // empty.
        if (AppUtils.isChineseLocale()) {
            setListeners();
            loadMusic(true);
        }
        return layout;
    }
    @Override
    public void onPause() {
        // Stops progress polling while the fragment is not in the foreground.
        stopPolling();
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        if (AppUtils.isChineseLocale()) {
            // Restarts polling only in the Chinese locale, the same gate that controls loading.
            startPolling();
        }
    }
}
