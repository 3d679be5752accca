/*
 * Panel that lists device events in a read-only table, with a regex filter, a button to clear the
 * log, and listeners told the new row count after each change. Events can be passed to addEvent
 * from any thread, because rows are added on the event dispatch thread. The table's columns, their
 * classes and the sorter's time comparator are tied together by the COL_INDEX constants. Every
 * instance created is recorded in a static list, so reset can strip the components from all panels
 * at once and empty the list.
 */
package com.ixnorel.bm4.enduser.view.system;

import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.common.lib.Rtc;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * <p>PnlLog class.</p>
 *
 */
public class PnlLog extends JPanel {

	private static final long serialVersionUID = 8309635502960098138L;

	private JTable mTableLogs;
	private JTextField mTxtFilter;
	private TableRowSorter<TableModel> mTableSorter;
	/**
	 * A copy-on-write list lets the notification loops iterate while listeners are added or
	 * removed; addListener keeps entries unique.
	 */
	CopyOnWriteArrayList<IPnlLog> mListeners = new CopyOnWriteArrayList<IPnlLog>();
	private final Cu mCu;
	/**
	 * These indices must match the header order and the columnTypes array of the table model built
	 * in initComponents.
	 */
	private static final int COL_INDEX_DEVICE = 0;
	private static final int COL_INDEX_POS = 1;
	private static final int COL_INDEX_UID = 2;
	private static final int COL_INDEX_EVENT = 3;
	private static final int COL_INDEX_VALUE = 4;
	private static final int COL_INDEX_TIME = 5;
	
	/**
	 * A plain ArrayList that the constructor appends to, and that is emptied only by reset.
	 */
	private static List<PnlLog> sInstances = new ArrayList<PnlLog>();
	
	/**
	 * <p>Constructor for PnlLog.</p>
	 *
	 * @param cu a {@link com.ixnorel.bm4.enduser.ctrl.Cu} object.
	 */
	public PnlLog(Cu cu) {
		sInstances.add(this);
		mCu = cu;
		initComponents();
	}

	public void clearComponents() {
		removeAll();
		mTxtFilter = null;
		mTableLogs = null;
		// The time-column comparator is cleared before the sorter reference is dropped; after this
		// the panel has no table, filter field or sorter.
		mTableSorter.setComparator(COL_INDEX_TIME, null);
		mTableSorter = null;
	}
	
	/**
	 * <p>reset.</p>
	 */
	public static void reset() {
		for(PnlLog p : sInstances) {
			p.clearComponents();
		}
		sInstances.clear();
	}
	
	/**
	 * <p>addListener.</p>
	 *
	 * @param listener a {@link com.ixnorel.bm4.enduser.view.system.PnlLog.IPnlLog} object.
	 */
	public void addListener(IPnlLog listener) {
		// indexOf uses equals, so adding an equal listener again is ignored and each listener is
		// notified once per change.
		if(mListeners.indexOf(listener) == -1) {
			mListeners.add(listener);
		}
	}

	/**
	 * <p>removeListener.</p>
	 *
	 * @param listener a {@link com.ixnorel.bm4.enduser.view.system.PnlLog.IPnlLog} object.
	 */
	public void removeListener(IPnlLog listener) {
		mListeners.remove(listener);
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0 };
		setLayout(gridBagLayout);

		JLabel lblFilter = new JLabel("Filter:");
		GridBagConstraints gbc_lblFilter = new GridBagConstraints();
		gbc_lblFilter.anchor = GridBagConstraints.EAST;
		gbc_lblFilter.fill = GridBagConstraints.VERTICAL;
		gbc_lblFilter.insets = new Insets(0, 0, 5, 5);
		gbc_lblFilter.gridx = 0;
		gbc_lblFilter.gridy = 0;
		add(lblFilter, gbc_lblFilter);

		mTxtFilter = new JTextField();
		GridBagConstraints gbc_TxtFilter = new GridBagConstraints();
		gbc_TxtFilter.insets = new Insets(0, 0, 5, 5);
		gbc_TxtFilter.fill = GridBagConstraints.HORIZONTAL;
		gbc_TxtFilter.gridx = 1;
		gbc_TxtFilter.gridy = 0;
		add(mTxtFilter, gbc_TxtFilter);
		mTxtFilter.setColumns(10);

