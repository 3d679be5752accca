package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgCu;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Editor of the CU part of the configuration (CfgCu): refresh time, Ri sampling period, site name
 * and address can be edited; UID, configuration id and the string and DAM counts are shown only,
 * the counts being kept up to date by the tree owner.
 */
public class PnlCu extends JPanel {

	private static final long serialVersionUID = -7441358826262920715L;

	private final Cu mCu;
	private CfgCu mCfg;
	private JLabel mLblUid;
	private JLabel mLblConfigId;
	private JLabel mLblStringCount;
	private JLabel mLblDamCount;
	private JSpinner mSpinnerRefreshTime;
	private JSpinner mSpinnerRiSamplingPeriod;
	private JTextField mTxtSiteName;
	private JTextArea mTxtAddress;

	/**
	 * Starts from a new CfgCu, so every field shows that object's defaults.
	 */
	public PnlCu(Cu cu) {
		mCu = cu;
		mCfg = new CfgCu();

		initComponents();
		updateFieldsFromCfg();
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(pnlCenter, BorderLayout.CENTER);
		GridBagLayout gbl_pnlCenter = new GridBagLayout();
		gbl_pnlCenter.columnWidths = new int[]{220, 0, 0};
		gbl_pnlCenter.rowHeights = new int[]{28, 28, 28, 28, 28, 28, 28, 0, 28, 0};
		gbl_pnlCenter.columnWeights = new double[]{0.0, 0.0, 1.0};
		// As in the string editor, the last row and column take the extra space.
		gbl_pnlCenter.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		pnlCenter.setLayout(gbl_pnlCenter);

		addLabel(pnlCenter, "CU ID:", 0);
		mLblUid = addValueLabel(pnlCenter, 0);

		addLabel(pnlCenter, "Configuration ID:", 1);
		mLblConfigId = addValueLabel(pnlCenter, 1);

		addLabel(pnlCenter, "String count:", 2);
		mLblStringCount = addValueLabel(pnlCenter, 2);

		addLabel(pnlCenter, "DAM count:", 3);
		mLblDamCount = addValueLabel(pnlCenter, 3);

		addLabel(pnlCenter, "Refresh time[sec]:", 4);
		// Both periods are 16-bit fields of the configuration, hence the 65535 upper bound.
		mSpinnerRefreshTime = new JSpinner(new SpinnerNumberModel(60, 1, 65535, 1));
		mSpinnerRefreshTime.setEditor(new JSpinner.NumberEditor(mSpinnerRefreshTime, "#"));
		GridBagConstraints gbc_SpinnerRefreshTime = new GridBagConstraints();
		gbc_SpinnerRefreshTime.fill = GridBagConstraints.BOTH;
		gbc_SpinnerRefreshTime.insets = new Insets(0, 0, 5, 5);
		gbc_SpinnerRefreshTime.gridx = 1;
		gbc_SpinnerRefreshTime.gridy = 4;
		pnlCenter.add(mSpinnerRefreshTime, gbc_SpinnerRefreshTime);

		addLabel(pnlCenter, "Ri sampling period[min]:", 5);
		mSpinnerRiSamplingPeriod = new JSpinner(new SpinnerNumberModel(24 * 60, 1, 65535, 1));
		mSpinnerRiSamplingPeriod.setEditor(new JSpinner.NumberEditor(mSpinnerRiSamplingPeriod, "#"));
		GridBagConstraints gbc_SpinnerRiSamplingPeriod = new GridBagConstraints();
		gbc_SpinnerRiSamplingPeriod.fill = GridBagConstraints.BOTH;
		gbc_SpinnerRiSamplingPeriod.insets = new Insets(0, 0, 5, 5);
		gbc_SpinnerRiSamplingPeriod.gridx = 1;
		gbc_SpinnerRiSamplingPeriod.gridy = 5;
		pnlCenter.add(mSpinnerRiSamplingPeriod, gbc_SpinnerRiSamplingPeriod);

		addLabel(pnlCenter, "Site name:", 6);
		// Stored on 64 bytes and the address on 256: longer texts are cut when written.
		mTxtSiteName = new JTextField(30);
		GridBagConstraints gbc_TxtSiteName = new GridBagConstraints();
		gbc_TxtSiteName.fill = GridBagConstraints.HORIZONTAL;
		gbc_TxtSiteName.insets = new Insets(0, 0, 5, 5);
		gbc_TxtSiteName.gridx = 1;
		gbc_TxtSiteName.gridy = 6;
		pnlCenter.add(mTxtSiteName, gbc_TxtSiteName);

		// The caption stays at the top of the taller address row.
		addLabel(pnlCenter, "Address:", 7).setVerticalAlignment(JLabel.TOP);
		mTxtAddress = new JTextArea(4, 30);
		mTxtAddress.setLineWrap(true);
		mTxtAddress.setWrapStyleWord(true);
		GridBagConstraints gbc_TxtAddress = new GridBagConstraints();
		gbc_TxtAddress.fill = GridBagConstraints.BOTH;
		gbc_TxtAddress.insets = new Insets(0, 0, 5, 5);
		gbc_TxtAddress.gridx = 1;
		gbc_TxtAddress.gridy = 7;
		pnlCenter.add(new JScrollPane(mTxtAddress), gbc_TxtAddress);

	}

