/*
 * Parses a force-I/O packet as an RF header, a packet header and a two-byte ForceIo, read in that
 * order from one Offset. The parsed ForceIo has no getter and contributes only its toString text.
 */
package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;

public class PktForceIo {

	/**
	 * 24 bytes of headers plus ForceIo's two bytes.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 26;
	
	RfPktHeader mRfHeader= new RfPktHeader();
	BmPktHeader mBmPktHeader= new BmPktHeader();
	ForceIo mForceIo=new ForceIo();
	
	public PktForceIo(byte[] msgByteBuffer, DataConvert.Offset offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public PktForceIo(byte[] msgByteBuffer, int offset) {
		initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,int offset) {
		this.initFromByteBuffer(msgByteBuffer, new DataConvert.Offset(offset));
	}
	
	public void initFromByteBuffer(byte[] msgByteBuffer,DataConvert.Offset offset) {
		mRfHeader.initFromByteBuffer(msgByteBuffer,offset);
		mBmPktHeader.initFromByteBuffer(msgByteBuffer,offset);
		mForceIo.initFromByteBuffer(msgByteBuffer,offset);
	}
	
	public RfPktHeader getRfHeader() {
		return mRfHeader;
	}
	
	public BmPktHeader getBmPktHeader() {
		return mBmPktHeader;
	}

	public String toString() {
		return 	mRfHeader.toString()+","+mBmPktHeader.toString()+","+mForceIo.toString();
	}
	
}
