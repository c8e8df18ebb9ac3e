package com.ixderex.music.helper;

import com.ixderex.music.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper<T extends BaseObject> {

    /**
     * Returns null for a null or empty array. The caller's dataObject becomes the first element,
     * and each later one is parsed into a clone of dataObject as it was given.
     */
    public List<T> parseJSONArray(JSONArray jsonArray, T dataObject) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        List<T> list = new ArrayList<T>();

        JSONObject jobj;
        int size = jsonArray.length();

        T objInstance = dataObject;
        T template = (T) dataObject.clone();

        for (int i = 0; i < size; ++i) {
            jobj = jsonArray.optJSONObject(i);
            if (jobj != null) {
                objInstance.parse(jobj.toString());
            }
            if (objInstance != null) {
                list.add(objInstance);
            }
            objInstance = (T) template.clone();
        }

        return list;
    }

}
