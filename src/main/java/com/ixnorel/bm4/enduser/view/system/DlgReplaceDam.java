/*
 * Lets the user replace the DAM at one handle by entering its new uid as eight hex digits, or by
 * running a device discovery that writes each DAM it finds into the field. The discover button and
 * the discovery callbacks share mIsDiscovery. Only the callbacks change that flag, so the button's
 * start-or-stop choice follows the last state Cu reported. OK writes the uid into the
 * configuration. While discovery runs, OK parks that configuration in mPendingCfg and stops
 * discovery; the stop or interrupt callback then sends it and closes the dialog.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;

import java.awt.Component;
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
 * Receives discovery start, stop, interrupt and device-found events from Cu once the constructor
 * registers it.
 */
public class DlgReplaceDam extends JDialog implements Cu.IDiscoverDams {


	private static final long serialVersionUID = 6952530133993655527L;

	/** oggetto system control */
	private final Cu mCu;
	/** handle del DAM da  resettare  */
	private final int mHandle;
	/**
	 * Holds the uid as text; OK parses it in base 16.
	 */
	private JFormattedTextField mTxtUid;
	private JButton mBtnNewButton;
	/** Discovery in corso */
	private boolean mIsDiscovery;
	/** Configurazione da inviare al termine della discovery, null se nessuna */
	private CfgSystem mPendingCfg;
	/**
	 * Indeterminate bar, visible only between the start-completed and stop or interrupt callbacks.
	 */
	private JProgressBar mProgress;



	/**
	 * Create the dialog.
	 */
	public DlgReplaceDam(Component parent, final Cu cu,final int handle) {
		mCu = cu;
		mHandle = handle;
		mIsDiscovery=false;

		initComponents();
		// Registered after initComponents, so any callback finds the progress bar, uid field and
		// button already built.
		mCu.addListenerDiscoverDams(this);

		setLocationRelativeTo(parent);

		addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// A dialog closed mid-discovery stops the discovery, so it does not keep running
				// with nothing to show its results.
				if(mIsDiscovery){
					mCu.discoverDamStop();
				}
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}
		});

	}

	/** Inizializza i componenti del dialog */
	private void initComponents() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setModalityType(ModalityType.APPLICATION_MODAL);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 100 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0};
		getContentPane().setLayout(gridBagLayout);

		//Creo il controllo del campo uid a partire un un jformettedtextFeld

		try{
			// Eight hex positions limited to uppercase digits, matching the %08X text written by
			// onDiscoverDamsDeviceFound. setAllowsInvalid(false) rejects any other keystroke as it
			// is typed.
			MaskFormatter hexformat=new javax.swing.text.MaskFormatter("HHHHHHHH");
			hexformat.setValidCharacters("0123456789ABCDEF");
			hexformat.setAllowsInvalid(false);
			hexformat.setPlaceholderCharacter('0');
			mTxtUid=new javax.swing.JFormattedTextField(hexformat);
		}catch(ParseException e){
			e.printStackTrace();
			mTxtUid=new JFormattedTextField();
		}

		JLabel lblIdamId = new JLabel("DAM ID:");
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

		mProgress=new JProgressBar();
		mProgress.setVisible(false);
		mProgress.setIndeterminate(true);
		GridBagConstraints gbc_mProgress = new GridBagConstraints();
		gbc_mProgress.insets = new Insets(0, 0, 0, 5);
		gbc_mProgress.fill = GridBagConstraints.HORIZONTAL;
		gbc_mProgress.gridwidth = 2;
		gbc_mProgress.gridx = 0;
		gbc_mProgress.gridy = 1;
		getContentPane().add(mProgress, gbc_mProgress);

		mBtnNewButton=new JButton("Start discover");
		mBtnNewButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Only sends the request; mIsDiscovery, the progress bar and the label change when
				// Cu reports that start or stop has completed.
				if(mIsDiscovery){
					mCu.discoverDamStop();
				} else {
					mCu.discoverDamStart();
				}
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.fill = GridBagConstraints.BOTH;
		gbc_btnNewButton.gridx = 2;
		gbc_btnNewButton.gridy = 1;
		getContentPane().add(mBtnNewButton, gbc_btnNewButton);

		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onBtnOkClick();
			}
		});

		setTitle("Replace DAM "+mCu.getConfig().getDamPositionFromHandle(mHandle));
		pack();
	}

	/**
	 * Aggiorna la configurazione del DAM con uid e si chiude
	 */
	private void onBtnOkClick() {

		CfgSystem cfg = mCu.getConfig();
		// Eight hex digits always fit a long; for example "00001A2B" parses to 6699.
		cfg.getDams()[mHandle].setUid(Long.parseLong(mTxtUid.getText(),16));

		if(mIsDiscovery){
			// The configuration is sent by onDiscoverDamsStopCompleted or onDiscoverDamsInterrupted,
			// so it is never sent while discovery is still running.
			mPendingCfg=cfg;
			// Returns without disposing, so the dialog stays open until a callback runs
			// sendPendingConfig.
			mCu.discoverDamStop();
			return;
		}

		// No discovery is running, so the configuration is sent at once and the dialog closes.
		mCu.configSet(cfg,false,false);

		this.dispose();
	}

	/** Invia la configurazione in attesa, se presente, e chiude il dialog */
	private void sendPendingConfig() {
		// mPendingCfg is cleared before sending, so a second callback, such as an interrupt after
		// a stop, sends nothing more.
		if(mPendingCfg!=null){
			CfgSystem cfg=mPendingCfg;
			mPendingCfg=null;
			mCu.configSet(cfg,false,false);
			this.dispose();
		}
	}

	@Override
	public void onDiscoverDamsStartCompleted(ComPacket.RESULT error) {
		// visualizza la progress bar
		mIsDiscovery=true;
		// From here on the button stops discovery instead of starting it, and both closing the
		// dialog and pressing OK call discoverDamStop.
		mProgress.setVisible(true);
		mBtnNewButton.setText("Stop discover");

	}

	@Override
	public void onDiscoverDamsInterrupted(ComPacket.RESULT error) {
		// Nasconde la progress bar
		mIsDiscovery=false;
		mProgress.setVisible(false);
		mBtnNewButton.setText("Start discover");
		// Sends a configuration parked by OK during discovery, so an interruption still commits
		// the uid already chosen.
		sendPendingConfig();
	}

	@Override
	public void onDiscoverDamsStopCompleted(ComPacket.RESULT error) {
		// Nasconde la progress bar
		mIsDiscovery=false;
		mProgress.setVisible(false);
		mBtnNewButton.setText("Start discover");
		sendPendingConfig();
	}

	@Override
	public void onDiscoverDamsDeviceFound(DeviceType type, BmdamType subType, long uid, String fwVersion) {
		// Only DAM devices fill the field, and each new find overwrites the last. %08X pads to
		// eight uppercase digits; for example, uid 0x1A2B becomes "00001A2B".
		if(type==DeviceType.DAM){
			mTxtUid.setText(String.format("%08X", uid));
		}
	}
}
