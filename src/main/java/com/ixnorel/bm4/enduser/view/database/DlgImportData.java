/*
 * Shows a dialog where the user names a new database, or picks a compatible existing one to append
 * to, and chooses a byte range of a data file with a two-thumb slider. The constructor stores the
 * file size, byte rate and creation date before building the widgets, because the slider bounds
 * and the first date labels are computed from them. Each slider move relabels the range with
 * rounded sizes and estimated dates, taken from byte offset divided by the configured bytes per
 * second. Pressing OK or closing the window disposes the dialog and records the outcome in the
 * state. The caller then reads that state along with the name, the append target and the rounded
 * range.
 */
package com.ixnorel.bm4.enduser.view.database;

import com.ixnorel.bm4.enduser.ctrl.DatabaseConnector;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.Database;

import info.monitorenter.gui.jcomponent.RangeSlider;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog to import data into DB or database connection.
 */
public class DlgImportData extends JDialog {

    private static final long serialVersionUID = 3268645697054139636L;

    /**
     * Outcome of the dialog: NONE until the user acts, OK_BUTTON after OK, CLOSED after the
     * window's close control.
     */
    public enum State {
        NONE, CLOSED, OK_BUTTON;
    }

    /**
     * parent.
     */
    private final Component mParent;

    /**
     * current state of the dialog.
     */
    private State mState = State.NONE;

    /**
     * name of the new DB.
     */
    private JTextField mTextName;

    /**
     * double slider to select range.
     */
    private RangeSlider mRangeSlider;

    /**
     * minimum size [bytes].
     */
    private final int mMin;

    /**
     * maximum size [bytes].
     */
    private final int mMax;

    /**
     * minimum label.
     */
    private JLabel mLblFrom;

    /**
     * maximum label.
     */
    private JLabel mLblTo;

    /**
     * date label for mMin.
     */
    private JLabel mLblFromDate;

    /**
     * date label for mMax.
     */
    private JLabel mLblToDate;

    /**
     * conversion factor between size and time.
     */
    private final double mBytesPerSecond;

    /**
     * date corresponding to the file size = 0.
     */
    private final Date mFileCreationDate;

    /**
     * checkbox to append data to an existing connection.
     */
    private JCheckBox mCheckBoxAppend;

    /**
     * combo box to select connection.
     */
    private JComboBox mComboDb;

    /**
     * Constructor.
     *
     * @param parent
     *            component to set the dialog relative to
     * @param name
     *            string default for the name field
     * @param dataFile
     *            corresponding data file
     * @param cfg
     *            reference configuration (for software)
     */
    public DlgImportData(final Component parent, final String name,
	    final DataFile dataFile, final CfgSystem cfg) {
	// The owner is the window that contains the parent, not the parent component itself.
	super(SwingUtilities.getWindowAncestor(parent));
	this.mParent = parent;
	this.mMin = 0;
	// The slider spans the whole file, from byte 0 to its size.
	this.mMax = (int) dataFile.getSize();
	this.mBytesPerSecond = cfg.getBytesPerSecond();
	this.mFileCreationDate = dataFile.getFileCreationDate();

	// initComponents must run after the four fields above are set, since it builds the slider and
	// the initial date labels from them.
	initComponents();

	// initialise components
	// name
	this.mTextName.setText(name);
	// list of compatible connections
	final List<Database> dbs = new ArrayList<Database>();
	// Only connections that report compatibility with this configuration are offered for
	// appending.
	for (final Database db : DatabaseConnector.getDatabases()) {
	    if (db.isCompatibleWith(cfg)) {
		dbs.add(db);
	    }
	}
	// initComponents leaves the checkbox disabled; it is enabled here only when at least one
	// compatible connection exists, so appending cannot be chosen with an empty list.
	this.mCheckBoxAppend.setEnabled(dbs.size() > 0);
	this.mComboDb.setModel(new DefaultComboBoxModel(dbs.toArray()));

	// pack sizes the dialog after the name and list are filled, and the dialog is then placed
	// relative to the parent.
	pack();
	setLocationRelativeTo(this.mParent);
    }

