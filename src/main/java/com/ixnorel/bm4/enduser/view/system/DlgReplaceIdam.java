/*
 * Modal dialog that lets the user type or discover an 8-digit hex UID for one IDAM slot of the
 * system config, then sends the changed config to the controller. It registers itself with Cu as a
 * discovery listener. The discovery button only asks Cu to start or stop, while the start, stop
 * and interrupt callbacks update mIsDiscovery, the progress bar and the button label. A UID from
 * any discovered IDAM is written into the text field. On OK the config is sent at once if no
 * discovery is running; otherwise it is held in mPendingCfg and sent once discovery has ended, and
 * the dialog is then disposed.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.text.MaskFormatter;

/**
 * <p>DlgReplaceIdam class.</p>
 *
 */
public class DlgReplaceIdam extends JDialog implements Cu.IDiscoverDams {

	private static final long serialVersionUID = 6952530133993655527L;
	private final Cu mCu;
	private final int mHandle;
	private JFormattedTextField mTxtUid;
	private JButton mBtnNewButton;
	/**
	 * Set only by the discovery callbacks, not by the button, and read from the button, OK and
	 * window-close handlers, hence volatile.
	 */
	private volatile boolean mIsDiscovery;
	private JProgressBar mProgress;
	/**
	 * Config waiting to be sent once discovery ends; null when nothing is waiting.
	 */
	private volatile CfgSystem mPendingCfg;
	/**
	 * Guards the read-and-clear of mPendingCfg so that the OK path and a stop or interrupt
	 * callback cannot both send the same config.
	 */
	private final Object mPendingLock = new Object();
	
