package com.ixnorel.bm4.test.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ixnorel.bm4.enduser.model.BmdamType;
import com.ixnorel.bm4.test.Station;
import com.ixnorel.stubs.FixtureStandIn;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The first generation's test jobs from its start (ViewBm4Test), against the fixture stand-in */
class PnlTestTest {

	private static final String START = ViewBm4Test.class.getName();
	private final FixtureStandIn mFixture = new FixtureStandIn();

	@BeforeEach
	void firstGeneration() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		mFixture.generation = 1;
	}

	/** A DAM_H that passes: listed with the day as batch serial, its report saved */
	@Test
	void damHPassesAndIsReported() throws Exception {
		mFixture.module = BmdamType.DAM_H;
		String out = Station.run(mFixture, START, "Test DAM_H", "");
		assertTrue(out.contains("Voltage measurement: PASS, Value:11.6V"), out);
		assertTrue(out.contains("row: 1|DAM_H|0A11CE01|" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"))), out);
		Matcher report = Pattern.compile("Report saved to (.*/DAM_H/.*-DAM_H-0A11CE01\\.xls)").matcher(out);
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
}
