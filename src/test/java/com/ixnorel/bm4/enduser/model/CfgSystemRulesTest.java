package com.ixnorel.bm4.enduser.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** What the configuration tree rests on: positions of strings and DAMs, and each part of the image. */
class CfgSystemRulesTest {

	@Test
	void positionsFollowTheHandlesStringByString() {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setStringCount(3);
		cfg.getCu().setDamCount(4);
		int[] strings = { 0, 0, 2, 2 }; // the second string has no DAM
		for (int i = 0; i < 4; i++) {
			cfg.getDams()[i].setStringIndex(strings[i]);
		}
		cfg.getStrings()[3].setUid(0x40000004L); // past the string count
		assertEquals(List.of("#1.2", "#3.1", "#3.2", "", ""), List.of(cfg.getDamPositionFromHandle(1),
				cfg.getDamPositionFromHandle(2), cfg.getDamPositionFromHandleShort(3), cfg.getDamPositionFromHandle(4),
				cfg.getDamPositionFromHandle(-1)));
		assertEquals(List.of("#3", "", "", "#3"), List.of(cfg.getIDamPositionFromHandle(2),
				cfg.getIDamPositionFromHandle(3), cfg.getIDamPositionFromUid(0x40000004L), cfg.getStringShortName(2)));
	}

	@Test
	void signedAndScaledFieldsComeBackFromTheImage() {
		CfgSystem cfg = new CfgSystem();
		cfg.getStrings()[0].setDischargeCurrent(12.37f); // tenths of an ampere: 12.3
		cfg.getDams()[0].setBatteryInstallationDate(new ShortDate(0x486F));
		cfg.getDams()[1].setRiMax(300); // the first keeps RI_MAX_AUTOMATIC (-1)
		cfg.getBatteries()[7].setTemperatureMin(-20f);
		cfg.getEmail()[1].setPass("s3cret");
		CfgSystem read = new CfgSystem(cfg.getBytes(), 0);
		assertEquals(List.of(12.3f, "15/03/2016", CfgDam.RI_MAX_AUTOMATIC, 300, -20f, "s3cret"), List.of(
				read.getStrings()[0].getDischargeCurrent(), read.getDams()[0].getBatteryInstallationDate().toString(),
				read.getDams()[0].getRiMax(), read.getDams()[1].getRiMax(), read.getBatteries()[7].getTemperatureMin(),
				read.getEmail()[1].getPass()));
	}
}
