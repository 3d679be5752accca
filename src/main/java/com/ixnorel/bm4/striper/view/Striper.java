/*
 * A Swing window that finds CU connections, lets the user connect to one, then runs a DAM
 * discovery and lists each found device as a table row with its measured values. Cu reports back
 * through the four listener interfaces. CU discovery fills mDevices and the combo box, and the
 * connection callbacks switch the Connect button and start DAM discovery. Each found device adds a
 * row and then triggers either an Ri measurement for a DAM or an info request for anything else.
 * Info replies are matched to rows by the hex UID string in column 2 and stored in that row's
 * Values object in column 3. Rows can be removed, refreshed, cleared or saved as tab-separated
 * text.
 */
package com.ixnorel.bm4.striper.view;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.SampleDataDam;
import com.ixnorel.bm4.enduser.model.SampleDataIdam;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.test.model.PktDamInfo;
import com.ixnorel.bm4.test.model.PktIdamInfo;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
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
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Serves as listener for CU discovery, CU connection, DAM discovery and Ri completion; the
 * constructor registers all four on its own Cu before any discovery starts.
 */
public class Striper extends JFrame implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IDiscoverDams, Cu.IDamPerformRi
{
	private static final long serialVersionUID = 343695107413231843L;
	/**
	 * Created once in the constructor; every discovery, connection and info request in this window
	 * goes through it.
	 */
	private final Cu mCu;
	private JButton mBtnConnect;
	/**
	 * Null until the first onDiscoverCuStarted, which must therefore come before any
	 * onDiscoverCuFound; a new list is made on each discovery run.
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
	 * Per-user preferences node named after this class; the save dialog uses it to remember the
	 * last chosen path.
	 */
	private final Preferences mPrefs;
	private JProgressBar mProgressBar;
	/**
	 * Counts consecutive failed DAM info reads for all rows together; onDamPerformRiDone is the
	 * only place that resets it, so a Refresh starts from whatever count remains.
	 */
	private int mRetries = 0;

	/**
	 * Wraps a Com so that the combo box shows each connection through toString.
	 */
	class Device
	{
		private final Com mCom;

		Device(final Com com)
		{
			mCom = com;
		}

		@Override
		public String toString()
		{
			String text = "";
			// Builds text such as "00001A2B | name | connection", with the UID as eight uppercase
			// hex digits.
			text += String.format("%08X", this.mCom.getDescriptor().getUid());
			text += " | ";
			text += this.mCom.getDescriptor().getName();
			text += " | ";
			text += this.mCom.getConnectionName();
			return text;
		}
	}

	/**
	 * This class holds the high-level info displayed on the User Interface, i.e. I consumption,
	 * temperature, etc.
	 */
	class Values
	{
		/**
		 * Latest info packet for the row, or null until a reply arrives; null renders as an empty
		 * cell.
		 */
		Object	mValues	= null;

		public Values()
		{
		}

		public void setValues(final Object values)
		{
			this.mValues = values;
		}

		@Override
		public String toString()
		{
			if (this.mValues != null)
			{
				// The packet type picks the format, e.g. current 12.34 and temperature 25.06
				// render as "I=12.3A,T=25.1°C"; any other object falls back to its own toString.
				if (this.mValues instanceof PktIdamInfo)
				{
					final SampleDataIdam data = ((PktIdamInfo) this.mValues)
							.getIdamInfo().getSampleDataIdam();
					return String.format("I=%.1fA,T=%.1f°C",
							data.getCurrentActual(),
							data.getTemperatureActual());
				}
				else if (this.mValues instanceof PktDamInfo)
				{
					final SampleDataDam data = ((PktDamInfo) this.mValues)
							.getDamInfo().getSampleDataDam();
					return String.format("U=%.2fV,T=%.1f°C,R=%.1fmOhm",
							data.getVoltageActual(),
							data.getTemperatureActual(),
							data.getRiActual());
				}
				else
					return this.mValues.toString();

			}
			return "";
		}
	}

