/*
 * Holds a member's account data parsed from a JSON server response. parse reads the member block
 * for the member id, nickname and library id. It reads the first subscription plan for the plan
 * id, expiry date and monthly download limit. The other fields are not assigned by parse and keep
 * their defaults (null or 0), except uid, which only the one-argument constructor sets.
 * calculateMemSize gives a rough footprint of the object: a fixed amount per int field plus one
 * unit per character of each non-null string.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Credentials
 */
public class User extends BaseObject {
	private static final String imagePre = "http://tb.himg.baidu.com/sys/portraitn/item/";
	private String uid;
    private String name;
    private String portrait;
    private int userId;
    private int level;
    private int songCollectNum;
    private int userGedanNum;
    private String avatarBig;
    private String avatarSmall;
    private String vipStartTime;
    private String vipEndTime;
	private int subscriptionplanId;
	private String memberId;//vip user id
	private String libraryID;//音乐家号
	private int spaceUsed; //已经使用空间
	private int spaceTotal; //总的空间
	private int monthlyDLLimitCount; //每月可下载歌曲量


	@Override
	public long calculateMemSize() {
		// Each counted int adds 4 and each string adds its length, with null strings adding
		// nothing. With every string null the result is 32; a uid of "abc" and a name of "Al"
		// raise it to 37.
		long size = 0;
		size += 4; //userId
		size += 4; //userGedanNum
		size += 4; //songCollectNum
		size += 4; //subscriptionplanId
		size += 4; //level
		size += (uid==null) ? 0 : uid.length(); 
		size += (name==null) ? 0 : name.length();
		size += (portrait==null) ? 0 : portrait.length();
		size += (avatarBig==null) ? 0 : avatarBig.length();
		size += (avatarSmall==null) ? 0 : avatarSmall.length();
		size += (vipStartTime==null) ? 0 : vipStartTime.length();
		size += (vipEndTime==null) ? 0 : vipEndTime.length();
		size += 4; // subscriptionplanId
		size += (memberId==null) ? 0 : memberId.length();
		size += (libraryID==null) ? 0 : libraryID.length();
		size += 4; //spaceused
		size += 4; //spaceTotal
		return size;
	}

    public User() {
    	
    }

    /**
     * The only place uid is assigned; parse leaves it untouched.
     */
    public User(String uid) {
    	this.uid = uid;
    }

    public String getUid() {
    	return uid;
    }

    public int getUserIdCode() {
        return userId;
    }
    
    public String getName() {
    	return name;
    }
    /**
     * 获取头像Small尺寸
     */
    public String getAvatarSmall() {
    	return avatarSmall;
    }
    
    /**
     * 获取头像Big尺寸
     */
    public String getAvatarBig() {
    	return avatarBig;
    }
    
    /**
     * 获取头像原始图片
     */
    public String getPortrait() {
        return portrait;
    }

    public int getSongCollectNum() {
        return songCollectNum;
    }

    public int getUserGedanNum() {
        return userGedanNum;
    }
    
    public int getLevel() {
    	return level;
    }
    
    public String getVipStartTime() {
        return vipStartTime;
    }
    
    public String getVipEndTime() {
        return vipEndTime;

    }
    
    @Override
    protected void parse(JSONObject jobj) {

		// When parserResponseHeader returns true, parsing stops here and no field below is filled
		// in.
		if(parserResponseHeader(jobj)) {
			return;
		}
		
		try {
			// getJSONObject and getString throw JSONException when a key is missing. That jumps to
			// the catch, so fields assigned earlier keep their new values. For example, a missing
			// libraryID leaves memberId and name already set.
			JSONObject response = jobj.getJSONObject("response");
	    	JSONObject docs = response.getJSONObject("docs");
	    	
	    	JSONObject member = docs.getJSONObject("member");

	    	memberId = member.getString("memberID");
	    	name = member.getString("nickname");
	    	libraryID = member.getString("libraryID");
	    	JSONArray subscritionPlans = docs.getJSONArray("subscriptionPlans");
			// Only the first plan is read. An empty array throws JSONException here, leaving the
			// plan fields at their previous values.
			JSONObject subscritionPlan = subscritionPlans.getJSONObject(0);
			// optInt and optString do not throw on a missing key: they give 0 and "" instead.
			subscriptionplanId = subscritionPlan.optInt("subscriptionplanID");
			String endTime = subscritionPlan.optString("expiryDate");
			vipEndTime = endTime;
			JSONObject conditionObj = subscritionPlan.optJSONObject("condition"); 
			// Each nested level is optional. If any of condition, PlanProfile or Downloading is
			// absent, monthlyDLLimitCount keeps its previous value.
			if(conditionObj != null) {
				JSONObject planProfileObj = conditionObj.optJSONObject("PlanProfile");
    			if(planProfileObj != null) {
    				JSONObject downLoadingObj = planProfileObj.optJSONObject("Downloading");
        			if(downLoadingObj != null) {
        				monthlyDLLimitCount = Integer.parseInt(downLoadingObj.optString("MonthlyDLLimitCount"));
        			}
    			}
			}
		} catch(JSONException e) {
			// The error is only printed; no error code is set, so callers see whatever state
			// parsing reached.
			e.printStackTrace();
		}

    	
    }


	public int getSubscriptionplanId() {
		return subscriptionplanId;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getLibraryID() {
		return libraryID;
	}

	public int getSpaceUsed() {
		return spaceUsed;
	}

	public int getSpaceTotal() {
		return spaceTotal;
	}

	public int getMonthlyDLLimitCount() {
		return monthlyDLLimitCount;
	}
}
