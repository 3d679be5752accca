/*
 * Shows one DAM device as a two-tab Swing panel: a Status tab with device and battery info, alarm
 * indicators, six gauges and three line charts, and a Log tab that holds the device's events.
 * setCfg stores the string, DAM and battery configuration, and updateFieldsFromCfg turns it into
 * gauge ranges, colour sections and label texts. The onXxx handlers take incoming samples,
 * statistics, status, alarms and events, update the widgets, and track the link-down, RTL and
 * RSSI-level state. When that state changes they ask the IDevice listener to redraw the tree node,
 * whose HTML label comes from toString(). Every instance is kept in a static list so reset() can
 * tear all of them down, and each registers with CfgSw to follow Celsius/Fahrenheit switches.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatisticDam;
import com.ixnorel.bm4.enduser.model.StatisticIdam;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.intruments.ColorSection;
import com.ixnorel.common.lib.intruments.JLineChart;
import com.ixnorel.common.lib.intruments.JVerticalGauge;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * @brief DAM representation panel
 **/
public class PnlDam extends JPanel implements PnlLog.IPnlLog, CfgSw.ICfgSw, PnlSystem.IPopupMenu {

	/*
	 * Constants
	 */
	private static final long serialVersionUID = 4130083465023344891L;

	/*
	 * Attributes
	 */

	// System data
	private final int mStringPosition;
	/**
	 * Device handle used to look up the DAM position in the configuration for the update dialog
	 * title, and passed to the replace-DAM and replace-battery dialogs.
	 */
	private final int mHandle;
	/**
	 * A uid of zero means no DAM: getName then returns "NO DAM" and the firmware update menu item
	 * stays disabled.
	 */
	private final long mUid;
	
	// Tree view
    private int mRssi = 0;
    /**
     * Signal bucket from 1 (weakest) to 5, recomputed on every updateRssi call; toString picks the
     * signal icon from it.
     */
    private int mRssiLevel = 5;
    /**
     * Last level that was reported as a change, so updateRssi returns true only when the bucket
     * actually moves.
     */
    private int mRssiLevelCurrent = 5;
	/**
	 * May be null: notification paths check it, but getPopupMenu calls it directly, so a listener
	 * must be set before the menu is built.
	 */
	private IDevice mListener;
	/**
	 * Handed back to the listener in onRedrawNode so it knows which tree node to repaint; nulled
	 * by clearComponents.
	 */
	private TreeNode mNode;	

	// Configuration
	private CfgString mCfgString;	
	/**
	 * Null until setCfg; onSamplesReceived and onIdamStatisticsReceived read it without a null
	 * check, so configuration must arrive before samples.
	 */
	private CfgDam mCfgDam;
	private CfgBattery mCfgBattery;
	/**
	 * Start as fresh objects so the first isEqual comparison in onAlarmsUpdate has something to
	 * compare against.
	 */
	private AlarmsIdam mAlarmsIdam = new AlarmsIdam();
	private AlarmsDam mAlarmsDam = new AlarmsDam();
	/**
	 * Set by both onRtlStatusChanged and setRtlStatus; when true, toString adds the RTL icon.
	 */
	private boolean mIsRtlActive = false;
	/**
	 * Set by link-down events and onLinkDownStatusChanged; when true, toString shows the red
	 * battery icon and the signal-down icon.
	 */
	private boolean mIsLinkDown = false;

	// Real time data acquisition
	private SampleDataDam mSamples = new SampleDataDam();

	// Logger
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.view.system.PnlDam");

	// Screen
	private JLabel mPnlDamVersionLabel;
	private JLabel mPnlDamSwVersionLabel;
	private JLabel mPnlDamBattDescriptionLabel;
	private JLabel mPnlDamBattVendorLabel;
	private JLabel mPnlDamBattModelLabel;
	private JLabel mPnlDamBattVNomLabel;
	private JLabel mPnlDamBattCapNomLabel;
	private JLabel mPnlDamBattRiNomLabel;
	private JLabel mPnlDamBattCycleLabel;
	private JLabel mPnlDamBattLifeSpanLabel;
	/**
	 * Shows "..." until a CfgDam with a non-zero uid is applied.
	 */
	private JLabel mPnlDamUidLabel;
	/**
	 * Its TitledBorder text is rewritten with the time of the last samples in onSamplesReceived.
	 */
	private JPanel mPnlMeasurements;
	/**
	 * Index 0 is the Status tab and index 1 the Log tab; onRowCountChanged relies on the log being
	 * at index 1.
	 */
	private JTabbedPane mTabbedPane;
	/**
	 * Forwards row-count changes back to this panel through the IPnlLog listener.
	 */
	private PnlLog mPnlTabLogs;
	private JPanel mPnlAlarms;
	private PnlAlarm mPnlAlarmOverVoltage;
	private PnlAlarm mPnlAlarmUnderVoltage;
	private PnlAlarm mPnlAlarmOverTemperature;
	private PnlAlarm mPnlAlarmUnderTemperature;
	/**
	 * Controller passed to the log panel, the update dialog and the replace dialogs; also used for
	 * the DAM position lookup.
	 */
	private final Cu mCu;
	private JLabel mLblInstallationDate;
	private PnlAlarm mPnlAlarmOverChargeCurrent;
	private PnlAlarm mPnlAlarmOverDischargeCurrent;
	private PnlAlarm mPnlAlarmRiTooHigh;
	
	/**
	 * Each checkbox toggles the visibility of the matching line chart.
	 */
	private JCheckBox mCheckBoxChartVoltage;
	private JCheckBox mCheckBoxChartTemperature;
	private JCheckBox mCheckBoxChartCurrent;
	private JPanel pnlDamInfo;
	private JPanel pnlBatteryInfo;
	/**
	 * Gauge values are pushed from sample and statistic handlers; their ranges and colour sections
	 * come from updateFieldsFromCfg and setGaugeRiRange.
	 */
	private JVerticalGauge mGaugeCurrent;
	private JVerticalGauge mGaugeVolt;
	private JLineChart mChartVoltage;
	private JVerticalGauge mGaugeTemp;
	private JLineChart mChartTemperature;
	private JLineChart mChartCurrent;
	private JVerticalGauge mGaugeRi;
	private JVerticalGauge mGaugeLifeSpan;
	private JVerticalGauge mGaugeDischargeCycles;

    // Static members
    private static List<PnlDam> sInstances = new ArrayList<PnlDam>();	
	
	/**
	 * @brief Create the panel.
	 */
	public PnlDam(Cu cu, int stringPosition, int handle, long uid) {

		// Add instance
		sInstances.add(this);

		// Set class members
		mCu = cu;
		// Final device identity used by getName, the update dialog title and the replace dialogs.
		mStringPosition = stringPosition;
		mHandle = handle;
		mUid = uid;
		
		// Add listener
		CfgSw.addListener(this);

		// GUI components
		initComponents();
	}
	
	/**
	 * Removes all children, drops the tabbed pane, checkboxes and node, and unregisters from
	 * CfgSw. The panel must not be used afterwards, since methods such as onRowCountChanged
	 * dereference mTabbedPane.
	 */
	public void clearComponents() {
		
		// Clear everything
		this.removeAll();
		mTabbedPane = null;
		mCheckBoxChartVoltage = null;
		mCheckBoxChartTemperature = null;
		mCheckBoxChartCurrent = null;
		mNode = null;
		// Without this, CfgSw would keep calling onIsShowFahreneitChanged on a cleared panel and
		// keep it reachable.
		CfgSw.removeListener(this);
	}
	
	/**
	 * @brief Clear all created instances
	 */
	static public void reset() {
	
		// Remove instances
		for( PnlDam instance : sInstances ) {
			// clearComponents does not touch sInstances, so iterating the list here is safe, and
			// the list is emptied only after the loop.
			instance.clearComponents();
		}
		
		// Clear list
		sInstances.clear();
	}
	
