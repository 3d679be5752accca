package com.ixnorel.bm4.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.stubs.OpenOcdStandIn;
import java.awt.EventQueue;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GdbReadMemory writes a file to the OpenOCD stand-in's flash and reads it back, in a JVM whose hosts
 * file maps the tool's host name to loopback; main runs there, on DISPLAY (Xvfb in .ci/run).
 */
class GdbReadMemoryTest {

	@Test
	void writesAFileToTheFlashAndReadsTheFlashBack(@TempDir File dir) throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		OpenOcdStandIn openOcd = new OpenOcdStandIn(InetAddress.getLoopbackAddress(), 4444, 3333);
		openOcd.setLogLevel(0);
		openOcd.loadFlash(0, new byte[OpenOcdStandIn.FLASH_SIZE]); // programmed before: all 0x00
		openOcd.start();
		try {
			byte[] image = new byte[0x5000]; // two packets; every byte value, '$', '#', '}' and '*' too
			for (int i = 0; i < image.length; i++) {
				image[i] = (byte) (i * 7 + 3);
			}
			File src = new File(dir, "src.bin");
			File dump = new File(dir, "dump.bin");
			File hosts = new File(dir, "hosts");
			Files.write(src.toPath(), image);
			Files.writeString(hosts.toPath(), "127.0.0.1 debug-host.example\n");
			Process run = new ProcessBuilder("java", "-Djdk.net.hosts.file=" + hosts, "-Djava.util.prefs.userRoot=" + dir,
					"-cp", System.getProperty("java.class.path"), getClass().getName(), src.getPath(), dump.getPath())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			assertTrue(run.waitFor(120, TimeUnit.SECONDS) && run.exitValue() == 0, "the tool did not end well");

			byte[] expected = Arrays.copyOf(image, OpenOcdStandIn.FLASH_SIZE);
			Arrays.fill(expected, image.length, expected.length, (byte) 0xFF);
			assertArrayEquals(expected, openOcd.getFlash(), "erased, then the file at 0x08000000");
			assertArrayEquals(expected, Files.readAllBytes(dump.toPath()), "0x80000 bytes read from address 0");
			assertEquals(1000, openOcd.getAdapterKhz());
			assertEquals(1, openOcd.getResetCount());
		} finally {
			openOcd.stop();
		}
	}

	@Test
	void writeAndReadEndWhenTheDebugHostClosesTheConnection(@TempDir File dir) throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		try (ServerSocket telnet = new ServerSocket(4444, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> { // an OpenOCD that closes each connection at once (its adapter is gone)
				try {
					while (true) {
						telnet.accept().close();
					}
				} catch (Exception e) {
				}
			}).start();
			File src = new File(dir, "src.bin");
			File hosts = new File(dir, "hosts");
			Files.write(src.toPath(), new byte[16]);
			Files.writeString(hosts.toPath(), "127.0.0.1 debug-host.example\n");
			Process run = new ProcessBuilder("java", "-Djdk.net.hosts.file=" + hosts, "-Djava.util.prefs.userRoot=" + dir,
					"-cp", System.getProperty("java.class.path"), getClass().getName(), src.getPath(), new File(dir, "dump.bin").getPath())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try {
				assertTrue(run.waitFor(60, TimeUnit.SECONDS) && run.exitValue() == 0, "Write or Read did not end");
			} finally {
				run.destroyForcibly();
			}
		}
	}

	/** Starts the tool, clicks Write and chooses the first file, then Read and the second one. */
	public static void main(String[] args) throws Exception {
		GdbReadMemory.main(new String[0]);
		for (int i = 0; i < 2; i++) {
			AbstractButton button = Dialogs.find(AbstractButton.class, i == 0 ? "Write" : "Read");
			File file = new File(args[i]);
			Dialogs.later(() -> Dialogs.file(file));
			EventQueue.invokeAndWait(button::doClick); // returns when the exchange is over
		}
		System.exit(0);
	}
}
