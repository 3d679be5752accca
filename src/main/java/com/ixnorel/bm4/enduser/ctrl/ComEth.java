/*
 * Connects to a device over Ethernet. The static discover broadcasts a UDP request on each usable
 * local interface and gives listeners one ComEth per distinct reply. connect opens TCP to the
 * device and starts run on its own thread, which decodes length-prefixed frames into ComPackets
 * for mListeners. mThreadStatus is the handshake between the two sides: connect waits for RUNNING,
 * while disconnect sets KILL_REQ, closes the socket and waits for KILLED. Broadcast send and
 * receive use the constructor's UDP socket, which discover shares among every ComEth found on one
 * interface.
 */
package com.ixnorel.bm4.enduser.ctrl;

import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.TcpSocketInfo;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.common.lib.QuietWrapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ComEth class permit to manage basic connection on ethernet
 * Packets are exchanged over TCP, discovery and broadcast use UDP.
 */
public class ComEth extends Com implements Runnable {
	private static Logger sLog = Logger.getLogger("com.ixnorel.bm2.enduser.ctrl.ComTcp");

	private final static int CONNECTION_TIMEOUT = 1000;

	private final static int PKT_LEN = 534;
	private final static int SOCKET_PORT = 52000;

	private final DatagramSocket mDgramSocket;
	private Socket mStreamSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private final InetAddress mIfaceAddress;
	private final InetAddress mDeviceAddress;
	private final String mIfaceName;

	/**
	 * The state is NO_TASK before the first connect and KILLED after a disconnect; connect only
	 * waits for RUNNING, so it starts from either.
	 */
	private enum TASK_STATE{NO_TASK, RUNNING, KILL_REQ,KILLED};
	private volatile TASK_STATE mThreadStatus = TASK_STATE.NO_TASK;

