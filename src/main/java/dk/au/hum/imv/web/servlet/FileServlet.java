/*
 * Serves files over HTTP. doGet takes the last segment of the request's end path as the file name,
 * and answers 403 unless that name has none of the illegal characters and the path starts with the
 * configured prefix. It then streams the file that FileUploadService returns, using a probed
 * content type. getLastModified lets the servlet container answer conditional requests, but it
 * checks only the name. The prefix defaults to /files and is replaced by the path init parameter
 * when that is set.
 */
package dk.au.hum.imv.web.servlet;

import dk.au.hum.imv.util.FileUtils;
import dk.au.hum.imv.web.utils.FileUploadService;
import dk.au.hum.imv.web.utils.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

public class FileServlet extends HttpServlet {

	private static final long serialVersionUID = 3498627192030579709L;

	private String filePath = "/files";

	public void init() {
		String path = this.getServletConfig().getInitParameter("path");
		if (path != null) {
			this.filePath = path;
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String endPath = UrlUtils.getEndPath(request);
		String fileName = getFileName(endPath);
		if (FileUtils.isValidFileName(fileName) && isValidPath(endPath)) {
			sendFile(request, response, fileName);
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal path or image name!!!");
		}
	}

	private void sendFile(HttpServletRequest request, HttpServletResponse response, String fileName) throws IOException,
			ServletException {
		// Makes clients revalidate on each request, which works together with getLastModified.
		response.setHeader("Cache-Control", "max-age=0, must-revalidate");

		ServletOutputStream sos = null;
		FileInputStream in = null;
		try {
			final File file = FileUploadService.getFile(fileName);

			if (file.exists()) {
				String mimeType = FileUtils.getMimeType(file);
				// probeContentType can return null when the type is unknown, so a generic binary
				// type is used instead.
				if (mimeType == null) {
					mimeType = "application/octet-stream";
				}
				response.setContentType(mimeType);
				sos = response.getOutputStream();
				response.setContentLength((int) file.length());

				in = new FileInputStream(file);

				// Hent data fra filen, og send det til klienten
				byte buf[] = new byte[1024];
				int count = 0;
				// read returns -1 only at end of file, which ends the copy loop.
				while ((count = in.read(buf)) >= 0) {
					sos.write(buf, 0, count);
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown file!!!");
			}
		} catch (ClientAbortException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  finally {
			try {
				if (in != null) {
					in.close();
				}
				if (sos != null) {
					sos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public long getLastModified(HttpServletRequest request) {
		String endPath = UrlUtils.getEndPath(request);
		String fileName = getFileName(endPath);
		// A value of -1 tells the container that the time is unknown.
		long lastMod = -1;
		if (FileUtils.isValidFileName(fileName)) {
			File file = FileUploadService.getFile(fileName);
			if (file != null) {
				lastMod = file.lastModified();
			}
		}
		return lastMod;
	}

	private boolean isValidPath(String endPath) {
		boolean legal = false;
		if (endPath.startsWith(filePath)) {
			legal = true;
		}
		return legal;
	}
	
	private String getFileName(String endPath) {
		String[] split = endPath.split("/");
		// For example, "/files/docs/a.pdf" gives "a.pdf"; split drops a trailing empty segment, so
		// "/files/" gives "files".
		return split[split.length-1];
	}
}
