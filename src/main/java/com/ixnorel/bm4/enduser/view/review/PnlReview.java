/*
 * Shows a loaded Database as a three-level tree on the left: the root holds a PnlCu, its children
 * hold PnlString panels and their children hold PnlDam panels. Selecting a node puts that node's
 * panel into the right-hand area. The Open data button picks a database through DlgSelectData, and
 * onDbChanged then resets the shared review panels, disposes the previous node panels and rebuilds
 * the whole layout before filling the tree. The node panels are kept both as tree user objects and
 * in mPnlCu, mStrings and mDams, so they can be disposed later and linked as parent and children.
 * A CfgSw change clears the database and rebuilds an empty view.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.common.lib.FileChooser;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PnlReview extends JPanel implements CfgSw.ICfgSw {

	private static final long serialVersionUID = 5303803815681281597L;

	/**
	 * One connector is handed to both selection dialogs and to every node panel built here; being
	 * final, it lives as long as this panel.
	 */
	private final DatabaseConnector mDbConnector = new DatabaseConnector();

	private JButton mBtnOpenDatabase;
	private JPanel mPnlRight;
	private JTree mTree;
	private PnlCu mPnlCu;
	private JProgressBar mProgress;
	/**
	 * Database shown in the tree, or null for an empty view; each assignment is followed by a call
	 * to onDbChanged.
	 */
	private Database mCurrentDb;

	/**
	 * String panels in tree order: index i is child i of the root and matches the string index
	 * stored in a CfgDam.
	 */
	private List<PnlString> mStrings;

	/**
	 * Dam panels grouped by string index; the outer list has one entry per configured string,
	 * which can be more than mStrings.size() when there are more than 64 strings.
	 */
	private List<List<PnlDam>> mDams;

	/**
	 * Create the panel.
	 */
	public PnlReview() {

		initComponents();
		// After this registration, CfgSw changes reach onIsShowFahreneitChanged, which empties the
		// view.
		CfgSw.addListener(this);
	}

	/**
	 * Runs again on every database change after removeAll, so mTree, mPnlRight and mProgress are
	 * replaced by new objects each time and the old references are dropped.
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[2];
		gridBagLayout.rowHeights = new int[3];
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 1.0, 0.0, 0.0 };
		setLayout(gridBagLayout);

		JSplitPane splitPane = new JSplitPane();
		GridBagConstraints gbc_splitPane = new GridBagConstraints();
		gbc_splitPane.fill = GridBagConstraints.BOTH;
		gbc_splitPane.gridx = 0;
		gbc_splitPane.gridy = 0;
		add(splitPane, gbc_splitPane);

		JScrollPane scrollPane = new JScrollPane();
		// JSplitPane uses the left component's minimum width to limit the divider and its
		// preferred width for the starting split.
		scrollPane.setPreferredSize(new Dimension(250, 0));
		scrollPane.setMinimumSize(new Dimension(150, 0));
		scrollPane.setMaximumSize(new Dimension(350, 0));
		splitPane.setLeftComponent(scrollPane);

		mTree = new JTree();
		mTree.setBackground(new Color(214, 217, 223));
		// The cast relies on a new JTree using a DefaultTreeCellRenderer; removing the icons
		// leaves text-only nodes.
		final DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) mTree.getCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		mTree.setBorder(null);
		// Single selection keeps exactly one node's panel in mPnlRight.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.setShowsRootHandles(true);
		mTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				onTreeSelectionChanged(e);
			}
		});
		// With a null model the tree stays empty until onDbChanged installs one.
		mTree.setModel(null);
		scrollPane.setViewportView(mTree);

		// Right panel
		mPnlRight = new JPanel();
		mPnlRight.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		splitPane.setRightComponent(mPnlRight);
		mPnlRight.setLayout(new BorderLayout(0, 0));

		// Action panel
		final JPanel mPnlActions = new JPanel();
		GridBagConstraints gbc_mPnlActions = new GridBagConstraints();
		gbc_mPnlActions.fill = GridBagConstraints.BOTH;
		gbc_mPnlActions.gridx = 0;
		gbc_mPnlActions.gridy = 1;
		add(mPnlActions, gbc_mPnlActions);
		GridBagLayout gbl_mPnlActions = new GridBagLayout();
		gbl_mPnlActions.columnWidths = new int[3];
		gbl_mPnlActions.rowHeights = new int[2];
		gbl_mPnlActions.columnWeights = new double[] { 0.0, 0.0, 1.0 };
		gbl_mPnlActions.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		mPnlActions.setLayout(gbl_mPnlActions);

		mBtnOpenDatabase = new JButton("Open data");
		mBtnOpenDatabase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onBtnLoadDatabase();
			}
		});
		GridBagConstraints gbc_BtnOpenDatabase = new GridBagConstraints();
		gbc_BtnOpenDatabase.insets = new Insets(0, 0, 0, 5);
		gbc_BtnOpenDatabase.gridx = 0;
		gbc_BtnOpenDatabase.gridy = 0;
		mPnlActions.add(mBtnOpenDatabase, gbc_BtnOpenDatabase);

		final JButton btnSaveDataConfigToFile = new JButton("Save data config to file");
		btnSaveDataConfigToFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onBtnSaveDataToFile();
			}
		});
		// The developer-mode check is read each time initComponents runs, so it is rechecked on
		// every rebuild.
		btnSaveDataConfigToFile.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_btnSaveDataConfigToFile = new GridBagConstraints();
		gbc_btnSaveDataConfigToFile.insets = new Insets(0, 0, 0, 5);
		gbc_btnSaveDataConfigToFile.gridx = 1;
		gbc_btnSaveDataConfigToFile.gridy = 0;
		mPnlActions.add(btnSaveDataConfigToFile, gbc_btnSaveDataConfigToFile);

		// Progress bar
		mProgress = new JProgressBar();
		// Shown only while onDbChanged fills the tree.
		mProgress.setVisible(false);
		GridBagConstraints gbc_Progress = new GridBagConstraints();
		gbc_Progress.fill = GridBagConstraints.HORIZONTAL;
		gbc_Progress.gridx = 2;
		gbc_Progress.gridy = 0;
		mPnlActions.add(mProgress, gbc_Progress);
	}

	/**
	 * Rebuilds the whole view for mCurrentDb on the event thread. The window is disabled meanwhile
	 * and re-enabled on both exit paths, the empty one and the loaded one.
	 */
	private void onDbChanged() {
		final Window window = SwingUtilities.getWindowAncestor(this);
		// The window is disabled before the work is queued, so the old view cannot be used while
		// the rebuild waits; the panel must already be inside a window here.
		window.setEnabled(false);

		// Swing components and the tree model are rebuilt on the event thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				// Static resets clear state shared by other review panels; PnlSelectData.reset
				// clears every registered date panel and empties its registry.
				PnlPlotOptions.reset();
				PnlSelectData.reset();
				PnlResult.reset();
				PnlSelectData.reset();
				PnlLog.reset();

				TraceControl.reset();
				FastTimeSeries.reset();

				// clear old data
				if (mPnlCu != null) {
					// Old node panels are disposed before removeAll drops them from the layout.
					mPnlCu.dispose();
				}
				if (mStrings != null) {
					for (final PnlString pnl : mStrings) {
						pnl.dispose();
					}
				}
				if (mDams != null) {
					for (final List<PnlDam> list : mDams) {
						for (final PnlDam pnl : list) {
							pnl.dispose();
						}
					}
				}
				// Together with the next line, this gives a fresh tree with no model and a hidden
				// progress bar.
				removeAll();
				initComponents();

				if (mCurrentDb == null) {
					window.setEnabled(true);
					return;
				}

				// Load data
				final CfgSystem cfgSystem = mCurrentDb.getCfg();
				final CfgCu cfgCu = mCurrentDb.getCfg().getCu();
				int currentNodeCount = 0;

				mProgress.setValue(0);
				mProgress.setIndeterminate(false);
				mProgress.setStringPainted(false);
				mProgress.setString("Loading tree");
				// One step per string and per dam: 3 strings and 10 dams give a maximum of 13.
				// Each setValue below passes the count before it is incremented, so after n nodes
				// the value is n-1.
				mProgress.setMaximum(cfgCu.getStringCount() + cfgCu.getDamCount());
				mProgress.setVisible(true);

				mPnlCu = new PnlCu(mDbConnector, mCurrentDb, mProgress);
				final DefaultMutableTreeNode treeNodeTop = new DefaultMutableTreeNode(mPnlCu);
				mTree.setModel(new DefaultTreeModel(treeNodeTop));
				// Selecting row 0 fires onTreeSelectionChanged, which shows the PnlCu right away.
				mTree.setSelectionRow(0);
				treeNodeTop.removeAllChildren();

				// Manually set pnl string
				mStrings = new ArrayList<>();
				// At most 64 string nodes are created, and root child iString is string iString.
				for (int iString = 0; iString < cfgCu.getStringCount() && iString < 64; iString++) {
					final PnlString pnl = new PnlString(mDbConnector, mCurrentDb, iString, mProgress);
					final DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
					treeNodeTop.add(node);
					mStrings.add(pnl);
					mProgress.setValue(currentNodeCount++);
				}
				mPnlCu.setChildrens(mStrings);

				// Manually add PnlDam
				mDams = new ArrayList<>();
				// One list per configured string rather than per created node, so get(stringIndex)
				// works for any index below getStringCount.
				for (int i = 0; i < cfgCu.getStringCount(); i++) {
					mDams.add(new ArrayList<PnlDam>());
				}
				// At most 1024 dams are read. Dams of strings beyond the string nodes created are
				// left out.
				for (int idxDam = 0; idxDam < cfgCu.getDamCount() && idxDam < 1024; idxDam++) {
					final CfgDam cfgDam = cfgSystem.getDams()[idxDam];
					// Skipping these dams keeps the getChildAt call below within the created
					// string nodes.
					if (cfgDam.getStringIndex() >= mStrings.size()) {
						continue;
					}

					// Create new node
					final DefaultMutableTreeNode nodeString = (DefaultMutableTreeNode) treeNodeTop.getChildAt(cfgDam.getStringIndex());
					// The value after idxDam is the dam's 1-based position within its string: the
					// first dam added under a string gets 1, the second gets 2.
					final PnlDam pnl = new PnlDam(mDbConnector, mCurrentDb, idxDam, nodeString.getChildCount() + 1, mProgress);
					final DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
					nodeString.add(node);

					// Set parent/childrens
					pnl.setParent(mStrings.get(cfgDam.getStringIndex()));
					mDams.get(cfgDam.getStringIndex()).add(pnl);
					mProgress.setValue(currentNodeCount++);
				}

				// Dam lists are attached only after all dams are placed, so each string receives
				// its complete list.
				for (int iString = 0; iString < mStrings.size(); iString++) {
					mStrings.get(iString).setChildrens(mDams.get(iString));
				}

				// Expand all nodes
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onPopupMenuTreeExpandAll();
					}
				});
				mProgress.setVisible(false);
				window.setEnabled(true);
			}
		});
	}

	/**
	 * The dialog callback stores the chosen database and starts the rebuild, then queues a call
	 * that brings this panel's window to the front after the dialog.
	 */
	private void onBtnLoadDatabase() {
		final DlgSelectData dlg = new DlgSelectData(
			SwingUtilities.getWindowAncestor(this),
			mDbConnector,
			new DlgSelectData.IDlgSelectData() {
				@Override
				public void onDataSelected(final Database db) {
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
	 * Uses the same selection dialog but leaves mCurrentDb alone: the chosen database's CfgSystem
	 * is serialised by XStream into an XML file the user picks. A cancelled chooser returns null
	 * and nothing is written; an IOException is printed and shown in an error dialog.
	 */
	private void onBtnSaveDataToFile() {
		final DlgSelectData dlg = new DlgSelectData(
			SwingUtilities.getWindowAncestor(this),
			mDbConnector,
			new DlgSelectData.IDlgSelectData() {
				@Override
				public void onDataSelected(final Database db) {
					final File file = FileChooser.saveFile(PnlReview.this, null, null, "XML file", "xml");
					if (file == null) {
						return;
					}

					final XStream xstream = new XStream(new DomDriver());
					// Try-with-resources closes the writer even when the write fails.
					try (final FileWriter writer = new FileWriter(file)) {
						writer.write(xstream.toXML(db.getCfg()));
					} catch (final IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(PnlReview.this, "Could not save the data config: " + e.getMessage(),
								"Save error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});

		dlg.setVisible(true);
	}

	private void onPopupMenuTreeExpandAll() {
		// getRowCount is read on every pass, so rows revealed by expanding a node are reached
		// later in the same loop and the whole tree opens.
		for (int i = 0; i < mTree.getRowCount(); i++) {
			mTree.expandRow(i);
		}
	}

	/**
	 * Chooses the right-hand panel by node depth rather than by type: a path length of 1 is the
	 * root PnlCu, 2 is a PnlString and 3 is a PnlDam. Any other length changes nothing.
	 */
	private void onTreeSelectionChanged(final TreeSelectionEvent e) {
		final TreePath path = e.getNewLeadSelectionPath();

		// A cleared selection gives no path, and the right panel keeps its current content.
		if (path == null) {
			return;
		}

		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		if (node == null) {
			return;
		}

		// Find selection level
		TreePath tmpPath = path;
		// Counts the path elements: for root, string and dam the loop runs three times, giving 3.
		int selectionLevel = 0;
		while (tmpPath != null) {
			selectionLevel++;
			tmpPath = tmpPath.getParentPath();
		}

		// Add content
		switch (selectionLevel) {
			case 1: // CU
			{
				mPnlRight.removeAll();
				final PnlCu pnl = (PnlCu) node.getUserObject();
				mPnlRight.add(pnl);
				// Needed because children were swapped after layout; without it the new panel is
				// not laid out or drawn.
				validate();
				repaint();
			}
				break;
			case 2: // String
			{
				mPnlRight.removeAll();
				final PnlString pnl = (PnlString) node.getUserObject();
				mPnlRight.add(pnl);
				validate();
				repaint();
			}
				break;
			case 3: // Dam
			{
				mPnlRight.removeAll();
				final PnlDam pnl = (PnlDam) node.getUserObject();
				mPnlRight.add(pnl);
				validate();
				repaint();
			}
				break;
		}
	}

	@Override
	public void onIsShowFahreneitChanged() {
		mCurrentDb = null;
		onDbChanged();
	}

}
