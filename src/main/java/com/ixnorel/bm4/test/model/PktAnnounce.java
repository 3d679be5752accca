/*
 * Parses an announce packet from one Offset: an RF header, a packet header, then one byte giving
 * the DAM variant, in that order. getDeviceType combines the header's device type with that byte
 * to give a single DeviceType.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

public class PktAnnounce {

	/**
	 * Equals the 24 bytes that each packet class here adds for its two headers, plus the one type
	 * byte.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 25;
	
	RfPktHeader mRfHeader = new RfPktHeader();
	BmPktHeader mBmPktHeader =new BmPktHeader();
	DamInfo.DAM_TYPE mDamType;
	
	public PktAnnounce(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public PktAnnounce(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		mRfHeader.initFromByteBuffer(msgByteBuffer,offset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer,offset);
		mDamType=DamInfo.DAM_TYPE.lookup(DataConvert.getU8(msgByteBuffer,offset));
	}
	public RfPktHeader getRfHeader() {
		return mRfHeader;
	}
	
	public BmPktHeader getBmPktHeader() {
		return mBmPktHeader;
	}
	
	public DamInfo.DAM_TYPE getDamType() {
		return mDamType;
	}
	
	/**
	 * An IDAM header gives IDAM regardless of the type byte. A DAM header gives DAM_L or DAM_H
	 * only when the byte decoded to 33 or 32, and null when it decoded to UNDEFINED. Any other
	 * header type yields null.
	 */
	public DeviceType getDeviceType() {
		DeviceType result=null;
		switch (mBmPktHeader.getDeviceType()) {
			case IDAM:
				result= DeviceType.IDAM;
				break;
			case DAM:
				if (mDamType==DamInfo.DAM_TYPE.DAM_L) {
					result= DeviceType.DAM_L;
				}
				if (mDamType==DamInfo.DAM_TYPE.DAM_H) {
					result= DeviceType.DAM_H;
				}
				break;
			default:
				result= null;
				break;
		}
		return result;
	}
	
	public String toString() {
		return 	   mRfHeader.toString()+ ","+ 
				   mBmPktHeader.toString()+ ", "+ 
				   "DAM_TYPE:"+mDamType;
			
	}
	
}
