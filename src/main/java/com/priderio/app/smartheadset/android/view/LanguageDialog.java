/*
 * Shows the voices from VoiceNameAdapter as a plain list. Tapping a row looks up that row's voice
 * name, stores it and closes the dialog. loadSelection only asks the same adapter to redraw its
 * rows.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priderio.app.smartheadset.android.adapter.VoiceNameAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.AppUtils;

/**
 * Picks the voice the prompts are spoken in. A tap stores the voice and closes the dialog.
 */
public class LanguageDialog extends Dialog {

	/**
	 * Kept as a field so loadSelection can refresh the same adapter the list is bound to.
	 */
	private final VoiceNameAdapter adapter;

	public LanguageDialog(final Context context, int theme) {
		super(context, theme);
		adapter = new VoiceNameAdapter(context);
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String voice = adapter.getVoiceName(position);
				// The name goes to two places, the AppUtils setting and the application object,
				// and both get the same value before the dialog closes.
				AppUtils.saveTtsVoiceName(context, voice);
				SmartHeadsetAppliaction.getInstance().setVoiceName(voice);
				dismiss();
			}
		});
		setContentView(list);
	}

	/**
	 * Marks the voice in use.
	 */
	public void loadSelection() {
		// notifyDataSetChanged makes the list rebind every visible row, which is how a changed
		// current voice is shown.
		adapter.notifyDataSetChanged();
	}
}
