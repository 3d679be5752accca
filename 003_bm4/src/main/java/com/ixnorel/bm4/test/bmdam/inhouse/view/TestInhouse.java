/*
 * A Swing window that finds control units, connects to a chosen one, lists each device reported by
 * device discovery in a table, fetches test data for each row and exports the table to CSV. The Cu
 * instance drives the flow through callbacks. Discovery fills the combo. A successful connection
 * starts device discovery. Each device found adds a row and asks for channel 0. That channel
 * callback starts a background fetch, whose result is put into the row's Values cell on the event
 * thread. Rows are matched by their 8-digit hex ID string, so that string format is the key shared
 * by the lookup, refresh and update code.
 */
package com.ixnorel.bm4.test.bmdam.inhouse.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestDamInfo;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktTestIdamInfo;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Version;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Receives discovery, connection, device-discovery and set-channel callbacks from the single Cu
 * instance it registers itself with.
 */
public class TestInhouse extends JFrame
                         implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IDiscoverDams, Cu.IBmdamSetChannel
{
	private static final long serialVersionUID = 343695107413231843L;

	/**
	 * Created in the constructor and given this frame as the listener for all four callback kinds
	 * before the first discovery starts.
	 */
	private final Cu mCu;

	private JButton mBtnConnect;
	/**
	 * Replaced with a fresh list when each discovery starts, filled by each found callback, and
	 * copied into the combo when discovery finishes.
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
	 * The per-user preferences node named after this class; the Save handler passes it to
	 * FileChooser with the key "KEY_LAST_PATH".
	 */
	private final Preferences mPrefs = Preferences.userRoot().node(this.getClass().getName());
	private JProgressBar mProgressBar;
	/**
	 * Each append ends one CSV cell, so a run of N appends writes N empty cells and keeps the
	 * later columns aligned.
	 */
	private static final String CELL_SEPARATOR = ",";
	private JButton mBtnRefresh;
	private DlgUserData mDlgUserData;

	/**
	 * Writes at most two decimals and drops trailing zeros, e.g. 3.1 gives "3.1" and 4.0 gives
	 * "4".
	 */
	private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");
	private static DateFormat DATE_FORMAT      = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used only for the "Time" row of the CSV; the h, m and s are literal letters between the
	 * hour, minute and second fields.
	 */
	private static DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH'h'mm'm'ss's'");
	private static Version SW_VERSION = new Version(1, 0);

	/**
	 * These indexes must match the column order given to the table model and the order
	 * addDeviceToTable appends row elements.
	 */
	private static final int TBL_IDX_NUM = 0;
	private static final int TBL_IDX_TYPE = 1;
	private static final int TBL_IDX_ID = 2;
	private static final int TBL_IDX_SERIAL = 3;
	private static final int TBL_IDX_VALUES = 4;
	private static final int TBL_IDX_REMOVE = 5;
	private static final int TBL_IDX_REFRESH = 6;

	/**
	 * Wraps a discovered Com so that the combo can show it; its toString is the combo entry text:
	 * UID as at least 8 uppercase hex digits, name and connection name, separated by " | ".
	 */
	class Device
	{
		private final Com mCom;

		Device (final Com com)
		{
			mCom = com;
		}

		@Override
		public String toString()
		{
			String text = "";

			text += String.format("%08X", mCom.getDescriptor().getUid());
			text += " | ";
			text += mCom.getDescriptor().getName();
			text += " | ";
			text += mCom.getConnectionName();

			return text;
		}
	}

	/**
	 * A mutable holder kept in the Values column, so a background fetch can swap the packet in
	 * place and then fire a cell update without rebuilding the row.
	 */
	class Values
	{
		Object mValues = null;

		public Values()
		{
			;
		}

		public Values(final Object values)
		{
			mValues = values;
		}

		public void setValues(final Object values)
		{
			mValues = values;
		}

