package dk.au.hum.imv.persistence.db;

import java.util.Random;

/**
 * This class handles the 'special' id used for all database objects.
 */
public class DatabaseId {
	/**
	 * Random number generator used by the getNextId method.
	 */
	private static Random random = new Random();
	
	/**
	 * A new random valid id (greater than 1000).
	 * 
	 * @return A new valid id
	 */
	public static Long getNextId(){
		// Draws repeat until one exceeds 1000, so every negative draw is rejected and the result
		// always passes isValidId.
		long id = random.nextLong();		
		while (id <= 1000){
			id = random.nextLong();
		}
		id = Math.abs(id);
		return new Long(id);
	}
	public static DatabaseId getNextDatabaseId(){
		return new DatabaseId(getNextId());
	}
	
	/**
	 * Marker that indicates that the object is not in the database.
	 */
	public static final Long NOT_IN_DB_ID_VALUE = new Long(-1);
	
	/**
	 * The actual id.
	 */
	private Long id = NOT_IN_DB_ID_VALUE;
	
	/**
	 * Create an instance with a Long id.
	 * @param id the id to set for this DatabaseId
	 */
	public DatabaseId(Long id) {
		// Rejecting null lets getId, equals and hashCode unbox the id without checks.
		if (id == null) {
			throw new NullPointerException("id cannot be null");
		}
		this.id = id;
	}

	/**
	 * Get the id for this DatabaseId
	 * @return the id
	 */
	public Long getId(){
		return id;
	}

	/**
	 * Checks if the value for this DatabaseId is the same as another DatabaseId's value.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DatabaseId) {
			return this.getId().equals(((DatabaseId)o).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Folds the high and low 32 bits, as Long.hashCode does, so equal ids give equal hashes.
		long id = this.getId();
		result = (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return ""+getId();
	}
	
	/**
	 * Null or non-numeric text gives false, as does any value up to 1000: "1000" is invalid,
	 * "1001" valid.
	 */
	public static boolean isValidId(String strId) {
		boolean valid = false;
		long id = 0;
		try {
			id = Long.parseLong(strId);
		} catch (NumberFormatException e) {
			return false;
		}
		if (id > 1000) {
			valid = true;
		}
		return valid;
	}
}