	/**
	 * Before any samples arrive this is the initial empty SampleDataDam.
	 */
	public SampleDataDam getSamples() {
		return mSamples;
	}

	public void setListener(IDevice listener) {
		mListener = listener;
	}

	/**
	 * @brief Init GUI components
	 */
	private void initComponents() {
		// A single cell with weight 1 in both directions lets the tabbed pane fill the whole
		// panel.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0};
		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowHeights = new int[] {0};
		gridBagLayout.rowWeights = new double[]{1.0};
		this.setLayout(gridBagLayout);
		
		mTabbedPane = new JTabbedPane();
		// Adding the first tab selects it and fires this listener during construction, while
		// mListener is still null; the null check in onTabbedPaneChanged covers that.
		mTabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				onTabbedPaneChanged();
			}
		});
		GridBagConstraints gbc_TabbedPane = new GridBagConstraints();
		gbc_TabbedPane.fill = GridBagConstraints.BOTH;
		gbc_TabbedPane.gridx = 0;
		gbc_TabbedPane.gridy = 0;
		this.add(mTabbedPane, gbc_TabbedPane);
		
		// Status tab grid: the top row holds DAM info, battery info (the stretching middle column)
		// and the chart checkboxes. Below it come the alarms row and the measurements row, and the
		// measurements row takes all spare height.
		JPanel pnlTabMeasurements = new JPanel();
		mTabbedPane.addTab("Status", null, pnlTabMeasurements, null);
		GridBagLayout gbl_pnlTabMeasurements = new GridBagLayout();
		gbl_pnlTabMeasurements.columnWidths = new int[]{0, 99, 0};
		gbl_pnlTabMeasurements.rowHeights = new int[]{0, 64};
		gbl_pnlTabMeasurements.columnWeights = new double[]{0.0, 1.0, 0.0};
		gbl_pnlTabMeasurements.rowWeights = new double[]{0.0, 0.0, 1.0};
		pnlTabMeasurements.setLayout(gbl_pnlTabMeasurements);
		
		// DAM info box in column 0, with italic captions on the left and bold values on the right.
		pnlDamInfo = new JPanel();
		GridBagConstraints gbc_pnlDamInfo = new GridBagConstraints();
		gbc_pnlDamInfo.fill = GridBagConstraints.BOTH;
		gbc_pnlDamInfo.gridx = 0;
		gbc_pnlDamInfo.gridy = 0;
		pnlTabMeasurements.add(pnlDamInfo, gbc_pnlDamInfo);
		pnlDamInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlDamInfo = new GridBagLayout();
		gbl_pnlDamInfo.columnWidths = new int[]{0, 0};
		gbl_pnlDamInfo.rowHeights = new int[]{0, 0, 0, 1};
		gbl_pnlDamInfo.columnWeights = new double[]{0.0, 1.0};
		gbl_pnlDamInfo.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		pnlDamInfo.setLayout(gbl_pnlDamInfo);
		
		JLabel lblId = new JLabel("ID:");
		lblId.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblId = new GridBagConstraints();
		gbc_lblId.fill = GridBagConstraints.BOTH;
		gbc_lblId.insets = new Insets(0, 0, 5, 5);
		gbc_lblId.gridx = 0;
		gbc_lblId.gridy = 0;
		pnlDamInfo.add(lblId, gbc_lblId);
		
		// Placeholder replaced by updateFieldsFromCfg once the configured uid is non-zero.
		mPnlDamUidLabel = new JLabel("...");
		mPnlDamUidLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LbUid = new GridBagConstraints();
		gbc_LbUid.fill = GridBagConstraints.BOTH;
		gbc_LbUid.insets = new Insets(0, 0, 5, 0);
		gbc_LbUid.gridx = 1;
		gbc_LbUid.gridy = 0;
		pnlDamInfo.add(mPnlDamUidLabel, gbc_LbUid);
		
		JLabel lbHwVersion = new JLabel("HW version:");
		lbHwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lbHwVersion = new GridBagConstraints();
		gbc_lbHwVersion.fill = GridBagConstraints.BOTH;
		gbc_lbHwVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lbHwVersion.gridx = 0;
		gbc_lbHwVersion.gridy = 1;
		pnlDamInfo.add(lbHwVersion, gbc_lbHwVersion);
		
		// Hardware and software version labels are filled by onDamStatusUpdate.
		mPnlDamVersionLabel = new JLabel("...");
		mPnlDamVersionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblHwVersion = new GridBagConstraints();
		gbc_LblHwVersion.fill = GridBagConstraints.BOTH;
		gbc_LblHwVersion.insets = new Insets(0, 0, 5, 0);
		gbc_LblHwVersion.gridx = 1;
		gbc_LblHwVersion.gridy = 1;
		pnlDamInfo.add(mPnlDamVersionLabel, gbc_LblHwVersion);
		
		JLabel lblSwVersion = new JLabel("SW version:");
		lblSwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSwVersion = new GridBagConstraints();
		gbc_lblSwVersion.fill = GridBagConstraints.BOTH;
		gbc_lblSwVersion.insets = new Insets(0, 0, 0, 5);
		gbc_lblSwVersion.gridx = 0;
		gbc_lblSwVersion.gridy = 2;
		pnlDamInfo.add(lblSwVersion, gbc_lblSwVersion);
		
		mPnlDamSwVersionLabel = new JLabel("...");
		mPnlDamSwVersionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblSwVersion = new GridBagConstraints();
		gbc_LblSwVersion.fill = GridBagConstraints.BOTH;
		gbc_LblSwVersion.insets = new Insets(0, 0, 5, 0);
		gbc_LblSwVersion.gridx = 1;
		gbc_LblSwVersion.gridy = 2;
		pnlDamInfo.add(mPnlDamSwVersionLabel, gbc_LblSwVersion);
		
		// Chart selector box in the right column of the top row.
		JPanel pnlCharts = new JPanel();
		pnlCharts.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Charts", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlCharts = new GridBagConstraints();
		gbc_pnlCharts.fill = GridBagConstraints.BOTH;
		gbc_pnlCharts.gridx = 2;
		gbc_pnlCharts.gridy = 0;
		pnlTabMeasurements.add(pnlCharts, gbc_pnlCharts);
		GridBagLayout gbl_pnlCharts = new GridBagLayout();
		gbl_pnlCharts.columnWidths = new int[]{104, 0};
		gbl_pnlCharts.rowHeights = new int[]{0, 0, 0, 0};
		gbl_pnlCharts.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_pnlCharts.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlCharts.setLayout(gbl_pnlCharts);
		
		// Voltage and current start checked and temperature unchecked; the listeners are added
		// after setSelected, so initComponents applies these states explicitly at its end.
		mCheckBoxChartVoltage = new JCheckBox("Voltage");
		mCheckBoxChartVoltage.setSelected(true);
		mCheckBoxChartVoltage.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onCheckBoxChartVoltageStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartVoltage = new GridBagConstraints();
		gbc_CheckBoxChartVoltage.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartVoltage.insets = new Insets(0, 0, 5, 0);
		gbc_CheckBoxChartVoltage.anchor = GridBagConstraints.NORTH;
		gbc_CheckBoxChartVoltage.gridx = 0;
		gbc_CheckBoxChartVoltage.gridy = 0;
		pnlCharts.add(mCheckBoxChartVoltage, gbc_CheckBoxChartVoltage);
		
		mCheckBoxChartCurrent = new JCheckBox("Current");
		mCheckBoxChartCurrent.setSelected(true);
		mCheckBoxChartCurrent.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onCheckBoxChartCurrentStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartCurrent = new GridBagConstraints();
		gbc_CheckBoxChartCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_CheckBoxChartCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartCurrent.gridx = 0;
		gbc_CheckBoxChartCurrent.gridy = 1;
		pnlCharts.add(mCheckBoxChartCurrent, gbc_CheckBoxChartCurrent);
		
		mCheckBoxChartTemperature = new JCheckBox("Temperature");
		mCheckBoxChartTemperature.setSelected(false);
		mCheckBoxChartTemperature.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onCheckBoxChartTemperatureStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartTemperature = new GridBagConstraints();
		gbc_CheckBoxChartTemperature.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartTemperature.gridx = 0;
		gbc_CheckBoxChartTemperature.gridy = 2;
		pnlCharts.add(mCheckBoxChartTemperature, gbc_CheckBoxChartTemperature);
		
		// Battery info box: three rows of caption/value pairs across six columns, with weight only
		// on the value columns.
		pnlBatteryInfo = new JPanel();
		GridBagConstraints gbc_pnlBatteryInfo = new GridBagConstraints();
		gbc_pnlBatteryInfo.fill = GridBagConstraints.BOTH;
		gbc_pnlBatteryInfo.gridx = 1;
		gbc_pnlBatteryInfo.gridy = 0;
		pnlTabMeasurements.add(pnlBatteryInfo, gbc_pnlBatteryInfo);
		pnlBatteryInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlBatteryInfo = new GridBagLayout();
		gbl_pnlBatteryInfo.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_pnlBatteryInfo.rowHeights = new int[]{0, 0, 0};
		gbl_pnlBatteryInfo.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, 1.0};
		gbl_pnlBatteryInfo.rowWeights = new double[]{0.0, 0.0, 0.0};
		pnlBatteryInfo.setLayout(gbl_pnlBatteryInfo);
		
		JLabel lblBattDescription = new JLabel("Description:");
		lblBattDescription.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		pnlBatteryInfo.add(lblBattDescription, gbc);
		
		mPnlDamBattDescriptionLabel = new JLabel("...");
		mPnlDamBattDescriptionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		pnlBatteryInfo.add(mPnlDamBattDescriptionLabel, gbc);
		
		JLabel lblBattDischargeCycles = new JLabel("Discharge cycles:");
		lblBattDischargeCycles.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 2;
		gbc.gridy = 0;
		pnlBatteryInfo.add(lblBattDischargeCycles, gbc);
		
		mPnlDamBattCycleLabel = new JLabel("...");
		mPnlDamBattCycleLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 3;
		gbc.gridy = 0;
		pnlBatteryInfo.add(mPnlDamBattCycleLabel, gbc);
		
		JLabel lblBattVoltageNom = new JLabel("Voltage nom:");
		lblBattVoltageNom.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblVoltageNom = new GridBagConstraints();
		gbc_lblVoltageNom.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblVoltageNom.insets = new Insets(0, 0, 5, 5);
		gbc_lblVoltageNom.gridx = 4;
		gbc_lblVoltageNom.gridy = 0;
		pnlBatteryInfo.add(lblBattVoltageNom, gbc_lblVoltageNom);
		
		mPnlDamBattVNomLabel = new JLabel("...");
		mPnlDamBattVNomLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblVoltageNom = new GridBagConstraints();
		gbc_LblVoltageNom.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblVoltageNom.insets = new Insets(0, 0, 5, 0);
		gbc_LblVoltageNom.gridx = 5;
		gbc_LblVoltageNom.gridy = 0;
		pnlBatteryInfo.add(mPnlDamBattVNomLabel, gbc_LblVoltageNom);
		
		JLabel lblBattVendor = new JLabel("Vendor:");
		lblBattVendor.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		pnlBatteryInfo.add(lblBattVendor, gbc);
		
		mPnlDamBattVendorLabel = new JLabel("...");
		mPnlDamBattVendorLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		pnlBatteryInfo.add(mPnlDamBattVendorLabel, gbc);
		
		JLabel lblInstallationDate = new JLabel("Installation date:");
		lblInstallationDate.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblInstallationDate = new GridBagConstraints();
		gbc_lblInstallationDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblInstallationDate.gridx = 2;
		gbc_lblInstallationDate.gridy = 1;
		pnlBatteryInfo.add(lblInstallationDate, gbc_lblInstallationDate);
		
		mLblInstallationDate = new JLabel("...");
		mLblInstallationDate.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblInstallationDate = new GridBagConstraints();
		gbc_LblInstallationDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_LblInstallationDate.gridx = 3;
		gbc_LblInstallationDate.gridy = 1;
		pnlBatteryInfo.add(mLblInstallationDate, gbc_LblInstallationDate);
		
		JLabel lblBattCapacity = new JLabel("Capacity:");
		lblBattCapacity.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCapacity = new GridBagConstraints();
		gbc_lblCapacity.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCapacity.insets = new Insets(0, 0, 5, 5);
		gbc_lblCapacity.gridx = 4;
		gbc_lblCapacity.gridy = 1;
		pnlBatteryInfo.add(lblBattCapacity, gbc_lblCapacity);
		
		mPnlDamBattCapNomLabel = new JLabel("...");
		mPnlDamBattCapNomLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblCapacity = new GridBagConstraints();
		gbc_LblCapacity.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblCapacity.insets = new Insets(0, 0, 5, 0);
		gbc_LblCapacity.gridx = 5;
		gbc_LblCapacity.gridy = 1;
		pnlBatteryInfo.add(mPnlDamBattCapNomLabel, gbc_LblCapacity);
		
		JLabel lblBattModel = new JLabel("Model:");
		lblBattModel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 2;
		pnlBatteryInfo.add(lblBattModel, gbc);
		
		mPnlDamBattModelLabel = new JLabel("...");
		mPnlDamBattModelLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridx = 1;
		gbc.gridy = 2;
		pnlBatteryInfo.add(mPnlDamBattModelLabel, gbc);
		
		JLabel lblBattLifeSpan = new JLabel("Life span:");
		lblBattLifeSpan.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblLifeSpan = new GridBagConstraints();
		gbc_lblLifeSpan.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblLifeSpan.insets = new Insets(0, 0, 0, 5);
		gbc_lblLifeSpan.gridx = 2;
		gbc_lblLifeSpan.gridy = 2;
		pnlBatteryInfo.add(lblBattLifeSpan, gbc_lblLifeSpan);
		
		mPnlDamBattLifeSpanLabel = new JLabel("...");
		mPnlDamBattLifeSpanLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblLifeSpan = new GridBagConstraints();
		gbc_LblLifeSpan.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblLifeSpan.insets = new Insets(0, 0, 0, 5);
		gbc_LblLifeSpan.gridx = 3;
		gbc_LblLifeSpan.gridy = 2;
		pnlBatteryInfo.add(mPnlDamBattLifeSpanLabel, gbc_LblLifeSpan);
		
		JLabel lblBattRiNominal = new JLabel("Ri nom:");
		lblBattRiNominal.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblRiNominal = new GridBagConstraints();
		gbc_lblRiNominal.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRiNominal.insets = new Insets(0, 0, 0, 5);
		gbc_lblRiNominal.gridx = 4;
		gbc_lblRiNominal.gridy = 2;
		pnlBatteryInfo.add(lblBattRiNominal, gbc_lblRiNominal);
		
		mPnlDamBattRiNomLabel = new JLabel("...");
		mPnlDamBattRiNomLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_lblBattRiNominal = new GridBagConstraints();
		gbc_lblBattRiNominal.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBattRiNominal.gridx = 5;
		gbc_lblBattRiNominal.gridy = 2;
		pnlBatteryInfo.add(mPnlDamBattRiNomLabel, gbc_lblBattRiNominal);
		
		// With a preferred size of zero, the alarms row height comes from the tab layout's
		// rowHeights entry of 64 rather than from the alarm panels' own content.
		mPnlAlarms = new JPanel();
		mPnlAlarms.setPreferredSize(new Dimension(0, 0));
		mPnlAlarms.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Alarms", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlChartOptions = new GridBagConstraints();
		gbc_pnlChartOptions.gridwidth = 3;
		gbc_pnlChartOptions.fill = GridBagConstraints.BOTH;
		gbc_pnlChartOptions.gridx = 0;
		gbc_pnlChartOptions.gridy = 1;
		pnlTabMeasurements.add(mPnlAlarms, gbc_pnlChartOptions);
		// Four equally weighted columns; the alarm indicators use the first two rows.
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0};
		gbl_panel.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0};
		gbl_panel.rowWeights = new double[]{1.0, 1.0, 1.0};
		mPnlAlarms.setLayout(gbl_panel);
		
		// Row 0 holds over-voltage, over-temperature, over-charge-current and Ri alarms; row 1
		// holds under-voltage, under-temperature and over-discharge-current.
		mPnlAlarmOverVoltage = new PnlAlarm("Over Voltage");
		mPnlAlarmOverVoltage.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmOverVoltage = new GridBagConstraints();
		gbc_PnlAlarmOverVoltage.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmOverVoltage.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverVoltage.gridx = 0;
		gbc_PnlAlarmOverVoltage.gridy = 0;
		mPnlAlarms.add(mPnlAlarmOverVoltage, gbc_PnlAlarmOverVoltage);
		
		mPnlAlarmOverTemperature = new PnlAlarm("Over Temperature");
		mPnlAlarmOverTemperature.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmOverTemperature = new GridBagConstraints();
		gbc_PnlAlarmOverTemperature.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmOverTemperature.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverTemperature.gridx = 1;
		gbc_PnlAlarmOverTemperature.gridy = 0;
		mPnlAlarms.add(mPnlAlarmOverTemperature, gbc_PnlAlarmOverTemperature);
		
		mPnlAlarmOverChargeCurrent = new PnlAlarm("Over Charge Current");
		// Assumes PnlAlarm uses a GridBagLayout; the cast would throw ClassCastException
		// otherwise.
		GridBagLayout gbl_PnlAlarmOverChargeCurrent = (GridBagLayout) mPnlAlarmOverChargeCurrent.getLayout();
		gbl_PnlAlarmOverChargeCurrent.rowWeights = new double[]{0.0, 1.0};
		gbl_PnlAlarmOverChargeCurrent.rowHeights = new int[]{0, 0};
		gbl_PnlAlarmOverChargeCurrent.columnWeights = new double[]{0.0, 0.0, 1.0};
		gbl_PnlAlarmOverChargeCurrent.columnWidths = new int[]{0, 0, 0};
		mPnlAlarmOverChargeCurrent.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmOverChargeCurrent = new GridBagConstraints();
		gbc_PnlAlarmOverChargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmOverChargeCurrent.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverChargeCurrent.gridx = 2;
		gbc_PnlAlarmOverChargeCurrent.gridy = 0;
		mPnlAlarms.add(mPnlAlarmOverChargeCurrent, gbc_PnlAlarmOverChargeCurrent);
		
		mPnlAlarmRiTooHigh = new PnlAlarm("Ri too high");
		GridBagLayout gbl_PnlAlarmRiTooHigh = (GridBagLayout) mPnlAlarmRiTooHigh.getLayout();
		gbl_PnlAlarmRiTooHigh.rowWeights = new double[]{0.0, 1.0};
		gbl_PnlAlarmRiTooHigh.rowHeights = new int[]{0, 0};
		gbl_PnlAlarmRiTooHigh.columnWeights = new double[]{0.0, 0.0, 1.0};
		gbl_PnlAlarmRiTooHigh.columnWidths = new int[]{0, 0, 0};
		mPnlAlarmRiTooHigh.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmRiTooHigh = new GridBagConstraints();
		gbc_PnlAlarmRiTooHigh.insets = new Insets(0, 0, 5, 0);
		gbc_PnlAlarmRiTooHigh.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmRiTooHigh.gridx = 3;
		gbc_PnlAlarmRiTooHigh.gridy = 0;
		mPnlAlarms.add(mPnlAlarmRiTooHigh, gbc_PnlAlarmRiTooHigh);
		
		mPnlAlarmUnderVoltage = new PnlAlarm("Under Voltage");
		mPnlAlarmUnderVoltage.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmUnderVoltage = new GridBagConstraints();
		gbc_PnlAlarmUnderVoltage.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmUnderVoltage.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmUnderVoltage.gridx = 0;
		gbc_PnlAlarmUnderVoltage.gridy = 1;
		mPnlAlarms.add(mPnlAlarmUnderVoltage, gbc_PnlAlarmUnderVoltage);
		
		mPnlAlarmUnderTemperature = new PnlAlarm("Under Temperature");
		mPnlAlarmUnderTemperature.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmUnderTemperature = new GridBagConstraints();
		gbc_PnlAlarmUnderTemperature.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmUnderTemperature.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmUnderTemperature.gridx = 1;
		gbc_PnlAlarmUnderTemperature.gridy = 1;
		mPnlAlarms.add(mPnlAlarmUnderTemperature, gbc_PnlAlarmUnderTemperature);
		
		mPnlAlarmOverDischargeCurrent = new PnlAlarm("Over Discharge Current");
		GridBagLayout gbl_PnlAlarmOverDishargeCurrent = (GridBagLayout) mPnlAlarmOverDischargeCurrent.getLayout();
		gbl_PnlAlarmOverDishargeCurrent.rowWeights = new double[]{0.0, 1.0};
		gbl_PnlAlarmOverDishargeCurrent.rowHeights = new int[]{0, 0};
		gbl_PnlAlarmOverDishargeCurrent.columnWeights = new double[]{0.0, 0.0, 1.0};
		gbl_PnlAlarmOverDishargeCurrent.columnWidths = new int[]{0, 0, 0};
		mPnlAlarmOverDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 12));
		GridBagConstraints gbc_PnlAlarmOverDishargeCurrent = new GridBagConstraints();
		gbc_PnlAlarmOverDishargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_PnlAlarmOverDishargeCurrent.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverDishargeCurrent.gridx = 2;
		gbc_PnlAlarmOverDishargeCurrent.gridy = 1;
		mPnlAlarms.add(mPnlAlarmOverDischargeCurrent, gbc_PnlAlarmOverDishargeCurrent);
		
		// Measurements box spanning all three columns, stacked vertically: one row of gauges, then
		// the three charts.
		mPnlMeasurements = new JPanel();
		GridBagConstraints gbc_PnlMeasurements = new GridBagConstraints();
		gbc_PnlMeasurements.fill = GridBagConstraints.BOTH;
		gbc_PnlMeasurements.gridwidth = 3;
		gbc_PnlMeasurements.gridx = 0;
		gbc_PnlMeasurements.gridy = 2;
		pnlTabMeasurements.add(mPnlMeasurements, gbc_PnlMeasurements);
		mPnlMeasurements.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Measurements", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		mPnlMeasurements.setLayout(new BoxLayout(mPnlMeasurements, BoxLayout.PAGE_AXIS));
		
		JPanel pnlGauges = new JPanel();
		mPnlMeasurements.add(pnlGauges);
		// Zero rows with six columns puts all six gauges in a single row.
		pnlGauges.setLayout(new GridLayout(0, 6, 0, 0));
		
		// Only formatting is set here; range and colour sections come later from setGaugeRiRange.
		mGaugeRi = new JVerticalGauge();
		pnlGauges.add(mGaugeRi);
		mGaugeRi.setMinMaxRoundValue(20);
		mGaugeRi.setTitle("Resistance");
		mGaugeRi.setTitleStringFormat("%.0fm\u2126");
		mGaugeRi.setScaleStringFormat("%.0f");
		
		// Value is the elapsed hours since the battery installation date, set from
		// updateFieldsFromCfg and each sample update.
		mGaugeLifeSpan = new JVerticalGauge();
		pnlGauges.add(mGaugeLifeSpan);
		mGaugeLifeSpan.setTitle("Life span");
		mGaugeLifeSpan.setTitleStringFormat("%.0fh");
		mGaugeLifeSpan.setScaleStringFormat("%.0f");
		
		mGaugeDischargeCycles = new JVerticalGauge();
		pnlGauges.add(mGaugeDischargeCycles);
		mGaugeDischargeCycles.setTitle("Discharge cycles");
		mGaugeDischargeCycles.setTitleStringFormat("%.0f");
		mGaugeDischargeCycles.setScaleStringFormat("%.0f");
		
		// Both current and voltage use four major ticks and round their min/max to whole units.
		mGaugeCurrent = new JVerticalGauge();
		pnlGauges.add(mGaugeCurrent);
		mGaugeCurrent.setTitle("Current");
		mGaugeCurrent.setMajorVerticalTickCount(4);
		mGaugeCurrent.setMinMaxRoundValue(1);
		mGaugeCurrent.setTitleStringFormat("%.1fA");
		mGaugeCurrent.setScaleStringFormat("%.1f");
		
		mGaugeVolt = new JVerticalGauge();
		pnlGauges.add(mGaugeVolt);
		mGaugeVolt.setMajorVerticalTickCount(4);
		mGaugeVolt.setMinMaxRoundValue(1);
		mGaugeVolt.setTitle("Voltage");
		mGaugeVolt.setTitleStringFormat("%.2fV");
		mGaugeVolt.setScaleStringFormat("%.1f");
		
		// Starts at 20 with a fixed span of -20 to 80 °C, converted with DataConvert when
		// Fahrenheit display is on; onIsShowFahreneitChanged repeats this choice when the unit
		// changes.
		mGaugeTemp = new JVerticalGauge();
		pnlGauges.add(mGaugeTemp);
		mGaugeTemp.setValue(20.0);
		mGaugeTemp.setDrawHorizontalAxeOnZero(false);
		mGaugeTemp.setTitle("Temperature");
		mGaugeTemp.setScaleStringFormat("%.1f");
		
		if( CfgSw.isShowFahreneit() ) {
			mGaugeTemp.setFixedYrange(DataConvert.celsiusToFahreneit(-20.0), DataConvert.celsiusToFahreneit(80.0));
			mGaugeTemp.setTitleStringFormat("%.1f\u00B0F");
		} else {
			mGaugeTemp.setFixedYrange(-20.0, 80.0);
			mGaugeTemp.setTitleStringFormat("%.1f\u00B0C");
		}
		
		// Y range and colour sections are set later from the battery voltage limits in
		// updateFieldsFromCfg.
		mChartVoltage = new JLineChart();
		mChartVoltage.setMinMaxRoundValue(1);
		mChartVoltage.setMajorVerticalTickCount(4);
		mChartVoltage.setMinorVerticalTickCount(2);
		mChartVoltage.setDrawHorizontalAxeOnZero(false);
		mChartVoltage.setTitle("Voltage");
		mChartVoltage.setScaleStringFormat("%.2f");
		
		mPnlMeasurements.add( mChartVoltage );
		
		// Starts with a smallest Y range of -4 to 4 and gets only colour sections from the
		// configuration, not a fixed range.
		mChartCurrent = new JLineChart();
		mChartCurrent.setSmallestYrange(-4.0, 4.0);
		mChartCurrent.setMajorVerticalTickCount(4);
		mChartCurrent.setMinorVerticalTickCount(2);
		mChartCurrent.setTitle("Current");
		mChartCurrent.setScaleStringFormat("%.1f");
		
		mPnlMeasurements.add( mChartCurrent );
		
		// The temperature chart's smallest range follows the displayed unit, like the gauge.
		mChartTemperature = new JLineChart();
		if( CfgSw.isShowFahreneit() ) {
			mChartTemperature.setSmallestYrange(DataConvert.celsiusToFahreneit(-20.0), DataConvert.celsiusToFahreneit(80.0));
		} else {
			mChartTemperature.setSmallestYrange(-20.0, 80.0);
		}
		mChartTemperature.setMajorVerticalTickCount(4);
		mChartTemperature.setMinorVerticalTickCount(2);
		mChartTemperature.setDrawHorizontalAxeOnZero(false);
		mChartTemperature.setTitle("Temperature");
		mChartTemperature.setScaleStringFormat("%.1f");
		mPnlMeasurements.add( mChartTemperature );
		
		// Log tab is added second, so it sits at index 1 with a count title kept current by
		// onRowCountChanged.
		mPnlTabLogs = new PnlLog(mCu);
		mPnlTabLogs.addListener(this);
		mTabbedPane.addTab("Log (0)", null, mPnlTabLogs, null);
		
		// The charts are visible by default, so this applies the checkbox states; without it the
		// temperature chart would show although its box is unchecked.
		onCheckBoxChartVoltageStateChanged();
		onCheckBoxChartTemperatureStateChanged();
		onCheckBoxChartCurrentStateChanged();
	}
	/**
	 * Chart visibility follows the checkbox; the BoxLayout then gives the space to the visible
	 * charts.
	 */
	private void onCheckBoxChartVoltageStateChanged() {
		mChartVoltage.setVisible(mCheckBoxChartVoltage.isSelected());
	}
	private void onCheckBoxChartTemperatureStateChanged() {
		mChartTemperature.setVisible(mCheckBoxChartTemperature.isSelected());
	}
	private void onCheckBoxChartCurrentStateChanged() {
		mChartCurrent.setVisible(mCheckBoxChartCurrent.isSelected());
	}
	
	public void setNode(TreeNode node) {
		mNode = node;
	}
	
	public long getUid() {
		return mUid;
	}

	/**
	 * Overrides Component.getName to build the tree label text. Example: position 0 with uid
	 * 0x1A2B gives "#1: 00001A2B"; uid 0 gives "NO DAM".
	 */
	@Override
	public String getName() {
		if( mUid == 0 ) return "NO DAM";
		return String.format("#%d: %08X", mStringPosition + 1, mUid);
	}
	
	/**
	 * Opens the update dialog owned by this panel's window, titled with the DAM position looked up
	 * from the handle and the uid, and starts a DAM firmware transfer.
	 */
	public void updateDamFirmware(DlgUpdate.IDlgUpdate listener, byte[] firmware) {
		DlgUpdate dlg = new DlgUpdate(SwingUtilities.getWindowAncestor(this));
		dlg.updateDevice(listener, mCu, this, "DAM " + String.format("%s: %08X", mCu.getConfig().getDamPositionFromHandle(mHandle), mUid), DeviceType.DAM, mUid, firmware);		
	}
	
	/**
	 * Stores all three configurations and refreshes the view; if any of them is null,
	 * updateFieldsFromCfg changes nothing.
	 */
	public void setCfg(CfgString cfgString, CfgDam cfgDam, CfgBattery cfgBattery) {
		mCfgString = cfgString;
		mCfgDam = cfgDam;
		mCfgBattery = cfgBattery;
		updateFieldsFromCfg();
	}
	/**
	 * Uses integer arithmetic for the thresholds. Example riMax 25: 200/10 = 20, so green 0–20,
	 * orange 20–25, red above 25, with the smallest range 0–50. With riMax 7, 56/10 truncates to
	 * 5.
	 */
	public void setGaugeRiRange(int riMax) {
		
		// Create sections
		ColorSection sections[] = {
				new ColorSection(0.0,  										riMax * 8 / 10, Color.GREEN),
				new ColorSection(riMax * 8 / 10,  											   riMax, Color.ORANGE),
				new ColorSection(riMax, 													   Double.MAX_VALUE, Color.RED),
		};

		// Change range and sections
		mGaugeRi.setSmallestYrange(0.0, riMax * 2);
		mGaugeRi.setBiggestYrange(0.0, Double.MAX_VALUE);
		mGaugeRi.setSections(sections);		
		
	}
	/**
	 * Requires all three configurations, and is re-run after a unit switch to rebuild the
	 * temperature sections and texts in the new unit.
	 */
	private void updateFieldsFromCfg() {
		
		// Make sure a configuration has been set
		if( ( mCfgString == null ) || ( mCfgDam == null ) || ( mCfgBattery == null ) ) return;
		
		// Voltage
		ColorSection sections[] = {
			new ColorSection(0.0,  mCfgBattery.getVmin(), Color.RED),
			new ColorSection(mCfgBattery.getVmin(), 	 mCfgBattery.getVmax(), Color.GREEN),
			new ColorSection(mCfgBattery.getVmax(), 	Double.POSITIVE_INFINITY, Color.RED),
		};
		mGaugeVolt.setSections(sections);		
		// The span widens by a third of the Vmin–Vmax window plus one. Example Vmin 10.5, Vmax
		// 14.4: margin = 3.9/3 + 1 = 2.3, range 8.2–16.7. Vmin 1.0, Vmax 2.0 gives 1 − 1.33 < 0,
		// which is clamped to 0.
		double margin = (( mCfgBattery.getVmax() - mCfgBattery.getVmin() ) / 3.0F) + 1.0F;
		double voltMin = mCfgBattery.getVmin() - margin;
		if( voltMin < 0 ) voltMin = 0;
		mGaugeVolt.setFixedYrange(voltMin, mCfgBattery.getVmax() + margin);

		// Chart voltage
		mChartVoltage.setSections(sections);
		mChartVoltage.setFixedYrange(voltMin, mCfgBattery.getVmax() + margin);
		
		
		// Temperature
		if( CfgSw.isShowFahreneit() ) {
			sections = new ColorSection[]{
					new ColorSection(Double.NEGATIVE_INFINITY,  DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMin()), Color.RED),
					new ColorSection(DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMin()), 	DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMax()), Color.GREEN),
					new ColorSection(DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMax()), 	Double.POSITIVE_INFINITY, Color.RED),
			};
		} else {
			sections = new ColorSection[]{
					new ColorSection(Double.NEGATIVE_INFINITY,  mCfgBattery.getTemperatureMin(), Color.RED),
					new ColorSection(mCfgBattery.getTemperatureMin(), 	 mCfgBattery.getTemperatureMax(), Color.GREEN),
					new ColorSection(mCfgBattery.getTemperatureMax(), 	Double.POSITIVE_INFINITY, Color.RED),
			};			
		}
		mGaugeTemp.setSections(sections);		
		mChartTemperature.setSections(sections);
		
		// Ri
		setGaugeRiRange(mCfgBattery.getRiNom());
		
		// Current
		double dischCurrent = - Math.abs(mCfgString.getOverDischargeCurrent());
		double chargeCurrent = Math.abs(mCfgString.getOverChargeCurrent());
		sections = new ColorSection[]{
				new ColorSection(Double.NEGATIVE_INFINITY,  dischCurrent, Color.RED),
				new ColorSection(dischCurrent,	 		chargeCurrent, Color.GREEN),
				new ColorSection(chargeCurrent, 	Double.POSITIVE_INFINITY, Color.RED),
		};	
		margin = (( chargeCurrent - dischCurrent ) / 3.0) + 1.0;
		mGaugeCurrent.setFixedYrange(dischCurrent - margin, chargeCurrent + margin );
		mGaugeCurrent.setSections(sections);
		mChartCurrent.setSections(sections);
		
		// Life span and discharge cycles
		sections = new ColorSection[]{
			new ColorSection(Double.NEGATIVE_INFINITY,  mCfgBattery.getLifeSpan(), Color.GREEN),
			new ColorSection(mCfgBattery.getLifeSpan(), 	 mCfgBattery.getLifeSpan() * 3 / 2, Color.ORANGE),
			new ColorSection(mCfgBattery.getLifeSpan() * 3 / 2, 	Double.POSITIVE_INFINITY, Color.RED),
		};	
		mGaugeLifeSpan.setFixedYrange(0.0, mCfgBattery.getLifeSpan() * 2);
		mGaugeLifeSpan.setSections(sections);
		// Elapsed hours since the configured battery installation date.
		mGaugeLifeSpan.setValue(mCfgDam.getBatteryInstallationDate().getEllapsedHours());

		// Discharge cycles use the same green/orange/red scheme as life span, based on the maximum
		// cycle count.
		sections = new ColorSection[]{
				new ColorSection(Double.NEGATIVE_INFINITY,  mCfgBattery.getCyclesMax(), Color.GREEN),
				new ColorSection(mCfgBattery.getCyclesMax(), 	 mCfgBattery.getCyclesMax() * 3 / 2, Color.ORANGE),
				new ColorSection(mCfgBattery.getCyclesMax() * 3 / 2, 	Double.POSITIVE_INFINITY, Color.RED),
			};	
		mGaugeDischargeCycles.setFixedYrange(0.0, mCfgBattery.getCyclesMax() * 2);
		mGaugeDischargeCycles.setSections(sections);
		
		
		mPnlDamBattDescriptionLabel.setText(mCfgBattery.getDescription());
		mPnlDamBattVendorLabel.setText(mCfgBattery.getVendor());
		mPnlDamBattModelLabel.setText(mCfgBattery.getModel());
		// Alarm captions include their configured thresholds, formatted in the displayed
		// temperature unit where relevant.
		mPnlAlarmOverVoltage.setText(String.format("Over Voltage  [%.2fV]", mCfgBattery.getVmax()));	
		mPnlAlarmUnderVoltage.setText(String.format("Under Voltage  [%.2fV]", mCfgBattery.getVmin()));
		mLblInstallationDate.setText(mCfgDam.getBatteryInstallationDate().toString());
		if( CfgSw.isShowFahreneit() ) {
			mPnlAlarmOverTemperature.setText(String.format("Over Temp.  [%.1f\u00B0F]", DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMax())));	
			mPnlAlarmUnderTemperature.setText(String.format("Under Temp.  [%.1f\u00B0F]", DataConvert.celsiusToFahreneit(mCfgBattery.getTemperatureMin())));
		} else {
			mPnlAlarmOverTemperature.setText(String.format("Over Temp.  [%.1f\u00B0C]", mCfgBattery.getTemperatureMax()));	
			mPnlAlarmUnderTemperature.setText(String.format("Under Temp.  [%.1f\u00B0C]", mCfgBattery.getTemperatureMin()));			
		}
		mPnlAlarmOverChargeCurrent.setText(String.format("Over Charge Current  [%.1fA]", mCfgString.getOverChargeCurrent()));
		mPnlAlarmOverDischargeCurrent.setText(String.format("Over Discharge Current  [%.1fA]", mCfgString.getOverDischargeCurrent()));
		mPnlDamBattVNomLabel.setText(String.format("%.2fV",  mCfgBattery.getVnom()));
		mPnlDamBattCapNomLabel.setText(String.format("%.1fAh",  mCfgBattery.getCapNom()));
		// Nominal Ri, rated cycles and life span are integers, hence the %d formats.
		mPnlDamBattRiNomLabel.setText(String.format("%dm\u2126",  mCfgBattery.getRiNom()));
		mPnlDamBattCycleLabel.setText(String.format("%d",  mCfgBattery.getCyclesMax()));
		mPnlDamBattLifeSpanLabel.setText(String.format("%dh",  mCfgBattery.getLifeSpan()));

		
		// A zero uid leaves whatever the label showed before.
		if( mCfgDam.getUid() != 0 ) {
			mPnlDamUidLabel.setText(String.format("%08X", mCfgDam.getUid()));	
		}		
	}
	/**
	 * Only the DAM alarm set; the current alarms are held separately in mAlarmsIdam and do not
	 * affect the tree icon.
	 */
	public AlarmsDam getAlarms() {
		return mAlarmsDam;
	}

	/**
	 * @brief Event 
	 */
	public void onEvent(Event event) {
		
		// Add event in log
		mPnlTabLogs.addEvent(event);
		
		// Check for specific event
		boolean isRedraw = false;
		switch(event.getEventTag().getEventId()) {
		case EVENT_RF_LINK_DOWN_START:
			mIsLinkDown = true;
			isRedraw = true;
			break;
			
		case EVENT_RF_LINK_DOWN_END:
			mIsLinkDown = false;
			isRedraw = true;
			break;
			
		default:
			break;
		}

		// The redraw happens only for the two link events, and only when a listener is set.
		if( isRedraw && ( mListener != null ) ) {
			mListener.onRedrawNode(mNode);
		}
	}
	
	// IPnlLog listener
	public void onRowCountChanged(int count) {
		// Index 1 is the log tab added last in initComponents.
		mTabbedPane.setTitleAt(1, "Log (" + count + ")");
	}	

	/**
	 * Stores the new set and requests a redraw only when it differs, but refreshes the five
	 * indicators on every call.
	 */
	public void onAlarmsUpdate(AlarmsDam alarms) {
		
		// True changes?
		if( ! mAlarmsDam.isEqual(alarms)) {
			mAlarmsDam = alarms;
			
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}		
		
		// Update view
		mPnlAlarmUnderVoltage.setErrorState(mAlarmsDam.isAlarmUnderVoltage());
		mPnlAlarmOverVoltage.setErrorState(mAlarmsDam.isAlarmOverVoltage());
		mPnlAlarmUnderTemperature.setErrorState(mAlarmsDam.isAlarmUnderTemperature());
		mPnlAlarmOverTemperature.setErrorState(mAlarmsDam.isAlarmOverTemperature());
		mPnlAlarmRiTooHigh.setErrorState(mAlarmsDam.isAlarmRiTooHigh());
	}

	/**
	 * Same pattern for the current alarms, which drive only the over-charge and over-discharge
	 * indicators.
	 */
	public void onAlarmsUpdate(AlarmsIdam alarms) {

		// True changes?
		if( ! mAlarmsIdam.isEqual(alarms)) {
			mAlarmsIdam = alarms;
			
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}		
		
		// Update view
		mPnlAlarmOverChargeCurrent.setErrorState(mAlarmsIdam.isAlarmOverChargeCurrent());
		mPnlAlarmOverDischargeCurrent.setErrorState(mAlarmsIdam.isAlarmOverDischargeCurrent());
	}

	/**
	 * Redraws only on an actual change, so repeated identical reports cost nothing.
	 */
	public void onLinkDownStatusChanged(boolean status) {
		
		// Actual changes
		if( status != mIsLinkDown ) {
			mIsLinkDown = status;
			
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}
	}

	/**
	 * Same change-only logic as setRtlStatus.
	 */
	public void onRtlStatusChanged(boolean status) {

		// If changes occured
		if( status != mIsRtlActive ) {
			mIsRtlActive = status;
			
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}		
	}

	/**
	 * RTL data for current: samples update the current gauge and chart, and the statistics update
	 * the discharge-cycle gauge.
	 */
	public void onRtlDataIDamReceived(RtlDataIdam data) {

		// Samples storage
		onIdamSamplesReceived(data.getRtc(), data.getSamples());
		
		onIdamStatisticsReceived(data.getStatistic());
	}
	
	/**
	 * Device count minus the configured delta, cast to int and clamped at zero. Example 120 cycles
	 * with delta 130 gives −10, shown as 0. Needs mCfgDam to be set.
	 */
	public void onIdamStatisticsReceived(StatisticIdam statistic) {

		// Discharge cycle
		int value = (int) statistic.getDischargeCycles() - mCfgDam.getChargeCyclesDelta();
		if( value < 0 ) value = 0;
		mGaugeDischargeCycles.setValue(value);		
	}

	/**
	 * The RTC counter is the chart's time axis, shared with the voltage and temperature charts.
	 */
	public void onIdamSamplesReceived(Rtc rtc, SampleDataIdam samples) {

		// Gauges
		mGaugeCurrent.setValue(samples.getCurrentActual());

		// Chart
		double time = rtc.getRtcCounter();
		mChartCurrent.addPoint(time, samples.getCurrentActual());
	}

	/**
	 * Handles samples, then statistics, then RSSI; a redraw is requested only when the signal
	 * bucket changed.
	 */
	public void onRtlDataDamReceived(RtlDataDam data) {
		
		// Samples storage
		onSamplesReceived(data.getRtc(), data.getSamples());
		
		// Statistics storage
		onStatisticsReceived(data.getStatistic());

		// RSSI
		boolean redraw = updateRssi(data.getRssiCuToDam(), data.getRssiDamToCu());
		if( redraw ) {
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}

		sLog.log(Level.FINE, "onRtlDataDamReceived: " + data.toString());
	}
	
	public void onStatisticsReceived(StatisticDam statistic) {
	}
	
	/**
	 * Keeps the sample set, pushes voltage, temperature (converted when Fahrenheit is on), Ri and
	 * life span to gauges and charts, and stamps the measurements border with the sample time.
	 */
	public void onSamplesReceived(Rtc rtc, SampleDataDam samples) {
		
		// Save values
		mSamples = samples;
		
		// Chart
		double time = rtc.getRtcCounter();
		
		// Gauges
		mGaugeVolt.setValue(samples.getVoltageActual());
		mChartVoltage.addPoint(time, samples.getVoltageActual());

		if( CfgSw.isShowFahreneit() ) {
			mGaugeTemp.setValue(DataConvert.celsiusToFahreneit(samples.getTemperatureActual()));
			mChartTemperature.addPoint(time, DataConvert.celsiusToFahreneit(samples.getTemperatureActual()));
		} else {
			mGaugeTemp.setValue(samples.getTemperatureActual());
			mChartTemperature.addPoint(time, samples.getTemperatureActual());
		}
		
		mGaugeRi.setValue(samples.getRiActual());
		
		mGaugeLifeSpan.setValue(mCfgDam.getBatteryInstallationDate().getEllapsedHours());
		
		
		// Last update of measurements
		((TitledBorder)mPnlMeasurements.getBorder()).setTitle("Measurements (Last samples on " + rtc.toString() + ")");
		mPnlMeasurements.repaint();
		
		sLog.log(Level.FINE, samples.toString());
	}

    /* 
     * Update Idam status
	 */
	public void onIdamStatusUpdate(StatusIdam status) {
		
		// Statistic
		onIdamStatisticsReceived(status.getStatistic());
	}

	/**
	 * Sets the version labels, the Ri alarm caption and range, and the RSSI. For riMax, 0 means
	 * disabled and −1 automatic; in both cases the gauge keeps its current range, and any other
	 * value becomes the new ceiling.
	 */
	public void onDamStatusUpdate(StatusDam status) {

		// Firmware
		mPnlDamVersionLabel.setText(status.getHwVersion().toString());			
		mPnlDamSwVersionLabel.setText(status.getSwVersion().toString());
		
		// Ri range gauge
		int riMax = status.getRiMax();
		if( riMax == 0 ) {
			mPnlAlarmRiTooHigh.setText("Ri too high [disabled]");			
		} else if( riMax == -1 ) {
			mPnlAlarmRiTooHigh.setText("Ri too high [automatic]");			
			
		} else {
			setGaugeRiRange(riMax);
			mPnlAlarmRiTooHigh.setText("Ri too high [" + riMax + "m\u2126]");			
		}
		
		// Statistic
		onStatisticsReceived(status.getStatistic());
		
		// RSSI
		boolean redraw = updateRssi(status.getRssiCuToDam(), status.getRssiDamToCu());
		if( redraw ) {
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}
			
		sLog.log(Level.FINE, "onStatusUpdate: " + status.toString());
	}
	/**
	 * Averages both directions with integer division, which truncates toward zero. Example −85 and
	 * −92: −177/2 = −88, which is below −80 but not −90, so level 2. Returns true only when the
	 * level differs from the last reported one, which starts at 5.
	 */
	public boolean updateRssi(int rssiCuToDam, int rssiDamToCu) {

		mRssi = (rssiCuToDam + rssiDamToCu) / 2;		
		if( mRssi < -90 ) {
			mRssiLevel = 1;
		} else if( mRssi < -80 ) {
			mRssiLevel = 2;
		} else if( mRssi < -70 ) {
			mRssiLevel = 3;
		} else if( mRssi < -60 ) {
			mRssiLevel = 4;
		} else {
			mRssiLevel = 5;
		}
		
		if( mRssiLevelCurrent != mRssiLevel ) {
			mRssiLevelCurrent = mRssiLevel;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @brief update RTL status
	 */
	public void setRtlStatus(boolean status) {
		
		// If changes occured
		if( mIsRtlActive != status ) {
			mIsRtlActive = status;
			
			if( mListener != null ) {
				mListener.onRedrawNode(mNode);
			}
		}		
	}

	// ICfgSw implementation
	public void onIsShowFahreneitChanged() {
		
		if( CfgSw.isShowFahreneit() ) {
			mChartTemperature.setSmallestYrange(DataConvert.celsiusToFahreneit(-20.0), DataConvert.celsiusToFahreneit(80.0));
			mGaugeTemp.setFixedYrange(DataConvert.celsiusToFahreneit(-20.0), DataConvert.celsiusToFahreneit(80.0));
			mGaugeTemp.setTitleStringFormat("%.1f\u00B0F");
			mGaugeTemp.setValue(DataConvert.celsiusToFahreneit(mGaugeTemp.getValue()));			
		
		} else {
			mChartTemperature.setSmallestYrange(-20.0, 80.0);
			mGaugeTemp.setFixedYrange(-20.0, 80.0);
			mGaugeTemp.setTitleStringFormat("%.1f\u00B0C");
			mGaugeTemp.setValue(DataConvert.fahreneitToCelsius(mGaugeTemp.getValue()));			
		}
		mChartTemperature.clearPoints();
		updateFieldsFromCfg();
	}
	
	/**
	 * Lets the listener keep the tab choice across devices, paired with
	 * setSelectedTabbedPaneIndex.
	 */
	private void onTabbedPaneChanged() {
		if( mListener != null ) {
			mListener.onTabbedPaneViewChanged(mTabbedPane.getSelectedIndex());
		}
	}
	
	public void setSelectedTabbedPaneIndex(int index) {
		mTabbedPane.setSelectedIndex(index);
	}

	public boolean isLinkDown() {
		return mIsLinkDown;
	}
	
	
	/**
	 * Builds the HTML tree label. The battery icon is red on a DAM alarm or link down. Without a
	 * configured non-zero uid only battery and name are shown; otherwise a signal icon
	 * (signal-down when the link is down) follows, with the RTL icon first when RTL is active.
	 */
	@Override
	public String toString() {
		
		// Main icon
		String iconPathDevice;
		
		if( mAlarmsDam.isAlarm() || mIsLinkDown ) {
			iconPathDevice = getClass().getResource("/com/ixnorel/bm4/resources/images/battery-r.png").toString();			
		} else {
			iconPathDevice = getClass().getResource("/com/ixnorel/bm4/resources/images/battery-g.png").toString();
		}
		
		if( ( mCfgDam == null ) || ( mCfgDam.getUid() == 0 ) ) {
			return DataConvert.getHtmlIconWithTextOrizontal(iconPathDevice, getName());

		} else {
			
			// Signal level
			String iconPathSignal;
			
			if(mIsLinkDown) {
				iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signalDown.png").toString();
			} else {
			
				switch(mRssiLevel) {
				case 1:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal1.png").toString();
					break;
				case 2:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal2.png").toString();
					break;
				case 3:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal3.png").toString();
					break;
				case 4:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal4.png").toString();
					break;
				case 5:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal5.png").toString();
					break;
				default:
					iconPathSignal = getClass().getResource("/com/ixnorel/bm4/resources/images/signal0.png").toString();
					break;
				}
			}
			
			// Display RTL icon?
			if( mIsRtlActive ) {
				String iconPathRtl = getClass().getResource("/com/ixnorel/bm4/resources/images/rtl.png").toString();
				return DataConvert.getHtmlIconWithTextOrizontal(iconPathRtl, iconPathDevice, iconPathSignal, getName());				
			} else {
				return DataConvert.getHtmlIconWithTextOrizontal(iconPathDevice, iconPathSignal, getName());
			}
		}
	}

	/**
	 * @return the popup menu
	 */
	public JPopupMenu getPopupMenu() {
		
		// Create menu
		final PnlDam instance = this;
		// Built afresh on each call, so the enabled states reflect the listener's connection and
		// update status at that moment.
		JPopupMenu popupMenu = new JPopupMenu();
		
		JMenuItem menuItemExpandAll = new JMenuItem("Expand all");
		menuItemExpandAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mListener.onExpandAll();
			}
		});
		popupMenu.add(menuItemExpandAll);
		
		JMenuItem menuItemCollapseAll = new JMenuItem("Collapse all");
		menuItemCollapseAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mListener.onCollapseall();
			}
		});
		popupMenu.add(menuItemCollapseAll);

		// Device actions are offered only outside applet mode.
		if( ! CfgSw.isApplet() ) {
			
			JMenuItem menuUpdateDam = new JMenuItem("Update DAM firmware");
			menuUpdateDam.setEnabled(mListener.isConnected() && (mUid != 0) && ! mListener.isUpdateInProgress());
			menuUpdateDam.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Set update in progress
					mListener.setUpdateUpdateInProgress(true);

					// Ask if we update				
					int result = JOptionPane.showConfirmDialog(instance, "Proceed with DAM firmware update?", "Update DAM", JOptionPane.YES_NO_OPTION);
					if( result != JOptionPane.YES_OPTION ) {
						mListener.setUpdateUpdateInProgress(false);				
						return;
					}
					// Sends the DAM firmware image provided by Info.
					updateDamFirmware(new DlgUpdate.IDlgUpdate() {
						public void onFinished(ComPacket.RESULT error,
								boolean isCloseDeteced) {
							
							// Set update in progress
							mListener.setUpdateUpdateInProgress(false);	
						}
					}, Info.getDamFw());
				}
			});
			popupMenu.add(menuUpdateDam);
			
			JMenuItem menuReplaceDam = new JMenuItem("Replace DAM");
			// Replacing a DAM needs a connection and no running update, but not a non-zero uid.
			menuReplaceDam.setEnabled(mListener.isConnected() && ! mListener.isUpdateInProgress());
			menuReplaceDam.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DlgReplaceDam dlg = new DlgReplaceDam(SwingUtilities.getWindowAncestor(instance), mCu, mHandle);
					dlg.setVisible(true);
				}
			});
			popupMenu.add(menuReplaceDam);
			
			JMenuItem menuReplaceBattery = new JMenuItem("Battery replaced");
			// Always enabled; the dialog receives this DAM's handle.
			menuReplaceBattery.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DlgReplaceBattery dlg = new DlgReplaceBattery(SwingUtilities.getWindowAncestor(instance), mCu, mHandle);
					dlg.setVisible(true);
				}
			});
			popupMenu.add(menuReplaceBattery);
			
			
			// If in development mode
			if( CfgSw.isDevelopperMode() ) {
				JMenuItem menuUpdateAllDevices = new JMenuItem("Update all DAM from here");
				menuUpdateAllDevices.setEnabled(mListener.isConnected() && ! mListener.isUpdateInProgress());
				menuUpdateAllDevices.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mListener.onUpdateAllDamFrom(mUid);
					}
				});
				popupMenu.add(menuUpdateAllDevices);
			}
		}
		

		// Return
		return popupMenu;
	}	
}
