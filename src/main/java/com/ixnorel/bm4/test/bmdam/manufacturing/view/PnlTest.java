/*
 * Swing panel that runs the production test of DAM and IDAM devices on a USB test fixture and
 * keeps a table of tested devices whose labels it prints. A test button puts the panel into test
 * mode and runs a sequence on a worker thread: fixture outputs are set through Bm4TestCtrl, the
 * device is flashed with StLinkCli, and readings are checked against limits. Each check logs a
 * line, adds a report row and throws on failure. A passing device gets a batch serial, a table row
 * and a saved report. The cancel flag is polled by every wait and retry loop.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.StLinkCli;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.AnalogValues;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.CfgSw;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.ForceIo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.Info;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Implements StLinkCli.Listener so the programmer's console output and exit code come back to this
 * panel; the exit code is what programDevice waits for before moving to its next step.
 */
public class PnlTest extends JPanel implements StLinkCli.Listener{

	private static final long serialVersionUID = 8090548194118027192L;
	/**
	 * Number of info requests averaged for each RSSI check; for example 16 readings summing to
	 * -800 give an average of -50 dBm.
	 */
	private final static int RF_TEST_CYCLES=16;
	/**
	 * Written by the Cancel button on the event thread and read by the polling loops on the test
	 * thread, hence volatile; enterTestMode clears it before each run.
	 */
	private volatile boolean mIsTestCanceled;
	private final Bm4TestCtrl mCtrl;
    private JTable mTable;
    private DefaultTableModel mTableModel;
    private JScrollPane mScrollTable;
    private JScrollPane mScrollTextArea;
    private JTextArea mTextArea;
    private JProgressBar mProgress;
    private JButton mBtnTestDamL;
    private JButton mBtnTestDamH;
    private JButton mBtnTestIdam1;
    private JButton mBtnTestIdam2;
    private JButton mBtnTestIdam3;
    private JButton mBtnCancel;
    /**
     * Holds at most one STLink exit code: onProcessFinished offers into it, and programDevice
     * clears it before each step and then waits on it.
     */
    private final BlockingQueue<Integer> mStlinkResultQueue;
    //prefs
    private final static String KEY_REPORTS_ROOT_PATH = "reports_root_path";
    private final static String KEY_PRINTER = "printer";
    private final static String KEY_PRINT_X_OFFSET = "print_x_offset";
    private final static String KEY_PRINT_Y_OFFSET = "print_y_offset";
    private final static String KEY_PRINT_DPI = "print_dpi";
    private final static String KEY_LAST_DAM_H_SERIAL = "last_dam_h_serial";
    private final static String KEY_LAST_DAM_L_SERIAL = "last_dam_l_serial";
    private final static String KEY_LAST_IDAM_1_SERIAL = "last_idam_1_serial";
    private final static String KEY_LAST_IDAM_2_SERIAL = "last_idam_2_serial";
    
    private String mReportsRootPath;
    private final java.util.prefs.Preferences mPrefs;
    private JButton mBtnClearText;
    private JButton mBtnAddLabel;
    private JButton mBtnSetReportsPath; 
    private JCheckBox mCheckHashId; 
    private JButton mBtnTextIdam;    
	private LabelGenerator mLabelGenerator=new LabelGenerator();
	private String mPrinterName="";
	/**
	 * Null while no usable printer is known; printLabels then asks for one through onSetPrinter
	 * before printing.
	 */
	private PrintService mPrintService=null;
	/**
	 * Offsets are in millimetres and become the origin of the MediaPrintableArea used in
	 * printLabels.
	 */
	private float mPrintOffsetX = 0.0f;
	private float mPrintOffsetY = 0.0f;
	/**
	 * Resolution handed to LabelGenerator when each label is rendered.
	 */
	private int mPrintDpi = 600;
	private DlgSerial mDlgSerialDamH;
	private DlgSerial mDlgSerialDamL;
	private DlgSerial mDlgSerialIdam1;
	private DlgSerial mDlgSerialIdam2;
	/**
	 * Each flag is cleared the first time getBatchSerial serves its type, so the serial dialog
	 * opens by itself only for the first device of each type in a session.
	 */
	private boolean mIsFirstSerialDamH = true;
	private boolean mIsFirstSerialDamL = true;
	private boolean mIsFirstSerialIdam1 = true;
	private boolean mIsFirstSerialIdam2 = true;
	private JButton mBtnDiscoverAndPrint;
	private JButton btnProgramDam;
	private JButton mBtnSeriaDamH;
	private JButton mBtnSerialIdam1;
	private JButton mBtnSerialIdam2;
	private JButton mBtnSerialDamL;
	private JCheckBox mCheckBoxAutomaticPrint;

