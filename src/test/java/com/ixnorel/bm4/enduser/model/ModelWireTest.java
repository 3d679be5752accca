/*
 * Builds model records in memory, puts them through the same byte layouts the CU link uses, and
 * checks that parsing gives the values back. These records are the configuration image split into
 * CONFIG_GET chunks, CU status and RTL bitmaps, error packets, data slots with IDAM and DAM
 * samples, and event tags. Scaled fields are written as raw integers, and the assertions show the
 * divisor each one uses. The last test writes the compiled classes into a jar and lists the web
 * server files from it.
 */
package com.ixnorel.bm4.enduser.model;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnorel.common.lib.DataConvert;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Model records written and read back as the CU link carries them. */
class ModelWireTest {

	@Test
	void configurationImageTravelsInConfigGetChunks() throws Exception {
		CfgSystem cfg = new CfgSystem();
		cfg.getCu().setUid(0x1234ABCDL);
		cfg.getCu().setSiteName("Site");
		cfg.getCu().setStringCount(2);
		cfg.getCu().setDamCount(3);
		cfg.getStrings()[1].setUid(0x40000002L);
		long[] damUids = {0x21000001L, 0x21000002L, 0x21000003L};
		int[] strings = {0, 1, 1};
		for (int i = 0; i < 3; i++) {
			cfg.getDams()[i].setUid(damUids[i]);
			cfg.getDams()[i].setStringIndex(strings[i]);
		}
		byte[] image = cfg.getBytes();
		// 19780 bytes gives 39 chunks: 38 of 512 bytes and a last one of 19780 - 38*512 = 324.
		assertEquals(19780, image.length);

		// CONFIG_GET replies: U32 offset then at most 512 bytes of the image
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (int offset = 0; offset < image.length; offset += 512) {
			// Each reply holds a 4-byte offset followed by up to 512 bytes of the image.
			byte[] data = new byte[4 + Math.min(512, image.length - offset)];
			DataConvert.setU32(offset, data, 0);
			System.arraycopy(image, offset, data, 4, data.length - 4);
			// The packet is built, turned into its buffer and parsed again, so the reply goes
			// through the framing in both directions.
			ComPacket reply = new ComPacket(new ComPacket(ComPacket.CMD.CMD_CONFIG_GET, data).getBuffer());
			assertEquals(ComPacket.CMD.CMD_CONFIG_GET, reply.getCmd());
			// The offset prefix is skipped and chunks are joined in the order they come, so the
			// image depends on chunks arriving in order.
			received.write(reply.getData(), 4, reply.getLen() - 4);
		}
		CfgSystem read = new CfgSystem(received.toByteArray(), 0);
		assertEquals(0x1234ABCDL, read.getCu().getUid());
		assertEquals("Site", read.getCu().getSiteName());
		// The string uid sits at index 1 and shows as "#2"; the third DAM is the second one on
		// that string, giving "#2.2".
		assertEquals("#2", read.getBmDamPositionFromUid(0x40000002L));
		assertEquals("#2.2", read.getBmDamPositionFromUid(0x21000003L));
		assertEquals("DAM #1.1", read.getBmDamNameAndPositionFromUid(0x21000001L));
		assertEquals("", read.getBmDamNameAndPositionFromUid(0x99L));
		assertTrue(read.isCompatibleWith(cfg));
		// Moving one DAM to another string is enough to make the configurations incompatible.
		read.getDams()[2].setStringIndex(0);
		assertFalse(read.isCompatibleWith(cfg));
	}

