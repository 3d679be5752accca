/*
 * Swing frame for in-house testing that lists IDAM and DAM devices, reads their measurements, RF
 * statistics and firmware version, and can flash newer firmware onto them. The frame registers
 * itself as the listener for mCu's discovery, connection, DAM-discovery and set-channel callbacks,
 * and starts a discovery at startup. Each device reported to onDiscoverDamsDeviceFound gets a
 * table row keyed by its 8-digit hex UID and is sent bmdamSetChannel; onBmdamSetChannel then waits
 * 2 s and starts getBmdamData on a worker thread. That worker polls 30 single packets, fills the
 * row's Values and RfResult cells through invokeLater, and may hand off to updateFirmware. While
 * any fetch or update is counted in mGetDataCount, new discoveries are dropped, and a 10 s per-UID
 * window after an update stops the same device from being flashed again.
 */
package com.ixnorel.bm4.test.bmdam.inhouse.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.system.DlgUpdate;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.IxnorelLookAndFeel;
import com.ixnorel.common.lib.JTableWithComponentCells;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * <p>
 * TestInhouse is a rough application for measuring IDAM and DAM characteristics and firmware versions.
 * </p>
 */
public class TestInhouse extends JFrame implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IDiscoverDams,
		Cu.IBmdamSetChannel {
	private static final long serialVersionUID = 343695107413231843L;

	/**
	 * Maps table column indexes to header titles. The eight real columns use indexes 0 to 7,
	 * matching the model's fixed count of 8, and any other index resolves to COL_UNDEFINED, whose
	 * title is empty.
	 */
	private enum Col {
		COL_NUM(0, "#"), COL_TYPE(1, "Type"), COL_ID(2, "ID"), COL_SERIAL(3, "Serial"), COL_VALUES(4, "Values"), COL_RF(
				5, "RF"), COL_REMOVE(6, "Remove"), COL_REFRESH(7, "Refresh"), COL_UNDEFINED(0xffff, "");

		private int mValue;
		private String mTitle;

		// Mapping
		private static TreeMap<Integer, Col> mMap;
		static {
			// Built once when the enum class loads; COL_UNDEFINED is stored as well, under key
			// 0xffff.
			mMap = new TreeMap<Integer, Col>();
			for (Col item : Col.values()) {
				mMap.put(new Integer(item.getValue()), item);
			}
		}

		private Col(int value, String title) {
			mValue = value;
			mTitle = title;
		}

		/**
		 * For example, lookup(5) returns COL_RF and lookup(9) returns COL_UNDEFINED, so callers
		 * never receive null.
		 */
		public static Col lookup(int value) {
			Col item = mMap.get(new Integer(value));
			if (item == null)
				return COL_UNDEFINED;
			return item;
		}

		public int getValue() {
			return mValue;
		}

		public String getTitle() {
			return mTitle;
		}
	}
	
	/**
	 * Raw values handed to mCu.setCuRfPaTable; in this class only PATABLE_P_10 (on connect and
	 * after each discovery) and PATABLE_N_10 (during a data fetch) are passed.
	 */
	private final int PATABLE_N_30 = 0x03;
	private final int PATABLE_N_20 = 0x17;
	private final int PATABLE_N_15 = 0x1d;
	private final int PATABLE_N_10 = 0x26;
	private final int PATABLE_N_06 = 0x37;
	private final int PATABLE_P_0 = 0x50;
	private final int PATABLE_P_5 = 0x86;
	private final int PATABLE_P_7 = 0xCD;
	private final int PATABLE_P_10 = 0xC5;
	
	// Parts
	private final Cu mCu;

	private JButton mBtnConnect;

	/**
	 * Rebuilt by onDiscoverCuStarted, filled by onDiscoverCuFound and copied into the combo box by
	 * onDiscoverCuFinished; it stays null until the first discovery starts.
	 */
	private List<Device> mDevices;
	private JComboBox<Device> mComboDevices;

	private JPanel pnlConnection;

	private JScrollPane mScrollTable;
	private JButton mBtnClearTable;

	private JButton mBtnSaveTable;
	private JTableWithComponentCells mTable;
	private DefaultTableModel mTableModel;

	/**
	 * Per-class user node; the CSV save chooser and the hex open chooser both use the key
	 * "KEY_LAST_PATH", so they share one remembered folder.
	 */
	private final Preferences mPrefs;
	private JProgressBar mProgressBar;

	private static final String CELL_SEPARATOR = ",";

	private JButton mBtnRefresh;

	private DlgUserData mDlgUserData;

	/**
	 * "#.##" prints at most two decimals and drops trailing zeros, so 3.456 becomes "3.46" and 3.0
	 * becomes "3".
	 */
	private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Day-month-year followed by hours, minutes and seconds with literal h, m and s suffixes;
	 * written only into the CSV "Time" row.
	 */
	private static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH'h'mm'm'ss's'");

	/**
	 * Shown in the window title and written into the CSV "SW version" row.
	 */
	private static Version SW_VERSION = new Version(1, 3);

	private JButton mBtnAutoUpdateIdam;
	private JButton mButtonAutoUpdateDam;

	/**
	 * Reference firmware descriptors. They are loaded from Info in the constructor and replaced
	 * when a custom hex file is picked; getBmdamData compares their version with the one a device
	 * reports.
	 */
	private static FwInfo sIdamFwInfo;
	private static FwInfo sDamFwInfo;

	/**
	 * Firmware images passed to updateFirmware for IDAM and DAM devices respectively; they are
	 * always kept in step with sIdamFwInfo and sDamFwInfo.
	 */
	private byte[] mAutoUpdateIdamFw = null;
	private byte[] mAutoUpdateDamFw = null;

	/**
	 * Time in ms until which mUidIgnoreUpdate is exempt from updating. onFinished sets it to now
	 * plus 10000, and each getBmdamData run resets it to 0 after reading it, so the exemption
	 * covers at most one fetch.
	 */
	long mTimerIgnoreUpdate = 0;
	long mUidIgnoreUpdate = 0;
	/**
	 * True from the moment an update starts until its onFinished callback; while it is set, both
	 * discovery and fetches treat every device as exempt from updating.
	 */
	boolean mIsUpdating = false;

	private JCheckBox mCheckBoxAutoUpdateFw;

	private JLabel mLblIdamFwInfo;

	private JLabel mLblDamFwInfo;

	/**
	 * Enabled only while the auto-update box is ticked. Unticking that box also clears this one,
	 * so forcing an update cannot happen without auto-update on.
	 */
	private JCheckBox mForceUpdate;

	/**
	 * Number of getBmdamData worker threads, and of firmware updates they started, still running;
	 * while above 0, onDiscoverDamsDeviceFound drops every discovery. Guarded by beginGetData,
	 * endGetData and isGetDataInProgress.
	 */
	private int mGetDataCount = 0;

	/**
	 * Combo-box entry wrapping a Com. toString prints "UID | name | connection", with the UID as
	 * at least 8 hex digits, e.g. 0x1A2B gives "00001A2B | ...".
	 */
	class Device {
		private final Com mCom;

		Device(Com com) {
			mCom = com;
		}

		@Override
		public String toString() {
			String text = "";
			text += String.format("%08X", mCom.getDescriptor().getUid());
			text += (" | ");
			text += (mCom.getDescriptor().getName());
			text += (" | ");
			text += (mCom.getConnectionName());
			return text;
		}

	}

	/**
	 * Content of the Values column. It holds the last PktTestIdamInfo or PktTestDamInfo for the
	 * row, and the save action reads mValues directly to decide which CSV block the row goes to.
	 */
	class Values {
		Object mValues = null;

		public Values() {
		}

		public Values(Object values) {
			mValues = values;
		}

		public void setValues(Object values) {
			mValues = values;
		}

		@Override
		public String toString() {
			// A valid IDAM packet renders as "I=<current>A,T=<temp>°C, <version>.<subrevision>",
			// and a DAM packet adds voltage and internal resistance; an invalid packet renders as
			// an empty cell.
			if (mValues != null) {
				if (mValues instanceof PktTestIdamInfo) {
					if (((PktTestIdamInfo) mValues).isValid() == false) {
						return "";
					}
					SampleDataIdam data = ((PktTestIdamInfo) mValues).getIdamInfo().getSampleDataIdam();
					String version = ((PktTestIdamInfo) mValues).getIdamInfo().getVersion().toString();
					String subRevision = ((PktTestIdamInfo) mValues).getIdamInfo().getSubrevision() + "";
					return String.format("I=%.1fA,T=%.1f°C, %s.%s", data.getCurrentActual(), data.getTemperatureActual(),
							version, subRevision);
				} else if (mValues instanceof PktTestDamInfo) {
					if (((PktTestDamInfo) mValues).isValid() == false) {
						return "";
					}
					
					SampleDataDam data = ((PktTestDamInfo) mValues).getDamInfo().getSampleDataDam();
					String version = ((PktTestDamInfo) mValues).getDamInfo().getVersion().toString();
					String subRevision = ((PktTestDamInfo) mValues).getDamInfo().getSubrevision() + "";
					return String.format("U=%.2fV,T=%.1f°C,R=%.1fmOhm, %s.%s", data.getVoltageActual(),
							data.getTemperatureActual(), data.getRiActual(), version, subRevision);
				} else {
					return mValues.toString();
				}
			}
			return "";
		}

		/**
		 * Replaces the packet with a freshly constructed one of the same class, so the row keeps
		 * its IDAM or DAM type; null or any other object is left unchanged.
		 */
		public void clear() {
			if (mValues instanceof PktTestIdamInfo) {
				mValues = new PktTestIdamInfo();
			} else if (mValues instanceof PktTestDamInfo) {
				mValues = new PktTestDamInfo();
			}
		}
	}

	/**
	 * RF statistics of one getBmdamData run for a row: averaged RSSI in each direction plus good
	 * and total packet counts. A red or green cell is drawn only once setValues has been called.
	 */
	class RfResult {
		private boolean mIsDataFilled = false;
		private int mRssiCuToBmdam = 0;
		private int mRssiBmDamToCu = 0;
		private int mGoodPackets = 0;
		private int mTotalPackets = 0;

		public RfResult() {
		}

		public void setValues(int rssiCuToBmdam, int rssiBmDamToCu, int goodPackets, int totalPackets) {
			mRssiCuToBmdam = rssiCuToBmdam;
			mRssiBmDamToCu = rssiBmDamToCu;
			mGoodPackets = goodPackets;
			mTotalPackets = totalPackets;
			mIsDataFilled = true;
		}

		/**
		 * Passes when at least 80 percent of packets were good, using integer percent. For
		 * example, 24 of 30 gives 80 and passes, while 23 of 30 gives 2300/30 = 76 and fails.
		 */
		public boolean isPass() {
			int percent;

			if (mIsDataFilled == false) {
				return false;
			}

			percent = 100 * mGoodPackets / mTotalPackets;
			if (percent < 80) {
				return false;
			}

			return true;
		}

		public boolean isDataFilled() {
			return mIsDataFilled;
		}

		/**
		 * Only lowers the flag. The getters keep returning the previous numbers, and the CSV
		 * export reads those getters without checking isDataFilled.
		 */
		public void clear() {
			mIsDataFilled = false;
		}

		public int getRssiCuToBmdam() {
			return mRssiCuToBmdam;
		}

		public int getRssiBmDamToCu() {
			return mRssiBmDamToCu;
		}

		public int getGoodPackets() {
			return mGoodPackets;
		}

		public int getTotalPackets() {
			return mTotalPackets;
		}

		@Override
		public String toString() {
			// A filled result reads like "RSSI [dBm]: -60 / -58, Pkts [Good/Total]: 28/30",
			// CU-to-device first; an unfilled one renders empty.
			String text;

			if (mIsDataFilled == false) {
				return "";
			}

			text = "";
			text += ("RSSI [dBm]: ");
			text += (mRssiCuToBmdam);
			text += (" / ");
			text += (mRssiBmDamToCu);
			text += (", Pkts [Good/Total]: ");
			text += (mGoodPackets);
			text += ("/");
			text += (mTotalPackets);

			return text;
		}
	}

	public static void main(String[] args) {
		// The look and feel is set before any component exists, so the whole frame is built with
		// it.
		IxnorelLookAndFeel.setAsCurrent();
		new TestInhouse().setVisible(true);
	}

	public TestInhouse() {
		// Create the preferences for saving and restoring user settings
		mPrefs = Preferences.userRoot().node(this.getClass().getName());

		mCu = new Cu();
		mCu.addListenerDiscover(this);
		mCu.addListenerConnection(this);
		mCu.addListenerDiscoverDams(this);
		mCu.addListenerBmdamSetChannel(this);
		mDlgUserData = new DlgUserData(this);

		// The firmware descriptors must be loaded before initComponents, because the two firmware
		// labels are created from their toString().
		sIdamFwInfo = Info.getIdamFwInfo();
		sDamFwInfo = Info.getDamFwInfo();
		mAutoUpdateIdamFw = Info.getIdamFw();
		mAutoUpdateDamFw = Info.getDamFw();

		// Components must exist before discover(), since the discovery callbacks enable and
		// disable mBtnRefresh, mComboDevices and mBtnConnect.
		initComponents();
		setTitle("In-house test " + SW_VERSION.toString());
		setMinimumSize(new Dimension(800, 600));

		// Run a discover at startup
		mCu.discover();
	}

	/**
	 * Builds two stacked panels: the connection row (device combo, Connect, Refresh) on top, and
	 * below it the stretching device table with its action row and the firmware labels.
	 */
	private void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 600, 0 };
		gridBagLayout.rowHeights = new int[] { 16, 400, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		pnlConnection = new JPanel();
		pnlConnection.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_pnlConnection = new GridBagConstraints();
		gbc_pnlConnection.insets = new Insets(0, 0, 5, 0);
		gbc_pnlConnection.fill = GridBagConstraints.BOTH;
		gbc_pnlConnection.gridx = 0;
		gbc_pnlConnection.gridy = 0;
		getContentPane().add(pnlConnection, gbc_pnlConnection);
		GridBagLayout gbl_pnlConnection = new GridBagLayout();
		gbl_pnlConnection.columnWidths = new int[4];
		gbl_pnlConnection.rowHeights = new int[2];
		gbl_pnlConnection.columnWeights = new double[] { 1.0, 0.0, 0.0, Double.MIN_VALUE };
		gbl_pnlConnection.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlConnection.setLayout(gbl_pnlConnection);

		mComboDevices = new JComboBox<Device>();
		GridBagConstraints gbc_mComboDevices = new GridBagConstraints();
		gbc_mComboDevices.fill = GridBagConstraints.BOTH;
		gbc_mComboDevices.insets = new Insets(0, 0, 0, 5);
		gbc_mComboDevices.gridx = 0;
		gbc_mComboDevices.gridy = 0;
		pnlConnection.add(mComboDevices, gbc_mComboDevices);

		mBtnConnect = new JButton("Connect");
		GridBagConstraints gbc_BtnConnect = new GridBagConstraints();
		gbc_BtnConnect.insets = new Insets(0, 0, 0, 5);
		gbc_BtnConnect.fill = GridBagConstraints.VERTICAL;
		gbc_BtnConnect.gridx = 1;
		gbc_BtnConnect.gridy = 0;
		pnlConnection.add(mBtnConnect, gbc_BtnConnect);

		mBtnRefresh = new JButton("Refresh");
		mBtnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mCu.discover();
			}
		});
		GridBagConstraints gbc_BtnRefresh = new GridBagConstraints();
		gbc_BtnRefresh.gridx = 2;
		gbc_BtnRefresh.gridy = 0;
		pnlConnection.add(mBtnRefresh, gbc_BtnRefresh);

		mBtnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnConnectClick();
			}
		});

		JPanel pnlDevices = new JPanel();
		pnlDevices.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Labels",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlDevices = new GridBagConstraints();
		gbc_pnlDevices.fill = GridBagConstraints.BOTH;
		gbc_pnlDevices.gridx = 0;
		gbc_pnlDevices.gridy = 1;
		getContentPane().add(pnlDevices, gbc_pnlDevices);
		GridBagLayout gbl_pnlDevices = new GridBagLayout();
		gbl_pnlDevices.columnWidths = new int[8];
		gbl_pnlDevices.rowHeights = new int[4];
		gbl_pnlDevices.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE };
		gbl_pnlDevices.rowWeights = new double[] { 1.0, 0.0, 0.0, Double.MIN_VALUE };
		pnlDevices.setLayout(gbl_pnlDevices);

		mScrollTable = new JScrollPane();
		mScrollTable.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mScrollTable.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagConstraints gbc_ScrollTable = new GridBagConstraints();
		gbc_ScrollTable.fill = GridBagConstraints.BOTH;
		gbc_ScrollTable.gridwidth = 7;
		gbc_ScrollTable.insets = new Insets(0, 0, 5, 0);
		gbc_ScrollTable.gridx = 0;
		gbc_ScrollTable.gridy = 0;
		pnlDevices.add(mScrollTable, gbc_ScrollTable);

		// Column count is fixed at 8 and titles come from Col, so each row Vector built in
		// addDeviceToTable must follow the Col order.
		mTableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			public String getColumnName(int columnIndex) {
				return Col.lookup(columnIndex).getTitle();
			}

			public int getColumnCount() {
				return 8;
			}
		};

		mTable = new JTableWithComponentCells();
		mTable.setRowHeight(32);
		mTable.setShowGrid(true);
		mScrollTable.setViewportView(mTable);
		mTable.setShowGrid(true);
		mTable.setModel(mTableModel);
		// Component cell values (the per-row Remove and Refresh buttons) are drawn as themselves,
		// and anything else is drawn as a new opaque JLabel of its toString(). Rows alternate
		// white and light lavender, and the RF column turns red or green once its result is
		// filled.
		mTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			private final Color COLOR_EVEN_ROWS = Color.WHITE;
			private final Color COLOR_ODD_ROWS = new Color(248, 248, 255);

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component component;

				if (value instanceof Component) {
					component = (Component) value;

					if (component instanceof JButton) {
						// Otherwise JButton's are painted differently
						((JButton) component).setOpaque(true);
					}
				} else {
					component = new JLabel(value.toString());
					// Otherwise the background color will be ignored.
					((JLabel) component).setOpaque(true);
				}

				component.setBackground(Color.WHITE);
				if (row % 2 == 0) {
					component.setBackground(COLOR_EVEN_ROWS);
				} else {
					component.setBackground(COLOR_ODD_ROWS);
				}

				// Handle custom color
				try {
					// Only the RF column gets custom colouring. Any exception, such as a failed
					// cast, is printed and the cell is still returned with its row colour.
					switch (Col.lookup(column)) {
					case COL_RF:
						RfResult rfResult;

						rfResult = ((RfResult) value);
						if (rfResult != null && rfResult.isDataFilled()) {
							if (rfResult.isPass() == false) {
								component.setBackground(Color.RED);
							} else {
								component.setBackground(Color.GREEN);
							}
						}

						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return component;
			}
		});

		// Minimum and preferred widths per column; the horizontal scrollbar is disabled, so these
		// minimums bound how far the table can shrink.
		mTable.getColumnModel().getColumn(Col.COL_NUM.getValue()).setMinWidth(50);
		mTable.getColumnModel().getColumn(Col.COL_NUM.getValue()).setWidth(50);

		mTable.getColumnModel().getColumn(Col.COL_TYPE.getValue()).setMinWidth(60);
		mTable.getColumnModel().getColumn(Col.COL_TYPE.getValue()).setWidth(60);

		mTable.getColumnModel().getColumn(Col.COL_ID.getValue()).setMinWidth(60);
		mTable.getColumnModel().getColumn(Col.COL_ID.getValue()).setWidth(60);

		mTable.getColumnModel().getColumn(Col.COL_SERIAL.getValue()).setMinWidth(100);
		mTable.getColumnModel().getColumn(Col.COL_SERIAL.getValue()).setWidth(120);

		mTable.getColumnModel().getColumn(Col.COL_VALUES.getValue()).setMinWidth(200);
		mTable.getColumnModel().getColumn(Col.COL_VALUES.getValue()).setWidth(280);

		mTable.getColumnModel().getColumn(Col.COL_RF.getValue()).setMinWidth(200);
		mTable.getColumnModel().getColumn(Col.COL_RF.getValue()).setWidth(280);

		mTable.getColumnModel().getColumn(Col.COL_REMOVE.getValue()).setMinWidth(100);
		mTable.getColumnModel().getColumn(Col.COL_REMOVE.getValue()).setWidth(100);

		mTable.getColumnModel().getColumn(Col.COL_REFRESH.getValue()).setMinWidth(100);
		mTable.getColumnModel().getColumn(Col.COL_REFRESH.getValue()).setWidth(100);

		mBtnClearTable = new JButton("Clear");
		mBtnClearTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result;

				// Only the rows are cleared. A fetch still running finds no row with its UID when
				// its invokeLater updates run, so those updates do nothing.
				result = JOptionPane.showConfirmDialog(TestInhouse.this, "Remove all the labels from the table?");
				if (result == JOptionPane.YES_OPTION) {
					mTableModel.getDataVector().clear();
					mTableModel.fireTableDataChanged();
				}
			}
		});
		GridBagConstraints gbc_BtnClearTable = new GridBagConstraints();
		gbc_BtnClearTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnClearTable.anchor = GridBagConstraints.WEST;
		gbc_BtnClearTable.insets = new Insets(0, 0, 5, 5);
		gbc_BtnClearTable.gridx = 0;
		gbc_BtnClearTable.gridy = 1;
		pnlDevices.add(mBtnClearTable, gbc_BtnClearTable);

		mBtnSaveTable = new JButton("Save");
		mBtnSaveTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Saves the table as CSV. The user-data dialog comes first and cancelling it
				// aborts; rows are then split into IDAM and DAM lists, a file name is proposed,
				// and one line per index is written.
				int count;
				List<String> idamIds;
				List<String> idamSerial;
				List<PktTestIdamInfo> pktIdamInfo;
				List<RfResult> pktIdamRfResult;
				List<String> damIds;
				List<String> damSerial;
				List<PktTestDamInfo> pktDamInfo;
				String strAutoFileName;
				File file;
				List<RfResult> pktDamRfResult;

				// Show data entry dialog
				if (mDlgUserData.showDialog() == false) {
					return;
				}

				// Extract data
				idamIds = new ArrayList<String>();
				idamSerial = new ArrayList<String>();
				pktIdamInfo = new ArrayList<PktTestIdamInfo>();
				pktIdamRfResult = new ArrayList<RfResult>();
				damIds = new ArrayList<String>();
				damSerial = new ArrayList<String>();
				pktDamInfo = new ArrayList<PktTestDamInfo>();
				pktDamRfResult = new ArrayList<RfResult>();
				// The four lists of each type are appended together, so they always have equal
				// sizes; rows whose Values hold neither packet class are left out of the export.
				for (int i = 0; i < mTableModel.getRowCount(); i++) {
					String id;
					String serial;
					Object values;

					id = mTableModel.getValueAt(i, Col.COL_ID.getValue()).toString();
					serial = mTableModel.getValueAt(i, Col.COL_SERIAL.getValue()).toString();
					values = ((Values) mTableModel.getValueAt(i, Col.COL_VALUES.getValue())).mValues;
					if (values instanceof PktTestIdamInfo) {
						idamIds.add(id);
						idamSerial.add(serial);
						pktIdamInfo.add((PktTestIdamInfo) values);
						pktIdamRfResult.add((RfResult) mTableModel.getValueAt(i, Col.COL_RF.getValue()));
					} else if (values instanceof PktTestDamInfo) {
						damIds.add(id);
						damSerial.add(serial);
						pktDamInfo.add((PktTestDamInfo) values);
						pktDamRfResult.add((RfResult) mTableModel.getValueAt(i, Col.COL_RF.getValue()));
					}
				}

				// Ask for a re-visitable filename for saving the file
				strAutoFileName = "";
				// Produces names like "<date>-Order_123-4IDAM-2DAM", with the date as yyyy-MM-dd;
				// the chooser adds or filters the csv extension.
				strAutoFileName += DATE_FORMAT.format(new Date());
				strAutoFileName += ("-");
				strAutoFileName += ("Order_");
				strAutoFileName += (mDlgUserData.getOrderNumber());
				strAutoFileName += ("-");
				strAutoFileName += (idamIds.size() + "IDAM");
				strAutoFileName += ("-");
				strAutoFileName += (damIds.size() + "DAM");

				// Open file save dialog
				file = FileChooser.saveFile(TestInhouse.this, mPrefs, "KEY_LAST_PATH",
						"Comma Separated File file", "csv", strAutoFileName);
				if (file == null) {
					return;
				}

				FileWriter fileWriter = null;
				try {
					String line;
					String id;
					PktTestIdamInfo pkt;
					RfResult rfResult;

					fileWriter = new FileWriter(file);

					// Find maximum value count
					count = idamIds.size();
					if (count < damIds.size()) {
						count = damIds.size();
					}
					if (count < 6) {
						count = 6;
					}

					// Create header
					fileWriter
							.write(("Name,Value,,IDAM #,ID,SERIAL,Type,FW,I,T,RSSI FROM CU,RSSI TO CU,GOOD PKTS,TOTAL PKTS,,DAM #,ID,SERIAL,Type,FW,U,T,R,RSSI FROM CU,RSSI TO CU,GOOD PKTS,TOTAL PKTS,\r\n"));

					// Flat data and send to file
					for (int i = 0; i < count; i++) {
						line = "";

						// Summary
						switch (i) {
						case 0:
							line += "Time" + CELL_SEPARATOR;
							line += DATE_TIME_FORMAT.format(new Date()) + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;
						case 1:
							line += "SW version" + CELL_SEPARATOR;
							line += SW_VERSION + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;
						case 2:
							line += "Order number" + CELL_SEPARATOR;
							line += mDlgUserData.getOrderNumber() + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;
						case 3:
							line += "IDAM count" + CELL_SEPARATOR;
							line += idamIds.size() + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;
						case 4:
							line += "DAM count" + CELL_SEPARATOR;
							line += damIds.size() + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;

						case 5:
							line += "Operator" + CELL_SEPARATOR;
							line += mDlgUserData.getOperator() + CELL_SEPARATOR;
							line += (CELL_SEPARATOR);
							break;

						default:
							line += (CELL_SEPARATOR);
							line += (CELL_SEPARATOR);
							line += (CELL_SEPARATOR);
							break;
						}

						// IDAM
						id = "";
						String serial = "";
						pkt = null;
						rfResult = null;
						// Past the end of the shorter list, get(i) throws and the exception is
						// swallowed, leaving null so the block is written as empty cells.
						try {
							// Value lists have different sizes
							id = idamIds.get(i);
							serial = idamSerial.get(i);
							pkt = (pktIdamInfo.get(i));
							rfResult = (pktIdamRfResult.get(i));
						} catch (Exception e2) {
						}
						if (pkt != null) {
							line += (i + 1) + CELL_SEPARATOR;// Column index, starting from 1
							// The ="..." form makes spreadsheet programs treat the hex ID as text,
							// keeping leading zeros such as in 00001A2B.
							line += "=\"" + id + "\"" + CELL_SEPARATOR;// Force Excel to recognize cell as TEXT
							line += (serial) + CELL_SEPARATOR;
							if (pkt.isValid()) {
								line += (pkt.getIdamInfo().getIdamType()) + CELL_SEPARATOR;
								line += (pkt.getIdamInfo().getVersion()) + "." + pkt.getIdamInfo().getSubrevision()
										+ CELL_SEPARATOR;

								line += (DECIMAL_FORMAT.format(pkt.getIdamInfo().getSampleDataIdam().getCurrentActual()))
										+ CELL_SEPARATOR;
								line += (DECIMAL_FORMAT
										.format(pkt.getIdamInfo().getSampleDataIdam().getTemperatureActual()))
										+ CELL_SEPARATOR;
							} else {
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
							}
						} else {
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
						}

						// Written whenever the row has an RfResult, regardless of isDataFilled, so
						// a device that was never measured exports zeros or its last cleared
						// values.
						if (rfResult != null) {
							line += (rfResult.getRssiCuToBmdam()) + CELL_SEPARATOR;
							line += (rfResult.getRssiBmDamToCu()) + CELL_SEPARATOR;
							line += (rfResult.getGoodPackets()) + CELL_SEPARATOR;
							line += (rfResult.getTotalPackets()) + CELL_SEPARATOR;
						} else {
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
						}

						// Separator
						line += (CELL_SEPARATOR);

						// DAM
						id = "";
						serial = "";
						PktTestDamInfo damPkt = null;
						rfResult = null;
						try {
							// Value lists have different sizes
							id = damIds.get(i);
							serial = damSerial.get(i);
							damPkt = (pktDamInfo.get(i));
							rfResult = (pktDamRfResult.get(i));
						} catch (Exception e2) {
						}
						if (damPkt != null) {
							line += (i + 1) + CELL_SEPARATOR;// Column index, starting from 1
							line += "=\"" + id + "\"" + CELL_SEPARATOR;
							line += (serial) + CELL_SEPARATOR;

							if (damPkt.isValid()) {
								line += (damPkt.getDamInfo().getDamType()) + CELL_SEPARATOR;
								line += (damPkt.getDamInfo().getVersion()) + "." + damPkt.getDamInfo().getSubrevision()
										+ CELL_SEPARATOR;

								line += (DECIMAL_FORMAT
										.format(damPkt.getDamInfo().getSampleDataDam().getVoltageActual()))
										+ CELL_SEPARATOR;
								line += (DECIMAL_FORMAT
										.format(damPkt.getDamInfo().getSampleDataDam().getTemperatureActual()))
										+ CELL_SEPARATOR;
								line += (DECIMAL_FORMAT.format(damPkt.getDamInfo().getSampleDataDam().getRiActual()))
										+ CELL_SEPARATOR;
							} else {
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
								line += CELL_SEPARATOR;
							}
						} else {
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
						}

						if (rfResult != null) {
							line += (rfResult.getRssiCuToBmdam()) + CELL_SEPARATOR;
							line += (rfResult.getRssiBmDamToCu()) + CELL_SEPARATOR;
							line += (rfResult.getGoodPackets()) + CELL_SEPARATOR;
							line += (rfResult.getTotalPackets()) + CELL_SEPARATOR;
						} else {
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
							line += CELL_SEPARATOR;
						}

						// End of line
						line += "\r\n";

						// Store
						fileWriter.write(line);
					}

					// Close file
					fileWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e3) {
						}
						file.delete();
					}
					JOptionPane.showMessageDialog(TestInhouse.this, "Unable to save the file", "Error",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});
		GridBagConstraints gbc_BtnSaveTable = new GridBagConstraints();
		gbc_BtnSaveTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnSaveTable.insets = new Insets(0, 0, 5, 5);
		gbc_BtnSaveTable.gridx = 1;
		gbc_BtnSaveTable.gridy = 1;
		pnlDevices.add(mBtnSaveTable, gbc_BtnSaveTable);

		mProgressBar = new JProgressBar();
		mProgressBar.setVisible(false);

		mBtnAutoUpdateIdam = new JButton("Select custom IDAM firmware");
		// A cancelled or rejected file leaves the current image untouched. Otherwise both the
		// image and its descriptor are replaced, so later automatic updates compare against and
		// flash the custom file.
		mBtnAutoUpdateIdam.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				byte[] fw = openFirmwareFile(DeviceType.IDAM);
				if (fw == null) {
					// Keep the current firmware
					return;
				}
				mAutoUpdateIdamFw = fw;
				sIdamFwInfo = new FwInfo();
				sIdamFwInfo.initFromByteBuffer(mAutoUpdateIdamFw, 0x10C, 0x08001000L);

				mLblIdamFwInfo.setText(sIdamFwInfo.toString());
			}
		});
		GridBagConstraints gbc_BtnAutoUpdateIdam = new GridBagConstraints();
		gbc_BtnAutoUpdateIdam.fill = GridBagConstraints.HORIZONTAL;
		gbc_BtnAutoUpdateIdam.insets = new Insets(0, 0, 5, 5);
		gbc_BtnAutoUpdateIdam.gridx = 2;
		gbc_BtnAutoUpdateIdam.gridy = 1;
		pnlDevices.add(mBtnAutoUpdateIdam, gbc_BtnAutoUpdateIdam);

		mButtonAutoUpdateDam = new JButton("Select custom DAM firmware");
		mButtonAutoUpdateDam.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				byte[] fw = openFirmwareFile(DeviceType.DAM);
				if (fw == null) {
					// Keep the current firmware
					return;
				}
				mAutoUpdateDamFw = fw;

				sDamFwInfo = new FwInfo();
				sDamFwInfo.initFromByteBuffer(mAutoUpdateDamFw, 0x10C, 0x08001000L);

				mLblDamFwInfo.setText(sDamFwInfo.toString());
			}
		});
		GridBagConstraints gbc_ButtonAutoUpdateDam = new GridBagConstraints();
		gbc_ButtonAutoUpdateDam.fill = GridBagConstraints.HORIZONTAL;
		gbc_ButtonAutoUpdateDam.insets = new Insets(0, 0, 5, 5);
		gbc_ButtonAutoUpdateDam.gridx = 3;
		gbc_ButtonAutoUpdateDam.gridy = 1;
		pnlDevices.add(mButtonAutoUpdateDam, gbc_ButtonAutoUpdateDam);

		mCheckBoxAutoUpdateFw = new JCheckBox("Enable automatic firmware update");
		// Keeps "Force update" usable only while automatic update is ticked, and clears it when
		// automatic update is switched off.
		mCheckBoxAutoUpdateFw.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (mCheckBoxAutoUpdateFw.isSelected()) {
					mForceUpdate.setEnabled(true);
				} else {
					mForceUpdate.setSelected(false);
					mForceUpdate.setEnabled(false);
				}
			}
		});
		GridBagConstraints gbc_CheckBoxAutoUpdateFw = new GridBagConstraints();
		gbc_CheckBoxAutoUpdateFw.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxAutoUpdateFw.gridx = 4;
		gbc_CheckBoxAutoUpdateFw.gridy = 1;
		pnlDevices.add(mCheckBoxAutoUpdateFw, gbc_CheckBoxAutoUpdateFw);

		mForceUpdate = new JCheckBox("Force update");
		mForceUpdate.setEnabled(false);
		GridBagConstraints gbc_ForceUpdate = new GridBagConstraints();
		gbc_ForceUpdate.insets = new Insets(0, 0, 5, 5);
		gbc_ForceUpdate.gridx = 5;
		gbc_ForceUpdate.gridy = 1;
		pnlDevices.add(mForceUpdate, gbc_ForceUpdate);
		GridBagConstraints gbc_ProgressBar = new GridBagConstraints();
		gbc_ProgressBar.insets = new Insets(0, 0, 5, 0);
		gbc_ProgressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressBar.gridx = 6;
		gbc_ProgressBar.gridy = 1;
		pnlDevices.add(mProgressBar, gbc_ProgressBar);

		mLblIdamFwInfo = new JLabel(sIdamFwInfo.toString());
		GridBagConstraints gbc_LblIdamFwInfo = new GridBagConstraints();
		gbc_LblIdamFwInfo.insets = new Insets(0, 16, 0, 16);
		gbc_LblIdamFwInfo.gridx = 2;
		gbc_LblIdamFwInfo.gridy = 2;
		pnlDevices.add(mLblIdamFwInfo, gbc_LblIdamFwInfo);

		mLblDamFwInfo = new JLabel(sDamFwInfo.toString());
		GridBagConstraints gbc_LblDamFwInfo = new GridBagConstraints();
		gbc_LblDamFwInfo.insets = new Insets(0, 16, 0, 16);
		gbc_LblDamFwInfo.gridx = 3;
		gbc_LblDamFwInfo.gridy = 2;
		pnlDevices.add(mLblDamFwInfo, gbc_LblDamFwInfo);

		setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * The button caption doubles as the connection state: "Connect" connects the selected entry,
	 * and any other caption disconnects. Nothing selected makes the click a no-op.
	 */
	private void onBtnConnectClick() {
		if (mBtnConnect.getText().compareToIgnoreCase("Connect") == 0) {
			if (mComboDevices.getSelectedItem() == null) {
				return;
			}
			mCu.connect(((Device) mComboDevices.getSelectedItem()).mCom);
		} else {
			mCu.disconnect();
		}
	}

	/**
	 * On connect, starts DAM discovery, shows the indeterminate progress bar and sets the PA table
	 * to PATABLE_P_10; on disconnect, it only restores the caption and hides the bar.
	 */
	private void setConnectionState(boolean connected) {
		if (connected) {
			mBtnConnect.setText("Disconnect");
			mCu.discoverDamStart();
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisible(true);
			mCu.setCuRfPaTable(PATABLE_P_10, 0);
		} else {
			mBtnConnect.setText("Connect");
			mProgressBar.setVisible(false);
		}
	}

	/**
	 * Masks to 32 bits before formatting, e.g. -1L gives "FFFFFFFF" and 0x1A2B gives "00001A2B".
	 * This string is the row key every table lookup compares against.
	 */
	private String getUidString(long uid) {
		return String.format("%08X", uid & 0xffffffffL);
	}

	/**
	 * Deferred so the scrollbar maximum already includes the row just added.
	 */
	private void setTableScrollToBottom() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mScrollTable.getVerticalScrollBar().setValue(mScrollTable.getVerticalScrollBar().getMaximum());
			}
		});
	}

	/**
	 * Appends one row whose elements follow Col order 0 to 7. Its Remove and Refresh buttons
	 * capture this row and the UID.
	 */
	private void addDeviceToTable(final BmdamType type, final Values values, final RfResult rfResult,
			final long uid, final String serial) {
		Vector<Object> row;

		row = new Vector<Object>();

		// The # cell is the 1-based row count at insertion; the Remove handler renumbers all rows
		// afterwards.
		row.addElement("" + (mTableModel.getRowCount() + 1));
		row.addElement(type);
		row.addElement(getUidString(uid));
		row.addElement(serial);
		row.addElement(values);
		row.addElement(rfResult);

		// Remove button
		JButton btnRemove = new JButton("Remove");
		row.addElement(btnRemove);
		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Vector.remove uses equals, which compares elements; since the row holds its own
				// button instances, only this row matches. Editing is stopped so no editor stays
				// bound to a shifted row.
				if (mTableModel.getDataVector().remove(row)) {
					mTableModel.fireTableDataChanged();
					if (mTable.isEditing()) {
						mTable.getCellEditor().stopCellEditing();
					}
					for (int i = 0; i < mTableModel.getRowCount(); i++) {
						mTableModel.setValueAt("" + (i + 1), i, Col.COL_NUM.getValue());
					}
					mTableModel.fireTableDataChanged();
				}
			}
		});

		// Refresh button
		JButton btnRefresh = new JButton("Refresh");
		row.addElement(btnRefresh);
		btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears Values and RF on every row with this UID, duplicates included, before
				// asking for a new measurement; the new fetch itself starts in onBmdamSetChannel.
				String strId;
				strId = getUidString(uid);
				for (int i = 0; i < mTableModel.getRowCount(); i++) {
					if (strId.compareTo((String) mTableModel.getValueAt(i, Col.COL_ID.getValue())) == 0) {
						((Values) mTableModel.getValueAt(i, Col.COL_VALUES.getValue())).clear();
						mTableModel.fireTableCellUpdated(i, Col.COL_VALUES.getValue());
						((RfResult) mTableModel.getValueAt(i, Col.COL_RF.getValue())).clear();
						mTableModel.fireTableCellUpdated(i, Col.COL_RF.getValue());
					}
				}
				mCu.bmdamSetChannel(uid, 0);// this will trigger the data refresh
			}
		});

		mTableModel.addRow(row);
		setTableScrollToBottom();
	}

	/**
	 * Runs a measurement on a new thread. The counter is raised before the thread starts and
	 * lowered after internalRun returns, so discoveries are blocked for the whole fetch.
	 */
	void getBmdamData(final DeviceType type, int retries, final long uid) {
		final AtomicInteger intRetries = new AtomicInteger(retries);

		beginGetData();
		new Thread(new Runnable() {
			private void internalRun() {
				int rssiCuToBmdamAccumulator = 0;
				int rssiBmDamToCuAccumulator = 0;
				int goodPackets = 0;
				int totalPackets = 0;
				boolean isIgnoreUpdate;
				long ms;

				// Ignore update?
				ms = System.currentTimeMillis();
				// Read once per run: a device is exempt while an update is running or within the
				// 10 s window for its UID. Zeroing the timer means the window only protects the
				// first fetch that follows.
				isIgnoreUpdate = mIsUpdating
						|| (ms < mTimerIgnoreUpdate && mUidIgnoreUpdate == uid);
				mTimerIgnoreUpdate = 0;

				// Set RF power
				mCu.setCuRfPaTable(PATABLE_N_10, 0);

				// decrementAndGet before the test gives exactly `retries` passes, e.g. 30 requests
				// for 30; totalPackets counts each pass, including those with no reply.
				while (intRetries.decrementAndGet() >= 0) {

					QuietWrapper.sleep(10);

					switch (type) {
					case IDAM:
						boolean isUpdate;
						String strId;

						// Get IDAM info
						PktTestIdamInfo info = mCu.getTestIdamInfoSinglePacket(uid);
						if (info != null) {

							// Check if IDAM need to be updated
							isUpdate = mForceUpdate.isSelected();
							if (mCheckBoxAutoUpdateFw.isSelected()) {
								// Compute version number
								int installedFwNumber = (info.getIdamInfo().getVersion().getVersionHi() & 0xff) << 8;
								installedFwNumber += (info.getIdamInfo().getVersion().getVersionLo() & 0xff) << 0;
								int bundledFwNumber = (sIdamFwInfo.getVersion().getVersionHi() & 0xff) << 8;
								bundledFwNumber += (sIdamFwInfo.getVersion().getVersionLo() & 0xff) << 0;

								// Compare and trigger the update
								if (bundledFwNumber > installedFwNumber) {
									isUpdate = true;
								}
							}
							// The update path raises the counter a second time; onFinished sets
							// the 10 s window for this UID, restarts DAM discovery, clears
							// mIsUpdating and releases that extra count.
							if (isUpdate && (isIgnoreUpdate == false)) {
								// Update this device
								System.out.println("Updating IDAM");
								mIsUpdating = true;
								beginGetData();
								updateFirmware(new DlgUpdate.IDlgUpdate() {
									@Override
									public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
										mTimerIgnoreUpdate = System.currentTimeMillis() + (10 * 1000);
										mUidIgnoreUpdate = uid;
										mCu.discoverDamStart();
										mIsUpdating = false;
										endGetData();
									}

								}, uid, DeviceType.IDAM, mAutoUpdateIdamFw);
								// Returning here skips the RSSI store; the fetch counts as
								// running until onFinished.
								return;// Abort the loop, firmware will be updated
							} else {
								// Write new values
								strId = getUidString(uid);
								final String idamRowId = strId;
								// Table changes are posted to the event thread. Each good reply
								// replaces the cell packet, so the row ends up showing the last
								// reading.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										for (int i = 0; i < mTableModel.getRowCount(); i++) {
											if (idamRowId.compareTo((String) mTableModel.getValueAt(i, Col.COL_ID.getValue())) == 0) {
												((Values) mTableModel.getValueAt(i, Col.COL_VALUES.getValue()))
														.setValues(info);
												mTableModel.fireTableCellUpdated(i, Col.COL_VALUES.getValue());
											}
										}
									}
								});

								// Do RSSI calc
								rssiCuToBmdamAccumulator += info.getIdamInfo().getRssiCuToDam();
								rssiBmDamToCuAccumulator += info.getRfHeader().getRssi();
								goodPackets++;
							}
						} else {
							// A missing reply only adds to totalPackets, lowering the good ratio
							// that isPass checks.
							System.out.println("onIdamInfoReceived: null " + totalPackets);
						}
						break;
					case DAM:
						// Get DAM info
						PktTestDamInfo damInfo = mCu.getTestDamInfoSinglePacket(uid);
						if (damInfo != null) {
							// Check if DAM need to be updated
							isUpdate = mForceUpdate.isSelected();
							if (mCheckBoxAutoUpdateFw.isSelected()) {
								// Compute version number
								int installedFwNumber = (damInfo.getDamInfo().getVersion().getVersionHi() & 0xff) << 8;
								installedFwNumber += (damInfo.getDamInfo().getVersion().getVersionLo() & 0xff) << 0;
								int bundledFwNumber = (sDamFwInfo.getVersion().getVersionHi() & 0xff) << 8;
								bundledFwNumber += (sDamFwInfo.getVersion().getVersionLo() & 0xff) << 0;

								// Compare and trigger the update
								if (bundledFwNumber > installedFwNumber) {
									isUpdate = true;
								}
							}
							if (isUpdate && (isIgnoreUpdate == false)) {
								// Update this device
								System.out.println("Updating DAM");
								mIsUpdating = true;
								beginGetData();
								updateFirmware(new DlgUpdate.IDlgUpdate() {
									@Override
									public void onFinished(ComPacket.RESULT error, boolean isCloseDeteced) {
										mTimerIgnoreUpdate = System.currentTimeMillis() + (10 * 1000);
										mUidIgnoreUpdate = uid;
										mCu.discoverDamStart();
										mIsUpdating = false;
										endGetData();
									}

								}, uid, DeviceType.DAM, mAutoUpdateDamFw);
								return;// Abort the loop, firmware will be updated
							} else {

								// Write new values
								strId = getUidString(uid);
								final String damRowId = strId;
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										for (int i = 0; i < mTableModel.getRowCount(); i++) {
											if (damRowId.compareTo((String) mTableModel.getValueAt(i, Col.COL_ID.getValue())) == 0) {
												((Values) mTableModel.getValueAt(i, Col.COL_VALUES.getValue()))
														.setValues(damInfo);
												mTableModel.fireTableCellUpdated(i, Col.COL_VALUES.getValue());
											}
										}
									}
								});

								// Do RSSI calc
								rssiCuToBmdamAccumulator += damInfo.getDamInfo().getRssiCuToDam();
								rssiBmDamToCuAccumulator += damInfo.getRfHeader().getRssi();
								goodPackets++;
							}
						} else {
							System.out.println("onDamInfoReceived: null " + totalPackets);
						}
						break;

					default:
						break;
					}
					totalPackets++;
				}

				// Store RSSI
				final String strId = getUidString(uid);
				final int rssiCuToBmdamTotal = rssiCuToBmdamAccumulator;
				final int rssiBmDamToCuTotal = rssiBmDamToCuAccumulator;
				final int goodCount = goodPackets;
				final int totalCount = totalPackets;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < mTableModel.getRowCount(); i++) {
							if (strId.compareTo((String) mTableModel.getValueAt(i, Col.COL_ID.getValue())) == 0) {
								if (goodCount > 0) {
									((RfResult) mTableModel.getValueAt(i, Col.COL_RF.getValue())).setValues(
											rssiCuToBmdamTotal / goodCount, rssiBmDamToCuTotal / goodCount,
											goodCount, totalCount);
								} else {
									((RfResult) mTableModel.getValueAt(i, Col.COL_RF.getValue())).setValues(-200, -200,
											goodCount, totalCount);
								}
								mTableModel.fireTableCellUpdated(i, Col.COL_RF.getValue());
							}
						}
					}
				});

			}

			@Override
			public void run() {
				internalRun();
				endGetData();
			}
		}, "Get data").start();
	}

	/**
	 * Synchronized because fetch threads, update callbacks and discovery callbacks all touch the
	 * counter.
	 */
	private synchronized void beginGetData() {
		mGetDataCount++;
	}

	private synchronized void endGetData() {
		mGetDataCount--;
	}

	private synchronized boolean isGetDataInProgress() {
		return mGetDataCount > 0;
	}

	/**
	 * Returns the type of the first row with this UID, or null when no row has it, e.g. after
	 * Remove or Clear.
	 */
	BmdamType getDeviceTypeByUid(long uid) {
		String strId;

		strId = getUidString(uid);
		for (int i = 0; i < mTableModel.getRowCount(); i++) {
			if (strId.compareTo((String) mTableModel.getValueAt(i, Col.COL_ID.getValue())) == 0) {
				return (BmdamType) mTableModel.getValueAt(i, Col.COL_TYPE.getValue());
			}
		}

		return null;
	}

	/**
	 * Reads an Intel HEX file into a byte image, then rejects it unless its length is between 276
	 * and 29696 and its FwInfo is valid and names the requested device type. Any rejection or a
	 * missing file returns null, and callers keep their current firmware.
	 */
	private byte[] openFirmwareFile(DeviceType deviceType) {
		File file;
		byte fw[];

		// Open file dialog
		file = FileChooser.openFile(TestInhouse.this, mPrefs, "KEY_LAST_PATH", "Intel HEX", "hex");
		if (file == null) {
			return null;
		}

		try {
			FileInputStream stream = new FileInputStream(file);
			try {
				// The same base address and offset are later used when building FwInfo from the
				// image, both here and in the custom-firmware buttons.
				fw = DataConvert.intelHexToByteArray(stream, 0x08001000L, 29696L);
			} finally {
				try {
					stream.close();
				} catch (IOException e1) {
				}
			}
			if (fw.length < 276 || fw.length > 29696) {
				JOptionPane.showMessageDialog(TestInhouse.this, "Invalid firmware file", "Error",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}

			// Check format
			FwInfo fwInfo = new FwInfo();
			fwInfo.initFromByteBuffer(fw, 0x10C, 0x08001000L);
			if (fwInfo.isValid() == false || fwInfo.getDeviceType() != deviceType) {
				JOptionPane.showMessageDialog(TestInhouse.this, "Invalid firmware file", "Error",
						JOptionPane.ERROR_MESSAGE);
				return null;
			}

			return fw;
		} catch (FileNotFoundException e) {
			return null;
		}

	}

	/**
	 * Runs DlgUpdate.updateDevice on its own named thread; the caller learns the outcome only
	 * through listener.onFinished.
	 */
	private void updateFirmware(final DlgUpdate.IDlgUpdate listener, final long uid, final DeviceType deviceType,
			final byte[] firmware) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Open the dialog
				DlgUpdate dlg;
				dlg = new DlgUpdate(SwingUtilities.getWindowAncestor(TestInhouse.this), false);
				dlg.updateDevice(listener, mCu, TestInhouse.this, deviceType.toString() + " "
						+ String.format("%08X", uid), deviceType, uid, firmware);
			}
		}, "Update " + deviceType.toString() + String.format("%08X", uid)).start();
	}

	/**
	 * Controls stay disabled while a discovery runs, and a fresh list is started so results of an
	 * earlier run are dropped.
	 */
	@Override
	public void onDiscoverCuStarted() {
		mBtnRefresh.setEnabled(false);
		mComboDevices.setEnabled(false);
		mBtnConnect.setEnabled(false);
		mDevices = new ArrayList<Device>();
	}

	@Override
	public void onDiscoverCuFound(Com com) {
		Device device;

		device = new Device(com);
		mDevices.add(device);
		System.out.println("Found " + device);
	}

	@Override
	public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor) {
	}

	@Override
	public void onDiscoverCuFinished() {
		mBtnRefresh.setEnabled(true);
		mComboDevices.setEnabled(true);
		mBtnConnect.setEnabled(true);
		// The combo model is replaced as a whole, so the previous selection is lost.
		mComboDevices.setModel(new DefaultComboBoxModel<Device>(mDevices.toArray(new Device[0])));
	}

	@Override
	public void onConnectionCu(Com com, boolean connected) {
		// Both connection callbacks go through setConnectionState, so caption, progress bar and
		// DAM discovery change together.
		setConnectionState(connected);
	}

	@Override
	public void onConnectionCuStatusUpdate(StatusCu status) {
	}

	@Override
	public void onConnectionCuDisconnected(Com com) {
		setConnectionState(false);
	}

	@Override
	public void onDiscoverDamsStartCompleted(ComPacket.RESULT error) {
	}

	@Override
	public void onDiscoverDamsInterrupted(ComPacket.RESULT error) {
	}

	@Override
	public void onDiscoverDamsStopCompleted(ComPacket.RESULT error) {
	}

	/**
	 * Drops every discovery while a fetch or update is counted. Otherwise, unless the UID is
	 * inside its ignore window, adds a row (after a confirmation if the UID is already listed). It
	 * then waits 500 ms, restores the PA table and sets channel 0 on the device.
	 */
	@Override
	public void onDiscoverDamsDeviceFound(DeviceType type, BmdamType bmDamType, long uid, String serial) {
		String strUid;
		boolean isIgnoreUpdate;
		long ms;

		System.out.println(String.format("%s  %s %s found", getUidString(uid), bmDamType.toString(), serial));

		if (isGetDataInProgress()) {
			// Avoid using BM4 for multiple tasks at the same time
			return;
		}

		// Masked to 32 bits so comparisons with mUidIgnoreUpdate, the table keys and the later
		// callbacks all use the same width.
		uid &= 0xffffffffL;

		// Ignore update?
		ms = System.currentTimeMillis();
		isIgnoreUpdate = mIsUpdating || (ms < mTimerIgnoreUpdate && mUidIgnoreUpdate == uid);

		// A device inside its ignore window gets no new row, but still falls through to the
		// set-channel request below, so its existing row is measured again.
		if (isIgnoreUpdate == false) {

			// Check if the same UID is already present in the table
			strUid = getUidString(uid);
			for (int i = 0; i < mTableModel.getRowCount(); i++) {
				String str;

				str = (String) mTableModel.getValueAt(i, Col.COL_ID.getValue());
				// Only the first matching row is reported; declining skips the set-channel request
				// as well.
				if (str.compareTo(strUid) == 0) {
					// Device already present, warn the user
					int result;

					result = JOptionPane.showConfirmDialog(TestInhouse.this,
							"This UID is already present on the table @ row #" + (i + 1)
									+ ". Would you like to insert the row anyway?", "Warning",
							JOptionPane.YES_NO_OPTION);
					if (result != JOptionPane.YES_OPTION) {
						// Skip this device and return
						return;
					}
					// Otherwise add the duplicated row. Continue.
					break;
				}
			}

			if (bmDamType.getDeviceType() == DeviceType.IDAM) {
				// Prepare values
				Object values = new PktTestIdamInfo();

				// Add a new row
				addDeviceToTable(bmDamType, new Values(values), new RfResult(), uid, serial);
			} else if (bmDamType.getDeviceType() == DeviceType.DAM) {
				// Prepare values
				Object values = new PktTestDamInfo();

				// Add a new row
				addDeviceToTable(bmDamType, new Values(values), new RfResult(), uid, serial);
			} else {
				// Unknown or unsupported type. Skip.
				return;
			}
		}

		System.out.println("isIgnoreUpdate:" + isIgnoreUpdate);
		
		// Reset RF power
		QuietWrapper.sleep(500);
		mCu.setCuRfPaTable(PATABLE_P_10, 0);
		
		// Trigger a data grabbing
		mCu.bmdamSetChannel(uid, 0);// this will trigger the data refresh
	}

	@Override
	public void onBmdamSetChannel(final long uid, int channel, boolean success) {
		System.out.println("onBmdamSetChannel " + channel + ": " + success);

		// Get BmdamType
		BmdamType bmDamType = getDeviceTypeByUid(uid);

		if (bmDamType == null) {
			// This device is not in the table
			return;
		}

		// First action, enable DAM RI
		final DeviceType type = bmDamType.getDeviceType();
		if (type == DeviceType.DAM) {
			boolean result;

			result = mCu.testForceDamRi(uid);
			System.out.println("testForceDamRi: " + result + String.format(", uid:0x%08X", uid));
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				QuietWrapper.sleep(2 * 1000);
				getBmdamData(type, 30, uid);
			}
		}, "Get DAM data").start();
	}
}
