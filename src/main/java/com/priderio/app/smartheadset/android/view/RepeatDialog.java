/*
 * Shows one checkbox per weekday, Monday first, and an OK button. setRepeat ticks the boxes from a
 * string of Calendar weekday digits, and getRepeat builds that string back from the ticked boxes.
 * The caller supplies the OK action through setOnConfirmClickListener.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Picks the weekdays an alarm repeats on. The days are Calendar weekday digits, e.g. "246" for
 * Monday, Wednesday and Friday.
 */
public class RepeatDialog extends Dialog {

	/**
	 * Calendar numbers SUNDAY as 1 through SATURDAY as 7, so each day is a single digit. This
	 * order sets both the box order and the digit order getRepeat writes; for example, Monday and
	 * Sunday ticked give "21".
	 */
	private static final int[] DAYS = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	private final CheckBox[] dayBoxes = new CheckBox[DAYS.length];
	private final Button okButton;

	public RepeatDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// getWeekdays is indexed by the Calendar weekday constants, so names[DAYS[i]] is the
		// locale's name for that day.
		String[] names = new DateFormatSymbols().getWeekdays();
		for (int i = 0; i < DAYS.length; i++) {
			dayBoxes[i] = new CheckBox(context);
			dayBoxes[i].setText(names[DAYS[i]]);
			layout.addView(dayBoxes[i]);
		}
		okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		layout.addView(okButton);
		setContentView(layout);
	}

	public void setRepeat(String repeat) {
		for (int i = 0; i < DAYS.length; i++) {
			// A null or empty string clears every box. The digits may come in any order, and
			// characters that are not day digits are ignored.
			dayBoxes[i].setChecked(repeat != null && repeat.contains(String.valueOf(DAYS[i])));
		}
	}

	public String getRepeat() {
		StringBuilder repeat = new StringBuilder();
		for (int i = 0; i < DAYS.length; i++) {
			if (dayBoxes[i].isChecked()) {
				repeat.append(DAYS[i]);
			}
		}
		// Returns an empty string when no box is ticked.
		return repeat.toString();
	}

	/**
	 * The listener replaces any earlier one, and the dialog does not dismiss itself on OK.
	 */
	public void setOnConfirmClickListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}
}
