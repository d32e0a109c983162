/*
 * Runs a real CourseHttpServer on loopback with a callback that never supplies data, so every
 * answer comes from files under a temporary web root. setUp binds, starts and sets the root, and
 * tearDown stops the server. The tests check which paths get a 200 and with what content type, and
 * that a malformed request breaks only its own connection.
 */
package com.dravoro.flash;

import static com.dravoro.flash.FlashViewTest.SWF;
import static com.dravoro.flash.FlashViewTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CourseHttpServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private CourseHttpServer server;
	private String root;

	@Before
	public void setUp() throws IOException {
		server = new CourseHttpServer(RuntimeEnvironment.getApplication(), new CourseHttpServer.Callback() {
			public void onBXCCmd(String strCommand) {
			}

			public InputStream loadData(String url) {
				return null;
			}
		});
		server.init();
		server.start();
		// The trailing slash makes the server's startsWith check match only paths inside this
		// folder, not a sibling whose name begins the same way.
		root = folder.newFolder("root").getPath() + "/";
		server.setWebRoot(root);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String contentType(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path)
				.openConnection();
		// On a 404 the server sends no Content-Type, so the result reads "404 null".
		return connection.getResponseCode() + " " + connection.getContentType();
	}

	@Test
	public void servesOnlyFilesUnderWebRoot() throws IOException {
		write(folder.newFile("outside.swf"), SWF);
		write(folder.newFile("root/page.html"), SWF);
		write(folder.newFile("root/data.bin"), SWF);

		assertEquals("200 text/html", contentType(root + "page.html"));
		assertEquals("200 application/octet-stream", contentType(root + "data.bin"));
		// The file exists but sits outside the web root, so it is not served.
		assertEquals("404 null", contentType(folder.getRoot() + "/outside.swf"));
		assertEquals("404 null", contentType(root + "missing.swf"));
		// The ASSERTS_ prefix is only honoured under the web root, so this name is not looked up
		// in the assets.
		assertEquals("404 null", contentType(folder.getRoot() + "/ASSERTS_courseplayer.swf"));

		// An empty root turns off file serving, so even a file inside the folder now gets a 404.
		server.setWebRoot("");
		assertEquals("404 null", contentType(root + "page.html"));
	}

	@Test
	public void badRequestClosesOnlyItsConnection() throws IOException {
		try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
			OutputStream out = socket.getOutputStream();
			// "NONSENSE" has no space, so taking the request target throws, and the server closes
			// the socket without a reply; read returns -1.
			out.write("NONSENSE\r\n\r\n".getBytes());
			assertEquals(-1, socket.getInputStream().read());
		}
		write(folder.newFile("root/a.swf"), SWF);
		// The accept loop still answers a new connection after the failed one.
		assertArrayEquals(SWF, FlashViewTest.fetch("http://127.0.0.1:" + server.getPort() + root + "a.swf"));
	}
}
