/*
 * Drives the alarm settings screen and reads back what it scheduled through the shadow
 * AlarmManager. The week1 button toggles Monday. From an empty choice it selects Monday, so
 * confirm sets an alarm whose intent action carries the weekday number. From a saved Monday it
 * clears the day, so confirm sets a single alarm whose action is plain "repeating" at the saved
 * alarm time.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.receivers.AlamrReceiver;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

    @Test
    public void confirmSchedulesTheReminderOnTheChosenWeekday() {
        AlarmSettingActivity activity = Screens.start(AlarmSettingActivity.class);
        ((CompoundButton) activity.findViewById(R.id.clock_toggle_btn)).setChecked(true);
        activity.findViewById(R.id.week1).performClick();
        activity.findViewById(R.id.confirm_btn).performClick();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent is read back as the intent it will send, to check the receiver
        // class and the action.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlamrReceiver.class.getName(), fired.getComponent().getClassName());
        // The action is "repeating" followed by the Calendar weekday number; Calendar.MONDAY is 2,
        // giving "repeating2".
        assertEquals("repeating" + Calendar.MONDAY, fired.getAction());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, when.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void clearedDaysSetTheOnceOnlyReminder() {
        // Monday was chosen before; the user clears it
        AppUtils.saveAlarmRepeat(RuntimeEnvironment.getApplication(), "" + Calendar.MONDAY);
        AlarmSettingActivity activity = Screens.start(AlarmSettingActivity.class);
        ((CompoundButton) activity.findViewById(R.id.clock_toggle_btn)).setChecked(true);
        activity.findViewById(R.id.week1).performClick();
        activity.findViewById(R.id.confirm_btn).performClick();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Exactly one scheduled alarm shows that no weekday alarm was left beside the once-only
        // one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals("repeating", shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        // getAlarmTime is in seconds since midnight, compared with the trigger's hour and minute;
        // e.g. 07:30 gives 7*3600 + 30*60 = 27000.
        assertEquals(AppUtils.getAlarmTime(activity), when.get(Calendar.HOUR_OF_DAY) * 3600 + when.get(Calendar.MINUTE) * 60);
    }
}
