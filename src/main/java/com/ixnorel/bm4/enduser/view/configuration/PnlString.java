/*
 * Builds a Swing form that edits one CfgString: a masked eight-digit hex UID, a current-range
 * choice, discharge current and time, and over-charge and over-discharge current limits. Values
 * enter through the constructor or setCfg, which call updateFieldsFromCfg, and leave through
 * getCfg, which first calls updateCfgFromFields. The registered IPnlString listener supplies the
 * eight batteries shown in the default-battery combo and the info sub-panel, and it is told
 * whenever the UID text parses. The default battery index, installation date and Ri max are not
 * written into the CfgString; callers read them through their own getters. clearComponents
 * detaches the listeners and nulls the editors, so the panel cannot be used after it.
 */
package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgString;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class PnlString extends JPanel {


	private static final long serialVersionUID = -2865414193382287336L;

	/**
	 * The configuration being edited. setCfg stores the caller's instance, and getCfg writes the
	 * fields into that same instance, so the caller and the panel share one object.
	 */
	private CfgString mCfg;
	private JFormattedTextField mTxtUid;
	
	/**
	 * Callback contract. getBatteries must return at least eight entries, because updateBatteries
	 * and onComboBatterySelectionChanged index 0 to 7 directly. onUidChanged runs only after a new
	 * UID has parsed and been stored.
	 */
	public interface IPnlString {
		void onUidChanged();

		CfgBattery[] getBatteries();
	}
	
	/**
	 * Holds one listener; addListener replaces it rather than adding. While it is null, battery
	 * labels show only their numbers and the info sub-panel is never filled.
	 */
	IPnlString mListener = null;
	private JSpinner mSpinnerDischCurrent;
	private JSpinner mSpinnerDischTime;
	private JComboBox<String> mComboBattery;
	private PnlBatteryInfo mPnlBatteryInfo;
	private JSpinner mSpinnerOverChargeCurrent;
	private JSpinner mSpinnerOverDischargeCurrent;
	private JComboBox<String> mComboCurrentRange;
	private JDateChooser mCalendarDefaultBatteryInstallationDate;
	private PnlRiMax mPnlDefaultRiMax;
	/**
	 * This listener and the combo listener below are kept in fields so clearComponents can remove
	 * the exact instances that initComponents added.
	 */
	private DocumentListener mDocumentListener;
	private ActionListener mComboBatteryListener;

	/**
	 * initComponents must run before updateFieldsFromCfg, which writes into the editors it
	 * creates. No listener exists yet, so the battery combo starts with bare "#n: " labels.
	 */
	public PnlString(long uid) {
		mCfg = new CfgString();
		mCfg.setUid(uid);

		initComponents();
		updateFieldsFromCfg();
	}

	
	/**
	 * Tears the panel down: it empties it, detaches listeners, clears the child panels and drops
	 * references. Any later call that touches a nulled field, such as getCfg or updateBatteries,
	 * throws a NullPointerException.
	 */
	public void clearComponents()
	{
		this.removeAll();
		mCalendarDefaultBatteryInstallationDate.cleanup();
		mComboBattery.removeActionListener(mComboBatteryListener);
		mComboBattery = null;
		mComboCurrentRange = null;
		mTxtUid.getDocument().removeDocumentListener(mDocumentListener);
		mTxtUid = null;
		mPnlDefaultRiMax.clearComponents();
		mPnlDefaultRiMax = null;
		mPnlBatteryInfo.clearComponents();
		mPnlBatteryInfo = null;

		mListener = null;
	}
	
	/**
	 * Lays out a grid with labels in column 0 and editors in column 1. Column 2 and the last row
	 * have weight 1, so they take up any extra width and height and keep the form packed at the
	 * top left.
	 */
	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "String", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(pnlCenter, BorderLayout.CENTER);
		GridBagLayout gbl_pnlCenter = new GridBagLayout();
		gbl_pnlCenter.columnWidths = new int[]{220, 0, 0};
		// Eleven row heights are given. Rows 0 to 9 hold components, and row 10 stays empty as the
		// stretch filler.
		gbl_pnlCenter.rowHeights = new int[]{28, 0, 28, 28, 28, 28, 28, 28, 0, 28, 0};
		gbl_pnlCenter.columnWeights = new double[]{0.0, 0.0, 1.0};
		gbl_pnlCenter.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		pnlCenter.setLayout(gbl_pnlCenter);

		JLabel lblUid = new JLabel("IDAM ID:");
		lblUid.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblUid = new GridBagConstraints();
		gbc_lblUid.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblUid.insets = new Insets(0, 0, 5, 5);
		gbc_lblUid.gridx = 0;
		gbc_lblUid.gridy = 0;
		pnlCenter.add(lblUid, gbc_lblUid);

		try {
			// Eight uppercase hex digits, padded with '0'
			MaskFormatter hexformat = new MaskFormatter("HHHHHHHH");
			hexformat.setValidCharacters("0123456789ABCDEF");
			// Rejecting invalid input as it is typed, together with the '0' placeholder, keeps the
			// text exactly eight characters from the hex set. That way Long.parseLong(text, 16)
			// always succeeds, and the largest value, FFFFFFFF = 4294967295, fits in a long.
			hexformat.setAllowsInvalid(false);
			hexformat.setPlaceholderCharacter('0');

			mTxtUid = new JFormattedTextField(hexformat);
		} catch (ParseException e) {
			e.printStackTrace();
			mTxtUid = new JFormattedTextField();
		}

		// All three document events go to onUidChanged. That method defers its work, so the text
		// is read after the whole edit has finished, not in the middle of a remove-then-insert
		// replace.
		mDocumentListener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				onUidChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onUidChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				onUidChanged();
			}
		};

		mTxtUid.getDocument().addDocumentListener(mDocumentListener);

		GridBagConstraints gbc_TxtUid = new GridBagConstraints();
		gbc_TxtUid.fill = GridBagConstraints.HORIZONTAL;
		gbc_TxtUid.insets = new Insets(0, 0, 5, 5);
		gbc_TxtUid.gridx = 1;
		gbc_TxtUid.gridy = 0;
		pnlCenter.add(mTxtUid, gbc_TxtUid);

		JLabel label_2 = new JLabel("Current clamp range:");
		label_2.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.fill = GridBagConstraints.HORIZONTAL;
		gbc_label_2.insets = new Insets(0, 0, 5, 5);
		gbc_label_2.gridx = 0;
		gbc_label_2.gridy = 1;
		pnlCenter.add(label_2, gbc_label_2);

		mComboCurrentRange = new JComboBox<String>();
		mComboCurrentRange.setModel(new DefaultComboBoxModel<String>(CfgString.CURRENT_RANGE_STRINGS));
		GridBagConstraints gbc_ComboCurrentRange = new GridBagConstraints();
		gbc_ComboCurrentRange.insets = new Insets(0, 0, 5, 5);
		gbc_ComboCurrentRange.fill = GridBagConstraints.HORIZONTAL;
		gbc_ComboCurrentRange.gridx = 1;
		gbc_ComboCurrentRange.gridy = 1;
		pnlCenter.add(mComboCurrentRange, gbc_ComboCurrentRange);
		
		JLabel lblDischargeCurrent = new JLabel("Discharge current[A]:");
		lblDischargeCurrent.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeCurrent = new GridBagConstraints();
		gbc_lblDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_lblDischargeCurrent.gridx = 0;
		gbc_lblDischargeCurrent.gridy = 2;
		pnlCenter.add(lblDischargeCurrent, gbc_lblDischargeCurrent);
		
		// The value runs from 0.1 to 300 in steps of 0.1 and starts at 1.0. The over-charge and
		// over-discharge spinners below use the same range.
		mSpinnerDischCurrent = new JSpinner(new SpinnerNumberModel(1., 0.1,300., 0.1));
		GridBagConstraints gbc_mSpinnerDischCurrent = new GridBagConstraints();
		gbc_mSpinnerDischCurrent.fill = GridBagConstraints.BOTH;
		gbc_mSpinnerDischCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_mSpinnerDischCurrent.gridx = 1;
		gbc_mSpinnerDischCurrent.gridy = 2;
		pnlCenter.add(mSpinnerDischCurrent, gbc_mSpinnerDischCurrent);
		
		JLabel lblDischargeTime = new JLabel("Discharge time[sec]:");
		lblDischargeTime.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDischargeTime = new GridBagConstraints();
		gbc_lblDischargeTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDischargeTime.insets = new Insets(0, 0, 5, 5);
		gbc_lblDischargeTime.gridx = 0;
		gbc_lblDischargeTime.gridy = 3;
		pnlCenter.add(lblDischargeTime, gbc_lblDischargeTime);
		
		// Whole seconds from 1 to 600.
		mSpinnerDischTime = new JSpinner(new SpinnerNumberModel(1, 1, 600, 1));
		GridBagConstraints gbc_mSpinnerDischTime = new GridBagConstraints();
		gbc_mSpinnerDischTime.fill = GridBagConstraints.BOTH;
		gbc_mSpinnerDischTime.insets = new Insets(0, 0, 5, 5);
		gbc_mSpinnerDischTime.gridx = 1;
		gbc_mSpinnerDischTime.gridy = 3;
		pnlCenter.add(mSpinnerDischTime, gbc_mSpinnerDischTime);
		
		JLabel label_1 = new JLabel("Over charge current[A]:");
		label_1.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.fill = GridBagConstraints.HORIZONTAL;
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 0;
		gbc_label_1.gridy = 4;
		pnlCenter.add(label_1, gbc_label_1);
		
		mSpinnerOverChargeCurrent = new JSpinner(new SpinnerNumberModel(1., 0.1,300., 0.1));
		GridBagConstraints gbc_SpinnerOverChargeCurrent = new GridBagConstraints();
		gbc_SpinnerOverChargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnerOverChargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_SpinnerOverChargeCurrent.gridx = 1;
		gbc_SpinnerOverChargeCurrent.gridy = 4;
		pnlCenter.add(mSpinnerOverChargeCurrent, gbc_SpinnerOverChargeCurrent);
		
		JLabel label = new JLabel("Over discharge current[A]:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_label_11 = new GridBagConstraints();
		gbc_label_11.fill = GridBagConstraints.HORIZONTAL;
		gbc_label_11.insets = new Insets(0, 0, 5, 5);
		gbc_label_11.gridx = 0;
		gbc_label_11.gridy = 5;
		pnlCenter.add(label, gbc_label_11);
		
		mSpinnerOverDischargeCurrent = new JSpinner(new SpinnerNumberModel(1., 0.1,300., 0.1));
		GridBagConstraints gbc_SpinnetOverDischargeCurrent = new GridBagConstraints();
		gbc_SpinnetOverDischargeCurrent.fill = GridBagConstraints.HORIZONTAL;
		gbc_SpinnetOverDischargeCurrent.insets = new Insets(0, 0, 5, 5);
		gbc_SpinnetOverDischargeCurrent.gridx = 1;
		gbc_SpinnetOverDischargeCurrent.gridy = 5;
		pnlCenter.add(mSpinnerOverDischargeCurrent, gbc_SpinnetOverDischargeCurrent);
		
		JLabel lblDefaultBatteryModel = new JLabel("Default battery model:");
		lblDefaultBatteryModel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDefaultBatteryModel = new GridBagConstraints();
		gbc_lblDefaultBatteryModel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDefaultBatteryModel.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefaultBatteryModel.gridx = 0;
		gbc_lblDefaultBatteryModel.gridy = 6;
		pnlCenter.add(lblDefaultBatteryModel, gbc_lblDefaultBatteryModel);

		// These are placeholder labels "#1: " to "#8: ". updateBatteries replaces them with labels
		// that carry each battery's description once a listener exists.
		String[] comboItems = new String[8];

		for (int i = 0; i < 8; ++i) {
			comboItems[i] = "#" + (i + 1) + ": ";
		}
		
		
		// The action listener is attached before the model is set. Any selection change, including
		// the one made by setSelectedIndex in updateBatteries, reaches
		// onComboBatterySelectionChanged.
		mComboBattery = new JComboBox<String>();
		mComboBatteryListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onComboBatterySelectionChanged();
			}
		};
		mComboBattery.addActionListener(mComboBatteryListener);
		GridBagConstraints gbc_mcomboBattery = new GridBagConstraints();
		gbc_mcomboBattery.insets = new Insets(0, 0, 5, 5);
		gbc_mcomboBattery.fill = GridBagConstraints.HORIZONTAL;
		gbc_mcomboBattery.gridx = 1;
		gbc_mcomboBattery.gridy = 6;
		pnlCenter.add(mComboBattery, gbc_mcomboBattery);
		mComboBattery.setModel(new DefaultComboBoxModel<String>(comboItems));
		
		JLabel lblDefaultBatteryInstallationDate = new JLabel("Default battery installation date:");
		lblDefaultBatteryInstallationDate.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDefaultBatteryInstallationDate = new GridBagConstraints();
		gbc_lblDefaultBatteryInstallationDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDefaultBatteryInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefaultBatteryInstallationDate.gridx = 0;
		gbc_lblDefaultBatteryInstallationDate.gridy = 7;
		pnlCenter.add(lblDefaultBatteryInstallationDate, gbc_lblDefaultBatteryInstallationDate);
		
		
		// The date starts at the moment of construction. It is read only through
		// getDefaultBatteryInstallationDate, and no method here sets it from a CfgString.
		mCalendarDefaultBatteryInstallationDate = new JDateChooser(null, null, null);
		mCalendarDefaultBatteryInstallationDate.getJCalendar().setTodayButtonVisible(true);
		mCalendarDefaultBatteryInstallationDate.setDate(new Date());
		
		GridBagConstraints gbc_CalendarDefaultBatteryInstallationDate = new GridBagConstraints();
		gbc_CalendarDefaultBatteryInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_CalendarDefaultBatteryInstallationDate.fill = GridBagConstraints.BOTH;
		gbc_CalendarDefaultBatteryInstallationDate.gridx = 1;
		gbc_CalendarDefaultBatteryInstallationDate.gridy = 7;
		pnlCenter.add(mCalendarDefaultBatteryInstallationDate, gbc_CalendarDefaultBatteryInstallationDate);
		
		
		JLabel lblDefaultBatteryRiMax = new JLabel("Default battery Ri max:");
		lblDefaultBatteryRiMax.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDefaultBatteryRiMax = new GridBagConstraints();
		gbc_lblDefaultBatteryRiMax.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDefaultBatteryRiMax.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefaultBatteryRiMax.gridx = 0;
		gbc_lblDefaultBatteryRiMax.gridy = 8;
		pnlCenter.add(lblDefaultBatteryRiMax, gbc_lblDefaultBatteryRiMax);
		
		
		mPnlDefaultRiMax = new PnlRiMax();
		GridBagConstraints gbc_PnlDefaultRiMax = new GridBagConstraints();
		gbc_PnlDefaultRiMax.insets = new Insets(0, 0, 5, 5);
		gbc_PnlDefaultRiMax.fill = GridBagConstraints.BOTH;
		gbc_PnlDefaultRiMax.gridx = 1;
		gbc_PnlDefaultRiMax.gridy = 8;
		pnlCenter.add(mPnlDefaultRiMax, gbc_PnlDefaultRiMax);
		
		// The info sub-panel spans both columns of row 9 and shows the configuration of the
		// battery currently chosen in the combo.
		mPnlBatteryInfo = new PnlBatteryInfo();
		GridBagConstraints gbc_mPnlBatteryInfo = new GridBagConstraints();
		gbc_mPnlBatteryInfo.insets = new Insets(0, 0, 5, 5);
		gbc_mPnlBatteryInfo.gridwidth = 2;
		gbc_mPnlBatteryInfo.fill = GridBagConstraints.BOTH;
		gbc_mPnlBatteryInfo.gridx = 0;
		gbc_mPnlBatteryInfo.gridy = 9;
		pnlCenter.add(mPnlBatteryInfo, gbc_mPnlBatteryInfo);
	}

	/**
	 * Registering a listener does not refresh the combo. Call updateBatteries afterwards to show
	 * the battery descriptions.
	 */
	public void addListener(IPnlString listener) {
		mListener = listener;
	}

	/**
	 * The component name is the UID as eight uppercase hex digits; for example, uid 255 gives
	 * "000000FF". Setting the field text fires the document listener, which queues onUidChanged,
	 * so the listener is later notified even for a programmatic load.
	 */
	private void updateFieldsFromCfg() {
		this.setName(String.format("%08X", mCfg.getUid()));
		mTxtUid.setText(this.getName());

		mSpinnerDischCurrent.setValue(mCfg.getDischargeCurrent());
		mSpinnerDischTime.setValue(mCfg.getDischargeTime());
		mSpinnerOverChargeCurrent.setValue(new Float(mCfg.getOverChargeCurrent()));
		mSpinnerOverDischargeCurrent.setValue(new Float(mCfg.getOverDischargeCurrent()));
		
		int range=mCfg.getCurrentRange();
		// A stored range outside the combo's items, for example -1, falls back to index 0 instead
		// of failing in setSelectedIndex.
		if ((range<0)||(range>=mComboCurrentRange.getItemCount())) {
			range=0;
		}
		mComboCurrentRange.setSelectedIndex(range);
		
		updateBatteries();

		
	}

	private void updateCfgFromFields() {
		// The UID is read back as hex: "000000FF" gives 255. The default battery, date and Ri max
		// are not copied into mCfg here.
		mCfg.setUid(Long.parseLong(mTxtUid.getText(), 16));
		
		mCfg.setDischargeCurrent(((Number)mSpinnerDischCurrent.getValue()).floatValue());
		mCfg.setDischargeTime(((Number)mSpinnerDischTime.getValue()).intValue());
		mCfg.setOverChargeCurrent(((Number)mSpinnerOverChargeCurrent.getValue()).floatValue());
		mCfg.setOverDischargeCurrent(((Number)mSpinnerOverDischargeCurrent.getValue()).floatValue());
		mCfg.setCurrentRange(mComboCurrentRange.getSelectedIndex());
		
	}

	
	/**
	 * Stores the reference rather than a copy. Later edits reach this object when getCfg is
	 * called.
	 */
	public void setCfg(CfgString cfg) {
		mCfg = cfg;
		updateFieldsFromCfg();
	}
	
	/**
	 * Writes the current editor values into mCfg before returning it, so the result always
	 * reflects what is on screen.
	 */
	public CfgString getCfg() {
		updateCfgFromFields();
		return mCfg;
	}
	
	public void updateBatteries() {
		// The selection is saved first because replacing the model discards it. It is restored
		// afterwards, and -1 (no selection) stays cleared.
		int selection = mComboBattery.getSelectedIndex();

		String[] comboItems = new String[8];

		if (mListener != null) {
			CfgBattery[] batteries = mListener.getBatteries();

			for (int i = 0; i < 8; ++i) {
				comboItems[i] = "#" + (i + 1) + ": " + batteries[i].getDescription();
			}
			
			// The info sub-panel is updated only for a valid index. With no selection, it keeps
			// whatever it showed before.
			if ((selection>=0)&&(selection<8)) {
				mPnlBatteryInfo.setCfg(batteries[selection]);
			}

		} else {
			for (int i = 0; i < 8; ++i) {
				comboItems[i] = "#" + (i + 1) + ": ";
			}
		}
		mComboBattery.setModel(new DefaultComboBoxModel<String>(comboItems));
		mComboBattery.setSelectedIndex(selection);

	}

	/**
	 * The work is posted to the event queue and runs after the current edit. Text that does not
	 * parse, such as an empty string in an unmasked field, is silently ignored: the name and mCfg
	 * keep their previous UID and the listener is not told.
	 */
	public void onUidChanged() {

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				String text = mTxtUid.getText();
				try {
					long newUid = Long.parseLong(text, 16);

					setName(String.format("%08X", newUid));
					mCfg.setUid(newUid);
					if (mListener != null) {
						mListener.onUidChanged();
					}
				} catch (NumberFormatException e1) {
					
				}

			}
		});

	}
	
	/**
	 * Fetches a fresh battery array on each selection change. Without a listener, or with no
	 * selection, the info sub-panel is left unchanged.
	 */
	private void onComboBatterySelectionChanged() {
		int selection = mComboBattery.getSelectedIndex();

		if (mListener != null) {
			CfgBattery[] batteries = mListener.getBatteries();
			if ((selection>=0)&&(selection<8)) {
				mPnlBatteryInfo.setCfg(batteries[selection]);
			}

		} 
		
	}

	/**
	 * Returns -1 when nothing is selected; otherwise it is an index into the listener's battery
	 * array, from 0 to 7.
	 */
	public int getDefaultBatteryIndex() {
		return mComboBattery.getSelectedIndex();
	}
	
	public Date getDefaultBatteryInstallationDate() {
		return mCalendarDefaultBatteryInstallationDate.getDate();
	}
	
	/**
	 * Taken straight from the Ri max sub-panel and not stored in the CfgString.
	 */
	public int getDefaultRiMax() {
		return mPnlDefaultRiMax.getRiMaxValue();
	}
}
