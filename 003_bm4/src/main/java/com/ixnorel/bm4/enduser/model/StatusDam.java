/*
 * Decodes a DAM status record from a byte array into an RTC counter, an RI done count, a software
 * version, a nested StatisticDam block and two signed RSSI values, with an optional trailing
 * RiMax. Both initFromByteBuffer overloads end up in the Offset version, which reads the fields in
 * a fixed order. It passes the same Offset to StatisticDam, so parsing carries on right after the
 * statistics block.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;

public class StatusDam {
	
	private final Rtc mRtc = new Rtc();
	private int mRiDoneCount;
	private Version mSwVersion = new Version();
	private final StatisticDam mStatistic = new StatisticDam();
	
	private int mRssiCuToDam = 0;
	private int mRssiDamToCu = 0;
	private int mRiMax = 0;
	
	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {

		this.setRtcCounter(DataConvert.getU32(buffer, offset));
		this.setRiDoneCount(DataConvert.getU8(buffer, offset));
		// Skips one byte between the RI done count and the version; dropping this step would shift
		// every later field.
		offset.increment(1);
		int low = DataConvert.getU8(buffer, offset);
		int hi = DataConvert.getU8(buffer, offset);
		// The low byte comes first in the buffer but Version takes the high part first, so bytes 5
		// then 2 give Version(2, 5).
		this.setSwVersion(new Version(hi, low));
		// The nested statistics parser advances the shared Offset, which is why the RSSI reads
		// below start after its block.
		mStatistic.initFromByteBuffer(buffer, offset);
		this.setRssiCuToDam(DataConvert.getS8(buffer, offset));
		this.setRssiDamToCu(DataConvert.getS8(buffer, offset));
		// RiMax is read only when at least two bytes remain, so shorter records still parse;
		// otherwise the field keeps its earlier value, which is 0 on a fresh object.
		if ((buffer.length - (offset.getValue())) >= 2) {
			this.setRiMax(DataConvert.getS16(buffer, offset));
		}

	}

	public void initFromByteBuffer(byte[] buffer, int offset) {
		this.initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public int getRiDoneCount() {
		return mRiDoneCount;
	}

	public void setRiDoneCount(int riDoneCount) {
		this.mRiDoneCount = riDoneCount;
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

	public StatisticDam getStatistic() {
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

	
	public int getRiMax() {
		return mRiMax;
	}

	public void setRiMax(int riMax) {
		this.mRiMax = riMax;
	}

	// Debug
	@Override
	public String toString() {
		String text = "";

		text += String.format("RTC: %s; ", this.getRtc().toString());
		text += String.format("Ri done count: %d; ", this.getRiDoneCount());
		text += String.format("SW Version: %s; ", this.getSwVersion());
		text += String.format("RSSI cu to dam: %d; ", this.getRssiCuToDam());
		text += String.format("RSSI dam to cu: %d; ", this.getRssiDamToCu());
		text += mStatistic.toString();

		return text;
	}
}
