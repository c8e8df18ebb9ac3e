/*
 * Schedules a one-shot wake-up broadcast of the "android.alarm.demo.action" intent 30 seconds from
 * now, and records that absolute trigger time in the "alarm_pre" preference store under
 * "tag_alarm_time".
 */
package com.priderio.app.smartheadset.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
	public static void scheduleAlarm(Context context, long delay) {
		AlarmManager mAlar = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Every call builds the same action with request code 0, so FLAG_CANCEL_CURRENT cancels
		// the earlier pending intent and only the newest schedule stays live.
		Intent mIntent = new Intent("android.alarm.demo.action");
		// broadcast intent, no activity intent
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0,
				mIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The trigger time is wall-clock now plus 30 000 ms, which matches the wall-clock base
		// RTC_WAKEUP expects.
		long current = System.currentTimeMillis() + 30 * 1000;
		mAlar.set(AlarmManager.RTC_WAKEUP, current, mPendingIntent);

		PreferenceStore.putLong3(context, "alarm_pre", "tag_alarm_time", current);
	}
}