	/**
	 * <p>Constructor for DlgReplaceIdam.</p>
	 *
	 * @param parent a {@link java.awt.Component} object.
	 * @param cu a {@link com.ixnorel.bm4.enduser.ctrl.Cu} object.
	 * @param handle a int.
	 */
	public DlgReplaceIdam(Component parent, Cu cu, int handle) {
		mCu = cu;
		// mHandle must be set before initComponents, which builds the title from it.
		mHandle = handle;
		mIsDiscovery = false;
		// Components are built before the listener is registered, so the callbacks never touch a
		// null progress bar or button.
		initComponents();
		mCu.addListenerDiscoverDams(this);
		setLocationRelativeTo(parent);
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
			public void windowClosing(WindowEvent e) {}
			
			@Override
			public void windowClosed(WindowEvent e) {
				// DISPOSE_ON_CLOSE runs windowClosed after any close or dispose(), so a discovery
				// still running is stopped when the dialog goes away.
				if(mIsDiscovery) {
					mCu.discoverDamStop();
				}				
			}
			
			@Override
			public void windowActivated(WindowEvent e) {}
		});
	}
	
	private void initComponents() {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 100};
		gridBagLayout.rowHeights = new int[]{0, 0, 0};
		// Only the middle column, which holds the UID field and half the progress bar, takes extra
		// width.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0};
		getContentPane().setLayout(gridBagLayout);
		
		try {
		    // Eight hex digits in upper case only, with '0' filling unset places; for example,
		    // typing A1B2C3 into an empty field still yields eight characters.
		    MaskFormatter hexformat = new MaskFormatter("HHHHHHHH");
		    hexformat.setValidCharacters("0123456789ABCDEF");	
		    hexformat.setAllowsInvalid(false);
		    hexformat.setPlaceholderCharacter('0');
		    mTxtUid = new JFormattedTextField(hexformat);
		} 
		catch (ParseException e) {
		    e.printStackTrace();
		    mTxtUid = new JFormattedTextField();
		}

		JLabel lblIdamId = new JLabel("IDAM ID:");
		GridBagConstraints gbc_lblIdamId = new GridBagConstraints();
		gbc_lblIdamId.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblIdamId.insets = new Insets(0, 0, 5, 5);
		gbc_lblIdamId.gridx = 0;
		gbc_lblIdamId.gridy = 0;
		getContentPane().add(lblIdamId, gbc_lblIdamId);
		
		GridBagConstraints gbc_formattedTextField = new GridBagConstraints();
		gbc_formattedTextField.insets = new Insets(0, 0, 5, 5);
		gbc_formattedTextField.fill = GridBagConstraints.HORIZONTAL;
		gbc_formattedTextField.gridx = 1;
		gbc_formattedTextField.gridy = 0;
		getContentPane().add(mTxtUid, gbc_formattedTextField);
		
		JButton btnOk = new JButton("OK");
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnOk.insets = new Insets(0, 0, 5, 0);
		gbc_btnOk.gridx = 2;
		gbc_btnOk.gridy = 0;
		getContentPane().add(btnOk, gbc_btnOk);
		
		mProgress = new JProgressBar();
		mProgress.setVisible(false);
		mProgress.setIndeterminate(true);
		
		GridBagConstraints gbc_mProgress = new GridBagConstraints();
		gbc_mProgress.insets = new Insets(0, 0, 0, 5);
		gbc_mProgress.fill = GridBagConstraints.HORIZONTAL;
		gbc_mProgress.gridwidth = 2;
		gbc_mProgress.gridx = 0;
		gbc_mProgress.gridy = 1;
		getContentPane().add(mProgress, gbc_mProgress);
		
		mBtnNewButton = new JButton("Start discover");
		mBtnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label and flag change only when Cu reports the start or stop as completed,
				// so a second click before that sends the same request again.
				if(mIsDiscovery) {
					mCu.discoverDamStop();
				}
				else {
					mCu.discoverDamStart();
				}
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.fill = GridBagConstraints.BOTH;
		gbc_btnNewButton.gridx = 2;
		gbc_btnNewButton.gridy = 1;
		getContentPane().add(mBtnNewButton, gbc_btnNewButton);
		
		btnOk.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnOkClick();
			}
		});
		// Handles are zero-based, so handle 0 is titled "Replace IDAM 1".
		setTitle("Replace IDAM " + (mHandle+1));
		pack();
	}
	
	private void onBtnOkClick() {
		CfgSystem cfg = mCu.getConfig();
		// The text is parsed as base 16, so "00A1B2C3" becomes 10597059; eight hex digits always
		// fit in a long.
		cfg.getStrings()[mHandle].setUid(Long.parseLong(mTxtUid.getText(), 16));
		if(mIsDiscovery) {
			// The config is sent from the stop or interrupt callback, so discovery has ended
			// before the config is sent.
			mPendingCfg = cfg;
			// If Cu reports the stop from inside this call, mIsDiscovery is already false on
			// return and the config is sent here; otherwise the stop or interrupt callback sends
			// it later.
			mCu.discoverDamStop();
			if(!mIsDiscovery) {
				finishPendingOk();
			}
			return;
		}
		mCu.configSet(cfg, false, false);
		dispose();
	}

	private void finishPendingOk() {
		CfgSystem cfg;
		synchronized(mPendingLock) {
			cfg = mPendingCfg;
			mPendingCfg = null;
		}
		// A null value means the config was already sent or none was pending, so nothing is sent
		// twice.
		if(cfg != null) {
			mCu.configSet(cfg, false, false);
			dispose();
		}
	}
	/** {@inheritDoc} */
	@Override
	public void onDiscoverDamsStartCompleted(ComPacket.RESULT err) {
		mIsDiscovery = true;
		mProgress.setVisible(true);
		mBtnNewButton.setText("Stop discover");
	}

	/** {@inheritDoc} */
	@Override
	public void onDiscoverDamsInterrupted(ComPacket.RESULT err) {
		mIsDiscovery = false;
		mProgress.setVisible(false);
		mBtnNewButton.setText("Start discover");
		finishPendingOk();
	}

	/** {@inheritDoc} */
	@Override
	public void onDiscoverDamsStopCompleted(ComPacket.RESULT err) {
		mIsDiscovery = false;
		mProgress.setVisible(false);
		mBtnNewButton.setText("Start discover");
		finishPendingOk();
	}

	/** {@inheritDoc} */
	@Override
	public void onDiscoverDamsDeviceFound(DeviceType devType, BmdamType subType, long uid, String fwVersion) {
		// Devices of other types are ignored; each IDAM found overwrites the field, so the last
		// one reported wins.
		if(devType == DeviceType.IDAM ) {
			// %08X matches the eight-place mask, so UID 0x1F shows as "0000001F".
			mTxtUid.setText(String.format("%08X", uid));
		}
	}

}
