/*
 * Keeps 1088 alarm-disabled flags packed one per bit, least significant bit first, and converts
 * them to and from a 136-byte block. Both directions move the shared Offset past the whole block.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

/**
 * IDAM/DAM alarms disabled on the CU: one bit per module, IDAMs first, DAMs from index 64, as in
 * StatusBmDamRtlEnabled.
 */
public class StatusBmDamAlarmDisabled
{
	public static final int SIZE_OF_BYTE_BUFFER = (64 + 1024) / 8; //136
	private final boolean[] mAlarmDisabled = new boolean[64 + 1024];

	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset)
	{
		for (int i = 0; i < mAlarmDisabled.length; i++)
			mAlarmDisabled[i] = (buffer[offset.getValue() + i/8] & 1 << (i%8)) != 0;
		offset.increment(SIZE_OF_BYTE_BUFFER);
	}

	public void initFromByteBuffer(byte[] buffer, int offset)
	{
		initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	public void setByteBuffer(byte[] buffer, DataConvert.Offset offset)
	{
		for (int i = 0; i < mAlarmDisabled.length; i++)
		{
			// Each byte is cleared at its first bit so that old bits in the buffer don't survive.
			// For example, i=9 then sets bit 1 of byte 1.
			if (i%8 == 0)
				buffer[offset.getValue() + i/8] = 0;
			if (mAlarmDisabled[i])
				buffer[offset.getValue() + i/8] |= 1 << (i%8);
		}
		offset.increment(SIZE_OF_BYTE_BUFFER);
	}

	public boolean getIdamAlarmDisabled(int index) {
		return mAlarmDisabled[index];
	}

	public boolean getDamAlarmDisabled(int index) {
		// DAM index 0 reads entry 64.
		return mAlarmDisabled[64 + index];
	}
}
