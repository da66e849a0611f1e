/*
 * Checks id generation, validation and value equality for DatabaseId, and how DatabasePersistent
 * objects compare depending on whether they carry an id.
 */
package dk.au.hum.imv.persistence.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DatabaseIdTest {

	/**
	 * Minimal subclass that exposes both the no-id constructor and the with-id constructor.
	 */
	private static class Item extends DatabasePersistent {
		Item() {
		}

		Item(long databaseId) {
			super(databaseId);
		}
	}

	@Test
	public void newIdsAreValid() {
		for (int i = 0; i < 1000; i++) {
			// Each of 1000 fresh ids must lie above 1000, the same bound isValidId checks below.
			assertTrue(DatabaseId.getNextId() > 1000);
		}
		assertTrue(DatabaseId.isValidId(DatabaseId.getNextDatabaseId().toString()));
	}

	@Test
	public void validIdsAreNumbersAbove1000() {
		assertFalse(DatabaseId.isValidId("1000"));
		assertTrue(DatabaseId.isValidId("1001"));
		assertFalse(DatabaseId.isValidId("abc"));
	}

	@Test
	public void idsAreEqualByValue() {
		assertEquals(new DatabaseId(2000L), new DatabaseId(2000L));
		assertEquals(new DatabaseId(2000L).hashCode(), new DatabaseId(2000L).hashCode());
		assertNotEquals(new DatabaseId(2000L), new DatabaseId(2001L));
	}

	@Test
	public void persistentObjectsAreEqualByIdOnlyInDatabase() {
		assertEquals(new Item(2000), new Item(2000));
		assertNotEquals(new Item(2000), new Item(2001));
		// Two objects without an id are not equal to each other.
		assertNotEquals(new Item(), new Item());
		Item stored = new Item();
		// Setting an id afterwards marks the object as stored and makes it equal to one built with
		// that id.
		stored.setDatabaseId(2000);
		assertTrue(stored.isInDatabase());
		assertEquals(new Item(2000), stored);
	}
}
