/*
 * Loads, once when the class is initialized, the bundled firmware images, the web-file version
 * number and the jar's build date, and serves them through static getters. Each of the three Intel
 * hex resources becomes a byte array, built from its start address and maximum size. A FwInfo is
 * then parsed from that array at the matching info offset. The getters only return what the static
 * block stored, so nothing is read again later.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Info {
    //Firmware versions for DAM and CU
    public static final int OFFSET_INFO_CU=204;
    /**
     * The CU image is parsed with OFFSET_INFO_CU above, and both the IDAM and DAM images use this
     * offset.
     */
    public static final int OFFSET_INFO_BMDAM=268;
    
    /**
     * The CU image passes this start address and size limit to intelHexToByteArray. The same start
     * address also goes to FwInfo.initFromByteBuffer.
     */
    public static final int FW_CU_START_ADDR=0x3000; //0x3000=12288
    public static final int FW_CU_MAX_SIZE=0x6D000;
    
    /**
     * The IDAM and DAM images share this start address and size limit.
     */
    public static final int FW_BMDAMS_START_ADDR=0x08001000; //0x08001000=134221824
    public static final int FW_BMDAMS_MAX_SIZE=0x7400;
    
    /**
     * Built once from the arguments 1 and 19, and getSwVersion returns this same object.
     */
    static private Version sSwVersion = new Version(1,19);
    static private String  sStrTitleAddedInfo = "";
    public static boolean sIsSocomecTest=false;
    //CU firmware file*****************************************************************************************************************
    private static FwInfo sCuFwInfo;
    private static FwInfo sIdamFwInfo;
    private static FwInfo sDamFwInfo;
    private static String sPathCuFw = "com/ixnorel/bm4/resources/firmware/cu-bootloader-release.hex";
    private static String sPathIdamFw = "com/ixnorel/bm4/resources/firmware/idam-bootloader-release.hex";
    private static String sPathDamFw = "com/ixnorel/bm4/resources/firmware/dam-bootloader-release.hex";
    private static byte[] sCuFw,sIdamFw,sDamFw;
    //WEBFILES ************************************************************************************************************************
    private static int sWebserveFileVersion;
    //BUILD DATE **********************************************************************************************************************
    private static String sBuiltDate;    
    
    /**
     * Static block to read fw file, information and store it as static data.
     */
    static {
        InputStream HexFileCu = Info.class.getClassLoader().getResourceAsStream(sPathCuFw);
        // These resource paths resolve through the class loader and so carry no leading slash. The
        // manifest path below goes through Class.getResourceAsStream and needs the slash.
        sCuFw = DataConvert.intelHexToByteArray(HexFileCu, FW_CU_START_ADDR, FW_CU_MAX_SIZE);
        sCuFwInfo = new FwInfo();
        sCuFwInfo.initFromByteBuffer(sCuFw,OFFSET_INFO_CU,FW_CU_START_ADDR);
        
        InputStream HexFileIdam = Info.class.getClassLoader().getResourceAsStream(sPathIdamFw);
        sIdamFw = DataConvert.intelHexToByteArray(HexFileIdam, FW_BMDAMS_START_ADDR, FW_BMDAMS_MAX_SIZE);
        sIdamFwInfo = new FwInfo();
        sIdamFwInfo.initFromByteBuffer(sIdamFw,OFFSET_INFO_BMDAM,FW_BMDAMS_START_ADDR); 
        
        InputStream HexFileDam = Info.class.getClassLoader().getResourceAsStream(sPathDamFw);
        sDamFw = DataConvert.intelHexToByteArray(HexFileDam, FW_BMDAMS_START_ADDR, FW_BMDAMS_MAX_SIZE);
        sDamFwInfo = new FwInfo();
        sDamFwInfo.initFromByteBuffer(sDamFw,OFFSET_INFO_BMDAM,FW_BMDAMS_START_ADDR);
        
        InputStream VersionFile = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/webfiles/version.txt");
        // When this returns null, the version keeps its default of 0.
        byte[] fileVersion = DataConvert.getByteArrayFromStream(VersionFile);
        if (fileVersion!=null) {
            sWebserveFileVersion = 0;
            for (int i=0;i<fileVersion.length;i++) {
                sWebserveFileVersion *= 10;
                // Builds a decimal number one byte at a time: the text 123 gives ((1) * 10 + 2) *
                // 10 + 3 = 123.
                sWebserveFileVersion += (fileVersion[i] - 0x30)%10;
            }
        }

        // we read the built date from the manifest file inside the jar
        InputStream streamMf = null;
        try {
            // An Info instance is created only to reach getClass. The leading slash makes the path
            // absolute from the classpath root.
            streamMf = (new Info()).getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(streamMf);
            Attributes attrbs = manifest.getMainAttributes();
            // Stays null when the attribute is absent or reading fails. The catch only prints the
            // stack trace, so class initialization still completes.
            sBuiltDate = attrbs.getValue("Built-Date"); // Built-Date is defined in the main jar manifest
            System.out.println("Built date="+sBuiltDate);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // The stream is null when opening failed or the manifest was not found, hence the
            // check before closing.
            if (streamMf != null) {
                try {
                    streamMf.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Get application version.
     */
    static public Version getSwVersion() {
        return sSwVersion;
    }


    /**
     * Additional infotmation to display after the title of the app.
     */
    static public String getTitleAddedInfo() {
        return sStrTitleAddedInfo;
    }

    /**
     * Return program information.
     */
    public static FwInfo getCuFwInfo() {
        return sCuFwInfo;
    }

    public static FwInfo getIdamFwInfo() {
        return sIdamFwInfo;
    }

    public static FwInfo getDamFwInfo() {
        return sDamFwInfo;
    }

    
    /**
     * Returns the stored array itself, not a copy, so every caller shares the same bytes.
     */
    public static byte[] getCuFw() {
        return sCuFw;
    }

    public static byte[] getIdamFw() {
        return sIdamFw;
    }

    public static byte[] getDamFw() {
        return sDamFw;
    }
    
    /**
     * Return information on web files.
     */
    public static int getWebserverFileVersion() {
        return sWebserveFileVersion;
    }
    /**
     * Return build date.
     */
    public static String getBuiltDate() {
        return sBuiltDate;
    }    
    
    /**
     * Return path for: CU firmware file.
     */
    public static String getPathCuFw() {
        return sPathCuFw;
    }
    /**
     * Return path for: IDAM firmware file.
     */
    public static String getPathIdamFw() {
        return sPathIdamFw;
    }
    /**
     * Return path for: DAM firmware file.
     */
    public static String getPathDamFw() {
        return sPathDamFw;
    }    
    
    /**
     * Builds a new list on every call, naming five bundled resources by path. version.txt is the
     * same file whose digits set getWebserverFileVersion.
     */
    public static List<StreamResource> getWebServerFiles() {
        List<StreamResource> res = new ArrayList<StreamResource> ();
        res.add (new StreamResource ("com/ixnorel/bm4/resources/webfiles/battmaster-applet.jar") );
        res.add (new StreamResource ("com/ixnorel/bm4/resources/webfiles/battmaster.jnlp") );
        res.add (new StreamResource ("com/ixnorel/bm4/resources/webfiles/favicon.ico") );
        res.add (new StreamResource ("com/ixnorel/bm4/resources/webfiles/index.html") );
        res.add (new StreamResource ("com/ixnorel/bm4/resources/webfiles/version.txt") );
        return res;
    }
}
