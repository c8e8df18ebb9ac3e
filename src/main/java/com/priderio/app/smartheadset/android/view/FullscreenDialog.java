package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The guide shown over the whole screen the first time the side menu opens; a tap closes it.
 */
public class FullscreenDialog extends Dialog {

	public FullscreenDialog(Context context, int theme) {
		super(context, theme);
		View view = new View(context);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
