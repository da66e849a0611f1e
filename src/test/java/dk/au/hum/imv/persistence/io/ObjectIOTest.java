/*
 * Checks that ObjectIO round-trips a serializable list and reports failures through its return
 * value instead of throwing.
 */
package dk.au.hum.imv.persistence.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObjectIOTest {

	@TempDir
	File dir;

	@Test
	public void readsBackWhatWasSaved() {
		ObjectIO io = new ObjectIO();
		File file = new File(dir, "strings.ser");
		ArrayList<String> strings = new ArrayList<String>(Arrays.asList("Karl", "Nina", "Otto"));
		assertTrue(io.saveObject(strings, file));
		assertEquals(strings, io.readObject(file));
	}

	@Test
	public void failsWithoutThrowing() {
		ObjectIO io = new ObjectIO();
		// Opening the file fails because its parent folder is missing. A plain Object is not
		// Serializable, so writeObject fails. Both are IOExceptions and end as false.
		assertFalse(io.saveObject("x", new File(dir, "missing/strings.ser")));
		assertFalse(io.saveObject(new Object(), new File(dir, "object.ser")));
		// A file that was never written reads back as null.
		assertNull(io.readObject(new File(dir, "missing.ser")));
	}
}
