package com.ixnorel.bm4.enduser.view.configuration;

import com.ixnorel.bm4.enduser.model.CfgBattery;
import com.ixnorel.bm4.enduser.model.CfgDam;
import com.ixnorel.bm4.enduser.model.ShortDate;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * Editor of one DAM (CfgDam): UID, battery model, battery installation date and Ri max. A change
 * made by the user is reported through IPnlDam, so the tree owner can apply it to every selected
 * DAM; values set by code (setCfg, setBatteryIndex, setBatteryInstallationDate, setMaxRi) are not
 * reported back.
 */
public class PnlDam extends JPanel implements PnlRiMax.IPnlRiMax {

	private static final long serialVersionUID = -6164507312440186532L;

	private CfgDam mCfg;
	private JFormattedTextField mTxtUid;

	/**
	 * The callback for a DAM panel. getBatteries supplies the eight battery slots that back the
	 * battery combo.
	 */
	public interface IPnlDam {
		void onUidChanged();

		void onBatteryInstallationDateChanged(Date date);

		void onDamBatteryIndexChanged(int index);

		void onDamRiMaxChanged(int value);

		CfgBattery[] getBatteries();
	}

	IPnlDam mListener = null;
	private JComboBox<String> mComboBattery;
	private PnlBatteryInfo mPnlBatteryInfo;
	private JDateChooser mCalendarBatteryInstallationDate;
	private PnlRiMax mPnlRiMax;
	private DocumentListener mDocumentListener;
	private ActionListener mComboBatteryListener;
	private PropertyChangeListener mCalendarListener;
	/** True while the fields are written by code, so their listeners do not report a user change. */
	private boolean mIsUpdatingFields = false;
	/** Ri max last shown by mPnlRiMax; a user change is one that differs from it. */
	private int mRiMaxShown;

	/**
	 * Starts from a new CfgDam holding only the given uid, so every other field shows that
	 * object's defaults.
	 */
	public PnlDam(long uid) {
		mCfg = new CfgDam();
		mCfg.setUid(uid);

		initComponents();
		updateFieldsFromCfg();
	}

