/*
 * Swing panel for browsing a recorded database as a tree of one CU node, its string nodes and
 * their DAM nodes, with plot options, a date range, CSV export and a result chart on the right.
 * Opening data goes through DlgSelectData into mCurrentDb, and onDbChanged then tears down the old
 * panels and rebuilds the tree on the event thread. Selecting a tree node swaps that device's
 * panels into the right side through onTreeSelectionChanged. The load button starts a background
 * thread that resets every device panel, loads the chosen range for the selected level and pushes
 * results through onDataLoaded. A volatile flag set by Cancel is checked between devices, and the
 * open, close and load buttons stay disabled until the thread ends.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.Rtc;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jfree.chart.event.ChartProgressEvent;

/**
 * Acts as a CfgSw listener (registered in the constructor), as the PnlResult listener for chart
 * progress events, and as the popup provider for trace views (registered in onLoadDataStart).
 */
public class PnlReview extends JPanel
		implements CfgSw.ICfgSw, PnlResult.IPnlResult, TraceControlView.IGetPopuMenu {
	private static final long serialVersionUID = 5303803815681281597L;
	/**
	 * One connector shared by every PnlCu, PnlString and PnlDam built in onDbChanged.
	 */
	private final DatabaseConnector mDbConnector;
	/**
	 * Null means no data is open. It is set by the select dialog and cleared by Close data and by
	 * onIsShowFahreneitChanged, and onDbChanged reads it to choose between teardown and rebuild.
	 */
	private Database mCurrentDb;
	private JButton mBtnOpenDatabase;
	private JPanel mPnlRightTop;
	private JTree mTree;
	/**
	 * Root node whose user object is mPnlCu; its children are the string nodes in string-index
	 * order.
	 */
	private DefaultMutableTreeNode mTreeNodeTop;
	private DefaultTreeModel mTreeModel;
	private JProgressBar mProgress;
	private PnlCu mPnlCu;
	/**
	 * String panels in tree order, so list index equals string index and matches the outer index
	 * of mDams.
	 */
	private List<PnlString> mStrings;
	/**
	 * One inner list per configured string, holding the DAM panels hung under that string in
	 * configuration order.
	 */
	private List<List<PnlDam>> mDams;
	private JPanel mPnlRight;
	private JDateChooser mCalendarFrom;
	private JDateChooser mCalendarTo;
	private PnlResult mPnlResult;
	private JPanel mPnlPlotOptions;
	private TitledBorder mTitlePnlData;
	private JPanel mPnlSelectData;
	private TitledBorder mTitlePnlView;
	private JPanel mPnlView;
	/**
	 * Last node handled by onTreeSelectionChanged; the load thread and the trace popup menu read
	 * this field rather than the live tree selection.
	 */
	private DefaultMutableTreeNode mSelectedNode;
	private JButton mBtnCloseData;
	private JButton mBtnLoadDataAndLog;
	private JTabbedPane mTabView;
	private JPanel mPnlViewTraces;
	private JPanel mPnlViewCursor;
	private JScrollPane mScrollViewTraces;
	private JScrollPane mScrollViewCursor;
	/**
	 * Per-user preferences node named after this class; both CSV export choosers keep their last
	 * folder under "KEY_LAST_PATH".
	 */
	private final Preferences mPrefs;
	private JCheckBox mCheckBoxDrawCursor;
	private JButton mBtnCancel;
	/**
	 * Written on the event thread by Cancel and read by the loader thread, hence volatile;
	 * onLoadDataStart clears it before each load.
	 */
	private volatile boolean mIsLoadCancel = false;
	private JSplitPane mSplitPane;
	private JButton mBtnExportChart;
	private JButton mBtnExportLogs;
	/**
	 * Offers every DataSelector value; the chosen one is passed to every device loadData call.
	 */
	private JComboBox<DatabaseConnector.DataSelector> mComboDataSelector;

	/**
	 * Components are built before registering with CfgSw, so a configuration callback that reaches
	 * onDbChanged finds the combo, tree and panels already created.
	 */
	public PnlReview() {
		mPrefs = Preferences.userRoot().node(this.getClass().getName());
		mDbConnector = new DatabaseConnector();
		initComponents();
		CfgSw.addListener(this);
	}

	/**
	 * Outer grid has the split pane in row 0 and the action bar in row 1; everything on the right
	 * starts hidden and is shown by onDbChanged once a database is open.
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		// Column 0 and row 0 carry all the weight, so only the split pane grows with the window.
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0 };
		setLayout(gridBagLayout);

		mSplitPane = new JSplitPane();
		GridBagConstraints gbc_splitPane = new GridBagConstraints();
		gbc_splitPane.fill = GridBagConstraints.BOTH;
		gbc_splitPane.gridx = 0;
		gbc_splitPane.gridy = 0;
		add(mSplitPane, gbc_splitPane);

		JScrollPane scrollPane = new JScrollPane();
		// Left tree pane starts at 250 pixels wide and the split pane will not shrink it below
		// 150.
		scrollPane.setPreferredSize(new Dimension(250, 0));
		scrollPane.setMinimumSize(new Dimension(150, 0));
		scrollPane.setMaximumSize(new Dimension(350, 0));
		mSplitPane.setLeftComponent(scrollPane);

		mTree = new JTree();
		mTree.setBackground(new Color(214, 217, 223));
		// The popup check runs on both press and release because platforms differ in which of the
		// two reports isPopupTrigger.
		mTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}

			private void showMenu(MouseEvent e) {
				// Null when the click falls outside any row, in which case no menu opens.
				TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return; // No path: exit
				}
				// Selecting the clicked row first fires the selection listener, so the right side
				// shows that node before the menu appears.
				mTree.setSelectionPath(path);
				final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
				if (node == null) { // No node: exit
					return;
				}
				JPopupMenu popup = new JPopupMenu();
				JMenuItem itemCollapseAll = new JMenuItem("Collapse all");
				itemCollapseAll.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onCollapseAll();
					}
				});
				popup.add(itemCollapseAll);

				JMenuItem itemExpandAll = new JMenuItem("Expand all");
				itemExpandAll.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onExpandAll();
					}
				});
				popup.add(itemExpandAll);
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		// Relies on the tree's default renderer being a DefaultTreeCellRenderer; all node icons
		// are removed.
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) mTree.getCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		mTree.setBorder(null);
		// Single selection keeps mSelectedNode to one device.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.setShowsRootHandles(true);
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				onTreeSelectionChanged();
			}
		});
		// No model until a database is opened, so the tree shows nothing.
		mTree.setModel(null);
		scrollPane.setViewportView(mTree);

		mPnlRight = new JPanel();
		mPnlRight.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		GridBagLayout gbl_PnlRight = new GridBagLayout();
		gbl_PnlRight.columnWidths = new int[] { 0, 0, 0 };
		gbl_PnlRight.rowHeights = new int[] { 20, 0, 0 };
		// Column 2 (the View panel) and row 2 (the result chart) absorb the extra space on the
		// right.
		gbl_PnlRight.columnWeights = new double[] { 0.0, 0.0, 1.0 };
		gbl_PnlRight.rowWeights = new double[] { 0.0, 0.0, 1.0 };
		mPnlRight.setLayout(gbl_PnlRight);
		mSplitPane.setRightComponent(mPnlRight);

		mPnlPlotOptions = new JPanel();
		mPnlPlotOptions.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Plot options",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlPlotOptions = new GridBagConstraints();
		gbc_pnlPlotOptions.insets = new Insets(0, 0, 5, 5);
		gbc_pnlPlotOptions.fill = GridBagConstraints.BOTH;
		gbc_pnlPlotOptions.gridx = 0;
		gbc_pnlPlotOptions.gridy = 0;
		mPnlRight.add(mPnlPlotOptions, gbc_pnlPlotOptions);
		GridBagLayout gbl_pnlPlotOptions = new GridBagLayout();
		gbl_pnlPlotOptions.columnWidths = new int[] { 0, 0 };
		gbl_pnlPlotOptions.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlPlotOptions.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
		gbl_pnlPlotOptions.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		mPnlPlotOptions.setLayout(gbl_pnlPlotOptions);

		JCheckBox checkBoxDrawLine = new JCheckBox("Draw line");
		// ChangeListener fires on any button model change, including rollover and press, so the
		// setter can be called again with an unchanged value; mPnlResult is created later in this
		// method, before any user interaction.
		checkBoxDrawLine.setSelected(true);
		checkBoxDrawLine.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				mPnlResult.setLinesVisible(checkBoxDrawLine.isSelected());
			}
		});
		GridBagConstraints gbc_checkBoxDrawLine = new GridBagConstraints();
		gbc_checkBoxDrawLine.fill = GridBagConstraints.HORIZONTAL;
		gbc_checkBoxDrawLine.insets = new Insets(0, 0, 5, 0);
		gbc_checkBoxDrawLine.gridx = 0;
		gbc_checkBoxDrawLine.gridy = 0;
		mPnlPlotOptions.add(checkBoxDrawLine, gbc_checkBoxDrawLine);

		JCheckBox checkBoxDrawPoints = new JCheckBox("Draw points");
		checkBoxDrawPoints.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				mPnlResult.setShapesVisible(checkBoxDrawPoints.isSelected());
			}
		});
		GridBagConstraints gbc_checkBoxDrawPoints = new GridBagConstraints();
		gbc_checkBoxDrawPoints.fill = GridBagConstraints.HORIZONTAL;
		gbc_checkBoxDrawPoints.insets = new Insets(0, 0, 5, 0);
		gbc_checkBoxDrawPoints.gridx = 0;
		gbc_checkBoxDrawPoints.gridy = 1;
		mPnlPlotOptions.add(checkBoxDrawPoints, gbc_checkBoxDrawPoints);

		mCheckBoxDrawCursor = new JCheckBox("Draw cursor");
		// Cursor drawing starts on, and onPlotChanged ignores chart updates while it is off.
		mCheckBoxDrawCursor.setSelected(true);
		mCheckBoxDrawCursor.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				mPnlResult.setDomainCrosshairVisible(mCheckBoxDrawCursor.isSelected());
			}
		});
		GridBagConstraints gbc_checkBoxDrawCursor = new GridBagConstraints();
		gbc_checkBoxDrawCursor.fill = GridBagConstraints.HORIZONTAL;
		gbc_checkBoxDrawCursor.gridx = 0;
		gbc_checkBoxDrawCursor.gridy = 2;
		mPnlPlotOptions.add(mCheckBoxDrawCursor, gbc_checkBoxDrawCursor);

		// Holds the device panel of the selected node; onTreeSelectionChanged replaces its content
		// on each selection.
		mPnlRightTop = new JPanel();
		GridBagConstraints gbc_pnlRightTop = new GridBagConstraints();
		gbc_pnlRightTop.gridwidth = 2;
		gbc_pnlRightTop.insets = new Insets(0, 0, 5, 0);
		gbc_pnlRightTop.fill = GridBagConstraints.BOTH;
		gbc_pnlRightTop.gridx = 1;
		gbc_pnlRightTop.gridy = 0;
		mPnlRight.add(mPnlRightTop, gbc_pnlRightTop);
		mPnlRightTop.setLayout(new BorderLayout(0, 0));

		mPnlSelectData = new JPanel();
		GridBagLayout gbl_pnlData = new GridBagLayout();
		// The second column keeps at least 128 pixels for the date choosers.
		gbl_pnlData.columnWidths = new int[] { 0, 128 };
		gbl_pnlData.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_pnlData.columnWeights = new double[] { 0.0, 1.0 };
		gbl_pnlData.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
		mPnlSelectData.setLayout(gbl_pnlData);

		mCalendarFrom = new JDateChooser(null, null, new JSpinnerDateEditor());
		// Placeholder From date until onDbChanged sets it to the database's oldest record.
		Date date = new Rtc(0L).getDate();
		mCalendarFrom.setDate(date);
		mCalendarFrom.getJCalendar().setTodayButtonVisible(true);

		JLabel lblFrom = new JLabel("From:");
		lblFrom.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblFrom = new GridBagConstraints();
		gbc_lblFrom.insets = new Insets(0, 0, 5, 5);
		gbc_lblFrom.fill = GridBagConstraints.BOTH;
		gbc_lblFrom.gridx = 0;
		gbc_lblFrom.gridy = 0;
		mPnlSelectData.add(lblFrom, gbc_lblFrom);

		GridBagConstraints gbc_calendarFrom = new GridBagConstraints();
		gbc_calendarFrom.insets = new Insets(0, 0, 5, 0);
		gbc_calendarFrom.fill = GridBagConstraints.BOTH;
		gbc_calendarFrom.gridx = 1;
		gbc_calendarFrom.gridy = 0;
		mPnlSelectData.add(mCalendarFrom, gbc_calendarFrom);

		// To starts at the current date until onDbChanged sets the youngest record.
		mCalendarTo = new JDateChooser(new Date(), null, new JSpinnerDateEditor());
		mCalendarTo.getJCalendar().setTodayButtonVisible(true);
		JLabel lblTo = new JLabel("To:");
		lblTo.setFont(new Font("SansSerif", Font.ITALIC, 12));
		gbc_calendarFrom = new GridBagConstraints();
		gbc_calendarFrom.fill = GridBagConstraints.BOTH;
		gbc_calendarFrom.insets = new Insets(0, 0, 5, 5);
		gbc_calendarFrom.gridx = 0;
		gbc_calendarFrom.gridy = 1;
		mPnlSelectData.add(lblTo, gbc_calendarFrom);

		GridBagConstraints gbc_calendarTo = new GridBagConstraints();
		gbc_calendarTo.insets = new Insets(0, 0, 5, 0);
		gbc_calendarTo.fill = GridBagConstraints.BOTH;
		gbc_calendarTo.gridx = 1;
		gbc_calendarTo.gridy = 1;
		mPnlSelectData.add(mCalendarTo, gbc_calendarTo);

		final JButton btnResetFromTo = new JButton("Reset calendars");
		// This button lives inside mPnlRight, which onDbChanged hides whenever mCurrentDb is null,
		// so the database range is read only while data is open.
		btnResetFromTo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mCalendarFrom.setDate(mCurrentDb.getOlder().getDate());
				mCalendarTo.setDate(mCurrentDb.getYounger().getDate());
			}
		});
		GridBagConstraints gbc_btnResetFromTo = new GridBagConstraints();
		gbc_btnResetFromTo.insets = new Insets(0, 0, 5, 0);
		gbc_btnResetFromTo.gridwidth = 2;
		gbc_btnResetFromTo.fill = GridBagConstraints.BOTH;
		gbc_btnResetFromTo.gridx = 0;
		gbc_btnResetFromTo.gridy = 2;
		mPnlSelectData.add(btnResetFromTo, gbc_btnResetFromTo);

		JPanel pnlExportButtons = new JPanel();
		GridBagConstraints gbc_pnlExportButtons = new GridBagConstraints();
		gbc_pnlExportButtons.fill = GridBagConstraints.HORIZONTAL;
		gbc_pnlExportButtons.gridwidth = 2;
		gbc_pnlExportButtons.gridx = 0;
		gbc_pnlExportButtons.gridy = 3;
		mPnlSelectData.add(pnlExportButtons, gbc_pnlExportButtons);
		// Two by two grid holding export traces, export logs, the load button and the data
		// selector.
		pnlExportButtons.setLayout(new GridLayout(2, 2, 0, 0));

		mBtnExportChart = new JButton("Export traces");
		pnlExportButtons.add(mBtnExportChart);
		mBtnExportChart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File file = FileChooser.saveFile(PnlReview.this, mPrefs, "KEY_LAST_PATH",
						"Coma Separated Values file", "csv");
				if (file == null) {
					return; // No file selected
				}

				// Collects only the traces currently shown, across every TraceControl instance.
				List<TraceControl> traces = new ArrayList<>();
				for (TraceControl trace : TraceControl.getInstances()) {
					if (trace.isShown()) {
						traces.add(trace);
					}
				}
				int count = traces.size();
				if (count <= 0) {
					return; // Nothing to export
				}
				try {
					FileWriter writer = new FileWriter(file);
					// Each trace takes four columns, date, timestamp, value and an empty spacer,
					// and maxCount ends as the longest trace's item count.
					int maxCount = 0;
					for (TraceControl trace : traces) {
						writer.write("Date and time, Timestamp");
						writer.write("," + trace.toString() + ",,");
						if (maxCount < trace.getItemCount()) {
							maxCount = trace.getItemCount();
						}
					}
					writer.write("\r\n");
					// One row per index up to maxCount; a shorter trace is padded with four empty
					// fields so later columns stay aligned, e.g. with traces of 3 and 5 items,
					// rows 3 and 4 start with ",,,," for the first trace.
					for (int i = 0; i < maxCount; i++) {
						for (TraceControl trace : traces) {
							if (i >= trace.getItemCount()) {
								writer.write(",,,,");
								continue;
							}
							// X holds epoch milliseconds, written both as Rtc date text and as the
							// counter value from convertUnixEpocToCounter; Y is written with four
							// decimals.
							long rtc = (long) trace.getX(i);
							writer.write(new Rtc(new Date(rtc)) + ",");
							writer.write(Rtc.convertUnixEpocToCounter(rtc) + ",");
							writer.write(String.format("%.4f", trace.getY(i)) + ",,");
						}
						writer.write("\r\n");
					}
					writer.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(PnlReview.this, "Export failed, the file may be incomplete: "
							+ ex.getMessage(), "Export traces", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		mBtnExportLogs = new JButton("Export logs");
		mBtnExportLogs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File file = FileChooser.saveFile(PnlReview.this, mPrefs, "KEY_LAST_PATH",
						"Coma Separated Values file", "csv");
				if (file == null) {
					return; // No file selected
				}
				// Exports the events the result panel currently holds for the selected node.
				exportEventsToCsvFile(file, mPnlResult.getEvents());
			}
		});
		pnlExportButtons.add(mBtnExportLogs);

		mBtnLoadDataAndLog = new JButton("Load data and log");
		pnlExportButtons.add(mBtnLoadDataAndLog);
		mBtnLoadDataAndLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnLoadClick();
			}
		});

		mComboDataSelector = new JComboBox<>();
		pnlExportButtons.add(mComboDataSelector);
		mComboDataSelector.setModel(new DefaultComboBoxModel<>(DatabaseConnector.DataSelector.values()));

		mTitlePnlData = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Data",
				TitledBorder.LEADING, TitledBorder.TOP, null, null);
		mPnlSelectData.setBorder(mTitlePnlData);

		GridBagConstraints gbc_pnlData = new GridBagConstraints();
		gbc_pnlData.gridwidth = 2;
		gbc_pnlData.insets = new Insets(0, 0, 5, 5);
		gbc_pnlData.fill = GridBagConstraints.BOTH;
		gbc_pnlData.gridx = 0;
		gbc_pnlData.gridy = 1;
		mPnlRight.add(mPnlSelectData, gbc_pnlData);

		mPnlView = new JPanel();
		mTitlePnlView = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "View",
				TitledBorder.LEADING, TitledBorder.TOP, null, null);
		mPnlView.setBorder(mTitlePnlView);
		GridBagConstraints gbc_pnlView = new GridBagConstraints();
		gbc_pnlView.insets = new Insets(0, 0, 5, 0);
		gbc_pnlView.fill = GridBagConstraints.BOTH;
		gbc_pnlView.gridx = 2;
		gbc_pnlView.gridy = 1;
		mPnlRight.add(mPnlView, gbc_pnlView);
		mPnlView.setLayout(new BorderLayout(0, 0));

		mTabView = new JTabbedPane(SwingConstants.TOP);
		mPnlView.add(mTabView, BorderLayout.CENTER);

		mPnlViewTraces = new JPanel();
		mTabView.addTab("Traces", null, mPnlViewTraces, null);
		mPnlViewTraces.setLayout(new BorderLayout(0, 0));

		mScrollViewTraces = new JScrollPane();
		mScrollViewTraces.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		mPnlViewTraces.add(mScrollViewTraces);

		mPnlViewCursor = new JPanel();
		mTabView.addTab("Cursor", null, mPnlViewCursor, null);
		mPnlViewCursor.setLayout(new BorderLayout(0, 0));

		mScrollViewCursor = new JScrollPane();
		mScrollViewCursor.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		mPnlViewCursor.add(mScrollViewCursor, BorderLayout.CENTER);

		// The result chart spans all three columns of row 2, and this panel listens for its
		// progress events.
		mPnlResult = new PnlResult();
		mPnlResult.addListener(this);
		mPnlResult.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Result", TitledBorder.LEADING,
						TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelResult = new GridBagConstraints();
		gbc_panelResult.gridwidth = 3;
		gbc_panelResult.fill = GridBagConstraints.BOTH;
		gbc_panelResult.gridx = 0;
		gbc_panelResult.gridy = 2;
		mPnlRight.add(mPnlResult, gbc_panelResult);

		// Action bar columns are open, close, cancel, save config and the progress bar; only
		// column 4 has weight, so the progress bar takes the remaining width.
		JPanel mPnlActions = new JPanel();
		GridBagConstraints gbc_mPnlActions = new GridBagConstraints();
		gbc_mPnlActions.fill = GridBagConstraints.BOTH;
		gbc_mPnlActions.gridx = 0;
		gbc_mPnlActions.gridy = 1;
		add(mPnlActions, gbc_mPnlActions);

		GridBagLayout gbl_mPnlActions = new GridBagLayout();
		gbl_mPnlActions.columnWidths = new int[] { 0, 0, 0, 0, 0 };
		gbl_mPnlActions.rowHeights = new int[] { 0 };
		gbl_mPnlActions.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0 };
		gbl_mPnlActions.rowWeights = new double[] { 0.0 };
		mPnlActions.setLayout(gbl_mPnlActions);

		mBtnOpenDatabase = new JButton("Open data");
		mBtnOpenDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnLoadDatabase();
			}
		});
		GridBagConstraints gbc_BtnOpenDatabase = new GridBagConstraints();
		gbc_BtnOpenDatabase.insets = new Insets(0, 0, 0, 5);
		gbc_BtnOpenDatabase.gridx = 0;
		gbc_BtnOpenDatabase.gridy = 0;
		mPnlActions.add(mBtnOpenDatabase, gbc_BtnOpenDatabase);

		JButton btnSaveDataConfigToFile = new JButton("Save data config to file");
		btnSaveDataConfigToFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnSaveDataToFile();
			}
		});
		// Visibility is fixed from developer mode at construction time.
		btnSaveDataConfigToFile.setVisible(CfgSw.isDevelopperMode());

		mBtnCloseData = new JButton("Close data");
		mBtnCloseData.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closing clears the database so onDbChanged tears everything down and hides the
				// right side.
				mCurrentDb = null;
				onDbChanged();
			}
		});
		GridBagConstraints gbc_BtnCloseData = new GridBagConstraints();
		gbc_BtnCloseData.insets = new Insets(0, 0, 0, 5);
		gbc_BtnCloseData.gridx = 1;
		gbc_BtnCloseData.gridy = 0;
		mPnlActions.add(mBtnCloseData, gbc_BtnCloseData);

		mBtnCancel = new JButton("Cancel");
		mBtnCancel.setVisible(false);
		mBtnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel only raises the flag; the loader checks it between devices, so the device
				// being loaded finishes first.
				mProgress.setString("User canceled");
				mProgress.setValue(0);
				mBtnCancel.setEnabled(false);
				mIsLoadCancel = true;
			}
		});
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.gridx = 2;
		gbc_BtnCancel.gridy = 0;
		mPnlActions.add(mBtnCancel, gbc_BtnCancel);
		GridBagConstraints gbc_btnSaveDataConfigToFile = new GridBagConstraints();
		gbc_btnSaveDataConfigToFile.insets = new Insets(0, 0, 0, 5);
		gbc_btnSaveDataConfigToFile.gridx = 3;
		gbc_btnSaveDataConfigToFile.gridy = 0;
		mPnlActions.add(btnSaveDataConfigToFile, gbc_btnSaveDataConfigToFile);

		mProgress = new JProgressBar();
		mProgress.setVisible(false);
		GridBagConstraints gbc_Progress = new GridBagConstraints();
		gbc_Progress.fill = GridBagConstraints.HORIZONTAL;
		gbc_Progress.gridx = 4;
		gbc_Progress.gridy = 0;
		mPnlActions.add(mProgress, gbc_Progress);

		// These stay hidden until onDbChanged opens a database.
		mPnlResult.setVisible(false);
		mPnlPlotOptions.setVisible(false);
		mPnlSelectData.setVisible(false);
		mPnlView.setVisible(false);
	}

	/**
	 * Widens the range to whole days: From becomes 00:00:00 of its day and To becomes 23:59:59 of
	 * its day, e.g. a From of 14:20 on the 3rd becomes 00:00:00 on the 3rd.
	 */
	private void onBtnLoadClick() {
		Rtc rtcFrom = new Rtc(mCalendarFrom.getDate());
		rtcFrom.setHour(0);
		rtcFrom.setMin(0);
		rtcFrom.setSec(0);
		Rtc rtcTo = new Rtc(mCalendarTo.getDate());
		rtcTo.setHour(23);
		rtcTo.setMin(59);
		rtcTo.setSec(59);
		loadData(mSelectedNode, rtcFrom, rtcTo, getDataSelector());
	}

	/**
	 * Buttons are disabled on the calling thread, then a new thread resets the data of every CU,
	 * string and DAM panel so results from an earlier range do not mix in, and dispatches on the
	 * selected node's type.
	 */
	public void loadData(final DefaultMutableTreeNode node, final Rtc rtcFrom, final Rtc rtcTo,
			final DatabaseConnector.DataSelector selector) {
		onLoadDataStart();
		TraceControlView.unselectAll();
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startMillis = System.currentTimeMillis();
				mPnlCu.resetData();
				for (PnlString pnl : mStrings) {
					pnl.resetData();
				}
				for (List<PnlDam> pnls : mDams) {
					for (PnlDam pnl : pnls) {
						pnl.resetData();
					}
				}
				// The CU, string or DAM branch decides which devices are loaded and how the
				// progress maximum is sized.
				if (mSelectedNode.getUserObject() instanceof PnlCu) {
					loadDataForCu((PnlCu) node.getUserObject(), rtcFrom, rtcTo, selector);
				} else if (mSelectedNode.getUserObject() instanceof PnlString) {
					loadDataForString((PnlString) node.getUserObject(), rtcFrom, rtcTo, selector);
				} else if (mSelectedNode.getUserObject() instanceof PnlDam) {
					loadDataForDam((PnlDam) node.getUserObject(), rtcFrom, rtcTo, selector);
				}
				mProgress.setVisible(false);

				// A final onDataLoaded for the selected panel refreshes the view, including the
				// cancelled case where the branch returned early.
				onDataLoaded((JPanel) mSelectedNode.getUserObject());
				System.out.println("Data loaded in " + (System.currentTimeMillis() - startMillis) + "ms");
				System.gc();
				onLoadDataEnd();
			}
		}).start();
	}

	/**
	 * Clearing the flag here, before the thread starts, keeps an earlier cancel from stopping this
	 * load; disabling open, close and load keeps the database and panels from being replaced
	 * mid-load.
	 */
	private void onLoadDataStart() {
		mIsLoadCancel = false;
		mBtnCancel.setVisible(true);
		mBtnCancel.setEnabled(true);
		mBtnOpenDatabase.setEnabled(false);
		mBtnCloseData.setEnabled(false);
		mBtnLoadDataAndLog.setEnabled(false);
		TraceControlView.setPopupMenu(this);
	}

	/**
	 * Re-enables the buttons disabled in onLoadDataStart and hides Cancel.
	 */
	private void onLoadDataEnd() {
		mBtnOpenDatabase.setEnabled(true);
		mBtnCloseData.setEnabled(true);
		mBtnLoadDataAndLog.setEnabled(true);
		mBtnCancel.setVisible(false);
	}

	/**
	 * Load the events of the CU, its strings and their DAMs. Stops early when the
	 * load is cancelled.
	 * 
	 * @param pnlCu   The device to store the data.
	 * @param rtcFrom The time stamp from when to get the data
	 * @param rtcTo   The time stamp to when to get the data.
	 */
	private void loadEvents(PnlCu pnlCu, Rtc rtcFrom, Rtc rtcTo) {
		// Sizes the progress bar to the total string and DAM count of the database.
		mProgress.setValue(0);
		mProgress.setMaximum(mCurrentDb.getStringCount() + mCurrentDb.getDamCount());
		mProgress.setIndeterminate(false);
		mProgress.setStringPainted(true);
		mProgress.setString("Loading data");
		mProgress.setVisible(true);

		// Loads the CU events first, then each string's events followed by its DAMs' events,
		// checking the cancel flag before each device.
		mPnlCu.loadEvents(rtcFrom, rtcTo);
		if (mIsLoadCancel) {
			return;
		}
		for (PnlString pnlString : pnlCu.getChildrenStrings()) {
			if (mIsLoadCancel) {
				return;
			}
			pnlString.loadEvents(rtcFrom, rtcTo);
			for (PnlDam pnlDam : pnlString.getChildrenDams()) {
				if (mIsLoadCancel) {
					return;
				}
				pnlDam.loadEvents(rtcFrom, rtcTo);
				// A 1 ms pause follows each device; an interruption is ignored and the loop goes
				// on.
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The listener moves the progress bar one step and shows the device name each time a device
	 * reports loading, so with 2 strings and 10 DAMs the maximum is 12.
	 */
	private void loadDataForCu(PnlCu pnlCu, Rtc rtcFrom, Rtc rtcTo, DatabaseConnector.DataSelector selector) {
		mProgress.setValue(0);
		mProgress.setMaximum(mCurrentDb.getStringCount() + mCurrentDb.getDamCount());
		mProgress.setIndeterminate(false);
		mProgress.setStringPainted(true);
		mProgress.setString("Loading data");
		mProgress.setVisible(true);

		ILoadData listener = new ILoadData() {
			@Override
			public void onLoadingData(String str) {
				mProgress.setString("Loading data from " + str);
				mProgress.setValue(mProgress.getValue() + 1);
			}
		};
		mPnlCu.loadEvents(rtcFrom, rtcTo);
		if (mIsLoadCancel) {
			return;
		}
		// For each string, its own data and events load first, then each DAM is loaded and
		// published at once, and the string is published only after its DAM loop.
		for (PnlString pnlString : pnlCu.getChildrenStrings()) {
			if (mIsLoadCancel) {
				return;
			}
			pnlString.loadData(rtcFrom, rtcTo, listener, selector);
			pnlString.loadEvents(rtcFrom, rtcTo);
			for (PnlDam pnlDam : pnlString.getChildrenDams()) {
				if (mIsLoadCancel) {
					return;
				}
				pnlDam.loadData(rtcFrom, rtcTo, listener, selector);
				pnlDam.loadEvents(rtcFrom, rtcTo);
				onDataLoaded(pnlDam);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
			// Called after every child DAM of the string has been loaded.
			pnlString.calcVoltagesFromChildrens(rtcFrom, rtcTo, selector);
			onDataLoaded(pnlString);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Progress maximum is the string plus its DAMs, e.g. 5 for a string with 4 DAMs.
	 */
	private void loadDataForString(PnlString pnlString, Rtc rtcFrom, Rtc rtcTo,
			DatabaseConnector.DataSelector selector) {
		List<PnlDam> childrens = pnlString.getChildrenDams();
		mProgress.setValue(0);
		mProgress.setMaximum(1 + childrens.size());
		mProgress.setIndeterminate(false);
		mProgress.setStringPainted(true);
		mProgress.setString("Loading data");
		mProgress.setVisible(true);

		ILoadData listener = new ILoadData() {
			@Override
			public void onLoadingData(String str) {
				mProgress.setString("Loading data from " + str);
				mProgress.setValue(mProgress.getValue() + 1);
			}
		};
		pnlString.loadData(rtcFrom, rtcTo, listener, selector);
		pnlString.loadEvents(rtcFrom, rtcTo);
		// A cancel here still leaves the string's own data loaded; returning skips the DAMs and
		// the string's onDataLoaded.
		if (mIsLoadCancel) {
			return;
		}
		for (PnlDam pnlDam : childrens) {
			if (mIsLoadCancel) {
				return;
			}
			pnlDam.loadData(rtcFrom, rtcTo, listener, selector);
			pnlDam.loadEvents(rtcFrom, rtcTo);
			onDataLoaded(pnlDam);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		// Runs after the DAM loop so all children of this string have been loaded first.
		pnlString.calcVoltagesFromChildrens(rtcFrom, rtcTo, selector);
		onDataLoaded(pnlString);
	}

	/**
	 * Loads the parent string's data as well as the DAM's, so the progress maximum is 2; only the
	 * DAM's events are loaded.
	 */
	private void loadDataForDam(PnlDam pnlDam, Rtc rtcFrom, Rtc rtcTo, DatabaseConnector.DataSelector selector) {
		PnlString pnlString = pnlDam.getParentString();
		mProgress.setValue(0);
		mProgress.setMaximum(2);
		mProgress.setIndeterminate(false);
		mProgress.setStringPainted(true);
		mProgress.setString("Loading data");
		mProgress.setVisible(true);

		ILoadData listener = new ILoadData() {
			@Override
			public void onLoadingData(String str) {
				mProgress.setString("Loading data from " + str);
				mProgress.setValue(mProgress.getValue() + 1);
			}
		};
		pnlString.loadData(rtcFrom, rtcTo, listener, selector);
		pnlDam.loadData(rtcFrom, rtcTo, listener, selector);
		if (mIsLoadCancel) {
			return;
		}
		pnlDam.loadEvents(rtcFrom, rtcTo);
		// Publishes the parent string before the DAM, and neither when cancelled after the data
		// calls.
		onDataLoaded(pnlString);
		onDataLoaded(pnlDam);
	}

	/**
	 * Hands the result panel to the device panel so it can add its traces, and refreshes the right
	 * side only when that panel is the one selected in the tree.
	 */
	private void onDataLoaded(JPanel pnl) {
		if (pnl instanceof PnlCu) {
			PnlCu pnlCu = (PnlCu) pnl;
			pnlCu.onDataLoaded(mPnlResult);
		} else if (pnl instanceof PnlString) {
			PnlString pnlString = (PnlString) pnl;
			pnlString.onDataLoaded(mPnlResult);
		} else if (pnl instanceof PnlDam) {
			PnlDam pnlDam = (PnlDam) pnl;
			pnlDam.onDataLoaded(mPnlResult);
		}
		// getSelectedPanel dereferences the selection path, so with no selection the exception is
		// caught and printed instead of ending the loader thread.
		try {
			if (pnl == getSelectedPanel()) {
				onTreeSelectionChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disables the whole window, sets the selector back to DATA_SELECTOR_LOGGED_AND_RTL, then
	 * queues teardown and rebuild on the event thread; every exit path of the queued work
	 * re-enables the window.
	 */
	private void onDbChanged() {
		final Window window = SwingUtilities.getWindowAncestor(PnlReview.this);
		window.setEnabled(false);
		mComboDataSelector.setSelectedItem(DatabaseConnector.DataSelector.DATA_SELECTOR_LOGGED_AND_RTL);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mPnlRight.setVisible(true);
				mPnlResult.reset();
				TraceControlView.reset();
				TraceControl.reset();
				// Old panels are reset before their references are dropped.
				if (mPnlCu != null) {
					mPnlCu.reset();
					mPnlCu = null;
				}
				if (mStrings != null) {
					for (PnlString pnl : mStrings) {
						pnl.reset();
					}
					mStrings.clear();
				}
				if (mDams != null) {
					for (List<PnlDam> list : mDams) {
						for (PnlDam pnl : list) {
							pnl.reset();
						}
					}
					mDams.clear();
				}
				mTree.setModel(null);
				if (mTreeNodeTop != null) {
					mTreeNodeTop.removeAllChildren();
					mTreeNodeTop = null;
				}
				if (mTreeModel != null) {
					mTreeModel.setRoot(null);
					mTreeModel = null;
				}
				mTree.removeAll();
				// With no database the right side is hidden and the method stops after teardown.
				if (mCurrentDb == null) {
					mPnlRight.setVisible(false);
					window.setEnabled(true);
					validate();
					repaint();
					System.gc();
					return;
				}
				mPnlResult.setVisible(true);
				mPnlPlotOptions.setVisible(true);
				mPnlSelectData.setVisible(true);
				mPnlView.setVisible(true);
				mTitlePnlView.setTitle("View: " + mCurrentDb.getName());
				CfgSystem cfgSystem = mCurrentDb.getCfg();
				CfgCu cfgCu = mCurrentDb.getCfg().getCu();
				int currentNodeCount = 0;
				mProgress.setValue(0);
				mProgress.setIndeterminate(false);
				mProgress.setStringPainted(false);
				mProgress.setString("Loading tree");
				// Progress covers one step per configured string and DAM, and currentNodeCount
				// advances as nodes are built.
				mProgress.setMaximum(cfgCu.getStringCount() + cfgCu.getDamCount());
				mProgress.setVisible(true);
				mCalendarFrom.setDate(mCurrentDb.getOlder().getDate());
				mCalendarTo.setDate(mCurrentDb.getYounger().getDate());

				// Strings are added to the root in index order, so the root's child at index n is
				// string n, which the DAM loop relies on through getChildAt.
				mPnlCu = new PnlCu(mDbConnector, mCurrentDb);
				mTreeNodeTop = new DefaultMutableTreeNode(mPnlCu);
				mTreeModel = new DefaultTreeModel(mTreeNodeTop);
				mTree.setModel(mTreeModel);
				mStrings = new ArrayList<PnlString>();
				// Strings are capped at 64 tree nodes, while mDams below gets one list for every
				// configured string and the later loop reads only the strings built here.
				for (int iString = 0; iString < cfgCu.getStringCount() && iString < 64; ++iString) {
					PnlString pnl = new PnlString(mDbConnector, mCurrentDb, iString);
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
					mTreeNodeTop.add(node);
					mStrings.add(pnl);
					mProgress.setValue(currentNodeCount++);
				}
				mPnlCu.setChildrenStrings(mStrings);
				mDams = new ArrayList<List<PnlDam>>();
				for (int i = 0; i < cfgCu.getStringCount(); i++) {
					mDams.add(new ArrayList<PnlDam>());
				}
				for (int idxDam = 0; idxDam < cfgCu.getDamCount() && idxDam < 1024; ++idxDam) {
					CfgDam cfgDam = cfgSystem.getDams()[idxDam];
					// A DAM is hung under the string node given by its configured string index.
					// DAMs of strings beyond the string nodes built above are left out.
					if (cfgDam.getStringIndex() >= mStrings.size()) {
						continue;
					}
					final DefaultMutableTreeNode nodeString = (DefaultMutableTreeNode) mTreeNodeTop
							.getChildAt(cfgDam.getStringIndex());
					// Position is the DAM's 1-based order within its string node, e.g. the third
					// DAM added under a string gets 3.
					PnlDam pnl = new PnlDam(mDbConnector, mCurrentDb, idxDam, nodeString.getChildCount() + 1);
					pnl.setParent(mStrings.get(cfgDam.getStringIndex()));
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
					nodeString.add(node);
					mDams.get(cfgDam.getStringIndex()).add(pnl);
					mProgress.setValue(currentNodeCount++);
				}
				// Each built string receives its DAM list from the same index in mDams.
				for (int iString = 0; iString < mStrings.size(); iString++) {
					mStrings.get(iString).setChildrenDams(mDams.get(iString));
				}
				mProgress.setVisible(false);
				// Selecting row 0 picks the CU node and fires onTreeSelectionChanged.
				mTree.setSelectionRow(0);
				window.setEnabled(true);
				// Queued after the selection events, this collapses the tree to the strings,
				// resets the divider to the preferred sizes, loads events for every device on the
				// event thread over Rtc(0L) to Rtc(0xFFFFFFFFL), then refreshes the view so the CU
				// shows them.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onCollapseAll();
						mSplitPane.setDividerLocation(-1);
						loadEvents(mPnlCu, new Rtc(0L), new Rtc(0xFFFFFFFFL));
						mProgress.setVisible(false);
						onTreeSelectionChanged();
					}
				});
			}
		});
	}

	/**
	 * The dialog's callback installs the chosen database and rebuilds; bringing the window to the
	 * front is queued so it runs after the rebuild already queued by onDbChanged.
	 */
	private void onBtnLoadDatabase() {
		DlgSelectData dlg = new DlgSelectData(SwingUtilities.getWindowAncestor(this),
				new DlgSelectData.IDlgSelectData() {
					@Override
					public void onDataSelected(Database db) {
						mCurrentDb = db;
						onDbChanged();
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								SwingUtilities.getWindowAncestor(PnlReview.this).toFront();
							}
						});
					}
				});
		dlg.setVisible(true);
	}

	/**
	 * Serializes the chosen database's configuration with XStream to an XML file; this chooser
	 * stores no last path, and write errors are only printed.
	 */
	private void onBtnSaveDataToFile() {
		DlgSelectData dlg = new DlgSelectData(SwingUtilities.getWindowAncestor(this),
				new DlgSelectData.IDlgSelectData() {
					@Override
					public void onDataSelected(Database db) {
						File file = FileChooser.saveFile(PnlReview.this, null, null, "XML file", "xml");
						if (file == null) {
							return;
						}
						XStream xstream = new XStream(new DomDriver());
						try {
							FileWriter writer = new FileWriter(file);
							writer.write(xstream.toXML(db.getCfg()));
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
		dlg.setVisible(true);
	}

	/**
	 * getRowCount grows as rows expand, so the loop also reaches newly shown children and the
	 * whole tree ends expanded.
	 */
	private void onExpandAll() {
		for (int i = 0; i < mTree.getRowCount(); i++) {
			mTree.expandRow(i);
		}
	}

	/**
	 * Keeps the root open and closes every row below it; collapsing a string hides its children,
	 * so index i+1 then points at the next string.
	 */
	private void onCollapseAll() {
		mTree.expandRow(0);
		for (int i = 1; i < mTree.getRowCount(); i++) {
			mTree.collapseRow(i);
		}
	}

	/**
	 * Turns chart repainting off while swapping content, then for the selected level shows its
	 * device panel, trace selector, cursor view and events, unselects trace views and applies that
	 * device's shown traces before repainting once.
	 */
	private void onTreeSelectionChanged() {
		TreePath path = mTree.getSelectionPath();
		if (path == null) {
			return; // No selection: exit.
		}
		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node == null) { // No node
			return; // Nothing is selected
		}
		mPnlResult.setChartRepaintOnDataChange(false);
		mSelectedNode = node;
		if (mSelectedNode.getUserObject() instanceof PnlCu) {
			final PnlCu pnl = (PnlCu) node.getUserObject();
			// The load button text tells which level a load will cover.
			mBtnLoadDataAndLog.setText("Load all data and log");
			mPnlRightTop.removeAll();
			mPnlRightTop.add((PnlCu) node.getUserObject());
			final JPanel viewTraces = pnl.getPnlSelectTraces();
			mScrollViewTraces.setViewportView(viewTraces);
			mScrollViewCursor.setViewportView(pnl.getPnlCursorTraces());
			mPnlResult.setEvents(mCurrentDb.getCfg(), pnl.getEvents());
			TraceControlView.unselectAll();
			pnl.showHideTraces();
		} else if (mSelectedNode.getUserObject() instanceof PnlString) {
			final PnlString pnl = (PnlString) node.getUserObject();
			mBtnLoadDataAndLog.setText("Load string data and log");
			mPnlRightTop.removeAll();
			mPnlRightTop.add((PnlString) node.getUserObject());
			mScrollViewTraces.setViewportView(pnl.getPnlSelectTraces());
			mScrollViewCursor.setViewportView(pnl.getPnlCursorTraces());
			mPnlResult.setEvents(mCurrentDb.getCfg(), pnl.getEvents());
			TraceControlView.unselectAll();
			pnl.showHideTraces();
		} else if (mSelectedNode.getUserObject() instanceof PnlDam) {
			final PnlDam pnl = (PnlDam) node.getUserObject();
			mBtnLoadDataAndLog.setText("Load DAM data and log");
			mPnlRightTop.removeAll();
			mPnlRightTop.add((PnlDam) node.getUserObject());
			mScrollViewTraces.setViewportView(pnl.getPnlSelectTraces());
			mScrollViewCursor.setViewportView(pnl.getPnlCursorTraces());
			mPnlResult.setEvents(mCurrentDb.getCfg(), pnl.getEvents());
			TraceControlView.unselectAll();
			pnl.showHideTraces();
		}
		mPnlResult.setChartRepaintOnDataChange(true);
		validate();
		repaint();
		System.gc();
	}

	/**
	 * Requires a tree selection; it reads the live selection path, not mSelectedNode.
	 */
	private JPanel getSelectedPanel() {
		return (JPanel) ((DefaultMutableTreeNode) mTree.getSelectionPath().getLastPathComponent()).getUserObject();
	}

	private DatabaseConnector.DataSelector getDataSelector() {
		return (DatabaseConnector.DataSelector) mComboDataSelector.getSelectedItem();
	}

	/**
	 * Export the specified events to a CSV file.
	 * 
	 * @param file   The file where the data will be written.
	 * @param events The list of {@link Event} to write to the file.
	 */
	public void exportEventsToCsvFile(File file, List<Event> events) {
		// Writes an eight-column header, then one line per event; each line ends with a comma,
		// leaving an empty ninth field, and write errors are only printed.
		try {
			FileWriter writer = new FileWriter(file);
			writer.write(
					"Device type, Device Position, Device Serial, Event Id, Event name, Event value, Timestamp, Date and time\r\n");
			for (Event event : events) {
				writer.write(event.getDeviceType() + ",");
				// Only DAM and IDAM events get a position, looked up in the open configuration
				// from the event handle; other device types leave the field empty.
				switch (event.getDeviceType()) {
				case DAM:
					writer.write(mCurrentDb.getCfg().getDamPositionFromHandle(event.getHandle()) + ",");
					break;
				case IDAM:
					writer.write(mCurrentDb.getCfg().getIDamPositionFromHandle(event.getHandle()) + ",");
					break;
				default:
					writer.write(",");
					break;
				}
				// UID as eight uppercase hex digits, zero-padded, e.g. 0x1A2B becomes 00001A2B.
				writer.write(String.format("%08X", event.getUid()) + ",");
				// The numeric event id comes first, then its name as the enum's text.
				writer.write(event.getEventTag().getEventId().value() + ",");
				writer.write(event.getEventTag().getEventId() + ",");
				writer.write(event.getEventTag().getValueString() + ",");
				writer.write(event.getEventTag().getRtc().getRtcCounter() + ",");
				writer.write(event.getEventTag().getRtc() + ",");
				writer.write("\r\n");
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts only when drawing has finished, the cursor checkbox is on and the crosshair has a
	 * non-zero value.
	 */
	@Override
	public void onPlotChanged(ChartProgressEvent plot) {
		if (plot.getType() != ChartProgressEvent.DRAWING_FINISHED) {
			return; // only react once the chart has finished drawing
		}
		// Get the time from when the cursor is.
		if (!mCheckBoxDrawCursor.isSelected()) {
			return; // cursor hidden: Exit
		}
		double domainValue = mPnlResult.getPlot().getDomainCrosshairValue();
		if (domainValue == 0) {
			return; // time not initialised: exit
		}
		// Index 1 is the Cursor tab; its title shows the crosshair value read as epoch
		// milliseconds.
		mTabView
				.setTitleAt(1,
						"<html>Cursor: <i>" + new Rtc(new Date((long) domainValue)) + "</i></html>");
		// Forwards the crosshair value to the selected device panel so its cursor view can update.
		JPanel pnl = getSelectedPanel();
		if (pnl instanceof PnlCu) {
			PnlCu pnlCu = (PnlCu) pnl;
			pnlCu.onCursorUpdated(domainValue);
		} else if (pnl instanceof PnlString) {
			PnlString pnlString = (PnlString) pnl;
			pnlString.onCursorUpdated(domainValue);
		} else if (pnl instanceof PnlDam) {
			PnlDam pnlDam = (PnlDam) pnl;
			pnlDam.onCursorUpdated(domainValue);
		}
	}

	/**
	 * Closes the open data in the same way as Close data, so panels are rebuilt only when data is
	 * opened again.
	 */
	@Override
	public void onIsShowFahreneitChanged() {
		mCurrentDb = null;
		onDbChanged();
	}

	@Override
	public void onIsDeviceUpdateAutomaticChanged() {
		// Nothing to do.
	}

	/**
	 * Returns null for no menu: the CU level offers the menu for any trace, the string level only
	 * for DAM traces, and the DAM level never.
	 */
	@Override
	public JPopupMenu onGetPoputMenu(final TraceControlView view) {
		boolean isShowPopup = false;
		if (mSelectedNode.getUserObject() instanceof PnlCu) {
			isShowPopup = true;
		} else if (mSelectedNode.getUserObject() instanceof PnlString) {
			isShowPopup = view.getDeviceType() == DeviceType.DAM; // Can apply to all DAMs of a String
		} else if (mSelectedNode.getUserObject() instanceof PnlDam) {
			isShowPopup = false; // No menu to specific DAM
		}
		if (!isShowPopup) {
			return null; // No menu for that kind of trace: exit
		}
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItem;
		menuItem = new JMenuItem("<html>Select all <i>" + view.getCheckBox().getText() + "</i></html>");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The action reads mSelectedNode when clicked and applies the trace name to every
				// matching trace of that CU or string.
				if (mSelectedNode.getUserObject() instanceof PnlCu) {
					PnlCu pnlCu = (PnlCu) mSelectedNode.getUserObject();
					pnlCu.selectUnselectAll(view.getTraceName(), true);
				} else if (mSelectedNode.getUserObject() instanceof PnlString) {
					PnlString pnlString = (PnlString) mSelectedNode.getUserObject();
					pnlString.selectUnselectAll(view.getTraceName(), true);
				}
			}
		});
		popupMenu.add(menuItem);
		menuItem = new JMenuItem("<html>Deselect all <i>" + view.getCheckBox().getText() + "</i></html>");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mSelectedNode.getUserObject() instanceof PnlCu) {
					PnlCu pnlCu = (PnlCu) mSelectedNode.getUserObject();
					pnlCu.selectUnselectAll(view.getTraceName(), false);
				} else if (mSelectedNode.getUserObject() instanceof PnlString) {
					PnlString pnlString = (PnlString) mSelectedNode.getUserObject();
					pnlString.selectUnselectAll(view.getTraceName(), false);
				}
			}
		});
		popupMenu.add(menuItem);
		return popupMenu;
	}
}
