/*
 * Shows a device's TCP/IP settings (address, mask, gateway, DNS server, DHCP flag and name) in a
 * Swing form and sends edits back through Cu over the Com link. The constructor registers the
 * panel as Cu's Ethernet-config listener, builds the form and then asks for the current settings.
 * The result arrives in onEthConfigGetFinished, which fills the fields on success or sends the
 * read again. The write button packs the fields into a CfgEth for Cu.ethConfigSet, whose result
 * only reaches the log. The DHCP checkbox enables or disables the four address fields, also when a
 * successful read changes it.
 */
package com.ixnorel.bm4.enduser.view.connection;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.common.lib.IpTextField;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Implements Cu.IEthConfig so that the Cu it creates can report read and write results back to
 * this panel.
 */
public class PnlEditConfig extends JPanel implements Cu.IEthConfig {

	private static final long serialVersionUID = -3165974534645413866L;
	/**
	 * Link handed to every Cu request; set once by the caller in the constructor.
	 */
	private final Com mCom;
	private IpTextField mIpAddr;
	private IpTextField mMask;
	private IpTextField mGateway;
	/**
	 * Own Cu, created in the constructor; both the read and the write go through it, and its
	 * results land on this panel's callbacks.
	 */
	private final Cu mCu;
	private JCheckBox mCheckBoxDhcpEnable;
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm4.enduser.view.connection.PnlEditConfig");
	private JTextField mTextName;
	private IpTextField mDnsServer;
	// Failed reads sent again since the last read was asked for
	private int mRetries;

	/**
	 * Order matters here: the listener is registered before any request exists, and the first read
	 * is only sent after initComponents has created the fields that onEthConfigGetFinished writes
	 * into.
	 */
	public PnlEditConfig(Com com) {
		setMinimumSize(new Dimension(0, 0));
		setBorder(null);
		mCom = com;
		mCu = new Cu();
		mCu.addListenerEthConfig(this);
		initComponents();
		// The first read starts with mRetries at its default of 0, so it gets the same three
		// resends as a read asked for by the button.
		mCu.ethConfigGet(mCom);
	}

