/*
 * Wraps the app's default SharedPreferences behind named keys, typed getters with fixed defaults,
 * and setters that write each value at once. One instance is shared through getPreferences, and
 * every setter goes through a single Editor made in the constructor and then calls commit.
 * List-valued settings, such as folder filters and search history, are stored as one joined
 * string: covertArraysToString writes them and covertStringToArrays reads them back, and an empty
 * stored list reads back as null. Change listeners are registered with SharedPreferences directly,
 * while weak references in mListeners let addListener and removeListener report whether the
 * listener was tracked.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixderex.utils.TextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PreferencesHelper {
    public static final boolean USE_STREAM = false;

    /**
     * Created lazily by getPreferences. Only the Context from the first call is used to pick the
     * preferences, and the constructor keeps no reference to it.
     */
    private static PreferencesHelper mPreferences;

    // First launch
    public static final String FIRST_LAUNCH = "first_launch";

    // Current version
    public static final String BAIDU_MP3_VERSION = "baidu_mp3_version";
    /**
     * Serves as the default for both BAIDU_MP3_VERSION and LATEST_VERSION, so before anything is
     * stored, getAppVersion and getLatestVersion return the same value.
     */
    public static final String INIT_APP_VERSION = "1.6.0";
    public static final String LATEST_VERSION = "latest_version";

    // Music preferences
    public static final String DOWNLOAD_DIRECTORY = "download_directory";
    /**
     * Assigned in the static block below and returned by getDownloadDirectory while
     * DOWNLOAD_DIRECTORY is unset.
     */
    public static final String DEFAULT_DOWNLOAD_DIR;
    public static final String MUSIC_DIRECTORY_FILTER = "music_directory_filter";
    public static final String MUSIC_SIZE_FILTER = "music_size_filter";
    public static final String MUSIC_AUTOCLOSE_FILTER = "music_autoclose_filter";
    public static final String TOTAL_CACHE_SIZE = "total_cache_size";

    // Auto download
    public static final String AUTO_DOWNLOAD_LYRIC = "auto_download_lyric";
    public static final String AUTO_DOWNLOAD_IMAGE = "auto_download_image";
    public static final String AUTO_DOWNLOAD_PLAY = "auto_download_play";

    // Recently added
    public static final int RECENTLY_ADDED_DAYS_LIMIT = 14;
    public static final String RECENTLY_ADDED_DAYS = "recently_added_days";

    public static final String RECOMMEND_REGISTER = "recommend_register";

    /**
     * Returned by getFilterSize until setFilterSize stores a value under MUSIC_SIZE_FILTER.
     */
    public static final long DEFAULT_FILTER_SIZE = 500L;

    /**
     * String.split takes these separators as regular expressions. ";" matches literally, so "a;b;"
     * splits to ["a","b"].
     */
    public static final String SPLIT_CHAR = ";";
    /**
     * Search entries are joined with a semicolon followed by a newline. An entry that itself
     * contains that pair comes back as two entries.
     */
    public static final String SEARCH_SPLIT_CHAR = ";\n";

    // User login
    public static final String USER_NAME         = "user_name";
    public static final String USER_PWD          = "user_pwd";
    public static final String USER_NICKNAME     = "user_nickname";

    // login level
    public static final String USER_LOGIN_STATUS = "user_login_status";

    // UserBduss
    public static final String USER_LOGIN_BDUSS  = "user_login_bduss";

    // UserPtoken
    public static final String USER_LOGIN_PTOKEN  = "user_login_ptoken";

    public static final String USER_LOGIN_STOKEN = "user_login_stoken";

    public static final String VIPENDTIME = "vip_end_time";

    public static final String MEMBERID = "memberid";
    public static final String LIBRARYID = "libraryId";
    public static final String SUBSCRIPTIONPLANID = "subscriptionplanId";
    public static final String MONTHLYDLLIMITCOUNT = "monthly_dl_limit_count";

    /**
     * getMemberId returns this when MEMBERID is absent, which includes right after clearUser.
     */
    public static final String DEFAULT_MEMBERID = "YOUR_DEFAULT_MEMBER_ID";
    /**
     * Returned by getSubscriptionplanId when SUBSCRIPTIONPLANID is absent, including right after
     * clearUser.
     */
    public static final int DEFAULT_SUBSCRIPTIONPLANID = 2;


    // Search Preferences
    public static final String SEARCH_HISTORY = "search_history";

    // Online play strategy
    public static final int ONLINE_LISTEN_STRATEGY_ONE = 0;
    public static final int ONLINE_LISTEN_STRATEGY_TWO = 1;

    static {
        // Runs once when the class loads, before any instance exists, so ConfigurationHelper must
        // be usable at that point.
        DEFAULT_DOWNLOAD_DIR = ConfigurationHelper.getDefaultDownloadPath();
    }

    /**
     * Used only to track which listeners were added through addListener. The references are weak,
     * so this list does not keep a listener alive, and entries whose referent was collected stay
     * in it.
     */
    private ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> mListeners = new ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>>();
    private SharedPreferences mSharedPreferences;
    /**
     * One Editor shared by all setters. Each setter puts its values and then commits
     * synchronously, so the value is written before the setter returns.
     */
    private SharedPreferences.Editor mEditor;

    public PreferencesHelper(Context context) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Appends the separator after every element, the last one included: ["a","b"] with ";" gives
     * "a;b;". A null or empty list gives "", and a null element is appended as the text "null".
     */
    public static String covertArraysToString(ArrayList<String> arrays, String splitChar) {
        if (arrays == null || arrays.size() == 0) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> it = arrays.iterator();
        while (it.hasNext()) {
            stringBuilder.append(it.next());
            stringBuilder.append(splitChar);
        }

        return stringBuilder.toString();
    }

    /**
     * Covert a string split by splitChar to strings, skipping empty parts
     * @param string
     * @param splitChar
     * @return Return null if failed
     */
    public static ArrayList<String> covertStringToArrays(String string, String splitChar) {
        // A null or empty string or separator gives null rather than an empty list. This is why
        // getFilterPaths and getSearchHistory return null when nothing is stored.
        if (string == null || string.length() == 0 || splitChar == null
                || splitChar.length() == 0) {
            return null;
        }

        // split drops trailing empty strings but keeps leading and inner ones: "a;b;" gives
        // ["a","b"], and ";a;;b" gives ["","a","","b"]. The loop below removes the inner empties.
        String splitStrings[] = string.split(splitChar);
        // A string made only of separators, such as ";;", splits to an empty array and returns
        // null here.
        if (string == null || splitStrings.length == 0) {
            return null;
        }

        ArrayList<String> arrayList = new ArrayList<String>();
        // Keeps the original order and skips empty pieces, so ";a;;b" becomes ["a","b"].
        for (int i = 0; i < splitStrings.length; i++) {
            String subString = splitStrings[i];
            if (subString != null && subString.length() != 0) {
                arrayList.add(subString);
            }
        }

        return arrayList;
    }

    /**
     * return the strings of array2 that are also in array1;
     * @param  array1
     * @param  array2
     * @return overLapArray
     * @return null if array1 or array2 is null or empty, or nothing overlaps
     */
    public static ArrayList<String> findOverLapString(ArrayList<String> array1,
                                                      ArrayList<String> array2) {
        if (array1 == null || array1.size() == 0
                || array2 == null || array2.size() == 0) {
            return null;
        }

        // Walks array2 in order and checks each string against array1 with equals, so the result
        // follows array2's order and keeps any duplicates in array2. Null and empty strings are
        // never included.
        ArrayList<String> overLapArray = new ArrayList<String>();
        Iterator<String> iterator = array2.iterator();
        while (iterator.hasNext()) {
            String string = iterator.next();
            if (string != null && string.length() != 0 && array1.contains(string)) {
                overLapArray.add(string);
            }
        }

        // An empty result is turned into null, so callers test for null rather than for size zero.
        return overLapArray.size() == 0 ? null : overLapArray;
    }

    /**
     * @param  lists1
     * @param  lists2
     * @return checked state of each item of lists1, true if lists2 contains it;
     * @return null if lists1 is null or empty
     */
    public static boolean[] getCheckItems(ArrayList<String> lists1,
                                          ArrayList<String> lists2) {

        if (lists1 == null || lists1.size() == 0) {
            return null;
        }

        // One flag per item of lists1, in the same order. For lists1 ["a","b"] and lists2 ["b"]
        // the result is [false,true]. A null lists2 leaves every flag false.
        boolean booleans[] = new boolean[lists1.size()];
        for (int i = 0; i < booleans.length;i++) {
            String string1 = lists1.get(i);

            // Find equal of strings, then set checked state
            booleans[i] = lists2 != null && lists2.contains(string1) ? true : false;
        }

        return booleans;
    }

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first calls still
     * produce a single instance.
     */
    public static synchronized PreferencesHelper getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = new PreferencesHelper(context);
        }

        return mPreferences;
    }

    /**
     * Returns true only when the listener was not tracked yet. It registers with SharedPreferences
     * in either case, so a repeated call returns false but still registers again.
     */
    public synchronized boolean addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        boolean added = false;
        if (listener == null) {
            return false;
        }

        // Weak reference
        WeakReference<SharedPreferences.OnSharedPreferenceChangeListener> weakReference = new WeakReference(listener);
        // The duplicate check compares referents by identity through indexOfListener, so a
        // separate but equal listener object counts as new.
        if (indexOfListener(listener) < 0) {
            added = mListeners.add(weakReference);
        }

        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        return added;
    }

    /**
     * Stores an empty string instead of removing the key. getSearchHistory then returns null for
     * it through covertStringToArrays.
     */
    public void clearSearchHistory() {
        mEditor.putString(SEARCH_HISTORY, "");
        mEditor.commit();
    }

    /**
     * Removes only the membership keys, leaving name, password, tokens and login level in place.
     * Afterwards the getters return their defaults: DEFAULT_MEMBERID, "",
     * DEFAULT_SUBSCRIPTIONPLANID, null and 0.
     */
    public void clearUser() {
        mEditor.remove(MEMBERID);
        mEditor.remove(LIBRARYID);
        mEditor.remove(SUBSCRIPTIONPLANID);
        mEditor.remove(VIPENDTIME);
        mEditor.remove(MONTHLYDLLIMITCOUNT);
        mEditor.commit();
    }

    /**
     * Unregisters without touching mListeners, so a listener added with addListener stays tracked.
     * A later addListener for it returns false.
     */
    public void delPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public String getAppVersion() {
        return mSharedPreferences.getString(BAIDU_MP3_VERSION, INIT_APP_VERSION);
    }

    /**
     * The generic getters use fixed defaults: false here, -1 in getInt, and "" in getString.
     */
    public boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public boolean getDownLoadImage() {
        return mSharedPreferences.getBoolean(AUTO_DOWNLOAD_IMAGE, true);
    }

    public boolean getDownLoadLyric() {
        return mSharedPreferences.getBoolean(AUTO_DOWNLOAD_LYRIC, true);
    }

    public String getDownloadDirectory() {
        return mSharedPreferences.getString(DOWNLOAD_DIRECTORY, DEFAULT_DOWNLOAD_DIR);
    }

    /**
     * Returns null when no filter is stored or the stored string holds only separators.
     */
    public ArrayList<String> getFilterPaths() {
        String finalString = mSharedPreferences.getString(MUSIC_DIRECTORY_FILTER, "");
        return covertStringToArrays(finalString, SPLIT_CHAR);
    }

    /**
     * 返回已过滤的文件夹列表
     * @param  paths 所有文件夹列表
     * @return Return null if no filter preferences or no path of them is in paths
     */
    public ArrayList<String> getFilterPaths(ArrayList<String> paths) {

        // Intersects the stored filter list with the given paths. The result follows the stored
        // order and is null when either side is empty or nothing matches.
        String finalString = mSharedPreferences.getString(MUSIC_DIRECTORY_FILTER, "");
        ArrayList<String> unfilterPaths = covertStringToArrays(finalString, SPLIT_CHAR);
        return findOverLapString(paths, unfilterPaths);
    }

    public long getFilterSize() {

        return mSharedPreferences.getLong(MUSIC_SIZE_FILTER, DEFAULT_FILTER_SIZE);
    }

    /**
     * The -1 default lets callers tell an absent key from a stored non-negative value.
     */
    public int getInt(String key) {

        return mSharedPreferences.getInt(key, -1);
    }

    public String getLatestVersion() {
        return mSharedPreferences.getString(LATEST_VERSION, INIT_APP_VERSION);
    }

    public String getLibraryId() {
        return mSharedPreferences.getString(LIBRARYID, "");
    }

    public int getLoginLevel() {
        return mSharedPreferences.getInt(USER_LOGIN_STATUS, 0);
    }

    public String getMemberId() {
        return mSharedPreferences.getString(MEMBERID, DEFAULT_MEMBERID);
    }

    public int getMonthlyDLLimitCount() {
        return mSharedPreferences.getInt(MONTHLYDLLIMITCOUNT, 0);
    }

    /**
     * Stored as a boolean under AUTO_DOWNLOAD_PLAY, defaulting to false.
     */
    public boolean getOnlineListenStrategy() {
        return mSharedPreferences.getBoolean(AUTO_DOWNLOAD_PLAY, false);
    }

    public int getRecentlyAddedDays() {
        return mSharedPreferences.getInt(RECENTLY_ADDED_DAYS, RECENTLY_ADDED_DAYS_LIMIT);
    }

    /**
     * Splits on SEARCH_SPLIT_CHAR to match setSearchHistory, and gives null for an empty or
     * cleared history.
     */
    public ArrayList<String> getSearchHistory() {
        String finalString = mSharedPreferences.getString(SEARCH_HISTORY, "");
        return covertStringToArrays(finalString, SEARCH_SPLIT_CHAR);
    }

    public String getString(String key) {
        return mSharedPreferences.getString(key, "");
    }

    public int getSubscriptionplanId() {
        return mSharedPreferences.getInt(SUBSCRIPTIONPLANID, DEFAULT_SUBSCRIPTIONPLANID);
    }

    public long getTotalCacheSize() {
        return mSharedPreferences.getLong(TOTAL_CACHE_SIZE, 0);
    }

    public String getUserBduss() {
        return mSharedPreferences.getString(USER_LOGIN_BDUSS, "");
    }

    public String getUserName() {
        return mSharedPreferences.getString(USER_NAME,"");
    }

    public String getUserNickname() {
        return mSharedPreferences.getString(USER_NICKNAME,"");
    }

    public String getUserPtoken() {
        return mSharedPreferences.getString(USER_LOGIN_PTOKEN, "");
    }

    public String getUserPwd() {
        return mSharedPreferences.getString(USER_PWD, "");
    }

    public String getUserStoken() {
        return mSharedPreferences.getString(USER_LOGIN_STOKEN, "");
    }

    /**
     * The null default lets callers tell "never set" apart from a stored empty string.
     */
    public String getVipEndTime() {
        return mSharedPreferences.getString(VIPENDTIME, null);
    }

    /**
     * Stored as an int. An absent key reads as 1 and so counts as a first launch, until
     * setFirstLaunch writes 0.
     */
    public boolean isFirstLaunch() {
        return mSharedPreferences.getInt(FIRST_LAUNCH, 1) == 1;
    }

    /**
     * Drops the tracking entry if one exists and then unregisters from SharedPreferences in every
     * case. The result reports only whether a tracking entry was removed.
     */
    public synchronized boolean removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        boolean removed = false;
        if (listener != null) {
            int index = indexOfListener(listener);
            if (index >= 0) {
                mListeners.remove(index);
                removed = true;
            }
        }

        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        return removed;
    }

    /**
     * Linear scan by reference identity. An entry whose referent was collected yields null and so
     * never matches a non-null listener.
     */
    private int indexOfListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i).get() == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null or empty versions are ignored, so this setter never stores a blank version.
     */
    public void setAppVersion(String appVersion) {
        if (appVersion == null || appVersion.length() == 0) {
            return ;
        }

        mEditor.putString(BAIDU_MP3_VERSION, appVersion);
        mEditor.commit();
    }

    public void setBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    public void setDownLoadImage(boolean download) {

        mEditor.putBoolean(AUTO_DOWNLOAD_IMAGE, download);
        mEditor.commit();
    }

    public void setDownLoadLyric(boolean download) {

        mEditor.putBoolean(AUTO_DOWNLOAD_LYRIC, download);
        mEditor.commit();
    }

    /**
     * Values that TextUtil.isEmpty reports as empty are skipped, which leaves the previous
     * directory or the default in effect.
     */
    public void setDownloadDirectory(String downloadPath) {

        if (!TextUtil.isEmpty(downloadPath)) {
            mEditor.putString(DOWNLOAD_DIRECTORY, downloadPath);
            mEditor.commit();
        }
    }

    /**
     * A null or empty list is stored as "", which getFilterPaths reads back as null.
     */
    public void setFilterPaths(ArrayList<String> paths) {

        String finalString = covertArraysToString(paths, SPLIT_CHAR);
        mEditor.putString(MUSIC_DIRECTORY_FILTER, finalString);
        mEditor.commit();
    }

    public void setFilterSize(long size) {

        mEditor.putLong(MUSIC_SIZE_FILTER, size);
        mEditor.commit();
    }

    /**
     * Writes 0, so isFirstLaunch returns false from then on. Nothing here resets the value to 1.
     */
    public void setFirstLaunch() {
        mEditor.putInt(FIRST_LAUNCH, 0);
        mEditor.commit();
    }

    public void setInt(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    public void setLatestVersion(String latestVersion) {
        if (latestVersion == null || latestVersion.length() == 0) {
            return ;
        }

        mEditor.putString(LATEST_VERSION, latestVersion);
        mEditor.commit();
    }

    public void setLibraryId(String libraryId) {

        mEditor.putString(LIBRARYID, libraryId);
        mEditor.commit();
    }

    public void setLoginLevel(int level) {
        mEditor.putInt(USER_LOGIN_STATUS, level);
        mEditor.commit();
    }

    public void setMemberId(String memberId) {

        mEditor.putString(MEMBERID, memberId);
        mEditor.commit();
    }

    public void setMonthlyDLLimitCount(int monthlyDLLimitCount) {

        mEditor.putInt(MONTHLYDLLIMITCOUNT, monthlyDLLimitCount);
        mEditor.commit();
    }

    public void setOnlineListenStrategy(boolean onlineListenStrategy) {
        mEditor.putBoolean(AUTO_DOWNLOAD_PLAY, onlineListenStrategy);
        mEditor.commit();
    }

    public void setRecentlyAddedDays(int days) {
        mEditor.putInt(RECENTLY_ADDED_DAYS, days);
        mEditor.commit();
    }

    /**
     * Entries are joined with the separator after each one, for example ["x","y"] becomes
     * "x;\ny;\n".
     */
    public void setSearchHistory(ArrayList<String> searchlists) {

        String finalString = covertArraysToString(searchlists, SEARCH_SPLIT_CHAR);
        mEditor.putString(SEARCH_HISTORY, finalString);
        mEditor.commit();
    }

    /**
     * Registers without adding to mListeners, so removeListener returns false for a listener added
     * this way but still unregisters it.
     */
    public void setSharePreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setString(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }

    public void setSubscriptionplanId(int subscriptionplanId) {
        mEditor.putInt(SUBSCRIPTIONPLANID, subscriptionplanId);
        mEditor.commit();
    }

    public void setTotalCacheSize(long cacheSize) {

        mEditor.putLong(TOTAL_CACHE_SIZE, cacheSize);
        mEditor.commit();
    }

    /**
     * Updates only the BDUSS value and leaves the stored ptoken and stoken unchanged.
     */
    public void setUserBduss(String bduss) {

        mEditor.putString(USER_LOGIN_BDUSS, bduss);
        mEditor.commit();
    }

    /**
     * Writes all three tokens in a single commit, so they are stored together.
     */
    public void setUserBduss(String bduss, String ptoken, String stoken) {
        mEditor.putString(USER_LOGIN_BDUSS, bduss);
        mEditor.putString(USER_LOGIN_PTOKEN, ptoken);
        mEditor.putString(USER_LOGIN_STOKEN, stoken);
        mEditor.commit();
    }

    public void setUserName(String name) {

        mEditor.putString(USER_NAME,name);
        mEditor.commit();
    }

    public void setVipEndTime(String vipEndTime){
        mEditor.putString(VIPENDTIME, vipEndTime);
        mEditor.commit();
    }
}