	@Test
	void statusRecordsAndErrorPackets() {
		// The fields written take 4+1+1+32+2+4 = 44 bytes; the remaining bytes stay zero.
		byte[] status = new byte[48];
		// Each set call advances this shared offset by the width it wrote.
		DataConvert.Offset offset = new DataConvert.Offset();
		DataConvert.setU32(0xCAFEL, status, offset);
		DataConvert.setU8(200, status, offset);
		DataConvert.setU8(StatusCu.CLIENT_STATE.STATE_RTL.value(), status, offset);
		DataConvert.setString("Operator", status, offset, 32);
		// Raw 1234 comes back as 12.34 from getVbat, so the battery voltage is carried in
		// hundredths.
		DataConvert.setU16(1234, status, offset);
		DataConvert.setU32(7, status, offset);
		StatusCu cu = new StatusCu();
		cu.initFromByteBuffer(status, 0);
		assertEquals(0xCAFEL, cu.getUid());
		assertEquals("Operator", cu.getGsmOperatorName());
		assertEquals(12.34, cu.getVbat(), 1e-9);
		assertEquals(7, cu.getId());
		assertEquals(StatusCu.CLIENT_STATE.STATE_RTL, cu.getClientState());

		// GET_BMDAM_STATUS reply: RTL enabled, link down, alarm disabled bitmaps
		StatusBmDamRtlEnabled rtl = new StatusBmDamRtlEnabled();
		rtl.setIdamRtlEnabled(3, true);
		rtl.setDamRtlEnabled(1023, true);
		// Three bitmaps of 136 bytes each, in the order RTL enabled, link down, alarm disabled, as
		// the indexes below assume.
		byte[] bitmaps = new byte[3 * 136];
		rtl.setByteBuffer(bitmaps, new DataConvert.Offset());
		// Byte 8 of the second bitmap, bit 1: this test places DAM bits from byte 8 and IDAM bits
		// from byte 0.
		bitmaps[136 + 8] = 0x02; // DAM 1 link down
		bitmaps[272] = 0x01; // IDAM 0 alarm disabled
		StatusBmDam bmDam = new StatusBmDam();
		bmDam.initFromByteBuffer(bitmaps, 0);
		assertTrue(bmDam.getIdamRtlEnabled(3));
		assertTrue(bmDam.getRtlEnabled().getDamRtlEnabled(1023));
		// Only DAM 1023 and IDAM 3 were enabled, so DAM 0 must read as disabled.
		assertFalse(bmDam.getDamRtlEnabled(0));
		assertTrue(bmDam.getLinkDown().getDamLinkDown(1));
		assertFalse(bmDam.getIdamLinkDown(1));
		assertTrue(bmDam.getAlarmDisabled().getIdamAlarmDisabled(0));

		byte[] error = new byte[4];
		// Error packet data: a U16 for the failing command, then a U16 for the result code.
		DataConvert.setU16(ComPacket.CMD.CMD_CONFIG_START.value(), error, 0);
		DataConvert.setU16(ComPacket.RESULT.IN_CONFIG_STATE.value(), error, 2);
		ComPacket pkt = new ComPacket(ComPacket.CMD.CMD_ERROR, error);
		assertEquals(ComPacket.CMD.CMD_CONFIG_START, pkt.getErrorCmd());
		assertEquals(ComPacket.RESULT.IN_CONFIG_STATE, pkt.getErrorCode());
	}

	/** One 32-byte data slot: type, device type, handle, uid, then the tag. */
	private static byte[] slot(DataSlot.TYPE_ID type, DeviceType device, int... values) {
		// The header is 1+1+2+4 = 12 bytes, followed by a U32 RTC counter and the signed 16-bit
		// values.
		byte[] buffer = new byte[DataSlot.SIZE_OF_BYTE_BUFFER];
		DataConvert.Offset offset = new DataConvert.Offset();
		DataConvert.setU8(type.value(), buffer, offset);
		DataConvert.setU8(device.value(), buffer, offset);
		DataConvert.setU16(5, buffer, offset);
		DataConvert.setU32(0x40000005L, buffer, offset);
		DataConvert.setU32(1000, buffer, offset);
		for (int value : values) {
			DataConvert.setS16(value, buffer, offset);
		}
		return buffer;
	}

	@Test
	void dataSlotsCarryIdamAndDamSamples() {
		DataSlot idam = new DataSlot();
		// The values are in tenths: the first, -125, is the minimum current -12.5; the third, 87,
		// is the actual 8.7; the fifth, 260, is the maximum temperature 26.0.
		idam.initFromByteBuffer(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITH_TEMP, DeviceType.IDAM, -125, 300, 87, 215, 260, 231), 0);
		assertEquals(DeviceType.IDAM, idam.getDeviceType());
		assertEquals(5, idam.getHandle());
		SampleDataIdamTag samples = idam.getSampleDataStringTag();
		assertEquals(1000, samples.getRtc().getRtcCounter());
		assertEquals(-12.5, samples.getCurrentMin(), 1e-9);
		assertEquals(8.7, samples.getCurrentActual(), 1e-9);
		assertEquals(26.0, samples.getTemperatureMax(), 1e-9);
		assertTrue(samples.isTemperatureValid());

