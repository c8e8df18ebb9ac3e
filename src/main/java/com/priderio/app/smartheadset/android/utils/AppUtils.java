/*
 * Static helpers for a headset companion app, grouped around one cached SharedPreferences file:
 * getPrefs opens it once from the application singleton, and most save/get pairs below read and
 * write keys in it. String-set entries are copied into a new HashSet before each change and
 * written back whole. Loading dialogs share static state: the dialog list, the loading flag, one
 * 15-second LoadingTimer and the last context passed in. A show call starts that state and
 * dismissLoading or the timer ends it. The network checks post fastjson-parsed results into
 * SmartHeadsetAppliaction, and the Bluetooth classifiers read them back through findProduct and
 * getDeviceTypes.
 */
package com.priderio.app.smartheadset.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.BlueToothProductRsp;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.entities.DeviceType;
import com.priderio.app.smartheadset.android.entities.EqualizerInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Every member is static, so the dialog and preference fields are shared by all callers in the
 * process.
 */
public class AppUtils {

	/**
	 * Lowercase digits, indexed by a 4-bit value in bytesToHex, so hashes built from it come out
	 * in lowercase hex.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Filled on the first getPrefs call and kept for the life of the process; clearPreferences
	 * empties the file but leaves this reference usable.
	 */
	private static SharedPreferences prefs;
	/**
	 * Holds every loading dialog currently shown; showLoadingDialog stops adding once it holds
	 * two, and dismissLoading dismisses and clears them all.
	 */
	private static List<Dialog> dialogs = new ArrayList<>();
	/**
	 * Set by showLoadingDialog and reset by dismissLoading; showLoadingDialogWithText does not set
	 * it, so isLoading reports false while only that dialog is up.
	 */
	private static boolean loading = false;
	/**
	 * At most one timer runs: each showLoadingDialog cancels the previous one before starting a
	 * new 15-second countdown.
	 */
	private static LoadingTimer loadingTimer;
	/**
	 * Last context passed to a show method; LoadingTimer.onFinish uses it for its toast, so it is
	 * held until the next show call replaces it.
	 */
	private static Context context;

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives
	 * 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}

	public static void saveMessageAccessToken(Context context, String token) {
		// A null token is ignored rather than stored, so a stored token can only be replaced,
		// never cleared, through this method.
		if (token != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("message_access_token", token);
			editor.apply();
		}
	}

	public static String getMessageAccessToken(Context context) {
		return getPrefs(context).getString("message_access_token", null);
	}

	public static void saveOpenId(Context context, String openId) {
		if (openId != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("open_id", openId);
			editor.apply();
		}
	}

	public static String getOpenId(Context context) {
		return getPrefs(context).getString("open_id", null);
	}

	public static void saveUserName(Context context, String user_name) {
		if (user_name != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("user_name", user_name);
			editor.apply();
		}
	}

	public static void saveUserImage(Context context, String user_image) {
		if (user_image != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("user_image", user_image);
			editor.apply();
		}
	}

	public static String getUserImage(Context context) {
		return getPrefs(context).getString("user_image", null);
	}

	public static String getUserName(Context context) {
		return getPrefs(context).getString("user_name", null);
	}

	public static void saveSortType(Context context, int sort_type) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("sort_type", sort_type);
		editor.apply();
	}

	public static int getSortType(Context context) {
		return getPrefs(context).getInt("sort_type", 0);
	}

	public static void saveIsEqFaq(Context context, boolean isEqFaq) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("is_eq_faq", isEqFaq);
		editor.apply();
	}

	public static boolean isEqFaq(Context context) {
		// Defaults to true, so the hint counts as pending until false is saved.
		return getPrefs(context).getBoolean("is_eq_faq", true);
	}

	public static void saveEqualizerInfo(Context context, String equalizerInfo) {
		if (equalizerInfo != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("equalizer_info", equalizerInfo);
			editor.apply();
		}
	}

	public static String getEqualizerInfo(Context context) {
		return getPrefs(context).getString("equalizer_info", null);
	}

	/**
	 * Stores one serialized equalizer entry in the "eq_list" set; an identical string is a
	 * duplicate and leaves the set unchanged.
	 */
	public static void addEqualizerList(Context context, String equalizer) {
		if (equalizer != null && !equalizer.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getEqualizerSet(context);
				// The set returned by getStringSet must not be modified in place, so a copy is
				// edited and written back; a missing set starts empty.
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);
				set.add(equalizer);
				editor.putStringSet("eq_list", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Set<String> getEqualizerSet(Context context) {
		return getPrefs(context).getStringSet("eq_list", null);
	}

	/**
	 * Parses each stored entry with EqualizerInfo.getEqualizerInfo and skips entries that parse to
	 * null; the order follows the HashSet and is not fixed.
	 */
	public static List<EqualizerInfo> getEqualizerInfos(Context context) {
		List<EqualizerInfo> equalizerInfos = new ArrayList<>();
		Set<String> set = getPrefs(context).getStringSet("eq_list", null);
		if (set != null && set.size() > 0) {
			for (String equalizer : set) {
				EqualizerInfo equalizerInfo = EqualizerInfo.getEqualizerInfo(equalizer);
				if (equalizerInfo != null) {
					equalizerInfos.add(equalizerInfo);
				}
			}
		}
		return equalizerInfos;
	}

	/**
	 * Removes entries by preset rather than by exact string: every stored entry whose parsed
	 * getmPreset equals that of the given entry is dropped.
	 */
	public static void removeEqualizer(Context context, String equalizer) {
		if (equalizer != null && !equalizer.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getEqualizerSet(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				// If the given string does not parse, nothing is removed, but the copied set is
				// still written back unchanged.
				EqualizerInfo equalizerInfo = EqualizerInfo.getEqualizerInfo(equalizer);
				if (equalizerInfo != null) {
					Iterator<String> iterator = set.iterator();
					while (iterator.hasNext()) {
						EqualizerInfo storedInfo = EqualizerInfo.getEqualizerInfo(iterator.next());
						// Stored entries that fail to parse are kept, since only a non-null match
						// with the same preset is removed.
						if (storedInfo != null && storedInfo.getmPreset() == equalizerInfo.getmPreset()) {
							iterator.remove();
						}
					}
				}

				editor.putStringSet("eq_list", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void addEqualizerPreset(Context context, String preset) {
		if (preset != null && !preset.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getEqualizerPresets(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);
				set.add(preset);
				editor.putStringSet("eq_preset", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Set<String> getEqualizerPresets(Context context) {
		return getPrefs(context).getStringSet("eq_preset", null);
	}

	/**
	 * Removal here is by exact string, unlike removeEqualizer; a missing preset still rewrites the
	 * set.
	 */
	public static void removeEqualizerPreset(Context context, String preset) {
		if (preset != null && !preset.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getEqualizerPresets(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				if (set.contains(preset)) {
					set.remove(preset);
				}

				editor.putStringSet("eq_preset", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveTtsVoiceName(Context context, String tts_voice_name) {
		if (tts_voice_name != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("tts_voice_name", tts_voice_name);
			editor.apply();
		}
	}

	public static void saveShowGuide(Context context, boolean is_show_guide) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("show_guide", is_show_guide);
		editor.apply();
	}

	public static boolean isShowGuide(Context context) {
		return getPrefs(context).getBoolean("show_guide", true);
	}

	public static void saveShowGuideBluetooth(Context context, boolean is_show_guide_bluetooth) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("show_guide_bluetooth", is_show_guide_bluetooth);
		editor.apply();
	}

	public static boolean isShowGuideBluetooth(Context context) {
		return getPrefs(context).getBoolean("show_guide_bluetooth", true);
	}

	public static void saveLoudnessCompensation(Context context, boolean loudness_compensation) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("loudness_compensation", loudness_compensation);
		editor.apply();
	}

	public static boolean isLoudnessCompensation(Context context) {
		return getPrefs(context).getBoolean("loudness_compensation", false);
	}

	public static void saveWarningTone(Context context, boolean warningTone) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("warning_tone", warningTone);
		editor.apply();
	}

	public static boolean isWarningTone(Context context) {
		// Defaults to true when nothing has been saved.
		boolean res = getPrefs(context).getBoolean("warning_tone", true);
		DebugLog.debug("AppUtils", "getWarning  = " + res);
		return res;
	}

	/**
	 * Writes the "burn_time" key that getBurnTotalTime reads, while saveBurnTime below keeps its
	 * value only in the in-memory application state.
	 */
	public static void saveBurnTimeMillis(Context context, long peroidMillis) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong("burn_time", peroidMillis);
		editor.apply();
	}

	/**
	 * The context is not used; the value goes to the burn info held by the application instance
	 * and is not written to preferences.
	 */
	public static void saveBurnTime(Context context, long peroidMillis) {
		SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo().setBurnTime(peroidMillis);
	}

	public static long getBurnTime2(Context context) {
		return SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo().getBurnTime();
	}

	public static long getBurnTotalTime(Context context) {
		// Returned when "burn_time" has never been saved.
		long defaultTime = 432000L;
		long res = getPrefs(context).getLong("burn_time", defaultTime);
		DebugLog.debug("AppUtils", "getBurnTotalTime res = " + res);
		return res;
	}

	public static void saveAlarmTime(Context context, long peroidMillis) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong("alarm_time", peroidMillis);
		editor.apply();
	}

	public static long getAlarmTime(Context context) {
		return getPrefs(context).getLong("alarm_time", 0);
	}

	public static void saveAlarmShake(Context context, boolean shake) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("alarm_shake", shake);
		editor.apply();
	}

	public static boolean isAlarmShake(Context context) {
		return getPrefs(context).getBoolean("alarm_shake", true);
	}

	public static void saveAlarmRingTones(Context context, boolean ring_tones) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("alarm_ring_tones", ring_tones);
		editor.apply();
	}

	public static boolean isAlarmRingTones(Context context) {
		return getPrefs(context).getBoolean("alarm_ring_tones", true);
	}

	public static void saveAlarmRepeat(Context context, String repeat) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("alarm_repeat", repeat);
		editor.apply();
	}

	public static String getAlarmRepeat(Context context) {
		// An empty string, not null, comes back when no repeat has been saved.
		return getPrefs(context).getString("alarm_repeat", "");
	}

	public static void saveSelectedApp(Context context, String selectedApp) {
		if (selectedApp != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("selected_app", selectedApp);
			editor.apply();
		}
	}

	public static String getSelectedApp(Context context) {
		return getPrefs(context).getString("selected_app", null);
	}

	public static void saveBroadcastIncomingNumber(Context context, boolean is_broadcast) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("is_broadcast_incoming_number", is_broadcast);
		editor.apply();
	}

	public static boolean isBroadcastIncomingNumber(Context context) {
		boolean res = getPrefs(context).getBoolean("is_broadcast_incoming_number", true);
		DebugLog.debug("AppUtils", "getIsBroadcastIncomingNumber  = " + res);
		return res;
	}

	public static void saveDormancyTime(Context context, int peroidTime) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("dormancy_time", peroidTime);
		editor.apply();
	}

	public static int getDormancyTime(Context context) {
		// Defaults to 3 until a value is saved.
		return getPrefs(context).getInt("dormancy_time", 3);
	}

	public static void saveBurnClock(Context context, boolean is_burn_clock) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("burn_clock", is_burn_clock);
		editor.apply();
	}

	public static boolean isBurnClock(Context context) {
		return getPrefs(context).getBoolean("burn_clock", false);
	}

	public static void saveBurnClockSetting(Context context, boolean is_burn_clock_setting) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("burn_clock_setting", is_burn_clock_setting);
		editor.apply();
	}

	public static boolean isBurnClockSetting(Context context) {
		return getPrefs(context).getBoolean("burn_clock_setting", false);
	}

	/**
	 * A null name removes the key, so getLastBurnName then falls back to "default".
	 */
	public static void saveLastBurnName(Context context, String burnName) {
		if (burnName != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("last_burn_name", burnName);
			editor.apply();
		} else {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.remove("last_burn_name");
			editor.apply();
		}
	}

	// A burn entry is named after the headset name given, without its outer spaces.
	public static String toBurnName(String name) {
		return name.trim();
	}

	public static String getLastBurnName(Context context) {
		return getPrefs(context).getString("last_burn_name", "default");
	}

	public static void saveMediaAccessToken(Context context, String token) {
		if (token != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("media_access_token", token);
			editor.apply();
		}
	}

	public static String getMediaAccessToken(Context context) {
		return getPrefs(context).getString("media_access_token", null);
	}

	public static String getTtsVoiceName(Context context) {
		// Returns a fixed built-in voice name until one is saved.
		return getPrefs(context).getString("tts_voice_name", "xiaoyan");
	}

	/**
	 * Uses a separate "kids" file opened from the given context, so clearPreferences, which clears
	 * only the shared file, leaves these values in place.
	 */
	public static void saveKidsPref(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("kids", Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static int getKidsPref(Context context, String key) {
		return context.getSharedPreferences("kids", Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network, as in airplane mode, counts as not connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only the type of the active network is checked; isConnected is not consulted, unlike
		// isNetworkConnected.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Reusing the view's old controller lets Fresco recycle it; a negative defaultImageId leaves
	 * the view's placeholder as it is on failure.
	 */
	public static void loadImage(SimpleDraweeView v, String url, int defaultImageId) {
		ImageRequest[] requests = { ImageRequest.fromUri(url) };
		PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests).setTapToRetryEnabled(true)
				.setOldController(v.getController());
		builder.setControllerListener(new ControllerListener() {
			@Override
			public void onSubmit(String id, Object callerContext) {
			}

			@Override
			public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
				ImageInfo ii = (ImageInfo) imageInfo;
				// Only a null ImageInfo swaps in the default resource; a loaded image is left
				// shown.
				handleFinalImage(id, ii, animatable);
			}

			@Override
			public void onIntermediateImageSet(String id, Object imageInfo) {
				ImageInfo ii = (ImageInfo) imageInfo;
				handleIntermediateImage(id, ii);
			}

			@Override
			public void onIntermediateImageFailed(String id, Throwable throwable) {
			}

			@Override
			public void onFailure(String id, Throwable throwable) {
				// Any non-negative id is treated as a drawable resource to show when loading
				// fails.
				if (defaultImageId >= 0) {
					v.setActualImageResource(defaultImageId);
				}
			}

			public void onRelease(String id) {

			}

			public void handleFinalImage(String id, ImageInfo ii, Animatable animatable) {
				if (ii == null && defaultImageId >= 0) {
					v.setActualImageResource(defaultImageId);
				}
			}

			public void handleIntermediateImage(String id, ImageInfo ii) {
			}

		});

		v.setController(builder.build());
	}

	/**
	 * Removes every key in the shared preferences file, including tokens, equalizer sets and
	 * cached device lists, in one apply.
	 */
	public static void clearPreferences(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.clear().apply();
	}

	/**
	 * Runs asynchronously; the update flag is only ever set to true here, never cleared.
	 */
	public static void checkAppUpdate(final Context context) {
		String url = "http://iot.vendor.example/help/get_app_version";
		HttpUtil.httpGetAsync(url, new RequestCallback() {
			@Override
			public void onSuccess(String response) {
				if (response != null) {
					JSONObject json;
					try {
						json = JSON.parseObject(response);
						// fastjson's getIntValue gives 0 for a missing field, so a reply without
						// "Version" never exceeds a real version code.
						int version = json.getIntValue("Version");
						if (version > AppUtils.getAppVersionCode(context)) {
							SmartHeadsetAppliaction.getInstance().setAppUpdateAvailable(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure() {
			}
		});
	}

	public static boolean isIntentUnhandled(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY limits the query to activities that would answer startActivity with
		// this intent.
		List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (activities != null && activities.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void openAppStore(Context context) {
		String url = "http://app.mi.com/details?id=com.priderio.app.smartheadset.android&ref=search";
		Uri uri = Uri.parse(url);
		// Opens a fixed web page of the store through any app that can view the link.
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** Opens the app's page in a market app, or the store's web page when none is installed. */
	public static void openAppUpdate(Context context) {
		Intent intent = getMarketIntent(context);
		// true when no market app handles the intent; then the store's web page is opened instead.
		boolean noMarketApp = isIntentUnhandled(context, intent);
		DebugLog.debug("jdoe","Update b  = "+noMarketApp);
		if(!noMarketApp){
			context.startActivity(intent);
		}else{
			openAppStore(context);
		}
	}

	/**
	 * A market: URI built from this app's own package name.
	 */
	public static Intent getMarketIntent(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	public static boolean isPackageInstalled(String packagename, Context context) {
		// Packages installed without a launcher activity also give null here, so they count as not
		// installed.
		return context.getPackageManager().getLaunchIntentForPackage(packagename) != null;
	}

	public static int getAppVersionCode(Context context) {
		int versionCode = 0;
		try {
			// Falls back to 0 when the package lookup fails, which any server version above 0 will
			// exceed.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * The context argument is not used: the file is always opened from the application instance,
	 * so callers may pass any context, or null.
	 */
	private static SharedPreferences getPrefs(Context context) {
		if (prefs == null) {
			prefs = SmartHeadsetAppliaction.getInstance().getSharedPreferences("WEIXIN_PREF", SmartHeadsetAppliaction.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Started by showLoadingDialog with a 15000 ms span; ticks every 1000 ms but only the finish
	 * matters.
	 */
	private static class LoadingTimer extends CountDownTimer {

		public LoadingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Uses the static context from the last show call, which must still be able to show a
			// toast when 15 seconds have passed.
			Toast.makeText(context, context.getString(R.string.timeout), Toast.LENGTH_SHORT).show();
			dismissLoading();
		}
	}

	/**
	 * Clears any existing dialogs first so only this one is shown; no timeout timer is started for
	 * it.
	 */
	public static void showLoadingDialogWithText(Context context, String message) {
		dismissLoading();
		final Dialog dialog = new Dialog(context, R.style.dialog);
		AppUtils.context = context;
		// show() comes before setContentView, and the cast requires the context to be an Activity,
		// otherwise a ClassCastException follows.
		dialog.show();
		RelativeLayout view = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.loading, null, false);
		dialog.setContentView(view);
		ImageView img = (ImageView) view.findViewById(R.id.loading_image);

		if (message != null && !message.isEmpty()) {
			TextView tv = (TextView) view.findViewById(R.id.text);
			tv.setText(message);
		}

		LinearInterpolator lin = new LinearInterpolator();
		// Rotates from 360 to 0 degrees about the image centre, so the spinner turns anticlockwise
		// once per second without end.
		RotateAnimation ra = new RotateAnimation(360.f, 0.f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(1000l);
		ra.setRepeatCount(RotateAnimation.INFINITE);
		ra.setInterpolator(lin);
		img.startAnimation(ra);
		dialog.setCancelable(false);
		dialogs.add(dialog);
	}

	public static void showLoadingDialog(Context context) {
		loading = true;
		// At most two dialogs are kept; a third call, or a null context, only restarts the
		// timeout, so callers still get the 15-second limit.
		if (dialogs.size() < 2 && context != null) {
			final Dialog dialog = new Dialog(context, R.style.dialog);
			AppUtils.context = context;
			dialog.show();
			RelativeLayout view = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.loading, null, false);
			dialog.setContentView(view);
			ImageView img = (ImageView) view.findViewById(R.id.loading_image);

			LinearInterpolator lin = new LinearInterpolator();
			RotateAnimation ra = new RotateAnimation(360.f, 0.f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(1000l);
			ra.setRepeatCount(RotateAnimation.INFINITE);
			ra.setInterpolator(lin);
			img.startAnimation(ra);
			dialog.setCancelable(false);
			dialogs.add(dialog);

			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer = null;
			}

			loadingTimer = new LoadingTimer(15000L, 1000L);
			loadingTimer.start();
		} else {
			if (loadingTimer != null) {
				loadingTimer.cancel();
				loadingTimer = null;
			}

			loadingTimer = new LoadingTimer(15000L, 1000L);
			loadingTimer.start();
		}
	}

	/**
	 * Safe to call when nothing is shown; the timer is cancelled but the reference stays until the
	 * next showLoadingDialog replaces it.
	 */
	public static void dismissLoading() {
		loading = false;
		if (loadingTimer != null) {
			loadingTimer.cancel();
		}
		for (Dialog dialog : dialogs) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		if (dialogs != null) {
			dialogs.clear();
		}
	}

	public static boolean isLoading() {
		return loading;
	}

	/**
	 * Returns the bare language code except for four language and country pairs, e.g. zh with TW
	 * gives "zh-TW" but zh with HK gives just "zh".
	 */
	private static String getLocaleTag() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry().toLowerCase();

		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}
		}

		return language;
	}

	public static boolean isChineseLocale() {
		String tag = getLocaleTag();
		// True only for the mainland and Taiwan tags; other Chinese regions return the bare "zh"
		// and fail the check.
		return tag != null && (tag.trim().equals("zh-CN") || tag.trim().equals("zh-TW"));
	}

	// 判断字符串是否以字母开头
	public static boolean startsWithLetter(String str) {
		// Only ASCII letters count; an empty string makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		char c = str.charAt(0);
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	// 判断是否是中文字符
	public static boolean isChineseChar(char c) {
		// Shares its upper limit of 40869 with the range toPinyin converts, and its lower limit
		// equals 19968 there.
		return c >= 0x4E00 && c <= 40869;
	}

	/**
	 * Empties a directory tree but never deletes f itself; a plain file as f has no listing and is
	 * left alone.
	 */
	public static void deleteRecursively(File f) {
		File[] subfile = f.listFiles();
		if (subfile != null) {
			for (File ff : subfile) {
				if (ff.isDirectory()) {
					// Children are removed first because File.delete fails on a non-empty
					// directory.
					deleteRecursively(ff);
					try {
						ff.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (ff.exists()) {
						// A plain file has no listing, so this recursive call does nothing and the
						// file is then deleted directly.
						deleteRecursively(ff);
						try {
							ff.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public static void deleteCacheAsync() {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				deleteRecursively(new File(DeviceConstants.soundDir));
				return null;
			}
		};

		// Each call creates a new cached thread pool to run the single deletion off the main
		// thread.
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	public static void saveIntPref(Context context, String key, int value) {
		// Null or empty keys are ignored on save and read back as 0.
		if (key != null && !key.isEmpty()) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}

	public static int getIntPref(Context context, String key) {
		if (key != null && !key.isEmpty()) {
			return getPrefs(context).getInt(key, 0);
		} else {
			return 0;
		}
	}

	/**
	 * Adds to the "headset_default_name" set; duplicates collapse because the set is a HashSet
	 * copy.
	 */
	public static void addHeadsetDefaultName(Context context, String defaultName) {
		if (defaultName != null && !defaultName.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getHeadsetDefaultNames(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				set.add(defaultName);
				editor.putStringSet("headset_default_name", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites the set even when the name was absent, which leaves the stored contents the same.
	 */
	public static void removeHeadsetDefaultName(Context context, String mDefaultName) {
		DebugLog.debug("jdoe", "delHeadsetDefaultName mDefaultName = " + mDefaultName);
		if (mDefaultName != null && !mDefaultName.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getHeadsetDefaultNames(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				if (set.contains(mDefaultName)) {
					set.remove(mDefaultName);
				}

				editor.putStringSet("headset_default_name", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Set<String> getHeadsetDefaultNames(Context context) {
		return getPrefs(context).getStringSet("headset_default_name", null);
	}

	/**
	 * Same copy-and-write pattern as addHeadsetDefaultName, but kept under its own key and set.
	 */
	public static void addBrandDefaultName(Context context, String defaultName) {
		if (defaultName != null && !defaultName.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getBrandDefaultNames(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				set.add(defaultName);
				editor.putStringSet("headset_1more_default_name", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Set<String> getBrandDefaultNames(Context context) {
		return getPrefs(context).getStringSet("headset_1more_default_name", null);
	}

	/**
	 * Collects the IDs that isHeadsetDefault checks device names against.
	 */
	public static void addHeadsetMcuId(Context context, String mcuId) {
		if (mcuId != null && !mcuId.isEmpty()) {
			try {
				SharedPreferences.Editor editor = getPrefs(context).edit();
				Set<String> set = getHeadsetMcuIds(context);
				set = set == null ? new HashSet<String>() : new HashSet<String>(set);

				set.add(mcuId);
				editor.putStringSet("headset_mcu_id", set);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Set<String> getHeadsetMcuIds(Context context) {
		return getPrefs(context).getStringSet("headset_mcu_id", null);
	}

	/**
	 * Saves the raw JSON reply from checkBluetoothInfo so the product list can be read back later.
	 */
	public static void saveBtProducts(Context context, String btProducts) {
		if (btProducts != null) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("bt_products", btProducts);
			editor.apply();
		}
	}

	public static String getBtProducts(Context context) {
		return getPrefs(context).getString("bt_products", null);
	}

	/**
	 * Despite the name, the device name is compared with the stored MCU IDs, not with the
	 * default-name set.
	 */
	public static boolean isHeadsetDefault(Context context, String deviceName) {
		try {
			Set<String> mcuIds = getHeadsetMcuIds(context);
			return mcuIds != null && mcuIds.size() > 0 && deviceName != null && !deviceName.isEmpty() && mcuIds.contains(deviceName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits a level into three steps by integer division, e.g. 49 gives 0, 99 gives 1, and 160
	 * gives 3, capped to 2.
	 */
	public static int clampLevel(int level) {
		level = level / 50;
		if (level > 2)
			level = 2;
		return level;
	}

	// 比较以冒号分隔的十六进制字符串，任一为null时返回-2
	public static int compareHexSegments(String first, String second) {
		if (first == null || second == null) {
			return -2;
		}
		if (first.isEmpty()) {
			return -1;
		}
		if (second.isEmpty()) {
			return 1;
		}
		if (second.equals(first)) {
			return 0;
		}
		if (first.length() > second.length()) {
			return 1;
		}
		if (first.length() < second.length()) {
			return -1;
		}
		String[] firstParts = first.split("\\:");
		String[] secondParts = second.split("\\:");
		if (firstParts.length > secondParts.length) {
			return 1;
		}
		if (firstParts.length < secondParts.length) {
			return -1;
		}
		for (int i = 0; i < secondParts.length; i++) {
			// Each segment is parsed as hex and masked to 8 bits, so "1FF" compares as 0xFF; a
			// non-hex segment throws NumberFormatException to the caller.
			int firstValue = Integer.parseInt(firstParts[i], 16) & 0xff;
			int secondValue = Integer.parseInt(secondParts[i], 16) & 0xff;
			if (firstValue > secondValue) {
				return 1;
			}
			if (firstValue < secondValue) {
				return -1;
			}
		}
		return 0;
	}

	public static boolean fileExists(String path) {
		if (path != null) {
			try {
				File file = new File(path);
				if (file.exists()) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static int getFileSize(String path) {
		int size = 0;
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				// The int cast truncates lengths above Integer.MAX_VALUE; a missing file or null
				// path gives 0.
				size = (int) file.length();
			}
		}

		return size;
	}

	public static boolean deleteFile(String path) {
		if (path != null) {
			try {
				File file = new File(path);
				if (file.exists()) {
					// Returns File.delete's result; a missing file or null path gives false.
					return file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Passes only for an existing file of a known audio type that is strictly larger than 800 *
	 * 1024 = 819200 bytes.
	 */
	public static boolean isValidBurnFile(File file) {
		// 至少800K
		return file.exists() && (isFlacFile(file.toString()) || FileCheck.isAudioFile(file.toString())) && fileSize(file) > 800 * 1024;
	}

	public static boolean isFlacFile(String path) {
		boolean res = false;
		if (path != null) {
			int index = path.lastIndexOf(".");
			if (index >= 0) {
				// Everything after the last dot is matched case-insensitively, e.g. "song.FLAC"
				// passes but "song.flac.bak" does not; a path with no dot gives false.
				String ext = path.substring(index + 1);
				if (ext != null && ext.toLowerCase().contains("flac")) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first pinyin reading in lowercase with tone marks and ü as a Unicode character;
	 * characters outside 19968 to 40869, or without a reading, come back as themselves.
	 */
	public static String toPinyin(char c) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
		format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		String[] res = null;
		if (c >= 19968 && c <= 40869) {
			try {
				res = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
		}
		// For characters with more than one reading only the first element is used.
		return res == null ? String.valueOf(c) : res[0];
	}

	/**
	 * When offline, callback.onFailure runs at once on the calling thread instead of after a
	 * request.
	 */
	public static void checkSn(String sn, RequestCallback callback) {
		if (isNetworkConnected(SmartHeadsetAppliaction.getInstance())) {
			DebugLog.debug("mroe", "checkSN id = " + sn);
			String time = System.currentTimeMillis() + "";
			// The sign is the md5, in lowercase hex, of the id and millisecond time plus a fixed
			// suffix; the same time string goes into the query so both sides hash the same text.
			String signMd5 = "id=" + sn + "&time=" + time + "&YOUR_SIGN_SALT";
			String adress_Http = "http://sn.vendor.example/checkNewSN.do?id=" + sn + "&sign=" + AppUtils.md5(signMd5) + "&time=" + time;
			DebugLog.debug("mroe", "checkSN adress_Http = " + adress_Http);
			DebugLog.writeToFile("jdoe", "checkSN adress_Http = " + adress_Http);
			// Runs synchronously before the request and waits for the ping process to end; its
			// result is only logged, not used to decide whether to send.
			AppUtils.pingBaidu();
			HttpUtil.httpGetAsync(adress_Http, callback);
		} else {
			callback.onFailure();
		}
	}

	public static void checkBtVersion(int version, final android.support.v4.content.LocalBroadcastManager broadcastManager) {
		String adress_Http = "http://iot.vendor.example/h/verify_fw?Version=" + version;
		DebugLog.debug("mroe", "checkBluetoothVersion adress_Http = " + adress_Http);
		HttpUtil.httpGetAsync(adress_Http, new RequestCallback() {
			public void onSuccess(String response) {// 向服务器请求 并返回结果
				try {
					DebugLog.debug("mroe", "checkBluetoothVersion response = " + response);
					if (response != null && !response.isEmpty()) {
						// The parsed reply is stored on the application, and the local broadcast
						// tells listeners to read it from there.
						CheckBtVersionRsp checkVersionInfo = JSON.parseObject(response, CheckBtVersionRsp.class);
						SmartHeadsetAppliaction.getInstance().setBtVersion(checkVersionInfo);

						// Receivers tell this event from other received-data broadcasts by the
						// extra "check_bt_version".
						Intent it = new Intent("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
						it.putExtra("received_data", "check_bt_version");

						broadcastManager.sendBroadcast(it);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure() {

			}
		});
	}

	// 检测e1020更新
	public static void checkE1020BtVersion(int version, int productId, final android.support.v4.content.LocalBroadcastManager broadcastManager) {
		DebugLog.debug("jdoe", "checkE1020BluetoothVersion productId = " + productId + "   version = " + version);
		// Same flow as checkBtVersion against another endpoint, with the product ID sent as the
		// device type.
		String adress_Http = "http://iot.vendor.example/help/verify_fw?DeviceType=" + productId + "&version=" + version;
		if (!isEmpty(adress_Http)) {
			DebugLog.debug("jdoe", "checkE1020BluetoothVersion adress_Http = " + adress_Http);
			HttpUtil.httpGetAsync(adress_Http, new RequestCallback() {
				public void onSuccess(String response) {// 向服务器请求 并返回结果
					try {
						DebugLog.debug("jdoe", "checkE1020BluetoothVersion response = " + response);
						if (response != null && !response.isEmpty()) {
							CheckBtVersionRsp checkVersionInfo = JSON.parseObject(response, CheckBtVersionRsp.class);
							SmartHeadsetAppliaction.getInstance().setBtVersion(checkVersionInfo);

							Intent it = new Intent("com.priderio.app.smartheadset.android.bluetooth.headset.received_data");
							it.putExtra("received_data", "check_bt_version");

							broadcastManager.sendBroadcast(it);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure() {

				}
			});
		}
	}

	// 获取设备模式列表
	public static void fetchModelList() {

		HttpUtil.httpGetAsync("http://iotx.vendor.example/help/get_model_list", new RequestCallback() {
			@Override
			public void onSuccess(String response) {// 向服务器请求 并返回结果
				DebugLog.debug("getModelList onSuccess response = " + response);

				List<DeviceType> modelList = new ArrayList<>();

				if (response != null && !response.isEmpty()) {
					// The raw reply is cached before parsing, so getDeviceModes will read it even
					// if it fails to parse here.
					saveModeList(response);
					try {
						JSONObject jsonObject = JSONObject.parseObject(response);
						if (jsonObject != null) {
							JSONArray jsonArray = jsonObject.getJSONArray("Array");
							if (jsonArray != null && jsonArray.size() > 0) {
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject deviceTypeJson = jsonArray.getJSONObject(i);
									if (deviceTypeJson != null) {
										modelList.add(JSON.parseObject(deviceTypeJson.toString(), DeviceType.class));
									}
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The application's list is replaced only when at least one entry parsed, so an
				// empty or broken reply keeps the previous list.
				if (modelList != null && modelList.size() > 0) {
					SmartHeadsetAppliaction.getInstance().setDeviceTypes(modelList);
				}
			}

			@Override
			public void onFailure() {
				DebugLog.debug("getModelList onFailure");
			}
		});
	}

	// 保存设备模式列表
	public static void saveModeList(String mode) {
		if (mode != null) {
			SharedPreferences.Editor editor = getPrefs(SmartHeadsetAppliaction.getInstance()).edit();
			editor.putString("MODE_LIST", mode);
			editor.apply();
		}
	}

	// 获取设备模式列表
	public static List<DeviceType> getDeviceModes() {
		// Reads the list cached by saveModeList and falls back to the bundled raw resource when
		// nothing has been saved.
		String modesJson = getPrefs(SmartHeadsetAppliaction.getInstance()).getString("MODE_LIST", null);
		if (modesJson == null || "".equals(modesJson)) {
			Resources resources = SmartHeadsetAppliaction.getInstance().getResources();
			InputStream inputStream = resources.openRawResource(R.raw.device_mode_list);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

			try {
				// Only the first line is read, so the bundled JSON must sit on a single line to
				// parse.
				modesJson = br.readLine();
			} catch (IOException e) {
				e.printStackTrace();

			}

			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.e("dd", modesJson);
		}
		List<DeviceType> modelList = new ArrayList<DeviceType>();
		// Any parse error is logged and the entries parsed before it are returned; with no data
		// the list is empty, never null.
		if (modesJson != null && !modesJson.isEmpty()) {
			try {
				JSONObject jsonObject = JSONObject.parseObject(modesJson);
				if (jsonObject != null) {
					JSONArray jsonArray = jsonObject.getJSONArray("Array");
					if (jsonArray != null && jsonArray.size() > 0) {
						for (int i = 0; i < jsonArray.size(); i++) {
							JSONObject modeJson = jsonArray.getJSONObject(i);
							if (modeJson != null) {
								modelList.add(JSON.parseObject(modeJson.toString(), DeviceType.class));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return modelList;
	}

	// 蓝牙mac地址读服务信息
	public static void checkBluetoothInfo() {// 检测蓝牙product信息
		HttpUtil.httpGetAsync("http://iot.vendor.example/h/checkbt", new RequestCallback() {
			public void onSuccess(String response) {
				try {
					DebugLog.debug("mroe", "checkBluetoothValidateAdrs response = " + response);
					if (response != null && !response.isEmpty()) {
						BlueToothProductRsp resultRsp = JSON.parseObject(response, BlueToothProductRsp.class);
						if (resultRsp != null) {
							// Products are stored in the application and the raw reply cached only
							// when the reply holds at least one address.
							if (resultRsp.getAddrs() != null && resultRsp.getAddrs().size() > 0) {
								SmartHeadsetAppliaction.getInstance().setProducts(resultRsp.getAddrs());
								AppUtils.saveBtProducts(SmartHeadsetAppliaction.getInstance(), response);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure() {
			}
		});
	}

	// A running discovery is stopped so that the search that follows starts afresh.
	public static void resetBluetooth(Activity activity) {
		// A device with no Bluetooth adapter gives null here, and nothing is done.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}

	// Bluetooth was left off: no search is under way.
	public static void cancelBluetoothEnable() {
		SmartHeadsetAppliaction.getInstance().setSearching(false);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isBleDevice(BluetoothDevice device) {
		// A fixed list of name prefixes is checked first, then the server's device types; a match
		// on either counts as BLE.
		if ((device != null && device.getName() != null && (device.getName().startsWith("802BT") || // 蓝牙耳机
				device.getName().startsWith("1MORE 802 Audio") || device.getName().startsWith("1MORE Spearhead") || device.getName().startsWith("1MORE Triple")
				|| device.getName().startsWith("1MORE Dual Driver") || device.getName().startsWith("1MORE Speaker") || device.getName().startsWith("1MORE Stylish")
				|| device.getName().startsWith("1MORE Dual Driver") || device.getName().startsWith("nubia pods"))) || matchesDeviceType(device)) {
			return true;
		}

		// Otherwise the MAC address must be a known product whose type is exactly "ble";
		// findProduct is looked up again for each clause.
		return device != null && device.getAddress() != null && SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()) != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getType() != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getType().equals("ble");
	}

	/**
	 * Matches by prefix in either direction, e.g. a type named "ABC" matches a device named "ABC
	 * Pro" and also one named "AB"; types with empty names are skipped.
	 */
	private static boolean matchesDeviceType(BluetoothDevice device) {
		List<DeviceType> deviceTypes = SmartHeadsetAppliaction.getInstance().getDeviceTypes();

		if (deviceTypes != null && device != null && isNotEmpty(device.getName())) {
			for (int i = 0; i < deviceTypes.size(); i++) {
				if (isNotEmpty(deviceTypes.get(i).getName())
						&& (deviceTypes.get(i).getName().startsWith(device.getName()) || device.getName().startsWith(deviceTypes.get(i).getName()))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Registers a receiver of the app's own broadcasts: from Android 14 (target 34) it must say it
	 * is not exported.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag is defined from API 33, so earlier releases fall back to
		// the two-argument overload.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public static boolean isNotEmpty(String text) {
		if (text != null && !text.isEmpty()) {
			return true;
		}
		return false;
	}

	public static boolean is802Device(BluetoothDevice device) {
		// Checked in order: a known product whose model is exactly "802bt", then two name
		// prefixes.
		if (device != null && device.getAddress() != null && SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()) != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getModel() != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getModel().equals("802bt")) { // 通过记录所有产品的mac地址 做识别判断
			return true;
		}

		return device != null && device.getName() != null && (device.getName().startsWith("802BT") || device.getName().startsWith("1MORE 802 Audio"));
	}

	public static boolean isBtDevice(BluetoothDevice device) {
		// Name prefixes are tried first, then a known product whose type is exactly "bt".
		if ((device != null && device.getName() != null && (device.getName().startsWith("1MORE Active BT") || device.getName().startsWith("1MORE iBFree")))) {
			return true;
		}
		return device != null && device.getAddress() != null && SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()) != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getType() != null
				&& SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()).getType().equals("bt");
	}

	public static boolean isE1020Bluetooth(BluetoothDevice device) {
		// The exclusion list is checked first, so a name on both lists returns false and never
		// reaches the device-type match.
		if ((device != null && device.getName() != null && (device.getName().startsWith("nubia pods") || device.getName().startsWith("1MORE Dual Driver")
				|| device.getName().startsWith("1MORE Stylish") || device.getName().startsWith("1MORE Speaker")))) {
			return false;
		}

		if ((device != null && device.getName() != null && (device.getName().startsWith("1MORE Spearhead") || device.getName().startsWith("1MORE Dual Driver")
				|| device.getName().startsWith("1MORE Triple")))) {
			DebugLog.debug("jdoe", "isE1020BT getName " + device.getName());
			return true;
		}

		// Names on neither list fall back to the server's device types.
		return matchesDeviceType(device);
	}

	public static boolean isOurBluetooth(BluetoothDevice device) {
		DebugLog.debug("jdoe", "isOurBluetooth " + device.getAddress());
		// Names with the excluded prefix skip this list but can still pass through the device-type
		// or MAC-address checks below.
		if ((device != null && device.getName() != null && !device.getName().startsWith("1MORE iBFreeVi") && // 蓝牙耳机
				(device.getName().startsWith("1MORE Active BT") || device.getName().startsWith("802BT") || device.getName().startsWith("1MORE 802 Audio")

						|| device.getName().startsWith("1MORE iBFree") || device.getName().startsWith("1MORE Spearhead") || device.getName().startsWith("1MORE 802")
						|| device.getName().startsWith("1MORE Triple")

						|| device.getName().startsWith("1MORE Speaker") || device.getName().startsWith("1MORE Stylish") || device.getName().startsWith("1MORE Dual Driver")
						|| device.getName().startsWith("nubia pods")))) {
			DebugLog.debug("jdoe", "isOurBluetooth getName " + device.getName());
			return true;
		}

		if (matchesDeviceType(device)) {
			return true;
		}

		// Any MAC address found among the server's products counts, whatever its name.
		if (device != null && device.getAddress() != null && SmartHeadsetAppliaction.getInstance().findProduct(device.getAddress()) != null) {
			DebugLog.debug("jdoe", "isOurBluetooth getAddress " + device.getAddress());
			return true;
		}

		return false;
	}

	public static boolean pingBaidu() {
		boolean res = false;
		String response = null;
		Process process = null;
		try {
			String ip = "www.baidu.com"; // ping 的地址，可以换成任何一种可靠的外网
			// Sends three pings with a 100-second deadline; the call blocks until the process
			// ends, so it must not run on the main thread.
			process = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip); // ping网址3次

			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String line;

			StringBuffer buffer = new StringBuffer();

			// All output is read before waitFor so the process cannot stall on a full output pipe.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}

			DebugLog.writeToFile("ping", "result content : " + buffer.toString());

			int status = process.waitFor();

			// An exit status of 0 means replies came back; any other status, or an exception,
			// gives false.
			if (status == 0) {
				response = "success";
				DebugLog.writeToFile("ping", "result = " + "success");
				res = true;
			} else {
				response = "failed";
				res = false;
			}

		} catch (IOException e) {
			e.printStackTrace();
			response = "IOException";
			res = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			response = "InterruptedException";
			res = false;
		} finally {
			DebugLog.writeToFile("ping", "result = " + response);
			if (process != null) {
				// The process is destroyed in every case, even after an IOException or
				// interruption.
				process.destroy();
			}
		}

		return res;
	}

	/**
	 * 获取文件大小
	 */
	public static long fileSize(File f) {
		FileInputStream fis = null;
		long size;
		try {
			size = 0;
			if (f.exists() && f.isFile()) {
				fis = new FileInputStream(f);
				// The size comes from available() on a freshly opened stream; a missing file, a
				// directory or an error gives 0.
				size = fis.available();
				return size;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Convert byte[] to hex string
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder ret = new StringBuilder(2 * bytes.length);

		for (int i = 0; i < bytes.length; i++) {
			int b;

			// The shift keeps the sign, so the mask keeps only the high nibble, e.g. 0xAB becomes
			// "ab".
			b = 0x0f & (bytes[i] >> 4);
			ret.append(HEX_DIGITS[b]);

			b = 0x0f & bytes[i];
			ret.append(HEX_DIGITS[b]);
		}

		return ret.toString();
	}

	/**
	 * 将16进制的字符转换为byte
	 */
	public static byte hexCharToByte(char hexChar) {
		String s = "0123456789ABCDEF";
		// Only uppercase hex digits are found; any other character gives -1.
		return (byte) s.indexOf(hexChar);
	}

	/**
	 * 将字节数组转换为16进制的字符串
	 */
	public static String bytesToHexSpaced(byte[] bytes) {
		StringBuilder ret = new StringBuilder(bytes.length);

		for (byte b : bytes) {
			// Each byte becomes two uppercase digits and a space, e.g. {0x0A, 0xFF} gives "0A FF "
			// with a trailing space.
			ret.append(String.format("%02X ", b));
		}

		return ret.toString();
	}

	/**
	 * 将文件读成字节数组
	 */

	public static byte[] readFileBytes(String path, int offset, int count) {
		if (path == null) {
			return null;
		}

		File file = new File(path);

		byte[] bytes = null;
		if (file.exists()) {
			RandomAccessFile tmpFile = null;
			int fileLength = (int) file.length();
			// A count of -1 means the whole file length, so it only fits with offset 0, e.g. a
			// 100-byte file at offset 10 gives 110 > 100 and null.
			int len = count == -1 ? fileLength : count;
			// Out-of-range requests, a zero length or a missing file return null rather than
			// throwing.
			if (offset >= 0 && len > 0 && offset + len <= fileLength) {
				try {
					tmpFile = new RandomAccessFile(path, "r");
					bytes = new byte[len];
					tmpFile.seek(offset);
					tmpFile.readFully(bytes);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (tmpFile != null) {
						try {
							tmpFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return bytes;
	}

	/**
	 * 确保目录存在
	 */
	public static void ensureDirectory(String dir) {
		if (dir != null) {
			try {
				File dirFile = new File(dir);
				if (!dirFile.exists()) {
					// The result of mkdirs is not checked, so a directory that could not be made
					// goes unreported.
					dirFile.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将Bitmap转化成PNG格式字节数组
	 */
	public static byte[] bitmapToPng(Bitmap bitmap, boolean recycle) {
		byte[] bytes = null;

		java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		if (recycle) {
			// The bitmap is recycled after compress has written its pixels; callers passing true
			// must not use it afterwards.
			bitmap.recycle();
		}
		bytes = byteArrayOutputStream.toByteArray();
		try {
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns 32 lowercase hex characters for the file's MD5, or null when the file cannot be
	 * read.
	 */
	public static String fileMd5Hex(String path) {
		InputStream fis = null;
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try {
			fis = new FileInputStream(path);
			md5 = MessageDigest.getInstance("MD5");
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			fis.close();
			return bytesToHex(md5.digest());
		} catch (Exception e) {
			e.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			System.out.println("error");
			return null;
		}

	}

	public static String md5(String string) {
		if (string != null) {
			byte[] hash;

			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the hash depends on it for
				// non-ASCII input.
				messageDigest.update(string.getBytes());
				hash = messageDigest.digest();
				return bytesToHex(hash);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}

		}
		// A null input gives an empty string, not null.
		return "";
	}

	/**
	 * Encodes to UTF-8 bytes and decodes them back; null or empty input gives null.
	 */
	public static String toUtf8(String s) {
		String string = null;
		if (s == null || s.isEmpty()) {
			return string;
		}

		try {
			byte[] bytes = s.getBytes("UTF-8");
			string = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return string;
	}

	// byte 转换成16进制字符串
	public static String bytesToHexString(byte[] bytes) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");

		if (bytes != null && bytes.length > 0) {
			for (int n = 0; n < bytes.length; n++) {
				// Masking with 0xFF stops negative bytes from turning into eight-digit hex, and a
				// single digit gets a leading zero.
				stmp = (Integer.toHexString(bytes[n] & 0XFF));
				sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
			}
			return sb.toString();
		}

		// Unlike bytesToHex, null or empty input gives null.
		return null;
	}

	/**
	 * Same digest as fileMd5Hex but as the raw 16 bytes; the stream is not closed when an error
	 * happens.
	 */
	public static byte[] fileMd5(String path) {
		InputStream fis;
		byte[] buffer = new byte[1024];
		int numRead = 0;
		MessageDigest md5;
		try {
			fis = new FileInputStream(path);
			md5 = MessageDigest.getInstance("MD5");
			while ((numRead = fis.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			fis.close();
			return md5.digest();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error");
			return null;
		}

	}

	public static byte[] hexToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Uppercasing lets lowercase input match hexCharToByte, e.g. "0aff" gives {0x0A, (byte)
		// 0xFF}; an odd final character is dropped.
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Builds {"bands":[{"band":i,"band_level":n}],"current_preset":..,"current_preset_name":..},
	 * or an empty string when equalizer is null.
	 */
	public static String buildEqualizerJson(int presetIndex, String presetName, Equalizer equalizer) {
		String jsonStr = "";
		if (equalizer != null) {
			JSONArray jsonArray = new JSONArray();
			JSONObject jo = new JSONObject();

			short lowerEqualizerBandLevel = equalizer.getBandLevelRange()[0];
			short upperEqualizerBandLevel = equalizer.getBandLevelRange()[1];

			for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
				JSONObject bandJo = new JSONObject();
				try {
					bandJo.put("band", i);
					// Each level is raised by half the band range, e.g. with a range of -1500 to
					// 1500 a level of -1500 becomes 0 and 0 becomes 1500.
					bandJo.put("band_level", equalizer.getBandLevel(i) + ((upperEqualizerBandLevel - lowerEqualizerBandLevel) / 2));
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				jsonArray.add(bandJo);
			}
			try {
				jo.put("bands", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				jo.put("current_preset", presetIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				jo.put("current_preset_name", presetName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonStr = jo.toString();
		}
		return jsonStr;
	}
}
