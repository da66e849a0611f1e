/*
 * Round-trips a list of three strings through ObjectIO: it saves the list to a fixed file path,
 * reads it back with an unchecked cast and prints each name.
 */
package dk.au.hum.imv.persistence.io;

import java.io.File;
import java.util.ArrayList;

public class IOTest {

	public static void main(String[] args) {
		ObjectIO io = new ObjectIO();

		File saveFile = new File("d:/documents/test/strings.ser");

		ArrayList<String> strings = new ArrayList<String>();
		strings.add("Karl");
		strings.add("Nina");
		strings.add("Otto");
		io.saveObject(strings, saveFile);

		ArrayList<String> strings2 = (ArrayList<String>) io.readObject(saveFile);
		for (String s : strings2) {
			System.out.println(s);
		}
	}

}
