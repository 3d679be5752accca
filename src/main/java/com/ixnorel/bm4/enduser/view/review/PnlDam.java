/*
 * Displays and exports the logged measurements of one DAM over a chosen range of whole days, next
 * to the nominal data of its battery. The constructor reads the DAM's string index and battery
 * index from the configuration, then builds the option, data, battery, chart and trace-tab panels.
 * Seven FastTimeSeries are bound to the PnlResult charts through TraceControl objects. setParent
 * later adds the parent string's trace controls, and must run before onBtnLoadClick, which reads
 * mParent at once. Loading runs on a worker thread through the parent, which reaches loadData, and
 * the results are handed back to the event thread.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.Rtc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.data.time.Second;

/**
 * Registers itself in initComponents as listener of its three child panels, so button clicks,
 * check box changes and plot redraws all come back through the overridden callbacks below.
 */
public class PnlDam extends JPanel implements PnlSelectData.IPnlData, PnlPlotOptions.IPnlPlotOptions,
        PnlResult.IPnlResult {

    private static final long serialVersionUID = 6139984910903088459L;

    private final DatabaseConnector mDbConnector;
    private final Database mDb;
    /**
     * Index into the configuration's DAM array; used for the database queries, the CSV export and
     * the uid shown by toString.
     */
    private final int mDamIndex;
    /**
     * Index into the configuration's battery array, read once from this DAM's configuration entry
     * and used only to fill the battery info panel.
     */
    private final int mBatteryIndex;

    /**
     * Sizes mSeries and the array built by getTracesCtrl; the TRACE_INDEX constants name the same
     * positions that getTracesCtrl fills with the literals 0 to 6.
     */
    public final static int TRACES_COUNT = 7;
    public final static int TRACE_INDEX_VOLTAGE_AVERAGE = 0;
    public final static int TRACE_INDEX_VOLTAGE_MIN = 1;
    public final static int TRACE_INDEX_VOLTAGE_MAX = 2;
    public final static int TRACE_INDEX_TEMPERATURE_AVERAGE = 3;
    public final static int TRACE_INDEX_TEMPERATURE_MIN = 4;
    public final static int TRACE_INDEX_TEMPERATURE_MAX = 5;
    public final static int TRACE_INDEX_RI = 6;

    /**
     * Total number of traces rows in the trace panels
     */
    public final static int TRACE_ROWS = 3;

    /**
     * One series per measurement kind, in TRACE_INDEX order; loadData fills entry k from entry k
     * of the connector's result array.
     */
    private final FastTimeSeries mSeries[] = new FastTimeSeries[TRACES_COUNT];
    /**
     * Labels for the trace controls; the series keys also use them, with the DAM id appended.
     */
    private final String mSeriesNames[] = { "U average", "U min", "U max", "T average", "T min", " T max", "Ri" };

    /**
     * Starts as an empty array. setParent replaces it with the parent string's controls, drawn on
     * this panel's chart.
     */
    private TraceControl mTracesCtrlString[];
    private TraceControl mTracesCtrlDam[];

    private PnlSelectData mPnlSelectData;
    private PnlPlotOptions mPnlPlotOptions;
    private PnlResult mPnlResult;

    /**
     * Assigned only by setParent; used to size the progress bar and to load data for the whole
     * string.
     */
    private PnlString mParent;

    /**
     * Rebuilt by setParent. The cursor tab must stay at index 1, because onPlotChanged rewrites
     * that tab's title.
     */
    private JTabbedPane mTracesTabbedPane;

    /**
     * Zero-based in the configuration and shown plus one, while mStringPosition is shown as is:
     * index 0 at position 3 gives "DAM #1.3".
     */
    private final int mStringIndex;
    private final int mStringPosition;

    /**
     * Per-class user preference node; the CSV export keeps its last folder in it under
     * "KEY_LAST_PATH".
     */
    private final Preferences mPrefs = Preferences.userRoot().node(getClass().getName());

    /**
     * Progress bar owned by the caller; onBtnLoadClick sets it up, advances it and hides it again.
     */
    private final JProgressBar mProgress;

    /**
     * Create the panel.
     */
    public PnlDam(DatabaseConnector dbConnector, Database db, int index, int stringPosition, JProgressBar progress)
    {
        mDbConnector = dbConnector;
        mDb = db;
        mDamIndex = index;
        mStringPosition = stringPosition;
        // mDamIndex must be a valid index into getDams(); the string and battery indices come from
        // that DAM's entry.
        mStringIndex = mDb.getCfg().getDams()[mDamIndex].getStringIndex();
        mBatteryIndex = mDb.getCfg().getDams()[mDamIndex].getBatteryIndex();
        mProgress = progress;
        // Must run last, because the layout code reads mStringIndex, mStringPosition and
        // mBatteryIndex.
        initComponents();
    }

    private void initComponents() {

        // Outer grid with a single cell that takes all extra space, so pnlMain fills the panel.
        GridBagLayout gbl_pnlPlot = new GridBagLayout();
        gbl_pnlPlot.columnWidths = new int[] { 0, 0 };
        gbl_pnlPlot.rowHeights = new int[] { 0, 0 };
        gbl_pnlPlot.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gbl_pnlPlot.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
        setLayout(gbl_pnlPlot);

        JPanel pnlMain = new JPanel();
        GridBagConstraints gbc_pnlMain = new GridBagConstraints();
        gbc_pnlMain.fill = GridBagConstraints.BOTH;
        gbc_pnlMain.gridx = 0;
        gbc_pnlMain.gridy = 0;
        add(pnlMain, gbc_pnlMain);

        // Column 0 is fixed at 180 pixels for plot options and data selection, and column 1 takes
        // the extra width. Only row 2, the result chart, takes extra height.
        GridBagLayout gbl_pnlMain = new GridBagLayout();
        gbl_pnlMain.columnWidths = new int[] { 180, 0 };
        gbl_pnlMain.rowHeights = new int[] { 0, 168, 0 };
        gbl_pnlMain.columnWeights = new double[] { 0.0, 1.0 };
        gbl_pnlMain.rowWeights = new double[] { 0.0, 0.0, 1.0 };
        pnlMain.setLayout(gbl_pnlMain);

        mPnlSelectData = new PnlSelectData();
        mPnlSelectData.getLblName().setText(mDb.getName());
        mPnlSelectData.addListener(this);
        // The date pickers start at the oldest and newest records of the database.
        mPnlSelectData.setDateFrom(mDb.getOlder().getDate());
        mPnlSelectData.setDateTo(mDb.getYounger().getDate());
        mPnlSelectData.getBtnExporToCsvFile().setText("Export DAM measures to CSV");
        mPnlSelectData.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Data",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnlData = new GridBagConstraints();
        gbc_pnlData.fill = GridBagConstraints.BOTH;
        gbc_pnlData.gridx = 0;
        gbc_pnlData.gridy = 1;
        pnlMain.add(mPnlSelectData, gbc_pnlData);

        mPnlPlotOptions = new PnlPlotOptions();
        mPnlPlotOptions.addListener(this);

        mPnlPlotOptions.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Plot Options",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnl = new GridBagConstraints();
        gbc_pnl.fill = GridBagConstraints.BOTH;
        gbc_pnl.gridx = 0;
        gbc_pnl.gridy = 0;
        pnlMain.add(mPnlPlotOptions, gbc_pnl);

        JPanel pnlBatteryInfo = getPnlBatteryInfo();
        pnlBatteryInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery Info",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnlBattery = new GridBagConstraints();
        gbc_pnlBattery.fill = GridBagConstraints.BOTH;
        gbc_pnlBattery.gridx = 1;
        gbc_pnlBattery.gridy = 0;
        pnlMain.add(pnlBatteryInfo, gbc_pnlBattery);

        // The chart panel owns the renderers, datasets and axes that every TraceControl binds to.
        mPnlResult = new PnlResult(mDb.getCfg());
        mPnlResult.addListener(this);

        mPnlResult.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.gridwidth = 2;
        gbc_panel.fill = GridBagConstraints.BOTH;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 2;
        pnlMain.add(mPnlResult, gbc_panel);

        // The series must exist before getTracesCtrl, which passes them into the TraceControl
        // constructors. Keys look like "U average DAM #1.3".
        for (int i = 0; i < mSeries.length; i++) {
            mSeries[i] = new FastTimeSeries(mSeriesNames[i] + " DAM #" + (mStringIndex + 1) + "." + mStringPosition);
        }

        // Empty until setParent supplies the string's controls; the first tab build therefore
        // shows an empty string group.
        this.mTracesCtrlString = new TraceControl[0];
        this.mTracesCtrlDam = getTracesCtrl(mPnlResult);

        JPanel pnlView = new JPanel();
        pnlView.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "View",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_pnlView = new GridBagConstraints();
        gbc_pnlView.fill = GridBagConstraints.BOTH;
        gbc_pnlView.gridx = 1;
        gbc_pnlView.gridy = 1;
        pnlMain.add(pnlView, gbc_pnlView);
        pnlView.setLayout(new BorderLayout(0, 0));

        // pnlView uses a BorderLayout, so the tabbed pane is added to its centre and
        // gbc_tabbedPane takes no part in the layout.
        mTracesTabbedPane = new JTabbedPane(JTabbedPane.TOP);
        GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
        gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
        gbc_tabbedPane.fill = GridBagConstraints.BOTH;
        gbc_tabbedPane.gridx = 2;
        gbc_tabbedPane.gridy = 0;
        pnlView.add(mTracesTabbedPane);
        mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
        mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);

        // Brings the chart in line with the starting check box states of the plot options.
        onCheckDrawLineStateChanged();
        onCheckDrawPointsStateChanged();
        onCheckDrawCursorStateChanged();
    }

    /**
     * Detaches the child components; the series, the trace controls and the listener registrations
     * stay in place.
     */
    public void dispose() {
        removeAll();
    }

    /**
     * Builds the "Traces" tab: a row that scrolls only sideways, with the DAM group first and the
     * string group second. setParent calls it again to include the string's controls.
     */
    private JPanel getPnlSelectTraces() {
        JPanel pnlSelectTraces = new JPanel();
        pnlSelectTraces.setBorder(null);
        pnlSelectTraces.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlSelectTraces.add(scrollPane);

        JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
        pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

        JPanel pnlDam = getPnlDamSelectTraces();
        pnlDam.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #"+(mStringIndex + 1)+"."+mStringPosition,
                        TitledBorder.LEADING, TitledBorder.TOP, null, null));
        pnlScrollable.add(pnlDam);

        JPanel pnlIdam = getPnlIdamSelectTraces();
        pnlIdam.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (mStringIndex+ 1), TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        pnlScrollable.add(pnlIdam);

        return pnlSelectTraces;
    }

    /**
     * Places the string trace panels column by column in TRACE_ROWS rows; with an empty control
     * array the panel stays empty.
     */
    private JPanel getPnlIdamSelectTraces() {
        JPanel pnlIdamSelectTraces = new JPanel();
        GridBagLayout gbl_pnlIdamSelectTraces = new GridBagLayout();
        gbl_pnlIdamSelectTraces.columnWidths = new int[] { 0, 0 };
        gbl_pnlIdamSelectTraces.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_pnlIdamSelectTraces.columnWeights = new double[] { 1.0, 1.0 };
        gbl_pnlIdamSelectTraces.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        pnlIdamSelectTraces.setLayout(gbl_pnlIdamSelectTraces);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;

        for (int i = 0; i < mTracesCtrlString.length; i++) {
            gbc_panel.gridx = i / TRACE_ROWS;
            gbc_panel.gridy = i % TRACE_ROWS;
            pnlIdamSelectTraces.add(mTracesCtrlString[i].getTracePanel(), gbc_panel);
        }
        return pnlIdamSelectTraces;
    }

    /**
     * Same column-by-column placement for the seven DAM traces, which need three grid columns.
     */
    private JPanel getPnlDamSelectTraces() {
        JPanel pnlDamSelectTraces = new JPanel();
        GridBagLayout gbl_pnlDamSelectTraces = new GridBagLayout();
        gbl_pnlDamSelectTraces.columnWidths = new int[] { 0, 0, 0 };
        gbl_pnlDamSelectTraces.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_pnlDamSelectTraces.columnWeights = new double[] { 1.0, 1.0, 1.0 };
        gbl_pnlDamSelectTraces.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        pnlDamSelectTraces.setLayout(gbl_pnlDamSelectTraces);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;

        for (int i = 0; i < mTracesCtrlDam.length; i++) {
            gbc_panel.gridx = i / TRACE_ROWS;
            gbc_panel.gridy = i % TRACE_ROWS;
            pnlDamSelectTraces.add(mTracesCtrlDam[i].getTracePanel(), gbc_panel);
        }
        return pnlDamSelectTraces;
    }

    /**
     * Builds the "Cursor" tab with the same two groups, showing each trace's name and its value at
     * the crosshair.
     */
    private JPanel getPnlCursorTrace() {
        JPanel pnlCursorTraces = new JPanel();
        pnlCursorTraces.setBorder(null);
        pnlCursorTraces.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlCursorTraces.add(scrollPane);

        JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
        pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

        JPanel pnlDam = getPnlDamCursorTrace();
        pnlDam.setBorder(
                new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #"+(mStringIndex+1)+"."+mStringPosition,
                        TitledBorder.LEADING, TitledBorder.TOP, null, null));
        pnlScrollable.add(pnlDam);

        JPanel pnlIdam = getPnlIdamCursorTrace();
        pnlIdam.setBorder(new TitledBorder(
                new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (mStringIndex+ 1), TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        pnlScrollable.add(pnlIdam);

        return pnlCursorTraces;
    }

    private JPanel getPnlIdamCursorTrace() {
        JPanel pnlIdamCursorTrace = new JPanel();
        GridBagLayout gbl_pnlIdamCursorTrace = new GridBagLayout();
        gbl_pnlIdamCursorTrace.columnWidths = new int[] { 0, 0, 0, 0 };
        gbl_pnlIdamCursorTrace.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_pnlIdamCursorTrace.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
        gbl_pnlIdamCursorTrace.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        pnlIdamCursorTrace.setLayout(gbl_pnlIdamCursorTrace);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;

        for (int i = 0; i < mTracesCtrlString.length; i++) {
            // Each trace takes two grid columns, name then value. For i = 4, the name goes to
            // column (4/3)*2 = 2 and the value to column 3, in row 1.
            gbc_panel.gridx = (i / TRACE_ROWS) * 2;
            gbc_panel.gridy = i % TRACE_ROWS;
            pnlIdamCursorTrace.add(mTracesCtrlString[i].getLabelName(), gbc_panel);
            gbc_panel.gridx = (i / TRACE_ROWS) * 2 + 1;
            pnlIdamCursorTrace.add(mTracesCtrlString[i].getLabelValueAtCursor(), gbc_panel);

        }
        return pnlIdamCursorTrace;
    }

    private JPanel getPnlDamCursorTrace() {
        JPanel pnlDamCursorTrace = new JPanel();
        GridBagLayout gbl_pnlDamCursorTrace = new GridBagLayout();
        gbl_pnlDamCursorTrace.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
        gbl_pnlDamCursorTrace.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_pnlDamCursorTrace.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
        gbl_pnlDamCursorTrace.rowWeights = new double[] { 0.0, 0.0 };
        pnlDamCursorTrace.setLayout(gbl_pnlDamCursorTrace);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;

        // For the seven DAM traces the columns reach 4 and 5 (Ri's name and value), which is why
        // six column widths are declared.
        for (int i = 0; i < mTracesCtrlDam.length; i++) {
            gbc_panel.gridx = (i / TRACE_ROWS) * 2;
            gbc_panel.gridy = i % TRACE_ROWS;
            pnlDamCursorTrace.add(mTracesCtrlDam[i].getLabelName(), gbc_panel);
            gbc_panel.gridx = (i / TRACE_ROWS) * 2 + 1;
            pnlDamCursorTrace.add(mTracesCtrlDam[i].getLabelValueAtCursor(), gbc_panel);
        }
        return pnlDamCursorTrace;
    }

    /**
     * Shows the nominal data of this DAM's battery in three rows of label/value pairs. Label
     * columns have weight 0 and value columns weight 1, so extra width goes to the values.
     */
    private JPanel getPnlBatteryInfo() {
        JPanel pnlBatteryInfo = new JPanel();
        CfgBattery cfgBattery = mDb.getCfg().getBatteries()[mBatteryIndex];

        GridBagLayout gbl_pnlBatteryInfo = new GridBagLayout();
        gbl_pnlBatteryInfo.columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        gbl_pnlBatteryInfo.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl_pnlBatteryInfo.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
        gbl_pnlBatteryInfo.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
        pnlBatteryInfo.setLayout(gbl_pnlBatteryInfo);

        JLabel labelDescription = new JLabel("Description:");
        labelDescription.setFont(new Font("SansSerif", Font.ITALIC, 12));
        GridBagConstraints gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 0;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(labelDescription, gbc_lblDescription);

        JLabel valueDescription = new JLabel(cfgBattery.getDescription());
        valueDescription.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 1;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(valueDescription, gbc_lblDescription);

        JLabel labelVoltageMax = new JLabel("Voltage max:");
        labelVoltageMax.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 2;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(labelVoltageMax, gbc_lblDescription);

        // String.format uses the default locale, so the decimal separator follows the user's
        // locale; 3.6 shows as "3.60V" with a point separator.
        JLabel valueVoltageMax = new JLabel(String.format("%.2fV", cfgBattery.getVmax()));
        valueVoltageMax.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 3;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(valueVoltageMax, gbc_lblDescription);

        JLabel labelLifeSpan = new JLabel("Life span:");
        labelLifeSpan.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 4;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(labelLifeSpan, gbc_lblDescription);

        // The life span is shown with an "h" suffix, with no formatting applied to the number.
        JLabel valueLifeSpan = new JLabel(cfgBattery.getLifeSpan() + "h");
        valueLifeSpan.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 5;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(valueLifeSpan, gbc_lblDescription);

        JLabel labelRiNom = new JLabel("Ri nom:");
        labelRiNom.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 6;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(labelRiNom, gbc_lblDescription);

        // The nominal Ri gets a milliohm suffix, the same unit the Ri trace uses.
        JLabel valueRiNom = new JLabel(cfgBattery.getRiNom() + "m\u2126");
        valueRiNom.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.insets = new Insets(0, 0, 5, 0);
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.gridx = 7;
        gbc_lblDescription.gridy = 0;
        pnlBatteryInfo.add(valueRiNom, gbc_lblDescription);

        JLabel labelVendor = new JLabel("Vendor:");
        labelVendor.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 0;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(labelVendor, gbc_lblDescription);

        JLabel valueVendor = new JLabel(cfgBattery.getVendor());
        valueVendor.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 1;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(valueVendor, gbc_lblDescription);

        JLabel labelVoltageMin = new JLabel("Voltage min:");
        labelVoltageMin.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 2;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(labelVoltageMin, gbc_lblDescription);

        JLabel valueVoltageMin = new JLabel(String.format("%.2fV", cfgBattery.getVmin()));
        valueVoltageMin.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 3;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(valueVoltageMin, gbc_lblDescription);

        JLabel labelChargeCycles = new JLabel("Charge cycles:");
        labelChargeCycles.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 4;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(labelChargeCycles, gbc_lblDescription);

        JLabel valueChargeCycles = new JLabel("" + cfgBattery.getCyclesMax());
        valueChargeCycles.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
        gbc_lblDescription.gridx = 5;
        gbc_lblDescription.gridy = 1;
        pnlBatteryInfo.add(valueChargeCycles, gbc_lblDescription);

        JLabel labelModel = new JLabel("Model:");
        labelModel.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 0;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(labelModel, gbc_lblDescription);

        JLabel valueModel = new JLabel(cfgBattery.getModel());
        valueModel.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 1;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(valueModel, gbc_lblDescription);

        JLabel labelVoltageNom = new JLabel("Voltage nom:");
        labelVoltageNom.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 2;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(labelVoltageNom, gbc_lblDescription);

        JLabel valueVoltageNom = new JLabel(String.format("%.2fV", cfgBattery.getVnom()));
        valueVoltageNom.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 3;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(valueVoltageNom, gbc_lblDescription);

        JLabel labelCapacity = new JLabel("Capacity:");
        labelCapacity.setFont(new Font("SansSerif", Font.ITALIC, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 4;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(labelCapacity, gbc_lblDescription);

        JLabel valueCapacity = new JLabel(cfgBattery.getCapNom() + "Ah");
        valueCapacity.setFont(new Font("SansSerif", Font.BOLD, 12));
        gbc_lblDescription = new GridBagConstraints();
        gbc_lblDescription.anchor = GridBagConstraints.WEST;
        gbc_lblDescription.insets = new Insets(0, 0, 0, 5);
        gbc_lblDescription.gridx = 5;
        gbc_lblDescription.gridy = 2;
        pnlBatteryInfo.add(valueCapacity, gbc_lblDescription);

        return pnlBatteryInfo;
    }

    /**
     * Load the DAM log data and events in the given time range.
     *
     * @param from     start time
     * @param to       end time
     * @param listener notified when loading starts, may be null
     */
    public void loadData(Rtc from, Rtc to, final ILoadData listener) {
        // Returns without touching the pickers, the series or the listener when there is no
        // database.
        if (mDb == null) {
            return;
        }

        // The pickers are set to the range being loaded, so a load started from the parent shows
        // the same range on every DAM panel.
        mPnlSelectData.setDateFrom(from.getDate());
        mPnlSelectData.setDateTo(to.getDate());

        try {
            // All traces are hidden and all seven series cleared before the query. If the query
            // fails, the catch block reapplies the check box states, so the selected traces show
            // again with empty series.
            for (TraceControl trace : mTracesCtrlDam) {
                trace.hideSerie();
            }

            for (TraceControl trace : mTracesCtrlString) {
                trace.hideSerie();
            }

            for (FastTimeSeries serie : mSeries) {
                serie.clear();
            }

            // Called before the query, so the progress text names this DAM while its data is being
            // read.
            if (listener != null) {
                listener.onLoadingData("DAM #"+(mStringIndex+1)+"."+mStringPosition);
            }
            // The connector returns one list per measurement, in TRACE_INDEX order; it must hold
            // at least seven entries, or the loads below fail with an index error.
            ArrayList[] series = mDbConnector.getDamLogDataSeries(mDb, mDamIndex, from, to);

            mSeries[0].setData(series[0], false);
            mSeries[1].setData(series[1], false);
            mSeries[2].setData(series[2], false);

            mSeries[3].setData(series[3], false);
            mSeries[4].setData(series[4], false);
            mSeries[5].setData(series[5], false);

            mSeries[6].setData(series[6], false);

            // Visibility is reapplied on the event thread after all series have their data; both
            // the DAM and the string trace groups are covered.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    for (TraceControl trace : mTracesCtrlDam) {
                        trace.showHideSerie();
                    }

                    for (TraceControl trace : mTracesCtrlString) {
                        trace.showHideSerie();
                    }
                }
            });

            mPnlResult.showHideScale();

            // The events of this DAM in the same range go to the result panel.
            mPnlResult.setEvents(mDbConnector.getEvents(mDb, DeviceType.DAM, mDamIndex, from, to));

        } catch (SQLException ex) {
            ex.printStackTrace();
            final String msg = ex.getMessage();
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    updateShowHideTraces();
                    mPnlResult.setEvents(new ArrayList<>());
                    JOptionPane.showMessageDialog(PnlDam.this, "Unable to load DAM data: " + msg,
                            "Load error", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    /**
     * Binds the string's trace controls to this panel's chart, so string traces draw next to the
     * DAM traces. Their boxes are unchecked, so only the DAM defaults appear.
     */
    public void setParent(PnlString parent) {
        this.mParent = parent;

        mTracesCtrlString = parent.getTracesCtrl(mPnlResult);

        for (TraceControl trace : mTracesCtrlString) {
            trace.getCheckBox().setSelected(false);
        }

        // The tab panels were built from the empty string array, so both tabs are rebuilt. Adding
        // "Traces" then "Cursor" keeps the cursor tab at index 1.
        mTracesTabbedPane.removeAll();
        mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
        mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);
    }

    /**
     * Creates seven controls, each binding one of this panel's series to a renderer, dataset and
     * range axis of the given chart, with a value format and a colour. Voltages are blue,
     * temperatures dark green and Ri orange.
     */
    public TraceControl[] getTracesCtrl(PnlResult pnlChart) {
        TraceControl traceCtrl[] = new TraceControl[TRACES_COUNT];

        traceCtrl[0] = new TraceControl(mSeriesNames[0], pnlChart.getChartVoltageRender(),
                pnlChart.getChartVoltageDataset(), pnlChart.getChartVoltageRangeAxis(),
                "%.2fV", mSeries[0], Color.BLUE);
        traceCtrl[1] = new TraceControl(mSeriesNames[1], pnlChart.getChartVoltageRender(),
                pnlChart.getChartVoltageDataset(), pnlChart.getChartVoltageRangeAxis(),
                "%.2fV", mSeries[1], Color.BLUE);
        traceCtrl[2] = new TraceControl(mSeriesNames[2], pnlChart.getChartVoltageRender(),
                pnlChart.getChartVoltageDataset(), pnlChart.getChartVoltageRangeAxis(),
                "%.2fV", mSeries[2], Color.BLUE);

        // The unit sign is chosen once, when the controls are built; only the suffix changes, and
        // no value conversion happens here. A later change of the setting does not alter existing
        // controls.
        String temperatureFormat = "%.1f\u00b0C";
        if (CfgSw.isShowFahreneit()) {
            temperatureFormat = "%.1f\u00b0F";
        }

        traceCtrl[3] = new TraceControl(mSeriesNames[3], pnlChart.getChartTemperatureRender(),
                pnlChart.getChartTemperatureDataset(), pnlChart.getChartTemperatureRangeAxis(),
                temperatureFormat, mSeries[3], Color.GREEN.darker());
        traceCtrl[4] = new TraceControl(mSeriesNames[4], pnlChart.getChartTemperatureRender(),
                pnlChart.getChartTemperatureDataset(), pnlChart.getChartTemperatureRangeAxis(),
                temperatureFormat, mSeries[4], Color.GREEN.darker());
        traceCtrl[5] = new TraceControl(mSeriesNames[5], pnlChart.getChartTemperatureRender(),
                pnlChart.getChartTemperatureDataset(), pnlChart.getChartTemperatureRangeAxis(),
                temperatureFormat, mSeries[5], Color.GREEN.darker());

        traceCtrl[6] = new TraceControl(mSeriesNames[6], pnlChart.getChartRiRender(),
                pnlChart.getChartRiDataset(), pnlChart.getChartRiRangeAxis(),
                "%.0fm\u2126", mSeries[6], Color.ORANGE.darker());

        // Average voltage, average temperature and Ri are selected by default; the min and max
        // traces start unchecked.
        traceCtrl[0].getCheckBox().setSelected(true);
        traceCtrl[3].getCheckBox().setSelected(true);
        traceCtrl[6].getCheckBox().setSelected(true);

        return traceCtrl;
    }

    /**
     * Reapplies visibility for the DAM and string groups alike, for callers outside the load path.
     */
    public void updateShowHideTraces() {
        for (TraceControl trace : mTracesCtrlDam) {
            trace.showHideSerie();
        }

        for (TraceControl trace : mTracesCtrlString) {
            trace.showHideSerie();
        }
    }

    @Override
    public void onPlotChanged(ChartProgressEvent event) {
        // The crosshair x value is a time in milliseconds since the epoch; 0 is treated as no
        // cursor and ends the update.
        double val = mPnlResult.getPlot().getDomainCrosshairValue();

        if (val == 0) {
            return;
        }

        // The cursor tab title updates on every progress event, while the trace values update only
        // after a finished drawing.
        Rtc rtc = new Rtc(new Date((long) val));
        mTracesTabbedPane.setTitleAt(1,
                "<html>Cursor: <i>" + rtc + "</i> </html>");

        if (event.getType() != ChartProgressEvent.DRAWING_FINISHED) {
            return;
        }

        if (mPnlPlotOptions.isDrawCursorSelected() == false) {
            return;
        }

        // The crosshair time is reduced to its containing Second, the period used to look up each
        // trace's value at the cursor.
        Second second = new Second(new Date((long) val));

        for (TraceControl trace : mTracesCtrlDam) {
            trace.setCursorPosition(second);

        }
        for (TraceControl trace : mTracesCtrlString) {
            trace.setCursorPosition(second);
        }
    }

    @Override
    public void onCheckDrawLineStateChanged() {
        // Forwards the line check box state to the chart; the two handlers below do the same for
        // points and the crosshair.
        mPnlResult.setLinesVisible(mPnlPlotOptions.isDrawLineSelected());
    }

    @Override
    public void onCheckDrawPointsStateChanged() {
        mPnlResult.setShapesVisible(mPnlPlotOptions.isDrawPointsSelected());
    }

    @Override
    public void onCheckDrawCursorStateChanged() {
        mPnlResult.setDomainCrosshairVisible(mPnlPlotOptions.isDrawCursorSelected());
    }

    /**
     * Disables the whole window while loading. The progress maximum is the parent's child count
     * plus one, so with 4 children it is 5, and each onLoadingData call adds one on the event
     * thread.
     */
    @Override
    public void onBtnLoadClick() {
        final Window window = SwingUtilities.getWindowAncestor(this);
        window.setEnabled(false);

        mProgress.setValue(0);
        mProgress.setMaximum(mParent.getChilrenCount()+1);
        mProgress.setIndeterminate(false);
        mProgress.setStringPainted(true);
        mProgress.setString("Loading data");
        mProgress.setVisible(true);

        new Thread(new Runnable() {

            @Override
            public void run() {
                long t0 = System.currentTimeMillis();

                // Correct time to include whole day(s)
                Rtc from = new Rtc(mPnlSelectData.getDateFrom());
                from.setHour(0);
                from.setMin(0);
                from.setSec(0);

                Rtc to = new Rtc(mPnlSelectData.getDateTo());
                to.setHour(23);
                to.setMin(59);
                to.setSec(59);
                try {
                // Loading runs through the parent, which reports each DAM by name through the
                // ILoadData callback.
                if (mParent != null) {
                    mParent.loadData(from, to, new ILoadData() {

                        @Override
                        public void onLoadingData(final String name) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    mProgress.setString("Loading data from "+name);
                                    mProgress.setValue(mProgress.getValue()+1);
                                }
                            });
                        }
                    });
                }
                } finally {
                // The finally block runs even when loading throws, so the window is enabled again
                // and the progress bar hidden on the event thread.
                System.out.println("Data loaded in " + (System.currentTimeMillis() - t0) + "ms");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtilities.getWindowAncestor(PnlDam.this).setEnabled(true);
                        mProgress.setVisible(false);
                        window.setEnabled(true);
                    }
                });
                }
            }
        }).start();
    }


    /**
     * Exports the same whole-day range as a load, synchronously on the calling thread. It returns
     * quietly when the file chooser yields null, and shows an error dialog when the query fails.
     */
    @Override
    public void onBtnExportToCsvFileClick() {
        Rtc from = new Rtc(mPnlSelectData.getDateFrom());
        from.setHour(0);
        from.setMin(0);
        from.setSec(0);

        Rtc to = new Rtc(mPnlSelectData.getDateTo());
        to.setHour(23);
        to.setMin(59);
        to.setSec(59);

        // The chooser starts in, and stores, the last folder under "KEY_LAST_PATH" in this class's
        // preference node.
        File file = FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "Coma Separated Values file", "csv");

        if (file == null) {
            return;
        }

        try {
            mDbConnector.exportDamLogDataToCsvFile(file, mDb, mDamIndex, from, to);
        } catch (SQLException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Unable to export DAM data: " + e.getMessage(),
                    "Export error", JOptionPane.ERROR_MESSAGE);
        }
    }



    /**
     * Builds the HTML label with a battery icon used wherever this panel is shown as text.
     */
    @Override
    public String toString() {
        String icoUrl = this.getClass().getResource("/com/ixnorel/bm4/resources/images/battery-b.png").toString();
        long uid = mDb.getCfg().getDams()[mDamIndex].getUid();
        String strUid;
        // A uid of 0 shows as "NO DAM"; any other uid shows as eight uppercase hex digits, so
        // 0x1A2B gives "00001A2B" and the label "#1.3: 00001A2B".
        if (uid == 0) {
            strUid = "NO DAM";
        } else {
            strUid = String.format("%08X", uid);
        }

        return DataConvert.getHtmlIconWithTextOrizontal(icoUrl,String.format("#%d.%d: %s", mStringIndex+1, mStringPosition, strUid));
    }
}
