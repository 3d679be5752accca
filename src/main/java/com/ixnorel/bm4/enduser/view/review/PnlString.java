/*
 * Shows the review view for one string: its configuration figures, a date-range loader and charts
 * of six string traces alongside the traces of each DAM panel attached to it. The constructor
 * keeps the configured DAMs whose string index matches and builds the sub-panels, but DAM traces
 * appear only after setChildrens hands over the DAM panels. Pressing Load runs loadData on a
 * worker thread. It reads the string currents from the database, has each DAM panel load its own
 * data, then sums the DAM voltages into the string voltage series. Chart cursor events and
 * plot-option checkboxes come back to this panel through the three listener interfaces it
 * implements.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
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
 * Acts as the listener for the data-selection, plot-options and result sub-panels, so their
 * buttons, checkboxes and chart progress events are handled by the methods further down.
 */
public class PnlString extends JPanel implements PnlSelectData.IPnlData, PnlPlotOptions.IPnlPlotOptions, PnlResult.IPnlResult {
	private static final long serialVersionUID = 5109481769265526365L;
	private final DatabaseConnector mDbConnector;
	private final Database mDb;
	/**
	 * Zero-based string index; every label and title shows it plus one, so index 0 appears as
	 * "String #1".
	 */
	private final int mStringIndex;
	/**
	 * Holds the configured DAMs whose string index equals this string's; only its size is
	 * displayed, as the installed DAM count.
	 */
	private final ArrayList<CfgDam> mDams = new ArrayList<CfgDam>();
	private JLabel mLblInstalledDams;
	private JLabel mLblCurrentRange;
	private JLabel mLblDischargeTime;
	private JLabel mLblOverChargeCurrent;
	private JLabel mLblOverDischargeCurrent;
	private JLabel mLblDischargeCurrent;
	/**
	 * These indexes address mSeries, mSeriesNames and the arrays returned by getTracesCtrl alike,
	 * so all three must keep the same order.
	 */
	public static final int TRACES_COUNT = 6;
	public static final int TRACE_INDEX_CURRENT_AVERAGE = 0;
	public static final int TRACE_INDEX_CURRENT_MIN = 1;
	public static final int TRACE_INDEX_CURRENT_MAX = 2;
	public static final int TRACE_INDEX_VOLTAGE_AVERAGE = 3;
	public static final int TRACE_INDEX_VOLTAGE_MIN = 4;
	public static final int TRACE_INDEX_VOLTAGE_MAX = 5;
	/**
	 * Number of rows per column in the trace grids: trace i goes to column i / 3 and row i % 3, so
	 * index 4 (U min) lands in column 1, row 1.
	 */
	public static final int TRACE_ROWS = 3;
	/**
	 * One series per trace index; currents come from the database, voltages are computed in
	 * loadData from the DAM traces.
	 */
	private final FastTimeSeries[] mSeries = new FastTimeSeries[TRACES_COUNT];
	private final String[] mSeriesNames = new String[] { "I average", "I min", "I max", "U average", "U min", "U max", };
	private TraceControl[] mTracesCtrlString;
	/**
	 * Starts empty, so every loop over it is skipped until setChildrens fills it with one trace
	 * array per DAM panel.
	 */
	private TraceControl[][] mTracesCtrlDams = new TraceControl[0][0];
	private PnlSelectData mPnlSelectData;
	private PnlPlotOptions mPnlPlotOptions;
	private PnlResult mPnlResult;
	/**
	 * Replaced wholesale by setChildrens; its size drives the number of DAM groups in the tabs and
	 * the progress bar maximum.
	 */
	private List<PnlDam> mChildrens = new ArrayList<PnlDam>();
	private JTabbedPane mTracesTabbedPane;

	/**
	 * Per-user preferences node named after this class; the CSV export stores its last used folder
	 * here under "KEY_LAST_PATH".
	 */
	private final Preferences mPrefs = Preferences.userRoot().node(getClass().getName());
	/**
	 * Progress bar supplied by the caller and shared with it; onBtnLoadClick resets, shows and
	 * hides it.
	 */
	private final JProgressBar mProgress;

	public PnlString(DatabaseConnector dbConnector, Database db, int index, JProgressBar progress) {
		mDbConnector = dbConnector;
		mDb = db;
		mStringIndex = index;

		// Scans the first getDamCount() entries of the configured DAM array and keeps those wired
		// to this string.
		for (int i = 0; i < mDb.getCfg().getCu().getDamCount(); i++) {
			CfgDam cfgDam = mDb.getCfg().getDams()[i];
			if (cfgDam.getStringIndex() == index) {
				mDams.add(cfgDam);
			}
		}
		mProgress = progress;
		// Must run after mDams is filled, because the String Info panel shows its size.
		initComponents();
	}

