package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.common.lib.DataConvert;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Read-only view of one battery model (CfgBattery), shown under the battery combo of the string
 * and DAM editors. Temperatures follow the °C / °F choice of CfgSw; the values stored in the
 * configuration are always in Celsius.
 */
public class PnlBatteryInfo extends JPanel implements CfgSw.ICfgSw {

	private static final long serialVersionUID = 4179322609181367523L;

	private CfgBattery mCfg;
	private JLabel mLblDescription;
	private JLabel mLblVendor;
	private JLabel mLblModel;
	private JLabel mLblLifeSpan;
	private JLabel mLblVNom;
	private JLabel mLblVMin;
	private JLabel mLblVMax;
	private JLabel mLblCapNom;
	private JLabel mLblRiNom;
	private JLabel mLblCycles;
	private JLabel mLblTemperatureMin;
	private JLabel mLblTemperatureMax;

	/**
	 * Create the panel. Every value shows "..." until setCfg is called.
	 */
	public PnlBatteryInfo() {
		initComponents();

		// Register interest for preference changes
		CfgSw.addListener(this);
	}

	/**
	 * Unregisters from CfgSw and drops the labels. Afterwards the panel cannot be used again.
	 */
	public void clearComponents() {
		CfgSw.removeListener(this);
		this.removeAll();
		mCfg = null;
		mLblDescription = null;
		mLblVendor = null;
		mLblModel = null;
		mLblLifeSpan = null;
		mLblVNom = null;
		mLblVMin = null;
		mLblVMax = null;
		mLblCapNom = null;
		mLblRiNom = null;
		mLblCycles = null;
		mLblTemperatureMin = null;
		mLblTemperatureMax = null;
	}

	private void initComponents() {
		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 1.0, 0.0, 1.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
		setLayout(gridBagLayout);

		// Three caption/value column pairs: identity and life span, voltages and capacity, Ri,
		// cycles and temperatures.
		mLblDescription = addField("Description:", 0, 0);
		mLblVendor = addField("Vendor:", 0, 1);
		mLblModel = addField("Model:", 0, 2);
		mLblLifeSpan = addField("Life span:", 0, 3);

		mLblVNom = addField("Voltage nom:", 2, 0);
		mLblVMin = addField("Voltage min:", 2, 1);
		mLblVMax = addField("Voltage max:", 2, 2);
		mLblCapNom = addField("Capacity:", 2, 3);

		mLblRiNom = addField("Ri nom:", 4, 0);
		mLblCycles = addField("Discharge cycles:", 4, 1);
		mLblTemperatureMin = addField("Temperature min:", 4, 2);
		mLblTemperatureMax = addField("Temperature max:", 4, 3);
	}

	/**
	 * Adds an italic caption at (gridx, gridy) and a bold value label at (gridx + 1, gridy).
	 * @return the value label
	 */
	private JLabel addField(String caption, int gridx, int gridy) {
		JLabel lblCaption = new JLabel(caption);
		lblCaption.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		add(lblCaption, gbc);

		JLabel lblValue = new JLabel("...");
		lblValue.setFont(new Font("SansSerif", Font.BOLD, 12));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 5, 10);
		gbc.gridx = gridx + 1;
		gbc.gridy = gridy;
		add(lblValue, gbc);
		return lblValue;
	}

	/**
	 * Shows the given battery model. The object is kept, so a later °C / °F change redraws it.
	 */
	public void setCfg(CfgBattery cfg) {
		mCfg = cfg;
		updateFieldsFromCfg();
	}

	private void updateFieldsFromCfg() {
		mLblDescription.setText(mCfg.getDescription());
		mLblVendor.setText(mCfg.getVendor());
		mLblModel.setText(mCfg.getModel());
		mLblLifeSpan.setText(String.format("%dh", mCfg.getLifeSpan()));
		mLblVNom.setText(String.format("%.2fV", mCfg.getVnom()));
		mLblVMin.setText(String.format("%.2fV", mCfg.getVmin()));
		mLblVMax.setText(String.format("%.2fV", mCfg.getVmax()));
		mLblCapNom.setText(String.format("%.1fAh", mCfg.getCapNom()));
		mLblRiNom.setText(String.format("%dm\u2126", mCfg.getRiNom()));
		mLblCycles.setText(String.format("%d", mCfg.getCyclesMax()));
		if (CfgSw.isShowFahreneit()) {
			mLblTemperatureMin.setText(String.format("%.1f\u00B0F", DataConvert.celsiusToFahreneit(mCfg.getTemperatureMin())));
			mLblTemperatureMax.setText(String.format("%.1f\u00B0F", DataConvert.celsiusToFahreneit(mCfg.getTemperatureMax())));
		} else {
			mLblTemperatureMin.setText(String.format("%.1f\u00B0C", mCfg.getTemperatureMin()));
			mLblTemperatureMax.setText(String.format("%.1f\u00B0C", mCfg.getTemperatureMax()));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixnorel.bm4.enduser.model.CfgSw.ICfgSw#onIsShowFahreneitChanged()
	 */
	@Override
	public void onIsShowFahreneitChanged() {
		// Nothing is shown before the first setCfg.
		if (mCfg != null) {
			updateFieldsFromCfg();
		}
	}
}
