package com.ixnorel.bm4.test.bmdam.manufacturing.ctrl;

import com.ixnorel.bm4.test.bmdam.manufacturing.model.CfgSw;
import com.ixnorel.common.lib.FileExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use ST_LINK_CLI for flashing <br>
 * How it works: <br>
 * - The files required to run ST_LINK_CLI are extracted from the stlink resource directory (in the jar or on disk)
 * to a temporary directory <br>
 * - The extraction is done in a static block, so it is executed only once per application <br>
 */
public class StLinkCli {
    
    /**
     * Used only to locate this class's package through its class loader.
     */
    private static class Loader {} 
    
    /**
     * Holds the extracted ST-LINK files and the exported firmware files. It is also the working
     * directory of every started process.
     */
    static File sRootDir = new File(System.getProperty("java.io.tmpdir") + "/" + "Ixnorel");
    
    static Runtime sRuntime = Runtime.getRuntime();


    static {
        // Runs once, when the class is first used. A failure is only printed, and sRuntime is
        // already set by its initializer, so it is not null if extraction throws.
        try {
            String path = new Loader().getClass().getResource("").getPath();
            
            if (CfgSw.isDevelopperMode()) {
                System.out.println("Extracting files from " + path);
            }
            
            // A URL inside a jar looks like "file:/<jar path>!/<entry>". Cutting at the last "!"
            // and dropping "file:/" leaves the jar path, and "%20" is turned back into spaces so
            // JarFile can open it.
            if ( path.contains("jar!")){
                path = path.substring(0, path.lastIndexOf("!"));
                path = path.substring("file:/".length());
                path = path.replaceAll("%20", " ");
                
                if (CfgSw.isDevelopperMode()) {
                    System.out.println("Extracting files form jar " + path);
                }
                
                FileExtractor.extractFiles(new JarFile(path), "com/ixnorel/bm4/test/bmdam/manufacturing/resources/app/stlink/", sRootDir);
            } else {
                // When the classes are loaded from disk, the same resource directory is copied
                // straight from the file system.
                URL url = FileExtractor.class.getClassLoader().getResource("com/ixnorel/bm4/test/bmdam/manufacturing/resources/app/stlink/");
                FileExtractor.extractFiles(new File(url.toURI()), sRootDir);
            }
            sRuntime = Runtime.getRuntime();
        } catch (Exception e) {
            e.printStackTrace();
        }   
    }
               
    /**
     * Command line output listener
     */
    public interface Listener {
        /**
         * All callbacks come from background threads, never from the caller's thread.
         */
        abstract void onStdout(String line);
        abstract void onStderr(String line);
        abstract void onProcessStarted(String command);
        /**
         * Called from the stdout thread after stdout closes, so stderr lines may still arrive
         * after it. Called with -1 when the process cannot start, the wait is interrupted, or a
         * resource cannot be exported.
         */
        abstract void onProcessFinished(int exitCode);
    }
    
    /**
     * Reset target 
     */
    public static void reset( Listener listener ) {
        // Returns at once. The result is only reported through the listener.
        executeCommand("-Rst", listener);
    }
    
    /**
     * Run target at specified address 
     */
    public static void run(long address, Listener listener) {
        // The address is printed as 8 upper-case hex digits, e.g. 0x8001000 gives "-Run
        // 0x08001000".
        executeCommand(String.format("-c SWD -Run 0x%08X", address), listener );
    }
    
    /**
     * Flash a resource file (included into jar) to the microcontroller
     * at the address read from the binary file (Intel format)
     * 
     * @param massErase true: erase then flash
     * @param reset     true: reset microcontroller after flashing
     */
    public static void programm(String resourceFile, boolean massErase, boolean reset, Listener listener) {        
        // The resource path is reduced to its last segment, e.g. "a/b/fw.hex" gives "fw.hex".
        String fileName = resourceFile.substring(resourceFile.lastIndexOf("/") + 1);
        try {
            File fileOut = exportResourceToFile(resourceFile, fileName);
            // The file was exported into sRootDir, the process working directory, so only its name
            // is passed.
            executeCommand((massErase ? " -ME " : "") + "-P " + fileOut.getName() + (reset ? " -Rst" : ""), listener );
        } catch (IOException e) {
            if ( listener != null ) {
                // Export failures are reported like a failed process, and the command is never
                // started.
                listener.onProcessFinished(-1);
            }
        }
    }

    /**
     * Flash a resource file (included into jar) to the microcontroller at the specified address
     */
    public static void programm(String resourceFile, boolean massErase, boolean reset, long address, Listener listener) {        
        String fileName = resourceFile.substring(resourceFile.lastIndexOf("/") + 1);
        try {
            File fileOut = exportResourceToFile(resourceFile, fileName);
            // The address is appended as "0x%08X", e.g. 0x8001000 gives " 0x08001000".
            executeCommand(String.format((massErase ? " -ME " : "") + "-P " + fileOut.getName() + " 0x%08X" + (reset ? " -Rst" : ""), address), listener );
        } catch (IOException e) {
            if ( listener != null ) {
                listener.onProcessFinished(-1);
            }
        }
    }

