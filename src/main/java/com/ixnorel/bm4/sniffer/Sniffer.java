/*
 * Captures packets streamed over TCP from a device and shows them in a sortable, filterable Swing
 * table. A Connect click opens a socket to port 53000 on the host typed in the first field and
 * starts run on a worker thread. The worker reads length-prefixed frames, decodes RF packets into
 * radio and BM headers, and posts one table row per packet to the Swing thread. The volatile
 * mThreadStatus is the handshake between the two threads: the button handler waits for RUNNING
 * after starting the worker, and to stop it sets KILL_REQ, closes the socket and waits for KILLED.
 * The filter field narrows the visible rows by regular expression, and the cell renderers colour
 * each row by device type and show addresses in hex.
 */
package com.ixnorel.bm4.sniffer;

import com.ixnorel.bm4.enduser.model.BmPktHeader;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.RfPktHeader;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class Sniffer extends JPanel implements Runnable {
	private static final long	      serialVersionUID	   = -2974851439109635900L;
	/**
	 * Per-user preference node named after this class; it holds the last host that connected
	 * successfully.
	 */
	final private Preferences	         mPrefs;
	final private String	               KEY_LAST_DEVICE	   = "KEY_LAST_DEVICE";
	private static Logger	            sLog	               = Logger.getLogger("com.ixnorel.bm4.sniffer");
	/**
	 * Written by both the Swing thread and the worker, so it is volatile; TASK_STATE gives the
	 * order of states.
	 */
	private volatile TASK_STATE	      mThreadStatus	      = TASK_STATE.NO_TASK;

	private JTextField	               mTextFieldDevice;
	private JTextField	               mTextFieldFilter;
	private JButton	                  mBtnConnect;
	private JButton	                  mBtnClearTbl;
	private DefaultTableModel	         mTblModel;
	private TableRowSorter<TableModel>	mTableSorter;
	private JTable	                     mTbl;

	private Socket	                     mSocket;
	private InputStream	               mInputStream;
	private OutputStream                mOutputStream;

	/**
	 * Model indexes of Src, Dst and DeviceType in the column name array below; they must change
	 * with that array.
	 */
	private final int	                  TABLE_COL_INDEX_SRC	      = 6;
	private final int	                  TABLE_COL_INDEX_DST	      = 7;
	private final int	                  TABLE_COL_INDEX_DEVICE_TYPE	= 13;

	public Sniffer() {
		mPrefs = Preferences.userRoot().node(this.getClass().getName());
		this.initComponents();
	}

	public void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 3 and 4 carry weight, so the filter field and the empty last column share any
		// spare width, while row 1 takes all spare height for the table.
		gridBagLayout.columnWidths = new int[] { 128, 0, 0, 160, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		this.setLayout(gridBagLayout);

		mTextFieldDevice = new JTextField();
		GridBagConstraints gbc_TextFieldDevice = new GridBagConstraints();
		gbc_TextFieldDevice.fill = GridBagConstraints.BOTH;
		gbc_TextFieldDevice.gridx = 0;
		gbc_TextFieldDevice.gridy = 0;
		this.add(mTextFieldDevice, gbc_TextFieldDevice);
		mTextFieldDevice.setColumns(10);
		// With no saved host the default is an empty field.
		String lastDevice = mPrefs.get(KEY_LAST_DEVICE, "");
		mTextFieldDevice.setText(lastDevice);

		mBtnConnect = new JButton("Connect");
		mBtnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnConnectClick();
			}
		});

		GridBagConstraints gbc_BtnConnect = new GridBagConstraints();
		gbc_BtnConnect.fill = GridBagConstraints.BOTH;
		gbc_BtnConnect.gridx = 1;
		gbc_BtnConnect.gridy = 0;
		this.add(mBtnConnect, gbc_BtnConnect);

		mBtnClearTbl = new JButton("Clear Table");
		mBtnClearTbl.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onBtnClearTblClick();
			}
		});
		GridBagConstraints gbc_BtnClearTbl = new GridBagConstraints();
		gbc_BtnClearTbl.fill = GridBagConstraints.BOTH;
		gbc_BtnClearTbl.gridx = 2;
		gbc_BtnClearTbl.gridy = 0;
		this.add(mBtnClearTbl, gbc_BtnClearTbl);

		mTextFieldFilter = new JTextField();
		GridBagConstraints gbc_TextFieldFilter = new GridBagConstraints();
		gbc_TextFieldFilter.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextFieldFilter.gridx = 3;
		gbc_TextFieldFilter.gridy = 0;
		this.add(mTextFieldFilter, gbc_TextFieldFilter);
		mTextFieldFilter.setColumns(10);
		// All three events rebuild the filter, so every edit, including clearing the field,
		// applies at once.
		mTextFieldFilter.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				onFilterChanged(mTextFieldFilter.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				onFilterChanged(mTextFieldFilter.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				onFilterChanged(mTextFieldFilter.getText());
			}
		});

		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.insets = new Insets(0, 0, 0, 0);
		// Spans all five columns used by row 0, so the table is as wide as the controls above it.
		gbc_scrollPane.gridwidth = 5;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 1;
		this.add(scrollPane, gbc_scrollPane);
		mTblModel = new DefaultTableModel(new Object[][] {}, new String[] { "#", "Time", "Len", "Port", "Rssi", "Flags", "Src", "Dst", "Cmd", "Len", "OptSeq", "OptCount", "Handle", "DeviceType", "Status" }) {
			private static final long	serialVersionUID	= -8652313147727705177L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		mTableSorter = new TableRowSorter<TableModel>(mTblModel);

		DefaultTableCellRenderer tableCellRender = new DefaultTableCellRenderer() {
			private static final long	serialVersionUID	= -68263861290994470L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				// mTbl.getValueAt takes view coordinates, so the row colour follows the right
				// packet after sorting, filtering or moving columns. The whole row is coloured by
				// its DeviceType.
				DeviceType deviceType = (DeviceType)Sniffer.this.mTbl.getValueAt(row, Sniffer.this.mTbl.convertColumnIndexToView(TABLE_COL_INDEX_DEVICE_TYPE));
				if(deviceType == DeviceType.CU)
					comp.setBackground(Color.CYAN.brighter());
				else
					comp.setBackground(Color.GRAY.brighter());

				return comp;
			}
		};
		
		DefaultTableCellRenderer serialCellRender = new DefaultTableCellRenderer() {
			private static final long	serialVersionUID	= -68263861290994470L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel label = (JLabel)tableCellRender.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				// The value must be a Number; for example, 305419896 is shown as 12345678. Colours
				// still come from tableCellRender.
				label.setText(String.format("%08X", ((Number)value).longValue()));
				return label;
			}
		};
		
		mTbl = new JTable() {
	      private static final long serialVersionUID = 5086204183640018279L;

			@Override
			public TableCellRenderer getCellRenderer(int row, int column){
				// The column argument is a view index; converting it keeps the hex format on Src
				// and Dst after the user drags columns around.
				int modelColumn = convertColumnIndexToModel(column);
				if(modelColumn == TABLE_COL_INDEX_SRC || modelColumn == TABLE_COL_INDEX_DST)
					return serialCellRender;
				else
					return tableCellRender;
			}
		};
		mTbl.setShowGrid(true);
		mTbl.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		mTbl.setRowSorter(mTableSorter);
		mTbl.setModel(mTblModel);
		mTbl.setRowHeight(24);
		scrollPane.setViewportView(mTbl);
	}

	/**
	 * With no column indices, regexFilter tests every column, and empty text matches every row. A
	 * pattern that is invalid while still being typed, such as "[", returns early and the previous
	 * filter stays.
	 */
	private void onFilterChanged(String text, int ...columnIndices) {
		RowFilter<TableModel, Object> rf = null;

		try {
			rf = RowFilter.regexFilter(text, columnIndices);
		} catch (PatternSyntaxException e) {
			return;
		}
		mTableSorter.setRowFilter(rf);
	}

	protected void onBtnClearTblClick() {
		// Removes from the front until empty, which also restarts the row numbering used in run.
		while (mTblModel.getRowCount() > 0)
			mTblModel.removeRow(0);
	}

	private void onBtnConnectClick() {
		// Stopping the worker: closing the socket makes its blocked read fail, its error loop then
		// sees KILL_REQ and exits, and this thread polls every 10 ms until it sees KILLED.
		if (mThreadStatus == TASK_STATE.RUNNING) {
			mThreadStatus = TASK_STATE.KILL_REQ;

			try {
				mSocket.close();
				while (mThreadStatus != TASK_STATE.KILLED)
					QuietWrapper.sleep(10);
				mSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The button label is the connection state. "Connect" means nothing is running, so the
		// click connects; otherwise the stop above has already run and only the label is reset.
		if (mBtnConnect.getText().equals("Connect")) {
			mSocket = new Socket();
			try {
				// Uses a 1000 ms connect timeout. On failure the IOException is printed, the host
				// is not saved and the label stays "Connect".
				mSocket.connect(new InetSocketAddress(mTextFieldDevice.getText(), 53000), 1000);
				mPrefs.put(KEY_LAST_DEVICE, mTextFieldDevice.getText());
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();

				mBtnConnect.setText("Disconnect");

				// Waiting for RUNNING means a later click sees the worker as running and takes the
				// stop branch.
				new Thread(this).start();
				while (mThreadStatus != TASK_STATE.RUNNING)
					QuietWrapper.sleep(10);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			mBtnConnect.setText("Connect");
	}

	//////////////////////////////////////////////////////////////////////////////
	/// Main
	//////////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) {
		try {
			// Selects Nimbus if it is installed; otherwise the loop ends with the default look and
			// feel.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			// If Nimbus is not available, the default look and feel is kept.
		}
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setMinimumSize(new Dimension(1000, 800));
		// content JPanel
		frame.getContentPane().add(new Sniffer());
		frame.setVisible(true);
	}

	@Override
	public void run() {
		// Set before the loop so the caller waiting in onBtnConnectClick can return.
		mThreadStatus = TASK_STATE.RUNNING;

		while (mThreadStatus == TASK_STATE.RUNNING) {
			Pkt pkt;

			try {
				Integer i;
				// The frame header has two 16-bit little-endian fields, the command and then the
				// payload length. For example, bytes 10 00 20 01 give CMD_RF_PKT with 0x0120 = 288
				// payload bytes.
				i = (mInputStream.read());
				i += (mInputStream.read() << 8);
				CMD cmd = CMD.lookup(i);

				i = (mInputStream.read());
				i += (mInputStream.read() << 8);
				int len = i;

				byte data[] = new byte[len];
				// readFully blocks until the whole payload has arrived, so frames of other
				// commands are consumed too and the next read starts on a header.
				new DataInputStream(mInputStream).readFully(data);

				pkt = new Pkt(cmd, data);
				sLog.log(Level.FINE, "Eth pkt recv: " + pkt);

				// Only CMD_RF_PKT is decoded; any other frame is logged at FINE and dropped.
				switch (pkt.getCmd()) {
				case CMD_RF_PKT:
					// The offset is a read cursor shared by each parser in turn: a four-byte time
					// stamp, then the RF header, then the BM header.
					DataConvert.Offset offset = new DataConvert.Offset();
					TimeStamp timeStamp = new TimeStamp(DataConvert.getU32(pkt.getData(), offset));
					RfPktHeader rfHdr = new RfPktHeader();
					rfHdr.initFromByteBuffer(pkt.getData(), offset);
					BmPktHeader bmHdr = new BmPktHeader();
					// Looks at the BM command byte at the cursor without advancing it, to choose
					// between hand parsing and initFromByteBuffer.
					if(BmPktHeader.CMD.lookup(DataConvert.getU8(pkt.getData()[offset.getValue()])).isBootloader()) {
						// bootloader packets carry only cmd and len, parsed by hand
						bmHdr.setCmd(BmPktHeader.CMD.lookup(DataConvert.getU8(pkt.getData(), offset)));
						bmHdr.setLen(DataConvert.getU8(pkt.getData(), offset));
						if(bmHdr.getCmd() == BmPktHeader.CMD.CMD_BL_ENQUIRY) {
							// An enquiry of length 1 takes the device type from its single payload
							// byte, read without moving the cursor; any other length is recorded
							// as CU.
							if(bmHdr.getLen() == 1)
								bmHdr.setDeviceType(DeviceType.lookup(DataConvert.getU8(pkt.getData()[offset.getValue()])));
							else
								bmHdr.setDeviceType(DeviceType.CU);
						}
						// Skips the bootloader payload by its stated length.
						offset.increment(bmHdr.getLen());
					} else {
						bmHdr.initFromByteBuffer(pkt.getData(), offset);
					}

					sLog.log(Level.INFO, "RF pkt recv @ " + timeStamp + "us: " + rfHdr + " -- " + bmHdr);
					// The row number is the row count before adding, so numbering starts at 0 and
					// restarts after Clear Table. Value order must match the column names and the
					// TABLE_COL_INDEX_* constants.
					// Added on the Swing thread, where the table, its sorter and Clear Table use the model.
					EventQueue.invokeLater(() -> mTblModel.addRow(new Object[] {
										mTblModel.getRowCount(),
										timeStamp,
										rfHdr.getLen(),
										rfHdr.getPort(),
										rfHdr.getRssi(),
										rfHdr.getFlags(),
										rfHdr.getSrc(),
										rfHdr.getDst(),
										bmHdr.getCmd(),
										bmHdr.getLen(),
										bmHdr.getOptSeq(),
										bmHdr.getOptCount(),
										bmHdr.getHandle(),
										bmHdr.getDeviceType(),
										bmHdr.getStatus()
									}));
					break;
				}
			} catch (IOException | RuntimeException e) {
				// Any read or decode error parks the worker here, polling every 1 ms, until a
				// disconnect changes the state. The outer loop then ends, so one error stops
				// capture for the rest of this connection.
				while (mThreadStatus == TASK_STATE.RUNNING)
					QuietWrapper.sleep(1);
			}
		}

		// Releases the button handler waiting in its stop branch.
		mThreadStatus = TASK_STATE.KILLED;
	}

	private class Pkt {
		CMD	    mCmd;
		byte[]	mData;

		public Pkt(CMD cmd, byte[] data) {
			mCmd = cmd;
			// Null data becomes an empty array, so getData and toString never return or use null.
			if (data != null)
				mData = data;
			else
				mData = new byte[0];
		}

		public CMD getCmd() {
			return mCmd;
		}

		public byte[] getData() {
			return mData;
		}

		@Override
		public String toString() {
			return "Pkt recv: Cmd=" + mCmd + ", Len=" + mData.length + ", Data=" + DataConvert.u8ArrayToHexString(mData, 0);
		}
	}

	private enum CMD {
		//@formatter:off
		CMD_RF_PKT(0x10),
		CMD_UNDEFINED(0xFFFF);
		//@formatter:on

		private final int	                 mValue;
		/**
		 * Maps wire values to constants; the static block fills it once from values().
		 */
		private static TreeMap<Integer, CMD>	mMap	= new TreeMap<Integer, CMD>();

		static {
			for (CMD cmd : CMD.values())
				mMap.put(new Integer(cmd.value()), cmd);
		}

		CMD(int value) {
			this.mValue = value;
		}

		public int value() {
			return this.mValue;
		}

		/**
		 * Unknown values, such as 0x20, map to CMD_UNDEFINED rather than null, so the switch in
		 * run always gets a constant.
		 */
		public static CMD lookup(int value) {
			CMD cmd = mMap.get(new Integer(value));

			if (cmd == null)
				return CMD_UNDEFINED;

			return cmd;
		}
	}

	private class TimeStamp {
		long	mValue;

		public TimeStamp(long value) {
			mValue = value;
		}

		@Override
		public String toString() {
			long seconds, minutes, hours;
			int microSeconds;
			int milliSeconds;
			long value = mValue;

			// The raw value counts tenths of a millisecond. Its last digit is the 100 µs place,
			// and then milliseconds, seconds, minutes and hours are divided off in turn. For
			// example, 123456 gives 6, then 345 ms and 12 s, printed as "00h:00m:12.3456s".
			microSeconds = (int)(value%10)*100;
			value/=10;
			milliSeconds = (int)(value%1000);
			value/=1000;
			seconds = (int)(value%60);
			value/=60;
			minutes = (int)(value%60);
			value/=60;
			hours=(int)value;

			String str = "";
			str += String.format("%02dh:%02dm:%02d.%03d%01ds", hours, minutes, seconds, milliSeconds, microSeconds/100);
			return str;
		}
	}
	
	/**
	 * States move NO_TASK, then RUNNING (set by run), then KILL_REQ (set by the button handler),
	 * then KILLED (set by run on exit). A new connection moves from KILLED back to RUNNING.
	 */
	private enum TASK_STATE {
		//@formatter:off
		NO_TASK,
		RUNNING,
		KILL_REQ,
		KILLED
		//@formatter:on
	}
}
