/*
 * Holds application-wide build data, loaded once by a static initializer when the class is first
 * used. This data is three firmware images parsed from Intel HEX resources with their FwInfo
 * headers, a web-file version number read from a text resource, and the manifest Built-Date. The
 * getters return these cached values. getWebServerFiles separately lists the web-file resources,
 * either from a directory on disk or from the entries of the jar the classes are loaded from, and
 * wraps each path in a StreamResource.
 */
package com.ixnorel.bm4.enduser.model;

import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Info
{
    /**
     * Offsets inside an image where initFromByteBuffer reads the FwInfo header: one for the CU
     * image and one shared by the IDAM and DAM images.
     */
    public final static int OFFSET_INFO_CU           = 0x00C0+12;
    public final static int OFFSET_INFO_BMDAM        = 0x0100+12;
    
    /**
     * The CU image spans 0x3000 up to 0x70000 (0x3000 + 0x6D000).
     */
    public final static int FW_CU_START_ADDR        = 0x00003000;   
    public final static int FW_CU_MAX_SIZE          = 0x0006D000;
    
    /**
     * IDAM and DAM share one range, 0x08001000 up to 0x08008400.
     */
    public final static int FW_BMDAMS_START_ADDR    = 0x08001000; 
    public final static int FW_BMDAMS_MAX_SIZE      = 0x00007400;
    
    private static Version sSwVersion = new Version(1,25);
    private static String  sStrTitleAddedInfo = "";
    public static boolean  sIsSocomecTest = false;

    private static FwInfo sCuFwInfo;
    private static FwInfo sIdamFwInfo;
    private static FwInfo sDamFwInfo;

    private static String sPathCuFw        = "com/ixnorel/bm4/resources/firmware/cu-bootloader-release.hex"; 
    private static String sPathIdamFw      = "com/ixnorel/bm4/resources/firmware/idam-bootloader-release.hex";
    private static String sPathDamFw       = "com/ixnorel/bm4/resources/firmware/dam-bootloader-release.hex";

    private static byte[] sCuFw;
    private static byte[] sIdamFw;
    private static byte[] sDamFw;
    private static int sWebserveFileVersion = 0;
    private static String sBuiltDate;
    
    static
    {
        InputStream is;
        
        is = Info.class.getClassLoader().getResourceAsStream(sPathCuFw);
        sCuFw = DataConvert.intelHexToByteArray(is, FW_CU_START_ADDR,FW_CU_MAX_SIZE);
        sCuFwInfo = new FwInfo ();
        // Each header is parsed from the image array just filled, using the same start address
        // that array was built with.
        sCuFwInfo.initFromByteBuffer(sCuFw, OFFSET_INFO_CU,FW_CU_START_ADDR);
        
        is = Info.class.getClassLoader().getResourceAsStream(sPathIdamFw);
        sIdamFw = DataConvert.intelHexToByteArray(is,FW_BMDAMS_START_ADDR,FW_BMDAMS_MAX_SIZE);
        sIdamFwInfo = new FwInfo ();
        sIdamFwInfo.initFromByteBuffer(sIdamFw, OFFSET_INFO_BMDAM,FW_BMDAMS_START_ADDR);
        
        is = Info.class.getClassLoader().getResourceAsStream(sPathDamFw);
        sDamFw = DataConvert.intelHexToByteArray(is,FW_BMDAMS_START_ADDR,FW_BMDAMS_MAX_SIZE);
        sDamFwInfo = new FwInfo ();
        sDamFwInfo.initFromByteBuffer(sDamFw, OFFSET_INFO_BMDAM,FW_BMDAMS_START_ADDR);
        
        is = Info.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/webfiles/version.txt");
        byte[] byteArray = DataConvert.getByteArrayFromStream(is);

        // If version.txt yields no bytes, the version stays 0. Otherwise each byte is taken as one
        // decimal digit, so "123" builds 1, then 12, then 123.
        if (byteArray!=null)
        {
            sWebserveFileVersion =0;
            for (byte e: byteArray)
            {
                sWebserveFileVersion = 10*sWebserveFileVersion+ (e-'0')%10;
            }
        }
        try{
            Info info = new Info();

            InputStream resourceAsStream = info.getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
            Manifest mf = new Manifest(resourceAsStream);
            resourceAsStream.close();
            Attributes a = mf.getMainAttributes();
            sBuiltDate = a.getValue("Built-Date");
            
            System.out.println("Built date="+sBuiltDate);
        }
        catch (Exception e)
        {
            // Any failure here is only printed, and sBuiltDate then stays null.
            e.printStackTrace();
        }
        
        
    }
    
    public static Version getSwVersion()
    {
        return sSwVersion;
    }

    public static String getTitleAddedInfo()
    {
        return sStrTitleAddedInfo;
    }
    public static FwInfo getCuFwInfo()
    {
        return sCuFwInfo;
    }
    public static FwInfo getIdamFwInfo()
    {
        return sIdamFwInfo;
    }
    public static FwInfo getDamFwInfo()
    {
        return sDamFwInfo;
    }
    public static byte[] getCuFw()
    {
        return sCuFw;
    }
    public static byte[] getIdamFw()
    {
        return sIdamFw;
    }
    public static byte[] getDamFw()
    {
        return sDamFw;
    }
    public static int getWebserverFileVersion()
    {
        return sWebserveFileVersion;
    }
    public static String getBuiltDate()
    {
        return sBuiltDate;
    }

    public  static String getPathCuFw()
    {
        return sPathCuFw;
    }
    public static String getPathIdamFw()
    {
        return sPathIdamFw;
    }
    public static String getPathDamFw()
    {
        return sPathDamFw;
    }
    /**
     * Empty nested class whose getResource("") path shows whether the classes are loaded from a
     * jar.
     */
    private static class Loader
    {
    }
    /**
     * File(URI) accepts only absolute hierarchical file: URIs and decodes escapes such as %20. Any
     * other URI, or a string that fails to parse, returns the fallback unchanged.
     */
    private static String toFilePath(String uri, String fallback)
    {
        try
        {
            return new File(new URI(uri)).getPath();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return fallback;
        }
    }
    /**
     * Search all files in webfiles directory
     * Whether inside a jar or inside a simple directory
     * @return the web server files as stream resources
     */
    public static List<StreamResource> getWebServerFiles() 
    {
        List<StreamResource> resultArrayList = new ArrayList<StreamResource>();
        String baseDir="com/ixnorel/bm4/resources/webfiles";

        // The path of the package location contains "jar!" when the classes are loaded from inside
        // a jar, and that selects the jar branch below.
        String filePath = new Loader().getClass().getResource("").getPath();
        boolean isInJar= filePath.contains("jar!");

        if (!isInJar) 
        {
            final URL dirUrl = Info.class.getClassLoader().getResource(baseDir);
            // The fallback is the raw URL file part, which keeps any %-escapes.
            final File webFilesDir = new File( toFilePath(dirUrl.toString(), dirUrl.getFile()));
            final File[] files=webFilesDir.listFiles();
            // Only the top level of the directory is listed, and subdirectories are added by name
            // like files.
            for(final File file : files)
            {
                resultArrayList.add( new StreamResource(baseDir+'/'+file.getName()));
            }
            return resultArrayList;
        }
        
        // Turns the URL path into a file path, for example "file:/C:/my%20app/x.jar!/com/..." into
        // the path of "C:/my app/x.jar". All escapes are decoded.
        filePath= filePath.substring(0, filePath.lastIndexOf("!"));
        // If the path is not a usable file URI, the fallback only drops the leading "file:/". The
        // next line then decodes spaces for that case.
        filePath = toFilePath(filePath, filePath.substring("file:/".length()));
        filePath = filePath.replaceAll("%20", " ");
        
        JarFile jf;
        try
        {
            jf = new JarFile( filePath );
            Enumeration<JarEntry> entries = jf.entries();
            while ( entries.hasMoreElements() ) 
            {
                JarEntry je = entries.nextElement();
                // startsWith matches files at any depth under baseDir, unlike the directory
                // branch, and directory entries are skipped.
                if ( je.getName().startsWith( baseDir ) && ! je.isDirectory() ) 
                {
                  resultArrayList.add( new StreamResource(je.getName()) );
                }
            }
            jf.close();
        }
        catch (IOException e)
        {
            // An I/O error is printed, and the files collected so far are returned.
            e.printStackTrace();
        }
        return resultArrayList;
    } 
}
