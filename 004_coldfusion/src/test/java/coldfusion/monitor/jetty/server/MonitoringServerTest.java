/*
 * Tests that MonitoringServer starts on the port set in jetty.xml, answers HTTP, stops, and moves
 * to another port when that one is taken. Before all tests it copies jetty.xml from the stubs
 * folder into a temp lib folder, puts a free port in place of 5500, and points the
 * coldfusion.lib.dir property at that folder.
 */
package coldfusion.monitor.jetty.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitoringServerTest {

	@TempDir
	static Path lib;
	static int port;

	@BeforeAll
	static void jettyXml() throws Exception {
		// Binding to port 0 and closing right away yields a port that is free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The path is relative to the working directory, so the test must run from the module
		// folder.
		String xml = new String(Files.readAllBytes(Paths.get("../stubs/coldfusion-host/lib/jetty.xml")), StandardCharsets.UTF_8);
		// Only text exactly equal to 5500 between tags is replaced, which is where the file's port
		// is written.
		Files.write(lib.resolve("jetty.xml"), xml.replace(">5500<", ">" + port + "<").getBytes(StandardCharsets.UTF_8));
		System.setProperty("coldfusion.lib.dir", lib.toString());
	}

	private static int status(int p) throws Exception {
		// Returns only the HTTP status code, and always disconnects afterwards.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + p + "/").openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	@Test
	void startsOnConfiguredPortOrAFreeOneAndStops() throws Exception {
		MonitoringServer server = MonitoringServer.getInstance();
		server.startServer();
		try {
			assertTrue(server.isRunning());
			assertEquals(port, server.getPort());
			assertEquals("http", server.getProtocol());
			// A 404 at the root still proves the server accepts HTTP on that port.
			assertEquals(404, status(port));
		} finally {
			server.stopServer();
		}
		assertFalse(server.isRunning());

		// Holding the configured port forces the second start to choose another port, and the
		// server must answer on the port it reports.
		try (ServerSocket taken = new ServerSocket(port)) {
			server.startServer();
			try {
				assertNotEquals(port, server.getPort());
				assertEquals(404, status(server.getPort()));
			} finally {
				server.stopServer();
			}
		}
	}
}
