package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * An on/off switch for the settings screens.
 */
public class CheckSwitchButton extends SwitchCompat {

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The theme gives no on/off text, so the switch shows none.
		setShowText(false);
	}
}
