/*
 * Parses a device information block from one Offset: a signed RSSI byte, an unsigned spare byte,
 * then a SampleDataIdam. Instances built with the no-argument constructor keep zeroed fields until
 * initFromByteBuffer runs.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.common.lib.DataConvert;

public class IdamInfo {

	/**
	 * A literal sum that is not checked against the reads below.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 2+8;

	int mRssiCuToDam;
	int mSpare;
	SampleDataIdam mSampleDataIdam = new SampleDataIdam();
	
	public IdamInfo() {
	}

	public IdamInfo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public IdamInfo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		// Read order is wire order; the spare byte is kept and exposed but not otherwise used
		// here.
		mRssiCuToDam      = DataConvert.getS8(msgByteBuffer,offset);
		mSpare      = DataConvert.getU8(msgByteBuffer,offset); 
		mSampleDataIdam.initFromByteBuffer(msgByteBuffer,offset);
	}

	public int getRssiCuToDam() {
		return mRssiCuToDam;
	}

	public int getSpare() {
		return mSpare;
	}
	
	public SampleDataIdam getSampleDataIdam() {
		return mSampleDataIdam;
	}

	public String toString() {
		String str="";
		str +="RssiCuToDam="+mRssiCuToDam;
		str +=",Spare="+mSpare;
		str +=",SampleDataIdam="+mSampleDataIdam;
		return str;
	}	
}
