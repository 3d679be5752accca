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
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.print.Doc;
import org.junit.jupiter.api.Test;

/** The second generation's test jobs from its start, against the fixture stand-in; its labels */
class PnlTestTest {

	private static final String START = PnlTest.class.getName();

	/** A DAM-L that passes: the next serial of the year, written to it; tracking number, row, report */
	@Test
	void damLPassesAndIsGivenTheNextSerialOfTheYear() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		FixtureStandIn fixture = new FixtureStandIn();
		String year = String.format("%02d", Year.now().getValue() % 100);
		String out = Station.run(fixture, START, "Test DAM-L", START + ":last_dam_l_serial=" + year + "01.620.01.00041.NNXB1");
		assertTrue(out.contains("Ri measurement on short: PASS"), out);
		Matcher serial = Pattern.compile("S/N: (" + year + "\\d\\d\\.620\\.01\\.00042\\.NNXB1)").matcher(out);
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

	/** The child JVM of the discovery test: as DlgLabel after a test, on the controller */
	public static void main(String[] args) throws Exception {
		ComUsb com = ComUsb.discover(0x1FC9, 0x7702);
		com.open();
		Bm4TestCtrl ctrl = new Bm4TestCtrl(com);
		ctrl.setOutputs(true, false, false, false, false, false, false, true, false);
		ctrl.writeSerial(0x0A11CE01L, "2651.631.01.00007.NNXB1");
		PktAnnounce pkt = ctrl.discoverDevice();
		System.out.printf("%s %08X %s%n", pkt.getBmDamType(), pkt.getRfHeader().getSrc(), pkt.getSerial());
		System.exit(0);
	}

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
