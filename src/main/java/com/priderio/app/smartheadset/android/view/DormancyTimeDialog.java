/*
 * Dialog with one cyclic wheel for choosing a dormancy time from 3 to 10 minutes, kept in
 * dormancyMinutes as wheel index plus 3. setDormancyMinutes must be called first, since it
 * inflates the layout, finds the wheel and wires its listeners; getDormancyMinutes then reads the
 * result. Change events update the value only while no scroll is running, and the end of a scroll
 * sets it from the final position.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;

import com.priderio.app.smartheadset.android.R;

public class DormancyTimeDialog extends Dialog {

	private BigWheelView wheel;
	private boolean scrolling = false;
	/**
	 * Default 3 maps to wheel index 0; a positive argument to setDormancyMinutes replaces it.
	 */
	private int dormancyMinutes = 3;
	private Context context;

	public DormancyTimeDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	private void setWheelLabel(BigWheelView wheel, final String label) {
		wheel.addOnChangedListener(new OnBigWheelChangedListener() {

			@Override
			public void onChanged(BigWheelView wheel, int oldValue, int newValue) {
				wheel.setLabel(newValue != 1 ? label : label);
			}
		});
	}

	private void initWheel() {
		wheel.setAdapter(new NumericWheelAdapter(3, 10, "%02d"));

		wheel.setCyclic(true);

		// Index is minutes minus 3, e.g. 7 minutes selects index 4, shown as "07".
		wheel.setCurrentItem(dormancyMinutes - 3);

		setWheelLabel(wheel, String.format(
				context.getResources().getString(R.string.minutes), ""));

		OnBigWheelChangedListener onChangeListener = new OnBigWheelChangedListener() {
			@Override
			public void onChanged(BigWheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					dormancyMinutes = DormancyTimeDialog.this.wheel.getCurrentItem() + 3;
				}
			}
		};

		wheel.addOnChangedListener(onChangeListener);

		BigWheelScrollListener scrollListener = new BigWheelScrollListener() {
			@Override
			public void onScrollStart(BigWheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollEnd(BigWheelView wheel) {
				scrolling = false;
				dormancyMinutes = DormancyTimeDialog.this.wheel.getCurrentItem() + 3;

			}
		};
		wheel.addOnScrollListener(scrollListener);
	}

	public int getDormancyMinutes() {
		return dormancyMinutes;
	}

	/**
	 * Zero or negative input keeps the previous value; the layout is inflated on every call.
	 */
	public void setDormancyMinutes(int dormancyMinutes) {
		setContentView(R.layout.dormancy_time_setting);
		wheel = (BigWheelView) findViewById(R.id.time_minute);

		if (dormancyMinutes > 0) {
			this.dormancyMinutes = dormancyMinutes;
		}

		initWheel();
	}
}
