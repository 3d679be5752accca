package com.ixnorel.bm4.enduser;

import static com.ixnorel.bm4.enduser.view.Components.find;
import static com.ixnorel.bm4.enduser.view.Components.until;
import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.bm4.enduser.ctrl.Com;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.CfgSw;
import com.ixnorel.bm4.enduser.model.StatusCu;
import com.ixnorel.stubs.CuStandIn;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.JButton;
import javax.swing.JTree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The two applet starts, each built by its host's part (AppletHost, LoadableAppletHost), against the CU
 * stand-in on loopback: the configuration read fills the system panel, then live data starts (status: RTL).
 */
class AppletStartTest {

	private CuStandIn mStandIn;

	@BeforeEach
	void start() throws Exception {
		mStandIn = Loopback.standIn(options -> options.logLevel = 1); // its log shown
		Loopback.embeddedDatabase(); // for the system panel's DatabaseConnector
	}

	@AfterEach
	void stop() {
		mStandIn.stop();
		CfgSw.setIsApplet(false); // Applet sets it for the whole JVM
	}

	@Test
	void appletReadsTheConfigurationAndStartsLiveData() throws Exception {
		AppletHost host = new AppletHost("127.0.0.1");
		configurationReadAndLiveDataStarted(host.mFrame, host.mApplet);
		host.mFrame.dispatchEvent(new WindowEvent(host.mFrame, WindowEvent.WINDOW_CLOSING)); // stop, destroy
		host.mFrame.dispose();
	}

	@Test
	void loadableAppletReadsTheConfigurationAndStartsLiveData() throws Exception {
		LoadableAppletHost host = new LoadableAppletHost("127.0.0.1");
		configurationReadAndLiveDataStarted(host.mFrame, host.mApplet).disconnect();
		host.mFrame.dispose();
	}

	/** @return the applet's Cu, once its status record says RTL and its system panel shows the CU */
	private Cu configurationReadAndLiveDataStarted(Container frame, Object applet) throws Exception {
		Field field = applet.getClass().getDeclaredField("mCu");
		field.setAccessible(true);
		Cu cu = (Cu) field.get(applet);
		BlockingQueue<StatusCu.CLIENT_STATE> states = new LinkedBlockingQueue<>();
		cu.addListenerConnection(new Cu.IConnectionCu() {
			public void onConnectionCuStatusUpdate(StatusCu status) { states.offer(status.getClientState()); }
			public void onConnectionCu(Com com, boolean connected) { }
			public void onConnectionCuDisconnected(Com com) { }
		});
		StatusCu.CLIENT_STATE state = null; // the status record is asked every 10 s
		for (int i = 0; i < 3 && state != StatusCu.CLIENT_STATE.STATE_RTL; i++) {
			state = states.poll(30, TimeUnit.SECONDS);
		}
		assertEquals(StatusCu.CLIENT_STATE.STATE_RTL, state, "the status record reports live data");
		until("the system panel showing the CU configured", () -> String.valueOf(find(frame, JTree.class, null).getModel().getRoot())
				.contains(String.format("%08X", mStandIn.getUid())) && find(frame, JButton.class, "Stop RTL") != null);
		return cu;
	}
}