	/**
	 * Runs synchronously, and each address gets a pass that lasts until a full second passes with
	 * no reply. Any exception, such as a failed bind, silently ends the whole scan, so later
	 * interfaces are skipped.
	 */
	public static void discover(final List<Cu.IDiscoverCu> listeners) {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface iface : Collections.list(ifaces)) {
				if (iface.isLoopback()) {
					continue;
				}

				List<InterfaceAddress> ifAddress = iface.getInterfaceAddresses();
				if (ifAddress == null) {
					continue;
				}

				for (InterfaceAddress ifAddr : ifAddress) {
					if (ifAddr == null) {
						continue;
					}

					if (iface.isVirtual() || iface.isPointToPoint()) {
						continue;
					}

					InetAddress interfaceAddr = ifAddr.getAddress();
					DatagramSocket socket = new DatagramSocket(0, interfaceAddr);
					// A socket that found devices stays open because every ComEth built in that
					// pass keeps it for broadcasts. Only a pass with no finds closes its socket.
					if (internalDiscover(socket, iface.getDisplayName(), interfaceAddr, listeners) == 0) {
						socket.close();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private static int internalDiscover(final DatagramSocket socket, final String netInterfaceName,
			final InetAddress ifaceAddr, final List<Cu.IDiscoverCu> listeners) {

		InetAddress broadcastAddress;
		try {
			broadcastAddress = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			return 0;
		}

		byte[] txBuff = new byte[ComEth.PKT_LEN];
		DatagramPacket txPacket = new DatagramPacket(txBuff, txBuff.length, broadcastAddress, ComEth.SOCKET_PORT);

		byte[] rxBuff = new byte[ComEth.PKT_LEN];
		DatagramPacket rxPacket = new DatagramPacket(rxBuff, rxBuff.length, null, 0);

		ComPacket pkt = new ComPacket(ComPacket.CMD.CMD_DISCOVER_CU);

		// setData swaps in the packet's own buffer, so the datagram length becomes that buffer's
		// length, not PKT_LEN.
		txPacket.setData(pkt.getBuffer());

		List<Long> foundDevices = new ArrayList<Long>();
		try {
			// Five copies of the request are sent, and a device may answer each one, which is why
			// replies are deduplicated by uid below.
			for (int i=0;i < 5; i++) {
				socket.send(txPacket);
			}

			// Each receive waits up to 1000 ms. The loop therefore ends after one silent second,
			// or at the first error.
			socket.setSoTimeout(1000);

			for (;;) { // We leave over an exception (last one should be timeout)
				socket.receive(rxPacket);

				ComPacket packet = new ComPacket(rxPacket.getData());
				if(CfgSw.isDevelopperMode() == true) {
					if(packet.getCmd() == ComPacket.CMD.CU_CMD_GET_TCP_SOCKETS_STATUS) {
						System.out.println("TCP socket list from " + rxPacket.getAddress());
						ComPacket pktRecv = new ComPacket(rxPacket.getData());
						List<TcpSocketInfo> infos = new ArrayList<TcpSocketInfo>();
						DataConvert.Offset offset = new DataConvert.Offset();

						// One entry is read per 12 bytes of payload, so a 36-byte payload gives 3
						// entries; the same Offset object is passed to every parse.
						for(int i=0; i < pktRecv.getLen() / 12; i++) {
							TcpSocketInfo info = new TcpSocketInfo();
							info.initFromByteBuffer(pktRecv.getData() ,  offset);
							infos.add(info);
							System.out.println("\t" + info);
						}
					}
				}

				if (packet.getCmd() != ComPacket.CMD.CMD_DISCOVER_CU) {
					continue;
				}
				DiscoverDescriptor desc = new DiscoverDescriptor();
				desc.initFromByteBuffer(packet.getData(), 0);

				// The reply's source address becomes the device address. Every ComEth created in
				// this pass shares this socket.
				ComEth com = new ComEth(socket, desc, ifaceAddr, rxPacket.getAddress(), netInterfaceName);

				boolean isDeviceAlreadyFound = false;
				for (Long uid : foundDevices) {
					if (uid == desc.getUid()) {
						isDeviceAlreadyFound = true;
						break;
					}
				}
				if (isDeviceAlreadyFound == false) {
					//If developper discorver socket list
					if(CfgSw.isDevelopperMode() == true) {
						try {
							// In developer mode, the first reply from a device triggers a
							// socket-list request; the answer arrives in this same loop and is
							// printed above.
							ComPacket pktDiscTcpSock = new ComPacket(ComPacket.CMD.CU_CMD_GET_TCP_SOCKETS_STATUS);
							DatagramPacket txPktDiscTcpSock = new DatagramPacket(pktDiscTcpSock.getBuffer(), pktDiscTcpSock.getBuffer().length,rxPacket.getAddress(), ComEth.SOCKET_PORT);
							socket.send(txPktDiscTcpSock);
						}catch(Exception e) {}
					}

					foundDevices.add(desc.getUid());
					for (Cu.IDiscoverCu listener : listeners) {
						listener.onDiscoverCuFound(com);
					}
				}
			}
		} catch (Exception e) {
			// Nothing to notify. Timeout ends normally the loop
		}

		// Returns the count of distinct uids, which discover uses to decide whether to close the
		// socket.
		return foundDevices.size();
	}

	public ComEth(final DatagramSocket socket, final DiscoverDescriptor descriptor, final InetAddress ifaceAddr,
			final InetAddress deviceAddr, final String ifaceName) {
		super(descriptor);

		mDgramSocket = socket;
		mIfaceAddress = ifaceAddr;
		mDeviceAddress = deviceAddr;
		mIfaceName = ifaceName;
	}

	@Override
	public boolean connect() {
		// Stops any earlier reader thread first, so one ComEth never runs two.
		disconnect();
		mStreamSocket = new Socket();

		try {
			// A null interface address binds to the wildcard address, and port 0 takes any free
			// local port.
			mStreamSocket.bind(new InetSocketAddress(mIfaceAddress, 0));
			mStreamSocket.connect(new InetSocketAddress(mDeviceAddress, ComEth.SOCKET_PORT), ComEth.CONNECTION_TIMEOUT);
			mInputStream = mStreamSocket.getInputStream();
			mOutputStream = mStreamSocket.getOutputStream();

			new Thread(this).start();
			// Waits until run has set RUNNING, so that a disconnect called right after connect can
			// stop the thread.
			while (mThreadStatus != TASK_STATE.RUNNING) {
				QuietWrapper.sleep(10);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void disconnect() {

		if (mThreadStatus == TASK_STATE.RUNNING) {
			try {
				// Closing the socket makes the blocked read in run throw. run then sees KILL_REQ
				// instead of RUNNING, leaves its loop and sets KILLED, which ends this wait.
				mThreadStatus = TASK_STATE.KILL_REQ; //Ask for exiting
				mStreamSocket.close(); //Cause the exception
				while (mThreadStatus == TASK_STATE.KILL_REQ) {
					QuietWrapper.sleep(10);
				}

				mStreamSocket = null;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized boolean sendPacket(ComPacket pkt) {
		try {
			mOutputStream.write(pkt.getBuffer());
			mOutputStream.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		mThreadStatus = TASK_STATE.RUNNING;
		while (mThreadStatus == TASK_STATE.RUNNING) {
			try {

				// Each frame is a 2-byte command and a 2-byte length, both low byte first,
				// followed by that many payload bytes. For example, bytes 05 00 10 00 give cmd 5
				// and a 16-byte payload.
				int cmd;

				int value;
				if((value = mInputStream.read()) < 0) {
					sLog.log(Level.FINE, "Get cmd error 1");
					throw new EOFException();
				}
				cmd = value;


				if((value = mInputStream.read()) < 0) {
					sLog.log(Level.FINE, "Get cmd  error 2");
					throw new EOFException();
				}
				cmd += value << 8;

				int len;
				if((value = mInputStream.read()) < 0) {
					sLog.log(Level.FINE, "Get len error 1");
					throw new EOFException();
				}
				len = value;

				if((value = mInputStream.read()) < 0) {
					sLog.log(Level.FINE, "Get len error 2");
					throw new EOFException();
				}
				len += (value << 8);

				byte[] data = new byte[len];
				int offset = 0;

				// read can return fewer bytes than asked, so this loops until len bytes are in
				// data; a length of 0 gives an empty payload.
				while (len > 0) {
					int read = mInputStream.read(data, offset, len);
					if (read < 0) {
						throw new EOFException();
					}
					if (read > 0) {
						len -= read;
						offset += read;
					}
				}

				ComPacket pkt = new ComPacket(ComPacket.getCmdFromInt(cmd), data);

				sLog.log(Level.FINE, "Eth pkt recv: " + pkt);
				// Listeners run on this reader thread, so a slow listener delays the next frame.
				for (ICom listener : mListeners) {
					listener.onPacketReceived(pkt);
				}
			} catch (IOException e) {
				QuietWrapper.sleep(100);
			}
		}
		mThreadStatus = TASK_STATE.KILLED;
	}

	@Override
	public boolean isBootloaderCapable() {
		return true;
	}

	@Override
	public synchronized boolean sendPacketBroadcast(ComPacket pkt) {
		byte[] txBuff = new byte[ComEth.PKT_LEN];

		try {
			DatagramPacket txPkt = new DatagramPacket(txBuff, txBuff.length, InetAddress.getByName("255.255.255.255"), ComEth.SOCKET_PORT);
			txPkt.setData(pkt.getBuffer());
			mDgramSocket.send(txPkt);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public synchronized ComPacket recvPacketBroadcast(int timeout) {

		byte[] rxBuff = new byte[ComEth.PKT_LEN];
		DatagramPacket rxPkt = new DatagramPacket(rxBuff, rxBuff.length, null, 0);

		try {
			// The timeout is in milliseconds, and 0 waits without limit. A timeout or any other
			// error returns null.
			mDgramSocket.setSoTimeout(timeout);
			mDgramSocket.receive(rxPkt);
		} catch (SocketException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		// The packet is built from the whole PKT_LEN buffer, whatever length the datagram had.
		return new ComPacket(rxBuff);
	}

	@Override
	public String getConnectionName() {
		// InetAddress.toString gives "hostname/address", with the hostname part empty when it was
		// never resolved.
		return mDeviceAddress + " on " + mIfaceName;
	}

	@Override
	public String toString() {
		// Builds an HTML label with the LAN icon next to the connection name.
		String iconPath = getClass().getResource("/com/ixnorel/bm4/resources/images/lan.png").toString();
		return DataConvert.getHtmlIconWithTextOrizontal(iconPath, getConnectionName());
	}
}
