/*
 * Runs ImageMerger.main in this JVM while Dialogs.later answers its dialogs from another thread,
 * then compares the image it wrote. A second test presses Cancel on the first input dialog and
 * expects the tool to end with a NullPointerException.
 */
package com.ixnorel.bm4.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** ImageMerger's dialogs answered as a person would, on the display of DISPLAY (Xvfb in .ci/run). */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // an unanswered dialog blocks main
class ImageMergerTest {

	@Test
	void copiesTheFilesAtTheirOffsetsIntoAnImageOf0xFF(@TempDir File dir) throws Exception {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		File a = new File(dir, "a.bin");
		File b = new File(dir, "b.bin");
		File dst = new File(dir, "image.bin");
		Files.write(a.toPath(), new byte[] { 1, 2, 3, 4 });
		Files.write(b.toPath(), new byte[] { (byte) 0xA0, (byte) 0xA1 });
		// The answers go in the order the tool asks. The expected image shows what some of them
		// mean: 0x10 is its 16-byte length, and 4 and 0xC are the offsets of a and b.
		var person = Dialogs.later(() -> Dialogs.input("0x10"), () -> Dialogs.file(dst), () -> Dialogs.input("2"),
				() -> Dialogs.file(a), () -> Dialogs.input("4"), () -> Dialogs.file(b), () -> Dialogs.input("0xC"));
		ImageMerger.main(new String[0]);
		// main returns once the last dialog is answered. get rethrows any failure of the answering
		// thread, such as a dialog that never showed.
		person.get(10, TimeUnit.SECONDS);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, 1, 2, 3, 4, -1, -1, -1, -1, (byte) 0xA0, (byte) 0xA1, -1, -1 },
				Files.readAllBytes(dst.toPath()));
	}

	@Test
	void aCancelledSizeDialogEndsItWithAnException() {
		assertNotNull(System.getenv("DISPLAY"), "needs a display (Xvfb)");
		Dialogs.later(() -> Dialogs.input(null));
		// Integer.decode(null): the code's own end on Cancel
		assertThrows(NullPointerException.class, () -> ImageMerger.main(new String[0]));
	}
}
