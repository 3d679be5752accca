package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

/**
 * This class is used to encapsulate IDAM/DAM enabling real-time monitoring data.
 * It is used to encapsulate status received from CU
 */
public class StatusBmDamRtlEnabled
{
	/** Data size in bytes when serialized on byte array*/
	public static final int SIZE_OF_BYTE_BUFFER=(64/*IDAM*/ + 1024/*DAM*/) /8/*bit per byte*/; //136
	/** Flags for Rtl enabling of IDAM/DAM: 0=false, 1=true*/
	private final boolean[] mRtlEnabled = new boolean[64/*IDAM*/+1024/*DAM*/]; //Note that DAM values start at index 64
	
	/** Constructor*/
	public StatusBmDamRtlEnabled()
	{
	}
	
	/**
	 * Initialize data from byte buffer
	 * @param buffer Byte buffer containing serialized data
	 * @param offset Where to start reading, which is then updated to point at the first byte after processed data
	 */
	public void initFromByteBuffer(byte[] buffer, DataConvert.Offset offset)
	{
		//Each element of IDAM/DAM devices RTL enabled is encoded in a bit
		for(int i=0; i<mRtlEnabled.length; i++)
		{
			// Flag i is bit i%8, least significant bit first, of byte offset+i/8. For example, DAM
			// 0 is flag 64, so it is bit 0 of byte offset+8. The buffer must hold offset+136
			// bytes.
			if((buffer[offset.getValue()+i/8] & 1<<(i%8)) != 0)
				mRtlEnabled[i]=true;
			else
				mRtlEnabled[i]=false;
		}
		//Increase offset
		offset.increment(SIZE_OF_BYTE_BUFFER);
	}
	
	/**
	 * Initialize data from byte buffer
	 * @param buffer Byte buffer containing serialized data
	 * @param offset Where to start reading
	 */
	public void initFromByteBuffer(byte[] buffer, int offset)
	{
		// This overload works on a private Offset, so the caller never sees the advanced position.
		initFromByteBuffer(buffer, new DataConvert.Offset(offset));
	}

	/**
	 * Set data on buffer 
	 * @param buffer Byte buffer where to serialize data
	 * @param offset Where to start writing, which is then updated to point at the first byte after processed data
	 */
	public void setByteBuffer(byte[] buffer, DataConvert.Offset offset)
	{
		//Each element of IDAM/DAM devices RTL enabled is encoded in a bit
		for(int i=0; i<mRtlEnabled.length; i++)
		{
			int iBit = i%8;
			int iByte = offset.getValue()+i/8;
			// Each byte is zeroed when its first bit is reached, so bits already in the buffer do
			// not survive. 1088 flags fill exactly 136 bytes, so every written byte is cleared
			// first.
			if(iBit == 0)
				buffer[iByte]=0;
			if(mRtlEnabled[i])
				buffer[iByte]|=1<<(iBit%8); 
		}
		//Increase offset
		offset.increment(SIZE_OF_BYTE_BUFFER);
	}
	
	/**
	 * Getter for "idamRtlEnabled" attribute
	 * @param index Which string to get RTL enabled from (range [0..63])
	 * @return the idamRtlEnabled
	 */
	public boolean getIdamRtlEnabled(int index) {
		return mRtlEnabled[index];
	}
	
	/**
	 * Set IDAM Rtl enable value
	 * @param index Which string to set RTL enabled for (range [0..63])
	 * @param isEnabled true => enabled, false => disabled
	 */
	public void setIdamRtlEnabled(int index, boolean isEnabled)
	{
		mRtlEnabled[index]=isEnabled;
	}

	/**
	 * Getter for "damRtlEnabled" attribute
	 * @param index Which DAM to get RTL enabled from  (range [0..1023])
	 * @return the damRtlEnabled
	 */
	public boolean getDamRtlEnabled(int index) {
		// DAM flags come after the 64 IDAM flags, so DAM index 0 is array slot 64. An index above
		// 1023 throws.
		return mRtlEnabled[64+index];
	}

	/**
	 * Set DAM Rtl enable value
	 * @param index Which DAM to set RTL enabled for (range [0..1023])
	 * @param isEnabled true => enabled, false => disabled
	 */
	public void setDamRtlEnabled(int index, boolean isEnabled) {
		mRtlEnabled[64+index]=isEnabled;
	}

	@Override
	public StatusBmDamRtlEnabled clone()	
	{
		// The flags go into a fresh array, so the copy and the source can be changed
		// independently.
		StatusBmDamRtlEnabled statusBmDam = new StatusBmDamRtlEnabled();
		//Copy IDAM/DAM Rtl enabling flags
		System.arraycopy(mRtlEnabled, 0, statusBmDam.mRtlEnabled, 0, mRtlEnabled.length);

		return statusBmDam;
	}
}
