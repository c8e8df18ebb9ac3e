/*
 * Carries an equalizer preset number, a preset name and a map from band index to band level.
 * getEqualizerInfo parses JSON with keys current_preset, current_preset_name and bands, each band
 * an object with band and band_level, and getEqualizerJsonString writes the same shape back using
 * fastjson.
 */
package com.priderio.app.smartheadset.android.entities;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EqualizerInfo {

	private int mPreset;
	
	private String mPresetName = "";
	
	/**
	 * Maps band index to level; one entry per index.
	 */
	private Map<Integer,Integer> mBands = new HashMap<Integer,Integer>();
	
	public static EqualizerInfo getEqualizerInfo(String equalizerInfoJson) {
		EqualizerInfo info = null;
		
		// Null or empty input returns null; any other input returns an object, even when parsing
		// fails.
		if (equalizerInfoJson != null && !equalizerInfoJson.isEmpty()) {
			info = new EqualizerInfo();
			
			// Failures are swallowed, and fields set before the failure are kept, so preset values
			// can be present while the band map is empty or partial.
			try {
				JSONObject jsonObject = JSON.parseObject(equalizerInfoJson);
				info.setmPreset(jsonObject.getIntValue("current_preset"));
				info.setmPresetName(jsonObject.getString("current_preset_name"));
				JSONArray array = jsonObject.getJSONArray("bands");
				for (int index = 0; index < array.size(); index++) {
					JSONObject jsonBand =(JSONObject) array.get(index);
					// A repeated band index overwrites the earlier level, so the last one wins.
					info.mBands.put(jsonBand.getIntValue("band"), jsonBand.getIntValue("band_level"));
				}
				
			} catch (Exception e) {
			}
		}
		return info;
	}
	
	public String getEqualizerJsonString() {
		// With no bands the result is "", not JSON, even if a preset is set; getEqualizerInfo
		// turns "" back into null.
		if (mBands != null && mBands.size() > 0) {
			JSONObject object = new JSONObject();
            JSONArray array = new JSONArray();
            
			// Bands are written in HashMap key iteration order, not sorted by index.
			Set<Integer> set = mBands.keySet();
			for (Iterator<Integer> iterator = set.iterator(); iterator.hasNext();) {
				Integer key = iterator.next();
				

                JSONObject object1 = new JSONObject();
               
                try {
                    object1.put("band", key);
                    object1.put("band_level", mBands.get(key));

                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                array.add(object1);
			}
			
			

            try {
                object.put("bands", array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                object.put("current_preset", mPreset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                object.put("current_preset_name", mPresetName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object.toString();
		}
		return "";
	}
	
	

	public Map<Integer, Integer> getmBands() {
		return mBands;
	}

	public int getmPreset() {
		return mPreset;
	}

	
	public String getmPresetName() {
		return mPresetName;
	}

	/**
	 * Stores the given map itself; a null map makes getEqualizerJsonString return "".
	 */
	public void setmBands(Map<Integer, Integer> mBands) {
		this.mBands = mBands;
	}

	public void setmPreset(int mPreset) {
		this.mPreset = mPreset;
	}

	public void setmPresetName(String mPresetName) {
		this.mPresetName = mPresetName;
	}

}
