/*
 * Reads a product reply: result.product gives a shared name, type and description, and its detail
 * array is parsed into Product objects through JSONHelper.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductList extends BaseObject { 
	
	public List<Product> products;
	
	@Override
	public long calculateMemSize() {
		return 0;
	}
	
	 @Override
	  protected void parse(JSONObject jsonObject){
	        // Without result or result.product, products keeps its previous value.
	        if (jsonObject.has("result")) {
	            JSONObject obj;
	            obj = jsonObject.optJSONObject("result");
	            if(obj.has("product")){
	            	// This Product is filled with the shared name, type and desc before it goes to
	            	// parseJSONArray together with the detail array.
	            	Product product = new Product();
	     			JSONObject pobj = obj.optJSONObject("product");
	    			product.name = pobj.optString("name");
	    			product.type = pobj.optString("type");
	    			product.desc = pobj.optString("desc");
	     			JSONArray array = pobj.optJSONArray("detail");
	     			JSONHelper<Product> helper = new JSONHelper<Product>();
	     			products = helper.parseJSONArray(array,product);
	            }
	        }
	 
	  }

}