	/**
	 * Start: the test fixture on USB (vendor 0x1FC9, product 0x7702), its controller and this panel in a
	 * frame; argument "developperMode" for the developer mode.
	 */
	public static void main(String[] args) {
		// Developer mode decides the visibility of the extra buttons and the Hash ID box built in
		// initComponents, so it is set before any panel is created.
		CfgSw.setIsDevelopperMode(java.util.Arrays.asList(args).contains("developperMode"));
		final ComUsb com = ComUsb.discover(0x1FC9, 0x7702);
		// Without an opened fixture none of the tests can run, so the program exits with status 1
		// before building any window.
		if (com == null || !com.open()) {
			JOptionPane.showMessageDialog(null, "Test fixture not found", "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// The frame and panel are built on the event dispatch thread; the opened ComUsb is wrapped
		// in the controller that the panel uses for every fixture command.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("DAM/IDAM production test " + Info.getSwVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new PnlTest(new Bm4TestCtrl(com)));
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * Constructor
	 * @param testCtrl
	 */
	public PnlTest(Bm4TestCtrl testCtrl) {
		// Preferences live in a user node named after this class. The stored settings are read
		// before initSerial and initComponents run, because initSerial builds its dialogs from the
		// stored last serials.
		mCtrl=testCtrl;
		//get user saved config using properties
		mPrefs = Preferences.userRoot().node(this.getClass().getName());
		//get path of the report files	
		mReportsRootPath=mPrefs.get(KEY_REPORTS_ROOT_PATH, System.getProperty("user.home")+"\\NEXTYS\\DAM_IDAM_TEST");
		mPrefs.put(KEY_REPORTS_ROOT_PATH, mReportsRootPath); //store the path also in the case the key does not exist
		//Initialization
		mStlinkResultQueue=new ArrayBlockingQueue<>(1);
		//get config parameters for labels printout
		try {
			// The default printer's name is evaluated as the fallback argument; if
			// lookupDefaultPrintService returns null, the resulting exception is swallowed,
			// leaving mPrinterName empty and mPrintService null so the first print asks for a
			// printer.
			mPrinterName=mPrefs.get(KEY_PRINTER, PrintServiceLookup.lookupDefaultPrintService().getName());
			mPrintService = getPrinterServiceFromName(mPrinterName);
        } catch(Exception e) {
			//no default printer
        }
		// Missing keys fall back to zero offsets and 600 DPI, the same values as the field
		// initializers.
		mPrintOffsetX = mPrefs.getFloat(KEY_PRINT_X_OFFSET, 0.0f);
		mPrintOffsetY = mPrefs.getFloat(KEY_PRINT_Y_OFFSET, 0.0f);
		mPrintDpi = mPrefs.getInt(KEY_PRINT_DPI, 600);
		//serial
		initSerial();
		//init GUI
		initComponents();
		
	}

	/**
	 * Builds one DlgSerial per serial type, continuing the progressive number from the last serial
	 * stored in preferences. The same parsing is repeated for DAM-H, DAM-L, IDAM-1 and IDAM-2,
	 * which differ only in the preference key and the code string passed after the week.
	 */
	private void initSerial() {
		// The two-digit week-year and WEEK_OF_YEAR come from the same calendar, so year and week
		// stay consistent around New Year, when a week can belong to the neighbouring week-year.
		Calendar calendar = new GregorianCalendar();
		// DAM-H
		String lastSerial=mPrefs.get(KEY_LAST_DAM_H_SERIAL, "0000.000.00.00000.00000");
		String[] split=lastSerial.split("[.]");
		int year=0;
		int incremental=1;
		try {
			// The first two characters of the first dotted field are compared with the current
			// week-year modulo 100, and only on a match is the fourth field incremented; otherwise
			// numbering restarts at 1. Example: a stored serial starting "24" with fourth field
			// "00042", read in a week-year ending in 24, gives 43. Any parse or index failure,
			// such as an empty stored value, leaves 1.
			year=Integer.parseInt(split[0].substring(0, 2));
			if(year==calendar.getWeekYear()%100)
				incremental=Integer.parseInt(split[3])+1;
		}catch(Exception ex) {}
		// %05d pads with zeros, so 43 becomes "00043" and 1 becomes "00001".
		String progressiveNum=String.format("%05d",incremental);
		// The arguments are the type name, the two-digit week-year, the two-digit week, then code
		// and fixed strings that DlgSerial receives as they stand, with the progressive number in
		// the fifth position.
		mDlgSerialDamH=new DlgSerial((JFrame)SwingUtilities.getRoot(this),
				"DAM-H",
				String.format("%02d",calendar.getWeekYear()%100),
				String.format("%02d",calendar.get(Calendar.WEEK_OF_YEAR)),
				"610",
				"01",
				progressiveNum,
				"N",
				"NX",
				"B1");
		// DAM-L
		lastSerial=mPrefs.get(KEY_LAST_DAM_L_SERIAL, "0000.000.00.00000.00000");
		// Same parsing as for DAM-H, reading the DAM-L key.
		split=lastSerial.split("[.]");
		year=0;
		incremental=1;
		try {
			year=Integer.parseInt(split[0].substring(0, 2));
			if(year==calendar.getWeekYear()%100)
				incremental=Integer.parseInt(split[3])+1;
		}catch(Exception ex) {}
		progressiveNum=String.format("%05d",incremental);
		mDlgSerialDamL=new DlgSerial((JFrame)SwingUtilities.getRoot(this),
				"DAM-L",
				String.format("%02d",calendar.getWeekYear()%100),
				String.format("%02d",calendar.get(Calendar.WEEK_OF_YEAR)),
				"620",
				"01",
				progressiveNum,
				"N",
				"NX",
				"B1");
		// IDAM-1
		lastSerial=mPrefs.get(KEY_LAST_IDAM_1_SERIAL, "0000.000.00.00000.00000");
		// Same parsing, reading the IDAM-1 key; the legacy IDAM type also writes to this key in
		// addToTable.
		split=lastSerial.split("[.]");
		year=0;
		incremental=1;
		try {
			year=Integer.parseInt(split[0].substring(0, 2));
			if(year==calendar.getWeekYear()%100)
				incremental=Integer.parseInt(split[3])+1;
		}catch(Exception ex) {}
		progressiveNum=String.format("%05d",incremental);
		mDlgSerialIdam1=new DlgSerial((JFrame)SwingUtilities.getRoot(this),
				"IDAM-1",
				String.format("%02d",calendar.getWeekYear()%100),
				String.format("%02d",calendar.get(Calendar.WEEK_OF_YEAR)),
				"630",
				"01",
				progressiveNum,
				"N",
				"NX",
				"B1");
		// IDAM-2
		lastSerial=mPrefs.get(KEY_LAST_IDAM_2_SERIAL, "0000.000.00.00000.00000");
		// Same parsing, reading the IDAM-2 key; IDAM-3 has no serial dialog or key.
		split=lastSerial.split("[.]");
		year=0;
		incremental=1;
		try {
			year=Integer.parseInt(split[0].substring(0, 2));
			if(year==calendar.getWeekYear()%100)
				incremental=Integer.parseInt(split[3])+1;
		}catch(Exception ex) {}
		progressiveNum=String.format("%05d",incremental);
		mDlgSerialIdam2=new DlgSerial((JFrame)SwingUtilities.getRoot(this),
				"IDAM-2",
				String.format("%02d",calendar.getWeekYear()%100),
				String.format("%02d",calendar.get(Calendar.WEEK_OF_YEAR)),
				"631",
				"01",
				progressiveNum,
				"N",
				"NX",
				"B1");
	}

	/**
	 * Lays the panel out as two stacked halves: a Test panel with the log area and control buttons
	 * in a 16-column GridBagLayout, and a Labels panel with the device table and its buttons. All
	 * listeners are wired here, and every test button goes through onTestClick with its BmdamType.
	 */
	private void initComponents() {
		this.setLayout(new GridLayout(2, 1, 0, 0));
		
		JPanel pnlTest = new JPanel();
		pnlTest.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Test", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(pnlTest);
		GridBagLayout gbl_pnlTest = new GridBagLayout();
		// Columns 13 and 15 are the only ones with weight, so spare width goes to the empty column
		// 13 and to the progress bar in 15, pushing Cancel and the bar to the right; row 0 takes
		// the spare height for the log.
		gbl_pnlTest.columnWidths = new int[16];
		gbl_pnlTest.rowHeights = new int[3];
		gbl_pnlTest.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0,0.0,0.0,0.0,0.0,1.0, 0.0,1.0};
		gbl_pnlTest.rowWeights = new double[]{1.0, 0.0, 0.0};
		pnlTest.setLayout(gbl_pnlTest);
		
        // The Remove and Print columns hold JButton instances that addToTable puts in each row;
        // Save labels writes only the first four columns.
        mTableModel=new DefaultTableModel(
        		new Object[][]{},
				new String[]{"#", "Type", "ID", "Serial", "Remove", "Print"});
		{
			mScrollTextArea = new JScrollPane();
			GridBagConstraints gbc_ScrollTextArea = new GridBagConstraints();
			gbc_ScrollTextArea.insets = new Insets(0, 0, 5, 0);
			gbc_ScrollTextArea.gridwidth = 16;
			gbc_ScrollTextArea.fill = GridBagConstraints.BOTH;
			gbc_ScrollTextArea.gridx = 0;
			gbc_ScrollTextArea.gridy = 0;
			pnlTest.add(mScrollTextArea, gbc_ScrollTextArea);

			mTextArea = new JTextArea();
			mTextArea.setBorder(null);
			mTextArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
			mScrollTextArea.setViewportView(mTextArea);
		}
		{
			mBtnTestDamL = new JButton("Test DAM-L");
			GridBagConstraints gbc_BtnTestDamL = new GridBagConstraints();
			gbc_BtnTestDamL.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnTestDamL.anchor = GridBagConstraints.NORTH;
			gbc_BtnTestDamL.insets = new Insets(0, 0, 5, 5);
			gbc_BtnTestDamL.gridx = 0;
			gbc_BtnTestDamL.gridy = 1;
			pnlTest.add(mBtnTestDamL, gbc_BtnTestDamL);
		}
		{
			mBtnTestDamH = new JButton("Test DAM-H");
			GridBagConstraints gbc_BtnTestDamH = new GridBagConstraints();
			gbc_BtnTestDamH.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnTestDamH.anchor = GridBagConstraints.NORTH;
			gbc_BtnTestDamH.insets = new Insets(0, 0, 5, 5);
			gbc_BtnTestDamH.gridx = 1;
			gbc_BtnTestDamH.gridy = 1;
			pnlTest.add(mBtnTestDamH, gbc_BtnTestDamH);
		}
		{
			mBtnTextIdam = new JButton("Test IDAM");
			// The plain IDAM test, the IDAM-3 test, On, Off and the Hash ID box are visible only
			// in developer mode.
			if(!CfgSw.isDevelopperMode()) {
				mBtnTextIdam.setVisible(false);
			}
			GridBagConstraints gbc_BtnTextIdam = new GridBagConstraints();
			gbc_BtnTextIdam.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnTextIdam.insets = new Insets(0, 0, 5, 5);
			gbc_BtnTextIdam.gridx = 2;
			gbc_BtnTextIdam.gridy = 1;
			pnlTest.add(mBtnTextIdam, gbc_BtnTextIdam);
		}
		{
			mBtnTestIdam1 = new JButton("Test IDAM-1");
			GridBagConstraints gbc_mBtnTestIdam1 = new GridBagConstraints();
			gbc_mBtnTestIdam1.fill = GridBagConstraints.HORIZONTAL;
			gbc_mBtnTestIdam1.anchor = GridBagConstraints.NORTH;
			gbc_mBtnTestIdam1.insets = new Insets(0, 0, 5, 5);
			gbc_mBtnTestIdam1.gridx = 3;
			gbc_mBtnTestIdam1.gridy = 1;
			pnlTest.add(mBtnTestIdam1, gbc_mBtnTestIdam1);
		}
		{
			mBtnTestIdam2 = new JButton("Test IDAM-2");
			GridBagConstraints gbc_mBtnTestIdam2 = new GridBagConstraints();
			gbc_mBtnTestIdam2.fill = GridBagConstraints.HORIZONTAL;
			gbc_mBtnTestIdam2.insets = new Insets(0, 0, 5, 5);
			gbc_mBtnTestIdam2.gridx = 4;
			gbc_mBtnTestIdam2.gridy = 1;
			pnlTest.add(mBtnTestIdam2, gbc_mBtnTestIdam2);
		}
		{
			mBtnTestIdam3 = new JButton("Test IDAM-3");
			if(!CfgSw.isDevelopperMode()) {
				mBtnTestIdam3.setVisible(false);
			}
			GridBagConstraints gbc_mBtnTestIdam3 = new GridBagConstraints();
			gbc_mBtnTestIdam3.fill = GridBagConstraints.HORIZONTAL;
			gbc_mBtnTestIdam3.insets = new Insets(0, 0, 5, 5);
			gbc_mBtnTestIdam3.gridx = 5;
			gbc_mBtnTestIdam3.gridy = 1;
			pnlTest.add(mBtnTestIdam3, gbc_mBtnTestIdam3);
		}
		{
			mBtnClearText = new JButton("Clear text");
			GridBagConstraints gbc_BtnClearText = new GridBagConstraints();
			gbc_BtnClearText.anchor = GridBagConstraints.NORTHWEST;
			gbc_BtnClearText.insets = new Insets(0, 0, 5, 5);
			gbc_BtnClearText.gridx = 6;
			gbc_BtnClearText.gridy = 1;
			pnlTest.add(mBtnClearText, gbc_BtnClearText);
		}
		{
			mBtnSetReportsPath = new JButton("Set reports path");
			mBtnSetReportsPath.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only a non-null folder replaces the in-memory root used for new reports;
					// FileChooser receives the preferences and key itself.
					File folder=FileChooser.selectFolder(PnlTest.this,mPrefs,KEY_REPORTS_ROOT_PATH);
					if(folder==null)
						return;
					mReportsRootPath=folder.getAbsolutePath();
				}
			});
			GridBagConstraints gbc_mBtnSetReportsPath = new GridBagConstraints();
			gbc_mBtnSetReportsPath.insets = new Insets(0, 0, 5, 5);
			gbc_mBtnSetReportsPath.gridx = 7;
			gbc_mBtnSetReportsPath.gridy = 1;
			pnlTest.add(mBtnSetReportsPath, gbc_mBtnSetReportsPath);
		}
		{
			JButton btnOn = new JButton("On");
			btnOn.setVisible(CfgSw.isDevelopperMode());
			btnOn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Powers the device only through pwrEn, with every other fixture output
						// off; an IOException is only printed.
						mCtrl.setOutputs(
								true, //pwrEn
								false, //pwr12En
								false, //meas12En
								false, //duEn
								false, //clampInmOn
								false, //clampNInOn
								false, //clampPInOn
								false, //rtuRiOn
								false //isRiShortCircuit
						);
					}catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			});
			{
				JButton btnProgramIdam = new JButton("Program IDAM");
				btnProgramIdam.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The log line is appended at once and programming is queued on the event
						// thread; any failure is only printed to the console, and the fixture
						// outputs are not changed by this button.
						appendToTextArea("\r\nProgramming device:\r\n");
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
                                try {
                                    // IDAM_1 makes programDevice pick the IDAM firmware; mass
                                    // erase and reset are both requested.
                                    programDevice(BmdamType.IDAM_1, true, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						});
					}
				});
				GridBagConstraints gbc_btnProgramIdam = new GridBagConstraints();
				gbc_btnProgramIdam.insets = new Insets(0, 0, 5, 5);
				gbc_btnProgramIdam.gridx = 8;
				gbc_btnProgramIdam.gridy = 1;
				pnlTest.add(btnProgramIdam, gbc_btnProgramIdam);
			}
			{
				btnProgramDam = new JButton("Program DAM");
				btnProgramDam.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						appendToTextArea("\r\nProgramming device:\r\n");
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
                                try {
                                    // DAM_H stands for any DAM here, since programDevice picks the
                                    // firmware from the family DeviceType, not from the variant.
                                    programDevice(BmdamType.DAM_H, true, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
						});
					}
				});
				GridBagConstraints gbc_btnProgramDam = new GridBagConstraints();
				gbc_btnProgramDam.insets = new Insets(0, 0, 5, 5);
				gbc_btnProgramDam.gridx = 9;
				gbc_btnProgramDam.gridy = 1;
				pnlTest.add(btnProgramDam, gbc_btnProgramDam);
			}
			GridBagConstraints gbc_btnOn = new GridBagConstraints();
			gbc_btnOn.insets = new Insets(0, 0, 5, 5);
			gbc_btnOn.gridx = 10;
			gbc_btnOn.gridy = 1;
			pnlTest.add(btnOn, gbc_btnOn);
		}
		{
			JButton btnOff = new JButton("Off");
			btnOff.setVisible(CfgSw.isDevelopperMode());
			btnOff.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Switches every fixture output off, the same state each test starts from
						// and ends in.
						mCtrl.setOutputs(
								false, //pwrEn
								false, //pwr12En
								false, //meas12En
								false, //duEn
								false, //clampInmOn
								false, //clampNInOn
								false, //clampPInOn
								false, //rtuRiOn
								false //isRiShortCircuit
						);
					}catch(IOException ex) {
						ex.printStackTrace();
					}
				}
			});
			GridBagConstraints gbc_btnOff = new GridBagConstraints();
			gbc_btnOff.insets = new Insets(0, 0, 5, 5);
			gbc_btnOff.gridx = 11;
			gbc_btnOff.gridy = 1;
			pnlTest.add(btnOff, gbc_btnOff );
		}
		{
			mCheckHashId = new JCheckBox("Hash ID");
			// Selected by default, so programDevice writes 0x5D rather than 0xFF as user data
			// unless a developer clears the box.
			mCheckHashId.setSelected(true);
			mCheckHashId.setVisible(CfgSw.isDevelopperMode());
			GridBagConstraints gbc_CheckHashId = new GridBagConstraints();
			gbc_CheckHashId.insets = new Insets(0, 0, 5, 5);
			gbc_CheckHashId.gridx = 12;
			gbc_CheckHashId.gridy = 1;
			pnlTest.add(mCheckHashId, gbc_CheckHashId);
		}
		{
			mBtnCancel = new JButton("Cancel");
			GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
			gbc_BtnCancel.insets = new Insets(0, 0, 5, 5);
			gbc_BtnCancel.gridx = 14;
			gbc_BtnCancel.gridy = 1;
			pnlTest.add(mBtnCancel, gbc_BtnCancel);
			// Cancel stays hidden and disabled until enterTestMode shows it.
			mBtnCancel.setVisible(false);
			mBtnCancel.setEnabled(false);
		}
		{
			mProgress = new JProgressBar();
			GridBagConstraints gbc_Progress = new GridBagConstraints();
			gbc_Progress.insets = new Insets(0, 0, 5, 0);
			gbc_Progress.fill = GridBagConstraints.HORIZONTAL;
			gbc_Progress.gridx = 15;
			gbc_Progress.gridy = 1;
			pnlTest.add(mProgress, gbc_Progress);
		}
		{
			mBtnSerialDamL = new JButton("Serial DAM-L");
			mBtnSerialDamL.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the DAM-L serial dialog on demand, so the next serial can be viewed or
					// set between tests.
					mDlgSerialDamL.showDialog();
				}
			});
			GridBagConstraints gbc_BtnSerialDamL = new GridBagConstraints();
			gbc_BtnSerialDamL.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnSerialDamL.insets = new Insets(0, 0, 0, 5);
			gbc_BtnSerialDamL.gridx = 0;
			gbc_BtnSerialDamL.gridy = 2;
			pnlTest.add(mBtnSerialDamL, gbc_BtnSerialDamL);
		}
		{
			mBtnSeriaDamH = new JButton("Serial DAM-H");
			mBtnSeriaDamH.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mDlgSerialDamH.showDialog();
				}
			});
			GridBagConstraints gbc_BtnSeriaDamH = new GridBagConstraints();
			gbc_BtnSeriaDamH.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnSeriaDamH.insets = new Insets(0, 0, 0, 5);
			gbc_BtnSeriaDamH.gridx = 1;
			gbc_BtnSeriaDamH.gridy = 2;
			pnlTest.add(mBtnSeriaDamH, gbc_BtnSeriaDamH);
		}
		{
			mBtnSerialIdam1 = new JButton("Serial IDAM-1");
			mBtnSerialIdam1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mDlgSerialIdam1.showDialog();
				}
			});
			GridBagConstraints gbc_BtnSerialIdam1 = new GridBagConstraints();
			gbc_BtnSerialIdam1.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnSerialIdam1.insets = new Insets(0, 0, 0, 5);
			gbc_BtnSerialIdam1.gridx = 3;
			gbc_BtnSerialIdam1.gridy = 2;
			pnlTest.add(mBtnSerialIdam1, gbc_BtnSerialIdam1);
		}
		{
			mBtnSerialIdam2 = new JButton("Serial IDAM-2");
			mBtnSerialIdam2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mDlgSerialIdam2.showDialog();
				}
			});
			GridBagConstraints gbc_BtnSerialIdam2 = new GridBagConstraints();
			gbc_BtnSerialIdam2.fill = GridBagConstraints.HORIZONTAL;
			gbc_BtnSerialIdam2.insets = new Insets(0, 0, 0, 5);
			gbc_BtnSerialIdam2.gridx = 4;
			gbc_BtnSerialIdam2.gridy = 2;
			pnlTest.add(mBtnSerialIdam2, gbc_BtnSerialIdam2);
		}

		// The progress bar stays hidden until enterTestMode makes it visible and indeterminate.
		mProgress.setVisible(false);
		
		//listeners
		mBtnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only raises the flag; the running test stops at its next delay or retry loop,
				// which throws "User canceled".
				mIsTestCanceled=true;
			}
		});
		mBtnClearText.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				mTextArea.setText("");
			}
		});
		mBtnTextIdam.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The plain IDAM runs the IDAM-1 sequence without the temperature check and is
				// recorded as IDAM in the table.
				onTestClick(BmdamType.IDAM);
			}
		});
		mBtnTestIdam1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTestClick(BmdamType.IDAM_1);
			}
		});
		mBtnTestIdam2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTestClick(BmdamType.IDAM_2);
			}
		});
		mBtnTestIdam3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTestClick(BmdamType.IDAM_3);
			}
		});
		mBtnTestDamH.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTestClick(BmdamType.DAM_H);
			}
		});
		mBtnTestDamL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTestClick(BmdamType.DAM_L);
			}
		});
		//Labels panel
		JPanel pnlLabels = new JPanel();
		pnlLabels.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Labels", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(pnlLabels);
		GridBagLayout gbl_pnlLabels = new GridBagLayout();
		gbl_pnlLabels.columnWidths = new int[9];
		gbl_pnlLabels.rowHeights = new int[2];
		// Only column 8 has weight, so the eight buttons stay packed at the left.
		gbl_pnlLabels.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		gbl_pnlLabels.rowWeights = new double[]{1.0, 0.0};
		pnlLabels.setLayout(gbl_pnlLabels);
		{
			mScrollTable = new JScrollPane();
			GridBagConstraints gbc_ScrollTable = new GridBagConstraints();
			gbc_ScrollTable.fill = GridBagConstraints.BOTH;
			gbc_ScrollTable.gridwidth = 9;
			gbc_ScrollTable.insets = new Insets(0, 0, 5, 0);
			gbc_ScrollTable.gridx = 0;
			gbc_ScrollTable.gridy = 0;
			pnlLabels.add(mScrollTable, gbc_ScrollTable);
			mScrollTable.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			mScrollTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// The table is given the model whose Remove and Print columns hold buttons; 32-pixel
			// rows leave room for them.
			mTable = new JTableWithComponentCells();
            mTable.setRowHeight(32);
            mTable.setShowGrid(true);
            
            mTable.setModel(mTableModel);
            //Scroll pane for table
            mScrollTable.setViewportView(mTable);
            //set column width
            mTable.getColumnModel().getColumn(0).setMinWidth(50);
            mTable.getColumnModel().getColumn(0).setWidth(50);
            mTable.getColumnModel().getColumn(1).setMinWidth(100);
            mTable.getColumnModel().getColumn(1).setWidth(120);
            mTable.getColumnModel().getColumn(2).setMinWidth(100);
            mTable.getColumnModel().getColumn(2).setWidth(120);
            mTable.getColumnModel().getColumn(3).setMinWidth(100);
            mTable.getColumnModel().getColumn(3).setWidth(120);
            mTable.getColumnModel().getColumn(4).setMinWidth(100);
            mTable.getColumnModel().getColumn(4).setWidth(120);
            mTable.getColumnModel().getColumn(5).setMinWidth(100);
            mTable.getColumnModel().getColumn(5).setWidth(120);
          
		}
		{
			JButton btnClearLabels = new JButton("Clear labels");
			btnClearLabels.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int result = JOptionPane.showConfirmDialog(
							PnlTest.this,
							"Remove all the labels from the table?");
					if(result==JOptionPane.YES_OPTION) {
						// Rows are dropped straight from the model's data vector, so a table event
						// must be fired by hand for the view to refresh.
						mTableModel.getDataVector().clear();
					    mTableModel.fireTableDataChanged();
					}
				}
			});
			GridBagConstraints gbc_btnClearLabels = new GridBagConstraints();
			gbc_btnClearLabels.fill = GridBagConstraints.VERTICAL;
			gbc_btnClearLabels.insets = new Insets(0, 0, 0, 5);
			gbc_btnClearLabels.anchor = GridBagConstraints.WEST;
			gbc_btnClearLabels.gridx = 0;
			gbc_btnClearLabels.gridy = 1;
			pnlLabels.add(btnClearLabels, gbc_btnClearLabels);
			JButton btnSaveLabels = new JButton("Save labels");
			GridBagConstraints gbc_btnSaveLabels = new GridBagConstraints();
			gbc_btnSaveLabels.fill = GridBagConstraints.VERTICAL;
			gbc_btnSaveLabels.insets = new Insets(0, 0, 0, 5);
			gbc_btnSaveLabels.gridx = 1;
			gbc_btnSaveLabels.gridy = 1;
			pnlLabels.add(btnSaveLabels, gbc_btnSaveLabels);
			JButton btnOpenLabels = new JButton("Open labels");
			GridBagConstraints gbc_btnOpenLabels = new GridBagConstraints();
			gbc_btnOpenLabels.fill = GridBagConstraints.VERTICAL;
			gbc_btnOpenLabels.insets = new Insets(0, 0, 0, 5);
			gbc_btnOpenLabels.gridx = 2;
			gbc_btnOpenLabels.gridy = 1;
			pnlLabels.add(btnOpenLabels, gbc_btnOpenLabels);
			{
				mBtnAddLabel = new JButton("Add label");
				GridBagConstraints gbc_btnAddLabel = new GridBagConstraints();
				gbc_btnAddLabel.insets = new Insets(0, 0, 0, 5);
				gbc_btnAddLabel.gridx = 3;
				gbc_btnAddLabel.gridy = 1;
				pnlLabels.add(mBtnAddLabel, gbc_btnAddLabel);
				mBtnAddLabel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						//show the dialog on a separate thread
						Thread newThread = new Thread (new Runnable() {
							@Override
							public void run() {
								// The dialog is parented to this panel's window and receives the
								// four serial dialogs; its result is added to the table back on
								// the event thread, with no automatic print.
								DlgLabel dlg=new DlgLabel(
										(Frame)SwingUtilities.getWindowAncestor(PnlTest.this),
										mCtrl,
										mDlgSerialDamH,
										mDlgSerialDamL,
										mDlgSerialIdam1,
										mDlgSerialIdam2);
								if(dlg.showDialog()) {
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											addToTable(dlg.getDeviceType(),
													dlg.getTrackingNumber(),
													dlg.getDeviceUid(),
													dlg.getDeviceSerialNumber(),
													false);
										}
									});
								}
							}
						});
						newThread.start();
					}
				});
			}
			{
				JButton btnPrintLabels = new JButton("Print labels");
				GridBagConstraints gbc_btnPrintLabels = new GridBagConstraints();
				gbc_btnPrintLabels.insets = new Insets(0, 0, 0, 5);
				gbc_btnPrintLabels.fill = GridBagConstraints.VERTICAL;
				gbc_btnPrintLabels.gridx = 4;
				gbc_btnPrintLabels.gridy = 1;
				pnlLabels.add(btnPrintLabels, gbc_btnPrintLabels);
				{
					JButton btnSetPrinter = new JButton("Set printer");
					btnSetPrinter.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onSetPrinter();
						}
					});
					GridBagConstraints gbc_btnSetPrinter = new GridBagConstraints();
					gbc_btnSetPrinter.insets = new Insets(0, 0, 0, 5);
					gbc_btnSetPrinter.gridx = 5;
					gbc_btnSetPrinter.gridy = 1;
					pnlLabels.add(btnSetPrinter, gbc_btnSetPrinter);
				}
				{
					mBtnDiscoverAndPrint = new JButton("Discover and print");
					mBtnDiscoverAndPrint.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Each device the dialog reports is printed at once as a single label;
							// nothing is added to the table.
							DlgDiscoverAndPrint dlg=new DlgDiscoverAndPrint(
									(Frame)SwingUtilities.getWindowAncestor(PnlTest.this),
									mCtrl,
									new DlgDiscoverAndPrint.IDlgDiscoverAndPrint() {
										@Override
										public void onDeviceFound(BmdamType type,String id,String serial) {
											List<LabelGenerator.LabelData> labels = new ArrayList<>();
											labels.add(new LabelGenerator.LabelData(type, id, serial));
											printLabels(labels);
										}
									});
							dlg.showDialog();
						}
					});
					GridBagConstraints gbc_BtnDiscoverAndPrint = new GridBagConstraints();
					gbc_BtnDiscoverAndPrint.insets = new Insets(0, 0, 0, 5);
					gbc_BtnDiscoverAndPrint.gridx = 6;
					gbc_BtnDiscoverAndPrint.gridy = 1;
					pnlLabels.add(mBtnDiscoverAndPrint, gbc_BtnDiscoverAndPrint);
				}
				{
					mCheckBoxAutomaticPrint = new JCheckBox("Automatic print");
					GridBagConstraints gbc_CheckBoxAutomaticPrint = new GridBagConstraints();
					gbc_CheckBoxAutomaticPrint.insets = new Insets(0, 0, 0, 5);
					gbc_CheckBoxAutomaticPrint.gridx = 7;
					gbc_CheckBoxAutomaticPrint.gridy = 1;
					pnlLabels.add(mCheckBoxAutomaticPrint, gbc_CheckBoxAutomaticPrint);
				}
				btnPrintLabels.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    onPrintLabelsClick();
					}
				});
			}
			btnOpenLabels.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//open
					File file=FileChooser.openFile(PnlTest.this, mPrefs, "KEY_LAST_PATH", "XLS file", "xls");
					// Open and Save pass the same literal preference key to FileChooser, so they
					// share whatever FileChooser keeps under it.
					if(file==null)
						return;
					BufferedReader reader=null;
					try {
						reader = new BufferedReader(new FileReader(file));
						//do not consider first line
						String line=reader.readLine(); 
						// Expects the tab-separated layout Save labels writes: number, type, UID
						// in hex, serial. The number is passed as the tracking number, so
						// non-empty numbers stay as row labels; each row also goes through the
						// duplicate check and overwrites the stored last serial for its type.
						while((line=reader.readLine())!=null) {
							String[] split=line.split("\t");
							// The type text is converted back with BmdamType.fromString and the
							// UID is parsed as hexadecimal, e.g. "00001A2B" gives 0x1A2B.
							addToTable(
									BmdamType.fromString(split[1]),
									split[0],
									Long.parseLong(split[2],16), 
									split[3],
									false
									);
						}
						reader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						if(reader!=null)
							try { reader.close(); } catch (IOException e2) {}
					}
				}
			});
			btnSaveLabels.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					File file=FileChooser.saveFile(PnlTest.this, mPrefs, "KEY_LAST_PATH", "XLS file", "xls");				
					if(file==null)
						return;
					FileWriter writer=null;
					try {
						writer = new FileWriter(file);
						// Header matching the four columns that Open labels reads back; Open skips
						// this first line.
						writer.write("#\tTYPE\tUID\tSERIAL\r\n");
						// Values are written in their string form, so the type column holds
						// BmdamType's text, which Open parses back with fromString.
						for(int i=0; i<mTableModel.getRowCount(); i++) {
							writer.write(mTableModel.getValueAt(i, 0)+"\t"); //NUMBER
							writer.write(mTableModel.getValueAt(i, 1)+"\t"); //TYPE
							writer.write(mTableModel.getValueAt(i, 2)+"\t"); //UID
							writer.write(mTableModel.getValueAt(i, 3)+"\r\n");   //SERIAL
						}
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(PnlTest.this, "Labels could not be saved:\r\n"+e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					} finally {
						if(writer!=null)
							try { writer.close(); } catch (IOException e2) {}
					}
				}
			});
		}
		

	}

	//-----------------------------------------------------------------------------------------
	//test stuff
	//-----------------------------------------------------------------------------------------
	private void onTestClick(BmdamType deviceType) { 
		// Switches the GUI into test mode on the event thread before the worker starts, so Cancel
		// is live and the cancel flag is already cleared when the sequence begins.
		enterTestMode();
		Thread newThread = new Thread (new Runnable() {
			@Override
			public void run() {
				//header
				appendToTextArea("--------------------------------------------------------\r\n");
				appendToTextArea("        Testing "+deviceType+"\r\n\r\n");
				//test process
				try {
					// Any failure, including a failed limit check or a cancel, lands in this
					// catch; the error dialog blocks this worker until acknowledged, and the
					// outputs are switched off only after that.
					testDevice(deviceType);
				} catch (Exception ex) {
					exitTestMode();
					appendToTextArea("Error: "+ex.getMessage()+"\r\n");
					JOptionPane.showMessageDialog(
							PnlTest.this, 
							"Test failed with the following error:\r\n"+ex.getMessage(),
							"Error",
							JOptionPane.ERROR_MESSAGE);
				}
				//final stuff
				try {
					// Runs after both success and failure, so the fixture is always left with
					// every output off when this call succeeds.
					mCtrl.setOutputs(
							false, //pwrEn
							false, //pwr12En
							false, //meas12En
							false, //duEn
							false, //clampInmOn
							false, //clampNInOn
							false, //clampPInOn
							false, //rtuRiOn
							false //isRiShortCircuit
					);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
				appendToTextArea("--------------------------------------------------------\r\n");
				// Also reached after the error branch already called it; it only resets controls,
				// so calling it twice leaves the same state.
				exitTestMode();
			}
		});
		newThread.start();
	}
	
	/**
	 * Starts from all outputs off, then dispatches by family; a type that is neither a DAM nor an
	 * IDAM falls to default and does nothing. Exceptions propagate to onTestClick.
	 */
	private void testDevice(BmdamType deviceType) throws Exception {
		mCtrl.setOutputs(
				false, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		);
		switch(deviceType) {
		case DAM_H: 
		case DAM_L:
			testDam(deviceType);
			break;
		case IDAM_1:
		case IDAM_2:
		case IDAM_3:
		case IDAM:
			testIdam(deviceType);
			break;
		default:
			break;
		}
	}	

	private void testIdam(BmdamType deviceType) throws Exception {
		// The legacy IDAM is flashed and checked as IDAM_1, so the reassigned deviceType also
		// selects the IDAM_1 serial dialog and report folder; only the table entry keeps IDAM.
		final boolean isOldIdam=deviceType==BmdamType.IDAM;
		if(isOldIdam)
			deviceType=BmdamType.IDAM_1;
		//power up device
		mCtrl.setOutputs(
				true, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		);
		delay(10); //wait for mcu reset
		appendToTextArea("\r\nProgramming device:\r\n");
		// Writes user data, bootloader and IDAM firmware; an STLink error code or a 10 s wait
		// without result throws and ends the test.
		programDevice(deviceType,true,true);
		mCtrl.setOutputs(
				false, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit					
		); //power down device
		delay(500);
		mCtrl.setOutputs(
				true, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				true, //rtuRiOn
				false //isRiShortCircuit
		); //power up device
		//check comunication: Get IDAM info
		PktTestIdamInfo pktIdamInfo=getIdamInfo(0xFFFFFFFFL,10000);
		System.out.println(pktIdamInfo);
		// The first request used 0xFFFFFFFF because the UID is not known yet; the reply's RF
		// source becomes the UID for every later request. Both the header device type and the IDAM
		// variant must match the button pressed.
		if(DeviceType.IDAM!=pktIdamInfo.getBmPktHeader().getDeviceType())
			throw new Exception("Found "+pktIdamInfo.getBmPktHeader().getDeviceType()+" while looking for IDAM");
		if(deviceType!=pktIdamInfo.getIdamInfo().getIdamType())
				throw new Exception("Found "+pktIdamInfo.getIdamInfo().getIdamType()+" while looking for "+deviceType);
		final long deviceUid=pktIdamInfo.getRfHeader().getSrc();
		appendToTextArea("Found "+deviceType+" with ID:"+getUidString(deviceUid)+" ("+Info.getIdamFwInfo()+")\r\n");

		// The header carries placeholders for tracking number and serial, replaced at the end once
		// both are known.
		String strReport=reportHeader(deviceType,deviceUid,Info.getIdamFwInfo());
		//power up and enable clamp to measure current and voltage over resistor
		mCtrl.setOutputs(
				true, //pwrEn
				true, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				true, //rtuRiOn
				false //isRiShortCircuit
		);	
		// Two seconds let the supply settle before one sample of the fixture's analog values;
		// getMeasI is scaled to mA, so 0.031 becomes 31 and passes the 20 to 40 window.
		delay(2000);
		AnalogValues values=mCtrl.getAnalogValues();
		System.out.println(values);
		strReport+=test(
				"IDAM current",
				"%.0fmA",
				values.getMeasI()*1000,
				20,
				40);
		//check external 12V voltage
		switch(deviceType) {
		// IDAM-1 and IDAM-2 share the 8.5 to 9.5 V window while IDAM-3 expects 10 to 11 V; the
		// plain IDAM never reaches the default because it was mapped to IDAM_1.
		case IDAM_1:
			strReport+=test(
					"CLAMP voltage",
					"%.2fV",
					values.getClampMeasU(),
					8.5,
					9.5);
			break;
		case IDAM_2:
			strReport+=test(
					"CLAMP voltage",
					"%.2fV",
					values.getClampMeasU(),
					8.5,
					9.5);
			break;
		case IDAM_3:
			strReport+=test(
					"CLAMP voltage",
					"%.2fV",
					values.getClampMeasU(),
					10,
					11);
			break;
		default:
			throw new Exception("Unknown idam type selected");
		}	
		//Check RSSI between IDAM to BMUTIL
		double rssiToIdamAccumulator=0;
		// Each of the 16 requests adds the device's reading of the link and the fixture's reading
		// of the reply; one missing reply within 4 s aborts the whole test. Both averages must lie
		// in -60 to 0 dBm.
		double rssiFromIdamAccumulator=0;
		for(int i=0;i<RF_TEST_CYCLES;i++) {
			pktIdamInfo=getIdamInfo(deviceUid,4000);
			rssiToIdamAccumulator+=pktIdamInfo.getIdamInfo().getRssiCuToDam();
			rssiFromIdamAccumulator+=pktIdamInfo.getRfHeader().getRssi();
		}
		strReport+=test(
				"RF rssi to IDAM",
				"%.0fdbm",
				rssiToIdamAccumulator/RF_TEST_CYCLES,
				-60,
				0);
		strReport+=test(
				"RF rssi from IDAM",
				"%.0fdbm",
				rssiFromIdamAccumulator/RF_TEST_CYCLES,
				-60,
				0);
		//check blinking led
		forceIo(deviceUid,ForceIo.LedState.FORCE_BLINK,ForceIo.TempSwitchState.FORCE_INTERNAL,4000);
		appendToTextArea(String.format("Forced led blinking\r\n"));
		// The operator judges the LED; answering No or closing the dialog gives false, so the test
		// fails and throws.
		strReport+=test(
				"IDAM led",
				JOptionPane.showConfirmDialog(
						this,
						"Is led blinking?",
						"Led",
						JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION);
		//check internal temperature
		if(!isOldIdam) { //not checked on the old IDAM
			// Checked only on the newer IDAM types, with a 15 to 30 °C window.
			delay(500);
			pktIdamInfo=getIdamInfo(deviceUid,4000);	
			strReport+=test(
					"Internal temperature",
					"%.1f°C",
					pktIdamInfo.getIdamInfo().getSampleDataIdam().getTemperatureActual(),
					15,
					30);
		}
		//check voltage and current measurements
		switch(deviceType) {
		// Three fixture states, each followed by a 500 ms settling delay and one reading: current
		// near zero within ±0.41 A, then 41 to 42.2 A, then -42.2 to -41 A.
		case IDAM_1:
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    false, //meas12En
                    true, //duEn
                    false, //clampInmOn
                    true, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(500);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN-=IN+=1.25V]",
                    "%.2fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -0.41,
                    0.41);
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    true, //meas12En
                    false, //duEn
                    true, //clampInmOn
                    false, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(500);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN-=1V, IN+=1.5]",
                    "%.1fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    41,
                    42.2);
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    true, //meas12En
                    true, //duEn
                    true, //clampInmOn
                    true, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(500);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN+=1.5V, IN-=1]",
                    "%.1fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -42.2,
                    -41);			
			break;
		// Same three states and windows as IDAM-1, but each waits 3 s before the reading.
		case IDAM_2:
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    false, //meas12En
                    true, //duEn
                    false, //clampInmOn
                    true, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(3000);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN-=IN+=1.25V]",
                    "%.2fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -0.41,
                    0.41);
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    true, //meas12En
                    false, //duEn
                    true, //clampInmOn
                    false, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(3000);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN-=1V, IN+=1.5]",
                    "%.1fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    41,
                    42.2);
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    true, //meas12En
                    true, //duEn
                    true, //clampInmOn
                    true, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(3000);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN+=1.5V, IN-=1]",
                    "%.1fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -42.2,
                    -41);	
            break;
		// Two states only, each read after 500 ms: -3 to -1 A with clampInmOn alone, then -28 to
		// -24 A with clampNInOn added.
		case IDAM_3:
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    false, //meas12En
                    false, //duEn
                    true, //clampInmOn
                    false, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(500);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN+=2.4V]",
                    "%.2fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -3,
                    -1);
			//set clamp inputs, wait for convergence of the measurements and check value
            mCtrl.setOutputs(
                    true, //pwrEn
                    true, //pwr12En
                    false, //meas12En
                    false, //duEn
                    true, //clampInmOn
                    true, //clampNInOn
                    false, //clampPInOn
                    false, //rtuRiOn
                    false //isRiShortCircuit
            );
            delay(500);
            pktIdamInfo=getIdamInfo(deviceUid,10000);	
            System.out.println(pktIdamInfo);
            strReport+=test(
                    "Clamp current[IN+=0.8V]",
                    "%.2fA",
                    pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(),
                    -28,
                    -24);
			break;
		default:
			throw new Exception("Unknown idam type selected");
		}
		//set batch serial (only dlg when necessary)
		final String strSerial=getBatchSerial(deviceUid,deviceType,true);
		//set serial on report
		strReport=strReport.replace("xxxx.xxx.xx.xxxxx.xxxxx",strSerial);
		//prod tracking input dialog
		final String productionTrackingNumber=JOptionPane.showInputDialog(this,"Enter production tracking number");
		// Cancelling the tracking dialog yields null, which leaves the placeholder in the report
		// and makes addToTable number the row by position.
		if(productionTrackingNumber!=null)
			strReport=strReport.replace("productionTrackingNumber",productionTrackingNumber);
		// The Automatic print box decides whether addToTable prints the label straight away.
		if(isOldIdam)
			addToTable(BmdamType.IDAM, productionTrackingNumber, deviceUid, strSerial,mCheckBoxAutomaticPrint.isSelected());
		else
			addToTable(deviceType, productionTrackingNumber, deviceUid, strSerial,mCheckBoxAutomaticPrint.isSelected());
		appendToTextArea("S/N: "+strSerial+"\r\n");        	
		//save report
		File fileReport=new File(mReportsRootPath+"/"+deviceType+"/"+getFileName(deviceType, deviceUid));
		fileReport.getParentFile().mkdirs();
		FileWriter writer=new FileWriter(fileReport);
		writer.write(strReport);
		writer.close();
		appendToTextArea("Report saved to "+fileReport.getAbsolutePath()+"\r\n");        		
	}	
	
	/**
	 * Programs and then checks a DAM in this order: supply current, RF link, LED, internal
	 * temperature, external temperature open and with resistor, supply voltage, and Ri on a
	 * resistor and on a short. Each check appends a report row, and the first failure throws and
	 * ends the sequence.
	 */
	private void testDam(BmdamType deviceType) throws Exception {
		//power up and read the analog values
		mCtrl.setOutputs(
				true, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				true, //rtuRiOn
				false //isRiShortCircuit
		);	
		// This first reading is only printed to the console; no limit is applied to it.
		AnalogValues testValues=mCtrl.getAnalogValues();
		System.out.println(testValues);
		delay(10); //wait for mcu reset
		//program device (also write option bytes)
		appendToTextArea("\r\nProgramming device:\r\n");
		programDevice(deviceType,true,true); 
		//power down and power up to reset mcu
		mCtrl.setOutputs(
				false, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit					
		); //power down device
		delay(1000);
		mCtrl.setOutputs(
				true, //pwrEn
				false, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		); //power up device
		//check comunication: Get DAM info
		PktTestDamInfo pktDamInfo=getDamInfo(0xFFFFFFFFL,10000);
		System.out.println(pktDamInfo);
		// As for the IDAM, the UID comes from the reply's RF source, and both family and variant
		// must match the button pressed.
		if(DeviceType.DAM!=pktDamInfo.getBmPktHeader().getDeviceType())
			throw new Exception("Found "+pktDamInfo.getBmPktHeader().getDeviceType()+" while looking for DAM");
		if(deviceType!=pktDamInfo.getDamInfo().getDamType())
				throw new Exception("Found "+pktDamInfo.getDamInfo().getDamType()+" while looking for "+deviceType);
		final long deviceUid=pktDamInfo.getRfHeader().getSrc();
		appendToTextArea("Found "+deviceType+" with ID:"+getUidString(deviceUid)+" ("+Info.getDamFwInfo()+")\r\n");
		
		String strReport=reportHeader(deviceType,deviceUid,Info.getDamFwInfo());
		//power up
		final boolean is12V=deviceType==BmdamType.DAM_H;
		// Only DAM-H gets the 12 V supply; is12V is repeated in every later output state so the
		// supply stays as chosen for the whole sequence.
		mCtrl.setOutputs(
				true, //pwrEn
				is12V, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		);	
		delay(2000);
		AnalogValues values=mCtrl.getAnalogValues();
		System.out.println(values);
		// Current windows differ by variant: 28 to 40 mA for DAM-H and 26 to 56 mA for DAM-L.
		switch(deviceType) {
		case DAM_H:
			strReport+=test(
					"DAM current",
					"%.0fmA",
					values.getMeasI()*1000,
					28,
					40);
			break;
		case DAM_L:
			strReport+=test(
					"DAM current",
					"%.0fmA",
					values.getMeasI()*1000,
					26,
					56);
			break;
		default:
			throw new Exception("Unknown dam type selected");
		}	
		//Check RSSI between DAM and BMUTIL
		double rssiToDamAccumulator=0;
		double rssiFromDamAccumulator=0;
		for(int i=0;i<RF_TEST_CYCLES;i++) {
			pktDamInfo=getDamInfo(deviceUid,4000);
			rssiToDamAccumulator+=pktDamInfo.getDamInfo().getRssiCuToDam();
			rssiFromDamAccumulator+=pktDamInfo.getRfHeader().getRssi();
		}
		strReport+=test(
				"RF rssi to DAM",
				"%.0fdbm",
				rssiToDamAccumulator/RF_TEST_CYCLES,
				-60,
				0);
		strReport+=test(
				"RF rssi from DAM",
				"%.0fdbm",
				rssiFromDamAccumulator/RF_TEST_CYCLES,
				-60,
				0);
		//check blinking led
		forceIo(deviceUid,ForceIo.LedState.FORCE_BLINK,ForceIo.TempSwitchState.FORCE_INTERNAL,4000);
		// The operator judges the LED; any answer other than Yes fails the test and throws.
		strReport+=test(
				"DAM led",
				JOptionPane.showConfirmDialog(
						this,
						"Is led blinking?",
						"Led",
						JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION);
		//check internal temperature
		forceIo(deviceUid,ForceIo.LedState.FORCE_BLINK,ForceIo.TempSwitchState.FORCE_INTERNAL,4000);
		// The LED and internal temperature source were forced again just before, and 500 ms pass
		// before the reading is taken.
		delay(500);
		pktDamInfo=getDamInfo(deviceUid,4000);	
		strReport+=test(
				"Internal temperature",
				"%.1f°C",
				pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(),
				10,
				30);
		//check external temperature with no tpi
		forceIo(deviceUid,ForceIo.LedState.FORCE_BLINK,ForceIo.TempSwitchState.FORCE_EXTERNAL,4000);
		// With the temperature source forced to external and clampPInOn set, the open-circuit
		// reading must sit between -34 and -31.5 °C; adding isRiShortCircuit in the next state
		// must bring it to 10 to 20 °C.
		mCtrl.setOutputs(
				true, //pwrEn
				is12V, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				true, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		);	
		delay(500);
		pktDamInfo=getDamInfo(deviceUid,4000);	
		strReport+=test(
				"External temperature with open circuit",
				"%.1f°C",
				pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(),
				-34,
				-31.5);
		//check external temperature with resistor
		mCtrl.setOutputs(
				true, //pwrEn
				is12V, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				true, //clampPInOn
				false, //rtuRiOn
				true //isRiShortCircuit
		);	
		delay(500);
		pktDamInfo=getDamInfo(deviceUid,4000);	
		strReport+=test(
				"External temperature with 10k resistor",
				"%.1f°C",
				pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(),
				10,
				20);
		//check voltage measurement
		mCtrl.setOutputs(
				true, //pwrEn
				is12V, //pwr12En
				false, //meas12En
				false, //duEn
				false, //clampInmOn
				false, //clampNInOn
				false, //clampPInOn
				false, //rtuRiOn
				false //isRiShortCircuit
		);	
		// The voltage is read with all clamp and Ri outputs off: 10.5 to 11.9 V for DAM-H, 4.5 to
		// 5.5 V for DAM-L.
		delay(500);
		pktDamInfo=getDamInfo(deviceUid,4000);	
		switch(deviceType) {
		case DAM_H:
			strReport+=test(
					"Voltage measurement",
					"%.1fV",
					pktDamInfo.getDamInfo().getSampleDataDam().getVoltageActual(),
					10.5,
					11.9);
			break;
		case DAM_L:
			strReport+=test(
					"Voltage measurement",
					"%.1fV",
					pktDamInfo.getDamInfo().getSampleDataDam().getVoltageActual(),
					4.5,
					5.5);
			break;
		default:
			throw new Exception("Unknown dam type selected");
		}	
		//check Ri measurement on resistor
		int riRetries=1;
		// Up to four attempts: any exception, whether no reply, an out-of-range value or a cancel,
		// is caught and retried until riRetries reaches 4, then rethrown. Since test throws before
		// returning, the report only gains the row of a passing attempt; after a cancel every
		// delay throws at once, so the loop still ends quickly.
		while(true) {
			try {
				mCtrl.setOutputs(
						true, //pwrEn
						is12V, //pwr12En
						false, //meas12En
						false, //duEn
						false, //clampInmOn
						false, //clampNInOn
						true, //clampPInOn
						false, //rtuRiOn
						false //isRiShortCircuit
				);	
				delay(100); // the device requires some time on touch
				// The measurement is started on the device, given 2 s to converge and then read
				// from the next info packet; it must lie in 3 to 30 mOhm.
				startRiMeasurement(deviceUid, 4000);
				delay(2000); //time for convergence
				pktDamInfo=getDamInfo(deviceUid,4000);	
				strReport+=test(
						"Ri measurement on resistor",
						"%.1fmOhm",
						pktDamInfo.getDamInfo().getSampleDataDam().getRiActual(),
						3,
						30);
				break;
			}catch(Exception ex){
				if (riRetries>=4) {
					throw ex;
				}
				//else retry
				riRetries++;
			}
		}
		//check Ri measurement on short
		int shortRetries=1;
		// Same four-attempt loop for the short; the reading must lie in 0 to 3 mOhm.
		while(true) {
			try {
				mCtrl.setOutputs(
						true, //pwrEn
						is12V, //pwr12En
						false, //meas12En
						false, //duEn
						false, //clampInmOn
						false, //clampNInOn
						true, //clampPInOn
						true, //rtuRiOn
						false //isRiShortCircuit
				);	
				// The first call set clampPInOn and rtuRiOn together; this one clears clampPInOn,
				// so the measurement runs with rtuRiOn alone.
				mCtrl.setOutputs(
						true, //pwrEn
						is12V, //pwr12En
						false, //meas12En
						false, //duEn
						false, //clampInmOn
						false, //clampNInOn
						false, //clampPInOn
						true, //rtuRiOn
						false //isRiShortCircuit
				);	
				delay(100); // the device requires some time on touch
				startRiMeasurement(deviceUid, 4000);
				delay(2000); //time for convergence
				pktDamInfo=getDamInfo(deviceUid,4000);	
				strReport+=test(
						"Ri measurement on short",
						"%.1fmOhm",
						pktDamInfo.getDamInfo().getSampleDataDam().getRiActual(),
						0,
						3);
				break;
			}catch(Exception ex) {
				if(shortRetries>=4) {
					throw ex;
				}
				//else retry
				shortRetries++;
			}
		}
		//set batch serial (only dlg when necessary)
		final String strSerial=getBatchSerial(deviceUid,deviceType,true);
		//set serial on report
		strReport=strReport.replace("xxxx.xxx.xx.xxxxx.xxxxx",strSerial);
		//prod tracking input dialog
		final String productionTrackingNumber=JOptionPane.showInputDialog(this,"Enter production tracking number");
		// A null tracking number from a cancelled dialog leaves the placeholder in the report.
		if(productionTrackingNumber!=null)
			strReport=strReport.replace("productionTrackingNumber",productionTrackingNumber);
		// Unlike the IDAM path, the variant is recorded as it is, since every DAM button passes
		// its own type.
		addToTable(deviceType, productionTrackingNumber, deviceUid, strSerial,mCheckBoxAutomaticPrint.isSelected());
		appendToTextArea("S/N: "+strSerial+"\r\n");        	
		//save report
		File fileReport=new File(mReportsRootPath+"/"+deviceType+"/"+getFileName(deviceType, deviceUid));
		fileReport.getParentFile().mkdirs();
		FileWriter writer=new FileWriter(fileReport);
		writer.write(strReport);
		writer.close();
		System.out.printf(strReport);
		appendToTextArea("Report saved to "+fileReport.getAbsolutePath()+"\r\n");
	}

	/**
	 * Retries the controller's request until one succeeds, the deadline passes or Cancel is
	 * pressed, sleeping 500 ms after each failure. The deadline is checked only between attempts,
	 * so a slow call can overrun it; with fast failures a 4000 ms timeout allows about eight
	 * attempts. The message tells cancel apart from timeout.
	 */
	private PktTestDamInfo getDamInfo(long uid, int timeout) throws Exception {
		long timer=System.currentTimeMillis()+timeout;
		while(mIsTestCanceled==false && System.currentTimeMillis()<timer) {
			try {
				return mCtrl.getDamInfo(uid);
			}catch(Exception ex) {
				//do nothing
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		if(mIsTestCanceled==true)
			throw new Exception("User canceled");
		else
			throw new Exception("No reply");
	}
	
	/**
	 * Same pattern with a 250 ms pause, so a 4000 ms timeout with fast failures allows about
	 * sixteen attempts.
	 */
	private PktTestIdamInfo getIdamInfo(long uid, int timeout) throws Exception {
		long timer=System.currentTimeMillis()+timeout;
		while(mIsTestCanceled==false && System.currentTimeMillis()<timer) {
			try {
				return mCtrl.getIdamInfo(uid);
			}catch(Exception ex) {
				//do nothing
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {}
		}
		if(mIsTestCanceled==true)
			throw new Exception("User canceled");
		else
			throw new Exception("No reply");
	}	
	
	/**
	 * Same retry pattern for a command with no reply value: success is simply the controller call
	 * returning without an exception.
	 */
	private void forceIo(long uid, ForceIo.LedState ledState, ForceIo.TempSwitchState tempSwitchState, int timeout) throws Exception {
		long timer=System.currentTimeMillis()+timeout;
		while(mIsTestCanceled==false && System.currentTimeMillis()<timer) {
			try {
				mCtrl.forceIo(uid,ledState,tempSwitchState);
				return;
			}catch(Exception ex) {
				//do nothing
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {}
		}
		if(mIsTestCanceled==true)
			throw new Exception("User canceled");
		else
			throw new Exception("No reply");
	}
	
	/**
	 * Same retry pattern for starting the Ri measurement; testDam waits afterwards for the result
	 * to converge.
	 */
	private void startRiMeasurement(long uid, int timeout) throws Exception{
		long timer=System.currentTimeMillis()+timeout;
		while(mIsTestCanceled==false && System.currentTimeMillis()<timer) {
			try {
				mCtrl.startRiMeasurement(uid);
				return;
			}catch(Exception ex) {
				//do nothing
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {}
		}
		if(mIsTestCanceled==true)
			throw new Exception("User canceled");
		else
			throw new Exception("No reply");
	}

	/**
	 * Runs three STLink steps in order: user data, the bootloader hex, then the family firmware.
	 * Each step clears the queue, starts the process with this panel as listener and waits up to
	 * 10 s for onProcessFinished to post the exit code; no code in time throws, and a non-zero
	 * code throws with its value. The firmware step always passes false for massErase.
	 */
	private void programDevice(BmdamType deviceType, boolean massErase, boolean reset) throws Exception {
		// The user data value is 0xFF, or 0x5D when Hash ID is selected.
		int value=0xff;
		if(mCheckHashId.isSelected())
			value=0x5D;
		//the programmer is started and blocked until the programm finish, then the stllink will post the result in the queue
		mStlinkResultQueue.clear();
		StLinkCli.writeUserData0(value,this);
		Integer optionResult=mStlinkResultQueue.poll(10000, TimeUnit.MILLISECONDS);
		if(optionResult==null)
			throw new Exception("Write option bytes error");
		if(optionResult.intValue()!=0)
			throw new Exception("Write option bytes finished with error code "+optionResult.intValue());
		mStlinkResultQueue.clear();
		StLinkCli.programm("com/ixnorel/bm4/resources/firmware/bl-bmdam-release.hex",massErase,reset,this);
		Integer hexResult=mStlinkResultQueue.poll(10000, TimeUnit.MILLISECONDS);
		if(hexResult==null)
			throw new Exception("Programming device error");
		if(hexResult.intValue()!=0)
			throw new Exception("Programming device finished with error code "+hexResult.intValue());
		mStlinkResultQueue.clear();
		// The firmware path is chosen from the variant's DeviceType, so every DAM variant gets the
		// DAM image and every IDAM variant the IDAM image; any other family throws before a
		// process is started.
		if(deviceType.getDeviceType()==DeviceType.IDAM)
			StLinkCli.programm(Info.getPathIdamFw(),false,reset,this);
		else if(deviceType.getDeviceType()==DeviceType.DAM)
			StLinkCli.programm(Info.getPathDamFw(),false,reset,this);
		else
			throw new Exception("Device "+deviceType+" non supported");
		Integer firmwareResult=mStlinkResultQueue.poll(10000, TimeUnit.MILLISECONDS);
		if(firmwareResult==null)
			throw new Exception("Programming device error");
		if(firmwareResult.intValue()!=0)
			throw new Exception("Programming device finished with error code "+firmwareResult.intValue());
	}

	/**
	 * Builds the tab-separated report header and the column titles of the result rows that test
	 * appends.
	 */
	private String reportHeader(BmdamType deviceType, long uid, FwInfo fwInfo) {
		String report = "";
		report+="SW version:"+"\t"+Info.getSwVersion()+"\r\n";
		report+="FW version:"+"\t"+fwInfo.getVersion()+"\t"+fwInfo.getDate()+"\t"+fwInfo.getTime()+"\r\n";
		report+="Device type:"+"\t"+deviceType+"\r\n";
		// This literal and the serial mask below are later swapped by String.replace, so they must
		// stay exactly as the test methods expect.
		report+="Production tracking:"+"\t"+"productionTrackingNumber"+"\r\n";
		report+="UID:"+"\t"+getUidString(uid)+"\r\n";
		report+="S/N:"+"\t"+"xxxx.xxx.xx.xxxxx.xxxxx"+"\r\n";
		report+="Date:"+"\t"+getDate()+"\r\n";
		report+="\r\n";
		report+="TestName\tResult\tValue\tMin threshold\tMax threshold\r\n";
		return report;
	}
	
	/**
	 * Logs PASS or FAIL, then throws on FAIL, so a returned row always reads PASS.
	 */
	private String test(String strName, boolean result) throws Exception {
		appendToTextArea(strName+": "+(result?"PASS":"FAIL")+"\t\r\n");        		
		String row=strName+"\t"+(result?"PASS":"FAIL")+"\t\r\n";
		if(result==false)
			throw new Exception(strName+" failed");
		return row;
	}

	/**
	 * Bounds are inclusive. Example: "DAM current", "%.0fmA", 31.4, 28, 40 logs a PASS line with
	 * 31mA, 28mA and 40mA and returns the row "DAM current", PASS, 31mA, 28mA, 40mA joined by
	 * tabs; a value of 41 logs FAIL and throws "DAM current failed".
	 */
	private String test(String strName, String unitFormat, double value, double min, double max) throws Exception {
		boolean result=true;
		if((value<min) || (value>max)) {
			result=false;
		}
		appendToTextArea(strName+": "+(result?"PASS":"FAIL")+
				", Value:"+String.format(unitFormat,value)+
				", MinTh:"+String.format(unitFormat,min)+
				", MaxTh:"+String.format(unitFormat,max)+"\t\r\n");
		String row=strName+"\t"+
					(result?"PASS":"FAIL")+"\t"+
					String.format(unitFormat,value)+"\t"+
					String.format(unitFormat,min)+"\t"+
					String.format(unitFormat,max)+"\t\r\n";
		if(result==false)
			throw new Exception(strName+" failed");
		return row;
	}
	
	/**
	 * Masking keeps the low 32 bits, so -1L and 0xFFFFFFFFL both give "FFFFFFFF", and 0x1A2B gives
	 * "00001A2B"; the table's duplicate check compares these strings.
	 */
	private String getUidString(long uid) {
		return String.format("%08X",(uid&0xffffffffL)); //force unsigned representation
	}

	/**
	 * get the serial for the selected device type, the first time open a dialog to set the serial
	 * @param uid
	 * @param deviceType
	 * @param writeToDevice
	 * @return the serial, empty if not available or not written to the device
     **/
	private String getBatchSerial(long uid,BmdamType deviceType, boolean writeToDevice) {
		// IDAM shares the IDAM-1 dialog and flag; IDAM-3 and any other type reach default and get
		// an empty serial without dialog or device write.
		DlgSerial dlgSerial=null;
		switch(deviceType){
		case DAM_H:
			dlgSerial=mDlgSerialDamH;
			if(mIsFirstSerialDamH) {
				mIsFirstSerialDamH=false;
				dlgSerial.showDialog();
			}
			break;
		case DAM_L:
			dlgSerial=mDlgSerialDamL;
			if(mIsFirstSerialDamL) {
				mIsFirstSerialDamL=false;
				dlgSerial.showDialog();
			}
			break;
		case IDAM_1:
		case IDAM:
			dlgSerial=mDlgSerialIdam1;
			if(mIsFirstSerialIdam1) {
				mIsFirstSerialIdam1=false;
				dlgSerial.showDialog();
			}
			break;
		case IDAM_2:
			dlgSerial=mDlgSerialIdam2;
			if(mIsFirstSerialIdam2) {
				mIsFirstSerialIdam2=false;
				dlgSerial.showDialog();
			}
			break;
		default: 
			return "";
		}
		// The progressive number advances as soon as the serial is taken, whether or not the
		// device write succeeds.
		String serial=dlgSerial.getSerial();
		System.out.println(serial);
		dlgSerial.incrementProgressiveNumber();
		if(writeToDevice) {
            // attempts counts failures: failures at 0, 1 and 2 are retried, a failure at 3 returns
            // "", so four writes in all. Only IOException is retried; other exceptions propagate
            // to the test.
            int attempts=0;
            while(true){
                try {
                    mCtrl.writeSerial(uid, serial);
                    break;
                }catch(IOException ex){
                    ex.printStackTrace();
                    if(attempts>=3)
                        return "";
                    attempts++;
                }
            }
        }
		return serial;
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1; the result reads year/month/day with two-digit
	 * month and day.
	 */
	private String getDate() {
		Calendar calendar = new GregorianCalendar();
		String date=""+calendar.get(Calendar.YEAR);
		date+="/";
		date+=String.format("%02d",calendar.get(Calendar.MONTH)+1);
		date+="/";
		date+=String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
		return date;
	}

	/**
	 * Pattern year-month-day-HHhMMmSSs-type-UID.xls with the hour in 24-hour form; two reports for
	 * the same device within one second get the same name.
	 */
	private String getFileName(BmdamType deviceType, long uid) {
		Calendar calendar = new GregorianCalendar();
		String fileName=  
				String.format("%04d",calendar.get(Calendar.YEAR))+
				"-"+
				String.format("%02d",calendar.get(Calendar.MONTH)+1)+
				"-"+
				String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))+
				"-"+
				String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))+
				"h"+
				String.format("%02d",calendar.get(Calendar.MINUTE))+
				"m"+
				String.format("%02d",calendar.get(Calendar.SECOND))+
				"s"+
				"-"+
				deviceType+
				"-"+
				getUidString(uid)+
				".xls";
		return fileName;
	}
	
	/**
	 * Disables the main test, clear, path, add-label and discover buttons and shows Cancel with an
	 * indeterminate progress bar. Clearing mIsTestCanceled here, before the worker starts, keeps a
	 * Cancel from an earlier run from stopping the new one.
	 */
	private void enterTestMode() {
		mBtnCancel.setEnabled(true);
		mBtnCancel.setVisible(true);
		mProgress.setIndeterminate(true);
		mProgress.setVisible(true);
		mBtnTestDamL.setEnabled(false);
		mBtnTestDamH.setEnabled(false);
		mBtnTestIdam1.setEnabled(false);
		mBtnTestIdam2.setEnabled(false);
		mBtnClearText.setEnabled(false);
		mBtnSetReportsPath.setEnabled(false);
		mBtnAddLabel.setEnabled(false);
		mBtnDiscoverAndPrint.setEnabled(false);
		mIsTestCanceled=false;
	}
	
	/**
	 * Restores the controls disabled by enterTestMode; the cancel flag is left alone because the
	 * next enterTestMode resets it.
	 */
	private void exitTestMode() {
	    mBtnCancel.setVisible(false);
		mBtnCancel.setEnabled(false);
		mProgress.setVisible(false);
		mProgress.setIndeterminate(false);
		mBtnTestDamL.setEnabled(true);
		mBtnTestDamH.setEnabled(true);
		mBtnTestIdam1.setEnabled(true);
		mBtnTestIdam2.setEnabled(true);
		mBtnClearText.setEnabled(true);
		mBtnSetReportsPath.setEnabled(true);
		mBtnAddLabel.setEnabled(true);
		mBtnDiscoverAndPrint.setEnabled(true);
	}

	/**
	 * Sleeps in 1 ms steps so a Cancel is seen within about a millisecond, and then throws "User
	 * canceled" instead of returning, which unwinds the whole test. An InterruptedException is
	 * ignored and the wait continues.
	 */
	private void delay(int ms) throws Exception {
		long timer=System.currentTimeMillis()+ms;
		while(mIsTestCanceled==false && System.currentTimeMillis()<timer) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		if(mIsTestCanceled==true)
			throw new Exception("User canceled");		
	}

	/**
	 * Deferred to the event thread so the scroll happens after the new row has been laid out and
	 * the maximum includes it.
	 */
	private void setTableScrollToBottom() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mScrollTable.getVerticalScrollBar().setValue( mScrollTable.getVerticalScrollBar().getMaximum() );
			}
		});				
	}
	
	private void addToTable(BmdamType deviceType, final String productionTrackingNumber, long uid, String serial, final boolean printLabel) {
		// A negative UID becomes its unsigned 32-bit value before formatting, matching what the
		// table stores.
		uid=uid&0xffffffffL; //force unsigned
		String strUid= getUidString(uid);
		//check for already present UID
		for(int i=0;i<mTableModel.getRowCount();i++) {
			// Rows are compared by their formatted UID; on a match the operator decides, and the
			// search stops at the first match.
			String rowUid=(String)mTableModel.getValueAt(i, 2); //uid
			if(rowUid.compareTo(strUid)==0) {
				int result=JOptionPane.showConfirmDialog(PnlTest.this,"This UID is already present on the table @ row #"+(i+1)+". Would you like to insert the row anyway?","Warning",JOptionPane.YES_NO_OPTION);
			    if(result!=JOptionPane.YES_OPTION)
			    	return;
			    break;
			}
		}
		//add row to table
		String rowNumber=""+(mTableModel.getRowCount()+1);
		// Rows are numbered by position, e.g. the fourth row gets "4", unless a non-empty tracking
		// number is given, which replaces that number.
		if(productionTrackingNumber!=null && productionTrackingNumber.length()>0)
			rowNumber=productionTrackingNumber;
	    final Vector<Object> row = new Vector<>();
	    row.addElement(rowNumber);
	    row.addElement(deviceType);
	    row.addElement(strUid);
	    row.addElement(serial);
	    JButton btnRemove = new JButton("Remove");
	    row.addElement(btnRemove);
	    JButton btnPrint = new JButton("Print");
	    row.addElement(btnPrint);
	    mTableModel.addRow(row);
	    setTableScrollToBottom();
	    //listeners
	    btnRemove.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		System.out.println(row);
        		// Vector.remove uses equals, which compares elements; each row holds its own
        		// button instances, so only this row matches. Any cell edit still open on the
        		// clicked button is then ended.
        		if(mTableModel.getDataVector().remove(row)) {        			
        			mTableModel.fireTableDataChanged();
        			if(mTable.isEditing())
        				mTable.getCellEditor().stopCellEditing();
        		}
        	}
        });
	    // Type, UID and serial are read from the row itself at click time.
	    btnPrint.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		List<LabelGenerator.LabelData> labels = new ArrayList<>();
        		labels.add(new LabelGenerator.LabelData((BmdamType)row.get(1), (String)row.get(2), (String)row.get(3))); 
        		printLabels(labels);
        	}
        });
	    //update preferencies
	    switch(deviceType){
			// The serial is stored as the last one for its type, so initSerial continues after it
			// on the next start; IDAM shares the IDAM-1 key and IDAM-3 stores nothing. An empty
			// serial is stored too, and initSerial then falls back to 1.
			case DAM_H:
				mPrefs.put(KEY_LAST_DAM_H_SERIAL, serial);
				break;
			case DAM_L:
				mPrefs.put(KEY_LAST_DAM_L_SERIAL, serial);
				break;
			case IDAM_1:
			case IDAM:
				mPrefs.put(KEY_LAST_IDAM_1_SERIAL, serial);
				break;
			case IDAM_2:
				mPrefs.put(KEY_LAST_IDAM_2_SERIAL, serial);
				break;
			default: 
		}
        //automatic print
        if(printLabel) {
            List<LabelGenerator.LabelData> labels = new ArrayList<>();
            labels.add(new LabelGenerator.LabelData((BmdamType)row.get(1), (String)row.get(2), (String)row.get(3))); 
            printLabels(labels);
        }
	}

	/**
	 * Called from both the event thread and the test thread; the scroll to the bottom is queued on
	 * the event thread so it runs after the new text is in place.
	 */
	private void appendToTextArea(String str) {
		mTextArea.append(str);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mScrollTextArea.getVerticalScrollBar().setValue( mScrollTextArea.getVerticalScrollBar().getMaximum() );
			}
		});
	}
	
	//Print stuff
	private PrintService getPrinterServiceFromName(String printerName){ 
		// Only services accepting PNG input streams with one copy are considered; names match
		// ignoring case, and null means no such printer.
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		pras.add(new Copies(1));
		DocFlavor flavor=DocFlavor.INPUT_STREAM.PNG;
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		for (PrintService service : printService) {
			if(service.getName().compareToIgnoreCase(printerName)==0) 
				return service;
		}
		return null; 
	}
    
    /**
     * Asks in turn for printer, X offset, Y offset and DPI, saving each to preferences as it is
     * confirmed. Cancelling the printer choice changes nothing, while cancelling a later spinner
     * keeps what was already saved and skips the rest.
     */
    private void onSetPrinter() {
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		pras.add(new Copies(1));
		DocFlavor flavor=DocFlavor.INPUT_STREAM.PNG;
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		PrintService service=(PrintService) JOptionPane.showInputDialog(
				this,
				"Set printer",
				"Select printer:", 
				JOptionPane.INFORMATION_MESSAGE,
				null,
				printService, 
				mPrintService);
		if(service==null)
			return;
		mPrinterName=service.getName();
		mPrefs.put(KEY_PRINTER, mPrinterName);
		mPrintService=getPrinterServiceFromName(mPrinterName);
		//set x offset
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(mPrintOffsetX, 0.0, 300.0, 0.1));
		// Offsets range from 0 to 300 mm in 0.1 steps, starting from the current value; the Y
		// offset below uses the same range.
		if( JOptionPane.showOptionDialog(
			      this, 
			      spinner,
			      "Set print X offset",
			      JOptionPane.OK_CANCEL_OPTION, 
			      JOptionPane.QUESTION_MESSAGE,
			      null,
			      null,
			      null
			    ) == JOptionPane.OK_OPTION){
			  mPrintOffsetX = ((Number)spinner.getValue()).floatValue();
			  mPrefs.putFloat(KEY_PRINT_X_OFFSET, mPrintOffsetX);
		}else {
			return;
		}
		//set y offset
		spinner = new JSpinner(new SpinnerNumberModel(mPrintOffsetY, 0.0, 300.0, 0.1));
		if( JOptionPane.showOptionDialog(
			      this, 
			      spinner,
			      "Set print Y offset",
			      JOptionPane.OK_CANCEL_OPTION, 
			      JOptionPane.QUESTION_MESSAGE,
			      null,
			      null,
			      null
			    ) == JOptionPane.OK_OPTION){
			mPrintOffsetY = ((Number)spinner.getValue()).floatValue();
			mPrefs.putFloat(KEY_PRINT_Y_OFFSET, mPrintOffsetY);
		}else {
			return;
		}
		//set dpi
		spinner = new JSpinner(new SpinnerNumberModel(mPrintDpi, 0, 1200, 1));
		// DPI ranges from 0 to 1200 in steps of one, starting from the current value.
		if( JOptionPane.showOptionDialog(
			      this, 
			      spinner,
			      "Set print DPI",
			      JOptionPane.OK_CANCEL_OPTION, 
			      JOptionPane.QUESTION_MESSAGE,
			      null,
			      null,
			      null
			    ) == JOptionPane.OK_OPTION){
			mPrintDpi=((Number)spinner.getValue()).intValue();
			mPrefs.putInt(KEY_PRINT_DPI, mPrintDpi);
		}else {
			return;
		}
		System.out.println(service.getName());

	}

    /**
     * Prompts for a printer when none is set and returns without printing if still none. Each
     * label becomes its own print job, rendered by LabelGenerator at the stored DPI onto a 44 by
     * 27 mm printable area placed at the stored offsets; a PrintException is printed and the
     * remaining labels still print.
     */
    private void printLabels(List<LabelGenerator.LabelData> labels ){
    	if(mPrintService==null)
    		onSetPrinter();
    	if(mPrintService==null)
    		return;
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		pras.add(new Copies(1));
		System.out.println("Printing to "+mPrintService);
		for(LabelGenerator.LabelData label:labels) {
			DocPrintJob job = mPrintService.createPrintJob();
			Doc doc=mLabelGenerator.getDocLabel(label,mPrintDpi);
			System.out.println(doc.toString());
			// Adding an attribute whose category is already in the set replaces the earlier one,
			// so re-adding on each pass keeps a single printable area and quality.
			pras.add(new MediaPrintableArea(mPrintOffsetX, mPrintOffsetY, 
					44f, 
					27f,
					MediaPrintableArea.MM)); 
			pras.add(PrintQuality.HIGH);
			  try {             
				   job.print(doc, pras);
			  } catch (PrintException e) {
			      e.printStackTrace();
			  }
		}
	
    }
	
	/**
	 * Collects type, UID and serial from every row; with an empty table nothing prints, though
	 * printLabels may still ask for a printer first.
	 */
	private void onPrintLabelsClick() {
		List<LabelGenerator.LabelData> labels = new ArrayList<>();
		for(int i=0; i<mTableModel.getDataVector().size();i++) {
			Vector<?> v=mTableModel.getDataVector().get(i);
			LabelGenerator.LabelData data=new LabelGenerator.LabelData(((BmdamType)v.get(1)),(String)v.get(2),(String)v.get(3));
			labels.add(data);
		}
		printLabels(labels);
	}



	//stlink interface
	@Override
	public void onStdout(String text) {}

	/**
	 * STLink error output goes to the log, while standard output is dropped by onStdout.
	 */
	@Override
	public void onStderr(String text) {
		appendToTextArea(text+"\r\n");		
	}

	/**
	 * The command line is logged so the operator sees which programming step is running.
	 */
	@Override
	public void onProcessStarted(String commandLine) {
		appendToTextArea(commandLine+"\r\n");		
	}

	@Override
	public void onProcessFinished(int result) {
		appendToTextArea("Process finished with return code "+result+"\r\n"+"\r\n");		
		// offer never blocks the STLink callback; programDevice clears the queue before each step,
		// so the slot is empty when this result arrives and its poll returns it.
		mStlinkResultQueue.offer(new Integer(result));
	}

}
