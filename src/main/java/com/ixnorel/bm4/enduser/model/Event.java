/*
 * Converts a fixed 20-byte event record to and from bytes: uid, handle, device type, one padding
 * byte, then an EventTag. initFromByteBuffer and fillBuffer walk the fields in the same order, so
 * toByteBuffer output can be read back. The full constructor builds the EventTag from an id, value
 * and timestamp.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;

public class Event {
	public final static int SIZE_OF_BYTE_BUFFER = 20;

	private int mHandle = 0;
	DeviceType mDeviceType = DeviceType.UNDEFINED;
	private long mUid = 0;

	private EventTag mEventTag;

	/**
	 * Leaves the tag null, so fillBuffer, toByteBuffer and toString need initFromByteBuffer or
	 * setEventTag to run first.
	 */
	public Event() {
	}

	public Event(long uid, DeviceType deviceType, int handle,
			EventTag.EVENT_ID eventId, double value, Rtc rtc) {
		this.mHandle = handle;
		this.mDeviceType = deviceType;
		this.mUid = uid;
		mEventTag = new EventTag(eventId, value, rtc);
	}

	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset) {
		setUid(DataConvert.getU32(buffer, offset));
		setHandle(DataConvert.getU16(buffer, offset));
		setDeviceType(DeviceType.lookup(DataConvert.getU8(buffer, offset)));
		// The padding byte is skipped on both read and write; dropping it on one side only would
		// shift every tag field by one byte.
		offset.increment(1); // padding

		mEventTag = new EventTag();
		mEventTag.initFromByteBuffer(buffer, offset);
	}

	/**
	 * The int is wrapped in a new Offset, so the caller never sees how far parsing advanced.
	 */
	public void initFromByteBuffer(byte[] buffer, int offset) {
		initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public void fillBuffer(byte buffer[], DataConvert.Offset offset) {
		DataConvert.setU32(getUid(), buffer, offset);
		DataConvert.setU16(getHandle(), buffer, offset);
		// The device type defaults to UNDEFINED rather than null, so this call works on a
		// default-built event.
		DataConvert.setU8(getDeviceType().value(), buffer, offset);
		offset.increment(1); // padding

		mEventTag.fillBuffer(buffer, offset);
	}

	/**
	 * Allocates exactly SIZE_OF_BYTE_BUFFER bytes and fills them from a new Offset through
	 * fillBuffer.
	 */
	public byte[] toByteBuffer() {
		byte buffer[] = new byte[SIZE_OF_BYTE_BUFFER];
		DataConvert.Offset offset = new DataConvert.Offset();

		fillBuffer(buffer, offset);

		return buffer;
	}

	public int getHandle() {
		return mHandle;
	}

	public void setHandle(int handle) {
		this.mHandle = handle;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.mDeviceType = deviceType;
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	public EventTag getEventTag() {
		return mEventTag;
	}

	public void setEventTag(EventTag eventTag) {
		this.mEventTag = eventTag;
	}

	public String toString() {
		String str = "";

		str += "Handle: " + getHandle();
		str += ", Type: " + getDeviceType();
		str += String.format(", UID: %08X", getUid());
		str += ",";
		// Throws if the tag was never set, as on a default-built event.
		str += mEventTag.toString();

		return str;
	}

}
