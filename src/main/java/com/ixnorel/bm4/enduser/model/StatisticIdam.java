package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * Statistics an IDAM keeps about its string: a 4-byte block holding the discharge cycle count.
 */
public class StatisticIdam {
	public static final int SIZE_OF_BYTE_BUFFER = 4;

	private long mDischargeCycles;

	public void initFromByteBuffer(byte[] buffer, Offset offset) {
		mDischargeCycles = DataConvert.getU32(buffer, offset);
	}

	public long getDischargeCycles() {
		return mDischargeCycles;
	}

	public String toString() {
		return String.format("Discharge cycles: %d; ", mDischargeCycles);
	}
}
