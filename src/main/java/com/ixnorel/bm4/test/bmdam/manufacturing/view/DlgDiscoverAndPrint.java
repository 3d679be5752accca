/*
 * Modal dialog that discovers devices through the controller and passes each one found with a
 * serial to the listener as its type, 8-digit hex ID and serial. Discover starts a background
 * thread that runs one discovery pass, then keeps looping while the Automatic box is checked; it
 * is checked by default. Each successful pass sets the controller outputs and calls the listener.
 * Cancel and the window close button both go through disposeDlg, which unchecks Automatic so the
 * loop ends after its current pass, and clears the listener so no further callbacks or no-device
 * warnings happen.
 */
package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktAnnounce;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
*
* GUI used to discover a device and printing its label
*
*/
public class DlgDiscoverAndPrint extends JDialog 
{
	private static final long serialVersionUID = 5435840338018781425L;
	/**
	 * Interface used to signal the device has been found
	 * @see {@link DlgDiscoverAndPrint}
	 *
	 */
	public static interface IDlgDiscoverAndPrint
	{
		/**
		 * Called on the discovery thread, only when the packet has a non-empty serial; deviceUID
		 * is the packet source as zero-padded uppercase hex.
		 */
		void onDeviceFound(BmdamType type, String deviceUID, String serial);
	}
	
	
	/** Bm4 controller of the device */
	private final Bm4TestCtrl mCtrl;
	
	private JButton mBtnDiscover;
	private JButton mBtnCancel;	
	
	private JProgressBar mProgress;
	/**
	 * Set to null by disposeDlg; checked before every callback and every no-device warning.
	 */
	private IDlgDiscoverAndPrint mListener;
	private JLabel mLblState;
	private JCheckBox mCheckAutomatic;
	 
	
	
