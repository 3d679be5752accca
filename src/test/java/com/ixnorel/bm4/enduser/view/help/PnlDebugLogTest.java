package com.ixnorel.bm4.enduser.view.help;

import static com.ixnorel.bm4.enduser.view.Components.all;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.NetnsRun;
import com.ixnorel.bm4.enduser.ctrl.ComEth;
import com.ixnorel.bm4.enduser.ctrl.Cu;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.*;
import org.junit.jupiter.api.Test;

/**
 * The CU output log: the lines the CU sends to UDP port 52001 appear with their time, are cleared
 * and saved. PnlDebugLog broadcasts as it starts, so it runs only inside the network namespaces of
 * stubs/netns-run.sh, next to the CU stand-in; main is the part that runs there.
 */
class PnlDebugLogTest {

	@Test
	void linesOfTheCuAppearWithTheirTimeAndAreClearedAndSaved() throws Exception {
		Process run = NetnsRun.java("cu --log=quiet", PnlDebugLogTest.class.getName()).start();
		assertEquals(0, run.waitFor(), "see FAILED above");
	}

	public static void main(String[] args) throws Exception {
		PnlDebugLog pnl = new PnlDebugLog();
		JTextArea log = all(pnl, JTextArea.class).get(0);
		InetAddress cu = InetAddress.getByName(System.getenv("NETNS_PEER_ADDR"));
		InetAddress host = InetAddress.getByName(System.getenv("NETNS_HOST_ADDR"));
		new Cu().connect(new ComEth(null, new DiscoverDescriptor(), host, cu, "veth-host"));
		String connected = "\\d{4}-\\d\\d-\\d\\d_\\d\\dh\\d\\dm\\d\\ds - " + cu.getHostAddress() + ": client 1: connected from /"
				+ host.getHostAddress() + ":\\d+\r\n";
		boolean ok = until(() -> log.getText().lines().anyMatch(l -> (l + "\r\n").matches(connected)));
		EventQueue.invokeAndWait(() -> button(pnl, "Clear").doClick());
		ok &= log.getText().isEmpty();
		Cu other = new Cu();
		other.connect(new ComEth(null, new DiscoverDescriptor(), host, cu, "veth-host"));
		ok &= until(() -> log.getText().contains(": client 2: connected from"));
		File saved = new File(System.getProperty("java.io.tmpdir"), "cu-log-" + System.nanoTime() + ".txt");
		EventQueue.invokeLater(() -> button(pnl, "Save").doClick());
		ok &= until(() -> {
			for (Window w : Window.getWindows()) {
				for (JFileChooser chooser : w.isShowing() ? all(w, JFileChooser.class) : List.<JFileChooser> of()) {
					chooser.setSelectedFile(saved);
					chooser.approveSelection();
				}
			}
			return saved.length() > 0;
		});
		ok &= log.getText().equals(Files.readString(saved.toPath()));
		System.out.println((ok ? "ok" : "FAILED") + ": CU output log\n" + log.getText());
		System.exit(ok ? 0 : 1);
	}

	private static JButton button(JPanel pnl, String text) {
		return all(pnl, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Waits up to 30 s for a condition, checked on the event thread */
	private static boolean until(Callable<Boolean> condition) throws Exception {
		boolean[] met = new boolean[1];
		for (int i = 0; i < 300 && !met[0]; i++) {
			Thread.sleep(100);
			EventQueue.invokeAndWait(() -> {
				try {
					met[0] = condition.call();
				} catch (Exception e) {
					// not there yet
				}
			});
		}
		return met[0];
	}
}
