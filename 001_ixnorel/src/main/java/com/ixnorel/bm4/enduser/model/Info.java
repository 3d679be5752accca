package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application version and the firmware images and web files bundled in the package, all
 * loaded once when the class is first used.
 */
public class Info {
	
	//Application data
    private static Version swVersion = new Version(1,3);

    //Firmware version of CU
    private static FwInfo sCuFwInfo;
    //Content of the bootloader binary file of CU
    private static byte [] sCuFw;

    //Firmware version of IDAM
    private static FwInfo sIdamFwInfo;
    //Content of the bootloader binary file of IDAM
    private static byte [] sIdamFw;

    //Firmware version of DAM
    private static FwInfo sDamFwInfo;
    //Content of the bootloader binary file of DAM
    private static byte [] sDamFw;

    //Version of the webserver files
    private static int sWebserveFileVersion = 0;

	/*
	 * Constants
	 */
	//Offset of the firmware info portion in the binary file
    private static final int OFFSET_INFO_CU = 204;
	/**
	 * IDAM and DAM images keep their info block at the same offset; only the CU image differs.
	 */
	private static final int OFFSET_INFO_IDAM = 268;
	private static final int OFFSET_INFO_DAM = 268;

	/**
	 * Each binary is stored before it is parsed, because initFromByteBuffer reads the stored array
	 * at the given offset.
	 */
	static
	{
        byte[] arr;
        int k;

        //Read binary file from package into byte array (CU)
        InputStream is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/firmware/cu-bootloader-release.bin");
        arr = DataConvert.getByteArrayFromStream(is);
        sCuFw = arr;

        //Fill the FwInfo class with data from the byte array for CU
        sCuFwInfo = new FwInfo();
        sCuFwInfo.initFromByteBuffer(sCuFw, OFFSET_INFO_CU);

        //Read binary file from package into byte array (IDAM)
        is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/firmware/idam-bootloader-release.bin");
        arr = DataConvert.getByteArrayFromStream(is);
        sIdamFw = arr;

        //Fill the FwInfo class with data from the byte array for IDAM
        sIdamFwInfo = new FwInfo();
        sIdamFwInfo.initFromByteBuffer(sIdamFw, OFFSET_INFO_IDAM);

        //Read binary file from package into byte array (DAM)
        is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/firmware/dam-bootloader-release.bin");
        arr = DataConvert.getByteArrayFromStream(is);
        sDamFw = arr;

        //Fill the FwInfo class with data from the byte array for DAM
        sDamFwInfo = new FwInfo();
        sDamFwInfo.initFromByteBuffer(sDamFw, OFFSET_INFO_DAM);
        
        //Read Web server file and version
        is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/webfiles/version.txt");
        arr = DataConvert.getByteArrayFromStream(is);
        // Without bytes the version stays 0.
        if(arr != null) {
            sWebserveFileVersion = 0;
            // Each byte becomes one decimal digit, most significant first: "42" gives 0*10+4 = 4,
            // then 4*10+2 = 42.
            for(k = 0; k < arr.length; k++) {
                sWebserveFileVersion *= 10;
                sWebserveFileVersion += ((arr[k]-'0'))%10;
            }         	
        }
	}

	public static Version getSwVersion() {
		return swVersion;
	}
	
	public static FwInfo getCuFwInfo() {
		return sCuFwInfo;
	}

	public static FwInfo getIdamFwInfo() {
		return sIdamFwInfo;
	}

	public static FwInfo getDamFwInfo() {
		return sDamFwInfo;
	}

	public static byte[] getCuFw() {
		return sCuFw;
	}

	public static byte[] getIdamFw() {
		return sIdamFw;
	}

	public static byte[] getDamFw() {
		return sDamFw;
	}
	
	public static int getWebserverFileVersion(){
		return sWebserveFileVersion;
	}
	
    /**
     * Builds a new list on every call, so callers may change it freely. version.txt is served
     * along with the other files.
     */
    public static List<StreamResource> getWebServerFiles(){
    	
        List<StreamResource> files = new ArrayList<StreamResource>();

        //Web server files
        files.add(new StreamResource("com/ixnorel/bm4/resources/webfiles/battmaster-applet.jar"));
        files.add(new StreamResource("com/ixnorel/bm4/resources/webfiles/battmaster.jnlp"));
        files.add(new StreamResource("com/ixnorel/bm4/resources/webfiles/favicon.ico"));
        files.add(new StreamResource("com/ixnorel/bm4/resources/webfiles/index.html"));
        files.add(new StreamResource("com/ixnorel/bm4/resources/webfiles/version.txt"));
        
        return files;
    }
	
}