		// Each insert, removal or attribute change reapplies the filter from the field's whole
		// current text.
		mTxtFilter.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				onFilterChanged(mTxtFilter.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onFilterChanged(mTxtFilter.getText());

			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onFilterChanged(mTxtFilter.getText());
			}
		});

		JButton btnClearLogs = new JButton("Clear logs");
		btnClearLogs.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnClearLogs();
			}
		});
		GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
		gbc_btnNewButton.insets = new Insets(0, 0, 5, 0);
		gbc_btnNewButton.gridx = 2;
		gbc_btnNewButton.gridy = 0;
		add(btnClearLogs, gbc_btnNewButton);

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridwidth = 3;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		add(scrollPane, gbc_scrollPane);

		mTableLogs = new JTable();
		mTableLogs.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Device", "Pos", "Serial", "Event", "Value", "Time" }) {
			private static final long serialVersionUID = 128728589209010574L;
			// These classes let the JTable choose a renderer and the sorter a comparison for each
			// column; the Rtc entry is what the custom comparator on the time column receives.
			Class[] columnTypes = new Class[] { DeviceType.class, String.class, String.class, EventTag.EVENT_ID.class, String.class, Rtc.class };

			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		scrollPane.setViewportView(mTableLogs);
		mTableLogs.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		mTableLogs.setShowGrid(true);
		mTableLogs.setRowHeight(24);
		// Only maximum widths are fixed; with AUTO_RESIZE_SUBSEQUENT_COLUMNS the remaining space
		// is shared among the columns after the one being resized.
		mTableLogs.getColumnModel().getColumn(COL_INDEX_DEVICE).setMaxWidth(60);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_POS).setMaxWidth(60);	
		mTableLogs.getColumnModel().getColumn(COL_INDEX_UID).setMaxWidth(100);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_EVENT).setMaxWidth(1000);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_VALUE).setMaxWidth(100);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_TIME).setMaxWidth(1000);		
		mTableSorter = new TableRowSorter<TableModel>(mTableLogs.getModel());
		// Orders by RTC counter first and by the incremental value only when the counters are
		// equal; for example, counters 100 and 100 with incrementals 2 and 5 give -1, and equal
		// pairs give 0.
		mTableSorter.setComparator(COL_INDEX_TIME, new Comparator<Rtc>() {

			@Override
			public int compare(Rtc o1, Rtc o2) {
				if (o1.getRtcCounter() < o2.getRtcCounter())
					return -1;
				else if (o1.getRtcCounter() > o2.getRtcCounter())
					return 1;
				else {
					if (o1.getIncremental() < o2.getIncremental())
						return -1;
					else if (o1.getIncremental() > o2.getIncremental())
						return 1;
				}
				return 0;
			}
		});
		
		// Sorting and filtering act on the view only, so the model keeps rows in insertion order.
		mTableLogs.setRowSorter(mTableSorter);
	}

	private void onBtnClearLogs() {				
		DefaultTableModel model = (DefaultTableModel) mTableLogs.getModel();
		// Rows are removed from the front until none remain, and each removal fires its own model
		// event.
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
		for (IPnlLog listener : mListeners) {
			// After a clear, listeners always receive 0.
			listener.onRowCountChanged(((DefaultTableModel) mTableLogs.getModel()).getRowCount());
		}
	}
	
	/**
	 * <p>addEvent.</p>
	 *
	 * @param e a {@link com.ixnorel.bm4.enduser.model.Event} object.
	 */
	public void addEvent(final Event e) {
		// The config lookup and the model change run later on the event dispatch thread, whatever
		// thread the caller is on.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				CfgSystem cfg = mCu.getConfig();
				String s = "";
				// The position prefix, with a trailing space, is set only for IDAM and DAM events;
				// with no config or another device type the Pos cell stays empty.
				if(cfg != null) {
					switch(e.getDeviceType()) { 
					case IDAM: s += cfg.getIDamPositionFromHandle(e.getHandle())+" ";break;
					case DAM:  s += cfg.getDamPositionFromHandle(e.getHandle())+" ";break;
					default:break;
					}
				}
				
				((DefaultTableModel) mTableLogs.getModel()).addRow(new Object[] { e.getDeviceType(),s, String.format("%08X", e.getUid()), e.getEventTag().getEventId(), e.getEventTag().getValueString(), e.getEventTag().getRtc() });
				for (IPnlLog listener : mListeners) {
					listener.onRowCountChanged(((DefaultTableModel) mTableLogs.getModel()).getRowCount());
				}
			}
		});
	}

	/**
	 * <p>IPnlLog interface.</p>
	 *
	 */
	public interface IPnlLog {
		
		/**
		 * <p>onRowCountChanged.</p>
		 *
		 * @param total a int.
		 */
		void onRowCountChanged(int total);
	};

	private void onFilterChanged(String text) {
		RowFilter rf = null;
		// If current expression doesn't parse, don't update.
		try {
			// regexFilter with no column indices matches a row if the pattern is found in any
			// cell's string value, so "IDAM" matches as a substring and empty text shows every
			// row.
			rf = RowFilter.regexFilter(text);
		} catch (PatternSyntaxException e) {
			return;
		}
		mTableSorter.setRowFilter(rf);
	}

}
