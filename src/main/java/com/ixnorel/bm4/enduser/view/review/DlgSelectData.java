package com.ixnorel.bm4.enduser.view.review;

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

/**
 * Dialog box used to select data to read and analyze locally
 * 
 * It displays and select databases created on the user computer
 *
 */
public class DlgSelectData extends JDialog {
	private static final long serialVersionUID = 5300888491643223442L;

	/**
	 * IDlgSelectData is ued to transmit to parent window the database selected
	 * by the user
	 */
	public interface IDlgSelectData {
		void onDataSelected(Database db);
	}

	private JTable mTable;
	private DefaultTableModel mTableModel;
	private final DatabaseConnector mDbConnector;
	private final IDlgSelectData mListener;
	private JScrollPane mScroolPane;

	/**
	 * Dialog box used to select data to read and analyze locally
	 * 
	 * @param parent      Parent window
	 * @param dbConnector Databases connector, providing the listed databases
	 * @param listener    Listener notified when new database is selected
	 */
	public DlgSelectData(Window parent, DatabaseConnector dbConnector, IDlgSelectData listener) {
		super(parent);
		mDbConnector = dbConnector;
		mListener = listener;
		// While open, the dialog blocks input to the other windows of the application.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		initComponents();
		// The minimum is set before pack, so the packed width is at least 900 px. A height of 0
		// leaves the height to the preferred sizes.
		setMinimumSize(new Dimension(900, 0));
		pack();

		// Set dialog position
		setLocationRelativeTo(parent);
	}

	/**
	 * GUI initialization
	 */
	private void initComponents() {
		setTitle("Select data");
		getContentPane().setLayout(new BorderLayout(0, 0));
		{
			mScroolPane = new JScrollPane();
			mScroolPane.setMinimumSize(new Dimension(0, 0));
			// The pane is 160 px tall including the column header, so fewer than five 32 px rows
			// show before scrolling. Its width comes from the 900 px dialog minimum.
			mScroolPane.setPreferredSize(new Dimension(0, 160));
			mScroolPane.setBorder(null);
			getContentPane().add(mScroolPane, BorderLayout.CENTER);
			{
				mTable = new JTableWithComponentCells();
				// Create the table
				mTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "Name", "From", "To", "Events",
						"Samples", "Strings", "Batteries", "Open" }) {
					private static final long serialVersionUID = 7414803268492274597L;
					// There is one flag per column name, indexed by model column. Only Open, which
					// holds the button, is editable.
					final boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false,
							true };

					@Override
					public boolean isCellEditable(int row, int column) {
						return columnEditables[column];
					}
				};

				mTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
				mTable.setRowHeight(32);
				mTable.setShowGrid(true);
				mTable.setModel(mTableModel);
				// Set columns sizes
				mTable.getColumnModel().getColumn(0).setPreferredWidth(160);
				mTable.getColumnModel().getColumn(1).setPreferredWidth(160);
				mTable.getColumnModel().getColumn(2).setPreferredWidth(160);
				mTable.getColumnModel().getColumn(3).setPreferredWidth(60);
				mTable.getColumnModel().getColumn(4).setPreferredWidth(60);
				mTable.getColumnModel().getColumn(5).setPreferredWidth(50);
				mTable.getColumnModel().getColumn(6).setPreferredWidth(50);

				// Databases are listed once at construction; an empty list gives an empty table.
				for (Database db : mDbConnector.getDatabases()) {
					JButton button = new JButton("Open");
					button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// With no listener, the button does nothing and the dialog stays open.
							if (mListener != null) {
								mListener.onDataSelected(db);
								// The listener runs before the dialog is hidden and disposed.
								setVisible(false);
								dispose();
							}
						}
					});

					// The Name cell holds the Database object itself, which is shown through its
					// toString.
					mTableModel.addRow(new Object[] { db, db.getOlder(), db.getYounger(), db.getEventsCount(),
							db.getSamplesCount(), db.getStringCount(), db.getDamCount(), button });
				}

				mScroolPane.setViewportView(mTable);
			}
		}
	}
}
