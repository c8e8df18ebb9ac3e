/*
 * Lists the text-to-speech voice names from a string-array resource, labels each recognized name
 * with a localized string, and marks the one equal to the application's current voice name.
 * getVoiceName maps a row position back to its raw name, so callers can store the choice.
 */
package com.priderio.app.smartheadset.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

public class VoiceNameAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] voiceNames;
    private Context context;

    public VoiceNameAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Loaded once at construction, so the row count stays fixed for the adapter's lifetime.
        voiceNames = context.getResources().getStringArray(R.array.tts_voice_name);
    }

    public String getVoiceName(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside the array.
        return voiceNames[position];
    }

    public int getCount() {
        return voiceNames.length;
    }

    public Object getItem(int position) {
        // Returns the position, not the name; use getVoiceName for the name.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        VoiceViewHolder holder;
        // Recycled rows reuse the holder kept in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tts_voice_name, parent, false);
            holder = new VoiceViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            holder.reminderView = (View) convertView.findViewById(R.id.reminder);
            convertView.setTag(holder);
        } else {
            holder = (VoiceViewHolder) convertView.getTag();
        }

        // A name matching none of these branches leaves the TextView as it was, which on a
        // recycled row is the previous position's label.
        if (voiceNames[position].equals("xiaoyan")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_xiaoyan));
        } else if (voiceNames[position].equals("xiaoyu")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_xiaoyu));
        } else if (voiceNames[position].equals("xiaomei")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_xiaomei));
        } else if (voiceNames[position].equals("xiaolin")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_xiaolin));
        } else if (voiceNames[position].equals("xiaoqi")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_xiaoqi));
        } else if (voiceNames[position].equals("vixf")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_vixf));
        } else if (voiceNames[position].equals("vixy")) {
            holder.textView.setText(context.getResources().getString(R.string.tts_vixy));
        } 
        // The mark is reset on every bind, so a recycled row never keeps the mark from another
        // voice.
        if (voiceNames[position].equals(SmartHeadsetAppliaction.getInstance().getVoiceName())) {
        	holder.reminderView.setVisibility(View.VISIBLE);
        } else {
        	holder.reminderView.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }

    class VoiceViewHolder {
        TextView textView;
        View reminderView;
    }

}
