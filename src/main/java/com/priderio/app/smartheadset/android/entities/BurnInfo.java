/*
 * Holds one record with an id, name, headset label, type and timing values. getBurnTime resolves
 * burnTime lazily, reading BurnDao by name on first use and caching the value in the field.
 * useDefaultName builds a numbered headset label from a string resource and records it through
 * AppUtils so later calls pick a different number.
 */
package com.priderio.app.smartheadset.android.entities;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.database.BurnDao;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import java.util.List;
import java.util.Set;

public class BurnInfo {
	private int id = -1;
	private String name = "default";
	private String headset = "";
	private int type = -1;
	private long totalTime;
	private long warntime;
	/**
	 * -1 marks burnTime as unresolved; any negative value set later makes getBurnTime look it up
	 * again.
	 */
	private long burnTime = -1;
	private long warnDate;
	boolean isReal = false;
	
	public long getBurnTime() {
		if (burnTime < 0) {
			// Names that are null, empty or "default" skip the database and fall through to the
			// fixed value.
			if (!isNullName()) {
				BurnDao manager = new BurnDao(SmartHeadsetAppliaction.getInstance());
				List<BurnInfo> infos = manager.loadBurnsByName(getName());
				if (infos != null && infos.size() > 0) {
					// Takes the first row loaded for this name and caches its value in this
					// object.
					burnTime= infos.get(0).getBurnTime();
					return burnTime;
				}
				
			} 
			// With no usable name or no rows, burnTime becomes 5*24*60*60 = 432000, the number of
			// seconds in five days.
			burnTime = 5*24*60*60;
		}
		return burnTime;
	}

	public String getHeadset() {
		return headset;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public long getWarnDate() {
		return warnDate;
	}

	public long getWarntime() {
		return warntime;
	}
	
	public boolean isHeadsetEmpty() {
		return headset == null || headset.isEmpty();
	}
	
	public boolean isNullName() {
		// The initial name "default" counts as no name, so a new object never queries the database
		// by name.
		return name == null || name.isEmpty() ||  name.equals("default");
				
	}

	public boolean isReal() {
		return isReal;
	}

	public void setBurnTime(long burnTime) {
		this.burnTime = burnTime;
	}

	public void setHeadset(String headset) {
		this.headset = headset;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReal(boolean isReal) {
		this.isReal = isReal;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setWarnDate(long warnDate) {
		this.warnDate = warnDate;
	}

	public void setWarntime(long warntime) {
		this.warntime = warntime;
	}

	// Picks the first free numbered default name and stores it
	public void useDefaultName() {
		// A label is only generated when none is set; isReal chooses both the base string resource
		// and which stored name set is read and written.
		if (isHeadsetEmpty()) {
			Set<String> names;
			if (!isReal) {
				headset = SmartHeadsetAppliaction.getInstance().getResources().getString(R.string.my_headset);
				names = AppUtils.getHeadsetDefaultNames(SmartHeadsetAppliaction.getInstance());
			} else {
				headset = SmartHeadsetAppliaction.getInstance().getResources()
						.getString(R.string.one_more_headset);
				names = AppUtils.getBrandDefaultNames(SmartHeadsetAppliaction.getInstance());
			}

			// With no names recorded, the label is the base plus "1".
			if (names == null || names.size() == 0) {
				headset = headset + "1";
				if (isReal) {
					AppUtils.addBrandDefaultName(SmartHeadsetAppliaction.getInstance(), headset);
				} else {
					AppUtils.addHeadsetDefaultName(SmartHeadsetAppliaction.getInstance(), headset);
				}
			} else {
				for (String name : names) {
					DebugLog.debug("xjp", "delHeadsetDefaultName ----- " + name);
				}
				// Counts down from size+1 and takes the highest free suffix: with base1 and base2
				// in use it picks base3, and with base2 and base3 in use it picks base1. n names
				// can't fill all n+1 candidates, so one is always found.
				for (int i = names.size() + 1; i > 0; i--) {
					if (!names.contains(headset + i)) {
						headset = headset + i;
						if (isReal) {
							AppUtils.addBrandDefaultName(SmartHeadsetAppliaction.getInstance(), headset);
						} else {
							AppUtils.addHeadsetDefaultName(SmartHeadsetAppliaction.getInstance(), headset);
						}
						return;
					}
				}
			}
		}
	}

}
