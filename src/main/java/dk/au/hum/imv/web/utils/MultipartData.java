/*
 * Holds the parsed contents of one multipart servlet request. parse, which FileUploadService calls
 * right after construction, runs Commons FileUpload over the request. Each file part with a name
 * is written into the temp directory and recorded under its field name. Each plain form field is
 * stored as a string, decoded with the given encoding when one is set. Callers then read fields
 * and files by name, and deleteFiles, which also runs on finalization, removes the written files.
 */
package dk.au.hum.imv.web.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class MultipartData {
	private HttpServletRequest request;
	private String encoding;
	/**
	 * Form fields by field name; a repeated name keeps only its last value.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Insertion order lets getFile() return the first uploaded file; a repeated field name keeps
	 * the last file.
	 */
	private Map<String, File> files = new LinkedHashMap<String, File>();
	private String tempDirPath;
	
	MultipartData(HttpServletRequest request, String tempdirPath) {
		this(request, tempdirPath, null);
	}
	
	/**
	 * Only request is checked; tempdirPath and encoding may be null.
	 */
	MultipartData(HttpServletRequest request, String tempdirPath, String encoding) {
		if(request == null) throw new NullPointerException("Request cannot be null");
		this.request = request;
		this.tempDirPath = tempdirPath;
		this.encoding = encoding;
	}
	
	void parse() throws FileUploadException, UnsupportedEncodingException, Exception {
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// Fails before any parsing when the content is not multipart.
		if(!isMultipart) throw new IllegalArgumentException("The request is not multipart");
		
		// The default disk factory buffers parts in memory or its own temp files until write
		// copies them out.
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<FileItem> items = upload.parseRequest(request);
		Iterator<FileItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = iterator.next();
            
            if(!item.isFormField()) {
            	//If item is a filed write it to the tempDirPath
            	if(!item.getName().equals("")) {
                	//Keep only the plain file name so the file stays inside the temp dir
                	File file = new File(tempDirPath, new File(item.getName()).getName());
                	item.write(file);
                	// Keyed by the form field's name, not the uploaded file's name.
                	files.put(item.getFieldName(), file);
            	}
            } else {
            	//If it's a string put so in the parameters
            	if(encoding == null) {
            		// Without an encoding, getString uses the part's charset or the library
            		// default.
            		parameters.put(item.getFieldName(), item.getString());            		
            	} else {
            		parameters.put(item.getFieldName(), item.getString(encoding));
            	}
            }
        }
	}
	
	/**
	 * Returns the first file in upload order, or null when none was stored.
	 */
	public File getFile() {
		Iterator<String> iterator = files.keySet().iterator();
		if(iterator.hasNext()) {
			String firstKey = iterator.next();
			return files.get(firstKey);
		}
		
		return null;
	}

	public File getFile(String key) {
		return files.get(key);
	}
	
	public boolean hasFile() {
		return !(files.isEmpty());
	}
	
	public String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * The maps are not cleared, and the exists check makes repeated calls harmless.
	 */
	public void deleteFiles() {
		for(File file : files.values()) {
			if(file != null && file.exists()) file.delete();
		}
	}
	
	/**
	 * The written files are deleted when the object is finalized, after the superclass's finalize.
	 */
	@Override
	public void finalize() throws Throwable {
	     super.finalize();
	     //Delete the files to release them...
	     deleteFiles();
	}
}
