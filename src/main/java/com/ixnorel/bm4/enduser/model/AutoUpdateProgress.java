/*
 * Holds one snapshot of update progress: a state code, device type, handle, UID, and counters for
 * the next offset, total bytes and remaining bytes. initFromByteBuffer decodes every field in a
 * fixed order from a byte array through a shared Offset. The getters and setters then let callers
 * read or adjust single fields.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.DataConvert.Offset;

import java.util.TreeMap;

public class AutoUpdateProgress 
{
	/**
	 * Maps numeric state codes to constants. lookup returns AUTO_UPDATE_STATE_UNDEFINED for any
	 * code that has no constant, so decoding yields a constant rather than null.
	 */
	public enum STATE
    {
    	AUTO_UPDATE_STATE_IDLE(0),

    	AUTO_UPDATE_STATE_WAIT_NEXT(1),

    	AUTO_UPDATE_STATE_RESET_DEVICE(2),

    	AUTO_UPDATE_STATE_ENQUIRY(3),

    	AUTO_UPDATE_STATE_ERASE_USER_CODE(4),

    	AUTO_UPDATE_STATE_SEND_DATA(5),

    	AUTO_UPDATE_STATE_UNDEFINED(0xFFFF);

    	private final int mValue;
    	private STATE(int value)
    	{
    		mValue = value;
    	}
    	public int value() { return mValue; }

		/**
		 * Filled once when the enum class loads, keyed by each constant's value, so lookup is a
		 * single map search.
		 */
		private static TreeMap<Integer, AutoUpdateProgress.STATE> sMap = new TreeMap<Integer, AutoUpdateProgress.STATE>();
		static {
			for (AutoUpdateProgress.STATE e : AutoUpdateProgress.STATE.values())
			{
				sMap.put(new Integer(e.value()), e); 
			}
		}
		public static AutoUpdateProgress.STATE lookup(int id) 
		{
			final AutoUpdateProgress.STATE e = sMap.get(new Integer(id));
			return e == null ? AUTO_UPDATE_STATE_UNDEFINED : e;
		}
	}

	/**
	 * These defaults (UNDEFINED state and device type, zero counters) hold until
	 * initFromByteBuffer or a setter replaces them.
	 */
	STATE mState = STATE.AUTO_UPDATE_STATE_UNDEFINED;
    DeviceType mDeviceType = DeviceType.UNDEFINED;		// Device type.
    int mHandle = 0;									// Device handle.
    long mUid = 0;										// Device UID.
    int mOffset = 0;									// Next offset to be transmitted for update.
    int mTotalCount = 0;								// Total bytes count to update.
    int mLeftCount = 0;									// Remaining count to update.

	/**
	 * Reads state (U8), device type (U8), handle (U16), UID (U32), then offset, total and
	 * remaining counts (U16 each), which is 14 bytes from the starting offset. The order must
	 * match the incoming layout, because moving one read shifts every later field. Unknown state
	 * or device codes become UNDEFINED constants rather than causing a failure.
	 */
	public void initFromByteBuffer(byte[] bytes, Offset offset)
    {
		setState(STATE.lookup(DataConvert.getU8(bytes, offset)));
        setDeviceType(DeviceType.lookup(DataConvert.getU8(bytes, offset)));
		setHandle(DataConvert.getU16(bytes, offset));
        setUid(DataConvert.getU32(bytes, offset));
        setOffset(DataConvert.getU16(bytes, offset));
        setTotalCount(DataConvert.getU16(bytes, offset));
        setLeftCount(DataConvert.getU16(bytes, offset));
    }

	/**
	 * Starts decoding from a fresh Offset at the given index, so the caller cannot see how far
	 * decoding advanced.
	 */
	public void initFromByteBuffer(byte[] bytes, int offset)
	{
        initFromByteBuffer(bytes, new Offset(offset));
	}

	public STATE getState() {
		return mState;
	}

	public void setState(STATE state) {
		mState = state;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		mDeviceType = deviceType;
	}

	public int getHandle() {
		return mHandle;
	}

	public void setHandle(int handle) {
		mHandle = handle;
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		mUid = uid;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public int getLeftCount() {
		return mLeftCount;
	}

	public void setLeftCount(int leftCount) {
		mLeftCount = leftCount;
	}

	@Override
	public String toString()
	{
		String str="";

		str += "State:" + mState;
		str += ", DeviceType:" + mDeviceType;
		str += ", Handle:" + mHandle;
		str += ", Uid:" + mUid;
		str += ", Offset:" + mOffset;
		str += ", TotalCount:" + mTotalCount;
		str += ", LeftCount:" + mLeftCount;

		return(str);
	}
}