	/**
	 * Adds an italic caption in column 0 of the given row.
	 */
	private JLabel addLabel(JPanel pnl, String text, int gridy) {
		JLabel lbl = new JLabel(text);
		lbl.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = gridy;
		pnl.add(lbl, gbc);
		return lbl;
	}

	/**
	 * Adds a bold read-only value in column 1 of the given row.
	 */
	private JLabel addValueLabel(JPanel pnl, int gridy) {
		JLabel lbl = new JLabel("...");
		lbl.setFont(new Font("SansSerif", Font.BOLD, 12));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 5);
		gbc.gridx = 1;
		gbc.gridy = gridy;
		pnl.add(lbl, gbc);
		return lbl;
	}

	private void updateFieldsFromCfg() {
		// The panel name is the uid as eight uppercase hex digits, as for a string; the tree shows
		// it as "CU <name>".
		this.setName(String.format("%08X", mCfg.getUid()));
		mLblUid.setText(this.getName());
		mLblConfigId.setText(String.format("%08X", mCfg.getConfigId()));
		mLblStringCount.setText(String.valueOf(mCfg.getStringCount()));
		mLblDamCount.setText(String.valueOf(mCfg.getDamCount()));
		mSpinnerRefreshTime.setValue(mCfg.getRefreshTime());
		mSpinnerRiSamplingPeriod.setValue(mCfg.getRiSamplingPeriod());
		mTxtSiteName.setText(mCfg.getSiteName());
		mTxtAddress.setText(mCfg.getAddress());
	}

	private void updateCfgFromFields() {
		// Uid, configuration id and counts are not edited here; the counts are written by
		// updateStringCount and updateDamCount.
		mCfg.setRefreshTime(((Number)mSpinnerRefreshTime.getValue()).intValue());
		mCfg.setRiSamplingPeriod(((Number)mSpinnerRiSamplingPeriod.getValue()).intValue());
		mCfg.setSiteName(mTxtSiteName.getText());
		mCfg.setAddress(mTxtAddress.getText());
	}

	public void setCfg(CfgCu cfg) {
		mCfg = cfg;
		updateFieldsFromCfg();
	}

	/**
	 * Returns the same object passed to setCfg, or the one built in the constructor, overwritten
	 * with the current field values.
	 */
	public CfgCu getCfg() {
		updateCfgFromFields();
		return mCfg;
	}

	/**
	 * Number of strings of the configuration, as counted in the tree.
	 */
	public void updateStringCount(int count) {
		mCfg.setStringCount(count);
		mLblStringCount.setText(String.valueOf(count));
	}

	/**
	 * Number of DAMs of the configuration, as counted in the tree.
	 */
	public void updateDamCount(int count) {
		mCfg.setDamCount(count);
		mLblDamCount.setText(String.valueOf(count));
	}
}