    /**
     * Flash a file to the microcontroller at the specified address
     */
    public static void programm(File file, boolean massErase, boolean reset, long address, Listener listener) {
        // An absolute path is used because the process runs in sRootDir, not in the caller's
        // directory.
        String commandWithParameters = String.format( (massErase ? " -ME " : "") + "-P \"%s\" 0x%08X" + (reset ? " -Rst" : ""), file.getAbsolutePath(), address);
        executeCommand(commandWithParameters, listener);
    }
    
    /**
     * Flash a file to the microcontroller at the address read from the binary file (Intel format)
     *     
     * @param massErase true: erase then flash     
     * @param reset     true: reset target after flashing
     * @param file      a binary file in intel format
     */
    public static void programm(File file, boolean massErase, boolean reset, Listener listener) {
        executeCommand((massErase ? " -ME " : "") + "-P \"" + file.getAbsolutePath() + "\"" + (reset ? " -Rst" : ""), listener);
    }
    
    /**
     * Write option byte User Data 0 
     * @param data between 0 and 255
     */
    public static void writeUserData0( int data, Listener listener ) {
        // Only the low byte is kept, e.g. 300 (0x12C) becomes "Data0=0x2C".
        String paramters = "-OB Data0=0x" + String.format("%02X", data & 0xFF);
        executeCommand(paramters, listener);
    }
        
    /**
     * Write option byte User Data 1 
     * @param data between 0 and 255
     */
    public static void writeUserData1( int data, Listener listener ) {
        // Only the low byte is kept, e.g. 300 (0x12C) becomes "Data1=0x2C".
        String paramters = "-OB Data1=0x" + String.format("%02X", data & 0xFF);
        executeCommand(paramters, listener);
    }
    
    /**
     * Starts the command on a "Process" thread and returns immediately. Two commands called in a
     * row can therefore run at the same time.
     */
    private static void executeCommand(final String parameters, final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String execCmd = "\"" + new File(sRootDir, "ST-LINK_CLI.exe").getAbsolutePath() + "\" " + parameters;
                    
                    if (CfgSw.isDevelopperMode()) {
                        System.out.println("Executing: " + execCmd);
                    }
                    
                    if (listener != null) {
                        listener.onProcessStarted("ST-LINK_CLI.exe " + parameters);
                    }
                    
                    // Split here, keeping double-quoted parts whole: Runtime.exec(String) splits on all whitespace.
                    final Process process = sRuntime.exec(buildCommand(execCmd), null, sRootDir);
                    
                    // Stdout and stderr are drained on separate threads so the child does not
                    // block when a pipe buffer fills.
                    Thread outThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream stdout = process.getInputStream();
                            BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
                            try {
                                String line;
                                while ((line = readerOut.readLine ()) != null) {                            
                                    if (listener != null) {
                                        listener.onStdout(line);
                                    }
                                }
                            } catch (IOException e) {}
                            
                            try {
                                // Waiting only after stdout reaches end of stream means every
                                // stdout line is delivered before onProcessFinished.
                                int result = process.waitFor();
                                if (listener != null) {
                                    listener.onProcessFinished(result);
                                }
                            } catch (InterruptedException e) {
                                if (listener != null) {
                                    listener.onProcessFinished(-1);
                                }
                            }                     
                        }
                    }, "Get stdout");
                    
                    Thread errThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream stderr = process.getErrorStream();
                            BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));
                            try {
                                String line;
                                while ((line = readerErr.readLine()) != null) {
                                    if (listener != null) {
                                        listener.onStderr(line);
                                    }
                                } 
                            } catch (IOException e) {}                            
                        }
                    }, "Get stderr");
                    
                    outThread.start();
                    errThread.start();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onProcessFinished(-1);
                    }
                }                
            }
        }, "Process");
        
        thread.start();
    }
        
    /**
     * Splits the command line on whitespace, keeping double-quoted parts as single arguments.
     */
    private static String[] buildCommand(String commandLine) {
        List<String> cmd = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
        while (m.find()) {
            cmd.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * Copies a class-path resource into sRootDir under the name dst, in 4096-byte chunks,
     * replacing any file already there.
     */
    private static File exportResourceToFile(String resourceFile, String dst) throws IOException {
        
        if (CfgSw.isDevelopperMode()) {
            System.out.println("Exporting  " + resourceFile + " to " + dst);
        }
        
        final int SIZE = 4096;
        
        InputStream in = StLinkCli.class.getClassLoader().getResourceAsStream(resourceFile);
        if (in == null) {
            throw new IOException("Resource not found: " + resourceFile);
        }
        File fileOut = new File(sRootDir, dst);
        OutputStream out = new FileOutputStream(fileOut);
        int n = 0;
        byte[] buffer = new byte[SIZE];
        
        while ((n=in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, n);
        }
        
        out.flush();
        out.close();
        in.close();
        
        return fileOut;
    }
}
