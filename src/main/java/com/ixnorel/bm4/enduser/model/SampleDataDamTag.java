/*
 * DAM samples tagged with the RTC time they were taken.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

public class SampleDataDamTag extends SampleDataDam {

	private Rtc mRtc;

	/**
	 * A 4-byte RTC counter comes before the DAM samples, 22 bytes in total.
	 */
	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		// Must come before the parent call, since the counter sits ahead of the samples and the
		// parent reads from the advanced offset.
		this.setRtc(new Rtc(DataConvert.getU32(byteBuffer, offset)));
		super.initFromByteBuffer(byteBuffer, offset);
	}

	public Rtc getRtc() {
		return mRtc;
	}

	public void setRtc(Rtc rtc) {
		this.mRtc = rtc;
	}

	public String toString() {
		return mRtc.toString() + ", " + super.toString();
	}
}
