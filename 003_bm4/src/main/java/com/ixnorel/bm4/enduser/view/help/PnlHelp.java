/*
 * Builds a settings-and-about panel on a GridBagLayout with logo and product-text images, the
 * software version, two update check boxes, a pair of temperature-unit radio buttons, a firmware
 * info block and, in developer or test mode, a live log panel. Each control is seeded from CfgSw
 * when the panel is built and writes back to CfgSw from its listener. CfgSw is therefore the
 * shared state, and the panel keeps no copy of the settings. All building happens once, in the
 * constructor through initcomponents.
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
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The help panel
 *
 */
public class PnlHelp extends JPanel implements CfgSw.ICfgSw {
	private static final long	serialVersionUID	= 3467778214397381478L;
	/**
	 * Makes the two unit radio buttons mutually exclusive, so selecting one deselects the other
	 * and the Fahrenheit button's state alone encodes the unit.
	 */
	private final ButtonGroup			buttonGroup			= new ButtonGroup();
	private JRadioButton				mRadioCelsius;
	private JRadioButton				mRadioFahrenheit;
	private JLabel						mLblSoftwareVersion;
	private GridBagConstraints			mgbc;
	private JCheckBox					mCheckBoxCheckForUpdates;
	private JCheckBox					mCheckBoxUpdateDeviceAutomatic;
	private JLabel						mLblUpdateDevicesAutomatically;
	private GridBagConstraints			mgbc_1;
	private JLabel						mLblCheckSoftwareUpdatesAtStartup;

	/**
	 * All components are created here, so the panel is complete as soon as it is constructed and
	 * needs no further setup call.
	 */
	public PnlHelp() {
		this.initcomponents();
	}

