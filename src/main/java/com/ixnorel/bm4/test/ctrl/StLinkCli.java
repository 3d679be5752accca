/*
 * Runs a bundled command-line device programmer as a separate process and streams its output to a
 * Listener. A static initializer copies the tool files from the classpath, from either a jar or a
 * plain directory, into a folder under the system temp directory, and sets sRuntime only if that
 * succeeds. The public methods turn their arguments into a parameter string. executeCommand
 * launches the tool from that folder on a background thread, with two more threads forwarding
 * stdout and stderr lines; the stdout thread also reports the exit code. Listener callbacks arrive
 * on these worker threads, never on the caller's thread.
 */
package com.ixnorel.bm4.test.ctrl;

import com.ixnorel.bm4.test.model.CfgSw;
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

public class StLinkCli
{

    /**
     * Set only at the end of a successful extraction; while null, executeCommand reports failure
     * instead of launching.
     */
    static Runtime sRuntime;

    /**
     * Extraction target and working directory of every launched process; files exported for
     * programming are written here too.
     */
    static File     sRootDir = new File(System.getProperty("java.io.tmpdir") + "/" + "AcmeDevices");

    public static interface Listener
    {
        public void onStdout(String string);

        public void onStderr(String string);

        public void onProcessStarted(String string);

        public void onProcessFinished(int exitCode);
    }

    /**
     * Exists only so the static block can ask for a resource path relative to this class's package
     * location.
     */
    static private class Loader
    {
        Loader()
        {
            // Dummy for jar
        }
    }

    static
    {
        try
        {
            Loader loader = new Loader();

            // getResource("") yields the location of this class's package; a path containing jar!
            // means the classes are being loaded from a jar.
            String resourceDirName = loader.getClass().getResource("").getPath();

            if (CfgSw.isDevelopperMode())
            {
                System.out.println("Extracting files from " + resourceDirName);
            }

            if (resourceDirName.contains("jar!"))
            {
                // For file:/C:/my%20apps/tool.jar!/com/x/ the three steps give
                // file:/C:/my%20apps/tool.jar, then C:/my%20apps/tool.jar, then C:/my
                // apps/tool.jar; only %20 is decoded.
                resourceDirName = resourceDirName.substring(0, resourceDirName.lastIndexOf("!"));
                resourceDirName = resourceDirName.substring("file:/".length());
                resourceDirName = resourceDirName.replaceAll("%20", " ");

                if (CfgSw.isDevelopperMode())
                {
                    System.out.println("Extracting files form jar " + resourceDirName);
                }

                FileExtractor.extractFiles(new JarFile(resourceDirName), "com/ixnorel/bm4/test/resources/app/stlink/", sRootDir);
            }
            else
            {
                // Outside a jar, the tool folder is located through the class loader and copied
                // from the file system.
                URL resource = FileExtractor.class.getClassLoader().getResource("com/ixnorel/bm4/test/resources/app/stlink/");
                FileExtractor.extractFiles(new File(resource.toURI()), sRootDir);
            }
            sRuntime = Runtime.getRuntime();
        }
        catch (Exception e)
        {
            // A failure is only printed; the class still loads, and sRuntime stays null, so each
            // later command ends with onProcessFinished(-1).
            e.printStackTrace();
        }

    }

    public static void reset(final Listener listener)
    {
        executeCommand("-Rst", listener);
    }

    public static void run(final long address, final Listener listener)
    {
        // The address is written as eight uppercase hex digits; 0x8000000 becomes -c SWD -Run
        // 0x08000000.
        executeCommand(String.format("-c SWD -Run 0x%08X", address), listener);
    }

    public static void programm(String resource, final boolean massErase, final boolean reset, Listener listener)
    {
        // Takes the text after the last slash as the file name; a resource with no slash keeps its
        // whole name, because lastIndexOf gives -1 and -1 + 1 is 0.
        final String filename = resource.substring(resource.lastIndexOf("/") + 1);
        try
        {
            File file = exportResourceToFile(resource, filename);
            // A bare file name is enough because the process runs with sRootDir as its working
            // directory, where exportResourceToFile has just written the file. With massErase and
            // reset both true, the parameters are " -ME -P name -Rst"; buildCommand drops the
            // leading space when it splits on whitespace.
            executeCommand((massErase ? " -ME " : "") + "-P " + file.getName() + (reset ? " -Rst" : ""), listener);
        }
        catch (IOException e)
        {
            if (listener != null)
            {
                // A missing resource or a write error is reported like a failed run, with exit
                // code -1 and no onProcessStarted beforehand.
                listener.onProcessFinished(-1);
            }
        }
    }

    public static void programm(String resource, final boolean massErase, final boolean reset, final long address, final Listener listener)
    {
        final String filename = resource.substring(resource.lastIndexOf("/") + 1);
        try
        {
            File file = exportResourceToFile(resource, filename);
            executeCommand(String.format((massErase ? " -ME " : "") + "-P " + file.getName() + " 0x%08X" + (reset ? " -Rst" : ""), address),
                    listener);
        }
        catch (IOException e)
        {
            if (listener != null)
            {
                listener.onProcessFinished(-1);
            }
        }
    }

