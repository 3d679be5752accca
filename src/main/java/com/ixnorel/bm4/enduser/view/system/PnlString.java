/*
 * Shows one battery string in a two-tab Swing panel and keeps it current as data arrives. The
 * first tab holds IDAM info, alarms, aggregated statistics, chart toggles and measurement charts;
 * the second holds the event log. Incoming samples, RTL data, status and alarms update the labels
 * and are also forwarded to every child PnlDam. calculateStatistics folds the children's samples
 * into a StringStatistics and then calls updateStatistics to render labels and bar charts. Link,
 * RTL, alarm and RSSI state decide the HTML tree label built by toString, and each change asks
 * mListener to redraw mNode. Every instance is kept in a static registry so reset can tear them
 * all down; methods that walk mChildrens need it non-null, which holds from construction until
 * clearComponents.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatisticIdam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.intruments.ColorSection;
import com.ixnorel.common.lib.intruments.JBarChart;
import com.ixnorel.common.lib.intruments.JBarChart.ChartBar;
import com.ixnorel.common.lib.intruments.JLineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * onRowCountChanged and onIsShowFahreneitChanged are the methods marked as overrides here;
 * getPopupMenu supplies the tree context menu.
 */
public class PnlString extends JPanel implements PnlLog.IPnlLog, CfgSw.ICfgSw, PnlSystem.IPopupMenu
{
	private static final long serialVersionUID = -3793272104883524865L;
	//Attributes
	private final int mHandle;
	/**
	 * Zero means no IDAM is present; getName, toString and the firmware-update menu item all test
	 * for that value.
	 */
	private final long mUid;
	private final StatisticIdam mStatistics;
	/**
	 * Replaced as a whole by onSamplesReceived rather than updated in place.
	 */
	private SampleDataIdam mSamples;
	/**
	 * DAM panels of this string; their order sets the numbering of the chart bars and which DAM
	 * seeds the statistics.
	 */
	private List<PnlDam> mChildrens;
	/**
	 * calculateStatistics swaps in a new object on each run, so a reference obtained earlier from
	 * getStringStatistics is not updated afterwards.
	 */
	private StringStatistics mStringStatistics;
	/**
	 * Read only by updateStatistics, so switching mode changes the bars at the next recalculation
	 * or unit change, not at once.
	 */
	private boolean mIsChartsComparative;
	/**
	 * Shared by all instances; RTL packets are logged at FINE level through it.
	 */
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.view.system.PnlString");

	private JLabel mLblStatVoltageMin;
	private JLabel mLblStatVoltageMean;
	private JLabel mLblStatVoltageMax;
	private JLabel mLblStatRiMin;
	private JLabel mLnlStatRiMean;
	private JLabel mLblStatRiMax;
	private JLabel mLblStringVoltage;
	private JLabel mLblInstalledDams;
	private JLabel mLblHwVersion;
	private JLabel mLblSwVersion;
	private JLabel mLblCurrentRange;
	private JLabel mLblDischargeCurrent;
	private JLabel mLblDischargeTime;
	/**
	 * May be null; every redraw request checks it, but the popup menu actions and enable checks
	 * call it directly and so need it set.
	 */
	private IDevice mListener;
	/**
	 * Passed back to mListener so the tree knows which node to repaint.
	 */
	private TreeNode mNode;
	private CfgString mCfgString;
	/**
	 * Replaced only when onAlarmsUpdate receives a set that is not equal to it; toString reads its
	 * overall alarm flag.
	 */
	private AlarmsIdam mAlarms;
	/**
	 * Together with mIsLinkDown, decides which icons toString puts in the tree label.
	 */
	private boolean mIsRtlActive;
	private boolean mIsLinkDown;
	/**
	 * Integer mean of the two link directions, recomputed by updateRssi.
	 */
	private int mRssi;
	/**
	 * Bar level 1 to 5 from the last updateRssi; toString picks the signal icon from it.
	 */
	private int mRssiLevel;
	/**
	 * Last level reported to the caller, so updateRssi returns true only when the level actually
	 * moves; both levels start at 5.
	 */
	private int mRssiLevelCurrent;
	private JLabel mLblUid;
	private JLabel mLblStatTemperatureMin;
	private JLabel mLblStatTemperatureMax;
	private JLabel mLblStatTemperatureMean;
	private JLineChart mChartCurrent;
	private JBarChart mChartVoltage;
	private JBarChart mChartTemperature;
	private JBarChart mChartRi;
	private JLabel mLblStringCurrent;
	private JPanel mPnlMeasurements;
	private PnlLog mPnlTabLogs;
	private JTabbedPane mTabbedPane;
	private PnlAlarm mPnlAlarmOverChargeCurrent;
	private PnlAlarm mPnlAlarmOverDischargeCurrent;
	private JPanel pnlCharts;
	private JCheckBox mCheckBoxChartCurrent;
	private JCheckBox mCheckBoxChartVoltage;
	private JCheckBox mCheckBoxChartTemperature;
	private JCheckBox mCheckBoxChartRi;
	private final Cu mCu;
	private JRadioButton mRadioChartsAbolute;
	private JRadioButton mRadioChartsComparative;
	/**
	 * Every constructed panel is registered here so the static reset can clear them all at once.
	 */
	private static List<PnlString> sInstances = new ArrayList<>();
	
	/**
	 * Field order matters: mCu must be assigned before initComponents, because the log panel built
	 * there receives it.
	 */
	public PnlString(Cu cu, int handle, long uid) 
	{
		mStatistics = new StatisticIdam();
		mSamples = new SampleDataIdam();
		mChildrens = new ArrayList<PnlDam>();
		mStringStatistics = new StringStatistics();
		mIsChartsComparative = false;
		mAlarms = new AlarmsIdam();
		mIsRtlActive=false;
		mIsLinkDown=false;
		mRssi = 0;
		mRssiLevel= 5;
		mRssiLevelCurrent= 5;
		mCu = cu;
		mHandle = handle;
		mUid = uid;
		initComponents();
		// Registers the instance for reset; the panel is kept in the list until reset clears it.
		sInstances.add(this);
	}
		
	/**
	 * Removes all child components and drops the references to the tab pane, check boxes, node and
	 * children; after this, methods that iterate mChildrens or touch the tab pane can no longer be
	 * used.
	 */
	public void clearComponents()
	{
		this.removeAll();
		mTabbedPane = null;
		mCheckBoxChartVoltage = null;
		mCheckBoxChartTemperature = null;
		mCheckBoxChartCurrent = null;
		mCheckBoxChartRi = null;
		mNode = null;
		mChildrens = null;
	}

	/**
	 * Clears every registered panel, then empties the registry so no reference to an old panel
	 * remains here.
	 */
	public static void reset()
	{
		for ( PnlString instance : sInstances )
		{
			instance.clearComponents();
		}
		sInstances.clear();
	}
	public void setListener(IDevice listener)
	{
		this.mListener = listener; 
	}	
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes made through the
	 * caller's list show up here too; the label shows its size at the time of the call.
	 */
	public void setChildrens(List<PnlDam> childrens)
	{
		mChildrens = childrens;
		mLblInstalledDams.setText("" + mChildrens.size());
	}
	
