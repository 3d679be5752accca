/*
 * Shows a modal table of the databases that a DatabaseConnector reports, one row per database with
 * its time range and counts, and an Open button in the last column. The rows are filled once, when
 * the dialog is built. Clicking a row's button hands that Database to the listener, then hides and
 * disposes the dialog.
 */
package com.ixnorel.bm4.enduser.view.review2d;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class DlgSelectData extends JDialog {
    private static final long serialVersionUID = 5300888491643223442L;
    private JTable mTable;

    /**
     * Listener for events notified by the dialog
     */
    public interface IDlgSelectData {
        public void onDataSelected(Database database);
    }

    private final DatabaseConnector mDbConnector;
    private final IDlgSelectData mListener;

    // Components
    private JScrollPane mScroolPane;
    // Table with data available
    private DefaultTableModel mTableModel;

    /**
     * Create a dialog allowing to select the data to review
     * @param parent Parent window
     * @param dbConnector DatabaseConnector which returns the available data
     * @param listener Listener for events notified by the dialog
     */
    public DlgSelectData(Window parent, DatabaseConnector dbConnector, IDlgSelectData listener) {
        super(parent);
        mDbConnector = dbConnector;
        mListener = listener;
        // Application modality blocks input to the application's other windows while the dialog is
        // shown, so a caller's setVisible(true) returns only after the dialog is hidden or closed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
        // A height of 0 leaves the height to pack(), which follows the scroll pane's preferred
        // height of 160; only the width is held to at least 900 pixels.
        setMinimumSize(new Dimension(900, 0));
        pack();
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setTitle("Select data");
        getContentPane().setLayout(new BorderLayout(0, 0));
        mScroolPane = new JScrollPane();   
        mScroolPane.setMinimumSize(new Dimension(0, 0));
        mScroolPane.setPreferredSize(new Dimension(0, 160));
        mScroolPane.setBorder(null);
        getContentPane().add(mScroolPane);
        mTable = new JTableWithComponentCells();
        mTableModel = new DefaultTableModel(
                new Object[][] {},
                new String[] {
                        "Name", "From", "To", "Events", "Samples", "Strings", "Batteries", "Open"
                }
                ) {
            private static final long serialVersionUID = 7414803268492274597L;
            // Only column 7, the Open column that holds each row's JButton, reports itself
            // editable; every data column stays read-only.
            final boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false, true};
            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        };
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        mTable.setRowHeight(32);
        mTable.setShowGrid(true);
        mTable.setModel(mTableModel);
        // Columns 0 to 6 get preferred widths adding up to 700 pixels (3 × 160 + 2 × 60 + 2 × 50);
        // the Open column keeps the table's default width.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(1).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        mTable.getColumnModel().getColumn(3).setPreferredWidth(60);
        mTable.getColumnModel().getColumn(4).setPreferredWidth(60);
        mTable.getColumnModel().getColumn(5).setPreferredWidth(50);
        mTable.getColumnModel().getColumn(6).setPreferredWidth(50);
        // getDatabases() is read only here, at construction, so databases that appear later are
        // not listed until a new dialog is built.
        for (final Database db : mDbConnector.getDatabases()) {
            JButton button = new JButton("Open");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // With a null listener the button does nothing and the dialog stays open.
                    // Otherwise the listener runs first, while the dialog is still shown, and only
                    // then is the dialog hidden and its resources released.
                    if (mListener != null) {
                        mListener.onDataSelected(db);
                        setVisible(false);
                        dispose();
                    }
                }
            });
            mTableModel.addRow(new Object[] {
                    db, 
                    db.getOlder(), 
                    db.getYounger(), 
                    db.getEventsCount(),
                    db.getSamplesCount(),
                    db.getStringCount(),
                    db.getDamCount(), 
                    button
            });
        }
        mScroolPane.setViewportView(mTable);
    }
}
