/*
 * Runs a bench test for DAM_L, DAM_H and IDAM boards and keeps a table of tested devices for label
 * printing. A test button locks the controls. A worker thread then flashes firmware through
 * StLinkCli, power-cycles the board through the controller's outputs and finds it by packet. It
 * checks supply current, RSSI, LED, temperatures, Ri, voltage or clamp current against fixed
 * limits with the test helpers, which throw on the first failure. Only a fully passed run adds a
 * table row and writes a tab-separated report under the reports root. The volatile cancel flag is
 * polled by the delay and retry helpers, and the table can be saved, reloaded and printed.
 */
package com.ixnorel.bm4.test.view;

import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.test.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.ctrl.StLinkCli;
import com.ixnorel.bm4.test.model.AnalogValues;
import com.ixnorel.bm4.test.model.CfgSw;
import com.ixnorel.bm4.test.model.DeviceType;
import com.ixnorel.bm4.test.model.ForceIo;
import com.ixnorel.bm4.test.model.Info;
import com.ixnorel.bm4.test.model.PktDamInfo;
import com.ixnorel.bm4.test.model.PktIdamInfo;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Acts as the StLinkCli listener: stderr and start lines go to the log, and the exit code reaches
 * the waiting test thread through a one-slot queue.
 */
public class PnlTest extends JPanel implements StLinkCli.Listener {
	private final static long serialVersionUID = 8090548194118027192L;
	
	/**
	 * Number of info packets averaged for each RSSI check; each sum is divided by this count.
	 */
	private final static int RF_TEST_CYCLES = 16;
	
	/**
	 * Bench controller: takes the nine output states, reads bench analog values and exchanges
	 * packets with devices.
	 */
	private final Bm4TestCtrl mCtrl;
	
	private JScrollPane mScrollTextArea;
	private JTextArea mTextArea;
	
	private JProgressBar mProgress;
	private JButton mBtnCancel;
	/**
	 * Written by the Cancel button on the event thread and read by the test thread's loops, hence
	 * volatile; enterTestMode resets it before each run.
	 */
	private volatile boolean mIsTestCanceled;

	/**
	 * Capacity one: holds only the exit code of the latest programming run, which programDevice
	 * clears before starting and then polls for.
	 */
	private final BlockingQueue<Integer> mStlinkResultQueue;
	
	private final Preferences mPrefs;
	private final static String REPORTS_ROOT_PATH_KEY="REPORTS_ROOT_PATH";
	/**
	 * Root folder for reports; each test writes into a subfolder named after its device type.
	 */
	private String mReportsRootPath;
	
	// UI
	private JPanel pnlTest;
	private JButton mBtnTestDamL;
	private JButton mBtnTestDamH;
	private JButton mBtnTestIdam;
	private JButton mBtnClearText;
	private JButton mBtnSetReportsPath;
	private JButton mBtnAddLabel;
	// ~UI

	/**
	 * Create the panel.
	 */
	public PnlTest( final Bm4TestCtrl ctrl ) {
		mCtrl = ctrl;

		// The Preferences node is named after this class's full name and holds the reports path.
		mPrefs = Preferences.userRoot().node( this.getClass().getName() );
		// Falls back to a folder under the user's home when nothing is stored, and writing it back
		// at once keeps a value stored from the first run on.
		mReportsRootPath = mPrefs.get(REPORTS_ROOT_PATH_KEY, System.getProperty("user.home")+"\\NEXTYS\\DAM_IDAM_TEST" );
		mPrefs.put(REPORTS_ROOT_PATH_KEY, mReportsRootPath);
		
		mStlinkResultQueue = new ArrayBlockingQueue<Integer>( 1 );
		
		initComponents();
	}
	private void initComponents() 
	{
		// Two equal rows: the test log and its buttons on top, the label table below.
		GridLayout gl_this = new GridLayout( 2, 1, 0, 0 );
		this.setLayout( gl_this );
		
		// Test panel -------------------------------------------------------------------
		{
			pnlTest = new JPanel();
			pnlTest.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Test", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			this.add( pnlTest );
			
			// Main panel
			{
				GridBagLayout tl_pnlTest = new GridBagLayout();
				tl_pnlTest.columnWidths = new int[10];
				tl_pnlTest.rowHeights = new int[2];
				// Only the empty column 7 and the progress column 9 take spare width, so the
				// buttons stay packed at the left while Cancel and the progress bar sit to the
				// right.
				tl_pnlTest.columnWeights = new double[]{0.0d,0.0d,0.0d,0.0d,0.0d,0.0d,0.0d,1.0d,0.0d,1.0d};
				tl_pnlTest.rowWeights = new double[]{1.0d,0.0d};
				
				pnlTest.setLayout( tl_pnlTest );

				// Built here because the labels panel below attaches it to the table. Columns are
				// row number, DeviceType, UID hex string, serial and Remove button, and the save,
				// open, print and duplicate code all read them by these indexes.
				mTableModel = new DefaultTableModel( new Object[][]{}, new Object[]{ "#","Type", "ID", "Serial", "Remove" } );
				
				// Scroll text area
				mScrollTextArea = new JScrollPane();
				GridBagConstraints gbc_ScrollTextArea = new GridBagConstraints();
				gbc_ScrollTextArea.insets = new Insets(0, 0, 5, 0);
				// Spans all ten grid columns so the log fills the width above the button row.
				gbc_ScrollTextArea.gridwidth = 10;
				gbc_ScrollTextArea.fill = GridBagConstraints.BOTH;
				gbc_ScrollTextArea.gridx = 0;
				gbc_ScrollTextArea.gridy = 0;
				pnlTest.add(mScrollTextArea, gbc_ScrollTextArea);
				
						mTextArea = new JTextArea();
						mTextArea.setBorder(null);
						mTextArea.setFont(new Font("Lucida Console", Font.PLAIN, 12));
						mScrollTextArea.setViewportView(mTextArea);
				// -------------------- Buttons --------------------

					mBtnTestDamL = new JButton("Test DAM_L");
					GridBagConstraints gbc_BtnTestDamL = new GridBagConstraints();
					gbc_BtnTestDamL.anchor = GridBagConstraints.NORTHWEST;
					gbc_BtnTestDamL.insets = new Insets(0, 0, 0, 5);
					gbc_BtnTestDamL.gridx = 0;
					gbc_BtnTestDamL.gridy = 1;
					pnlTest.add(mBtnTestDamL, gbc_BtnTestDamL);			
					mBtnTestDamH = new JButton("Test DAM_H");
					GridBagConstraints gbc_BtnTestDamH = new GridBagConstraints();
					gbc_BtnTestDamH.anchor = GridBagConstraints.NORTHWEST;
					gbc_BtnTestDamH.insets = new Insets(0, 0, 0, 5);
					gbc_BtnTestDamH.gridx = 1;
					gbc_BtnTestDamH.gridy = 1;
					pnlTest.add(mBtnTestDamH, gbc_BtnTestDamH);
					mBtnTestIdam = new JButton("Test IDAM");
					GridBagConstraints gbc_BtnTestIdam = new GridBagConstraints();
					gbc_BtnTestIdam.anchor = GridBagConstraints.NORTHWEST;
					gbc_BtnTestIdam.insets = new Insets(0, 0, 0, 5);
					gbc_BtnTestIdam.gridx = 2;
					gbc_BtnTestIdam.gridy = 1;
					pnlTest.add(mBtnTestIdam, gbc_BtnTestIdam);
					mBtnClearText = new JButton("Clear text");
					GridBagConstraints gbc_BtnClearText = new GridBagConstraints();
					gbc_BtnClearText.anchor = GridBagConstraints.NORTHWEST;
					gbc_BtnClearText.insets = new Insets(0, 0, 0, 5);
					gbc_BtnClearText.gridx = 3;
					gbc_BtnClearText.gridy = 1;
					pnlTest.add(mBtnClearText, gbc_BtnClearText);
					mBtnSetReportsPath = new JButton("Set reports path");
					mBtnSetReportsPath.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Cancelling the folder chooser leaves the current reports path
							// unchanged.
							File file = FileChooser.selectFolder( PnlTest.this, mPrefs, REPORTS_ROOT_PATH_KEY );
							if( file == null )
								return;
							mReportsRootPath = file.getAbsolutePath();
						}
					});
					GridBagConstraints gbc_mBtnSetReportsPath = new GridBagConstraints();
					gbc_mBtnSetReportsPath.insets = new Insets(0, 0, 0, 5);
					gbc_mBtnSetReportsPath.gridx = 4;
					gbc_mBtnSetReportsPath.gridy = 1;
					pnlTest.add(mBtnSetReportsPath, gbc_mBtnSetReportsPath);

