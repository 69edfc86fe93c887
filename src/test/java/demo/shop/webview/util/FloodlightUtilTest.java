/*
 * Checks that FloodlightUtil fires its first-open ping once per install, by pointing the JVM's
 * HTTP proxy port at a local HttpServer that records each request and answers with a chosen
 * status. The ping runs on its own thread, so tests poll for its effects: the lock file it leaves
 * in filesDir after a success, or a log line under FloodlightUtil.INFO_LOG_TAG.
 */
package demo.shop.webview.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FloodlightUtilTest {

	/** Plays the Floodlight ad server, reached as the JVM's HTTP proxy. */
	private HttpServer server;
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile; set it
	 * before the sendPing whose reply it should govern.
	 */
	private volatile int status;
	private final List<String> pings = new CopyOnWriteArrayList<>();
	private final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
	private final File lock = new File(filesDir, "firstopen.lock");

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which is then published as http.proxyPort.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			pings.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		System.setProperty("http.proxyPort", "9");
		server.stop(0);
	}

	/** Waits, with a deadline, for what the ping's own thread does. */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	private static void awaitLog(String msg) throws InterruptedException {
		await(msg, () -> ShadowLog.getLogsForTag(FloodlightUtil.INFO_LOG_TAG).stream().anyMatch(item -> item.msg.equals(msg)));
		// Clearing after a match means a second await for the same message only succeeds on a new
		// log entry.
		ShadowLog.clear();
	}

	@Test
	public void pingIsSentOncePerInstall() throws Exception {
		status = 200;
		FloodlightUtil.sendPing("abc", filesDir);
		await("lock file", lock::exists);
		assertTrue(pings.get(0), pings.get(0).matches("GET http://ad\\.doubleclick\\.net/ddm/activity/src=SRC_ID;cat=CAT_ID;type=TYPE_ID;"
				+ "dc_muid=902fbdd2b1df0c4f70b4a5d23525e932;ord=\\d+"));

		FloodlightUtil.sendPing("abc", filesDir);
		awaitLog("This is not first open");
		assertEquals(1, pings.size());
	}

	@Test
	public void failedPingIsTriedAgainAndNoIdSendsNothing() throws Exception {
		FloodlightUtil.sendPing(null, filesDir);
		status = 500;
		FloodlightUtil.sendPing("abc", filesDir);
		awaitLog("Failed to fire floodlight pixel");
		assertFalse(lock.exists());

		FloodlightUtil.sendPing("abc", filesDir);
		awaitLog("Failed to fire floodlight pixel");
		// Two requests, not three, shows that the null id sent nothing; the missing lock file
		// shows that a 500 reply leaves the next call free to try again.
		assertEquals(2, pings.size());
	}
}
