package dk.au.hum.imv.persistence.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * All settings are static and shared by the whole JVM. One of the two init methods must run before
 * a connection is requested.
 */
public class JDBCConnectionFactory {

	private static String databaseUrl = null;
	
	private static String userName = null;
	
	private static String password = null;
	
	private static DataSource dataSource;
	
	private JDBCConnectionFactory() {
	}

	/**
	 * Initializes the manual connection handling. Will only work if your server does not use pooled
	 * connections.
	 * 
	 * @param databaseUrl the url of the database
	 * @param userName the database username
	 * @param password the database password
	 * @param databaseDriver the database driver
	 */
	public static void initManualConnectionHandling(String databaseUrl, String userName,
			String password, String databaseDriver) {
		if (databaseUrl == null) {
			throw new NullPointerException("Host cannot be null");
		}
		if (userName == null) {
			throw new NullPointerException("User name cannot be null");
		}
		if (password == null) {
			throw new NullPointerException("Password cannot be null");
		}
		if (databaseDriver == null) {
			throw new NullPointerException("Database driver cannot be null");
		}
		
		JDBCConnectionFactory.databaseUrl = databaseUrl;
		JDBCConnectionFactory.userName = userName;
		JDBCConnectionFactory.password = password;
		
		try {
			// Loading the driver class lets it register itself with DriverManager. The credentials
			// are stored first, so they stay set even when loading fails.
			Class.forName(databaseDriver);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(
					"Could not load the database driver, make sure it's the right name and the"
							+ " driver is in the class path", e);
		}
	}

	/**
	 * Initializes the pooled connection handling. Used when your server has set up connection
	 * pooling.
	 * 
	 * @param jndiDataSourceName the name of the data source in your servers web.xml.
	 */
	public static void initPooledConnectionHandling(String jndiDataSourceName) {
		Context initContext;
		Context envContext;
		
		try {
			initContext = new InitialContext();
			// Resources declared for the web application live under the component environment, and
			// the given name is looked up relative to it.
			envContext = (Context) initContext.lookup("java:comp/env");
			dataSource = (DataSource) envContext.lookup(jndiDataSourceName);
		} catch (NamingException e) {
			// NamingException is checked; wrapping it spares callers a throws clause.
			throw new RuntimeException(e); // wrap as runtime exception
		}
	}
	
	/**
	 * Get a connection to the database.
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getNewConnection() throws SQLException {
		// Same as getConnection(): autocommit is left as the pool hands it out, or set to true for
		// manual connections.
		return doGetConnection(null);
	}

	/**
	 * Get a connection to the database.
	 * @return Connection
	 * @throws SQLException
	 */
	public static Connection getConnection() throws SQLException {
		return doGetConnection(null);
	}
	
	/**
	 * Get a connection to the database with a given autocommit status.
	 * @param autoCommit set the autocommit status of the connection
	 * @return connection
	 * @throws SQLException
	 */
	public static Connection getConnection(boolean autoCommit) throws SQLException{
		return doGetConnection(autoCommit);
	}
	
	private static Connection doGetConnection(Boolean autoCommit) throws SQLException {
		Connection connection = null;
		try {
			// A data source from pooled init always takes priority over the manual settings.
			if (dataSource != null) {
				connection = dataSource.getConnection();
			} else {
				connection = DriverManager.getConnection(databaseUrl, userName, password);
				// Manual connections default to autocommit true. Pooled ones keep the pool's
				// setting unless a value is passed.
				if (autoCommit == null) {
					autoCommit = true;
				}
			}

			if (autoCommit != null) {
				connection.setAutoCommit(autoCommit);
			}
			
			return connection;
		} catch (SQLException e) {
			connection = null;
			throw e;
		}
	}
	
	/**
	 * Close a given connection.
	 * @param con the connection to close.
	 * @return boolean operation success
	 */
	public static boolean closeConnection(Connection con){
		// False for a null connection and for a failed close; the exception is printed, never
		// thrown.
		boolean success = false;
		try {
			if (con != null){
				con.close();
				success = true;
			}
		} catch (SQLException e) {
			System.err.println("Could not close connection");
			e.printStackTrace();
		}
		return success;
	}

}
