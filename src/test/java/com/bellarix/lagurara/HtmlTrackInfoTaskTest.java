/*
 * Serves whatever the test last put in page at /7.html on a local HTTP server, runs
 * HtmlTrackInfoTask on a stream URL on that server, and records each listener call in heard. The
 * stream's own path is "/;stream.mp3", which the one context does not cover, so stats can only be
 * read if the task asks for /7.html on the stream's host and port. Each test sets page before
 * calling load(), which waits for the task and then drains the main looper so that every callback
 * has run before the asserts.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A live stream's SHOUTcast 7.html page read from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoTaskTest {

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread writes it
	 * between loads.
	 */
	private volatile String page;
	private String stream;
	private final List<String> heard = new ArrayList<>();
	private ShoutcastStats stats;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from getAddress() to
		// build stream; backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void load() throws Exception {
		HtmlTrackInfoTask task = new HtmlTrackInfoTask(new HtmlTrackInfoTask.PickerListener() {
			@Override
			public void onStatsLoaded(ShoutcastStats loaded) {
				heard.add("stats");
				stats = loaded;
			}

			@Override
			public void onError(String uri, int errorCode) {
				heard.add(errorCode + " " + uri);
			}
		});
		// get() blocks until the background work ends; the listener calls that follow are posted
		// to the main looper and only run when it is idled on the next line.
		task.execute(stream).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheFiguresOfAShoutcastPage() throws Exception {
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band &amp; Co - Song, live</body></html>";
		load();
		assertEquals(List.of("stats"), heard);
		assertEquals("Band & Co - Song, live", stats.getName());
		assertEquals(12, stats.currentListeners);
		assertEquals(1, stats.online);
		assertEquals(40, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(9, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
	}

	@Test
	public void anotherPageReportsTheStreamThenEmptyStats() throws Exception {
		page = "<html><body>Welcome to my site</body></html>";
		load();
		// A page without the comma-separated figures gives error -3, a body that is not HTML gives
		// -1, and in both cases the error comes first and the same shared empty stats object is
		// still delivered.
		assertEquals(List.of("-3 " + stream, "stats"), heard);
		assertSame(ShoutcastStats.empty(), stats);

		heard.clear();
		page = "Not found";
		load();
		assertEquals(List.of("-1 " + stream, "stats"), heard);
		assertSame(ShoutcastStats.empty(), stats);
	}
}
