/*
 * Edits one SMS destination in a Swing form made of an enabled checkbox, a severity combo box and
 * a phone number field laid out in a grid. setCfg keeps the given CfgSms and copies its values
 * into the controls, either directly on the event thread or deferred to it. getCfg writes the
 * controls back into that same object and returns it, so the caller and this panel share one
 * instance. Checkbox and combo box events re-run the enable logic, which greys out the level, the
 * phone label and the phone field while the checkbox is clear.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgSms;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Configuration for an SMS destination
 */
class PnlSmsConfig extends JPanel {

	private static final long serialVersionUID = -8909925046553767748L;
	private JLabel mLblLevel;
	private JComboBox<String> mComboBoxLevel;
	private JLabel mLblPhoneNumber;
	private JTextField mTxtPhoneNumber;
	/**
	 * Starts as a fresh CfgSms so getCfg works before any setCfg; after setCfg it is the caller's
	 * object, which getCfg then modifies in place.
	 */
	private CfgSms mCfg = new CfgSms();
	private JLabel mLblEnabled;
	private JCheckBox mCheckBoxEnabled;

	
	/**
	 * Create the panel.
	 */
	public PnlSmsConfig() {
		initComponents();
	}

	/**
	 * Init components
	 */
	private void initComponents() {
		this.setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		this.add(panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Column 1 has a minimum width of 480 and column 2, the only column with a weight, takes
		// any extra width; row 3 is weighted, so the extra height goes below the three filled rows
		// and keeps them at the top.
		gbl_panel.columnWidths = new int[]{0, 480, 0};
		gbl_panel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_panel.columnWeights = new double[]{0.0, 0.0, 1.0};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		panel.setLayout(gbl_panel);
		
		mLblEnabled = new JLabel("Enabled:");
		mLblEnabled.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_LblEnabled = new GridBagConstraints();
		gbc_LblEnabled.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_LblEnabled.gridx = 0;
		gbc_LblEnabled.gridy = 0;
		panel.add(mLblEnabled, gbc_LblEnabled);
		
		mCheckBoxEnabled = new JCheckBox("");
		// A ChangeListener fires on any button model change, such as rollover or press as well as
		// selection, but enableDisableComponents only re-reads isSelected, so repeated calls give
		// the same result.
		mCheckBoxEnabled.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				onCheckBoxEnabledStateChanged();
			}
		});
		GridBagConstraints gbc_CheckBoxEnabled = new GridBagConstraints();
		gbc_CheckBoxEnabled.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxEnabled.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxEnabled.gridx = 1;
		gbc_CheckBoxEnabled.gridy = 0;
		panel.add(mCheckBoxEnabled, gbc_CheckBoxEnabled);
		
		mLblLevel = new JLabel("Severity level:");
		mLblLevel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_LblLevel = new GridBagConstraints();
		gbc_LblLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblLevel.insets = new Insets(0, 0, 5, 5);
		gbc_LblLevel.gridx = 0;
		gbc_LblLevel.gridy = 1;
		panel.add(mLblLevel, gbc_LblLevel);
		
		mComboBoxLevel = new JComboBox<>();
		mComboBoxLevel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onComboBoxLevelAction();
			}
		});
		// The item order defines the stored level: index 0 is alarms only and index 1 is alarms
		// and events, as read by getSelectedIndex and set by setSelectedIndex below.
		mComboBoxLevel.setModel(new DefaultComboBoxModel<String>(new String[] {"ALARMS ONLY", "ALARMS AND EVENTS"}));
		GridBagConstraints gbc_ComboBoxLevel = new GridBagConstraints();
		gbc_ComboBoxLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboBoxLevel.insets = new Insets(0, 0, 5, 5);
		gbc_ComboBoxLevel.gridx = 1;
		gbc_ComboBoxLevel.gridy = 1;
		panel.add(mComboBoxLevel, gbc_ComboBoxLevel);
		
		mLblPhoneNumber = new JLabel("Phone number:");
		mLblPhoneNumber.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_mLblServer = new GridBagConstraints();
		gbc_mLblServer.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblServer.insets = new Insets(0, 0, 5, 5);
		gbc_mLblServer.gridx = 0;
		gbc_mLblServer.gridy = 2;
		panel.add(mLblPhoneNumber, gbc_mLblServer);
		
		mTxtPhoneNumber = new JTextField();
		GridBagConstraints gbc_TxtServer = new GridBagConstraints();
		gbc_TxtServer.fill = GridBagConstraints.HORIZONTAL;
		gbc_TxtServer.insets = new Insets(0, 0, 5, 5);
		gbc_TxtServer.gridx = 1;
		gbc_TxtServer.gridy = 2;
		panel.add(mTxtPhoneNumber, gbc_TxtServer);
		mTxtPhoneNumber.setColumns(10);
		
		// The checkbox starts unselected, so this leaves the level box and the phone controls
		// disabled until a configuration or the user selects it.
		this.enableDisableComponents();
	}
	
	/**
	 * Invoked when 'enabled' state of the checkbox changes
	 */
	private void onCheckBoxEnabledStateChanged() {
		enableDisableComponents();
	}
		
	/**
	 * Invoked when selected item of the combobox changes.
	 */
	private void onComboBoxLevelAction() {
		enableDisableComponents();
	}
	
	/**
	 * Enable/disable components depending on their dependencies
	 */
	private void enableDisableComponents(){
		// Only the dependent controls follow the checkbox; the Enabled and Severity labels stay
		// enabled.
		boolean enabled = mCheckBoxEnabled.isSelected();
		mComboBoxLevel.setEnabled(enabled);
		mLblPhoneNumber.setEnabled(enabled);
		mTxtPhoneNumber.setEnabled(enabled);
	}

	/**
	 * Update components using cfg.
	 */
	private void updateFieldsFromCfg() {
		// Runs at once on the event thread, else deferred to it; mCfg is read when the task runs
		// and must be non-null then.
		Runnable update = new Runnable() {
			@Override
			public void run() {
				// Out-of-range levels fall back to the first item: with two items, a stored level
				// of 5 or -1 shows as index 0.
				int level = mCfg.getLevel();
				if(level < 0 || level >= mComboBoxLevel.getItemCount())
					level = 0;
				// When this changes the selection it fires the checkbox's ChangeListener, so the
				// enable states follow the loaded value without a separate call.
				mCheckBoxEnabled.setSelected(mCfg.isEnabled());
				mComboBoxLevel.setSelectedIndex(level);
				mTxtPhoneNumber.setText(mCfg.getPhoneNumber());
			}
		};
		if (EventQueue.isDispatchThread()) {
			update.run();
		} else {
			EventQueue.invokeLater(update);
		}
	}

	/**
	 * Update model using components.
	 */
	private void updateCfgFromFields() {
		mCfg.setEnabled(mCheckBoxEnabled.isSelected());
		mCfg.setLevel(mComboBoxLevel.getSelectedIndex());
		mCfg.setPhoneNumber(mTxtPhoneNumber.getText());
	}
	/**
	 * Set GUI value from configuration.
	 * @param cfg configuration
	 */
	public void setCfg(CfgSms cfg) {
		mCfg = cfg;
		updateFieldsFromCfg();
	}

	/**
	 * Get configuration from GUI values.
	 * @return configuration
	 */
	public CfgSms getCfg() {
		// The controls are read at once on the calling thread. If a setCfg from another thread has
		// not yet had its deferred update run, the controls still hold the earlier values, and
		// those are what get written into mCfg.
		updateCfgFromFields();
		return mCfg;
	}

}
