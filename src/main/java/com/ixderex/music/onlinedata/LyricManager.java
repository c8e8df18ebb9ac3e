/*
 * Finds, downloads and caches .lrc lyric files, and parses them off the main thread.
 * downloadLyricSync is the core: with a positive item id it builds a lyric-service URL, otherwise
 * it looks up a link by title and artist through SearchManager. downloadLyricile then either
 * returns an existing file named from title and artist, or asks DataAcquirer for the real lyric
 * link, fetches it with HttpHelper and writes it as UTF-8. The async methods run this path in a
 * Job on JobManager and report a status held in a State object, while parseLyricFile hands a path
 * to an AsyncTask that feeds it to Lyric.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.os.AsyncTask;

import com.ixderex.music.helper.ConfigurationHelper;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.JobManager;
import com.ixderex.music.model.LrcPic;
import com.ixderex.music.model.Lyric;
import com.ixderex.music.model.LyricLink;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class LyricManager {

    public static final int MESSAGE_GET_LAYRIC_SUCCESS = 100;
    private static final String TAG = LyricManager.class.getSimpleName();
    private static final String LYRIC_SEP = "-";
    /**
     * volatile to support the double-checked locking in getInstance.
     */
    private static volatile LyricManager instance = null;
    /**
     * Set only by the context constructor; the network check, DataAcquirer and SearchManager calls
     * all use this first stored context.
     */
    private Context mContext;

    /**
     * The download path reports only SUCCESS or DOWNLOAD_FAIL through onDownloaded; INVALID_URL is
     * passed to Lyric.ParserHandler.onError by the parser.
     */
    public interface LyricDownloadListener {
        /**
         * 下载成功
         */
        int STATUS_SUCCESS = 1;
        /**
         * 无效的url
         */
        int STATUS_INVALID_URL = 2;
        /**
         * 下载失败
         */
        int STATUS_DOWNLOAD_FAIL = 3;

        void onDownloaded(int status, String url, String musicTitle, String artist);
    }

    private LyricManager() {

    }

    private LyricManager(Context context) {
        mContext = context;
    }

    /**
     * Joins title and artist with LYRIC_SEP, dropping the separator when the artist is empty, then
     * filters the result for file-name use. For example, Song and Band give Song-Band before
     * filtering, and an empty artist gives just Song, so the same pair always maps to the same
     * cache file.
     */
    private static String buildLyricName(String musicName, String artist) {
        StringBuilder sb = new StringBuilder();
        sb.append(musicName);

        if (!TextUtil.isEmpty(artist)) {
            sb.append(LYRIC_SEP).append(artist);
        }

        return FileUtil.filterFileName(sb.toString());
    }

    /**
     * Only the first call's context is stored; later calls return the existing instance unchanged.
     */
    protected static LyricManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (LyricManager.class) {
            if (instance == null) {
                instance = new LyricManager(context);
            }
        }

        return instance;
    }

    /**
     * 异步获取歌词文件
     * <p>
     * 按照歌曲id，歌曲名，艺人名顺序优先获取歌词
     * <p>
     * 
     * @param itemId
     *            歌曲id
     * @param musicName
     *            歌曲名
     * @param artist
     *            艺人名
     * @param listener
     */
    public Job getLyricFileAsync(final int itemId, final String musicName, final String artist, final String dir,
            final LyricDownloadListener listener) {
        // The job's own State starts at -1, but downloadLyricSync sets it to DOWNLOAD_FAIL at
        // once, so the listener sees either SUCCESS or DOWNLOAD_FAIL.
        Job job = new Job() {

            private String mLyricPath;
            private State mState = new State();

            @Override
            public void run() {
                mLyricPath = downloadLyricSync(itemId, musicName, artist, dir, mState);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onDownloaded(mState.getState(), mLyricPath, musicName, artist);
                }
            }
        };
        // The job is returned after submission so the caller keeps a handle to it.
        JobManager.submit(job);

        return job;
    }

    /**
     * 异步获取歌词文件
     * 
     * @param musicName
     *            歌曲名
     * @param artist
     *            艺人名
     * @param listener
     * @deprecated 如果有歌曲id，尽量使用 {@link #getLyricFileAsync(int, String, String, String, LyricDownloadListener)}
     */
    @Deprecated
    public Job getLyricFileAsync(final String musicName, final String artist, final String dir,
            final LyricDownloadListener listener) {
        Job job = new Job() {
            private String mLyricPath;
            private State mState = new State();

            @Override
            public void run() {
                // Item id 0 fails the itemId > 0 test, so the URL comes from the title and artist
                // search.
                mLyricPath = downloadLyricSync(0, musicName, artist, dir, mState);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onDownloaded(mState.getState(), mLyricPath, musicName, artist);
                }
            }
        };
        JobManager.submit(job);

        return job;
    }


    /**
     * 同步获得歌词文件
     * <p>
     * 按照歌曲id，歌曲名，艺人名顺序优先获取歌词
     * </p>
     * 
     * @param itemId
     * @param musicName
     * @param artist
     * @param dir
     * @return
     */
    public String getLyricFileSync(final int itemId, final String musicName, final String artist, final String dir) {
        // A throwaway State is passed because only the returned path matters here; a null path
        // means failure.
        return downloadLyricSync(itemId, musicName, artist, dir, new State());
    }

    /**
     * 获取同步歌词文件
     * 
     * @param musicName
     * @param artist
     * @param dir
     * @return
     * @deprecated 如果有歌曲id，尽量使用
     *             {@link #getLyricFileSync(int, String, String, String)}
     */
    @Deprecated
    public String getLyricFileSync(final String musicName, final String artist, final String dir) {
        return downloadLyricSync(0, musicName, artist, dir, new State());
    }

    /**
     * 
     * @param itemId
     *            歌曲id
     * @param musicName
     *            歌曲名
     * @param artist
     *            艺人
     * @return
     */
    private String downloadLyricSync(final int itemId, final String musicName, final String artist, final String dir,
            State state) {
        LogUtil.d(TAG, "download lyric itemId:" + itemId + ", musicTitle:" + musicName + ", artist:" + artist + ", dirPath:" + dir);

        // Failure is recorded first so that every early return leaves DOWNLOAD_FAIL; success is
        // set only at the end, when a path came back.
        if (state != null) {
            state.setState(LyricDownloadListener.STATUS_DOWNLOAD_FAIL);
        }

        String path = null;

        // An empty title returns null before any lookup, so buildLyricName never receives an empty
        // title from here.
        if (TextUtil.isEmpty(musicName)) {
            return path;
        }

        String serverUrl = null;
        // A positive id selects the direct lyric-service URL with subitemtype LRC-LRC; otherwise
        // the search result's link is used, which may be null.
        if (itemId > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://api.songhub.example/ContentServiceWS/ContentFileInfo/getLyricURL?");
            sb.append("subitemtype=LRC-LRC&");
            sb.append("itemid=").append(itemId);
            serverUrl = sb.toString();
        } else {
            serverUrl = getLyricUrlSync(musicName, artist);
        }

        LogUtil.d(TAG, "download lyric url:" + serverUrl);

        // downloadLyricile is called even when serverUrl is null, because a file already cached
        // under this name is returned without any URL.
        String fileName = buildLyricName(musicName, artist);
        try {
            path = downloadLyricile(dir, fileName, serverUrl);
        } catch (IOException e) {
            // An IOException becomes a null path, which leaves the state at DOWNLOAD_FAIL.
            path = null;
            e.printStackTrace();
        }

        if (state != null && !TextUtil.isEmpty(path)) {
            state.setState(LyricDownloadListener.STATUS_SUCCESS);
        }

        return path;
    }

    /**
     * 
     * @param dirPath
     *            歌词路径,为空时使用默认路径
     * @param fileName
     *            歌词名
     * @param lyricUrl
     *            歌词地址,为空时不下载
     * @return
     * @throws IOException
     */
    private String downloadLyricile(String dirPath, String fileName, String lyricUrl) throws IOException {
        LogUtil.d(TAG, "download lyric savePath:" + dirPath + ", fileName:" + fileName + ", lyricUrl:" + lyricUrl);
        String lyricPath = null;

        // An empty name yields null because no file path can be built.
        if (TextUtil.isEmpty(fileName)) {
            return lyricPath;
        }

        String path = dirPath;

        // An empty directory falls back to ConfigurationHelper.getDefaultLyricPath().
        if (TextUtil.isEmpty(dirPath)) {
            path = ConfigurationHelper.getDefaultLyricPath();
        }

        // Directory creation failures are only printed; if the directory is missing, file creation
        // fails later inside the write block's catch, which returns null.
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cache file is dir/name.lrc, so the same title and artist pair always hits the same
        // file.
        StringBuilder sb = new StringBuilder(path);
        sb.append(File.separator).append(fileName).append(".lrc");

        File lyricFile = new File(sb.toString());
        // A cached file is returned before any network check, so lyrics that were already saved
        // work offline.
        if (lyricFile.exists()) {
            LogUtil.d(TAG, "lyric file exists");
            return lyricFile.getAbsolutePath();
        }

        // 如果本地没有歌词缓存，则下载歌词
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            // With no connection and no cached file, the result is null.
            LogUtil.d(TAG, "network not connected");
            return null;
        }

        LogUtil.d(TAG, "download lyric url:" + lyricUrl);

        String url = null;

        // lyricUrl is not the lyric text: DataAcquirer queries it for a LyricLink, and only that
        // link's mLyricLink is downloaded. An empty lyricUrl or an empty link leaves url null, so
        // the method returns null.
        if (!TextUtil.isEmpty(lyricUrl)) { // 通过歌词地址从服务器获取歌词链接
            DataAcquirer<LyricLink> acquirer = new DataAcquirer<LyricLink>();
            LyricLink link = acquirer.acquire(mContext,
                    lyricUrl, null,
                    new LyricLink());

            if (!TextUtil.isEmpty(link.mLyricLink)) {

                url = link.mLyricLink;
            } else {
                LogUtil.d(TAG, "download lyric url not found");
            }
        }

        if (!TextUtil.isEmpty(url)) {
            // The raw response body is the lyric text; an empty body writes nothing and returns
            // null.
            String content = HttpHelper.getContent(HttpHelper.openConnection(url), null);

            if (!TextUtil.isEmpty(content)) {
                try {
                    // save lyric

                    lyricFile.createNewFile();

                    // Written as UTF-8; the writer is closed in finally even if the write fails.
                    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(lyricFile), "UTF-8");
                    try {
                        out.write(content);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    lyricPath = lyricFile.getAbsolutePath();

                } catch (Exception e) {
                    // Any failure while writing deletes the partial file, so a later call will not
                    // take it for a valid cache, and the method reports null.
                    LogUtil.d(TAG, "download lyric exception:" + e.getMessage());
                    if (lyricFile.exists()) {
                        lyricFile.delete();
                    }
                    lyricPath = null;
                }

            } else {
                LogUtil.d(TAG, "download lyric content is null");
            }

        }
        return lyricPath;
    }

    /**
     * 获取歌词链接
     * 
     * @param musicName
     * @param artist
     * @return
     */
    public String getLyricUrlSync(final String musicName, String artist) {
        String url = null;

        if (TextUtil.isEmpty(musicName)) {
            return url;
        }

        // Only the first search hit is used; a null or empty item list, or a null first item,
        // gives null.
        List<LrcPic> lrcPicList = SearchManager.getInstance(mContext).getLyricPic(mContext, musicName, artist)
                .getItems();

        if (lrcPicList != null && !lrcPicList.isEmpty()) {

            LrcPic lrcPic = lrcPicList.get(0);
            if (lrcPic != null) {
                return lrcPic.getLrclink();
            }
        }

        return url;
    }

    /**
     * 解析歌词
     * 
     * @param lyricPath
     * @param parserHandler
     */
    public void parseLyricFile(String lyricPath, Lyric.ParserHandler parserHandler) {
        // doInBackground never reads the two null arguments.
        new ParserLyricThread(lyricPath, parserHandler).execute(new Void[] { null, null });
    }

    /**
     * 用于解析歌词的线程
     */
    private class ParserLyricThread extends AsyncTask<Void, Void, Void> {
        private String mLyricPath;
        private Lyric.ParserHandler mParserHandler;

        public ParserLyricThread(String lyricPath, Lyric.ParserHandler parserHandler) {
            mLyricPath = lyricPath;
            mParserHandler = parserHandler;
        }

        /**
         * Runs on the AsyncTask background thread, so onError reaches the handler on that thread;
         * an empty path reports STATUS_INVALID_URL instead of parsing.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (TextUtil.isEmpty(mLyricPath)) {

                mParserHandler.onError(LyricDownloadListener.STATUS_INVALID_URL);

            } else {

                File lyricFile;
                try {
                    lyricFile = new File(mLyricPath);
                } catch (NullPointerException e) {
                    mParserHandler.onError(LyricDownloadListener.STATUS_INVALID_URL);
                    return null;
                } catch (Exception e) {
                    mParserHandler.onError(LyricDownloadListener.STATUS_INVALID_URL);
                    return null;
                }
                // Lyric receives the handler, the path and the file, and init does the parsing.
                Lyric lyric = new Lyric(mParserHandler);
                lyric.setLyricPath(mLyricPath);
                lyric.init(lyricFile);
            }

            return null;
        }
    }

    /**
     * Mutable holder that lets the job's run record a status for onPostRun to read later; -1 means
     * not yet set.
     */
    private class State {
        private int mState = -1;

        public int getState() {
            return mState;
        }

        public void setState(int state) {
            this.mState = state;
        }
    }

}
