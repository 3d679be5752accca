/*
 * Device kinds, with a lookup by exact, case-sensitive name that yields null when nothing matches.
 */
package com.ixnorel.bm4.test.model;

public enum DeviceType {
	DAM_L, DAM_H,IDAM;
	
	public static DeviceType fromString(String s) {
    	for (DeviceType pt : DeviceType.values()) {
    		if (pt.toString().compareTo(s) == 0) return pt;
    	}
    	return null;
    }
}
