/*
 * Registers the member with the recommendation service, then fetches era, genre and mood code
 * lists and recommended music. Every public query first calls register and returns null when it
 * fails, so listeners of the Async methods can receive null. Each Async method submits a Job to
 * DataRequestThreadPool that runs the matching Sync call and passes the result to a
 * RecommendResultListener. The shared instance takes the Context from the latest getInstance call,
 * and uses it for both preferences and requests.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.RMDCodeList;
import com.ixderex.music.model.RecommendMusic;
import com.ixderex.music.model.RecommendRegister;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/***********************************************************************************************************************
 * Recommend
 ***********************************************************************************************************************/
public class RecommendManager
{
    /**
     * Codes passed as rmdcode to getRMDCodeList, one for each public code-list getter.
     */
    public static final String RMD_ERA = "RMD_ERA";
    public static final String RMD_GENRE = "RMD_GENRE";
    public static final String RMD_MOOD = "RMD_MOOD";

    /**
     * Single shared instance, created lazily by getInstance without locking.
     */
    private static RecommendManager instance;

    /**
     * Overwritten on every getInstance call, so preferences and requests use the most recently
     * supplied Context.
     */
    private Context mContext;

    /**
     * Returns the shared instance after pointing it at context.
     */
    protected static RecommendManager getInstance(Context context)
    {
        if (null == instance)
        {
            instance = new RecommendManager();
        }
        instance.mContext = context;

        return instance;
    }

    /**
     * Requests the first 20 entries of the code list rmdCode. The blank RMDCodeList is built with
     * that code before acquire fills it.
     */
    private RMDCodeList getRMDCodeList(String rmdCode, boolean isLoadCache)
    {
        String path = "http://api.musicservice.example/ContentServiceWS/Recommend/getRMDCodeList?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("rmdcode", rmdCode);
        params.put("offset", "0");
        params.put("length", "20");
        DataAcquirer<RMDCodeList> dataAcquirer = new DataAcquirer<RMDCodeList>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        return dataAcquirer.acquire(mContext, path, params, new RMDCodeList(rmdCode), cacheTime);
    }

    /**
     * Reports whether the member is registered. The default member id returns false with no
     * request and no stored flag. A stored true returns at once. Otherwise the registerUser
     * outcome is stored: 50000 becomes a lasting true, and any other code stores false, so the
     * next call tries again.
     */
    private boolean register()
    {
        boolean result = false;

        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        // the default member id is never registered
        if ("64C1E08BA58D9DED".equals(preferencesHelper.getMemberId()))
        {
            return result;
        }

        if (preferencesHelper.getBoolean("recommend_register"))
        {
            return true;
        }

        String path = "http://api.musicservice.example/ContentServiceWS/Recommend/registerUser?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberid", preferencesHelper.getMemberId());
        DataAcquirer<RecommendRegister> dataAcquirer = new DataAcquirer<RecommendRegister>();
        // Uses the acquire overload that takes no cache time.
        RecommendRegister register = dataAcquirer.acquire(mContext, path, params, new RecommendRegister());
        if (50000 == register.getErrorCode())
        {
            result = true;
        }
        else
        {
            result = false;
        }

        preferencesHelper.setBoolean("recommend_register", result);

