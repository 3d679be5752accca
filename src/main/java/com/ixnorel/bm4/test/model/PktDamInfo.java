/*
 * Parses a DAM information packet as an RF header, a packet header and a DamInfo, read back to
 * back from one Offset. The three parts are created once and refilled by each parse, and the
 * getters return those same instances.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

public class PktDamInfo {

	/**
	 * 24 bytes of headers plus DamInfo.SIZE_OF_BYTE_BUFFER (20); this is not derived, so it must
	 * be kept in step by hand.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 44;
	
	
	RfPktHeader mRfHeader   = new RfPktHeader();
	BmPktHeader mBmPktHeader = new BmPktHeader();
	DamInfo     mDamInfo    = new DamInfo();
	
	public PktDamInfo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public PktDamInfo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		mRfHeader.initFromByteBuffer(msgByteBuffer,offset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer,offset);
		mDamInfo.initFromByteBuffer(msgByteBuffer,offset);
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
		return 	mRfHeader.toString()+","+mBmPktHeader.toString()+","+mDamInfo.toString();
	}
	
}
