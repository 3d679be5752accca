package com.ixnorel.bm4.test.bmdam.manufacturing.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.test.Station;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.Bm4TestCtrl;
import com.ixnorel.bm4.test.bmdam.manufacturing.ctrl.ComUsb;
import com.ixnorel.bm4.test.bmdam.manufacturing.model.PktAnnounce;
import com.ixnorel.stubs.FixtureStandIn;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.Test;

/** The second generation's test jobs from its start, against the fixture stand-in; its labels */
class PnlTestTest {

	private static final String START = PnlTest.class.getName();
	private static final String YEAR = String.format("%02d", new GregorianCalendar().getWeekYear() % 100); // the year of the week
	private static final String NO_PRINTER = START + ":printer=none";

	/** A DAM-L that passes: the next serial of the year, written to it; tracking number, row, report; its label printed at once */
	@Test
	void damLPassesAndIsGivenTheNextSerialOfTheYear() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		FixtureStandIn fixture = new FixtureStandIn();
		String out = Station.run(fixture, START, "Automatic print;Test DAM-L", START + ":last_dam_l_serial=" + YEAR + "01.620.01.00041.NNXB1;" + NO_PRINTER);
		assertTrue(out.contains("Ri measurement on short: PASS"), out);
		assertTrue(out.contains("dialog: Set printer ["), out); // automatic print: no printer set, none chosen
		Matcher serial = Pattern.compile("S/N: (" + YEAR + "\\d\\d\\.620\\.01\\.00042\\.NNXB1)").matcher(out);
		assertTrue(serial.find(), out);
		assertEquals(serial.group(1), fixture.getSerial());
		assertTrue(out.contains("row: PT-1|DAM_L|0A11CE01|" + serial.group(1)), out);
		Matcher report = Pattern.compile("Report saved to (.*\\.xls)").matcher(out);
		assertTrue(report.find(), out);
		String saved = Files.readString(Path.of(report.group(1)));
		assertTrue(saved.contains("Production tracking:\tPT-1\r\nUID:\t0A11CE01\r\nS/N:\t" + serial.group(1)), saved);
	}

	/** An IDAM-1 drawing 80 mA fails at its current: the error is shown, it gets no serial and no row */
	@Test
	void idamDrawingTooMuchCurrentFails() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		FixtureStandIn fixture = new FixtureStandIn();
		fixture.module = BmdamType.IDAM_1;
		fixture.currentMa = 80;
		String out = Station.run(fixture, START, "Test IDAM-1", "");
		assertTrue(out.contains("IDAM current: FAIL, Value:80mA"), out);
		assertTrue(out.contains("dialog: Test failed with the following error:\r\nIDAM current failed"), out);
		assertFalse(out.contains("row: "), out);
		assertEquals("", fixture.getSerial());
	}

	/** Add label's and Discover and print's discovery: the module announces its type, ID and the serial written to it */
	@Test
	void discoveredModuleTellsItsTypeIdAndWrittenSerial() throws Exception {
		FixtureStandIn fixture = new FixtureStandIn();
		fixture.module = BmdamType.IDAM_2;
		String out = Station.child(fixture, PnlTestTest.class.getName());
		assertTrue(out.contains("IDAM_2 0A11CE01 2651.631.01.00007.NNXB1"), out);
	}

	/** Program IDAM and Program DAM: option byte, bootloader and the module's firmware through the ST-LINK tool */
	@Test
	void programIdamAndDam() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		String out = Station.child(new FixtureStandIn(), PnlTestTest.class.getName(), "program");
		for (String module : new String[] { "idam", "dam" }) {
			assertTrue(out.contains("Programming device:\r\nST-LINK_CLI.exe -OB Data0=0x5D\r\n" + DONE + "ST-LINK_CLI.exe  -ME -P bl-bmdam-release.hex -Rst\r\n"
					+ DONE + "ST-LINK_CLI.exe -P " + module + "-bootloader-release.hex -Rst\r\n" + DONE), out);
		}
	}

	/** The four serial dialogs: the product's code and the next progressive number of the year, 1 in a new year or at first */
	@Test
	void serialDialogsOfferTheNextSerials() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		String out = Station.child(new FixtureStandIn(), PnlTestTest.class.getName(), "serials");
		for (String serial : new String[] { "DAM-L 620.01.00042", "DAM-H 610.01.00001", "IDAM-1 630.01.00001", "IDAM-2 631.01.00008" }) {
			String[] split = serial.split(" "); // the week of the year between the year and the code
			assertTrue(Pattern.compile("serial: Serial " + split[0] + " " + YEAR + "\\d\\d\\." + split[1].replace(".", "\\.") + "\\.NNXB1").matcher(out).find(), serial + out);
		}
	}

	/** Set printer, a row's Print, Discover and print (of the module found): the printers taking PNG labels are offered, none chosen, nothing printed; a row's Remove */
	@Test
	void labelPrintsAskForAPrinterAndRowsAreRemoved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		FixtureStandIn fixture = new FixtureStandIn();
		fixture.module = BmdamType.IDAM_2;
		fixture.setSerial("2651.631.01.00007.NNXB1");
		String out = Station.child(fixture, PnlTestTest.class.getName(), "print");
		assertEquals(3, out.split("dialog: Set printer \\[").length - 1, out);
		assertTrue(out.contains("Found: IDAM_2, ID: 0A11CE01, S/N: 2651.631.01.00007.NNXB1"), out);
		assertTrue(out.contains("[1, IDAM_2, 0A11CE01, 2651.631.01.00007.NNXB1, "), out); // removed
		assertFalse(out.contains("row: ") || out.contains("Printing to"), out);
	}

	/** The child JVM of the tests: as DlgLabel after a test, on the controller; or the start and a job */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			Preferences prefs = Preferences.userRoot().node(START);
			prefs.put("last_dam_l_serial", YEAR + "01.620.01.00041.NNXB1");
			prefs.put("last_dam_h_serial", "1001.610.01.00041.NNXB1");
			prefs.put("last_idam_2_serial", YEAR + "01.631.01.00007.NNXB1");
			Station.start(START, NO_PRINTER);
			if (args[0].equals("program")) {
				Station.click("Program IDAM");
				Station.answer(() -> Station.text().split(DONE, -1).length > 3);
				Station.click("Program DAM");
				Station.answer(() -> Station.text().split(DONE, -1).length > 6);
			} else if (args[0].equals("serials")) {
				for (String name : new String[] { "DAM-L", "DAM-H", "IDAM-1", "IDAM-2" }) {
					Station.click("Serial " + name);
					DlgSerial dialog = Station.find(DlgSerial.class, null);
					System.out.println("serial: " + dialog.getTitle() + " " + dialog.getSerial());
					Station.answer(() -> !dialog.isShowing());
				}
			} else {
				Station.click("Add label");
				Station.answer(() -> Station.table().getRowCount() == 1);
				for (Object button : new Object[] { Station.table().getValueAt(0, 5), "Set printer", "Discover and print" }) {
					int answers = Station.answers;
					if (button instanceof String) {
						Station.click((String) button);
					} else {
						EventQueue.invokeLater(((AbstractButton) button)::doClick);
					}
					Station.answer(() -> Station.answers > answers);
				}
				EventQueue.invokeLater(((AbstractButton) Station.table().getValueAt(0, 4))::doClick);
			}
			Station.end();
		}
		ComUsb com = ComUsb.discover(0x1FC9, 0x7702);
		com.open();
		Bm4TestCtrl ctrl = new Bm4TestCtrl(com);
		ctrl.setOutputs(true, false, false, false, false, false, false, true, false);
		ctrl.writeSerial(0x0A11CE01L, "2651.631.01.00007.NNXB1");
		PktAnnounce pkt = ctrl.discoverDevice();
		System.out.printf("%s %08X %s%n", pkt.getBmDamType(), pkt.getRfHeader().getSrc(), pkt.getSerial());
		System.exit(0);
	}

	private static final String DONE = "Process finished with return code 0\r\n\r\n";

	/** The label: 44 x 27 mm at the printer's resolution, its QR code holding type, ID and serial */
	@Test
	void labelHoldsTypeIdAndSerialInItsQrCode() throws Exception {
		Doc doc = new LabelGenerator().getDocLabel(new LabelGenerator.LabelData(BmdamType.IDAM_2, "0A11CE01", "2651.631.01.00007.NNXB1"), 300);
		BufferedImage label = ImageIO.read((InputStream) doc.getPrintData());
		assertEquals(520, label.getWidth());
		assertEquals(319, label.getHeight());
		String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(label)))).getText();
		assertEquals("IDAM_2\r\n0A11CE01\r\n2651.631.01.00007.NNXB1", qr);
	}
}
