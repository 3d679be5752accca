package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * Statistics a DAM keeps about its battery: a 4-byte block holding the Ri measure count.
 */
public class StatisticDam {
	public static final int SIZE_OF_BYTE_BUFFER = 4;

	private long mRiCount;

	public void initFromByteBuffer(byte[] buffer, Offset offset) {
		mRiCount = DataConvert.getU32(buffer, offset);
	}

	public String toString() {
		return String.format("Ri count: %d; ", mRiCount);
	}
}