        return result;
    }

    /**
     * Null when register fails; otherwise the RMD_ERA list. The genre and mood getters below
     * follow the same pattern with their own codes.
     */
    public RMDCodeList getEraCodeList(boolean isLoadCache)
    {
        if (!register())
        {
            return null;
        }

        return getRMDCodeList(RMD_ERA, isLoadCache);
    }

    public void getEraCodeListAsync(final boolean isLoadCache, final RecommendResultListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            RMDCodeList mCodeList;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onEraCodes(mCodeList);
                }
            }

            @Override
            protected void run()
            {
                mCodeList = getEraCodeList(isLoadCache);
            }
        });
    }

    public RMDCodeList getGenreCodeList(boolean isLoadCache)
    {
        if (!register())
        {
            return null;
        }

        return getRMDCodeList(RMD_GENRE, isLoadCache);
    }

    public void getGenreCodeListAsync(final boolean isLoadCache, final RecommendResultListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            RMDCodeList mCodeList;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGenreCodes(mCodeList);
                }
            }

            @Override
            protected void run()
            {
                mCodeList = getGenreCodeList(isLoadCache);
            }
        });
    }

    public RMDCodeList getMoodCodeList(boolean isLoadCache)
    {
        if (!register())
        {
            return null;
        }

        return getRMDCodeList(RMD_MOOD, isLoadCache);
    }

    public void getMoodCodeListAsync(final boolean isLoadCache, final RecommendResultListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            RMDCodeList mCodeList;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onMoodCodes(mCodeList);
                }
            }

            @Override
            protected void run()
            {
                mCodeList = getMoodCodeList(isLoadCache);
            }
        });
    }

    /**
     * Full recommendation query. Besides artist, title and the genre, era and mood ids, it sends
     * popularity, similarity and dmca, the last as "true" or "false". It asks for 25 results from
     * offset 0 and returns null if registration fails.
     */
    public RecommendMusic recommend(String artist, String trackTitle, int genreid, int eraid, int moodid,
            int popularity, int simileFlag, boolean dmcaFlag, boolean isLoadCache)
    {
        if (!register())
        {
            return null;
        }

        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        // 发送请求
        String path = "http://api.musicservice.example/ContentServiceWS/Recommend/recommend?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberid", preferencesHelper.getMemberId());
        params.put("artist", TextUtil.trimStrs(artist));
        params.put("tracktitle", TextUtil.trimStrs(trackTitle));
        params.put("genreid", String.valueOf(genreid));
        params.put("eraid", String.valueOf(eraid));
        params.put("moodid", String.valueOf(moodid));
        params.put("popularity", String.valueOf(popularity));
        params.put("similarity", String.valueOf(simileFlag));
        params.put("dmca", String.valueOf(dmcaFlag));
        params.put("offset", "0");
        params.put("length", "25");
        DataAcquirer<RecommendMusic> dataAcquirer = new DataAcquirer<RecommendMusic>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        return dataAcquirer.acquire(mContext, path, params, new RecommendMusic(), cacheTime);
    }

    /**
     * Short form of recommend: popularity, similarity and dmca are not sent at all, and the other
     * parameters match the full form.
     */
    public RecommendMusic recommend(String artist, String trackTitle, int genreid, int eraid, int moodid,
            boolean isLoadCache)
    {
        if (!register())
        {
            return null;
        }

        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        String path = "http://api.musicservice.example/ContentServiceWS/Recommend/recommend?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberid", preferencesHelper.getMemberId());
        params.put("artist", TextUtil.trimStrs(artist));
        params.put("tracktitle", TextUtil.trimStrs(trackTitle));
        params.put("genreid", String.valueOf(genreid));
        params.put("eraid", String.valueOf(eraid));
        params.put("moodid", String.valueOf(moodid));
        params.put("offset", "0");
        params.put("length", "25");
        DataAcquirer<RecommendMusic> dataAcquirer = new DataAcquirer<RecommendMusic>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        return dataAcquirer.acquire(mContext, path, params, new RecommendMusic(), cacheTime);
    }

    public void recommendAsync(final String artist, final String trackTitle, final int genreid, final int eraid,
            final int moodid, final int popularity, final int simileFlag, final boolean dmcaFlag,
            final boolean isLoadCache, final RecommendResultListener listener)
    {
        // Runs the full recommend overload in a pool job. The result, possibly null, goes to
        // onRecommend.
        DataRequestThreadPool.submit(new Job()
        {
            RecommendMusic mRecommendMusic;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onRecommend(mRecommendMusic);
                }
            }

            @Override
            protected void run()
            {
                mRecommendMusic = recommend(artist, trackTitle, genreid, eraid, moodid, popularity, simileFlag,
                        dmcaFlag, isLoadCache);
            }
        });
    }

    public void recommendAsync(final String artist, final String trackTitle, final int genreid, final int eraid,
            final int moodid, final boolean isLoadCache, final RecommendResultListener listener)
    {
        // Same wrapper for the short recommend overload, also reported through onRecommend.
        DataRequestThreadPool.submit(new Job()
        {
            RecommendMusic mRecommendMusic;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onRecommend(mRecommendMusic);
                }
            }

            @Override
            protected void run()
            {
                mRecommendMusic = recommend(artist, trackTitle, genreid, eraid, moodid, isLoadCache);
            }
        });
    }

    /***********************************************************************************************************************
     * Listener
     ***********************************************************************************************************************/
    public interface RecommendResultListener
    {
        /**
         * onRecommend serves both recommendAsync overloads. Any callback may receive null when
         * registration failed.
         */
        void onEraCodes(RMDCodeList codeList);

        void onGenreCodes(RMDCodeList codeList);

        void onMoodCodes(RMDCodeList codeList);

        void onRecommend(RecommendMusic recommend);
    }
}
