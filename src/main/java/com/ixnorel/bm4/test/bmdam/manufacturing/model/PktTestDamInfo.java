package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

/**
 * A test info reply of DAM: RF header, BM header, then the DamInfo, in wire order. One made
 * with no buffer is the empty placeholder of a failed request, and is not valid.
 */
public class PktTestDamInfo {

	RfPktHeader mRfHeader = new RfPktHeader();
	BmPktHeader mBmPktHeader = new BmPktHeader();
	DamInfo mDamInfo = new DamInfo();
	boolean mIsValid = false;

	public PktTestDamInfo() {
	}

	public PktTestDamInfo(byte[] msgByteBuffer, int offset) {
		DataConvert.Offset dataOffset = new DataConvert.Offset(offset);
		mRfHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mDamInfo.initFromByteBuffer(msgByteBuffer, dataOffset);
		mIsValid = true;
	}

	public boolean isValid() {
		return mIsValid;
	}

	public RfPktHeader getRfHeader() {
		return mRfHeader;
	}

	public BmPktHeader getBmPktHeader() {
		return mBmPktHeader;
	}

	public DamInfo getDamInfo() {
		return mDamInfo;
	}

	public String toString() {
		return mRfHeader + "," + mBmPktHeader + "," + mDamInfo;
	}
}
