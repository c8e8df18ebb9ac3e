/*
 * Parses a product response into a name, type, description and a list of Product details, or else
 * into a plain result string. The branch depends on the error code already held when the subclass
 * parse runs. OK reads result.product, and any other code stores the top-level result value.
 * calculateMemSize adds the string lengths and each detail's own size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 厂商产品列表，解析 result.product 中的 name、type、desc 及 detail 列表
 */
public class FirmProductList extends BaseObject {

    private String mResult;

    // ===========================mProduct===============//
    private String mName;

    private String mType;

    private String mDesc;

    // ===========================detailList===============//
    private List<Product> mItems;

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem += (mName == null ? 0 : mName.length())
                + (mDesc == null ? 0 : mDesc.length())
                + (mType == null ? 0 : mType.length())
                + (mResult == null ? 0 : mResult.length());

        if (!CollectionUtil.isEmpty(mItems)) {
            for (Product product : mItems) {
                if (product != null) {
                    mem += product.calculateMemSize();
                }
            }
        }
        return mem;
    }

    public String getDesc() {
        return mDesc;
    }

    public List<Product> getItems() {
        return mItems;
    }

    public String getName() {
        return mName;
    }

    public String getResult() {
        return mResult;
    }

    public String getType() {
        return mType;
    }

    @Override
    protected void parse(JSONObject json) {
        // The code starts as NO_DATA, so this branch runs only if it was set to OK before this
        // call, for example from a top-level error_code of 50000.
        if (getErrorCode() == BaseObject.OK) {
            try {
                // A missing result or product throws and is caught, leaving the product fields
                // unset.
                JSONObject result = json.getJSONObject("result");
                JSONObject product = result.getJSONObject("product");

                mName = product.optString("name");
                mType = product.optString("type");
                mDesc = product.optString("desc");

                JSONArray detailList = product.optJSONArray("detail");
                JSONHelper<Product> helper = new JSONHelper<Product>();
                Product instance = new Product();
                List<Product> items = helper.parseJSONArray(detailList, instance);
                setItems(items);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        } else {
            // On any code other than OK, the result value is kept as text, or as an empty string
            // when absent.
            mResult = json.optString("result");
        }

    }

    private void setItems(List<Product> items) {
        this.mItems = items;
    }
}
