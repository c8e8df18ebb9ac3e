/*
 * Holds one album category and its sub-category nodes parsed from JSON, with a memory estimate
 * built from its strings and its nodes' estimates. parse accepts either a wrapped response whose
 * docs is an object or the category object itself.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专辑分类信息
 */
public class AlbumCategory extends BaseObject {
    // 分类ID
    private int mId;
    // 分类图片链接
    private String mPic;
    // 分类类型
    private String mType;
    // 分类名称
    private String mName;
    // 显示用描述
    private String mDescription;
    // 子分类列表
    private List<AlbumNodelist> mItems;
    // 分类代码
    private String mCode;

    public int getId() {
        return mId;
    }

    public String getPic() {
        return mPic;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<AlbumNodelist> getItems() {
        return mItems;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    protected void parse(JSONObject json) {
        // Fields are filled only when parserResponseHeader returns false; unlike Album, this does
        // not first check whether a responseHeader is present.
        if (!parserResponseHeader(json)) {
            if (json.has("response")) {
                JSONObject jResponse = json.optJSONObject("response");
                if (jResponse.has("docs")) {
                    // Here docs is taken as an object; without a response key, the fields are read
                    // from json itself.
                    json = jResponse.optJSONObject("docs");
                }
            }
            
            mId = json.optInt("categoryID");
            mCode = json.optString("categoryCode");
            mType = json.optString("categoryType");
            mName = json.optString("name");
            mDescription = json.optString("description");
            
            // Categories request their image path with no size key.
            mPic = getImagePath(json, null);
            JSONArray nodeLists = json.optJSONArray("nodeLists");
            JSONHelper<AlbumNodelist> helper = new JSONHelper<AlbumNodelist>();
            // Each element of nodeLists is parsed with a fresh AlbumNodelist prototype.
            mItems = helper.parseJSONArray(nodeLists, new AlbumNodelist());
        }
    }

    @Override
    public long calculateMemSize() {
        // 4 accounts for the int id. For example, code "ab" and name "Pop" with the rest null give
        // 4 + 2 + 3 = 9 before node sizes are added.
        long size = 4 + (null == mCode ? 0 : mCode.length()) + (null == mType ? 0 : mType.length())
                + (null == mName ? 0 : mName.length()) + (null == mDescription ? 0 : mDescription.length())
                + (null == mPic ? 0 : mPic.length());
        if (!CollectionUtil.isEmpty(mItems)) {
            for (AlbumNodelist nodelist : mItems) {
                size += nodelist.calculateMemSize();
            }
        }
        
        return size;
    }
    
}
