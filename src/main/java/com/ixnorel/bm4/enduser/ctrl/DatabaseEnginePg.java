/*
 * Runs a local PostgreSQL server as a child process and shows a tray icon for it. The constructor
 * parses the port from the connection string and ends at once if a server already answers on that
 * port. Otherwise it exports itself over RMI for a remote close(), runs initdb on the configured
 * data directory, launches postgres with two threads echoing its output, and polls until the
 * server accepts connections. It then creates the application database and role and installs the
 * tray. exit() is the shutdown path for the tray Exit item, a remote close(), a fatal stderr line,
 * a failed output read and a server that dies during polling, and it stops the child process
 * before ending the JVM.
 */
package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

/**
 * Main class for the Postgresql Database server
 */
public class DatabaseEnginePg implements IDatabaseEngine {

	public static final String RMI_NAME = "BattmasterEnginePg";	
	public static int RMI_PORT = 52002;
	/**
	 * Held so that the exported engine is never collected (close() then fails with
	 * NoSuchObjectException)
	 */
	private static DatabaseEnginePg sEngine;
	private TrayIcon mTrayIcon;
	/**
	 * Set only after postgres is launched. exit() destroys and waits for it when non-null, so
	 * shutdowns before the launch have no child to stop.
	 */
	private Process mServerProcess;
	private SystemTray mTray;
	private String mConnectionString;
	/**
	 * Assigned in the constructor after the existing-server check and the RMI export, not at field
	 * initialization; initComponents, which runs last, reads it.
	 */
	private String mDataPath;
	/**
	 * Kept as text because it goes straight into the JDBC URL and the postgres -p argument.
	 */
	private String mPort;
	
