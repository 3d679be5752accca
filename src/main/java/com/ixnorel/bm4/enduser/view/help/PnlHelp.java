/*
 * Builds the help tab, which shows the logo, a button that opens the user manual, the software and
 * bundled firmware versions, settings checkboxes, the temperature unit choice and the background
 * device update controls. The constructor registers with Cu for connection and auto-update events
 * and with CfgSw for settings changes, copies the manual PDF out of the classpath into the temp
 * directory, then lays out the widgets. Connection callbacks show or hide the update button and
 * progress bar, and on connect the panel asks Cu for the current update progress. Each progress
 * event stores its state in mState, which decides whether the next button click starts or stops
 * the update. A one-shot flag set on connect makes the first in-progress event after it pop up an
 * information dialog.
 */
package com.ixnorel.bm4.enduser.view.help;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.AutoUpdateProgress;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.FileExtractor;
import com.ixnorel.common.pdf.PdfReader;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PnlHelp extends JPanel implements CfgSw.ICfgSw, Cu.IConnectionCu, Cu.IAutoUpdateDevice{

	private static final long serialVersionUID = 3467778214397381478L;
	private final Cu mCu;
	private final ButtonGroup mBtnGroup = new ButtonGroup();
	private JRadioButton mRadioCelsius;
	private JRadioButton mRadioFahrenheit;
	private JLabel mLblSoftwareVersion;
	private GridBagConstraints mgbc;
	private JCheckBox mCheckBoxCheckForUpdates;
	private JCheckBox mCheckBoxUpdateDeviceAutomatic;
	private JLabel mLblUpdateDevicesAutomatically;
	private GridBagConstraints mgbc_1;
	private JLabel mLblCheckSoftwareUpdatesAtStartup;
	private JButton mBtnStartBackgroundUpdate;
	private JProgressBar mProgressAutoUpdate;
	/**
	 * Latest state reported by onAutoUpdateDeviceProgress; it starts idle, so a click before any
	 * progress arrives starts an update rather than stopping one.
	 */
	private AutoUpdateProgress.STATE mState = AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_IDLE;
	/**
	 * Set on each successful connection and cleared when the dialog is shown or when the user
	 * clicks the update button, so that at most one dialog appears per connection.
	 */
	private boolean mIsShowBackgroundUpdateDlgInfo = false;
	private JCheckBox mCheckBoxForce;
	private JLabel mLblIdamFirmwareVersion;
	private JLabel mLblDamFirmwareVersion;
	private JLabel mLblCuFirmwareVersion;
	/**
	 * Used both as the classpath resource name and as the name of the extracted file.
	 */
	private String mManualName = "BATTMASTER_user_manual.pdf";
	private File mManualFile;
	
	public PnlHelp(Cu cu) {
		mCu = cu;
		mCu.addListenerConnection(this);
		mCu.addListenerAutoUpdateDevice(this);
		CfgSw.addListener(this);
		// The extracted copy lives under the system temp directory, and the manual button opens
		// this file, not the resource inside the jar.
		mManualFile = new File(System.getProperty("java.io.tmpdir") + "/ixnorel/bm4/doc/" + mManualName);
		// Extraction runs before the widgets are built, so the file is in place before the manual
		// button can be clicked.
		FileExtractor.extractFile(PnlHelp.class.getClassLoader().getResourceAsStream("com/ixnorel/bm4/resources/doc/" + mManualName), mManualFile);
		initcomponents();
	}
	
	private void initcomponents() {
		JLabel label;
		GridBagConstraints gbc;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 and row 0 serve as 16-pixel margins, so the content starts at gridx 1 and gridy
		// 1. Column 6 holds the progress bar with a 128-pixel minimum, and columns 6 and 7 take
		// all extra width.
		gridBagLayout.columnWidths = new int[]{16, 0, 0, 0, 0, 0, 128, 0};
		gridBagLayout.rowHeights = new int[]{16, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0};
		// Only row 12 has weight, so the debug log panel placed there takes any spare height;
		// without that panel, the spare height stays empty below the last row.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		setLayout(gridBagLayout);
		// The resource URL is embedded in an HTML img tag so the JLabel's HTML rendering draws the
		// picture. If the resource is missing, getResource returns null and toString throws, which
		// stops construction.
		String iconPath = getClass().getResource("/com/ixnorel/common/resources/images/ixnorel-big-logo.png").toString();
		JLabel lblLogo = new JLabel("<html><img src=\"" + iconPath + "\" ></html>");
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = 3;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 1;
		add(lblLogo, gbc);
		
		iconPath = getClass().getResource("/com/ixnorel/bm4/resources/images/battmaster-text.png").toString();
		JLabel lblBattmsterText = new JLabel("<html><img src=\"" + iconPath + "\" ></html>");
		gbc = new GridBagConstraints();
		gbc.gridwidth = 3;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 2;
		add(lblBattmsterText, gbc);
		
		JButton btnManual = new JButton("Open user manual");
		btnManual.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				PdfReader.openFile(mManualFile);
			}
		});
		GridBagConstraints gbc_btnManual = new GridBagConstraints();
		gbc_btnManual.gridwidth = 3;
		gbc_btnManual.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnManual.anchor = GridBagConstraints.NORTH;
		gbc_btnManual.insets = new Insets(0, 0, 5, 5);
		gbc_btnManual.gridx = 1;
		gbc_btnManual.gridy = 3;
		add(btnManual, gbc_btnManual);
		
		label = new JLabel("Software version:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		
		GridBagConstraints gbc_lblSoftwareVersion = new GridBagConstraints();
		gbc_lblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSoftwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblSoftwareVersion.gridx = 1;
		gbc_lblSoftwareVersion.gridy = 4;
		add(label, gbc_lblSoftwareVersion);
		
		// The build date, when Info knows it, is appended in parentheses after the version, giving
		// text such as "x.y.z (build date)".
		String swVersion = Info.getSwVersion().toString();
		if(Info.getBuiltDate() != null) {
			swVersion += " (" + Info.getBuiltDate() + ")";
		}
		mLblSoftwareVersion = new JLabel(swVersion);
		GridBagConstraints gbc_LblSoftwareVersion = new GridBagConstraints();
		gbc_LblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSoftwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_LblSoftwareVersion.gridx = 2;
		gbc_LblSoftwareVersion.gridy = 4;
		add(mLblSoftwareVersion, gbc_LblSoftwareVersion);
		
		mCheckBoxUpdateDeviceAutomatic = new JCheckBox("");
		// The initial value is set before the listener is attached, so building the panel does not
		// write the setting back to CfgSw.
		mCheckBoxUpdateDeviceAutomatic.setSelected(CfgSw.isDeviceUpdateAutomatic());
		mCheckBoxUpdateDeviceAutomatic.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Writes through on every toggle. onIsDeviceUpdateAutomaticChanged later sets the
				// same value again, which raises no new ItemEvent because the button model ignores
				// an unchanged selection, so the round trip ends there.
				CfgSw.setIsDeviceUpdateAutomatic(mCheckBoxUpdateDeviceAutomatic.isSelected());
			}
		});
		
		mCheckBoxCheckForUpdates = new JCheckBox("");
		// Nothing in this panel resyncs this checkbox from CfgSw, so it shows the value read at
		// build time until the user changes it.
		mCheckBoxCheckForUpdates.setSelected(CfgSw.isAutomaticUpdate());
		mCheckBoxCheckForUpdates.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				CfgSw.setIsAutomaticUpdate(mCheckBoxCheckForUpdates.isSelected());
			}
		});

		label = new JLabel("CU bundled firmware version:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCuFirmwareVersion = new GridBagConstraints();
		gbc_lblCuFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCuFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblCuFirmwareVersion.gridx = 1;
		gbc_lblCuFirmwareVersion.gridy = 5;
		add(label, gbc_lblCuFirmwareVersion);
		
		// Shows only the version of the bundled firmware info; the full info text appears in the
		// developer-mode label below.
		mLblCuFirmwareVersion = new JLabel(Info.getCuFwInfo().getVersion().toString());
		GridBagConstraints gbc_LblCuFirmwareVersion = new GridBagConstraints();
		gbc_LblCuFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblCuFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_LblCuFirmwareVersion.gridx = 2;
		gbc_LblCuFirmwareVersion.gridy = 5;
		add(mLblCuFirmwareVersion, gbc_LblCuFirmwareVersion);
		
		label = new JLabel("IDAM bundled firmware version:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblIdamFirmwareVersion = new GridBagConstraints();
		gbc_lblIdamFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblIdamFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblIdamFirmwareVersion.gridx = 1;
		gbc_lblIdamFirmwareVersion.gridy = 6;
		add(label, gbc_lblIdamFirmwareVersion);
		
		mLblIdamFirmwareVersion = new JLabel(Info.getIdamFwInfo().getVersion().toString());
		GridBagConstraints gbc_LblIdamFirmwareVersion = new GridBagConstraints();
		gbc_LblIdamFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblIdamFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_LblIdamFirmwareVersion.gridx = 2;
		gbc_LblIdamFirmwareVersion.gridy = 6;
		add(mLblIdamFirmwareVersion, gbc_LblIdamFirmwareVersion);
		
		label = new JLabel("DAM bundled firmware version:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDamFirmwareVersion = new GridBagConstraints();
		gbc_lblDamFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDamFirmwareVersion.anchor = GridBagConstraints.SOUTH;
		gbc_lblDamFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblDamFirmwareVersion.gridx = 1;
		gbc_lblDamFirmwareVersion.gridy = 7;
		add(label, gbc_lblDamFirmwareVersion);
		
		mLblDamFirmwareVersion = new JLabel(Info.getDamFwInfo().getVersion().toString());
		GridBagConstraints gbc_LblDamFirmwareVersion = new GridBagConstraints();
		gbc_LblDamFirmwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblDamFirmwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_LblDamFirmwareVersion.gridx = 2;
		gbc_LblDamFirmwareVersion.gridy = 7;
		add(mLblDamFirmwareVersion, gbc_LblDamFirmwareVersion);
		
		mLblCheckSoftwareUpdatesAtStartup = new JLabel("Check for software updates at startup:");
		mLblCheckSoftwareUpdatesAtStartup.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCheckSoftwareUpdatesAtStartup = new GridBagConstraints();
		gbc_lblCheckSoftwareUpdatesAtStartup.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCheckSoftwareUpdatesAtStartup.insets = new Insets(0, 0, 5, 5);
		gbc_lblCheckSoftwareUpdatesAtStartup.gridx = 1;
		gbc_lblCheckSoftwareUpdatesAtStartup.gridy = 8;
		add(mLblCheckSoftwareUpdatesAtStartup, gbc_lblCheckSoftwareUpdatesAtStartup);
		GridBagConstraints gbc_CheckBoxCheckForUpdates = new GridBagConstraints();
		gbc_CheckBoxCheckForUpdates.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxCheckForUpdates.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxCheckForUpdates.gridx = 2;
		gbc_CheckBoxCheckForUpdates.gridy = 8;
		add(mCheckBoxCheckForUpdates, gbc_CheckBoxCheckForUpdates);
		
		mLblUpdateDevicesAutomatically = new JLabel("Update devices automatically:");
		mLblUpdateDevicesAutomatically.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_LblUpdateDevicesAutomatically = new GridBagConstraints();
		gbc_LblUpdateDevicesAutomatically.fill = GridBagConstraints.BOTH;
		gbc_LblUpdateDevicesAutomatically.insets = new Insets(0, 0, 5, 5);
		gbc_LblUpdateDevicesAutomatically.gridx = 1;
		gbc_LblUpdateDevicesAutomatically.gridy = 9;
		add(mLblUpdateDevicesAutomatically, gbc_LblUpdateDevicesAutomatically);
		GridBagConstraints gbc_CheckBoxUpdateDevicePropose = new GridBagConstraints();
		gbc_CheckBoxUpdateDevicePropose.fill = GridBagConstraints.BOTH;
		gbc_CheckBoxUpdateDevicePropose.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxUpdateDevicePropose.gridx = 2;
		gbc_CheckBoxUpdateDevicePropose.gridy = 9;
		add(mCheckBoxUpdateDeviceAutomatic, gbc_CheckBoxUpdateDevicePropose);
		
		// Starts hidden and disabled. A CU connection makes it visible, and a progress event or a
		// finished firmware send enables it and sets its text.
		mBtnStartBackgroundUpdate = new JButton();
		mBtnStartBackgroundUpdate.setVisible(false);
		mBtnStartBackgroundUpdate.setEnabled(false);
		mBtnStartBackgroundUpdate.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onStartBackgroundUpdateClick();
			}
		});
		GridBagConstraints gbc_BtnStartBackgroundUpdate = new GridBagConstraints();
		gbc_BtnStartBackgroundUpdate.fill = GridBagConstraints.BOTH;
		gbc_BtnStartBackgroundUpdate.insets = new Insets(0, 0, 5, 5);
		gbc_BtnStartBackgroundUpdate.gridx = 4;
		gbc_BtnStartBackgroundUpdate.gridy = 9;
		add(mBtnStartBackgroundUpdate, gbc_BtnStartBackgroundUpdate);
		
		mProgressAutoUpdate = new JProgressBar();
		// Stays hidden until a CU connection; an idle progress event hides it again.
		mProgressAutoUpdate.setVisible(false);
		
		mCheckBoxForce = new JCheckBox("Force");
		// Shown only in developer mode. Its state is read only when an update is started and is
		// passed to autoUpdateDeviceStart.
		mCheckBoxForce.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_CheckBoxForce = new GridBagConstraints();
		gbc_CheckBoxForce.fill = GridBagConstraints.VERTICAL;
		gbc_CheckBoxForce.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxForce.gridx = 5;
		gbc_CheckBoxForce.gridy = 9;
		add(mCheckBoxForce, gbc_CheckBoxForce);
		GridBagConstraints gbc_ProgressAutoUpdate = new GridBagConstraints();
		gbc_ProgressAutoUpdate.fill = GridBagConstraints.BOTH;
		gbc_ProgressAutoUpdate.insets = new Insets(0, 0, 5, 5);
		gbc_ProgressAutoUpdate.gridx = 6;
		gbc_ProgressAutoUpdate.gridy = 9;
		add(mProgressAutoUpdate, gbc_ProgressAutoUpdate);
		
		label = new JLabel("Temperature unit:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		mgbc_1 = new GridBagConstraints();
		mgbc_1.fill = GridBagConstraints.HORIZONTAL;
		mgbc_1.insets = new Insets(0, 0, 5, 5);
		mgbc_1.gridx = 1;
		mgbc_1.gridy = 10;
		add(label, mgbc_1);
		
		mRadioCelsius = new JRadioButton("°C");
		// A ChangeListener fires on any button-model change (rollover, press, arm), not only on
		// selection, so the handler runs often and simply rewrites the current choice.
		mRadioCelsius.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				onRadioTemperatureUnitStateChanged();
			}
		});
		mBtnGroup.add(mRadioCelsius);
		mgbc = new GridBagConstraints();
		mgbc.fill = GridBagConstraints.HORIZONTAL;
		mgbc.insets = new Insets(0, 0, 5, 5);
		mgbc.gridx = 2;
		mgbc.gridy = 10;
		add(mRadioCelsius, mgbc);
		
		mRadioFahrenheit = new JRadioButton("°F");
		mRadioFahrenheit.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				onRadioTemperatureUnitStateChanged();
			}
		});
		mBtnGroup.add(mRadioFahrenheit);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 3;
		gbc.gridy = 10;
		add(mRadioFahrenheit, gbc);
		
		// This runs after both listeners are attached, so setting the initial selection fires them
		// and writes the same unit back to CfgSw.
		if(CfgSw.isShowFahreneit()) {
			mRadioFahrenheit.setSelected(true);
		} else {
			mRadioCelsius.setSelected(true);
		}
		
		// This label builds its text from the full toString of each firmware info object and from
		// the webserver file version, whereas the rows above show only version numbers.
		JLabel lblDevelopperMode = new JLabel("<html>CU: " + Info.getCuFwInfo() + "<br>IDAM: " + Info.getIdamFwInfo() + "<br>DAM: " + Info.getDamFwInfo() + "<br>Webserver: " + Info.getWebserverFileVersion() + "</html>");
		lblDevelopperMode.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_lblDevelopperMode = new GridBagConstraints();
		gbc_lblDevelopperMode.gridwidth = 4;
		gbc_lblDevelopperMode.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDevelopperMode.insets = new Insets(0, 0, 5, 5);
		gbc_lblDevelopperMode.gridx = 1;
		gbc_lblDevelopperMode.gridy = 11;
		add(lblDevelopperMode, gbc_lblDevelopperMode);
		
		// The CU log panel exists only in developer mode or when the Info test flag is set;
		// otherwise row 12 stays empty.
		if(CfgSw.isDevelopperMode() || Info.sIsSocomecTest) {
			JPanel pnlCuDebugLog = new PnlDebugLog();
			pnlCuDebugLog.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU output logs", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlCuDebugLog = new GridBagConstraints();
			gbc_pnlCuDebugLog.gridwidth = 6;
			gbc_pnlCuDebugLog.insets = new Insets(0, 0, 0, 5);
			gbc_pnlCuDebugLog.fill = GridBagConstraints.BOTH;
			gbc_pnlCuDebugLog.gridx = 1;
			gbc_pnlCuDebugLog.gridy = 12;
			add(pnlCuDebugLog, gbc_pnlCuDebugLog);
		}
	}

	/**
	 * Runs when the background update button is clicked and either starts or stops the device
	 * update, depending on the last reported state. Clearing the dialog flag keeps the user who
	 * just clicked from being told that an update is in progress. The button stays disabled until
	 * the next progress event or firmware-finished callback re-enables it, which blocks repeated
	 * clicks. Only an idle state starts an update, using the Force checkbox value; any other state
	 * sends a stop.
	 */
	protected void onStartBackgroundUpdateClick() {
		mIsShowBackgroundUpdateDlgInfo = false;
		mBtnStartBackgroundUpdate.setEnabled(false);
		if(mState == AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_IDLE) {
			mCu.autoUpdateDeviceStart(mCheckBoxForce.isSelected());
		} else {
			mCu.autoUpdateDeviceStop();
		}
	}

	/**
	 * Stores in CfgSw whether Fahrenheit is selected. The Celsius listener is attached before
	 * mRadioFahrenheit is created, so the null check ignores events that arrive in that gap. Only
	 * the Fahrenheit button is read, because the ButtonGroup keeps exactly one of the two
	 * selected.
	 */
	private void onRadioTemperatureUnitStateChanged() {
		if(mRadioFahrenheit == null) {
			return;
		}
		CfgSw.setIsShowFahreneit(mRadioFahrenheit.isSelected());
	}

	/**
	 * A true result shows both the update button and the progress bar, even before any progress
	 * arrives; false hides both.
	 */
	private void onCuConnectionStateUpdated(boolean result) {
		mBtnStartBackgroundUpdate.setVisible(result);
		mProgressAutoUpdate.setVisible(result);
	}
	
	
	@Override
	public void onIsShowFahreneitChanged() {
		
	}

	/**
	 * Keeps the checkbox in step when the setting is changed elsewhere. An unchanged value raises
	 * no ItemEvent, so nothing is written back.
	 */
	@Override
	public void onIsDeviceUpdateAutomaticChanged() {
		mCheckBoxUpdateDeviceAutomatic.setSelected(CfgSw.isDeviceUpdateAutomatic());
	}

	/**
	 * On a successful connection, arms the one-shot dialog and asks the CU for its current
	 * progress. An update already running on the device is then reflected here, and the user is
	 * told about it once.
	 */
	@Override
	public void onConnectionCu(Com com, boolean result) {
		onCuConnectionStateUpdated(result);
		if(result) {
			mIsShowBackgroundUpdateDlgInfo = true;
			mCu.autoUpdateDeviceForceGetProgress();
		}
	}

	@Override
	public void onConnectionCuStatusUpdate(StatusCu status) {
		
	}

	@Override
	public void onConnectionCuDisconnected(Com com) {
		// Hides the update controls; mState keeps its last value until the next progress event.
		onCuConnectionStateUpdated(false);
	}
	
	@Override
	public void onSendFirmwareUpdate(int actual, int total) {
		
	}

	/**
	 * Re-enables the update button whatever the result was.
	 */
	@Override
	public void onSendFirmwareFinished(ComPacket.RESULT result) {
		mBtnStartBackgroundUpdate.setEnabled(true);
	}

	/**
	 * Prints each progress event to standard output, stores its state in mState and updates the
	 * widgets. The idle case offers a start and hides the bar. Each listed active state shows
	 * counts: for example total 5 and left 2 gives done 3, so the bar's maximum is 5, its value is
	 * 3 and its text reads "3/5". A state not matched by any case changes only mState.
	 */
	@Override
	public void onAutoUpdateDeviceProgress(AutoUpdateProgress progress) {
		System.out.println(progress);
		mState = progress.getState();
		switch(mState) {
		case AUTO_UPDATE_STATE_IDLE:
			mBtnStartBackgroundUpdate.setText("Start background update");
			mBtnStartBackgroundUpdate.setVisible(true);
			mBtnStartBackgroundUpdate.setEnabled(true);
			mProgressAutoUpdate.setStringPainted(false);
			mProgressAutoUpdate.setString("");
			mProgressAutoUpdate.setVisible(false);
			break;
		case AUTO_UPDATE_STATE_ENQUIRY:
		case AUTO_UPDATE_STATE_UNDEFINED:
		case AUTO_UPDATE_STATE_WAIT_NEXT:
		case AUTO_UPDATE_STATE_RESET_DEVICE:
		case AUTO_UPDATE_STATE_SEND_DATA:
		case AUTO_UPDATE_STATE_ERASE_USER_CODE:
			final int totalCount = progress.getTotalCount();
			// The done count is derived as total minus left, because the progress reports what
			// remains, not what has been done.
			final int doneCount = progress.getTotalCount() - progress.getLeftCount();
			mProgressAutoUpdate.setVisible(true);
			mProgressAutoUpdate.setMaximum(totalCount);
			mProgressAutoUpdate.setValue(doneCount);
			mBtnStartBackgroundUpdate.setText("Stop background update");
			mBtnStartBackgroundUpdate.setVisible(true);
			mBtnStartBackgroundUpdate.setEnabled(true);
			mProgressAutoUpdate.setStringPainted(true);
			String progressText = doneCount + "/" + totalCount;
			if(mState == AutoUpdateProgress.STATE.AUTO_UPDATE_STATE_SEND_DATA) {
				try {
					// Only while data is being sent does the text name the device, looked up from
					// the progress UID, such as "Updating <name and position> 3/5". If the lookup
					// throws, the stack trace is printed and the plain count text is kept.
					progressText = "Updating " + mCu.getConfig().getBmDamNameAndPositionFromUid(progress.getUid()) + " " + progressText;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mProgressAutoUpdate.setString(progressText);
			// The flag is cleared before the dialog is queued, so only the first in-progress event
			// after a connection shows it.
			if(mIsShowBackgroundUpdateDlgInfo) {
				mIsShowBackgroundUpdateDlgInfo = false;
				// Queuing the dialog on the event dispatch thread lets this handler return and the
				// progress bar update before the modal dialog opens.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						JOptionPane.showMessageDialog(PnlHelp.this, "Background update is in progress.\r\nYou can check the update status on the help tab.");
					}
				});
			}
			break;
		}
		
	}
}
