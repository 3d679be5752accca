/*
 * Holds the tool's version and the details of the IDAM and DAM firmware images bundled as Intel
 * hex resources. All of the work happens once, in the static block at class load. It converts each
 * hex resource to a byte array and parses a FwInfo from that array. The getters then return those
 * same objects or the fixed resource paths.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.model;

import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.io.InputStream;

/**
 * Class used to keep track of the version of the software and of the IDAM and DAM firmware files
 *
 */
public class Info {
    
    
    private static Version swVersion = new Version(1,11);    
    private static final int OFFSET_INFO_IDAM = 0x10C;    
    private static final int OFFSET_INFO_DAM =  0x10C;   
     
    private static String sPathIdamFw = "com/ixnorel/bm4/resources/firmware/idam-bootloader-release.hex";
    private static String sPathDamFw = "com/ixnorel/bm4/resources/firmware/dam-bootloader-release.hex"; 
  
    /**
     * Set only in the static block, so each getter returns the same instance on every call.
     */
    private static FwInfo sIdamFwInfo;
    private static FwInfo sDamFwInfo;    
    private static byte[] sIdamFw;
    private static byte[] sDamFw;
    
    static {
        InputStream inputStream = Info.class.getClassLoader().getResourceAsStream(sPathIdamFw);
        // The image is built with base 0x8001000 and length 0x7400, and the same base is passed
        // again to FwInfo along with OFFSET_INFO_IDAM.
        sIdamFw = DataConvert.intelHexToByteArray(inputStream, 0X8001000L, 0X7400L);
        sIdamFwInfo = new FwInfo();
        sIdamFwInfo.initFromByteBuffer(sIdamFw, OFFSET_INFO_IDAM, 0X8001000L);
        
        // The DAM image uses the same base and length, and its info offset has the same value as
        // the IDAM one.
        inputStream = Info.class.getClassLoader().getResourceAsStream(sPathDamFw);
        sDamFw = DataConvert.intelHexToByteArray(inputStream, 0X8001000L, 0X7400L);
        sDamFwInfo = new FwInfo();
        sDamFwInfo.initFromByteBuffer(sDamFw, OFFSET_INFO_DAM, 0X8001000L);
        
    }
     
    public static Version getSwVersion() {
        return swVersion;
    }    
        
    public static FwInfo getIdamFwInfo() {
        return sIdamFwInfo;
    }
    
    public static FwInfo getDamFwInfo() {
        return sDamFwInfo;
    }
    
    public static String getPathIdamFw() {
        return sPathIdamFw;
    }

    public static String getPathDamFw() {
        return sPathDamFw;
    }
}
