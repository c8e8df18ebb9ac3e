/*
 * Holds descriptive data for one headset: an id, three names, two flags and a BurnInfo. The
 * BurnInfo is built lazily by getmBurnInfo, which copies burnName into it on every call. That
 * keeps the name in step whether it came from setBurnName or from a BurnInfo passed to
 * setmBurnInfo.
 */
package com.priderio.app.smartheadset.android.entities;

public class HeadsetInfo {
	
	private String mMcuid;
	private String headsetName;
	private String eqName;
	private String burnName;
	private BurnInfo mBurnInfo;
	
	private boolean isReal;
	private boolean isBlueToothHeadset = false;
	
	public String getBurnName() {
		return burnName;
	}
	public String getEqName() {
		return eqName;
	}
	public String getHeadsetName() {
		return headsetName;
	}
	/**
	 * A missing BurnInfo is created with burn time 432000 and type -1; a null or empty burnName is
	 * written as "default", overwriting any name the object already carried.
	 */
	public BurnInfo getmBurnInfo() {
		
		if(mBurnInfo == null){
			mBurnInfo = new BurnInfo();
			mBurnInfo.setBurnTime(432000L);
			mBurnInfo.setType(-1);
		} 
		
		if(getBurnName() == null || getBurnName().isEmpty()){
			mBurnInfo.setName("default");
		} else{
			mBurnInfo.setName(getBurnName());
		}
		
		return mBurnInfo;
	}
	public String getmMcuid() {
		return mMcuid;
	}
	public boolean isBlueToothHeadset() {
		return isBlueToothHeadset;
	}
	public boolean isReal() {
		return isReal;
	}
	public void setBurnName(String burnName) {
		this.burnName = burnName;
		getmBurnInfo().setName(burnName);
	}
	public void setEqName(String eqName) {
		this.eqName = eqName;
	}
	public void setHeadsetName(String headsetName) {
		this.headsetName = headsetName;
	}
	public void setIsBlueToothHeadset(boolean isBlueToothHeadset) {
		this.isBlueToothHeadset = isBlueToothHeadset;
	}
	public void setReal(boolean isReal) {
		this.isReal = isReal;
	}
	public void setmBurnInfo(BurnInfo mBurnInfo) {
		this.mBurnInfo = mBurnInfo;
	}
	public void setmMcuid(String mMcuid) {
		this.mMcuid = mMcuid;
	}
	
}
