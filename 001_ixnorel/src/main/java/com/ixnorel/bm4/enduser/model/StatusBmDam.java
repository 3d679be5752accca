package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert.Offset;

public class StatusBmDam {
	

    private final boolean mRtlEnabled[];
    private final boolean mLinkDown[];

    public StatusBmDam()
    {
        // Each bitmap holds 1088 flags. IDAM handles use indexes 0 to 63, and DAM handle h uses
        // index 64+h.
        mRtlEnabled = new boolean[1088];
        mLinkDown = new boolean[1088];
    }

    //Each flag is stored as one bit, 1088 bits = 136 bytes per bitmap
    public void initFromByteBuffer(byte [] byteBuffer, Offset offset)
    {
        int i;

        for(i = 0; i < 1088; i++)
        {
            // Flag i is bit i%8 of byte i/8, least significant bit first. For example, flag 10 is
            // bit 2 of byte 1.
            if((byteBuffer[offset.getValue() + i/8] & (1 << (i%8))) != 0)
                mRtlEnabled[i] = true;
            else
                mRtlEnabled[i] = false;
        }
        // The loop reads at getValue() without moving the offset, so the 136 bytes are skipped
        // here.
        offset.increment(136);

        for(i = 0; i < 1088; i++)
        {
            if((byteBuffer[offset.getValue() + i/8] & (1 << (i%8))) != 0)
                mLinkDown[i] = true;
            else
                mLinkDown[i] = false;
        }
        offset.increment(136);
    }

    public void initFromByteBuffer(byte [] byteBuffer, int offset)
    {
        initFromByteBuffer(byteBuffer, new Offset(offset));
    }

    public boolean getIdamRtlEnabled(int handle)
    {
        return mRtlEnabled[handle];
    }

    /**
     * Valid DAM handles are 0 to 1023.
     */
    public boolean getDamRtlEnabled(int handle)
    {
        return mRtlEnabled[64 + handle];
    }

    public boolean getIdamLinkDown(int handle)
    {
        return mLinkDown[handle];
    }

    public boolean getDamLinkDown(int handle)
    {
        return mLinkDown[64 + handle];
    }
    
}
