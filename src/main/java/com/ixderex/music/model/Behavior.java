/*
 * Parses a behavior-list response into a code, a total result count and the id of each list entry.
 * An error_code key in the body stops parsing through the SNS header check. calculateMemSize
 * counts 4 per int plus the length of every non-null id.
 */
package com.ixderex.music.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Behavior extends BaseObject {

    private int code = 0;

    private int totalResult = 0;

    private List<String> items;

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem = mem + 4 + 4; // code,totalResult

        if (items != null) {
            for (String item : items) {
                mem += (item == null ? 0 : item.length());
            }
        }
        return mem;
    }

    public int getCode() {
        return code;
    }

    public List<String> getItems() {
        return items;
    }

    public int getTotalResult() {
        return totalResult;
    }

    @Override
    protected void parse(JSONObject json) {
        if (parserSNSResponseHeader(json)) {
            return;
        }
        JSONArray array = null;
        JSONObject pagi = null;
        code = json.optInt("code");
        pagi = json.optJSONObject("paginator");
        if (pagi != null) {
            // total_result is read as a string and converted to an int; without a paginator the
            // count stays 0.
            totalResult = Integer.parseInt(pagi.optString("total_result"));
        }
        array = json.optJSONArray("behavior_list");
        if (array != null) {
            // A missing behavior_list leaves items null rather than empty.
            items = new ArrayList<String>();
            JSONObject object;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                object = array.optJSONObject(i);
                items.add(object.optString("id"));
            }
        }
    }

    @Override
    public String toString() {
        return "Behavior code=" + code + ", totalResult=" + totalResult;
    }
}