					// ---------- Development Buttons ----------
					JButton btnOn = new JButton("On");
					// Shown only in developer mode; they set the outputs by hand, either only the
					// first output on or all of them off.
					btnOn.setVisible( CfgSw.isDevelopperMode() );
					btnOn.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// On
							try {
								mCtrl.setOutputs(true,false,false,false,false,false,false,false,false);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					});
					GridBagConstraints gbc_btnOn = new GridBagConstraints();
					gbc_btnOn.insets = new Insets(0, 0, 0, 5);
					gbc_btnOn.gridx = 5;
					gbc_btnOn.gridy = 1;
					pnlTest.add(btnOn, gbc_btnOn);

					JButton btnOff = new JButton("Off");
					btnOff.setVisible( CfgSw.isDevelopperMode() );
					btnOff.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Off
							try {
								mCtrl.setOutputs(false,false,false,false,false,false,false,false,false);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					});
					GridBagConstraints gbc_btnOff = new GridBagConstraints();
					gbc_btnOff.insets = new Insets(0, 0, 0, 5);
					gbc_btnOff.gridx = 6;
					gbc_btnOff.gridy = 1;
					pnlTest.add(btnOff, gbc_btnOff);

					// ---------- Cancel & Progress ----------

					mBtnCancel = new JButton("Cancel");
					GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
					gbc_BtnCancel.insets = new Insets(0, 0, 0, 5);
					gbc_BtnCancel.gridx = 8;
					gbc_BtnCancel.gridy = 1;
					pnlTest.add(mBtnCancel, gbc_BtnCancel);
					// Hidden and disabled until enterTestMode shows them; exitTestMode hides them
					// again.
					mBtnCancel.setVisible(false);
					mBtnCancel.setEnabled(false);

					mProgress = new JProgressBar();
					GridBagConstraints gbc_Progress = new GridBagConstraints();
					gbc_Progress.fill = GridBagConstraints.HORIZONTAL;
					gbc_Progress.gridx = 9;
					gbc_Progress.gridy = 1;
					pnlTest.add(mProgress, gbc_Progress);
					mProgress.setVisible(false);

					// -------------------- Action listeners --------------------

					mBtnCancel.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Only sets the flag; the running test stops when its next delay or
							// retry loop sees it and throws "User canceled".
							mIsTestCanceled = true;
						}
					});

					mBtnClearText.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// Clear text list
							mTextArea.setText( "" );
						}
					});

					mBtnTestIdam.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onTestClick( DeviceType.IDAM );
						}
					});
					mBtnTestDamH.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onTestClick( DeviceType.DAM_H );
						}
					});
					mBtnTestDamL.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							onTestClick( DeviceType.DAM_L );
						}
					});
			}
		}// ~Test panel -------------------------------------------------------------------
		
		// Labels panel -------------------------------------------------------------------
		{
			JPanel pnlLabels = new JPanel();
			pnlLabels.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Labels", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			this.add( pnlLabels );
			GridBagLayout tl_pnlLabels = new GridBagLayout();
			tl_pnlLabels.columnWidths = new int[6];
			tl_pnlLabels.rowHeights = new int[2];
			tl_pnlLabels.columnWeights = new double[]{0.0d,0.0d,0.0d,0.0d,0.0d,1.0d};
			tl_pnlLabels.rowWeights = new double[]{1.0d,0.0d};
			
			pnlLabels.setLayout( tl_pnlLabels );

			// Scroll table
			{
				mScrollTable = new JScrollPane();
				GridBagConstraints gbc_ScrollTable = new GridBagConstraints();
				gbc_ScrollTable.fill = GridBagConstraints.BOTH;
				gbc_ScrollTable.gridwidth = 6;
				gbc_ScrollTable.insets = new Insets(0, 0, 5, 0);
				gbc_ScrollTable.gridx = 0;
				gbc_ScrollTable.gridy = 0;
				pnlLabels.add(mScrollTable, gbc_ScrollTable);
				mScrollTable.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				mScrollTable.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

						// Column 4 holds a live JButton per row, so a table that renders component
						// cells is used, and 32-pixel rows leave room for the button.
						mTable = new JTableWithComponentCells();
						mTable.setRowHeight( 32 );
						mTable.setShowGrid( true );
						mTable.setModel( mTableModel );
						mScrollTable.setViewportView(mTable);

				// Width settings follow the model's five columns by index; a column added to the
				// model needs matching entries here.
				mTable.getColumnModel().getColumn( 0 ).setMinWidth( 50 );
				mTable.getColumnModel().getColumn( 0 ).setWidth( 50 );
				mTable.getColumnModel().getColumn( 1 ).setMinWidth( 100 );
				mTable.getColumnModel().getColumn( 1 ).setWidth( 120 );
				mTable.getColumnModel().getColumn( 2 ).setMinWidth( 100 );
				mTable.getColumnModel().getColumn( 2 ).setWidth( 120 );
				mTable.getColumnModel().getColumn( 3 ).setMinWidth( 100 );
				mTable.getColumnModel().getColumn( 3 ).setWidth( 120 );
				mTable.getColumnModel().getColumn( 4 ).setMinWidth( 100 );
				mTable.getColumnModel().getColumn( 4 ).setWidth( 120 );
			}
			// Buttons
			{
				JButton btnClearLabels = new JButton("Clear labels");
				btnClearLabels.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// ClearLabels
						int result = JOptionPane.showConfirmDialog( PnlTest.this, "Remove all the labels from the table?" );
						if( result == JOptionPane.YES_OPTION ) {
							// The model's backing vector is cleared directly, so the change event
							// has to be fired by hand for the table to redraw.
							mTableModel.getDataVector().clear();
							mTableModel.fireTableDataChanged();
						} else {
							// nothing is done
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
						
				mBtnAddLabel = new JButton("Add label");
				GridBagConstraints gbc_btnAddLabel = new GridBagConstraints();
				gbc_btnAddLabel.insets = new Insets(0, 0, 0, 5);
				gbc_btnAddLabel.gridx = 3;
				gbc_btnAddLabel.gridy = 1;
				pnlLabels.add(mBtnAddLabel, gbc_btnAddLabel);
				mBtnAddLabel.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent arg0) {
						// The dialog runs on its own thread. The table insert, with addToTable's
						// duplicate prompt, is passed to the event thread.
						new Thread( new Runnable() {
							@Override
							public void run() {
								final DlgLabel dlg = new DlgLabel((Frame) SwingUtilities.getWindowAncestor(PnlTest.this), mCtrl);
								if( dlg.showDialog() ) {
									SwingUtilities.invokeLater( new Runnable() {
										@Override
										public void run() {
											addToTable( dlg.getDeviceType(), dlg.getDeviceUid(), getBatchSerial() );
										}
									});
								}	
							}
						}).start();
					}
				});

				JButton btnPrintLabels = new JButton("Print labels");
				GridBagConstraints gbc_btnPrintLabels = new GridBagConstraints();
				gbc_btnPrintLabels.insets = new Insets(0, 0, 0, 5);
				gbc_btnPrintLabels.fill = GridBagConstraints.VERTICAL;
				gbc_btnPrintLabels.gridx = 4;
				gbc_btnPrintLabels.gridy = 1;
				pnlLabels.add(btnPrintLabels, gbc_btnPrintLabels);
				btnPrintLabels.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						onPrintLabelsClick();
					}
				});
						btnOpenLabels.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Shares the "KEY_LAST_PATH" preference key with Save labels and
								// reads the tab-separated layout that Save labels writes.
								File file = FileChooser.openFile( PnlTest.this, mPrefs, "KEY_LAST_PATH", "XLS file", "xls" );
								if( file == null )
									return;
								
								BufferedReader in = null;
								try {
									in = new BufferedReader(new FileReader( file ));
									// Reads and drops the first line, the TYPE/UID/SERIAL header
									// written by Save labels.
									String line = in.readLine();
									while ((line = in.readLine()) != null)
									{
										String[] split = line.split("\t");
										// Each line is type, UID in hex and serial; for example
										// "00001A2B" parses to 6699, and addToTable turns it back
										// into the same 8-digit string. A UID already in the table
										// prompts once per line, as in Add label.
										addToTable( DeviceType.fromString( split[0] ), Long.parseLong(split[1], 16), split[2] );
									}
									in.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								} finally {
									if( in != null ) {
										try {
											in.close();
										} catch (IOException e2) {
										}
									}
								}
								
							}
						});
								btnSaveLabels.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										// Writes the table as tab-separated text with CRLF line
										// ends under an .xls name, which Open labels reads back.
										File file = FileChooser.saveFile( PnlTest.this, mPrefs, "KEY_LAST_PATH", "XLS file", "xls" );
										if( file == null )
											return;
										
										FileWriter out;
										try {
											out = new FileWriter(file);
											out.write( "TYPE\tUID\tSERIAL\r\n" );
											// Column 1 is written through DeviceType's toString,
											// which Open labels parses with DeviceType.fromString;
											// the row number and button columns are not saved.
											for( int i=0; i<mTableModel.getRowCount(); i++ ) {
												out.write( mTableModel.getValueAt( i, 1 )+"\t" );
												out.write( mTableModel.getValueAt( i, 2 )+"\t" );
												out.write( mTableModel.getValueAt( i, 3 )+"\r\n" );
											}
											out.close();
										} catch (IOException e1) {
											e1.printStackTrace();
											JOptionPane.showMessageDialog( PnlTest.this, "Labels could not be saved:\r\n" + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
										}
									}
								});

			}
		}// ~Labels panel -------------------------------------------------------------------
	}
	
	/**
	 * Locks the controls before the worker starts so a second test cannot be launched while one
	 * runs. Pass or fail, the worker turns every output off and unlocks the controls at the end.
	 */
	private void onTestClick( final DeviceType deviceType ) {
		enterTestMode();

		// Start the test in its own thread so the GUI don't freeze
		new Thread( new Runnable() {
			@Override
			public void run() {
				appendToTextArea( "--------------------------------------------------------\r\n" );
				appendToTextArea( "        Testing " + deviceType + "\r\n\r\n" );
				// testDevice throws on the first failed check, on cancel or on a missing reply;
				// the message is logged and shown in a modal dialog from this worker thread.
				try {
					testDevice( deviceType );
				} catch( Exception e ) {
					// Controls are unlocked before the modal error dialog; the exitTestMode call
					// at the end applies the same settings again.
					exitTestMode();
					appendToTextArea( "Error: " + e.getMessage() + "\r\n" );
					JOptionPane.showMessageDialog( PnlTest.this, "Test failed with the following error:\r\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
				}

				// set outputs 0
				try {
					// Runs after success and after failure, so the board is left with all outputs
					// off; a failure here is only printed, so it does not replace the test result.
					mCtrl.setOutputs( false,false,false,false,false,false,false,false,false );
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				appendToTextArea( "--------------------------------------------------------\r\n" );
				exitTestMode();
			}
		} ).start();
	}

	@Override
	public void onStdout(String line) {
	}
	@Override
	public void onStderr(String line) {
		appendToTextArea( line + "\r\n" );
	}
	@Override
	public void onProcessStarted(String line) {
		appendToTextArea( line + "\r\n" );
	}
	@Override
	public void onProcessFinished(int result) {
		appendToTextArea( "Process finished with return code " + result + "\r\n\r\n" );
		// offer, not put: if the slot is still full the code is dropped instead of blocking the
		// caller, and programDevice clears the slot before each run so its poll sees this run's
		// code.
		mStlinkResultQueue.offer( new Integer(result) );
	}
	
	/**
	 * Turns every output off first so each test starts from a known state, then dispatches by
	 * type; DAM_L and DAM_H share testDam, where only the type check and the current limits
	 * differ.
	 */
	private void testDevice( DeviceType deviceType ) throws Exception 
	{
		// setOutputs 0
		mCtrl.setOutputs( false,false,false,false,false,false,false,false,false );

		switch( deviceType ) {
		case DAM_L:
			// DAM H & L in same method, as difference is minor
			testDam( deviceType );
			break;
		case DAM_H:
			testDam( deviceType );
			break;
		case IDAM:
			testIdam();
			break;
		}
	}
	/**
	 * Powers the board, flashes it, power-cycles it with the eighth output also on and finds its
	 * UID. It then checks bench current and clamp voltage, RSSI both ways, a LED blink confirmed
	 * by the operator and three clamp currents under different inputs. Any failed check throws, so
	 * the table row and report file appear only after every check passed.
	 */
	private void testIdam() throws Exception {	
		mCtrl.setOutputs( true,false,false,false,false,false,false,false,false );
		delay( 10 );

		// Prepare the report that will be saved
		String strReport;
		
		appendToTextArea( "\r\nProgramming device:\r\n" );
		// Mass erase and reset are both requested; programDevice blocks until the programmer
		// reports an exit code or 10 s pass.
		programDevice( "com/ixnorel/bm4/test/resources/firmware/full-idam.bin", true, true );

		// --------------------------------------------------------------------------------
		// Search for the device
		// --------------------------------------------------------------------------------
		
		// Power cycle the device, then look for it on any UID
		mCtrl.setOutputs( false,false,false,false,false,false,false,false,false );
		delay( 500 );
		mCtrl.setOutputs( true,false,false,false,false,false,false,true,false );
		PktIdamInfo pktIdamInfo;
		// Wildcard UID with a 10 s budget; the reply's RF source field gives the real UID used for
		// every later query.
		pktIdamInfo = getIdamInfo( 0xFFFFFFFFL, 10000 );
		System.out.println( pktIdamInfo );
		// The answering board must report itself as an IDAM, so a wrong board in the fixture fails
		// here before any measurement.
		if( com.ixnorel.bm4.enduser.model.DeviceType.IDAM != pktIdamInfo.getBmPktHeader().getDeviceType() )
			throw new Exception( "Found " + pktIdamInfo.getBmPktHeader().getDeviceType() + " while looking for IDAM" );
			
		final long deviceUid = pktIdamInfo.getRfHeader().getSrc();
		appendToTextArea( "Found IDAM with ID:" + getUidString(deviceUid) + "\r\n" );
		
		// The header is built first so every check line follows it in the report.
		strReport = reportHeader( DeviceType.IDAM, deviceUid, Info.getIdamFwVersion() );

		// Wait for the values to be ready
		delay( 2000 );
		
		AnalogValues values = mCtrl.getAnalogValues();
		System.out.println( values );
		// The bench current is scaled by 1000 to mA: 0.031 becomes 31 mA, inside 20..40, and
		// passes.
		strReport += test( "IDAM current", "%.0fmA", values.getIdamMeasI()*1000, 20, 40 );
		strReport += test( "CLAMP voltage", "%.2fV", values.getClampMeasU(), 8.5, 9.5 );
		
		double rssiToIdamAccumulator=0;
		double rssiFromIdamAccumulator=0;
		// Sixteen fresh packets, each with its own 4 s retry budget; readings summing to -560
		// average -35 dBm, which passes the -40..0 range.
		for(int i=0; i<RF_TEST_CYCLES; i++) {
			pktIdamInfo = getIdamInfo( deviceUid, 4000 );
			rssiToIdamAccumulator += pktIdamInfo.getIdamInfo().getRssiCuToDam();
			rssiFromIdamAccumulator += pktIdamInfo.getRfHeader().getRssi();
		}
		strReport += test( "RF rssi to IDAM", "%.0fdbm", rssiToIdamAccumulator/RF_TEST_CYCLES, -40, 0 );
		strReport += test( "RF rssi from IDAM", "%.0fdbm", rssiFromIdamAccumulator/RF_TEST_CYCLES, -40, 0 );
		
		// -------------------- Blink led --------------------
		forceIo( deviceUid, ForceIo.LedState.FORCE_BLINK, ForceIo.TempSwitchState.FORCE_INTERNAL, 4000/*timeout*/ );
		appendToTextArea( String.format( "Forced led blinking\r\n" ) );
		
		{
			// Blocks the test thread until the operator answers; No fails the check and ends the
			// test.
			boolean ledStateOk = ( JOptionPane.showConfirmDialog( this, "Is led blinking?", "Led", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION );
			strReport += test( "IDAM led", ledStateOk );
		}

 		// -------------------- Clamp current test: IN+ = IN- = 1.25V --------------------
 		mCtrl.setOutputs( true,false,false,true,false,true,false,false,false );
 		delay( 500 );
		pktIdamInfo = getIdamInfo( deviceUid, 10000 );
		System.out.println( pktIdamInfo );
		// Equal inputs must read within ±0.21 A of zero.
		strReport += test( "Clamp current[IN-=IN+=1.25V]", "%.2fA", pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(), -0.21, 0.21 );

		// -------------------- Clamp current test: IN- = 1V, IN+ = 1.5V --------------------
 		mCtrl.setOutputs( true,false,true,false,true,false,false,false,false );
 		delay( 500 );
		pktIdamInfo = getIdamInfo( deviceUid, 10000 );
		System.out.println( pktIdamInfo );
		// Inputs 1 V apart must read between 41 and 42.2 A.
		strReport += test( "Clamp current[IN-=1V, IN+=1.5]", "%.1fA", pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(), 41, 42.2 );

		// -------------------- Clamp current test: IN+ = 1.5V, IN- = 1V --------------------
 		mCtrl.setOutputs( true,false,true,true,true,true,false,false,false );
 		delay( 500 );
		pktIdamInfo = getIdamInfo( deviceUid, 10000 );
		System.out.println( pktIdamInfo );
		// The accepted range mirrors the previous step with the opposite sign.
		strReport += test( "Clamp current[IN+=1.5V, IN-=1]", "%.1fA", pktIdamInfo.getIdamInfo().getSampleDataIdam().getCurrentActual(), -42.2, -41 );
		
		// -------------------- Save report --------------------
		addToTable( DeviceType.IDAM, deviceUid, getBatchSerial() );
		
		// The report goes to <root>/IDAM/<name>, and mkdirs creates the folders on first use;
		// FileWriter replaces a file of the same name.
		File fileReport = new File( mReportsRootPath + "/IDAM/"+getFileName(DeviceType.IDAM, deviceUid) );
		fileReport.getParentFile().mkdirs();
		
		FileWriter out = new FileWriter( fileReport );
		out.write( strReport );
		out.close();
		
		appendToTextArea( "Report saved to "+fileReport.getAbsolutePath()+"\r\n" );
	}
	/**
	 * Flashes, power-cycles and finds the board, checking both the family and the exact DAM type.
	 * It then checks supply current, RSSI, LED, internal and external temperature, Ri on a
	 * resistor and on a short (both retried) and supply voltage. Only if all pass is the row added
	 * and the report written.
	 */
	private void testDam( DeviceType deviceType ) throws Exception 
	{
		String strReport;
		
		// Programming runs with the eighth output also on; after the power cycle only the first
		// output is on.
		mCtrl.setOutputs( true,false,false,false,false,false,false,true,false );
		delay( 10 );
		
		// -------------------- Program the board --------------------
		appendToTextArea( "\r\nProgramming device:\r\n" );
		programDevice( "com/ixnorel/bm4/test/resources/firmware/full-dam.bin", true, true );
		// --------------------------------------------------------------------------------
		// Search for the device
		// --------------------------------------------------------------------------------
		// Power cycle the device, then look for it on any UID
		mCtrl.setOutputs( false,false,false,false,false,false,false,false,false );
		delay( 1000 );
		mCtrl.setOutputs( true,false,false,false,false,false,false,false,false );
		// Same wildcard discovery as testIdam, with a 10 s budget.
		PktDamInfo pktDamInfo = getDamInfo( 0xFFFFFFFFL, 10000 );
		System.out.println( pktDamInfo );
		if( com.ixnorel.bm4.enduser.model.DeviceType.DAM != pktDamInfo.getBmPktHeader().getDeviceType() )
			throw new Exception( "Found " + pktDamInfo.getBmPktHeader().getDeviceType() + " while looking for DAM" );
		// The reported DAM type must equal the button pressed, so a DAM_H placed in the DAM_L test
		// fails here.
		if( deviceType != pktDamInfo.getDamInfo().getDamType() )
			throw new Exception( "Found " + pktDamInfo.getDamInfo().getDamType() + " while looking for " + deviceType );
			
		final long deviceUid = pktDamInfo.getRfHeader().getSrc();
		appendToTextArea( "Found DAM with ID:" + getUidString(deviceUid) + "\r\n" );
		
		strReport = reportHeader( deviceType, deviceUid, Info.getDamFwVersion() );
		
		// Wait for the moeasured values to be ready
		delay( 2000 );
		
		AnalogValues values = mCtrl.getAnalogValues();
		System.out.println( values );
	
		// Only the current limits depend on the type: 30..56 mA for DAM_L, 22..38 mA for DAM_H.
		switch( deviceType ) {
		case DAM_L:
			strReport += test( "DAM current", "%.0fmA", values.getDamHMeasI()*1000, 30, 56 );
			break;
		case DAM_H:
			strReport += test( "DAM current", "%.0fmA", values.getDamHMeasI()*1000, 22, 38 );
			break;
		default:
			throw new Exception( "Unknown dam type selected" );
		}

		double rssiToDamAccumulator = 0;
		double rssiFromDamAccumulator = 0;
		for(int i=0; i<RF_TEST_CYCLES; i++) {
			pktDamInfo = getDamInfo( deviceUid, 4000 );
			rssiToDamAccumulator += pktDamInfo.getDamInfo().getRssiCuToDam();
			rssiFromDamAccumulator += pktDamInfo.getRfHeader().getRssi();
		}
		// Averages down to -45 dBm pass here, five below the IDAM limit.
		strReport += test( "RF rssi to DAM", "%.0fdbm", rssiToDamAccumulator/RF_TEST_CYCLES, -45, 0 );
		strReport += test( "RF rssi from DAM", "%.0fdbm", rssiFromDamAccumulator/RF_TEST_CYCLES, -45, 0 );

		// -------------------- Blink led --------------------
		forceIo( deviceUid, ForceIo.LedState.FORCE_BLINK, ForceIo.TempSwitchState.FORCE_INTERNAL, 4000/*timeout*/ );
		{
			boolean ledStateOk = ( JOptionPane.showConfirmDialog( this, "Is led blinking?", "Led", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION );
			strReport += test( "DAM led", ledStateOk );
		}
		
		// -------------------- Internal temperature measurement --------------------
		forceIo( deviceUid, ForceIo.LedState.FORCE_BLINK, ForceIo.TempSwitchState.FORCE_INTERNAL, 4000/*timeout*/ );
		// The led and internal sensor settings are forced again, then 500 ms pass before the
		// sample is read.
		delay( 500 );
		pktDamInfo = getDamInfo( deviceUid, 4000 );
		strReport += test( "Internal temperature", "%.1f\u00b0C", pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(), 15, 30 );
		
		// -------------------- External temperature measurement --------------------
		// External open = < -40C
		forceIo( deviceUid, ForceIo.LedState.FORCE_BLINK, ForceIo.TempSwitchState.FORCE_EXTERNAL, 4000/*timeout*/ );
		mCtrl.setOutputs( true,false,false,false,false,false,true,false,false );
		delay( 500 );
		pktDamInfo = getDamInfo( deviceUid, 4000 );
		// With the external input open the reading must lie in -42..-38 °C; the last output
		// switched on next gives the 10k case.
		strReport += test( "External temperature with open circuit", "%.1f\u00b0C", pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(), -42, -38 );
		
		// External closed = 5C
		mCtrl.setOutputs( true,false,false,false,false,false,true,false,true );
		delay( 500 );
		pktDamInfo = getDamInfo( deviceUid, 4000 );
		// With the 10k resistor the reading must lie in 3..8 °C.
		strReport += test( "External temperature with 10k resistor", "%.1f\u00b0C", pktDamInfo.getDamInfo().getSampleDataDam().getTemperatureActual(), 3, 8 );
		
		// -------------------- Ri resistor measurement --------------------
		int shortAttempts;
		// Up to four tries: a missing reply, an out-of-range reading or a cancel inside the body
		// all land in the catch. Tries 0 to 2 are retried and try 3 rethrows, so a cancel ends the
		// loop after the remaining tries each fail at their first delay. strReport grows only on
		// the try that breaks out.
		for( int attempts=0; attempts<4; ++attempts ) {
			try {
				mCtrl.setOutputs( true,false,false,false,false,false,true,false,false );
				delay( 100 );
				startRiMeasurement( deviceUid, 4000 );
				delay( 2000 );
				pktDamInfo = getDamInfo( deviceUid, 4000 );
				
				// Passing range is 20..50 mOhm; a reading outside it throws inside the try and
				// triggers another measurement.
				strReport += test( "Ri measurement on resistor", "%.1fmOhm", pktDamInfo.getDamInfo().getSampleDataDam().getRiActual(), 20, 50 );

				break;
			} catch( Exception e ) {
				if( attempts >= 3 )
					throw e;
				// Retry
			}
		}
		// -------------------- Ri short measurement --------------------
		for( shortAttempts=0; shortAttempts<4; ++shortAttempts ) {
			try {
				// Same four-try rule as the resistor loop, with the eighth output on for the
				// short, which must read 0..4 mOhm.
				mCtrl.setOutputs( true,false,false,false,false,false,true,true,false );
				mCtrl.setOutputs( true,false,false,false,false,false,false,true,false );
				delay( 100 );
				startRiMeasurement( deviceUid, 4000 );
				delay( 2000 );
				pktDamInfo = getDamInfo( deviceUid, 4000 );
				
				strReport += test( "Ri measurement on short", "%.1fmOhm", pktDamInfo.getDamInfo().getSampleDataDam().getRiActual(), 0, 4 );
	
				break;
			} catch( Exception e ) {
				if( shortAttempts >= 3 )
					throw e;
				// Retry
			}
		}
		
		
		// Back to only the first output before checking the supply voltage, 11.3..11.9 V.
		mCtrl.setOutputs( true,false,false,false,false,false,false,false,false );
		delay( 500 );
		pktDamInfo = getDamInfo( deviceUid, 4000 );
		strReport += test( "Voltage measurement", "%.1fV", pktDamInfo.getDamInfo().getSampleDataDam().getVoltageActual(), 11.3, 11.9 );
		
		// Reached only when every check above passed; the serial is the current date from
		// getBatchSerial.
		addToTable( deviceType, deviceUid, getBatchSerial() );
		
		// -------------------- Save report --------------------
		File fileReport = new File( mReportsRootPath + "/" + deviceType + "/"+getFileName(deviceType, deviceUid) );
		// The report folder is <root>/<DAM_L or DAM_H>/, created on demand.
		fileReport.getParentFile().mkdirs();
		
		FileWriter out = new FileWriter( fileReport );
		out.write( strReport );
		out.close();

		System.out.printf( strReport );

		appendToTextArea( "Report saved to "+fileReport.getAbsolutePath()+"\r\n" );
	}
	
	/**
	 * Polls the controller until it answers, the timeout runs out or the test is canceled. Any
	 * controller failure is swallowed and retried after 500 ms, so 4000 ms allows about eight
	 * tries. The message tells a cancel apart from a timeout.
	 */
	private PktDamInfo getDamInfo( long uid, int timeout ) throws Exception {
		final long timer = System.currentTimeMillis()+timeout;
		// Cancel is checked before each try, so a canceled run stops within one sleep.
		while( !mIsTestCanceled && (System.currentTimeMillis() < timer) ) {
			try {
				return mCtrl.getDamInfo( uid );
			} catch( Exception e ) {
				// Retry
				try {
					Thread.sleep( 500 );
				} catch (InterruptedException e1) {
				}
			}
		}

		if( mIsTestCanceled )
			throw new Exception( "User canceled" );
		throw new Exception( "No reply" );
	}
	/**
	 * Same loop for IDAM packets but retried every 250 ms, about sixteen tries in 4 s.
	 */
	private PktIdamInfo getIdamInfo( long uid, int timeout ) throws Exception {
		final long timer = System.currentTimeMillis()+timeout;
		while( !mIsTestCanceled && (System.currentTimeMillis() < timer) ) {
			try {
				return mCtrl.getIdamInfo( uid );
			} catch( Exception e ) {
				// Retry
				try {
					Thread.sleep( 250 );
				} catch (InterruptedException e1) {
				}
			}
		}
		
		if( mIsTestCanceled )
			throw new Exception( "User canceled" );
		throw new Exception( "No reply" );
	}
	/**
	 * Sends the forced LED and temperature-switch states, retrying any failure every 250 ms until
	 * accepted, canceled or timed out.
	 */
	private void forceIo( long uid, ForceIo.LedState ledState, ForceIo.TempSwitchState tempSwitchState, int timeout  ) throws Exception {
		final long timer = System.currentTimeMillis()+timeout;
		while( !mIsTestCanceled && (System.currentTimeMillis() < timer) ) {
			try {
				mCtrl.forceIo( uid, ledState, tempSwitchState );
				return;
			} catch( Exception e ) {
				// Retry
				try {
					Thread.sleep( 250 );
				} catch (InterruptedException e1) {
				}
			}
		}
		
		if( mIsTestCanceled )
			throw new Exception( "User canceled" );
		throw new Exception( "No reply" );
	}
	/**
	 * Asks the DAM to start an Ri measurement with the same retry loop; testDam reads the result
	 * later through getDamInfo after a 2 s wait.
	 */
	private void startRiMeasurement( long uid, int timeout  ) throws Exception {
		final long timer = System.currentTimeMillis()+timeout;
		while( !mIsTestCanceled && (System.currentTimeMillis() < timer) ) {
			try {
				mCtrl.startRiMeasurement( uid );
				return;
			} catch( Exception e ) {
				// Retry
				try {
					Thread.sleep( 250 );
				} catch (InterruptedException e1) {
				}
			}
		}
		
		if( mIsTestCanceled )
			throw new Exception( "User canceled" );
		throw new Exception( "No reply" );
	}
	
	/**
	 * Hands a firmware resource, address 0x08000000 and this listener to StLinkCli, then blocks
	 * the test thread on the result queue.
	 */
	private void programDevice( String resource, boolean massErase, boolean reset ) throws Exception
	{
		// Drops any leftover code so the poll below cannot pick up the exit code of an earlier
		// run.
		mStlinkResultQueue.clear();
		StLinkCli.programm( resource, massErase, reset, 0x08000000, this );

		// Wait for the process to end
		Integer result = mStlinkResultQueue.poll( 10000, TimeUnit.MILLISECONDS );
		// null means no exit code arrived within 10 s, and any nonzero code is reported with its
		// value; the cancel flag is not checked during this wait.
		if( result == null )
			throw new Exception( "Programming device error" );
		if( result.intValue() != 0 )
			throw new Exception( "Programming device exited with error code "+result.intValue() );
	}
	
	/**
	 * Each header line is a label, a tab and a value, ending with the column header that every
	 * test line below matches.
	 */
	private String reportHeader( DeviceType deviceType, long uid, FwInfo fwInfo )
	{
		String header;
		header = "SW version:\t" + Info.getSwVersion() + "\r\n";
		header += "FW version:\t" + fwInfo.getVersion() + "\r\n";
		header += "Device type:\t" + deviceType + "\r\n";
		header += "UID:\t"+getUidString(uid)+"\r\n";
		header += "Date:\t"+getDate()+"\r\n";
		header += "\r\nTestName\tResult\tValue\tMin threshold\tMax threshold\r\n";

		return header;
	}
	
	/**
	 * Logs the result and returns "Name<TAB>PASS"; a false result is logged as FAIL and then
	 * thrown, so a saved report never holds a FAIL line.
	 */
	private String test( String strName, boolean result ) throws Exception {
		appendToTextArea( strName+": "+((result)?"PASS":"FAIL")+"\t\r\n" );
		String line = strName+"\t"+((result)?"PASS":"FAIL")+"\t\r\n";
		
		if( !result )
			throw new Exception( strName + " failed" );
		
		return line;
	}
	
	/**
	 * Inclusive range check that formats value and limits with the given unit pattern. For example
	 * 11.5 with "%.1fV" and 11.3..11.9 returns "<name><TAB>PASS<TAB>11.5V<TAB>11.3V<TAB>11.9V". An
	 * out-of-range value is logged as FAIL and then thrown, which ends the test.
	 */
	private String test( String strName, String unitFormat, double value, double min, double max ) throws Exception {
		boolean result = true;
		
		// A value equal to min or max passes.
		if( (value < min) || (value > max) )
			result = false;
		
		appendToTextArea( strName+": "+((result)?"PASS":"FAIL")+", Value:"+String.format(unitFormat, value)+", MinTh:"+String.format(unitFormat, min)+", MaxTh:"+String.format(unitFormat, max)+"\t\r\n" );
		String line = strName+"\t"+((result)?"PASS":"FAIL")+"\t"+String.format(unitFormat, value)+"\t"+String.format(unitFormat, min)+"\t"+String.format(unitFormat, max)+"\t\r\n";
		
		if( !result )
			throw new Exception( strName + " failed" );
		
		return line;
	}
	
	// 32bits display as 8digits hex
	private String getUidString( long uid ) {
		// Masks to the low 32 bits first, so a negative long still prints as eight digits: -1
		// gives FFFFFFFF and 0x1A2B gives 00001A2B.
		return String.format( "%08X", uid & 0xFFFFFFFFL );
	}
	
	/**
	 * Year, two-digit month and two-digit day joined by dots; Calendar months start at 0, hence
	 * the +1.
	 */
	private String getBatchSerial() {
		Calendar calendar = new GregorianCalendar();
		String serial;
		
		serial = calendar.get( Calendar.YEAR )+"";
		serial += ".";
		serial += String.format( "%02d", calendar.get(Calendar.MONTH)+1 );
		serial += ".";
		serial += String.format( "%02d", calendar.get(Calendar.DAY_OF_MONTH) );
		
		return serial;
	}
	/**
	 * Same fields as getBatchSerial but joined by slashes, used in the report header.
	 */
	private String getDate() {
		Calendar calendar = new GregorianCalendar();
		String date;
		
		date = calendar.get( Calendar.YEAR )+"";
		date += "/";
		date += String.format( "%02d", calendar.get(Calendar.MONTH)+1 );
		date += "/";
		date += String.format( "%02d", calendar.get(Calendar.DAY_OF_MONTH) );
		
		return date;
	}
	/**
	 * Local time to the second, then type and UID, in the pattern
	 * YYYY-MM-DD-HHhMMmSSs-TYPE-UID.xls, for example ending in -IDAM-00001A2B.xls.
	 */
	private String getFileName( DeviceType deviceType, long uid ) {
		Calendar calendar = new GregorianCalendar();
		String fileName;
		
		fileName =	String.format( "%04d", calendar.get(Calendar.YEAR) ) + "-" +
					String.format( "%02d", calendar.get(Calendar.MONTH)+1 ) + "-" +
					String.format( "%02d", calendar.get(Calendar.DAY_OF_MONTH) ) + "-" +
					String.format( "%02d", calendar.get(Calendar.HOUR_OF_DAY) ) + "h" +
					String.format( "%02d", calendar.get(Calendar.MINUTE) ) + "m" +
					String.format( "%02d", calendar.get(Calendar.SECOND) ) + "s" +
					"-" + deviceType +
					"-" + getUidString( uid ) +
					".xls";
		
		return fileName;
	}
	
	/**
	 * Disables every button that could start another test, clear the log, change the reports path
	 * or add a label, and shows Cancel with an indeterminate progress bar.
	 */
	private void enterTestMode() {
		mBtnCancel.setEnabled( true );
		mBtnCancel.setVisible( true );
		mProgress.setIndeterminate( true );
		mProgress.setVisible( true );
		
		mBtnTestDamL.setEnabled( false );
		mBtnTestDamH.setEnabled( false );
		mBtnTestIdam.setEnabled( false );
		mBtnClearText.setEnabled( false );
		mBtnSetReportsPath.setEnabled( false );
		mBtnAddLabel.setEnabled( false );

		// Reset on the event thread before the worker starts, so a cancel from the previous run
		// does not stop the new one.
		mIsTestCanceled = false;
	}
	/**
	 * Restores the idle button states; the cancel flag is left as it is until enterTestMode resets
	 * it.
	 */
	private void exitTestMode() {
		mBtnCancel.setVisible( false );
		mBtnCancel.setEnabled( false );
		mProgress.setVisible( false );
		mProgress.setIndeterminate( false );

		mBtnTestDamL.setEnabled( true );
		mBtnTestDamH.setEnabled( true );
		mBtnTestIdam.setEnabled( true );
		mBtnClearText.setEnabled( true );
		mBtnSetReportsPath.setEnabled( true );
		mBtnAddLabel.setEnabled( true );
	}
	/**
	 * Sleeps in 1 ms steps so a cancel is noticed quickly, and throws "User canceled" even when
	 * the flag was set after the time ran out, so every delay is a cancel point.
	 */
	private void delay( int ms ) throws Exception {
		final long timer = System.currentTimeMillis()+ms;
		while( !mIsTestCanceled && (System.currentTimeMillis() < timer) )
		{
			try {
				Thread.sleep( 1 );
			} catch (InterruptedException e) {
			}
		}

		if( mIsTestCanceled )
			throw new Exception( "User canceled" );
	}
	
	/**
	 * Deferred to the event thread so the scroll runs after the table has taken the new row.
	 */
	private void setTableScrollToBottom() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JScrollBar vertical = mScrollTable.getVerticalScrollBar();
				vertical.setValue( vertical.getMaximum() );
			}
		});
	}
	
	/**
	 * Adds one label row unless the operator declines a duplicate; called from the test thread at
	 * the end of a passed test and from the event thread by Open labels and Add label.
	 */
	private void addToTable( final DeviceType deviceType, long uid, String serial ) {
		// Keeping the low 32 bits makes the stored string and the duplicate check use the same
		// 8-digit form as column 2.
		uid &= 0xFFFFFFFFL;
		final String strUid = getUidString( uid );
		
		// Check if UID already exists
		for( int i=0; i<mTableModel.getRowCount(); i++ ) {
			String uidText = (String)mTableModel.getValueAt( i, 2 );
			if( uidText.compareTo( strUid ) == 0 ) {
				// Compares formatted strings in column 2 and shows a 1-based row number; Yes stops
				// at the first match and inserts, No returns without adding.
				if( JOptionPane.showConfirmDialog( this, "This UID is already present on the table @ row #" + (i+1) + ". Would you like to insert the row anyway?", "Warning", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
					break;
				else
					return;
			}
		}
		
		final Vector<Object> row = new Vector<Object>();
		// Row number is the count before insert plus one, stored as a string; removing rows later
		// leaves the other numbers as they were.
		row.addElement( mTableModel.getRowCount()+1+"" );
		row.addElement( deviceType );
		row.addElement( strUid );
		row.addElement( serial );

		// Each row owns its Remove button, and the listener below captures this exact row vector.
		final JButton btnRemove = new JButton("Remove");
		row.addElement( btnRemove );
		
		mTableModel.addRow( row );
		setTableScrollToBottom();
		
		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println( row );
				// Vector.remove(Object) removes the first element equal to this row; the row's own
				// button makes it differ from every other row. The event is fired by hand because
				// the data vector was changed directly.
				if( mTableModel.getDataVector().remove( row ) ) {
					mTableModel.fireTableDataChanged();
					// Ends a cell edit still open on the table after the rows changed.
					if( mTable.isEditing() )
						mTable.getCellEditor().stopCellEditing();
				}
			}
		});
	}
	
	/**
	 * Appends from whichever thread calls it, and scrolls on the event thread afterwards so the
	 * scroll sees the new text length.
	 */
	private void appendToTextArea( String text ) {
		mTextArea.append( text );

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JScrollBar vertical = mScrollTextArea.getVerticalScrollBar();
				vertical.setValue( vertical.getMaximum() );
			}
		});
	}

	// Labels
	private JScrollPane mScrollTable;
	private JTable mTable;
	/**
	 * Single store of label rows: column 1 holds DeviceType objects, column 4 the Remove button
	 * and the others strings.
	 */
	private DefaultTableModel mTableModel;
	
	/**
	 * Prints one PnlLabel per table row, stacked down a long narrow page, after the print dialog
	 * and the page dialog.
	 */
	private void onPrintLabelsClick() {
	    PrinterJob printJob = PrinterJob.getPrinterJob();
	    printJob.setCopies(1);
	    printJob.setJobName( "DAM-LABELS" );

	    Printable printable = new Printable() {
			@Override
			public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
				final Graphics2D g2d = (Graphics2D)g;
				System.out.println( "Printing page "+pageIndex );

				// PageFormat sizes are in points (1/72 inch), so the "px" values in the log are
				// points and *25.4/72 turns them into mm; the 167.05-point width set below gives
				// 58 mm.
				final int xPx = (int)( pf.getImageableWidth() );
				final int yPx = (int)( pf.getImageableHeight() );
				final int xMm = (int)( pf.getImageableWidth() * 25.4 / 72 );
				final int yMm = (int)( pf.getImageableHeight() * 25.4 / 72 );
				System.out.println( "Printing: x:"+xPx+"px ["+xMm+"mm], y:"+yPx+"px ["+yMm+"mm]" );
				System.out.println( "" );
				
				// Moves the origin to the corner of the printable area so labels are drawn from
				// (0,0).
				g2d.translate( pf.getImageableX(), pf.getImageableY() );
				
				// Rows per page and the first row of this page: if 10 fit and 25 rows exist, pages
				// 0, 1 and 2 print 10, 10 and 5 rows, and page 3 returns NO_SUCH_PAGE, ending the
				// job. A label taller than the page gives NO_SUCH_PAGE on page 0.
				final int labelsInPage = yPx / PnlLabel.HEIGHT;
				final int firstLabel = labelsInPage * pageIndex;
				if( (labelsInPage <= 0) || (firstLabel >= mTableModel.getDataVector().size()))
					return Printable.NO_SUCH_PAGE;

				try {
				
					for( int i=0, lblIdx=firstLabel; (i<labelsInPage) && (lblIdx<mTableModel.getDataVector().size()); i++, lblIdx++ ) {
						Vector v = mTableModel.getDataVector().get( lblIdx );
						if( v == null )
							continue;

						PnlLabel label = null;
						// Column 1 must hold a DeviceType; the type picks the label style and
						// name, while serial, UID and row number come from columns 3, 2 and 0.
						switch( (DeviceType)v.get(1) ) {
						case DAM_L:
							label = new PnlLabel( PnlLabel.Type.DAM_L, "DAM_L", (String)v.get(3), (String)v.get(2), (String)v.get(0) );
							break;
						case DAM_H:
							label = new PnlLabel( PnlLabel.Type.DAM_H, "DAM_H", (String)v.get(3), (String)v.get(2), (String)v.get(0) );
							break;
						case IDAM:
							label = new PnlLabel( PnlLabel.Type.IDAM, "IDAM", (String)v.get(3), (String)v.get(2), (String)v.get(0) );
							break;
						}
	
						if( label != null )
							label.printAll( g2d );
						
						// The next label starts one point less than a label height lower, so
						// neighbouring labels overlap by one point.
						g2d.translate( 0, PnlLabel.HEIGHT-1 );
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}

				// Returning Printable.PAGE_EXISTS to keep PrinterJob going
				return Printable.PAGE_EXISTS;
			}
		};
		
	    // Nothing is printed when the print dialog is cancelled.
	    if ( printJob.printDialog() ) {
	      PageFormat originalPageFormat = printJob.defaultPage();
	      Paper paper = originalPageFormat.getPaper();
	      paper.setSize (175.748031496063, 820); // in points - 62 mm wide
	      // The 820-point length is about 289 mm; margins of about 1.5 mm left and 3 mm top leave
	      // a printable area of about 59 x 282 mm.
	      paper.setImageableArea (4.308661417322835, 8.390551181102362, 167.04566929133858, 800); // in points
	      originalPageFormat.setPaper(paper);
	    
	      printJob.setPrintable( printable, originalPageFormat );
	      
	      // pageDialog returns the same object when the user cancels, so printing starts only when
	      // a new format came back; the printable still uses the format given to setPrintable,
	      // with the paper set above.
	      PageFormat  pageFormat = printJob.pageDialog( originalPageFormat );
	      if ( originalPageFormat != pageFormat )
	      {
	        try
	        {
	          printJob.print();
	        }
	        catch( PrinterException exception )
	        {
	          exception.printStackTrace();
	        }
	      }
	    }
	}
}
