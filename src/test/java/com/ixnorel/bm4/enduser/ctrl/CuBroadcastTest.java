package com.ixnorel.bm4.enduser.ctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnorel.bm4.enduser.NetnsRun;
import com.ixnorel.bm4.enduser.model.CfgEth;
import com.ixnorel.bm4.enduser.model.ComPacket.RESULT;
import com.ixnorel.bm4.enduser.model.DiscoverDescriptor;
import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.common.lib.DataConvert;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * The CU Connection tab's broadcast jobs through Cu: the Ethernet settings of PnlEditConfig and
 * the firmware update of PnlConnection. They broadcast to 255.255.255.255, so they run only inside
 * the network namespaces of stubs/netns-run.sh, next to the CU stand-in; main is the part that
 * runs there and exits with the number of failed checks.
 */
class CuBroadcastTest {

	@Test
	void ethernetSettingsAndFirmwareUpdateInsideTheNamespaces() throws Exception {
		Process run = NetnsRun.java("cu --uid=0x12345678 --fw=1.20 --log=quiet", CuBroadcastTest.class.getName()).start();
		assertEquals(0, run.waitFor(), "failed checks (see FAILED above)");
	}

	private static final BlockingQueue<Object> sEvents = new LinkedBlockingQueue<>();
	private static int sFailures;
	private static int[] sLastProgress = new int[2];

	private static void check(boolean ok, String what) {
		System.out.println((ok ? "ok: " : "FAILED: ") + what);
		sFailures += ok ? 0 : 1;
	}

	private static Object next() throws InterruptedException {
		return sEvents.poll(60, TimeUnit.SECONDS);
	}

	/** The CU as Cu.discover finds it (USB, then Ethernet) */
	private static Com discover() throws InterruptedException {
		BlockingQueue<Com> found = new LinkedBlockingQueue<>();
		Cu cu = new Cu();
		cu.addListenerDiscover(new Cu.IDiscoverCu() {
			public void onDiscoverCuStarted() {
			}

			public void onDiscoverCuFound(Com com) {
				found.offer(com);
			}

			public void onDiscoverCuFinished() {
			}

			public void onDiscoverCuGetDiscoverDescriptor(DiscoverDescriptor descriptor) {
			}
		});
		cu.discover();
		return found.poll(20, TimeUnit.SECONDS);
	}

	/** An address as CfgEth holds it (and IpTextField shows it): first byte most significant */
	private static long ip(String address) throws Exception {
		long value = 0;
		for (byte b : InetAddress.getByName(address).getAddress()) {
			value = value << 8 | (b & 0xFF);
		}
		return value;
	}

	public static void main(String[] args) throws Exception {
		Com com = discover();
		check(com != null && com.getDescriptor().getUid() == 0x12345678L
				&& "1.20".equals(com.getDescriptor().getFwVersion().toString()), "discovered CU 12345678, fw 1.20");
		Cu cu = new Cu();
		cu.addListenerEthConfig(new Cu.IEthConfig() {
			public void onEthConfigGetFinished(RESULT result, CfgEth cfg) {
				sEvents.offer(result);
				sEvents.offer(cfg == null ? "no settings" : cfg);
			}

			public void onEthSetConfigFinished(RESULT result, CfgEth cfg) {
				sEvents.offer(result);
			}
		});
		cu.addListenerUpdateCu(new Cu.IUpdateCu() {
			public void onUpdateCuStart() {
			}

			public void onUpdateCuDataSent(int sent, int total) {
				sLastProgress = new int[] { sent, total };
			}

			public void onUpdateCuCompleted(RESULT result) {
				sEvents.offer(result);
			}
		});

		// Edit: read, write, read back; another uid gets no reply
		cu.ethConfigGet(com);
		check(next() == RESULT.SUCCESS, "Ethernet settings read");
		CfgEth cfg = (CfgEth) next();
		check(cfg.getIpAddr() == ip(System.getenv("NETNS_PEER_ADDR")) && cfg.getMask() == 0xFFFFFF00L
				&& !cfg.isDhcpEnabled() && "CU stand-in".equals(cfg.getName()), "they start as the CU's address");
		cfg.setMask(0xFFFF0000L);
		cfg.setGateway(ip(System.getenv("NETNS_HOST_ADDR")));
		cfg.setDnsServer(ip(System.getenv("NETNS_HOST_ADDR")));
		cfg.setDhcpEnabled(true);
		cfg.setName("Plant 7");
		cu.ethConfigSet(com, cfg);
		check(next() == RESULT.SUCCESS, "Ethernet settings written");
		cu.ethConfigGet(com);
		check(next() == RESULT.SUCCESS, "read again");
		CfgEth read = (CfgEth) next();
		check(read.getMask() == 0xFFFF0000L && read.getGateway() == cfg.getGateway()
				&& read.getDnsServer() == cfg.getDnsServer() && read.isDhcpEnabled() && "Plant 7".equals(read.getName()),
				"the CU kept them");
		check("Plant 7".equals(discover().getDescriptor().getName()), "its new name is discovered");
		DiscoverDescriptor nobody = new DiscoverDescriptor();
		nobody.setUid(0x0BADBAD0L);
		cu.ethConfigGet(new ComEth(new DatagramSocket(), nobody, null, null, "LAN"));
		check(next() == RESULT.NOREPLY && "no settings".equals(next()), "no CU with another uid answers");

		// Update: an image too big and one with a broken FwInfo are refused, the bundled one runs
		byte[] fw = Info.getCuFw();
		cu.updateCu(com, Arrays.copyOf(fw, Info.FW_CU_MAX_SIZE + 256));
		check(next() == RESULT.FILE_TOO_BIG, "an image past the CU's flash is refused");
		byte[] broken = fw.clone();
		broken[(int) (DataConvert.getU32(fw, Info.OFFSET_INFO_CU) - Info.FW_CU_START_ADDR) + 4] ^= 0x55;
		cu.updateCu(com, broken);
		next(); // Cu does not check the start of the user code
		DiscoverDescriptor refused = discover().getDescriptor();
		check(refused.isBootloader() && "1.20".equals(refused.getFwVersion().toString()),
				"a CU that refused to start the image stays in its bootloader");
		cu.updateCu(com, fw);
		check(next() == RESULT.SUCCESS && Arrays.equals(sLastProgress, new int[] { fw.length, fw.length }),
				"the bundled image is sent whole");
		DiscoverDescriptor updated = discover().getDescriptor();
		check(!updated.isBootloader() && Info.getCuFwInfo().getVersion().toString().equals(
				updated.getFwVersion().toString()), "the CU restarts with the image's version");
		System.exit(sFailures);
	}
}
