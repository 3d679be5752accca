/*
 * Shows device events in a read-only, sortable table with device type, position, serial, event,
 * value and time columns. initComponents builds the table once. setEvents later replaces all rows
 * on the event dispatch thread and derives each row's position from the CfgSystem given to the
 * constructor. Every constructed panel is kept in a static list until reset() empties each panel
 * and clears the list.
 */
package com.ixnorel.bm4.enduser.view.review;

import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.Event;
import com.ixnorel.bm4.enduser.model.EventTag;
import com.ixnorel.common.lib.Rtc;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class PnlLog extends JPanel {
	private static final long serialVersionUID = 8309635502960098138L;
	// Declare and initialize table column indexes. This allow changing the columns
	// order without affecting the implementation
	private static final int COL_INDEX_DEVICE = 0;
	private static final int COL_INDEX_POS = 1;
	private static final int COL_INDEX_UID = 2;
	private static final int COL_INDEX_EVENT = 3;
	private static final int COL_INDEX_VALUE = 4;
	private static final int COL_INDEX_TIME = 5;

	private final CfgSystem mCfg;
	/**
	 * Holds every panel created since the last reset(), and each panel stays referenced here until
	 * then.
	 */
	private static List<PnlLog> sInstances = new ArrayList<PnlLog>();
	private JTable mTableLogs;
	private TableRowSorter<TableModel> mTableSorter;

	/**
	 * Create the panel.
	 */
	public PnlLog(CfgSystem cfg) {
		sInstances.add(this);
		mCfg = cfg;
		initComponents();
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0, 0};
		gridBagLayout.rowHeights = new int[] {0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0};
		gridBagLayout.rowWeights = new double[]{1.0};
		setLayout(gridBagLayout);
		
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_jScrollPane1 = new GridBagConstraints();
		gbc_jScrollPane1.gridwidth = 3;
		gbc_jScrollPane1.gridx = 0;
		gbc_jScrollPane1.gridy = 0;
		gbc_jScrollPane1.fill = GridBagConstraints.BOTH;
		add(scrollPane, gbc_jScrollPane1);

		mTableLogs = new JTable();
		mTableLogs.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Device", "Pos", "Serial", "Event",
				"Value", "Time" }) {
			private static final long serialVersionUID = 128728589209010574L;
			// Per-column classes let the table and its sorter handle each column by type. The time
			// column holds Rtc objects, which the comparator below relies on.
			Class[] columnTypes = new Class[] { DeviceType.class, String.class, String.class, EventTag.EVENT_ID.class,
					String.class, Rtc.class };

			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		scrollPane.setViewportView(mTableLogs);

		mTableLogs.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		mTableLogs.setShowGrid(true);
		mTableLogs.setRowHeight(24);

		// Hardcode columns size
		mTableLogs.getColumnModel().getColumn(COL_INDEX_DEVICE).setMaxWidth(60);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_POS).setMaxWidth(60);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_UID).setMaxWidth(100);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_EVENT).setMaxWidth(1000);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_VALUE).setMaxWidth(100);
		mTableLogs.getColumnModel().getColumn(COL_INDEX_TIME).setMaxWidth(1000);

		// Set table sorter
		mTableSorter = new TableRowSorter<TableModel>(mTableLogs.getModel());
		// The sorter is built on the model, so the column indexes given to it are model indexes,
		// matching the COL_INDEX constants.
		mTableLogs.setRowSorter(mTableSorter);

		// Sort columns using RTC and not string.
		mTableSorter.setComparator(COL_INDEX_TIME, new Comparator<Object>() {
			// Orders by RTC counter first, then by the incremental value when counters are equal.
			// For example, counter 99 sorts before counter 100, and counter 100 with incremental 2
			// sorts before counter 100 with incremental 5. Every cell in this column must be an
			// Rtc, or the cast throws.
			public int compare(Object o1, Object o2) {
				Rtc rtc1 = ((Rtc) o1);
				Rtc rtc2 = ((Rtc) o2);

				if (rtc1.getRtcCounter() < rtc2.getRtcCounter()) {
					return -1;
				} else if (rtc1.getRtcCounter() > rtc2.getRtcCounter()) {
					return 1;
				}
				if (rtc1.getIncremental() < rtc2.getIncremental()) {
					return -1;
				} else if (rtc1.getIncremental() > rtc2.getIncremental()) {
					return 1;
				}
				return 0;
			}
		});
	}

	public void clearComponents() {
		// Removes the scroll pane and table from the panel. The table model keeps its rows, and
		// later setEvents calls still fill it, but nothing is shown.
		this.removeAll();
	}

	public static void reset() {
		for (PnlLog instance : sInstances) {
			instance.clearComponents();
		}
		// The list is cleared after the loop so it is not modified while being iterated.
		sInstances.clear();
	}

	public void setEvents(ArrayList<Event> events) {
		// The update is queued on the event dispatch thread, so it runs after this method returns
		// and reads the events list as it is at that time.
		EventQueue.invokeLater(new Runnable() {
			// Rows are removed from index 0 until the model is empty, then one row is added per
			// event. The serial column shows the UID as 8 upper-case hex digits; for example,
			// 0x1A2B gives 00001A2B.
			public void run() {
				// Remove all row until table is empty
				while (((DefaultTableModel) mTableLogs.getModel()).getRowCount() > 0) {
					((DefaultTableModel) mTableLogs.getModel()).removeRow(0);
				}

				// Populate table with items from the list
				for (Event event : events) {
					// Build a representation of the location of the battery
					String location = "";
					// Without a configuration, or for CU and any other device type, the position
					// stays empty. For DAM and IDAM it is the position looked up from the event's
					// handle, followed by a space.
					if (mCfg != null) {
						switch (event.getDeviceType()) {
						case DAM:
							location += mCfg.getDamPositionFromHandle(event.getHandle()) + " ";
							break;
						case IDAM:
							location += mCfg.getIDamPositionFromHandle(event.getHandle()) + " ";
							break;
						default:
						case CU:
							break;
						}
					}

					((DefaultTableModel) mTableLogs.getModel()).addRow(new Object[] {
							event.getDeviceType(), location, String.format("%08X", event.getUid()),
							event.getEventTag().getEventId(), event.getEventTag().getValueString(),
							event.getEventTag().getRtc()
					});
				}
			}
		});
	}

}
