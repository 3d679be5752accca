package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

/**
 * Mail settings, kept as a fixed block of SIZE_OF_BYTE_BUFFER bytes.
 */
public class CfgEmail {

	public static final int SIZE_OF_BYTE_BUFFER = 0x200;

	String	mServer		= "";
	String	mFrom		= "";
	String	mTo			= "";
	String	mUser		= "";
	String	mPass		= "";
	int		mLevel		= 0;
	boolean	mAuthEnabled;
	boolean	mEnabled;

	/**
	 * Reads five 64-byte strings, then level and the two flags. With one byte each, 320 + 3 + 189
	 * = 512, the whole block. The order must match setByteBuffer.
	 */
	public void initFromByteBuffer(byte[] buf, Offset offset) {
		setServer(DataConvert.getString(buf, offset, 64));
		setFrom(DataConvert.getString(buf, offset, 64));
		setTo(DataConvert.getString(buf, offset, 64));
		setUser(DataConvert.getString(buf, offset, 64));
		setPass(DataConvert.getString(buf, offset, 64));
		// Level is an unsigned byte, 0 to 255.
		setLevel(DataConvert.getU8(buf, offset));
		setAuthEnabled(DataConvert.getBool(buf, offset));
		setEnabled(DataConvert.getBool(buf, offset));
		//skip reserved bytes
		offset.increment(189);
	}

	/**
	 * initialize class members from byte buffer
	 *
	 * @param buf byte buffer with content to initialize
	 * @param offs offset of start of content to initialize class members with
	 * 		  Note: successive calls should use this to initialize additional class members
	 */
	public void initFromByteBuffer(byte[] buf, int offs) {
		this.initFromByteBuffer(buf, new Offset(offs));
	}

	/**
	 * copy class members to byte buffer
	 *
	 * @param buf byte buffer to copy class members to
	 * @param offset offset of start in byte buffer to copy class members to
	 * 		  Note: successive calls will overwrite previous content
	 */
	public void setByteBuffer(byte[] buf, Offset offset) {
		// Each string takes a fixed 64-byte slot, so later fields always sit at the same position
		// whatever the text length.
		DataConvert.setString(getServer(), buf, offset, 64);
		DataConvert.setString(getFrom(), buf, offset, 64);
		DataConvert.setString(getTo(), buf, offset, 64);
		DataConvert.setString(getUser(), buf, offset, 64);
		DataConvert.setString(getPass(), buf, offset, 64);
		// Level is written as a single byte, so only 0 to 255 is kept.
		DataConvert.setU8(getLevel(), buf, offset);
		DataConvert.setBool(isAuthEnabled(), buf, offset);
		DataConvert.setBool(isEnabled(), buf, offset);
		//skip reserved bytes
		offset.increment(189);
	}

	/**
	 * convenience function, which accesses setByteBuffer
	 *
	 * @return allocated byte buffer with content of class members
	 */
	public byte[] getBytes() {
		// The reserved tail is never written and stays zero, as new arrays start zeroed.
		byte[] buf = new byte[SIZE_OF_BYTE_BUFFER];
		this.setByteBuffer(buf, new Offset(0));
		return buf;
	}

	public String getServer() {
		return mServer;
	}
	public void setServer(String server) {
		this.mServer = server;
	}
	public String getFrom() {
		return mFrom;
	}
	public void setFrom(String from) {
		this.mFrom = from;
	}
	public String getTo() {
		return mTo;
	}
	public void setTo(String to) {
		this.mTo = to;
	}
	public String getUser() {
		return mUser;
	}
	public void setUser(String user) {
		this.mUser = user;
	}
	public String getPass() {
		return mPass;
	}
	public void setPass(String pass) {
		this.mPass = pass;
	}
	public int getLevel() {
		return mLevel;
	}
	public void setLevel(int level) {
		this.mLevel = level;
	}
	public boolean isAuthEnabled() {
		return mAuthEnabled;
	}
	public void setAuthEnabled(boolean authEnabled) {
		this.mAuthEnabled = authEnabled;
	}
	public boolean isEnabled() {
		return mEnabled;
	}
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

}
