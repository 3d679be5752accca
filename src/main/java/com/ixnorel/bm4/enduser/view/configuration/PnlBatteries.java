/*
 * Shows eight battery models as rows of a table whose cells hold live Swing components (text
 * fields, spinners and a combo box). updateFieldsFromCfg builds those components from the
 * CfgBattery array, and updateCfgFromFields reads every cell back into it. Each component
 * listener, and the table's default editor listener, calls onTableChanged, which copies all rows
 * into the configs and then notifies the single IPnlBatteries listener. The panel also listens to
 * CfgSw: on a temperature unit change it relabels the two temperature columns and rebuilds every
 * cell from the configs, which hold Celsius values. setCfg swaps the array and rebuilds the cells;
 * getCfg reads the cells and returns that same array.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.JTableWithComponentCells;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * <b>Description</b> :<br>
 * This class is a GUI to represents battery models, configuring battery models
 */
public class PnlBatteries extends JPanel implements CfgSw.ICfgSw {

	private static final long serialVersionUID = -2881979916161697299L;

	/** Column count */
	public static final int COLUMN_COUNT = 13;

	/** Column indexes */
	private static final int ICOL_INDEX = 0;
	/**
	 * Each index must match the position of its header in mColumnNames and of its flag in
	 * columnEditables; the Fahrenheit header code writes positions 11 and 12 by number rather than
	 * through these constants.
	 */
	private static final int ICOL_DESCRIPTION = 1;
	private static final int ICOL_VENDOR = 2;
	private static final int ICOL_MODEL = 3;
	private static final int ICOL_VMAX = 4;
	private static final int ICOL_VMIN = 5;
	private static final int ICOL_VNOM = 6;
	private static final int ICOL_CAPACITIY = 7;
	private static final int ICOL_RI_NOM = 8;
	private static final int ICOL_CHARGE_CYCLES = 9;
	private static final int ICOL_LIFE_SPAN = 10;
	private static final int ICOL_TEMPERATURE_MIN = 11;
	private static final int ICOL_TEMPERATURE_MAX = 12;

	/**
	 * The model values are the components themselves, so getValueAt returns a JTextField, JSpinner
	 * or JComboBox rather than a plain value.
	 */
	private JTableWithComponentCells mTbl;

	/**
	 * Table contents
	 */
	private Object[][] mTblData;

	/**
	 * Also passed to the table as header tooltips.
	 */
	private String[] mColumnNames;

	/**
	 * <b>Description</b> :<br>
	 * Interface for callbacks
	 */
	public interface IPnlBatteries {

		/**
		 * Called after all eight rows have been copied into the configs, on every keystroke,
		 * spinner step or combo selection.
		 */
		void onBatteryChanged();
	}

	/**
	 * <b>Description</b> :<br>
	 * All authorized value for battery nominal voltage
	 */
	enum NOMINAL_VOLTAGE {
		/**
		 * The only choices the nominal voltage combo offers; the chosen constant's mValue is what
		 * gets written back to the config.
		 */
		NOM_2V(2.0f, "2V"),
		NOM_6V(6.0f, "6V"),
		NOM_12V(12.0f, "12V");

		NOMINAL_VOLTAGE(float value, String string) {
			mValue = value;
			mString = string;
		}

		/**
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			// Supplies the label shown in the combo box.
			return mString;
		}

		/**
		 * Compared with == against the stored float; 2, 6 and 12 are exact in float, so a stored
		 * 12.0f matches NOM_12V.
		 */
		float mValue;

		String mString;

	}

	/**
	 * Every loop runs over indexes 0 to 7, so an array given to setCfg needs at least eight
	 * entries.
	 */
	private CfgBattery[] mCfgs = new CfgBattery[8];

	private IPnlBatteries mListener;

	/**
	 * Create the panel.
	 */
	public PnlBatteries() {
		// The table is built before the CfgSw registration, so a unit change reported to this
		// panel finds it in place.
		initComponents();

		// Register interest for preference changes
		CfgSw.addListener(this);
	}

