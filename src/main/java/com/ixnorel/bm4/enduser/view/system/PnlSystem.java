/*
 * Builds a split view whose left tree holds one top node for a PnlCu panel, one child per
 * PnlString and one grandchild per PnlDam, and shows the selected node's panel on the right. The
 * panel registers itself with the given Cu for discovery, configuration, connection, RTL and
 * BM-DAM status callbacks. Each configuration result rebuilds the tree together with the mStrings
 * and mDams lists, whose positions are the handles used to route incoming samples, events, alarms
 * and status to the matching panel. Two buttons toggle RTL and saving of received data through a
 * DatabaseConnector, and background threads or status reports run firmware updates one device at a
 * time, sharing the mIsUpdateInProgress flag.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.AlarmsCu;
import com.ixnorel.bm4.enduser.model.AlarmsDam;
import com.ixnorel.bm4.enduser.model.AlarmsIdam;
import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgCu;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.RtlDataDam;
import com.ixnorel.bm4.enduser.model.RtlDataIdam;
import com.ixnorel.bm4.enduser.model.SampleDataDamTag;
import com.ixnorel.bm4.enduser.model.SampleDataIdamTag;
import com.ixnorel.bm4.enduser.model.StatusBmDam;
import com.ixnorel.bm4.enduser.model.StatusBmDamAlarmDisabled;
import com.ixnorel.bm4.enduser.model.StatusBmDamRtlEnabled;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.model.StatusDam;
import com.ixnorel.bm4.enduser.model.StatusIdam;
import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.common.lib.Rtc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class PnlSystem extends JPanel implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IConfig, Cu.IRtl, Cu.IBmDamStatus, IDevice {

    /**
     * Set true only by a successful onRtlStartCompleted and cleared on stop, interruption,
     * connection and disconnection; it selects what the RTL button does and gates routing and
     * saving of RTL samples.
     */
    private boolean mIsRtl = false;

    private static final long serialVersionUID = -6319435633761667747L;
    private static Logger sLog = Logger.getLogger(PnlSystem.class.toString());

    private JTree mTree;
    private JPanel mPnlRight;
    private JPanel mPnlActions;
    private JButton mBtnRtl;
    private final Cu mCu;

    /**
     * Position i holds the panel for configured string i, which is also the handle carried by IDAM
     * packets and events, so list order must match the configuration.
     */
    private final List<PnlString> mStrings = new ArrayList<PnlString>();
    /**
     * Position i holds the panel for configured DAM i, the handle carried by DAM packets, events
     * and status bits.
     */
    private final List<PnlDam> mDams = new ArrayList<PnlDam>();

    /**
     * Null until a configuration succeeds and set back to null at the start of every rebuild,
     * which is why the timer and the sample callbacks test it first.
     */
    private PnlCu mPnlCu;

    /**
     * Filled during a rebuild with each DAM's string index, for up to 1024 DAMs, the same bound
     * the rebuild loop uses.
     */
    private final int[] mDamStringIndexes = new int[1024];
    /**
     * Last configuration passed to onConfigChanged, stored even when its result was an error; a
     * non-null value lets onConnectionCu enable the buttons and lets tab changes and DAM events
     * use it.
     */
    private CfgSystem mConfig;
    private boolean mIsConnected = false;
    /**
     * Written by the bulk update threads, by setUpdateUpdateInProgress and by the automatic update
     * runnables and their callbacks; the automatic updates read it to avoid starting a second
     * update while one runs.
     */
    private boolean mIsUpdateInProgress;

    private JButton mBtnSaveToDatabase;
    /**
     * While true every received event and log sample, and every RTL sample received while mIsRtl
     * is set, is inserted into mDbCurrent.
     */
    private boolean mIsSaveToDatabase = false;
    /**
     * Null in applet mode, where the save button is never added and is hidden; the save handlers
     * then are never reached from the button.
     */
    private final DatabaseConnector mDbConnector;
    /**
     * Database created by the last successful start of saving; stopping only clears the flag, so
     * the reference stays until the next start replaces it.
     */
    private Database mDbCurrent; // current database
    /**
     * Root node of the current tree; replaced on every successful rebuild and emptied at the start
     * of each rebuild.
     */
    private DefaultMutableTreeNode mTreeNodeTop;


    /**
     * Picks the database connector by applet mode, subscribes to the five callback groups of the
     * given Cu, builds the widgets, then starts a repeating 250 ms Swing timer so onTimer runs
     * four times a second on the event thread.
     */
    public PnlSystem(Cu cu) {
    	this.mCu = cu;
        if(!CfgSw.isApplet())
        	mDbConnector = new DatabaseConnector();
        else
        	mDbConnector = null;
        this.mCu.addListenerDiscover(this);
        this.mCu.addListenerConfig(this);
        this.mCu.addListenerConnection(this);
        this.mCu.addListenerRtl(this);
        this.mCu.addListenerBmDamStatus(this);

        initComponents();

        new Timer(250, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onTimer();
            }
        }).start();
    }

    /**
     * Lays out two GridBag rows: row 0, the only row with weight, holds the split pane and grows
     * with the panel, and row 1 holds the action buttons at their natural height.
     */
    private void initComponents() {
        this.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        this.setLayout(gridBagLayout);

        JSplitPane splitPane = new JSplitPane();
        GridBagConstraints gbc_splitPane = new GridBagConstraints();
        gbc_splitPane.fill = GridBagConstraints.BOTH;
        gbc_splitPane.gridx = 0;
        gbc_splitPane.gridy = 0;
        this.add(splitPane, gbc_splitPane);

        this.mTree = new JTree();
        this.mTree.setBackground(new Color(214, 217, 223));
        // The default renderer is captured here so its leaf, open and closed icons can be removed
        // further down, leaving text only.
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) this.mTree.getCellRenderer();
        this.mTree.setBorder(null);
        this.mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.mTree.setShowsRootHandles(true);
        this.mTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                onTreeSelectionChanged(e);
            }
        });
        // The tree stays empty until onConfigChanged installs a model built from a configuration.
        this.mTree.setModel(null);

        JScrollPane scrollPane = new JScrollPane(this.mTree);
        // The tree column starts 250 pixels wide and the split pane keeps it at least 150 wide.
        scrollPane.setMinimumSize(new Dimension(150, 0));
        scrollPane.setMaximumSize(new Dimension(350, 0));
        scrollPane.setPreferredSize(new java.awt.Dimension(250, 0));
        // Right-click menus come from the user object of the node under the pointer, see addPopup.
        this.addPopup(this.mTree);
        splitPane.setLeftComponent(scrollPane);

        this.mPnlRight = new JPanel();
        this.mPnlRight.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
        splitPane.setRightComponent(this.mPnlRight);
        this.mPnlRight.setLayout(new BorderLayout(0, 0));

        this.mPnlActions = new JPanel();
        GridBagConstraints gbc_PnlActions = new GridBagConstraints();
        gbc_PnlActions.fill = GridBagConstraints.BOTH;
        gbc_PnlActions.gridx = 0;
        gbc_PnlActions.gridy = 1;
        this.add(this.mPnlActions, gbc_PnlActions);
        GridBagLayout gbl_PnlActions = new GridBagLayout();
        gbl_PnlActions.columnWidths = new int[]{71, 0, 0};
        gbl_PnlActions.rowHeights = new int[]{28, 0};
        gbl_PnlActions.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
        gbl_PnlActions.rowWeights = new double[]{0.0, Double.MIN_VALUE};
        this.mPnlActions.setLayout(gbl_PnlActions);

        this.mBtnRtl = new JButton("Start RTL");
        // Both buttons start disabled; onConnectionCu enables them once a configuration is known,
        // and onConfigGetFinished enables them when one arrives.
        this.mBtnRtl.setEnabled(false);
        this.mBtnRtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnRtlClick();
            }
        });

        GridBagConstraints gbc_BtnRtl = new GridBagConstraints();
        gbc_BtnRtl.insets = new Insets(0, 0, 0, 5);
        gbc_BtnRtl.anchor = GridBagConstraints.NORTHWEST;
        gbc_BtnRtl.gridx = 0;
        gbc_BtnRtl.gridy = 0;
        this.mPnlActions.add(this.mBtnRtl, gbc_BtnRtl);

        this.mBtnSaveToDatabase = new JButton("Start save to database");
        this.mBtnSaveToDatabase.setEnabled(false);
        this.mBtnSaveToDatabase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnSaveToDatabaseClick();
            }
        });
        GridBagConstraints gbc_BtnSaveToDatabase = new GridBagConstraints();
        gbc_BtnSaveToDatabase.gridx = 1;
        gbc_BtnSaveToDatabase.gridy = 0;

        // The save button is only placed in the layout outside applet mode, matching the null
        // connector in that mode.
        if(!CfgSw.isApplet())
	        this.mPnlActions.add(this.mBtnSaveToDatabase, gbc_BtnSaveToDatabase);

        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);

        if(this.mDbConnector == null)
        	this.mBtnSaveToDatabase.setVisible(false);
    }

    /**
     * Lets the top panel recompute its statistics four times a second; does nothing before the
     * first successful configuration.
     */
    private void onTimer() {
        if (this.mPnlCu != null) {
            this.mPnlCu.calculateStatistics();
        }
    }

    /**
     * Disables the button until the start or stop completion callback enables it again, so a
     * second click can't send a second request meanwhile; mIsRtl decides whether rtlStart or
     * rtlStop is sent.
     */
    private void onBtnRtlClick() {
        if (this.mCu == null) {
            return;
        }
        this.mBtnRtl.setEnabled(false);
        if (!this.mIsRtl) {
            this.mCu.rtlStart();
        } else {
            this.mCu.rtlStop();
        }
    }

    private void onBtnSaveToDatabaseClick() {
        // Starting asks for a name, creates the database with the current configuration and sets
        // the flag; stopping only resets the label and the flag.
        if (!this.mIsSaveToDatabase) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from zero, so one is added to get the calendar month number.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Default name is "RTL_" followed by year_month_day_HHhMMmSSs with zero padding, for
            // example a time of 9:05:07 gives 09h05m07s.
            String date = String.format("%04d_%02d_%02d_%02dh%02dm%02ds", year, month, day, hour, minute, second);
            String str;
            // Asks again until the entered name does not already exist; Cancel returns null and
            // leaves saving off.
            do {
                str = (String) JOptionPane.showInputDialog(this, "", "Save as", JOptionPane.QUESTION_MESSAGE, null, null, "RTL_" + date);
                if (str == null) {
                    return;
                }
                if(!this.mDbConnector.checkExist(str)) {
                	break;
                }
                JOptionPane.showMessageDialog(this, "Database already exists", "Error", JOptionPane.ERROR_MESSAGE);
            } while(true);

            try {
                // If creation throws, the stack trace is printed and both the label and the flag
                // stay in the not-saving state.
                this.mDbCurrent = this.mDbConnector.createDatabase(str, this.mConfig);

                this.mBtnSaveToDatabase.setText("Stop save to database");
                this.mIsSaveToDatabase = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } else {
            this.mBtnSaveToDatabase.setText("Start save to database");
            this.mIsSaveToDatabase = false;
        }
    }

    /**
     * Shows the panel stored in the newly selected node, choosing its type from the node's depth.
     */
    private void onTreeSelectionChanged(TreeSelectionEvent e) {

        TreePath path = e.getNewLeadSelectionPath();
        if (path == null) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null) {
            return;
        }

        // Counts the components of the path by walking up its parents until null: the root path
        // gives 1, a string node 2 and a DAM node 3.
        int selectionLevel = 0;
        do {
            if (path == null) {
                break;
            }
            selectionLevel++;
            path = path.getParentPath();

        } while (true);

        // The casts depend on the rebuild putting a PnlCu at depth 1, PnlString at depth 2 and
        // PnlDam at depth 3.
        switch (selectionLevel) {
            case 3:
                // The right panel uses BorderLayout, so the single added panel fills it; validate
                // and repaint are needed for the swap to show.
                this.mPnlRight.removeAll();
                this.mPnlRight.add((PnlDam) node.getUserObject());
                this.validate();
                this.repaint();
                break;

            case 2:
                this.mPnlRight.removeAll();
                this.mPnlRight.add((PnlString) node.getUserObject());
                this.validate();
                this.repaint();
                break;

            case 1:
                this.mPnlRight.removeAll();
                this.mPnlRight.add((PnlCu) node.getUserObject());
                this.validate();
                this.repaint();
                break;

            case 0:
            default:
                break;
        }
    }


    /**
     * Popup trigger is checked on both press and release because AWT reports it on press on some
     * platforms and on release on others.
     */
    private void addPopup(Component component) {
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            private void showMenu(MouseEvent e) {
                TreePath path;
                path = PnlSystem.this.mTree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                // Selecting the clicked path first also fires the selection listener, so the right
                // side shows the same node the menu acts on.
                PnlSystem.this.mTree.setSelectionPath(path);
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                if (node == null) {
                    return;
                }
                // Requires every node's user object to implement IPopupMenu; a node whose object
                // does not would throw ClassCastException here.
                IPopupMenu iPopup = (IPopupMenu) node.getUserObject();
                if (iPopup == null) {
                    return;
                }
                JPopupMenu popup = iPopup.getPopupMenu();
                if (popup == null) {
                    return;
                }
                // A null menu from the panel means no menu is shown for that node.
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Stores the configuration at once on the calling thread, then rebuilds panels and tree on the
     * event thread, so the callbacks that need mConfig see the new value before the rebuild runs.
     */
    private void onConfigChanged(ComPacket.RESULT error, CfgSystem cfg) {
        final PnlSystem instance = this;
        this.mConfig = cfg;

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                //
                // Reset all ids
                //
                PnlCu.reset();
                PnlString.reset();
                PnlDam.reset();
                PnlLog.reset();

            	// Old string and DAM nodes are detached and mPnlCu is dropped before the result is
            	// checked; on an error the tree keeps its old model with an emptied root and
            	// mPnlCu stays null.
            	if (mTreeNodeTop != null)
                	mTreeNodeTop.removeAllChildren();
                mPnlCu = null;

                // mStrings and mDams are cleared only after this check, so a failed result leaves
                // the previous panels in them.
                if (error != ComPacket.RESULT.SUCCESS) {
                    sLog.log(Level.INFO, "Get config error " + error);
                    return;
                }

                mPnlCu = new PnlCu(mCu);
                mTreeNodeTop = new DefaultMutableTreeNode(mPnlCu);
                mPnlCu.setListener(instance);
                mPnlCu.setNode(mTreeNodeTop);

                // Selecting row 0 fires the selection listener, which puts the new PnlCu on the
                // right.
                mTree.setModel(new DefaultTreeModel(mTreeNodeTop));
                mTree.setSelectionRow(0);

                mStrings.clear();
                mDams.clear();
                CfgCu cfgCu = cfg.getCu();

                mPnlCu.onConfigChanged(cfg);

                List<PnlString> cuChildrens = new ArrayList<PnlString>();
                PnlString pnl;
                DefaultMutableTreeNode node;
                // At most 64 strings are built; adding at position iString keeps each panel's list
                // index equal to its string index and handle.
                for (int iString = 0; iString < cfgCu.getStringCount() && iString < 64; iString++) {
                    CfgString cfgString = cfg.getStrings()[iString];
                    long uid = cfgString.getUid();
                    pnl = new PnlString(PnlSystem.this.mCu, iString, uid);
                    pnl.setCfg(cfgString);
                    node = new DefaultMutableTreeNode(pnl);
                    mTreeNodeTop.add(node);
                    pnl.setNode(node);
                    pnl.setListener(instance);
                    mStrings.add(iString, pnl);
                    cuChildrens.add(pnl);
                }
                mPnlCu.setChildrens(cuChildrens);

                CfgDam cfgDam;

                @SuppressWarnings("unchecked")
                List<PnlDam>[] stringChildrens = new List[cfgCu.getStringCount()];
                for (int i = 0; i < cfgCu.getStringCount(); i++) {
                    stringChildrens[i] = new ArrayList<PnlDam>();
                }

                CfgBattery batteries[] = cfg.getBatteries();
                long uid;
                PnlDam pnlDam;
                // At most 1024 DAMs, the size of mDamStringIndexes; each goes under the tree node
                // of its configured string.
                for (int iDam = 0; iDam < cfgCu.getDamCount() && iDam < 1024; iDam++) {
                    cfgDam = cfg.getDams()[iDam];
                    mDamStringIndexes[iDam] = cfgDam.getStringIndex();
                    DefaultMutableTreeNode nodeString = (DefaultMutableTreeNode) mTreeNodeTop.getChildAt(cfgDam.getStringIndex());

                    uid = cfgDam.getUid();
                    // A DAM's position within its string is the child count before it is added:
                    // DAMs with string indexes 0, 1, 0 get local positions 0, 0, 1 and global
                    // indexes 0, 1, 2.
                    pnlDam = new PnlDam(mCu, nodeString.getChildCount(), iDam, uid);
                    pnlDam.setCfg(
                            cfg.getStrings()[cfgDam.getStringIndex()],
                            cfgDam,
                            batteries[cfgDam.getBatteryIndex()]);

                    node = new DefaultMutableTreeNode(pnlDam);
                    nodeString.add(node);
                    pnlDam.setNode(node);
                    pnlDam.setListener(instance);

                    stringChildrens[cfgDam.getStringIndex()].add(pnlDam);
                    // Adding at iDam keeps list index equal to the DAM handle.
                    mDams.add(iDam, pnlDam);
                }
                // Every string panel receives its DAM list, an empty list for strings without
                // DAMs.
                for (int iString = 0; iString < cfgCu.getStringCount(); iString++) {
                    cuChildrens.get(iString).setChildrens(stringChildrens[iString]);

                }

                // The reply comes back through onDiscoverCuGetDiscoverDescriptor, which passes it
                // to the new mPnlCu.
                mCu.getDiscoverDescriptor(); // Ask for discovery to the units
                // A single run, 500 ms later, expands every row of the new tree.
                Timer timer = new Timer(500, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onExpandAll();
                    }
                });

                timer.setRepeats(false);
                timer.start();
            }
        });
    }

    @Override
    public void onRedrawNode(TreeNode node) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                TreePath path = mTree.getSelectionPath();

                DefaultTreeModel model = (DefaultTreeModel) mTree.getModel();
                model.reload(node);

                if (path != null) {
                    mTree.setSelectionPath(path);
                }
            }
        });
    }

    /////////////////////////////////
    // Tree popup menu callbacks
    @Override
    public void onCollapseall() {
        // The row count is re-read each pass; collapsing row 0, the root, leaves one row, so the
        // loop ends after one step with everything hidden under the root.
        for (int i = 0; i < this.mTree.getRowCount(); i++) {
            this.mTree.collapseRow(i);
        }
    }

    @Override
    public void onExpandAll() {
        // Expanding a row adds its children as new rows, which the growing row count then also
        // visits, so one pass opens every level: root, then each string, then its DAMs.
        for (int i = 0; i < this.mTree.getRowCount(); i++) {
            this.mTree.expandRow(i);
        }
    }

    @Override
    public void onUpdateAll() {
        // The flag is set before the thread starts so status-triggered automatic updates stay off
        // until the thread clears it.
        this.mIsUpdateInProgress = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                // Capacity 1 is enough because only one device update runs at a time; the callback
                // offers its close flag and this thread blocks in take until it arrives.
                ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
                boolean isClose = false;

                // Strings are updated first with the IDAM firmware, then DAMs with the DAM
                // firmware; panels with uid 0 are skipped.
                for (final PnlString pnl : mStrings) {
                    if (isClose) {
                        break;
                    }
                    if (pnl.getUid() == 0) {
                        continue;
                    }
                    pnl.updateIdamFirmware(new DlgUpdate.IDlgUpdate() {
                        @Override
                        public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
                            if (error != ComPacket.RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    },
                        Info.getIdamFw());
                    try {
                        // take has no timeout, so the thread waits as long as onFinished is not
                        // called; a true close flag stops all remaining updates.
                        isClose = queue.take().booleanValue();
                        // A 5 second pause follows each device before the next update starts.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                for (final PnlDam pnl : mDams) {
                    if (isClose) {
                        break;
                    }
                    if (pnl.getUid() == 0) {
                        continue;
                    }
                    pnl.updateDamFirmware(new DlgUpdate.IDlgUpdate() {
                        @Override
                        public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
                            if (error != ComPacket.RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    },
                        Info.getDamFw());
                    try {
                        isClose = queue.take().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                mIsUpdateInProgress = false;
            }
        },
            "Update All Devices")
        .start();
    }

    @Override
    public void onUpdateAllIdamFrom(final long uid) {
        this.mIsUpdateInProgress = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
                boolean isClose = false;
                boolean firstDeviceFound = false;

                for (final PnlString pnl : mStrings) {
                    if (isClose) {
                        break;
                    }
                    // The match test comes before the uid 0 skip, so a matching string with uid 0
                    // opens the range but is itself skipped.
                    if (pnl.getUid() == uid) {
                        firstDeviceFound = true;
                    }
                    if (pnl.getUid() == 0) {
                        continue;
                    }
                    if (!firstDeviceFound) {
                        continue;
                    }
                    pnl.updateIdamFirmware(new DlgUpdate.IDlgUpdate() {
                        @Override
                        public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
                            if (error != ComPacket.RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    },
                        Info.getIdamFw());
                    try {
                        isClose = queue.take().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                mIsUpdateInProgress = false;
            }
        },
            "Update All Devices")
        .start();
    }

    @Override
    public void onUpdateAllDamFrom(final long uid) {
        this.mIsUpdateInProgress = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
                boolean isClose = false;
                boolean firstDeviceFound = false;

                for (final PnlDam pnl : mDams) {
                    if (isClose) {
                        break;
                    }
                    if (pnl.getUid() == uid) {
                        firstDeviceFound = true;
                    }
                    if (pnl.getUid() == 0) {
                        continue;
                    }
                    if (!firstDeviceFound) {
                        continue;
                    }
                    pnl.updateDamFirmware(new DlgUpdate.IDlgUpdate() {
                        @Override
                        public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
                            if (error != ComPacket.RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    },
                        Info.getDamFw());
                    try {
                        isClose = queue.take().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                mIsUpdateInProgress = false;
            }
        },
            "Update All Devices")
        .start();
    }

    @Override
    public void onUpdateWebserverFiles() {
        int result = JOptionPane.showConfirmDialog(this, "Update webserver files?", "Web server files update", JOptionPane.YES_NO_OPTION);
        // Only YES, value 0, continues; NO or closing the dialog returns without sending.
        if (result != 0) {
            return;
        }

        Window parent = SwingUtilities.getWindowAncestor(this);
        final DlgProgress dlg = new DlgProgress(parent);
        // A null reference centres the progress dialog on the screen.
        dlg.setLocationRelativeTo(null);

        // Progress callbacks: the dialog appears when writing starts, its label names each file
        // and its percentage, and it closes when writing finishes.
        Cu.IWebserverFile listener = new Cu.IWebserverFile() {
            @Override
            public void onWebserverFileWriteStarted() {
                dlg.getLabel().setText("Updating webserver files");
                dlg.getProgressBar().setIndeterminate(true);
                dlg.setVisible(true);
            }

            @Override
            public void onWebserverFileNextFileStarted(String name) {
                dlg.getLabel().setText("Sending " + name);
            }

            @Override
            public void onWebserverFileWritten(String name, int totalLen, int totalDataSent) {
                // The product is taken before the integer division so partial progress isn't cut
                // to zero: 512 of 2048 bytes shows 25%.
                dlg.getLabel().setText("Sending  " + name + " " + (totalDataSent * 100 / totalLen) + "% done");

            }

            @Override
            public void onWebserverFileWriteFinished(ComPacket.RESULT error) {
                System.out.println("onWebserverFileWriteFinished, error:" + error);
                dlg.setVisible(false);
                // Removing itself keeps later file transfers from driving this dialog.
                mCu.removeListenerWebserverFile(this);
                if (error != ComPacket.RESULT.SUCCESS) {
                    JOptionPane.showMessageDialog(PnlSystem.this, "Update webserver files failled with the following error: " + error, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        // The listener is registered before the write begins so the start callback can't be
        // missed.
        this.mCu.addListenerWebserverFile(listener);
        this.mCu.webserverFileWrite(Info.getWebServerFiles());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Com update listener
    @Override
    public boolean isConnected() {
        return this.mIsConnected;
    }

    @Override
    public boolean isUpdateInProgress() {
        return this.mIsUpdateInProgress;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Device update listener
    @Override
    public void setUpdateUpdateInProgress(boolean state) {
        this.mIsUpdateInProgress = state;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Connection listeners
    @Override
    public void onConnectionCu(Com com, boolean result) {
        // A successful connection resets the RTL state and labels; the buttons become usable only
        // if a configuration is already held, otherwise onConfigGetFinished enables them.
        this.mIsConnected = result;
        if (result) {
            this.mIsRtl = false;
            this.mBtnRtl.setText("Start RTL");
            this.mBtnSaveToDatabase.setText("Start save to database");
            if (this.mConfig != null) {
                this.mBtnRtl.setEnabled(true);
                this.mBtnSaveToDatabase.setEnabled(true);
            }
        }
    }

    @Override
    public void onConnectionCuDisconnected(Com iCom) {
        this.mIsConnected = false;
        this.mIsRtl = false;

        this.mBtnRtl.setText("Start RTL");
        this.mBtnRtl.setEnabled(false);

        this.mBtnSaveToDatabase.setText("Start save to database");
        this.mBtnSaveToDatabase.setEnabled(false);
        this.mIsSaveToDatabase = false;
    }

    @Override
    public void onConnectionCuStatusUpdate(StatusCu status) {
    }

    ////////////////////////////////////////////////////////////////////////////
    // Configuration listener
    @Override
    public void onConfigGetStarted() {
    }

    @Override
    public void onConfigGetStatusUpdate(int value) {
    }

    @Override
    public void onConfigGetFinished(ComPacket.RESULT error, CfgSystem cfg) {
        this.onConfigChanged(error, cfg);
        this.mCu.bmDamStatusGet();
        if(!this.mBtnRtl.isEnabled())
        	this.mBtnRtl.setEnabled(true);
        if(!this.mBtnSaveToDatabase.isEnabled())
        	this.mBtnSaveToDatabase.setEnabled(true);
    }

    @Override
    public void onConfigSetStarted() {
    }

    @Override
    public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {
    }

    @Override
    public void onConfigSetFinished(ComPacket.RESULT error, CfgSystem cfg) {
        this.onConfigChanged(error, cfg);
        this.mCu.bmDamStatusGet();
    }

    ////////////////////////////////////////////////////////////////////////////
    // RTL listener
    @Override
    public void onRtlStartCompleted(ComPacket.RESULT result) {
        switch (result) {
            case SUCCESS:
                this.mIsRtl = true;
                this.mBtnRtl.setText("Stop RTL");

                for (PnlString string : this.mStrings) {
                    if (string != null) {
                        string.setRtlStatus(true);
                    }
                }
                for (PnlDam dam : this.mDams) {
                    if (dam != null) {
                        dam.setRtlStatus(true);
                    }
                }
                break;
            default:
                break;
        }
        this.mBtnRtl.setEnabled(true);
    }

    @Override
    public void onRtlStopCompleted(ComPacket.RESULT result) {
        this.mIsRtl = false;
        this.mBtnRtl.setText("Start RTL");
        this.mBtnRtl.setEnabled(true);

        for (PnlString string : this.mStrings) {
            if (string != null) {
                string.setRtlStatus(false);
            }
        }
        for (PnlDam dam : this.mDams) {
            if (dam != null) {
                dam.setRtlStatus(false);
            }
        }

    }

    @Override
    public void onRtlInterrupted(ComPacket.RESULT result) {
        this.mIsRtl = false;
        this.mBtnRtl.setText("Start RTL");
        this.mBtnRtl.setEnabled(true);
    }

    @Override
    public void onRtlDataIDamReceived(BmPktHeader iecHeader, RtlDataIdam data) {
        sLog.log(Level.FINE, "onRtlDataIDamReceived: " + iecHeader + data);
        if (this.mPnlCu != null) {
            this.mPnlCu.onSamplesReceived(data.getRtc());
        }

        if (this.mIsRtl) {
            PnlString pnlString;
            try {
                // The header handle is the string index; a handle beyond the list is ignored, with
                // a trace only in developer mode.
                pnlString = this.mStrings.get(iecHeader.getHandle());
                pnlString.onRtlDataIDamReceived(data);
            } catch (IndexOutOfBoundsException e) {
                if (CfgSw.isDevelopperMode()) {
                    e.printStackTrace();
                }
            }

            // RTL IDAM samples are stored as IDAM_SAMPLE_DATA_WITHOUT_TEMP slots keyed by device
            // type, handle and configured uid; an insert failure only prints a trace.
            if (this.mIsSaveToDatabase) {
                sLog.log(Level.FINE, "Save to database RTL IDAM #" + iecHeader.getHandle());
                DataSlot slot = new DataSlot();

                slot.setTypeId(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITHOUT_TEMP);
                slot.setDeviceType(iecHeader.getDeviceType());
                slot.setHandle(iecHeader.getHandle());
                slot.setUid(iecHeader.getCfgUid());

                SampleDataIdamTag dataIdamTag = new SampleDataIdamTag();
                dataIdamTag.setRtc(data.getRtc());
                dataIdamTag.setSampleData(data.getSamples());
                slot.setSampleDataStringTag(dataIdamTag);

                try {
                    this.mDbConnector.insert(this.mDbCurrent, slot);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRtlDataDamReceived(BmPktHeader iecHeader, RtlDataDam data) {
        sLog.log(Level.FINE, "onRtlDataDamReceived: " + iecHeader + data);
        if (this.mPnlCu != null) {
            this.mPnlCu.onSamplesReceived(data.getRtc());
        }
        if (this.mIsRtl) {
            PnlDam pnlDam;
            try {
                pnlDam = this.mDams.get(iecHeader.getHandle());
                pnlDam.onRtlDataDamReceived(data);
            } catch (IndexOutOfBoundsException e) {
                if (CfgSw.isDevelopperMode()) {
                    e.printStackTrace();
                }
            }

            if (this.mIsSaveToDatabase) {
                sLog.log(Level.FINE, "Save to database RTL DAM #" + iecHeader.getHandle());
                DataSlot slot = new DataSlot();

                slot.setTypeId(DataSlot.TYPE_ID.DAM_SAMPLE_DATA);
                slot.setDeviceType(iecHeader.getDeviceType());
                slot.setHandle(iecHeader.getHandle());
                slot.setUid(iecHeader.getCfgUid());

                SampleDataDamTag dataDamTag = new SampleDataDamTag();
                dataDamTag.setRtc(data.getRtc());
                dataDamTag.setSampleData(data.getSamples());
                slot.setSampleDataDamTag(dataDamTag);

                try {
                    this.mDbConnector.insert(this.mDbCurrent, slot);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRtlEventReceived(Event event) {

        if (this.mPnlCu != null) {
            this.mPnlCu.onEvent(event);
        }

        PnlString pnlString;
        PnlDam pnlDam;
        switch (event.getDeviceType()) {
            case CU:
                break;

            case IDAM:// Alarm received
                try {
                    pnlString = this.mStrings.get(event.getHandle());
                    pnlString.onEvent(event);
                } catch (IndexOutOfBoundsException e) {
                    if (CfgSw.isDevelopperMode()) {
                        e.printStackTrace();
                    }
                }
                break;

            case DAM: // Alarm received
                try {
                    pnlDam = this.mDams.get(event.getHandle());
                    pnlDam.onEvent(event);
                } catch (IndexOutOfBoundsException e) {
                    if (CfgSw.isDevelopperMode()) {
                        e.printStackTrace();
                    }
                }

                if (this.mConfig != null) {
                    // A DAM event also reaches its parent string: with DAM string indexes 0, 1, 0,
                    // an event for handle 2 goes to DAM 2 and to string 0.
                    int idxString = this.mConfig.getDams()[event.getHandle()].getStringIndex();
                    try {
                        pnlString = this.mStrings.get(idxString);
                        pnlString.onEvent(event);
                    } catch (IndexOutOfBoundsException e) {
                        if (CfgSw.isDevelopperMode()) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Unlike samples, events are saved whenever saving is on, even without RTL.
        if (this.mIsSaveToDatabase) {
            DataSlot slot = new DataSlot();

            slot.setTypeId(DataSlot.TYPE_ID.EVENT);
            slot.setDeviceType(event.getDeviceType());
            slot.setHandle(event.getHandle());
            slot.setUid(event.getUid());
            slot.setEventTag(event.getEventTag());

            try {
                this.mDbConnector.insert(this.mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        sLog.log(Level.FINE, "Alarm recv: " + event);
    }

    @Override
    public void onRtlLogDataIDamReceived(BmPktHeader iecHeader, SampleDataIdamTag samples) {
        sLog.log(Level.FINE, "IDAM[" + iecHeader.getHandle() + "] Log data recv: " + samples);
        if (this.mPnlCu != null) {
            this.mPnlCu.onSamplesReceived(samples.getRtc());
        }

        try {
            PnlString pnlString = this.mStrings.get(iecHeader.getHandle());
            pnlString.onSamplesReceived(samples.getRtc(), samples);
        } catch (IndexOutOfBoundsException e) {
        }

        if (this.mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database LOG data IDAM #" + iecHeader.getHandle());
            DataSlot slot = new DataSlot();

            slot.setTypeId(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITHOUT_TEMP);
            slot.setDeviceType(iecHeader.getDeviceType());
            slot.setHandle(iecHeader.getHandle());
            slot.setUid(iecHeader.getCfgUid());

            // The received tag is stored as is, under the same type id as RTL IDAM samples.
            slot.setSampleDataStringTag(samples);
            try {
                this.mDbConnector.insert(this.mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRtlLogDataDamReceived(BmPktHeader iecHeader, SampleDataDamTag samples) {
        sLog.log(Level.FINE, "DAM[" + iecHeader.getHandle() + "] Log data recv: " + samples);

        if (this.mPnlCu != null) {
            this.mPnlCu.onSamplesReceived(samples.getRtc());
        }
        try {
            PnlDam pnlDam = this.mDams.get(iecHeader.getHandle());
            pnlDam.onSamplesReceived(samples.getRtc(), samples);
        } catch (IndexOutOfBoundsException e) {
        }

        if (this.mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database LOG data DAM #" + iecHeader.getHandle());
            DataSlot slot = new DataSlot();

            slot.setTypeId(DataSlot.TYPE_ID.DAM_SAMPLE_DATA);
            slot.setDeviceType(iecHeader.getDeviceType());
            slot.setHandle(iecHeader.getHandle());
            slot.setUid(iecHeader.getCfgUid());

            slot.setSampleDataDamTag(samples);
            try {
                this.mDbConnector.insert(this.mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRtlGetAlarmStart() {
    }

    @Override
    public void onRtlGetAlarmFinished(ComPacket.RESULT error) {
    }

    @Override
    public void onRtlAlarmsCuUpdate(int handle, AlarmsCu alarms) {
        sLog.log(Level.FINE, "RTL CU ALARM UPDATE: , " + alarms);
        this.mPnlCu.onAlarmsUpdate(alarms);
    }

    @Override
    public void onRtlAlarmsIdamUpdate(int handle, AlarmsIdam alarms) {
        sLog.log(Level.FINE, "RTL IDAM ALARM UPDATE: , handle " + handle + ", " + alarms);
        try {
            PnlString pnlString = this.mStrings.get(handle);
            pnlString.onAlarmsUpdate(alarms);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRtlAlarmsDamUpdate(int handle, AlarmsDam alarms) {
        sLog.log(Level.FINE, "RTL DAM ALARM UPDATE: , handle " + handle + ", " + alarms);
        try {
            PnlDam pnlDam = this.mDams.get(handle);
            pnlDam.onAlarmsUpdate(alarms);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRtlCurrentIdamMeasures(int handle, Rtc rtc, float current, float temperature) {
    }

    @Override
    public void onRtlCurrentDamMeasures(int handle, Rtc rtc, float voltage, float temperature, float ri) {
    }

    ////////////////////////////////////////////////////////////////////////////
    // BM-DAM Status listener
    @Override
    public void onBmDamStatusGetStart() {
    }

    @Override
    public void onBmDamStatusGetFinished(ComPacket.RESULT error, final StatusBmDam status) {
    	if (error != ComPacket.RESULT.SUCCESS || status == null) {
    		return;
    	}
        EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
		    	int i;
		        // The panels are updated only once a configuration is known, but the alarm status
		        // request below is sent either way.
		        if (PnlSystem.this.mConfig != null) {
		            i = 0;
		            for (PnlString pnl : PnlSystem.this.mStrings) {
		                pnl.onLinkDownStatusChanged(status.getIdamLinkDown(i));
		                pnl.onRtlStatusChanged(status.getIdamRtlEnabled(i));
		                i++;
		            }

		            i = 0;
		            for (PnlDam pnl : PnlSystem.this.mDams) {
		                pnl.onLinkDownStatusChanged(status.getDamLinkDown(i));
		                pnl.onRtlStatusChanged(status.getDamRtlEnabled(i));
		                i++;
		            }
		        }
		        // Requests alarm status next, so a configuration result leads to status and then
		        // alarm updates.
		        PnlSystem.this.mCu.rtlGetAlarmStatus();
			}
		});
    }

    @Override
    public void onBmDamSetRtlEnabledFinished(final StatusBmDamRtlEnabled status) {
        // The new RTL-enabled bits update the panels as a status read does.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Position i in each list matches bit i of the status, as in the status read.
                for (int i = 0; i < mStrings.size(); i++) {
                    mStrings.get(i).onRtlStatusChanged(status.getIdamRtlEnabled(i));
                }
                for (int i = 0; i < mDams.size(); i++) {
                    mDams.get(i).onRtlStatusChanged(status.getDamRtlEnabled(i));
                }
            }
        });
    }

    @Override
    public void onBmDamSetAlarmDisabledFinished(StatusBmDamAlarmDisabled status) {
    }

    @Override
    public void onIdamStatusUpdate(BmPktHeader bmPktHeader, StatusIdam status) {
        try {
        	final PnlString pnlString = this.mStrings.get(bmPktHeader.getHandle());
            pnlString.onIdamStatusUpdate(status);
            if(!CfgSw.isApplet() && CfgSw.isDeviceUpdateAutomatic()) {
	            if(status.getSwVersion().isNewer(Info.getIdamFwInfo().getVersion())) {
	            	SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
				        	// The check and set run on the event thread, so only one automatic
				        	// update starts at a time, and none starts while a bulk update holds
				        	// the flag; onFinished clears it.
				        	if(mIsUpdateInProgress) {
				        		return;
				        	}
				        	mIsUpdateInProgress = true;
	        		    	pnlString.updateIdamFirmware(new DlgUpdate.IDlgUpdate() {
					            @Override
					            public void onFinished(ComPacket.RESULT error, boolean isCloseDetected) {
					            	mIsUpdateInProgress = false;
					            }
				        		},
				        		Info.getIdamFw());    
						}
					});
	            	// Printed each time the comparison holds, even when an update already running
	            	// makes the runnable return early.
	            	System.out.println("Newer version available");
	            }
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onDamStatusUpdate(BmPktHeader bmPktHeader, StatusDam status) {
        try {
        	final PnlDam pnlDam = this.mDams.get(bmPktHeader.getHandle());
            pnlDam.onDamStatusUpdate(status);
            if(!CfgSw.isApplet() && CfgSw.isDeviceUpdateAutomatic()) {
	            if(status.getSwVersion().isNewer(Info.getDamFwInfo().getVersion())) {
	            	SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
				        	if(mIsUpdateInProgress) {
				        		return;
				        	}
				        	mIsUpdateInProgress = true;
	        		    	pnlDam.updateDamFirmware(new DlgUpdate.IDlgUpdate() {
					            @Override
					            public void onFinished(ComPacket.RESULT error, boolean isCloseDetected) {
					            	mIsUpdateInProgress = false;
					            }
				        		},
				        		Info.getDamFw());
						}
					});
	            	System.out.println("Newer version available");
	            }
            }
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onTabbedPaneViewChanged(int index) {
    	CfgSystem cfg = this.mConfig;
        if (cfg == null) {
            return;
        }

        this.mPnlCu.setSelectedTabbedPaneIndex(index);

        for (PnlString pnl : this.mStrings) {
            pnl.setSelectedTabbedPaneIndex(index);
        }

        for (PnlDam pnl : this.mDams) {
            pnl.setSelectedTabbedPaneIndex(index);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Discovery listener
    @Override
    public void onDiscoverCuStarted() {
    }

    @Override
    public void onDiscoverCuFound(Com iCom) {
    }

    @Override
    public void onDiscoverCuFinished() {
    }

    @Override
    public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor discovery) {
        this.mPnlCu.onDiscoveryDescriptorReceived(discovery);
    }

    /**
     * Implemented by the user objects in the tree nodes; addPopup calls getPopupMenu on
     * right-click and shows no menu if it returns null.
     */
    public interface IPopupMenu {

        public JPopupMenu getPopupMenu();
    }

}
