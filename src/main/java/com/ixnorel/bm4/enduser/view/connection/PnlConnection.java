/*
 * Swing panel that lists discovered CU devices in a table and lets the user connect to, configure
 * or send firmware to each one, or connect to a typed network address. It registers itself with
 * the Cu controller as discovery, connection and update listener. The controller's callbacks fill
 * the table, record the connected Com in mCom and call enableDisableButtons, which works out every
 * button label and enabled state from mCom and each row's descriptor. Button clicks call back into
 * Cu (discover, connect, disconnect, updateCu). mIgnoreDisconnection is raised before a user
 * action that ends a connection, so the disconnect callback that follows does not show the
 * "connection lost" error.
 */
package com.ixnorel.bm4.enduser.view.connection;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DeviceType;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.FwInfo;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.FileChooser;
import com.ixnorel.common.lib.JTableWithComponentCells;
import com.ixnorel.common.lib.QuietWrapper;
import com.ixnorel.common.lib.Version;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class PnlConnection extends JPanel implements Cu.IDiscoverCu, Cu.IConnectionCu, Cu.IUpdateCu {
	private static final long serialVersionUID = -2737225505093572539L;
	private JTableWithComponentCells mTbl;
	private DefaultTableModel mTblModel;
	JButton mBtnDiscover;

	private final Cu mCu;
	/**
	 * Column indices into mTblModel; they must match the order of the header names given when the
	 * model is built in initComponents.
	 */
	private final int TABLE_COL_INDEX_SERIAL=0;
	private final int TABLE_COL_INDEX_VERSION=1;
	private final int TABLE_COL_INDEX_NAME=2;
	private final int TABLE_COL_INDEX_COM=3;
	private final int TABLE_COL_INDEX_BTN_CONNECT=4;
	private final int TABLE_COL_INDEX_BTN_EDIT=5;
	private final int TABLE_COL_INDEX_BTN_UPDATE=6;
	private final Preferences mPrefs;
	private static Logger sLog=Logger.getLogger(PnlConnection.class.getName());

	/**
	 * Set before a user-initiated connect, disconnect or update and cleared by onConnectionCu or
	 * onUpdateCuCompleted; while it is set, onConnectionCuDisconnected shows no error dialog.
	 */
	private boolean mIgnoreDisconnection=false;
	/**
	 * Com of the current connection, or null when disconnected; enableDisableButtons chooses
	 * between its two layouts on this value.
	 */
	private Com mCom;
	private JTextField mTextDeviceAddress;
	private JButton mBtnConnectTo;
	
	public PnlConnection(Cu cu) {
		mCu=cu;
		mCu.addListenerDiscover(this);
		mCu.addListenerConnection(this);
		mCu.addListenerUpdateCu(this);
		// Per-user preferences node named after this class; onBtnUpdateClick uses it to remember
		// the last firmware folder under KEY_LAST_CU_PATH.
		mPrefs=Preferences.userRoot().node(this.getClass().getName());
		initComponents();
	}
	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{450};
		// Row 0 (the table) has weight 1 and takes all extra height, while row 1 holds the
		// 33-pixel button bar.
		gridBagLayout.rowHeights = new int[] {0, 33};
		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowWeights = new double[]{1.0, 0.0};
		setLayout(gridBagLayout);
		
		JScrollPane scrollPane = new JScrollPane();
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		add(scrollPane, gbc_scrollPane);
		

		mTbl=new JTableWithComponentCells();
		// A zero preferred viewport means the table's row count does not drive the panel's
		// preferred size; the layout weights size the scroll pane instead.
		mTbl.setPreferredScrollableViewportSize(new Dimension(0, 0));
		mTbl.setRowHeight(32);
		mTbl.setShowGrid(true);
		mTblModel = new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				 "ID", "Version","Name", "Connection", "Connect", "Configuration","Update"
			}
		){
			private static final long serialVersionUID = -8652313147727705177L;
			// Only the three button columns can enter editing, which is how the component cells in
			// those columns receive clicks; data columns stay read-only.
			boolean[] columnEditables = new boolean[] {
				false, false, false, false, true, true, true
			};
			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};
		mTbl.setModel(mTblModel);

		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_SERIAL).setPreferredWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_SERIAL).setMinWidth(80);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_SERIAL).setMaxWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_VERSION).setPreferredWidth(60);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_VERSION).setMinWidth(50);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_VERSION).setMaxWidth(80);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_NAME).setPreferredWidth(80);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_NAME).setMinWidth(50);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_NAME).setMaxWidth(10000);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_COM).setPreferredWidth(200);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_COM).setMinWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_COM).setMaxWidth(10000);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_CONNECT).setPreferredWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_CONNECT).setMinWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_CONNECT).setMaxWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_EDIT).setPreferredWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_EDIT).setMinWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_EDIT).setMaxWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_UPDATE).setPreferredWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_UPDATE).setMinWidth(100);
		mTbl.getColumnModel().getColumn(TABLE_COL_INDEX_BTN_UPDATE).setMaxWidth(100);




		mTbl.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

		
		scrollPane.setViewportView(mTbl);
		
		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.anchor = GridBagConstraints.NORTH;
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		add(panel, gbc_panel);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[]{76, 94, 256, 0, 0};
		gbl_panel.rowHeights = new int[] {28};
		// The empty last column has weight 1 and absorbs spare width, so the buttons and address
		// field keep their widths on the left.
		gbl_panel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0,1.0};
		gbl_panel.rowWeights = new double[]{0.0};
		panel.setLayout(gbl_panel);
		
		mBtnConnectTo = new JButton("Connect To:");
		mBtnConnectTo.setSelected(true);
		mBtnConnectTo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				onBtnConnectToClick();
			}
		});
		
		mBtnDiscover = new JButton("Discover");
		mBtnDiscover.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnDiscoverClick();
			}
		});
		GridBagConstraints gbc_BtnDiscover = new GridBagConstraints();
		gbc_BtnDiscover.anchor = GridBagConstraints.NORTHWEST;
		gbc_BtnDiscover.insets = new Insets(0, 0, 0, 5);
		gbc_BtnDiscover.gridx = 0;
		gbc_BtnDiscover.gridy = 0;
		panel.add(mBtnDiscover, gbc_BtnDiscover);
		GridBagConstraints gbc_btnConnectTo = new GridBagConstraints();
		gbc_btnConnectTo.insets = new Insets(0, 0, 0, 5);
		gbc_btnConnectTo.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnConnectTo.gridx = 1;
		gbc_btnConnectTo.gridy = 0;
		panel.add(mBtnConnectTo, gbc_btnConnectTo);
		
		mTextDeviceAddress = new JTextField();
		GridBagConstraints gbc_TextDeviceAddress = new GridBagConstraints();
		gbc_TextDeviceAddress.insets = new Insets(0, 0, 0, 5);
		gbc_TextDeviceAddress.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextDeviceAddress.gridx = 2;
		gbc_TextDeviceAddress.gridy = 0;
		panel.add(mTextDeviceAddress, gbc_TextDeviceAddress);
		mTextDeviceAddress.setColumns(10);
		
		JButton btnReset = new JButton("Reset");
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBtnResetClick();
			}
		});
		// The raw reset button is shown only in developer mode.
		btnReset.setVisible(CfgSw.isDevelopperMode());
		GridBagConstraints gbc_btnReset = new GridBagConstraints();
		gbc_btnReset.insets = new Insets(0, 0, 0, 5);
		gbc_btnReset.gridx = 3;
		gbc_btnReset.gridy = 0;
		panel.add(btnReset, gbc_btnReset);
	}
	/**
	 * Runs the same path as the Discover button, posted to the event thread so it can be called
	 * from any thread.
	 */
	public void discover() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				onBtnDiscoverClick();
			}
		});
	}
	private void enableDisableButtons() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// An open button editor would keep painting its old component, so editing is
				// stopped before labels and states change.
				if(mTbl.isEditing()) {
					mTbl.getCellEditor().stopCellEditing();
				}
				if(mCom==null) {
					mBtnConnectTo.setText("Connect To:");
					mTextDeviceAddress.setEnabled(true);
				} else {
					mBtnConnectTo.setText("Disconnect");
					mTextDeviceAddress.setEnabled(false);
				}
				// Each row is rebuilt from scratch: labels are reset, then enabled states are
				// chosen from the connection state and the row's Com.
				for(int i=0;i<mTblModel.getRowCount();i++)  {
					Com rowCom=(Com) mTblModel.getValueAt(i, TABLE_COL_INDEX_COM);
					JButton btnConnect=(JButton) mTblModel.getValueAt(i, TABLE_COL_INDEX_BTN_CONNECT);
					JButton btnEdit=(JButton) mTblModel.getValueAt(i, TABLE_COL_INDEX_BTN_EDIT);
					JButton btnUpdate=(JButton) mTblModel.getValueAt(i, TABLE_COL_INDEX_BTN_UPDATE);
					btnConnect.setText("Connect");
					btnEdit.setText("Edit");
					btnUpdate.setText("Update");
					if(mCom==null) {		
						// A device reporting bootloader mode can only be updated, so connect and
						// edit are disabled for it.
						if(rowCom.getDescriptor().isBootloader()){
							btnConnect.setEnabled(false);
							btnEdit.setEnabled(false);
							btnUpdate.setEnabled(true);
						} else {
							btnConnect.setEnabled(true);
							btnEdit.setEnabled(true);
							// Update is offered only when the Com reports it can enter the
							// bootloader.
							if(!rowCom.isBootloaderCapable()) {
								btnUpdate.setEnabled(false);
							} else {
								btnUpdate.setEnabled(true);
							}
						}
					} else {
						// While any device is connected, edit and update are disabled on all rows;
						// the connect button keeps its earlier enabled state.
						btnEdit.setEnabled(false);
						btnUpdate.setEnabled(false);
						// Rows are matched to the active connection by comparing Com.toString()
						// values, and the matching row's button then reads "Disconnect".
						if(rowCom.toString().compareTo(mCom.toString())==0) {
							btnConnect.setText("Disconnect");
						}
					}
					// Button text changes are not seen by the model, so each button cell is
					// redrawn by firing an update for it.
					mTblModel.fireTableCellUpdated(i, TABLE_COL_INDEX_BTN_CONNECT);
					mTblModel.fireTableCellUpdated(i, TABLE_COL_INDEX_BTN_EDIT);
					mTblModel.fireTableCellUpdated(i, TABLE_COL_INDEX_BTN_UPDATE);
				}
			}});
	}
	/**
	 * Lets outside code suppress the error dialog for the next disconnect, for example before it
	 * closes a connection itself.
	 */
	public void ignoreNextDisconnection() {
		mIgnoreDisconnection=true;
	}
	private void onBtnDiscoverClick() {
		mCu.discover();
		// Discover stays disabled until onDiscoverCuFinished enables it again, so two scans cannot
		// overlap.
		mBtnDiscover.setEnabled(false);
	}
	private void onBtnConnectClick(int row) {
		Version cuFwVersion=(Version) mTblModel.getValueAt(row, TABLE_COL_INDEX_VERSION);
		Com com=(Com) mTblModel.getValueAt(row, TABLE_COL_INDEX_COM);
		// When isNewer on the row's firmware version, given the bundled CU firmware version,
		// returns true, the device must be updated before it can be connected.
		if(cuFwVersion.isNewer(Info.getCuFwInfo().getVersion())) {
			if(!com.isBootloaderCapable()) {
				JOptionPane.showMessageDialog(this, "CU firmware update required."
					   +" USB firmare update is not supported, please connect the CU using ethernet to update.", 
						"Firmware update required", JOptionPane.INFORMATION_MESSAGE);
			} else {
				int result = JOptionPane.showConfirmDialog(this, "CU firmware update required. Update now?",
					"Firmware update required", JOptionPane.YES_NO_OPTION);
		        // showConfirmDialog returns 0 for YES_OPTION, so any other answer, including
		        // closing the dialog, cancels.
		        if(result!=0)return;
				// The update restarts the device and drops the link, so the expected disconnect
				// must not raise an error.
				mIgnoreDisconnection=true;
				mCu.updateCu(com, Info.getCuFw());
			}
		} else {
			mTbl.getSelectionModel().setSelectionInterval(row, row);
			mIgnoreDisconnection=true;
			JButton btnConnect=(JButton) mTblModel.getValueAt(row, TABLE_COL_INDEX_BTN_CONNECT);
			// The button label set by enableDisableButtons decides whether this click connects or
			// disconnects.
			if(btnConnect.getText().compareTo("Connect")==0) {
				mCu.connect(com);
				mBtnConnectTo.setText("Connect To:");
				mTextDeviceAddress.setEnabled(true);
			} else {
				mCu.disconnect();
			}
		}
	}
	private void onBtnEditClick(int row) {
		mTbl.getSelectionModel().setSelectionInterval(row, row);
		PnlEditConfig pnl=new PnlEditConfig((Com)mTblModel.getValueAt(row, TABLE_COL_INDEX_COM));
		pnl.setVisible(true);
	    // The application-modal dialog blocks here until the configuration panel is closed.
	    JDialog dlg = new JDialog();
	    dlg.getContentPane().add(pnl);
	    dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	    dlg.pack();
	    dlg.setMinimumSize(new Dimension(400, 270));
	    dlg.setLocationRelativeTo(this);
	    dlg.setVisible(true);
	}
	private void onBtnUpdateClick(int row) {
		byte [] firmware;
		if(CfgSw.isDevelopperMode()) {
			// In developer mode any .bin file can be chosen; returning null means the chooser was
			// cancelled.
			File file=FileChooser.openFile(this, mPrefs, "KEY_LAST_CU_PATH", "BIN file", "bin");
			if(file==null)return;
			firmware= DataConvert.getByteArrayFromFile(file);
			final int fwInfoOfftet=0xcc;
			// The file must hold the FwInfo address word at 0xcc, so at least 212 bytes (204 + 8),
			// and at most 446464 bytes. The block is read as Info reads the bundled CU image.
			if(firmware.length<fwInfoOfftet+8||firmware.length>446464) {
				JOptionPane.showMessageDialog(this, "Invalid firmware file", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			FwInfo fwInfo=new FwInfo();
			// The FwInfo block is read at offset 0xcc using the CU flash start address as base.
			fwInfo.initFromByteBuffer(firmware, fwInfoOfftet, Info.FW_CU_START_ADDR);
			// The file is refused unless its info block checks out and names a CU as the target
			// device.
			if(!fwInfo.isValid()||fwInfo.getDeviceType()!=DeviceType.CU) {
				JOptionPane.showMessageDialog(this, "Invalid firmware file", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else {
			// Outside developer mode the firmware bundled with the application is always used.
			firmware=Info.getCuFw();
		}
		Com com=(Com) mTblModel.getValueAt(row, TABLE_COL_INDEX_COM);
		// The flashing restarts the device, so its disconnect is treated as expected.
		mIgnoreDisconnection=true;
		mCu.updateCu(com, firmware);
	}
	private void onBtnConnectToClick() {
		// Set for both branches: a failed connect or a manual disconnect must not show "connection
		// lost".
		mIgnoreDisconnection=true;
		// The button label reflects mCom (see enableDisableButtons), so it tells whether a
		// connection is open.
		if(mBtnConnectTo.getText().compareTo("Connect To:")==0) {
			try {
				// getByName takes a host name or a literal IP; a name that cannot be resolved
				// raises UnknownHostException.
				InetAddress deviceAddr = InetAddress.getByName(mTextDeviceAddress.getText());
				// Queries the device over UDP first; if it does not answer within a second, the
				// descriptor stays blank and the connection is tried with it anyway.
				DiscoverDescriptor desc=getDescriptorFromAddress(deviceAddr);
				try {
					// Each typed-address connection gets a fresh unbound UDP socket and is
					// labelled "LAN".
					Com com=new ComEth(new DatagramSocket (), desc, null, deviceAddr, "LAN");
					mCu.connect(com);
				} catch (SocketException e) {
					JOptionPane.showMessageDialog(this, "Can't connect to specified address", "Error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (UnknownHostException e) {
				JOptionPane.showMessageDialog(this, "Invalid address", "Error", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			mCu.disconnect();
		}
	}
	private void onBtnResetClick() {
		try {
			// Sends a reset command straight to the typed address without opening a connection.
			InetAddress deviceAddr = InetAddress.getByName(mTextDeviceAddress.getText());
			DiscoverDescriptor desc=getDescriptorFromAddress(deviceAddr);
			DatagramSocket socket=null;
			try {
				socket = new DatagramSocket ();
				byte [] buffer=new byte[4];
				// The payload is the device UID from a discover query, written as a 32-bit value
				// into the 4-byte buffer.
				DataConvert.setU32(desc.getUid(), buffer, 0);
				ComPacket pkt=new ComPacket(ComPacket.CMD.CMD_RESET_CU,buffer);
				DatagramPacket txPacket = new DatagramPacket(pkt.getBuffer(), pkt.getBuffer().length, deviceAddr, 52000);
				socket.send(txPacket);
				// The same packet is sent twice, 30 ms apart, with no reply expected.
				QuietWrapper.sleep(30L);
				socket.send(txPacket);
				socket.setSoTimeout(1000);
				socket.close();
				
			} catch (SocketException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the socket on every path, including when send throws.
				if(socket!=null) socket.close();
			}
		} catch (UnknownHostException e) {
			JOptionPane.showMessageDialog(this, "Invalid address", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Returns a descriptor in every case: it is filled only when a discover reply arrives within
	 * 1000 ms; otherwise it is a freshly built, empty DiscoverDescriptor.
	 */
	public DiscoverDescriptor getDescriptorFromAddress(InetAddress deviceAddr) {
		DiscoverDescriptor desc=new DiscoverDescriptor();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket ();
			ComPacket pkt=new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU);
			DatagramPacket txPacket = new DatagramPacket(pkt.getBuffer(), pkt.getBuffer().length, deviceAddr, 52000);
			byte [] rxBuff=new byte[534];
			// The receive packet needs no target; the sender's address is filled in when a
			// datagram arrives.
			DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length,null,0);
			socket.send(txPacket);
			// The timeout must be set before receive, or a silent device would block the event
			// thread forever.
			socket.setSoTimeout(1000);
			// On timeout receive throws SocketTimeoutException, an IOException, which is caught
			// without output, so the caller gets the blank descriptor.
			socket.receive(rxPacket);
			pkt=new ComPacket(rxPacket.getData());
			// A reply carrying any other command is ignored and leaves the descriptor blank.
			if(pkt.getCmd()==ComPacket.CMD.CMD_DISCOVER_CU) {
				desc.initFromByteBuffer(pkt.getData(),0);
			}
			socket.close();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
		} finally {
			if(socket!=null) socket.close();
		}
		return desc;
	}
	@Override
	public void onDiscoverCuStarted() {
		// Rows are always cleared all at once, so row indices captured by new button listeners
		// start again from 0.
		while(mTblModel.getRowCount()>0)  {
			mTblModel.removeRow(0);
		}
	}
	@Override
	public void onDiscoverCuFound(Com com) {
		
		// The row is added on the event thread because the table model is not thread-safe.
		EventQueue.invokeLater(new Runnable() {
            public void run() {
        		JButton btnConnect=new JButton();
        		JButton btnEdit=new JButton();
        		JButton btnUpdate=new JButton();
        		DiscoverDescriptor desc=com.getDescriptor();
        		mTblModel.addRow(new Object[]{desc.getSerialString(),desc.getFwVersion() ,desc.getName(),com,btnConnect,btnEdit,btnUpdate});
        		// The new row's index is captured by all three listeners; it stays correct because
        		// rows are only ever removed as a whole set.
        		int row=mTblModel.getRowCount()-1;
        		btnConnect.addActionListener(new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				onBtnConnectClick(row);
        			}
        		});
        		btnEdit.addActionListener(new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				onBtnEditClick(row);
        			}
        		});
        		
        		btnUpdate.addActionListener(new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				onBtnUpdateClick(row);
        			}
        		});
            }
        });
	}
	@Override
	public void onDiscoverCuFinished() {
		enableDisableButtons();
		// Runs on the caller's thread, while the button refresh above is posted to the event
		// queue.
		mBtnDiscover.setEnabled(true);
	}
	@Override
	public void onDiscoverCuGetDiscoverDescriptor( DiscoverDescriptor descriptor) {
	}
	@Override
	public void onConnectionCu(Com com, boolean result) {
		// A completed connect attempt ends the expected-disconnect window whether it succeeded or
		// failed.
		mIgnoreDisconnection=false;
		if(result) {
			mCom= com;
		} else {
			mCom=null;
		}
		enableDisableButtons();
	}
	@Override
	public void onConnectionCuStatusUpdate(StatusCu statusCu) {
	}
	@Override
	public void onConnectionCuDisconnected(Com com) {
		// mCom is cleared before the refresh so every row returns to its disconnected layout.
		mCom=null;
		enableDisableButtons();
		final PnlConnection instance=this;
		// The flag is not reset here; it stays set until the next connection result or completed
		// update.
		if(!mIgnoreDisconnection) {
			EventQueue.invokeLater(new Runnable() {
	            public void run() {
	        		JOptionPane.showMessageDialog(instance, "CU connection lost", "Error", JOptionPane.ERROR_MESSAGE);
	            }
	        });
		}
	}
	@Override
	public void onUpdateCuStart() {}
	@Override
	public void onUpdateCuDataSent(int totalLen, int totalDataSent) {
		sLog.log(Level.FINE,"onUpdateCuDataSent "+totalDataSent+"bytes");
	}
	@Override
	public void onUpdateCuCompleted(final ComPacket.RESULT result) {
		// The update is over, so a later disconnect counts as unexpected again.
		mIgnoreDisconnection=false;
		sLog.log(Level.FINE,"onUpdateCuCompleted "+result);
	}
}
