/*
 * Holds autocomplete suggestions taken from the key names of facet_counts.facet_fields.name_auto;
 * the values under those keys are not read.
 */
package com.ixderex.music.model;

import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestion extends BaseObject {
	/**
	 * Initialised so addItem and getItems work before parse; parse replaces the list only when
	 * name_auto has at least one key.
	 */
	public ArrayList<String> mItems = new ArrayList<String>();

	public void addItem(String m) {
		mItems.add(m);
	}

	public ArrayList<String> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		long result = 0;

		if (!CollectionUtil.isEmpty(mItems)) {
			for (String m : mItems) {
				if (null != m) {
					result += m.length();
				}
			}
		}

		return result;
	}

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}

		try {
			// A missing facet_counts throws JSONException, which is caught and printed with mItems
			// unchanged.
			JSONObject jsonObject = json.getJSONObject("facet_counts")
					.optJSONObject("facet_fields");

			if (null != jsonObject) {

				jsonObject = jsonObject.optJSONObject("name_auto");

				if (null != jsonObject && jsonObject.length() > 0) {
					mItems = new ArrayList<String>();
					Iterator<String> keys = jsonObject.keys();

					while (keys.hasNext()) {
						mItems.add(keys.next());
					}

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
