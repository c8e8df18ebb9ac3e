/*
 * Stores player settings in the private SharedPreferences file "configuration": the cache and save
 * directories, the auto-save flag, and the cache count and size limits. Getters read the
 * preference on every call and fall back to an in-memory field or constant. Setters validate their
 * input, update the field and commit. The path setters add a trailing separator, create the
 * directory, and persist the path only when the directory can be created. Instances come from
 * getInstance or from the public constructor, and both share the same preference file.
 */
package com.ixderex.music.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class Configuration {

	private final String PLAYERSETTINGS_PREFREENCE = "configuration";
	private final String PLAYERSETTINGS_AUTO_SAVE = "auto_save";
	private final String PLAYERSETTINGS_SAVE_PATH = "save_path";
	private final String PLAYERSETTINGS_CACHE_PATH = "cache_path";
	private final String PLAYERSETTINGS_MAX_CACHE_NUMBER = "max_cache_number";
	private final String PLAYERSETTINGS_MAX_CACHE_SIZE = "max_cache_size";
	/**
	 * These defaults sit under the external storage root and apply until a path is stored in
	 * preferences.
	 */
	private static final String DEFAULT_CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/97ting/musicsdk/cache/music/";
	private static final String DEFAULT_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/97ting/musicsdk/download/music/";

	/**
	 * 1024 * 1024 * 15 = 15,728,640 bytes, or 15 MiB.
	 */
	private static final long DEFAULT_CACHE_SIZE = 1024 * 1024 * 15;

	private static final boolean DEFAULT_AUTO_SAVE = false;
	private String cachePath = DEFAULT_CACHE_PATH;
	private String savePath = DEFAULT_SAVE_PATH;

	private static final int MAX_CACHE_NUMBER = 1;
	private static final String TAG = "Configuration";
	private long cacheSize = DEFAULT_CACHE_SIZE;
	private boolean autoSave = DEFAULT_AUTO_SAVE;
	/**
	 * Volatile makes the double-checked locking in getInstance work, so a thread that sees a
	 * non-null value also sees a fully constructed object.
	 */
	private static volatile Configuration mInstance;
	private Context mContext;

	/**
	 * The Context from the first call is kept, and any context passed in a later call is ignored.
	 */
	public static Configuration getInstance(Context context) {
		if (mInstance != null) {
			return mInstance;
		}
		synchronized (Configuration.class) {
			if (mInstance == null) {
				mInstance = new Configuration(context);
			}
		}
		return mInstance;
	}

	public Configuration(Context context) {
		this.mContext = context;
	}

	/**
	 * Deletes only the direct entries of the cache directory, because File.delete fails on
	 * non-empty subdirectories. listFiles returns null when the path is not a readable directory,
	 * and the method then returns early.
	 */
	public void clearCache() {

		String path = getCachePath();
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

	}

	/**
	 * mkdirs also creates any missing parent directories. If creation fails, the directory stays
	 * absent and the path is still returned.
	 */
	public String getCachePath() {
		String path = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).getString(PLAYERSETTINGS_CACHE_PATH, cachePath);
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	public int getMaxCacheNumber() {
		// Defaults to 1. setMaxCacheNumber stores any int without checking it.
		return mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).getInt(PLAYERSETTINGS_MAX_CACHE_NUMBER, MAX_CACHE_NUMBER);
	}

	public long getMaxCacheSize() {
		return mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).getLong(PLAYERSETTINGS_MAX_CACHE_SIZE, cacheSize);
	}

	public String getSavePath() {
		return mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).getString(PLAYERSETTINGS_SAVE_PATH, savePath);
	}

	public boolean isAutoSave() {
		return mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).getBoolean(PLAYERSETTINGS_AUTO_SAVE, autoSave);
	}

	public void setAutoSave(boolean autoSave) {
		this.autoSave = autoSave;
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(PLAYERSETTINGS_AUTO_SAVE, autoSave);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded, and that result is ignored here.
		editor.commit();
	}

	public void setCachePath(String path) throws FileNotFoundException {
		if (TextUtil.isEmpty(path)) {
			throw new IllegalArgumentException("cache path can not be empty");
		}
		// For example, "/sdcard/music" becomes "/sdcard/music/", while a path that already ends
		// with the separator is kept as it is.
		this.cachePath = path.endsWith(File.separator) ? path : path + File.separator;
		// The field is set before the directory is created, so even when this throws, getCachePath
		// returns the new path as long as no cache path was stored earlier.
		if (FileUtil.createNewDirectory(cachePath)){
			SharedPreferences.Editor editor = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).edit();
			editor.putString(PLAYERSETTINGS_CACHE_PATH, cachePath);
			editor.commit();
		}else
			throw new FileNotFoundException("cachePath : " + path + " not found ");
	}

	public void setCacheSize(long cacheSize) {
		// Zero is accepted, and only a negative size is rejected.
		if (cacheSize >= 0) {
			this.cacheSize = cacheSize;
			SharedPreferences.Editor editor = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).edit();
			editor.putLong(PLAYERSETTINGS_MAX_CACHE_SIZE, cacheSize);
			editor.commit();
		} else {
			throw new IllegalArgumentException("cache size must greatter than zero");
		}
	}

	public void setMaxCacheNumber(int maxCacheNumber) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).edit();
		editor.putInt(PLAYERSETTINGS_MAX_CACHE_NUMBER, maxCacheNumber);
		editor.commit();
	}

	public void setSavePath(String path) throws FileNotFoundException {
		if (TextUtil.isEmpty(path)) {
			throw new IllegalArgumentException("save path can not be empty");
		}
		this.savePath = path.endsWith(File.separator) ? path : path + File.separator;
		LogUtil.d(TAG, "savepath = " + path);
		if (FileUtil.createNewDirectory(savePath)){
			SharedPreferences.Editor editor = mContext.getSharedPreferences(PLAYERSETTINGS_PREFREENCE, Context.MODE_PRIVATE).edit();
			editor.putString(PLAYERSETTINGS_SAVE_PATH, savePath);
			editor.commit();
		}else
			throw new FileNotFoundException("savePath : " + path + " not found ");
	}

}
