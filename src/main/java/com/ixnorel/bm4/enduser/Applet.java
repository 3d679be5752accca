/*
 * Runs the system panel as a browser applet connected to the device at the host the applet was
 * loaded from. init sets the look and feel and builds a one-cell layout holding a PnlSystem bound
 * to one Cu, then gives Cu.connect a ComEth for the code-base host. The Cu callbacks drive the
 * rest: a successful connection calls configGet, and a received configuration calls rtlStart.
 * destroy disconnects the Cu and then closes the UDP socket.
 */
package com.ixnorel.bm4.enduser;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.bm4.enduser.view.system.PnlSystem;
import com.ixnorel.common.lib.IxnorelLookAndFeel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.JApplet;

public class Applet extends JApplet implements Cu.IConfig, Cu.IConnectionCu {
	private static final long serialVersionUID = -6721956269607853099L;
	private PnlSystem mPnlSystem;
	private Cu mCu;
	private DatagramSocket mUdpSocket;

	/**
	 * Writes a static field through reflection, even a private one, because setAccessible lifts
	 * the access check. For a static field, get and set ignore their object argument, so the class
	 * object and old value passed here have no effect on which field is written.
	 */
	public static void setStaticValue(String className, String fieldName, Object newValue) throws SecurityException,
	NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		Object oldValue = field.get(Class.forName(className));
		field.set(oldValue, newValue);
	}

	public Applet() {
		// Set in the constructor, so the flag is already on when init and initComponents run.
		CfgSw.setIsApplet(true);
	}

	@Override
	public void init() {
		System.out.println("Applet init");
		setMinimumSize(new Dimension(1000, 800));

		IxnorelLookAndFeel.setAsCurrent();
		
		initComponents();
	}

	private void initComponents() {
		mCu = new Cu();
		mCu.addListenerConnection(this);
		mCu.addListenerConfig(this);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Weight 1.0 gives the first cell all extra space, and the Double.MIN_VALUE entry keeps
		// the trailing slot from taking any.
		gridBagLayout.columnWidths = new int[2];
		gridBagLayout.rowHeights = new int[2];
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		mPnlSystem = new PnlSystem(mCu);
		GridBagConstraints gbcPnlSystem = new GridBagConstraints();
		gbcPnlSystem.fill = GridBagConstraints.BOTH;
		gbcPnlSystem.gridx = 0;
		gbcPnlSystem.gridy = 0;
		getContentPane().add(mPnlSystem, gbcPnlSystem);

		try {
			InetAddress serveraddress = InetAddress.getByName(getCodeBase().getHost());
			DiscoverDescriptor desc = new DiscoverDescriptor();

			try {
				mUdpSocket = new DatagramSocket();
				// The interface address is null, so ComEth.connect binds to the wildcard address.
				// A socket or lookup error is only printed and leaves the Cu unconnected.
				Com com = new ComEth(mUdpSocket, desc, null, serveraddress, getCodeBase().getHost());
				mCu.connect(com);
			} catch (SocketException e) {
				e.printStackTrace();
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		System.out.println("Applet start");
	}

	@Override
	public void stop() {
		System.out.println("Applet stop");
	}

	@Override
	public void destroy() {
		// The Cu is disconnected first, then the UDP socket it was given is closed. mUdpSocket
		// stays null if host lookup or socket creation failed.
		mCu.disconnect();
		if (mUdpSocket != null) {
			mUdpSocket.close();
		}
		System.out.println("Applet destroy");
	}

	@Override
	public void onConfigGetStarted() {
	}

	@Override
	public void onConfigGetStatusUpdate(int value) {
	}

	@Override
	public void onConfigGetFinished(ComPacket.RESULT error, CfgSystem cfg) {
		// rtlStart runs only once a configuration was received; the error value is not checked.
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
		// Once connected, request the configuration; its completion arrives in
		// onConfigGetFinished.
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
