/*
 * Parses a status block of three consecutive bitmaps (RTL enabled, link down, alarm disabled) and
 * answers per-handle queries by passing them to the matching bitmap object. The three fields are
 * final, so each getter returns the same object across repeated parses.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert.Offset;

public class StatusBmDam {
	

    private final StatusBmDamRtlEnabled mRtlEnabled = new StatusBmDamRtlEnabled();
    private final StatusBmDamLinkDown mLinkDown = new StatusBmDamLinkDown();
    private final StatusBmDamAlarmDisabled mAlarmDisabled = new StatusBmDamAlarmDisabled();

    //Each flag is stored as one bit, 1088 bits = 136 bytes per bitmap: RTL enabled, link down, alarm disabled
    public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
    {
        // The shared Offset moves past each bitmap as it is read, so this order must match the
        // block layout.
        mRtlEnabled.initFromByteBuffer(byteBuffer, offset);
        mLinkDown.initFromByteBuffer(byteBuffer, offset);
        mAlarmDisabled.initFromByteBuffer(byteBuffer, offset);
    }

    public void initFromByteBuffer(byte [] byteBuffer, int offset)
    {
        // A fresh Offset is used here, so the caller never learns where the block ended.
        initFromByteBuffer(byteBuffer, new Offset(offset));
    }

    public boolean getIdamRtlEnabled(int handle)
    {
        return mRtlEnabled.getIdamRtlEnabled(handle);
    }

    /**
     * Valid DAM handles are 0 to 1023.
     */
    public boolean getDamRtlEnabled(int handle)
    {
        return mRtlEnabled.getDamRtlEnabled(handle);
    }

    public boolean getIdamLinkDown(int handle)
    {
        return mLinkDown.getIdamLinkDown(handle);
    }

    public boolean getDamLinkDown(int handle)
    {
        return mLinkDown.getDamLinkDown(handle);
    }

    public StatusBmDamRtlEnabled getRtlEnabled()
    {
        return mRtlEnabled;
    }

    public StatusBmDamLinkDown getLinkDown()
    {
        return mLinkDown;
    }

    /**
     * Alarm disabled has no per-handle lookup here; callers query the returned object.
     */
    public StatusBmDamAlarmDisabled getAlarmDisabled()
    {
        return mAlarmDisabled;
    }
}