	private void initComponents() {
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[] { 180 + 40 };
		gbl_panel.rowHeights = new int[] { 10 };
		gbl_panel.columnWeights = new double[] { 1.0 };
		gbl_panel.rowWeights = new double[] { 1.0 };
		setLayout(gbl_panel);

		JPanel pnlMain = new JPanel();

		GridBagConstraints gbc_pnlMain = new GridBagConstraints();
		gbc_pnlMain.fill = GridBagConstraints.BOTH;
		gbc_pnlMain.gridx = 0;
		gbc_pnlMain.gridy = 0;
		add(pnlMain, gbc_pnlMain);

		// Row 0 holds the plot options and the string info, row 1 the data selection and the trace
		// view, and row 2 the result charts, which span both columns and take all spare height.
		GridBagLayout gbl_pnlMain = new GridBagLayout();
		gbl_pnlMain.columnWidths = new int[] { 180 };
		gbl_pnlMain.rowHeights = new int[] { 0, 168 };
		gbl_pnlMain.columnWeights = new double[] { 0.0, 1.0 };
		gbl_pnlMain.rowWeights = new double[] { 0.0, 0.0, 1.0 };
		pnlMain.setLayout(gbl_pnlMain);
		{
			mPnlPlotOptions = new PnlPlotOptions();
			mPnlPlotOptions.addListener(this);
			mPnlPlotOptions.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Plot Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlPlotOptions = new GridBagConstraints();
			gbc_pnlPlotOptions.fill = GridBagConstraints.BOTH;
			gbc_pnlPlotOptions.gridx = 0;
			gbc_pnlPlotOptions.gridy = 0;
			pnlMain.add(mPnlPlotOptions, gbc_pnlPlotOptions);
		}
		{
			JPanel pnlStringInfo = getPnlStringInfo();
			pnlStringInfo.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String Info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlStringInfo = new GridBagConstraints();
			gbc_pnlStringInfo.fill = GridBagConstraints.BOTH;
			gbc_pnlStringInfo.gridx = 1;
			gbc_pnlStringInfo.gridy = 0;
			pnlMain.add(pnlStringInfo, gbc_pnlStringInfo);
		}
		{
			mPnlSelectData = new PnlSelectData();
			mPnlSelectData.getLblName().setText(mDb.getName());
			mPnlSelectData.addListener(this);
			// Preselects the whole recorded span, from the oldest to the youngest record in the
			// database.
			mPnlSelectData.setDateFrom(mDb.getOlder().getDate());
			mPnlSelectData.setDateTo(mDb.getYounger().getDate());
			mPnlSelectData.getBtnExporToCsvFile().setText("Export IDAM measures to CSV");
			mPnlSelectData.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Data", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlData = new GridBagConstraints();
			gbc_pnlData.fill = GridBagConstraints.BOTH;
			gbc_pnlData.gridx = 0;
			gbc_pnlData.gridy = 1;
			pnlMain.add(mPnlSelectData, gbc_pnlData);
		}
		{
			// The result panel owns the current and voltage charts that every TraceControl created
			// here and in setChildrens draws into.
			mPnlResult = new PnlResult(mDb.getCfg());
			mPnlResult.addListener(this);
			mPnlResult.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlResult = new GridBagConstraints();
			gbc_pnlResult.gridwidth = 2;
			gbc_pnlResult.fill = GridBagConstraints.BOTH;
			gbc_pnlResult.gridx = 0;
			gbc_pnlResult.gridy = 2;
			pnlMain.add(mPnlResult, gbc_pnlResult);
		}
		// The series must exist before getTracesCtrl runs, because each TraceControl is bound to
		// one of them.
		for (int i = 0; i < mSeries.length; i++) {
			mSeries[i] = new FastTimeSeries(mSeriesNames[i] + " String #" + (mStringIndex + 1));
		}
		// Creates the string's six trace controls on the result charts, with the two averages
		// checked.
		mTracesCtrlString = getTracesCtrl(mPnlResult);

		{
			JPanel pnlView = new JPanel();
			pnlView.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "View", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagConstraints gbc_pnlView = new GridBagConstraints();
			gbc_pnlView.fill = GridBagConstraints.BOTH;
			gbc_pnlView.gridx = 1;
			gbc_pnlView.gridy = 1;
			pnlMain.add(pnlView, gbc_pnlView);
			pnlView.setLayout(new BorderLayout(0, 0));

			mTracesTabbedPane = new JTabbedPane(JTabbedPane.TOP);
			GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
			gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
			gbc_tabbedPane.fill = GridBagConstraints.BOTH;
			gbc_tabbedPane.gridx = 2;
			gbc_tabbedPane.gridy = 0;
			pnlView.add(mTracesTabbedPane);
			// At construction no DAM panels are attached yet, so both tabs show only the string
			// group; setChildrens rebuilds them.
			mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
			mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);
		}
		// Pushes the initial checkbox states of the plot options onto the result charts.
		onCheckDrawLineStateChanged();
		onCheckDrawPointsStateChanged();
		onCheckDrawCursorStateChanged();
	}

	public void dispose() {
		removeAll();
	}

	/**
	 * Reads the configuration of this string and shows its values as label pairs in two columns.
	 * Currents are formatted to one decimal with "A", so 12.34 becomes "12.3A"; the discharge time
	 * gets an "s" suffix.
	 */
	private JPanel getPnlStringInfo() {
		JPanel pnlStringInfo = new JPanel();
		CfgString cfgString = mDb.getCfg().getStrings()[mStringIndex];

		GridBagLayout gbl_pnlStringInfo = new GridBagLayout();
		gbl_pnlStringInfo.columnWidths = new int[5];
		gbl_pnlStringInfo.rowHeights = new int[4];
		gbl_pnlStringInfo.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_pnlStringInfo.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		pnlStringInfo.setLayout(gbl_pnlStringInfo);

		JLabel lblInstalledDam = new JLabel("Installed DAMs:");
		lblInstalledDam.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblInstalledDam = new GridBagConstraints();
		gbc_lblInstalledDam.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInstalledDam.insets = new Insets(0, 0, 5, 5);
		gbc_lblInstalledDam.gridx = 0;
		gbc_lblInstalledDam.gridy = 0;
		pnlStringInfo.add(lblInstalledDam, gbc_lblInstalledDam);

		mLblInstalledDams = new JLabel(mDams.size() + "");
		mLblInstalledDams.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblInstalledDams = new GridBagConstraints();
		gbc_LblInstalledDams.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblInstalledDams.insets = new Insets(0, 0, 5, 5);
		gbc_LblInstalledDams.gridx = 1;
		gbc_LblInstalledDams.gridy = 0;
		pnlStringInfo.add(mLblInstalledDams, gbc_LblInstalledDams);

		JLabel lblDischargeCurrent = new JLabel("Discharge current:");
		lblDischargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeCurrent = new GridBagConstraints();
		gbc_lblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblDischargeCurrent.gridx = 2;
		gbc_lblDischargeCurrent.gridy = 0;
		pnlStringInfo.add(lblDischargeCurrent, gbc_lblDischargeCurrent);

		mLblDischargeCurrent = new JLabel(String.format("%.1fA", cfgString.getDischargeCurrent()));
		mLblDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeCurrent = new GridBagConstraints();
		gbc_LblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblDischargeCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_LblDischargeCurrent.gridx = 3;
		gbc_LblDischargeCurrent.gridy = 0;
		pnlStringInfo.add(mLblDischargeCurrent, gbc_LblDischargeCurrent);

		JLabel lblCurrentRange = new JLabel("Current range:");
		lblCurrentRange.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblCurrentRange = new GridBagConstraints();
		gbc_lblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_lblCurrentRange.gridx = 0;
		gbc_lblCurrentRange.gridy = 1;
		pnlStringInfo.add(lblCurrentRange, gbc_lblCurrentRange);

		mLblCurrentRange = new JLabel(cfgString.getCurrentRangeString());
		mLblCurrentRange.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblCurrentRange = new GridBagConstraints();
		gbc_LblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_LblCurrentRange.gridx = 1;
		gbc_LblCurrentRange.gridy = 1;
		pnlStringInfo.add(mLblCurrentRange, gbc_LblCurrentRange);

		JLabel lblOverChargeCurrent = new JLabel("Over charge current:");
		lblOverChargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblOverChargeCurrent = new GridBagConstraints();
		gbc_lblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOverChargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblOverChargeCurrent.gridx = 2;
		gbc_lblOverChargeCurrent.gridy = 1;
		pnlStringInfo.add(lblOverChargeCurrent, gbc_lblOverChargeCurrent);

		mLblOverChargeCurrent = new JLabel(String.format("%.1fA", cfgString.getOverChargeCurrent()));
		mLblOverChargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblOverChargeCurrent = new GridBagConstraints();
		gbc_LblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOverChargeCurrent.insets = new Insets(0, 0, 5, 0);
		gbc_LblOverChargeCurrent.gridx = 3;
		gbc_LblOverChargeCurrent.gridy = 1;
		pnlStringInfo.add(mLblOverChargeCurrent, gbc_LblOverChargeCurrent);

		JLabel lblDischargeTime = new JLabel("Discharge time:");
		lblDischargeTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeTime = new GridBagConstraints();
		gbc_lblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeTime.insets = new Insets(0, 0, 0, 5);
		gbc_lblDischargeTime.gridx = 0;
		gbc_lblDischargeTime.gridy = 2;
		pnlStringInfo.add(lblDischargeTime, gbc_lblDischargeTime);

		mLblDischargeTime = new JLabel(cfgString.getDischargeTime() + "s");
		mLblDischargeTime.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblDischargeTime = new GridBagConstraints();
		gbc_LblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblDischargeTime.insets = new Insets(0, 0, 0, 5);
		gbc_LblDischargeTime.gridx = 1;
		gbc_LblDischargeTime.gridy = 2;
		pnlStringInfo.add(mLblDischargeTime, gbc_LblDischargeTime);

		JLabel lblOverDischargeCurrent = new JLabel("Over discharge current:");
		lblOverDischargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblOverDischargeCurrent = new GridBagConstraints();
		gbc_lblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOverDischargeCurrent.insets = new Insets(0, 0, 0, 5);
		gbc_lblOverDischargeCurrent.gridx = 2;
		gbc_lblOverDischargeCurrent.gridy = 2;
		pnlStringInfo.add(lblOverDischargeCurrent, gbc_lblOverDischargeCurrent);

		mLblOverDischargeCurrent = new JLabel(String.format("%.1fA", cfgString.getOverDischargeCurrent()));
		mLblOverDischargeCurrent.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc_LblOverDischargeCurrent = new GridBagConstraints();
		gbc_LblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOverDischargeCurrent.gridx = 3;
		gbc_LblOverDischargeCurrent.gridy = 2;
		pnlStringInfo.add(mLblOverDischargeCurrent, gbc_LblOverDischargeCurrent);
		return pnlStringInfo;
	}

	/**
	 * Builds the Traces tab: a horizontally scrolling strip with the string's group first, then
	 * one group per attached DAM panel.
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

		JPanel pnlIdam = getPnlIdamSelectTraces();
		pnlIdam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (mStringIndex + 1), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlScrollable.add(pnlIdam);

		// mTracesCtrlDams is sized to mChildrens by setChildrens, so index i here is the trace
		// array of the i-th DAM panel.
		for (int i = 0; i < mChildrens.size(); i++) {
			JPanel pnlDam = getPnlDamSelectTraces(mTracesCtrlDams[i]);
			// For string index 1 and the first DAM (i = 0) the title reads "DAM #2.1".
			pnlDam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #" + (mStringIndex + 1) + "." + (i + 1), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			pnlScrollable.add(pnlDam);
		}
		return pnlSelectTraces;
	}

	private JPanel getPnlIdamSelectTraces() {
		JPanel pnlIdamSelectTraces = new JPanel();
		GridBagLayout gbl_pnlIdamSelectTraces = new GridBagLayout();
		gbl_pnlIdamSelectTraces.columnWidths = new int[2];
		gbl_pnlIdamSelectTraces.rowHeights = new int[4];
		gbl_pnlIdamSelectTraces.columnWeights = new double[] { 1.0, 1.0 };
		gbl_pnlIdamSelectTraces.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
		pnlIdamSelectTraces.setLayout(gbl_pnlIdamSelectTraces);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < mTracesCtrlString.length; i++) {
			// With three rows per column the currents (indexes 0 to 2) fill column 0 and the
			// voltages (3 to 5) fill column 1.
			gbc.gridx = i / 3;
			gbc.gridy = i % 3;
			pnlIdamSelectTraces.add(mTracesCtrlString[i].getTracePanel(), gbc);
		}
		return pnlIdamSelectTraces;
	}

	/**
	 * Like the string group, but each trace panel also gets a popup menu that checks or unchecks
	 * the same trace in every DAM at once.
	 */
	private JPanel getPnlDamSelectTraces(TraceControl[] traces) {
		JPanel pnlDamSelectTraces = new JPanel();
		GridBagLayout gbl_pnlStringSelectTraces = new GridBagLayout();
		gbl_pnlStringSelectTraces.columnWidths = new int[3];
		gbl_pnlStringSelectTraces.rowHeights = new int[4];
		gbl_pnlStringSelectTraces.columnWeights = new double[] { 1, 1, 1.0 };
		gbl_pnlStringSelectTraces.rowWeights = new double[] { 0.0, 0.0 };
		pnlDamSelectTraces.setLayout(gbl_pnlStringSelectTraces);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < traces.length; i++) {
			gbc.gridx = i / 3;
			gbc.gridy = i % 3;
			// The label text is captured so the popup handlers can find the trace with the same
			// name in every other DAM.
			final String name = traces[i].getLabelName().getText();
			pnlDamSelectTraces.add(traces[i].getTracePanel(new TraceControl.ITraceControlPopuMenu() {

				@Override
				public void onSelectAllClick() {
					// Goes through every DAM's traces and selects each one whose label equals the
					// captured name; the string's own traces are left alone.
					for (TraceControl[] traces : mTracesCtrlDams) {
						for (TraceControl trace : traces) {
							if (trace.getLabelName().getText().compareTo(name) == 0) {
								trace.getCheckBox().setSelected(true);
							}
						}
					}
				}

				@Override
				public void onDeselectAllClick() {
					for (TraceControl[] traces : mTracesCtrlDams) {
						for (TraceControl trace : traces) {
							if (trace.getLabelName().getText().compareTo(name) == 0) {
								trace.getCheckBox().setSelected(false);
							}
						}
					}

				}
			}), gbc);
		}
		return pnlDamSelectTraces;
	}

	/**
	 * Builds the Cursor tab, grouped the same way as the Traces tab but showing each trace's value
	 * at the chart cursor.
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

		JPanel pnlIdam = getPnlIdamCursorTraces();
		pnlIdam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String #" + (mStringIndex + 1), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlScrollable.add(pnlIdam);

		for (int i = 0; i < mChildrens.size(); i++) {
			JPanel pnlDam = getPnlDamCursorTraces(mTracesCtrlDams[i]);
			pnlDam.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "DAM #" + (mStringIndex + 1) + "." + (i + 1), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			pnlScrollable.add(pnlDam);
		}
		return pnlCursorTraces;
	}

	private JPanel getPnlIdamCursorTraces() {
		JPanel pnlIdamCursorTrace = new JPanel();
		GridBagLayout gbl_pnlIdamCursorTrace = new GridBagLayout();
		gbl_pnlIdamCursorTrace.columnWidths = new int[4];
		gbl_pnlIdamCursorTrace.rowHeights = new int[4];
		gbl_pnlIdamCursorTrace.columnWeights = new double[] { 1.0, 1.0, 1, 1.0 };
		gbl_pnlIdamCursorTrace.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
		pnlIdamCursorTrace.setLayout(gbl_pnlIdamCursorTrace);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < mTracesCtrlString.length; i++) {
			// Each group takes two grid columns, name then value: index 3 puts its name in column
			// 2 and its value in column 3, both in row 0.
			gbc.gridx = (i / TRACE_ROWS) * 2;
			gbc.gridy = i % TRACE_ROWS;
			pnlIdamCursorTrace.add(mTracesCtrlString[i].getLabelName(), gbc);
			gbc.gridx = (i / TRACE_ROWS) * 2 + 1;
			pnlIdamCursorTrace.add(mTracesCtrlString[i].getLabelValueAtCursor(), gbc);

		}
		return pnlIdamCursorTrace;
	}

	private JPanel getPnlDamCursorTraces(TraceControl[] traces) {
		JPanel pnlDamCursorTrace = new JPanel();
		GridBagLayout gbl_pnlStringCursorTrace = new GridBagLayout();
		gbl_pnlStringCursorTrace.columnWidths = new int[6];
		gbl_pnlStringCursorTrace.rowHeights = new int[4];
		gbl_pnlStringCursorTrace.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
		gbl_pnlStringCursorTrace.rowWeights = new double[] { 0.0, 0.0 };
		pnlDamCursorTrace.setLayout(gbl_pnlStringCursorTrace);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < traces.length; i++) {
			gbc.gridx = (i / TRACE_ROWS) * 2;
			gbc.gridy = i % TRACE_ROWS;
			pnlDamCursorTrace.add(traces[i].getLabelName(), gbc);
			gbc.gridx = (i / TRACE_ROWS) * 2 + 1;
			pnlDamCursorTrace.add(traces[i].getLabelValueAtCursor(), gbc);
		}
		return pnlDamCursorTrace;
	}

	/**
	 * Refills every series for the given range and reports progress through the listener once for
	 * the string, and each DAM panel receives the same listener. The DAM panels must finish
	 * loading before the voltage sums, since the sums read their trace values. Visibility is
	 * restored on the event thread once all series are filled.
	 */
	public void loadData(final Rtc rtcFrom, final Rtc rtcTo, ILoadData listener) {
		if (mDb == null) {
			return;
		}

		mPnlSelectData.setDateFrom(rtcFrom.getDate());
		mPnlSelectData.setDateTo(rtcTo.getDate());

		try {
			// Each trace is taken off the chart before its series is cleared and refilled;
			// showHideSerie puts back the checked ones at the end.
			for (TraceControl[] traces : mTracesCtrlDams) {
				for (TraceControl trace : traces) {
					trace.hideSerie();
				}
			}
			for (TraceControl trace : mTracesCtrlString) {
				trace.hideSerie();
			}
			for (FastTimeSeries serie : mSeries) {
				serie.clear();
			}
			if (listener != null) {
				listener.onLoadingData("String #" + (mStringIndex + 1));
			}
			// The first three lists of the result are the current average, minimum and maximum of
			// this string over the range.
			ArrayList[] series = mDbConnector.getIdamLogDataSeries(mDb, mStringIndex, rtcFrom, rtcTo);

			mSeries[TRACE_INDEX_CURRENT_AVERAGE].setData(series[0], false);
			mSeries[TRACE_INDEX_CURRENT_MIN].setData(series[1], false);
			mSeries[TRACE_INDEX_CURRENT_MAX].setData(series[2], false);

			// Each DAM panel loads its own series here; the voltage loop below depends on those
			// values being present.
			for (PnlDam dam : mChildrens) {
				dam.loadData(rtcFrom, rtcTo, listener);
			}

			// The start counter is rounded down to a multiple of the refresh time, so the steps
			// fall on the sample grid: with a counter of 1005 and a refresh time of 60, 1005 % 60
			// = 45 and the loop starts at 965 - 5 = 960. The refresh time must be positive; zero
			// makes the modulo throw ArithmeticException.
			long rtcCounter = rtcFrom.getRtcCounter();
			final long sampleRate = mDb.getCfg().getCu().getRefreshTime();
			rtcCounter -= (rtcCounter % sampleRate);
			long rtcCounterEnd = rtcTo.getRtcCounter();

			// String voltages are the sums of the voltages of its DAMs
			while (rtcCounter <= rtcCounterEnd) {
				Rtc rtc = new Rtc(rtcCounter);
				Second second = new Second(rtc.getDate());
				// Fresh per timestamp: the three running sums and their missing flags for average,
				// minimum and maximum.
				double[] voltages = new double[] { 0, 0, 0 };
				boolean[] isDataMissing = new boolean[3];
				// Entries 0, 1 and 2 of each DAM's trace array are summed into the string traces
				// at the matching position of stringTracesIndexes.
				int[] damTracesIndexes = new int[] { 0, 1, 2 };
				int[] stringTracesIndexes = new int[] { TRACE_INDEX_VOLTAGE_AVERAGE, TRACE_INDEX_VOLTAGE_MIN, TRACE_INDEX_VOLTAGE_MAX };

				// Adds each DAM's value at this second. For DAM averages of 12.1, 12.3 and 12.0
				// the string average is 36.4; if any DAM has no value at that second, the flag for
				// that index is set.
				for (TraceControl[] traces : mTracesCtrlDams) {
					for (int i = 0; i < voltages.length; i++) {
						Number value = traces[damTracesIndexes[i]].getValue(second);
						if (value == null) {
							isDataMissing[i] = true;
						} else {
							voltages[i] += value.doubleValue();
						}
					}
				}
				// An index flagged as missing gets no point at this second, so a gap in one DAM
				// leaves a gap in the string trace. When no DAM panel is attached, nothing is
				// flagged and every step adds a point of 0.
				for (int i = 0; i < voltages.length; i++) {
					if (!isDataMissing[i]) {
						// addOrUpdate replaces a value that already sits at the same second, so a
						// repeated second never makes a duplicate entry.
						mSeries[stringTracesIndexes[i]].addOrUpdate(second, voltages[i]);
					}
				}
				rtcCounter += sampleRate;
			}
			// Showing the traces again is posted to the event thread and happens only after every
			// series has been filled.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (TraceControl[] traces : mTracesCtrlDams) {
						for (TraceControl trace : traces) {
							trace.showHideSerie();
						}
					}
					for (TraceControl trace : mTracesCtrlString) {
						trace.showHideSerie();
					}
					for (PnlDam child : mChildrens) {
						child.updateShowHideTraces();
					}
				}
			});
			mPnlResult.showHideScale();
			// Gives the result panel the IDAM events of this string within the same range.
			mPnlResult.setEvents(mDbConnector.getEvents(mDb, DeviceType.IDAM, mStringIndex, rtcFrom, rtcTo));
		} catch (SQLException e) {
			e.printStackTrace();
			final String message = "Loading data failed: " + e.getMessage();
			// On a database error the event list is emptied and the message is shown on the event
			// thread with this panel as the dialog parent.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					mPnlResult.setEvents(new ArrayList<>());
					JOptionPane.showMessageDialog(PnlString.this, message, "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	/**
	 * Attaches the DAM panels of this string. Each gets trace controls on this panel's result
	 * charts, so DAM and string traces share the same plots. The DAM traces start unchecked, and
	 * both tabs are rebuilt to add one group per DAM.
	 */
	public void setChildrens(List<PnlDam> childrens) {
		mChildrens = childrens;
		// The inner arrays of this allocation are replaced on the next lines by the arrays each
		// DAM panel returns.
		mTracesCtrlDams = new TraceControl[mChildrens.size()][7];
		for (int i = 0; i < mChildrens.size(); i++) {
			mTracesCtrlDams[i] = childrens.get(i).getTracesCtrl(mPnlResult);
		}
		for (TraceControl[] traces : mTracesCtrlDams) {
			for (TraceControl trace : traces) {
				// Unchecks every DAM trace so that, after attaching, only the string's checked
				// traces remain selected.
				trace.getCheckBox().setSelected(false);
			}
		}
		// The old tabs are dropped so the new ones take the groups of the DAM panels just
		// attached.
		mTracesTabbedPane.removeAll();
		mTracesTabbedPane.addTab("Traces", null, getPnlSelectTraces(), null);
		mTracesTabbedPane.addTab("Cursor", null, getPnlCursorTrace(), null);
	}

	public int getChilrenCount() {
		return mChildrens.size();
	}

	/**
	 * Creates the six controls: the currents draw red on the current chart with "%.1fA", and the
	 * voltages draw blue on the voltage chart with "%.2fV". Only the two averages start checked.
	 */
	public TraceControl[] getTracesCtrl(PnlResult pnl) {
		TraceControl[] traces = new TraceControl[TRACES_COUNT];
		traces[TRACE_INDEX_CURRENT_AVERAGE] = new TraceControl(mSeriesNames[TRACE_INDEX_CURRENT_AVERAGE], pnl.getChartCurrentRender(), pnl.getChartCurrentDataset(), pnl.getChartCurrentRangeAxis(), "%.1fA", mSeries[TRACE_INDEX_CURRENT_AVERAGE], Color.RED);
		traces[TRACE_INDEX_CURRENT_MIN] = new TraceControl(mSeriesNames[TRACE_INDEX_CURRENT_MIN], pnl.getChartCurrentRender(), pnl.getChartCurrentDataset(), pnl.getChartCurrentRangeAxis(), "%.1fA", mSeries[TRACE_INDEX_CURRENT_MIN], Color.RED);
		traces[TRACE_INDEX_CURRENT_MAX] = new TraceControl(mSeriesNames[TRACE_INDEX_CURRENT_MAX], pnl.getChartCurrentRender(), pnl.getChartCurrentDataset(), pnl.getChartCurrentRangeAxis(), "%.1fA", mSeries[TRACE_INDEX_CURRENT_MAX], Color.RED);
		traces[TRACE_INDEX_VOLTAGE_AVERAGE] = new TraceControl(mSeriesNames[TRACE_INDEX_VOLTAGE_AVERAGE], pnl.getChartVoltageRender(), pnl.getChartVoltageDataset(), pnl.getChartVoltageRangeAxis(), "%.2fV", mSeries[TRACE_INDEX_VOLTAGE_AVERAGE], Color.BLUE);
		traces[TRACE_INDEX_VOLTAGE_MIN] = new TraceControl(mSeriesNames[TRACE_INDEX_VOLTAGE_MIN], pnl.getChartVoltageRender(), pnl.getChartVoltageDataset(), pnl.getChartVoltageRangeAxis(), "%.2fV", mSeries[TRACE_INDEX_VOLTAGE_MIN], Color.BLUE);
		traces[TRACE_INDEX_VOLTAGE_MAX] = new TraceControl(mSeriesNames[TRACE_INDEX_VOLTAGE_MAX], pnl.getChartVoltageRender(), pnl.getChartVoltageDataset(), pnl.getChartVoltageRangeAxis(), "%.2fV", mSeries[TRACE_INDEX_VOLTAGE_MAX], Color.BLUE);
		traces[TRACE_INDEX_CURRENT_AVERAGE].getCheckBox().setSelected(true);
		traces[TRACE_INDEX_VOLTAGE_AVERAGE].getCheckBox().setSelected(true);
		return traces;
	}

	@Override
	public void onPlotChanged(ChartProgressEvent event) {
		// The crosshair value is a time in milliseconds; 0 is treated as no cursor and leaves
		// everything unchanged.
		double domainValue = mPnlResult.getPlot().getDomainCrosshairValue();
		if (domainValue == 0) {
			return;
		}
		Rtc rtc = new Rtc(new java.util.Date((long) domainValue));
		// The Cursor tab title follows the crosshair on every event, even before drawing finishes
		// or when the cursor is off.
		mTracesTabbedPane.setTitleAt(1, "<html>Cursor: <i>" + rtc + "</i> </html>");
		// Values are read only when the chart has finished drawing and the cursor option is on.
		if (event.getType() != ChartProgressEvent.DRAWING_FINISHED) {
			return;
		}
		if (!mPnlPlotOptions.isDrawCursorSelected()) {
			return;
		}
		// Second truncates the cursor time to a whole second, matching the Second keys used by the
		// series.
		Second second = new Second(new java.util.Date((long) domainValue));
		for (TraceControl[] traces : mTracesCtrlDams) {
			for (TraceControl trace : traces) {
				trace.setCursorPosition(second);
			}
		}
		for (TraceControl trace : mTracesCtrlString) {
			trace.setCursorPosition(second);
		}

	}

	@Override
	public void onCheckDrawLineStateChanged() {
		// Forwarded from the plot-options panel; the same three handlers also run once at the end
		// of initComponents to set the initial state.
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
		// Disables the whole window while loading; the finally block re-enables it and hides the
		// progress bar on the event thread, even when loadData throws.
		final Window window = SwingUtilities.getWindowAncestor(this);
		window.setEnabled(false);
		mProgress.setValue(0);
		// One step for the string plus one for each DAM panel, matching the onLoadingData calls
		// made by loadData and, through the shared listener, by the DAM panels.
		mProgress.setMaximum(mChildrens.size() + 1);
		mProgress.setIndeterminate(false);
		mProgress.setStringPainted(true);
		mProgress.setString("Loading data");
		mProgress.setVisible(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				long mStartMillis = System.currentTimeMillis();
				// The picked dates are widened to whole days: picking the 3rd to the 5th loads
				// from the 3rd at 00:00:00 to the 5th at 23:59:59.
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
					public void onLoadingData(final String str) {
						// Progress updates come from the worker thread, so they are posted to the
						// event thread before touching the bar.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								mProgress.setString("Loading data from " + str);
								mProgress.setValue(mProgress.getValue() + 1);
							}
						});
					}
				});
				// Prints the load time to standard output.
				System.out.println("Data loaded in " + (System.currentTimeMillis() - mStartMillis) + "ms");
				} finally {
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

	/**
	 * Exports this string's IDAM log rows for the selected whole days. It runs on the calling
	 * thread, and a cancelled file dialog (null file) ends it without writing anything.
	 */
	@Override
	public void onBtnExportToCsvFileClick() {
		Rtc rtcFrom = new Rtc(mPnlSelectData.getDateFrom());
		rtcFrom.setHour(0);
		rtcFrom.setMin(0);
		rtcFrom.setSec(0);
		Rtc rtcTo = new Rtc(mPnlSelectData.getDateTo());
		rtcTo.setHour(23);
		rtcTo.setMin(59);
		rtcTo.setSec(59);
		// The chooser starts in the folder saved under "KEY_LAST_PATH" in this class's preferences
		// node.
		File file = FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "Coma Separated Values file", "csv");
		if (file == null) {
			return;
		}
		try {
			mDbConnector.exportIdamLogDataToCsvFile(file, mDb, mStringIndex, rtcFrom, rtcTo);
		} catch (SQLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Export to CSV file failed: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns HTML with the string icon and "#n: serial": a uid of 0 shows the text "NO IDAM", and
	 * any other uid is shown as eight uppercase hex digits, so 0x1A2B becomes "00001A2B".
	 */
	@Override
	public String toString() {
		final String iconPath = getClass().getResource("/com/ixnorel/bm4/resources/images/string-b.png").toString();
		long uid = mDb.getCfg().getStrings()[mStringIndex].getUid();
		String serial;
		if (uid == 0x00000000) {
			serial = "NO IDAM";
		} else {
			serial = String.format("%08X", uid);
		}
		return DataConvert.getHtmlIconWithTextOrizontal(iconPath, String.format("#%d: %s", mStringIndex + 1, serial));
	}
}
