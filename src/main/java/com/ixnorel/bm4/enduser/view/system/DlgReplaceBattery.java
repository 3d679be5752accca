/*
 * Records a battery replacement for one DAM. It stores the chosen installation date and, when the
 * DAM's string has an IDAM, that IDAM's current discharge-cycle count as the new charge-cycles
 * baseline. The constructor looks up the IDAM in the configuration and registers for BM DAM status
 * callbacks. For a non-zero IDAM uid it also starts a thread that polls the IDAM status every 250
 * ms. onIdamStatusUpdate keeps the first matching status and ends both the polling and the
 * listening. OK refuses to proceed while a configured IDAM has not answered; otherwise it writes
 * the DAM entry and sends the whole configuration.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ShortDate;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.QuietWrapper;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Implements Cu.IBmDamStatus only to receive IDAM status; every other callback is left empty.
 */
public class DlgReplaceBattery extends JDialog implements Cu.IBmDamStatus {

	private static final long serialVersionUID = -6000736568777482572L;

	/** data di installazione nuova batteria */
	private JDateChooser mInstallationDate;
	/** oggetto system control */
	private final Cu mCu;
	/** handle DAM di cui resettare la batter */
	private final int mHandle;

	/** impostato a true fino a quando si resta nel thread */
	private volatile boolean mThreadContinue=true;

	/** uid dell'IDAM collegato al DAM */
	private final long mIdamUid;
	/** Posizione dell'IDAM collegato al DAM */
	private final int mStringIndex;
	/**
	 * Se risulta impostato significa che l'IDAM risponde su 485 . Deve venire
	 * aggioranto ricevendo frame diBM DAM status
	 */
	private StatusIdam mStatusIdam=null;

	/**
	 * Create the dialog.
	 */
	public DlgReplaceBattery(Component parent, final Cu cu,final int handle) {
		mCu = cu;
		mHandle = handle;
		// The DAM's string index selects the string that holds the IDAM uid, and it is also the
		// handle that onIdamStatusUpdate matches in incoming headers.
		mStringIndex = cu.getConfig().getDams()[handle].getStringIndex();
		mIdamUid = cu.getConfig().getStrings()[mStringIndex].getUid();

		// Registered before the polling thread starts, so replies to its first request already
		// reach this dialog; windowClosed and onIdamStatusUpdate unregister it.
		mCu.addListenerBmDamStatus(this);

		initComponents();
		setLocationRelativeTo(parent);

		// se l'idam esiste facio partire il thread di controllo stato
		if (mIdamUid != 0) {
			// A uid of 0 means there is no IDAM: no thread runs, and OK accepts without a status.
			// The loop re-reads the volatile flag on each pass, so after the flag is cleared at
			// most one more request goes out.
			new Thread(new Runnable() {

				@Override
				public void run() {

					while (mThreadContinue) {
						mCu.rtlRequestDeviceStatus(mIdamUid, mStringIndex);
						QuietWrapper.sleep(250);
					}
				}
			}, "Get IDAM RTL data").start();
		}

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
				// Closing by any route stops both listening and polling, so a dialog dismissed
				// before the IDAM answers leaves no thread running.
				mCu.removeListenerBmDamStatus(DlgReplaceBattery.this);
				mThreadContinue=false;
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
		gridBagLayout.columnWidths = new int[] { 0, 160 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0,
				Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		JLabel lblInstallationDate = new JLabel("Installation date:");
		GridBagConstraints gbc_lblInstallationDate = new GridBagConstraints();
		gbc_lblInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblInstallationDate.gridx = 0;
		gbc_lblInstallationDate.gridy = 0;
		getContentPane().add(lblInstallationDate, gbc_lblInstallationDate);

		// Starts at today's date; OK stores whatever getDate() returns from this chooser.
		mInstallationDate = new JDateChooser(new Date(), null,
				new JSpinnerDateEditor());
		mInstallationDate.getJCalendar().setTodayButtonVisible(true);
		GridBagConstraints gbc_InstallationDate = new GridBagConstraints();
		gbc_InstallationDate.gridwidth = 2;
		gbc_InstallationDate.insets = new Insets(0, 0, 5, 0);
		gbc_InstallationDate.fill = GridBagConstraints.BOTH;
		gbc_InstallationDate.gridx = 1;
		gbc_InstallationDate.gridy = 0;
		getContentPane().add(mInstallationDate, gbc_InstallationDate);

		JButton btnOk = new JButton("OK");
		GridBagConstraints gbc_btnOk = new GridBagConstraints();
		gbc_btnOk.gridx = 2;
		gbc_btnOk.gridy = 1;
		getContentPane().add(btnOk, gbc_btnOk);
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onBtnOkClick();
			}
		});

		setTitle("Replace battery "+mCu.getConfig().getDamPositionFromHandle(mHandle));
		pack();
	}

	/**
	 * Chiude in modo corretto se è usato un IDAM salva la data di installazione
	 * e la corrente data la carico per il reset delle statitiche per
	 * l'educazione
	 */
	private void onBtnOkClick() {
		// Blocks only when an IDAM is configured and no status has arrived yet; the dialog stays
		// open so the user can retry. The message numbers positions from 1, so mStringIndex 2
		// shows as IDAM #3.
		if ((mStatusIdam == null) && (mIdamUid!=0)) {
			JOptionPane
					.showMessageDialog(
							this,
							"IDAM #" + (mStringIndex + 1)
									+ " unreachable. Please check IDAM #"
									+ (mStringIndex + 1)
									+ " connection and then retry.", "Error",
							JOptionPane.ERROR_MESSAGE);
			return;
		}

		CfgSystem cfg = mCu.getConfig();
		cfg.getDams()[mHandle].setBatteryInstallationDate(new ShortDate(
				mInstallationDate.getDate()));
		// Without an IDAM the baseline is 0; with one it is the IDAM's discharge-cycle count cast
		// to int.
		if (mStatusIdam == null) {
			cfg.getDams()[mHandle].setChargeCyclesDelta(0);
		} else {
			cfg.getDams()[mHandle].setChargeCyclesDelta((int) mStatusIdam
					.getStatistic().getDischargeCycles());
		}

		// Disposed before configSet, so the dialog closes and windowClosed clean-up runs without
		// waiting on the send.
		this.dispose();
		// non sono necessarie acquisizioni
		mCu.configSet(cfg, false, false);
	}

	@Override
	public void onBmDamStatusGetStart() {
		// non serve
	}

	@Override
	public void onBmDamStatusGetFinished(ComPacket.RESULT error, StatusBmDam status) {
		// non serve
	}

	@Override
	public void onBmDamSetRtlEnabledFinished(StatusBmDamRtlEnabled status) {
		// non serve
	}

	@Override
	public void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled status) {
		// non serve
	}

	@Override
	public void onIdamStatusUpdate(BmPktHeader header, StatusIdam status) {
		// Only the IDAM at this DAM's string index counts. The first match unregisters the dialog
		// and stops polling, so later updates never overwrite mStatusIdam.
		if (header.getHandle() == mStringIndex) {
			mCu.removeListenerBmDamStatus(this);
			mStatusIdam = status;
			mThreadContinue=false;
		}
	}

	@Override
	public void onDamStatusUpdate(BmPktHeader header, StatusDam status) {
		// non serve
	}
}
