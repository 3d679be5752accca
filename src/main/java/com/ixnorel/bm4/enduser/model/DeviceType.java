package com.ixnorel.bm4.enduser.model;

import java.util.TreeMap;

/**
 * Device kinds, carried as one byte in packet headers, data slots and events. CHAN_IDAM and
 * BMDAM are the kinds written in the IDAM and DAM firmware images. lookup maps unknown codes to
 * UNDEFINED.
 */
public enum DeviceType {
	CU(0x00),
	UNDEFINED(0xFF),
	IDAM(0x01),
	DAM(0x02),
	CHAN_IDAM(0x03),
	BMDAM(0x04);

	private final int mValue;
	private static TreeMap<Integer, DeviceType> sMap = new TreeMap<Integer, DeviceType>();
	static {
		for (DeviceType e : DeviceType.values()) {
			sMap.put(e.value(), e);
		}
	}

	private DeviceType(int value) {
		mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DeviceType lookup(int value) {
		final DeviceType e = sMap.get(value);
		return e == null ? UNDEFINED : e;
	}
}
