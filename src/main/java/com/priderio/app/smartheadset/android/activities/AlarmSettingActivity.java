/*
 * Lets the user set an alarm time, the weekdays it repeats on and its shake, ringtone and on/off
 * switches, then persists them and schedules the matching system alarms. onCreate loads the stored
 * values into fields, and bindViews, setupWidgets and bindListeners then run in that order, since
 * the widgets read those fields and the listeners write them back. The repeat string holds
 * Calendar weekday digits (1 for Sunday to 7 for Saturday); both the weekday labels and the repeat
 * dialog edit it. saveSettings cancels every alarm this screen can set, re-schedules from the
 * current fields and stores them. It runs on confirm and again in onStop.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.receivers.AlamrReceiver;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.BigWheelView;
import com.priderio.app.smartheadset.android.view.BigWheelScrollListener;
import com.priderio.app.smartheadset.android.view.CheckSwitchButton;
import com.priderio.app.smartheadset.android.view.NumericWheelAdapter;
import com.priderio.app.smartheadset.android.view.OnBigWheelChangedListener;
import com.priderio.app.smartheadset.android.view.RepeatDialog;

import java.util.Calendar;

public class AlarmSettingActivity extends PwmBaseActivity {

	private BigWheelView hourWheel;
	private BigWheelView minuteWheel;
	private LinearLayout repeatRemindLayout;
	private TextView repeatRemindTv;
	private CheckSwitchButton shakeButton;
	private CheckSwitchButton ringTonesButton;
	private CheckSwitchButton clockToggleButton;
	private Button confirmButton;
	private View backButton;
	private TextView mondayView;
	private TextView tuesdayView;
	private TextView wednesdayView;
	private TextView thursdayView;
	private TextView fridayView;
	private TextView saturdayView;
	private TextView sundayView;
	
	/**
	 * Hour and minute as picked on the wheels; both are kept in step with timeOffset.
	 */
	private int hour;
	private int minute;
	/**
	 * Seconds since midnight for the alarm, for example 07:30 gives 7*3600 + 30*60 = 27000.
	 */
	private long timeOffset;
	/**
	 * Weekday digits of the repeat days; a day switched off on this screen leaves a space where
	 * its digit was.
	 */
	private String repeat;
	private boolean shakeEnabled;
	private boolean ringTonesEnabled;
	private boolean alarmEnabled;
	/**
	 * Fetched on first use by getAlarmManager and cleared in onDestroy.
	 */
	private AlarmManager alarmManager;

	/**
	 * Method for binding controls on the view of alarm settings
	 */
	private void bindViews() {
		hourWheel = (BigWheelView) findViewById(R.id.time_hour);
		minuteWheel = (BigWheelView) findViewById(R.id.time_minute);
		backButton = findViewById(R.id.back_btn);
		repeatRemindLayout = (LinearLayout) findViewById(R.id.repeat_remind_layout);
		repeatRemindTv = (TextView) findViewById(R.id.repeat_remind_tv);
		clockToggleButton = (CheckSwitchButton) findViewById(R.id.clock_toggle_btn);
		shakeButton = (CheckSwitchButton) findViewById(R.id.shake_btn);
		ringTonesButton = (CheckSwitchButton) findViewById(R.id.ring_tones_btn);
		confirmButton = (Button)findViewById(R.id.confirm_btn);
		
		mondayView = (TextView) findViewById(R.id.week1);
		tuesdayView = (TextView) findViewById(R.id.week2);
		wednesdayView = (TextView) findViewById(R.id.week3);
		thursdayView = (TextView) findViewById(R.id.week4);
		fridayView = (TextView) findViewById(R.id.week5);
		saturdayView = (TextView) findViewById(R.id.week6);
		sundayView = (TextView) findViewById(R.id.week7);
	}

	/**
	 * Schedule an alarm on the given weekday at the set time.
	 * @param weekDay The weekday to schedule the alarm on
	 */
	private void scheduleWeekAlarm(int weekDay) {
		// Each weekday gets its own one-shot alarm at the chosen time on its next occurrence.
		DebugLog.debug("setAlarm week = "+weekDay+"  hours = "+hour+"   minutes = "+minute);
		// 设置计时器与回调操作
		Intent intent1 = new Intent(SmartHeadsetAppliaction.getInstance(),
				AlamrReceiver.class);
		// The action carries the weekday so the seven PendingIntents stay distinct despite all
		// using request code 0; cancelWeekAlarm must build the same action to find one again.
		intent1.setAction("repeating"+weekDay);
		intent1.putExtra("time", timeOffset);
		intent1.putExtra("repeat", repeat);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent for this day take the new time and
        // repeat extras.
        PendingIntent sender = PendingIntent.getBroadcast(
        		SmartHeadsetAppliaction.getInstance(), 0, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // Moves the date to the given weekday within the calendar's current week, which may land
        // in the past.
        mCalendar.set(Calendar.DAY_OF_WEEK, weekDay);
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        
        // A time already passed (or exactly now) goes one week ahead; for example, on a Wednesday
        // at 10:00 a Monday 08:00 alarm resolves to the Monday just gone, so it moves to next
        // Monday.
        if(mCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
        	mCalendar.add(Calendar.DAY_OF_MONTH, 7);
        }
        getAlarmManager().set(AlarmManager.RTC_WAKEUP,
        		mCalendar.getTimeInMillis(), sender);
	}

	/**
	 * Method for assigning the text color of the given text view depending on
	 * whether the assigned weekday is a repeating alarm day
	 * @param textView The specified text view
	 * @param weekDay The weekday of the repeating alarm
	 */
	private void updateWeekdayColor(TextView textView, int weekDay) {
		// Repeat days get the highlight color and other days the hint color, so the label shows
		// the toggle state.
		if(isRepeatDay(weekDay)) {
			textView.setTextColor(getResources().getColor(R.color.play_music_info_textcolor));
		} else {
			textView.setTextColor(getResources().getColor(R.color.app_setting_hint_textcolor));
		}
	}
	
	/**
	 * Method for setting up the UI Widgets, including time picker, label texts, and alarm text as well as
	 * the color of weekdays
	 */
    private void setupWidgets() {
    	hourWheel.setLabel(getString(R.string.hour));
    	hourWheel.setAlignment(Gravity.CENTER_HORIZONTAL);
    	minuteWheel.setLabel(getString(R.string.minute_unit));
    	minuteWheel.setAlignment(-1);

    	// Both ranges start at 0, so a wheel's item index equals the hour or minute value, which
    	// lets the fields be used directly as current items and read back with getCurrentItem.
    	hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
    	minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		// These values and the switch states are set before bindListeners runs, so applying them
		// fires none of the listeners registered there.
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);
		
		shakeButton.setChecked(shakeEnabled);
		ringTonesButton.setChecked(ringTonesEnabled);
		clockToggleButton.setChecked(alarmEnabled);
		
		updateWeekdayColor(mondayView,Calendar.MONDAY);
		updateWeekdayColor(tuesdayView,Calendar.TUESDAY);
		updateWeekdayColor(wednesdayView,Calendar.WEDNESDAY);
		updateWeekdayColor(thursdayView,Calendar.THURSDAY);
		updateWeekdayColor(fridayView,Calendar.FRIDAY);
		updateWeekdayColor(saturdayView,Calendar.SATURDAY);
		updateWeekdayColor(sundayView,Calendar.SUNDAY);

		updateRepeatText();
	}

	/**
	 * Cancel the alarm of the given weekday
	 * @param weekDay The weekday whose alarm is cancelled, or a negative value for the one-time alarm
	 */
	private void cancelWeekAlarm(int weekDay) {
		// Rebuilds the Intent exactly as it was scheduled, because AlarmManager.cancel only
		// removes the alarm whose PendingIntent matches.
		Intent intent1 = new Intent(SmartHeadsetAppliaction.getInstance(),
				AlamrReceiver.class);
		if(weekDay>=0) {
			intent1.setAction("repeating"+weekDay);
		} else {
			// A negative weekday selects the action used by scheduleOneTimeAlarm.
			intent1.setAction("repeating");
		}
        PendingIntent sender = PendingIntent.getBroadcast(
        		SmartHeadsetAppliaction.getInstance(), 0, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getAlarmManager().cancel(sender);
	}

	/**
	 * Update the repeat text displayed on the alarm settings view according to which weekday(s) are assigned
	 */
	private void updateRepeatText() {
		if(repeatRemindTv!=null) {
			// No repeat data, or only cleared days, shows the one-time text; otherwise all seven
			// days show the everyday text and any other set lists each day's label.
			if(repeat!=null&&!repeat.isEmpty()&&!isJustOnce()) {
				if(isEveryday()) {
					repeatRemindTv.setText(getResources().getString(R.string.everyday));
				} else {
					int size ;
					// Working copy without spaces, used only to decide where commas go. For repeat
					// "246", Monday (2) sees length 3, adds a comma and leaves "46"; Wednesday (4)
					// sees 2, adds a comma and leaves "6"; Friday (6) sees 1 and adds none, giving
					// the labels at indices 0, 2 and 4 joined by commas.
					String day = repeat.replace(" ", "");
					DebugLog.debug("xjp","updateRepeatRemindTv mRepeat = "+repeat);
					DebugLog.debug("xjp","updateRepeatRemindTv mRepeat.length() = "+repeat.length());
					String mRepeatedDayString ="";
					// The label array is indexed from Monday at 0 to Sunday at 6, while the
					// Calendar digits run from Sunday at 1 to Saturday at 7.
					String[] weekday = getResources().getStringArray(R.array.num_list);
					if(isRepeatDay(Calendar.MONDAY)){
						mRepeatedDayString +=weekday[0];
						size = day.length();
						// A comma follows this label only while the working copy still has at
						// least two characters; the day's digit is then removed from it.
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.MONDAY), "");
						}
					}
					if(isRepeatDay(Calendar.TUESDAY)){
						mRepeatedDayString +=weekday[1];
						size = day.length();
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.TUESDAY),"");
						}
					}
					if(isRepeatDay(Calendar.WEDNESDAY)){
						mRepeatedDayString +=weekday[2];
						size = day.length();
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.WEDNESDAY), "");
						}
					}
					if(isRepeatDay(Calendar.THURSDAY)){
						mRepeatedDayString+=weekday[3];
						size	= day.length();
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.THURSDAY), "");
						}
					}
					if(isRepeatDay(Calendar.FRIDAY)){
						mRepeatedDayString +=weekday[4];
						size = day.length();
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.FRIDAY), "");
						}
					}
					if(isRepeatDay(Calendar.SATURDAY)){
						mRepeatedDayString +=weekday[5];
						size = day.length();
						if(size >=2){
							mRepeatedDayString +=",";
							day = day.replaceAll(String.valueOf(Calendar.SATURDAY), "");
						}
					}
					if(isRepeatDay(Calendar.SUNDAY)){
						mRepeatedDayString +=weekday[6];
						size = day.length();
						if(size >=2){
							mRepeatedDayString+=",";
							day = day.replaceAll(String.valueOf(Calendar.SUNDAY), "");
						}
					}
					repeatRemindTv.setText(getResources().getString(R.string.week)+ mRepeatedDayString);
				}
			} else {
				repeatRemindTv.setText(getResources().getString(R.string.just_once));
			}
		}
	}

	/**
	 * Check whether the weekday is in the alarm settings
	 * @param day The date to be checked to see if it's included in the alarm profile
	 * @return Returns true iff the day is in the alarm profile
	 */
	private boolean isRepeatDay(int day) {
		// Membership is a plain search for the weekday's digit in the repeat string, so null or
		// empty means no day is set.
		return (repeat!=null&&!repeat.isEmpty()&&repeat.contains(day+""));
	}

	/**
	 * True while either wheel is scrolling, so per-item changes during a fling are ignored and the
	 * time is taken once at scroll end.
	 */
	private boolean scrolling = false;
	/**
	 * Method for binding the listeners for the wheels, alarm/ringtone/shake buttons, weekday selections and confirmation button
	 */
	private void bindListeners() {

		OnBigWheelChangedListener onWheelChangedListener = new OnBigWheelChangedListener() {
			@Override
			public void onChanged(BigWheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					// Changes outside a scroll, such as a single-item step, update the time right
					// away.
					hour = hourWheel.getCurrentItem();
					minute = minuteWheel.getCurrentItem();
					timeOffset = hour*3600 +minute*60;
				}
			}
		};

		minuteWheel.addOnChangedListener(onWheelChangedListener);
		hourWheel.addOnChangedListener(onWheelChangedListener);
		BigWheelScrollListener onWheelScrollListener = new BigWheelScrollListener() {
			@Override
			public void onScrollEnd(BigWheelView wheel) {
				// Clears the flag and reads both wheels, since only the final position of a scroll
				// should set the time.
				scrolling = false;
				hour = hourWheel.getCurrentItem();
				minute = minuteWheel.getCurrentItem();
				timeOffset = hour*3600 +minute*60;
			}
			
			@Override
			public void onScrollStart(BigWheelView wheel) {
				scrolling = true;
			}
		};

		minuteWheel.addOnScrollListener(onWheelScrollListener);
		hourWheel.addOnScrollListener(onWheelScrollListener);
		
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Leaving this way still persists the settings, because onStop calls saveSettings.
				finish();
			}
		});
		
		clockToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The switches only update fields; nothing is stored or scheduled until
				// saveSettings.
				alarmEnabled = isChecked;
			}
		});
		
		shakeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				shakeEnabled = isChecked;
			}
		});

		ringTonesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ringTonesEnabled = isChecked;
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Saves before finishing; finish also leads to onStop, which saves a second time
				// with the same values.
				saveSettings();
				finish();
			}
		});
		
		View.OnClickListener onWeekClickListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				TextView _textView=null; 
				// Stays -1 for a view outside the seven labels, so only the repeat text is
				// refreshed.
				int weekDay = -1;
				switch(v.getId()) {
				case R.id.week1: {
					weekDay = Calendar.MONDAY;
					_textView = mondayView;
				}break;
				case R.id.week2: {
					weekDay = Calendar.TUESDAY;
					_textView = tuesdayView;
				}break;
				case R.id.week3: {
					weekDay = Calendar.WEDNESDAY;
					_textView = wednesdayView;
				}break;
				case R.id.week4: {
					weekDay = Calendar.THURSDAY;
					_textView = thursdayView;
				}break;
				case R.id.week5: {
					weekDay = Calendar.FRIDAY;
					_textView = fridayView;
				}break;
				case R.id.week6: {
					weekDay = Calendar.SATURDAY;
					_textView = saturdayView;
				}break;
				case R.id.week7: {
					weekDay = Calendar.SUNDAY;
					_textView = sundayView;
				}break;
				}
				if(weekDay>=0&&_textView!=null) {
					if(isRepeatDay(weekDay)) {
						// Turning a day off swaps its digit for a space instead of removing it;
						// isJustOnce and isRepeatDay ignore the spaces.
						repeat = repeat.replaceAll(weekDay+"", " ");
					} else {
						// Turning a day on appends its digit, so the string is not kept in weekday
						// order.
						repeat += weekDay;
					}
					updateWeekdayColor(_textView, weekDay);
				}
				updateRepeatText();
			}
		};

				mondayView.setOnClickListener(onWeekClickListener);
				tuesdayView.setOnClickListener(onWeekClickListener);
				wednesdayView.setOnClickListener(onWeekClickListener);
				thursdayView.setOnClickListener(onWeekClickListener);
				fridayView.setOnClickListener(onWeekClickListener);
				saturdayView.setOnClickListener(onWeekClickListener);
				sundayView.setOnClickListener(onWeekClickListener);
				
				repeatRemindLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final RepeatDialog dialog = new RepeatDialog(AlarmSettingActivity.this, R.style.dialog);
						dialog.setRepeat(repeat);
						dialog.setOnConfirmClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The dialog's result replaces the repeat string, and its spaces
								// are stripped so that only the chosen digits remain.
								repeat = "";
								repeat = dialog.getRepeat();
								repeat = repeat.replaceAll(" ", "");
								updateRepeatText();
								dialog.dismiss();
							};
						});
						dialog.show();
					}
				});
	}
	
	/**
	 * Method for saving the alarm settings
	 */
	private void saveSettings() {
		DebugLog.debug("setAlarm mRepeat = "+repeat);
		// Cancelling all eight possible alarms first ensures that days switched off, or an earlier
		// one-time alarm, do not keep firing; when the alarm is disabled nothing is scheduled
		// again.
		cancelAllAlarms();
		if(alarmEnabled) {
			scheduleRepeatingAlarms();
		}
		AppUtils.saveAlarmRepeat(SmartHeadsetAppliaction.getInstance(), repeat);
		AppUtils.saveAlarmRingTones(SmartHeadsetAppliaction.getInstance(), ringTonesEnabled);
		AppUtils.saveAlarmShake(SmartHeadsetAppliaction.getInstance(), shakeEnabled);
		AppUtils.saveBurnClock(SmartHeadsetAppliaction.getInstance(), alarmEnabled);
		// The time is stored as the second count that onCreate splits back into hour and minute.
		AppUtils.saveAlarmTime(SmartHeadsetAppliaction.getInstance(), timeOffset);		
	}

	/**
	 * Schedule all the repeating alarms
	 */
	private void scheduleRepeatingAlarms() {
		// No day chosen (cleared days leave spaces) falls back to a single alarm at the next
		// occurrence of the chosen time.
		if(!isJustOnce()) {
			// Days are scheduled one by one from Sunday to Saturday, each through its own
			// PendingIntent.
			if(isRepeatDay(Calendar.SUNDAY)) {
				scheduleWeekAlarm(Calendar.SUNDAY);
			}
			if(isRepeatDay(Calendar.MONDAY)) {
				scheduleWeekAlarm(Calendar.MONDAY);
			}
			if(isRepeatDay(Calendar.TUESDAY)) {
				scheduleWeekAlarm(Calendar.TUESDAY);
			}
			if(isRepeatDay(Calendar.WEDNESDAY)) {
				scheduleWeekAlarm(Calendar.WEDNESDAY);
			}
			if(isRepeatDay(Calendar.THURSDAY)) {
				scheduleWeekAlarm(Calendar.THURSDAY);
			}
			if(isRepeatDay(Calendar.FRIDAY)) {
				scheduleWeekAlarm(Calendar.FRIDAY);
			}
			if(isRepeatDay(Calendar.SATURDAY)) {
				scheduleWeekAlarm(Calendar.SATURDAY);
			}
		} else {
			scheduleOneTimeAlarm();
		}
	}

	/**
	 * Schedules a one-time alarm
	 */
	private void scheduleOneTimeAlarm() {
		Intent intent = new Intent(SmartHeadsetAppliaction.getInstance(),
				AlamrReceiver.class);
		// Uses the plain action without a weekday, which cancelWeekAlarm(-1) matches; unlike
		// scheduleWeekAlarm it sends no extras.
		intent.setAction("repeating");
        PendingIntent sender = PendingIntent.getBroadcast(SmartHeadsetAppliaction.getInstance(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        
        // A time already past today moves to tomorrow, for example 06:00 set at 09:00 fires at
        // 06:00 the next day.
        if(mCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
        	mCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        getAlarmManager().set(AlarmManager.RTC_WAKEUP,
        		mCalendar.getTimeInMillis(), sender);
	}
	/**
	 * Cancel all the alarms
	 */
	private void cancelAllAlarms() {
		cancelWeekAlarm(Calendar.SUNDAY);
		cancelWeekAlarm(Calendar.MONDAY);
		cancelWeekAlarm(Calendar.TUESDAY);
		cancelWeekAlarm(Calendar.WEDNESDAY);
		cancelWeekAlarm(Calendar.THURSDAY);
		cancelWeekAlarm(Calendar.FRIDAY);
		cancelWeekAlarm(Calendar.SATURDAY);
		// -1 cancels the one-time alarm alongside the seven weekday ones.
		cancelWeekAlarm(-1);
	}

	/**
	 * Get the AlarmManager
	 * @return AlarmManager
	 */
	private AlarmManager getAlarmManager() {
		if(alarmManager==null) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}
	
	/**
	 * Private method used to check whether it is a one-time alarm only
	 * @return Returns true to indicate that the alarm setting is a one-time only
	 */
	private boolean isJustOnce() {
		// True when no weekday digit is present, for example "", null or a string left with only
		// spaces after every day was switched off.
		return (repeat==null||repeat.isEmpty()||(
				!isRepeatDay(Calendar.SUNDAY)&&
				!isRepeatDay(Calendar.MONDAY)&&
				!isRepeatDay(Calendar.TUESDAY)&&
				!isRepeatDay(Calendar.WEDNESDAY)&&
				!isRepeatDay(Calendar.THURSDAY)&&
				!isRepeatDay(Calendar.FRIDAY)&&
				!isRepeatDay(Calendar.SATURDAY)));
	}

	/**
	 * Private method to check if the repeating alarm occurs daily
	 * @return Returns true to indicate that the alarm occurs every day of the week
	 */
	private boolean isEveryday() {
		// True only when all seven weekday digits appear, in any order.
		return (repeat!=null&&!repeat.isEmpty()&&(
				isRepeatDay(Calendar.SUNDAY)&&
				isRepeatDay(Calendar.MONDAY)&&
				isRepeatDay(Calendar.TUESDAY)&&
				isRepeatDay(Calendar.WEDNESDAY)&&
				isRepeatDay(Calendar.THURSDAY)&&
				isRepeatDay(Calendar.FRIDAY)&&
				isRepeatDay(Calendar.SATURDAY)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting_layout);
		// Sets this stored flag to true every time the screen opens.
		AppUtils.saveBurnClockSetting(SmartHeadsetAppliaction.getInstance(), true);
		shakeEnabled = AppUtils.isAlarmShake(SmartHeadsetAppliaction.getInstance());
		ringTonesEnabled = AppUtils.isAlarmRingTones(SmartHeadsetAppliaction.getInstance());
		alarmEnabled = AppUtils.isBurnClock(SmartHeadsetAppliaction.getInstance());
		timeOffset = AppUtils.getAlarmTime(SmartHeadsetAppliaction.getInstance());
		// Fields are loaded before bindViews, setupWidgets and bindListeners, since setupWidgets
		// copies them into the widgets.
		repeat = AppUtils.getAlarmRepeat(SmartHeadsetAppliaction.getInstance());
		// Integer division splits the stored seconds back into parts: 27000 / 3600 gives hour 7,
		// and (27000 - 25200) / 60 gives minute 30.
		hour = (int) (timeOffset / 3600);
		minute = (int) ((timeOffset - (hour * 3600) )/60);
		
		bindViews();
		setupWidgets();
		bindListeners();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		alarmManager = null;

	}

	@Override
	protected void onStop() {
		// Saving before super.onStop means any way of leaving the screen stores and re-schedules
		// the current fields.
		saveSettings();
		super.onStop();
	}
	

}
