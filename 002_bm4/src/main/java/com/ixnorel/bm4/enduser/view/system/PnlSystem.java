/*
 * Shows the monitored battery system as a tree: the control unit at the root, one node per
 * configured string, and that string's DAM devices below it, with the selected node's panel on the
 * right and an action bar underneath. The class registers with the Cu for discovery, connection,
 * configuration, RTL, status, calibration and Ri callbacks. Each configuration result rebuilds the
 * tree and the mStrings and mDams lists, whose positions equal device handles; every later sample,
 * event, alarm and status message is routed to a panel by that handle. Start-up runs as a chain:
 * connection creates mPnlCu, a finished config get requests the DAM status, that status result
 * requests alarm status, and onRtlGetAlarmFinished starts RTL. A background thread offers
 * bootloader recovery, firmware update flows coordinate through mIsUpdateInProgress, and optional
 * recording writes every received item to a database.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.ctrl.Cu.IWebserverFile;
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
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.DataSlot.TYPE_ID;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.DeviceType;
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
import com.ixnorel.bm4.enduser.view.system.DlgUpdate.IDlgUpdate;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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

/**
 * Child panels receive this object through setListener, so the IDevice callbacks here (expand,
 * collapse, redraw, update flows and the update flag) are how string, DAM and CU panels reach the
 * whole tree.
 */
public class PnlSystem extends JPanel implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IConfig, Cu.IRtl, Cu.IBmDamStatus, Cu.IIdamCalibration, Cu.IDamPerformRi, IDevice {
    /**
     * Becomes true only after a successful RTL start and returns to false on stop, interruption or
     * disconnect; onBtnRtlClick reads it to choose between starting and stopping RTL.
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
     * One PnlString per configured string, stored at the string's config index, which is also the
     * handle used in IDAM messages. The copy-on-write list lets the bootloader and update threads
     * iterate while the event thread clears and refills it during a rebuild, without a
     * ConcurrentModificationException.
     */
    private final List<PnlString> mStrings = new CopyOnWriteArrayList<PnlString>();
    /**
     * One PnlDam per configured DAM, stored at the DAM's config index, which is the handle carried
     * by DAM samples, events, alarms and status updates.
     */
    private final List<PnlDam> mDams = new CopyOnWriteArrayList<PnlDam>();
    /**
     * Replaced on every connection attempt and used as the tree root's user object; it stays null
     * until the first connection, which is why the timer and the sample handlers test it.
     */
    private PnlCu mPnlCu;
    /**
     * For each DAM index, up to 1024 entries, the index of the string it belongs to; filled while
     * the tree is rebuilt.
     */
    private final int[] mDamStringIndexes = new int[1024];
    /**
     * Latest configuration passed to onConfigChanged, assigned whatever the result; null until the
     * first config callback, and many handlers do nothing while it is null.
     */
    private CfgSystem mConfig;

    private boolean mIsConnected = false;
    /**
     * Checked by the bootloader recovery loop and by the automatic update paths so they hold off
     * while a firmware update runs. Each update flow sets it before starting and clears it when
     * its completion callback fires or its loop ends.
     */
    private boolean mIsUpdateInProgress;
    private JButton mBtnSaveToDatabase;
    /**
     * While true, every RTL sample, log record and event received is inserted into mDbCurrent. It
     * is set only after a database was created, and cleared by the stop button or a disconnection.
     */
    private boolean mIsSaveToDatabase = false;
    /**
     * Null in applet mode, in which case the save button is hidden and recording never starts.
     */
    private final DatabaseConnector mDbConnector;
    private Database mDbCurrent;
    /**
     * Root of the tree model; its user object is mPnlCu, its children are string nodes in string
     * order and their children are DAM nodes.
     */
    private DefaultMutableTreeNode mTreeNodeTop;
    private JButton mBtnSelectRtlDevices;
    private JCheckBox mCheckBoxShowDbm;
    private JButton mBtnSetRiAlarmTh;
    /**
     * Set back to true on each successful connection; a refused recovery prompt sets it to false,
     * which makes later passes of the recovery loop skip all devices until the next connection.
     */
    private boolean mIsRecoverFromBootloader = true;
    private JButton mBtnDiagnoseRf;
    private JButton mBtnClearMeasures;
    private JButton mBtnSetInstallationDates;
    
    /**
     * Implemented by the user objects in the tree; right-clicking a node casts its user object to
     * this type and shows the menu it returns, so every node's user object must implement it.
     */
    public interface IPopupMenu {
        JPopupMenu getPopupMenu();
    }

