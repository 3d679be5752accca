/*
 * Modal Swing dialog that collects a device's type, an eight-digit hex ID, a serial number and a
 * production tracking number. The serial comes from one of four DlgSerial dialogs chosen by the
 * selected type. The Discover button asks Bm4TestCtrl for a device on a worker thread, then fills
 * the type, ID and serial on the event thread. The mIsAutomaticDiscover flag keeps the type-change
 * listener from overwriting the discovered serial. showDialog blocks until the dialog is hidden
 * and reports OK only when the ID is non-zero.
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

public class DlgLabel extends JDialog {

	/**
	 * Serial id UID
	 */
	private static final long serialVersionUID = 5435840338018781425L;

	private JFormattedTextField mTextId;
	private JComboBox<BmdamType> mComboType;

	private final Bm4TestCtrl mCtrl;
	/**
	 * Set only by the OK button and reset at each showDialog call, so Cancel or closing the window
	 * reads as false.
	 */
	private boolean mIsUserOk = false;
	private JButton mBtnOk;
	private JButton mBtnDiscover;
	private JButton mBtnCancel;
	private JLabel lblSerial;
	private JLabel mLblSerial;
	private JButton mBtnEditSerial;
	/**
	 * The four serial dialogs are owned by the caller and shared between calls, so a serial
	 * entered once is offered again for the same type.
	 */
	private DlgSerial mDlgSerialDamH;
	private DlgSerial mDlgSerialDamL;
	private DlgSerial mDlgSerialIdam1;
	private DlgSerial mDlgSerialIdam2;
	/**
	 * True only while discovery sets the combo box. This stops the item listener from replacing
	 * the serial label with a stored serial.
	 */
	private boolean mIsAutomaticDiscover = false;
	private JLabel lblProductionTrackingNumber;
	private JTextField mTextFieldProductionTrackingNumber;
	
	public DlgLabel(final Frame owner,Bm4TestCtrl ctrl,DlgSerial dlgSerialDamH,DlgSerial dlgSerialDamL,DlgSerial dlgSerialIdam1,DlgSerial dlgSerialIdam2) {
		super(owner);
		this.mCtrl = ctrl;
		this.mDlgSerialDamH = dlgSerialDamH;
		this.mDlgSerialDamL = dlgSerialDamL;
		this.mDlgSerialIdam1 = dlgSerialIdam1;
		this.mDlgSerialIdam2 = dlgSerialIdam2;
		
		initComponents();
		pack();
		setLocationRelativeTo(owner);
		// Modality makes setVisible(true) in showDialog block until a button hides the dialog.
		setModal(true);
	}
	
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 200, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 16, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		
		JLabel lblType = new JLabel("Type:");
		GridBagConstraints gbc_lblType = new GridBagConstraints();
		gbc_lblType.anchor = GridBagConstraints.WEST;
		gbc_lblType.insets = new Insets(0, 0, 5, 5);
		gbc_lblType.gridx = 0;
		gbc_lblType.gridy = 0;
		getContentPane().add(lblType, gbc_lblType);
		
		mComboType = new JComboBox<BmdamType>();
		// Copies the stored serial for the newly chosen type into the label. The label is left
		// unchanged for an unmapped type or when no serial is stored.
		mComboType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				DlgSerial dlgSerial = null;
				if(mIsAutomaticDiscover) {
					return;
				}
				switch(getDeviceType()) {
				case DAM_H:
					dlgSerial = mDlgSerialDamH;
					break;
				case DAM_L:
					dlgSerial = mDlgSerialDamL;
					break;
				case IDAM_1:
				// IDAM and IDAM_1 share the first IDAM serial dialog.
				case IDAM:
					dlgSerial = mDlgSerialIdam1;
					break;
				case IDAM_2:
					dlgSerial = mDlgSerialIdam2;
					break;
				default:
					break;
				}
				if(dlgSerial==null) return;
				
				final String strSerial = dlgSerial.getSerial();
				if(strSerial==null) return;
				
				mLblSerial.setText(strSerial);
			}
		});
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
		gbc_lblId.anchor = GridBagConstraints.WEST;
		gbc_lblId.insets = new Insets(0, 0, 5, 5);
		gbc_lblId.gridx = 0;
		gbc_lblId.gridy = 1;
		getContentPane().add(lblId, gbc_lblId);
		
		try {
			// Eight upper-case hex digits with '0' as placeholder. Other characters are rejected
			// as typed, and an untouched field reads "00000000", which gives ID 0.
			MaskFormatter hexformat = new MaskFormatter("HHHHHHHH");
			hexformat.setValidCharacters("0123456789ABCDEF");
			hexformat.setAllowsInvalid(false);
			hexformat.setPlaceholderCharacter('0');
			mTextId = new JFormattedTextField(hexformat);
		} catch (ParseException e) {
			e.printStackTrace();
			// Falls back to an unformatted field, where getDeviceUid accepts whatever text is
			// typed.
			mTextId= new JFormattedTextField();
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
			public void actionPerformed(ActionEvent e) {
				// The flag must be set before hiding, because hiding releases the blocked
				// showDialog call that reads it.
				mIsUserOk=true;
				setVisible(false);
			}
		});
		
		lblSerial = new JLabel("S/N:");
		GridBagConstraints gbc_lblSerial = new GridBagConstraints();
		gbc_lblSerial.anchor = GridBagConstraints.WEST;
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
		// Opens the serial dialog for the current type. A null result, such as a cancelled edit,
		// leaves the label as it was.
		mBtnEditSerial.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgSerial dlgSerial = null;
				switch(getDeviceType()) {
				case DAM_H:
					dlgSerial = mDlgSerialDamH;
					break;
				case DAM_L:
					dlgSerial = mDlgSerialDamL;
					break;
				case IDAM_1:
				case IDAM:
					dlgSerial = mDlgSerialIdam1;
					break;
				case IDAM_2:
					dlgSerial = mDlgSerialIdam2;
					break;
				default:
					break;
				}
				if(dlgSerial==null) return;
				
				final String strSerial = dlgSerial.showDialog();
				if(strSerial==null) return;
				
				mLblSerial.setText(strSerial);
			}
		});
		GridBagConstraints gbc_BtnEditSerial = new GridBagConstraints();
		gbc_BtnEditSerial.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnEditSerial.insets = new Insets(0, 0, 5, 0);
		gbc_BtnEditSerial.gridx = 5;
		gbc_BtnEditSerial.gridy = 2;
		getContentPane().add(mBtnEditSerial, gbc_BtnEditSerial);
		
		lblProductionTrackingNumber = new JLabel("Production tracking:");
		GridBagConstraints gbc_lblProductionTrackingNumber = new GridBagConstraints();
		gbc_lblProductionTrackingNumber.anchor = GridBagConstraints.WEST;
		gbc_lblProductionTrackingNumber.insets = new Insets(0, 0, 5, 5);
		gbc_lblProductionTrackingNumber.gridx = 0;
		gbc_lblProductionTrackingNumber.gridy = 3;
		getContentPane().add(lblProductionTrackingNumber, gbc_lblProductionTrackingNumber);
		
		mTextFieldProductionTrackingNumber = new JTextField();
		GridBagConstraints gbc_TextFieldProductionTrackingNumber = new GridBagConstraints();
		gbc_TextFieldProductionTrackingNumber.gridwidth = 5;
		gbc_TextFieldProductionTrackingNumber.insets = new Insets(0, 0, 5, 5);
		gbc_TextFieldProductionTrackingNumber.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldProductionTrackingNumber.gridx = 1;
		gbc_TextFieldProductionTrackingNumber.gridy = 3;
		getContentPane().add(mTextFieldProductionTrackingNumber, gbc_TextFieldProductionTrackingNumber);
		mTextFieldProductionTrackingNumber.setColumns(10);
		GridBagConstraints gbc_BtnOk = new GridBagConstraints();
		gbc_BtnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnOk.insets = new Insets(0, 0, 0, 5);
		gbc_BtnOk.gridx = 3;
		gbc_BtnOk.gridy = 5;
		getContentPane().add(mBtnOk, gbc_BtnOk);
		
		mBtnCancel = new JButton("Cancel");
		mBtnCancel.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
		});
		
		mBtnDiscover = new JButton("Discover");
		// Clears the old serial and disables the dialog so the user cannot press OK on stale data
		// while discovery runs.
		mBtnDiscover.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mLblSerial.setText("");
				setEnabled(false);
				final DlgProgress dlgProgress = new DlgProgress(DlgLabel.this);
				dlgProgress.setLocationRelativeTo(DlgLabel.this);
				dlgProgress.setModal(false);
				dlgProgress.getProgressBar().setIndeterminate(true);
				dlgProgress.setVisible(true);
				// Discovery runs on its own thread so the event thread keeps painting the progress
				// dialog.
				new Thread(new Runnable() {
					@Override
					public void run() {
						PktAnnounce found = null;
						try {
							found = discoverDevice();
							// Drives the controller outputs only after a device was found.
							if (found != null)
								mCtrl.setOutputs(true,false, false, false, false, false, false, true, false);
						}
						catch(Exception e1)
						{
							// Shown as no device found, as before.
							found = null;
						}
						// Copied into a final local so the event-thread runnable can capture it.
						final PktAnnounce pkt = found;
						// Widgets and dialogs are only touched on the event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									if (pkt != null) {
										// The source address is zero-padded to eight hex digits,
										// so source 0x1A2B becomes "00001A2B", which matches the
										// field's mask.
										String strId = String.format("%08X",pkt.getRfHeader().getSrc());
										boolean isSerialFound = false;
										// The flag is raised around setSelectedItem so the item
										// listener returns early. Without it, the listener would
										// replace the serial label before the packet's serial is
										// applied.
										mIsAutomaticDiscover=true;
										mComboType.setSelectedItem(pkt.getBmDamType());
										mIsAutomaticDiscover = false;
										mTextId.setText(strId);
										// An empty serial from the packet leaves the label blank
										// (it was cleared when Discover started) and triggers the
										// warning below.
										if(pkt.getSerial().length()>0) {
											mLblSerial.setText(pkt.getSerial());
											isSerialFound=true;
										}
										if(isSerialFound==false) {
											JOptionPane.showMessageDialog(DlgLabel.this,
													"Serial number not found, please enter it manually if necessary.",
													"Error", JOptionPane.WARNING_MESSAGE);
										}
									}
									else {
										JOptionPane.showMessageDialog(DlgLabel.this,
												"No device found, please ensure the device is inserted in the slot correclty and retry.",
												"Error", JOptionPane.WARNING_MESSAGE);
									}
								}
								catch(Exception e1)
								{
									JOptionPane.showMessageDialog(DlgLabel.this,
											"No device found, please ensure the device is inserted in the slot correclty and retry.",
											"Error", JOptionPane.WARNING_MESSAGE);
								}
								// Runs after success, after a warning or after an exception, so
								// the progress dialog always closes and the form is re-enabled.
								dlgProgress.dispose();
								setEnabled(true);
							}
						});
					}
				}).start();
			}
		});
		GridBagConstraints gbc_BtnDiscover = new GridBagConstraints();
		gbc_BtnDiscover.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscover.gridx = 4;
		gbc_BtnDiscover.gridy = 5;
		getContentPane().add(mBtnDiscover, gbc_BtnDiscover);
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnCancel.gridx = 5;
		gbc_BtnCancel.gridy = 5;
		getContentPane().add(mBtnCancel, gbc_BtnCancel);
	}
	
	/**
	 * Resetting the flag first keeps an earlier OK from counting. The call blocks until the dialog
	 * is hidden.
	 */
	public boolean showDialog() {
		mIsUserOk = false;
		setVisible(true);
		// An all-zero ID is treated as no entry, so OK with "00000000" still returns false.
		if (mIsUserOk && getDeviceUid()!=0) {
			return true;
		}
		return false;
	}
	
	public BmdamType getDeviceType() {
		return (BmdamType)mComboType.getSelectedItem();
	}

	/**
	 * Parses the field as base 16, so "0000001A" gives 26. Long.parseLong throws
	 * NumberFormatException on text that is not hex.
	 */
	public long getDeviceUid() {
		return Long.parseLong(mTextId.getText(),16);
	}

	/**
	 * Returns the label text, which is empty when neither discovery nor a serial dialog has
	 * supplied a serial.
	 */
	public String getDeviceSerialNumber() {
		return mLblSerial.getText();
	}
	
	private PktAnnounce discoverDevice() throws Exception {
		return mCtrl.discoverDevice();
	}
	
	public String getTrackingNumber() {
		// Null is mapped to an empty string so callers never receive null.
		String str = mTextFieldProductionTrackingNumber.getText();
		if(str==null) str="";
		return str;
	}

}
