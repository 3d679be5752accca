/*
 * Builds a Swing review panel for one unit from a `Database`: a summary of its configuration, a
 * date-range selector, plot options, a result chart and, in two tabs, per-string trace controls.
 * Pressing load disables the window and starts a worker thread. That thread widens the chosen
 * dates to whole days and calls `loadData`, which hides every series, lets each `PnlString` child
 * load its data, queues a re-show of the series on the event thread and fetches events. The trace
 * tabs stay empty until `setChildrens` supplies the children, because that call builds
 * `mTracesCtrlStrings` with one row per child in the same order. Plot-option changes are forwarded
 * to the result chart, and chart progress events move the cursor readout of every trace control.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.Rtc;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
 * Acts as the listener for its three sub-panels; `initComponents` registers this instance with
 * each one.
 */
public class PnlCu extends JPanel implements PnlSelectData.IPnlData, PnlPlotOptions.IPnlPlotOptions, PnlResult.IPnlResult {

    ///////////////////////////////////////////////////////
    //                     Attributes                    //
    ///////////////////////////////////////////////////////

    private static final long serialVersionUID = -7909733436130670646L;

    /**
     * Queried for events and used for the CSV export of the loaded database.
     */
    private final DatabaseConnector mDbConnector;
    /**
     * Source of every label shown here and of the initial date range; `initComponents` reads it,
     * so it must be set before that call.
     */
    private final Database mDb;
    /**
     * Starts empty, so the trace tabs built during construction hold no string panels until
     * `setChildrens` replaces this list.
     */
    private List<PnlString> mChildrens = new ArrayList<PnlString>();

    private PnlSelectData mPnlSelectData;
    private PnlPlotOptions mPnlPlotOptions;
    private PnlResult mPnlResult;

    private JLabel mLblSiteName;
    private JLabel mLblStringsCount;
    private JLabel mLblBatteriesCount;
    private JLabel mLblAddress;
    /**
     * Trace controls are laid out in columns of this many rows: index i goes to column i / 3 and
     * row i % 3, so index 4 lands in column 1, row 1.
     */
    public static final int TRACE_ROWS = 3;
    /**
     * Row i holds the trace controls of child i of `mChildrens`; the tab builders index it with
     * the child position, so it must have at least as many rows as there are children.
     */
    private TraceControl mTracesCtrlStrings[][] = new TraceControl[0][0];
    private JTabbedPane mTracesTabbedPane;
    /**
     * Per-class user preference node; the CSV export keeps the last used path in it under
     * "KEY_LAST_PATH".
     */
    private final Preferences mPrefs = Preferences.userRoot().node(getClass().getName());
    /**
     * Progress bar passed in by the caller; it is shown and updated only while a load runs.
     */
    private final JProgressBar mProgress;
    private JLabel mLblAcquisitionInterval;
    private JLabel mLblRiSamplingTime;

    ///////////////////////////////////////////////////////
    //                    Construction                   //
    ///////////////////////////////////////////////////////

    /**
     * Constructeur : appelle la méthode qui descine et initialise la fenêtre
     */
    public PnlCu(DatabaseConnector dbConnector, Database db, JProgressBar progress) {
        // All three fields are assigned before `initComponents`, which reads `mDb` for every label
        // and the date range.
        mDbConnector = dbConnector;
        mDb = db;
        mProgress = progress;
        initComponents();
    }

    ///////////////////////////////////////////////////////
    //                      Interface                    //
    ///////////////////////////////////////////////////////

