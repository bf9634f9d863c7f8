/*
 * Tests Http.download against an HttpServer bound to a free local port, and
 * JsonResponse.readAsJSON on streams built in memory. The /list handler records each request's
 * method, Authorization header and body. It replies with the next status from the statuses queue,
 * or 500 once the queue is empty, always sending the same JSON array. The shared download() call
 * shows that a failing status is retried once and that two failures return null.
 */
package vn.com.welrinix.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.com.welrinix.library.RESTFul.JsonResponse;

/** Http.download against a test server on 127.0.0.1, and JsonResponse.readAsJSON. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
	private HttpServer server;
	private final List<Integer> statuses = new ArrayList<Integer>();
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which download() reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
			// Each request consumes one queued status, so the queue sets the sequence of replies.
			int status = statuses.isEmpty() ? 500 : statuses.remove(0);
			byte[] out = "[{\"Id\":1,\"AddressName\":\"Ha Noi\"},{\"Id\":2}]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Field names match the JSON keys. The second element has no AddressName, so that field stays
	 * null.
	 */
	static class Address {
		int Id;
		String AddressName;
	}

	private ArrayList<Address> download() throws Exception {
		return Http.download("http://127.0.0.1:" + server.getAddress().getPort() + "/list", "POST",
				"application/x-www-form-urlencoded", "dTpw", new String[][] { { "q", "a b" }, { "skip" } }, 5000, 5000, Address.class);
	}

	@Test
	public void listIsReadAfterOneRetry() throws Exception {
		statuses.add(500);
		statuses.add(200);
		ArrayList<Address> list = download();
		assertEquals(2, list.size());
		assertEquals("Ha Noi", list.get(0).AddressName);
		assertEquals(2, list.get(1).Id);
		// Both attempts send the same request: the token is prefixed with "Basic ", "a b" is
		// form-encoded as "a+b", and the parameter with no value is left out, leaving a trailing
		// "&".
		assertEquals(List.of("POST Basic dTpw q=a+b&", "POST Basic dTpw q=a+b&"), seen);
	}

	@Test
	public void twoFailedStatusesGiveNull() throws Exception {
		assertNull(download());
		// Two 500 replies lead to exactly two attempts and a null result.
		assertEquals(2, seen.size());
	}

	static class Stamp {
		Date Time;
	}

	@Test
	public void jsonBodyIsParsedAndEmptyBodyIsNull() throws Exception {
		JsonResponse response = new JsonResponse("GET",
				new ByteArrayInputStream("{\"Time\":1700000000000}".getBytes(StandardCharsets.UTF_8)), 200, null);
		JsonElement json = response.readAsJSON();
		// The response's own Gson reads a millisecond number into a Date.
		assertEquals(1700000000000L, response.getGson().fromJson(json, Stamp.class).Time.getTime());
		// Both an empty body and a null stream give null.
		assertNull(new JsonResponse("GET", new ByteArrayInputStream(new byte[0]), 204, null).readAsJSON());
		assertNull(new JsonResponse("GET", null, 204, null).readAsJSON());
	}
}
