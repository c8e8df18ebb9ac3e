/*
 * Describes one product entry by model, type and an inclusive start-to-end range, and decides
 * whether a version string falls in that range. The comparison uses AppUtils.compareHexSegments
 * for both bounds.
 */
package com.priderio.app.smartheadset.android.entities;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;

public class BlueToothProduct{

	private String end;
	private String model;
	private String start;
	private String type;

	public String getEnd() {
		return end;
	}

	public String getModel() {
		return model;
	}

	public String getStart() {
		return start;
	}

	public String getType() {
		return type;
	}

	public boolean isThisProduct(String version) {
		// A null or empty version, start or end makes the result false without any comparison.
		if (version != null && !version.isEmpty() && start != null && !start.isEmpty() && end != null && !end.isEmpty()) {
			try {
				int result1 = AppUtils.compareHexSegments(version, start);
				int result2 = AppUtils.compareHexSegments(version, end);
				// Both bounds are inclusive: the version must compare at or above start and at or
				// below end. An exception from either comparison is logged and also gives false.
				if (result1 >= 0 && result2 <= 0) {
					return true;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				DebugLog.debug("xjp", "isThisProduct Exception");
			}
		} else {
			DebugLog.debug("xjp", "isThisProduct null");
		}
		return false;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "model :" + model + "  type :" + type + "  end :" + end + "  start :" + start;
	}

}
