/*
 * Builds a name prompt in code with cancel and OK buttons. OK trims the text and checks it against
 * the preset list given by setPresets. A refused name leaves the dialog open and puts the prompt
 * text on the field as its error. An accepted name closes the dialog and then goes, trimmed, to
 * the listener.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.entities.EqualizerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name of a new equalizer preset. A blank name or the name of an existing preset
 * is refused, with the prompt shown on the field.
 */
public class EqualizerDialog extends Dialog {

	public interface OnConfirmListener {
		void onConfirm(String editText);
	}

	private final TextView promptView;
	private final EditText nameEdit;
	/**
	 * Starts empty, so every non-blank name passes until setPresets supplies the list.
	 */
	private List<EqualizerInfo> presets = new ArrayList<EqualizerInfo>();
	private OnConfirmListener listener;

	public EqualizerDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		promptView = new TextView(context);
		nameEdit = new EditText(context);
		nameEdit.setSingleLine(true);
		LinearLayout buttons = new LinearLayout(context);
		Button cancelButton = new Button(context);
		cancelButton.setText(android.R.string.cancel);
		Button okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(promptView);
		layout.addView(nameEdit);
		layout.addView(buttons);
		setContentView(layout);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means "  Rock " is checked and returned as "Rock".
				String name = nameEdit.getText().toString().trim();
				if (name.isEmpty() || isTaken(name)) {
					// The prompt set by setPrompt doubles as the error text shown here.
					nameEdit.setError(promptView.getText());
					return;
				}
				dismiss();
				if (listener != null) {
					listener.onConfirm(name);
				}
			}
		});
	}

	private boolean isTaken(String name) {
		for (EqualizerInfo preset : presets) {
			// Exact, case-sensitive match: "rock" is free when only "Rock" exists.
			if (name.equals(preset.getmPresetName())) {
				return true;
			}
		}
		return false;
	}

	public void setPrompt(String prompt) {
		promptView.setText(prompt);
	}

	public void setPresets(List<EqualizerInfo> presets) {
		// Keeps the caller's list, not a copy, so presets added to it later count as taken.
		this.presets = presets;
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.listener = listener;
	}
}