	public void addListener(IPnlBatteries listener) {
		// Replaces any earlier listener; only one is kept.
		mListener = listener;
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery models", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		add(pnlCenter, BorderLayout.CENTER);
		pnlCenter.setLayout(new BorderLayout(0, 0));

		// Table
		{
			// Entries 11 and 12 are the temperature headers, overwritten just below when
			// Fahrenheit is shown.
			mColumnNames = new String[] { "#", "Description", "Vendor", "Model", "U max [V]", "U min [V]", "U nom [V]", "Capacity [Ah]", "Ri nom [m\u2126]", "Discharge cycles", "Life span [h]",
					"T min [°C]",
					"T max [°C]" };

			// Fahrenheit display
			if (CfgSw.isShowFahreneit()) {
				mColumnNames[11] = "T min [°F]";
				mColumnNames[12] = "T max [°F]";
			}
			// Eight rows of nulls that only size the model; updateFieldsFromCfg fills the cells
			// with components.
			mTblData = new Object[8][mColumnNames.length];
		}

		mTbl = new JTableWithComponentCells();
		mTbl.setHeaderTooltip(mColumnNames);
		mTbl.setShowGrid(true);
		mTbl.setColumnSelectionAllowed(true);
		mTbl.setRowHeight(32);
		mTbl.setModel(new DefaultTableModel(mTblData, mColumnNames)
		{
			private static final long serialVersionUID = 2697008641983958348L;
			// Only column 0, the row number, is read-only; the array needs one flag per column.
			boolean[] columnEditables = new boolean[] { false, true, true, true, true, true, true, true, true, true, true, true, true };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}

			@Override
			public Class<?> getColumnClass(int col) {
				// Every column reports Object, so each cell uses the Object default editor, which
				// is the one that gets the listener below.
				return Object.class;
			}
		});

		// Creation config
		for (int i = 0; i < 8; i++) {
			// Default configs must exist before updateFieldsFromCfg reads their getters.
			mCfgs[i] = new CfgBattery();
		}

		updateFieldsFromCfg();

		mTbl.setShowGrid(true);
		mTbl.getColumnModel().getColumn(ICOL_INDEX).setMaxWidth(32);
		for (int i = 1; i < COLUMN_COUNT; i++) {
			mTbl.getColumnModel().getColumn(i).setPreferredWidth(98);
		}

		// With auto-resize off, twelve 98-pixel columns plus the index column make the table wider
		// than the view, and the scroll pane scrolls it sideways.
		mTbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// Finishing or cancelling a cell edit also copies every cell into the configs and notifies
		// the listener.
		mTbl.getDefaultEditor(Object.class).addCellEditorListener(new CellEditorListener() {
			@Override
			public void editingStopped(ChangeEvent e) {
				onTableChanged(e);
			}

			@Override
			public void editingCanceled(ChangeEvent e) {
				onTableChanged(e);
			}

		});

		JScrollPane scrollPane = new JScrollPane(mTbl);
		pnlCenter.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Each call creates new components for every cell and replaces the old ones, which take their
	 * listeners with them. Listeners are added after the initial text or value is set, so building
	 * a cell does not trigger onTableChanged.
	 */
	private void updateFieldsFromCfg() {
		for (int i = 0; i < 8; i++) {
			JTextField txtField = new JTextField(" " + (i + 1));
			txtField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

			});
			mTbl.getModel().setValueAt(txtField, i, ICOL_INDEX);

