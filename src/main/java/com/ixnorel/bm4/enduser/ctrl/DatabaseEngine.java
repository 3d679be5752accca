/*
 * Starts an embedded H2 database as a TCP server and a web console, both rooted at ~/BATTMASTER/,
 * then adds a system tray icon for controlling it. The constructor first loads the driver and then
 * starts the servers, ending the process with status 1 if either fails, so the tray is only built
 * once both are running. In developer mode the tray menu also opens the web console in a browser.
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
import java.sql.SQLException;
import java.util.ArrayList;

import org.h2.tools.Server;

public class DatabaseEngine
	{
	Server mTcpServer;
	/**
	 * Read later by the tray's Open browser action to get the console URL.
	 */
	Server mWebServer;
	static ArrayList<Image> mImageListConnected;
	static ArrayList<Image> mImageListDisconnected;
	private TrayIcon mTrayIcon;
	
	public DatabaseEngine()
		{	
		try
			{
			// Force driver availability
			Class.forName("org.h2.Driver");
			}
		catch(ClassNotFoundException e1)
			{
			// A missing driver class is only printed here, and startup goes on to create the
			// servers.
			e1.printStackTrace();
			}

		// Start H2 DB as TCP server
		try
			{
			mTcpServer = Server.createTcpServer("-baseDir", "~/BATTMASTER/").start();
			}
		catch(SQLException e)
			{
			System.out.println("Database can't create TCP server [" + e.getMessage() + "]");
			e.printStackTrace();
			System.exit(1);
			return;
			}
		
		// Start H2 DB web server
		try
			{
			mWebServer = Server.createWebServer("-baseDir", "~/BATTMASTER/").start();
			}
		catch(SQLException e)
			{
			System.out.println("Database can't create Web server [" + e.getMessage() + "]");
			e.printStackTrace();
			System.exit(1);
			return;
			}
		
		initComponents();
		}
	
	/**
	 * If the tray is unsupported, this returns early and the servers keep running with no Exit
	 * menu.
	 */
	private void initComponents()
		{
		// Tray icon image loading
		if (!SystemTray.isSupported()) 
				{
            System.out.println("SystemTray is not supported");
            return;
				}
		
		final PopupMenu popup = new PopupMenu();
		Image image = Toolkit.getDefaultToolkit().getImage(DatabaseEngine.class.getResource("/com/ixnorel/bm4/resources/images/bm-tray-icon-016.png"));
		mTrayIcon = new TrayIcon(image);
		mTrayIcon.setImageAutoSize(true);
		mTrayIcon.setToolTip("BATTMASTER® database engine");
		final SystemTray tray = SystemTray.getSystemTray();
		
		if(CfgSw.isDevelopperMode())
			{
			MenuItem startBrowser = new MenuItem("Open browser");
			startBrowser.addActionListener(new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					try
						{
						Server.openBrowser(mWebServer.getURL().toString());
						}
					catch(Exception e1)
						{
						e1.printStackTrace();
						}
					}
				});
			popup.add(startBrowser);
			}
		
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// The icon is removed from the tray before the process ends, and System.exit(0)
				// also ends both servers' threads.
				tray.remove(mTrayIcon);
				System.exit(0);
				}
			});
		popup.add(exitItem);
		mTrayIcon.setPopupMenu(popup);
		
		try
			{
			tray.add(mTrayIcon);
			}
		catch (AWTException e) 
				{
            // On failure the servers still run, but there is no tray menu for stopping them.
            System.out.println("TrayIcon could not be added.");
				}
		}
	
    public static void main(String[] args)
    	{
    	for(String arg : args)
    		{
    		// Only an exact, case-sensitive match enables developer mode, and every other argument
    		// is ignored.
    		if(arg.compareTo("developperMode") == 0)
    			CfgSw.setIsDevelopperMode(true);
    		}
    	
    	IxnorelLookAndFeel.setAsCurrent();
    	  
	    new DatabaseEngine();
    	}
	}
