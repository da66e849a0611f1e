/*
 * Static helpers for file names: rejecting names that contain path or reserved characters, probing
 * a file's MIME type, and taking the text after the last dot.
 */
package dk.au.hum.imv.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {
	private static final String[] illegalIdChars = { "/", "\\", ">", "<", ":", "\"", "|", "?", "*" };

	public static boolean isValidFileName(String fileName) {
		boolean valid = true;
		for (String illegal : illegalIdChars) {
			if (fileName.contains(illegal)) {
				valid = false;
				break;
			}
		}
		return valid;
	}
	
	public static String getMimeType(File file) throws IOException {
		String mimeType = Files.probeContentType(file.toPath());
		return mimeType;
	}
	
	public static String getFileExtension(String fileName) {
		// For example, "a.tar.gz" gives "gz", while "readme" splits into one part and so gives "".
		String[] split = fileName.split("\\.");
		if (split.length > 1) {
			return split[split.length - 1];
		}
		return "";
	}
}
