/*
 * Decodes an IDAM status record: an RTC counter, hardware and software versions, a nested
 * StatisticIdam block and two signed RSSI values, read in that fixed order from a shared Offset.
 * The int overload wraps the start position in a new Offset. The Offset overload leaves the
 * position after the record, so a caller can keep reading from there. Unlike the DAM record, it
 * has no optional trailing field and makes no length check.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;

public class StatusIdam {
	
	private final Rtc mRtc = new Rtc();
	private Version mHwVersion = new Version();
	private Version mSwVersion = new Version();
	private final StatisticIdam mStatistic = new StatisticIdam();
	private int mRssiCuToDam = 0;
	private int mRssiDamToCu = 0;
	
	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
		
		this.setRtcCounter(DataConvert.getU32(buffer, offset));
		int low = DataConvert.getU8(buffer, offset);
		int hi = DataConvert.getU8(buffer, offset);
		// Each version is stored low byte first, but Version takes the high part first, so bytes 3
		// then 1 give Version(1, 3).
		this.setHwVersion(new Version(hi, low));
		low = DataConvert.getU8(buffer, offset);
		hi = DataConvert.getU8(buffer, offset);
		this.setSwVersion(new Version(hi, low));
		// StatisticIdam reads from the same Offset, so the RSSI reads below start right after the
		// statistics block.
		mStatistic.initFromByteBuffer(buffer, offset);
		this.setRssiCuToDam(DataConvert.getS8(buffer, offset));
		this.setRssiDamToCu(DataConvert.getS8(buffer, offset));
		
	}

	public void initFromByteBuffer(byte[] buffer, int offset) {
		this.initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public Version getHwVersion() {
		return mHwVersion;
	}

	public void setHwVersion(Version hwVersion) {
		this.mHwVersion = hwVersion;
	}

	public Version getSwVersion() {
		return mSwVersion;
	}

	public void setSwVersion(Version swVersion) {
		this.mSwVersion = swVersion;
	}

	public int getRssiCuToDam() {
		return mRssiCuToDam;
	}

	public void setRssiCuToDam(int rssiCuToDam) {
		this.mRssiCuToDam = rssiCuToDam;
	}

	public int getRssiDamToCu() {
		return mRssiDamToCu;
	}

	public void setRssiDamToCu(int rssiDamToCu) {
		this.mRssiDamToCu = rssiDamToCu;
	}

	public StatisticIdam getStatistic() {
		return this.mStatistic;
	}
	
	public Rtc getRtc() {
		return mRtc;
	}

	public long getRtcCounter() {
		return mRtc.getRtcCounter();
	}

	public void setRtcCounter(long rtc) {
		mRtc.setRtcCounter(rtc);
	}


	// Debug
	@Override
	public String toString() {
		String text = "";

		text += String.format("RTC: %s; ", this.getRtc().toString());
		text += String.format("HW Version: %s; ", this.getHwVersion());
		text += String.format("SW Version: %s; ", this.getSwVersion());
		text += String.format("RSSI cu to dam: %d; ", this.getRssiCuToDam());
		text += String.format("RSSI dam to cu: %d; ", this.getRssiDamToCu());
		text += mStatistic.toString();

		return text;
	}
}
