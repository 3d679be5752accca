/*
 * Modal dialog that collects a device type, an 8-digit hex ID and a serial number, which the
 * caller reads through the getters once showDialog has returned true. The type combo and the Edit
 * button pick one of four DlgSerial dialogs by type: the combo copies that dialog's stored serial
 * into the S/N label, and Edit opens it for entry. Discover runs the controller's discovery on a
 * background thread and fills type, ID and serial from the returned announce packet. During that
 * fill, mIsAutomaticDiscover is raised so the combo listener does not overwrite the serial with a
 * stored one.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktAnnounce;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.MaskFormatter;

/**
*
* GUI used to print a device label
*
*/
public class DlgLabel extends JDialog {
	
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 5435840338018781425L;
	
	/** GUI displaying the ID of the device to print */
	private JFormattedTextField mTextId;
	/** Combo box used to enter the device type */
	private JComboBox<BmdamType> mComboType;
	/** Bm4 controller of the device */
	private final Bm4TestCtrl mCtrl;
	/** True if the user confirmed the dialog with OK */
	private boolean mIsUserOk = false;
	private JButton mBtnOk;
	private JButton mBtnDiscover;
	private JButton mBtnCancel;
	private JLabel lblSerial;
	private JLabel mLblSerial;
	private JButton mBtnEditSerial;
	private DlgSerial mDlgSerialDamH;
	private DlgSerial mDlgSerialDamL;
	private DlgSerial mDlgSerialIdam1;
	private DlgSerial mDlgSerialIdam2;
	/**
	 * Raised only while the Discover thread selects the discovered type, so the combo listener
	 * returns early instead of copying a stored serial into the label.
	 */
	private boolean mIsAutomaticDiscover = false;
	
	/**
	 * Constructor
	 * @param owner Owner of the dialog
	 */		
	public DlgLabel(Frame owner, Bm4TestCtrl ctrl, DlgSerial dlgSerialDamH, DlgSerial dlgSerialDamL, DlgSerial dlgSerialIdam1, DlgSerial dlgSerialIdam2)
	{
		super(owner);
		// Init vars
		mCtrl = ctrl;
		// The serial dialogs are stored before initComponents, so they are already set when any
		// listener built there reads them.
		mDlgSerialDamH = dlgSerialDamH;
		mDlgSerialDamL = dlgSerialDamL;
		mDlgSerialIdam1 = dlgSerialIdam1;
		mDlgSerialIdam2 = dlgSerialIdam2;
		// GUI & vars
		initComponents();
		// Position relative to owner
		pack();
		setLocationRelativeTo(owner);
		// Being modal, setVisible(true) in showDialog blocks until OK or Cancel hides the dialog.
		setModal(true);
	}
	
