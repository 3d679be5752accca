/*
 * Decodes a fixed radio packet header from a byte buffer into six numeric fields and renders them
 * as text. initFromByteBuffer reads length, port, RSSI and flags as 8-bit values, then source and
 * destination as 32-bit values, all through one Offset, so the call order is the wire layout. The
 * int overload wraps the start position in a fresh Offset.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

public class RfPktHeader {
	
	/*
	 * Contiene info ricevute dall'API al momento della ricezione
     * tipo RSSI, sorgente, destinazione, etc.
     */
	
	int mLen;
	int mPort;
	int mRssi;
	int mFlags;
	long mSrc;
	long mDst;
	
	public RfPktHeader() {

	}

	public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
	{
		this.setLen( DataConvert.getU8(byteBuffer, offset) );
		this.setPort( DataConvert.getU8(byteBuffer, offset) );
		// RSSI is the only signed byte in the header, so a negative reading such as -70 keeps its
		// sign.
		this.setRssi( DataConvert.getS8(byteBuffer, offset) );
		this.setFlags( DataConvert.getU8(byteBuffer, offset) );
		this.setSrc( DataConvert.getU32(byteBuffer, offset) );
		this.setDst( DataConvert.getU32(byteBuffer, offset) );
		return;
	}

	public void initFromByteBuffer(byte [] byteBuffer, int offset)
	{
		initFromByteBuffer(byteBuffer, new Offset(offset));
		return;
	}
	
	
	public int getLen() {
		return mLen;
	}
	public void setLen(int len) {
		mLen = len;
	}
	public int getPort() {
		return mPort;
	}
	public void setPort(int port) {
		mPort = port;
	}
	public int getRssi() {
		return mRssi;
	}
	public void setRssi(int rssi) {
		mRssi = rssi;
	}
	public int getFlags() {
		return mFlags;
	}
	public void setFlags(int flags) {
		mFlags = flags;
	}
	public long getSrc() {
		return mSrc;
	}
	public void setSrc(long src) {
		mSrc = src;
	}
	public long getDst() {
		return mDst;
	}
	public void setDst(long dst) {
		mDst = dst;
	}	
	
	public String toString() {
		String dataDescr = "";
		dataDescr += "Len=" + getLen();
		dataDescr += ",";
		dataDescr += "Port=" + getPort();
		dataDescr += ",";
		dataDescr += "Rssi=" + getRssi();
		dataDescr += ",";
		dataDescr += "Flags="+ getFlags();
		dataDescr += ",";
		// Addresses print as eight uppercase hex digits with zero padding, so 0x1A2B becomes
		// 00001A2B.
		dataDescr += "Src=" + String.format("%08X", getSrc());
		dataDescr += ",";
		dataDescr += "Dst=" + String.format("%08X", getDst());
		return dataDescr;
	}
}
