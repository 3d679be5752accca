package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

/**
 * Class containing link down status information about the IDAM and DAM modules
 */
public class StatusBmDamLinkDown {
    /** Size of the memory needed to store this class in a byte buffer */
    public static final int SIZE_OF_BYTE_BUFFER = 136;
    
    /** Link down status: IDAM entries first, then DAM entries starting at index 64 */
    private final boolean[] mLinkDown = new boolean[1088];
    
    /**
     * Initialize this object from the specified byte buffer 
     * @param byteBuffer Data buffer storing the alarm
     * @param offset Position inside the data buffer from which start reading data
     */
    public void initFromByteBuffer(byte[] byteBuffer, DataConvert.Offset offset) {
        // Bit i is read from byte i/8, least significant bit first, so entry 10 is bit 2 of byte
        // 1. The 1088 entries take exactly 136 bytes.
        for (int i = 0; i < mLinkDown.length; i++) {
            if ((byteBuffer[offset.getValue()+i/8] & (1<<(i%8))) != 0) {
                mLinkDown[i] = true;
            } else {
                mLinkDown[i] = false;
            }
        }
        // Moves the shared offset past the whole block so that the next field in the same buffer
        // is read from the right place.
        offset.increment(SIZE_OF_BYTE_BUFFER);
    }

    /**
     * Initialize this object from the specified byte buffer 
     * @param byteBuffer Data buffer storing the alarm
     * @param offset Position inside the data buffer from which start reading data
     */
    public void initFromByteBuffer(byte[] byteBuffer, int offset) {
        initFromByteBuffer(byteBuffer, new DataConvert.Offset(offset));
    }

    /**
     * @param handle IDB handle
     * @return IDAM link down error
     */
    public boolean getIdamLinkDown(int handle) {
        return mLinkDown[handle];
    }

    /**
     * @param handle IDB handle
     * @return DAM link down error
     */
    public boolean getDamLinkDown(int handle) {
        // DAM entries start at index 64, so handle 0 reads mLinkDown[64].
        return mLinkDown[64+handle];
    }

    @Override
    public Object clone() {
        StatusBmDamLinkDown statusBmDam = new StatusBmDamLinkDown();
        System.arraycopy(mLinkDown, 0, statusBmDam.mLinkDown, 0, mLinkDown.length);
        return statusBmDam;
    }
}