    private void initComponents() {
        this.setLayout(new BorderLayout(0, 0));

        final JPanel pnlMain = new JPanel();
        this.add(pnlMain);
        final GridBagLayout gbl_pnlMain = new GridBagLayout();
        // The first column is fixed at 180 pixels and the second takes all extra width (weight
        // 1.0). The third row, which holds the result chart, takes all extra height.
        gbl_pnlMain.columnWidths = new int[] { 180 };
        gbl_pnlMain.rowHeights = new int[] { 0, 168 };
        gbl_pnlMain.columnWeights = new double[] { 0.0, 1.0 };
        gbl_pnlMain.rowWeights = new double[] { 0.0, 0.0, 1.0 };
        pnlMain.setLayout(gbl_pnlMain);

        mPnlPlotOptions = new PnlPlotOptions();
        mPnlPlotOptions.addListener(this);
        mPnlPlotOptions.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Plot Options",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        final GridBagConstraints gbc_pnlPlotOptions = new GridBagConstraints();
        gbc_pnlPlotOptions.fill = GridBagConstraints.BOTH;
        gbc_pnlPlotOptions.gridx = 0;
        gbc_pnlPlotOptions.gridy = 0;
        // Grid of the main panel: plot options at (0,0), unit info at (1,0), data selection at
        // (0,1), view tabs at (1,1), and the result spanning both columns in row 2.
        pnlMain.add(mPnlPlotOptions, gbc_pnlPlotOptions);

        final JPanel pnlCuInfo = new JPanel();
        pnlCuInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU info",
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        final GridBagConstraints gbc_pnlCuInfo = new GridBagConstraints();
        gbc_pnlCuInfo.fill = GridBagConstraints.BOTH;
        gbc_pnlCuInfo.gridx = 1;
        gbc_pnlCuInfo.gridy = 0;
        pnlMain.add(pnlCuInfo, gbc_pnlCuInfo);
        final GridBagLayout gbl_pnlCuInfo = new GridBagLayout();
        gbl_pnlCuInfo.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
        gbl_pnlCuInfo.rowHeights = new int[] { 0, 0, 0 };
        // The value columns 1, 3 and 5 share the spare width, while the caption columns keep their
        // preferred size.
        gbl_pnlCuInfo.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0, 1.0 };
        gbl_pnlCuInfo.rowWeights = new double[] { 0.0, 0.0, 0.0 };
        pnlCuInfo.setLayout(gbl_pnlCuInfo);

        final JLabel lblSiteName = new JLabel("Site Name:");
        lblSiteName.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblSiteName = new GridBagConstraints();
        gbc_lblSiteName.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblSiteName.insets = new Insets(0, 0, 5, 5);
        gbc_lblSiteName.gridx = 0;
        gbc_lblSiteName.gridy = 0;
        pnlCuInfo.add(lblSiteName, gbc_lblSiteName);

        mLblSiteName = new JLabel(mDb.getCfg().getCu().getSiteName());
        mLblSiteName.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblSiteName = new GridBagConstraints();
        gbc_LblSiteName.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblSiteName.insets = new Insets(0, 0, 5, 5);
        gbc_LblSiteName.gridx = 1;
        gbc_LblSiteName.gridy = 0;
        pnlCuInfo.add(mLblSiteName, gbc_LblSiteName);

        final JLabel lblAcquisitionInterval = new JLabel("Acquisition interval:");
        lblAcquisitionInterval.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblAcquisitionInterval = new GridBagConstraints();
        gbc_lblAcquisitionInterval.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblAcquisitionInterval.insets = new Insets(0, 0, 5, 5);
        gbc_lblAcquisitionInterval.gridx = 2;
        gbc_lblAcquisitionInterval.gridy = 0;
        pnlCuInfo.add(lblAcquisitionInterval, gbc_lblAcquisitionInterval);

        // The configured refresh time is divided by 60 and shown with an "m" suffix.
        mLblAcquisitionInterval = new JLabel(mDb.getCfg().getCu().getRefreshTime() / 60 + "m");
        mLblAcquisitionInterval.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblAcquisitionInterval = new GridBagConstraints();
        gbc_LblAcquisitionInterval.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblAcquisitionInterval.insets = new Insets(0, 0, 5, 5);
        gbc_LblAcquisitionInterval.gridx = 3;
        gbc_LblAcquisitionInterval.gridy = 0;
        pnlCuInfo.add(mLblAcquisitionInterval, gbc_LblAcquisitionInterval);