	/**
	 * Removes the listeners and drops the child references so they can be collected. Afterwards
	 * the panel cannot be used again.
	 */
	public void clearComponents()
	{
		this.removeAll();
		mCalendarBatteryInstallationDate.removePropertyChangeListener("date", mCalendarListener);
		mCalendarBatteryInstallationDate.cleanup();
		mCalendarBatteryInstallationDate = null;
		mComboBattery.removeActionListener(mComboBatteryListener);
		mComboBattery = null;
		mTxtUid.getDocument().removeDocumentListener(mDocumentListener);
		mTxtUid = null;
		mPnlRiMax.clearComponents();
		mPnlRiMax = null;
		mPnlBatteryInfo.clearComponents();
		mPnlBatteryInfo = null;

		mListener = null;
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Battery", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		add(pnlCenter, BorderLayout.CENTER);
		GridBagLayout gbl_pnlCenter = new GridBagLayout();
		gbl_pnlCenter.columnWidths = new int[]{220, 0, 0};
		gbl_pnlCenter.rowHeights = new int[]{28, 28, 28, 28, 0, 0};
		gbl_pnlCenter.columnWeights = new double[]{0.0, 0.0, 1.0};
		// As in the string editor, the last row and column take the extra space.
		gbl_pnlCenter.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		pnlCenter.setLayout(gbl_pnlCenter);

		JLabel lblUid = new JLabel("DAM ID:");
		lblUid.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblUid = new GridBagConstraints();
		gbc_lblUid.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblUid.insets = new Insets(0, 0, 5, 5);
		gbc_lblUid.gridx = 0;
		gbc_lblUid.gridy = 0;
		pnlCenter.add(lblUid, gbc_lblUid);

		try {
			// Eight uppercase hex digits, padded with '0', as in the string editor
			MaskFormatter hexformat = new MaskFormatter("HHHHHHHH");
			hexformat.setValidCharacters("0123456789ABCDEF");
			hexformat.setAllowsInvalid(false);
			hexformat.setPlaceholderCharacter('0');

			mTxtUid = new JFormattedTextField(hexformat);
		} catch (ParseException e) {
			e.printStackTrace();
			mTxtUid = new JFormattedTextField();
		}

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

		JLabel lblBatteryModel = new JLabel("Battery model:");
		lblBatteryModel.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBatteryModel = new GridBagConstraints();
		gbc_lblBatteryModel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBatteryModel.insets = new Insets(0, 0, 5, 5);
		gbc_lblBatteryModel.gridx = 0;
		gbc_lblBatteryModel.gridy = 1;
		pnlCenter.add(lblBatteryModel, gbc_lblBatteryModel);

		// Placeholders "#1: " to "#8: " until updateBatteries adds the descriptions from the
		// listener.
		String[] comboItems = new String[8];

		for (int i = 0; i < 8; ++i) {
			comboItems[i] = "#" + (i + 1) + ": ";
		}

		mComboBattery = new JComboBox<String>();
		mComboBattery.setModel(new DefaultComboBoxModel<String>(comboItems));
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
		gbc_mcomboBattery.gridy = 1;
		pnlCenter.add(mComboBattery, gbc_mcomboBattery);

		JLabel lblBatteryInstallationDate = new JLabel("Battery installation date:");
		lblBatteryInstallationDate.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBatteryInstallationDate = new GridBagConstraints();
		gbc_lblBatteryInstallationDate.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBatteryInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_lblBatteryInstallationDate.gridx = 0;
		gbc_lblBatteryInstallationDate.gridy = 2;
		pnlCenter.add(lblBatteryInstallationDate, gbc_lblBatteryInstallationDate);

		mCalendarBatteryInstallationDate = new JDateChooser(null, null, null);
		mCalendarBatteryInstallationDate.getJCalendar().setTodayButtonVisible(true);
		mCalendarListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				onCalendarDateChanged();
			}
		};
		mCalendarBatteryInstallationDate.addPropertyChangeListener("date", mCalendarListener);
		GridBagConstraints gbc_CalendarBatteryInstallationDate = new GridBagConstraints();
		gbc_CalendarBatteryInstallationDate.insets = new Insets(0, 0, 5, 5);
		gbc_CalendarBatteryInstallationDate.fill = GridBagConstraints.BOTH;
		gbc_CalendarBatteryInstallationDate.gridx = 1;
		gbc_CalendarBatteryInstallationDate.gridy = 2;
		pnlCenter.add(mCalendarBatteryInstallationDate, gbc_CalendarBatteryInstallationDate);

		JLabel lblBatteryRiMax = new JLabel("Battery Ri max:");
		lblBatteryRiMax.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblBatteryRiMax = new GridBagConstraints();
		gbc_lblBatteryRiMax.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblBatteryRiMax.insets = new Insets(0, 0, 5, 5);
		gbc_lblBatteryRiMax.gridx = 0;
		gbc_lblBatteryRiMax.gridy = 3;
		pnlCenter.add(lblBatteryRiMax, gbc_lblBatteryRiMax);

		mPnlRiMax = new PnlRiMax();
		mPnlRiMax.addListener(this);
		GridBagConstraints gbc_PnlRiMax = new GridBagConstraints();
		gbc_PnlRiMax.insets = new Insets(0, 0, 5, 5);
		gbc_PnlRiMax.fill = GridBagConstraints.BOTH;
		gbc_PnlRiMax.gridx = 1;
		gbc_PnlRiMax.gridy = 3;
		pnlCenter.add(mPnlRiMax, gbc_PnlRiMax);

		mPnlBatteryInfo = new PnlBatteryInfo();
		GridBagConstraints gbc_mPnlBatteryInfo = new GridBagConstraints();
		gbc_mPnlBatteryInfo.insets = new Insets(0, 0, 5, 5);
		// Spans both the label and value columns.
		gbc_mPnlBatteryInfo.gridwidth = 2;
		gbc_mPnlBatteryInfo.fill = GridBagConstraints.BOTH;
		gbc_mPnlBatteryInfo.gridx = 0;
		gbc_mPnlBatteryInfo.gridy = 4;
		pnlCenter.add(mPnlBatteryInfo, gbc_mPnlBatteryInfo);
	}

	public void addListener(IPnlDam listener) {
		mListener = listener;
	}

	private void updateFieldsFromCfg() {
		// The panel name mirrors the uid as eight uppercase hex digits, as in the string editor.
		// Setting the text fires the document listener, so onUidChanged also runs afterwards.
		this.setName(String.format("%08X", mCfg.getUid()));
		mTxtUid.setText(this.getName());

		mIsUpdatingFields = true;
		mCalendarBatteryInstallationDate.setDate(toDate(mCfg.getBatteryInstallationDate()));
		mIsUpdatingFields = false;
		showRiMax(mCfg.getRiMax());
		updateBatteries();
	}

	private void updateCfgFromFields() {
		// Parsed as hex. Battery index, date and Ri max are kept in mCfg as they change.
		mCfg.setUid(Long.parseLong(mTxtUid.getText(), 16));
	}

	public void setCfg(CfgDam cfg) {
		mCfg = cfg;
		updateFieldsFromCfg();
	}

	/**
	 * Returns the same object passed to setCfg, or the one built in the constructor, holding the
	 * current field values. The string index and charge cycles delta are left as they were.
	 */
	public CfgDam getCfg() {
		updateCfgFromFields();
		return mCfg;
	}

	/**
	 * Rebuilds the battery combo from the listener's eight battery slots and selects the slot of
	 * the configuration; without a listener the combo keeps "#n: " placeholders.
	 */
	public void updateBatteries() {
		String[] comboItems = new String[8];
		CfgBattery[] batteries = null;

		if (mListener != null) {
			batteries = mListener.getBatteries();
		}
		for (int i = 0; i < 8; ++i) {
			comboItems[i] = "#" + (i + 1) + ": " + ((batteries != null) ? batteries[i].getDescription() : "");
		}
		mIsUpdatingFields = true;
		mComboBattery.setModel(new DefaultComboBoxModel<String>(comboItems));
		mComboBattery.setSelectedIndex(toComboIndex(mCfg.getBatteryIndex()));
		mIsUpdatingFields = false;
		showBatteryInfo();
	}

	/**
	 * Sets the installation date (null is ignored) without reporting it to the listener.
	 */
	public void setBatteryInstallationDate(Date date) {
		if (date == null) {
			return;
		}
		mCfg.setBatteryInstallationDate(new ShortDate(date));
		mIsUpdatingFields = true;
		mCalendarBatteryInstallationDate.setDate(date);
		mIsUpdatingFields = false;
	}

	/**
	 * Sets the battery slot (0 to 7) without reporting it to the listener.
	 */
	public void setBatteryIndex(int index) {
		mCfg.setBatteryIndex(index);
		mIsUpdatingFields = true;
		mComboBattery.setSelectedIndex(toComboIndex(index));
		mIsUpdatingFields = false;
		showBatteryInfo();
	}

	/**
	 * Sets Ri max (CfgDam.RI_MAX_AUTOMATIC, CfgDam.RI_MAX_DISABLED or 1 to 300) without reporting
	 * it to the listener.
	 */
	public void setMaxRi(int value) {
		mCfg.setRiMax(value);
		showRiMax(value);
	}

	private void showRiMax(int value) {
		mPnlRiMax.setRiMaxValue(value);
		// PnlRiMax stores values above 300 as 300; what it shows is what a user change is
		// compared with.
		mRiMaxShown = mPnlRiMax.getRiMaxValue();
	}

	/**
	 * Combo index of a battery slot: the slot itself, or -1 (nothing selected) outside 0 to 7.
	 */
	private int toComboIndex(int batteryIndex) {
		if ((batteryIndex < 0) || (batteryIndex >= mComboBattery.getItemCount())) {
			return -1;
		}
		return batteryIndex;
	}

	/**
	 * Date of a ShortDate (midnight, default time zone), read back from its "dd/MM/yyyy" text.
	 */
	private static Date toDate(ShortDate shortDate) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy").parse(shortDate.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}

	private void showBatteryInfo() {
		int selection = mComboBattery.getSelectedIndex();

		if ((mListener != null) && (selection >= 0) && (selection < 8)) {
			mPnlBatteryInfo.setCfg(mListener.getBatteries()[selection]);
		}
	}

	public void onUidChanged() {
		// Deferred as in the string editor, so the text is read once the current edit has
		// finished.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The panel may have been cleared meanwhile.
				if (mTxtUid == null) {
					return;
				}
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

	private void onComboBatterySelectionChanged() {
		int selection = mComboBattery.getSelectedIndex();

		showBatteryInfo();
		if (mIsUpdatingFields || (selection < 0) || (selection == mCfg.getBatteryIndex())) {
			return;
		}
		mCfg.setBatteryIndex(selection);
		if (mListener != null) {
			mListener.onDamBatteryIndexChanged(selection);
		}
	}

	private void onCalendarDateChanged() {
		Date date = mCalendarBatteryInstallationDate.getDate();

		// An emptied or unparsable date field keeps the configured date.
		if (mIsUpdatingFields || (date == null)) {
			return;
		}
		mCfg.setBatteryInstallationDate(new ShortDate(date));
		if (mListener != null) {
			mListener.onBatteryInstallationDateChanged(date);
		}
	}

	/**
	 * Called by PnlRiMax on every radio or spinner event, also for the radio being deselected and
	 * for code changes; read once the events of one change are over, and reported only when the
	 * value differs from the one last shown.
	 */
	@Override
	public void onRiMaxChanged() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The panel may have been cleared meanwhile.
				if (mPnlRiMax == null) {
					return;
				}
				int value = mPnlRiMax.getRiMaxValue();
				if (value == mRiMaxShown) {
					return;
				}
				mRiMaxShown = value;
				mCfg.setRiMax(value);
				if (mListener != null) {
					mListener.onDamRiMaxChanged(value);
				}
			}
		});
	}
}
