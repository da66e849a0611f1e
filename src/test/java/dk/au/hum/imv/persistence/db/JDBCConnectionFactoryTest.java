/*
 * Checks the factory in manual mode against an in-memory H2 database, and how it reacts to bad
 * settings and to a null connection.
 */
package dk.au.hum.imv.persistence.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

public class JDBCConnectionFactoryTest {

	@Test
	public void handsOutManualConnections() throws Exception {
		JDBCConnectionFactory.initManualConnectionHandling("jdbc:h2:mem:manual", "sa", "", "org.h2.Driver");
		Connection connection = JDBCConnectionFactory.getConnection();
		assertTrue(connection.getAutoCommit());
		ResultSet result = connection.createStatement().executeQuery("select 1");
		assertTrue(result.next());
		assertTrue(JDBCConnectionFactory.closeConnection(connection));

		// The false argument gives a connection with auto-commit off, while the no-argument form
		// gives it on.
		connection = JDBCConnectionFactory.getConnection(false);
		assertFalse(connection.getAutoCommit());
		assertTrue(JDBCConnectionFactory.closeConnection(connection));
	}

	@Test
	public void refusesBadSettings() {
		// An unknown driver class is reported as IllegalArgumentException, and a null URL as
		// NullPointerException.
		assertThrows(IllegalArgumentException.class,
				() -> JDBCConnectionFactory.initManualConnectionHandling("jdbc:h2:mem:x", "sa", "", "no.such.Driver"));
		assertThrows(NullPointerException.class,
				() -> JDBCConnectionFactory.initManualConnectionHandling(null, "sa", "", "org.h2.Driver"));
		// closeConnection reports failure by returning false instead of throwing.
		assertFalse(JDBCConnectionFactory.closeConnection(null));
	}
}
