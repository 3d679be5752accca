/*
 * Panel with a name label, from and to date choosers, and Load and Export buttons that forward
 * clicks to registered IPnlData listeners. Every instance records itself in the static sInstances
 * list, and Load copies this panel's dates into each recorded instance, so all open panels show
 * the same range. reset clears every recorded instance (components, choosers and listeners) and
 * empties the list; after that, the date setters of a cleared panel do nothing.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.common.lib.Rtc;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JSpinnerDateEditor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PnlSelectData extends JPanel {

	private static final long serialVersionUID = -7914446379374735996L;
	private JDateChooser mCalendarFrom;
	private JDateChooser mCalendarTo;
	private JButton mBtnExporToCsvFile;
	
	
	private JLabel mLblName;

	//{ Listeners
	private final CopyOnWriteArrayList<IPnlData> mListeners = new CopyOnWriteArrayList<>();

	/**
	 * Shared by all instances; the constructor adds to it and only reset empties it.
	 */
	private static List<PnlSelectData> sInstances = new ArrayList<PnlSelectData>();

	/**
	 * Callbacks for the two buttons; on each click every registered listener is called, in the
	 * order it was added.
	 */
	public interface IPnlData {
		public void onBtnLoadClick();

		public void onBtnExportToCsvFileClick();
	}

	//} Listeners

	/**
	 * Create the panel.
	 */
	public PnlSelectData() {
		// This registration is what lets the panel receive dates from other panels' Load clicks
		// and be cleared by reset.
		sInstances.add(this);
		initcomponents();
	}

	//{ initComponents
	private void initcomponents() {
		final GridBagLayout gbl_pnlData = new GridBagLayout();
		gbl_pnlData.columnWidths = new int[2];
		gbl_pnlData.rowHeights = new int[6];
		gbl_pnlData.columnWeights = new double[] { 0.0, 1.0 };
		gbl_pnlData.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		setLayout(gbl_pnlData);

		// Init calendarFrom
		mCalendarFrom = new JDateChooser(null, null, new JSpinnerDateEditor());
		// The from chooser starts at the date Rtc gives for 0L, while the to chooser below starts
		// at the current time.
		final Date date = new Rtc(0L).getDate();
		mCalendarFrom.setDate(date);
		mCalendarFrom.getJCalendar().setTodayButtonVisible(true);

		// Init lbl
		final JLabel lblName = new JLabel("Name:");
		lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		final GridBagConstraints gbc_lblName = new GridBagConstraints();
		gbc_lblName.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblName.insets = new Insets(0, 0, 5, 5);
		gbc_lblName.gridx = 0;
		gbc_lblName.gridy = 0;
		add(lblName, gbc_lblName);
		
		// Shows a placeholder until a caller sets the text through getLblName.
		mLblName = new JLabel("...");
		mLblName.setFont(new Font("SansSerif", Font.BOLD, 12));
		final GridBagConstraints gbc_LblName = new GridBagConstraints();
		gbc_LblName.insets = new Insets(0, 0, 5, 0);
		gbc_LblName.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblName.gridx = 1;
		gbc_LblName.gridy = 0;
		add(mLblName, gbc_LblName);
		
		// lbl
		final JLabel lblFrom = new JLabel("From:");
		lblFrom.setFont(new Font("SansSerif", Font.ITALIC, 12));
		final GridBagConstraints gbcFrom = new GridBagConstraints();
		gbcFrom.insets = new Insets(0, 0, 5, 5);
		gbcFrom.fill = GridBagConstraints.HORIZONTAL;
		gbcFrom.gridx = 0;
		gbcFrom.gridy = 1;
		add(lblFrom, gbcFrom);

		// Date
		final GridBagConstraints gbcCalendarFrom = new GridBagConstraints();
		gbcCalendarFrom.insets = new Insets(0, 0, 5, 0);
		gbcCalendarFrom.fill = GridBagConstraints.HORIZONTAL;
		gbcCalendarFrom.gridx = 1;
		gbcCalendarFrom.gridy = 1;
		add(mCalendarFrom, gbcCalendarFrom);

		// Init calendarTo
		mCalendarTo = new JDateChooser(new Date(), null, new JSpinnerDateEditor());
		mCalendarTo.getJCalendar().setTodayButtonVisible(true);

		// Lbl
		final JLabel lblTo = new JLabel("To:");
		lblTo.setFont(new Font("SansSerif", Font.ITALIC, 12));
		final GridBagConstraints gbcTo = new GridBagConstraints();
		gbcTo.fill = GridBagConstraints.HORIZONTAL;
		gbcTo.insets = new Insets(0, 0, 5, 5);
		gbcTo.gridx = 0;
		gbcTo.gridy = 2;
		add(lblTo, gbcTo);

		// date
		final GridBagConstraints gbcCalendarTo = new GridBagConstraints();
		gbcCalendarTo.insets = new Insets(0, 0, 5, 0);
		gbcCalendarTo.fill = GridBagConstraints.HORIZONTAL;
		gbcCalendarTo.gridx = 1;
		gbcCalendarTo.gridy = 2;
		add(mCalendarTo, gbcCalendarTo);

		//{ Load button
		final JButton btnLoad = new JButton("Load");
		btnLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Listeners run first, so they see the dates as they were before the copy below;
				// that copy also reaches this panel itself.
				for (final IPnlData listener : mListeners) {
					listener.onBtnLoadClick();
				}

				// Automatically apply date to other panel
				for (final PnlSelectData pnlSelectData : sInstances) {
					// The dates come from the outer panel, not from pnlSelectData, so every pass
					// reads the same values.
					final Date dateFrom = getDateFrom();
					final Date dateTo = getDateTo();

					// setDateFrom ignores null, so an empty from field leaves the other panels'
					// from dates unchanged, while setDateTo passes null through.
					pnlSelectData.setDateFrom(dateFrom);
					pnlSelectData.setDateTo(dateTo);
				}
			}
		});
		final GridBagConstraints gbc_3 = new GridBagConstraints();
		gbc_3.insets = new Insets(0, 0, 5, 0);
		gbc_3.gridwidth = 2;
		gbc_3.fill = GridBagConstraints.HORIZONTAL;
		gbc_3.gridx = 0;
		gbc_3.gridy = 3;
		add(btnLoad, gbc_3);
		//} Load button

		//{ export as data
		mBtnExporToCsvFile = new JButton("Export to file");
		mBtnExporToCsvFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				for (final IPnlData listener : mListeners) {
					listener.onBtnExportToCsvFileClick();
				}
			}
		});
		final GridBagConstraints gbc_BtnExportAsTable = new GridBagConstraints();
		gbc_BtnExportAsTable.insets = new Insets(0, 0, 5, 0);
		gbc_BtnExportAsTable.gridwidth = 2;
		gbc_BtnExportAsTable.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnExportAsTable.gridx = 0;
		gbc_BtnExportAsTable.gridy = 4;
		add(mBtnExporToCsvFile, gbc_BtnExportAsTable);
	}

	//} initComponents

	public void clearComponents() {
		// Afterwards the panel has no components, its choosers are null so the setters return
		// early, and no listener is notified.
		removeAll();
		mCalendarFrom.cleanup();
		mCalendarTo.cleanup();
		mCalendarFrom = null;
		mCalendarTo = null;
		mListeners.clear();
	}

	public static void reset() {
		for (final PnlSelectData instance : sInstances) {
			instance.clearComponents();
		}
		// Cleared instances leave the list, so panels created afterwards form a new group for date
		// copying.
		sInstances.clear();
	}

	//{ Listeners
	public void addListener(final IPnlData listener) {
		// indexOf compares with equals, so a listener equal to one already registered is not added
		// a second time.
		if (mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	public void removeListener(final IPnlData listener) {
		mListeners.remove(listener);
	}
	//} Listeners

	//{ Getter/Setter
	public Date getDateFrom() {
		return mCalendarFrom.getDate();
	}

	public void setDateFrom(final Date date) {
		if (mCalendarFrom == null) {
			return;
		}
		// A null date is ignored and the current from date is kept.
		if (date == null) {
			return;
		}
		mCalendarFrom.setDate(date);
	}

	public Date getDateTo() {
		return mCalendarTo.getDate();
	}

	/**
	 * Does nothing on a cleared panel; otherwise passes the value straight to the calendar, null
	 * included.
	 */
	public void setDateTo(final Date date) {
		if (mCalendarTo == null) {
			return;
		}
		mCalendarTo.setDate(date);
	}

	/**
	 * Returns the button object itself, so callers can change it directly.
	 */
	public JButton getBtnExporToCsvFile() {
		return mBtnExporToCsvFile;
	}

	
	public JLabel getLblName() {
		return mLblName;
	}
	
	//} Getter/Setter

}