	/**
	 * Constructor
	 * @see {@link IDlgDiscoverAndPrint}
	 * @param owner Window parent of this dialog
	 * @param ctrl Controller attached to this GUI
	 * @param listener Listener used to know if the device has been found
     */			 
	public DlgDiscoverAndPrint(Frame owner, Bm4TestCtrl ctrl, IDlgDiscoverAndPrint listener)
	{
		super(owner);
		// Init vars
		mCtrl = ctrl;	
		mListener = listener;
		// GUI & vars
		initComponents();
		// Position relative to owner
		pack();
		setLocationRelativeTo(owner);
		setModal(true);
		// The close button must not hide the dialog directly, so closing routes through disposeDlg
		// and also stops the automatic loop.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {            	
            	disposeDlg();
            }
        });
	}
	
	/**
	 * Build the GUI
	 */	
	private void initComponents()
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 200, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);
		// ----------- BUTTONS
		mBtnCancel = new JButton("Cancel");
		mBtnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				disposeDlg();
			}
		});
		mBtnDiscover = new JButton("Discover");
		mBtnDiscover.addActionListener(new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				
				// Only one discovery loop at a time; the button comes back when the loop ends.
				mBtnDiscover.setEnabled(false);
				new Thread(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						// A do-while loop, so one pass always runs even with Automatic unchecked;
						// passes follow each other with no pause in this code beyond the discovery
						// call itself.
						do {
							mLblState.setText("Discovering");
							mProgress.setIndeterminate(true);
							try {
								PktAnnounce pkt = discoverDevice();
								
								// A board has been discovered
								if(pkt != null) {
									// Sets the controller outputs to a fixed pattern whenever a
									// board answers, even if its serial then turns out to be
									// missing.
									mCtrl.setOutputs(true, false, false, false, false, false, false, true, false);
									String strId = String.format("%08X", pkt.getRfHeader().getSrc());
									// With no serial, a warning is shown in both modes and the
									// listener is skipped; showMessageDialog blocks this thread
									// until dismissed, after which an automatic loop retries.
									if(pkt.getSerial().length() <= 0) {										
										JOptionPane.showMessageDialog(DlgDiscoverAndPrint.this, "Serial number not found, please retry.", "Error", JOptionPane.WARNING_MESSAGE);
									}
									else {
										mLblState.setText("Discovered " + pkt.getBmDamType() + ", ID: " + strId);
										System.out.println("Found: " + pkt.getBmDamType() + ", ID: " + strId + ", S/N: " + pkt.getSerial() + " , RSSI: " + pkt.getRfHeader().getRssi());
										
										
										// After disposeDlg the listener is null, so a pass that
										// finishes after closing produces no callback.
										if(mListener != null) {
											// wait message
											mLblState.setText("Printing");
											mListener.onDeviceFound(pkt.getBmDamType(), strId, pkt.getSerial());
										}
									}
								}
								else {
									// Warns only in manual mode and only while the dialog is open;
									// in automatic mode a missed device just leads to the next
									// pass.
									if(mCheckAutomatic.isSelected() == false && mListener != null) 
										JOptionPane.showMessageDialog(DlgDiscoverAndPrint.this, "No device found, please retry.", "Error", JOptionPane.WARNING_MESSAGE);
								}
							}
							catch (Exception e) {
								// Exceptions are treated exactly like finding no device.
								if(mCheckAutomatic.isSelected() == false && mListener != null) 
									JOptionPane.showMessageDialog(DlgDiscoverAndPrint.this, "No device found, please retry.", "Error", JOptionPane.WARNING_MESSAGE);
							}
							
							mProgress.setIndeterminate(false);
							mLblState.setText("");
							// Restores the state label and progress bar for the next pass and
							// enables the dialog.
							setEnabled(true);
							
						} while (mCheckAutomatic.isSelected()==true);
						// The button comes back only after the loop ends, that is once Automatic
						// is unchecked or the dialog is closed.
						mBtnDiscover.setEnabled(true);
					}
				}).start();
				
			}
		});		

	    JLabel lblState = new JLabel("State:");
		GridBagConstraints gbc_lblState = new GridBagConstraints();
		gbc_lblState.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblState.insets = new Insets(0, 0, 5, 5);
		gbc_lblState.gridx = 0;
		gbc_lblState.gridy = 0;
		getContentPane().add(lblState, gbc_lblState);
		
		mLblState = new JLabel("...");
		GridBagConstraints gbc_LblState = new GridBagConstraints();
		gbc_LblState.gridwidth = 5;
		gbc_LblState.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblState.insets = new Insets(0, 0, 5, 0);
		gbc_LblState.gridx = 2;
		gbc_LblState.gridy = 0;
		getContentPane().add(mLblState, gbc_LblState);
		
		// ---------------------------- Progress
		mProgress = new JProgressBar();
		GridBagConstraints gbc_Progress = new GridBagConstraints();
		gbc_Progress.fill = GridBagConstraints.BOTH;
		gbc_Progress.gridwidth = 7;
		gbc_Progress.insets = new Insets(0, 0, 5, 0);
		gbc_Progress.gridx = 0;
		gbc_Progress.gridy = 1;
		getContentPane().add(mProgress, gbc_Progress);			
		// ----------------------------		
		mCheckAutomatic = new JCheckBox("Automatic");
		// Checked by default, so a single Discover click starts continuous discovery.
		mCheckAutomatic.setSelected(true);
		
		
		GridBagConstraints gbc_CheckAutomatic = new GridBagConstraints();
		gbc_CheckAutomatic.insets = new Insets(0, 0, 0, 5);
		gbc_CheckAutomatic.gridx = 3;
		gbc_CheckAutomatic.gridy = 3;
		getContentPane().add(mCheckAutomatic, gbc_CheckAutomatic);		
		GridBagConstraints gbc_BtnDiscover = new GridBagConstraints();
		gbc_BtnDiscover.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscover.gridx = 4;
		gbc_BtnDiscover.gridy = 3;
		getContentPane().add(mBtnDiscover, gbc_BtnDiscover);			
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.insets = new Insets(0, 0, 0, 5);
		gbc_BtnCancel.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnCancel.gridx = 5;
		gbc_BtnCancel.gridy = 3;
		getContentPane().add(mBtnCancel, gbc_BtnCancel);		
		
	}
	
	/**
	 * Dispose the dialog
	 */		
	protected void disposeDlg()
	{
		// Unchecking Automatic makes the running loop stop after its current pass, and clearing
		// the listener stops callbacks from that pass.
		mCheckAutomatic.setSelected(false);
		mListener = null;
		dispose();
		setVisible(false);
	}
	
	/**
	 * Display relevant GUI and wait for a device
	 */	
	public void showDialog()
	{		
		// Blocks, since the dialog is modal, until disposeDlg closes it.
		setVisible(true);
	}
	
	/**
	 * Discover a device through the controller
	 * @return Device discovered or null if not found
	 */	
	private PktAnnounce discoverDevice() throws Exception
	{
		// Exceptions propagate to the discovery loop, which handles them as no device found.
		return mCtrl.discoverDevice();
	}
}
