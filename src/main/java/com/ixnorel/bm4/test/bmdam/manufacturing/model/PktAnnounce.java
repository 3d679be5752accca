package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

/**
 * The announce of the module in the fixture: RF header, BM header, the module's type byte, then its
 * serial in a 24-byte field (as the CU reports a device found); a module with no serial yet sends
 * none.
 */
public class PktAnnounce {

	public static final int SIZE_OF_BYTE_BUFFER = 25;

	RfPktHeader mRfHeader = new RfPktHeader();
	BmPktHeader mBmPktHeader = new BmPktHeader();
	BmdamType mBmDamType;
	String mSerial = "";

	public PktAnnounce(byte[] msgByteBuffer, int offset) {
		DataConvert.Offset dataOffset = new DataConvert.Offset(offset);
		mRfHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer, dataOffset);
		mBmDamType = BmdamType.lookup(DataConvert.getU8(msgByteBuffer, dataOffset));
		mSerial = DataConvert.getString(msgByteBuffer, dataOffset, 24);
	}

	public RfPktHeader getRfHeader() {
		return mRfHeader;
	}

	public BmPktHeader getBmPktHeader() {
		return mBmPktHeader;
	}

	public BmdamType getBmDamType() {
		return mBmDamType;
	}

	public String getSerial() {
		return mSerial;
	}

	public String toString() {
		return mRfHeader + "," + mBmPktHeader + ", " + mBmDamType + ", S/N:" + mSerial;
	}
}
