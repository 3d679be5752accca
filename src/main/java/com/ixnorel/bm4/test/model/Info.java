package com.ixnorel.bm4.test.model;

import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.io.InputStream;

/**
 * Both firmware images are read in static initializers on first use of this class. An exception
 * there leaves the class unusable for the rest of the run.
 */
public class Info {
	
	private static Version swVersion = new Version(1, 3);
	



	//###########################################################
	//((Begin) Informations about IDAM firmware image
	
	//Image of the IDAM firmware
	private static byte[] sIdamFw;
	//Information about the firmware
	private static FwInfo sIdamFwInfo;
	//Offset of the Info struct in the firmware image
	private static final int OFFSET_INFO_IDAM = 0x110C;
	
	static {
		//When the class is loaded "full-idam.bin" is read
		//from the class path and stored into the sIdamFw array
	    InputStream is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/test/resources/firmware/full-idam.bin");
		// getResourceAsStream returns null when the file is not on the class path.
		sIdamFw=DataConvert.getByteArrayFromStream(is);
			
		sIdamFwInfo=new FwInfo(); 
		sIdamFwInfo.initFromByteBuffer(sIdamFw,OFFSET_INFO_IDAM);
		
	}
	//((End) Informations about IDAM firmware image	
	//###########################################################

	//###########################################################
	//((Begin) Informations about DAM  firmware image
	
	//Image of the DAM firmware
	private static byte[] sDamFw;
	//Information about the firmware
	private static FwInfo sDamFwInfo;
	
	//Offset of the Info struct in the firmware image
	private static final int OFFSET_INFO_DAM = 0x110C;
	
	    public static Version getSwVersion() {
        return swVersion;
    }

    static {
		//When the class is loaded "full-dam.bin" is read
		//from the class path and stored into the sDamFw array
	    InputStream is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/test/resources/firmware/full-dam.bin");
		sDamFw=DataConvert.getByteArrayFromStream(is);
			
		sDamFwInfo=new FwInfo(); 
		sDamFwInfo.initFromByteBuffer(sDamFw,OFFSET_INFO_DAM);
	}
	//((End) Informations about DAM firmware image	
	//###########################################################
	
	public static FwInfo getIdamFwVersion() {
		// Returns the shared instance built at class load, not a copy.
		return sIdamFwInfo;
	}
	
	public static FwInfo getDamFwVersion() {
		return sDamFwInfo;
	}
	
	
    
}