        final JLabel lblAddress = new JLabel("Address:");
        lblAddress.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblAddress = new GridBagConstraints();
        gbc_lblAddress.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblAddress.insets = new Insets(0, 0, 5, 5);
        gbc_lblAddress.gridx = 4;
        gbc_lblAddress.gridy = 0;
        pnlCuInfo.add(lblAddress, gbc_lblAddress);

        // Newlines in the address become `<br>` inside an html label so that `JLabel` renders
        // several lines. The label spans all three rows of column 5.
        mLblAddress = new JLabel("<html>" + mDb.getCfg().getCu().getAddress().replace("\n", "<br>") + "</html>");
        mLblAddress.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblAddress = new GridBagConstraints();
        gbc_LblAddress.gridheight = 3;
        gbc_LblAddress.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblAddress.gridx = 5;
        gbc_LblAddress.gridy = 0;
        pnlCuInfo.add(mLblAddress, gbc_LblAddress);

        final JLabel lblStringsCount = new JLabel("Strings count:");
        lblStringsCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblStringsCount = new GridBagConstraints();
        gbc_lblStringsCount.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblStringsCount.insets = new Insets(0, 0, 5, 5);
        gbc_lblStringsCount.gridx = 0;
        gbc_lblStringsCount.gridy = 1;
        pnlCuInfo.add(lblStringsCount, gbc_lblStringsCount);

        mLblStringsCount = new JLabel("" + mDb.getCfg().getCu().getStringCount());
        mLblStringsCount.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblStringsCount = new GridBagConstraints();
        gbc_LblStringsCount.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblStringsCount.insets = new Insets(0, 0, 5, 5);
        gbc_LblStringsCount.gridx = 1;
        gbc_LblStringsCount.gridy = 1;
        pnlCuInfo.add(mLblStringsCount, gbc_LblStringsCount);

        final JLabel lblRiSamplingTime = new JLabel("Ri sampling interval:");
        lblRiSamplingTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblRiSamplingTime = new GridBagConstraints();
        gbc_lblRiSamplingTime.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblRiSamplingTime.insets = new Insets(0, 0, 5, 5);
        gbc_lblRiSamplingTime.gridx = 2;
        gbc_lblRiSamplingTime.gridy = 1;
        pnlCuInfo.add(lblRiSamplingTime, gbc_lblRiSamplingTime);

        // The Ri sampling period is divided by 60 and shown with an "h" suffix.
        mLblRiSamplingTime = new JLabel(mDb.getCfg().getCu().getRiSamplingPeriod() / 60 + "h");
        mLblRiSamplingTime.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblRiSamplingTime = new GridBagConstraints();
        gbc_LblRiSamplingTime.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblRiSamplingTime.insets = new Insets(0, 0, 5, 5);
        gbc_LblRiSamplingTime.gridx = 3;
        gbc_LblRiSamplingTime.gridy = 1;
        pnlCuInfo.add(mLblRiSamplingTime, gbc_LblRiSamplingTime);

        final JLabel lblBatteriesCount = new JLabel("Batteries count:");
        lblBatteriesCount.setFont(new Font("SansSerif", Font.ITALIC, 12));
        final GridBagConstraints gbc_lblBatteriesCount = new GridBagConstraints();
        gbc_lblBatteriesCount.fill = GridBagConstraints.HORIZONTAL;
        // The last row uses no bottom inset, unlike the rows above it.
        gbc_lblBatteriesCount.insets = new Insets(0, 0, 0, 5);
        gbc_lblBatteriesCount.gridx = 0;
        gbc_lblBatteriesCount.gridy = 2;
        pnlCuInfo.add(lblBatteriesCount, gbc_lblBatteriesCount);

