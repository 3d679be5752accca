/*
 * Holds the latest real-time record of one DAM: RTC time, Ri statistics, samples and the RSSI of
 * both link directions. initFromByteBuffer fills the holders in place over one shared Offset that
 * each read moves onward, so the call order is the byte order.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;

public class RtlDataDam {

	/**
	 * These holders are final and reused, so a getter returns the same object, which the next
	 * decode overwrites.
	 */
	private final Rtc mRtc = new Rtc();
	private int mRssiCuToDam;
	private int mRssiDamToCu;
	private final StatisticDam mStatistic = new StatisticDam();
	private final SampleDataDam mSamples = new SampleDataDam(); //latest samples

	/**
	 * The layout is the IDAM one: 32-bit RTC counter, statistic block, DAM samples, then the two
	 * signed RSSI bytes.
	 */
	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		mRtc.setRtcCounter(DataConvert.getU32(byteBuffer, offset));
		mStatistic.initFromByteBuffer(byteBuffer, offset);
		mSamples.initFromByteBuffer(byteBuffer, offset);
		// Read after the samples because the Offset has already moved past them.
		mRssiCuToDam = DataConvert.getS8(byteBuffer, offset);
		mRssiDamToCu = DataConvert.getS8(byteBuffer, offset);
	}

	public Rtc getRtc() {
		return mRtc;
	}

	public SampleDataDam getSamples() {
		return mSamples;
	}

	public StatisticDam getStatistic() {
		return mStatistic;
	}

	public int getRssiCuToDam() {
		return mRssiCuToDam;
	}

	public int getRssiDamToCu() {
		return mRssiDamToCu;
	}

	public String toString() {
		return String.format("RTC: %s; , %sRSSI cu to dam: %d; RSSI dam to cu: %d; %s", mRtc, mSamples,
				mRssiCuToDam, mRssiDamToCu, mStatistic);
	}
}
