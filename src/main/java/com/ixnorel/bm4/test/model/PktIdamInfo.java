/*
 * Parses an IDAM information packet as an RF header, a packet header and an IdamInfo, read back to
 * back from one Offset. The parts are allocated once, refilled by each parse and handed out by the
 * getters without copying.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

public class PktIdamInfo {

	/**
	 * 24 bytes of headers plus IdamInfo.SIZE_OF_BYTE_BUFFER (10); this must be kept in step by
	 * hand.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 34;
	
	
	RfPktHeader mRfHeader =new RfPktHeader();
	BmPktHeader mBmPktHeader=new BmPktHeader();
	IdamInfo     mIdamInfo=new IdamInfo();
	
	public PktIdamInfo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public PktIdamInfo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	/**
	 * The header reads must come first, because reordering these calls shifts every later field.
	 */
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		mRfHeader.initFromByteBuffer(msgByteBuffer,offset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer,offset);
		mIdamInfo.initFromByteBuffer(msgByteBuffer,offset);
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
		return 	mRfHeader.toString()+","+mBmPktHeader.toString()+","+mIdamInfo.toString();
	}
	
}
