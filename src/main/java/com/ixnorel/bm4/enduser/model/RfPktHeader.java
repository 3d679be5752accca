package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

/**
 * Fixed 12-byte RF packet header. The read order in initFromByteBuffer must match the byte layout.
 */
public class RfPktHeader {

    /**
     * 1 (len) + 1 (port) + 1 (rssi) + 1 (flags) + 4 (src) + 4 (dst) = 12.
     */
    public static final int SIZE_OF_BYTE_BUFFER = 12;

    int mLen;
    int mPort;
    int mRssi;
    int mFlags;
    long mSrc;  // use a long so U32 values can be handled
    long mDst;

    public RfPktHeader ()
    {
    }

    public RfPktHeader (byte[] buffer, DataConvert.Offset offset)
    {
        initFromByteBuffer (buffer, offset);
    }

    /**
     * The end position is not returned; use the Offset overload to keep reading the payload after
     * the header.
     */
    public RfPktHeader (byte[] buffer, int offset)
    {
        initFromByteBuffer (buffer, offset);
    }

    public void initFromByteBuffer (byte[] buffer, int offset)
    {
        initFromByteBuffer ( buffer, new DataConvert.Offset (offset) );
    }

    public void initFromByteBuffer (byte[] buffer, DataConvert.Offset offset)
    {
        setLen ( DataConvert.getU8 (buffer, offset) );
        setPort ( DataConvert.getU8 (buffer, offset) );
        // RSSI is the only signed byte, e.g. 0xC4 reads as -60.
        setRssi ( DataConvert.getS8 (buffer, offset) );
        setFlags ( DataConvert.getU8 (buffer, offset) );
        setSrc ( DataConvert.getU32 (buffer, offset) );
        setDst ( DataConvert.getU32 (buffer, offset) );
    }

    public int getLen ()
    {
        return mLen;
    }

    public void setLen (int len)
    {
        this.mLen = len;
    }

    public int getPort ()
    {
        return mPort;
    }

    public void setPort (int port)
    {
        this.mPort = port;
    }

    public int getRssi ()
    {
        return mRssi;
    }

    public void setRssi (int rssi)
    {
        this.mRssi = rssi;
    }

    public int getFlags ()
    {
        return mFlags;
    }

    public void setFlags (int flags)
    {
        this.mFlags = flags;
    }

    /**
     * Link quality of the received packet. The 12-byte header has no byte of its own for it: the
     * radio reports it in the fourth byte, the one read as flags (the FX sniffer's LQI column
     * stands where the Swing sniffer shows Flags).
     */
    public int getLqi ()
    {
        return mFlags;
    }

    public long getSrc ()
    {
        return mSrc;
    }

    public void setSrc (long src)
    {
        this.mSrc = src;
    }

    public long getDst ()
    {
        return mDst;
    }

    public void setDst (long dst)
    {
        this.mDst = dst;
    }

    @Override
    public String toString ()
    {
        String str = "";
        str += "Len=" + getLen ();
        str += ",";
        str += "Port=" + getPort ();
        str += ",";
        str += "Rssi=" + getRssi ();
        str += ",";
        str += "Flags=" + getFlags ();
        str += ",";
        // Eight hex digits with leading zeros, e.g. 0x1A2B prints as 00001A2B.
        str += "Src=" + String.format ("%08X", getSrc () );
        str += ",";
        str += "Dst=" + String.format ("%08X", getDst () );
        return str;
    }
}
