/*
 * Dialog that collects a headset name for a burn entry: the user types into a text field capped by
 * a weighted length watcher, and OK validates the text before passing it to a registered listener.
 * OK rejects blank or whitespace-only input. It also rejects a name already used by an entry in
 * the list given through setBurnInfos, unless it equals the name supplied through setOriginalName,
 * so an entry keeps its own name when edited. Only names passing both checks reach the listener,
 * after which the dialog dismisses itself.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AddBurnDialog extends Dialog {

	private Context context;
	private EditText burnNameEdit;
	private Button cancelButton;
	private Button okButton;
	private OnNameConfirmListener nameListener;
	private Toast toast;
	private TextView titleView;
	/**
	 * Starts empty, so isNameTaken finds no clash until setBurnInfos replaces it; a null list set
	 * later is treated the same as an empty one.
	 */
	private List<BurnInfo> burnInfos = new ArrayList<BurnInfo>();
	/**
	 * Stays null unless setOriginalName receives a non-null value; a duplicate that equals it is
	 * let through on OK.
	 */
	private String originalName;

	public AddBurnDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		init();
	}

	private void init() {
		setContentView(R.layout.add_burn_dialog);
		burnNameEdit = (EditText) findViewById(R.id.burn_name);
		// Caps input at a weighted length of 30, where each character above code 127 counts twice,
		// e.g. 30 ASCII characters or 15 wide ones.
		MaxLengthWatcher watcher = new MaxLengthWatcher(30, burnNameEdit);
		burnNameEdit.addTextChangedListener(watcher);

		cancelButton = (Button) findViewById(R.id.cancel);
		titleView = (TextView) findViewById(R.id.title);
		okButton = (Button) findViewById(R.id.ok);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only text with at least one non-whitespace character passes; empty or all-space
				// input falls to the else branch and shows the empty-name toast.
				if (burnNameEdit.getText().toString() != null
						&& !burnNameEdit.getText().toString().isEmpty() && !burnNameEdit.getText().toString().trim().isEmpty()) {

					if (isNameTaken(burnNameEdit.getText().toString())) {
						
						// A taken name is still accepted when it is unchanged from originalName,
						// so saving an entry without renaming it is not reported as a duplicate.
						if (originalName == null
								|| !originalName.equals(burnNameEdit.getText()
										.toString())) {
							
							showToast(
									context,
									context.getResources().getString(
											R.string.headset_is_in_list),
									Toast.LENGTH_SHORT);
							return;
						}
					}

					// The listener is optional; without one, a valid name just closes the dialog.
					if (nameListener != null) {
						nameListener.onNameConfirmed(burnNameEdit.getText()
								.toString());
					}
					dismiss();
				} else {
					showToast(
							context,
							context.getResources().getString(
									R.string.headset_name_is_null),
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Undoes any edit that pushes the weighted length past maxLength by restoring the text
	 * captured just before that edit.
	 */
	public class MaxLengthWatcher implements TextWatcher {

		private int maxLength;
		private EditText editText;
		private String lastText = "";

		public MaxLengthWatcher(int maxLength, EditText editText) {
			this.maxLength = maxLength;
			this.editText = editText;
		}

		// Counts the non-ASCII characters in the string
		public int countWideChars(String charString) {
			// Adding this count to length() weighs each non-ASCII character as 2, e.g. "abé" gives
			// 3 plus 1 = 4.
			int n = 0;
			char[] chars = charString.toCharArray();
			for (char aChar : chars) {
				if (aChar > 127)
					n++;
			}
			return n;
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2,
				int i3) {
			if (editText == null || editText.getText() == null) {
				return;

			}

			// Runs before every change, so lastText holds the text to roll back to if this edit
			// goes over the limit.
			lastText = editText.getText().toString();
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2,
				int i3) {
			if (editText == null) {
				return;
			}

			Editable editable = editText.getText();
			if (editable == null || editable.toString() == null) {
				return;

			}
			String text = editable.toString();
			int len = text.length();
			int totalLen = len + countWideChars(text);

			DebugLog.debug("ender", "onTextChanged length = " + totalLen);
			DebugLog.debug("ender", "onTextChanged maxLen = " + maxLength);

			// With maxLength 30, 29 ASCII characters plus one character above 127 weigh 31, so the
			// edit is reverted.
			if (totalLen > maxLength) {
				// The cursor end is read before setText, because setText replaces the buffer and
				// its selection.
				int selEndIndex = Selection.getSelectionEnd(editable);

				// setText calls back into this watcher, so beforeTextChanged and onTextChanged run
				// again on the restored text.
				editText.setText(lastText);
				editable = editText.getText();

				int newLen = editable.length();
				// Clamps the saved cursor to the shorter restored text, e.g. a cursor at 31 on
				// restored text of length 29 moves to 29.
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}

				Selection.setSelection(editable, selEndIndex);

			}
		}
	}

	/**
	 * Cancels any toast still on screen so repeated taps replace the message instead of queueing
	 * several.
	 */
	private void showToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public interface OnNameConfirmListener {
		public void onNameConfirmed(String name);
	}

	public void setNameListener(OnNameConfirmListener nameListener) {
		this.nameListener = nameListener;
	}

	/**
	 * Non-empty text replaces the title, and the title view is made visible either way, so a null
	 * or empty argument shows the layout's default title.
	 */
	public void setTitleText(String text) {
		if (text != null && titleView != null && !text.isEmpty()) {
			titleView.setText(text);
		}

		if (titleView != null && titleView.getVisibility() != View.VISIBLE) {
			titleView.setVisibility(View.VISIBLE);
		}
	}

	public void setBurnInfos(List<BurnInfo> burnInfos) {
		this.burnInfos = burnInfos;
	}

	/**
	 * Ignores null; otherwise prefills the field, which also runs through the length watcher, and
	 * records the name for the duplicate exemption.
	 */
	public void setOriginalName(String originalName) {
		if (originalName == null) {
			return;
		}

		if (burnNameEdit != null) {
			burnNameEdit.setText(originalName);
			this.originalName = originalName;
		}
	}

	/**
	 * Uses exact, case-sensitive equals against each entry's headset value; a null or empty list,
	 * or a null or empty name, gives false.
	 */
	public boolean isNameTaken(String name) {
		if (burnInfos == null || burnInfos.size() <= 0 || name == null
				|| name.isEmpty()) {
			return false;
		}

		for (int i = 0; i < burnInfos.size(); i++) {
			if (burnInfos.get(i).getHeadset() != null
					&& name.equals(burnInfos.get(i).getHeadset())) {
				return true;
			}
		}
		return false;
	}
}
