/*
 * Holds one battery's configuration record and converts it to and from a flat byte buffer.
 * initFromByteBuffer reads six fields in a fixed order through a shared DataConvert.Offset, and
 * setByteBuffer writes them back in the same order. The two methods must therefore be changed
 * together to keep the layout symmetric. getBytes builds a standalone record by writing into a
 * fresh SIZE_OF_BYTE_BUFFER array from position zero.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;

public class CfgDam 
{
	/**
	 * Length of the array getBytes allocates before setByteBuffer writes all six fields into it
	 * from position zero.
	 */
	public static final int SIZE_OF_BYTE_BUFFER = 12;
	
	private long			mUid;
	private int 			mBatteryIndex 			= 0;
	private int 			mStringIndex 			= 0;		//[0 ... 255]
	private ShortDate 		mBatteryInstallationDate= new ShortDate();
	private int 			mChargeCyclesDelta 		= 0;
	public static final int RI_MAX_AUTOMATIC 		= -1;
	public static final int RI_MAX_DISABLED 		= 0;
	/**
	 * Defaults to RI_MAX_AUTOMATIC. Because it is read and written with the S16 accessors, the -1
	 * marker survives a round trip through the buffer.
	 */
	private int				mRiMax					= RI_MAX_AUTOMATIC;



	//======  R E A D  =======
	public void initFromByteBuffer(byte[] byteBuffer,DataConvert.Offset offset)
	{
		setUid(DataConvert.getU32(byteBuffer,offset));
		setBatteryIndex(DataConvert.getU8(byteBuffer,offset));
		setStringIndex(DataConvert.getU8(byteBuffer,offset));
		setBatteryInstallationDate(new ShortDate(DataConvert.getU16(byteBuffer,offset)));
		setChargeCyclesDelta(DataConvert.getS16(byteBuffer,offset));
		setRiMax(DataConvert.getS16(byteBuffer,offset));
	}

	/**
	 * Wraps the index in a new Offset, so the caller never sees the position after the record. Use
	 * the Offset overload to read consecutive records from one buffer.
	 */
	public void initFromByteBuffer(byte[] byteBuffer,int offset)
	{
		initFromByteBuffer(byteBuffer,new DataConvert.Offset(offset));
	}

	//======  W R I T E  =======
	public void setByteBuffer(byte[] byteBuffer,DataConvert.Offset offset)
	{
		DataConvert.setU32(getUid(),byteBuffer,offset);
		DataConvert.setU8(getBatteryIndex(),byteBuffer,offset);
		DataConvert.setU8(getStringIndex(),byteBuffer,offset);
		DataConvert.setU16(getBatteryInstallationDate().getValue(),byteBuffer,offset);
		DataConvert.setS16(getChargeCyclesDelta(),byteBuffer,offset);
		DataConvert.setS16(getRiMax(),byteBuffer,offset);
	}

	public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	public int getBatteryIndex() {
		return mBatteryIndex;
	}

	public void setBatteryIndex(int batteryIndex) {
		this.mBatteryIndex = batteryIndex;
	}

	public int getStringIndex() {
		return mStringIndex;
	}

	public void setStringIndex(int stringIndex) {
		this.mStringIndex = stringIndex;
	}
	public ShortDate getBatteryInstallationDate() {
		return mBatteryInstallationDate;
	}

	public void setBatteryInstallationDate(ShortDate batteryInstallationDate) {
		this.mBatteryInstallationDate = batteryInstallationDate;
	}

	public int getChargeCyclesDelta() {
		return mChargeCyclesDelta;
	}

	public void setChargeCyclesDelta(int chargeCyclesDelta) {
		this.mChargeCyclesDelta = chargeCyclesDelta;
	}


    public int getRiMax() {
        return mRiMax;
    }

    public void setRiMax(int riMax) {
        this.mRiMax = riMax;
    }

    public byte[] getBytes() 
    {
		byte[] bytes = new byte[SIZE_OF_BYTE_BUFFER];
		setByteBuffer(bytes,new DataConvert.Offset(0));
		return bytes;
	}
}
