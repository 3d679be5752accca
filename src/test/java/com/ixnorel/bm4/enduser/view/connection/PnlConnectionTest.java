/*
 * Checks the connection tab's "Connect To:" and "Reset" buttons, and the Cu calls made after a
 * connection, against a CuStandIn on loopback. PnlConnection and PnlEditConfig are built directly,
 * with no window. start() adds a connection listener that queues a Com on a connection, "not
 * connected" on a failed one, and "disconnected" on a loss. next() takes these in arrival order,
 * waiting up to 30 s. Some tests open a second raw ComEth beside the Cu, to send packets or to
 * hold the CU in another client's configuration.
 */
package com.ixnorel.bm4.enduser.view.connection;

import static com.ixnorel.bm4.enduser.view.Components.find;
import static com.ixnorel.bm4.enduser.view.Components.until;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.Loopback;
import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSystem;
import com.ixnorel.bm4.enduser.model.ComPacket;
import com.ixnorel.bm4.enduser.model.ComPacket.CMD;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DataFile;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.common.lib.DataConvert;
import com.ixnorel.stubs.CuStandIn;
import java.awt.EventQueue;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The CU Connection tab's jobs that need no broadcast, against the CU stand-in on loopback:
 * "Connect To:" and "Reset" of PnlConnection, and the Cu calls that follow a connection (beep,
 * data-file list, web-server files). The broadcast ones are in ctrl.CuBroadcastTest.
 */
class PnlConnectionTest {

	/**
	 * Holds connection events and, after Loopback.events listeners are added, the values their
	 * callbacks queue.
	 */
	private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
	private CuStandIn mStandIn;
	private Cu mCu;

	@BeforeEach
	void start() throws Exception {
		// The web-server file version starts at 0, so the last test can see it change after the
		// files are written.
		mStandIn = Loopback.standIn(options -> options.webserverFileVersion = 0);
		mCu = new Cu();
		mCu.addListenerConnection(new Cu.IConnectionCu() {
			public void onConnectionCuStatusUpdate(StatusCu statusCu) {
			}

			public void onConnectionCu(Com com, boolean connected) {
				mEvents.offer(connected ? com : "not connected");
			}

			public void onConnectionCuDisconnected(Com com) {
				mEvents.offer("disconnected");
			}
		});
	}

	@AfterEach
	void stop() {
		mCu.disconnect();
		mStandIn.stop();
	}

	private Object next(String what) throws InterruptedException {
		Object event = mEvents.poll(30, TimeUnit.SECONDS);
		assertNotNull(event, "no " + what);
		return event;
	}

	private Com connectOverLoopback() throws Exception {
		DiscoverDescriptor descriptor = new DiscoverDescriptor();
		descriptor.setUid(mStandIn.getUid());
		mCu.connect(Loopback.com(descriptor));
		// The Com queued by onConnectionCu carries the descriptor the connection used.
		return (Com) next("connection");
	}

	@Test
	void connectToAnAddressThenResetTheCu() throws Exception {
		PnlConnection pnl = new PnlConnection(mCu);
		JTextField address = find(pnl, JTextField.class, null);
		EventQueue.invokeAndWait(() -> {
			address.setText(Loopback.ADDRESS.getHostAddress());
			find(pnl, AbstractButton.class, "Connect To:").doClick();
		});
		Com com = (Com) next("connection by address");
		assertEquals(mStandIn.getUid(), com.getDescriptor().getUid());
		// Both UID and firmware version come from the descriptor read from the typed address.
		assertEquals("1.25", com.getDescriptor().getFwVersion().toString());
		EventQueue.invokeAndWait(() -> {
			assertNotNull(find(pnl, AbstractButton.class, "Disconnect"));
			pnl.ignoreNextDisconnection(); // no "connection lost" dialog in a test
			find(pnl, AbstractButton.class, "Reset").doClick();
		});
		// Reset restarts the CU, which drops the link, and the Cu reports that as a disconnection.
		assertEquals("disconnected", next("disconnection by the CU's restart"));
	}

	@Test
	void aFoundCuIsConnectedFromItsRowAfterTheColumnsAreMoved() throws Exception {
		PnlConnection pnl = new PnlConnection(mCu);
		// Feeds the found CU straight into the panel, as discovery would, so that it fills table
		// row 0.
		pnl.onDiscoverCuFound(Loopback.com(pnl.getDescriptorFromAddress(Loopback.ADDRESS)));
		pnl.onDiscoverCuFinished();
		JTable table = find(pnl, JTable.class, null);
		EventQueue.invokeAndWait(() -> {
			table.moveColumn(3, 0); // the person drags Connection to the front
			((AbstractButton) table.getModel().getValueAt(0, 4)).doClick();
		});
		assertEquals(mStandIn.getUid(), ((Com) next("connection from the row")).getDescriptor().getUid());
		AbstractButton connect = (AbstractButton) table.getModel().getValueAt(0, 4);
		// The button's text changes only after the connection, so it is polled on the event
		// thread.
		until("its Disconnect", () -> connect.getText().equals("Disconnect"));
		EventQueue.invokeAndWait(connect::doClick); // asked for: no "connection lost" dialog
	}

