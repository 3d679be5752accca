/*
 * A Swing panel for moving measurement data out of a connected device, reached through Cu. Its top
 * table lists the device's data files with Import, Download and Delete buttons, and its bottom
 * table lists the databases known to DatabaseConnector with Rename, Delete and Export buttons. An
 * import or download click sets the mode flags mIsDbDataFileData or mIsSaveToFile and asks Cu for
 * the file's configuration. The Cu callbacks then move the transfer along: config finished creates
 * the database or writes the file header and requests the data, each received block is inserted or
 * written, and data finished reports the outcome and clears the flags. Importing a local .dat file
 * bypasses Cu and runs the same header-then-slots parsing on its own worker thread.
 */
package com.ixnorel.bm4.enduser.view.database;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.DbType;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IDatabaseConnector;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector.IExportToFile;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.database.DlgSelectMergeData.IDlgSelectData;
import com.ixnorel.common.lib.DlgProgress;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * Both Cu listener interfaces are registered in the constructor, so device events arriving through
 * the callbacks below drive the whole transfer sequence.
 */
public class PnlDatabase extends JPanel implements Cu.IConnectionCu, Cu.IDataFile {
	private static final long serialVersionUID = -3549643285028003505L;
	/**
	 * Column 0 of the data file table holds the DataFile object itself, as added in
	 * onDataFileGetListFileFound, so onBtnDeleteAllDataFile can cast it back.
	 */
	private final int TABLE_COL_INDEX_DATAFILE = 0;
	private final Cu mCu;
	private final DatabaseConnector mDbConnector;
	/**
	 * Set when a transfer starts and used only to print the elapsed whole seconds in the
	 * completion message.
	 */
	private long mStartMillis;
	private boolean mIsDbDataFileData; // True when downloading data to DB
	private boolean mIsSaveToFile; // True when saving data file content to local file
	/**
	 * Byte range passed to dataFileGetData: the import dialog supplies it, while a download uses 0
	 * to the file size.
	 */
	private int mDataStart;
	private int mDataEnd;
	/**
	 * Name used when onDataFileGetConfigFinished creates the database; both branches of
	 * onBtnDataFileImportClick replace the random UUID value first set.
	 */
	private String mDbCurrentName;
	/**
	 * Target of inserts; when non-null, onDataFileGetDataStarted opens a transaction on it and
	 * onDataFileGetDataFinished ends it.
	 */
	private Database mDbCurrent;
	/**
	 * Opened by a download click; the 32 kB header and then each raw buffer are written to it, and
	 * it is closed on finish or failure.
	 */
	private FileOutputStream mCurrentFileOutputStream;
	private JTable mTblDataFile;
	private DefaultTableModel mTblModelDataFile;
	private JProgressBar mProgressBarDataFile;
	private JButton mBtnRefreshListDataFile;
	private JButton mBtnFromLocalFile;

	/**
	 * Positions of the three button cells in each data file row; they must match the order used in
	 * addRow in onDataFileGetListFileFound.
	 */
	private final int TABLE_DF_COL_INDEX_IMPORT = 2;
	private final int TABLE_DF_COL_INDEX_DOWNLOAD = 3;
	private final int TABLE_DF_COL_INDEX_DELETE = 4;

	/**
	 * Column positions of the databases table; they must match the order of COL_NAMES and
	 * COL_EDITABLE in TableDatabasesModel.
	 */
	private final int TABLE_DB_COL_INDEX_LOCATION = 0;
	private final int TABLE_DB_COL_INDEX_DATABASE = 1;
	private final int TABLE_DB_COL_INDEX_OLDER = 2;
	private final int TABLE_DB_COL_INDEX_YOUNGER = 3;
	private final int TABLE_DB_COL_INDEX_EVENTS_COUNT = 4;
	private final int TABLE_DB_COL_INDEX_SAMPLES_COUNT = 5;
	private final int TABLE_DB_COL_INDEX_STRING_COUNT = 6;
	private final int TABLE_DB_COL_INDEX_DAM_COUNT = 7;
	private final int TABLE_DB_COL_INDEX_RENAME = 8;
	private final int TABLE_DB_COL_INDEX_DELETE = 9;
	private final int TABLE_DB_COL_INDEX_EXPORT = 10;

	private JTable mTblDatabases;
	private TableDatabasesModel mTblModelDatabases;
	private JButton mBtnDeleteAllDataFile;
	private JButton mBtnCreateNewDataFile;
	/**
	 * A new timer is made for each remote transfer; it recomputes the speed every 2 s and is
	 * stopped in onDataFileGetDataFinished.
	 */
	private Timer mDownloadSpeedTimer;
	/**
	 * Bytes received since the last timer tick; the data callback and the timer both lock on this
	 * panel to update it.
	 */
	private int mDataCounter;
	/**
	 * Number of slots received in the current remote transfer, reported as rows imported.
	 */
	private long mSlotsCounter;
	private double mPercentDone;
	private double mDownloadSpeed;
	/**
	 * Message of a failed insert or write during the current transfer, or null.
	 */
	private String mTransferError;
	/**
	 * Per-class preferences node; the file choosers store the last used folder in it under
	 * KEY_LAST_PATH.
	 */
	private final Preferences mPrefs;

	/**
	 * Holds no rows of its own: every read goes to the static DatabaseConnector.getDatabases()
	 * list by row index. The button columns build a new JButton on each getValueAt call, and each
	 * button captures the Database for that row at that moment.
	 */
	private class TableDatabasesModel extends DefaultTableModel {
		private static final long serialVersionUID = -460233025275036756L;
		private final boolean[] COL_EDITABLE = new boolean[] { false, false, false, false, false, false, false, false,
				true, true, true };
		private final String[] COL_NAMES = new String[] { "Location", "Name", "From", "To", "Events", "Samples",
				"Strings", "Batteries", "Rename", "Delete", "Export" };
		private final int COL_COUNT = COL_EDITABLE.length;