        mLblBatteriesCount = new JLabel("" + mDb.getCfg().getCu().getDamCount());
        mLblBatteriesCount.setFont(new Font("SansSerif", Font.BOLD, 12));
        final GridBagConstraints gbc_LblBatteriesCount = new GridBagConstraints();
        gbc_LblBatteriesCount.fill = GridBagConstraints.HORIZONTAL;
        gbc_LblBatteriesCount.insets = new Insets(0, 0, 0, 5);
        gbc_LblBatteriesCount.gridx = 1;
        gbc_LblBatteriesCount.gridy = 2;
        pnlCuInfo.add(mLblBatteriesCount, gbc_LblBatteriesCount);

        mPnlSelectData = new PnlSelectData();
        mPnlSelectData.getLblName().setText(mDb.getName());
        mPnlSelectData.addListener(this);
        // The selectable range starts at the oldest and ends at the newest record of the database,
        // so the first load covers everything stored.
        mPnlSelectData.setDateFrom(mDb.getOlder().getDate());
        mPnlSelectData.setDateTo(mDb.getYounger().getDate());
        mPnlSelectData.getBtnExporToCsvFile().setText("Export log to CSV");
        mPnlSelectData.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Data", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        final GridBagConstraints gbc_pnlLoadData = new GridBagConstraints();
        gbc_pnlLoadData.fill = GridBagConstraints.BOTH;
        gbc_pnlLoadData.gridx = 0;
        gbc_pnlLoadData.gridy = 1;
        pnlMain.add(mPnlSelectData, gbc_pnlLoadData);

        // The result panel is built from the database configuration and registers this panel for
        // plot change callbacks.
        mPnlResult = new PnlResult(mDb.getCfg());
        mPnlResult.addListener(this);
        mPnlResult.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        final GridBagConstraints gbc_pnlResult = new GridBagConstraints();
        gbc_pnlResult.gridwidth = 2;
        gbc_pnlResult.fill = GridBagConstraints.BOTH;
        gbc_pnlResult.gridx = 0;
        gbc_pnlResult.gridy = 2;
        pnlMain.add(mPnlResult, gbc_pnlResult);