	private void initComponents() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The outer grid holds only the TCP/IP panel, spanning four columns with fill BOTH so it
		// takes all the room the first two weighted columns get.
		gridBagLayout.columnWidths = new int[5];
		gridBagLayout.rowHeights = new int[2];
		gridBagLayout.columnWeights = new double[] { 1.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JPanel panelTcpIp = new JPanel();
		panelTcpIp.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
				"TCP/IP configuration", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelTcpIp = new GridBagConstraints();
		gbc_panelTcpIp.gridwidth = 4;
		gbc_panelTcpIp.fill = GridBagConstraints.BOTH;
		gbc_panelTcpIp.gridx = 0;
		gbc_panelTcpIp.gridy = 0;
		add(panelTcpIp, gbc_panelTcpIp);
		GridBagLayout gbl_panelTcpIp = new GridBagLayout();
		int[] columnWidths = new int[6];
		// Column 0 holds the labels; its minimum width of 64 keeps them aligned, and column 2, the
		// only weighted one, takes spare horizontal space for the fields spanning columns 1 to 4.
		columnWidths[0] = 64;
		gbl_panelTcpIp.columnWidths = columnWidths;
		gbl_panelTcpIp.rowHeights = new int[8];
		gbl_panelTcpIp.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
		// Row 3, the DNS row, is the only row with vertical weight, so extra height goes there and
		// the button row stays at the bottom.
		gbl_panelTcpIp.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		panelTcpIp.setLayout(gbl_panelTcpIp);

		JLabel lblDefaultIpAddr = new JLabel("Address:");
		lblDefaultIpAddr.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDefaultIpAddr = new GridBagConstraints();
		gbc_lblDefaultIpAddr.anchor = GridBagConstraints.WEST;
		gbc_lblDefaultIpAddr.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefaultIpAddr.gridx = 0;
		gbc_lblDefaultIpAddr.gridy = 0;
		panelTcpIp.add(lblDefaultIpAddr, gbc_lblDefaultIpAddr);

		mIpAddr = new IpTextField();
		GridBagConstraints gbc_IpAddr = new GridBagConstraints();
		gbc_IpAddr.insets = new Insets(0, 0, 5, 0);
		gbc_IpAddr.fill = GridBagConstraints.HORIZONTAL;
		gbc_IpAddr.gridwidth = 4;
		gbc_IpAddr.gridx = 1;
		gbc_IpAddr.gridy = 0;
		panelTcpIp.add(mIpAddr, gbc_IpAddr);

		JLabel lblDefaultMask = new JLabel("Mask:");
		lblDefaultMask.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDefaultMask = new GridBagConstraints();
		gbc_lblDefaultMask.anchor = GridBagConstraints.WEST;
		gbc_lblDefaultMask.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefaultMask.gridx = 0;
		gbc_lblDefaultMask.gridy = 1;
		panelTcpIp.add(lblDefaultMask, gbc_lblDefaultMask);

		mMask = new IpTextField();
		GridBagConstraints gbc_Mask = new GridBagConstraints();
		gbc_Mask.fill = GridBagConstraints.HORIZONTAL;
		gbc_Mask.insets = new Insets(0, 0, 5, 0);
		gbc_Mask.gridwidth = 4;
		gbc_Mask.gridx = 1;
		gbc_Mask.gridy = 1;
		panelTcpIp.add(mMask, gbc_Mask);
		// The cast requires IpTextField to lay out its parts with GridBagLayout and fails with
		// ClassCastException otherwise; four columns of equal weight in one row share the width
		// evenly.
		GridBagLayout gbl_Mask = (GridBagLayout) mMask.getLayout();
		gbl_Mask.rowWeights = new double[] { 1.0 };
		gbl_Mask.rowHeights = new int[1];
		gbl_Mask.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gbl_Mask.columnWidths = new int[4];

		JLabel label = new JLabel("Gateway:");
		label.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 2;
		panelTcpIp.add(label, gbc_label);

		mGateway = new IpTextField();

		GridBagConstraints gbc_Gateway = new GridBagConstraints();
		gbc_Gateway.insets = new Insets(0, 0, 5, 0);
		gbc_Gateway.fill = GridBagConstraints.HORIZONTAL;
		gbc_Gateway.gridwidth = 4;
		gbc_Gateway.gridx = 1;
		gbc_Gateway.gridy = 2;
		panelTcpIp.add(mGateway, gbc_Gateway);
		GridBagLayout gbl_Gateway = (GridBagLayout) mGateway.getLayout();
		gbl_Gateway.rowWeights = new double[] { 1.0 };
		gbl_Gateway.rowHeights = new int[1];
		gbl_Gateway.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gbl_Gateway.columnWidths = new int[4];

		JLabel lblDnsServer = new JLabel("DNS server:");
		lblDnsServer.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDnsServer = new GridBagConstraints();
		gbc_lblDnsServer.anchor = GridBagConstraints.WEST;
		gbc_lblDnsServer.fill = GridBagConstraints.VERTICAL;
		gbc_lblDnsServer.insets = new Insets(0, 0, 5, 5);
		gbc_lblDnsServer.gridx = 0;
		gbc_lblDnsServer.gridy = 3;
		panelTcpIp.add(lblDnsServer, gbc_lblDnsServer);

		mDnsServer = new IpTextField();
		GridBagLayout gbl_DnsServer = (GridBagLayout) mDnsServer.getLayout();
		gbl_DnsServer.rowWeights = new double[] { 1.0 };
		gbl_DnsServer.rowHeights = new int[1];
		gbl_DnsServer.columnWeights = new double[] { 1.0, 1.0, 1.0, 1.0 };
		gbl_DnsServer.columnWidths = new int[4];
		GridBagConstraints gbc_DnsServer = new GridBagConstraints();
		gbc_DnsServer.gridwidth = 4;
		gbc_DnsServer.insets = new Insets(0, 0, 5, 0);
		// Fill BOTH lets the DNS field grow with row 3, the row that takes extra height.
		gbc_DnsServer.fill = GridBagConstraints.BOTH;
		gbc_DnsServer.gridx = 1;
		gbc_DnsServer.gridy = 3;
		panelTcpIp.add(mDnsServer, gbc_DnsServer);

		JLabel lblDhcp_1 = new JLabel("DHCP:");
		lblDhcp_1.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblDhcp_1 = new GridBagConstraints();
		gbc_lblDhcp_1.anchor = GridBagConstraints.WEST;
		gbc_lblDhcp_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblDhcp_1.gridx = 0;
		gbc_lblDhcp_1.gridy = 4;
		panelTcpIp.add(lblDhcp_1, gbc_lblDhcp_1);

		mCheckBoxDhcpEnable = new JCheckBox("");

		GridBagConstraints gbc_CheckBoxDhcpEnable = new GridBagConstraints();
		gbc_CheckBoxDhcpEnable.fill = GridBagConstraints.HORIZONTAL;
		gbc_CheckBoxDhcpEnable.insets = new Insets(0, 0, 5, 5);
		gbc_CheckBoxDhcpEnable.gridx = 1;
		gbc_CheckBoxDhcpEnable.gridy = 4;
		panelTcpIp.add(mCheckBoxDhcpEnable, gbc_CheckBoxDhcpEnable);

		JLabel lblName = new JLabel("Name:");
		lblName.setFont(new Font("SansSerif", Font.ITALIC, 12));
		GridBagConstraints gbc_lblName = new GridBagConstraints();
		gbc_lblName.anchor = GridBagConstraints.WEST;
		gbc_lblName.insets = new Insets(0, 0, 5, 5);
		gbc_lblName.gridx = 0;
		gbc_lblName.gridy = 5;
		panelTcpIp.add(lblName, gbc_lblName);

		mTextName = new JTextField();
		GridBagConstraints gbc_TextName = new GridBagConstraints();
		gbc_TextName.fill = GridBagConstraints.HORIZONTAL;
		gbc_TextName.gridwidth = 4;
		gbc_TextName.insets = new Insets(0, 0, 5, 0);
		gbc_TextName.gridx = 1;
		gbc_TextName.gridy = 5;
		panelTcpIp.add(mTextName, gbc_TextName);
		mTextName.setColumns(10);

		// The manual read button exists only in developer mode; otherwise the constructor's read
		// is the only one this panel sends.
		if (CfgSw.isDevelopperMode()) {
			JButton btnReadFromDevice = new JButton("Read from device");
			GridBagConstraints gbc_btnReadFromDevice = new GridBagConstraints();
			gbc_btnReadFromDevice.insets = new Insets(0, 0, 0, 5);
			gbc_btnReadFromDevice.gridx = 3;
			gbc_btnReadFromDevice.gridy = 6;
			panelTcpIp.add(btnReadFromDevice, gbc_btnReadFromDevice);
			btnReadFromDevice.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onBtnReadFromDeviceClick();
				}
			});
		}
		// The write button is always present and sits in column 4, right of the optional read
		// button in column 3.
		JButton btnWriteToDevice = new JButton("Write to device");
		GridBagConstraints gbc_btnWriteToDevice = new GridBagConstraints();
		gbc_btnWriteToDevice.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnWriteToDevice.gridx = 4;
		gbc_btnWriteToDevice.gridy = 6;
		panelTcpIp.add(btnWriteToDevice, gbc_btnWriteToDevice);
		btnWriteToDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onWriteToDeviceClick();
			}
		});

		// Added last, after all address fields exist; the initial unselected state leaves the
		// fields enabled without calling the handler.
		mCheckBoxDhcpEnable.addItemListener(new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onCheckBoxDhcpEnableStateChanged();
			}
		});
	}

	/**
	 * Builds a fresh CfgEth from whatever the fields hold and hands it to Cu; nothing is validated
	 * here and the result only comes back through onEthSetConfigFinished.
	 */
	private void onWriteToDeviceClick() {
		CfgEth cfg = new CfgEth();
		// Disabled fields are still read, so with DHCP on, the values currently in the address
		// fields are sent too.
		cfg.setIpAddr(mIpAddr.getIpAddressAsLong());
		cfg.setMask(mMask.getIpAddressAsLong());
		cfg.setGateway(mGateway.getIpAddressAsLong());
		cfg.setDnsServer(mDnsServer.getIpAddressAsLong());
		cfg.setDhcpEnabled(mCheckBoxDhcpEnable.isSelected());
		cfg.setName(mTextName.getText());
		mCu.ethConfigSet(mCom, cfg);
	}

	private void onBtnReadFromDeviceClick() {
		// Resetting the counter gives this read its own three resends, however many the earlier
		// reads used.
		mRetries = 0;
		mCu.ethConfigGet(mCom);
	}

	/**
	 * With DHCP selected the four address fields are disabled, and unselecting enables them again;
	 * the name field stays editable either way.
	 */
	private void onCheckBoxDhcpEnableStateChanged() {
		boolean selected = mCheckBoxDhcpEnable.isSelected();
		mIpAddr.setEnabled(!selected);
		mMask.setEnabled(!selected);
		mGateway.setEnabled(!selected);
		mDnsServer.setEnabled(!selected);
	}

	/* Cu.IEthConfig interface */
	@Override
	public void onEthConfigGetFinished(ComPacket.RESULT error, CfgEth cfg) {
		// On any result other than SUCCESS the read is sent again at once, up to three times. A
		// null result throws NullPointerException from the switch.
		switch (error) {
		case SUCCESS:
			// A null cfg with a SUCCESS result would throw NullPointerException on this first
			// getter.
			mIpAddr.setIpAddressFromLong(cfg.getIpAddr());
			mMask.setIpAddressFromLong(cfg.getMask());
			mGateway.setIpAddressFromLong(cfg.getGateway());
			mDnsServer.setIpAddressFromLong(cfg.getDnsServer());
			// If this changes the checkbox state, its item listener runs and enables or disables
			// the address fields to match the device.
			mCheckBoxDhcpEnable.setSelected(cfg.isDhcpEnabled());
			mTextName.setText(cfg.getName());
			sLog.log(Level.INFO, "onGetEthConfigFinished success");
			break;
		default:
			// The post-increment compares the old value: failures seen with mRetries at 0, 1 and 2
			// each send one more read, the fourth failure finds 3 and stops. The counter keeps
			// growing afterwards and is never reset by a success.
			if (mRetries++ < 3) {
				mCu.ethConfigGet(mCom);
			}
			sLog.log(Level.INFO, "onGetEthConfigFinished error: " + error);
			break;
		}
	}

	/**
	 * Only logs the result; the fields keep what the user typed, the passed cfg is not read, and a
	 * null result throws NullPointerException from the switch.
	 */
	@Override
	public void onEthSetConfigFinished(ComPacket.RESULT error, CfgEth cfg) {
		switch (error) {
		case SUCCESS:
			sLog.log(Level.INFO, "onSetEthConfigFinished success");
			break;
		default:
			sLog.log(Level.INFO, "onSetEthConfigFinished error: " + error);
			break;
		}
	}
}