	public static void main(final String[] args)
	{
		// Set before the frame is built so that the new components pick up this look and feel.
		IxnorelLookAndFeel.setAsCurrent();
		new Striper().setVisible(true);
	}

	public Striper()
	{
		mPrefs = Preferences.userRoot().node(this.getClass().getName());
		this.mCu = new Cu();
		this.mCu.addListenerDiscover(this);
		this.mCu.addListenerConnection(this);
		/* DAM */
		this.mCu.addListenerDiscoverDams(this);
		this.mCu.addListenerDamPerformRi(this);

		// Components are created before discovery starts, so the discovery callbacks find the
		// combo box and Connect button already in place.
		this.initComponents();
		this.mCu.discover();
	}

	private void initComponents()
	{
		this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		final GridBagLayout gridBagLayout = new GridBagLayout();
		// One column: row 0 holds the CU panel at its preferred height, and row 1, weighted 1.0,
		// gives all extra height to the table panel.
		gridBagLayout.columnWidths = new int[] {600, 0};
		gridBagLayout.rowHeights = new int[] {16, 400, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 1.0, Double.MIN_VALUE};
		this.getContentPane().setLayout(gridBagLayout);

		this.pnlConnection = new JPanel();
		this.pnlConnection.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.LOWERED, null, null), "CU",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0,
						0)));
		final GridBagConstraints gbc_pnlConnection = new GridBagConstraints();
		gbc_pnlConnection.insets = new Insets(0, 0, 5, 0);
		gbc_pnlConnection.fill = GridBagConstraints.BOTH;
		gbc_pnlConnection.gridx = 0;
		gbc_pnlConnection.gridy = 0;
		this.getContentPane().add(this.pnlConnection, gbc_pnlConnection);
		final GridBagLayout gbl_pnlConnection = new GridBagLayout();
		gbl_pnlConnection.columnWidths = new int[] {0, 0, 0};
		gbl_pnlConnection.rowHeights = new int[] {0, 0};
		gbl_pnlConnection.columnWeights = new double[] {1.0, 0.0,
				Double.MIN_VALUE};
		gbl_pnlConnection.rowWeights = new double[] {0.0, Double.MIN_VALUE};
		this.pnlConnection.setLayout(gbl_pnlConnection);

		this.mComboDevices = new JComboBox<>();
		final GridBagConstraints gbc_mComboDevices = new GridBagConstraints();
		gbc_mComboDevices.fill = GridBagConstraints.BOTH;
		gbc_mComboDevices.insets = new Insets(0, 0, 0, 5);
		gbc_mComboDevices.gridx = 0;
		gbc_mComboDevices.gridy = 0;
		this.pnlConnection.add(this.mComboDevices, gbc_mComboDevices);

		this.mBtnConnect = new JButton("Connect");
		final GridBagConstraints gbc_BtnConnect = new GridBagConstraints();
		gbc_BtnConnect.fill = GridBagConstraints.VERTICAL;
		gbc_BtnConnect.gridx = 1;
		gbc_BtnConnect.gridy = 0;
		this.pnlConnection.add(this.mBtnConnect, gbc_BtnConnect);

		final JPanel pnlDevices = new JPanel();
		pnlDevices.setBorder(new TitledBorder(new EtchedBorder(
				EtchedBorder.LOWERED, null, null), "Labels",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		final GridBagConstraints gbc_pnlDevices = new GridBagConstraints();
		gbc_pnlDevices.fill = GridBagConstraints.BOTH;
		gbc_pnlDevices.gridx = 0;
		gbc_pnlDevices.gridy = 1;
		this.getContentPane().add(pnlDevices, gbc_pnlDevices);
		final GridBagLayout gbl_pnlDevices = new GridBagLayout();
		gbl_pnlDevices.columnWidths = new int[] {0, 0, 0, 0};
		gbl_pnlDevices.rowHeights = new int[] {0, 0, 0};
		gbl_pnlDevices.columnWeights = new double[] {0.0, 0.0, 1.0,
				Double.MIN_VALUE};
		gbl_pnlDevices.rowWeights = new double[] {1.0, 0.0, Double.MIN_VALUE};
		pnlDevices.setLayout(gbl_pnlDevices);

		this.mScrollTable = new JScrollPane();
		this.mScrollTable
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.mScrollTable
				.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		final GridBagConstraints gbc_ScrollTable = new GridBagConstraints();
		gbc_ScrollTable.fill = GridBagConstraints.BOTH;
		gbc_ScrollTable.gridwidth = 3;
		gbc_ScrollTable.insets = new Insets(0, 0, 5, 0);
		gbc_ScrollTable.gridx = 0;
		gbc_ScrollTable.gridy = 0;
		pnlDevices.add(this.mScrollTable, gbc_ScrollTable);

		// Column 0 is a 1-based row number, 1 the device type, 2 the hex UID used as the row key,
		// 3 a Values object, and 4 and 5 the per-row buttons; addDeviceToTable fills every column.
		this.mTableModel = new DefaultTableModel(
				new Object[][] {},
				new String[] {"#", "Type", "ID", "Values", "Remove",
						"Refresh"});

		this.mTable = new JTableWithComponentCells();
		this.mTable.setRowHeight(32);
		this.mTable.setShowGrid(true);
		this.mScrollTable.setViewportView(this.mTable);

		this.mTable.setShowGrid(true);
		this.mTable.setModel(this.mTableModel);
		this.mTable.getColumnModel().getColumn(0).setMinWidth(50);
		this.mTable.getColumnModel().getColumn(0).setWidth(50);
		this.mTable.getColumnModel().getColumn(1).setMinWidth(100);
		this.mTable.getColumnModel().getColumn(1).setWidth(120);
		this.mTable.getColumnModel().getColumn(2).setMinWidth(100);
		this.mTable.getColumnModel().getColumn(2).setWidth(120);
		this.mTable.getColumnModel().getColumn(3).setMinWidth(100);
		this.mTable.getColumnModel().getColumn(3).setWidth(240);
		this.mTable.getColumnModel().getColumn(4).setMinWidth(100);
		this.mTable.getColumnModel().getColumn(4).setWidth(120);
		this.mTable.getColumnModel().getColumn(5).setMinWidth(100);
		this.mTable.getColumnModel().getColumn(5).setWidth(120);

		this.mBtnClearTable = new JButton("Clear");
		this.mBtnClearTable.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final int result = JOptionPane
						.showConfirmDialog(Striper.this,
								"Remove all the labels from the table?");
				// No, Cancel or closing the dialog leaves the table unchanged.
				if (result == JOptionPane.YES_OPTION)
				{
					// The data vector is cleared directly, so the event must be fired by hand for
					// the view to refresh; the next added row is numbered 1 again because the
					// number comes from the row count.
					Striper.this.mTableModel.getDataVector().clear();
					Striper.this.mTableModel.fireTableDataChanged();
				}
			}
		});
		final GridBagConstraints gbc_BtnClearTable = new GridBagConstraints();
		gbc_BtnClearTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnClearTable.anchor = GridBagConstraints.WEST;
		gbc_BtnClearTable.insets = new Insets(0, 0, 0, 5);
		gbc_BtnClearTable.gridx = 0;
		gbc_BtnClearTable.gridy = 1;
		pnlDevices.add(this.mBtnClearTable, gbc_BtnClearTable);

		this.mBtnSaveTable = new JButton("Save");
		this.mBtnSaveTable.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final File file = FileChooser
						.saveFile(Striper.this, Striper.this.mPrefs,
								"KEY_LAST_PATH", "XLS file", "xls");
				// A null file ends the action without writing anything.
				if (file == null)
					return;
				FileWriter writer = null;
				try
				{
					writer = new FileWriter(file);
					// Despite the two-column header, each line goes on with label/value pairs,
					// e.g. a DAM row gives "TYPE, ID, U, 3.71, T, 24.5, R, 1.2" separated by tabs
					// with CRLF endings; a row with no reply yet ends after the ID.
					writer.write("TYPE\tID\r\n");
					for (int i = 0; i < Striper.this.mTableModel
							.getRowCount(); i++)
					{
						writer.write(Striper.this.mTableModel.getValueAt(i, 1)
								+ "\t");
						writer.write(Striper.this.mTableModel.getValueAt(i, 2)
								+ "\t");
						// The cast relies on every row having been built by addDeviceToTable,
						// which always puts a Values object in column 3.
						final Object values = ((Values) Striper.this.mTableModel
								.getValueAt(i, 3)).mValues;
						if (values instanceof PktIdamInfo)
						{
							final SampleDataIdam data = ((PktIdamInfo) values)
									.getIdamInfo().getSampleDataIdam();
							writer.write(String.format(
									"I\t%.1f\tT\t%.1f\r\n",
									data.getCurrentActual(),
									data.getTemperatureActual()));
						}
						else if (values instanceof PktDamInfo)
						{
							final SampleDataDam data = ((PktDamInfo) values)
									.getDamInfo().getSampleDataDam();
							writer.write(String.format(
									"U\t%.2f\tT\t%.1f\tR\t%.1f\r\n",
									data.getVoltageActual(),
									data.getTemperatureActual(),
									data.getRiActual()));
						}
						else
						{
							writer.write("\r\n");
						}
					}
					writer.close();
				}
				catch (final IOException e1)
				{
					e1.printStackTrace();
					JOptionPane.showMessageDialog(Striper.this,
							"The table could not be saved: " + e1.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					// Closes the writer when an exception skipped the close in the try block;
					// closing an already closed FileWriter has no effect.
					if (writer != null)
						try
						{
							writer.close();
						}
						catch (final IOException e2)
						{
							e2.printStackTrace();
						}
				}
			}
		});
		final GridBagConstraints gbc_BtnSaveTable = new GridBagConstraints();
		gbc_BtnSaveTable.fill = GridBagConstraints.VERTICAL;
		gbc_BtnSaveTable.insets = new Insets(0, 0, 0, 5);
		gbc_BtnSaveTable.gridx = 1;
		gbc_BtnSaveTable.gridy = 1;
		pnlDevices.add(this.mBtnSaveTable, gbc_BtnSaveTable);

		this.mProgressBar = new JProgressBar();
		this.mProgressBar.setVisible(false);
		final GridBagConstraints gbc_ProgressBar = new GridBagConstraints();
		gbc_ProgressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_ProgressBar.gridx = 2;
		gbc_ProgressBar.gridy = 1;
		pnlDevices.add(this.mProgressBar, gbc_ProgressBar);

		this.mBtnConnect.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				Striper.this.onBtnConnectClick();
			}
		});

		this.pack();
		this.setLocationRelativeTo(null);
	}

	private void onBtnConnectClick()
	{
		// The button text stands for the connection state, kept in step by setConnectionState:
		// "Connect" means not connected.
		if (this.mBtnConnect.getText().compareToIgnoreCase("Connect") == 0)
		{
			final Device device = (Device) this.mComboDevices.getSelectedItem();
			// With an empty combo box nothing is selected and the click does nothing.
			if (device != null)
				this.mCu.connect(device.mCom);
		}
		else
		{
			this.mCu.disconnect();
		}
	}

	/**
	 * Connecting starts DAM discovery and shows an indeterminate progress bar; only a disconnect
	 * hides the bar again, since the discovery-finished callbacks are empty.
	 */
	private void setConnectionState(final boolean connected)
	{
		if (connected)
		{
			this.mBtnConnect.setText("Disconnect");

			this.mCu.discoverDamStart();

			this.mProgressBar.setIndeterminate(true);
			this.mProgressBar.setVisible(true);
		}
		else
		{
			this.mBtnConnect.setText("Connect");
			this.mProgressBar.setVisible(false);
		}
	}

	private String getUidString(final long uid)
	{
		// Masks to the low 32 bits so the text is always eight hex digits, e.g. -1 gives
		// "FFFFFFFF"; this string is the key used to match rows.
		return String.format("%08X", uid & 0xffffffffL);
	}

	private void setTableScrollToBottom()
	{
		// Deferred so it runs after events already queued, letting the scroll maximum account for
		// the row just added.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				Striper.this.mScrollTable.getVerticalScrollBar().setValue(
						Striper.this.mScrollTable.getVerticalScrollBar()
								.getMaximum());
			}
		});
	}

	/**
	 * This method adds a new row to the table, filling not-controllable parameters like type and uid and
	 * adding remove and refresh buttons.
	 */
	@SuppressWarnings("unchecked")
	private void addDeviceToTable(final BmdamType type, final Values values, final long uid)
	{
		final Vector<Object> row = new Vector<>();
		// The number is the row count at insertion and is never renumbered, so removing row 2 of 3
		// makes the next row "3" again.
		row.addElement("" + (this.mTableModel.getRowCount() + 1));
		row.addElement(type);
		row.addElement(this.getUidString(uid));
		row.addElement(values);
		final JButton btnRemove = new JButton("Remove");
		row.addElement(btnRemove);
		btnRemove.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				System.out.println(row);
				// Vector.remove matches by equals, which compares all elements; the row's own
				// button objects make this match only this row, and false means the row is already
				// gone.
				if (Striper.this.mTableModel.getDataVector().remove(row))
				{
					Striper.this.mTableModel.fireTableDataChanged();

					// Any cell edit still in progress is ended once the rows have changed.
					if (Striper.this.mTable.isEditing())
						Striper.this.mTable.getCellEditor().stopCellEditing();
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
				System.out.println(row);
				// request the current info from the DAM, or from the IDAM
				final Cu.IBmdamGetInfo listener = new Cu.IBmdamGetInfo()
				{

					@Override
					public void onIdamInfoReceived(final PktIdamInfo pktIdamInfo)
					{
						if (pktIdamInfo != null)
							Striper.this.fillInfoToTable(uid, pktIdamInfo);
					}

					@Override
					public void onDamInfoReceived(final PktDamInfo pktDamInfo)
					{
						Striper.this.fillDamInfoToTable(this, uid, pktDamInfo);
					}
				};
				// The type stored with the row picks which request Cu sends.
				if (type.getDeviceType() == DeviceType.DAM)
					Striper.this.mCu.getDamInfo(uid, listener);
				else
					Striper.this.mCu.getIdamInfo(uid, listener);
			}
		});
		this.mTableModel.addRow(row);
		this.setTableScrollToBottom();
	}

	private void fillInfoToTable(final long uid, final Object info)
	{
		// Scans every row and updates each one whose UID text matches, so duplicate rows inserted
		// on request all receive the same packet.
		final String strId = this.getUidString(uid);
		for (int i = 0; i < this.mTableModel.getRowCount(); i++)
			if (strId.compareTo((String) this.mTableModel.getValueAt(i, 2)) == 0)
			{
				((Values) this.mTableModel.getValueAt(i, 3)).setValues(info);
				// Only the Values object was changed, so the cell event is needed for the table to
				// redraw its text.
				this.mTableModel.fireTableCellUpdated(i, 3);
			}
	}

	private void fillDamInfoToTable(final Cu.IBmdamGetInfo listener, final long uid, final PktDamInfo info)
	{
		// Post-increment gives three silent retries: counts 0, 1 and 2 pass the test, and from
		// count 3 on each further failure asks the user until the counter is reset.
		if (info != null)
			this.fillInfoToTable(uid, info);
		else
		{
			// retry silently a few times, then ask the user
			if (this.mRetries++ < 3)
			{
				this.mCu.getDamInfo(uid, listener);
			}
			else
				if (JOptionPane.showConfirmDialog(this, "Retry get data from DAM?") == JOptionPane.YES_OPTION)
				{
					this.mCu.getDamInfo(uid, listener);
				}
		}
	}

	@Override
	public void onDiscoverCuStarted()
	{
		// Controls stay disabled while discovery runs, and the list is replaced so earlier results
		// are dropped.
		this.mComboDevices.setEnabled(false);
		this.mBtnConnect.setEnabled(false);
		this.mDevices = new ArrayList<>();
	}

	@Override
	public void onDiscoverCuFound(final Com com)
	{
		final Device device = new Device(com);
		this.mDevices.add(device);
		System.out.println("Found " + device);
	}

	@Override
	public void onDiscoverCuFinished()
	{
		this.mComboDevices.setEnabled(true);
		this.mBtnConnect.setEnabled(true);
		// The model gets an array copy of the found devices, and a DefaultComboBoxModel built from
		// a non-empty array selects its first item.
		this.mComboDevices.setModel(new DefaultComboBoxModel<Device>(this.mDevices.toArray(new Device[0])));
	}

	@Override
	public void onDiscoverCuGetDiscoverDescriptor(final DiscoverDescriptor discoverDescriptor)
	{
	}

	@Override
	public void onConnectionCu(final Com com, final boolean connection)
	{
		// The flag from Cu goes straight through, so a failed connection also resets the button to
		// "Connect".
		this.setConnectionState(connection);
	}

	@Override
	public void onConnectionCuStatusUpdate(final StatusCu statusCu)
	{
	}

	@Override
	public void onConnectionCuDisconnected(final Com com)
	{
		this.setConnectionState(false);
	}

	@Override
	public void onDiscoverDamsStartCompleted(final ComPacket.RESULT result)
	{
	}

	@Override
	public void onDiscoverDamsInterrupted(final ComPacket.RESULT errorCode)
	{
	}

	@Override
	public void onDiscoverDamsStopCompleted(final ComPacket.RESULT result)
	{
	}

	@Override
	public void onDiscoverDamsDeviceFound(final DeviceType type, final BmdamType bmDamType, final long uid, final String serial)
	{
		System.out.println(String.format("%s  %s found",
				this.getUidString(uid), bmDamType.toString()));

		// The masked id is the value used for the row, its key and every later request for this
		// device.
		final long id = uid & 0xffffffffL;
		final String strUid = this.getUidString(id);
		// Only the first matching row prompts. Anything but YES, including closing the dialog,
		// drops the device. YES stops the search and inserts a duplicate row.
		for (int i = 0; i < this.mTableModel.getRowCount(); i++)
		{
			// Column 2 always holds the String made by getUidString, which makes this cast hold.
			final String rowUid = (String) this.mTableModel.getValueAt(i,
					2);
			if (rowUid.compareTo(strUid) == 0)
				if (JOptionPane.showConfirmDialog(
						this,
						"This UID is already present on the table @ row #"
								+ (i + 1)
								+ ". Would you like to insert the row anyway?",
						"Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return;
				else
					break;
		}
		// The row starts with an empty Values object, which the replies to the requests below fill
		// in.
		this.addDeviceToTable(bmDamType, new Values(), id);
		// DAMs perform an Ri measurement, other devices are asked for their info
		if (type == DeviceType.DAM)
			this.mCu.damPerformRi(id);
		else
			this.mCu.getIdamInfo(id, new Cu.IBmdamGetInfo()
			{
				@Override
				public void onIdamInfoReceived(final PktIdamInfo pktIdamInfo)
				{
					if (pktIdamInfo != null)
						Striper.this.fillInfoToTable(id, pktIdamInfo);
				}

				@Override
				public void onDamInfoReceived(final PktDamInfo pktDamInfo)
				{
				}
			});

	}

	@Override
	public void onDamPerformRiDone(final long uid, final boolean success)
	{
		// Each new Ri result starts a fresh retry count, then the thread delivering this callback
		// is blocked for one second before the info request is sent.
		this.mRetries = 0;
		final long delay = 1000;
		QuietWrapper.sleep(delay);

		// Only DAM replies are handled; this same listener is passed on so that any retries report
		// back through it.
		final Cu.IBmdamGetInfo listener = new Cu.IBmdamGetInfo()
		{
			@Override
			public void onIdamInfoReceived(final PktIdamInfo pktIdamInfo)
			{
			}

			@Override
			public void onDamInfoReceived(final PktDamInfo pktDamInfo)
			{
				fillDamInfoToTable(this, uid, pktDamInfo);
			}
		};
		this.mCu.getDamInfo(uid, listener);

	}
}
