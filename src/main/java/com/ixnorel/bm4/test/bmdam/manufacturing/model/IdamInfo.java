/*
 * Decodes one IDAM status record with the same layout as the DAM record: a signed RSSI byte, a
 * type byte resolved through BmdamType, and a SampleDataIdam block read with its flag set to true.
 * After that come the version, the LQI/count pair, the subrevision and the CC1101 version. All
 * reads share one DataConvert.Offset in this order. Each trailing group is read only if enough
 * bytes remain, so a short record keeps the defaults: version 1.10 and zeros.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

public class IdamInfo {



	// S8 RSSI CU to IDAM.
	int mRssiCuToDam;

	// Sample data of the IDAM
	SampleDataIdam mSampleDataIdam = new SampleDataIdam();
	
	// 8 Type of device.
	BmdamType mIdamType;
	
	// Version number.
	Version mVersion = new Version(1,10);

	// Last LQI received by the DAM from CU.
	int mLqi = 0;

	// Last Count received by the DAM from CU.
	int mCount = 0;

	// Subrevision.
	int mSubrevision = 0;

	// CC1101 Version.
	int mCc1101Version = 0;
	
	public IdamInfo() {

	}

	/**
	 * Sharing the caller's Offset leaves it positioned just past this record.
	 */
	public IdamInfo(final byte[] buffer, final DataConvert.Offset offset) {
		initFromByteBuffer(buffer, offset);
	}

	public IdamInfo(final byte[] buffer, final int offset) {
		initFromByteBuffer(buffer, offset);
	}

	public void initFromByteBuffer(final byte[] buffer, final int offset) {
		initFromByteBuffer(buffer,new DataConvert.Offset(offset));
	}

	public void initFromByteBuffer(final byte[] buffer, final DataConvert.Offset offset) {
		mRssiCuToDam = DataConvert.getS8(buffer, offset);
		mIdamType = BmdamType.lookup(DataConvert.getU8(buffer,offset));
		mSampleDataIdam.initFromByteBuffer(buffer, offset, true);
		// Checks run in sequence against the moving offset. With exactly 2 bytes left after the
		// sample data, both go to the version, and the LQI, count, subrevision and CC1101 version
		// stay 0.
		if (buffer.length >= offset.getValue() + 2) {
			int ver_hi = DataConvert.getU8(buffer,offset);
			int ver_lo = DataConvert.getU8(buffer,offset);
			mVersion = new Version(ver_hi,ver_lo);
		}
		if (buffer.length >= offset.getValue() + 2) {
			mLqi = DataConvert.getU8(buffer,offset);
			mCount = DataConvert.getU8(buffer,offset);
		}
		if (buffer.length >= offset.getValue() + 1) {
			mSubrevision = DataConvert.getU8(buffer,offset);
		}
		if (buffer.length >= offset.getValue() + 1) {
			mCc1101Version = DataConvert.getU8(buffer,offset);
		}
	}

	public int getRssiCuToDam() {
		return mRssiCuToDam;
	}

	public SampleDataIdam getSampleDataIdam() {
		return mSampleDataIdam;
	}

	public BmdamType getIdamType() {
		return mIdamType;
	}

	public Version getVersion() {
		return mVersion;
	}

	public int getLqi() {
		return mLqi;
	}

	public int getCount() {
		return mCount;
	}

	public int getSubrevision() {
		return mSubrevision;
	}

	public int getCc1101Version() {
		return mCc1101Version;
	}

	@Override
	public String toString() {
		String ret = "";
		ret += "RssiCuToDam="+mRssiCuToDam;
		ret += ",Idam type="+mIdamType;
		ret += ",SampleDataIdam="+mSampleDataIdam;
		ret += ",Version="+mVersion;
		ret += ",Lqi="+mLqi;
		ret += ",Count="+mCount;
		ret += ",Subrevision="+mSubrevision;
		ret += ",Cc1101Version="+mCc1101Version;
		return ret;
	}


}