	/**
	 * Builds the whole component tree; the Status tab is a 3-column grid with info, alarms,
	 * statistics, string info and chart controls on top and the measurement charts filling the
	 * last row.
	 */
	private void initComponents() 
	{
		this.setBorder(null);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0};
		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowHeights = new int[] {0, 0};
		gridBagLayout.rowWeights = new double[]{1.0, Double.MIN_VALUE};
		this.setLayout(gridBagLayout);
		mTabbedPane = new JTabbedPane();
		// Reports each tab switch to the listener, including switches made through
		// setSelectedTabbedPaneIndex.
		mTabbedPane.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				onTabbedPaneChanged();
			}
		});
		GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
		gbc_tabbedPane.fill = GridBagConstraints.BOTH;
		gbc_tabbedPane.gridx = 0;
		gbc_tabbedPane.gridy = 0;
		this.add(mTabbedPane, gbc_tabbedPane);
	
		// Column weights of 1.0 share width evenly between the three columns; the row weight of
		// 1.0 lets only the measurement row grow.
		JPanel pnlTabMeasurements = new JPanel();
		mTabbedPane.addTab("Status", null, pnlTabMeasurements, null);
		GridBagLayout gbl_pnlTabMeasurements = new GridBagLayout();
		gbl_pnlTabMeasurements.columnWidths = new int[] {0, 0, 0, 0};
		gbl_pnlTabMeasurements.rowHeights = new int[] {0, 0, 0, 0};
		gbl_pnlTabMeasurements.columnWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
		gbl_pnlTabMeasurements.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		pnlTabMeasurements.setLayout(gbl_pnlTabMeasurements);
		
		// Spans the first two columns so the four-column label grid has room; the alarms panel
		// then sits in column 2 of the same row.
		JPanel pnlIdamInfo = new JPanel();
		GridBagConstraints gbc_pnlIdamInfo = new GridBagConstraints();
		gbc_pnlIdamInfo.gridwidth = 2;
		gbc_pnlIdamInfo.fill = GridBagConstraints.BOTH;
		gbc_pnlIdamInfo.gridx = 0;
		gbc_pnlIdamInfo.gridy = 0;
		pnlTabMeasurements.add(pnlIdamInfo, gbc_pnlIdamInfo);
		// Labels in this grid come in pairs: an italic caption followed by a bold value that
		// starts as "..." and is filled by setCfg or onIdamStatusUpdate.
		pnlIdamInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "IDAM info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlIdamInfo = new GridBagLayout();
		gbl_pnlIdamInfo.columnWidths = new int[] {0, 0, 0, 0, 0};
		gbl_pnlIdamInfo.rowHeights = new int[] {0, 0, 0, 0};
		gbl_pnlIdamInfo.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlIdamInfo.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlIdamInfo.setLayout(gbl_pnlIdamInfo);
		
		JLabel lblNewLabel = new JLabel("ID:");
		lblNewLabel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 0;
		pnlIdamInfo.add(lblNewLabel, gbc_lblNewLabel);
		
		mLblUid = new JLabel("...");
		mLblUid.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblUid = new GridBagConstraints();
		gbc_LblUid.insets = new Insets(0, 0, 5, 5);
		gbc_LblUid.anchor = GridBagConstraints.WEST;
		gbc_LblUid.gridx = 1;
		gbc_LblUid.gridy = 0;
		pnlIdamInfo.add(mLblUid, gbc_LblUid);
		
		JLabel lblCurrentRange = new JLabel("Current range:");
		lblCurrentRange.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCurrentRange = new GridBagConstraints();
		gbc_lblCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_lblCurrentRange.anchor = GridBagConstraints.WEST;
		gbc_lblCurrentRange.fill = GridBagConstraints.VERTICAL;
		gbc_lblCurrentRange.gridx = 2;
		gbc_lblCurrentRange.gridy = 0;
		pnlIdamInfo.add(lblCurrentRange, gbc_lblCurrentRange);
		
		mLblCurrentRange = new JLabel("...");
		mLblCurrentRange.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblCurrentRange = new GridBagConstraints();
		gbc_LblCurrentRange.insets = new Insets(0, 0, 5, 0);
		gbc_LblCurrentRange.anchor = GridBagConstraints.WEST;
		gbc_LblCurrentRange.gridx = 3;
		gbc_LblCurrentRange.gridy = 0;
		pnlIdamInfo.add(mLblCurrentRange, gbc_LblCurrentRange);
		
		JLabel lblHwVersion = new JLabel("HW version:");
		lblHwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblHwVersion = new GridBagConstraints();
		gbc_lblHwVersion.anchor = GridBagConstraints.WEST;
		gbc_lblHwVersion.fill = GridBagConstraints.VERTICAL;
		gbc_lblHwVersion.insets = new Insets(0, 0, 5, 5);
		gbc_lblHwVersion.gridx = 0;
		gbc_lblHwVersion.gridy = 1;
		pnlIdamInfo.add(lblHwVersion, gbc_lblHwVersion);
		
		mLblHwVersion = new JLabel("...");
		mLblHwVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblHwVersion = new GridBagConstraints();
		gbc_LblHwVersion.anchor = GridBagConstraints.WEST;
		gbc_LblHwVersion.insets = new Insets(0, 0, 5, 5);
		gbc_LblHwVersion.gridx = 1;
		gbc_LblHwVersion.gridy = 1;
		pnlIdamInfo.add(mLblHwVersion, gbc_LblHwVersion);
		
		JLabel lblCurrentDisch = new JLabel("Discharge current:");
		lblCurrentDisch.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCurrentDisch = new GridBagConstraints();
		gbc_lblCurrentDisch.anchor = GridBagConstraints.WEST;
		gbc_lblCurrentDisch.insets = new Insets(0, 0, 5, 5);
		gbc_lblCurrentDisch.gridx = 2;
		gbc_lblCurrentDisch.gridy = 1;
		pnlIdamInfo.add(lblCurrentDisch, gbc_lblCurrentDisch);
		
		mLblDischargeCurrent = new JLabel("...");
		mLblDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeCurrent = new GridBagConstraints();
		gbc_LblDischargeCurrent.anchor = GridBagConstraints.WEST;
		gbc_LblDischargeCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_LblDischargeCurrent.gridx = 3;
		gbc_LblDischargeCurrent.gridy = 1;
		pnlIdamInfo.add(mLblDischargeCurrent, gbc_LblDischargeCurrent);
		
		JLabel lblSwVersion = new JLabel("SW version:");
		lblSwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblSwVersion = new GridBagConstraints();
		gbc_lblSwVersion.anchor = GridBagConstraints.WEST;
		gbc_lblSwVersion.fill = GridBagConstraints.VERTICAL;
		gbc_lblSwVersion.insets = new Insets(0, 0, 0, 5);
		gbc_lblSwVersion.gridx = 0;
		gbc_lblSwVersion.gridy = 2;
		pnlIdamInfo.add(lblSwVersion, gbc_lblSwVersion);
		
		mLblSwVersion = new JLabel("...");
		mLblSwVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblSwVersion = new GridBagConstraints();
		gbc_mLblSwVersion.anchor = GridBagConstraints.WEST;
		gbc_mLblSwVersion.insets = new Insets(0, 0, 0, 5);
		gbc_mLblSwVersion.gridx = 1;
		gbc_mLblSwVersion.gridy = 2;
		pnlIdamInfo.add(mLblSwVersion, gbc_mLblSwVersion);
		
		JLabel lblDischargeTime = new JLabel("Discharge time:");
		lblDischargeTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeTime = new GridBagConstraints();
		gbc_lblDischargeTime.anchor = GridBagConstraints.WEST;
		gbc_lblDischargeTime.insets = new Insets(0, 0, 0, 5);
		gbc_lblDischargeTime.gridx = 2;
		gbc_lblDischargeTime.gridy = 2;
		pnlIdamInfo.add(lblDischargeTime, gbc_lblDischargeTime);
		
		mLblDischargeTime = new JLabel("...");
		mLblDischargeTime.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeTime = new GridBagConstraints();
		gbc_LblDischargeTime.anchor = GridBagConstraints.WEST;
		gbc_LblDischargeTime.gridx = 3;
		gbc_LblDischargeTime.gridy = 2;
		pnlIdamInfo.add(mLblDischargeTime, gbc_LblDischargeTime);
		
		// Each PnlAlarm gets a weight-1.0 row, so the two alarms split the panel height equally.
		JPanel pnlAlarms = new JPanel();
		pnlAlarms.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Alarms", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlAlarms = new GridBagConstraints();
		gbc_pnlAlarms.fill = GridBagConstraints.BOTH;
		gbc_pnlAlarms.gridx = 2;
		gbc_pnlAlarms.gridy = 0;
		pnlTabMeasurements.add(pnlAlarms, gbc_pnlAlarms);
		GridBagLayout gbl_pnlAlarms = new GridBagLayout();
		gbl_pnlAlarms.columnWidths = new int[] {0, 0};
		gbl_pnlAlarms.rowHeights = new int[] {0, 0, 0};
		gbl_pnlAlarms.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_pnlAlarms.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		pnlAlarms.setLayout(gbl_pnlAlarms);
		
		// Caption is replaced by setCfg with a version that shows the configured threshold;
		// setErrorState in onAlarmsUpdate drives its error display.
		mPnlAlarmOverChargeCurrent = new PnlAlarm("Over Charge Current");
		GridBagConstraints gbc_PnlAlarmOverChargeCurrent = new GridBagConstraints();
		gbc_PnlAlarmOverChargeCurrent.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverChargeCurrent.gridx = 0;
		gbc_PnlAlarmOverChargeCurrent.gridy = 0;
		pnlAlarms.add(mPnlAlarmOverChargeCurrent, gbc_PnlAlarmOverChargeCurrent);
		
		mPnlAlarmOverDischargeCurrent = new PnlAlarm("Over Discharge Current");
		GridBagConstraints gbc_PnlAlarmOverDischargeCurrent = new GridBagConstraints();
		gbc_PnlAlarmOverDischargeCurrent.fill = GridBagConstraints.BOTH;
		gbc_PnlAlarmOverDischargeCurrent.gridx = 0;
		gbc_PnlAlarmOverDischargeCurrent.gridy = 1;
		pnlAlarms.add(mPnlAlarmOverDischargeCurrent, gbc_PnlAlarmOverDischargeCurrent);
		
		// Header row holds Min, Mean and Max captions; each following row is one quantity, filled
		// by updateStatistics.
		JPanel pnlStatistics = new JPanel();
		GridBagConstraints gbc_pnlStatistics = new GridBagConstraints();
		gbc_pnlStatistics.fill = GridBagConstraints.BOTH;
		gbc_pnlStatistics.gridx = 0;
		gbc_pnlStatistics.gridy = 1;
		pnlTabMeasurements.add(pnlStatistics, gbc_pnlStatistics);
		pnlStatistics.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Statistics", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlStatistics = new GridBagLayout();
		gbl_pnlStatistics.columnWidths = new int[] {0, 0, 0, 0, 0};
		gbl_pnlStatistics.rowHeights = new int[] {0, 0, 0, 0, 0, 0};
		gbl_pnlStatistics.columnWeights = new double[]{0.0, 1.0, 1.0, 1.0, Double.MIN_VALUE};
		gbl_pnlStatistics.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		pnlStatistics.setLayout(gbl_pnlStatistics);
		
		JLabel lblMin = new JLabel("Min");
		lblMin.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblMin = new GridBagConstraints();
		gbc_lblMin.fill = GridBagConstraints.VERTICAL;
		gbc_lblMin.insets = new Insets(0, 0, 5, 5);
		gbc_lblMin.gridx = 1;
		gbc_lblMin.gridy = 0;
		pnlStatistics.add(lblMin, gbc_lblMin);
		
		JLabel lblMean = new JLabel("Mean");
		lblMean.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblMean = new GridBagConstraints();
		gbc_lblMean.fill = GridBagConstraints.VERTICAL;
		gbc_lblMean.insets = new Insets(0, 0, 5, 5);
		gbc_lblMean.gridx = 2;
		gbc_lblMean.gridy = 0;
		pnlStatistics.add(lblMean, gbc_lblMean);
		
		JLabel lblMax = new JLabel("Max");
		lblMax.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblMax = new GridBagConstraints();
		gbc_lblMax.fill = GridBagConstraints.VERTICAL;
		gbc_lblMax.insets = new Insets(0, 0, 5, 0);
		gbc_lblMax.gridx = 3;
		gbc_lblMax.gridy = 0;
		pnlStatistics.add(lblMax, gbc_lblMax);
		
		JLabel lblVoltage = new JLabel("Batteries voltage:");
		lblVoltage.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblVoltage = new GridBagConstraints();
		gbc_lblVoltage.anchor = GridBagConstraints.WEST;
		gbc_lblVoltage.insets = new Insets(0, 0, 5, 5);
		gbc_lblVoltage.fill = GridBagConstraints.VERTICAL;
		gbc_lblVoltage.gridx = 0;
		gbc_lblVoltage.gridy = 1;
		pnlStatistics.add(lblVoltage, gbc_lblVoltage);
		
		// The voltage, temperature and Ri value labels start as "..." and keep that text until the
		// first calculateStatistics or unit change.
		mLblStatVoltageMin = new JLabel("...");
		mLblStatVoltageMin.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatVoltageMin = new GridBagConstraints();
		gbc_PnlStatVoltageMin.insets = new Insets(0, 0, 5, 5);
		gbc_PnlStatVoltageMin.gridx = 1;
		gbc_PnlStatVoltageMin.gridy = 1;
		pnlStatistics.add(mLblStatVoltageMin, gbc_PnlStatVoltageMin);
		
		mLblStatVoltageMean = new JLabel("...");
		mLblStatVoltageMean.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatVoltageMean = new GridBagConstraints();
		gbc_PnlStatVoltageMean.insets = new Insets(0, 0, 5, 5);
		gbc_PnlStatVoltageMean.gridx = 2;
		gbc_PnlStatVoltageMean.gridy = 1;
		pnlStatistics.add(mLblStatVoltageMean, gbc_PnlStatVoltageMean);
		
		mLblStatVoltageMax = new JLabel("...");
		mLblStatVoltageMax.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatVoltageMax = new GridBagConstraints();
		gbc_PnlStatVoltageMax.insets = new Insets(0, 0, 5, 0);
		gbc_PnlStatVoltageMax.gridx = 3;
		gbc_PnlStatVoltageMax.gridy = 1;
		pnlStatistics.add(mLblStatVoltageMax, gbc_PnlStatVoltageMax);
		
		JLabel lblBatteryTemperature = new JLabel("Batteries temperature:");
		lblBatteryTemperature.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBatteryTemperature = new GridBagConstraints();
		gbc_lblBatteryTemperature.insets = new Insets(0, 0, 5, 5);
		gbc_lblBatteryTemperature.gridx = 0;
		gbc_lblBatteryTemperature.gridy = 2;
		pnlStatistics.add(lblBatteryTemperature, gbc_lblBatteryTemperature);
		
		mLblStatTemperatureMin = new JLabel("...");
		mLblStatTemperatureMin.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblStatTemperatureMin = new GridBagConstraints();
		gbc_mLblStatTemperatureMin.insets = new Insets(0, 0, 5, 5);
		gbc_mLblStatTemperatureMin.gridx = 1;
		gbc_mLblStatTemperatureMin.gridy = 2;
		pnlStatistics.add(mLblStatTemperatureMin, gbc_mLblStatTemperatureMin);
		
		mLblStatTemperatureMean = new JLabel("...");
		mLblStatTemperatureMean.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblStatTemperatureMean = new GridBagConstraints();
		gbc_mLblStatTemperatureMean.insets = new Insets(0, 0, 5, 5);
		gbc_mLblStatTemperatureMean.gridx = 2;
		gbc_mLblStatTemperatureMean.gridy = 2;
		pnlStatistics.add(mLblStatTemperatureMean, gbc_mLblStatTemperatureMean);
		
		mLblStatTemperatureMax = new JLabel("...");
		mLblStatTemperatureMax.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblStatTemperatureMax = new GridBagConstraints();
		gbc_LblStatTemperatureMax.insets = new Insets(0, 0, 5, 0);
		gbc_LblStatTemperatureMax.gridx = 3;
		gbc_LblStatTemperatureMax.gridy = 2;
		pnlStatistics.add(mLblStatTemperatureMax, gbc_LblStatTemperatureMax);
		
		JLabel lblInternalResistance = new JLabel("Batteries Ri:");
		lblInternalResistance.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblInternalResistance = new GridBagConstraints();
		gbc_lblInternalResistance.anchor = GridBagConstraints.WEST;
		gbc_lblInternalResistance.insets = new Insets(0, 0, 5, 5);
		gbc_lblInternalResistance.fill = GridBagConstraints.VERTICAL;
		gbc_lblInternalResistance.gridx = 0;
		gbc_lblInternalResistance.gridy = 3;
		pnlStatistics.add(lblInternalResistance, gbc_lblInternalResistance);
		
		mLblStatRiMin = new JLabel("...");
		mLblStatRiMin.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatRiMin = new GridBagConstraints();
		gbc_PnlStatRiMin.insets = new Insets(0, 0, 5, 5);
		gbc_PnlStatRiMin.gridx = 1;
		gbc_PnlStatRiMin.gridy = 3;
		pnlStatistics.add(mLblStatRiMin, gbc_PnlStatRiMin);
		
		mLnlStatRiMean = new JLabel("...");
		mLnlStatRiMean.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatRiMean = new GridBagConstraints();
		gbc_PnlStatRiMean.insets = new Insets(0, 0, 5, 5);
		gbc_PnlStatRiMean.gridx = 2;
		gbc_PnlStatRiMean.gridy = 3;
		pnlStatistics.add(mLnlStatRiMean, gbc_PnlStatRiMean);
		
		mLblStatRiMax = new JLabel("...");
		mLblStatRiMax.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_PnlStatRiMax = new GridBagConstraints();
		gbc_PnlStatRiMax.insets = new Insets(0, 0, 5, 0);
		gbc_PnlStatRiMax.gridx = 3;
		gbc_PnlStatRiMax.gridy = 3;
		pnlStatistics.add(mLblStatRiMax, gbc_PnlStatRiMax);
		
		// Shows the DAM count from setChildrens, the live current from onSamplesReceived and the
		// summed voltage from updateStatistics.
		JPanel pnlStringInfo = new JPanel();
		GridBagConstraints gbc_pnlStringInfo = new GridBagConstraints();
		gbc_pnlStringInfo.fill = GridBagConstraints.BOTH;
		gbc_pnlStringInfo.gridx = 1;
		gbc_pnlStringInfo.gridy = 1;
		pnlTabMeasurements.add(pnlStringInfo, gbc_pnlStringInfo);
		pnlStringInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_pnlStringInfo = new GridBagLayout();
		gbl_pnlStringInfo.columnWidths = new int[] {0, 0, 0, 0, 0};
		gbl_pnlStringInfo.rowHeights = new int[] {0, 0, 0, 0};
		gbl_pnlStringInfo.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0, Double.MIN_VALUE};
		gbl_pnlStringInfo.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlStringInfo.setLayout(gbl_pnlStringInfo);
		
		JLabel lblInstalledDams = new JLabel("Installed DAMs:");
		lblInstalledDams.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblInstalledDams = new GridBagConstraints();
		gbc_lblInstalledDams.anchor = GridBagConstraints.WEST;
		gbc_lblInstalledDams.fill = GridBagConstraints.VERTICAL;
		gbc_lblInstalledDams.insets = new Insets(0, 0, 5, 5);
		gbc_lblInstalledDams.gridx = 0;
		gbc_lblInstalledDams.gridy = 0;
		pnlStringInfo.add(lblInstalledDams, gbc_lblInstalledDams);
		
		mLblInstalledDams = new JLabel("...");
		mLblInstalledDams.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblInstalledDams = new GridBagConstraints();
		gbc_mLblInstalledDams.anchor = GridBagConstraints.WEST;
		gbc_mLblInstalledDams.insets = new Insets(0, 0, 5, 5);
		gbc_mLblInstalledDams.gridx = 1;
		gbc_mLblInstalledDams.gridy = 0;
		pnlStringInfo.add(mLblInstalledDams, gbc_mLblInstalledDams);
		
		JLabel lblStringCurrent = new JLabel("String current:");
		lblStringCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblStringCurrent = new GridBagConstraints();
		gbc_lblStringCurrent.anchor = GridBagConstraints.WEST;
		gbc_lblStringCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblStringCurrent.gridx = 0;
		gbc_lblStringCurrent.gridy = 1;
		pnlStringInfo.add(lblStringCurrent, gbc_lblStringCurrent);
		
		// Starts at "0A" rather than "..." and is overwritten by each onSamplesReceived.
		mLblStringCurrent = new JLabel("0A");
		mLblStringCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_mLblStringCurrent = new GridBagConstraints();
		gbc_mLblStringCurrent.anchor = GridBagConstraints.WEST;
		gbc_mLblStringCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_mLblStringCurrent.gridx = 1;
		gbc_mLblStringCurrent.gridy = 1;
		pnlStringInfo.add(mLblStringCurrent, gbc_mLblStringCurrent);
		
		JLabel lblStringVoltage = new JLabel("String voltage:");
		lblStringVoltage.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblStringVoltage = new GridBagConstraints();
		gbc_lblStringVoltage.anchor = GridBagConstraints.WEST;
		gbc_lblStringVoltage.fill = GridBagConstraints.VERTICAL;
		gbc_lblStringVoltage.insets = new Insets(0, 0, 0, 5);
		gbc_lblStringVoltage.gridx = 0;
		gbc_lblStringVoltage.gridy = 2;
		pnlStringInfo.add(lblStringVoltage, gbc_lblStringVoltage);
		
		mLblStringVoltage = new JLabel("...");
		mLblStringVoltage.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblStringVoltage = new GridBagConstraints();
		gbc_LblStringVoltage.insets = new Insets(0, 0, 0, 5);
		gbc_LblStringVoltage.anchor = GridBagConstraints.WEST;
		gbc_LblStringVoltage.gridx = 1;
		gbc_LblStringVoltage.gridy = 2;
		pnlStringInfo.add(mLblStringVoltage, gbc_LblStringVoltage);
		
		// Two check-box rows and one radio row; the fourth row carries the weight so the controls
		// stay at the top.
		pnlCharts = new JPanel();
		pnlCharts.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Charts", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlCharts = new GridBagConstraints();
		gbc_pnlCharts.fill = GridBagConstraints.BOTH;
		gbc_pnlCharts.gridx = 2;
		gbc_pnlCharts.gridy = 1;
		pnlTabMeasurements.add(pnlCharts, gbc_pnlCharts);
		GridBagLayout gbl_pnlCharts = new GridBagLayout();
		gbl_pnlCharts.columnWidths = new int[] {0, 0};
		gbl_pnlCharts.rowHeights = new int[] {0, 0, 0, 0};
		gbl_pnlCharts.columnWeights = new double[]{1.0, 1.0};
		gbl_pnlCharts.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		pnlCharts.setLayout(gbl_pnlCharts);
		
		mCheckBoxChartCurrent = new JCheckBox("Current");
		// Selected before the listener is added, so no event fires here; the explicit calls at the
		// end of initComponents set the initial visibility.
		mCheckBoxChartCurrent.setSelected(true);
		mCheckBoxChartCurrent.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				onCheckBoxChartCurrentStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartCurrent = new GridBagConstraints();
		gbc_CheckBoxChartCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxChartCurrent.gridx = 0;
		gbc_CheckBoxChartCurrent.gridy = 0;
		pnlCharts.add(mCheckBoxChartCurrent, gbc_CheckBoxChartCurrent);
		
		mCheckBoxChartVoltage = new JCheckBox("Voltage");
		mCheckBoxChartVoltage.setSelected(true);
		mCheckBoxChartVoltage.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				onCheckBoxChartVoltageStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartVoltage = new GridBagConstraints();
		gbc_CheckBoxChartVoltage.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartVoltage.insets = new Insets(0, 0, 5, 0);
		gbc_CheckBoxChartVoltage.gridx = 1;
		gbc_CheckBoxChartVoltage.gridy = 0;
		pnlCharts.add(mCheckBoxChartVoltage, gbc_CheckBoxChartVoltage);
		
		// Left unselected, so the temperature chart starts hidden once the final sync calls run.
		mCheckBoxChartTemperature = new JCheckBox("Temperature");
		mCheckBoxChartTemperature.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				onCheckBoxChartTemperatureStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartTemperature = new GridBagConstraints();
		gbc_CheckBoxChartTemperature.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartTemperature.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxChartTemperature.gridx = 0;
		gbc_CheckBoxChartTemperature.gridy = 1;
		pnlCharts.add(mCheckBoxChartTemperature, gbc_CheckBoxChartTemperature);
		
		mCheckBoxChartRi = new JCheckBox("Ri");
		mCheckBoxChartRi.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				onCheckBoxChartRiStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxChartRi = new GridBagConstraints();
		gbc_CheckBoxChartRi.insets = new Insets(0, 0, 5, 0);
		gbc_CheckBoxChartRi.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxChartRi.gridx = 1;
		gbc_CheckBoxChartRi.gridy = 1;
		pnlCharts.add(mCheckBoxChartRi, gbc_CheckBoxChartRi);
		
		// The group keeps Absolute and Comparative mutually exclusive; Absolute is the starting
		// mode, matching mIsChartsComparative being false.
		ButtonGroup buttonGroup = new ButtonGroup();
		mRadioChartsAbolute = new JRadioButton("Absolute");
		buttonGroup.add(mRadioChartsAbolute);
		mRadioChartsAbolute.setSelected(true);
		GridBagConstraints gbc_radioChartsAbolute = new GridBagConstraints();
		gbc_radioChartsAbolute.anchor = GridBagConstraints.NORTH;
		gbc_radioChartsAbolute.fill = GridBagConstraints.HORIZONTAL;
		gbc_radioChartsAbolute.insets = new Insets(0, 0, 0, 5);
		gbc_radioChartsAbolute.gridx = 0;
		gbc_radioChartsAbolute.gridy = 2;
		pnlCharts.add(mRadioChartsAbolute, gbc_radioChartsAbolute);
		
		mRadioChartsComparative = new JRadioButton("Comparative");
		// Only this button has a listener: because the group deselects it whenever Absolute is
		// chosen, its item events cover every mode change.
		mRadioChartsComparative.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				onRadioChartsComparativeStateChanged();
			}
		});
		buttonGroup.add(mRadioChartsComparative);
		GridBagConstraints gbc_radioChartsComparative = new GridBagConstraints();
		gbc_radioChartsComparative.fill = GridBagConstraints.HORIZONTAL;
		gbc_radioChartsComparative.gridx = 1;
		gbc_radioChartsComparative.gridy = 2;
		pnlCharts.add(mRadioChartsComparative, gbc_radioChartsComparative);
		
		mPnlMeasurements = new JPanel();
		GridBagConstraints gbc_PnlMeasurements = new GridBagConstraints();
		gbc_PnlMeasurements.fill = GridBagConstraints.BOTH;
		gbc_PnlMeasurements.gridwidth = 3;
		gbc_PnlMeasurements.gridx = 0;
		gbc_PnlMeasurements.gridy = 2;
		pnlTabMeasurements.add(mPnlMeasurements, gbc_PnlMeasurements);
		mPnlMeasurements.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Measurements", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		// Y_AXIS stacks the four charts vertically; hidden charts take no space in the stack.
		mPnlMeasurements.setLayout(new BoxLayout(mPnlMeasurements, BoxLayout.Y_AXIS));
		
		mChartCurrent = new JLineChart();
		// Placeholder range of plus and minus 4; setCfg replaces it with one derived from the
		// configured current thresholds.
		mChartCurrent.setSmallestYrange(-4.0, 4.0);
		mChartCurrent.setMajorVerticalTickCount(4);
		mChartCurrent.setMinorVerticalTickCount(2);
		mChartCurrent.setTitle("Current");
		mChartCurrent.setScaleStringFormat("%.1f");
		mPnlMeasurements.add(mChartCurrent);
		
		// The three bar charts share the same axis setup and differ only in title and number
		// format: two decimals for voltage, one for temperature, none for Ri.
		mChartVoltage = new JBarChart();
		mChartVoltage.setDrawHorizontalAxeOnZero(true);
		mChartVoltage.setMinMaxRoundValue(1);
		mChartVoltage.setMajorVerticalTickCount(4);
		mChartVoltage.setMinorVerticalTickCount(2);
		mChartVoltage.setTitle("Voltage");
		mChartVoltage.setScaleStringFormat("%.2f");
		mPnlMeasurements.add(mChartVoltage);
		
		mChartTemperature = new JBarChart();
		mChartTemperature.setDrawHorizontalAxeOnZero(true);
		mChartTemperature.setMinMaxRoundValue(1);
		mChartTemperature.setMajorVerticalTickCount(4);
		mChartTemperature.setMinorVerticalTickCount(2);
		mChartTemperature.setTitle("Temperature");
		mChartTemperature.setScaleStringFormat("%.1f");
		mPnlMeasurements.add(mChartTemperature);
		
		mChartRi = new JBarChart();
		mChartRi.setDrawHorizontalAxeOnZero(true);
		mChartRi.setMinMaxRoundValue(1);
		mChartRi.setMajorVerticalTickCount(4);
		mChartRi.setMinorVerticalTickCount(2);
		mChartRi.setTitle("Ri");
		mChartRi.setScaleStringFormat("%.0f");
		mPnlMeasurements.add(mChartRi);
		
		// Added as the second tab, at index 1, which is the index onRowCountChanged retitles; this
		// panel listens for its row count.
		mPnlTabLogs = new PnlLog(mCu);
		mPnlTabLogs.addListener(this);
		mTabbedPane.addTab("Log (0)", null, mPnlTabLogs, null);
		
		// Syncs each chart's visibility with its check box, since no item event has fired yet;
		// this hides the temperature and Ri charts.
		onCheckBoxChartCurrentStateChanged();
		onCheckBoxChartVoltageStateChanged();
		onCheckBoxChartTemperatureStateChanged();
		onCheckBoxChartRiStateChanged();
	}

	public void setNode(TreeNode node)
	{
		mNode = node;
	}
	
	public long getUid() 
	{
		return mUid;
	}

	/**
	 * Zero-based handle is shown one-based and the UID as 8 hex digits: handle 0 with UID 0x1A2B
	 * gives "#1: 00001A2B"; a zero UID gives "NO IDAM".
	 */
	public String getName()
	{
		if(mUid == 0)
			return "NO IDAM";
		else
			return String.format("#%d: %08X", mHandle+1, mUid);
	}

	/**
	 * The dialog is owned by this panel's window and receives the display name, device type and
	 * UID that identify the target.
	 */
	public void updateIdamFirmware ( DlgUpdate.IDlgUpdate listener, byte[] firmware )
	{
		DlgUpdate dlg = new DlgUpdate(SwingUtilities.getWindowAncestor(this));
		dlg.updateDevice( listener, mCu, this, "IDAM " + getName(), DeviceType.IDAM, mUid, firmware);
	}
	
	/**
	 * Applies a string configuration: sets the info labels, puts the configured thresholds in the
	 * alarm captions and sets the current chart's colour bands.
	 */
	public void setCfg(CfgString cfgString) 
	{
		mCfgString = cfgString;
		// With a real UID only the ID label changes here; the HW and SW labels are filled later by
		// onIdamStatusUpdate.
		if(mCfgString.getUid() != 0)
			mLblUid.setText(String.format("%08X", mCfgString.getUid()));
		else
		{
			mLblUid.setText("No IDAM");
			mLblHwVersion.setText("No IDAM");
			mLblSwVersion.setText("No IDAM");			
		}
		
		mLblCurrentRange.setText(mCfgString.getCurrentRangeString());
		mLblDischargeCurrent.setText(String.format("%.1fA", mCfgString.getDischargeCurrent()));
		mLblDischargeTime.setText(String.format("%dsec", mCfgString.getDischargeTime()));
		mPnlAlarmOverChargeCurrent.setText(String.format("Over Charge Current  [%.1fA]", mCfgString.getOverChargeCurrent()));
		mPnlAlarmOverDischargeCurrent.setText(String.format("Over Discharge Current  [%.1fA]", mCfgString.getOverDischargeCurrent()));

		// Math.abs makes the sign of the configured values irrelevant: discharge is always the
		// negative bound and charge the positive bound.
		double dischCurrent = -Math.abs(cfgString.getOverDischargeCurrent());
		double chargeCurrent = Math.abs(cfgString.getOverChargeCurrent());
		
		// With an over-discharge of 50 and an over-charge of 30 this gives red below -50, green
		// from -50 to 30 and red above 30.
		ColorSection sections[] = new ColorSection[]
		{
			new ColorSection(-Double.MAX_VALUE, dischCurrent, Color.RED),
			new ColorSection(dischCurrent, chargeCurrent, Color.GREEN),
			new ColorSection(chargeCurrent, Double.MAX_VALUE, Color.RED)
		};
		
		// Adds one unit of margin on each side, so the example above keeps at least -51 to 31
		// visible.
		mChartCurrent.setSmallestYrange(dischCurrent-1, chargeCurrent+1);
		mChartCurrent.setSections(sections);
	}
	
	public AlarmsIdam getAlarms() 
	{
		return mAlarms;
	}

	public SampleDataIdam getSamples() 
	{
		return mSamples;
	}

	public StatisticIdam getStatistics() 
	{
		return mStatistics;
	}

	public StringStatistics getStringStatistics() 
	{
		return mStringStatistics;
	}

	/**
	 * Renders the current mStringStatistics into the labels and rebuilds all three bar charts from
	 * each DAM's latest samples; it does not recompute the statistics.
	 */
	private void updateStatistics()
	{
		mLblStatVoltageMin.setText(String.format("%.2fV", mStringStatistics.getVoltageMin()));
		mLblStatVoltageMax.setText(String.format("%.2fV", mStringStatistics.getVoltageMax()));
		mLblStatVoltageMean.setText(String.format("%.2fV", mStringStatistics.getVoltageMean()));
		
		mLblStatRiMin.setText(String.format("%.1fm\u2126", mStringStatistics.getRiMin()));
		mLblStatRiMax.setText(String.format("%.1fm\u2126", mStringStatistics.getRiMax()));
		mLnlStatRiMean.setText(String.format("%.1fm\u2126", mStringStatistics.getRiMean()));

		// Only the display unit changes; the statistics themselves stay in Celsius and are
		// converted per value.
		if (CfgSw.isShowFahreneit())
		{
			mLblStatTemperatureMin.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mStringStatistics.getTemperatureMin())));
			mLblStatTemperatureMean.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mStringStatistics.getTemperatureMean())));
			mLblStatTemperatureMax.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mStringStatistics.getTemperatureMax())));
		} else
		{
			mLblStatTemperatureMin.setText(String.format("%.1f°C", mStringStatistics.getTemperatureMin()));
			mLblStatTemperatureMean.setText(String.format("%.1f°C", mStringStatistics.getTemperatureMean()));
			mLblStatTemperatureMax.setText(String.format("%.1f°C", mStringStatistics.getTemperatureMax()));
		}
		
		// Voltage total is the sum of the DAMs' actual voltages, computed in calculateStatistics.
		mLblStringVoltage.setText(String.format("%.2fV", mStringStatistics.getVoltageTotal()));
		
		// New lists are built on every call and handed to the charts whole, so no chart ever sees
		// a partly filled list.
		CopyOnWriteArrayList<ChartBar> barsVoltage = new CopyOnWriteArrayList<ChartBar>();
		CopyOnWriteArrayList<ChartBar> barsTemperature = new CopyOnWriteArrayList<ChartBar>();
		CopyOnWriteArrayList<ChartBar> barsRi = new CopyOnWriteArrayList<ChartBar>();
		
		// Means are read once so every bar in comparative mode is measured against the same
		// reference.
		double temperatureMean = mStringStatistics.getTemperatureMean();
		double voltageMean = mStringStatistics.getVoltageMean();
		double riMean = mStringStatistics.getRiMean();
		
		// Bar numbers count only DAMs that have samples: if the second of three DAMs has none, the
		// third is labelled 2.
		int i = 1;
		for ( PnlDam pnl : mChildrens )
		{
			SampleDataDam samples = pnl.getSamples();
			if(samples != null)
			{
				double voltage = samples.getVoltageActual();
				double temperature = samples.getTemperatureActual();
				double ri = samples.getRiActual();
				// Stays null unless an alarm applies, so only alarmed bars get an explicit red.
				Color colorTemperature = null;
				Color colorVoltage = null;
				
				AlarmsDam alarms = pnl.getAlarms();
				if (alarms != null)
				{
					// A DAM whose link is down is also marked red on the voltage chart, even
					// without a voltage alarm.
					if (alarms.isAlarmUnderVoltage() || alarms.isAlarmOverVoltage() || pnl.isLinkDown())
						colorVoltage = Color.RED;
					if (alarms.isAlarmUnderTemperature() || alarms.isAlarmOverTemperature())
						colorTemperature = Color.RED;
				}
				
				// Comparative mode plots each DAM's distance from the string mean: a DAM at 12.10V
				// against a 12.00V mean gives a 0.10V bar.
				if (mIsChartsComparative)
				{
					if (CfgSw.isShowFahreneit())
					{
						// Both values are converted before subtracting, so the bar is a Fahrenheit
						// difference.
						double tempError = DataConvert.celsiusToFahreneit(temperature) - DataConvert.celsiusToFahreneit(temperatureMean);
						barsTemperature.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.1f°F</b></html>", i, tempError), tempError, colorTemperature ));
					} else
					{
						double tempError = temperature - temperatureMean;
						barsTemperature.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.1f°C</b></html>", i, tempError), tempError, colorTemperature ));
					}
					
					double voltageError = voltage - voltageMean; 
					barsVoltage.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.2fV</b></html>", i, voltageError), voltageError, colorVoltage ));
					
					double riError = ri - riMean; 
					// Ri bars never get an alarm colour; the HTML entity renders the Ohm sign in
					// the label.
					barsRi.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.0fm&#8486</b></html>", i, riError), riError, null ));
				} else
				{

					if (CfgSw.isShowFahreneit())
					{
						// Absolute mode plots the actual readings, converted to Fahrenheit for
						// temperature when that unit is selected.
						barsTemperature.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.1f°F</b></html>", i, DataConvert.celsiusToFahreneit(temperature)), DataConvert.celsiusToFahreneit(temperature), colorTemperature ));
					} else
					{
						barsTemperature.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.1f°C</b></html>", i, temperature), temperature, colorTemperature ));
					}
					
					barsVoltage.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.2fV</b></html>", i, voltage), voltage, colorVoltage ));					
					barsRi.add(new ChartBar ( String.format("<html><i>%s</i>: <b>%.0fm&#8486</b></html>", i, ri), ri, null ));
				}
				i++;
			}
		}
		
		// All three charts are replaced even when hidden, so turning a chart on later shows
		// current data.
		mChartVoltage.setBars(barsVoltage);
		mChartTemperature.setBars(barsTemperature);
		mChartRi.setBars(barsRi);
	}

	/**
	 * Aggregates over the DAMs that have samples: the first one seeds every field and later ones
	 * widen min and max and add to the mean sums.
	 */
	public void calculateStatistics()
	{
		StringStatistics stringStatistics = new StringStatistics();
		
		boolean isDataFirst = true;
		int count = 0;
		for ( PnlDam pnl : mChildrens )
		{
			SampleDataDam samples = pnl.getSamples();
			if(samples != null)
			{
				if(isDataFirst)
				{
					// Seeding from the first real sample rather than from the zeros of a new
					// object keeps min and max from being pinned at zero.
					isDataFirst = false;
					
					// Voltage and temperature min and max use each DAM's own recorded min and max,
					// while the means and all Ri fields use actual values.
					stringStatistics.setVoltageMin(samples.getVoltageMin());
					stringStatistics.setVoltageMax(samples.getVoltageMax());
					stringStatistics.setVoltageMean(samples.getVoltageActual());
					
					stringStatistics.setTemperatureMin(samples.getTemperatureMin());
					stringStatistics.setTemperatureMax(samples.getTemperatureMax());
					stringStatistics.setTemperatureMean(samples.getTemperatureActual());
					stringStatistics.setRiMin(samples.getRiActual());
					stringStatistics.setRiMax(samples.getRiActual());
					stringStatistics.setRiMean(samples.getRiActual());
				} else
				{
					if ( stringStatistics.getVoltageMin() > samples.getVoltageMin())
						stringStatistics.setVoltageMin(samples.getVoltageMin());
					if ( stringStatistics.getVoltageMax() < samples.getVoltageMax() )
						stringStatistics.setVoltageMax(samples.getVoltageMax());
					// The mean fields hold running sums until the division after the loop.
					stringStatistics.setVoltageMean(stringStatistics.getVoltageMean() + samples.getVoltageActual());
					
					if ( stringStatistics.getTemperatureMin() > samples.getTemperatureMin() )
						stringStatistics.setTemperatureMin(samples.getTemperatureMin());
					if ( stringStatistics.getTemperatureMax() < samples.getTemperatureMax() )
						stringStatistics.setTemperatureMax(samples.getTemperatureMax());
					stringStatistics.setTemperatureMean(stringStatistics.getTemperatureMean() + samples.getTemperatureActual());
					
					if ( stringStatistics.getRiMin() > samples.getRiActual() )
						stringStatistics.setRiMin(samples.getRiActual());
					if ( stringStatistics.getRiMax() < samples.getRiActual() )
						stringStatistics.setRiMax(samples.getRiActual());
					stringStatistics.setRiMean(stringStatistics.getRiMean() + samples.getRiActual());
				}
				count++;
			}
		}
		// Taken before the division, so the total is the plain sum: actual voltages 12.0, 12.2 and
		// 12.4 give a total of 36.6 and a mean of 12.2.
		stringStatistics.setVoltageTotal(stringStatistics.getVoltageMean());
		// With no sampled DAM every field keeps its initial zero and no division by zero happens.
		if(count > 0)
		{
			stringStatistics.setVoltageMean(stringStatistics.getVoltageMean() / count);
			stringStatistics.setTemperatureMean(stringStatistics.getTemperatureMean() / count);
			stringStatistics.setRiMean(stringStatistics.getRiMean() / count);
		}
		
		// The new object replaces the old one before updateStatistics reads it.
		mStringStatistics = stringStatistics;
				
		updateStatistics();
	}
	
	/**
	 * The four check-box handlers only show or hide their chart; the chart data is kept either
	 * way.
	 */
	private void onCheckBoxChartCurrentStateChanged()
	{
		mChartCurrent.setVisible(mCheckBoxChartCurrent.isSelected());
	}
	
	private void onCheckBoxChartVoltageStateChanged()
	{
		mChartVoltage.setVisible(mCheckBoxChartVoltage.isSelected());
	}

	private void onCheckBoxChartTemperatureStateChanged()
	{
		mChartTemperature.setVisible(mCheckBoxChartTemperature.isSelected());
	}
		
	private void onCheckBoxChartRiStateChanged()
	{
		mChartRi.setVisible(mCheckBoxChartRi.isSelected());
	}
	
	
	/**
	 * Only records the mode; the bars are rebuilt in that mode at the next updateStatistics.
	 */
	public void onRadioChartsComparativeStateChanged()
	{
		mIsChartsComparative = mRadioChartsComparative.isSelected();
	}
	
	/**
	 * Every event goes into the log tab; only the IDAM's own RF link-down start and end events
	 * change the link flag here.
	 */
	public void onEvent( Event event )
	{
		mPnlTabLogs.addEvent(event);
		boolean isRedraw = false;
		
		switch ( event.getEventTag().getEventId() )
		{
			case EVENT_RF_LINK_DOWN_START:
				if ( event.getDeviceType() == DeviceType.IDAM )
				{
					mIsLinkDown = true;
					isRedraw = true;
				}
				break;
			case EVENT_RF_LINK_DOWN_END:
				if ( event.getDeviceType() == DeviceType.IDAM )
				{
					mIsLinkDown = false;
					isRedraw = true;
				}
				break;
			default: 
				break;
		}
		
		// Unlike onLinkDownStatusChanged, a redraw is requested even if the flag already had that
		// value.
		if( isRedraw )
		{
			if(mListener != null)
			{
				mListener.onRedrawNode(mNode);
			}			
		}
		
	}

	/**
	 * Index 1 is the log tab added in initComponents; this keeps its title showing the current row
	 * count.
	 */
	@Override
	public void onRowCountChanged(int count) 
	{
		mTabbedPane.setTitleAt(1, "Log (" + count + ")");
	}

	/**
	 * A redraw is requested only when the alarm set differs, but children and the two alarm panels
	 * are refreshed on every call.
	 */
	public void onAlarmsUpdate(AlarmsIdam alarms)
	{
		if(!mAlarms.isEqual( alarms ))
		{
			mAlarms = alarms;
			if ( mListener != null )
				mListener.onRedrawNode(mNode);
		}
		
		for( PnlDam pnl : mChildrens )
		{
			pnl.onAlarmsUpdate(alarms);
		}
		// mAlarms now holds the new set, or an equal one when nothing changed, so the panels
		// always show the latest flags.
		mPnlAlarmOverChargeCurrent.setErrorState(mAlarms.isAlarmOverChargeCurrent());
		mPnlAlarmOverDischargeCurrent.setErrorState(mAlarms.isAlarmOverDischargeCurrent());
	}
	
	/**
	 * Requests a redraw only on an actual change, so repeated equal reports cost nothing.
	 */
	public void onLinkDownStatusChanged(boolean status)
	{
		if (status != mIsLinkDown)
		{
			mIsLinkDown = status;
			if ( mListener != null )
				mListener.onRedrawNode(mNode);
		}		
	}
	
	/**
	 * Same change-only rule as the link status; the RTL icon appears in the tree label while this
	 * flag is set.
	 */
	public void onRtlStatusChanged(boolean status)
	{
		if (status != mIsRtlActive)
		{
			mIsRtlActive = status;
			if ( mListener != null )
				mListener.onRedrawNode(mNode);
		}		
	}
	
	/**
	 * Samples are applied first, then RSSI, then the IDAM statistics are passed to every child DAM
	 * panel.
	 */
	public void onRtlDataIDamReceived(RtlDataIdam data)
	{
		onSamplesReceived( data.getRtc(), data.getSamples());
		
		// Redraws only when the RSSI bar level changes, not on every small RSSI change.
		boolean redraw = updateRssi(data.getRssiCuToDam(), data.getRssiDamToCu());
		if ( redraw )
		{
			if(mListener != null)
			{
				mListener.onRedrawNode(mNode);
			}			
		}
		
		for ( PnlDam pnl : mChildrens )
		{
			pnl.onIdamStatisticsReceived(data.getStatistic());
		}
		
		sLog.log(Level.FINE, "STRING: " + data.toString());
	}
	
	
	/**
	 * Stores the samples, shows the actual current, adds a point to the current chart and passes
	 * the same samples on to each DAM panel.
	 */
	public void onSamplesReceived(Rtc rtc, SampleDataIdam samples)
	{
		mSamples = samples;
		// The RTC counter is the x value of the current chart, so points are placed by device time
		// rather than arrival time.
		double time = rtc.getRtcCounter();
		mLblStringCurrent.setText(String.format("%.1fA", samples.getCurrentActual()));
		mChartCurrent.addPoint(time, samples.getCurrentActual());
		
		// The title is changed on the existing border object, which does not repaint on its own,
		// hence the explicit repaint.
		TitledBorder titleBorder = ((TitledBorder) mPnlMeasurements.getBorder());
		titleBorder.setTitle("Measurements (Last samples on " + rtc.toString() + ")");
		mPnlMeasurements.repaint();
		
		for ( PnlDam pnl : mChildrens )
		{
			pnl.onIdamSamplesReceived(rtc, samples);
		}		
	}

	/**
	 * Fills the HW and SW labels, updates the RSSI level and forwards the status to each DAM
	 * panel.
	 */
	public void onIdamStatusUpdate(StatusIdam status)
	{
		mLblHwVersion.setText(status.getHwVersion().toString());
		mLblSwVersion.setText(status.getSwVersion().toString());
		
		boolean redraw = updateRssi(status.getRssiCuToDam(), status.getRssiDamToCu());
		
		if ( redraw )
		{
			if(mListener != null)
			{
				mListener.onRedrawNode(mNode);
			}			
		}
		
		for ( PnlDam pnl : mChildrens )
		{
			pnl.onIdamStatusUpdate(status);
		}
	}
	
	/**
	 * Averages both directions with integer division and maps the result to a level; -85 and -76
	 * give -80, which is level 3.
	 */
	public boolean updateRssi(int rssiCuToDam, int rssiDamToCu)
	{
		
		mRssi = ( rssiCuToDam + rssiDamToCu ) / 2;		
		// Bands: below -90 is 1, -90 to -81 is 2, -80 to -71 is 3, -70 to -61 is 4, -60 and above
		// is 5.
		if(mRssi < -90)
			mRssiLevel= 1;
		else if(mRssi < -80)
			mRssiLevel= 2;
		else if(mRssi < -70)
			mRssiLevel= 3;
		else if(mRssi < -60)
			mRssiLevel= 4;
		else
			mRssiLevel= 5;
			
		// Returns true only when the level moves, which is what callers use to decide on a tree
		// redraw.
		if(mRssiLevelCurrent != mRssiLevel)
		{
			mRssiLevelCurrent = mRssiLevel;
			return true;
		}
		return false;
	}
	
	/**
	 * Same behaviour as onRtlStatusChanged: the flag is stored and a redraw is requested only on a
	 * change.
	 */
	public void setRtlStatus(boolean status)
	{
		if (status != mIsRtlActive)
		{
			mIsRtlActive = status;
			if ( mListener != null )
				mListener.onRedrawNode(mNode);
		}		
	}
	
	/**
	 * A unit switch only re-renders the labels and bars from the stored statistics, since those
	 * are kept in Celsius.
	 */
	@Override
	public void onIsShowFahreneitChanged()
	{
		updateStatistics();
	}

	/**
	 * Passes the selected tab index to the listener.
	 */
	private void onTabbedPaneChanged()
	{
		if(mListener != null)
		{
			mListener.onTabbedPaneViewChanged(mTabbedPane.getSelectedIndex());
		}
	}
	
	/**
	 * When the index differs from the current one, the change listener fires and reports the new
	 * index back through onTabbedPaneChanged.
	 */
	public void setSelectedTabbedPaneIndex(int index)
	{
		mTabbedPane.setSelectedIndex(index);
	}
	
	public boolean isLinkDown()
	{
		return mIsLinkDown;
	}
	
	/**
	 * Builds the HTML label for the tree node: a red or green string icon, then, when a real IDAM
	 * is configured, a signal icon and an optional RTL icon.
	 */
	public String toString()
	{
		String iconPathDevice;
		
		// Any active alarm or a down link shows the red icon; otherwise the green one.
		if ( mAlarms.isAlarm() || mIsLinkDown )
			iconPathDevice = this.getClass().getResource("/com/ixnorel/bm4/resources/images/string-r.png").toString();
		else
			iconPathDevice = this.getClass().getResource("/com/ixnorel/bm4/resources/images/string-g.png").toString();
		
		// Without a configuration or with a zero UID there is no radio link to show, so only the
		// device icon and the name are used.
		if(mCfgString != null && mCfgString.getUid() != 0)
		{
			String iconPathSignal;
			// A down link shows the signal-down icon whatever the last RSSI level was.
			if (mIsLinkDown)
			{
				iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signalDown.png").toString();
			} else
			{
				switch ( mRssiLevel )
				{
					case 1: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal1.png").toString();
							break;
					case 2: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal2.png").toString();
							break;
					case 3: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal3.png").toString();
							break;
					case 4: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal4.png").toString();
							break;
					case 5: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal5.png").toString();
							break;
					// Covers any level outside 1 to 5.
					default: iconPathSignal = this.getClass().getResource("/com/ixnorel/bm4/resources/images/signal0.png").toString();
							break;
				}				
			}
			
			// The RTL icon goes before the device icon when RTL is active.
			if (mIsRtlActive)
			{
				String iconPathRtl = this.getClass().getResource("/com/ixnorel/bm4/resources/images/rtl.png").toString();
				return DataConvert.getHtmlIconWithTextOrizontal( iconPathRtl, iconPathDevice, iconPathSignal, getName() );
			} else
			{
				return DataConvert.getHtmlIconWithTextOrizontal( iconPathDevice, iconPathSignal, getName() );
			}
		} else
		{
			return DataConvert.getHtmlIconWithTextOrizontal( iconPathDevice, getName() );
		}
	}
	
	/**
	 * Builds a new menu on each call, so the enabled states reflect the listener's connection and
	 * update state at the moment it opens.
	 */
	public JPopupMenu getPopupMenu()
	{
		// Captured so the confirmation and replace dialogs can use this panel as their parent.
		final JPanel instance = this;
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItemExpandAll = new JMenuItem( "Expand all" );
		menuItemExpandAll.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				mListener.onExpandAll();
			}
		});
		popupMenu.add(menuItemExpandAll);
		
		JMenuItem menuItemCollapseAll = new JMenuItem( "Collapse all" );
		menuItemCollapseAll.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				mListener.onCollapseall();				
			}
		});
		popupMenu.add(menuItemCollapseAll);
		
		// Firmware update and IDAM replacement are offered only when not running as an applet.
		if(!CfgSw.isApplet())
		{
			JMenuItem menuUpdateIdam = new JMenuItem( "Update IDAM firmware");
			// Enabled only while connected, with a real IDAM and no update already in progress.
			menuUpdateIdam.setEnabled(mListener.isConnected() && mUid != 0 && !mListener.isUpdateInProgress());
			menuUpdateIdam.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					// The in-progress flag is set before the confirmation so a second update
					// cannot start meanwhile; it is cleared if the user declines.
					mListener.setUpdateUpdateInProgress(true);
					int result = JOptionPane.showConfirmDialog(instance, "Proceed with IDAM firmware update?", "Update IDAM", JOptionPane.YES_NO_OPTION);
					if ( result != JOptionPane.YES_OPTION )
					{
						mListener.setUpdateUpdateInProgress(false);
						return; 
					}
						
					updateIdamFirmware(new DlgUpdate.IDlgUpdate()
					{
						public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced)
						{
							// Clears the in-progress flag when the dialog finishes, whatever the
							// result.
							mListener.setUpdateUpdateInProgress(false);
						}
					}, Info.getIdamFw());					
				}
			});
			popupMenu.add(menuUpdateIdam);
			
			JMenuItem menuReplaceIdam = new JMenuItem( "Replace IDAM");
			// Not tied to a non-zero UID, so replacement is also offered when no IDAM is present.
			menuReplaceIdam.setEnabled(mListener.isConnected() && !mListener.isUpdateInProgress());
			menuReplaceIdam.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					// The dialog receives the handle, not the UID, to say which string position to
					// replace.
					DlgReplaceIdam dlg = new DlgReplaceIdam( SwingUtilities.getWindowAncestor(instance), mCu, mHandle );
					dlg.setVisible(true);
				}
			});
			popupMenu.add(menuReplaceIdam);
		}
		
		// Extra developer-mode item that passes this IDAM's UID to the listener as the starting
		// point for updating all IDAMs.
		if(CfgSw.isDevelopperMode())
		{
			JMenuItem menuUpdateAllDevices = new JMenuItem( "Update all IDAM from here");
			menuUpdateAllDevices.setEnabled(mListener.isConnected() && !mListener.isUpdateInProgress());
			menuUpdateAllDevices.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					mListener.onUpdateAllIdamFrom(mUid);
				}
			});
			popupMenu.add(menuUpdateAllDevices);
		}		
		return popupMenu;
	}
	
	/**
	 * Holder for the aggregated values of one string; during calculateStatistics the mean fields
	 * briefly hold sums.
	 */
	static public class StringStatistics
	{
		double mVoltageMin;
		double mVoltageMax;
		/**
		 * Sum of the DAMs' actual voltages, shown as the string voltage.
		 */
		double mVoltageTotal;
		double mVoltageMean;
		double mTemperatureMin;
		double mTemperatureMax;
		double mTemperatureMean;
		double mRiMin;
		double mRiMax;
		double mRiMean;

		/**
		 * All zero, which is what the labels show when no DAM has samples.
		 */
		public StringStatistics()
		{
			mVoltageMin = 0;
			mVoltageMax = 0;
			mVoltageTotal = 0;
			mVoltageMean = 0;
			mTemperatureMin = 0;
			mTemperatureMax = 0;
			mTemperatureMean = 0;
			mRiMin = 0;
			mRiMax = 0;
			mRiMean = 0;
		}

		public double getVoltageMin()
		{
			return mVoltageMin;
		}
		public void setVoltageMin(double voltageMin)
		{
			this.mVoltageMin = voltageMin;
		}
		public double getVoltageMax()
		{
			return mVoltageMax;
		}
		public void setVoltageMax(double voltageMax)
		{
			this.mVoltageMax = voltageMax;
		}
		public double getVoltageTotal()
		{
			return mVoltageTotal;
		}
		public void setVoltageTotal(double total)
		{
			this.mVoltageTotal = total;
		}
		public double getVoltageMean()
		{
			return mVoltageMean;
		}
		public void setVoltageMean(double voltageMean)
		{
			this.mVoltageMean = voltageMean;
		}
		public double getTemperatureMin()
		{
			return mTemperatureMin;
		}
		public void setTemperatureMin(double temperatureMin)
		{
			this.mTemperatureMin = temperatureMin;
		}
		public double getTemperatureMax()
		{
			return mTemperatureMax;
		}
		public void setTemperatureMax(double temperatureMax)
		{
			this.mTemperatureMax = temperatureMax;
		}
		public double getTemperatureMean()
		{
			return mTemperatureMean;
		}
		public void setTemperatureMean(double temperatureMean)
		{
			this.mTemperatureMean = temperatureMean;
		}
		public double getRiMin()
		{
			return mRiMin;
		}
		public void setRiMin(double riMin)
		{
			this.mRiMin = riMin;
		}
		public double getRiMax()
		{
			return mRiMax;
		}
		public void setRiMax(double riMax)
		{
			this.mRiMax = riMax;
		}
		public double getRiMean()
		{
			return mRiMean;
		}
		public void setRiMean(double riMean)
		{
			this.mRiMean = riMean;
		}
	}
	
	
}
