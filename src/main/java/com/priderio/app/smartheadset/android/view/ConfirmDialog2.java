/*
 * Builds a confirm dialog from the confirm_dialog2 layout with a message and two buttons whose
 * labels setContent fills in. By default each button dismisses first and then calls the optional
 * ConfirmDialogListener, onCancel for the left one and onConfirm for the right. setButtonListeners
 * can swap in other click handlers.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;

/**
 * Asks the user to confirm a message. Either button closes the dialog and then tells the listener.
 */
public class ConfirmDialog2 extends Dialog {

	private TextView messageView;
	private Button cancelButton;
	private Button confirmButton;
	private ConfirmDialogListener listener;

	public interface ConfirmDialogListener {
		void onConfirm();

		void onCancel();
	}

	public ConfirmDialog2(Context context) {
		// Uses the app's dialog style when no theme is given.
		this(context, R.style.dialog);
	}

	public ConfirmDialog2(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.confirm_dialog2);
		messageView = (TextView) findViewById(R.id.content_info);
		cancelButton = (Button) findViewById(R.id.cancel);
		confirmButton = (Button) findViewById(R.id.ok);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// The listener may be unset; the dialog still closes.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
	}

	public void setContent(String message, String cancelText, String confirmText) {
		messageView.setText(message);
		cancelButton.setText(cancelText);
		confirmButton.setText(confirmText);
	}

	public void setListener(ConfirmDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces what the left and right buttons do; a null listener keeps that button's own.
	 */
	public void setButtonListeners(View.OnClickListener left, View.OnClickListener right) {
		// A handler set here replaces the built-in one, so that button then neither dismisses the
		// dialog nor calls the ConfirmDialogListener unless the new handler does.
		if (left != null) {
			cancelButton.setOnClickListener(left);
		}
		if (right != null) {
			confirmButton.setOnClickListener(right);
		}
	}
}
