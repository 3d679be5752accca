/*
 * Enumerates module variants by numeric code and groups them into DeviceType categories: the two
 * DAM codes map to DAM and the four IDAM codes map to IDAM. lookup turns a code into a constant
 * and falls back to UNDEFINED, while fromString finds a constant by its exact name.
 */
package com.ixnorel.bm4.enduser.model;

import java.util.TreeMap;

public enum BmdamType {

	UNDEFINED(0),
	DAM_H(0x20),
	DAM_L(0x21),
    IDAM_1(0x40),
    IDAM_2(0x41),
    IDAM_3(0x42),
    IDAM(0xF40);

    private final int mValue;
    private BmdamType(int value) {
        mValue = value;
    }
    public int value() { return mValue; }

    private static TreeMap<Integer, BmdamType> mMap = new TreeMap<Integer, BmdamType>();
    static {
        for (BmdamType e : BmdamType.values())
        {
            mMap.put(new Integer(e.value()), e); 
        }
    }
    public static BmdamType lookup(int id) 
    {
        final BmdamType e = mMap.get(new Integer(id));
        return e == null ? UNDEFINED : e;
    }

    public DeviceType getDeviceType()
    {
    	DeviceType dtype = DeviceType.UNDEFINED;
    	
        switch (this)
        {
        	case UNDEFINED:
        		dtype = DeviceType.UNDEFINED;
        		break;
        		
        	case DAM_H:
        	case DAM_L:
        		dtype = DeviceType.DAM;
        		break;
        		
            case IDAM_1:
            case IDAM_2:
            case IDAM_3:
            case IDAM:
            	dtype = DeviceType.IDAM;
            	break;
        }
        
        return(dtype);
    }

	public boolean isBootloader()
	{
		if ((mValue >= 0x81) && (mValue <= 0x85))
		{
			return true;
		}

		return false;
	}

	/**
	 * Matches the constant name exactly and case-sensitively, for example "DAM_H". Unlike lookup,
	 * a miss returns null rather than UNDEFINED, and a null argument throws from compareTo.
	 */
	public static BmdamType fromString(String type)
	{
		for (BmdamType e : BmdamType.values())
		{
			if (e.toString().compareTo(type) == 0)
			{
				return e;
			}
		}

		return null;
	}
}
