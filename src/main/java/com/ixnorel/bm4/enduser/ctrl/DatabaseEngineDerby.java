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
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.SwingUtilities;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Main class for the Derby Database server.<br>
 * DatabaseConnector starts it in its own JVM when the connection string names Derby
 * (jdbc:derby://localhost:1527/...) and the first connection fails. It runs Derby's network
 * server on localhost:1527 with its databases under the data path (derby.system.home); a
 * connection string ending in ";create=true" creates the database on first use.
 */
public class DatabaseEngineDerby implements IDatabaseEngine {
	public static final String RMI_NAME = "BattmasterEngineDerby";
	public static int RMI_PORT = 52003;
	public static final int DERBY_PORT = 1527;
	/**
	 * Held so that the exported engine is never collected: its RMI export keeps this JVM running
	 * (Derby's server threads are daemons) and lets close() be called
	 */
	private static DatabaseEngineDerby sEngine;
	NetworkServerControl mServer;
	private TrayIcon mTrayIcon;
	private String mDataPath = CfgSw.getDbDataPath();
	private SystemTray mTray;

	/**
	 * Constructor
	 */
	public DatabaseEngineDerby() {

		try {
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

		// Start network server; like a second H2 engine, a second engine exits
		try {
			if (mDataPath.length() > 0) {
				System.setProperty("derby.system.home", mDataPath);
			}
			InetAddress address = InetAddress.getByName("localhost");
			// Throws while another engine holds the port
			new ServerSocket(DERBY_PORT, 0, address).close();
			mServer = new NetworkServerControl(address, DERBY_PORT);
			mServer.start(new PrintWriter(System.out, true));
			// start() returns at once: wait until the server answers
			for (int i = 0; !isServerUp(); i++) {
				if (i >= 100) {
					throw new Exception("no answer on port " + DERBY_PORT);
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			System.out.println("Database can't create network server [" + e.getMessage() + "]");
			e.printStackTrace();
			System.exit(0);
			return;
		}

		initComponents();
	}

	/**
	 * @return true if a Derby network server answers on the port
	 */
	private boolean isServerUp() {
		try {
			mServer.ping();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void initComponents() {

		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			return;
		}

		final PopupMenu popup = new PopupMenu();
		Image image = Toolkit.getDefaultToolkit().getImage(DatabaseEngineDerby.class.getResource("/com/ixnorel/bm4/resources/images/bm-tray-icon-016.png"));
		mTrayIcon = new TrayIcon(image);
		mTrayIcon.setImageAutoSize(true);
		mTrayIcon.setToolTip("BATTMASTER\u00AE Derby database engine\r\nData path: " + mDataPath.replace('\\', '/') + "\r\n"
				+ "Port: " + DERBY_PORT + "\r\n");

		mTray = SystemTray.getSystemTray();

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
	 * @param args command line arguments (developperMode, dbDataPath path)
	 */
	public static void main(String[] args) {

		//Take into account command line arguments, if any
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.compareToIgnoreCase("developperMode") == 0) {
				CfgSw.setIsDevelopperMode(true);
				continue;
			}

			if (arg.compareToIgnoreCase("dbDataPath") == 0) {
				if (++i < args.length) CfgSw.setDbDataPath(args[i]);
				continue;
			}
		}

		// Set look and feel
		IxnorelLookAndFeel.setAsCurrent();

		// Create main engine
		sEngine = new DatabaseEngineDerby();
	}

	/**
	 * Application exit: the network server shuts its databases down
	 */
	private void exit() {
		if (mTray != null && mTrayIcon != null) {
			mTray.remove(mTrayIcon);
		}
		try {
			mServer.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	@Override
	public void close() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				exit();
			}
		});

	}

}
