/*
 * Each test writes release lists into its own temp folder and points Updater.PROPERTY_URL at it;
 * clearLocation removes the property afterwards, so no test sees another's folder. Versions are
 * built relative to Info.getSwVersion(), so the tests hold whatever version is running.
 */
package com.ixnorel.common.lib.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnorel.bm4.enduser.model.Info;
import com.ixnorel.common.lib.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start-up update check as Main runs it: Info.getSwVersion().isNewer(Updater.getLatestRelease(list).getVersion()),
 * with release lists written into a temp folder named by the updater.url property.
 */
class UpdaterTest {
	/// name Main uses (Main.RELEASES_FILE_NAME)
	private static final String LIST = "BATTMASTER.xml";

	@TempDir
	Path mDir;

	@AfterEach
	void clearLocation() {
		System.clearProperty(Updater.PROPERTY_URL);
	}

	/** Main's test: true when the list offers a newer release */
	private static boolean isUpdateOffered() {
		// There is no null check here. The last test relies on a release being returned even when
		// no list can be read.
		Release latest = Updater.getLatestRelease(LIST);
		return Info.getSwVersion().isNewer(latest.getVersion());
	}

	/**
	 * Writes one release per version, each with a file path relative to the folder. Setting the
	 * property last makes Updater read this folder.
	 */
	private void writeList(String... versions) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<releases>\n");
		for (String version : versions) {
			xml.append("\t<release>\n\t\t<version>").append(version).append("</version>\n\t\t<file>files/BATTMASTER-")
					.append(version).append(".txt</file>\n\t</release>\n");
		}
		Files.writeString(mDir.resolve(LIST), xml.append("</releases>\n"));
		System.setProperty(Updater.PROPERTY_URL, mDir.toUri().toString());
	}

	private static String plus(Version version, int hi, int lo) {
		return new Version(version.getVersionHi() + hi, version.getVersionLo() + lo).toString();
	}

	@Test
	void newerReleaseIsOffered() throws IOException {
		Version running = Info.getSwVersion();
		// Written oldest, newest, then middle: the latest release is chosen by version, not by
		// position.
		writeList(plus(running, -1, 0), plus(running, 1, 0), plus(running, 0, 1));

		assertTrue(isUpdateOffered());
		Release latest = Updater.getLatestRelease(LIST);
		assertEquals(plus(running, 1, 0), latest.getVersion().toString());
		// The release URL is its file path resolved against the folder's URI.
		assertEquals(mDir.resolve("files/BATTMASTER-" + latest.getVersion() + ".txt").toUri().toURL(), latest.getUrl());
		List<Release> releases = Updater.getReleases(LIST);
		assertEquals(3, releases.size());
		// getReleases orders the releases by version, so running+0.01, written last, sits in the
		// middle.
		assertEquals(plus(running, 0, 1), releases.get(1).getVersion().toString());
	}

	@Test
	void equalOrOlderReleaseIsNotOffered() throws IOException {
		Version running = Info.getSwVersion();
		writeList(running.toString());
		assertFalse(isUpdateOffered());

		// A lower high part with the low part raised by 99 is still older, because the high part
		// decides.
		writeList(plus(running, -1, 0), plus(running, -1, 99));
		assertFalse(isUpdateOffered());
	}

	@Test
	void unreadableListLetsTheStartGoOn() throws IOException {
		// no location set
		assertNotNull(Updater.getLatestRelease(LIST));
		// With no location, the returned release offers no update, so start-up goes on.
		assertFalse(isUpdateOffered());
		assertTrue(Updater.getReleases(LIST).isEmpty());

		// no list in the folder
		System.setProperty(Updater.PROPERTY_URL, mDir.toUri().toString());
		assertFalse(isUpdateOffered());
		assertTrue(Updater.getReleases(LIST).isEmpty());

		// not XML, and a release with a bad version
		Files.writeString(mDir.resolve(LIST), "not a list");
		assertFalse(isUpdateOffered());
		// A release whose version does not parse counts as no release.
		writeList("9.x");
		assertFalse(isUpdateOffered());
		assertTrue(Updater.getReleases(LIST).isEmpty());
	}
}
