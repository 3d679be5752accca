/*
 * Decodes one DAM status record from a byte buffer, reading fields in a fixed order: a signed RSSI
 * byte, a type byte resolved through BmdamType, a SampleDataDam block, then optional trailing
 * fields. Every read goes through one shared DataConvert.Offset, so each field starts where the
 * previous one stopped. Trailing fields are read only when enough bytes remain and otherwise keep
 * their defaults, so shorter records still decode. Getters and toString expose the decoded values.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

public class DamInfo {

	/**
	 * Size of the byte buffer
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 20;

	// S8 RSSI CU to DAM.
	int mRssiCuToDam;

	// 8 Type of device.
	BmdamType mDamType;

	// Sample data of the DAM
	SampleDataDam mSampleDataDam = new SampleDataDam();

	// Version number.
	Version mVersion = new Version(1,6);

	// Last LQI received by the DAM from CU.
	int mLqi = 0;

	// Last Count received by the DAM from CU.
	int mCount = 0;

	// Subrevision.
	int mSubrevision = 0;

	// CC1101 Version.
	int mCc1101Version = 0;

	/**
	 * Leaves the type null and the RSSI 0 until initFromByteBuffer is called.
	 */
	public DamInfo() {

	}

	/**
	 * Taking a DataConvert.Offset lets the caller keep reading from the same Offset after this
	 * record.
	 */
	public DamInfo(final byte[] buffer, final DataConvert.Offset offset) {
		initFromByteBuffer(buffer,offset);
	}

	public DamInfo(final byte[] buffer, final int offset) {
		initFromByteBuffer(buffer,offset);
	}
	
	public void initFromByteBuffer(final byte[] buffer, final int offset) {
		// Wraps the index in a new local Offset, so the caller cannot learn where the record
		// ended.
		initFromByteBuffer(buffer,new DataConvert.Offset(offset));
	}

	public void initFromByteBuffer(final byte[] buffer, final DataConvert.Offset offset) {
		mRssiCuToDam = DataConvert.getS8(buffer, offset);
		mDamType = BmdamType.lookup(DataConvert.getU8(buffer,offset));
		mSampleDataDam.initFromByteBuffer(buffer, offset);
		// Each optional group needs all of its bytes. With 3 bytes left after the sample data, the
		// version takes 2 and the LQI/count pair is skipped because it lacks a second byte. The
		// last byte then becomes the subrevision, and the CC1101 version stays 0.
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

	public BmdamType getDamType() {
		return mDamType;
	}

	public SampleDataDam getSampleDataDam() {
		return mSampleDataDam;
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
		ret += ",Dam type="+mDamType;
		ret += ",SampleDataDam="+mSampleDataDam;
		ret += ",Version="+mVersion;
		ret += ",Lqi="+mLqi;
		ret += ",Count="+mCount;
		ret += ",Subrevision="+mSubrevision;
		ret += ",Cc1101Version="+mCc1101Version;
		return ret;
	}

}
