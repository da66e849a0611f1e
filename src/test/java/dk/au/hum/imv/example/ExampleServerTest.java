/*
 * Runs the example web app end to end over real HTTP. One embedded Tomcat, started on a free port
 * in a temporary folder before all tests and stopped after them, is shared by every test, so
 * stored images, files and database state are shared too. Uploads go to /upload as a hand-built
 * multipart body, and the results are read back from /img/ and /files/. Two tests call
 * ImageProcessor and JDBCConnectionFactory directly and rely on what the server's initializer
 * configured at start.
 */
package dk.au.hum.imv.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.hum.imv.persistence.db.JDBCConnectionFactory;
import dk.au.hum.imv.web.utils.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExampleServerTest {

	@TempDir
	static File dir;

	static Tomcat tomcat;

	/**
	 * Pinned to HTTP/1.1 so requests over plain http go out without the HTTP/2 upgrade headers the
	 * client sends by default.
	 */
	static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Tomcat pick a free port, and uri reads the real one back from the connector.
		tomcat = ExampleServer.start(dir, 0);
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void servesUploadedImagesAndThumbnails() throws Exception {
		// A 600x300 PNG with a red left half. The assertions below expect the stored image halved
		// to 300x150 and the thumbnail at 80x40, both keeping the 2:1 ratio.
		HttpResponse<byte[]> stored = upload("pic", "red.png", png(600, 300));
		assertEquals(200, stored.statusCode());
		assertEquals("Stored image pic", new String(stored.body(), UTF_8).trim());

		BufferedImage full = image(get("/img/pic"));
		assertEquals(300, full.getWidth());
		assertEquals(150, full.getHeight());
		// Masking with 0xf0f0f0 drops the low four bits of each channel, so small colour shifts
		// from scaling still pass. At width 300, x=50 lies in the red half (columns 0 to 149) and
		// x=250 in the half that was transparent.
		assertEquals(0xf00000, full.getRGB(50, 75) & 0xf0f0f0, "red half stays red");
		assertEquals(0xf0f0f0, full.getRGB(250, 75) & 0xf0f0f0, "transparent half turns white");
		BufferedImage thumb = image(get("/img/thumbs/pic"));
		assertEquals(80, thumb.getWidth());
		assertEquals(40, thumb.getHeight());

		// An unknown id still answers 200 with a 256-pixel-wide image, while an id holding a colon
		// gets 403.
		assertEquals(256, image(get("/img/nothere")).getWidth());
		assertEquals(403, get("/img/a:b").statusCode());
	}

	@Test
	public void servesUploadedFiles() throws Exception {
		byte[] note = "Karl, Nina and Otto\n".getBytes(UTF_8);
		assertEquals("Stored file note.txt", new String(upload("note", "note.txt", note).body(), UTF_8).trim());
		HttpResponse<byte[]> file = get("/files/note.txt");
		assertEquals(200, file.statusCode());
		assertTrue(file.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertArrayEquals(note, file.body());
		assertEquals(404, get("/files/missing.txt").statusCode());
	}

	@Test
	public void refusesBadUploads() throws Exception {
		// Only the id part is sent, so the servlet's no-file check answers 400. An id holding a
		// colon is also refused with 400.
		assertEquals(400, upload("empty", null, null).statusCode());
		assertEquals(400, upload("a:b", "red.png", png(20, 10)).statusCode());
	}

	@Test
	public void handsOutPooledConnections() throws Exception {
		// Uses the pooled in-memory H2 DataSource that the server's initializer bound under
		// jdbc/example.
		Connection connection = JDBCConnectionFactory.getConnection();
		assertTrue(connection.createStatement().executeQuery("select 1").next());
		assertTrue(JDBCConnectionFactory.closeConnection(connection));
	}

	@Test
	public void imageProcessorRules() throws Exception {
		File text = new File(dir, "note.txt");
		Files.write(text.toPath(), "text".getBytes(UTF_8));
		assertFalse(ImageProcessor.isFileSupported(text));

		// Seeded random noise barely compresses: 800x800 pixels at 3 bytes each is 1,920,000 raw
		// bytes, well above the 1,048,576 bytes (1 MiB) the size assertion checks. The fixed seed
		// keeps the size repeatable.
		BufferedImage noise = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 800; x++) {
			for (int y = 0; y < 800; y++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		File large = new File(dir, "large.png");
		ImageIO.write(noise, "png", large);
		assertTrue(large.length() > 1048576);
		assertFalse(ImageProcessor.isFileSupported(large));

		File small = new File(dir, "small.png");
		Files.write(small.toPath(), png(20, 10));
		assertTrue(ImageProcessor.save(small, "gone", true));
		assertTrue(ImageProcessor.hasFullImageFor("gone") && ImageProcessor.hasThumbImageFor("gone"));
		ImageProcessor.delete("gone");
		assertFalse(ImageProcessor.hasFullImageFor("gone") || ImageProcessor.hasThumbImageFor("gone"));
	}

	/** A PNG whose left half is red and right half transparent. */
	private static byte[] png(int width, int height) throws Exception {
		// TYPE_INT_ARGB pixels start fully transparent, so only the filled left width/2 columns
		// are opaque red.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
		assertEquals(200, response.statusCode());
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	private static URI uri(String path) {
		return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + path);
	}

	private static HttpResponse<byte[]> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(uri(path)).build(), BodyHandlers.ofByteArray());
	}

	/** Posts a multipart form with the field id and, unless fileName is null, one file. */
	private static HttpResponse<byte[]> upload(String id, String fileName, byte[] content) throws Exception {
		// Each part opens with --boundary and CRLF, and its headers end at a blank line. The body
		// closes with --boundary--, and the same boundary must appear in the Content-Type header
		// below.
		String boundary = "exampleBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + id + "\r\n")
				.getBytes(UTF_8));
		// The file goes in a part named file as application/octet-stream. A null fileName sends a
		// form with no file part.
		if (fileName != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
		HttpRequest request = HttpRequest.newBuilder(uri("/upload"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofByteArray(body.toByteArray())).build();
		return client.send(request, BodyHandlers.ofByteArray());
	}
}
