package dk.au.hum.imv.example;

import dk.au.hum.imv.persistence.db.JDBCConnectionFactory;
import dk.au.hum.imv.web.servlet.FileServlet;
import dk.au.hum.imv.web.servlet.ImageServlet;
import dk.au.hum.imv.web.utils.FileUploadService;
import dk.au.hum.imv.web.utils.ImageProcessor;
import dk.au.hum.imv.web.utils.MultipartData;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Example web app: runs the library's servlets and upload flow in embedded Apache Tomcat 9, doing the
 * host's part (configuring the services, the JNDI DataSource and the servlet mappings).
 */
public class ExampleServer {

	/**
	 * Starts the example in target/example and serves until stopped.
	 * 
	 * @param args an optional port, 8080 if none is given
	 */
	public static void main(String[] args) throws Exception {
		// A non-numeric argument throws NumberFormatException before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Tomcat tomcat = start(new File("target/example"), port);
		// This reads the port actually bound, which differs from the setting when 0 was asked for.
		System.out.println("Serving on http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
		tomcat.getServer().await();
	}

	/**
	 * Starts the example web app.
	 * 
	 * @param baseDir the folder the web app lives in, images/ and files/ are created in it
	 * @param port the port to serve on, 0 for a free one
	 * @return the started Tomcat
	 */
	public static Tomcat start(File baseDir, int port) throws LifecycleException {
		File docBase = new File(baseDir, "webapp");
		// Creates the document base before the context is added on it.
		docBase.mkdirs();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(baseDir, "tomcat").getAbsolutePath());
		tomcat.setPort(port);
		// On Tomcat 9 this call creates the default HTTP connector. Without it nothing listens on
		// the port.
		tomcat.getConnector();
		// JNDI must be on before start for the jdbc/example resource to be looked up.
		tomcat.enableNaming();

		Context context = tomcat.addContext("", docBase.getAbsolutePath());
		// exec:java's system class loader is Maven's own: let the web app see this class path
		context.setParentClassLoader(ExampleServer.class.getClassLoader());
		ContextResource dataSource = new ContextResource();
		dataSource.setName("jdbc/example");
		dataSource.setType("org.h2.jdbcx.JdbcDataSource");
		dataSource.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
		// Without it the data goes when the last connection closes.
		dataSource.setProperty("url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		dataSource.setProperty("user", "sa");
		dataSource.setProperty("password", "");
		dataSource.setProperty("description", "Example database");
		dataSource.setProperty("loginTimeout", "0");
		context.getNamingResources().addResource(dataSource);

		// Runs during context start, before the servlets are initialized, so the services are
		// configured before any request arrives.
		context.addServletContainerInitializer((classes, servletContext) -> {
			ImageProcessor.configure(servletContext, true);
			FileUploadService.configure(servletContext, null);
			JDBCConnectionFactory.initPooledConnectionHandling("jdbc/example");
		}, null);

		Tomcat.addServlet(context, "images", new ImageServlet());
		context.addServletMappingDecoded("/img/*", "images");
		Tomcat.addServlet(context, "files", new FileServlet());
		context.addServletMappingDecoded("/files/*", "files");
		Tomcat.addServlet(context, "upload", new UploadServlet());
		context.addServletMappingDecoded("/upload", "upload");

		tomcat.start();
		return tomcat;
	}

	/**
	 * Takes a multipart form with a field <code>id</code> and one file, and stores the file as an image
	 * when ImageProcessor supports it, else as a plain file.
	 */
	public static class UploadServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		/**
		 * Every exit ends with a response: 400 for a non-multipart form, a missing file or refused
		 * input; a server error when parsing or storing fails.
		 */
		public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			if (!FileUploadService.isMultipartRequest(request)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Send the form as multipart/form-data");
				return;
			}
			MultipartData data;
			try {
				// Parse failures are wrapped as ServletException, so the container answers with a
				// server error, not a 400.
				data = FileUploadService.parseRequest(request);
			} catch (Exception e) {
				throw new ServletException(e);
			}
			try {
				if (!data.hasFile()) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file was sent");
					return;
				}
				File file = data.getFile();
				String id = data.getParameter("id");
				String stored;
				if (ImageProcessor.isFileSupported(file)) {
					if (!ImageProcessor.save(file, id, true)) {
						throw new ServletException("Could not store the image " + id);
					}
					stored = "image " + id;
				} else {
					stored = "file " + FileUploadService.saveFile(file, id).getName();
				}
				response.setContentType("text/plain");
				response.getWriter().println("Stored " + stored);
			} catch (IllegalArgumentException e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			} finally {
				// Temporary upload files are deleted on every path, including the early return and
				// a thrown ServletException.
				data.deleteFiles();
			}
		}
	}
}