		@Override
		public String toString()
		{
			// A null holder or a packet that is not valid displays as an empty cell.
			if (mValues != null)
			{
				if (mValues instanceof PktTestIdamInfo)
				{
					if (!((PktTestIdamInfo)mValues).isValid())
					{
						return "";
					}

					final SampleDataIdam data = ((PktTestIdamInfo)mValues).getIdamInfo().getSampleDataIdam();
					final String version = ((PktTestIdamInfo)mValues).getIdamInfo().getVersion().toString();

					// For example, a current of 2.345 and a temperature of 25.04 display as
					// "I=2.3A,T=25.0°C, " followed by the version text.
					return String.format("I=%.1fA,T=%.1f°C, %s",
							data.getCurrentActual(),
							data.getTemperatureActual(),
							version);
				}

				if (mValues instanceof PktTestDamInfo)
				{
					if (!((PktTestDamInfo)mValues).isValid())
					{
						return "";
					}

					final SampleDataDam data = ((PktTestDamInfo)mValues).getDamInfo().getSampleDataDam();
					final String version = ((PktTestDamInfo)mValues).getDamInfo().getVersion().toString();

					// Voltage keeps two decimals and the other values one, so a voltage of 12.3
					// displays as "U=12.30V".
					return String.format("U=%.2fV,T=%.1f°C,R=%.1fmOhm, %s",
							data.getVoltageActual(),
							data.getTemperatureActual(),
							data.getRiActual(),
							version);
				}

				// Any other object displays through its own toString.
				return mValues.toString();
			}
			else
			{
				return "";
			}
		}
	}

	/**
	 * Create the frame
	 */
	public TestInhouse()
	{
		super();

		// Listeners are registered before discover() so that no early callback is missed.
		mCu = new Cu();
		mCu.addListenerDiscover(this);
		mCu.addListenerConnection(this);
		mCu.addListenerDiscoverDams(this);
		mCu.addListenerBmdamSetChannel(this);

		// Created before the components because the Save handler asks it for user data first.
		mDlgUserData = new DlgUserData(this);

		initComponents();

		setTitle("In-house test " + SW_VERSION);

		// Discovery runs last because its callbacks enable and disable the combo and buttons that
		// initComponents creates.
		mCu.discover();
	}

