/*
 * Lists every known database connection in a table and lets the user pick rows to merge under a
 * new name. The constructor builds an application-modal dialog. The Merge button collects the
 * Database objects held in the Name column, closes the dialog and asks for a name. It then hands
 * the name and list to the listener on a separate thread. While the listener runs, the owning
 * window is disabled and an indeterminate progress dialog is shown, and both are restored when it
 * returns or throws.
 */
package com.ixnorel.bm4.enduser.view.database;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog to select the databases to merge.
 */
public class DlgSelectMergeData extends JDialog {

    private static final long serialVersionUID = 5300888491643223442L;

    /**
     * Interface to use as listener.
     */
    public interface IDlgSelectData {
        /**
         * Event valid.
         * @param name name of the new database
         * @param dbs databases
         */
        void onDataSelected(String name, List<Database> dbs);
    }
    
    /**
     * listener.
     */
    private final IDlgSelectData mListener;
    
    
    /**
     * GUI.
     */
    private JTable mTable;

    /**
     * GUI.
     */
    private DefaultTableModel mTableModel;

    /**
     * GUI.
     */
    private JScrollPane mScroolPane;

    /**
     * Constructor.
     *
     * @param parent component to set the dialog relative to
     * @param listener listener
     *
     */
    public DlgSelectMergeData(final Window parent, final IDlgSelectData listener) {
        super(parent);
        mListener = listener;
        // Application-modal, so the application's other windows are blocked until this dialog is
        // closed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
        // Fixes the minimum width at 900 pixels and leaves the height to pack.
        setMinimumSize(new Dimension(900, 0));
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Initialize GUI components.
     */
    private void initComponents() {
        setTitle("Select data");

        final GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] {0, 0, 0 };
        // The first row holds the table; its 320-pixel minimum height and weight 1 make it take
        // all extra height, while the button row keeps its natural size.
        gridBagLayout.rowHeights = new int[] {320, 0, 0 };
        gridBagLayout.columnWeights = new double[] {0.0, 1.0,  Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] {1, 0.0, Double.MIN_VALUE };
        getContentPane().setLayout(gridBagLayout);
        
        mTableModel = new DefaultTableModel(new Object[][] {},
                new String[] {"Location", "Name", "From", "To", "Events", "Samples", "Strings", "Batteries"}
        ) {
            private static final long serialVersionUID = 7414803268492274597L;
            boolean[] columnEditables = new boolean[] {
                false, false, false, false, false, false, false, false, true
            };
            // None of the eight columns is editable, so rows can only be selected.
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        };
        // Unlike the import dialog, every connection is listed without a compatibility check; the
        // Name column holds the Database object itself, which the merge action reads back from
        // column 1.
        for (Database db : DatabaseConnector.getDatabases()) {
            mTableModel.addRow(new Object[] {
                    db.getCfg().getCu().getSiteName(),
                    db, db.getOlder(), db.getYounger(),
                    db.getEventsCount(),
                    db.getSamplesCount(),
                    db.getStringCount(),
                    db.getDamCount(),
            });
        }
        
        mScroolPane = new JScrollPane();
        mScroolPane.setMinimumSize(new Dimension(0, 0));
        mScroolPane.setPreferredSize(new Dimension(0, 160));
        mScroolPane.setBorder(null);
        GridBagConstraints gbc_ScroolPane = new GridBagConstraints();
        gbc_ScroolPane.gridwidth = 2;
        gbc_ScroolPane.fill = GridBagConstraints.BOTH;
        gbc_ScroolPane.gridx = 0;
        gbc_ScroolPane.gridy = 0;
        getContentPane().add(mScroolPane, gbc_ScroolPane);
        mTable = new JTableWithComponentCells();
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        mTable.setRowHeight(32);
        mTable.setShowGrid(true);
        mTable.setModel(mTableModel);
        mTable.getColumnModel().getColumn(0).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(1).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(3).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        mTable.getColumnModel().getColumn(5).setPreferredWidth(60);
        mTable.getColumnModel().getColumn(6).setPreferredWidth(50);
        mTable.getColumnModel().getColumn(7).setPreferredWidth(50);
        mScroolPane.setViewportView(mTable);

        final JButton btnMerge = new JButton("Merge selected");
        btnMerge.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no rows selected, the listener still receives an empty list.
                int[] selectedIdx = mTable.getSelectedRows();
                final List<Database> databases = new ArrayList<>();
                for (int row : selectedIdx) {
                    databases.add((Database) mTable.getModel().getValueAt(row, 1));
                }
                // The selection is copied before the dialog is hidden and disposed, so the name
                // prompt appears on its own.
                setVisible(false);
                dispose();
                // Cancelling the prompt returns null and ends the action without calling the
                // listener; the suggested name is "merged".
                String name = JOptionPane.showInputDialog(DlgSelectMergeData.this, "Merged name", "merged");
                if (name == null) {
                    return;
                }
                // For this dialog the window ancestor is its owner, the parent given to the
                // constructor, which is disabled during the merge.
                final Window window =
                        SwingUtilities.getWindowAncestor(DlgSelectMergeData.this);
                final DlgProgress dlgProgress = new DlgProgress(window);
                dlgProgress.getProgressBar().setIndeterminate(true);
                dlgProgress.setLocationRelativeTo(DlgSelectMergeData.this);
                // Non-modal, so setVisible on the worker thread returns at once instead of
                // blocking the merge.
                dlgProgress.setModal(false);

                // The merge runs off the event thread so the progress dialog can repaint while the
                // listener works.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        window.setEnabled(false);
                        dlgProgress.setVisible(true);
                        try {
                            mListener.onDataSelected(name, databases);
                        } finally {
                            dlgProgress.setVisible(false);
                            dlgProgress.dispose();
                            window.setEnabled(true);
                            window.toFront();
                        }
                    }
                }, "Merge DB").start();
            }
        });
        GridBagConstraints gbc_btnMerge = new GridBagConstraints();
        gbc_btnMerge.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnMerge.gridx = 0;
        gbc_btnMerge.gridy = 1;
        getContentPane().add(btnMerge, gbc_btnMerge);
    }

}