    /**
     * Registers this panel for seven kinds of Cu callbacks, builds the components, then starts the
     * statistics timer and the bootloader recovery thread.
     */
    public PnlSystem(Cu cu) {
        mCu = cu;
        // Applet mode has no local database, so no connector is created there.
        if (!CfgSw.isApplet()) {
            mDbConnector = new DatabaseConnector();
        } else {
            mDbConnector = null;
        }
        mCu.addListenerDiscover(this);
        mCu.addListenerConfig(this);
        mCu.addListenerConnection(this);
        mCu.addListenerRtl(this);
        mCu.addListenerBmDamStatus(this);
        mCu.addListenerIdamCalibration(this);
        mCu.addListenerDamPerformRi(this);
        initComponents();
        
        // A Swing timer fires on the event thread every 250 ms, so the CU statistics are
        // recomputed four times a second once a CU panel exists.
        new Timer(250, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onFastTimer();
            }
        }).start();
        
        // The recovery loop never returns on its own; an interrupt ends it, prints the stack trace
        // and lets the thread finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    threadRecoverDamInBootloader();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Initialiser composants de la fenêtre
     */
    private void initComponents() {
        // The panel has two rows: row 0 holds the split pane and, with row weight 1.0 against 0.0,
        // takes all extra height, while row 1 keeps the action bar at its preferred height.
        setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);
        
        JSplitPane splitPane = new JSplitPane();
        GridBagConstraints gbc_splitPane = new GridBagConstraints();
        gbc_splitPane.fill = GridBagConstraints.BOTH;
        gbc_splitPane.gridx = 0;
        gbc_splitPane.gridy = 0;
        add(splitPane, gbc_splitPane);
        
        // The tree has no model until the first configuration arrives (see setModel(null) below),
        // so it starts empty.
        mTree = new JTree();
        mTree.setBackground(new Color(214, 217, 223));
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) mTree.getCellRenderer();
        
        mTree.setBorder(null);
        // Single selection keeps exactly one panel on the right: the selection listener swaps in
        // the panel of the newly selected node.
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mTree.setShowsRootHandles(true);
        mTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                onTreeSelectionChanged(e);
            }
        });
        mTree.setModel(null);

        // The tree's scroll pane prefers 250 pixels of width and will not be squeezed below 150 by
        // the split pane.
        JScrollPane scrollPane = new JScrollPane(mTree);
        scrollPane.setMinimumSize(new Dimension(150, 0));
        scrollPane.setMaximumSize(new Dimension(350, 0));
        scrollPane.setPreferredSize(new Dimension(250, 0));
        addPopup(mTree);

        splitPane.setLeftComponent(scrollPane);
        // BorderLayout lets the one detail panel added by onTreeSelectionChanged fill the right
        // side.
        mPnlRight = new JPanel();
        mPnlRight.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
        splitPane.setRightComponent(mPnlRight);
        mPnlRight.setLayout(new BorderLayout(0, 0));
        
        mPnlActions = new JPanel();
        GridBagConstraints gbc_PnlActions = new GridBagConstraints();
        gbc_PnlActions.fill = GridBagConstraints.BOTH;
        gbc_PnlActions.gridx = 0;
        gbc_PnlActions.gridy = 1;
        add(mPnlActions, gbc_PnlActions);
        GridBagLayout gbl_PnlActions = new GridBagLayout();
        // Nine columns: the buttons and the checkbox sit in columns 0 to 7, and column 8 alone has
        // weight 1.0, so it soaks up extra width and keeps the controls packed to the left.
        gbl_PnlActions.columnWidths = new int[] { 71, 0, 0, 0, 0, 0, 0, 0, 0 };
        gbl_PnlActions.rowHeights = new int[] { 28, 0 };
        gbl_PnlActions.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
        gbl_PnlActions.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        mPnlActions.setLayout(gbl_PnlActions);
        

        // Like the other action buttons, it starts disabled and is enabled by onConfigGetFinished,
        // or by onConnectionCu when a configuration is already known.
        mBtnRtl = new JButton("Start RTL");
        mBtnRtl.setEnabled(false);
        mBtnRtl.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnRtlClick();
            }
        });
        GridBagConstraints gbc_BtnRtl = new GridBagConstraints();
        gbc_BtnRtl.insets = new Insets(0, 0, 0, 5);
        gbc_BtnRtl.anchor = GridBagConstraints.WEST;
        gbc_BtnRtl.gridx = 0;
        gbc_BtnRtl.gridy = 0;
        mPnlActions.add(mBtnRtl, gbc_BtnRtl);
        
                // Enabled on every connection callback, even before any configuration is received,
                // and disabled again on disconnect.
                mBtnSelectRtlDevices = new JButton("Select RTL devices");
                mBtnSelectRtlDevices.setEnabled(false);
                mBtnSelectRtlDevices.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onBtnSelectRtlDevicesClick();
                    }
                });
                GridBagConstraints gbc_BtnSelectRtlDevices = new GridBagConstraints();
                gbc_BtnSelectRtlDevices.insets = new Insets(0, 0, 0, 5);
                gbc_BtnSelectRtlDevices.gridx = 1;
                gbc_BtnSelectRtlDevices.gridy = 0;
                mPnlActions.add(mBtnSelectRtlDevices, gbc_BtnSelectRtlDevices);
        
        
                // Added to the bar only outside applet mode; the null-connector check at the end
                // of this method also hides it.
                mBtnSaveToDatabase = new JButton("Start save to database");
                mBtnSaveToDatabase.setEnabled(false);
                mBtnSaveToDatabase.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onBtnSaveToDatabaseClick();
                    }
                });
                GridBagConstraints gbc_BtnSaveToDatabase = new GridBagConstraints();
                gbc_BtnSaveToDatabase.insets = new Insets(0, 0, 0, 5);
                gbc_BtnSaveToDatabase.gridx = 2;
                gbc_BtnSaveToDatabase.gridy = 0;
                if (!CfgSw.isApplet()) {
                    mPnlActions.add(mBtnSaveToDatabase, gbc_BtnSaveToDatabase);
                }
        
        // The dialog is given mDams and the Cu; it is built and made visible on a new thread
        // rather than on the event thread, so the click handler returns at once.
        mBtnSetRiAlarmTh = new JButton("Adjust Ri alarm thresholds");
        mBtnSetRiAlarmTh.setEnabled(false);
        mBtnSetRiAlarmTh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DlgAdjustRiAlarmThreshold dlgRi = new DlgAdjustRiAlarmThreshold(SwingUtilities.getWindowAncestor(PnlSystem.this), mCu, mDams);
                        dlgRi.setVisible(true);
                    }
                }, "Set Ri alarm threshold").start();
                
            }
        });
        
        mBtnDiagnoseRf = new JButton("Diagnose RF");
        mBtnDiagnoseRf.setEnabled(false);
        mBtnDiagnoseRf.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onBtnDiagnosticClick(false);
            }
        });
        GridBagConstraints gbc_BtnDiagnoseRf = new GridBagConstraints();
        gbc_BtnDiagnoseRf.insets = new Insets(0, 0, 0, 5);
        gbc_BtnDiagnoseRf.gridx = 3;
        gbc_BtnDiagnoseRf.gridy = 0;
        mPnlActions.add(mBtnDiagnoseRf, gbc_BtnDiagnoseRf);
        // The Ri button sits in column 4, after Diagnose RF in column 3, even though it is created
        // first.
        GridBagConstraints gbc_BtnSetRiAlarmTh = new GridBagConstraints();
        gbc_BtnSetRiAlarmTh.insets = new Insets(0, 0, 0, 5);
        gbc_BtnSetRiAlarmTh.gridx = 4;
        gbc_BtnSetRiAlarmTh.gridy = 0;
        mPnlActions.add(mBtnSetRiAlarmTh, gbc_BtnSetRiAlarmTh);
        
        // Visible only in developer mode, but its enabled state still follows the same connection
        // and configuration rules as the other action buttons.
        mBtnSetInstallationDates = new JButton("Adjust installation dates");
        mBtnSetInstallationDates.setVisible(CfgSw.isDevelopperMode());
        mBtnSetInstallationDates.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DlgAdjustInstallationDate dlgInstallationDate = new DlgAdjustInstallationDate(SwingUtilities.getWindowAncestor(PnlSystem.this), mCu);
                        dlgInstallationDate.setVisible(true);
                    }
                }, "Set Ri alarm threshold").start();
                
            }
        });
        mBtnSetInstallationDates.setEnabled(false);
        GridBagConstraints gbc_BtnSetInstallationDates = new GridBagConstraints();
        gbc_BtnSetInstallationDates.insets = new Insets(0, 0, 0, 5);
        gbc_BtnSetInstallationDates.gridx = 5;
        gbc_BtnSetInstallationDates.gridy = 0;
        mPnlActions.add(mBtnSetInstallationDates, gbc_BtnSetInstallationDates);
        
                // Saves the RSSI display choice in CfgSw and reloads every string and DAM node so
                // their labels are rendered again with or without dBm values.
                mCheckBoxShowDbm = new JCheckBox("Show RSSI dBm");
                mCheckBoxShowDbm.setSelected(CfgSw.isShowDevicesRssi());
                mCheckBoxShowDbm.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        CfgSw.setShowDevicesRssi(mCheckBoxShowDbm.isSelected());
                        redrawAllNodes();
                    }
                });
                // Visible only in developer mode; it clears the measurements kept by each string
                // and DAM panel.
                mBtnClearMeasures = new JButton("Clear measurements");
                mBtnClearMeasures.setVisible(CfgSw.isDevelopperMode());
                mBtnClearMeasures.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onBtnClearMeasurementsClick();
                    }
                    
                });
                GridBagConstraints gbc_BtnClearMeasures = new GridBagConstraints();
                gbc_BtnClearMeasures.insets = new Insets(0, 0, 0, 5);
                gbc_BtnClearMeasures.gridx = 6;
                gbc_BtnClearMeasures.gridy = 0;
                mPnlActions.add(mBtnClearMeasures, gbc_BtnClearMeasures);
                GridBagConstraints gbc_checkBoxShowDbm = new GridBagConstraints();
                gbc_checkBoxShowDbm.insets = new Insets(0, 0, 0, 5);
                gbc_checkBoxShowDbm.gridx = 7;
                gbc_checkBoxShowDbm.gridy = 0;
                mPnlActions.add(mCheckBoxShowDbm, gbc_checkBoxShowDbm);
        
        // Removing the three icons makes the tree show text labels only, whether a node is a leaf
        // or a folder.
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);
        if (mDbConnector == null) {
            mBtnSaveToDatabase.setVisible(false);
        }
    }



    /**
     * Runs on the event thread and asks each string panel, then each DAM panel, to drop its
     * measurements.
     */
    protected void onBtnClearMeasurementsClick() {
        for (PnlString pnl : mStrings) {
            pnl.clearMeasurements();
        }
        
        for (PnlDam pnl : mDams) {
            pnl.clearMeasurements();
        }
        
    }

    /**
     * Opens a diagnostic dialog for the current configuration and runs the diagnosis of all
     * devices with both flags false.
     */
    private void onBtnDiagnosticClick(boolean useChannel0) {
        new DlgDiagnostic(SwingUtilities.getWindowAncestor(this), mCu, mConfig).onDiagnoseAll(false, false);
    }

    /**
     * Called every 250 ms by the timer; before the first connection there is no CU panel, so
     * nothing happens.
     */
    private void onFastTimer() {
        if (mPnlCu != null) {
            mPnlCu.calculateStatistics();
        }
    }

    /**
     * Every 10 seconds, unless the panel is disconnected, an update is running, automatic updates
     * are inhibited, the user declined a prompt, or the Cu is in config or discover state, it
     * walks the strings and then the DAMs. Each entry with a nonzero uid whose link is down is
     * checked with a blocking bootloader query, and a positive answer leads to a prompt and, if
     * accepted, a firmware update with the bundled image.
     */
    private void threadRecoverDamInBootloader() throws InterruptedException {
        if (CfgSw.isApplet()) {
            return;
        }
        
        while(true) {
            Thread.sleep(10000);
            if (!mIsConnected) {
                continue;
            }
            if (mIsUpdateInProgress) {
                continue;
            }
            if (CfgSw.isAutomaticUpdateHihibit()) {
                continue;
            }
            if (!mIsRecoverFromBootloader) {
                continue;
            }
            if (mCu.getStatus() == Cu.STATUS.STATE_CONFIG || mCu.getStatus() == Cu.STATUS.STATE_DISCOVER) {
                continue;
            }
            for (final PnlString pnl : mStrings) {
                // Entries with uid 0 are skipped here, as in every update loop of this class.
                if (pnl.getUid() == 0) {
                    continue;
                }
                if (!pnl.isLinkDown()) {
                    continue;
                }
                // This query blocks, so it runs on this background thread rather than on the event
                // thread.
                if(mCu.isDeviceInBootloaderBlocking(DeviceType.IDAM, pnl.getUid())) {
                    // The uid is shown as eight uppercase hex digits, so a uid of 255 appears as
                    // #000000FF.
                    int result = JOptionPane.showConfirmDialog(this, String.format("IDAM %s  #%08X found in bootloader, try to recover?", pnl.getName(), pnl.getUid()));
                    if (result == JOptionPane.YES_OPTION) {
                        // The flag is set before the update starts and cleared in onFinished,
                        // which makes the outer checks skip the next passes until the update ends.
                        mIsUpdateInProgress = true;
                        pnl.updateIdamFirmware(new IDlgUpdate() {
                            @Override
                            public void onFinished(RESULT error, boolean isCloseDeteced) {
                                mIsUpdateInProgress = false;
                            }
                        }, Info.getIdamFw(), false);
                    } else {
                        // Declining does not stop the current pass: the remaining devices are
                        // still checked, but later passes are skipped until onConnectionCu sets
                        // the flag back to true.
                        mIsRecoverFromBootloader = false;
                    }
                }
                // A 10 second pause follows every device that passed the uid and link checks, so a
                // pass over three link-down strings takes at least 30 seconds after the initial
                // wait.
                Thread.sleep(10000);
            }
            
            for (final PnlDam pnl : mDams) {
                if (pnl.getUid() == 0) {
                    continue;
                }
                if (!pnl.isLinkDown()) {
                    continue;
                }
                if(mCu.isDeviceInBootloaderBlocking(DeviceType.DAM, pnl.getUid())) {
                    int result = JOptionPane.showConfirmDialog(this, String.format("DAM %s  #%08X found in bootloader, try to recover?", pnl.getName(), pnl.getUid()));
                    if (result == JOptionPane.YES_OPTION) {
                        mIsUpdateInProgress = true;
                        pnl.updateDamFirmware(new IDlgUpdate() {
                            @Override
                            public void onFinished(RESULT error, boolean isCloseDeteced) {
                                mIsUpdateInProgress = false;
                            }
                        }, Info.getDamFw(), false);
                    } else {
                        mIsRecoverFromBootloader = false;
                    }
                }
                Thread.sleep(10000);
            }
        }
    }

    /**
     * The button is disabled until the Cu reports the start or stop result; the completion
     * callbacks re-enable it and update its text and mIsRtl.
     */
    private void onBtnRtlClick() {
        if (mCu == null) {
            return;
        }
        mBtnRtl.setEnabled(false);
        if (!mIsRtl) {
            mCu.rtlStart();
        } else {
            mCu.rtlStop();
        }
    }

    /**
     * Built and shown on a separate thread named Select RTL, as with the other dialogs of the
     * action bar.
     */
    private void onBtnSelectRtlDevicesClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DlgSelectRtl dlgRtl = new DlgSelectRtl(SwingUtilities.getWindowAncestor(PnlSystem.this), mCu);
                dlgRtl.setVisible(true);
            }
        }, "Select RTL").start();
    }
    
    /**
     * Starting proposes a name made of RTL_ and the current date and time, laid out as
     * RTL_YYYY_MM_DD_HHhMMmSSs, and asks again for as long as the connector reports that name as
     * existing. Stopping only clears the flag and resets the text; mDbCurrent keeps pointing at
     * the last database.
     */
    private void onBtnSaveToDatabaseClick() {
        if (!mIsSaveToDatabase) {
            Calendar cal = Calendar.getInstance();
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so one is added to get 1 for January.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            String date = String.format("%04d_%02d_%02d_%02dh%02dm%02ds", year, month, day, hour, minute, second);
            String str;
            while (true) {
                str = (String) JOptionPane.showInputDialog(this, "", "Save as", JOptionPane.QUESTION_MESSAGE, null, null, "RTL_" + date);
                // Cancelling the input dialog returns null and leaves recording off with nothing
                // created.
                if (str == null) {
                    return;
                }
                if (!mDbConnector.checkExist(str)) {
                    break;
                }
                JOptionPane.showMessageDialog(this, "Database already exists", "Error", JOptionPane.ERROR_MESSAGE);
            }
            // If the database cannot be created, the stack trace is printed and both the flag and
            // the button text stay as they were, so recording does not start.
            try {
                mDbCurrent = mDbConnector.createDatabase(str, mConfig);
                mBtnSaveToDatabase.setText("Stop save to database");
                mIsSaveToDatabase = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            mBtnSaveToDatabase.setText("Start save to database");
            mIsSaveToDatabase = false;
        }
        
    }

    /**
     * Appelé lorsqu'une action de l'utilisateur à cliqué sur un élément de
     * l'arbre
     * 
     * @param e
     *            évènement
     */
    private void onTreeSelectionChanged(TreeSelectionEvent e) {
        // Walking parent paths counts the depth of the selected node: the root gives 1 and shows
        // the CU panel, a string gives 2, and a DAM gives 3. For example, the path root, string,
        // DAM yields 3 and casts the node's user object to PnlDam. validate and repaint are needed
        // because the right panel's children change after it is on screen.
        TreePath path = e.getNewLeadSelectionPath();
        if (path == null) {
            return;
        }
        DefaultMutableTreeNode node = ((DefaultMutableTreeNode) path.getLastPathComponent());
        if (node == null) {
            return;
        }
        int selectionLevel = 0; // 1: CU, 2: Strings, 3: DAMS

        for (TreePath i = path; i != null; i = i.getParentPath())
            selectionLevel++;
        switch (selectionLevel) {
        case 1:
            mPnlRight.removeAll();
            mPnlRight.add((PnlCu) node.getUserObject());
            validate();
            repaint();
            break;
        case 2:
            mPnlRight.removeAll();
            mPnlRight.add((PnlString) node.getUserObject());
            validate();
            repaint();
            break;
        case 3:
            mPnlRight.removeAll();
            mPnlRight.add((PnlDam) node.getUserObject());
            validate();
            repaint();
            break;
        default:
            break;
        }
    }

    /**
     * Both press and release are checked because Swing platforms differ in which of the two
     * reports the popup trigger.
     */
    private void addPopup(Component component) {
        component.addMouseListener(new MouseAdapter() {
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
                // Clicks outside any row return no path and show nothing; a click on a row selects
                // it first, so the right panel matches the node whose menu appears.
                TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                mTree.setSelectionPath(path);
                DefaultMutableTreeNode node = ((DefaultMutableTreeNode) path.getLastPathComponent());
                if (node == null) {
                    return;
                }
                // Every user object placed in the tree is a PnlCu, PnlString or PnlDam, so this
                // cast relies on those classes implementing IPopupMenu.
                IPopupMenu iPopup = (IPopupMenu) node.getUserObject();
                if (iPopup == null) {
                    return;
                }
                JPopupMenu popup = iPopup.getPopupMenu();
                if (popup == null) {
                    return;
                }
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Appelé lorsqu'un retour de la config a été reçu
     * 
     * @param error
     *            code d'erreur
     * @param cfg
     *            reférence si aucune erreur
     */
    private void onConfigChanged(final RESULT error, final CfgSystem cfg) {
        // mConfig is replaced on the calling thread, before the tree work that is queued on the
        // event thread. The queued task resets the static state of PnlString and PnlDam, empties
        // the old tree, and stops there if the result is an error, leaving only a root without
        // children.
        mConfig = cfg;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                PnlString.reset();
                PnlDam.reset();
                if (mTreeNodeTop != null) {
                    mTreeNodeTop.removeAllChildren(); // clear old tree
                }
                // si erreur, onn s'arrete à la
                if (error != RESULT.SUCCESS) {
                    sLog.log(Level.INFO, "Get config error " + error);
                    return;
                }
                // nouveau noeud racine pour le Panel CU
                mTreeNodeTop = new DefaultMutableTreeNode(mPnlCu);
                mPnlCu.setListener(PnlSystem.this);
                mPnlCu.setNode(mTreeNodeTop);
                mTree.setModel(new DefaultTreeModel(mTreeNodeTop));
                // Selecting row 0 fires the selection listener, which puts the CU panel on the
                // right.
                mTree.setSelectionRow(0);
                // Both lists are emptied before refilling, so the add(index, element) calls below
                // append in order and each position equals the config index.
                mStrings.clear();
                mDams.clear();

                CfgCu cfgCu = cfg.getCu();
                mPnlCu.onConfigChanged(cfg);

                List<PnlString> cuChildrens = new ArrayList<PnlString>();
                // At most 64 strings get a panel and a tree node, whatever count the configuration
                // reports.
                for (int iString = 0; iString < cfgCu.getStringCount() && iString < 64; iString++) {
                    CfgString cfgString = cfg.getStrings()[iString];
                    long uid = cfgString.getUid();
                    PnlString pnl = new PnlString(mCu, iString, uid, PnlSystem.this);
                    pnl.setCfg(cfgString);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
                    mTreeNodeTop.add(node);
                    pnl.setNode(node);
                    pnl.setListener(PnlSystem.this);
                    mStrings.add(iString, pnl);
                    cuChildrens.add(pnl);
                }
                mPnlCu.setChildrens(cuChildrens);

                // One list of DAM panels per string, filled while the DAMs are placed and then
                // handed to the matching string panel.
                @SuppressWarnings("unchecked")
                List<PnlDam>[] stringChildrens = new List[cfgCu.getStringCount()];
                for (int i = 0; i < cfgCu.getStringCount(); i++) {
                    stringChildrens[i] = new ArrayList<PnlDam>();
                }

                CfgBattery[] batteries = cfg.getBatteries();
                // At most 1024 DAMs are placed, the size of mDamStringIndexes. Each goes under the
                // node of its string, and its position within that string is the string node's
                // current child count: the first DAM listed for string 2 gets 0 and the next one
                // gets 1.
                for (int iDam = 0; iDam < cfgCu.getDamCount() && iDam < 1024; iDam++) {
                    CfgDam cfgDam = cfg.getDams()[iDam];
                    mDamStringIndexes[iDam] = cfgDam.getStringIndex();
                    DefaultMutableTreeNode nodeString = (DefaultMutableTreeNode) mTreeNodeTop.getChildAt(cfgDam.getStringIndex());
                    long uid = cfgDam.getUid();
                    PnlDam pnl = new PnlDam(mCu, nodeString.getChildCount(), iDam, uid, PnlSystem.this);
                    // Each DAM panel gets its string's config, its own config and the battery
                    // config selected by its battery index.
                    pnl.setCfg(cfg.getStrings()[cfgDam.getStringIndex()], cfgDam, batteries[cfgDam.getBatteryIndex()]);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(pnl);
                    nodeString.add(node);
                    pnl.setNode(node);
                    pnl.setListener(PnlSystem.this);
                    stringChildrens[cfgDam.getStringIndex()].add(pnl);
                    // The position in mDams is the DAM's config index, the handle used by DAM
                    // samples, events, alarms and status updates.
                    mDams.add(iDam, pnl);
                }
                for (int iString = 0; iString < cfgCu.getStringCount(); iString++) {
                    cuChildrens.get(iString).setChildrens(stringChildrens[iString]);
                }
                // Requests the discover descriptor; onDiscoverCuGetDiscoverDescriptor passes a
                // received descriptor to mPnlCu.
                mCu.getDiscoverDescriptor();
                // A one-shot 500 ms timer expands the whole tree after it has been built.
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
    
    /**
     * Each string and DAM node is reloaded through onRedrawNode so the renderer draws the labels
     * again; null entries are skipped.
     */
    private void redrawAllNodes() {
        for (PnlString string : mStrings) {
            if (string != null) {
                onRedrawNode(string.mNode);
            }
        }

        for (PnlDam dam : mDams) {
            if (dam != null) {
                onRedrawNode(dam.mNode);
            }
        }
    }
    
    /**
     * Queued on the event thread, so any thread can call it. The selection is saved before reload
     * and restored afterwards, because a model reload of a node makes the JTree drop the selection
     * within that subtree.
     */
    public void onRedrawNode(final TreeNode node) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                TreePath path = mTree.getSelectionPath();
                DefaultTreeModel model = (DefaultTreeModel) mTree.getModel();
                model.reload(node);
                if (path != null)
                    mTree.setSelectionPath(path);
            }
        });

    }

    /**
     * Starts at row 1 so the root row stays open; getRowCount is read again on each pass because
     * collapsing a row removes the rows below it.
     */
    @Override
    public void onCollapseall() {
        for (int i = 1; i < mTree.getRowCount(); i++) {
            mTree.collapseRow(i);
        }
    }

    /**
     * Expanding a row inserts its children right after it, and the row count is read again on each
     * pass, so the loop reaches the new rows and ends with the whole tree open.
     */
    @Override
    public void onExpandAll() {
        for (int i = 0; i < mTree.getRowCount(); i++) {
            mTree.expandRow(i);
        }
    }

    /**
     * On a worker thread, updates the IDAM firmware of each string with a nonzero uid and then the
     * DAM firmware of each DAM, one device at a time with the bundled images. After starting an
     * update, the thread takes from a one-slot queue the close flag that onFinished put there; a
     * true flag ends both loops. Each device is followed by a 5 second pause, and an interrupt
     * ends only the loop it happens in. mIsUpdateInProgress is true for the whole run.
     */
    @Override
    public void onUpdateAll() {
        mIsUpdateInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                final ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
                boolean isClose = false;
                for (final PnlString pnl : mStrings) {
                    if (isClose) {
                        break;
                    }
                    if (pnl.getUid() == 0) {
                        continue;
                    }
                    pnl.updateIdamFirmware(new IDlgUpdate() {
                        @Override
                        public void onFinished(RESULT error, boolean isCloseDeteced) {
                            if (error != RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    }, Info.getIdamFw(), false);
                    try {
                        isClose = queue.poll().booleanValue();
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
                    pnl.updateDamFirmware(new IDlgUpdate() {
                        @Override
                        public void onFinished(RESULT error, boolean isCloseDeteced) {
                            if (error != RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    }, Info.getDamFw(), false);
                    try {
                        isClose = queue.poll().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                mIsUpdateInProgress = false;
            }
        }, "Update All Devices").start();
    }

    /**
     * Updates, with the given image, the string whose uid matches and every later string in list
     * order, skipping uid 0. With strings holding uids A, B and C and uid B, strings B and C are
     * updated; an unknown uid updates none. The queue and close-flag handling match onUpdateAll.
     */
    @Override
    public void onUpdateAllIdamFrom(long uid, final byte[] fw) {
        mIsUpdateInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                final ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
                boolean isClose = false;
                boolean firstDeviceFound = false;
                for (final PnlString pnl : mStrings) {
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
                    pnl.updateIdamFirmware(new IDlgUpdate() {
                        @Override
                        public void onFinished(RESULT error, boolean isCloseDeteced) {
                            if (error != RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    }, fw, false);
                    try {
                        isClose = queue.poll().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                mIsUpdateInProgress = false;
            }
        }, "Update All Devices").start();

    }

    /**
     * The DAM counterpart of onUpdateAllIdamFrom: the matching DAM and every DAM after it in list
     * order receive the given image, one at a time with a 5 second pause after each.
     */
    @Override
    public void onUpdateAllDamFrom(long uid, final byte[] fw) {
        mIsUpdateInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> errors = new ArrayList<String>();
                final ArrayBlockingQueue<Boolean> queue = new ArrayBlockingQueue<Boolean>(1);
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
                    pnl.updateDamFirmware(new IDlgUpdate() {
                        @Override
                        public void onFinished(RESULT error, boolean isCloseDeteced) {
                            if (error != RESULT.SUCCESS) {
                                errors.add(pnl.getName() + " update error: " + error);
                            }
                            queue.offer(isCloseDeteced);
                        }
                    }, fw, false);
                    try {
                        isClose = queue.poll().booleanValue();
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                mIsUpdateInProgress = false;
            }
        }, "Update All Devices").start();

    }

    /**
     * Any answer other than YES_OPTION, whose value is 0, aborts, including closing the dialog.
     * The listener shows the progress dialog when writing starts, updates its label per file and
     * per chunk, and removes itself from the Cu once the write finishes.
     */
    @Override
    public void onUpdateWebserverFiles() {

        int result = JOptionPane.showConfirmDialog(this, "Update webserver files?", "Web server files update", JOptionPane.YES_NO_OPTION);
        if (result != 0) {
            return;
        }

        final DlgProgress dlg = new DlgProgress(SwingUtilities.getWindowAncestor(this));
        dlg.setLocationRelativeTo(null);
        dlg.setMinimumSize(new Dimension(400, 64));

        IWebserverFile listener = new IWebserverFile() {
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
                // Integer percentage of the bytes sent so far: 3000 of 12000 gives 3000 * 100 /
                // 12000 = 25.
                dlg.getLabel().setText("Sending  " + name + " " + (totalDataSent * 100 / totalLen) + "% done");
            }

            @Override
            public void onWebserverFileWriteFinished(RESULT error) {
                System.out.println("onWebserverFileWriteFinished, error:" + error);
                dlg.setVisible(false);
                mCu.removeListenerWebserverFile(this);
                if (error != RESULT.SUCCESS) {
                    JOptionPane.showMessageDialog(PnlSystem.this, "Update webserver files failled with the following error: " + error, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        mCu.addListenerWebserverFile(listener);
        mCu.webserverFileWrite(Info.getWebServerFiles());
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean isUpdateInProgress() {
        return mIsUpdateInProgress;
    }

    /**
     * Lets child panels mark a firmware update they started themselves, so the recovery loop and
     * the automatic updates hold off.
     */
    @Override
    public void setUpdateUpdateInProgress( boolean state) {
        mIsUpdateInProgress = state;
    }
    
    @Override
    public void onConfigGetStarted() {

    }

    @Override
    public void onConfigGetStatusUpdate(int value) {

    }

    /**
     * Rebuilds the tree, requests the DAM status that continues the start-up chain, and enables
     * the action buttons whatever the result; the isEnabled checks only avoid setting a state that
     * is already there.
     */
    @Override
    public void onConfigGetFinished(RESULT error, CfgSystem cfg) {
        onConfigChanged(error, cfg);
        mCu.bmDamStatusGet();
        if (!mBtnRtl.isEnabled()) {
            mBtnRtl.setEnabled(true);
        }
        if (!mBtnSaveToDatabase.isEnabled()) {
            mBtnSaveToDatabase.setEnabled(true);
        }
        if (!mBtnSetRiAlarmTh.isEnabled()) {
            mBtnSetRiAlarmTh.setEnabled(true);
        }
        if (!mBtnSetInstallationDates.isEnabled()) {
            mBtnSetInstallationDates.setEnabled(true);
        }
        if (!mBtnDiagnoseRf.isEnabled()) {
            mBtnDiagnoseRf.setEnabled(true);
        }
    }

    @Override
    public void onConfigSetStarted() {

    }

    @Override
    public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {

    }

    /**
     * Rebuilds the tree and requests the DAM status like a finished config get, but leaves the
     * buttons as they are.
     */
    @Override
    public void onConfigSetFinished(RESULT error, CfgSystem cfg) {
        onConfigChanged(error, cfg);
        mCu.bmDamStatusGet();

    }

    /**
     * Only SUCCESS switches the panels and the button to the running state; any result re-enables
     * the button so the user can try again.
     */
    @Override
    public void onRtlStartCompleted(RESULT error) {
        switch (error) {
        case SUCCESS:
            mIsRtl = true;
            mBtnRtl.setText("Stop RTL");
            for (PnlString string : mStrings) {
                if (string != null) {
                    string.setRtlStatus(true);
                }
            }
            for (PnlDam dam : mDams) {
                if (dam != null) {
                    dam.setRtlStatus(true);
                }
            }
            break;
        default:
            break;
        }
        mBtnRtl.setEnabled(true);

    }

    /**
     * The stop result is not checked: the panel always returns to the stopped state and tells
     * every string and DAM panel.
     */
    @Override
    public void onRtlStopCompleted(RESULT error) {
        mIsRtl = false;
        mBtnRtl.setText("Start RTL");
        mBtnRtl.setEnabled(true);
        for (PnlString string : mStrings) {
            if (string != null) {
                string.setRtlStatus(false);
            }
        }
        for (PnlDam dam : mDams) {
            if (dam != null) {
                dam.setRtlStatus(false);
            }
        }
    }

    /**
     * Same reset as a completed stop, whatever the error value.
     */
    @Override
    public void onRtlInterrupted(RESULT error) {
        mIsRtl = false;
        mBtnRtl.setText("Start RTL");
        mBtnRtl.setEnabled(true);
        for (PnlString string : mStrings) {
            if (string != null) {
                string.setRtlStatus(false);
            }
        }
        for (PnlDam dam : mDams) {
            if (dam != null) {
                dam.setRtlStatus(false);
            }
        }
    }

    /**
     * The handle is the index into mStrings; an out-of-range handle is dropped, with a stack trace
     * only in developer mode. While recording, the sample is stored as an IDAM RTL slot whose uid
     * is looked up in the configuration from the handle.
     */
    @Override
    public void onRtlDataIDamReceived(BmPktHeader header, RtlDataIdam data) {
        sLog.log(Level.FINE, "onRtlDataIDamReceived: " + header + data);
        if (mPnlCu != null) {
            mPnlCu.onSamplesReceived(data.getRtc());
        }
        try {
            PnlString pnlString = mStrings.get(header.getHandle());
            pnlString.onRtlDataIDamReceived(data);
        } catch (IndexOutOfBoundsException e) {
            if (CfgSw.isDevelopperMode()) {
                e.printStackTrace();
            }
        }
        if (mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database RTL IDAM #" + header.getHandle());
            DataSlot slot = new DataSlot();
            slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITH_TEMP);
            slot.setDeviceType(header.getDeviceType());
            slot.setHandle(header.getHandle());
            slot.setUid(mConfig.getIdamUidFromHandle(header.getHandle()));
            SampleDataIdamTag dataIdamTag = new SampleDataIdamTag();
            dataIdamTag.setRtc(data.getRtc());
            dataIdamTag.setSampleData(data.getSamples());
            slot.setSampleDataStringTag(dataIdamTag);
            try {
                mDbConnector.insert(mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * DAM counterpart: the handle indexes mDams, and recorded slots carry the DAM RTL type and the
     * DAM uid found in the configuration for that handle.
     */
    @Override
    public void onRtlDataDamReceived(BmPktHeader header, RtlDataDam data) {
        sLog.log(Level.FINE, "onRtlDataDamReceived: " + header + data);
        if (mPnlCu != null) {
            mPnlCu.onSamplesReceived(data.getRtc());
        }
        try {
            PnlDam pnlDam = mDams.get(header.getHandle());
            pnlDam.onRtlDataDamReceived(data);
        } catch (IndexOutOfBoundsException e) {
            if (CfgSw.isDevelopperMode()) {
                e.printStackTrace();
            }
        }

        if (mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database RTL DAM #" + header.getHandle());
            DataSlot slot = new DataSlot();
            slot.setTypeId(TYPE_ID.DAM_SAMPLE_DATA_RTL);
            slot.setDeviceType(header.getDeviceType());
            slot.setHandle(header.getHandle());
            slot.setUid(mConfig.getDamUidFromHandle(header.getHandle()));
            SampleDataDamTag dataDamTag = new SampleDataDamTag();
            dataDamTag.setRtc(data.getRtc());
            dataDamTag.setSampleData(data.getSamples());
            slot.setSampleDataDamTag(dataDamTag);
            try {
                mDbConnector.insert(mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The CU panel sees every event. IDAM events go to the string panel at the handle. DAM events
     * go to the DAM panel and also to the panel of the string that owns the DAM, found in the
     * configuration: DAM handle 5 with string index 2 reaches mDams entry 5 and mStrings entry 2.
     * Other device types reach only the CU panel and the database.
     */
    @Override
    public void onRtlEventReceived(Event event) {
        if (mPnlCu != null) {
            mPnlCu.onEvent(event);
        }
        switch (event.getDeviceType()) {
        case IDAM:
            try {
                PnlString pnlString = mStrings.get(event.getHandle());
                pnlString.onEvent(event);
            } catch (IndexOutOfBoundsException e) {
                if (CfgSw.isDevelopperMode()) {
                    e.printStackTrace();
                }
            }
            break;
        case DAM:
            try {
                PnlDam pnlDam = mDams.get(event.getHandle());
                pnlDam.onEvent(event);
            } catch (IndexOutOfBoundsException e) {
                if (CfgSw.isDevelopperMode()) {
                    e.printStackTrace();
                }
            }
            if (mConfig != null) {
                int idxString = mConfig.getDams()[event.getHandle()].getStringIndex();
                try {
                    PnlString pnlString = mStrings.get(idxString);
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
        if (mIsSaveToDatabase) {
            DataSlot slot = new DataSlot();
            slot.setTypeId(TYPE_ID.EVENT);
            slot.setDeviceType(event.getDeviceType());
            slot.setHandle(event.getHandle());
            slot.setUid(event.getUid());
            slot.setEventTag(event.getEventTag());
            try {
                mDbConnector.insert(mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        sLog.log(Level.FINE, "Alarm recv: " + event);
    }

    /**
     * Log records use the same handle routing as RTL samples, but an out-of-range handle is
     * ignored silently; recorded slots store the received tag as is, with the IDAM log type.
     */
    @Override
    public void onRtlLogDataIDamReceived(BmPktHeader header, SampleDataIdamTag samples) {
        sLog.log(Level.FINE, "IDAM[" + header.getHandle() + "] Log data recv: " + samples);
        if (mPnlCu != null) {
            mPnlCu.onSamplesReceived(samples.getRtc());
        }
        try {
            PnlString pnlString = mStrings.get(header.getHandle());
            pnlString.onSamplesReceived(samples.getRtc(), samples);
        } catch (IndexOutOfBoundsException e) {
            // handle hors limites ignoré
        }

        if (mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database LOG data IDAM #" + header.getHandle());
            DataSlot slot = new DataSlot();
            slot.setTypeId(TYPE_ID.IDAM_SAMPLE_DATA_WITH_TEMP);
            slot.setDeviceType(header.getDeviceType());
            slot.setHandle(header.getHandle());
            slot.setUid(mConfig.getIdamUidFromHandle(header.getHandle()));
            slot.setSampleDataStringTag(samples);
            try {
                mDbConnector.insert(mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * DAM log records follow the same rules, recorded with the DAM log type and the uid from the
     * configuration.
     */
    @Override
    public void onRtlLogDataDamReceived(BmPktHeader header, SampleDataDamTag samples) {
        sLog.log(Level.FINE, "DAM[" + header.getHandle() + "] Log data recv: " + samples);
        if (mPnlCu != null) {
            mPnlCu.onSamplesReceived(samples.getRtc());
        }
        try {
            PnlDam pnlDam = mDams.get(header.getHandle());
            pnlDam.onSamplesReceived(samples.getRtc(), samples);
        } catch (IndexOutOfBoundsException e) {
            // handle hors limites ignoré
        }
        if (mIsSaveToDatabase) {
            sLog.log(Level.FINE, "Save to database LOG data DAM #" + header.getHandle());
            DataSlot slot = new DataSlot();
            slot.setTypeId(TYPE_ID.DAM_SAMPLE_DATA);
            slot.setDeviceType(header.getDeviceType());
            slot.setHandle(header.getHandle());
            slot.setUid(mConfig.getDamUidFromHandle(header.getHandle()));
            slot.setSampleDataDamTag(samples);
            try {
                mDbConnector.insert(mDbCurrent, slot);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRtlGetAlarmStart() {

    }

    /**
     * Last link of the start-up chain: RTL is started whatever the alarm read result.
     */
    @Override
    public void onRtlGetAlarmFinished(RESULT error) {
        mCu.rtlStart();
    }

    /**
     * Passes CU alarms to mPnlCu without a null check, so a connection must already have created
     * it.
     */
    @Override
    public void onRtlAlarmsCuUpdate(int handle, AlarmsCu alarms) {
        sLog.log(Level.FINE, "RTL CU ALARM UPDATE: , " + alarms);
        mPnlCu.onAlarmsUpdate(alarms);
    }

    /**
     * Out-of-range handles are caught here as elsewhere, but the stack trace is printed outside
     * developer mode too.
     */
    @Override
    public void onRtlAlarmsIdamUpdate(int handle, AlarmsIdam alarms) {
        sLog.log(Level.FINE, "RTL IDAM ALARM UPDATE: , handle " + handle + ", " + alarms);
        try {
            PnlString pnlString = mStrings.get(handle);
            pnlString.onAlarmsUpdate(alarms);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRtlAlarmsDamUpdate(int handle, AlarmsDam alarms) {
        sLog.log(Level.FINE, "RTL DAM ALARM UPDATE: , handle " + handle + ", " + alarms);
        try {
            PnlDam pnlDam = mDams.get(handle);
            pnlDam.onAlarmsUpdate(alarms);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRtlCurrentIdamMeasures(int handle, Rtc rtc, float current, float temperature) {
        try {
            PnlString pnlString = mStrings.get(handle);
            pnlString.onRtlCurrentIdamMeasures(rtc, current, temperature);
        } catch (IndexOutOfBoundsException e) {
            if (CfgSw.isDevelopperMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Readings whose voltage is exactly 0 are dropped before they reach the DAM panel.
     */
    @Override
    public void onRtlCurrentDamMeasures(int handle, Rtc rtc, float voltage, float temperature, float ri) {
        if (voltage == 0) {
            return;
        }
        try {
            PnlDam pnlDam = mDams.get(handle);
            pnlDam.onRtlCurrentDamMeasures(rtc, voltage, temperature, ri);
        } catch (IndexOutOfBoundsException e) {
            if (CfgSw.isDevelopperMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new CU panel is created on every connection callback, successful or not, and Select RTL
     * devices is enabled either way. On success the recovery prompts and RTL state are reset; the
     * other buttons come back only if a configuration is already known, otherwise
     * onConfigGetFinished enables them.
     */
    @Override
    public void onConnectionCu(Com com, boolean result) {
        PnlCu.reset();
        mPnlCu = new PnlCu(mCu);
        mBtnSelectRtlDevices.setEnabled(true);
        mIsConnected = result;
        if (result) {
            mIsRecoverFromBootloader = true;
            mIsRtl = false;
            mBtnRtl.setText("Start RTL");
            mBtnSaveToDatabase.setText("Start save to database");
            if (mConfig != null) {
                mBtnRtl.setEnabled(true);
                mBtnSaveToDatabase.setEnabled(true);
                mBtnSetRiAlarmTh.setEnabled(true);
                mBtnSetInstallationDates.setEnabled(true);
                mBtnDiagnoseRf.setEnabled(true);
            }
        }
    }

    @Override
    public void onConnectionCuStatusUpdate(StatusCu status) {
    }

    /**
     * Marks the panel disconnected, ends recording and disables every action button; the tree,
     * mConfig and mPnlCu are kept until the next connection and configuration.
     */
    @Override
    public void onConnectionCuDisconnected(Com com) {
        mIsConnected = false;
        mIsRtl = false;
        mBtnRtl.setText("Start RTL");
        mBtnRtl.setEnabled(false);
        mBtnSelectRtlDevices.setEnabled(false);
        mBtnSaveToDatabase.setText("Start save to database");
        mBtnSaveToDatabase.setEnabled(false);
        mIsSaveToDatabase = false;
        mBtnSetRiAlarmTh.setEnabled(false);
        mBtnSetInstallationDates.setEnabled(false);
        mBtnDiagnoseRf.setEnabled(false);
    }

    @Override
    public void onBmDamStatusGetStart() {

    }

    /**
     * Applied on the event thread: position i in mStrings reads IDAM bit i and position i in mDams
     * reads DAM bit i of the link-down, RTL-enabled and alarm-disabled sets. The alarm status
     * request that continues the start-up chain is sent only on success with a non-null status, so
     * otherwise RTL is not started automatically.
     */
    @Override
    public void onBmDamStatusGetFinished(RESULT error, StatusBmDam status) {
        if (error == RESULT.SUCCESS && status != null) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (mConfig != null) {
                        int i = 0;
                        for (PnlString pnl : mStrings) {
                            pnl.onLinkDownStatusChanged(status.getLinkDown().getIdamLinkDown(i));
                            pnl.onRtlStatusChanged(status.getRtlEnabled().getIdamRtlEnabled(i));
                            pnl.onAlarmDisabledChanged(status.getAlarmDisabled().getIdamAlarmDisabled(i));
                            i++;
                        }
                        i = 0;
                        for (PnlDam pnl : mDams) {
                            pnl.onLinkDownStatusChanged(status.getLinkDown().getDamLinkDown(i));
                            pnl.onRtlStatusChanged(status.getRtlEnabled().getDamRtlEnabled(i));
                            pnl.onAlarmDisabledChanged(status.getAlarmDisabled().getDamAlarmDisabled(i));
                            i++;
                        }
                    }
                    mCu.rtlGetAlarmStatus();
                }
            });
        }
    }

    /**
     * Same position-to-bit mapping, updating only the RTL-enabled state of each panel; nothing
     * happens before a configuration exists.
     */
    @Override
    public void onBmDamSetRtlEnabledFinished(final StatusBmDamRtlEnabled status) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (mConfig != null) {
                    int i = 0;
                    for (PnlString pnl : mStrings) {
                        pnl.onRtlStatusChanged(status.getIdamRtlEnabled(i));
                        i++;
                    }
                    i = 0;
                    for (PnlDam pnl : mDams) {
                        pnl.onRtlStatusChanged(status.getDamRtlEnabled(i));
                        i++;
                    }
                }
            }
        });
    }

    /**
     * Same position-to-bit mapping, updating only the alarm-disabled state of each panel.
     */
    @Override
    public void onBmDamSetAlarmDisabledFinished(final StatusBmDamAlarmDisabled status) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (mConfig != null) {
                    int i = 0;
                    for (PnlString pnl : mStrings) {
                        pnl.onAlarmDisabledChanged(status.getIdamAlarmDisabled(i));
                        i++;
                    }
                    i = 0;
                    for (PnlDam pnl : mDams) {
                        pnl.onAlarmDisabledChanged(status.getDamAlarmDisabled(i));
                        i++;
                    }
                }
            }
        });
    }

    /**
     * Routes the status to the string panel at the handle and prints a line when the header
     * reports the crystal not OK. An automatic update is queued on the event thread outside applet
     * mode, when automatic updates are ready and isNewer returns true for the device version
     * against the bundled IDAM firmware version; the queued task does nothing if an update is
     * already running.
     */
    @Override
    public void onIdamStatusUpdate(BmPktHeader header, final StatusIdam status) {
        final PnlString pnlString;
        try {
            pnlString = mStrings.get(header.getHandle());
            if (!header.isXtalOk()) {
                System.out.println("IDAM " + pnlString.getName() + " XTAL nok");
            }
            pnlString.onIdamStatusUpdate(status);
            if (!CfgSw.isApplet() && (CfgSw.isReadyForDeviceUpdateAutomatic() && status.getSwVersion().isNewer(Info.getIdamFwInfo().getVersion()))) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsUpdateInProgress) {
                            return;
                        }
                        mIsUpdateInProgress = true;
                        pnlString.updateIdamFirmware(new IDlgUpdate() {
                            @Override
                            public void onFinished(RESULT error, boolean isCloseDeteced) {
                                mIsUpdateInProgress = false;
                            }
                        }, Info.getIdamFw(), true);
                    }
                });
                // Printed each time the condition holds, even when the queued task later skips the
                // update because another one is running.
                System.out.println("Newer version available");
            }
        } catch (IndexOutOfBoundsException e) {
            // handle hors limites ignoré
        }

    }

    /**
     * DAM counterpart of onIdamStatusUpdate, comparing against the bundled DAM firmware version
     * and updating with the DAM image.
     */
    @Override
    public void onDamStatusUpdate(BmPktHeader header, final StatusDam status) {
        final PnlDam pnlDam;
        try {
            pnlDam = mDams.get(header.getHandle());
            if (!header.isXtalOk()) {
                System.out.println("DAM " + pnlDam.getName() + " XTAL nok");
            }
            pnlDam.onDamStatusUpdate(status);

            if (!CfgSw.isApplet() && (CfgSw.isReadyForDeviceUpdateAutomatic() && status.getSwVersion().isNewer(Info.getDamFwInfo().getVersion()))) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsUpdateInProgress) {
                            return;
                        }
                        mIsUpdateInProgress = true;
                        pnlDam.updateDamFirmware(new IDlgUpdate() {
                            @Override
                            public void onFinished(RESULT error, boolean isCloseDeteced) {
                                mIsUpdateInProgress = false;
                            }
                        }, Info.getDamFw(), true);
                    }
                });
                System.out.println("Newer version available");
            }
        } catch (IndexOutOfBoundsException e) {
            // handle hors limites ignoré
        }
    }

    /**
     * Passes the selected tab index to the CU panel and to every string and DAM panel so they all
     * show the same view; ignored until a configuration exists.
     */
    public void onTabbedPaneViewChanged(int index) {
        CfgSystem cfg = mConfig;
        if (cfg == null) {
            return;
        }
        mPnlCu.setSelectedTabbedPaneIndex(index);
        for (PnlString pnl : mStrings) {
            pnl.setSelectedTabbedPaneIndex(index);
        }
        for (PnlDam pnl : mDams) {
            pnl.setSelectedTabbedPaneIndex(index);
        }
    }

    @Override
    public void onDiscoverCuStarted() {
        
    }

    @Override
    public void onDiscoverCuFound(Com com) {
        
    }

    @Override
    public void onDiscoverCuFinished() {
        
    }

    /**
     * Relies on mPnlCu having been created by a connection before a descriptor arrives.
     */
    @Override
    public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor) {
        mPnlCu.onDiscoveryDescriptorReceived(descriptor);
    }

    /**
     * A failure names the IDAM by its position looked up from the uid in the current
     * configuration; a success is only logged.
     */
    @Override
    public void onIdamCalibrationDone(long uid, boolean internal, boolean success) {
        if (!success) {
            JOptionPane.showMessageDialog(this, String   .format("IDAM %s calibration failed", mConfig.getIDamPositionFromUid(uid)), "Calibration", JOptionPane.ERROR_MESSAGE);
        } else {
            sLog   .log(Level.INFO, "Calibration done succefully");
        }
        
    }

    /**
     * Only prints the Ri result; no panel is updated here.
     */
    @Override
    public void onDamPerformRiDone(long uid, boolean success) {
        System.out.println("onDamPerformRiDone " + success);
        
    }

}
