package dk.au.hum.imv.persistence.db;

/**
 * This class gives you an object id that can be used for database persistence of your objects.
 */
public abstract class DatabasePersistent {

	/**
	 * Marker that indicates that the object is not in the database.
	 */
	public static final long NOT_IN_DB_ID_VALUE = -1;
	
	/**
	 * The actual id.
	 */
	private long databaseId = NOT_IN_DB_ID_VALUE;

	/**
	 * Create a new non persisted instance.
	 */
	public DatabasePersistent() {
		super();
	}

	/**
	 * Initialize the database id.
	 * 
	 * @param databaseId a valid database id.
	 */
	public DatabasePersistent(long databaseId) {
		super();
		this.databaseId = databaseId;
	}

	/**
	 * @return the databaseId
	 */
	public long getDatabaseId() {
		return databaseId;
	}

	/**
	 * @param databaseId the databaseId to set
	 */
	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * Is this a persisted instance? (has the instance been stored in the database)
	 * 
	 * @return boolean
	 */
	public boolean isInDatabase() {
		// -1 marks an instance that has never been stored.
		return (databaseId != NOT_IN_DB_ID_VALUE);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DatabasePersistent) {
			DatabasePersistent other = (DatabasePersistent) o;
			// Ids are compared only when both sides are stored; otherwise identity decides, so two
			// unsaved instances are equal only if they are the same object.
			if (this.isInDatabase() && other.isInDatabase()) {
				return (this.getDatabaseId() == other.getDatabaseId());
			}
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// The hash follows the id, so it changes when setDatabaseId is called; an instance must
		// not sit in a hash-based collection across that call.
		return (int) (this.getDatabaseId() ^ (this.getDatabaseId() >>> 32));
	}
}