		public TableDatabasesModel() {
			// Connector events can come from any thread, so the table notifications are posted to
			// the event thread.
			DatabaseConnector.addListener(new IDatabaseConnector() {

				@Override
				public void onDatabasesListChanged() {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							fireTableDataChanged();
						}
					});
				}

				@Override
				public void onDatabaseDeleteStarted(Database db) {
				}

				@Override
				public void onDatabaseContentChanged(int index) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Repaints only the row whose database content changed, for example
							// after a rename.
							fireTableRowsUpdated(index, index);
						}
					});
				}

				@Override
				public void onDatabaseDeleteFinished() {
				}
			});
		}

		@Override
		public Object getValueAt(int row, int col) {
			try {
				// If the row is gone because the list shrank, the exception is swallowed and the
				// "Row not found" label below is returned.
				final Database db = DatabaseConnector.getDatabases().get(row);
				switch (col) {
				case TABLE_DB_COL_INDEX_LOCATION:
					return "" + db.getCfg().getCu().getSiteName();
				case TABLE_DB_COL_INDEX_DATABASE:
					return "" + db.getName();
				case TABLE_DB_COL_INDEX_OLDER:
					return "" + db.getOlder().toString();
				case TABLE_DB_COL_INDEX_YOUNGER:
					return "" + db.getYounger().toString();
				case TABLE_DB_COL_INDEX_EVENTS_COUNT:
					return "" + db.getEventsCount();
				case TABLE_DB_COL_INDEX_SAMPLES_COUNT:
					return "" + db.getSamplesCount();
				case TABLE_DB_COL_INDEX_STRING_COUNT:
					return "" + db.getStringCount();
				case TABLE_DB_COL_INDEX_DAM_COUNT:
					return "" + db.getDamCount();
				case TABLE_DB_COL_INDEX_RENAME: {
					JButton button = new JButton("Rename");
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Ends the button's cell edit before the dialog opens, so the table is
							// not left editing a row that the rename or delete may change.
							if (mTblDatabases.isEditing()) {
								mTblDatabases.getCellEditor().stopCellEditing();
							}
							String newName = JOptionPane.showInputDialog(PnlDatabase.this, "New name:", db.getName());
							// A null result means the dialog was cancelled; any other string,
							// including an empty one, is passed to renameDatabase.
							if (newName != null) {
								mDbConnector.renameDatabase(db, newName);
							}
						}
					});
					return button;
				}
				case TABLE_DB_COL_INDEX_DELETE: {
					JButton button = new JButton("Delete");
					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (mTblDatabases.isEditing()) {
								mTblDatabases.getCellEditor().stopCellEditing();
							}
							int result = JOptionPane.showConfirmDialog(PnlDatabase.this, "Are you sure to delete \""
									+ db + "\" from \"" + db.getCfg().getCu().getSiteName() + "\"?", "Confirmation",
									JOptionPane.YES_NO_OPTION);
							if (result != JOptionPane.YES_OPTION) {
								return;
							}
							mDbConnector.deleteDatabase(db);
						}
					});
					return button;
				}
				case TABLE_DB_COL_INDEX_EXPORT: {
					JButton button = new JButton("Export");

					button.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Proposes the database name as the default file name with a .dat
							// extension.
							final File file = FileChooser.saveFile(PnlDatabase.this, mPrefs, "KEY_LAST_PATH", "Data file",
									"dat", db.getName());

							if (file == null) {
								return;
							}
							Window window = SwingUtilities.getWindowAncestor(PnlDatabase.this);
							final DlgProgress dlg = new DlgProgress(window);
							dlg.setTitle("Exporting, please wait...");
							dlg.getProgressBar().setIndeterminate(true);
							dlg.setLocationRelativeTo(PnlDatabase.this);
							dlg.setModal(false);
							// Runs the export off the event thread so the indeterminate progress
							// dialog can paint. The owning window stays disabled until the export
							// returns or throws.
							new Thread(new Runnable() {

								@Override
								public void run() {
									window.setEnabled(false);
									dlg.setVisible(true);
									try {
										// Export errors are printed and shown to the user. The dialog
										// is closed and the window enabled again after either outcome.
										mDbConnector.exportToFile(file, db, new IExportToFile() {
											@Override
											public void onExporting(String deviceName) {
												dlg.setTitle("Exporting " + deviceName + ", please wait...");
											}
										});
									} catch (IOException e) {
										e.printStackTrace();
										showErrorLater(e.getMessage());
									} catch (SQLException e) {
										e.printStackTrace();
										showErrorLater(e.getMessage());
									}

									dlg.setVisible(false);
									dlg.dispose();
									window.setEnabled(true);
									window.toFront();
								}
							}, "Export DB").start();
						}
					});
					return button;
				}
				}
			} catch (Exception e2) {
			}

			// Reached for any column without a case and after any exception in the try block.
			return new JLabel("Row not found");
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the Rename, Delete and Export columns are editable, so clicks reach those
			// buttons and nowhere else.
			return COL_EDITABLE[col];
		}

		@Override
		public int getRowCount() {
			// The row count is read live, which keeps it in step with getValueAt after
			// onDatabasesListChanged fires.
			return DatabaseConnector.getDatabases().size();
		}

		@Override
		public int getColumnCount() {
			return COL_COUNT;
		}

		@Override
		public String getColumnName(int col) {
			return COL_NAMES[col];
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// Object for every column, so cells holding strings and cells holding JButtons are
			// treated alike.
			return Object.class;
		}
	}

	private static Logger sLog = Logger.getLogger(PnlDatabase.class.getName());
	private JButton mBtnCancel;
	/**
	 * Volatile because the Cancel button sets it on the event thread while the local import thread
	 * and the data callback read and clear it.
	 */
	private volatile boolean mIsUserCancel = false;

	/**
	 * Registers as a connection and data file listener before the components exist, so a callback
	 * that fires early would touch fields that are still null.
	 */
	public PnlDatabase(final Cu cu) {
		mPrefs = Preferences.userRoot().node(this.getClass().getName());

		// Initialize CURRENT DEVICE
		mCu = cu;
		mCu.addListenerConnection(this);
		mCu.addListenerDataFile(this);
		// This instance performs create, insert, rename, delete, export and merge, while the
		// database list and its listeners are reached through static calls.
		mDbConnector = new DatabaseConnector();

		initComponents();
		// No database import is running at start, so the first Import click is accepted.
		mIsDbDataFileData = false;
	}

	/**
	 * Builds an "Import" panel on top, holding the data file table and its buttons, progress bar
	 * and Cancel, and a databases panel below it with the database table and the Merge button.
	 */
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 89, 128, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JPanel panelDataFile = new JPanel();
		panelDataFile.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Import", 4, 2, null, null));
		GridBagConstraints gbc_panelDataFile = new GridBagConstraints();
		gbc_panelDataFile.gridwidth = 2;
		gbc_panelDataFile.insets = new Insets(0, 0, 5, 0);
		gbc_panelDataFile.fill = GridBagConstraints.BOTH;
		gbc_panelDataFile.gridx = 0;
		gbc_panelDataFile.gridy = 0;
		add(panelDataFile, gbc_panelDataFile);

		GridBagLayout gbl_panelDataFile = new GridBagLayout();
		gbl_panelDataFile.columnWidths = new int[] { 0, 0, 0, 128, 0, 0, 0, 0 };
		gbl_panelDataFile.rowHeights = new int[] { 0, 0, 0 };
		gbl_panelDataFile.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_panelDataFile.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		panelDataFile.setLayout(gbl_panelDataFile);

		JScrollPane scrollPaneDataFile = new JScrollPane();

		GridBagConstraints gbc_scrollPaneDataFile = new GridBagConstraints();
		gbc_scrollPaneDataFile.gridwidth = 7;
		gbc_scrollPaneDataFile.fill = GridBagConstraints.BOTH;
		gbc_scrollPaneDataFile.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPaneDataFile.gridx = 0;
		gbc_scrollPaneDataFile.gridy = 0;
		panelDataFile.add(scrollPaneDataFile, gbc_scrollPaneDataFile);
		// Columns 2 to 4 hold JButtons and are the only editable ones, so clicks reach the
		// buttons.
		mTblModelDataFile = new DefaultTableModel(new Object[][] {},
				new String[] { "Name", "Size", "Import", "Download", "Delete" }) {
			private static final long serialVersionUID = 6143812292125217134L;
			boolean[] columnEditables = new boolean[] { false, false, true, true, true };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};
		// The model stores JButton objects in its cells, and this table class is used to display
		// them.
		mTblDataFile = new JTableWithComponentCells();
		mTblDataFile.setRowHeight(32);
		mTblDataFile.setShowGrid(true);
		mTblDataFile.setModel(mTblModelDataFile);
		mTblDataFile.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		// Sorting changes view order only; each row's buttons carry their own DataFile, so no
		// view-to-model index conversion is needed.
		mTblDataFile.setRowSorter(new TableRowSorter<>(mTblDataFile.getModel()));
		scrollPaneDataFile.setViewportView(mTblDataFile);

		mBtnRefreshListDataFile = new JButton("Refresh");
		// Stays disabled until onConnectionCu enables it, because the list request needs a
		// connected device.
		mBtnRefreshListDataFile.setEnabled(false);
		mBtnRefreshListDataFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnRefreshListDataFileClick();
			}
		});
		GridBagConstraints gbc_BtnRefreshListDataFile = new GridBagConstraints();
		gbc_BtnRefreshListDataFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnRefreshListDataFile.gridx = 0;
		gbc_BtnRefreshListDataFile.gridy = 1;
		panelDataFile.add(mBtnRefreshListDataFile, gbc_BtnRefreshListDataFile);

		mBtnFromLocalFile = new JButton("From local file");
		mBtnFromLocalFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnFromLocalFileClick();
			}
		});

		mBtnDeleteAllDataFile = new JButton("Delete all");
		// Shown only in developer mode.
		mBtnDeleteAllDataFile.setVisible(CfgSw.isDevelopperMode());
		mBtnDeleteAllDataFile.setEnabled(false);
		mBtnDeleteAllDataFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnDeleteAllDataFile();
			}
		});

		mBtnCreateNewDataFile = new JButton("Create new");
		mBtnCreateNewDataFile.setEnabled(false);
		mBtnCreateNewDataFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnCreateNewDataFile();
			}
		});
		GridBagConstraints gbc_BtnCreateNewDataFile = new GridBagConstraints();
		gbc_BtnCreateNewDataFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnCreateNewDataFile.gridx = 1;
		gbc_BtnCreateNewDataFile.gridy = 1;
		panelDataFile.add(mBtnCreateNewDataFile, gbc_BtnCreateNewDataFile);
		GridBagConstraints gbc_BtnDeleteAllDataFile = new GridBagConstraints();
		gbc_BtnDeleteAllDataFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDeleteAllDataFile.gridx = 2;
		gbc_BtnDeleteAllDataFile.gridy = 1;
		panelDataFile.add(mBtnDeleteAllDataFile, gbc_BtnDeleteAllDataFile);
		GridBagConstraints gbc_BtnFromLocalFile = new GridBagConstraints();
		gbc_BtnFromLocalFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnFromLocalFile.insets = new Insets(0, 0, 0, 5);
		gbc_BtnFromLocalFile.gridx = 3;
		gbc_BtnFromLocalFile.gridy = 1;
		panelDataFile.add(mBtnFromLocalFile, gbc_BtnFromLocalFile);

		mProgressBarDataFile = new JProgressBar();
		GridBagConstraints gbc_ProgressBarDataFile = new GridBagConstraints();
		gbc_ProgressBarDataFile.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressBarDataFile.gridx = 5;
		gbc_ProgressBarDataFile.gridy = 1;
		panelDataFile.add(mProgressBarDataFile, gbc_ProgressBarDataFile);
		mProgressBarDataFile.setStringPainted(true);

		mBtnCancel = new JButton("Cancel");
		mBtnCancel.setVisible(false);
		mBtnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only raises the flag: the local import thread checks it once per slot, and a
				// remote transfer checks it in the next onDataFileGetDataReceived.
				mIsUserCancel = true;
			}
		});
		GridBagConstraints gbc_BtnCancel = new GridBagConstraints();
		gbc_BtnCancel.gridx = 6;
		gbc_BtnCancel.gridy = 1;
		panelDataFile.add(mBtnCancel, gbc_BtnCancel);

		JPanel panelDatabases = new JPanel();
		String titleDatabases = "Imported data";
		String dbConnectionString = CfgSw.getDbConnectionString();
		DbType dbType = DbType.getTypeFromConnectionString(dbConnectionString);
		// Drops the first five characters of the connection string and parses the rest as a URI to
		// show the host in the border title; if there is no host, only the type name is shown.
		if (dbType != DbType.UNKNOWN) {
			try {
				String host = new URI(dbConnectionString.substring(5)).getHost();
				if (host == null) {
					throw new URISyntaxException(dbConnectionString, "Host not found");
				}
				titleDatabases += " [" + dbType.getName() + " on " + host + "]";
			} catch (URISyntaxException e1) {
				titleDatabases += " [" + dbType.getName() + "]";
			}
		}
		panelDatabases.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), titleDatabases, 4, 2, null, null));
		GridBagConstraints gbc_panelDatabases = new GridBagConstraints();
		gbc_panelDatabases.gridwidth = 2;
		gbc_panelDatabases.fill = GridBagConstraints.BOTH;
		gbc_panelDatabases.gridx = 0;
		gbc_panelDatabases.gridy = 1;
		add(panelDatabases, gbc_panelDatabases);

		GridBagLayout gbl_panelDatabases = new GridBagLayout();
		gbl_panelDatabases.columnWidths = new int[] { 0, 0, 0 };
		gbl_panelDatabases.rowHeights = new int[] { 0, 0, 0 };
		gbl_panelDatabases.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		gbl_panelDatabases.rowWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
		panelDatabases.setLayout(gbl_panelDatabases);

		JScrollPane scrollPaneDatabases = new JScrollPane();
		GridBagConstraints gbc_scrollPaneDatabases = new GridBagConstraints();
		gbc_scrollPaneDatabases.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPaneDatabases.gridwidth = 2;
		gbc_scrollPaneDatabases.fill = GridBagConstraints.BOTH;
		gbc_scrollPaneDatabases.gridx = 0;
		gbc_scrollPaneDatabases.gridy = 0;
		panelDatabases.add(scrollPaneDatabases, gbc_scrollPaneDatabases);
		mTblDatabases = new JTableWithComponentCells();
		// The model must be installed before the widths are set, because the table builds its
		// column model from it.
		mTblModelDatabases = new TableDatabasesModel();
		mTblDatabases.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		mTblDatabases.setRowHeight(32);
		mTblDatabases.setShowGrid(true);
		mTblDatabases.setModel(mTblModelDatabases);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_LOCATION).setPreferredWidth(50);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_DATABASE).setPreferredWidth(160);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_OLDER).setPreferredWidth(160);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_YOUNGER).setPreferredWidth(160);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_EVENTS_COUNT).setPreferredWidth(60);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_SAMPLES_COUNT).setPreferredWidth(60);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_STRING_COUNT).setPreferredWidth(50);
		mTblDatabases.getColumnModel().getColumn(TABLE_DB_COL_INDEX_DAM_COUNT).setPreferredWidth(50);
		GridBagConstraints gbc_mTblBot = new GridBagConstraints();
		gbc_mTblBot.insets = new Insets(0, 0, 0, 5);
		gbc_mTblBot.fill = GridBagConstraints.BOTH;
		gbc_mTblBot.gridx = 1;
		gbc_mTblBot.gridy = 1;

		scrollPaneDatabases.setViewportView(mTblDatabases);

		JButton btnMerge = new JButton("Merge");
		btnMerge.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DlgSelectMergeData dlg = new DlgSelectMergeData(SwingUtilities.getWindowAncestor(PnlDatabase.this),
						new IDlgSelectData() {

							@Override
							public void onDataSelected(String name, List<Database> databases) {
								// A merge needs at least two databases that pass the connector's
								// compatibility check; SQL errors are reported on the event
								// thread.
								if (databases.size() < 2) {
									JOptionPane.showMessageDialog(PnlDatabase.this,
											"Select at least 2 databases", "", JOptionPane.ERROR_MESSAGE);
									return;
								}
								if (!mDbConnector.mergeCheckCompatibility(databases)) {
									JOptionPane.showMessageDialog(PnlDatabase.this,
											"The selected databases are not comptible. The databases must have the same DAM and IDAM layout",
											"", JOptionPane.ERROR_MESSAGE);
									return;
								}
								try {
									mDbConnector.mergeDatabases(name, databases);
								} catch (SQLException e) {
									e.printStackTrace();
									showErrorLater(e.getMessage());
								}
							}
						});
				dlg.setVisible(true);
			}
		});
		// Merge is shown only in developer mode.
		btnMerge.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_btnMerge = new GridBagConstraints();
		gbc_btnMerge.gridx = 0;
		gbc_btnMerge.gridy = 1;
		panelDatabases.add(btnMerge, gbc_btnMerge);
	}

	/**
	 * Posted to the event thread, so it can be called from worker threads. It stops any active
	 * cell edit first, then sets every row's three buttons and fires cell updates so the rendered
	 * buttons repaint with the new state.
	 */
	private void enableDisableDataFileButtons(final boolean enabled) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				mBtnRefreshListDataFile.setEnabled(enabled);
				mBtnCreateNewDataFile.setEnabled(enabled);
				mBtnDeleteAllDataFile.setEnabled(enabled);
				mBtnFromLocalFile.setEnabled(enabled);
				if (mTblDataFile.isEditing()) {
					mTblDataFile.getCellEditor().stopCellEditing();
				}
				for (int i = 0; i < mTblModelDataFile.getRowCount(); i++) {
					((JButton) mTblModelDataFile.getValueAt(i, TABLE_DF_COL_INDEX_IMPORT)).setEnabled(enabled);
					((JButton) mTblModelDataFile.getValueAt(i, TABLE_DF_COL_INDEX_DOWNLOAD)).setEnabled(enabled);
					((JButton) mTblModelDataFile.getValueAt(i, TABLE_DF_COL_INDEX_DELETE)).setEnabled(enabled);
					mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_IMPORT);
					mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_DOWNLOAD);
					mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_DELETE);
				}
			}
		});
	}

	/**
	 * Lets the export, merge and local import workers show an error dialog on the event thread.
	 */
	private void showErrorLater(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(PnlDatabase.this, message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Lets the local import worker update the progress bar text and value on the event thread.
	 */
	private void setProgressLater(final String text, final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mProgressBarDataFile.setString(text);
				mProgressBarDataFile.setValue(value);
			}
		});
	}

	/**
	 * Lets the local import worker hide the Cancel button on the event thread.
	 */
	private void setCancelVisibleLater(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mBtnCancel.setVisible(visible);
			}
		});
	}

	/**
	 * Only sends the request; the rows arrive through the onDataFileGetList callbacks.
	 */
	private void onBtnRefreshListDataFileClick() {
		mCu.dataFileGetList();
	}

	private void onBtnDataFileImportClick(DataFile dataFile) {
		String name = null;
		// A second import is refused while mIsDbDataFileData says a database import is running.
		if (mIsDbDataFileData) {
			return;
		}

		// Loops until the user cancels, picks a database to append to, or enters a name not yet in
		// use. Each pass reads the configuration again and reopens the dialog.
		while (true) {

			CfgSystem cfg = mCu.dataFileGetConfigBlocking(dataFile);
			// The default name swaps '-' for '_' and cuts at the first '.'; for example
			// "log-01.dat" becomes "log_01". The replace keeps the length, so the index found on
			// the original name still fits.
			name = dataFile.getName().replace('-', '_').substring(0, dataFile.getName().indexOf('.'));
			DlgImportData dlg = new DlgImportData(PnlDatabase.this, name, dataFile, cfg);

			Dimension dimensions = dlg.getSize();
			dimensions.width = 400;
			dlg.setSize(dimensions);
			dlg.setLocationRelativeTo(this);
			dlg.setModal(true);
			dlg.setVisible(true);

			// Get user inputs
			if (dlg.getState() != DlgImportData.State.OK_BUTTON) {
				return;
			}
			mDataStart = dlg.getRangeMin();
			mDataEnd = dlg.getRangeMax();

			// Check if user supplied valid input.
			mDbCurrent = dlg.getAppendDatabase();
			// Appending to an existing database skips the name checks.
			if (mDbCurrent != null) {
				break;
			}
			name = dlg.getDbName();
			if (name == null) {
				return;
			}
			// Check if the database alread exists
			if (!mDbConnector.checkExist(name)) {
				// Database name is fine
				break;
			} else {
				// Show error and continue.
				JOptionPane.showMessageDialog(PnlDatabase.this, "Database already exists", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		mStartMillis = System.currentTimeMillis();
		mIsSaveToFile = false;
		mIsDbDataFileData = true;
		mDbCurrentName = String.format("%016X", UUID.randomUUID().getLeastSignificantBits());
		// Append goes straight to the data request. A new database first needs its configuration,
		// and the flow continues in onDataFileGetConfigFinished.
		if (mDbCurrent != null) {
			mDbCurrentName = mDbCurrent.getName();
			mCu.dataFileGetData(dataFile, mDataStart, mDataEnd);
			mBtnCancel.setVisible(true);
			mIsUserCancel = false;
		} else {
			mDbCurrentName = name;
			mCu.dataFileGetConfig(dataFile);
		}
	}

	/**
	 * Opens the output file right away, sets save mode and requests the configuration; the header
	 * is written once onDataFileGetConfigFinished delivers it.
	 */
	private void onBtnDownloadDataFileClick(DataFile dataFile) {
		File file = FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "Data file", "dat");
		if (file == null) {
			return;
		}

		try {
			mCurrentFileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// TODO We have a problem with the user file choice
			// The file cannot be opened for writing, show an error
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		mDataStart = 0;
		// The whole file is requested: offset 0 to the size, cast to int.
		mDataEnd = (int) dataFile.getSize();
		mStartMillis = System.currentTimeMillis();
		mIsDbDataFileData = false;
		mIsSaveToFile = true;
		mCu.dataFileGetConfig(dataFile);
	}

	private void onBtnDeleteDataFileClick(final DataFile dataFile) {
		int result = JOptionPane.showConfirmDialog(PnlDatabase.this,
				"Are you sure to delete \"" + dataFile.getName() + "\"?", "Confirmation", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.YES_OPTION) {
			// Flush the cell edits
			if (mTblDataFile.isEditing()) {
				mTblDataFile.getCellEditor().stopCellEditing();
			}
			// The list is refreshed once onDataFileDeleteFinished arrives.
			mCu.dataFileDelete(dataFile);
		}
	}

	/**
	 * Create an empty data file on RDM
	 */
	protected void onBtnCreateNewDataFile() {
		mCu.dataFileCreateNew();
	}

	/**
	 * Delete all data file on RDM
	 */
	protected void onBtnDeleteAllDataFile() {
		int result = JOptionPane.showConfirmDialog(PnlDatabase.this, "Are you sure to delete all data files?",
				"Confirmation", JOptionPane.YES_NO_OPTION);
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		// Takes row 0 each time and removes it after requesting the delete, until the table is
		// empty. Every delete later triggers its own list refresh.
		while (mTblModelDataFile.getRowCount() > 0) {
			final DataFile dataFile = (DataFile) mTblModelDataFile.getValueAt(0, TABLE_COL_INDEX_DATAFILE);
			mCu.dataFileDelete(dataFile);
			mTblModelDataFile.removeRow(0);
		}
	}

	/**
	 * Imports a file in the format the download writes: a 32768-byte header block holding the
	 * configuration, followed by DataSlot records of fixed size.
	 */
	private void onBtnFromLocalFileClick() {
		File file = FileChooser.openFile(this, mPrefs, "KEY_LAST_PATH", "Data file", "dat");

		if (file == null) {
			return;
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// TODO We have a problem with the user file choice
			// The file cannot be opened for reading, show an error
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Read the name of the new database from user
		final String dbName = JOptionPane.showInputDialog(this, "Select Database name",
				file.getName().replace('-', '_').substring(0, file.getName().indexOf('.')));
		if (dbName == null) {
			try {
				fin.close();
			} catch (IOException e2) {
			}
			return;
		}

		// Check for database already existing
		if (mDbConnector.checkExist(dbName)) {
			try {
				fin.close();
			} catch (IOException e2) {
			}
			// Show error and continue.
			JOptionPane.showMessageDialog(PnlDatabase.this, "Database already exists", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The Cancel button shows and the data file buttons are disabled only after the input
		// checks pass; the worker re-enables the buttons on every exit path.
		mBtnCancel.setVisible(true);
		mIsUserCancel = false;
		enableDisableDataFileButtons(false);
		final PnlDatabase instance = this;
		new Thread(new Runnable() {

			@Override
			public void run() {
				/**
				 * Read and save data
				 */
				long startMillis = System.currentTimeMillis();
				long lastMillis = startMillis;
				long downloadCounter = 0;
				double downloadSpeed = 0;

				int read;
				byte[] buffer = new byte[32768];
				Database db = null;
				CfgSystem cfg;
				long fileTotal;
				boolean inTransaction = false;
				try {
					// The first read must fill the whole 32768-byte header; if it does not, the
					// thread re-enables the buttons and returns without creating a database.
					read = fin.read(buffer);
					if (read != buffer.length) {
						// TODO Can't read file, no or not enough data.
						enableDisableDataFileButtons(true);
						fin.close();
						return;
					}

					// The percentage is measured against the bytes after the header; for example,
					// a file of 352768 bytes gives fileTotal 320000.
					fileTotal = file.length() - buffer.length;
					long current = 0;

					// Parse CFG from buffer
					cfg = new CfgSystem(buffer, 0);

					// Read first data block with info
					// Create data table, open DB, configure etc
					db = mDbConnector.createDatabase(dbName, cfg);

					// Parse slots from buffer and insert in DB
					buffer = new byte[DataSlot.SIZE_OF_BYTE_BUFFER];
					List<DataSlot> slots = new ArrayList<DataSlot>();
					long slotCount = 0;
					long fileRead = 0;
					// inTransaction lets the finally block end the transaction if an exception
					// leaves the loop.
					mDbConnector.startTransaction(db);
					inTransaction = true;
					while (true) {
						// On cancel the loop stops; slots gathered since the last batch insert are
						// not inserted.
						if (mIsUserCancel) {
							mIsUserCancel = false;
							fin.close();
							break;
						}
						read = fin.read(buffer);
						// A short read (end of file, -1, or a partial record) ends the loop after
						// inserting any batched slots.
						if (read < DataSlot.SIZE_OF_BYTE_BUFFER) {
							System.out.println("Read=" + read);
							System.out.println("FileRead=" + fileRead);
							// TODO Notify user broken file
							// Process this last data block
							if (slots.size() > 0) {
								slotCount += slots.size();
								mDbConnector.insert(db, slots);
								slots.clear();
							}
							fin.close();
							break;
						}

						// Count bytes to get an idea of transfer
						// speed and ETA
						downloadCounter += read;
						fileRead += read;

						DataConvert.Offset offset = new DataConvert.Offset();
						DataSlot slot = new DataSlot();
						slot.initFromByteBuffer(buffer, offset);
						slots.add(slot);

						// Slots are inserted in batches of 256 to limit the number of insert
						// calls.
						if (slots.size() >= 256) {
							slotCount += slots.size();
							mDbConnector.insert(db, slots);
							slots.clear();
						}

						// current holds the bytes before this record; for example, current 160000
						// of fileTotal 320000 gives 50.00%.
						double percent = (double) (current * 100) / (double) fileTotal;
						if (System.currentTimeMillis() > lastMillis + 1000) {
							// Update speed counter
							downloadSpeed = downloadCounter / (System.currentTimeMillis() - lastMillis);
							lastMillis = System.currentTimeMillis();
							downloadCounter = 0;
						}
						setProgressLater(String.format("Importing data %.2f%% - %.1fkB/s", percent, downloadSpeed),
								(int) (current * 100 / fileTotal));
						current += read;
					}

					// Cleared before the normal endTransaction, so the finally block does not end
					// the transaction a second time.
					inTransaction = false;
					mDbConnector.endTransaction(db);
					setCancelVisibleLater(false);
					setProgressLater(
							"Completed (imported " + slotCount + " rows in " + ((System.currentTimeMillis() - startMillis) / 1000) + "s)", 0);
				} catch (IOException e) {
					setProgressLater("", 0);
					showErrorLater(e.getMessage());
					e.printStackTrace();
				} catch (SQLException e) {
					setProgressLater("", 0);
					showErrorLater(e.getMessage());
					e.printStackTrace();
				} finally {
					// Ends the transaction only when an exception interrupted the loop; the stream
					// is closed in every case.
					if (inTransaction) {
						try {
							mDbConnector.endTransaction(db);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
				setCancelVisibleLater(false);
				enableDisableDataFileButtons(true);
			}
		}).start();

	}

	/**
	 * Enables Refresh on every connection callback, whatever the result.
	 */
	@Override
	public void onConnectionCu(Com device, boolean result) {
		mBtnRefreshListDataFile.setEnabled(true);
	}

	@Override
	public void onConnectionCuStatusUpdate(StatusCu stt) {
	}

	@Override
	public void onConnectionCuDisconnected(Com device) {
		// On disconnect the listed files no longer apply, so every row is removed.
		mBtnRefreshListDataFile.setEnabled(false);
		// Remove all data file from table
		while (mTblModelDataFile.getRowCount() > 0) {
			mTblModelDataFile.removeRow(0);
		}
	}

	@Override
	public void onDataFileGetListStarted() {
		// Remove all data file from table, on the event thread that adds the rows found
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				while (mTblModelDataFile.getRowCount() > 0) {
					mTblModelDataFile.removeRow(0);
				}
			}
		});
	}

	@Override
	public void onDataFileGetListFileFound(final DataFile dataFile) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JButton btnImport = new JButton("Import");
				JButton btnDownload = new JButton("Download");
				JButton btnDelete = new JButton("Delete");
				final long size = dataFile.getSize();
				String strSize;
				if (size > 1000000000)
					strSize = String.format("%.1f GB", (double) size / 1000000000.0);
				else if (size > 1000000)
					strSize = String.format("%.1f MB", (double) size / 1000000.0);
				else if (size > 1000)
					strSize = String.format("%.1f KB", (double) size / 1000.0);
				else
					strSize = String.format("%d B", size);
				if (CfgSw.isDevelopperMode()) {
					if (size > 1000) {
						strSize += " [" + size + "Bytes]";
					}
				}
				// The listeners are added after addRow and capture the DataFile rather than a row
				// index, so sorting and removals do not change which file a button acts on.
				mTblModelDataFile.addRow(new Object[] { dataFile, strSize, btnImport, btnDownload, btnDelete });
				btnImport.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBtnDataFileImportClick(dataFile);
					}
				});
				btnDownload.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBtnDownloadDataFileClick(dataFile);
					}
				});
				btnDelete.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBtnDeleteDataFileClick(dataFile);
					}
				});
			}
		});
	}

	@Override
	public void onDataFileGetListFinished(RESULT error) {
		// Re-enables the buttons after a list request, whatever the result.
		enableDisableDataFileButtons(true);
	}

	@Override
	public void onDataFileGetConfigStarted(DataFile dataFile) {
		mProgressBarDataFile.setString("Read info");
		mProgressBarDataFile.setValue(0);
		enableDisableDataFileButtons(false);
	}

	@Override
	public void onDataFileGetConfigStatusUpdate(int current, int totalLen) {
		// Integer percentage; for example, 512 of 2048 gives 25.
		mProgressBarDataFile.setString("Read info " + (current * 100) / totalLen + "%");
		mProgressBarDataFile.setValue((current * 100) / totalLen);
	}

	@Override
	public void onDataFileGetConfigFinished(RESULT error, DataFile dataFile, CfgSystem cfg) {
		mProgressBarDataFile.setString("Read info completed");
		mProgressBarDataFile.setValue(0);

		if (mIsDbDataFileData) {
			if (error == RESULT.SUCCESS) {
				// Create the database
				try {
					// Creates the database under the name chosen in the import dialog, then
					// requests the selected byte range.
					mDbCurrent = mDbConnector.createDatabase(mDbCurrentName, cfg);

					mCu.dataFileGetData(dataFile, mDataStart, mDataEnd);
					mBtnCancel.setVisible(true);
					mIsUserCancel = false;
				} catch (SQLException e) {
					JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					mIsDbDataFileData = false;
					enableDisableDataFileButtons(true);
				}
			} else {
				// A failed configuration read ends the import: it shows the result, clears both
				// flags and re-enables the buttons.
				JOptionPane.showMessageDialog(this, error, "Error", JOptionPane.ERROR_MESSAGE);
				mIsSaveToFile = false;
				mIsDbDataFileData = false;
				enableDisableDataFileButtons(true);
			}
		} else if (mIsSaveToFile) {
			if (error == RESULT.SUCCESS) {
				try {
					// Write a 32 kB header block that starts with the
					// configuration bytes
					byte[] buffer = new byte[32768];
					// Copies 19780 configuration bytes into a zeroed 32768-byte block;
					// onBtnFromLocalFileClick reads this same block size back as the header.
					System.arraycopy(cfg.getBytes(), 0, buffer, 0, 19780);
					mCurrentFileOutputStream.write(buffer);
					mCu.dataFileGetData(dataFile, mDataStart, mDataEnd);
					mBtnCancel.setVisible(true);
					mIsUserCancel = false;
				} catch (IOException e) {
					e.printStackTrace();
					// On a write failure the stream is closed and both flags are cleared before
					// the error is shown, so later data callbacks write nothing.
					try {
						mCurrentFileOutputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					mIsSaveToFile = false;
					mIsDbDataFileData = false;
					showErrorLater(e.getMessage());
					enableDisableDataFileButtons(true);
				}
			} else {
				try {
					mCurrentFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mIsSaveToFile = false;
				mIsDbDataFileData = false;
				showErrorLater(error + "");
				enableDisableDataFileButtons(true);
			}
		} else {
			// The configuration was read with neither mode set, so only the buttons need
			// restoring.
			enableDisableDataFileButtons(true);
		}
	}

	@Override
	public void onDataFileDeleteStarted(DataFile dataFile) {
	}

	@Override
	public void onDataFileDeleteFinished(RESULT error, DataFile dataFile) {
		// Refresh file list
		mCu.dataFileGetList();
	}

	@Override
	public void onDataFileGetDataStarted(DataFile dataFile, long offset, long size) {
		mProgressBarDataFile.setString("Importing data");
		mProgressBarDataFile.setValue(0);
		mDataCounter = 0;
		mPercentDone = 0.0;
		mDownloadSpeed = 0.0;
		mSlotsCounter = 0;
		mTransferError = null;

		// The timer fires on the event thread every 2000 ms, so the first speed value appears
		// about 2 s after the start.
		mDownloadSpeedTimer = new Timer(2000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// mDataCounter holds the bytes received (32 bytes per DataSlot)
				// during the 2000 ms timer period, so bytes/ms gives kB/s
				synchronized (PnlDatabase.this) {
					mDownloadSpeed = (double) mDataCounter / 2000.0;
					mDataCounter = 0;
				}
				mProgressBarDataFile.setString(
						String.format("Importing data %.2f%% - %.1fkB/s", mPercentDone, mDownloadSpeed));
			}
		});
		mDownloadSpeedTimer.start();

		try {
			if (mDbCurrent != null) {
				mDbConnector.startTransaction(mDbCurrent);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDataFileGetDataReceived(final DataFile dataFile, final List<DataSlot> slots, final byte[] rawBuffer,
			final long start, final long currentOffset, final long end) {

		// An empty range (end equal to start) skips the percentage math and shows 100%.
		if (end - start != 0) {
			synchronized (this) {
				mDataCounter += slots.size() * DataSlot.SIZE_OF_BYTE_BUFFER;
			}
			// For example, currentOffset 25000 over a range of 100000 gives 25%; values above 100
			// are capped.
			mPercentDone = (double) (currentOffset * 100) / (double) (end - start);
			if (mPercentDone > 100) {
				mPercentDone = 100;
			}

			sLog.log(Level.FINE, "reveived percent=" + mPercentDone);

			mProgressBarDataFile.setString(String.format("Importing data %.2f%% - %.1fkB/s", mPercentDone, mDownloadSpeed));
			mProgressBarDataFile.setValue((int) mPercentDone);
			// A pending cancel hides the button, clears the flag and asks the device to stop; the
			// request is posted to the event thread.
			if (mIsUserCancel) {
				mBtnCancel.setVisible(false);
				mIsUserCancel = false;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						mCu.dataFileTerminateTransfer();
					}
				});
			}
		} else {
			mProgressBarDataFile.setString("Importing data 100%");
			mProgressBarDataFile.setValue(100);
		}
		mSlotsCounter += slots.size();
		// A failed insert or write is recorded in mTransferError and the transfer continues;
		// onDataFileGetDataFinished reports the error.
		if (mIsDbDataFileData) {
			try {
				if (mDbCurrent != null)
					mDbConnector.insert(mDbCurrent, slots);
			} catch (SQLException e) {
				e.printStackTrace();
				mTransferError = e.toString();
			}
		} else if (mIsSaveToFile) {
			try {
				mCurrentFileOutputStream.write(rawBuffer);
			} catch (IOException e) {
				e.printStackTrace();
				mTransferError = e.toString();
			}
		}
	}

	@Override
	public void onDataFileGetDataFinished(RESULT error) {
		mBtnCancel.setVisible(false);
		if (mDownloadSpeedTimer != null) {
			mDownloadSpeedTimer.stop();
		}
		// Success requires both a SUCCESS result from the device and no local insert or write
		// error.
		if (error == RESULT.SUCCESS && mTransferError == null) {
			mProgressBarDataFile.setString("Completed (imported " + mSlotsCounter + " rows in "
					+ ((System.currentTimeMillis() - mStartMillis) / 1000) + "s)");
			mProgressBarDataFile.setValue(0);
		} else {
			JOptionPane.showMessageDialog(this, mTransferError != null ? mTransferError : error + "", "Error",
					JOptionPane.ERROR_MESSAGE);
			mProgressBarDataFile.setString("");
			mProgressBarDataFile.setValue(0);
		}
		// Clears both mode flags and re-enables the buttons whatever the outcome, so a new
		// transfer can start.
		enableDisableDataFileButtons(true);
		mIsDbDataFileData = false;
		mIsSaveToFile = false;
		// Closes the output stream when one is set, then ends the transaction on the target
		// database when one is set.
		if (mCurrentFileOutputStream != null) {
			try {
				mCurrentFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			if (mDbCurrent != null) {
				mDbConnector.endTransaction(mDbCurrent);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDataFileCreateNewStarted() {
	}

	@Override
	public void onDataFileCreateNewFinished(RESULT error) {
		// Refreshes the list so the new file appears.
		System.out.println("onDataFileCreateNewFinished, " + error);
		// Refresh file list
		onBtnRefreshListDataFileClick();
	}

	@Override
	public void onDataFileGetCurrent(String objectId) {
		// This panel never asks for the current data file
	}
}
