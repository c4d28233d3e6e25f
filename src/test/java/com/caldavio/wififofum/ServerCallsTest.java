/*
 * Checks two server-facing helpers. Constants.server() must give the expected address and return
 * the same String instance on later calls. AsyncJSONObjectRequest must pass its callback a parsed
 * JSONObject only for a JSON object body with status 200, and null otherwise.
 */
package com.caldavio.wififofum;

import static com.caldavio.wififofum.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caldavio.shared.AsyncJSONObjectRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	/** Needs the replacement server (stubs/server.py) running. */
	@Test
	public void serverAddressIsAskedForOnceAndKept() {
		String first = Constants.server();
		assertEquals("https://scans.example", first);
		assertSame(first, Constants.server());
	}

	private static JSONObject fetchObject(String url) throws Exception {
		AtomicReference<JSONObject> result = new AtomicReference<>();
		AtomicReference<Boolean> done = new AtomicReference<>(false);
		// AtomicReferences carry the values back from whichever thread runs the callback, and
		// waitFor polls the done flag so the result is read only after the callback.
		new AsyncJSONObjectRequest((request, data) -> {
			result.set(data);
			done.set(true);
		}).execute(url);
		waitFor(done::get);
		return result.get();
	}

	@Test
	public void jsonObjectRequestHandsOnTheParsedObjectOrNull() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.equals("/object") ? "{\"ok\":true}" : "[true]").getBytes();
			// /object gets a JSON object and every other path gets a JSON array; /missing also
			// gets status 404.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		local.start();
		String base = "http://127.0.0.1:" + local.getAddress().getPort();
		try {
			assertTrue(fetchObject(base + "/object").getBoolean("ok"));
			assertNull(fetchObject(base + "/array"));
			assertNull(fetchObject(base + "/missing"));
		} finally {
			local.stop(0);
		}
	}
}
