/*
 * Keeps one static upload area on disk. configure builds a "files/" directory, optionally
 * prefixed, next to the web application's real root, creates it and a "tempfiles" subdirectory,
 * and empties the latter. Multipart requests are parsed into MultipartData objects, which write
 * uploaded files into that temp directory. saveFile copies a file into the files directory under a
 * new name, and getFile and deleteFile resolve names against it. configure must run before any
 * other method, because both paths stay null until then.
 */
package dk.au.hum.imv.web.utils;

import dk.au.hum.imv.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUploadService {
	/**
	 * Base directory ending in "/"; each name given to getFile is appended to it directly.
	 */
	private static String fileDirPath;
	private static String tempDirPath;
	
	public static void configure(ServletContext context, String fileDirPrefix) {
		if(context == null) throw new NullPointerException("ServletContext cannot be null");
		// A null prefix counts as empty, so the default directory is "<parent>/files/".
		if(fileDirPrefix == null) fileDirPrefix = "";
		//Construct the files base path
		String reposBasePath = context.getRealPath("/");
		String parent = new File(reposBasePath).getParent();
		// Example: real root "/srv/app/webapp" with prefix "shop_" gives "/srv/app/shop_files/".
		fileDirPath = parent + "/" + fileDirPrefix + "files/";
		//Create the dir if it doesn't exists
		createDir(new File(fileDirPath));
		//Set and create the temp dir and clear it
		tempDirPath = fileDirPath + "tempfiles";
		// Created after its parent, since mkdir makes only one level.
		createDir(new File(tempDirPath));
		// Removes files left over from earlier runs.
		clearTempDir();
	}
	
	public static boolean isMultipartRequest(HttpServletRequest request){
		return ServletFileUpload.isMultipartContent(request);
	}
	
	/**
	 * A null encoding makes form fields decode through FileItem.getString() without a charset
	 * argument.
	 */
	public static MultipartData parseRequest(HttpServletRequest request) throws FileUploadException, Exception {
		return parseRequest(request, null);
	}
	
	public static MultipartData parseRequest(HttpServletRequest request, String encoding) throws FileUploadException, UnsupportedEncodingException, Exception {
		// Reads tempDirPath at call time, so configure must have run already.
		MultipartData mData = new MultipartData(request, tempDirPath, encoding);
		mData.parse();
		return mData;
	}
	
	private static void createDir(File file) {
		if(!file.exists()) file.mkdir(); //TODO: throw something if we couldn't create it
	}
	
	public static File getFile(String fileName) {
		return new File(fileDirPath + fileName);
	}
	
	/**
	 * Copies the source rather than moving it, and overwrites any existing target. When the
	 * extensions differ, the source's extension is appended: "up.png" saved as "logo" becomes
	 * "logo.png".
	 */
	public static File saveFile(File file, String newFileName) throws IOException {
		File dest = null;
		if(FileUtils.getFileExtension(file.getName()).equals(FileUtils.getFileExtension(newFileName))) {
			dest = getFile(newFileName);
		} else {
			dest = getFile(newFileName  + "." + FileUtils.getFileExtension(file.getName()));
		}
		
		Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dest;
	}

	/**
	 * Returns false both when the file is absent and when deletion fails.
	 */
	public static boolean deleteFile(String fileName) {
		File file = getFile(fileName);
		if(file.exists()) {
			return file.delete();
		}
		return false;
	}
	
	public static String getFileDirPath() {
		return fileDirPath;
	}

	public static String getTempDirPath() {
		return tempDirPath;
	}

	public static void clearTempDir() {
		//TODO: may check if it is ok to delete it, or if another servlet is in proces, check every half hour...
		File tempDir = new File(tempDirPath);
		// Only plain files are removed; subdirectories are left in place.
		for(File file : tempDir.listFiles()) {
			if(file.isFile()) file.delete();
		}
	}
	
	
	
	
}