	private void initcomponents() {
		final GridBagLayout gridBagLayout = new GridBagLayout();
		// Six columns: column 0 is a fixed 16-pixel left margin and only column 5 has weight, so
		// extra width goes to the empty right side and the controls in columns 1 to 4 stay packed
		// to the left.
		gridBagLayout.columnWidths = new int[] { 16, 0, 0, 0, 0, 0 };
		// Ten rows: row 0 is a 16-pixel top margin and row 3 is an empty 32-pixel gap between the
		// images and the version line. Row 9, the only weighted row, takes any spare height for
		// the log panel.
		gridBagLayout.rowHeights = new int[] { 16, 0, 0, 32, 0, 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
		this.setLayout( gridBagLayout );
		// The image is shown through an HTML img tag pointing at the resource URL, so the label
		// renders it without building an ImageIcon.
		String iconpath = this.getClass().getResource( "/com/ixnorel/common/resources/images/ixnorel-big-logo.png" ).toString();
		final JLabel lblLogo = new JLabel( "<html><img src=\"" + iconpath + "\" ></html>" );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 4;
		gbc.insets = new Insets( 0, 0, 5, 5 );
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 1;
		this.add( lblLogo, gbc );
		// Reuses iconpath and gbc for the product-text image on the row below the logo, spanning
		// the same four columns.
		iconpath = this.getClass().getResource( "/com/ixnorel/bm4/resources/images/battmaster-text.png" ).toString();
		final JLabel lblBattmsterText = new JLabel( "<html><img src=\"" + iconpath + "\" ></html>" );
		gbc = new GridBagConstraints();
		gbc.gridwidth = 4;
		gbc.insets = new Insets( 0, 0, 5, 5 );
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 2;
		this.add( lblBattmsterText, gbc );

		final JLabel lblSoftwareVersion = new JLabel( "Software version:" );
		lblSoftwareVersion.setFont( new Font( "SansSerif", Font.ITALIC, 12 ) );
		final GridBagConstraints gbc_lblSoftwareVersion = new GridBagConstraints();
		gbc_lblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSoftwareVersion.insets = new Insets( 0, 0, 5, 5 );
		gbc_lblSoftwareVersion.gridx = 1;
		gbc_lblSoftwareVersion.gridy = 4;
		this.add( lblSoftwareVersion, gbc_lblSoftwareVersion );
		// With a built date present the label reads the version followed by the date in
		// parentheses; with a null date only the version is shown.
		String versionText = Info.getSwVersion().toString();
		if( Info.getBuiltDate() != null )
			versionText += " (" + Info.getBuiltDate() + ")";

		this.mLblSoftwareVersion = new JLabel( versionText );
		final GridBagConstraints gbc_LblSoftwareVersion = new GridBagConstraints();
		gbc_LblSoftwareVersion.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblSoftwareVersion.insets = new Insets( 0, 0, 5, 5 );
		gbc_LblSoftwareVersion.gridx = 2;
		gbc_LblSoftwareVersion.gridy = 4;
		this.add( this.mLblSoftwareVersion, gbc_LblSoftwareVersion );

		// The empty text leaves the description to a separate JLabel in column 1, so the check box
		// sits alone in column 2.
		this.mCheckBoxUpdateDeviceAutomatic = new JCheckBox( "" );
		// The state is seeded before the listener is attached, so building the panel does not
		// write the current value back to CfgSw; only later selection changes do.
		this.mCheckBoxUpdateDeviceAutomatic.setSelected( CfgSw.isDeviceUpdateAutomatic() );
		this.mCheckBoxUpdateDeviceAutomatic.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				// Reads the box's current selection instead of the event's state, so both selected
				// and deselected events store the value now shown.
				CfgSw.setIsDeviceUpdateAutomatic( PnlHelp.this.mCheckBoxUpdateDeviceAutomatic.isSelected() );
			}
		} );

		// Same pattern as the device box: seed from CfgSw first, then attach a listener that
		// stores every later change.
		this.mCheckBoxCheckForUpdates = new JCheckBox( "" );
		this.mCheckBoxCheckForUpdates.setSelected( CfgSw.isAutomaticUpdate() );
		this.mCheckBoxCheckForUpdates.addItemListener( new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e ) {
				CfgSw.setIsAutomaticUpdate( PnlHelp.this.mCheckBoxCheckForUpdates.isSelected() );
			}
		} );

		this.mLblCheckSoftwareUpdatesAtStartup = new JLabel( "Check for software updates:" );
		this.mLblCheckSoftwareUpdatesAtStartup.setFont( new Font( "SansSerif", Font.ITALIC, 12 ) );
		final GridBagConstraints gbc_lblCheckSoftwareUpdatesAtStartup = new GridBagConstraints();
		gbc_lblCheckSoftwareUpdatesAtStartup.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCheckSoftwareUpdatesAtStartup.insets = new Insets( 0, 0, 5, 5 );
		gbc_lblCheckSoftwareUpdatesAtStartup.gridx = 1;
		gbc_lblCheckSoftwareUpdatesAtStartup.gridy = 5;
		this.add( this.mLblCheckSoftwareUpdatesAtStartup, gbc_lblCheckSoftwareUpdatesAtStartup );
		final GridBagConstraints gbc_CheckBoxCheckForUpdates = new GridBagConstraints();
		gbc_CheckBoxCheckForUpdates.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxCheckForUpdates.insets = new Insets( 0, 0, 5, 5 );
		gbc_CheckBoxCheckForUpdates.gridx = 2;
		gbc_CheckBoxCheckForUpdates.gridy = 5;
		this.add( this.mCheckBoxCheckForUpdates, gbc_CheckBoxCheckForUpdates );

		this.mLblUpdateDevicesAutomatically = new JLabel( "Update devices automatically:" );
		this.mLblUpdateDevicesAutomatically.setFont( new Font( "SansSerif", Font.ITALIC, 12 ) );
		final GridBagConstraints gbc_LblUpdateDevicesAutomatically = new GridBagConstraints();
		gbc_LblUpdateDevicesAutomatically.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblUpdateDevicesAutomatically.insets = new Insets( 0, 0, 5, 5 );
		gbc_LblUpdateDevicesAutomatically.gridx = 1;
		gbc_LblUpdateDevicesAutomatically.gridy = 6;
		this.add( this.mLblUpdateDevicesAutomatically, gbc_LblUpdateDevicesAutomatically );
		// Places the automatic device-update check box in column 2 of row 6, beside its label.
		final GridBagConstraints gbc_CheckBoxUpdateDevicePropose = new GridBagConstraints();
		gbc_CheckBoxUpdateDevicePropose.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxUpdateDevicePropose.insets = new Insets( 0, 0, 5, 5 );
		gbc_CheckBoxUpdateDevicePropose.gridx = 2;
		gbc_CheckBoxUpdateDevicePropose.gridy = 6;
		this.add( this.mCheckBoxUpdateDeviceAutomatic, gbc_CheckBoxUpdateDevicePropose );

		final JLabel lblTemperatureUnit = new JLabel( "Temperature unit:" );
		lblTemperatureUnit.setFont( new Font( "SansSerif", Font.ITALIC, 12 ) );
		this.mgbc_1 = new GridBagConstraints();
		this.mgbc_1.fill = GridBagConstraints.HORIZONTAL;
		this.mgbc_1.insets = new Insets( 0, 0, 5, 5 );
		this.mgbc_1.gridx = 1;
		this.mgbc_1.gridy = 7;
		this.add( lblTemperatureUnit, this.mgbc_1 );

		this.mRadioCelsius = new JRadioButton( "\u00B0C" );
		// A ChangeListener on a button fires on any model change (armed, pressed, rollover,
		// selected), not only on selection, so the handler can run several times per click.
		// Repeated runs are harmless because each one only stores the Fahrenheit button's current
		// selection.
		this.mRadioCelsius.addChangeListener( new ChangeListener() {

			@Override
			public void stateChanged( final ChangeEvent e ) {
				PnlHelp.this.onRadioTemperatureUnitStateChanged();
			}
		} );
		this.buttonGroup.add( this.mRadioCelsius );
		this.mgbc = new GridBagConstraints();
		this.mgbc.fill = GridBagConstraints.HORIZONTAL;
		this.mgbc.insets = new Insets( 0, 0, 5, 5 );
		this.mgbc.gridx = 2;
		this.mgbc.gridy = 7;
		this.add( this.mRadioCelsius, this.mgbc );

		this.mRadioFahrenheit = new JRadioButton( "\u00B0F" );
		this.mRadioFahrenheit.addChangeListener( new ChangeListener() {

			@Override
			public void stateChanged( final ChangeEvent e ) {
				PnlHelp.this.onRadioTemperatureUnitStateChanged();
			}
		} );
		this.buttonGroup.add( this.mRadioFahrenheit );
		// Unlike the other controls this constraint sets no fill, so the Fahrenheit button keeps
		// its preferred width in column 3.
		gbc = new GridBagConstraints();
		gbc.insets = new Insets( 0, 0, 5, 5 );
		gbc.gridx = 3;
		gbc.gridy = 7;
		this.add( this.mRadioFahrenheit, gbc );
		// Selection is applied after both listeners are attached, so it fires the change handler
		// and stores the same unit back to CfgSw. At this point both buttons exist.
		if( CfgSw.isShowFahreneit() )
			this.mRadioFahrenheit.setSelected( true );
		else
			this.mRadioCelsius.setSelected( true );

		// Builds a multi-line HTML label listing the CU, IDAM and DAM firmware info and the
		// webserver file version.
		final JLabel lblDevelopperMode = new JLabel( "<html>CU: " + Info.getCuFwInfo()+ "<br>IDAM: " + Info.getIdamFwInfo()+ "<br>DAM: " + Info.getDamFwInfo()+ "<br>Webserver: " + Info.getWebserverFileVersion()+"</html>" );
		// Outside developer mode the label is added but hidden, and GridBagLayout ignores
		// invisible components, so row 8 then takes no space.
		lblDevelopperMode.setVisible( CfgSw.isDevelopperMode() );
		final GridBagConstraints gbc_lblDevelopperMode = new GridBagConstraints();
		gbc_lblDevelopperMode.gridwidth = 4;
		gbc_lblDevelopperMode.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDevelopperMode.insets = new Insets( 0, 0, 5, 5 );
		gbc_lblDevelopperMode.gridx = 1;
		gbc_lblDevelopperMode.gridy = 8;
		this.add( lblDevelopperMode, gbc_lblDevelopperMode );

		// The log panel starts a UDP listening thread in its constructor, so it is created only in
		// developer mode or when the test flag in Info is set. Each panel built under these
		// conditions starts its own thread.
		if( CfgSw.isDevelopperMode() || Info.sIsSocomecTest ) {
			final JPanel pnlCuDebugLog = new PnlDebugLog();
			pnlCuDebugLog.setBorder(
					new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED, null, null ), "CU output logs", TitledBorder.LEADING, TitledBorder.TOP, null, null ) );
			final GridBagConstraints gbc_pnlCuDebugLog = new GridBagConstraints();
			// Spans columns 1 to 5 so the log can stretch into the weighted last column, and sits
			// in the weighted row 9 to take the remaining height.
			gbc_pnlCuDebugLog.gridwidth = 5;
			gbc_pnlCuDebugLog.insets = new Insets( 0, 0, 0, 5 );
			gbc_pnlCuDebugLog.fill = GridBagConstraints.BOTH;
			gbc_pnlCuDebugLog.gridx = 1;
			gbc_pnlCuDebugLog.gridy = 9;
			this.add( pnlCuDebugLog, gbc_pnlCuDebugLog );
		}

	}

	/**
	 * When a temperature unit radio button changes state
	 */
	private void onRadioTemperatureUnitStateChanged() {
		// The Celsius listener is attached before the Fahrenheit button is created, so this guard
		// stops an early Celsius change from reading a null field.
		if( this.mRadioFahrenheit == null )
			return;
		// Only the Fahrenheit state is stored: selected means Fahrenheit and deselected means
		// Celsius, since the button group allows at most one of the two to be selected.
		CfgSw.setIsShowFahreneit( this.mRadioFahrenheit.isSelected() );
	}

	@Override
	public void onIsShowFahreneitChanged() {
	}
}
