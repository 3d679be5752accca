/*
 * Shows one unit's details in a two-tab Swing panel: a "Status" tab with info, installation,
 * statistics, alarm panels and two bar charts, and a log tab. Connection, configuration and log
 * callbacks write straight into the labels. calculateStatistics walks the child PnlString panels
 * in list order, folds their samples and string statistics into one CuStatistics, and hands it to
 * updateStatistics to fill the labels and chart bars. A static list records every constructed
 * panel so that reset() can unsubscribe and strip all of them at once. The children must be
 * supplied through setChildrens before statistics mean anything; until then the list is empty.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.Rtc;
import com.ixnorel.common.lib.intruments.JBarChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * One object serves as log listener, connection listener, software-config listener and popup-menu
 * provider, so all of these callbacks share the label and alarm fields below.
 */
public class PnlCu extends JPanel implements PnlLog.IPnlLog, Cu.IConnectionCu, CfgSw.ICfgSw, PnlSystem.IPopupMenu {
    private static final long serialVersionUID = -6198037865687331583L;
    /**
     * Set once in the constructor. Its serial feeds toString, and its Com descriptor's uid is
     * compared and updated in onConnectionCuStatusUpdate.
     */
    Cu mCu = null;
    /**
     * Newest sample time seen by onSamplesReceived, ordered by getRtcCounter. It stays null until
     * the first samples arrive, and while it is null updateStatistics leaves the measurements
     * title unchanged.
     */
    private Rtc mRtc;
    private JLabel mLblCuSerial;
    private JLabel mLblHwVersion;
    private JLabel mLblFwVersion;
    private JLabel mLblBatteriesCount;
    private JLabel mLblStringsCount;
    private JLabel mLblAcquisitionInterval;
    private JLabel mLblRisamplingPeriod;
    private JLabel mLblSiteName;
    private JLabel mLblSiteAddress;
    private JLabel mLblStatTemperatureMax;
    private JLabel mLblStatTemperatureMean;
    private JLabel mLblStatTemperatureMin;
    private JLabel mLblStatCurrentMin;
    private JLabel mLblStatCurrentMean;
    private JLabel mLblStatCurrentMax;
    private JLabel mLblStatVoltageMax;
    private JLabel mLblStatVoltageMean;
    private JLabel mLblStatVoltageMin;
    /**
     * Starts empty, so calculateStatistics run before setChildrens yields all-zero statistics and
     * empty charts. Bars are numbered from 1 in this list's order.
     */
    private List<PnlString> mChildrens = new ArrayList<>();
    /**
     * Null until calculateStatistics first runs. onIsShowFahreneitChanged checks for null before
     * re-rendering.
     */
    private CuStatistics mCuStatistics;
    /**
     * May be null. Most callbacks test it, but getPopupMenu and its menu actions call it directly,
     * so it must be set before a menu is built.
     */
    private IDevice mListener;
    /**
     * Handed back through onRedrawNode so the listener knows which node to repaint after alarms,
     * serial or versions change.
     */
    private TreeNode mNode;
    private JBarChart mChartVoltage;
    private JBarChart mChartCurrent;
    /**
     * Added as the second tab, so it sits at index 1. Its row count arrives through
     * onRowCountChanged.
     */
    private PnlLog mPnlTabLogs;
    private JTabbedPane mTabbedPane;
    private JLabel mLblGsmOperator;
    private JLabel mLblGsmSignalStrength;
    private JPanel mPnlMeasurements;
    /**
     * Starts as an empty AlarmsCu so that isEqual, isAlarm and isAlarmPowerDown have an object to
     * query before the first update. Later it holds the last differing AlarmsCu received.
     */
    private AlarmsCu mAlarms = new AlarmsCu();
    private PnlAlarm mPnlAlarmPowerFailure;
    private PnlAlarm mPnlAlarmSdCard;
    /**
     * Static registry. The constructor adds each new panel here, and only reset() empties it.
     */
    private static List<PnlCu> sInstances = new ArrayList<>();

    /**
     * mCu must be assigned before initComponents, because initComponents passes it to the PnlLog
     * constructor. Subscribing to the connection and config sources comes last, after the labels
     * exist.
     */
    public PnlCu(Cu cu) {
        sInstances.add(this);
        mCu = cu;
        initComponents();
        mCu.addListenerConnection(this);
        CfgSw.addListener(this);
    }

    /**
     * Undoes the constructor's subscriptions plus the log listener, and removes all child
     * components. The panel should receive no further calls afterwards: onRowCountChanged,
     * setSelectedTabbedPaneIndex and calculateStatistics all read the fields nulled here.
     */
    public void clearComponents() {
        this.removeAll();
        CfgSw.removeListener(this);
        mPnlTabLogs.removeListener(this);
        mTabbedPane = null;
        mChildrens = null;
        mNode = null;
        mCu.removeListenerConnection(this);
    }

    /**
     * clearComponents never touches sInstances, so iterating the list while clearing each panel is
     * fine. The list is emptied only after the loop ends.
     */
    public static void reset() {
        for (PnlCu instance : sInstances) {
            instance.clearComponents();
        }
        sInstances.clear();
    }

    public void setListener(IDevice listener) {
        mListener = listener;
    }

