/*
 * Decodes a status record from a byte buffer into an RTC counter, hardware and software versions,
 * a statistics block, two signed RSSI readings and an optional RI max value. The record is read
 * through one shared Offset, so the order of reads in initFromByteBuffer fixes the byte layout.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.Version;

public class StatusDam {
	/**
	 * The Rtc and StatisticDam instances are final and filled in place, so references already
	 * returned by getRtc and getStatistic stay valid after a new decode.
	 */
	private final Rtc mRtc = new Rtc();
	private Version mHwVersion = new Version();
	private Version mSwVersion = new Version();
	private final StatisticDam mStatistic = new StatisticDam();

	
	private int mRssiCuToDam = 0;
	private int mRssiDamToCu = 0;
	private int mRiMax = 0;

	/**
	 * Reads the fields in this order with the same Offset, which each read moves forward: a 4-byte
	 * counter, two version byte pairs, the statistics block, then two signed bytes. If fewer than
	 * two bytes remain at the end, mRiMax keeps its earlier value, which is 0 on a fresh object.
	 */
	public void initFromByteBuffer(byte[] buffer, Offset offset)
	{
		setRtcCounter(DataConvert.getU32(buffer, offset));
		// Each version is stored low byte first, but Version takes its arguments as (hi, low).
		int low = DataConvert.getU8(buffer, offset);
		int hi = DataConvert.getU8(buffer, offset);
		setHwVersion(new Version(hi, low));
		
		low = DataConvert.getU8(buffer, offset);
		hi = DataConvert.getU8(buffer, offset);
		setSwVersion(new Version(hi, low));

		// The statistics block consumes as many bytes as StatisticDam reads, so the positions of
		// the RSSI bytes depend on it.
		mStatistic.initFromByteBuffer(buffer, offset);

		setRssiCuToDam(DataConvert.getS8(buffer, offset));
		setRssiDamToCu(DataConvert.getS8(buffer, offset));

		// RI max is only present when the buffer holds two more bytes
		if((buffer.length - offset.getValue()) >= 2)
			setRiMax(DataConvert.getS16(buffer, offset));
	}
	/**
	 * Starts at a plain index; because the Offset is created here, the caller cannot see where
	 * decoding ended.
	 */
	public void initFromByteBuffer(byte[] buffer, int offset)
	{
		initFromByteBuffer(buffer, new Offset(offset));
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
	
	public StatisticDam getStatistic() {
		return mStatistic;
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
	
	@Override
	public String toString()
	{
		String str = "";
		str += String.format("RTC: %s; ", getRtc().toString());
		str += String.format("HW Version: %s; ", getHwVersion());
		str += String.format("SW Version: %s; ", getSwVersion());
		str += String.format("RSSI cu to dam: %d; ", getRssiCuToDam());
		str += String.format("RSSI dam to cu: %d; ", getRssiDamToCu());

		str += mStatistic.toString();
		
		return str;
	}
}
