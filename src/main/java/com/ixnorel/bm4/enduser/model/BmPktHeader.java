/*
 * Models a packet header made of a command code, length, option/sequence byte, option count,
 * device handle, device type, status bits and a configuration UID. The header can be decoded from
 * a byte array, where the command decides the layout: bootloader commands are parsed in a short
 * form that skips ahead by the length, and all others in the full field order. getByteBuffer
 * encodes the header back into a fixed 12-byte array. The nested CMD enum maps codes to commands
 * and identifies bootloader commands by code range, and toString uses that same test to pick its
 * layout.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

import java.util.TreeMap;

public class BmPktHeader
{
	/**
	 * Size of the full encoded header, 1+1+1+1+2+1+1+4 bytes, matching the order of writes in
	 * setByteBuffer.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 12;

	/**
	 * lookup maps unknown codes to CMD_UNDEFINED (0xFF). isBootloader tests only the numeric range
	 * 0x81 to 0x85, so any constant later given a code in that range also counts as a bootloader
	 * command.
	 */
	public enum CMD
    {
    	CMD_ANNOUNCE(0x01),
    	CMD_RESET(0x02),
    	CMD_GET_STATUS(0x03),
    	CMD_SET_RTC(0x04),
    	CMD_SET_CHANNEL(0x05),
    	CMD_START_RI_MEAS(0x06),
    	RF_CMD_IDAM_CALIBRATE_ZERO_I(0x07),
    	RF_CMD_SET_SLEEP(0x0A),
    	CMD_RTL_DATA(0x11),
    	CMD_EVENT(0x21),
    	CMD_CFG(0x31),
    	CMD_LOG_DATA(0x41),
    	CMD_BL_ENQUIRY(0x81),
    	CMD_BL_ERASE_USER_CODE(0x83),
    	CMD_BL_DATA(0x84),
    	CMD_BL_START_USER_CODE(0x85),

        CMD_TEST_FORCE_IO(0x90),
        CMD_TEST_GET_DAM_INFO(0x91),
        CMD_TEST_GET_IDAM_INFO(0x92),

    	CMD_UNDEFINED(0xFF),

        CMD_SET_SERIAL(0xA0),
        CMD_GET_SERIAL(0xA1);

    	private final int mValue;
    	private CMD(int value)
    	{
    		mValue = value;
    	}
    	public int value() { return mValue; }

		private static TreeMap<Integer, CMD> mMap = new TreeMap<Integer, CMD>();
		static {
			for (CMD c : CMD.values())
			{
				mMap.put(new Integer(c.value()), c); 
			}
		}
		public static CMD lookup(int id) 
		{
			final CMD c = mMap.get(new Integer(id));
			return c == null ? CMD_UNDEFINED : c;
		}

		public boolean isBootloader()
		{
			if ((mValue >= CMD_BL_ENQUIRY.value()) && (mValue <= CMD_BL_START_USER_CODE.value()))
			{
				return true;
			}

			return false;
		}
	}

    CMD mCmd = CMD.CMD_UNDEFINED;
    int mLen = 0;							// Length of format
    int mOptSeq = 0;						// Option (for Bootloader) or sequence number.
    int mOptCount = 0;
    int mHandle = 0xFFFF;					// Device handle
    DeviceType mDeviceType = DeviceType.UNDEFINED;
    int mStatus = 0;
    long mCfgUid = 0;

    // Buffer handling
    byte[] mBuffer = null;

    public BmPktHeader()
    {
    	super();
    }

    /**
     * Stores a length of 12 + payloadLength - 2, so a 4-byte payload gives 14. The handle stays
     * 0xFFFF and the device type stays UNDEFINED.
     */
    public BmPktHeader(CMD cmd, int payloadLength)
    {
    	setCmd(cmd);
    	setLen(BmPktHeader.SIZE_OF_BYTE_BUFFER + payloadLength - 2);
    }

    /**
     * Uses the same length rule as the two-argument constructor, with device type and handle
     * filled in as well.
     */
    public BmPktHeader(CMD cmd, DeviceType deviceType, int handle, int payloadLength)
    {
    	setCmd(cmd);
    	setDeviceType(deviceType);
    	setHandle(handle);
    	setLen(BmPktHeader.SIZE_OF_BYTE_BUFFER + payloadLength - 2);
    }

    public BmPktHeader(byte[] bytes, Offset offset)
    {
        super();
    
        initFromByteBuffer(bytes, offset);
    }

	/**
	 * Before decoding, the bytes from offset to the end of buffer are copied into mBuffer so that
	 * toString can re-read the raw packet later. Command and length are read first, because the
	 * command decides how the rest is parsed.
	 */
	public void initFromByteBuffer(byte[] buffer, Offset offset)
    {
		// Save a copy of the buffer
		mBuffer = new byte[buffer.length];
		System.arraycopy(buffer, offset.getValue(), mBuffer, 0, buffer.length - offset.getValue());

		setCmd(CMD.lookup(DataConvert.getU8(buffer, offset)));
        setLen(DataConvert.getU8(buffer, offset));

        // Discriminate bootloader command
        if (getCmd().isBootloader())
        {
        	// Only CMD_BL_DATA extracts an extra field. The offset then skips len bytes so the
        	// caller lands after this packet, and the remaining header fields keep their current
        	// values.
        	switch (getCmd())
			{
				case CMD_BL_DATA:
			    	// Passes a single byte value rather than the Offset, so this read cannot move
			    	// the offset, and the skip after the switch is what advances past the packet.
			    	setOptSeq(DataConvert.getU8(buffer[offset.getValue()]));
					break;

				default:
					break;
			}

			// Move offset at the end of PDU
        	offset.increment(getLen());
        }
        else
        {
	        // Non-bootloader packets are read in the same order that setByteBuffer writes them, so
	        // decoding and encoding round-trip.
	        setOptSeq(DataConvert.getU8(buffer, offset));
	        setOptCount(DataConvert.getU8(buffer, offset));
			setHandle(DataConvert.getU16(buffer, offset));
			setDeviceType(DeviceType.lookup(DataConvert.getU8(buffer, offset)));
			setStatus(DataConvert.getU8(buffer, offset));
	        setCfgUid(DataConvert.getU32(buffer, offset));
		}
    }

	public void initFromByteBuffer(byte[] bytes, int offset)
	{
        initFromByteBuffer(bytes, new Offset(offset));
	}

	/**
	 * Allocates exactly SIZE_OF_BYTE_BUFFER bytes and writes the header alone, with no payload,
	 * starting at index 0.
	 */
	public byte[] getByteBuffer()
	{
		byte[] bytes = new byte[SIZE_OF_BYTE_BUFFER];
		Offset offset = new Offset();
		setByteBuffer(bytes, offset);
		
		return bytes;
	}

	/**
	 * Writes every field in the full order even for bootloader commands, so the target array needs
	 * 12 free bytes from the offset.
	 */
	public void setByteBuffer(byte[] bytes, Offset offset)
	{
		DataConvert.setU8(getCmd().value(), bytes, offset);
		DataConvert.setU8(getLen(), bytes, offset);
		DataConvert.setU8(getOptSeq(), bytes, offset);
		DataConvert.setU8(getOptCount(), bytes, offset);
		DataConvert.setU16(getHandle(), bytes, offset);
		DataConvert.setU8(getDeviceType().value(), bytes, offset);
		DataConvert.setU8(getStatus(), bytes, offset);
		DataConvert.setU32(getCfgUid(), bytes, offset);
	}

	public CMD getCmd() {
		return mCmd;
	}

	public void setCmd(CMD cmd) {
		mCmd = cmd;
	}

	public int getLen() {
		return mLen;
	}

	public void setLen(int len) {
		mLen = len;
	}

	public int getOptSeq() {
		return mOptSeq;
	}

	public void setOptSeq(int optSeq) {
		mOptSeq = optSeq;
	}

	public int getOptCount() {
		return mOptCount;
	}

	public void setOptCount(int optCount) {
		mOptCount = optCount;
	}

	public int getHandle() {
		return mHandle;
	}

	public void setHandle(int handle) {
		mHandle = handle;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		mDeviceType = deviceType;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public long getCfgUid() {
		return mCfgUid;
	}

	public void setCfgUid(long cfgUid) {
		mCfgUid = cfgUid;
	}

	/**
	 * The status bits are 0x01 for configuration, 0x02 for RTC and 0x04 for crystal. For example,
	 * status 0x05 makes isCfgOk and isXtalOk true and isRtcOk false.
	 */
	public boolean isCfgOk()
	{
		return((mStatus & 0x01) != 0 ? true : false);
	}

	public boolean isRtcOk()
	{
		return((mStatus & 0x02) != 0 ? true : false);
	}

	public boolean isXtalOk()
	{
		return((mStatus & 0x04) != 0 ? true : false);
	}

	@Override
	public String toString()
	{
		String str="";

		str = "Cmd: " + getCmd();
		str += ",Len: " + getLen();

		// For CMD_BL_DATA, the saved raw bytes are re-read from index 2 as a U16 sequence and then
		// a U32 offset. Any exception during those reads is caught silently and the two fields are
		// left out of the string.
		if (getCmd().isBootloader())
		{
			switch (getCmd())
			{
				case CMD_BL_DATA:
					try
					{
						Offset offset = new Offset(2);
						str += ",seq=" + DataConvert.getU16(mBuffer, offset);
						str += ",offset=" + DataConvert.getU32(mBuffer, offset);
					}
					catch (Exception e)
				{
					}
					break;

				default:
					break;
			}
		}
		else
		{
			str += ",OptSeq: " + getOptSeq();
			str += ",OptCount: " + getOptCount();
			str += ",Handle: " + getHandle();
			str += ",DeviceType: " + getDeviceType();
			str += String.format(",Status: 0x%02X", getStatus());
		}

		return(str);
	}
}