	private void initComponents()
	{
		// Closing this window ends the whole application.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {600, 0};
		// Row 0 holds the connection panel at its natural height; row 1 holds the table panel and
		// takes all extra height through its row weight of 1.0.
		gridBagLayout.rowHeights = new int[] {16, 400, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 1.0, Double.MIN_VALUE};
		getContentPane().setLayout(gridBagLayout);

		pnlConnection = new JPanel();
		pnlConnection.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "CU", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		GridBagConstraints gbc_pnlConnection = new GridBagConstraints();
		gbc_pnlConnection.insets = new Insets(0, 0, 5, 0);
		gbc_pnlConnection.fill = GridBagConstraints.BOTH;
		gbc_pnlConnection.gridx = 0;
		gbc_pnlConnection.gridy = 0;
		getContentPane().add(pnlConnection, gbc_pnlConnection);
		GridBagLayout gbl_pnlConnection = new GridBagLayout();
		// The zero-filled size arrays and the weights give all spare width to column 0, the device
		// combo.
		gbl_pnlConnection.columnWidths = new int[4];
		gbl_pnlConnection.rowHeights = new int[2];
		gbl_pnlConnection.columnWeights = new double[] {1.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_pnlConnection.rowWeights = new double[] {0.0, Double.MIN_VALUE};
		pnlConnection.setLayout(gbl_pnlConnection);

		mComboDevices = new JComboBox<>();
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
		// Runs CU discovery again; the started and finished callbacks disable the controls and
		// then enable them again.
		mBtnRefresh.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				mCu.discover();
			}
		});
		final GridBagConstraints gbc_BtnRefresh = new GridBagConstraints();
		gbc_BtnRefresh.gridx = 2;
		gbc_BtnRefresh.gridy = 0;
		pnlConnection.add(mBtnRefresh, gbc_BtnRefresh);

		mBtnConnect.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				onBtnConnectClick();
			}
		});

		final JPanel pnlDevices = new JPanel();
		pnlDevices.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Labels", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		final GridBagConstraints gbc_pnlDevices = new GridBagConstraints();
		gbc_pnlDevices.fill = GridBagConstraints.BOTH;
		gbc_pnlDevices.gridx = 0;
		gbc_pnlDevices.gridy = 1;
		getContentPane().add(pnlDevices, gbc_pnlDevices);
		GridBagLayout gbl_pnlDevices = new GridBagLayout();
		gbl_pnlDevices.columnWidths = new int[5];
		gbl_pnlDevices.rowHeights = new int[3];
		gbl_pnlDevices.columnWeights = new double[] {0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlDevices.rowWeights = new double[] {1.0, 0.0, Double.MIN_VALUE};
		pnlDevices.setLayout(gbl_pnlDevices);

		mScrollTable = new JScrollPane();
		// With no horizontal scrollbar, the columns are squeezed to fit the viewport width.
		mScrollTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		mScrollTable.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagConstraints gbc_ScrollTable = new GridBagConstraints();
		gbc_ScrollTable.fill = GridBagConstraints.BOTH;
		gbc_ScrollTable.gridwidth = 4;
		gbc_ScrollTable.insets = new Insets(0, 0, 5, 0);
		gbc_ScrollTable.gridx = 0;
		gbc_ScrollTable.gridy = 0;
		pnlDevices.add(mScrollTable, gbc_ScrollTable);

		// The model starts empty; the last two columns hold JButton objects that addDeviceToTable
		// creates for each row.
		mTableModel = new DefaultTableModel(new Object[][]{}, new Object[] {"#", "Type", "ID", "Serial", "Values", "Remove", "Refresh"});

		mTable = new JTableWithComponentCells();
		mTable.setRowHeight(32);
		mTable.setShowGrid(true);
		mScrollTable.setViewportView(mTable);
		mTable.setShowGrid(true);
		mTable.setModel(mTableModel);
		mTable.getColumnModel().getColumn(0).setMinWidth(50);
		mTable.getColumnModel().getColumn(0).setWidth(50);
		mTable.getColumnModel().getColumn(1).setMinWidth(100);
		mTable.getColumnModel().getColumn(1).setWidth(120);
		mTable.getColumnModel().getColumn(2).setMinWidth(100);
		mTable.getColumnModel().getColumn(2).setWidth(120);
		mTable.getColumnModel().getColumn(3).setMinWidth(100);
		mTable.getColumnModel().getColumn(3).setWidth(120);
		mTable.getColumnModel().getColumn(4).setMinWidth(100);
		mTable.getColumnModel().getColumn(4).setWidth(240);
		mTable.getColumnModel().getColumn(5).setMinWidth(100);
		mTable.getColumnModel().getColumn(5).setWidth(120);
		mTable.getColumnModel().getColumn(6).setMinWidth(100);
		mTable.getColumnModel().getColumn(6).setWidth(120);

		mBtnClearTable = new JButton("Clear");
		mBtnClearTable.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// The default dialog offers Yes, No and Cancel; OK_OPTION has the same value as
				// YES_OPTION, so only Yes clears the table.
				final int result = JOptionPane.showConfirmDialog(TestInhouse.this, "Remove all the labels from the table?");
				if (result == JOptionPane.OK_OPTION)
				{
					// Clearing the data vector directly sends no model event, so
					// fireTableDataChanged is needed to refresh the view.
					mTableModel.getDataVector().clear();
					mTableModel.fireTableDataChanged();
				}

			}
		});
		final GridBagConstraints gbc_BtnClearTable = new GridBagConstraints();
		gbc_BtnClearTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnClearTable.anchor = GridBagConstraints.WEST;
		gbc_BtnClearTable.insets = new Insets(0, 0, 0, 5);
		gbc_BtnClearTable.gridx = 0;
		gbc_BtnClearTable.gridy = 1;
		pnlDevices.add(mBtnClearTable, gbc_BtnClearTable);

		mBtnSaveTable = new JButton("Save");
		mBtnSaveTable.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// If the user data dialog is cancelled, nothing is collected or written.
				if (!mDlgUserData.showDialog())
				{
					return;
				}

				// Collect data
				final List<String> idamIds = new ArrayList<>();
				final List<String> idamSerial = new ArrayList<>();
				final List<PktTestIdamInfo> pktIdamInfo = new ArrayList<>();
				final List<String> damIds = new ArrayList<>();
				final List<String> damSerial = new ArrayList<>();
				final List<PktTestDamInfo> pktDamInfo = new ArrayList<>();

				// Splits the rows into IDAM and DAM groups by the type of packet in the Values
				// cell; the three lists of each group stay index-aligned, and a row holding any
				// other type is skipped.
				for (int i = 0; i < mTableModel.getRowCount(); i++)
				{
					final String id = mTableModel.getValueAt(i, TBL_IDX_ID).toString();
					final String serial = mTableModel.getValueAt(i, TBL_IDX_SERIAL).toString();
					final Object values = ((TestInhouse.Values)mTableModel.getValueAt(i, TBL_IDX_VALUES)).mValues;

					if (values instanceof PktTestIdamInfo)
					{
						idamIds.add(id);
						idamSerial.add(serial);
						final PktTestIdamInfo data = (PktTestIdamInfo)values;
						pktIdamInfo.add(data);
					}
					else if (values instanceof PktTestDamInfo)
					{
						damIds.add(id);
						damSerial.add(serial);
						final PktTestDamInfo data = (PktTestDamInfo)values;
						pktDamInfo.add(data);
					}
				}

				// Build auto filename
				String strAutoFileName = "";
				// For example, order "123" with 2 IDAM and 3 DAM rows gives the current yyyy-MM-dd
				// date followed by "-Order_123-2IDAM-3DAM", which is passed as the suggested file
				// name.
				strAutoFileName += DATE_FORMAT.format(new Date());
				strAutoFileName += "-";
				strAutoFileName += "Order_" + mDlgUserData.getOrderNumber();
				strAutoFileName += "-";
				strAutoFileName += idamIds.size() + "IDAM";
				strAutoFileName += "-";
				strAutoFileName += damIds.size() + "DAM";

				// Ask for save file
				final File file = FileChooser.saveFile(TestInhouse.this, mPrefs, "KEY_LAST_PATH",
						"Comma Separated File file", "csv", strAutoFileName);
				if (file == null)
				{
					return;
				}

				// Build the file
				try (final FileWriter writer = new FileWriter(file))
				{

					// The line count is the larger of the two group sizes, but at least 5 so that
					// all five summary rows are written: 2 IDAM and 7 DAM give 7 lines, while 1
					// and 0 give 5.
					int count = idamIds.size();
					if (count < damIds.size())
					{
						count = damIds.size();
					}
					if (count < 5)
					{
						count = 5;
					}

					// There are 19 columns: Name and Value, a blank, seven IDAM columns, a blank,
					// and eight DAM columns; each branch below writes the same number of
					// separators for its section.
					writer.write("Name,Value,,IDAM #,ID,SERIAL,Type,FW,I,T,,DAM #,ID,SERIAL,Type,FW,U,T,R" + "\r\n");

					for (int i = 0; i < count; i++)
					{
						String str = "";

						switch (i)
						{
						case 0:
							str += "Time,";
							str += DATE_TIME_FORMAT.format(new Date()) + ",";
							str += CELL_SEPARATOR;
							break;

						case 1:
							str += "SW version,";
							str += SW_VERSION + ",";
							str += CELL_SEPARATOR;
							break;

						case 2:
							str += "Order number,";
							str += mDlgUserData.getOrderNumber() + ",";
							str += CELL_SEPARATOR;
							break;

						case 3:
							str += "IDAM count,";
							str += idamIds.size() + ",";
							str += CELL_SEPARATOR;
							break;

						case 4:
							str += "DAM count,";
							str += damIds.size() + ",";
							str += CELL_SEPARATOR;
							break;

						default:
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
						}


						String id = "";
						String serial = "";
						PktTestIdamInfo pkt = null;
						// Past the end of the shorter list, get throws and the empty catch leaves
						// pkt null, so the padding branch below fills the IDAM section.
						try
						{
							id = idamIds.get(i);
							serial = idamSerial.get(i);
							pkt = pktIdamInfo.get(i);
						}
						catch (final Exception excep)
						{
						}
						if (pkt != null)
						{
							// The number written is the position within the IDAM group, not the
							// "#" shown in the table.
							str += (i + 1) + ",";
							str += id + ",";
							str += serial + ",";

							if (pkt.isValid())
							{
								// Three separators after the serial plus five here make eight, the
								// same as the invalid and empty branches.
								str += "" + pkt.getIdamInfo().getIdamType() + ",";
								str += "" + pkt.getIdamInfo().getVersion() + ",";
								str += DECIMAL_FORMAT.format(pkt.getIdamInfo().getSampleDataIdam().getCurrentActual()) + ",";
								str += DECIMAL_FORMAT.format(pkt.getIdamInfo().getSampleDataIdam().getTemperatureActual()) + ",";
								str += CELL_SEPARATOR;
							}
							else
							{
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
							}
						}
						else
						{
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
						}

						String id1 = "";
						String serial1 = "";
						PktTestDamInfo pkt1 = null;
						try
						{
							// The same out-of-range handling as for IDAM applies to the DAM lists.
							id1 = damIds.get(i);
							serial1 = damSerial.get(i);
							pkt1 = pktDamInfo.get(i);
						}
						catch (final Exception excep)
						{
						}
						if (pkt1 != null)
						{
							str += (i + 1) + ",";
							str += id1 + ",";
							str += serial1 + ",";

							if (pkt1.isValid())
							{
								str += "" + pkt1.getDamInfo().getDamType() + ",";
								str += "" + pkt1.getDamInfo().getVersion() + ",";
								str += DECIMAL_FORMAT.format(pkt1.getDamInfo().getSampleDataDam().getVoltageActual()) + ",";
								str += DECIMAL_FORMAT.format(pkt1.getDamInfo().getSampleDataDam().getTemperatureActual()) + ",";
								// No separator follows R because it is the last column; every DAM
								// branch writes seven separators.
								str += DECIMAL_FORMAT.format(pkt1.getDamInfo().getSampleDataDam().getRiActual());
							}
							else
							{
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
								str += CELL_SEPARATOR;
							}
						}
						else
						{
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
							str += CELL_SEPARATOR;
						}
						str += "\r\n";

						writer.write(str);
					}

					writer.close();
				}
				catch (final IOException excep)
				{
					// An IOException from opening or writing the file is printed and reported in
					// an error dialog.
					excep.printStackTrace();
					JOptionPane.showMessageDialog(TestInhouse.this, "Unable to save the file", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		final GridBagConstraints gbc_BtnSaveTable = new GridBagConstraints();
		gbc_BtnSaveTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnSaveTable.insets = new Insets(0, 0, 0, 5);
		gbc_BtnSaveTable.gridx = 1;
		gbc_BtnSaveTable.gridy = 1;
		pnlDevices.add(mBtnSaveTable, gbc_BtnSaveTable);

		mProgressBar = new JProgressBar();
		// Stays hidden until a connection succeeds; it is then shown as indeterminate while
		// devices are discovered.
		mProgressBar.setVisible(false);
		final GridBagConstraints gbc_ProgressBar = new GridBagConstraints();
		gbc_ProgressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressBar.gridx = 3;
		gbc_ProgressBar.gridy = 1;
		pnlDevices.add(mProgressBar, gbc_ProgressBar);

		setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
	}

	/**
	 * The button text stands for the connection state: "Connect" connects to the selected combo
	 * device, and any other text disconnects. With no selection nothing happens, and the result
	 * arrives later through onConnectionCu.
	 */
	private void onBtnConnectClick()
	{
		if (mBtnConnect.getText().compareToIgnoreCase("Connect") == 0)
		{
			final TestInhouse.Device device = (TestInhouse.Device)mComboDevices.getSelectedItem();
			if (device != null)
			{
				mCu.connect(device.mCom);
			}
		}
		else
		{
			mCu.disconnect();
		}
	}

	/**
	 * On success it starts device discovery and shows the busy bar. On failure or disconnect it
	 * restores the button text and hides the bar.
	 */
	private void setConnectionState(final boolean result)
	{
		if (result)
		{
			mBtnConnect.setText("Disconnect");

			mCu.discoverDamStart();

			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisible(true);
		}
		else
		{
			mBtnConnect.setText("Connect");

			mProgressBar.setVisible(false);
		}
	}

	/**
	 * Keeps the low 32 bits and prints them as 8 uppercase hex digits, e.g. -1 gives "FFFFFFFF"
	 * and 0x1000000AB gives "000000AB"; table rows are matched by this string.
	 */
	private String getUidString(final long uid)
	{
		return String.format("%08X", uid & 0xFFFFFFFFL);
	}

	private void setTableScrollToBottom()
	{
		// Deferred so that the scroll happens after the table has taken in the new row and the
		// scrollbar maximum has grown.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				mScrollTable.getVerticalScrollBar().setValue(mScrollTable.getVerticalScrollBar().getMaximum());
			}
		});
	}

	/**
	 * Appends a row whose elements follow the TBL_IDX_* order. The "#" is the row count plus one
	 * at insertion and is not renumbered when rows are removed.
	 */
	private void addDeviceToTable(final BmdamType type, final Values values, final long uid, final String serial)
	{
		final Vector<Object> row = new Vector<>();
		row.addElement(""+(mTableModel.getRowCount()+1));
		row.addElement(type);
		row.addElement(getUidString(uid));
		row.addElement(serial);
		row.addElement(values);
		final JButton btnRemove = new JButton("Remove");
		row.addElement(btnRemove);
		btnRemove.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Vector.remove compares rows with equals, and each row holds its own JButton
				// instances, so only this row matches; a second click finds nothing and does
				// nothing.
				if (mTableModel.getDataVector().remove(row))
				{
					mTableModel.fireTableDataChanged();

					if (mTable.isEditing())
					{
						// Ends any edit still open on the table after its row is gone.
						mTable.getCellEditor().stopCellEditing();
					}
				}
			}
		});
		final JButton btnRefresh = new JButton("Refresh");
		row.addElement(btnRefresh);
		btnRefresh.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// DAM_H and DAM_L fetch DAM data, and every other type fetches IDAM data, with a
				// single attempt.
				if (type == BmdamType.DAM_H || type == BmdamType.DAM_L)
				{
					getBmdamData(DeviceType.DAM, 1, uid);
				}
				else
				{
					getBmdamData(DeviceType.IDAM, 1, uid);
				}
			}
		});
		mTableModel.addRow(row);

		setTableScrollToBottom();
	}

	/**
	 * Fetches on a new thread, making up to retries attempts with 500 ms sleeps between them. The
	 * first non-null packet is put into every row whose ID matches, and the thread then stops.
	 * With retries 5, decrementAndGet yields 4 down to 0 for five attempts, and -1 then ends the
	 * loop.
	 */
	void getBmdamData(final DeviceType type, final int retries, final long uid)
	{
		// A holder object is used because the anonymous Runnable can only use an effectively final
		// local.
		final AtomicInteger intRetries = new AtomicInteger(retries);

		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (true)
				{
					if (intRetries.decrementAndGet() < 0)
					{
						break;
					}

					switch (type)
					{
					case DAM:
					{
						final PktTestDamInfo infoDam = mCu.getTestDamInfo(uid);
						if (infoDam != null)
						{
							System.out.println("onDamInfoReceived: " + infoDam);

							final String strId = getUidString(uid);
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									// Every matching row is updated, because a duplicate UID can
									// be added when the user confirms it.
									for (int i = 0; i < mTableModel.getRowCount(); i++)
									{
										if (strId.compareTo((String)mTableModel.getValueAt(i, TBL_IDX_ID)) == 0)
										{
											((Values)mTableModel.getValueAt(i, TBL_IDX_VALUES)).setValues(infoDam);
											mTableModel.fireTableCellUpdated(i, TBL_IDX_VALUES);
										}
									}
								}
							});

							return;
						}
						System.out.println("onDamInfoReceived: null");
						break;
					}

					case IDAM:
					{
						final PktTestIdamInfo infoIdam = mCu.getTestIdamInfo(uid);
						if (infoIdam != null)
						{
							System.out.println("onIdamInfoReceived: " + infoIdam);

							final String strId = getUidString(uid);
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									for (int i = 0; i < mTableModel.getRowCount(); i++)
									{
										if (strId.compareTo((String)mTableModel.getValueAt(i, TBL_IDX_ID)) == 0)
										{
											((Values)mTableModel.getValueAt(i, TBL_IDX_VALUES)).setValues(infoIdam);
											mTableModel.fireTableCellUpdated(i, TBL_IDX_VALUES);
										}
									}
								}
							});

							return;
						}
						System.out.println("onIdamInfoReceived: null");
						break;
					}

					default:
						// For any other type no request is made; the loop only sleeps until the
						// retries run out.
						break;
					}

					// This also runs after the last failed attempt, so the thread ends 500 ms
					// after its final try.
					QuietWrapper.sleep(500);
				}
			}
		}, "Get data")).start();
	}

	/**
	 * Returns the Type cell of the first row whose ID matches the masked UID, or null if no row
	 * matches.
	 */
	BmdamType getDeviceTypeByUid(final long uid)
	{
		final String strId = getUidString(uid);
		for (int i = 0; i < mTableModel.getRowCount(); i++)
		{
			if (strId.compareTo((String)mTableModel.getValueAt(i, TBL_IDX_ID)) == 0)
			{
				final Object type =  mTableModel.getValueAt(i, TBL_IDX_TYPE);
				return (BmdamType)type;
			}
		}
		return null;
	}

	//
	// Cu.IDiscoverCu
	//

	@Override
	public void onDiscoverCuStarted()
	{
		// Disables the controls for the whole discovery and starts a new device list, which
		// onDiscoverCuFound fills.
		mBtnRefresh.setEnabled(false);
		mComboDevices.setEnabled(false);
		mBtnConnect.setEnabled(false);
		mDevices = new ArrayList<>();
	}

	@Override
	public void onDiscoverCuFound(final Com com)
	{
		final Device device = new Device(com);
		mDevices.add(device);

		System.out.println("Found " + device);
	}

	@Override
	public void onDiscoverCuGetDiscoverDescriptor(final DiscoverDescriptor descriptor)
	{
		;
	}

	@Override
	public void onDiscoverCuFinished()
	{
		mBtnRefresh.setEnabled(true);
		mComboDevices.setEnabled(true);
		mBtnConnect.setEnabled(true);

		// Replaces the combo model with a snapshot of the found devices, so the previous selection
		// is not kept.
		mComboDevices.setModel(new DefaultComboBoxModel<Device>(mDevices.toArray(new Device[] {})));
	}

	//
	// Cu.IConnectionCu
	//

	@Override
	public void onConnectionCu(final Com com, final boolean result)
	{
		setConnectionState(result);
	}

	@Override
	public void onConnectionCuStatusUpdate(final StatusCu status)
	{
		;
	}

	@Override
	public void onConnectionCuDisconnected(final Com com)
	{
		// A dropped connection resets the button and the busy bar, as a failed connect does.
		setConnectionState(false);
	}

	//
	// Cu.IDiscoverDams
	//

	@Override
	public void onDiscoverDamsStartCompleted(final ComPacket.RESULT error)
	{
		;
	}

	@Override
	public void onDiscoverDamsInterrupted(final ComPacket.RESULT error)
	{
		;
	}

	@Override
	public void onDiscoverDamsStopCompleted(final ComPacket.RESULT error)
	{
		;
	}

	@Override
	public void onDiscoverDamsDeviceFound(final DeviceType type, final BmdamType bmDamType, final long uid, final String serial)
	{
		// Prints the found device, adds it as a row, and requests channel 0 for it, unless the
		// user declines a duplicate or its type is neither IDAM nor DAM.
		System.out.println(String.format("%s  %s %s found", getUidString(uid), bmDamType.toString(), serial));

		// UID 32 bit only
		final long uidLocal = uid & 0xFFFFFFFFL;
		final String strUid = getUidString(uidLocal);

		// Only the first matching row prompts, because of the break; answering Yes adds another
		// row with the same ID.
		for (int i = 0; i < mTableModel.getRowCount(); i++)
		{
			final String str = (String)mTableModel.getValueAt(i, TBL_IDX_ID);
			if (str.compareTo(strUid) == 0)
			{
				// Already present
				final int result = JOptionPane.showConfirmDialog(this, "This UID is" +
						" already present on the table @ row #" + (i + 1) +
						". Would you like to insert the row anyway?", "Warning", JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION)
				{
					return;
				}

				break;
			}
		}

		// Add line
		if (bmDamType.getDeviceType() == DeviceType.IDAM)
		{
			addDeviceToTable(bmDamType, new Values(new PktTestIdamInfo()), uidLocal, serial);
		}
		else if (bmDamType.getDeviceType() == DeviceType.DAM)
		{
			addDeviceToTable(bmDamType, new Values(new PktTestDamInfo()), uidLocal, serial);
		}
		else
		{
			// Unknown
			return;
		}

		// Set channel 0
		mCu.bmdamSetChannel(uidLocal, 0);
	}

	//
	// Cu.IBmdamSetChannel
	//

	@Override
	public void onBmdamSetChannel(final long uid, final int channel, final boolean success)
	{
		System.out.println("onBmdamSetChannel " + channel + ": " + success);

		final BmdamType bmDamType = getDeviceTypeByUid(uid);
		if (bmDamType == null)
		{
			return;
		}

		final DeviceType type = bmDamType.getDeviceType();

		if (type == DeviceType.DAM)
		{
			final boolean result = mCu.testForceDamRi(uid);
			System.out.println("testForceDamRi: " + result);
		}

		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				QuietWrapper.sleep(2000);
				getBmdamData(type, 5, uid);
			}
		}, "Get DAM data")).start();
	}
}
