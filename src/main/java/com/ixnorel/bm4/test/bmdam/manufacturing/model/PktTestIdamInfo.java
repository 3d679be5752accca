package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

/**
 * A test info reply of IDAM: RF header, BM header, then the IdamInfo, in wire order. One made
 * with no buffer is the empty placeholder of a failed request, and is not valid.
 */
public class PktTestIdamInfo {

	RfPktHeader mRfHeader = new RfPktHeader();
	BmPktHeader mBmPktHeader = new BmPktHeader();
	IdamInfo mIdamInfo = new IdamInfo();
	boolean mIsValid = false;

	public PktTestIdamInfo() {
	}

	public PktTestIdamInfo(byte[] msgByteBuffer, int offset) {
		DataConvert.Offset dataOffset = new DataConvert.Offset(offset);
		mRfHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mIdamInfo.initFromByteBuffer(msgByteBuffer, dataOffset);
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

	public IdamInfo getIdamInfo() {
		return mIdamInfo;
	}

	public String toString() {
		return mRfHeader + "," + mBmPktHeader + "," + mIdamInfo;
	}
}