		// When all three temperatures carry the invalid marker, the sample reports its temperature
		// as not valid.
		idam.initFromByteBuffer(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_WITH_TEMP, DeviceType.IDAM, 1, 2, 3,
				SampleDataIdam.INVALID_TEMPERATURE_VALUE, SampleDataIdam.INVALID_TEMPERATURE_VALUE,
				SampleDataIdam.INVALID_TEMPERATURE_VALUE), 0);
		assertFalse(idam.getSampleDataStringTag().isTemperatureValid());

		// In the RTL layout without temperature, the fourth value is the actual current: 4 gives
		// 0.4.
		idam.initFromByteBuffer(slot(DataSlot.TYPE_ID.IDAM_SAMPLE_DATA_RTL_WITHOUT_TEMP, DeviceType.IDAM, 1, 2, 3, 4), 0);
		assertEquals(0.4, idam.getSampleDataStringTag().getCurrentActual(), 1e-9);
		assertFalse(idam.getSampleDataStringTag().isTemperatureValid());
		assertTrue(idam.getTypeId().isRtl());

		DataSlot dam = new DataSlot();
		// The fifth value, 12850, is the minimum voltage in millivolts (12.85 V); the ninth, 45,
		// is Ri in tenths (4.5).
		dam.initFromByteBuffer(slot(DataSlot.TYPE_ID.DAM_SAMPLE_DATA, DeviceType.DAM, 250, 260, 255, 255, 12850, 13000, 12900, 12900, 45), 0);
		SampleDataDamTag damSamples = dam.getSampleDataDamTag();
		assertEquals(1000, damSamples.getRtc().getRtcCounter());
		assertEquals(12.85, damSamples.getVoltageMin(), 1e-9);
		assertEquals(4.5, damSamples.getRiActual(), 1e-9);
	}

	@Test
	void temperatureEventsShowInTheChosenUnit() {
		byte[] tag = new byte[EventTag.SIZE_OF_BYTE_BUFFER];
		DataConvert.Offset offset = new DataConvert.Offset();
		DataConvert.setU16(EventTag.EVENT_ID.ALARM_OVER_TEMPERATURE_START.value(), tag, offset);
		// Two bytes are skipped between the event id and its signed value.
		offset.increment(2);
		DataConvert.setS32(455, tag, offset); // 45.5 degrees C, in tenths
		DataConvert.setU32(1000, tag, offset);
		EventTag event = new EventTag();
		event.initFromByteBuffer(tag, new DataConvert.Offset());
		// The unit flag is static state, so it is saved here and restored in finally for the tests
		// that follow.
		boolean fahrenheit = CfgSw.isShowFahreneit();
		try {
			CfgSw.setIsShowFahreneit(false);
			// Both sides use String.format, so the decimal separator of the default locale
			// matches.
			assertEquals(String.format("%.1f\u00B0C", 45.5), event.getValueString());
			CfgSw.setIsShowFahreneit(true);
			// 45.5 x 9/5 + 32 = 113.9.
			assertEquals(String.format("%.1f\u00B0F", 113.9), event.getValueString());
		} finally {
			CfgSw.setIsShowFahreneit(fahrenheit);
		}
	}

	@Test
	void webServerFilesAreListedFromTheProgramJar(@TempDir Path dir) throws Exception {
		// The directory or jar that holds the compiled Info class, taken from its code source.
		Path classes = Path.of(Info.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = dir.resolve("program.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> all = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) all::iterator) {
				// Jar entry names use '/', so Windows separators are replaced.
				String name = classes.relativize(file).toString().replace('\\', '/');
				// The root directory relativizes to an empty name and gets no entry.
				if (name.isEmpty()) {
					continue;
				}
				boolean folder = Files.isDirectory(file);
				// Directory entries need a trailing '/' to be read as folders.
				out.putNextEntry(new JarEntry(folder ? name + "/" : name));
				if (!folder) {
					Files.copy(file, out);
				}
				out.closeEntry();
			}
		}
		// The parent is the platform loader, so Info and getWebServerFiles load from the new jar
		// and not from the test classpath.
		try (URLClassLoader program = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader.getPlatformClassLoader())) {
			List<String> names = new ArrayList<>();
			// Reflection is needed because the class loaded from the jar is not the same type as
			// the test's Info.
			for (Object file : (List<?>) program.loadClass(Info.class.getName()).getMethod("getWebServerFiles").invoke(null)) {
				names.add((String) file.getClass().getMethod("getName").invoke(file));
			}
			assertTrue(names.contains("version.txt"), names.toString());
		}
	}
}
