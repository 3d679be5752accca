/*
 * Holds a CU's Ethernet settings and converts them to and from a byte array at a caller-supplied
 * Offset, which each call advances past the fields it reads or writes. The block has no reserved
 * bytes, so it ends exactly where the next one starts.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * Ethernet settings of a CU, 49 bytes: IP address, mask, gateway and DNS server as U32, the DHCP
 * flag and a 32-byte name.
 */
public class CfgEth {

	/**
	 * Four U32 fields of 4 bytes each, a 1-byte flag and a 32-byte name give 16 + 1 + 32 = 49.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 49;

	private long	mIpAddr;
	private long	mMask;
	private long	mGateway;
	private long	mDnsServer;
	private boolean	mDhcpEnabled;
	private String	mName = "";

	public void initFromByteBuffer(byte[] buf, Offset offset) {
		setIpAddr(DataConvert.getU32(buf, offset));
		setMask(DataConvert.getU32(buf, offset));
		setGateway(DataConvert.getU32(buf, offset));
		setDnsServer(DataConvert.getU32(buf, offset));
		setDhcpEnabled(DataConvert.getBool(buf, offset));
		setName(DataConvert.getString(buf, offset, 32));
	}

	/**
	 * Wraps offs in a new Offset that is then discarded, so the caller gets no end position back
	 * and must add SIZE_OF_BYTE_BUFFER itself to read on.
	 */
	public void initFromByteBuffer(byte[] buf, int offs) {
		initFromByteBuffer(buf, new Offset(offs));
	}

	public void setByteBuffer(byte[] buf, Offset offset) {
		DataConvert.setU32(getIpAddr(), buf, offset);
		DataConvert.setU32(getMask(), buf, offset);
		DataConvert.setU32(getGateway(), buf, offset);
		DataConvert.setU32(getDnsServer(), buf, offset);
		DataConvert.setBool(isDhcpEnabled(), buf, offset);
		DataConvert.setString(getName(), buf, offset, 32);
	}

	public long getIpAddr() {
		return mIpAddr;
	}
	public void setIpAddr(long ipAddr) {
		this.mIpAddr = ipAddr;
	}
	public long getMask() {
		return mMask;
	}
	public void setMask(long mask) {
		this.mMask = mask;
	}
	public long getGateway() {
		return mGateway;
	}
	public void setGateway(long gateway) {
		this.mGateway = gateway;
	}
	public long getDnsServer() {
		return mDnsServer;
	}
	public void setDnsServer(long dnsServer) {
		this.mDnsServer = dnsServer;
	}
	public boolean isDhcpEnabled() {
		return mDhcpEnabled;
	}
	public void setDhcpEnabled(boolean dhcpEnabled) {
		this.mDhcpEnabled = dhcpEnabled;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
}
