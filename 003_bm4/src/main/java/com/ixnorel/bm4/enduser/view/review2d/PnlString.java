/*
 * Builds the review panel for one battery string: configuration labels, date-range selection, plot
 * options, a result chart and per-trace controls for the string and for each of its DAM child
 * panels. The constructor selects this string's DAMs and builds the widgets, and setChildrens
 * later attaches DAM panels and rebuilds the trace tabs. A load click runs loadData on a
 * background thread. loadData clears and refills the six string series through the database
 * connector, asks each child to load, adds step-aligned points, then toggles series visibility on
 * the event thread and hands events to the result panel. The series array, trace controls and
 * result panel are shared by the chart, the cursor tabs and the load path.
 */
package com.ixnorel.bm4.enduser.view.review2d;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.Rtc;

import info.monitorenter.gui.chart.traces.Trace2DSimple;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts both as data-selection listener (load and CSV export buttons) and plot-options listener
 * (line, point and cursor checkboxes), so the sub-panels built in initComponents call back into
 * this object.
 */
public class PnlString extends JPanel implements PnlSelectData.IPnlData,
		PnlPlotOptions.IPnlPlotOptions {
	private static final long serialVersionUID = 5109481769265526365L;

	private final DatabaseConnector mDbConnector;
	private final Database mDb;
	private final int mStringIndex;
	/**
	 * DAMs from the configuration whose string index matches this panel's; only their count is
	 * displayed, in the String Info box.
	 */
	private final ArrayList<CfgDam> mDams = new ArrayList<CfgDam>();
	private JLabel mLblInstalledDams;
	private JLabel mLblCurrentRange;
	private JLabel mLblDischargeTime;
	private JLabel mLblOverChargeCurrent;
	private JLabel mLblOverDischargeCurrent;
	private JLabel mLblDischargeCurrent;

	/**
	 * 0. average current series
	 * 
	 * 1. min current series
	 * 
	 * 2. max current series
	 * 
	 * 3. average voltage series
	 * 
	 * 4. min voltage series
	 * 
	 * 5. max voltage series
	 */
	public static final int TRACES_COUNT = 6;
	/**
	 * These indexes address both mSeries and mSeriesNames, and the trace-control arrays built from
	 * them. Currents occupy 0 to 2 and voltages 3 to 5, which is why dividing by TRACE_ROWS puts
	 * currents in layout column 0 and voltages in column 1.
	 */
	public static final int TRACE_INDEX_CURRENT_AVERAGE = 0;
	public static final int TRACE_INDEX_CURRENT_MIN = 1;
	public static final int TRACE_INDEX_CURRENT_MAX = 2;
	public static final int TRACE_INDEX_VOLTAGE_AVERAGE = 3;
	public static final int TRACE_INDEX_VOLTAGE_MIN = 4;
	public static final int TRACE_INDEX_VOLTAGE_MAX = 5;
	/**
	 * Number of rows in each trace grid; index i is placed at column i / 3 and row i % 3, so 6
	 * traces fill a 2 by 3 grid.
	 */
	public static final int TRACE_ROWS = 3;
	/**
	 * Chart series for the string, filled by the database connector during a load and shared with
	 * the TraceControl objects, which show, hide or read them.
	 */
	private final Trace2DSimple[] mSeries = new Trace2DSimple[TRACES_COUNT];
	private final String[] mSeriesNames = new String[] { "I average",
			"I min", "I max", "U average", "U min", "U max", };

	/**
	 * Controls for this string's six series, created once in initComponents after mSeries exists.
	 */
	private TraceControl[] mTracesCtrlString;
	/**
	 * One row of trace controls per child DAM panel. It starts with zero rows so the DAM loops in
	 * the tab builders and in loadData do nothing until setChildrens runs.
	 */
	private TraceControl[][] mTracesCtrlDams = new TraceControl[0][0];
	private PnlSelectData mPnlSelectData;
	private PnlPlotOptions mPnlPlotOptions;
	private PnlResult mPnlResult;
	/**
	 * Child DAM panels whose load and visibility updates are driven from this panel; it is empty
	 * until setChildrens replaces it.
	 */
	private List<PnlDam> mChildrens = new ArrayList<PnlDam>();
	private JTabbedPane mTracesTabbedPane;
	/**
	 * Preferences node keyed by this class's name, passed to the file chooser under
	 * "KEY_LAST_PATH" for the CSV export.
	 */
	private final Preferences mPrefs = Preferences.userRoot().node(
			this.getClass().getName());

	/**
	 * Progress bar owned by the caller; this panel only sets its range, text and visibility while
	 * a load runs.
	 */
	private final JProgressBar mProgress;

	/**
	 * mDb must be non-null here: the DAM filter and initComponents both read its configuration
	 * before any null check elsewhere in the class.
	 */
	public PnlString(DatabaseConnector dbConnector, Database db,
			int stringIndex, JProgressBar progressBar) {
		this.mDbConnector = dbConnector;
		this.mDb = db;
		this.mStringIndex = stringIndex;
		// Scans only the first getDamCount() entries of the DAM array. For example, with 8 DAMs
		// configured and string index 1, only DAMs whose getStringIndex() is 1 are kept, in array
		// order.
		for (int i = 0; i < this.mDb.getCfg().getCu().getDamCount(); i++) {
			CfgDam dam = this.mDb.getCfg().getDams()[i];
			if (dam.getStringIndex() == stringIndex) {
				this.mDams.add(dam);
			}
		}
		this.mProgress = progressBar;
		// Runs last because building the String Info box reads mDams and the trace controls read
		// mStringIndex.
		this.initComponents();
	}

	/**
	 * Builds a single-cell outer layout holding pnlMain. Inside it, row 0 has plot options and
	 * string info, row 1 has data selection and the view tabs, and row 2 holds the result chart
	 * spanning both columns and taking all extra height.
	 */
	private void initComponents() {

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 220 };
		gridBagLayout.rowHeights = new int[] { 10 };
		gridBagLayout.columnWeights = new double[] { 1.0 };
		gridBagLayout.rowWeights = new double[] { 1.0 };
		this.setLayout(gridBagLayout);

		{
			JPanel pnlMain = new JPanel();
			GridBagConstraints gbc_pnlMain = new GridBagConstraints();
			gbc_pnlMain.fill = GridBagConstraints.BOTH;
			gbc_pnlMain.gridx = 0;
			gbc_pnlMain.gridy = 0;
			this.add(pnlMain, gbc_pnlMain);
			gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[] { 180 };
			gridBagLayout.rowHeights = new int[] { 0, 168 };
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0 };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 1.0 };
			pnlMain.setLayout(gridBagLayout);
			{
				// Registering this object as listener lets the checkbox changes reach the three
				// onCheck... methods further down.
				this.mPnlPlotOptions = new PnlPlotOptions();
				this.mPnlPlotOptions.addListener(this);
				this.mPnlPlotOptions.setBorder(new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, null, null),
						"Plot Options", TitledBorder.LEADING,
						TitledBorder.TOP, null, null));
				GridBagConstraints gbc_pnlPlotOptions = new GridBagConstraints();
				gbc_pnlPlotOptions.fill = GridBagConstraints.BOTH;
				gbc_pnlPlotOptions.gridx = 0;
				gbc_pnlPlotOptions.gridy = 0;
				pnlMain.add(this.mPnlPlotOptions, gbc_pnlPlotOptions);
			}
			{
				JPanel pnlStringInfoInfo = this.getPnlStringInfo();
				pnlStringInfoInfo.setBorder(new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, null, null),
						"String Info", TitledBorder.LEADING, TitledBorder.TOP,
						null, null));
				GridBagConstraints gbc_pnlCuInfo = new GridBagConstraints();
				gbc_pnlCuInfo.fill = GridBagConstraints.BOTH;
				gbc_pnlCuInfo.gridx = 1;
				gbc_pnlCuInfo.gridy = 0;
				pnlMain.add(pnlStringInfoInfo, gbc_pnlCuInfo);
			}
			{
				this.mPnlSelectData = new PnlSelectData();
				this.mPnlSelectData.getLblName().setText(this.mDb.getName());
				this.mPnlSelectData.addListener(this);
				// The default date range is the span of records held in the database, from its
				// oldest to its youngest entry.
				this.mPnlSelectData.setDateFrom(this.mDb.getOlder().getDate());
				this.mPnlSelectData.setDateTo(this.mDb.getYounger().getDate());
				this.mPnlSelectData.getBtnExporToCsvFile().setText(
						"Export IDAM measures to CSV");
				this.mPnlSelectData.setBorder(new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, null, null),
						"Data", TitledBorder.LEADING, TitledBorder.TOP, null,
						null));
				GridBagConstraints gbc_pnlData = new GridBagConstraints();
				gbc_pnlData.fill = GridBagConstraints.BOTH;
				gbc_pnlData.gridx = 0;
				gbc_pnlData.gridy = 1;
				pnlMain.add(this.mPnlSelectData, gbc_pnlData);
			}
			{
				// Created before the series and trace controls because getTracesCtrl needs its
				// chart and axes.
				this.mPnlResult = new PnlResult(this.mDb.getCfg());
				this.mPnlResult
						.setBorder(new TitledBorder(new EtchedBorder(
								EtchedBorder.LOWERED, null, null), "Result",
								TitledBorder.LEADING, TitledBorder.TOP, null,
								null));
				GridBagConstraints gbc_pnlResult = new GridBagConstraints();
				gbc_pnlResult.gridwidth = 2;
				gbc_pnlResult.fill = GridBagConstraints.BOTH;
				gbc_pnlResult.gridx = 0;
				gbc_pnlResult.gridy = 2;
				pnlMain.add(this.mPnlResult, gbc_pnlResult);
			}

			// Series titles combine the trace name with the 1-based string number, e.g. index 3 on
			// string index 0 gives "U average String #1".
			for (int i = 0; i < this.mSeries.length; i++) {
				this.mSeries[i] = new Trace2DSimple(this.mSeriesNames[i]
						+ " String #" + (this.mStringIndex + 1));
			}

			// Must follow series creation: each TraceControl receives the Trace2DSimple object at
			// the same index, and a null entry would reach its constructor.
			this.mTracesCtrlString = this.getTracesCtrl(this.mPnlResult);

			{
				JPanel pnlView = new JPanel();
				pnlView.setBorder(new TitledBorder(new EtchedBorder(
						EtchedBorder.LOWERED, null, null), "View",
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
				GridBagConstraints gbc_pnlView = new GridBagConstraints();
				gbc_pnlView.fill = GridBagConstraints.BOTH;
				gbc_pnlView.gridx = 1;
				gbc_pnlView.gridy = 1;
				pnlMain.add(pnlView, gbc_pnlView);
				pnlView.setLayout(new BorderLayout(0, 0));
				{
					// At this point mChildrens is empty, so both tabs hold only the string group;
					// setChildrens rebuilds them once DAM panels exist.
					this.mTracesTabbedPane = new JTabbedPane(SwingConstants.TOP);
					GridBagConstraints gbc_tabbedPane = new GridBagConstraints();
					gbc_tabbedPane.insets = new Insets(0, 0, 5, 0);
					gbc_tabbedPane.fill = GridBagConstraints.BOTH;
					gbc_tabbedPane.gridx = 2;
					gbc_tabbedPane.gridy = 0;
					pnlView.add(this.mTracesTabbedPane);
					this.mTracesTabbedPane.addTab("Traces", null,
							this.getPnlSelectTraces(), null);
					this.mTracesTabbedPane.addTab("Cursor", null,
							this.getPnlCursorTrace(), null);
				}
			}
		}

		// Pushes the current checkbox states into the chart once, so lines, points and crosshair
		// match the options shown before any user click.
		this.onCheckDrawLineStateChanged();
		this.onCheckDrawPointsStateChanged();
		this.onCheckDrawCursorStateChanged();
	}

	/**
	 * Detaches all child components from this panel.
	 */
	public void dispose() {
		this.removeAll();
	}

	/**
	 * Lays out three rows of label and value pairs in four columns. The Double.MIN_VALUE weight in
	 * the last slot belongs to a column and row that hold no components.
	 */
	private JPanel getPnlStringInfo() {
		JPanel pnlStringInfo = new JPanel();

		// mStringIndex must be a valid index into the configured strings array, otherwise this
		// lookup throws.
		CfgString cfgString = this.mDb.getCfg().getStrings()[this.mStringIndex];

		{
			GridBagLayout gridBagLayout = new GridBagLayout();
			gridBagLayout.columnWidths = new int[5];
			gridBagLayout.rowHeights = new int[4];
			gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0,
					Double.MIN_VALUE };
			gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0,
					Double.MIN_VALUE };
			pnlStringInfo.setLayout(gridBagLayout);

			{
				JLabel lblInstalledDam = new JLabel("Installed DAMs:");
				lblInstalledDam.setFont(new Font("SansSerif", Font.ITALIC, 12));
				GridBagConstraints gbc_lblInstalledDam = new GridBagConstraints();
				gbc_lblInstalledDam.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblInstalledDam.insets = new Insets(0, 0, 5, 5);
				gbc_lblInstalledDam.gridx = 0;
				gbc_lblInstalledDam.gridy = 0;
				pnlStringInfo.add(lblInstalledDam, gbc_lblInstalledDam);
			}

			{
				this.mLblInstalledDams = new JLabel(String.valueOf(this.mDams
						.size()));
				this.mLblInstalledDams.setFont(new Font("SansSerif", Font.BOLD,
						12));
				GridBagConstraints gbc_LblInstalledDams = new GridBagConstraints();
				gbc_LblInstalledDams.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblInstalledDams.insets = new Insets(0, 0, 5, 5);
				gbc_LblInstalledDams.gridx = 1;
				gbc_LblInstalledDams.gridy = 0;
				pnlStringInfo.add(this.mLblInstalledDams,
						gbc_LblInstalledDams);
			}

			{
				JLabel lblDischargeCurrent = new JLabel("Discharge current:");
				lblDischargeCurrent
						.setFont(new Font("SansSerif", Font.ITALIC, 12));
				GridBagConstraints gbc_lblDischargeCurrent = new GridBagConstraints();
				gbc_lblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblDischargeCurrent.insets = new Insets(0, 0, 5, 5);
				gbc_lblDischargeCurrent.gridx = 2;
				gbc_lblDischargeCurrent.gridy = 0;
				pnlStringInfo.add(lblDischargeCurrent,
						gbc_lblDischargeCurrent);
			}

			{
				// Values are formatted with one decimal and an amp suffix, e.g. 12.345 becomes
				// "12.3A"; the discharge time below is appended with "s" unformatted.
				this.mLblDischargeCurrent = new JLabel(String.format("%.1fA",
						cfgString.getDischargeCurrent()));
				this.mLblDischargeCurrent.setFont(new Font("SansSerif",
						Font.BOLD, 12));
				GridBagConstraints gbc_LblDischargeCurrent = new GridBagConstraints();
				gbc_LblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblDischargeCurrent.insets = new Insets(0, 0, 5, 0);
				gbc_LblDischargeCurrent.gridx = 3;
				gbc_LblDischargeCurrent.gridy = 0;
				pnlStringInfo.add(this.mLblDischargeCurrent,
						gbc_LblDischargeCurrent);
			}

			{
				JLabel lblCurrentRange = new JLabel("Current range:");
				lblCurrentRange
						.setFont(new Font("SansSerif", Font.ITALIC, 12));
				GridBagConstraints gbc_lblCurrentRange = new GridBagConstraints();
				gbc_lblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblCurrentRange.insets = new Insets(0, 0, 5, 5);
				gbc_lblCurrentRange.gridx = 0;
				gbc_lblCurrentRange.gridy = 1;
				pnlStringInfo.add(lblCurrentRange, gbc_lblCurrentRange);
			}

			{
				this.mLblCurrentRange = new JLabel(
						cfgString.getCurrentRangeString());
				this.mLblCurrentRange.setFont(new Font("SansSerif", Font.BOLD,
						12));
				GridBagConstraints gbc_LblCurrentRange = new GridBagConstraints();
				gbc_LblCurrentRange.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblCurrentRange.insets = new Insets(0, 0, 5, 5);
				gbc_LblCurrentRange.gridx = 1;
				gbc_LblCurrentRange.gridy = 1;
				pnlStringInfo.add(this.mLblCurrentRange,
						gbc_LblCurrentRange);
			}

			{
				JLabel lblOverChargeCurrent = new JLabel("Over charge current:");
				lblOverChargeCurrent.setFont(new Font("SansSerif", Font.ITALIC,
						12));
				GridBagConstraints gbc_lblOverChargeCurrent = new GridBagConstraints();
				gbc_lblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblOverChargeCurrent.insets = new Insets(0, 0, 5, 5);
				gbc_lblOverChargeCurrent.gridx = 2;
				gbc_lblOverChargeCurrent.gridy = 1;
				pnlStringInfo.add(lblOverChargeCurrent,
						gbc_lblOverChargeCurrent);
			}

			{
				this.mLblOverChargeCurrent = new JLabel(String.format("%.1fA",
						cfgString.getOverChargeCurrent()));
				this.mLblOverChargeCurrent.setFont(new Font("SansSerif",
						Font.BOLD, 12));
				GridBagConstraints gbc_LblOverChargeCurrent = new GridBagConstraints();
				gbc_LblOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblOverChargeCurrent.insets = new Insets(0, 0, 5, 0);
				gbc_LblOverChargeCurrent.gridx = 3;
				gbc_LblOverChargeCurrent.gridy = 1;
				pnlStringInfo.add(this.mLblOverChargeCurrent,
						gbc_LblOverChargeCurrent);
			}

			{
				JLabel lblDischargeTime = new JLabel("Discharge time:");
				lblDischargeTime
						.setFont(new Font("SansSerif", Font.ITALIC, 12));
				GridBagConstraints gbc_lblDischargeTime = new GridBagConstraints();
				gbc_lblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblDischargeTime.insets = new Insets(0, 0, 0, 5);
				gbc_lblDischargeTime.gridx = 0;
				gbc_lblDischargeTime.gridy = 2;
				pnlStringInfo.add(lblDischargeTime, gbc_lblDischargeTime);
			}

			{
				this.mLblDischargeTime = new JLabel(cfgString.getDischargeTime()
						+ "s");
				this.mLblDischargeTime
						.setFont(new Font("SansSerif", Font.BOLD, 12));
				GridBagConstraints gbc_LblDischargeTime = new GridBagConstraints();
				gbc_LblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblDischargeTime.insets = new Insets(0, 0, 0, 5);
				gbc_LblDischargeTime.gridx = 1;
				gbc_LblDischargeTime.gridy = 2;
				pnlStringInfo.add(this.mLblDischargeTime,
						gbc_LblDischargeTime);
			}

			{
				JLabel lblOverDischargeCurrent = new JLabel(
						"Over discharge current:");
				lblOverDischargeCurrent.setFont(new Font("SansSerif",
						Font.ITALIC, 12));
				GridBagConstraints gbc_lblOverDischargeCurrent = new GridBagConstraints();
				gbc_lblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_lblOverDischargeCurrent.insets = new Insets(0, 0, 0, 5);
				gbc_lblOverDischargeCurrent.gridx = 2;
				gbc_lblOverDischargeCurrent.gridy = 2;
				pnlStringInfo.add(lblOverDischargeCurrent,
						gbc_lblOverDischargeCurrent);
			}

			{
				this.mLblOverDischargeCurrent = new JLabel(String.format(
						"%.1fA", cfgString.getOverDischargeCurrent()));
				this.mLblOverDischargeCurrent.setFont(new Font("SansSerif",
						Font.BOLD, 12));
				GridBagConstraints gbc_LblOverDischargeCurrent = new GridBagConstraints();
				gbc_LblOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
				gbc_LblOverDischargeCurrent.gridx = 3;
				gbc_LblOverDischargeCurrent.gridy = 2;
				pnlStringInfo.add(this.mLblOverDischargeCurrent,
						gbc_LblOverDischargeCurrent);
			}

		}

		return pnlStringInfo;
	}

	/**
	 * Builds the "Traces" tab: a horizontal strip with the string's checkbox group first, then one
	 * group per child DAM labelled "DAM #s.d" with both numbers 1-based.
	 */
	private JPanel getPnlSelectTraces() {
		JPanel pnlSelectTraces = new JPanel();
		pnlSelectTraces.setBorder(null);
		pnlSelectTraces.setLayout(new BorderLayout(0, 0));
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(null);
			// Vertical scrolling is turned off so the strip only scrolls sideways as more DAM
			// groups are added.
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			pnlSelectTraces.add(scrollPane);
			{
				JPanel pnlScrollable = new JPanel();
				pnlScrollable.setBorder(null);
				scrollPane.setViewportView(pnlScrollable);
				pnlScrollable.setLayout(new BoxLayout(pnlScrollable,
						BoxLayout.X_AXIS));
				{
					JPanel pnlIdam = this.getPnlIdamSelectTraces();
					pnlIdam.setBorder(new TitledBorder(new EtchedBorder(
							EtchedBorder.LOWERED, null, null), "String #" + (this.mStringIndex + 1),
							TitledBorder.LEADING, TitledBorder.TOP, null, null));
					pnlScrollable.add(pnlIdam);
				}
				// Iterates by child count and indexes mTracesCtrlDams, so that array must have at
				// least as many rows as mChildrens, as setChildrens ensures.
				for (int i = 0; i < this.mChildrens.size(); i++) {
					JPanel pnlDam = this
							.getPnlDamSelectTraces(this.mTracesCtrlDams[i]);
					pnlDam.setBorder(new TitledBorder(new EtchedBorder(
							EtchedBorder.LOWERED, null, null), "DAM #" + (this.mStringIndex + 1) + "." + (i + 1),
							TitledBorder.LEADING, TitledBorder.TOP, null, null));
					pnlScrollable.add(pnlDam);
				}
			}
		}

		return pnlSelectTraces;
	}

	/**
	 * Places each string trace control's panel in a grid of TRACE_ROWS rows; the column grows
	 * every three traces.
	 */
	private JPanel getPnlIdamSelectTraces() {
		JPanel pnlIdamSelectTraces = new JPanel();

		GridBagLayout gbl_pnlViewIdam = new GridBagLayout();
		gbl_pnlViewIdam.columnWidths = new int[] { 0, 0 };
		gbl_pnlViewIdam.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlViewIdam.columnWeights = new double[] { 1.0, 1.0 };
		gbl_pnlViewIdam.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, };
		pnlIdamSelectTraces.setLayout(gbl_pnlViewIdam);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < this.mTracesCtrlString.length; i++) {
			gbc.gridx = i / PnlString.TRACE_ROWS;
			gbc.gridy = i % PnlString.TRACE_ROWS;
			pnlIdamSelectTraces
					.add(this.mTracesCtrlString[i].getTracePanel(), gbc);
		}

		return pnlIdamSelectTraces;
	}

	/**
	 * Same grid as the string group, but each DAM trace panel also gets a popup listener for bulk
	 * selection across DAMs.
	 */
	private JPanel getPnlDamSelectTraces(final TraceControl pnlTrace[]) {
		JPanel pnlDamSelectTraces = new JPanel();

		GridBagLayout gbl_pnlViewDam = new GridBagLayout();
		gbl_pnlViewDam.columnWidths = new int[] { 0, 0, 0 };
		gbl_pnlViewDam.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlViewDam.columnWeights = new double[] { 1.0, 1.0, 1.0 };
		gbl_pnlViewDam.rowWeights = new double[] { 0.0, 0.0 };
		pnlDamSelectTraces.setLayout(gbl_pnlViewDam);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < pnlTrace.length; i++) {
			gbc.gridx = i / PnlString.TRACE_ROWS;
			gbc.gridy = i % PnlString.TRACE_ROWS;
			// The label text is captured once here; the popup actions match other controls by this
			// text, so renaming a label afterwards would break the match.
			final String name = pnlTrace[i].getLabelName().getText();
			TraceControl.ITraceControlPopuMenu popupListener = new TraceControl.ITraceControlPopuMenu() {
				@Override
				public void onSelectAllClick() {
					for (TraceControl[] daTraces : PnlString.this.mTracesCtrlDams) {
						for (TraceControl daTrace : daTraces) {
							if (daTrace.getLabelName().getText()
									.compareTo(name) == 0) {
								daTrace.getCheckBox().setSelected(true);
							}
						}
					}
				}

				@Override
				public void onDeselectAllClick() {
					for (TraceControl[] daTraces : PnlString.this.mTracesCtrlDams) {
						for (TraceControl daTrace : daTraces) {
							if (daTrace.getLabelName().getText()
									.compareTo(name) == 0) {
								daTrace.getCheckBox().setSelected(false);
							}
						}
					}
				}
			};
			pnlDamSelectTraces
					.add(pnlTrace[i].getTracePanel(popupListener), gbc);
		}

		return pnlDamSelectTraces;
	}

	/**
	 * Builds the "Cursor" tab with the same strip structure as the Traces tab, but showing name
	 * and value-at-cursor labels instead of checkboxes.
	 */
	private JPanel getPnlCursorTrace() {
		JPanel pnlCursorTraces = new JPanel();
		pnlCursorTraces.setBorder(null);
		pnlCursorTraces.setLayout(new BorderLayout(0, 0));
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(null);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			pnlCursorTraces.add(scrollPane);
			{
				JPanel pnlScrollable = new JPanel();
				pnlScrollable.setBorder(null);
				scrollPane.setViewportView(pnlScrollable);
				pnlScrollable.setLayout(new BoxLayout(pnlScrollable,
						BoxLayout.X_AXIS));
				{
					JPanel pnlIdam = this.getPnlIdamCursorTraces();
					pnlIdam.setBorder(new TitledBorder(new EtchedBorder(
							EtchedBorder.LOWERED, null, null), "String #" + (this.mStringIndex + 1),
							TitledBorder.LEADING, TitledBorder.TOP, null, null));
					pnlScrollable.add(pnlIdam);
				}
				for (int i = 0; i < this.mChildrens.size(); i++) {
					JPanel pnlDam = this
							.getPnlDamCursorTraces(this.mTracesCtrlDams[i]);
					pnlDam.setBorder(new TitledBorder(new EtchedBorder(
							EtchedBorder.LOWERED, null, null), "DAM #" + (this.mStringIndex + 1) + "." + (i + 1),
							TitledBorder.LEADING, TitledBorder.TOP, null, null));
					pnlScrollable.add(pnlDam);
				}
			}
		}

		return pnlCursorTraces;
	}

	/**
	 * Each trace uses two adjacent columns: its name label, then its value at the cursor.
	 */
	private JPanel getPnlIdamCursorTraces() {
		JPanel pnlIdamCursorTrace = new JPanel();

		GridBagLayout gbl_pnlViewIdam = new GridBagLayout();
		gbl_pnlViewIdam.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_pnlViewIdam.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlViewIdam.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gbl_pnlViewIdam.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, };
		pnlIdamCursorTrace.setLayout(gbl_pnlViewIdam);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < this.mTracesCtrlString.length; i++) {
			// For i = 4, the name goes to column 4 / 3 * 2 = 2 and the value to column 3, both in
			// row 1; currents fill columns 0 and 1, voltages columns 2 and 3.
			gbc.gridx = i / PnlString.TRACE_ROWS * 2;
			gbc.gridy = i % PnlString.TRACE_ROWS;
			pnlIdamCursorTrace
					.add(this.mTracesCtrlString[i].getLabelName(), gbc);
			gbc.gridx = i / PnlString.TRACE_ROWS * 2 + 1;
			pnlIdamCursorTrace.add(this.mTracesCtrlString[i]
					.getLabelValueAtCursor(), gbc);
		}

		return pnlIdamCursorTrace;
	}

	/**
	 * Same two-column-per-trace layout as the string cursor grid, with the row count written as
	 * the literal 3.
	 */
	private JPanel getPnlDamCursorTraces(final TraceControl[] pnlTrace) {
		JPanel pnlDamCursorTrace = new JPanel();

		GridBagLayout gbl_pnlViewDam = new GridBagLayout();
		gbl_pnlViewDam.columnWidths = new int[] { 0, 0, 0, 0, 0, 0 };
		gbl_pnlViewDam.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlViewDam.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0, 1.0,
				1.0 };
		gbl_pnlViewDam.rowWeights = new double[] { 0.0, 0.0 };
		pnlDamCursorTrace.setLayout(gbl_pnlViewDam);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		for (int i = 0; i < pnlTrace.length; i++) {
			gbc.gridx = i / 3 * 2;
			gbc.gridy = i % 3;
			pnlDamCursorTrace.add(pnlTrace[i].getLabelName(), gbc);
			gbc.gridx = i / 3 * 2 + 1;
			pnlDamCursorTrace.add(pnlTrace[i].getLabelValueAtCursor(), gbc);
		}

		return pnlDamCursorTrace;
	}

	/**
	 * Reloads only this string's own series for the range and updates the shown dates; unlike
	 * loadData it does not touch child panels, step points, visibility or events. A null database
	 * makes it return without changes.
	 */
	public void loadCurrentData(Rtc rtcFrom, Rtc rtcTo, ILoadData listener) {
		if (this.mDb == null) {
			return;
		}
		this.mPnlSelectData.setDateFrom(rtcFrom.getDate());
		this.mPnlSelectData.setDateTo(rtcTo.getDate());

		try {

			{
				// Series are cleared first so points from an earlier range do not mix with the new
				// ones.
				for (Trace2DSimple serie : PnlString.this.mSeries) {
					serie.removeAllPoints();
				}
				if (listener != null) {
					listener.onLoadingData("String #" + (this.mStringIndex + 1));
				}
				// The connector fills the six series in place for this string and range; any
				// SQLException here is only printed.
				this.mDbConnector.setIDamLogDataSeries(this.mDb,
						this.mStringIndex, this.mSeries, rtcFrom, rtcTo);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full reload, called from the background thread started by onBtnLoadClick. It updates dates,
	 * reloads string series, loads each child, adds step points, then schedules visibility updates
	 * and loads events. A null database returns early.
	 */
	public void loadData(Rtc rtcFrom, Rtc rtcTo, ILoadData listener) {
		if (this.mDb == null) {
			return;
		}
		this.mPnlSelectData.setDateFrom(rtcFrom.getDate());
		this.mPnlSelectData.setDateTo(rtcTo.getDate());

		try {

			{
				for (Trace2DSimple serie : PnlString.this.mSeries) {
					serie.removeAllPoints();
				}
				if (listener != null) {
					listener.onLoadingData("String #" + (this.mStringIndex + 1));
				}
				this.mDbConnector.setIDamLogDataSeries(this.mDb,
						this.mStringIndex, this.mSeries, rtcFrom, rtcTo);
			}

			// Children load in list order on this same thread, receiving the same listener so
			// their progress can be reported too.
			for (final PnlDam dam : this.mChildrens) {
				dam.loadData(rtcFrom, rtcTo, listener);
			}

			{
				// step through the range aligned to the CU refresh time
				long rtcCounter = rtcFrom.getRtcCounter();
				// The CU refresh time is the step size in RTC counter units; a zero value would
				// make the modulo below throw ArithmeticException.
				long sampleRate = this.mDb.getCfg().getCu().getRefreshTime();
				// Rounds the start down to a multiple of the step. For a start of 1234 and a step
				// of 60 this yields 1234 - 34 = 1200, so samples fall at 1200, 1260, 1320 and so
				// on up to the end counter.
				rtcCounter = rtcCounter - (rtcCounter % sampleRate);
				long rtcCounterEnd = rtcTo.getRtcCounter();
				// Inclusive end: a step landing exactly on rtcTo's counter still gets a point.
				while (rtcCounter <= rtcCounterEnd) {
					Rtc rtc = new Rtc(rtcCounter);
					Long time = rtc.getDate().getTime();
					// Three running sums and missing flags, indexed like stringTracesIndexes:
					// average, min and max.
					double[] voltages = { 0, 0, 0 };
					boolean[] isDataMissing = new boolean[3];
					// Declared for the three current traces but not read inside this loop.
					int[] damTracesIndexes = { PnlString.TRACE_INDEX_CURRENT_AVERAGE,
							PnlString.TRACE_INDEX_CURRENT_MIN,
							PnlString.TRACE_INDEX_CURRENT_MAX, };
					int[] stringTracesIndexes = {
							PnlString.TRACE_INDEX_VOLTAGE_AVERAGE,
							PnlString.TRACE_INDEX_VOLTAGE_MIN,
							PnlString.TRACE_INDEX_VOLTAGE_MAX, };
					// Accumulates each slot across all DAM trace groups; with no children the sums
					// stay 0 and a zero point is still added for each step.
					for (TraceControl[] damsTraces : this.mTracesCtrlDams) {
						for (int v = 0; v < voltages.length; v++) {
							Number value = 0;
							if (value == null) {
								isDataMissing[v] = true;
							} else {
								voltages[v] += value.doubleValue();
							}
						}
					}
					// A slot gets a point at this timestamp only when none of the DAM groups
					// flagged it missing; point i goes to voltage trace stringTracesIndexes[i].
					for (int i = 0; i < voltages.length; i++) {
						if (isDataMissing[i] == false) {
							this.mSeries[stringTracesIndexes[i]].addPoint(
									time.longValue(), voltages[i]);
						}
					}
					rtcCounter += sampleRate;
				}
			}

			// Visibility is applied on the Swing event thread after all series are filled. DAM
			// controls are handled first, then the string controls, then each child panel's own
			// update.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (TraceControl[] daTraces : PnlString.this.mTracesCtrlDams) {
						for (TraceControl daTrace : daTraces) {
							daTrace.showHideSerie();
						}
					}
					for (TraceControl pnlTrace : PnlString.this.mTracesCtrlString) {
						pnlTrace.showHideSerie();
					}
					for (PnlDam damPanels : PnlString.this.mChildrens) {
						damPanels.updateShowHideTraces();
					}
				}
			});

			// Events of device type IDAM for this string and range go to the result panel; an
			// SQLException from this call or from the series loads lands in the handler below.
			this.mPnlResult.setEvents(this.mDbConnector.getEvents(this.mDb,
					DeviceType.IDAM, this.mStringIndex, rtcFrom, rtcTo));
		} catch (final SQLException e) {
			e.printStackTrace();
			// The error dialog is shown on the event thread because this method runs on the loader
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(PnlString.this,
							"Error loading data: " + e.getMessage(), "Load",
							JOptionPane.ERROR_MESSAGE);
				}
			});
		}
	}

	/**
	 * Attaches the DAM panels for this string and rebuilds both tabs so they include a group per
	 * child. It must run after construction, since it uses mPnlResult and mTracesTabbedPane.
	 */
	public void setChildrens(List<PnlDam> childrens) {
		this.mChildrens = childrens;
		// The inner arrays created here are replaced in the loop below by whatever each child's
		// getTracesCtrl returns.
		this.mTracesCtrlDams = new TraceControl[this.mChildrens.size()][7];
		for (int i = 0; i < this.mChildrens.size(); i++) {
			// Each child binds its trace controls to this panel's result chart, so string and DAM
			// traces share one plot.
			this.mTracesCtrlDams[i] = childrens.get(i).getTracesCtrl(
					this.mPnlResult);
		}
		// All DAM traces start unchecked; only the string's average current and voltage traces
		// start ticked, set in getTracesCtrl.
		for (TraceControl[] daTraces : this.mTracesCtrlDams) {
			for (TraceControl daTrace : daTraces) {
				daTrace.getCheckBox().setSelected(false);
			}
		}
		// Old tabs are removed before adding the new ones so the tab count stays at two.
		this.mTracesTabbedPane.removeAll();
		this.mTracesTabbedPane.addTab("Traces", null,
				this.getPnlSelectTraces(), null);
		this.mTracesTabbedPane.addTab("Cursor", null, this.getPnlCursorTrace(),
				null);

	}

	public int getChilrenCount() {
		return this.mChildrens.size();
	}

	/**
	 * Creates one control per series, binding it to the chart, the X axis and either the current
	 * axis (red, "%.1fA") or the voltage axis (blue, "%.2fV"). Each call makes new controls over
	 * the same mSeries objects.
	 */
	public TraceControl[] getTracesCtrl(PnlResult pnl) {
		TraceControl[] traces = new TraceControl[PnlString.TRACES_COUNT];
		traces[PnlString.TRACE_INDEX_CURRENT_AVERAGE] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_CURRENT_AVERAGE], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_CURRENT_AVERAGE], pnl.getAxisX(),
				pnl.getAxisCurrent(), "%.1fA",
				Color.RED);
		traces[PnlString.TRACE_INDEX_CURRENT_MIN] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_CURRENT_MIN], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_CURRENT_MIN], pnl.getAxisX(),
				pnl.getAxisCurrent(), "%.1fA",
				Color.RED);
		traces[PnlString.TRACE_INDEX_CURRENT_MAX] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_CURRENT_MAX], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_CURRENT_MAX], pnl.getAxisX(),
				pnl.getAxisCurrent(), "%.1fA",
				Color.RED);
		traces[PnlString.TRACE_INDEX_VOLTAGE_AVERAGE] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_VOLTAGE_AVERAGE], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_VOLTAGE_AVERAGE], pnl.getAxisX(),
				pnl.getAxisVoltage(), "%.2fV",
				Color.BLUE);
		traces[PnlString.TRACE_INDEX_VOLTAGE_MIN] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_VOLTAGE_MIN], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_VOLTAGE_MIN], pnl.getAxisX(),
				pnl.getAxisVoltage(), "%.2fV",
				Color.BLUE);
		traces[PnlString.TRACE_INDEX_VOLTAGE_MAX] = new TraceControl(
				this.mSeriesNames[PnlString.TRACE_INDEX_VOLTAGE_MAX], pnl.getChart(),
				this.mSeries[PnlString.TRACE_INDEX_VOLTAGE_MAX], pnl.getAxisX(),
				pnl.getAxisVoltage(), "%.2fV",
				Color.BLUE);
		// Only the two average traces start visible; min and max stay unchecked.
		traces[PnlString.TRACE_INDEX_CURRENT_AVERAGE].getCheckBox()
				.setSelected(true);
		traces[PnlString.TRACE_INDEX_VOLTAGE_AVERAGE].getCheckBox()
				.setSelected(true);
		return traces;
	}

	@Override
	public void onCheckDrawLineStateChanged() {
		this.mPnlResult.setLinesVisible(this.mPnlPlotOptions
				.isDrawLineSelected());
	}

	@Override
	public void onCheckDrawPointsStateChanged() {
		this.mPnlResult.setShapesVisible(this.mPnlPlotOptions
				.isDrawPointsSelected());
	}

	/**
	 * Shows or hides the domain crosshair, which the Cursor tab's value labels read from.
	 */
	@Override
	public void onCheckDrawCursorStateChanged() {
		this.mPnlResult.setDomainCrosshairVisible(this.mPnlPlotOptions
				.isDrawCursorSelected());
	}

	/**
	 * Disables the whole window and shows the progress bar, then loads on a new thread so the
	 * event thread stays free.
	 */
	@Override
	public void onBtnLoadClick() {
		final Window window = SwingUtilities.getWindowAncestor(this);
		{
			window.setEnabled(false);
			this.mProgress.setValue(0);
			// The maximum allows one step for the string plus one per child panel; each
			// onLoadingData call advances the bar by one.
			this.mProgress.setMaximum(this.mChildrens.size() + 1);
			this.mProgress.setIndeterminate(false);
			this.mProgress.setStringPainted(true);
			this.mProgress.setString("Loading data");
			this.mProgress.setVisible(true);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				long mStartMillis = System.currentTimeMillis();

				// The range is widened to whole days: the start date at 00:00:00 and the end date
				// at 23:59:59, so choosing the same day twice loads that full day.
				Rtc rtcFrom = new Rtc(PnlString.this.mPnlSelectData
						.getDateFrom());
				rtcFrom.setHour(0);
				rtcFrom.setMin(0);
				rtcFrom.setSec(0);
				Rtc rtcTo = new Rtc(PnlString.this.mPnlSelectData.getDateTo());
				rtcTo.setHour(23);
				rtcTo.setMin(59);
				rtcTo.setSec(59);

				try {
					PnlString.this.loadData(rtcFrom, rtcTo, new ILoadData() {
						@Override
						public void onLoadingData(String message) {
							PnlString.this.mProgress
									.setString("Loading data from " + message);
							PnlString.this.mProgress.setValue(PnlString.this.mProgress
									.getValue() + 1);
						}
					});

					System.out.println("Data loaded in "
							+ (System.currentTimeMillis() - mStartMillis) + "ms");
				} finally {
					// Runs even if loadData throws an unchecked exception, so the window is always
					// re-enabled and the bar hidden.
					PnlString.this.mProgress.setVisible(false);
					window.setEnabled(true);
				}
			}
		}).start();

	}

	/**
	 * Exports this string's IDAM log records for the chosen whole-day range to a CSV file picked
	 * by the user.
	 */
	@Override
	public void onBtnExportToCsvFileClick() {
		Rtc rtcFrom = new Rtc(this.mPnlSelectData.getDateFrom());
		rtcFrom.setHour(0);
		rtcFrom.setMin(0);
		rtcFrom.setSec(0);
		Rtc rtcTo = new Rtc(this.mPnlSelectData.getDateTo());
		rtcTo.setHour(23);
		rtcTo.setMin(59);
		rtcTo.setSec(59);

		File file = FileChooser.saveFile(this, this.mPrefs, "KEY_LAST_PATH",
				"Coma Separated Values file", "csv");
		// A null result means no file was chosen, so nothing is exported.
		if (file == null) {
			return;
		}
		try {
			this.mDbConnector.exportIdamLogDataToCsvFile(file, this.mDb, this.mStringIndex,
					rtcFrom, rtcTo);
		} catch (SQLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					"Error exporting data: " + e.getMessage(), "Export",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Provides the tree or list label for this string: an icon with "#n: serial".
	 */
	@Override
	public String toString() {
		String iconPath = getClass().getResource(
				"/com/ixnorel/bm4/resources/images/string-b.png").toString();
		long uid = this.mDb.getCfg().getStrings()[this.mStringIndex].getUid();
		String serial;
		// A uid of 0 is shown as "NO IDAM". Otherwise it is printed as 8 upper-case hex digits,
		// e.g. uid 6699 on string index 0 gives "#1: 00001A2B".
		if (uid == 0) {
			serial = "NO IDAM";
		} else {
			serial = String.format("%08X", uid);
		}
		return DataConvert.getHtmlIconWithTextOrizontal(iconPath,
				String.format("#%d: %s", this.mStringIndex + 1, serial));
	}
}