        final JPanel pnlView = new JPanel();
        pnlView.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "View", TitledBorder.LEADING,
                TitledBorder.TOP, null, null));
        final GridBagConstraints gbc_pnlView = new GridBagConstraints();
        gbc_pnlView.fill = GridBagConstraints.BOTH;
        gbc_pnlView.gridx = 1;
        gbc_pnlView.gridy = 1;
        pnlMain.add(pnlView, gbc_pnlView);

        mTracesTabbedPane = new JTabbedPane();
        final GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
        gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
        gbc_tabbedPane.fill = GridBagConstraints.BOTH;
        gbc_tabbedPane.gridx = 2;
        gbc_tabbedPane.gridy = 0;
        pnlView.setLayout(new BorderLayout(0, 0));
        pnlView.add(mTracesTabbedPane);

        // The Cursor tab must stay at index 1, because `onPlotChanged` renames tab 1.
        // `setChildrens` rebuilds both tabs in the same order.
        mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
        mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);

        // Pushes the current plot-option states to the chart once, so the chart matches the
        // checkboxes before the user toggles any of them.
        onCheckDrawLineStateChanged();
        onCheckDrawPointsStateChanged();
        onCheckDrawCursorStateChanged();

        mPnlResult.showHideScale();
    }

    /**
     * Removes every child component from this panel.
     */
    public void dispose() {
        removeAll();
    }

    /**
     * Builds the Traces tab: one titled panel per child, placed side by side. The tab scrolls only
     * horizontally, since the vertical scrollbar is disabled.
     */
    private JPanel getPnlSelectTraces() {
        final JPanel pnlSelectTraces = new JPanel();
        pnlSelectTraces.setBorder(null);
        pnlSelectTraces.setLayout(new BorderLayout(0, 0));

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlSelectTraces.add(scrollPane);

        final JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
        pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

        int i = 0;
        for (@SuppressWarnings("unused")
        final PnlString c : mChildrens) {
            // The child itself is unused; its position i selects the matching row of
            // `mTracesCtrlStrings`, and titles count from 1 ("String #1").
            final JPanel pnlIDam = getPnlIdamSelectTraces(mTracesCtrlStrings[i]);
            pnlIDam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (i + 1),
                    TitledBorder.LEADING, TitledBorder.TOP, null, null));
            pnlScrollable.add(pnlIDam);
            i++;
        }

        return pnlSelectTraces;
    }

    /**
     * Lays out one string's trace panels in a grid of up to three rows per column, following
     * `TRACE_ROWS`.
     */
    private JPanel getPnlIdamSelectTraces(TraceControl[] traces) {
        final JPanel pnlIdamSelectTraces = new JPanel();

        final GridBagLayout gbl = new GridBagLayout();
        gbl.columnWidths = new int[] { 0, 0 };
        gbl.rowHeights = new int[] { 0, 0, 0 };
        gbl.columnWeights = new double[] { 1.0, 1.0 };
        gbl.rowWeights = new double[] { 0.0, 0.0, 0.0 };
        pnlIdamSelectTraces.setLayout(gbl);
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 5, 5);
        gbc.fill = GridBagConstraints.BOTH;

        for (int i = 0; i < traces.length; i++) {
            gbc.gridx = i / TRACE_ROWS;
            gbc.gridy = i % TRACE_ROWS;
            // The label text is captured for each control, so its popup menu acts on every
            // control, in every string, whose label has the same text.
            final String name = traces[i].getLabelName().getText();
            pnlIdamSelectTraces.add(traces[i].getTracePanel(new TraceControl.ITraceControlPopuMenu() {
                @Override
                public void onSelectAllClick() {
                    // Select all ticks this trace name across all strings, not just within the
                    // current string.
                    for (final TraceControl[] tcs : mTracesCtrlStrings) {
                        for (final TraceControl tc : tcs) {
                            // A `compareTo` result of 0 means the label texts are exactly equal.
                            if (tc.getLabelName().getText().compareTo(name) == 0) {
                                tc.getCheckBox().setSelected(true);
                            }
                        }
                    }
                }

                @Override
                public void onDeselectAllClick() {
                    // Deselect all mirrors select all: it clears the checkbox of every control
                    // with the same label text in all strings.
                    for (final TraceControl[] tcs : mTracesCtrlStrings) {
                        for (final TraceControl tc : tcs) {
                            if (tc.getLabelName().getText().compareTo(name) == 0) {
                                tc.getCheckBox().setSelected(false);
                            }
                        }
                    }
                }
            }), gbc);

        }
        return pnlIdamSelectTraces;
    }

    /**
     * Builds the Cursor tab with the same horizontal, one-panel-per-string arrangement as the
     * Traces tab.
     */
    private JPanel getPnlCursorTrace() {
        final JPanel pnlCursorTraces = new JPanel();
        pnlCursorTraces.setBorder(null);
        pnlCursorTraces.setLayout(new BorderLayout(0, 0));

        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        pnlCursorTraces.add(scrollPane);

        final JPanel pnlScrollable = new JPanel();
        pnlScrollable.setBorder(null);
        scrollPane.setViewportView(pnlScrollable);
        pnlScrollable.setLayout(new BoxLayout(pnlScrollable, BoxLayout.X_AXIS));

        int i = 0;
        for (@SuppressWarnings("unused")
        final PnlString c : mChildrens) {
            final JPanel pnlDam = getPnlIdamCursorTraces(mTracesCtrlStrings[i]);
            pnlDam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (i + 1),
                    TitledBorder.LEADING, TitledBorder.TOP, null, null));
            pnlScrollable.add(pnlDam);
            i++;
        }

        return pnlCursorTraces;
    }

    /**
     * Each trace takes two adjacent columns: its name label, then its value at the cursor.
     */
    private JPanel getPnlIdamCursorTraces(TraceControl[] traces) {
        final JPanel pnlDamCursorTrace = new JPanel();
        final GridBagLayout gbl = new GridBagLayout();
        gbl.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
        gbl.rowHeights = new int[] { 0, 0, 0, 0 };
        gbl.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
        gbl.rowWeights = new double[] { 0.0, 0.0 };
        pnlDamCursorTrace.setLayout(gbl);

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        for (int i = 0; i < traces.length; i++) {
            // Index i goes to columns 2*(i/3) and 2*(i/3)+1 in row i%3, so i = 4 uses columns 2
            // and 3 of row 1.
            gbc.gridx = 2 * (i / TRACE_ROWS);
            gbc.gridy = i % TRACE_ROWS;
            pnlDamCursorTrace.add(traces[i].getLabelName(), gbc);
            gbc.gridx = 2 * (i / TRACE_ROWS) + 1;
            pnlDamCursorTrace.add(traces[i].getLabelValueAtCursor(), gbc);
        }
        return pnlDamCursorTrace;
    }

    @Override
    public void onPlotChanged(ChartProgressEvent event) {
        // The crosshair value is treated as milliseconds for `Date`, and a value of 0 counts as
        // "no cursor", so nothing is updated.
        final double domainValue = mPnlResult.getPlot().getDomainCrosshairValue();
        if (domainValue == 0)
            return;

        final Rtc rtc = new Rtc(new Date((long) domainValue));
        // The tab title follows the cursor on every progress event. The per-trace values below are
        // updated only once drawing has finished and the cursor option is on.
        mTracesTabbedPane.setTitleAt(1, "<html>Cursor: <i>" + rtc + "</i></html>");

        if (event.getType() != ChartProgressEvent.DRAWING_FINISHED)
            return;

        if (!mPnlPlotOptions.isDrawCursorSelected())
            return;

        // The cursor time is turned into a JFreeChart `Second` period before it is handed to every
        // trace control.
        final Second second = new Second(new Date((long) domainValue));
        for (final TraceControl[] tcs : mTracesCtrlStrings) {
            for (final TraceControl tc : tcs) {
                tc.setCursorPosition(second);
            }
        }

    }

    /**
     * Called from the worker thread started by `onBtnLoadClick`. It returns without doing anything
     * when no database is set.
     */
    public void loadData(final Rtc rtcFrom, final Rtc rtcTo, ILoadData listener) {
        if (mDb == null)
            return;

        try {

            // Every series is hidden before the children reload, and the series are restored only
            // after all children have finished.
            for (final TraceControl[] tcs : mTracesCtrlStrings) {
                for (final TraceControl tc : tcs) {
                    tc.hideSerie();

                }
            }

            for (final PnlString c : mChildrens) {
                // Each child reports its progress through the listener, which advances the
                // progress bar.
                c.loadData(rtcFrom, rtcTo, listener);
            }

            // `showHideSerie` runs on the event dispatch thread after all children have loaded,
            // since this method runs off that thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (final TraceControl[] tcs : mTracesCtrlStrings) {
                        for (final TraceControl tc : tcs) {
                            tc.showHideSerie();

                        }
                    }
                }
            });

            mPnlResult.showHideScale();

            // load events
            mPnlResult.setEvents(mDbConnector.getEvents(mDb, rtcFrom, rtcTo));

        } catch (final SQLException e) {
            e.printStackTrace();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mPnlResult.setEvents(new ArrayList<>());
                    JOptionPane.showMessageDialog(PnlCu.this, "Could not load data: " + e.getMessage(), "Load error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }

    }

    /**
     * Replaces the children and rebuilds the trace control matrix. Row i comes from
     * `getTracesCtrl` of child i, so the row length of 6 in the allocation is replaced by whatever
     * each child returns.
     */
    public void setChildrens(List<PnlString> childrens) {
        mChildrens = childrens;

        mTracesCtrlStrings = new TraceControl[mChildrens.size()][6];
        for (int i = 0; i < mChildrens.size(); i++) {
            mTracesCtrlStrings[i] = childrens.get(i).getTracesCtrl(mPnlResult);
        }

        // Both tabs are rebuilt from the new controls, keeping Traces at index 0 and Cursor at
        // index 1.
        mTracesTabbedPane.removeAll();
        mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
        mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);
    }

    @Override
    public void onCheckDrawLineStateChanged() {
        // Each checkbox callback forwards the current option state straight to the result chart.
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

    @Override
    public void onBtnLoadClick() {
        // The panel must be inside a window. The whole window is disabled so that no second load
        // or export can start while this one runs.
        final Window window = SwingUtilities.getWindowAncestor(this);

        window.setEnabled(false);
        mProgress.setValue(0);
        // One progress step per string and per dam: with 2 strings and 12 dams the maximum is 14,
        // and each `onLoadingData` call adds one.
        mProgress.setMaximum(mDb.getStringCount() + mDb.getDamCount());
        mProgress.setIndeterminate(false);
        mProgress.setStringPainted(true);
        mProgress.setString("Loading data");
        mProgress.setVisible(true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The elapsed time is printed to standard output when loading completes.
                final long mStartMillis = System.currentTimeMillis();

                // The range is widened to whole days: the start date becomes 00:00:00 and the end
                // date 23:59:59. Picking the same day for both therefore loads that full day.
                final Rtc rtcFrom = new Rtc(mPnlSelectData.getDateFrom());
                rtcFrom.setHour(0);
                rtcFrom.setMin(0);
                rtcFrom.setSec(0);

                final Rtc rtcTo = new Rtc(mPnlSelectData.getDateTo());
                rtcTo.setHour(23);
                rtcTo.setMin(59);
                rtcTo.setSec(59);

                try {
                loadData(rtcFrom, rtcTo, new ILoadData() {
                    @Override
                    public void onLoadingData(final String label) {
                        // Progress callbacks arrive on the worker thread, so the bar is updated
                        // through `invokeLater`.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                mProgress.setString("Loading data from " + label);
                                mProgress.setValue(mProgress.getValue() + 1);
                            }
                        });
                    }
                });

                System.out.println("Data loaded in " + (System.currentTimeMillis() - mStartMillis) + "ms");
                } finally {
                // Runs in `finally`, so the progress bar is hidden and the window re-enabled even
                // when `loadData` throws.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisible(false);
                        window.setEnabled(true);
                    }
                });
                }

            }
        }).start();

    }

    @Override
    public void onBtnExportToCsvFileClick() {
        // Uses the same whole-day widening as a load, so an export covers the same range as a load
        // over the same dates.
        final Rtc rtcFrom = new Rtc(mPnlSelectData.getDateFrom());
        rtcFrom.setHour(0);
        rtcFrom.setMin(0);
        rtcFrom.setSec(0);

        final Rtc rtcTo = new Rtc(mPnlSelectData.getDateTo());
        rtcTo.setHour(23);
        rtcTo.setMin(59);
        rtcTo.setSec(59);

        // The chooser starts in the last path stored in `mPrefs`; a null result means the user
        // cancelled, so nothing is written.
        final File file = FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "Coma Separated Values file", "csv");
        if (file == null)
            return;

        try {

            // Writes the events from the date range to the chosen file. An SQLException is
            // printed and reported in a message dialog.
            mDbConnector.exportEventsToCsvFile(file, mDb, rtcFrom, rtcTo);

        } catch (final SQLException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Could not export data: " + e.getMessage(), "Export error",
                    JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Used as the display text for this panel: an icon with the unit identifier beside it.
     */
    @Override
    public String toString() {
        final String iconPath = getClass().getResource("/com/ixnorel/bm4/resources/images/cu-b.png").toString();
        // The UID is formatted as uppercase hexadecimal, zero-padded to at least 8 digits, so 255
        // becomes "000000FF".
        final String text = String.format("%08X", (mDb.getCfg().getCu().getUid()));

        return DataConvert.getHtmlIconWithTextOrizontal(iconPath, text);
    }
}
