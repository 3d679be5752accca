/*
 * Starts H2's TCP, web and PostgreSQL-protocol servers from a standalone process with a tray icon,
 * and registers itself over RMI under its own name so that close() can be called remotely. Startup
 * requires the org.hsqldb.jdbcDriver class to load; otherwise nothing is started. The order is:
 * RMI export, TCP server, which is mandatory, then the two optional servers, user setup over a
 * jdbc:h2 TCP connection, and finally the tray. main copies its arguments into CfgSw before
 * construction, because the data path field reads CfgSw when the object is created. Both the tray
 * Exit item and close() end in exit().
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

import org.h2.tools.Server;

/**
 * Main class for the H2 Database server
 */
public class DatabaseEngineHyperSql implements IDatabaseEngine {
	public static final String RMI_NAME = "BattmasterEngineHyperSql";	
	/**
	 * This is the same registry port as the H2 engine's. Because createRegistry fails when the
	 * port is already taken, that failure is logged and startup continues unbound.
	 */
	public static int RMI_PORT = 52001;
	/**
	 * Held so that the exported engine is never collected (close() then fails with
	 * NoSuchObjectException)
	 */
	private static DatabaseEngineHyperSql sEngine;
	Server mTcpServer;
	Server mWebServer;
	Server mPgServer;
	private TrayIcon mTrayIcon;
	/**
	 * Read from CfgSw during construction, before the constructor body runs, so it reflects
	 * whatever main stored from dbDataPath.
	 */
	private String mDataPath = CfgSw.getDbDataPath();
	private SystemTray mTray;

	/**
	 * Constructor
	 */
	public DatabaseEngineHyperSql() {
		
		// A missing driver class makes the constructor return at once, leaving the object
		// unexported, with no servers and no tray.
		try {
			Class.forName("org.hsqldb.jdbcDriver");			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// The stub is exported on an anonymous port, and the registry only maps RMI_NAME to
			// it. A RemoteException or AlreadyBoundException is printed, but construction goes on.
			IDatabaseEngine stub = (IDatabaseEngine) UnicastRemoteObject
					.exportObject(this, 0);
			Registry registry = LocateRegistry.createRegistry(RMI_PORT);
			registry.bind(RMI_NAME, stub);
		} catch (RemoteException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (AlreadyBoundException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}	

        
		// Start Tcp Server 
        try {
			// -ifNotExists: the connection below creates the database; on a fixed port a second
			// engine exits
			mTcpServer = Server.createTcpServer("-baseDir", mDataPath, "-ifNotExists", "-tcpPort", "9092").start();        
        } catch (SQLException e) {
			// Without the TCP server the user setup cannot run, so this failure terminates the
			// process with status 0.
			System.out.println("Database can't create TCP server ["+e.getMessage()+"]");
			e.printStackTrace();
			System.exit(0);
			return;
		}
        
		// Start Web Server 
        try {
			// This server and the one below are optional: a failure is printed and startup
			// continues with the field left null.
			mWebServer = Server.createWebServer("-baseDir", mDataPath , "-webAllowOthers" , "-webPort", "8083").start();
        } catch (SQLException e) {
			System.out.println("Database can't create Web server ["+e.getMessage()+"]");
			e.printStackTrace();
		}
        
		// Start PgSql Server 
        try {
			mPgServer = Server.createPgServer("-baseDir", mDataPath , "-pgAllowOthers").start();
        } catch (SQLException e) {
			System.out.println("Database can't create postgreSQL server ["+e.getMessage()+"]");
			e.printStackTrace();
		}      

      
		//Make sure user BM exist
        try{
            // Connects to H2's default TCP port, 9092, which matches the -tcpPort given above; the
            // database name data is resolved against -baseDir.
            Connection conn   = DriverManager.getConnection("jdbc:h2:tcp://localhost/data;AUTO_RECONNECT=TRUE");            
            Statement stat = conn.createStatement();      
            // IF NOT EXISTS makes a rerun on an existing database succeed without change; SQL
            // errors are printed and do not stop startup.
            stat.executeUpdate("CREATE USER IF NOT EXISTS BM PASSWORD 1234 ADMIN;");               
            stat.close();
            conn.close(); 
        } catch(SQLException e){
            e.printStackTrace();
        } 

        initComponents();		
	}

	private void initComponents() {
		
        // On platforms without a system tray the engine keeps running without a menu and can still
        // be stopped through a remote close().
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        final PopupMenu popup = new PopupMenu();
        Image image = Toolkit.getDefaultToolkit().getImage(DatabaseEngineHyperSql.class.getResource("/com/ixnorel/bm4/resources/images/bm-tray-icon-016.png"));
        mTrayIcon = new TrayIcon(image);
        mTrayIcon.setImageAutoSize(true);
        // The tooltip shows the data path with forward slashes; mDataPath itself is not modified.
        mTrayIcon.setToolTip("BATTMASTER\u00AE H2 database engine\r\nCluster data path: " + mDataPath.replace('\\', '/') + "\r\n" );
        

        mTray = SystemTray.getSystemTray();

        // The developer-only browser item exists only when main received the developperMode
        // argument.
        if (CfgSw.isDevelopperMode()){
            // Create a popup menu components
            MenuItem startBrowser = new MenuItem("Open browser");
            startBrowser.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
						// If the web server never started, the exception raised here is caught and
						// printed, and the menu stays usable.
						Server.openBrowser(mWebServer.getURL().toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
                }
            });
            popup.add(startBrowser);
        }
        
        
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
            // On failure the icon is simply not shown; exit() later calls remove anyway, which is
            // a no-op for an icon that is not in the tray.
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


		//Take into account command line arguments, if any
		for (int i = 0; i < args.length; i++){
			// Matching ignores case, and unrecognised arguments are skipped. dbDataPath takes the
			// next argument as its value; when it comes last, nothing is set.
			String arg = args[i];
			if (arg.compareToIgnoreCase("developperMode") == 0){
				CfgSw.setIsDevelopperMode(true);
				continue;
			}
			
			if (arg.compareToIgnoreCase("dbDataPath") == 0){
				// For [dbDataPath, C:\db], the pre-increment makes i 1 and stores C:\db, and the
				// for loop then moves i to 2.
				if (++i < args.length) CfgSw.setDbDataPath(args[i]);
				continue;
			}
		}		

		// Set look and feel
		IxnorelLookAndFeel.setAsCurrent();
		
		// Create main engine
		sEngine = new DatabaseEngineHyperSql();
	}

    /**
	 * Application exit
	 */
	private void exit() {
        // Both fields stay null when the tray was unsupported, so there is nothing to remove.
        if (mTray != null && mTrayIcon != null) {
            mTray.remove(mTrayIcon);
        }
		// Status 0 ends the JVM, and the in-process servers with it.
		System.exit(0);
	}

	@Override
	public void close() {
		// Scheduling exit() on the event thread lets the remote close() call return without
		// waiting for the shutdown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				exit();
			}
		});

	}

	
}
