/*
 * Builds a settings and about panel showing logos, the software version, two update checkboxes, a
 * Celsius/Fahrenheit choice and a firmware version line that appears only in developer mode. The
 * constructor calls initcomponents, which builds every widget once, and each control starts from
 * the value read from CfgSw at that moment. User changes go straight back to CfgSw. The checkboxes
 * do this through item listeners, and both radio buttons do it through change listeners that call
 * onRadioTemperatureUnitStateChanged. The panel implements CfgSw.ICfgSw, but its
 * onIsShowFahreneitChanged body is empty, so the radio buttons are not re-read when the setting
 * changes elsewhere.
 */
package com.ixnorel.bm4.enduser.view.help;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.Info;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PnlHelp extends JPanel implements CfgSw.ICfgSw {
	private static final long serialVersionUID = 3467778214397381478L;
	/**
	 * Makes the two temperature radio buttons mutually exclusive, so selecting one deselects the
	 * other.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton mRadioCelsius;
	private JRadioButton mRadioFahrenheit;
	private JLabel mLblSoftwareVersion;
	private GridBagConstraints mgbc;
	private JCheckBox mCheckBoxCheckForUpdates;
	private JCheckBox mCheckBoxUpdateDeviceAutomatic;
	private JLabel mLblUpdateDevicesAutomatically;
	private GridBagConstraints mgbc_1;
	private JLabel mLblCheckSoftwareUpdatesAtStartup;

	/**
	 * Create the panel.
	 */
	public PnlHelp() {
		initcomponents();
	}

	private void initcomponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 and row 0 are fixed 16-pixel margins, and row 3 is a 32-pixel gap between the
		// logos and the settings. The 1.0 weights on the last column and the last row take all
		// extra space, which keeps the content in the top-left corner.
		gridBagLayout.columnWidths = new int[] { 16, 0, 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 16, 0, 0, 32, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
		setLayout(gridBagLayout);

		// getResource returns a URL, and its string form is placed in an HTML img tag so the
		// JLabel's HTML renderer loads the picture. If the resource is not on the classpath,
		// getResource returns null and toString throws, so the panel cannot be built.
		String iconUrl = getClass().getResource("/com/ixnorel/common/resources/images/ixnorel-big-logo.png").toString();
		JLabel lblLogo = new JLabel("<html><img src=\"" + iconUrl + "\" ></html>");
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 1;
		add(lblLogo, gbc);

		iconUrl = getClass().getResource("/com/ixnorel/bm4/resources/images/battmaster-text.png").toString();
		JLabel lblBattmsterText = new JLabel("<html><img src=\"" + iconUrl + "\" ></html>");
		gbc = new GridBagConstraints();
		gbc.gridwidth = 4;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 2;
		add(lblBattmsterText, gbc);

		JLabel lblSoftwareVersion = new JLabel("Software version:");
		lblSoftwareVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSoftwareVersion = new GridBagConstraints();
		gbc_lblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSoftwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblSoftwareVersion.gridx = 1;
		gbc_lblSoftwareVersion.gridy = 4;
		add(lblSoftwareVersion, gbc_lblSoftwareVersion);

		// The version is read once here, and the label is not refreshed afterwards.
		mLblSoftwareVersion = new JLabel(Info.getSwVersion().toString());
		GridBagConstraints gbc_mLblSoftwareVersion = new GridBagConstraints();
		gbc_mLblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblSoftwareVersion.insets = new Insets(0, 0, 5, 5);
		gbc_mLblSoftwareVersion.gridx = 2;
		gbc_mLblSoftwareVersion.gridy = 4;
		add(mLblSoftwareVersion, gbc_mLblSoftwareVersion);

		// The checkbox is created here but placed in row 6 further down. Placement depends only on
		// the gridx/gridy constraints, not on the order in which widgets are created.
		mCheckBoxUpdateDeviceAutomatic = new JCheckBox("");
		// The saved value is applied before the listener is attached, so loading it does not write
		// it back to CfgSw.
		mCheckBoxUpdateDeviceAutomatic.setSelected(CfgSw.isDeviceUpdateAutomatic());
		mCheckBoxUpdateDeviceAutomatic.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Runs on both selection and deselection, and stores the box's current state
				// instead of reading the event.
				CfgSw.setIsDeviceUpdateAutomatic(mCheckBoxUpdateDeviceAutomatic.isSelected());
			}
		});

		mCheckBoxCheckForUpdates = new JCheckBox("");
		mCheckBoxCheckForUpdates.setSelected(CfgSw.isAutomaticUpdate());
		mCheckBoxCheckForUpdates.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				CfgSw.setIsAutomaticUpdate(mCheckBoxCheckForUpdates.isSelected());
			}
		});

		mLblCheckSoftwareUpdatesAtStartup = new JLabel("Check for software updates:");
		mLblCheckSoftwareUpdatesAtStartup.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_mLblCheckSoftwareUpdatesAtStartup = new GridBagConstraints();
		gbc_mLblCheckSoftwareUpdatesAtStartup.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblCheckSoftwareUpdatesAtStartup.insets = new Insets(0, 0, 5, 5);
		gbc_mLblCheckSoftwareUpdatesAtStartup.gridx = 1;
		gbc_mLblCheckSoftwareUpdatesAtStartup.gridy = 5;
		add(mLblCheckSoftwareUpdatesAtStartup, gbc_mLblCheckSoftwareUpdatesAtStartup);
		
		GridBagConstraints gbc_mCheckBoxCheckForUpdates = new GridBagConstraints();
		gbc_mCheckBoxCheckForUpdates.fill = GridBagConstraints.HORIZONTAL;
		gbc_mCheckBoxCheckForUpdates.insets = new Insets(0, 0, 5, 5);
		gbc_mCheckBoxCheckForUpdates.gridx = 2;
		gbc_mCheckBoxCheckForUpdates.gridy = 5;
		add(mCheckBoxCheckForUpdates, gbc_mCheckBoxCheckForUpdates);
		
		mLblUpdateDevicesAutomatically = new JLabel("Update devices automatically:");
		mLblUpdateDevicesAutomatically.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_mLblUpdateDevicesAutomatically = new GridBagConstraints();
		gbc_mLblUpdateDevicesAutomatically.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblUpdateDevicesAutomatically.insets = new Insets(0, 0, 5, 5);
		gbc_mLblUpdateDevicesAutomatically.gridx = 1;
		gbc_mLblUpdateDevicesAutomatically.gridy = 6;
		add(mLblUpdateDevicesAutomatically, gbc_mLblUpdateDevicesAutomatically);

		GridBagConstraints gbc_mCheckBoxUpdateDevicePropose = new GridBagConstraints();
		gbc_mCheckBoxUpdateDevicePropose.fill = GridBagConstraints.HORIZONTAL;
		gbc_mCheckBoxUpdateDevicePropose.insets = new Insets(0, 0, 5, 5);
		gbc_mCheckBoxUpdateDevicePropose.gridx = 2;
		gbc_mCheckBoxUpdateDevicePropose.gridy = 6;
		add(mCheckBoxUpdateDeviceAutomatic, gbc_mCheckBoxUpdateDevicePropose);


		JLabel lblTemperatureUnit = new JLabel("Temperature unit:");
		lblTemperatureUnit.setFont(new Font("SansSerif", Font.ITALIC, 12));
		mgbc_1 = new GridBagConstraints();
		mgbc_1.fill = GridBagConstraints.HORIZONTAL;
		mgbc_1.insets = new Insets(0, 0, 5, 5);
		mgbc_1.gridx = 1;
		mgbc_1.gridy = 7;
		add(lblTemperatureUnit, mgbc_1);

		mRadioCelsius = new JRadioButton("°C");
		// A ChangeListener fires on every button model change, including rollover, arm and press,
		// not only on selection. The setting is therefore rewritten with the current selection on
		// each of those events.
		mRadioCelsius.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onRadioTemperatureUnitStateChanged();
			}
		});
		buttonGroup.add(mRadioCelsius);
		mgbc = new GridBagConstraints();
		mgbc.fill = GridBagConstraints.HORIZONTAL;
		mgbc.insets = new Insets(0, 0, 5, 5);
		mgbc.gridx = 2;
		mgbc.gridy = 7;
		add(mRadioCelsius, mgbc);

		mRadioFahrenheit = new JRadioButton("°F");
		mRadioFahrenheit.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onRadioTemperatureUnitStateChanged();
			}
		});
		buttonGroup.add(mRadioFahrenheit);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 3;
		gbc.gridy = 7;
		add(mRadioFahrenheit, gbc);

		// The initial selection runs after both buttons exist and their listeners are attached. It
		// therefore passes the null guard in onRadioTemperatureUnitStateChanged and writes the
		// same value back to CfgSw.
		if (CfgSw.isShowFahreneit()) {
			mRadioFahrenheit.setSelected(true);
		} else {
			mRadioCelsius.setSelected(true);
		}

		// Display developper mode information: firmware versions...
		JLabel lblDevelopperMode = new JLabel("CU: " + Info.getCuFwInfo().getVersion() + ", IDAM: "
				+ Info.getIdamFwInfo().getVersion() + ", DAM: " + Info.getDamFwInfo().getVersion() + ", webserver: "
				+ Info.getWebserverFileVersion());
		// Visibility is decided once at construction, and the version string is built whether or
		// not the label is shown.
		lblDevelopperMode.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_lblDevelopperMode = new GridBagConstraints();
		gbc_lblDevelopperMode.gridwidth = 4;
		gbc_lblDevelopperMode.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDevelopperMode.insets = new Insets(0, 0, 5, 5);
		gbc_lblDevelopperMode.gridx = 1;
		gbc_lblDevelopperMode.gridy = 8;
		add(lblDevelopperMode, gbc_lblDevelopperMode);
	}

	private void onRadioTemperatureUnitStateChanged() {
		// Guards against a Celsius change event arriving before mRadioFahrenheit is assigned, when
		// the isSelected call below would throw.
		if (mRadioFahrenheit == null) { // Wait for full init
			return;
		}
		// Both radio listeners end here and store whether Fahrenheit is selected, so the stored
		// flag is the same whichever button fired. Celsius is simply the false case.
		CfgSw.setIsShowFahreneit(mRadioFahrenheit.isSelected());
	}

	@Override
	public void onIsShowFahreneitChanged() {
	}

}
