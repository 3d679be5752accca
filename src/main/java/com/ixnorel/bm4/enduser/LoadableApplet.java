/*
 * Does the applet's setup inside any caller-supplied container, and first probes the host over
 * UDP. The constructor clears the container, registers itself as the connection and config
 * listener of a new Cu, and adds one PnlSystem that fills a single grid cell. A discovery reply
 * that arrives within a second fills the DiscoverDescriptor, which is then passed to a new ComEth
 * and Cu.connect. Connection success leads to configGet, and a received configuration leads to
 * rtlStart.
 */
package com.ixnorel.bm4.enduser;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.system.PnlSystem;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Builds the system panel into a given container and connects it to the device at the given host.
 */
public class LoadableApplet implements Cu.IConfig, Cu.IConnectionCu {
	private final PnlSystem mPnlSystem;
	private final Cu mCu;
	public LoadableApplet(Container container, String host) {
		System.out.println("Construct LoadableApplet");

		IxnorelLookAndFeel.setAsCurrent();

		// Clears the container first, so calling this again on the same container replaces the
		// earlier panel instead of adding a second one.
		container.removeAll();

		mCu = new Cu();
		mCu.addListenerConnection(this);
		mCu.addListenerConfig(this);

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[2];
		gridBagLayout.rowHeights = new int[2];
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		container.setLayout(gridBagLayout);

		mPnlSystem = new PnlSystem(mCu);
		GridBagConstraints gbcPnlSystem = new GridBagConstraints();
		gbcPnlSystem.fill = GridBagConstraints.BOTH;
		gbcPnlSystem.gridx = 0;
		gbcPnlSystem.gridy = 0;
		container.add(mPnlSystem, gbcPnlSystem);

		try {
			InetAddress serveraddress = InetAddress.getByName(host);
			DiscoverDescriptor desc = new DiscoverDescriptor();

			try {
				//Try to discover before to connect
				try (DatagramSocket socket = new DatagramSocket()) {

					ComPacket pkt = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU);
					// 52000 and the 534-byte receive buffer match ComEth's SOCKET_PORT and
					// PKT_LEN.
					DatagramPacket txPacket = new DatagramPacket(pkt.getBuffer(), pkt.getBuffer().length, serveraddress, 52000);

					byte[] rxBuff = new byte[534];
					DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);

					socket.send(txPacket);

					// If the host does not answer, receive throws SocketTimeoutException after
					// 1000 ms. It is caught as an IOException, so the connect below still runs
					// with the descriptor as constructed.
					socket.setSoTimeout(1000);
					socket.receive(rxPacket);
					ComPacket packet = new ComPacket(rxPacket.getData());
					// A reply with any other command leaves the descriptor untouched.
					if (packet.getCmd() == ComPacket.CMD.CMD_DISCOVER_CU) {
						desc.initFromByteBuffer(packet.getData(), 0);
					}

					socket.close();

				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A second socket is created for the ComEth's broadcasts, because
				// try-with-resources has already closed the discovery socket.
				Com com = new ComEth(new DatagramSocket(), desc, null, serveraddress, host);
				mCu.connect(com);
			} catch (SocketException e) {
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigGetStarted() {
	}

	@Override
	public void onConfigGetStatusUpdate(int value) {
	}

	@Override
	public void onConfigGetFinished(ComPacket.RESULT error, CfgSystem cfg) {
		// rtlStart runs only when a configuration arrived; the error value is ignored.
		if (cfg != null) {
			mCu.rtlStart();
		}
	}

	@Override
	public void onConfigSetStarted() {
	}

	@Override
	public void onConfigSetSendingUpdate(CfgSystem cfg, int current, int totalLen) {
	}

	@Override
	public void onConfigSetFinished(ComPacket.RESULT error, CfgSystem cfg) {
	}

	@Override
	public void onConnectionCu(Com com, boolean result) {
		// Only a successful connection requests the configuration; a failed one does nothing here.
		if (result == true) {
			mCu.configGet();
		}

	}

	@Override
	public void onConnectionCuStatusUpdate(StatusCu status) {
	}

	@Override
	public void onConnectionCuDisconnected(Com com) {
	}

}
