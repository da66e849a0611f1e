/*
 * Serves JPEG images over HTTP from two URL areas, using the last path segment as the image id.
 * Paths under the thumbs prefix go to the thumbnail lookup in ImageProcessor, and other paths
 * under the full prefix go to its full-size lookup. Requests with illegal id characters, or
 * outside both prefixes, get 403. A missing image falls back to unknown_image.jpg when
 * ImageProcessor allows it, and otherwise gets 404. Both prefixes come from the path init
 * parameter, with the thumbs prefix being that path plus thumbs/.
 */
package dk.au.hum.imv.web.servlet;

import dk.au.hum.imv.util.FileUtils;
import dk.au.hum.imv.web.utils.ImageProcessor;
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

public class ImageServlet extends HttpServlet {

	private static final long serialVersionUID = -1160923855300983196L;

	private String FULL_PATH = "/img/";

	private String THUMBS_PATH = "/img/thumbs/";

	public void init() {
		String path = this.getServletConfig().getInitParameter("path");
		if (path != null) {
			this.FULL_PATH = path;
			// The thumbs prefix is built by appending to the full prefix, so the init value needs
			// a trailing slash; for example, "/pics/" gives "/pics/thumbs/".
			this.THUMBS_PATH = path + "thumbs/";
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String endPath = UrlUtils.getEndPath(request);
		if (FileUtils.isValidFileName(getId(endPath)) && isValidPath(endPath)) {
			String id = getId(endPath);
			// Thumbs is tested first because every thumbs path also starts with the full prefix;
			// in the reverse order, thumbnail requests would get full images.
			if (endPath.startsWith(THUMBS_PATH)) {
				sendImage(request, response, id, false);
			} else if (endPath.startsWith(FULL_PATH)) {
				sendImage(request, response, id, true);
			}
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Illegal path or image name!!!");
		}
	}

	private void sendImage(HttpServletRequest request, HttpServletResponse response, String id, boolean full)
			throws IOException, ServletException {
		response.setHeader("Cache-Control", "max-age=0, must-revalidate");
		response.setContentType("image/jpg");

		ServletOutputStream sos = null;
		FileInputStream in = null;
		try {
			File file = null;
				if (full) {
					file = ImageProcessor.getFullImage(id);
				} else {
					file = ImageProcessor.getThumbImage(id);
				}
				// A null lookup result means the image was not found, and the placeholder is used
				// only if ImageProcessor enables it.
				if (file == null && ImageProcessor.useUnknownImage()) {
					if (full) {
						file = new File(ImageProcessor.getFullPath() + "unknown_image.jpg");
					} else {
						file = new File(ImageProcessor.getThumbsPath() + "unknown_image.jpg");
					}
				}
	
				if (file != null) {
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
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Image unknown!!!");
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
		String strId = getId(endPath);
		// A value of -1 tells the container that the time is unknown, so conditional requests are
		// not answered from it.
		long lastMod = -1;
		if (FileUtils.isValidFileName(strId)) {
			File file = null;
			if (endPath.startsWith(THUMBS_PATH)) {
				file = ImageProcessor.getThumbImage(strId);
			} else if (endPath.startsWith(FULL_PATH)) {
				file = ImageProcessor.getFullImage(strId);
			}
			if (file != null) {
				lastMod = file.lastModified();
			}
		}
		return lastMod;
	}

	private boolean isValidPath(String endPath) {
		boolean legal = false;
		// With the defaults, "/img/thumbs/x.jpg" and "/img/x.jpg" pass, while "/other/x.jpg"
		// fails.
		if (endPath.startsWith(THUMBS_PATH) || endPath.startsWith(FULL_PATH)) {
			legal = true;
		}
		return legal;
	}
	
	private String getId(String endPath) {
		String[] split = endPath.split("/");
		return split[split.length-1];
	}
}
