package com.ixnorel.bm4.enduser.model;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * class to store the different switches of the application
 */

public class CfgSw {
    // Switch to degree Fahreneit measward
    private static boolean sIsShowFahreneit = false;
    // Switch to activate or not automatic update of device
    private static boolean sIsDeviceUpdateAutomatic = false;
    // Switch to activate or not if automatic update application
    private static boolean sIsAutomaticUpdate = false;
    // Switch developper mode
    private static boolean sIsDevelopperMode = false;
    // Switch applet mode
    private static boolean sIsApplet = false;

    // Used to store and retrieve the parameters of the preference
    private static Preferences sPrefs = null;

    // Event
    static private CopyOnWriteArrayList<ICfgSw> sListeners = new CopyOnWriteArrayList<ICfgSw>();

    /**
     * Interface to sensitize the changes of the CfgSw class customers of this
     * interface will be notified of any changes to the CfgSw configuration.
     */
    public interface ICfgSw {
        void onIsShowFahreneitChanged();
    }

    public static boolean isShowFahreneit() {
        return sIsShowFahreneit;
    }

    public static void setIsShowFahreneit(boolean isShowFahreneit) {
        // Listeners fire and the value is stored only on an actual change, so setting the same
        // value again does nothing.
        if (sIsShowFahreneit != isShowFahreneit) {
            sIsShowFahreneit = isShowFahreneit;
            // Listeners run before the value is saved and can already read the new value through
            // isShowFahreneit. The copy-on-write list lets a listener add or remove listeners
            // during this loop.
            for (CfgSw.ICfgSw listener : sListeners) {
                listener.onIsShowFahreneitChanged();
            }
            // This key must match the one read in the static block.
            sPrefs.putBoolean("IS_SHOW_FAHRENEIT", sIsShowFahreneit);
        }
    }

    public static boolean isDeviceUpdateAutomatic() {
        return sIsDeviceUpdateAutomatic;
    }

    public static void setIsDeviceUpdateAutomatic(boolean isDeviceUpdateAutomatic) {
        if (sIsDeviceUpdateAutomatic != isDeviceUpdateAutomatic) {
            sIsDeviceUpdateAutomatic = isDeviceUpdateAutomatic;
            sPrefs.putBoolean("IS_DEVICE_UPDATE_AUTOMATIC", sIsDeviceUpdateAutomatic);
        }
    }

    public static boolean isAutomaticUpdate() {
        return sIsAutomaticUpdate;
    }
    
    public static void setIsAutomaticUpdate(boolean isAutomaticUpdate) {
        if (sIsAutomaticUpdate != isAutomaticUpdate) {
            sIsAutomaticUpdate = isAutomaticUpdate;
            sPrefs.putBoolean("IS_AUTOMATIC_UPDATE", sIsAutomaticUpdate);
        }
    }
    
    public static boolean isDevelopperMode() {
        return sIsDevelopperMode;
    }
    
    public static void setIsDevelopperMode(boolean isDevelopperMode) {
        // Developer and applet modes are never saved, so they are false again at each start.
        sIsDevelopperMode = isDevelopperMode;
    }

    public static boolean isApplet() {
        return sIsApplet;
    }

    public static void setIsApplet(boolean isApplet) {
        sIsApplet = isApplet;
    }

    /**
     * Add a listener to the event mechanism
     * 
     * @param listener
     */
    public static void addListener(ICfgSw listener) {
        // A listener already registered is not added twice, so it is notified once per change.
        if (sListeners.indexOf(listener) == -1) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(ICfgSw listener) {
        sListeners.remove(listener);
    }

    // Static initialization placed after the field declarations
    static {
        // If reading fails, switches not yet loaded keep their false field values. This includes
        // the update switches, whose absent-key default is true.
        try {
            // Open user configuration
            sPrefs = Preferences.userRoot().node(CfgSw.class.getName());
            if (sPrefs.getBoolean("IS_SHOW_FAHRENEIT", false) == true) {
                sIsShowFahreneit = true;
            } else {
                sIsShowFahreneit = false;
            }
            // When the key is absent, both update switches default to on, while Fahrenheit
            // defaults to off.
            if (sPrefs.getBoolean("IS_AUTOMATIC_UPDATE", true) == true) {
                sIsAutomaticUpdate = true;
            } else {
                sIsAutomaticUpdate = false;
            }
            if (sPrefs.getBoolean("IS_DEVICE_UPDATE_AUTOMATIC", true) == true) {
                sIsDeviceUpdateAutomatic = true;
            } else {
                sIsDeviceUpdateAutomatic = false;
            }

        } catch (Exception e) {
            // Preferences not accessible
            sIsShowFahreneit = false;
        }
    }
}