    public void setNode(TreeNode node) {
        mNode = node;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in the next
     * calculateStatistics.
     */
    public void setChildrens(List<PnlString> childrens) {
        mChildrens = childrens;
    }

    /**
     * Tab order matters: "Status" becomes index 0 and the log becomes index 1, and
     * onRowCountChanged writes to index 1. The status tab is a three-column grid. The info and
     * site panels span rows 0–1, statistics sit at (2,0) and alarms at (2,1). The measurements
     * panel spans all three columns in row 2, the only row with weight, so the charts absorb the
     * extra height.
     */
    private void initComponents()
    {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // A single cell with weight 1 in both directions lets the tabbed pane fill the whole
        // panel.
        gridBagLayout.rowHeights = new int[] {0};
        gridBagLayout.rowWeights = new double[]{1.0};
        gridBagLayout.columnWidths = new int[] {0};
        gridBagLayout.columnWeights = new double[]{1.0};
        this.setLayout(gridBagLayout);

        mTabbedPane = new JTabbedPane();
        // Each selection change, including one made through setSelectedTabbedPaneIndex, is
        // reported to the listener as the new index.
        mTabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onTabbedPaneChanged();
            }
        });
        GridBagConstraints gbc_TabbedPane = new GridBagConstraints();
        gbc_TabbedPane.fill = GridBagConstraints.BOTH;
        gbc_TabbedPane.gridx = 0;
        gbc_TabbedPane.gridy = 0;
        this.add(mTabbedPane,gbc_TabbedPane);

        JPanel pnlTabMeasurements = new JPanel();
        mTabbedPane.addTab("Status", null, pnlTabMeasurements, null);
        GridBagLayout gbl_pnlTabMeasurements = new GridBagLayout();
        gbl_pnlTabMeasurements.columnWidths = new int[]{0, 0, 0, 0};
        // Row 2, the measurements row, gets at least 60 pixels and all spare vertical space
        // through its 1.0 row weight.
        gbl_pnlTabMeasurements.rowHeights = new int[]{10, 0, 60};
        gbl_pnlTabMeasurements.columnWeights = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
        gbl_pnlTabMeasurements.rowWeights = new double[]{0.0, 0.0, 1.0};
        pnlTabMeasurements.setLayout(gbl_pnlTabMeasurements);

        JPanel pnlCuInfo = new JPanel();
        GridBagConstraints gbc_pnlCuInfo = new GridBagConstraints();
        gbc_pnlCuInfo.gridheight = 2;
        gbc_pnlCuInfo.insets = new Insets(0, 0, 5, 5);
        gbc_pnlCuInfo.fill = GridBagConstraints.BOTH;
        gbc_pnlCuInfo.gridx = 0;
        gbc_pnlCuInfo.gridy = 0;
        pnlTabMeasurements.add(pnlCuInfo, gbc_pnlCuInfo);
        pnlCuInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU info", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        GridBagLayout gbl_pnlCuInfo = new GridBagLayout();
        gbl_pnlCuInfo.columnWidths = new int[] {0,0, 0};
        // Seven rows are used, in order: ID, HW version, SW version, acquisition interval, Ri
        // sampling interval, GSM operator and GSM signal strength. Column 0 holds italic captions
        // and column 1 holds the bold values.
        gbl_pnlCuInfo.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
        gbl_pnlCuInfo.columnWeights = new double[] {0.0,1.0, Double.MIN_VALUE};
        gbl_pnlCuInfo.rowWeights = new double[] {0.0, 0.0,0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        pnlCuInfo.setLayout(gbl_pnlCuInfo);

        JLabel lblCuSerial = new JLabel("ID:");
        lblCuSerial.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblCuSerial = new GridBagConstraints();
        gbc_lblCuSerial.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblCuSerial.insets = new Insets(0, 0, 5, 5);
        gbc_lblCuSerial.gridy = 0;
        gbc_lblCuSerial.gridx = 0;
        pnlCuInfo.add(lblCuSerial, gbc_lblCuSerial);

        JLabel lblCuHwVersion = new JLabel("HW version:");
        lblCuHwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblCuHwVersion = new GridBagConstraints();
        gbc_lblCuHwVersion.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblCuHwVersion.insets = new Insets(0, 0, 5, 5);
        gbc_lblCuHwVersion.gridy = 1;
        gbc_lblCuHwVersion.gridx = 0;
        pnlCuInfo.add(lblCuHwVersion, gbc_lblCuHwVersion);

        JLabel lblCuFwVersion = new JLabel("SW version:");
        lblCuFwVersion.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblCuFwVersion = new GridBagConstraints();
        gbc_lblCuFwVersion.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblCuFwVersion.insets = new Insets(0, 0, 5, 5);
        gbc_lblCuFwVersion.gridy = 2;
        gbc_lblCuFwVersion.gridx = 0;
        pnlCuInfo.add(lblCuFwVersion, gbc_lblCuFwVersion);

        JLabel lblAcquisitionInterval = new JLabel("Acquisition interval:");
        lblAcquisitionInterval.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblAcquisitionInterval = new GridBagConstraints();
        gbc_lblAcquisitionInterval.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblAcquisitionInterval.insets = new Insets(0, 0, 5, 5);
        gbc_lblAcquisitionInterval.gridy = 3;
        gbc_lblAcquisitionInterval.gridx = 0;
        pnlCuInfo.add(lblAcquisitionInterval, gbc_lblAcquisitionInterval);

        // Value labels show "..." until a callback fills them in. The serial comes from the
        // discovery descriptor or a status uid change, the versions from the descriptor, and the
        // intervals from onConfigChanged.
        mLblCuSerial = new JLabel("...");
        mLblCuSerial.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblCuSerial = new GridBagConstraints();
        gbc_LblCuSerial.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblCuSerial.insets = new Insets(0, 0, 5, 0);
        gbc_LblCuSerial.gridy = 0;
        gbc_LblCuSerial.gridx = 1;
        pnlCuInfo.add(mLblCuSerial,gbc_LblCuSerial);

        mLblHwVersion = new JLabel("...");
        mLblHwVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblHwVersion = new GridBagConstraints();
        gbc_LblHwVersion.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblHwVersion.insets = new Insets(0, 0, 5, 0);
        gbc_LblHwVersion.gridy = 1;
        gbc_LblHwVersion.gridx = 1;
        pnlCuInfo.add(mLblHwVersion,gbc_LblHwVersion);

        mLblFwVersion = new JLabel("...");
        mLblFwVersion.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblFwVersion = new GridBagConstraints();
        gbc_LblFwVersion.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblFwVersion.insets = new Insets(0, 0, 5, 0);
        gbc_LblFwVersion.gridy = 2;
        gbc_LblFwVersion.gridx = 1;
        pnlCuInfo.add(mLblFwVersion,gbc_LblFwVersion);

        mLblAcquisitionInterval = new JLabel("...");
        mLblAcquisitionInterval.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblAcquisitionInterval = new GridBagConstraints();
        gbc_LblAcquisitionInterval.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblAcquisitionInterval.insets = new Insets(0, 0, 5, 0);
        gbc_LblAcquisitionInterval.gridy = 3;
        gbc_LblAcquisitionInterval.gridx = 1;
        pnlCuInfo.add(mLblAcquisitionInterval, gbc_LblAcquisitionInterval);

        JLabel lblRisamplingtime = new JLabel("Ri sampling interval:");
        lblRisamplingtime.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblRisamplingtime = new GridBagConstraints();
        gbc_lblRisamplingtime.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblRisamplingtime.insets = new Insets(0, 0, 5, 5);
        gbc_lblRisamplingtime.gridy = 4;
        gbc_lblRisamplingtime.gridx = 0;
        pnlCuInfo.add(lblRisamplingtime, gbc_lblRisamplingtime);

        mLblRisamplingPeriod = new JLabel("...");
        mLblRisamplingPeriod.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblRisamplingPeriod = new GridBagConstraints();
        gbc_LblRisamplingPeriod.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblRisamplingPeriod.insets = new Insets(0, 0, 5, 0);
        gbc_LblRisamplingPeriod.gridy = 4;
        gbc_LblRisamplingPeriod.gridx = 1;
        pnlCuInfo.add(mLblRisamplingPeriod, gbc_LblRisamplingPeriod);

        JLabel lblGsmOperator = new JLabel("GSM operator:");
        lblGsmOperator.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblGsmOperator = new GridBagConstraints();
        gbc_lblGsmOperator.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblGsmOperator.insets = new Insets(0, 0, 5, 5);
        gbc_lblGsmOperator.gridx = 0;
        gbc_lblGsmOperator.gridy = 5;
        pnlCuInfo.add(lblGsmOperator, gbc_lblGsmOperator);

        mLblGsmOperator = new JLabel("...");
        mLblGsmOperator.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblGsmOperator = new GridBagConstraints();
        gbc_LblGsmOperator.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblGsmOperator.insets = new Insets(0, 0, 5, 0);
        gbc_LblGsmOperator.gridx = 1;
        gbc_LblGsmOperator.gridy = 5;
        pnlCuInfo.add(mLblGsmOperator, gbc_LblGsmOperator);

        JLabel lblGsmSigmalStrength = new JLabel("GSM signal strength:");
        lblGsmSigmalStrength.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblGsmSigmalStrength = new GridBagConstraints();
        gbc_lblGsmSigmalStrength.fill = GridBagConstraints.HORIZONTAL;
        // As the last row, it has no bottom inset.
        gbc_lblGsmSigmalStrength.insets = new Insets(0, 0, 0, 5);
        gbc_lblGsmSigmalStrength.gridx = 0;
        gbc_lblGsmSigmalStrength.gridy = 6;
        pnlCuInfo.add(lblGsmSigmalStrength, gbc_lblGsmSigmalStrength);

        mLblGsmSignalStrength = new JLabel("...");
        mLblGsmSignalStrength.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblGsmSignalStrength = new GridBagConstraints();
        gbc_LblGsmSignalStrength.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblGsmSignalStrength.gridx = 1;
        gbc_LblGsmSignalStrength.gridy = 6;
        pnlCuInfo.add(mLblGsmSignalStrength,gbc_LblGsmSignalStrength);

        JPanel pnlSiteInfo = new JPanel();
        GridBagConstraints gbc_pnlSiteInfo = new GridBagConstraints();
        gbc_pnlSiteInfo.gridheight = 2;
        gbc_pnlSiteInfo.insets = new Insets(0, 0, 5, 5);
        gbc_pnlSiteInfo.fill = GridBagConstraints.BOTH;
        gbc_pnlSiteInfo.gridx = 1;
        gbc_pnlSiteInfo.gridy = 0;
        pnlTabMeasurements.add(pnlSiteInfo, gbc_pnlSiteInfo);
        pnlSiteInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Installation info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagLayout gbl_pnlSiteInfo = new GridBagLayout();
        gbl_pnlSiteInfo.columnWidths = new int[]{0, 0, 0};
        gbl_pnlSiteInfo.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
        gbl_pnlSiteInfo.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        // Row 4 is the only row with weight. The address label spans rows 3 and 4, so a multi-line
        // address grows into the spare height.
        gbl_pnlSiteInfo.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        pnlSiteInfo.setLayout(gbl_pnlSiteInfo);

        JLabel lblStringsCount = new JLabel("Strings count:");
        lblStringsCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblStringsCount = new GridBagConstraints();
        gbc_lblStringsCount.anchor = GridBagConstraints.WEST;
        gbc_lblStringsCount.insets = new Insets(0, 0, 5, 5);
        gbc_lblStringsCount.gridx = 0;
        gbc_lblStringsCount.gridy = 0;
        pnlSiteInfo.add(lblStringsCount, gbc_lblStringsCount);

        mLblStringsCount = new JLabel("...");
        mLblStringsCount.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblStringsCount = new GridBagConstraints();
        gbc_LblStringsCount.anchor = GridBagConstraints.WEST;
        gbc_LblStringsCount.fill = GridBagConstraints.VERTICAL;
        gbc_LblStringsCount.insets = new Insets(0, 0, 5, 0);
        gbc_LblStringsCount.gridx = 1;
        gbc_LblStringsCount.gridy = 0;
        pnlSiteInfo.add(mLblStringsCount, gbc_LblStringsCount);

        JLabel lblBatteriesCount = new JLabel("Batteries count:");
        lblBatteriesCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblBatteriesCount = new GridBagConstraints();
        gbc_lblBatteriesCount.anchor = GridBagConstraints.WEST;
        gbc_lblBatteriesCount.insets = new Insets(0, 0, 5, 5);
        gbc_lblBatteriesCount.gridx = 0;
        gbc_lblBatteriesCount.gridy = 1;
        pnlSiteInfo.add(lblBatteriesCount, gbc_lblBatteriesCount);

        mLblBatteriesCount = new JLabel("...");
        mLblBatteriesCount.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_LblBatteriesCount = new GridBagConstraints();
        gbc_LblBatteriesCount.anchor = GridBagConstraints.WEST;
        gbc_LblBatteriesCount.fill = GridBagConstraints.VERTICAL;
        gbc_LblBatteriesCount.insets = new Insets(0, 0, 5, 0);
        gbc_LblBatteriesCount.gridx = 1;
        gbc_LblBatteriesCount.gridy = 1;
        pnlSiteInfo.add(mLblBatteriesCount, gbc_LblBatteriesCount);

        JLabel lblName = new JLabel("Name:");
        lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblName = new GridBagConstraints();
        gbc_lblName.anchor = GridBagConstraints.WEST;
        gbc_lblName.fill = GridBagConstraints.VERTICAL;
        gbc_lblName.insets = new Insets(0, 0, 5, 5);
        gbc_lblName.gridx = 0;
        gbc_lblName.gridy = 2;
        pnlSiteInfo.add(lblName, gbc_lblName);

        mLblSiteName = new JLabel("...");
        mLblSiteName.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblSiteName = new GridBagConstraints();
        gbc_mLblSiteName.anchor = GridBagConstraints.WEST;
        gbc_mLblSiteName.fill = GridBagConstraints.VERTICAL;
        gbc_mLblSiteName.insets = new Insets(0, 0, 5, 0);
        gbc_mLblSiteName.gridx = 1;
        gbc_mLblSiteName.gridy = 2;
        pnlSiteInfo.add(mLblSiteName, gbc_mLblSiteName);

        mLblSiteAddress = new JLabel("...");
        mLblSiteAddress.setFont(new Font("SansSerif", Font.BOLD, 12));
        // The preferred size of 100×20 together with top alignment keeps a multi-line HTML address
        // anchored at the top of its two-row cell.
        mLblSiteAddress.setMaximumSize(new Dimension(-1, -1));
        mLblSiteAddress.setMinimumSize(new Dimension(-1, -1));
        mLblSiteAddress.setPreferredSize(new Dimension(100, 20));
        mLblSiteAddress.setVerticalAlignment(SwingConstants.TOP);
        GridBagConstraints gbc_LblSiteAddress = new GridBagConstraints();
        gbc_LblSiteAddress.anchor = GridBagConstraints.WEST;
        gbc_LblSiteAddress.fill = GridBagConstraints.VERTICAL;
        gbc_LblSiteAddress.gridheight = 2;
        gbc_LblSiteAddress.gridx = 1;
        gbc_LblSiteAddress.gridy = 3;
        pnlSiteInfo.add(mLblSiteAddress,gbc_LblSiteAddress);

        JLabel lblAddress = new JLabel("Address:");
        lblAddress.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblAddress = new GridBagConstraints();
        gbc_lblAddress.anchor = GridBagConstraints.WEST;
        gbc_lblAddress.insets = new Insets(0, 0, 5, 5);
        gbc_lblAddress.fill = GridBagConstraints.VERTICAL;
        gbc_lblAddress.gridx = 0;
        gbc_lblAddress.gridy = 3;
        pnlSiteInfo.add(lblAddress, gbc_lblAddress);

        JPanel pnlStatistics = new JPanel();
        GridBagConstraints gbc_pnlStatistics = new GridBagConstraints();
        gbc_pnlStatistics.insets = new Insets(0, 0, 5, 0);
        gbc_pnlStatistics.fill = GridBagConstraints.BOTH;
        gbc_pnlStatistics.gridx = 2;
        gbc_pnlStatistics.gridy = 0;
        pnlTabMeasurements.add(pnlStatistics, gbc_pnlStatistics);
        pnlStatistics.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Statistics", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagLayout gbl_pnlStatistics = new GridBagLayout();
        // The first column holds the row captions. The Min, Mean and Max columns are each at least
        // 50 pixels wide and share spare width equally. The rows are header, current, voltage and
        // temperature.
        gbl_pnlStatistics.columnWidths = new int[]{0, 50, 50, 50};
        gbl_pnlStatistics.rowHeights = new int[] {0, 0, 0, 0, 0};
        gbl_pnlStatistics.columnWeights = new double[]{0.0, 1.0, 1.0, 1.0};
        gbl_pnlStatistics.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        pnlStatistics.setLayout(gbl_pnlStatistics);

        JLabel lblMin = new JLabel("Min");
        lblMin.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblMin = new GridBagConstraints();
        gbc_lblMin.fill = GridBagConstraints.VERTICAL;
        gbc_lblMin.insets = new Insets(0, 0, 5, 5);
        gbc_lblMin.gridx = 1;
        gbc_lblMin.gridy = 0;
        pnlStatistics.add(lblMin, gbc_lblMin);

        // Despite the variable name, this header sits over the mean column.
        JLabel lblActual = new JLabel("Mean");
        lblActual.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblActual = new GridBagConstraints();
        gbc_lblActual.fill = GridBagConstraints.VERTICAL;
        gbc_lblActual.insets = new Insets(0, 0, 5, 5);
        gbc_lblActual.gridx = 2;
        gbc_lblActual.gridy = 0;
        pnlStatistics.add(lblActual, gbc_lblActual);

        JLabel lblMax = new JLabel("Max");
        lblMax.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblMax = new GridBagConstraints();
        gbc_lblMax.insets = new Insets(0, 0, 5, 0);
        gbc_lblMax.gridx = 3;
        gbc_lblMax.gridy = 0;
        pnlStatistics.add(lblMax, gbc_lblMax);

        JLabel lblCurrent = new JLabel("Current:");
        lblCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblCurrent = new GridBagConstraints();
        gbc_lblCurrent.fill = GridBagConstraints.BOTH;
        gbc_lblCurrent.insets = new Insets(0, 0, 5, 5);
        gbc_lblCurrent.gridx = 0;
        gbc_lblCurrent.gridy = 1;
        pnlStatistics.add(lblCurrent, gbc_lblCurrent);

        mLblStatCurrentMin = new JLabel("...");
        mLblStatCurrentMin.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatCurrentMin = new GridBagConstraints();
        gbc_mLblStatCurrentMin.insets = new Insets(0, 0, 5, 5);
        gbc_mLblStatCurrentMin.gridx = 1;
        gbc_mLblStatCurrentMin.gridy = 1;
        pnlStatistics.add(mLblStatCurrentMin, gbc_mLblStatCurrentMin);

        mLblStatCurrentMean = new JLabel("...");
        mLblStatCurrentMean.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatCurrentMean = new GridBagConstraints();
        gbc_mLblStatCurrentMean.insets = new Insets(0, 0, 5, 5);
        gbc_mLblStatCurrentMean.gridx = 2;
        gbc_mLblStatCurrentMean.gridy = 1;
        pnlStatistics.add(mLblStatCurrentMean, gbc_mLblStatCurrentMean);

        mLblStatCurrentMax = new JLabel("...");
        mLblStatCurrentMax.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatCurrentMax = new GridBagConstraints();
        gbc_mLblStatCurrentMax.insets = new Insets(0, 0, 5, 0);
        gbc_mLblStatCurrentMax.gridx = 3;
        gbc_mLblStatCurrentMax.gridy = 1;
        pnlStatistics.add(mLblStatCurrentMax, gbc_mLblStatCurrentMax);

        JLabel lblVoltage = new JLabel("Voltage:");
        lblVoltage.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblVoltage = new GridBagConstraints();
        gbc_lblVoltage.fill = GridBagConstraints.BOTH;
        gbc_lblVoltage.insets = new Insets(0, 0, 5, 5);
        gbc_lblVoltage.gridx = 0;
        gbc_lblVoltage.gridy = 2;
        pnlStatistics.add(lblVoltage, gbc_lblVoltage);

        mLblStatVoltageMin = new JLabel("...");
        mLblStatVoltageMin.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatVoltMin = new GridBagConstraints();
        gbc_mLblStatVoltMin.fill = GridBagConstraints.VERTICAL;
        gbc_mLblStatVoltMin.insets = new Insets(0, 0, 5, 5);
        gbc_mLblStatVoltMin.gridx = 1;
        gbc_mLblStatVoltMin.gridy = 2;
        pnlStatistics.add(mLblStatVoltageMin, gbc_mLblStatVoltMin);

        mLblStatVoltageMean = new JLabel("...");
        mLblStatVoltageMean.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatVoltMean = new GridBagConstraints();
        gbc_mLblStatVoltMean.insets = new Insets(0, 0, 5, 5);
        gbc_mLblStatVoltMean.gridx = 2;
        gbc_mLblStatVoltMean.gridy = 2;
        pnlStatistics.add(mLblStatVoltageMean, gbc_mLblStatVoltMean);

        mLblStatVoltageMax = new JLabel("...");
        mLblStatVoltageMax.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatVoltMax = new GridBagConstraints();
        gbc_mLblStatVoltMax.insets = new Insets(0, 0, 5, 0);
        gbc_mLblStatVoltMax.gridx = 3;
        gbc_mLblStatVoltMax.gridy = 2;
        pnlStatistics.add(mLblStatVoltageMax, gbc_mLblStatVoltMax);

        JLabel lblTemperature = new JLabel("Temperature:");
        lblTemperature.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblTemperature = new GridBagConstraints();
        gbc_lblTemperature.insets = new Insets(0, 0, 0, 5);
        gbc_lblTemperature.gridx = 0;
        gbc_lblTemperature.gridy = 3;
        pnlStatistics.add(lblTemperature, gbc_lblTemperature);

        mLblStatTemperatureMin = new JLabel("...");
        mLblStatTemperatureMin.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatTempMin = new GridBagConstraints();
        gbc_mLblStatTempMin.insets = new Insets(0, 0, 0, 5);
        gbc_mLblStatTempMin.gridx = 1;
        gbc_mLblStatTempMin.gridy = 3;
        pnlStatistics.add(mLblStatTemperatureMin, gbc_mLblStatTempMin);

        mLblStatTemperatureMean = new JLabel("...");
        mLblStatTemperatureMean.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatTempMean = new GridBagConstraints();
        gbc_mLblStatTempMean.insets = new Insets(0, 0, 0, 5);
        gbc_mLblStatTempMean.gridx = 2;
        gbc_mLblStatTempMean.gridy = 3;
        pnlStatistics.add(mLblStatTemperatureMean, gbc_mLblStatTempMean);

        mLblStatTemperatureMax = new JLabel("...");
        mLblStatTemperatureMax.setFont(new Font("SansSerif", Font.BOLD, 12));
        GridBagConstraints gbc_mLblStatTempMax = new GridBagConstraints();
        gbc_mLblStatTempMax.gridx = 3;
        gbc_mLblStatTempMax.gridy = 3;
        pnlStatistics.add(mLblStatTemperatureMax, gbc_mLblStatTempMax);

        JPanel pnlAlarms = new JPanel();
        pnlAlarms.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Alarms", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnlAlarms = new GridBagConstraints();
        gbc_pnlAlarms.insets = new Insets(0, 0, 5, 0);
        gbc_pnlAlarms.fill = GridBagConstraints.BOTH;
        gbc_pnlAlarms.gridx = 2;
        gbc_pnlAlarms.gridy = 1;
        // Placed under the statistics panel in column 2. The two alarm panels share its single row
        // side by side.
        pnlTabMeasurements.add(pnlAlarms, gbc_pnlAlarms);
        GridBagLayout gbl_pnlAlarms = new GridBagLayout();
        gbl_pnlAlarms.columnWidths = new int[]{0, 0, 0};
        gbl_pnlAlarms.rowHeights = new int[] {0};
        gbl_pnlAlarms.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
        gbl_pnlAlarms.rowWeights = new double[]{1.0};
        pnlAlarms.setLayout(gbl_pnlAlarms);

        // onConnectionCuStatusUpdate rewrites this panel's text to add the battery voltage while
        // the power-down alarm is set.
        mPnlAlarmPowerFailure = new PnlAlarm("Power failure");
        GridBagConstraints gbc_PnlAlarmsPowerFailure = new GridBagConstraints();
        gbc_PnlAlarmsPowerFailure.fill = GridBagConstraints.HORIZONTAL;
        gbc_PnlAlarmsPowerFailure.gridx = 0;
        gbc_PnlAlarmsPowerFailure.gridy = 0;
        pnlAlarms.add(mPnlAlarmPowerFailure, gbc_PnlAlarmsPowerFailure);

        mPnlAlarmSdCard = new PnlAlarm("SD card failure");
        GridBagConstraints gbc_PnlAlarmSdCard = new GridBagConstraints();
        gbc_PnlAlarmSdCard.fill = GridBagConstraints.HORIZONTAL;
        gbc_PnlAlarmSdCard.gridx = 1;
        gbc_PnlAlarmSdCard.gridy = 0;
        pnlAlarms.add(mPnlAlarmSdCard, gbc_PnlAlarmSdCard);

        mPnlMeasurements = new JPanel();
        GridBagConstraints gbc_PnlMeasurements = new GridBagConstraints();
        gbc_PnlMeasurements.fill = GridBagConstraints.BOTH;
        gbc_PnlMeasurements.gridwidth = 3;
        gbc_PnlMeasurements.gridx = 0;
        gbc_PnlMeasurements.gridy = 2;
        pnlTabMeasurements.add(mPnlMeasurements,gbc_PnlMeasurements);
        mPnlMeasurements.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Measurements", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        mChartVoltage = new JBarChart();
        mChartVoltage.setMinMaxRoundValue(20);
        mChartVoltage.setMajorVerticalTickCount(5);
        mChartVoltage.setSmallestYrange(Integer.MAX_VALUE, 20.0);
        mChartVoltage.setBiggestYrange(0, Integer.MAX_VALUE);
        // The Y_AXIS BoxLayout stacks the voltage chart above the current chart, in the order they
        // are added.
        mPnlMeasurements.setLayout(new BoxLayout(mPnlMeasurements, BoxLayout.Y_AXIS));
        mChartVoltage.setTitle("Strings Voltage");
        mPnlMeasurements.add(mChartVoltage);
        mChartCurrent = new JBarChart();
        mChartCurrent.setMinMaxRoundValue(5);
        mChartCurrent.setMajorVerticalTickCount(5);
        mChartCurrent.setSmallestYrange(-5.0, 5.0);
        mChartCurrent.setTitle("Strings Current");
        mPnlMeasurements.add(mChartCurrent);

        // Needs mCu already set. Registering as listener is what makes onRowCountChanged rename
        // the tab from its initial "Log (0)".
        mPnlTabLogs = new PnlLog(mCu);
        mPnlTabLogs.addListener(this);
        mTabbedPane.addTab("Log (0)", null, mPnlTabLogs, null);
    }

    /**
     * mCuStatistics starts as null and is set only by calculateStatistics, so that method must
     * have run at least once before this one. A child without samples or string statistics gets a
     * 0.0 bar for the missing value.
     */
    private void updateStatistics() {
        // Currents get one decimal and an "A" suffix, voltages two decimals and a "V" suffix. For
        // example, 13.5 renders as "13.50V" and -2.34 as "-2.3A".
        mLblStatCurrentMin.setText(String.format("%.1fA", mCuStatistics.getCurrentMin()));
        mLblStatCurrentMax.setText(String.format("%.1fA", mCuStatistics.getCurrentMax()));
        mLblStatCurrentMean.setText(String.format("%.1fA", mCuStatistics.getCurrentMean()));
        mLblStatVoltageMin.setText(String.format("%.2fV", mCuStatistics.getVoltageMin()));
        mLblStatVoltageMax.setText(String.format("%.2fV", mCuStatistics.getVoltageMax()));
        mLblStatVoltageMean.setText(String.format("%.2fV", mCuStatistics.getVoltageMean()));
        // mCuStatistics is never converted in place; only the displayed text is. This lets
        // onIsShowFahreneitChanged re-render in the other unit without recalculating.
        if (CfgSw.isShowFahreneit()) {
            mLblStatTemperatureMin.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mCuStatistics.getTemperatureMin())));
            mLblStatTemperatureMax.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mCuStatistics.getTemperatureMax())));
            mLblStatTemperatureMean.setText(String.format("%.1f°F", DataConvert.celsiusToFahreneit(mCuStatistics.getTemperatureMean())));
        } else {
            mLblStatTemperatureMin.setText(String.format("%.1f°C", mCuStatistics.getTemperatureMin()));
            mLblStatTemperatureMax.setText(String.format("%.1f°C", mCuStatistics.getTemperatureMax()));
            mLblStatTemperatureMean.setText(String.format("%.1f°C", mCuStatistics.getTemperatureMean()));
        }

        // Fresh lists are built on every call, so each chart receives a complete new bar set
        // instead of changes to the previous one.
        CopyOnWriteArrayList<JBarChart.ChartBar> barsVoltage = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<JBarChart.ChartBar> barsCurrent = new CopyOnWriteArrayList<>();

        // The one-based bar label is the child's position in mChildrens, not an identifier taken
        // from the child.
        int ii = 1;
        for(PnlString pnl : mChildrens) {
            PnlString.StringStatistics stringStatistics = pnl.getStringStatistics();
            SampleDataIdam samples = pnl.getSamples();
            double voltage = (stringStatistics != null) ? stringStatistics.getVoltageTotal() : 0.0;
            // The bar uses each string's actual current, the same value calculateStatistics
            // averages into the mean label.
            double current = (samples != null) ? samples.getCurrentActual() : 0.0;
            Color colorCurrent = null;
            AlarmsIdam alarms = pnl.getAlarms();
            // Red is chosen only when alarms is non-null. A link-down string with null alarms
            // keeps the default null color, and voltage bars always pass null.
            if (alarms != null) {
                if (alarms.isAlarmOverChargeCurrent() || alarms.isAlarmOverDischargeCurrent() || pnl.isLinkDown()) {
                    colorCurrent = Color.RED;
                }
            }
            // The HTML label shows the italic index and the bold value. For example, the third
            // child at 52.8 gives "<html><i>3</i>: <b>52.80V</b></html>".
            barsVoltage.add(new JBarChart.ChartBar(String.format("<html><i>%s</i>: <b>%.2fV</b></html>", ii, voltage), voltage, null));
            barsCurrent.add(new JBarChart.ChartBar(String.format("<html><i>%s</i>: <b>%.1fA</b></html>", ii, current), current, colorCurrent));
            ii++;
        }
        mChartVoltage.setBars(barsVoltage);
        mChartCurrent.setBars(barsCurrent);
        // The cast relies on the TitledBorder set on mPnlMeasurements in initComponents. Changing
        // a border's title does not repaint anything, so repaint is called explicitly.
        if (mRtc != null) {
            ((TitledBorder)this.mPnlMeasurements.getBorder()).setTitle("Measurements (Last samples on " + mRtc.toString() +")");
            this.mPnlMeasurements.repaint();
        }
    }

    /**
     * Each child recalculates its own statistics first, so getSamples and getStringStatistics
     * return fresh values. Current uses every child with samples. Voltage and temperature use only
     * children that also have string statistics, each group with its own first-flag and counter.
     * Example: two children with actual currents 2.0 and -1.0 and total voltages 52.0 and 54.0
     * give current mean 0.5, voltage min 52, max 54 and mean 53.
     */
    public void calculateStatistics() {
        CuStatistics cuStatistics = new CuStatistics();
        boolean isDataFirst = true;
        boolean isStatisticsFirst = true;
        int dataCount = 0;
        int statisticsCount = 0;
        for(PnlString pnl : mChildrens) {
            pnl.calculateStatistics();
            SampleDataIdam samples = pnl.getSamples();
            if (samples != null) {
                // Current
                if (isDataFirst) {
                    // The first child seeds min and max. Starting from the 0.0 defaults would pin
                    // the minimum at 0 whenever every current is positive.
                    isDataFirst = false;
                    cuStatistics.setCurrentMin(samples.getCurrentMin());
                    cuStatistics.setCurrentMax(samples.getCurrentMax());
                    // Until the division after the loop, the mean fields hold running sums.
                    cuStatistics.setCurrentMean(samples.getCurrentActual());
                } else {
                    if (cuStatistics.getCurrentMin() > samples.getCurrentMin()) { cuStatistics.setCurrentMin(samples.getCurrentMin()); }
                    if (cuStatistics.getCurrentMax() < samples.getCurrentMax()) { cuStatistics.setCurrentMax(samples.getCurrentMax()); }
                    cuStatistics.setCurrentMean(cuStatistics.getCurrentMean() + samples.getCurrentActual());
                }
                // Counts every child with samples, even one whose string statistics are null.
                dataCount++;
                // Voltage & temperature
                PnlString.StringStatistics stringStatistics = pnl.getStringStatistics();
                // This check is nested inside the samples check, so string statistics of a child
                // without samples are ignored.
                if (stringStatistics != null) {
                    if (isStatisticsFirst) {
                        isStatisticsFirst = false;
                        cuStatistics.setVoltageMin(stringStatistics.getVoltageTotal());
                        cuStatistics.setVoltageMax(stringStatistics.getVoltageTotal());
                        cuStatistics.setVoltageMean(stringStatistics.getVoltageTotal());
                        cuStatistics.setTemperatureMin(stringStatistics.getTemperatureMin());
                        cuStatistics.setTemperatureMax(stringStatistics.getTemperatureMax());
                        cuStatistics.setTemperatureMean(stringStatistics.getTemperatureMean());
                    } else {
                        if (cuStatistics.getVoltageMin() > stringStatistics.getVoltageTotal()) { cuStatistics.setVoltageMin(stringStatistics.getVoltageTotal()); }
                        if (cuStatistics.getVoltageMax() < stringStatistics.getVoltageTotal()) { cuStatistics.setVoltageMax(stringStatistics.getVoltageTotal()); }
                        cuStatistics.setVoltageMean(cuStatistics.getVoltageMean() + stringStatistics.getVoltageTotal());
                        // Temperature min and max come from the per-string extremes. The
                        // temperature mean is the unweighted average of per-string means, whatever
                        // the battery count in each string.
                        if (cuStatistics.getTemperatureMin() > stringStatistics.getTemperatureMin()) { cuStatistics.setTemperatureMin(stringStatistics.getTemperatureMin()); }
                        if (cuStatistics.getTemperatureMax() < stringStatistics.getTemperatureMax()) { cuStatistics.setTemperatureMax(stringStatistics.getTemperatureMax()); }
                        cuStatistics.setTemperatureMean(cuStatistics.getTemperatureMean() + stringStatistics.getTemperatureMean());
                    }
                    statisticsCount++;
                }
            }
        }
        // Dividing only for a positive count avoids 0/0 producing NaN. With no contributing
        // children the means stay at the 0.0 defaults, like min and max.
        if (dataCount > 0) {
            cuStatistics.setCurrentMean(cuStatistics.getCurrentMean() / dataCount);
        }
        if (statisticsCount > 0) {
            cuStatistics.setVoltageMean(cuStatistics.getVoltageMean() / statisticsCount);
            cuStatistics.setTemperatureMean(cuStatistics.getTemperatureMean() / statisticsCount);
        }
        // Assigned before updateStatistics, which reads the field rather than taking a parameter.
        mCuStatistics = cuStatistics;
        updateStatistics();
    }

    /**
     * A null cfg changes nothing. For example, a refresh time of 900 shows "15m", while 90
     * truncates to "1m".
     */
    public void onConfigChanged(CfgSystem cfg) {
        if (cfg != null) {
            mLblBatteriesCount.setText("" + cfg.getCu().getDamCount());
            mLblStringsCount.setText("" + cfg.getCu().getStringCount());
            mLblAcquisitionInterval.setText((cfg.getCu().getRefreshTime() / 60) + "m");
            String str = "";
            // Splits the period into hours and remainder minutes. 150 gives "2h30m", 120 gives
            // "2h", 45 gives "45m", and 0 or any negative value gives "0".
            int hours = cfg.getCu().getRiSamplingPeriod() / 60;
            int minutes = cfg.getCu().getRiSamplingPeriod() % 60;
            if (hours > 0) {
                str += hours + "h";
            }
            if (minutes > 0) {
                str += minutes + "m";
            }
            if (str.length() <= 0) {
                str = "0";

            }
            mLblRisamplingPeriod.setText(str);
        }
        if (cfg != null) {
            mLblSiteName.setText(cfg.getCu().getSiteName());
            String str = cfg.getCu().getAddress();
            // JLabel renders only HTML line breaks, so "A\nB" becomes "<html>A<br>B</html>" and
            // shows on two lines.
            str = str.replace("\n", "<br>");
            mLblSiteAddress.setText("<html>" + str + "</html>");
        }
    }

    public void onEvent(Event event) {
        // The log panel's resulting row-count change comes back through onRowCountChanged.
        mPnlTabLogs.addEvent(event);
    }

    @Override
    public void onRowCountChanged(int count) {
        // Index 1 is the log tab, the second one added in initComponents.
        mTabbedPane.setTitleAt(1, "Log (" + count + ")");
    }

    /**
     * The node is redrawn only when the alarm set actually differs, since toString picks its icon
     * from mAlarms. Both alarm panels are refreshed on every call whether or not anything changed.
     */
    public void onAlarmsUpdate(AlarmsCu alarms) {
        if (!mAlarms.isEqual(alarms)) {
            mAlarms = alarms;
            if (mListener != null) {
                mListener.onRedrawNode(mNode);
            }
        }
        mPnlAlarmPowerFailure.setErrorState(mAlarms.isAlarmPowerDown());
        mPnlAlarmSdCard.setErrorState(mAlarms.isAlarmSdCard());
    }

    private void onTabbedPaneChanged() {
        if (mListener != null) {
            // getSelectedIndex is -1 if no tab is selected.
            mListener.onTabbedPaneViewChanged(mTabbedPane.getSelectedIndex());
        }
    }

    public void setSelectedTabbedPaneIndex(int index) {
        mTabbedPane.setSelectedIndex(index);
    }

    /**
     * Keeps the sample time with the highest counter. Equal or older times are ignored. The
     * display is not refreshed here; the new time appears in the title at the next
     * updateStatistics.
     */
    public void onSamplesReceived(Rtc rtc) {
        if(mRtc == null) {
            mRtc = rtc;
        } else {
            if (rtc.getRtcCounter() > mRtc.getRtcCounter()) {
                mRtc = rtc;
            }
        }
    }

    public void onDiscoveryDescriptorReceived(DiscoverDescriptor descriptor) {
        // The serial shown here can later be replaced by the hex uid from a status update.
        mLblCuSerial.setText(descriptor.getSerialString());
        mLblFwVersion.setText(descriptor.getFwVersion().toString());
        mLblHwVersion.setText(descriptor.getHwVersion().toString());
        if (mListener != null) {
            mListener.onRedrawNode(mNode);
        }
    }

    @Override
    public String toString() {
        String iconPath;
        if (mAlarms.isAlarm()) {
            iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/cu-r.png").toString();
        } else {
            iconPath = this.getClass().getResource("/com/ixnorel/bm4/resources/images/cu-g.png").toString();
        }
        return DataConvert.getHtmlIconWithTextOrizontal(iconPath, mCu.getSerial());
    }

    @Override
    public void onConnectionCu(Com com, boolean isConnected) {
    }

    @Override
    public void onConnectionCuStatusUpdate(StatusCu status) {
        // On a uid change, the new value is stored in the descriptor and shown as eight uppercase
        // hex digits, so 0x1A2B displays as "00001A2B". The tree node is then redrawn.
        if (mCu.getCom().getDescriptor().getUid() != status.getUid()) {
            mCu.getCom().getDescriptor().setUid(status.getUid());
            mLblCuSerial.setText(String.format("%08X", status.getUid()));
            if (mListener != null) {
                mListener.onRedrawNode(mNode);
            }
        }
        // A minus sign is prepended to the dBm value, so a reading of 75 displays as "[-75dbm]".
        mLblGsmSignalStrength.setText(status.getSignalStrengthString() + " [-" + status.getGsmSignalStrengthDbm() +"dbm]");
        if(status.getGsmOperatorName().length() > 0) {
            mLblGsmOperator.setText(status.getGsmOperatorName());
        } else {
            mLblGsmOperator.setText("No network");
        }
        // Relies on mAlarms from the last onAlarmsUpdate. The battery voltage appears only while
        // the power-down alarm is set, for example "Power failure [Vbatt=11.8V]" for 11.84.
        if(mAlarms.isAlarmPowerDown()) {
            mPnlAlarmPowerFailure.setText(String.format("Power failure [Vbatt=%.1fV]", status.getVbat()));
        } else {
            mPnlAlarmPowerFailure.setText("Power failure");
        }
    }

    @Override
    public void onConnectionCuDisconnected(Com com) {
    }

    @Override
    public void onIsShowFahreneitChanged() {
        // Skipped until calculateStatistics has produced values, since updateStatistics
        // dereferences mCuStatistics.
        if (mCuStatistics != null) {
            updateStatistics();
        }
    }

    /**
     * Plain value holder whose fields all start at 0.0. In calculateStatistics, the three mean
     * fields briefly hold sums before they are divided.
     */
    public static class CuStatistics {
        double mVoltageMin = 0.0;
        double mVoltageMax = 0.0;
        double mVoltageMean = 0.0;
        double mTemperatureMin = 0.0;
        double mTemperatureMax = 0.0;
        double mTemperatureMean = 0.0;
        double mCurrentMin = 0.0;
        double mCurrentMax = 0.0;
        double mCurrentMean = 0.0;
        public double getVoltageMin() {
            return mVoltageMin;
        }
        public void setVoltageMin(double voltageMin) {
            mVoltageMin = voltageMin;
        }
        public double getVoltageMax() {
            return mVoltageMax;
        }
        public void setVoltageMax(double voltageMax) {
            mVoltageMax = voltageMax;
        }
        public double getVoltageMean() {
            return mVoltageMean;
        }
        public void setVoltageMean(double voltageMean) {
            mVoltageMean = voltageMean;
        }
        public double getTemperatureMin() {
            return mTemperatureMin;
        }
        public void setTemperatureMin(double temperatureMin) {
            mTemperatureMin = temperatureMin;
        }
        public double getTemperatureMax() {
            return mTemperatureMax;
        }
        public void setTemperatureMax(double temperatureMax) {
            mTemperatureMax = temperatureMax;
        }
        public double getTemperatureMean() {
            return mTemperatureMean;
        }
        public void setTemperatureMean(double temperatureMean) {
            mTemperatureMean = temperatureMean;
        }
        public double getCurrentMin() {
            return mCurrentMin;
        }
        public void setCurrentMin(double currentMin) {
            mCurrentMin = currentMin;
        }
        public double getCurrentMax() {
            return mCurrentMax;
        }
        public void setCurrentMax(double currentMax) {
            mCurrentMax = currentMax;
        }
        public double getCurrentMean() {
            return mCurrentMean;
        }
        public void setCurrentMean(double currentMean) {
            mCurrentMean = currentMean;
        }
    }

    @Override
    public JPopupMenu getPopupMenu() {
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
        if (CfgSw.isDevelopperMode()) {
            JMenuItem menuUpdateAllDevices = new JMenuItem("Update all devices");
            menuUpdateAllDevices.setEnabled(mListener.isConnected() && !mListener.isUpdateInProgress());
            menuUpdateAllDevices.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mListener.onUpdateAll();
                }
            });
            popupMenu.add(menuUpdateAllDevices);
            JMenuItem menuUpdateWevserverFiles = new JMenuItem("Update webserver files");
            menuUpdateWevserverFiles.setEnabled(mListener.isConnected() && !mListener.isUpdateInProgress());
            menuUpdateWevserverFiles.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mListener.onUpdateWebserverFiles();
                }
            });
            popupMenu.add(menuUpdateWevserverFiles);
        }
        return popupMenu;
    }
}
