/*
 * Holds one product detail, its month, money and info text read from JSON, with name, type and
 * desc filled in by its caller.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class Product extends BaseObject {
	
	public String name;
	public String type;
	public String desc;
	public String month;
	public String money;
	public String infor;

	@Override
	public long calculateMemSize() {
		return 0;
	}
	
	@Override
	protected void parse(JSONObject jsonObject){
		month = jsonObject.optString("month");
		money = jsonObject.optString("money");
		if(jsonObject.has("infor")){
			infor = jsonObject.optString("infor");
		}
		// When both keys are present, info is read second and so wins over infor.
		if(jsonObject.has("info")){
			infor = jsonObject.optString("info");
		}
	}
	
	@Override
	public String toString(){
		return "name = "+ name + " type = " + type + " info = " + infor +" month = " + month +" money = " + money;
	}

}