	/**
	 * Build the GUI
	 */		
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 200, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 16, 0, 0};
		// Column 1 takes all extra horizontal space, and column 2 keeps a minimum width of 200
		// pixels.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		JLabel lblType = new JLabel("Type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblType.insets = new Insets(0, 0, 5, 5);
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 0;
		getContentPane().add(lblType, gbc_lblType);
		
		mComboType = new JComboBox<>();
		mComboType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				DlgSerial serial = null;
				
				// No effect if automatic discover 
				if(mIsAutomaticDiscover == true) return;
				
				// IDAM and IDAM_1 share the same serial dialog; any type not listed leaves serial
				// null, so the label keeps its text.
				switch(getDeviceType()) {
					case DAM_H: {
						serial = mDlgSerialDamH;
					} break;
					
					case DAM_L: {
						serial = mDlgSerialDamL;
					} break;
					
					case IDAM:
					case IDAM_1: {
						serial = mDlgSerialIdam1;
					} break;
					
					case IDAM_2: {
						serial = mDlgSerialIdam2;
					} break;					
						
					default:
						break;
				}
				
				// The label changes only when the chosen serial dialog holds a non-null serial.
				if(serial == null) return;
				String strSerial = serial.getSerial();
				if(strSerial == null) return;
				mLblSerial.setText(strSerial);
			}
		});
		// The model lists every BmdamType in declaration order, and the first one is selected by
		// default.
		mComboType.setModel(new DefaultComboBoxModel<BmdamType>(BmdamType.values()));
		GridBagConstraints gbc_ComboType = new GridBagConstraints();
		gbc_ComboType.gridwidth = 5;
		gbc_ComboType.insets = new Insets(0, 0, 5, 0);
		gbc_ComboType.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboType.gridx = 1;
		gbc_ComboType.gridy = 0;
		getContentPane().add(mComboType, gbc_ComboType);
		
		JLabel lblId = new JLabel("ID:");
		GridBagConstraints gbc_lblId = new GridBagConstraints();
		gbc_lblId.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblId.insets = new Insets(0, 0, 5, 5);
		gbc_lblId.gridx = 0;
		gbc_lblId.gridy = 1;
		getContentPane().add(lblId, gbc_lblId);
		
		MaskFormatter hexformat;
		try {
			// Eight positions, each limited to 0-9 and uppercase A-F, with invalid keystrokes
			// rejected; unfilled positions show '0', so the text is always eight hex digits, e.g.
			// "0000ABCD".
			hexformat = new MaskFormatter("HHHHHHHH");
	        hexformat.setValidCharacters("0123456789ABCDEF");
	        hexformat.setAllowsInvalid(false);
	        hexformat.setPlaceholderCharacter('0');
	        mTextId = new JFormattedTextField(hexformat);
		} catch (ParseException e) {
			e.printStackTrace();
			// Without the mask, any text can be typed, and getDeviceUid throws
			// NumberFormatException on non-hex input.
			mTextId = new JFormattedTextField();
		}

		GridBagConstraints gbc_TextId = new GridBagConstraints();
		gbc_TextId.gridwidth = 5;
		gbc_TextId.insets = new Insets(0, 0, 5, 0);
		gbc_TextId.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextId.gridx = 1;
		gbc_TextId.gridy = 1;
		getContentPane().add(mTextId, gbc_TextId);
		
		mBtnOk = new JButton("OK");
		mBtnOk.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The flag is set before hiding, so showDialog, which resumes when the dialog is
				// hidden, sees the confirmation.
				mIsUserOk = true;
				setVisible(false);
			}
		});
		
		lblSerial = new JLabel("S/N:");
		GridBagConstraints gbc_lblSerial = new GridBagConstraints();
		gbc_lblSerial.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSerial.insets = new Insets(0, 0, 5, 5);
		gbc_lblSerial.gridx = 0;
		gbc_lblSerial.gridy = 2;
		getContentPane().add(lblSerial, gbc_lblSerial);
		
		mLblSerial = new JLabel("");
		GridBagConstraints gbc_LblSerial = new GridBagConstraints();
		gbc_LblSerial.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSerial.gridwidth = 3;
		gbc_LblSerial.insets = new Insets(0, 0, 5, 5);
		gbc_LblSerial.gridx = 2;
		gbc_LblSerial.gridy = 2;
		getContentPane().add(mLblSerial, gbc_LblSerial);
		
		mBtnEditSerial = new JButton("Edit");
		mBtnEditSerial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgSerial serial = null;
				
				switch(getDeviceType()) {
					case DAM_H:  {
						serial = mDlgSerialDamH;
					}  break;
					
					case DAM_L:  {
						serial = mDlgSerialDamL;
					} break;
					
					case IDAM:
					case IDAM_1:  {
						serial = mDlgSerialIdam1;
					}  break;
						
					case IDAM_2:  {
						serial = mDlgSerialIdam2;
					} break;					
						
					default:
						break;
				}
				
				if(serial == null) return;
				// A null result from the serial dialog leaves the current label text unchanged.
				String strSerial = serial.showDialog();
				if(strSerial == null) return;
				mLblSerial.setText(strSerial);
				
			}
		});
		GridBagConstraints gbc_button = new GridBagConstraints();
		gbc_button.fill = GridBagConstraints.HORIZONTAL;
		gbc_button.insets = new Insets(0, 0, 5, 0);
		gbc_button.gridx = 5;
		gbc_button.gridy = 2;
		getContentPane().add(mBtnEditSerial, gbc_button);
		GridBagConstraints gbc_BtnOk = new GridBagConstraints();
		gbc_BtnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnOk.insets = new Insets(0, 0, 0, 5);
		gbc_BtnOk.gridx = 3;
		gbc_BtnOk.gridy = 4;
		getContentPane().add(mBtnOk, gbc_BtnOk);
		
		mBtnCancel = new JButton("Cancel");
		mBtnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Hides without setting mIsUserOk, so showDialog returns false.
				setVisible(false);
			}
		});
		
		mBtnDiscover = new JButton("Discover");
		mBtnDiscover.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Cleared first, so a failed or serial-less discovery leaves the S/N empty rather
				// than showing a previous device's value.
				mLblSerial.setText("");
				
				new Thread(new Runnable() {
					
					@Override
					public void run() 
					{
						// The dialog is disabled for the whole discovery and re-enabled at the end
						// on every path, since all exceptions are caught below.
						setEnabled(false);
						DlgProgress dlgProgress = new DlgProgress(DlgLabel.this);
						dlgProgress.setLocationRelativeTo(DlgLabel.this);
						// Non-modal, so setVisible(true) returns and this thread goes on to the
						// discovery call.
						dlgProgress.setModal(false);
						dlgProgress.getProgressBar().setIndeterminate(true);
						dlgProgress.setVisible(true);
						
						try {
							PktAnnounce pkt = discoverDevice();
							
							// A board has been discovered
							if(pkt != null) {
								// Sets the controller outputs to a fixed pattern on each
								// successful discovery, before the fields are filled.
								mCtrl.setOutputs(true, false, false, false, false, false, false, true, false);
								// The packet source becomes zero-padded uppercase hex matching the
								// ID mask, e.g. 0x1A2B gives "00001A2B".
								String strId = String.format("%08X", pkt.getRfHeader().getSrc());
								mIsAutomaticDiscover = true;
								mComboType.setSelectedItem(pkt.getBmDamType());
								mIsAutomaticDiscover = false;
								mTextId.setText(strId);								
								
								boolean isSerialFound = false;
								
								// An empty packet serial leaves the label empty and shows a
								// warning, so the user can enter it with Edit.
								if(pkt.getSerial().length() > 0) {
									mLblSerial.setText(pkt.getSerial());
									isSerialFound = true;
								}
								
								if(isSerialFound == false) {									
									JOptionPane.showMessageDialog(DlgLabel.this, "Serial number not found, please enter it manually if necessary.", "Error", JOptionPane.WARNING_MESSAGE);
								}
							}
							else {
								JOptionPane.showMessageDialog(DlgLabel.this, "No device found, please ensure the device is inserted in the slot correclty and retry.", "Error", JOptionPane.WARNING_MESSAGE);
							}
						}
						catch (Exception e) {
							// Any failure in discovery or filling is reported with the same
							// message as finding no device.
							JOptionPane.showMessageDialog(DlgLabel.this, "No device found, please ensure the device is inserted in the slot correclty and retry.", "Error", JOptionPane.WARNING_MESSAGE);
						}
						
						dlgProgress.setVisible(false);
						setEnabled(true);
					}
				}).start();
				
			}
		});		
		GridBagConstraints gbc_BtnDiscover = new GridBagConstraints();
		gbc_BtnDiscover.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscover.gridx = 4;
		gbc_BtnDiscover.gridy = 4;
		getContentPane().add(mBtnDiscover, gbc_BtnDiscover);
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnCancel.gridx = 5;
		gbc_BtnCancel.gridy = 4;
		getContentPane().add(mBtnCancel, gbc_BtnCancel);
		
	}
	
	/**
	 * Show GUI in modal mode
	 * @return true if a device is known, false otherwise
	 */		
	public boolean showDialog()
	{
		mIsUserOk = false;
		setVisible(true);
		
		// Returns true only on OK with a non-zero ID, so "00000000" counts as no device even after
		// OK.
		if(mIsUserOk==true && getDeviceUid() != 0) return true;
		return false;
	}
	
	/**
	 * Return the type of device from GUI entry
	 * @return Type entered in the GUI
	 */	
	public BmdamType getDeviceType()
	{
		// The model holds only BmdamType values, so the cast matches what was added.
		return (BmdamType) mComboType.getSelectedItem();		
	}
	
	/**
	 * Return the UID of device from GUI entry
	 * @return UID entered in the GUI
	 */		
	public long getDeviceUid()
	{
		// Parsed in base 16; eight hex digits are at most 0xFFFFFFFF, which fits in a long, e.g.
		// "0000ABCD" gives 43981.
		return Long.parseLong(mTextId.getText(), 16);		
	}	
	
	/**
	 * Return the serial number of the device
	 * @return Serial number entered in the GUI
	 */		
	public String getDeviceSerialNumber()
	{
		// Returns an empty string when no serial was discovered, stored or entered.
		return mLblSerial.getText();
	}
	
	private PktAnnounce discoverDevice() throws Exception
	{
		// Exceptions from the controller propagate to the Discover handler, which reports them as
		// no device found.
		return mCtrl.discoverDevice();
	}
}
