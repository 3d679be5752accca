/*
 * Parses and builds the packet header exchanged with a device. initFromByteBuffer reads fields in
 * order through a shared Offset, leaving it past the 12-byte header for normal commands but past
 * the whole payload for bootloader commands. getByteBuffer writes the normal layout, and toString
 * shows extra bootloader details from the raw copy kept by parsing.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

import java.util.TreeMap;

public class BmPktHeader {

	/**
	 * Maps each command to its one-byte wire code; lookup turns any code without a constant, such
	 * as 0x42, into CMD_UNDEFINED.
	 */
	public enum CMD {

		CMD_ANNOUNCE			(0x01),
		CMD_RESET				(0x02),
		CMD_GET_STATUS			(0x03),
		CMD_SET_RTC				(0x04),
		CMD_RTL_DATA			(0x11),
		CMD_EVENT				(0x21),
		CMD_CFG					(0x31),
		CMD_LOG_DATA			(0x41),
		CMD_BL_ENQUIRY			(0x81),
		CMD_BL_ERASE_USER_CODE	(0x83),
		CMD_BL_DATA				(0x84),
		CMD_BL_START_USER_CODE	(0x85),
		CMD_UNDEFINED			(0xFF);

		private final int	m_value;
		private static TreeMap<Integer, CMD> m_map = new TreeMap<Integer, CMD>();
		static {
			for (CMD obj : CMD.values())
				m_map.put(new Integer(obj.value()), obj);
        }
		private CMD(int value) { m_value = value; }
		public int value() { return m_value; }
		public static CMD lookup(int value) {
			CMD obj = m_map.get(new Integer(value));
			if (obj == null)
				return CMD_UNDEFINED;
			else
				return obj;
		}
		/**
		 * True for codes 0x81 through 0x85 inclusive, so the four BL_ constants qualify and
		 * CMD_UNDEFINED (0xFF) does not.
		 */
		public boolean isBootloader()
		{
			if ((m_value >= CMD_BL_ENQUIRY.value()) && (m_value <= CMD_BL_START_USER_CODE.value()))
				return true;
			return false;
		}
    } // CMD

	CMD		mCmd;		//command
	int		mLen;		//length of payload
	int		mOptSeq;	//current sequence number of a packet within a transmission
	int		mOptCount;	//number of packets in this transmission
	int		mHandle;	//handle of card (sender/receiver)
	DeviceType mDeviceType;//device type (sender)
	int		mStatus;
	long	mCfgUid;

	/**
	 * Raw bytes copied from the parse offset onward; only toString reads it, and it stays null
	 * until initFromByteBuffer runs.
	 */
	byte[] mBuffer;

	public BmPktHeader() {
	}

	public void initFromByteBuffer(byte[] buf, Offset offset) {
		mBuffer = new byte[buf.length];
		// The copy starts at the parse offset, so mBuffer[0] is the command byte; the last
		// offset-many bytes of mBuffer stay zero.
		System.arraycopy(buf, offset.getValue(), mBuffer, 0, buf.length-offset.getValue());
		setCmd(CMD.lookup(DataConvert.getU8(buf, offset)));
		setLen(DataConvert.getU8(buf, offset));
		// Bootloader packets carry only command and length: for CMD_BL_DATA the sequence comes
		// from the next byte without advancing, then the offset skips the payload. With start
		// offset 0 and length 6 it ends at 8.
		if (getCmd().isBootloader()) {
			switch (getCmd()) {
			case CMD_BL_DATA:
				setOptSeq(DataConvert.getU8(buf[offset.getValue()]));
				break;
			default:
				break;
			}
			offset.increment(getLen());
		} else {
			// Normal header is 1+1+1+1+2+1+1+4 bytes, so the offset ends 12 bytes past its start
			// and the payload is left for the caller.
			setOptSeq(DataConvert.getU8(buf, offset));
			setOptCount(DataConvert.getU8(buf, offset));
			setHandle(DataConvert.getU16(buf, offset));
			setDeviceType(DeviceType.lookup(DataConvert.getU8(buf, offset)));
			setStatus(DataConvert.getU8(buf, offset));
			setCfgUid(DataConvert.getU32(buf, offset));
		}
	}

	public void initFromByteBuffer(byte[] buf, int offs) {
		initFromByteBuffer(buf, new Offset(offs));
	}

	public byte[] getByteBuffer() {
		// Always emits the 12-byte normal layout, even for bootloader commands; cmd and device
		// type must be set or value() throws NullPointerException.
		byte[] buf = new byte[12];
		Offset offset = new Offset();
		DataConvert.setU8(getCmd().value(), buf, offset);
		DataConvert.setU8(getLen(), buf, offset);
		DataConvert.setU8(getOptSeq(), buf, offset);
		DataConvert.setU8(getOptCount(), buf, offset);
		DataConvert.setU16(getHandle(), buf, offset);
		DataConvert.setU8(getDeviceType().value(), buf, offset);
		DataConvert.setU8(getStatus(), buf, offset);
		DataConvert.setU32(getCfgUid(), buf, offset);
		return buf;
	}

	public CMD getCmd() {
		return mCmd;
	}

	public void setCmd(CMD cmd) {
		this.mCmd = cmd;
	}

	public int getLen() {
		return mLen;
	}

	public void setLen(int len) {
		this.mLen = len;
	}

	/**
	 * @return the optSeq
	 */
	public int getOptSeq() {
		return mOptSeq;
	}

	/**
	 * @param optSeq the optSeq to set
	 */
	public void setOptSeq(int optSeq) {
		this.mOptSeq = optSeq;
	}

	/**
	 * @return the optCount
	 */
	public int getOptCount() {
		return mOptCount;
	}

	/**
	 * @param optCount the optCount to set
	 */
	public void setOptCount(int optCount) {
		this.mOptCount = optCount;
	}

	/**
	 * @return the handle
	 */
	public int getHandle() {
		return mHandle;
	}

	/**
	 * @param handle the handle to set
	 */
	public void setHandle(int handle) {
		this.mHandle = handle;
	}

	/**
	 * @return the deviceType
	 */
	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(DeviceType deviceType) {
		this.mDeviceType = deviceType;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public long getCfgUid() {
		return mCfgUid;
	}

	public void setCfgUid(long cfgUid) {
		this.mCfgUid = cfgUid;
	}

	public String toString() {
		String ret = "Cmd: " + getCmd();
		ret += ", Len: " + getLen();
		if (getCmd().isBootloader()) {
			Offset offset;
			switch (getCmd()) {
			case CMD_BL_DATA:
				// Position 2 in mBuffer is just past command and length; a 16-bit sequence and
				// then a 32-bit offset are read from there, which needs mBuffer from a prior
				// parse.
				offset = new Offset(2);
				ret += ", seq=" + DataConvert.getU16(mBuffer, offset);
				ret += ", offset=" + DataConvert.getU32(mBuffer, offset);
				break;
			default:
				break;
			}
		} else {
			ret += ", OptSeq: " + getOptSeq();
			ret += ", OptCount: " + getOptCount();
			ret += ", Handle: " + getHandle();
			ret += ", DeviceType: " + getDeviceType();
			ret += String.format(", Status: 0x%02X", getStatus());
		}
		return ret;
	}
}
