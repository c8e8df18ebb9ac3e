/*
 * Builds its layout in code: a title, a message and a row of two buttons, with all texts set
 * through setMessages. The left button only dismisses. The right one does nothing until
 * setOnButtonClickListener gives it a handler, and that handler must close the dialog itself if it
 * should.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tells whether the headset was found: a title, a message, a button that closes the dialog and
 * one whose action the caller sets.
 */
public class ConnectionDialog extends Dialog {

	private final TextView titleView;
	private final TextView messageView;
	private final Button cancelButton;
	private final Button actionButton;

	public ConnectionDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(context);
		// The title is 18 sp; the message keeps the default size.
		titleView.setTextSize(18);
		messageView = new TextView(context);
		LinearLayout buttons = new LinearLayout(context);
		cancelButton = new Button(context);
		actionButton = new Button(context);
		// Zero width with weight 1 splits the row evenly between the two buttons whatever their
		// labels.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(actionButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(titleView);
		layout.addView(messageView);
		layout.addView(buttons);
		setContentView(layout);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMessages(String title, String message, String cancelText, String actionText) {
		titleView.setText(title);
		messageView.setText(message);
		cancelButton.setText(cancelText);
		actionButton.setText(actionText);
	}

	public void setOnButtonClickListener(View.OnClickListener listener) {
		// Replaces any earlier handler; passing null makes the action button do nothing.
		actionButton.setOnClickListener(listener);
	}
}
