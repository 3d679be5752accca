/*
 * Creates four shared serial-number dialogs, one per device type, once when the class loads. Each
 * is seeded with the two-digit week-based year and week number at load time plus fixed fields.
 * Every getter returns the same instance on each call.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.test.bmdam.manufacturing.view.DlgSerial;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DlgSerials {
	
	
	/**
	 * Must be declared before the dialog fields, because static initializers run in textual order
	 * and those fields read it.
	 */
	private static Calendar sCalendar= new GregorianCalendar(); 

    /**
     * getWeekYear is paired with WEEK_OF_YEAR so both come from the same week-based year near year
     * boundaries. %02d zero-pads, so week 5 becomes "05".
     */
    private static DlgSerial mDlgSerialDamH = new DlgSerial(null, "DAM-H",
        String.format("%02d", sCalendar.getWeekYear()%100),
       	String.format("%02d", sCalendar.get(Calendar.WEEK_OF_YEAR)),
       	"610",
       	"00",
       	"00000",
       	"N",
       	"NX",
       	"A1"
    );
    
    private static DlgSerial mDlgSerialDamL = new DlgSerial(null, "DAM-L",
        String.format("%02d", sCalendar.getWeekYear()%100),
       	String.format("%02d", sCalendar.get(Calendar.WEEK_OF_YEAR)),
       	"620",
       	"00",
       	"00000",
       	"N",
       	"NX",
       	"A1"
   	);
    
    private static DlgSerial mDlgSerialIdam1 = new DlgSerial(null, "IDAM-1",
        String.format("%02d", sCalendar.getWeekYear()%100),
       	String.format("%02d", sCalendar.get(Calendar.WEEK_OF_YEAR)),
       	"630",
       	"00",
       	"00000",
       	"N",
       	"NX",
       	"A1"
    );
    
    private static DlgSerial mDlgSerialIdam2 = new DlgSerial(null, "IDAM-2",
        String.format("%02d", sCalendar.getWeekYear()%100),
       	String.format("%02d", sCalendar.get(Calendar.WEEK_OF_YEAR)),
       	"631",
       	"00",
       	"00000",
       	"N",
       	"NX",
       	"A1"
    );
    
    public static DlgSerial getmDlgSerialDamH() {
		return mDlgSerialDamH;
	}

	public static DlgSerial getmDlgSerialDamL() {
		return mDlgSerialDamL;
	}

	public static DlgSerial getmDlgSerialIdam1() {
		return mDlgSerialIdam1;
	}

	public static DlgSerial getmDlgSerialIdam2() {
		return mDlgSerialIdam2;
	}

}