	/**
	 * Constructor
	 * That start pgsql server process (postgres.exe)
	 */
	public DatabaseEnginePg(String connectionString) {
		
		mConnectionString = connectionString;

		try {
			Class.forName("org.postgresql.Driver"); 
		} catch (ClassNotFoundException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return;
		}
		
		mPort = "5432"; //Default postgresql port
		int start = mConnectionString.indexOf(':', 16);
		++start;
		if (start >= 16){
			int end = mConnectionString.indexOf('/', start);
			// A slash must follow the port, because otherwise end is -1 and substring throws.
			// parseInt rejects non-digits and drops leading zeros, so 05433 becomes 5433.
			mPort = ""+Integer.parseInt(mConnectionString.substring(start, end));
		}
		System.out.println("DB port= "+mPort);

		//If server already exist do nothing
        try{
            @SuppressWarnings("unused")
			Connection conn   = DriverManager.getConnection("jdbc:postgresql://localhost:"+mPort+"/", "postgres", null);
            System.out.println("Server already exist on port "+mPort);
            exit();
            return;
        } catch(SQLException e){
            //NOP : server don't already exist... You may continue
        }			
		
		
		
		try {
			// The stub is exported on an anonymous port and bound under RMI_NAME on RMI_PORT. A
			// failure is printed and the server is still started, just without remote close().
			IDatabaseEngine stub = (IDatabaseEngine) UnicastRemoteObject.exportObject(this, 0);
			Registry registry = LocateRegistry.createRegistry(RMI_PORT);
			registry.bind(RMI_NAME, stub);
		} catch (RemoteException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (AlreadyBoundException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}	

		// Create the database cluster
		mDataPath = CfgSw.getDbDataPath();
		System.out.println("DB dataPath= "+mDataPath);
		
		try {
			// initdb runs synchronously: its stdout is echoed to the end of the stream, and
			// waitFor then blocks until it finishes. Its exit status is not checked, so the server
			// launch follows whether or not a new cluster was created.
			ProcessBuilder pb = new ProcessBuilder(new File("pgsql/bin/initdb.exe").getAbsolutePath(),
					"-D", mDataPath,
					"-U", "postgres");			
			Process process = pb.start();
			InputStream stdout = process.getInputStream();
			BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
			String line = null;
			try {
				while ((line = readerOut.readLine()) != null) {
					System.out.println(line);
				}				
			} catch (IOException e) {
				// A failure reading initdb's output abandons startup before the server is
				// launched.
				return;
			}
	        readerOut.close();					
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		
		// Launch server
		try {
			System.out.println("Creating server process on port "+mPort);
			// The server uses the same data directory as initdb and the port parsed from the
			// connection string.
			mServerProcess = new ProcessBuilder(new File("pgsql/bin/postgres.exe").getAbsolutePath(),
					"-D", mDataPath,
					"-p", mPort).start();
			
			// Draining stdout and stderr on separate threads keeps the child from blocking on full
			// pipes while the constructor goes on polling.
			Thread stdoutReader = new Thread(new Runnable() {
			    public void run() {
			    	
			    	InputStream stdout = mServerProcess.getInputStream();
					BufferedReader readerOut = new BufferedReader(new InputStreamReader(stdout));
					String line = null;
					try {
						// read the output from the command
						while ((line = readerOut.readLine()) != null) {
							System.out.println("stdout: " + line);
						}				 	
					} catch (IOException e) {
						// Losing the output stream is treated as losing the server, so the whole
						// engine shuts down.
						exit();
						return;
					}
					try {
						readerOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

			    };
			}, "Get stdout");
			stdoutReader.start();

			Thread stderrReader = new Thread(new Runnable() {
			    public void run() {
			    	
			    	InputStream stderr = mServerProcess.getErrorStream();
					BufferedReader readerErr = new BufferedReader(new InputStreamReader(stderr));
					String line = null;
					try {
						// read the output from the command
						while ((line = readerErr.readLine()) != null) {
							System.out.println("stderr: " + line);
							// Any stderr line starting with fatal:, in any letter case, shuts the
							// engine down, and exit() destroys the child process first.
							if (line.toLowerCase().startsWith("fatal:")){
								exit();
								return;
							}
						}				 	
					} catch (IOException e) {
						exit();
						return;
					}
					
			    };
			}, "Get stderr");
			stderrReader.start();

			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Each pass sleeps 500 ms and then probes the port. A refused connection is retried for as
		// long as the child process is alive, with no time limit.
		while(true){	// Retried until the server accepts a connection
			
			// Give the server time to start, then probe it
	        try{
	            Thread.sleep(500);
	            @SuppressWarnings("unused")
				Connection conn   = DriverManager.getConnection("jdbc:postgresql://localhost:"+mPort+"/", "postgres", null);
	            conn.close();
	        } catch(SQLException e){
	        	e.printStackTrace();
	        	if (!mServerProcess.isAlive()) {	// The server ended: stop as on a fatal error
	        		exit();
	        		return;
	        	}
	        	continue;
	        }catch(InterruptedException e){
	        	e.printStackTrace();
	        	// An interrupted sleep only skips to the next probe.
	        	continue;
	        }			
	        
			try {
				System.out.println("Connecting to server on port "+mPort);
	            // This second connection, used for setup, is reached only after a probe succeeded.
	            Connection conn   = DriverManager.getConnection("jdbc:postgresql://localhost:"+mPort+"/", "postgres", null);
	            Statement stat = conn.createStatement();

	            try{
	            	System.out.println("Executing: CREATE DATABASE BATTMASTER ");
	            	// Each statement has its own catch, so an error from one, such as the database
	            	// already existing after a restart, is printed and the next still runs.
	            	stat.executeUpdate("CREATE DATABASE BATTMASTER"
	            		+" ENCODING 'UTF-8'"
	            		+" LC_COLLATE 'C'"
	            		+" LC_CTYPE 'C'"
	            		+" TEMPLATE template0");               
	            } catch (SQLException ei){
	            	System.out.println(ei.getMessage());
	            }
	            
	            try{
	            	// The printed text masks the password that the next statement sets.
	            	System.out.println("Executing: CREATE ROLE BM LOGIN PASSWORD '****' SUPERUSER");
	            	stat.executeUpdate("CREATE ROLE BM LOGIN PASSWORD '1234' SUPERUSER");               
	            } catch (SQLException ei){
	            	System.out.println(ei.getMessage());
	            }
	            
	            stat.close();
	            conn.close();               
	        } catch(SQLException e){
	        	System.out.println(e.getMessage());
	            e.printStackTrace();
	        }
	        // Once a probe succeeds, the setup runs exactly once: its errors are printed and break
	        // leaves the loop either way.
	        break;
	    }		

		System.out.println("BM server ready");
        // Each earlier return in the constructor skips this, so the tray exists only once the
        // server has accepted a connection.
        initComponents();				
	}

	private void initComponents() {
		
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        final PopupMenu popup = new PopupMenu();
        Image image = Toolkit.getDefaultToolkit().getImage(DatabaseEnginePg.class.getResource("/com/ixnorel/bm4/resources/images/bm-tray-icon-016.png"));
        mTrayIcon = new TrayIcon(image);
        mTrayIcon.setImageAutoSize(true);
        // Shows the data path with forward slashes, plus the port in use.
        mTrayIcon.setToolTip("BATTMASTER\u00AE PostgreSQL database engine\r\nCluster data path: " + mDataPath.replace('\\', '/') + "\r\n" +
        		"Port: "+mPort +"\r\n"    );
        mTray = SystemTray.getSystemTray();

        MenuItem adminItem = new MenuItem("Launch pgAdmin");
        adminItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
				try {
					// Like initdb and postgres, this path is resolved against the working
					// directory. The process it starts is not kept, so exit() leaves it running.
					new ProcessBuilder(new File("pgsql/bin/pgAdmin3.exe").getAbsolutePath()).start();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
            }
        });
        popup.add(adminItem);
                
        MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        popup.add(exitItem);
        
        mTrayIcon.setPopupMenu(popup);

        try {
            mTray.add(mTrayIcon);
        } catch (AWTException e) {
            System.out.println("TrayIcon could not be added.");
            return;
        }		

	}

	/**
	 * Standalone mode entry point
	 * @param args command line arguments
	 */
	public static void main(String[] args) {

		// Stays empty when dbConnectionString is absent or has no value, and the constructor then
		// falls back to the default port.
		String connectionString = "";

		//Take into account command line arguments, if any
		for (int i = 0; i < args.length; i++){
			String arg = args[i];
			if (arg.compareToIgnoreCase("developperMode") == 0){
				CfgSw.setIsDevelopperMode(true);
				continue;
			}
			
			if (arg.compareToIgnoreCase("dbDataPath") == 0){
				// A dbDataPath that comes last has no value and leaves CfgSw unchanged.
				if (++i < args.length) {
					CfgSw.setDbDataPath(args[i]);
				}
				continue;
			}

			if (arg.compareToIgnoreCase("dbConnectionString") == 0){
				connectionString = (++i < args.length)? args[i]:"";
				continue;
			}
		}		

		// Set look and feel
		IxnorelLookAndFeel.setAsCurrent();
		
		// Create main engine
		sEngine = new DatabaseEnginePg(connectionString);
	}

    /**
	 * Application exit
	 */
	private void exit() {
        if (mTray != null && mTrayIcon != null) {
            mTray.remove(mTrayIcon);
        }

		// destroy followed by waitFor lets the postgres child end before the JVM does. An
		// interrupt skips the wait, but the exit still happens.
		if (mServerProcess != null){
			mServerProcess.destroy();			
			try {
				mServerProcess.waitFor();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
		}

		System.exit(0);
	}

	@Override
	public void close() {
		// invokeLater returns at once, so the remote caller is not held while the child process is
		// stopped on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				exit();
			}
		});

	}

	
}
