/*
 * Checks file name validation and extension lookup.
 */
package dk.au.hum.imv.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class FileUtilsTest {

	@Test
	public void refusesIllegalCharactersInNames() {
		assertTrue(FileUtils.isValidFileName("my picture.png"));
		// Each of the nine characters is tried between a and b, and the failure message names the
		// one that slipped through.
		for (char illegal : "/\\><:\"|?*".toCharArray()) {
			assertFalse(FileUtils.isValidFileName("a" + illegal + "b"), "" + illegal);
		}
	}

	@Test
	public void givesTheExtension() {
		// The extension is the part after the last dot, and a name with no dot gives an empty
		// string.
		assertEquals("txt", FileUtils.getFileExtension("notes.old.txt"));
		assertEquals("", FileUtils.getFileExtension("notes"));
	}
}
