/*
 * Handles alarm broadcasts whose action begins with "repeating": it posts a reminder notification,
 * then plays the default alarm ringtone and vibrates only when the matching app settings are on.
 * Last, when the action carries a weekday suffix and the repeat extra is non-empty, it books the
 * same broadcast again seven days ahead. Any other action is ignored.
 */
package com.priderio.app.smartheadset.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.NotificationBox;

import java.util.Calendar;

/**
 * Burn-in reminder. AlarmSettingActivity (and BurningUtil) set one-shot alarms with the action
 * "repeating" (once) or "repeating"+weekday with the extras time (seconds since midnight) and
 * repeat (weekday digits). The reminder rings and shakes as the settings say, and a weekday alarm
 * is set again for the same time next week.
 */
public class AlamrReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DebugLog.debug("AlamrReceiver action = " + action);
		// A null or unrelated action ends here, so nothing is shown or rescheduled.
		if (action == null || !action.startsWith("repeating")) {
			return;
		}
		NotificationBox.getInstance(context).showAlarmNotification(
				context.getString(R.string.app_name), context.getString(R.string.burn_alarm_remind));
		if (AppUtils.isAlarmRingTones(context)) {
			Ringtone ringtone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		if (AppUtils.isAlarmShake(context)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// No initial delay, buzz 800 ms, pause 400 ms, buzz 800 ms; -1 plays the pattern
				// once.
				vibrator.vibrate(new long[]{0, 800, 400, 800}, -1);
			}
		}
		String repeat = intent.getStringExtra("repeat");
		// Plain "repeating" is a one-off alarm and is not booked again; only a suffixed action
		// with repeat digits is.
		if (action.length() > "repeating".length() && repeat != null && !repeat.isEmpty()) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Rebuilds the alarm time from today's midnight plus the stored seconds, e.g. time
			// 30600 gives 08:30, then moves it a week later.
			calendar.add(Calendar.SECOND, (int) intent.getLongExtra("time", 0));
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			Intent next = new Intent(context, AlamrReceiver.class);
			next.setAction(action);
			next.putExtras(intent);
			// The same action and request code 0 match the pending alarm for that weekday, which
			// FLAG_UPDATE_CURRENT refreshes; copying the extras keeps time and repeat for next
			// week.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, next,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
	}
}
