/*
 * Keeps the application's software settings in static fields shared by the whole process. The
 * static initializer loads four flags from the user Preferences node named after this class. The
 * matching setters change a flag only when the value differs and then write it back, while
 * developer mode, applet mode and the update inhibit flag live only in memory. Fahrenheit and
 * device-update changes are broadcast to registered ICfgSw listeners before being persisted.
 * Database connection settings start from built-in defaults and can be replaced by
 * checkConfigFile, which lets the user pick one entry from config.json.
 */
package com.ixnorel.bm4.enduser.model;

import java.awt.Component;
import java.io.FileReader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CfgSw 
{
	/**
	 * Callback for setting changes. onIsDeviceUpdateAutomaticChanged has an empty default, so
	 * implementers may handle only the Fahrenheit change.
	 */
	public interface ICfgSw
	{
		public void onIsShowFahreneitChanged();
		public default void onIsDeviceUpdateAutomaticChanged() {}
	}
  
	private static boolean 			sIsShowFahreneit;
	private static boolean 			sIsAutomaticUpdate;
	private static boolean 			sIsDeviceUpdateAutomatic;
	private static boolean 			sIsDevelopperMode = false;
	/**
	 * Starts true, which keeps isReadyForDeviceUpdateAutomatic false until
	 * setAutomaticUpdateHihibit(false) is called.
	 */
	private static boolean 			sIsAutomaticUpdateHihibit = true;
	private static boolean 			sIsShowDevicesRssi = false;
	//------------------------------------------------//
	private static final String 	DEFAULT_DB_DATA_PATH = "";
	private static final String 	DEFAULT_DB_CONNECTION_STRING = "jdbc:postgresql://localhost/battmaster?autoReconnect=true";
	private static final String 	DEFAULT_DB_USER = "bm";
	private static final String 	DEFAULT_DB_PASS = "<DB_PASSWORD>";
	//------------------------------------------------//
	private static String			sDbDataPath	= DEFAULT_DB_DATA_PATH;
	private static String 			sDbConnectionString = DEFAULT_DB_CONNECTION_STRING;
	private static String 			sDbUser = DEFAULT_DB_USER;
	private static String 			sDbPass = DEFAULT_DB_PASS;
	//------------------------------------------------//
	private static boolean 			sIsApplet = false;
	private static Preferences 		sPrefs;
	/**
	 * Copy-on-write, so setters can iterate while a listener adds or removes itself without a
	 * ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<ICfgSw> 	sListeners = new CopyOnWriteArrayList<>();
	
	//------------------------------------------------
	static
	{
        try 
        {
            sPrefs = Preferences.userRoot().node(CfgSw.class.getName());
            if(sPrefs.getBoolean("IS_SHOW_FAHRENEIT", false))
            {
            	sIsShowFahreneit = true;
            }
            else
            {
            	sIsShowFahreneit = false;
            }
            // Unlike the two display flags, both update flags default to true when the key is
            // absent.
            if(sPrefs.getBoolean("IS_AUTOMATIC_UPDATE", true))
            {
            	sIsAutomaticUpdate = true;
            }
            else
            {
            	sIsAutomaticUpdate = false;
            }

            if(sPrefs.getBoolean("IS_DEVICE_UPDATE_AUTOMATIC", true))
            {
                sIsDeviceUpdateAutomatic = true;
            }
            else
            {
                sIsDeviceUpdateAutomatic = false;
            }

            if(sPrefs.getBoolean("IS_SHOW_DEVICES_RSSI", false))
            {
                sIsShowDevicesRssi = true;
            }
            else
            {
                sIsShowDevicesRssi = false;
            }
        }
        catch (Exception ex) 
        {
        	// If Preferences access fails, only this flag is assigned. The other three keep Java's
        	// default false, so both update flags end up off instead of on.
        	sIsShowFahreneit = false;
        }
	}
	
	//------------------------------------------------
    public static void checkConfigFile(Component parent)
    {
        try 
        {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject;
            // Opens config.json relative to the process working directory. Try-with-resources
            // closes the reader before the parsed JSON is used.
            try (FileReader reader = new FileReader("config.json"))
            {
                jsonObject = (JSONObject)parser.parse(reader);
            }
            JSONArray databases = (JSONArray)jsonObject.get("databases");
            // An empty databases array skips the dialog and leaves the database settings
            // unchanged.
            if(databases.size()>0)
            {
            	DatabaseDefinition[] dbArray = new DatabaseDefinition[databases.size()];
            	for(int i=0; i<databases.size(); i++)
	            {
            		JSONObject database = (JSONObject)databases.get(i);
            		DatabaseDefinition dbDef = new DatabaseDefinition();
            		// Any of these keys may be absent and give null. The CfgSw setters below then
            		// fall back to the matching default.
            		dbDef.mName = (String)database.get("dbName");
            		dbDef.mConnectionString = (String)database.get("dbConnectionString");
            		dbDef.mUser = (String)database.get("dbUser");
            		dbDef.mPass = (String)database.get("dbPass");
            		dbDef.mDataPath = (String)database.get("dbDataPath");
            		dbArray[i] = dbDef;
	            }
            	// The parent, if given, is shown only while the selection dialog is open and is
            	// hidden again afterwards.
            	if(parent!=null)
            	{
            		parent.setVisible(true);
            	}
            	// Offers the entries as a choice list with the first one preselected. The result
            	// is null if the user cancels or closes the dialog.
            	DatabaseDefinition selectedDb = (DatabaseDefinition)JOptionPane.showInputDialog
    			(
    				parent, 
   					"Select your database:", 
   					"BATTMASTER",
   					JOptionPane.QUESTION_MESSAGE, 
   					null, 
   					dbArray,
   					dbArray[0]
    			);
            	if(parent!=null)
            	{
            		parent.setVisible(false);
            	}
            	if(selectedDb!=null)
            	{
            		CfgSw.setDbConnectionString(selectedDb.mConnectionString);
            		CfgSw.setDbUser(selectedDb.mUser);
            		CfgSw.setDbPass(selectedDb.mPass);
            		CfgSw.setDbDataPath(selectedDb.mDataPath);
            	}
            }
        }
        catch (Exception ex) 
        {
        	// Every failure lands here with the same message, including a parse error, a non-array
        	// databases value or a missing databases key. The current settings stay as they were.
        	System.out.println("Config.json not found");
        }
    }
	
	
	public static boolean isShowFahreneit() 
	{
		return sIsShowFahreneit;
	}

	public static void setIsShowFahreneit(boolean isShowFahreneit) 
	{
		// Only a real change notifies listeners and writes the preference, so setting the current
		// value does nothing.
		if(sIsShowFahreneit!= isShowFahreneit)
		{
			sIsShowFahreneit = isShowFahreneit;
			for (ICfgSw listener: sListeners) 
			{
				listener.onIsShowFahreneitChanged();
			}
			// Listeners run before the value is persisted, but they already see the new value
			// through isShowFahreneit.
			sPrefs.putBoolean("IS_SHOW_FAHRENEIT", sIsShowFahreneit);
		}
	}
	public static boolean isDeviceUpdateAutomatic() 
	{
		return sIsDeviceUpdateAutomatic;
	}
	public static void setIsDeviceUpdateAutomatic(boolean isDeviceUpdateAutomatic) 
	{
		if(sIsDeviceUpdateAutomatic!= isDeviceUpdateAutomatic)
		{
			sIsDeviceUpdateAutomatic = isDeviceUpdateAutomatic;
			for (ICfgSw listener: sListeners) 
			{
				listener.onIsDeviceUpdateAutomaticChanged();
			}
			sPrefs.putBoolean("IS_DEVICE_UPDATE_AUTOMATIC", sIsDeviceUpdateAutomatic);
		}
	}

	public static boolean isAutomaticUpdate() 
	{
		return sIsAutomaticUpdate;
	}

	public static void setIsAutomaticUpdate(boolean isAutomaticUpdate) 
	{
		if(sIsAutomaticUpdate!= isAutomaticUpdate)
		{
			sIsAutomaticUpdate = isAutomaticUpdate;
			// This flag and the RSSI flag are persisted but notify no listeners.
			sPrefs.putBoolean("IS_AUTOMATIC_UPDATE", sIsAutomaticUpdate);
		}
	}

	public static boolean isDevelopperMode() 
	{
		return sIsDevelopperMode;
	}

	public static void setIsDevelopperMode(boolean isDevelopperMode) 
	{
		CfgSw.sIsDevelopperMode = isDevelopperMode;
	}

	public static boolean isApplet() 
	{
		return sIsApplet;
	}

	public static void setIsApplet(boolean isApplet) {
		CfgSw.sIsApplet = isApplet;
	}

	public static void addListener(ICfgSw listener)
	{
		// indexOf compares with equals, so registering an equal listener twice keeps a single
		// entry and it is notified once per change.
		if(sListeners.indexOf(listener)==-1)
		{
			sListeners.add(listener);
		}
	}
	public static void removeListener(ICfgSw listener)
	{
		sListeners.remove(listener);
	}

	public static boolean isAutomaticUpdateHihibit() 
	{
		return sIsAutomaticUpdateHihibit;
	}

	public static void setAutomaticUpdateHihibit(boolean isAutomaticUpdateHihibit) {
		CfgSw.sIsAutomaticUpdateHihibit = isAutomaticUpdateHihibit;
	}

	public static boolean isShowDevicesRssi() {
		return sIsShowDevicesRssi;
	}

	public static void setShowDevicesRssi(boolean _isShowDevicesRssi) {
		if(sIsShowDevicesRssi != _isShowDevicesRssi) {
			sIsShowDevicesRssi = _isShowDevicesRssi;
			sPrefs.putBoolean("IS_SHOW_DEVICES_RSSI", sIsShowDevicesRssi);
		}
	}

	public static String getDbDataPath() {
		return sDbDataPath;
	}

	public static void setDbDataPath(String dbDataPath) {
		// A null argument restores the built-in default rather than storing null. The three
		// setters that follow do the same.
		if(dbDataPath == null)
		{
			dbDataPath = DEFAULT_DB_DATA_PATH;
		}
		CfgSw.sDbDataPath = dbDataPath;
	}

	public static String getDbConnectionString() {
		return sDbConnectionString;
	}

	public static void setDbConnectionString(String dbConnectionString) {
		if(dbConnectionString == null)
		{
			dbConnectionString = DEFAULT_DB_CONNECTION_STRING;
		}
		CfgSw.sDbConnectionString = dbConnectionString;
	}

	public static String getDbUser() {
		return sDbUser;
	}

	public static void setDbUser(String dbUser) {
		if(dbUser == null)
		{
			dbUser = DEFAULT_DB_USER;
		}
		CfgSw.sDbUser = dbUser;
	}

	public static String getDbPass() {
		return sDbPass;
	}

	public static void setDbPass(String dbPass) {
		if(dbPass == null)
		{
			dbPass = DEFAULT_DB_PASS;
		}
		CfgSw.sDbPass = dbPass;
	}

	public static boolean isReadyForDeviceUpdateAutomatic() 
	{
		// Both conditions are needed. With the defaults, device update is on but the inhibit flag
		// is true, so this returns false.
		if(sIsDeviceUpdateAutomatic  && !sIsAutomaticUpdateHihibit)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


}
