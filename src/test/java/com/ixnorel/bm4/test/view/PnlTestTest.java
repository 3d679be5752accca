package com.ixnorel.bm4.test.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.test.Station;
import com.ixnorel.stubs.FixtureStandIn;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The first generation's test jobs from its start (ViewBm4Test), against the fixture stand-in */
class PnlTestTest {

	private static final String START = ViewBm4Test.class.getName();
	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
	private static final String OFF = "CU_CMD_DAM_IDAM_TEST_SET_OUTPUT 00 00 00 00 00 00 00 00 00";
	private final FixtureStandIn mFixture = new FixtureStandIn();

	@BeforeEach
	void firstGeneration() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		mFixture.generation = 1;
	}

	/** A DAM_H that passes: listed with the day as batch serial, its report saved in the reports path set */
	@Test
	void damHPassesAndIsReported() throws Exception {
		mFixture.module = BmdamType.DAM_H;
		String out = Station.run(mFixture, START, "Set reports path;Test DAM_H", "");
		assertTrue(out.contains("Voltage measurement: PASS, Value:11.6V"), out);
		assertTrue(out.contains("row: 1|DAM_H|0A11CE01|" + TODAY), out);
		Matcher report = Pattern.compile("Report saved to (.*/reports/DAM_H/.*-DAM_H-0A11CE01\\.xls)").matcher(out);
		assertTrue(report.find(), out);
		assertTrue(Files.readString(Path.of(report.group(1))).contains("Ri measurement on resistor\tPASS\t30.0mOhm\t20.0mOhm\t50.0mOhm"));
	}

	/** An IDAM drawing 80 mA fails at its current and is not listed */
	@Test
	void idamDrawingTooMuchCurrentFails() throws Exception {
		mFixture.module = BmdamType.IDAM_1;
		mFixture.currentMa = 80;
		String out = Station.run(mFixture, START, "Test IDAM", "");
		assertTrue(out.contains("IDAM current: FAIL, Value:80mA"), out);
		assertFalse(out.contains("row: "), out);
	}

	/** Cancel while a DAM_H is tested: the test ends as canceled, the module is not listed, the outputs go off */
	@Test
	void cancelEndsTheTest() throws Exception {
		mFixture.module = BmdamType.DAM_H;
		String out = Station.child(mFixture, PnlTestTest.class.getName(), "cancel");
		assertTrue(out.contains("dialog: Test failed with the following error:\r\nUser canceled"), out);
		assertFalse(out.contains("row: "), out);
		assertEquals(OFF, mFixture.requests.get(mFixture.requests.size() - 1));
	}

	/** On and Off (developer mode) power the module and switch every output off */
	@Test
	void outputsOnAndOff() throws Exception {
		Station.child(mFixture, PnlTestTest.class.getName(), "outputs", "developperMode");
		assertEquals(List.of("CU_CMD_DAM_IDAM_TEST_SET_OUTPUT 01 00 00 00 00 00 00 00 00", OFF),
				mFixture.requests.subList(mFixture.requests.size() - 2, mFixture.requests.size()));
	}

	/** Labels: added by discovery (twice, the same ID once confirmed), removed, saved, cleared, opened; printing finds no printer */
	@Test
	void labelTableRoundTrip() throws Exception {
		assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length == 0, "a printer is set up");
		mFixture.module = BmdamType.DAM_L;
		String out = Station.child(mFixture, PnlTestTest.class.getName(), "labels");
		assertTrue(out.contains("dialog: This UID is already present on the table @ row #1"), out);
		assertTrue(out.contains("saved: TYPE\tUID\tSERIAL\r\nDAM_L\t0A11CE01\t" + TODAY + "\r\n\n"), out);
		assertTrue(out.contains("dialog: No print service found."), out);
		assertTrue(out.endsWith("\nrow: 1|DAM_L|0A11CE01|" + TODAY + "\n"), out);
	}

	/** The child JVM of the tests above: the first generation's start, then the job */
	public static void main(String[] args) throws Exception {
		Station.start(START, "", Arrays.copyOfRange(args, 1, args.length));
		if (args[0].equals("cancel")) {
			Station.click("Test DAM_H");
			Station.answer(() -> Station.text().contains("Found DAM"));
			Station.click("Cancel");
			Station.answer(() -> Station.text().split("-{56}").length >= 3);
		} else if (args[0].equals("outputs")) {
			Station.click("On");
			Station.click("Off");
		} else {
			for (int rows = 1; rows <= 2; rows++) {
				int added = rows;
				Station.click("Add label");
				Station.answer(() -> Station.table().getRowCount() == added);
			}
			EventQueue.invokeLater(((AbstractButton) Station.table().getValueAt(0, 4))::doClick); // Remove
			File saved = new File(System.getProperty("user.home"), "labels.xls");
			Station.click("Save labels");
			Station.answer(() -> saved.length() > 0);
			System.out.println("saved: " + Files.readString(saved.toPath()));
			Station.click("Clear labels");
			Station.answer(() -> Station.table().getRowCount() == 0);
			Station.click("Open labels");
			Station.answer(() -> Station.table().getRowCount() == 1);
			int answers = Station.answers;
			Station.click("Print labels");
			Station.answer(() -> Station.answers > answers);
		}
		Station.end();
	}
}