			txtField = new JTextField(mCfgs[i].getDescription());
			txtField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

			});
			mTbl.getModel().setValueAt(txtField, i, ICOL_DESCRIPTION);

			txtField = new JTextField(mCfgs[i].getVendor());
			txtField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

			});
			mTbl.getModel().setValueAt(txtField, i, ICOL_VENDOR);

			txtField = new JTextField(mCfgs[i].getModel());
			txtField.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void removeUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					onTableChanged(e);
				}

			});
			mTbl.getModel().setValueAt(txtField, i, ICOL_MODEL);

			JSpinner spinner = null;
			float fValue = mCfgs[i].getVmax();
			// A value outside 0 to 20 skips this block, so the cell is not replaced and keeps
			// whatever component it held before.
			if (fValue <= 20 && fValue >= 0) {
				// Voltage spinner from 0 to 20 in steps of 0.1, displayed with two decimals.
				spinner = new JSpinner(new SpinnerNumberModel(fValue, 0.0, 20, .1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.00"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});

				mTbl.getModel().setValueAt(spinner, i, ICOL_VMAX);
			}

			fValue = mCfgs[i].getVmin();
			if (fValue <= 20 && fValue >= 0) {
				spinner = new JSpinner(new SpinnerNumberModel(fValue, 0.0, 20, .1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.00"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});

				mTbl.getModel().setValueAt(spinner, i, ICOL_VMIN);
			}

			fValue = mCfgs[i].getVnom();
			if (fValue <= 20 && fValue >= 0) {
				JComboBox<NOMINAL_VOLTAGE> combo = new JComboBox<NOMINAL_VOLTAGE>(NOMINAL_VOLTAGE.values());

				for (NOMINAL_VOLTAGE voltage : NOMINAL_VOLTAGE.values()) {
					// Exact match only: a stored Vnom of 3.7 matches no constant, so the combo
					// stays on its first item, NOM_2V, and 2.0 is written back on the next read.
					if (voltage.mValue == fValue) {
						combo.setSelectedItem(voltage);
						break;
					}
				}
				combo.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e) {
						// The ActionEvent is wrapped so that the ChangeEvent overload can handle
						// it.
						onTableChanged(new ChangeEvent(e.getSource()));
					}
				});
				mTbl.getModel().setValueAt(combo, i, ICOL_VNOM);
			}

			fValue = mCfgs[i].getCapNom();
			if (fValue <= 1000 && fValue >= 0) {
				spinner = new JSpinner(new SpinnerNumberModel(fValue, 0.0, 1000.0, .1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});

				mTbl.getModel().setValueAt(spinner, i, ICOL_CAPACITIY);
			}

			int iValue = mCfgs[i].getRiNom();
			if (iValue <= 10000 && iValue >= 0) {
				// Integer spinner; per the header the value is in milliohms, from 0 to 10000.
				spinner = new JSpinner(new SpinnerNumberModel(iValue, 0, 10000, 1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});

				mTbl.getModel().setValueAt(spinner, i, ICOL_RI_NOM);
			}

			iValue = mCfgs[i].getCyclesMax();
			if (iValue <= 10000 && iValue >= 0) {
				spinner = new JSpinner(new SpinnerNumberModel(iValue, 0, 10000, 1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});
				mTbl.getModel().setValueAt(spinner, i, ICOL_CHARGE_CYCLES);
			}

			iValue = mCfgs[i].getLifeSpan();
			// Life span accepts 0 to 60000 with an integer step.
			if (iValue <= 60000 && iValue >= 0) {
				spinner = new JSpinner(new SpinnerNumberModel(iValue, 0, 60000, 1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});
				mTbl.getModel().setValueAt(spinner, i, ICOL_LIFE_SPAN);
			}

			// Limits are in Celsius; when Fahrenheit is shown, the limits and the stored value
			// pass through the same conversion, so range and value share one unit.
			float tMin = -20;
			float tMax = 80;
			if (CfgSw.isShowFahreneit()) {
				tMin = (float) DataConvert.celsiusToFahreneit(tMin);
				tMax = (float) DataConvert.celsiusToFahreneit(tMax);
				fValue = (float) DataConvert.celsiusToFahreneit(mCfgs[i].getTemperatureMin());
			} else {
				fValue = mCfgs[i].getTemperatureMin();
			}

			// A temperature outside the limits leaves the cell as it was, as with the other
			// columns.
			if (fValue <= tMax && fValue >= tMin) {
				spinner = new JSpinner(new SpinnerNumberModel(fValue, tMin, tMax, 0.1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});
				mTbl.getModel().setValueAt(spinner, i, ICOL_TEMPERATURE_MIN);
			}

			// The max column reuses tMin and tMax, already converted above.
			if (CfgSw.isShowFahreneit()) {
				fValue = (float) DataConvert.celsiusToFahreneit(mCfgs[i].getTemperatureMax());
			} else {
				fValue = mCfgs[i].getTemperatureMax();
			}

			if (fValue <= tMax && fValue >= tMin) {
				spinner = new JSpinner(new SpinnerNumberModel(fValue, tMin, tMax, 0.1));
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.0"));
				spinner.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						onTableChanged(e);
					}
				});
				mTbl.getModel().setValueAt(spinner, i, ICOL_TEMPERATURE_MAX);
			}
		}
	}

	/**
	 * Casts each cell to the component type that updateFieldsFromCfg puts there. The unit flag
	 * read here must match the one the cells were built with, which is why a unit change rebuilds
	 * the cells before reading them. Fahrenheit cells are converted back, so the configs receive
	 * Celsius.
	 */
	private void updateCfgFromFields() {
		for (int i = 0; i < 8; i++) {
			mCfgs[i].setDescription(((JTextField) mTbl.getModel().getValueAt(i, ICOL_DESCRIPTION)).getText());
			mCfgs[i].setVendor(((JTextField) mTbl.getModel().getValueAt(i, ICOL_VENDOR)).getText());
			mCfgs[i].setModel(((JTextField) mTbl.getModel().getValueAt(i, ICOL_MODEL)).getText());

			mCfgs[i].setVmax(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_VMAX)).getValue()).floatValue());
			mCfgs[i].setVmin(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_VMIN)).getValue()).floatValue());
			// The selected item is cast back to the enum to get its numeric voltage.
			mCfgs[i].setVnom(((NOMINAL_VOLTAGE) ((JComboBox<?>) mTbl.getModel().getValueAt(i, ICOL_VNOM)).getSelectedItem()).mValue);

			mCfgs[i].setCapNom(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_CAPACITIY)).getValue()).floatValue());
			// The spinner models have integer steps, so intValue reads whole numbers.
			mCfgs[i].setRiNom(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_RI_NOM)).getValue()).intValue());
			mCfgs[i].setCyclesMax(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_CHARGE_CYCLES)).getValue()).intValue());
			mCfgs[i].setLifeSpan(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_LIFE_SPAN)).getValue()).intValue());

			if (CfgSw.isShowFahreneit()) {
				mCfgs[i].setTemperatureMin((float) DataConvert.fahreneitToCelsius(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_TEMPERATURE_MIN)).getValue()).floatValue()));
				mCfgs[i].setTemperatureMax((float) DataConvert.fahreneitToCelsius(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_TEMPERATURE_MAX)).getValue()).floatValue()));
			} else {
				mCfgs[i].setTemperatureMin(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_TEMPERATURE_MIN)).getValue()).floatValue());
				mCfgs[i].setTemperatureMax(((Number) ((JSpinner) mTbl.getModel().getValueAt(i, ICOL_TEMPERATURE_MAX)).getValue()).floatValue());
			}
		}
	}

	public void setCfg(CfgBattery[] cfg) {
		// JTable stops any edit in progress before it checks the target cell, and column 0 is
		// read-only, so no new edit starts. The stopped edit goes through onTableChanged into the
		// old array before it is replaced.
		mTbl.editCellAt(0, 0);
		// The caller's array is kept and later edits are written into it in place.
		mCfgs = cfg;
		updateFieldsFromCfg();
		((DefaultTableModel) mTbl.getModel()).fireTableDataChanged();
	}

	/**
	 * Reads the cells first, so the result reflects edits whose listeners have fired.
	 */
	public CfgBattery[] getCfg() {
		updateCfgFromFields();
		return mCfgs;
	}

	/**
	 * The event is not used. This fires on every spinner step and, through the overload below, on
	 * every keystroke. The change is written to the battery models at once, so a change of
	 * temperature unit (which redraws the table from them) keeps it.
	 */
	private void onTableChanged(ChangeEvent e) {
		// Rewrites all eight rows, not only the changed cell.
		updateCfgFromFields();
		if (mListener != null) {
			mListener.onBatteryChanged();
		}
	}

	/**
	 * Same work as the ChangeEvent overload, for edits typed into text fields.
	 */
	private void onTableChanged(DocumentEvent e) {
		updateCfgFromFields();
		if (mListener != null) {
			mListener.onBatteryChanged();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixnorel.bm4.enduser.model.CfgSw.ICfgSw#onIsShowFahreneitChanged()
	 */
	@Override
	public void onIsShowFahreneitChanged() {
		// Relabels the temperature headers for the new unit.
		if (CfgSw.isShowFahreneit()) {
			mTbl.getColumnModel().getColumn(ICOL_TEMPERATURE_MIN).setHeaderValue("T min [°F]");
			mTbl.getColumnModel().getColumn(ICOL_TEMPERATURE_MAX).setHeaderValue("T max [°F]");
		} else {
			mTbl.getColumnModel().getColumn(ICOL_TEMPERATURE_MIN).setHeaderValue("T min [°C]");
			mTbl.getColumnModel().getColumn(ICOL_TEMPERATURE_MAX).setHeaderValue("T max [°C]");
		}
		// Rebuilds every cell, converting the Celsius configs into the unit now selected.
		updateFieldsFromCfg();
		if (mTbl.isEditing()) {
			// Flush all modifications to config; after the rebuild, so the cells read back are in
			// the new unit (each edit already reached the config through its listener).
			mTbl.getCellEditor().stopCellEditing();
		}
	}
}
