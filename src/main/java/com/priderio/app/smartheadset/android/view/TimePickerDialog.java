/*
 * Dialog with hour and minute wheels for picking a duration; it is seeded from a number of seconds
 * and read back through getHour and getMinute. setSeconds must be called first, since it inflates
 * the layout, aligns the wheels and wires their listeners. Both wheels share one change listener
 * and one scroll listener. They copy both wheel indexes into hour and minute when a change happens
 * outside a scroll, and again when either wheel stops scrolling.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;

import com.priderio.app.smartheadset.android.R;

public class TimePickerDialog extends Dialog {

	private BigWheelView hourWheel;
	private BigWheelView minuteWheel;
	private boolean scrolling = false;
	/**
	 * Default 48 is the last index of the 0 to 48 hour wheel; a positive seconds value replaces
	 * it.
	 */
	private int hour = 48;
	private int minute = 0;
	private Context context;

	public TimePickerDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	private void setWheelLabel(BigWheelView wheel, final String label) {
		wheel.addOnChangedListener(new OnBigWheelChangedListener() {

			@Override
			public void onChanged(BigWheelView wheel, int oldValue, int newValue) {
			}
		});
	}

	private void initWheels() {
		// Both ranges start at 0, so a wheel index equals its value and getCurrentItem can be
		// stored directly.
		hourWheel.setAdapter(new NumericWheelAdapter(0, 48, "%02d"));
		minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		hourWheel.setCurrentItem(hour);
		minuteWheel.setCurrentItem(minute);

		setWheelLabel(
				minuteWheel,
				String.format(
						context.getResources().getString(R.string.minutes), ""));
		setWheelLabel(hourWheel, String.format(
				context.getResources().getString(R.string.hours), ""));

		OnBigWheelChangedListener onChangeListener = new OnBigWheelChangedListener() {
			@Override
			public void onChanged(BigWheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					hour = hourWheel.getCurrentItem();
					minute = minuteWheel.getCurrentItem();
				}
			}
		};

		hourWheel.addOnChangedListener(onChangeListener);
		minuteWheel.addOnChangedListener(onChangeListener);

		BigWheelScrollListener scrollListener = new BigWheelScrollListener() {
			@Override
			public void onScrollStart(BigWheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollEnd(BigWheelView wheel) {
				scrolling = false;
				hour = hourWheel.getCurrentItem();
				minute = minuteWheel.getCurrentItem();

			}
		};
		hourWheel.addOnScrollListener(scrollListener);
		minuteWheel.addOnScrollListener(scrollListener);
	}

	public int getHour() {
		return hour;
	}

	public void setSeconds(int seconds) {
		setContentView(R.layout.time_setting_dialog);
		hourWheel = (BigWheelView) findViewById(R.id.time_hour);
		hourWheel.setAlignment(1);
		minuteWheel = (BigWheelView) findViewById(R.id.time_minute);
		minuteWheel.setAlignment(-1);

		// Zero or negative input keeps the previous hour and minute. For 5430 seconds, hour is 1
		// and minute is (5430 - 3600) / 60 = 30; the leftover 30 seconds are dropped.
		if (seconds > 0) {
			hour = seconds / 3600;
			minute = (seconds - (hour * 3600)) / 60;
		}

		initWheels();
	}

	public int getMinute() {
		return minute;
	}
}
