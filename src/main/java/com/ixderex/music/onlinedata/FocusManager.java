/*
 * Fetches focus data from the content service: category menus, item lists (by category id or by a
 * fixed station code) and category node lists. Each Sync method builds a parameter map with a
 * category key, an offset and a length. It passes that map, an endpoint and a fresh model object
 * to DataAcquirer and returns whatever acquire gives back, with the cache flag only choosing the
 * cache time through DataAcquirer.getCacheTime. Each Async method wraps the matching Sync call in
 * a Job submitted to DataRequestThreadPool and hands the result to one FocusListener callback in
 * onPostRun. The only shared state is the lazily created singleton.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.FocusCategory;
import com.ixderex.music.model.FocusCategoryList;
import com.ixderex.music.model.FocusList;

import java.util.HashMap;

public class FocusManager {

    public static final String CATEGORY_MENU = "Group_KV";
    /**
     * Fixed category code sent by the no-argument getFocusListSync, so that overload always lists
     * this category.
     */
    public static final String CATEGORY_STATION = "NL_KV_Newest";
    /**
     * volatile so that a thread seeing a non-null reference in the unlocked check of getInstance
     * also sees a fully built object.
     */
    private static volatile FocusManager instance;

    /**
     * Each async method calls only its own callback, and only when a listener was given.
     */
    public interface FocusListener {
        void onGetFocusCategory(FocusCategoryList focusCategoryList);

        void onGetFocusList(FocusList focusList);

        void onGetFocusNode(FocusCategory focusCategory);
    }

    /**
     * The context is not kept, so the manager holds no per-instance state.
     */
    protected FocusManager(Context context) {
    }

    /**
     * Double-checked locking: the unlocked read skips the monitor once the instance exists, and
     * the second check under the lock stops two racing threads from both creating one. Only the
     * first caller's context reaches the constructor.
     */
    protected static FocusManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (FocusManager.class) {
            if (instance == null) {
                instance = new FocusManager(context);
            }
        }

        return instance;
    }

    public void getFocusCategoryAsync(final Context context, final String categoryCode, final boolean cache,
            final FocusListener listener) {
        DataRequestThreadPool.submit(new Job() {
            // Written in run and read in onPostRun; this field is the only link between the two
            // steps.
            FocusCategoryList mFocusCategoryList;

            @Override
            protected void run() {
                mFocusCategoryList = getFocusCategorySync(context, categoryCode, cache);
            }

            @Override
            protected void onPostRun() {
                // A null listener is allowed: the request still runs and its result is dropped.
                if (listener != null) {
                    listener.onGetFocusCategory(mFocusCategoryList);
                }
            }
        });
    }

    /**
     * Requests a single page at offset 0 with length 100; nothing here pages further.
     */
    public FocusCategoryList getFocusCategorySync(Context context, String categoryCode, boolean cache) {
        FocusCategoryList response = new FocusCategoryList();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categorycode", categoryCode);
        params.put("offset", "0");
        params.put("length", "100");

        response = new DataAcquirer<FocusCategoryList>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?", params, response,
                DataAcquirer.getCacheTime(cache));
        return response;
    }

    public void getFocusListAsync(final Context context, final String stationId, final boolean cache,
            final FocusListener listener) {
        DataRequestThreadPool.submit(new Job() {
            FocusList mFocusList;

            @Override
            protected void run() {
                mFocusList = getFocusListSync(context, stationId, cache);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetFocusList(mFocusList);
                }
            }
        });
    }

    /**
     * Overload without a station id: it fetches the fixed CATEGORY_STATION list through the
     * two-argument getFocusListSync.
     */
    public void getFocusListAsync(final Context context, final boolean cache, final FocusListener listener) {
        DataRequestThreadPool.submit(new Job() {
            FocusList mFocusList;

            @Override
            protected void run() {
                mFocusList = getFocusListSync(context, cache);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetFocusList(mFocusList);
                }
            }
        });
    }

    /**
     * Keyed by categoryid, unlike the other requests here, which use categorycode; the page length
     * comes from MusicHelper.getPageSize(0).
     */
    public FocusList getFocusListSync(Context context, String categoryId, boolean cache) {
        FocusList response = new FocusList();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categoryid", categoryId);
        params.put("offset", "0");
        params.put("length", String.valueOf(MusicHelper.getPageSize(0)));

        response = new DataAcquirer<FocusList>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryKVItem?", params, response,
                DataAcquirer.getCacheTime(cache));

        return response;
    }

    /**
     * Same endpoint as the id-based overload, but keyed by categorycode CATEGORY_STATION with a
     * fixed length of 20.
     */
    public FocusList getFocusListSync(Context context, boolean cache) {
        FocusList response = new FocusList();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categorycode", CATEGORY_STATION);
        params.put("offset", "0");
        params.put("length", "20");

        response = new DataAcquirer<FocusList>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryKVItem?", params, response,
                DataAcquirer.getCacheTime(cache));

        return response;
    }

    /**
     * The parameter is named genreCode but is sent as categorycode by getFocusNodeSync.
     */
    public void getFocusNodeAsync(final Context context, final String genreCode, final boolean cache,
            final FocusListener listener) {
        DataRequestThreadPool.submit(new Job() {
            FocusCategory mCategory;

            @Override
            protected void run() {
                mCategory = getFocusNodeSync(context, genreCode, cache);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetFocusNode(mCategory);
                }
            }
        });
    }

    /**
     * Requests the node list of one category code at offset 0 with length 100.
     */
    public FocusCategory getFocusNodeSync(Context context, String categoryCode, boolean cache) {
        FocusCategory focusCategory = new FocusCategory();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categorycode", categoryCode);
        params.put("offset", "0");
        params.put("length", "100");

        focusCategory = new DataAcquirer<FocusCategory>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryNodelist?", params, focusCategory,
                DataAcquirer.getCacheTime(cache));

        return focusCategory;
    }

}
