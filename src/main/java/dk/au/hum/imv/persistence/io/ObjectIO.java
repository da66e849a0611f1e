package dk.au.hum.imv.persistence.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves and reads objects to and from files with Java serialization.
 */
public class ObjectIO {

	/**
	 * Save an object to a file, replacing what the file held.
	 * 
	 * @param object the object to save, must be serializable
	 * @param file the file to save the object in
	 * @return boolean operation success
	 */
	public boolean saveObject(Object object, File file) {
		boolean success = false;
		// The stream is closed on every path, and FileOutputStream empties the file before
		// writing, so a failed write can leave the file empty or partial.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
			// This is reached only after writeObject returns, so any IOException, including
			// NotSerializableException, yields false.
			success = true;
		} catch (IOException e) {
			System.err.println("Could not save object to " + file);
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Read an object saved with {@link #saveObject(Object, File)}.
	 * 
	 * @param file the file to read the object from
	 * @return the object, or null if it could not be read
	 */
	public Object readObject(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			System.err.println("Could not read object from " + file);
			e.printStackTrace();
		}
		return null;
	}
}
