/*
 * A Swing panel that lists data files held by the connected unit, imports them into local
 * databases, saves them as local .dat files and loads such files back into new databases. Button
 * clicks start requests on the Cu, and Cu callbacks drive each request forward. Config is read
 * first, then the data is streamed, and slots are either inserted through the DatabaseConnector or
 * written raw to disk. The fields mIsDbDataFileData and mIsSaveToFile pick which of these the
 * shared callbacks do, and each finished or failed path clears them. A second table shows the
 * local databases, read live from the DatabaseConnector.
 */
package com.ixnorel.bm4.enduser.view.database;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DataSlot;
import com.ixnorel.bm4.enduser.model.Database;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Registers itself as both the connection listener and the data-file listener of one Cu, so every
 * data-file reply from that unit comes back through the on… callbacks below.
 */
public class PnlDatabase extends JPanel
            implements Cu.IConnectionCu, Cu.IDataFile{
  private static final long serialVersionUID = -3549643285028003505L;
  /**
   * Column 0 of the data-file model holds the DataFile object itself, and the table shows it
   * through its toString; delete-all reads it back from there.
   */
  private final int TABLE_COL_INDEX_DATAFILE = 0;

  private final Cu mCu;
  private final DatabaseConnector mDbConnector;
  private long mStartMillis;
  /**
   * True while a unit file is being imported into a database; it also blocks a second import click
   * until the data-finished or config-failed path clears it.
   */
  private boolean mIsDbDataFileData;
  /**
   * True while a unit file is being saved to mCurrentFileOutputStream. onDataFileGetConfigFinished
   * checks the import flag before this one, so a download clears mIsDbDataFileData first.
   */
  private boolean mIsSaveToFile;
  /**
   * Name the database will get when onDataFileGetConfigFinished creates it from the config read
   * off the unit.
   */
  private String mDbCurrentName;
  /**
   * Target of every onDataFileGetDataReceived insert during an import; it is set only after
   * createDatabase succeeds.
   */
  private Database mDbCurrent;
  /**
   * Opened by the download click, receives a 32 kB config header and then each raw data buffer,
   * and is closed on the failure paths and in onDataFileGetDataFinished.
   */
  private FileOutputStream mCurrentFileOutputStream;
  private JTable mTblDataFile;
  private DefaultTableModel mTblModelDataFile;
  private JProgressBar mProgressBarDataFile;
  private JButton mBtnRefreshListDataFile;
  private JButton mBtnFromLocalFile;
  /**
   * Positions of the Import, Download and Delete button columns in the data-file model, used when
   * those buttons are toggled on or off.
   */
  private final int TABLE_DF_COL_INDEX_IMPORT = 2;
  private final int TABLE_DF_COL_INDEX_DOWNLOAD = 3;
  private final int TABLE_DF_COL_INDEX_DELETE = 4;


  /**
   * Column positions in the databases table; TableDatabasesModel.getValueAt switches on them, so
   * they must match COL_NAMES.
   */
  private final int TABLE_DB_COL_INDEX_DATABASE = 0;
  private final int TABLE_DB_COL_INDEX_OLDER = 1;
  private final int TABLE_DB_COL_INDEX_YOUNGER = 2;
  private final int TABLE_DB_COL_INDEX_EVENTS_COUNT = 3;
  private final int TABLE_DB_COL_INDEX_SAMPLES_COUNT = 4;
  private final int TABLE_DB_COL_INDEX_STRING_COUNT = 5;
  private final int TABLE_DB_COL_INDEX_DAM_COUNT = 6;
  private final int TABLE_DB_COL_INDEX_DELETE = 7;
  
  private JTable mTblDatabases;
  private TableDatabasesModel mTblModelDatabases;
  private JButton mBtnDeleteAllDataFile;
  private JButton mBtnCreateNewDataFile;
  /**
   * Swing timer that refreshes the speed text every 2 s during a unit download; it is created anew
   * in onDataFileGetDataStarted and stopped in onDataFileGetDataFinished.
   */
  private Timer mDownloadSpeedTimer;
  /**
   * Bytes received since the last timer tick, counted as 32 per slot; access is synchronized on
   * the panel because both the receive callback and the timer touch it.
   */
  private int mDataCounter;
  /**
   * Total slots received in the current transfer, shown in the "Completed" text.
   */
  private long mSlotsCounter;
  private double mPercentDone;
  private double mDownloadSpeed;
  /**
   * First insert or write error of the current transfer; when non-null, onDataFileGetDataFinished
   * reports it instead of success.
   */
  private String mDataError;
  /**
   * Preferences node for this class, handed to FileChooser with the key "KEY_LAST_PATH" by both
   * the open and the save dialogs.
   */
  private final Preferences mPrefs = Preferences.userRoot().node(this.getClass().getName());
  private static Logger sLog = Logger.getLogger("com.ixnorel.bm4.enduser.view.database.PnlDatabase");


  public PnlDatabase(Cu cu) {
    mCu = cu;
    mCu.addListenerConnection(this);
    mCu.addListenerDataFile(this);
    // mDbConnector must be assigned before initComponents, because the databases model built there
    // answers getRowCount from it as soon as the table uses it.
    mDbConnector = new DatabaseConnector();
    initComponents();
    // No import is running at start, so the first Import click is accepted.
    mIsDbDataFileData = false;
  }

  
  /**
   * Initialize the contents of the panel.
   */
  private void initComponents() {
    GridBagLayout gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] {89, 128, 0};
    gridBagLayout.rowHeights = new int[]{0, 0, 0};
    gridBagLayout.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
    gridBagLayout.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
    this.setLayout(gridBagLayout);
    
    JPanel panelDataFile = new JPanel();
    panelDataFile.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Import", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    GridBagConstraints gbc_panelDataFile = new GridBagConstraints();
    gbc_panelDataFile.gridwidth = 2;
    gbc_panelDataFile.insets = new Insets(0, 0, 5, 0);
    gbc_panelDataFile.fill = GridBagConstraints.BOTH;
    gbc_panelDataFile.gridx = 0;
    gbc_panelDataFile.gridy = 0;
    add(panelDataFile, gbc_panelDataFile);
    GridBagLayout gbl_panelDataFile = new GridBagLayout();
    gbl_panelDataFile.columnWidths = new int[] {0, 0, 0, 128, 0, 0, 0};
    gbl_panelDataFile.rowHeights = new int[]{0, 0, 0};
    gbl_panelDataFile.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
    gbl_panelDataFile.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
    panelDataFile.setLayout(gbl_panelDataFile);

    JScrollPane scrollPaneDataFile = new JScrollPane();
    GridBagConstraints gbc_scrollPaneDataFile = new GridBagConstraints();
    gbc_scrollPaneDataFile.gridwidth = 6;
    gbc_scrollPaneDataFile.fill = GridBagConstraints.BOTH;
    gbc_scrollPaneDataFile.insets = new Insets(0, 0, 5, 0);
    gbc_scrollPaneDataFile.gridx = 0;
    gbc_scrollPaneDataFile.gridy = 0;
    panelDataFile.add(scrollPaneDataFile, gbc_scrollPaneDataFile);
    // Only the three button columns are editable, which lets the table hand clicks to the JButton
    // stored in those cells.
    mTblModelDataFile = new DefaultTableModel(
            new Object[][] {},
            new String[] {
                    "Name", "Size", "Import", "Download", "Delete"
            }
    ) {
      private static final long serialVersionUID = 6143812292125217134L;
      boolean[] columnEditables = new boolean[] {
              false, false, true, true, true
      };
      @Override
      public boolean isCellEditable(int row, int column) {
        return columnEditables[column];
      }
    };
    // JTableWithComponentCells is used so the JButton objects stored in the cells are shown and
    // clicked as buttons.
    mTblDataFile = new JTableWithComponentCells();
    mTblDataFile.setRowHeight(32);
    mTblDataFile.setShowGrid(true);
    mTblDataFile.setModel(mTblModelDataFile);
    mTblDataFile.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    // The row sorter changes only the view order; delete-all works on the model, so it still walks
    // every row from 0.
    mTblDataFile.setRowSorter(new TableRowSorter<>(mTblDataFile.getModel()));
    scrollPaneDataFile.setViewportView(mTblDataFile);

    mBtnRefreshListDataFile = new JButton("Refresh");
    // Refresh stays disabled until onConnectionCu reports a connection.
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
    // Delete all is shown only in developer mode, and like the other data-file buttons it starts
    // disabled.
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
    gbc_ProgressBarDataFile.gridwidth = 2;
    gbc_ProgressBarDataFile.fill = GridBagConstraints.HORIZONTAL;
    gbc_ProgressBarDataFile.gridx = 4;
    gbc_ProgressBarDataFile.gridy = 1;
    panelDataFile.add(mProgressBarDataFile, gbc_ProgressBarDataFile);
    mProgressBarDataFile.setStringPainted(true);
    

    
    JPanel panelDatabases = new JPanel();
    panelDatabases.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Imported data", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    GridBagConstraints gbc_panelDatabases = new GridBagConstraints();
    gbc_panelDatabases.gridwidth = 2;
    gbc_panelDatabases.fill = GridBagConstraints.BOTH;
    gbc_panelDatabases.gridx = 0;
    gbc_panelDatabases.gridy = 1;
    this.add(panelDatabases, gbc_panelDatabases);
    GridBagLayout gbl_panelDatabases = new GridBagLayout();
    gbl_panelDatabases.columnWidths = new int[] {0, 0, 0};
    gbl_panelDatabases.rowHeights = new int[]{0, 0, 0};
    gbl_panelDatabases.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
    gbl_panelDatabases.rowWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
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
    // The databases model keeps no rows of its own and reads every value from mDbConnector when
    // asked.
    mTblModelDatabases = new TableDatabasesModel();
    mTblDatabases.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    mTblDatabases.setRowHeight(32);
    mTblDatabases.setShowGrid(true);
    mTblDatabases.setModel(mTblModelDatabases);
    mTblDatabases.getColumnModel().getColumn(0).setPreferredWidth(160);
    mTblDatabases.getColumnModel().getColumn(1).setPreferredWidth(160);
    mTblDatabases.getColumnModel().getColumn(2).setPreferredWidth(160);
    mTblDatabases.getColumnModel().getColumn(3).setPreferredWidth(60);
    mTblDatabases.getColumnModel().getColumn(4).setPreferredWidth(60);
    mTblDatabases.getColumnModel().getColumn(5).setPreferredWidth(50);
    mTblDatabases.getColumnModel().getColumn(6).setPreferredWidth(50);
    GridBagConstraints gbc_mTblBot = new GridBagConstraints();
    gbc_mTblBot.insets = new Insets(0, 0, 0, 5);
    gbc_mTblBot.fill = GridBagConstraints.BOTH;
    gbc_mTblBot.gridx = 1;
    gbc_mTblBot.gridy = 1;

    scrollPaneDatabases.setViewportView(mTblDatabases);
  }
  
  
  
  
  /**
   * Runs on the event thread, so callbacks and the import worker thread can call it. It toggles
   * the four panel buttons and every per-row button together, so no new transfer can start while
   * one is running.
   */
  private void enableDisableDataFileButtons(boolean enabled){
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        mBtnRefreshListDataFile.setEnabled(enabled);
        mBtnCreateNewDataFile.setEnabled(enabled);
        mBtnDeleteAllDataFile.setEnabled(enabled);
        mBtnFromLocalFile.setEnabled(enabled);

        // An open cell editor would keep showing the button it is editing, so editing is stopped
        // first and the new enabled state becomes visible.
        if (mTblDataFile.isEditing()){
          mTblDataFile.getCellEditor().stopCellEditing();
        }
        // Each cell holds the JButton itself, so enabling it in place and then firing a cell
        // update repaints the row with the new state.
        for (int i=0;i<mTblModelDataFile.getRowCount(); i++){
          ((JButton)mTblDataFile.getValueAt(i, TABLE_DF_COL_INDEX_IMPORT)).setEnabled(enabled);
          ((JButton)mTblDataFile.getValueAt(i, TABLE_DF_COL_INDEX_DOWNLOAD)).setEnabled(enabled);
          ((JButton)mTblDataFile.getValueAt(i, TABLE_DF_COL_INDEX_DELETE)).setEnabled(enabled);
          mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_IMPORT);
          mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_DOWNLOAD);
          mTblModelDataFile.fireTableCellUpdated(i, TABLE_DF_COL_INDEX_DELETE);
        }
      }});
  }

  /**
   * Posts the text and value to the progress bar on the event thread, because the local-file
   * import calls it from its worker thread.
   */
  private void setImportProgress(final String text, final int value){
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        mProgressBarDataFile.setString(text);
        mProgressBarDataFile.setValue(value);
      }});
  }

  /**
   * Resets the progress bar, then shows the message in a modal error dialog, both queued on the
   * event thread.
   */
  private void showImportError(final String message){
    setImportProgress("", 0);
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        JOptionPane.showMessageDialog(PnlDatabase.this, message, "Error", JOptionPane.ERROR_MESSAGE);
      }});
  }
  


  
  
  /**
   * Only sends the request; rows arrive through onDataFileGetListStarted,
   * onDataFileGetListFileFound and onDataFileGetListFinished.
   */
  private void onBtnRefreshListDataFileClick(){
    mCu.dataFileGetList();
  }
  
  /**
   * Starts an import of a unit file into a new database; the click is ignored while
   * mIsDbDataFileData shows an import already running.
   */
  private void onBtnDataFileImportClick(final DataFile dataFile){
    if (!mIsDbDataFileData){
      String name;
      for(;;){
        // The suggested name is the file name cut at its first dot, with '-' turned into '_'; for
        // example "log-01.dat" gives "log_01". indexOf is taken on the unreplaced name, and that
        // index stays valid because replace keeps the length.
        name = (String)JOptionPane.showInputDialog(
                this,
                "",
                "Save as",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                dataFile.getName().replace('-','_').substring(0, dataFile.getName().indexOf('.')));
        // Cancel returns null and stops the import before any flag is set.
        if (name == null){
          return;
        }
        // The loop asks again until the entered name is not yet in use, so createDatabase later
        // never meets an existing name.
        if (mDbConnector.checkExist(name)){
          JOptionPane.showMessageDialog(this, "Database already exists", "Error", JOptionPane.ERROR_MESSAGE);
        }else{
          break;
        }
      }

      // The start time feeds the elapsed seconds in the "Completed" text; the flags choose the
      // import branch in the config and data callbacks.
      mStartMillis = System.currentTimeMillis();
      mIsSaveToFile = false;
      mIsDbDataFileData = true;
      mDbCurrentName = String.format("%016X", UUID.randomUUID().getLeastSignificantBits());
      // The name typed by the user is the one createDatabase receives in
      // onDataFileGetConfigFinished.
      mDbCurrentName = name;
      // Only the config is requested here; the data transfer starts from
      // onDataFileGetConfigFinished once the database exists.
      this.mCu.dataFileGetConfig(dataFile);
    }
  }

  /**
   * Saves a unit file to a local .dat file in the same layout the "From local file" import reads:
   * a 32 kB config header, then the raw data.
   */
  private void onBtnDownloadDataFileClick(final DataFile dataFile){
    File file = FileChooser.saveFile(this, mPrefs, "KEY_LAST_PATH", "Data file", "dat");
    if (file == null){
      return;
    }
    try {
      // The stream is opened before any request, so a path that can't be written stops here with a
      // dialog and nothing sent to the unit.
      mCurrentFileOutputStream = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    mStartMillis = System.currentTimeMillis();
    // Clearing the import flag makes onDataFileGetConfigFinished take the save-to-file branch.
    mIsDbDataFileData = false;
    mIsSaveToFile = true;
    this.mCu.dataFileGetConfig(dataFile);
  }

  private void onBtnDeleteDataFileClick(final DataFile dataFile){
    int result = JOptionPane.showConfirmDialog(this, "Are you sure to delete \"" + dataFile.getName()+ "\"?",
            "Confirmation", JOptionPane.YES_NO_OPTION);
    if (result == JOptionPane.YES_OPTION){
      // The open editor on this row's button is stopped before the delete, whose finish refreshes
      // the list and replaces the rows.
      if (mTblDataFile.isEditing()){
        mTblDataFile.getCellEditor().stopCellEditing();
      }
      mCu.dataFileDelete(dataFile);
    }
  }
    
    
  /**
   * Only asks the unit to create a file; the list shown here is not refreshed by this call.
   */
  protected void onBtnCreateNewDataFile() {
    this.mCu.dataFileCreateNew();
    
  }

  /**
   * Deletes every listed file after a single confirmation.
   */
  protected void onBtnDeleteAllDataFile() {
    int result = JOptionPane.showConfirmDialog(this, "Are you sure to delete all data files?",
            "Confirmation", JOptionPane.YES_NO_OPTION);
    if (result != JOptionPane.YES_OPTION){
      return;
    }
    
    // Row 0 is read and removed each time until the model is empty; for 3 rows that makes 3 delete
    // requests, and each finish asks for a fresh list.
    while (mTblModelDataFile.getRowCount()>0){
      DataFile dataFile = (DataFile)mTblModelDataFile.getValueAt(0, TABLE_COL_INDEX_DATAFILE);
      mCu.dataFileDelete(dataFile);
      mTblModelDataFile.removeRow(0);
    }
  }
  


  /**
   * Imports a .dat file from disk into a new database. The dialogs and checks run on the event
   * thread, and the reading and inserting run on a separate thread.
   */
  private void onBtnFromLocalFileClick() {
    File file = FileChooser.openFile(this, mPrefs, "KEY_LAST_PATH", "Data file", "dat");
    if (file == null){
      return;
    }
    FileInputStream fin;
    try {
      fin = new FileInputStream(file);
    } catch (FileNotFoundException e1) {
      // A file that can't be opened ends the action without a message.
      return;
    }
    
    // The default name is derived as in the Import dialog; for example "run-7.dat" gives "run_7".
    String dbName = JOptionPane.showInputDialog(this, "Select Database name",
            file.getName().replace('-','_').substring(0, file.getName().indexOf('.')));
    
    // Each early return closes fin itself, because the worker thread that would close it has not
    // started yet.
    if (dbName == null){
      try {
        fin.close();
      } catch (IOException e) {
        //NOP
      }
      return;
    }
    
    if (mDbConnector.checkExist(dbName)){
      JOptionPane.showMessageDialog(this, "Database already exists", "Error", JOptionPane.ERROR_MESSAGE);
      try {
        fin.close();
      } catch (IOException e) {
        //NOP
      }
      return;
    }
    
    // Buttons are disabled before the thread starts, and the thread turns them back on after it
    // ends, whether it fails or completes.
    this.enableDisableDataFileButtons(false);
    final PnlDatabase instance = this;
    new Thread(new Runnable() {
      
      @SuppressWarnings("unused")
      @Override
      public void run() {
        long startMillis = System.currentTimeMillis();
        long lastMillis = startMillis;
        long downloadCounter = 0;
        double downloadSpeed = 0;


        // 32 kB header holding the system configuration, then 32-byte slots
        byte[] buffer = new byte[32*1024];
        try {
          // The file must start with a full 32 kB header; if this single read returns fewer bytes,
          // the import stops with no database created.
          int read = fin.read(buffer);
          if (read != buffer.length){
            enableDisableDataFileButtons(true);
            fin.close();
            return;
          }
          // Progress is measured over the bytes after the header; for example a 32768 + 6400 byte
          // file gives fileTotal 6400, which is 200 slots.
          long fileTotal = file.length() - buffer.length;
          long current = 0;
          // The database is built from the config decoded out of the header, the same bytes a
          // download writes at the start of the file.
          CfgSystem cfg = new CfgSystem(buffer, 0);
          Database db = mDbConnector.createDatabase(dbName, cfg);
         
          // After the header the file is read as 32-byte slots, one DataSlot each.
          buffer = new byte[32];
          List<DataSlot> slots = new ArrayList<>();
          long slotCount = 0;
          long fileRead = 0;
          for (;;){
            read = fin.read(buffer);

            // A short read ends the import: -1 at end of file, or a trailing piece under 32 bytes,
            // which is dropped. Slots still waiting are inserted before the completion text is
            // shown.
            if (read < buffer.length){
              //End
              System.out.println("Read=" + read);
              System.out.println("FileRead=" + fileRead);
              if (slots.size() > 0){
                slotCount += slots.size();
                mDbConnector.insert(db, slots);
                slots.clear();
              }
              setImportProgress("Completed (imported " + slotCount + " rows in "+
                      ((System.currentTimeMillis() - startMillis)/1000) + "s)", 0);
              break;              
            }
            downloadCounter += read;
            fileRead += read;
            DataConvert.Offset offset = new DataConvert.Offset();
            DataSlot slot = new DataSlot();
            slot.initFromByteBuffer(buffer, offset);
           
            slots.add(slot);
            // Slots are inserted in batches of 256, which is one insert call per 8 kB of file.
            if (slots.size() >= 256){
              slotCount += slots.size();
              mDbConnector.insert(db, slots);
              slots.clear();
            }
            // Percent uses current before this slot is added; for example at current 3200 of
            // fileTotal 6400 it shows 50.00%.
            double percent = ((double)current)*100./fileTotal;
            if (System.currentTimeMillis() > lastMillis + 1000){
              // Bytes divided by milliseconds gives roughly kB/s, worked out in long arithmetic;
              // for example 40000 bytes over 1250 ms gives 32.
              downloadSpeed = downloadCounter / (System.currentTimeMillis() - lastMillis);
              lastMillis = System.currentTimeMillis();
              downloadCounter = 0;
            }
            setImportProgress(String.format("Importing data %.2f%% - %.1fkB/s", percent, downloadSpeed),
                    (int)((current*100)/fileTotal));
    
            current += read;
          }
          fin.close();
 
        } catch (IOException e) {
          // IO and SQL failures both reset the progress bar and show the message; slots already
          // inserted stay in the database.
          showImportError(e.getMessage());
          e.printStackTrace();
        } catch (SQLException e) {
          showImportError(e.getMessage());
          e.printStackTrace();
        } finally {
          try {
            fin.close();
          } catch (IOException e) {
            //NOP
          }
        }
        enableDisableDataFileButtons(true);

      }
    }).start();

    
  }

  /**
   * Refresh is enabled whatever result is passed in.
   */
  @Override
  public void onConnectionCu(Com com, boolean result) {
    mBtnRefreshListDataFile.setEnabled(true);
    
  }

  @Override
  public void onConnectionCuStatusUpdate(StatusCu status) {
    
  }

  /**
   * On disconnect, Refresh is disabled and every file row is removed, because the rows belong to
   * the unit that is now gone.
   */
  @Override
  public void onConnectionCuDisconnected(Com com) {
    mBtnRefreshListDataFile.setEnabled(false);
    while (mTblModelDataFile.getRowCount()>0)
      mTblModelDataFile.removeRow(0);
  }

  /**
   * Clears the rows on the event thread before the unit reports files, so a refresh does not add
   * duplicates.
   */
  @Override
  public void onDataFileGetListStarted() {
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        while (mTblModelDataFile.getRowCount()>0)
          mTblModelDataFile.removeRow(0);
      }});
    
  }

  /**
   * Adds one row per reported file, holding the DataFile, a size text and three buttons bound to
   * that same file.
   */
  @Override
  public void onDataFileGetListFileFound(final DataFile dataFile) {
    EventQueue.invokeLater(new Runnable(){
      @Override
      public void run() {
        JButton btnImport = new JButton("Import");          
        JButton btnDownload = new JButton("Download");
        JButton btnDelete = new JButton("Delete");
        long size = dataFile.getSize();
        String strSize;
        // Sizes use decimal units and strict greater-than tests; for example 1500000 gives "1.5
        // MB" and exactly 1000 gives "1000 B".
        if (size>1000000000){
          strSize = String.format("%.1f GB", (double)size/1000000000.);
        }else if (size>1000000){
          strSize = String.format("%.1f MB", (double)size/1000000.);
        }else if (size>1000){
          strSize = String.format("%.1f KB", (double)size/1000.);
        }else{
          strSize = String.format("%d B", size);
        }
        // In developer mode any size above 1000 bytes also shows the exact byte count, for example
        // "1.5 MB [1500000Bytes]".
        if (CfgSw.isDevelopperMode() && size>1000){
          strSize += " [" + size +"Bytes]";
        }
        mTblModelDataFile.addRow(new Object[]{
          dataFile,
          strSize,
          btnImport,
          btnDownload,
          btnDelete
        });
        
        btnImport.addActionListener(new  ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            onBtnDataFileImportClick(dataFile);
          }
        });
        btnDownload.addActionListener(new  ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            onBtnDownloadDataFileClick(dataFile);
          }
        });
        btnDelete.addActionListener(new  ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            onBtnDeleteDataFileClick(dataFile);
          }
        });
      }});

    
  }

  /**
   * The error result is not checked; the buttons are enabled again after every list request.
   */
  @Override
  public void onDataFileGetListFinished(com.ixnorel.bm4.enduser.model.ComPacket.RESULT error) {
    this.enableDisableDataFileButtons(true);
    
  }

  /**
   * The buttons stay disabled from here until a finish or failure path enables them again.
   */
  @Override
  public void onDataFileGetConfigStarted(DataFile dataFile) {
    mProgressBarDataFile.setString("Read info");
    mProgressBarDataFile.setValue(0);
    this.enableDisableDataFileButtons(false);
  }

  @Override
  public void onDataFileGetConfigStatusUpdate(int current, int totalLen) {
    // Integer percent; for example 512 of 2048 bytes shows "Read info 25%".
    mProgressBarDataFile.setString("Read info " + (current*100/totalLen) + "%");
    mProgressBarDataFile.setValue(current*100/totalLen);
    
  }

  /**
   * Decides what follows the config read: it creates the database and requests the data for an
   * import, or writes the header and requests the data for a download. On failure it clears both
   * flags and enables the buttons again.
   */
  @Override
  public void onDataFileGetConfigFinished(com.ixnorel.bm4.enduser.model.ComPacket.RESULT error, DataFile dataFile,
          CfgSystem cfg) {
    mProgressBarDataFile.setString("Read info completed");
    mProgressBarDataFile.setValue(0);
    if (mIsDbDataFileData){
      if (error == ComPacket.RESULT.SUCCESS){
        try {
          // The database is created only after the unit's config has been read, and the whole file
          // is then requested from offset 0.
          mDbCurrent = mDbConnector.createDatabase(mDbCurrentName, cfg);
          mCu.dataFileGetData(dataFile, 0, dataFile.getSize(), true);
        } catch (SQLException e) {
          JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          // If the database can't be created, no data is requested, so the flag is cleared here so
          // that Import can be clicked again.
          mIsDbDataFileData = false;
          this.enableDisableDataFileButtons(true);
        }
      }else{
        this.mIsSaveToFile = false;
        this.mIsDbDataFileData = false;
        this.enableDisableDataFileButtons(true);
      }
    }else if (mIsSaveToFile){
      if (error == ComPacket.RESULT.SUCCESS){
        try {
          byte[]buffer = new byte[32*1024];
          // The header is 32 kB, and the first 71*32*8 = 18176 bytes of it are taken from the
          // config; the rest stays zero, so data always starts at byte 32768.
          System.arraycopy(cfg.getBytes(), 0, buffer, 0, 71*32*8);
          mCurrentFileOutputStream.write(buffer);
          mCu.dataFileGetData(dataFile, 0, dataFile.getSize(), true);
        } catch (IOException e) {
          e.printStackTrace();
          try {
            mCurrentFileOutputStream.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
          // A write failure here clears both flags, and no data request is sent.
          this.mIsSaveToFile = false;
          this.mIsDbDataFileData = false;
        }
      }else{
        try {
          mCurrentFileOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        this.mIsSaveToFile = false;
        this.mIsDbDataFileData = false;
        this.enableDisableDataFileButtons(true);
      }
    }else{
      // With neither flag set, the config read only re-enables the buttons.
      this.enableDisableDataFileButtons(true);
    }
    
  }

  @Override
  public void onDataFileDeleteStarted(DataFile dataFile) {
    
  }

  @Override
  public void onDataFileDeleteFinished(com.ixnorel.bm4.enduser.model.ComPacket.RESULT error, DataFile dataFile) {
    // Every delete, whatever its result, is followed by a fresh list request, which rebuilds the
    // table.
    mCu.dataFileGetList();
    
  }

  /**
   * Resets the counters for a new transfer and starts the 2 s speed timer.
   */
  @Override
  public void onDataFileGetDataStarted(DataFile dataFile, long offset, long size) {
    mProgressBarDataFile.setString("Importing data");
    mProgressBarDataFile.setValue(0);
    mDataCounter = 0;
    mPercentDone = 0;
    mDownloadSpeed = 0;
    mSlotsCounter = 0;
    mDataError = null;
    // javax.swing.Timer fires on the event thread, so the progress bar is updated there directly.
    mDownloadSpeedTimer = new Timer(2000, new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        synchronized (PnlDatabase.this) {
          // Bytes counted over 2000 ms divided by 2000 give bytes per millisecond, which is about
          // kB/s; for example 64000 bytes gives 32.0 kB/s.
          mDownloadSpeed = mDataCounter/2000.;
          mProgressBarDataFile.setString(String.format("Importing data %.2f%% - %.1fkB/s", mPercentDone, mDownloadSpeed));
          mDataCounter = 0;
        }
      }
    });
    mDownloadSpeedTimer.start();

    
  }

  /**
   * Called for each chunk of a transfer, with the slots already parsed from rawBuffer. Import
   * inserts the slots, and save-to-file writes rawBuffer unchanged.
   */
  @Override
  public void onDataFileGetDataReceived(List<DataSlot> slots, byte[] rawBuffer, long startOffset,
          long currentOffset, long total) {
    // A total of 0 is shown as 100% instead of dividing by zero.
    if (total != 0){
      synchronized (this) {
        // Each slot counts as 32 bytes toward the speed shown by the timer.
        mDataCounter += slots.size()*32;
      }
      mPercentDone = ((double)currentOffset)*100./(double)total;
      // Percent is capped at 100 in case currentOffset runs past total.
      if (mPercentDone > 100.) mPercentDone = 100.;
      sLog.log(Level.FINE, "reveived percent=" + mPercentDone);
      mProgressBarDataFile.setString(String.format("Importing data %.2f%% - %.1fkB/s", mPercentDone, mDownloadSpeed));
      mProgressBarDataFile.setValue((int)((currentOffset*100)/total));    
    }else{
      mProgressBarDataFile.setString("Importing data " + 100 + "%");
      mProgressBarDataFile.setValue(100);         
    }
    // The slot count goes up even after an error, so the slots counted can exceed the rows
    // actually written.
    mSlotsCounter += slots.size();
    if (mIsDbDataFileData){
      try {
        if (mDbCurrent != null){
          mDbConnector.insert(mDbCurrent, slots);
        }
      } catch (SQLException e) {
        e.printStackTrace();
        // The first error is kept for the final dialog, and clearing the flag makes every later
        // chunk skip the insert or write.
        mDataError = "" + e.getMessage();
        mIsDbDataFileData = false;
      }
    }else if (mIsSaveToFile){
      try {
        mCurrentFileOutputStream.write(rawBuffer);
      } catch (IOException e) {
        e.printStackTrace();
        mDataError = "" + e.getMessage();
        mIsSaveToFile = false;
      }
    }
    
  }

  /**
   * Stops the timer, reports success or the kept error, clears both flags and enables the buttons
   * again.
   */
  @Override
  public void onDataFileGetDataFinished(com.ixnorel.bm4.enduser.model.ComPacket.RESULT error) {
    if (mDownloadSpeedTimer != null){
      mDownloadSpeedTimer.stop();
    }
    // Success needs both a SUCCESS result from the unit and no local insert or write error.
    if (error == ComPacket.RESULT.SUCCESS && mDataError == null){
      mProgressBarDataFile.setString("Completed (imported " + mSlotsCounter + " rows in "+
              ((System.currentTimeMillis() - mStartMillis)/1000) + "s)");
      mProgressBarDataFile.setValue(0);
    }else{
      JOptionPane.showMessageDialog(this, mDataError != null ? mDataError : "" + error, "Error", JOptionPane.ERROR_MESSAGE);
      mProgressBarDataFile.setString("");
      mProgressBarDataFile.setValue(0);
    }
    this.enableDisableDataFileButtons(true);
    mIsDbDataFileData = false;
    mIsSaveToFile = false;
    // Closes the download stream if one was ever opened.
    if (mCurrentFileOutputStream != null){
      try {
        mCurrentFileOutputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }}
    
  }
  
  
  
  /*================================================
   *
   *   Table Databases
   *
   *=================================================*/
  private class
    TableDatabasesModel extends DefaultTableModel {
    private static final long serialVersionUID = -460233025275036756L;
    private final int COL_COUNT = 8;
    private final boolean[] COL_EDITABLE = new boolean[]{false, false,  false, false, false, false, false, true};
    private final String[] COL_NAMES = new String[]{"Name", "From", "To", "Events", "Samples", "Strings", "Batteries", "Delete"};
    
    /**
     * Registers a listener with DatabaseConnector so changes to the database list or to one
     * database's content repaint the table on the event thread.
     */
    public TableDatabasesModel(){
      DatabaseConnector.addListener(new DatabaseConnector.IDatabaseConnector() {
        
        @Override
        public void onDatabasesListChanged() {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // A list change can add or remove rows, so the whole table is redrawn.
              TableDatabasesModel.this.fireTableDataChanged();
            }
          });
        }

        @Override
        public void onDatabaseDeleteStarted(Database db) {
          
        }

        @Override
        public void onDatabaseDeleteFinished() {
          
        }

        @Override
        public void onDatabaseContentChanged(final int index) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              // A content change redraws only the row at the given index.
              TableDatabasesModel.this.fireTableRowsUpdated(index, index);
            }});
          
        }
      });
      
    }
    
    
    /**
     * Reads the database at this row straight from the connector's live list, so rows always
     * follow its current order and size.
     */
    @Override
    // Returning the value for the cell specified by the indexes given.
    public Object getValueAt(int row, int col) {
      try {
        Database db = mDbConnector.getDatabases().get(row);
        return getValueAt(db, col);
      } catch (Exception e) {
        // Any failure, such as a row that has gone after a delete, shows a "Row not found" label
        // in place of the value.
        return new JLabel("Row not found");
      } 
    }
    private Object getValueAt(final Database db, int col){
      switch (col){
        case TABLE_DB_COL_INDEX_DATABASE:
          // Every value except the Delete cell is turned into a String, because getColumnClass
          // reports Object for all columns.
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
        case TABLE_DB_COL_INDEX_DELETE:
          // A new button is made on each call, and its listener holds on to this row's Database,
          // so a click deletes the database shown on that row.
          JButton button = new JButton("Delete");
          button.addActionListener(new  ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              if (mTblDatabases.isEditing()){
                mTblDatabases.getCellEditor().stopCellEditing();
              }
              int result = JOptionPane.showConfirmDialog(PnlDatabase.this, "Are you sure to delete \"" + db + "\"?",
                      "Confirmation", JOptionPane.YES_NO_OPTION);
              if (result == JOptionPane.YES_OPTION){
                mDbConnector.deleteDatabase(db);
                
              }
            }
          });
          return button;
      }   
      // Columns outside the eight known positions get the "Row not found" label.
      return new JLabel("Row not found");
    }
    
    @Override
    public boolean isCellEditable(int row, int col) { 
         // Only the Delete column, index 7, is editable, which lets its button receive clicks.
         return COL_EDITABLE[col];
    }

    @Override
    public int getRowCount() {
      // The row count is read from the connector on every call instead of being stored here.
      int count = mDbConnector.getDatabases().size();
      return count;
    }

    @Override
    public int getColumnCount() {
      return COL_COUNT;
    }
    
    @Override
    public String getColumnName(int col){
      return COL_NAMES[col];
    }

    @Override
    public Class<?> getColumnClass(int col){
      return Object.class;
    }
  }

  
  
  
  
  
}