    /**
     * Initialize GUI components.
     */
    private void initComponents() {
	setTitle("Save to Database");
	// Closing is handled by the window listener at the end of this method, which records CLOSED
	// before disposing.
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	final GridBagLayout gridBagLayout = new GridBagLayout();
	// Nine columns and ten rows; columns 1 and 5 take all extra width, and rows 1, 5 and 7 hold no
	// components and act as fixed gaps of 8 or 16 pixels.
	gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0, 16, 0, 0, 0,
		0 };
	gridBagLayout.rowHeights = new int[] { 0, 8, 16, 0, 16, 16, 0, 16,
		0, 0 };
	gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0,
		0.0, 1.0, 0.0, 0.0, 0.0 };
	gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0,
		0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
	getContentPane().setLayout(gridBagLayout);

	final JLabel lblName = new JLabel("DB name:");
	final GridBagConstraints gbc_lblName = new GridBagConstraints();
	gbc_lblName.gridwidth = 2;
	gbc_lblName.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblName.gridx = 0;
	gbc_lblName.gridy = 0;
	getContentPane().add(lblName, gbc_lblName);

	this.mTextName = new JTextField();
	final GridBagConstraints gbc_TextName = new GridBagConstraints();
	gbc_TextName.gridwidth = 7;
	gbc_TextName.fill = GridBagConstraints.BOTH;
	gbc_TextName.gridx = 2;
	gbc_TextName.gridy = 0;
	getContentPane().add(this.mTextName, gbc_TextName);
	this.mTextName.setColumns(10);

	// Both thumbs start at the ends, so the whole file is selected by default.
	this.mRangeSlider = new RangeSlider(this.mMin, this.mMax);
	this.mRangeSlider.setValue(this.mMin);
	this.mRangeSlider.setUpperValue(this.mMax);
	// The labels show the rounded values from getRangeMin and getRangeMax, so they match what the
	// caller will receive rather than the raw thumb positions.
	this.mRangeSlider.addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(final ChangeEvent e) {
		DlgImportData.this.mLblFrom
			.setText(getSizeString(getRangeMin()));
		DlgImportData.this.mLblTo.setText(getSizeString(getRangeMax()));
		DlgImportData.this.mLblFromDate.setText("~"
			+ getAproxDate(getRangeMin()));
		DlgImportData.this.mLblToDate
			.setText("~" + getAproxDate(getRangeMax()));
	    }
	});
	final GridBagConstraints gbc_mslider = new GridBagConstraints();
	gbc_mslider.fill = GridBagConstraints.HORIZONTAL;
	gbc_mslider.gridwidth = 9;
	gbc_mslider.gridx = 0;
	gbc_mslider.gridy = 2;
	getContentPane().add(this.mRangeSlider, gbc_mslider);

	final JLabel lblFrom = new JLabel("From:");
	final GridBagConstraints gbc_lblFrom = new GridBagConstraints();
	gbc_lblFrom.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblFrom.gridx = 0;
	gbc_lblFrom.gridy = 3;
	getContentPane().add(lblFrom, gbc_lblFrom);

	this.mLblFrom = new JLabel(getSizeString(this.mMin));
	final GridBagConstraints gbc_LblFrom = new GridBagConstraints();
	gbc_LblFrom.gridwidth = 3;
	gbc_LblFrom.fill = GridBagConstraints.HORIZONTAL;
	gbc_LblFrom.gridx = 1;
	gbc_LblFrom.gridy = 3;
	getContentPane().add(this.mLblFrom, gbc_LblFrom);

	final JLabel lblTo = new JLabel("To:");
	final GridBagConstraints gbc_lblTo = new GridBagConstraints();
	gbc_lblTo.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblTo.gridx = 6;
	gbc_lblTo.gridy = 3;
	getContentPane().add(lblTo, gbc_lblTo);

	this.mLblTo = new JLabel(getSizeString(this.mMax));
	final GridBagConstraints gbc_LblTo = new GridBagConstraints();
	gbc_LblTo.gridwidth = 2;
	gbc_LblTo.fill = GridBagConstraints.HORIZONTAL;
	gbc_LblTo.gridx = 7;
	gbc_LblTo.gridy = 3;
	getContentPane().add(this.mLblTo, gbc_LblTo);

	final JLabel lblFromDate = new JLabel("Date:");
	final GridBagConstraints gbc_lblFromDate = new GridBagConstraints();
	gbc_lblFromDate.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblFromDate.gridx = 0;
	gbc_lblFromDate.gridy = 4;
	getContentPane().add(lblFromDate, gbc_lblFromDate);

	this.mLblFromDate = new JLabel("~" + getAproxDate(this.mMin));
	final GridBagConstraints gbc_LblFromDate = new GridBagConstraints();
	gbc_LblFromDate.fill = GridBagConstraints.HORIZONTAL;
	gbc_LblFromDate.gridwidth = 3;
	gbc_LblFromDate.gridx = 1;
	gbc_LblFromDate.gridy = 4;
	getContentPane().add(this.mLblFromDate, gbc_LblFromDate);

	final JLabel lblToDate = new JLabel("Date:");
	final GridBagConstraints gbc_lblToDate = new GridBagConstraints();
	gbc_lblToDate.fill = GridBagConstraints.HORIZONTAL;
	gbc_lblToDate.gridx = 6;
	gbc_lblToDate.gridy = 4;
	getContentPane().add(lblToDate, gbc_lblToDate);

	this.mLblToDate = new JLabel("~" + getAproxDate(this.mMax));
	final GridBagConstraints gbc_LblToDate = new GridBagConstraints();
	gbc_LblToDate.fill = GridBagConstraints.HORIZONTAL;
	gbc_LblToDate.gridwidth = 2;
	gbc_LblToDate.gridx = 7;
	gbc_LblToDate.gridy = 4;
	getContentPane().add(this.mLblToDate, gbc_LblToDate);

	final JButton bntOk = new JButton("OK");
	bntOk.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		// State is set before dispose so a caller checking afterwards sees OK_BUTTON.
		DlgImportData.this.mState = State.OK_BUTTON;
		dispose();
		setVisible(false);
	    }
	});

	this.mCheckBoxAppend = new JCheckBox("Append");
	this.mCheckBoxAppend.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		// When checked, the name field is disabled and the lower thumb jumps to the byte offset
		// (samples + events) * 32 of the selected connection, keeping the upper thumb at the file
		// end; unchecking restores the full file range and re-enables the name.
		if (DlgImportData.this.mCheckBoxAppend.isSelected()) {
		    DlgImportData.this.mComboDb.setEnabled(true);
		    DlgImportData.this.mTextName.setEnabled(false);
		    final Database db = (Database) DlgImportData.this.mComboDb
			    .getSelectedItem();
		    // Each sample or event counts as 32 bytes: 100 samples and 20 events give 120 * 32 =
		    // 3840, shown as "3.8KB".
		    final int size = (int) ((db.getSamplesCount()
			    + db.getEventsCount()) * 32);
		    DlgImportData.this.mRangeSlider.setValue(size);
		    DlgImportData.this.mRangeSlider.setUpperValue(DlgImportData.this.mMax);
		} else {
		    DlgImportData.this.mComboDb.setEnabled(false);
		    DlgImportData.this.mTextName.setEnabled(true);
		    DlgImportData.this.mRangeSlider.setValue(DlgImportData.this.mMin);
		    DlgImportData.this.mRangeSlider.setUpperValue(DlgImportData.this.mMax);
		}
	    }
	});

	this.mCheckBoxAppend.setEnabled(false);
	final GridBagConstraints gbc_CheckBoxAppend = new GridBagConstraints();
	gbc_CheckBoxAppend.fill = GridBagConstraints.HORIZONTAL;
	gbc_CheckBoxAppend.gridx = 0;
	gbc_CheckBoxAppend.gridy = 6;
	getContentPane().add(this.mCheckBoxAppend, gbc_CheckBoxAppend);

	this.mComboDb = new JComboBox();
	// Picking another connection recomputes the lower thumb the same way as the Append checkbox;
	// it reads the combo's current selection rather than the event's item.
	this.mComboDb.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(final ItemEvent e) {
		final Database db = (Database) DlgImportData.this.mComboDb
			.getSelectedItem();
		final int size = (int) ((db.getSamplesCount()
			+ db.getEventsCount()) * 32);
		DlgImportData.this.mRangeSlider.setValue(size);
		DlgImportData.this.mRangeSlider.setUpperValue(DlgImportData.this.mMax);
	    }
	});
	// Stays disabled until Append is checked.
	this.mComboDb.setEnabled(false);
	final GridBagConstraints gbc_ComboDb = new GridBagConstraints();
	gbc_ComboDb.gridwidth = 8;
	gbc_ComboDb.fill = GridBagConstraints.HORIZONTAL;
	gbc_ComboDb.gridx = 1;
	gbc_ComboDb.gridy = 6;
	getContentPane().add(this.mComboDb, gbc_ComboDb);

	final GridBagConstraints gbc_bntOk = new GridBagConstraints();
	gbc_bntOk.fill = GridBagConstraints.HORIZONTAL;
	gbc_bntOk.gridx = 8;
	gbc_bntOk.gridy = 8;
	getContentPane().add(bntOk, gbc_bntOk);

	// Handles the title-bar close, since the default close operation does nothing.
	addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(final WindowEvent event) {
		// set state to closed for the user
		DlgImportData.this.mState = State.CLOSED;
		// close the dialog
		dispose();
		setVisible(false);
	    }
	});
    }

    /**
     * @param value
     *            size [byte].
     * @return string with unit.
     */
    private String getSizeString(final int value) {
	// Uses decimal steps of 1000: 999 gives "999B", 1500 gives "1.5KB" and 2500000 gives "2.5MB";
	// the decimal separator follows the default locale.
	if (Math.abs(value) < 1000) {
	    return String.format("%dB", value);
	} else if (Math.abs(value) < 1000000) {
	    return String.format("%.1fKB", value / 1000.);
	} else {
	    return String.format("%.1fMB", value / 1000000.);
	}
    }

    /**
     * Convert data file position into date string.
     *
     * @param filePos
     *            file position [bytes]
     * @return date string
     */
    private String getAproxDate(final int filePos) {
	// Estimates the calendar day of a byte offset: elapsed milliseconds = bytes * 1000 /
	// bytesPerSecond, added to the file creation time.
	final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	// At 32 bytes per second, offset 2764800 is 86400 seconds, one day after creation.
	final long ms = (long) (filePos * 1000.0 / this.mBytesPerSecond);
	final Date date = new Date(this.mFileCreationDate.getTime() + ms);
	return formatter.format(date);
    }

    /**
     * Read after the dialog is gone to learn whether OK or the close control ended it; NONE means
     * neither happened.
     */
    public State getState() {
	return this.mState;
    }

    /**
     * Returns the field's text even when Append is checked and the field is disabled.
     */
    public String getDbName() {
	return this.mTextName.getText();
    }

    /**
     * Null when Append is unchecked; otherwise the connection selected in the combo box.
     */
    public Database getAppendDatabase() {
	if (!this.mCheckBoxAppend.isSelected()) {
	    return null;
	}
	return (Database) this.mComboDb.getSelectedItem();
    }

    /**
     * This value is rounded by 32 (dam size).
     *
     * @return minimum range.
     */
    public int getRangeMin() {
	// The int division already truncates, so floor changes nothing and the result is the thumb
	// value rounded down to a multiple of 32, e.g. 100 gives 96; each call, including the two per
	// slider change, also prints to standard output.
	final int value = (int) (32 * Math
		.floor(this.mRangeSlider.getValue() / 32));
	System.out.println("min " + this.mRangeSlider.getValue()
		+ " rounded to " + value);
	return value;
    }

    /**
     * This value is rounded by 32 (dam size).
     *
     * @return maximum range.
     */
    public int getRangeMax() {
	// Rounds up to a multiple of 32 using floating division, e.g. 100 gives 128; when the file
	// size is not a multiple of 32 the full-range result lies up to 31 bytes above it, such as
	// 1000 giving 1024.
	final int value = (int) (32 * Math
		.ceil(this.mRangeSlider.getUpperValue() / 32.0));
	System.out.println("max " + this.mRangeSlider.getUpperValue()
		+ " rounded to " + value);
	return value;
    }
}
