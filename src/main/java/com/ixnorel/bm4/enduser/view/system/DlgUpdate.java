package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * <p>DlgUpdate class.</p>
 *
 */
public class DlgUpdate extends JDialog {

	private static final long serialVersionUID = 8845532128206908063L;
	private JProgressBar mProgressBar;
	private boolean mIsCloseDetected;


	/**
	 * <p>Constructor for DlgUpdate.</p>
	 *
	 * @param parent a {@link java.awt.Window} object.
	 */
	public DlgUpdate(Window parent) {
		this(parent, true);
	}

	/**
	 * <p>Constructor for DlgUpdate.</p>
	 *
	 * @param parent a {@link java.awt.Window} object.
	 * @param modal false for a modeless dialog, whose updateDevice returns at once.
	 */
	public DlgUpdate(Window parent, boolean modal) {
		super(parent);
		// The window close button does not close the dialog during an update. windowClosing only
		// records the attempt, and onFinished reports it as isCloseDetected.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowListener() {
			
			@Override
			public void windowOpened(WindowEvent e) {}
			
			@Override
			public void windowIconified(WindowEvent e) {}
			
			@Override
			public void windowDeiconified(WindowEvent e) {}
			
			@Override
			public void windowDeactivated(WindowEvent e) {}
			
			@Override
			public void windowClosing(WindowEvent e) {
				mIsCloseDetected = true;
			}
			
			@Override
			public void windowClosed(WindowEvent e) {}
			
			@Override
			public void windowActivated(WindowEvent e) {}
		});
        setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		initComponents();
		pack();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 300, 0 };
		gridBagLayout.rowHeights = new int[] { 24, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		mProgressBar = new JProgressBar();
		GridBagConstraints gbc_ProgressBar = new GridBagConstraints();
		gbc_ProgressBar.fill = GridBagConstraints.BOTH;
		gbc_ProgressBar.gridx = 0;
		gbc_ProgressBar.gridy = 0;
		getContentPane().add(mProgressBar, gbc_ProgressBar);
	}

	/**
	 * <p>updateDevice.</p>
	 *
	 * @param dlgListener a {@link com.ixnorel.bm4.enduser.view.system.DlgUpdate.IDlgUpdate} object.
	 * @param cu a {@link com.ixnorel.bm4.enduser.ctrl.Cu} object.
	 * @param parent a {@link java.awt.Component} object.
	 * @param name a {@link java.lang.String} object.
	 * @param deviceType a {@link com.ixnorel.bm4.enduser.model.DeviceType} object.
	 * @param uid a long.
	 * @param firmware an array of {@link byte} objects.
	 */
	public void updateDevice(IDlgUpdate dlgListener, final Cu cu, final Component parent,
			final String name, final DeviceType deviceType, long uid, byte[] firmware) {
		// Reset on each call so a close attempt from an earlier update is not reported again.
		mIsCloseDetected = false;
		setTitle("Updating " + name + ", please wait...");
		mProgressBar.setStringPainted(false);
		mProgressBar.setValue(0);
		// The bar counts firmware bytes, and its value is the running total of bytes sent.
		mProgressBar.setMaximum(firmware.length);
		Cu.IUpdateDevice updateListener = new Cu.IUpdateDevice() {
			
			@Override
			public void onUpdateDeviceStart(long uid) {

			}
			
			@Override
			public void onUpdateDeviceFound(long uid) {

			}
			
			@Override
			public void onUpdateDeviceDataSent(int totalDataSent) {
				// Percent is computed from bytes, e.g. 512 of 2048 gives 25. It is capped at 100
				// if more bytes are reported than the firmware holds.
				int percent = totalDataSent*100/mProgressBar.getMaximum();
				if(percent >100) percent = 100;
				setTitle("Updating " + name + ", " + percent + "% done.");
				mProgressBar.setValue(totalDataSent);
			}
			
			@Override
			public void onUpdateDeviceCompleted(ComPacket.RESULT error) {
				// The listener removes itself so later updates on the same Cu never reach this
				// disposed dialog.
				cu.removeListenerUpdateDevice(this);
				// The progress dialog is disposed before any error box appears. That disposal is
				// also what releases the blocked setVisible call.
				dispose();
				if (error != ComPacket.RESULT.SUCCESS) {
					JOptionPane
							.showMessageDialog(
									parent,
									"Update " + deviceType + " failed with the following error: " + error + ".\n Please retry to update later.",
									"Update" + deviceType, JOptionPane.ERROR_MESSAGE);
				}
				if(dlgListener != null) {
					dlgListener.onFinished(error, mIsCloseDetected);
				}
			}
		};
		// Registered before the update starts so no early callback is missed.
		cu.addListenerUpdateDevice(updateListener);
		cu.updateDevice(deviceType, uid, firmware);
		setLocationRelativeTo(parent);
		// When the dialog is application-modal, this call blocks until onUpdateDeviceCompleted
		// disposes it.
		setVisible(true);
	}
	
	/**
	 * <p>IDlgUpdate interface.</p>
	 *
	 */
	public interface IDlgUpdate {
		
		/**
		 * <p>onFinished.</p>
		 *
		 * @param error a {@link com.ixnorel.bm4.enduser.model.ComPacket.RESULT} object.
		 * @param isCloseDetected a boolean.
		 */
		void onFinished(ComPacket.RESULT error, boolean isCloseDetected);
	} 
}