	@Test
	void aDeviceThatRefusesTheEthernetSettingsReadIsAskedThreeTimesMoreOnly() throws Exception {
		AtomicInteger sent = new AtomicInteger();
		AtomicBoolean asked = new AtomicBoolean();
		Com refusing = new Loopback.NoDevice() {
			// Each broadcast is counted and arms exactly one NOP reply. The NOP is not the
			// settings answer, so every read gets one reply that does not count.
			public boolean sendPacketBroadcast(ComPacket pkt) { sent.incrementAndGet(); asked.set(true); return true; }
			public ComPacket recvPacketBroadcast(int timeout) { return asked.getAndSet(false) ? new ComPacket(CMD.CMD_NOP) : null; }
		};
		new PnlEditConfig(refusing);
		Thread.sleep(2000);
		// 4 sends: the first read and three retries. After the 2 s wait, no fifth send has come.
		assertEquals(4, sent.get(), "the read and its retries");
	}

	@Test
	void descriptorFromAnAddressThatGivesNoOrAWrongReplyIsBlank() throws Exception {
		PnlConnection pnl = new PnlConnection(mCu);
		assertEquals(mStandIn.getUid(), pnl.getDescriptorFromAddress(Loopback.ADDRESS).getUid());
		assertEquals(0, pnl.getDescriptorFromAddress(InetAddress.getByName("127.0.0.3")).getUid(), "no reply");
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", CuStandIn.PORT))) {
			Thread replier = new Thread(() -> {
				try {
					DatagramPacket request = new DatagramPacket(new byte[600], 600);
					other.receive(request);
					byte[] nop = new ComPacket(CMD.CMD_NOP).getBuffer();
					other.send(new DatagramPacket(nop, nop.length, request.getSocketAddress()));
				} catch (Exception e) {
					// the test fails on the descriptor
				}
			});
			replier.start();
			assertEquals(0, pnl.getDescriptorFromAddress(InetAddress.getByName("127.0.0.2")).getUid(), "wrong reply");
		}
	}

	@Test
	void beepAndDataFileListAfterConnecting() throws Exception {
		ComEth raw = Loopback.com(new DiscoverDescriptor());
		BlockingQueue<ComPacket> replies = new LinkedBlockingQueue<>();
		raw.addListener(replies::offer);
		assertTrue(raw.connect());
		byte[] ms = new byte[2];
		// The 2-byte payload holds 100 as an unsigned 16-bit value; the reply must echo the same
		// command and value.
		DataConvert.setU16(100, ms, 0);
		raw.sendPacket(new ComPacket(CMD.CMD_BEEP, ms));
		ComPacket beep = replies.poll(10, TimeUnit.SECONDS);
		assertEquals(CMD.CMD_BEEP, beep.getCmd());
		assertEquals(100, DataConvert.getU16(beep.getData(), 0));
		raw.disconnect();

		connectOverLoopback();
		mCu.addListenerDataFile(Loopback.events(Cu.IDataFile.class, mEvents, "onDataFileGetListFileFound", "onDataFileGetListFinished"));
		mCu.dataFileGetList();
		// The first list is empty, so only its end comes, with SUCCESS.
		assertEquals(RESULT.SUCCESS, next("empty list"));
		mCu.addListenerConfig(Loopback.events(Cu.IConfig.class, mEvents, "onConfigSetFinished"));
		mCu.configSet(new CfgSystem(), true, false); // stores and starts a new data file
		assertEquals(RESULT.SUCCESS, next("configuration stored"));
		mCu.dataFileGetList();
		DataFile file = (DataFile) next("data file");
		// The name is eight uppercase hex digits followed by ".DAT".
		assertTrue(file.getName().matches("[0-9A-F]{8}\\.DAT"), file.getName());
		assertNotNull(file.getFileCreationDate());
		assertEquals(RESULT.SUCCESS, next("end of the list"));
	}

	@Test
	void webServerFilesAreWrittenOrRefusedDuringAnotherConfiguration() throws Exception {
		connectOverLoopback();
		mCu.addListenerDiscover(Loopback.events(Cu.IDiscoverCu.class, mEvents, "onDiscoverCuGetDiscoverDescriptor"));
		mCu.addListenerWebserverFile(Loopback.events(Cu.IWebserverFile.class, mEvents, "onWebserverFileNextFileStarted",
				"onWebserverFileWriteFinished"));
		ComEth other = Loopback.com(new DiscoverDescriptor());
		assertTrue(other.connect());
		// The second client puts the CU into its configuration state, so the Cu's own start is
		// refused.
		other.sendPacket(new ComPacket(CMD.CMD_CONFIG_START));
		Thread.sleep(500);
		mCu.webserverFileWrite(Info.getWebServerFiles());
		// the start is refused (IN_CONFIG_STATE); Cu reports the result of the stop that follows
		assertEquals(RESULT.NOT_IN_CONFIG_STATE, next("refusal while another client configures"));
		other.disconnect();
		// Gives the CU time to handle the second client's disconnection before the next write.
		Thread.sleep(500);

		mCu.getDiscoverDescriptor();
		// Still 0, as start() set it, because the refused write changed nothing.
		assertEquals(0, ((DiscoverDescriptor) next("descriptor")).getWebserverFileVersion());
		mCu.webserverFileWrite(Info.getWebServerFiles());
		// Each file's start queues its name as a String, one per file in the list.
		for (int i = 0; i < Info.getWebServerFiles().size(); i++) {
			assertInstanceOf(String.class, next("file " + i));
		}
		assertEquals(RESULT.SUCCESS, next("files written"));
		mCu.getDiscoverDescriptor();
		assertEquals(Info.getWebserverFileVersion(), ((DiscoverDescriptor) next("descriptor")).getWebserverFileVersion());
	}
}