    public static void programm(File file, final boolean massErase, final boolean reset, final long address, final Listener listener)
    {
        // Quoting the absolute path keeps a path with spaces as one argument in buildCommand,
        // which strips the quotes.
        final String parameters = String.format((massErase ? " -ME " : "") + "-P \"%s\" 0x%08X" + (reset ? " -Rst" : ""), file.getAbsolutePath(), address);
        executeCommand(parameters, listener);
    }

    public static void programm(File file, final boolean massErase, final boolean reset, final Listener listener)
    {
        executeCommand((massErase ? " -ME " : "") + "-P \"" + file.getAbsolutePath() + "\"" + (reset ? " -Rst" : ""), listener);
    }

    private static void executeCommand(final String parameters, final Listener listener)
    {
        // Everything below runs on a thread named Process, so this method returns at once and
        // gives the caller no result.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {

                    final String execCmd =  new File(sRootDir, "ST-LINK_CLI.exe").getAbsolutePath() + " " + parameters;
                    if (CfgSw.isDevelopperMode())
                    {
                        System.out.println("Executing: " + execCmd);
                    }
                    
                    if (listener != null)
                    {
                        // This is reported before sRuntime is checked, so a failed extraction
                        // shows as onProcessStarted followed by onProcessFinished(-1).
                        listener.onProcessStarted("ST-LINK_CLI.exe " + parameters);
                    }

                    if (sRuntime == null)
                    {
                        throw new IOException("Tool files were not extracted");
                    }
                    // Passing an argument array leaves quoting to buildCommand; a null environment
                    // makes the child inherit this process's environment.
                    final Process process = sRuntime.exec(buildCommand(new File(sRootDir, "ST-LINK_CLI.exe").getAbsolutePath(), parameters), null, sRootDir);

                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            InputStream stdout = process.getInputStream();
                            BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
                            try
                            {
                                String line;
                                while ((line = readerOut.readLine()) != null)
                                {
                                    if (listener != null)
                                    {
                                        listener.onStdout(line);
                                    }
                                }
                            }
                            catch (IOException e)
                            {
                            }

                            try
                            {
                                // waitFor runs only after stdout reaches end of stream, so the
                                // exit code is reported once output has ended. The stderr thread
                                // is not joined, so late stderr lines may arrive after
                                // onProcessFinished.
                                int result = process.waitFor();
                                if (listener != null)
                                {
                                    listener.onProcessFinished(result);
                                }
                            }
                            catch (InterruptedException e)
                            {
                                if (listener != null)
                                {
                                    listener.onProcessFinished(-1);
                                }
                            }
                        }
                    }, "Get stdout").start();

                    // Reading stderr on its own thread keeps the child from stalling on a full
                    // error pipe while stdout is being read.
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            InputStream stderr = process.getErrorStream();
                            BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));

                            try
                            {
                                String line;
                                while ((line = readerErr.readLine()) != null)
                                {
                                    if (listener != null)
                                    {
                                        listener.onStderr(line);
                                    }
                                }
                            }
                            catch (IOException e)
                            {

                            }
                        }
                    }, "Get stderr").start();
                }
                catch (IOException e)
                {
                    if (listener != null)
                    {
                        listener.onProcessFinished(-1);
                    }
                }
            }
        }, "Process").start();
    }

    /**
     * Splits the parameters on whitespace, keeping double-quoted parts as single arguments.
     */
    private static String[] buildCommand(String executable, String parameters)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(executable);
        // For -P "C:\a b\f.hex" 0x08000000 -Rst the tokens are -P, C:\a b\f.hex without quotes,
        // 0x08000000 and -Rst. A quote with no closing partner is simply kept as part of a plain
        // token.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(parameters);
        while (m.find())
        {
            cmd.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return cmd.toArray(new String[cmd.size()]);
    }

    private static File exportResourceToFile(String resource, String filename) throws IOException
    {
        if (CfgSw.isDevelopperMode())
        {
            System.out.println("Exporting  " + resource + " to " + filename);
        }
        InputStream in = StLinkCli.class.getClassLoader().getResourceAsStream(resource);
        if (in == null)
        {
            throw new IOException("Resource not found: " + resource);
        }
        // Overwrites any file of the same name in sRootDir. The loop copies in 4096-byte chunks
        // until read returns -1, and the nested finally blocks close the output and then the input
        // even if copying fails.
        File fileOut = new File(sRootDir, filename);
        try
        {
            OutputStream out = new FileOutputStream(fileOut);
            try
            {
                int n = 0;
                byte[] buffer = new byte[4096];
                while ((n = in.read(buffer, 0, buffer.length)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }

        return fileOut;
    }
}
