/*
 * Checks the SDK's HttpRequest and HttpAuth against an HttpServer bound to a free loopback port.
 * startServer registers one handler per path, points the SDK at the server through a system
 * property and initialises KVData; stopServer clears the token, the server and the property so no
 * test sees another's state. A reply without a Content-Type comes back as raw bytes, and a JSON
 * type yields a JSONObject; error replies keep their status. The token test uses two latches
 * shared by the handler threads and the test thread to fix the order: the refresh reply is held
 * back until /user has been answered.
 */
package com.velnotix.elocsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.ble.BleTimeProviderDefaultImpl;
import com.velnotix.elocsdk.ble.error.NetworkException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The SDK's HTTP transport against a loopback server that answers each path as the case needs. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private HttpServer server;
	/**
	 * refreshing opens when the token endpoint is hit, and userSeen opens once /user has recorded
	 * its header. Together they hold the refresh reply until the other request has gone out, so
	 * the test sees the header sent while the refresh is pending.
	 */
	private final CountDownLatch refreshing = new CountDownLatch(1), userSeen = new CountDownLatch(1);
	/**
	 * Written on a server pool thread and read on the test thread, hence volatile.
	 */
	private volatile String userAuthorization;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the base URL; a
		// backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A pooled executor lets the token handler block on userSeen while /user is served on
		// another thread; on a single dispatch thread, /user would wait until the two-second bound
		// ran out.
		server.setExecutor(Executors.newCachedThreadPool());
		answer("/untyped", 200, null, "{\"a\":1}");
		answer("/charset", 200, "application/json; charset=utf-8", "{\"a\":1}");
		answer("/missing", 404, null, null);
		// A body-less 404 on the time endpoint drives BleTimeProviderDefaultImpl into the error
		// path checked in the second test.
		answer("/open-api/ble/unix/timestamp", 404, null, null);
		answer("/plain400", 400, "text/plain", "bad request");
		server.createContext("/oauth/access_token", exchange -> {
			refreshing.countDown();
			try {
				// The wait is bounded so a failing test still ends; an interrupt is ignored
				// because the reply goes out either way.
				userSeen.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			reply(exchange, 200, "application/json", token("new"));
		});
		server.createContext("/user", exchange -> {
			userAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			userSeen.countDown();
			reply(exchange, 200, "text/plain", "");
		});
		server.start();
		System.setProperty("yisuobao.server", "http://127.0.0.1:" + server.getAddress().getPort());
		KVData.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		// HttpAuth keeps the token in static state, so it is cleared for the next test.
		HttpAuth.setToken(null);
		server.stop(0);
		System.clearProperty("yisuobao.server");
	}

	@Test
	public void okBodyIsReadWithoutATypeAndWithACharset() throws Exception {
		HttpRequest untyped = new HttpRequest("GET", "/untyped");
		assertEquals(200, untyped.connect());
		// With no Content-Type the body is handed back as bytes, not parsed.
		assertTrue(untyped.getResponseData() instanceof byte[]);
		HttpRequest charset = new HttpRequest("GET", "/charset");
		assertEquals(200, charset.connect());
		// A charset parameter after the JSON type still yields a parsed JSONObject.
		assertEquals(1, ((JSONObject) charset.getResponseData()).getInt("a"));
	}

	@Test
	public void errorWithoutABodyOrWithoutAJsonObjectKeepsItsCode() throws Exception {
		assertEquals(404, new HttpRequest("GET", "/missing").connect());
		HttpRequest plain = new HttpRequest("GET", "/plain400");
		assertEquals(400, plain.connect());
		assertEquals("bad request", plain.getResponseData());
		// The time endpoint's body-less 404 surfaces as a NetworkException whose code is 0, not
		// the HTTP status.
		NetworkException e = assertThrows(NetworkException.class, () -> new BleTimeProviderDefaultImpl().getTime("B0-1"));
		assertEquals(0, e.getCode());
	}

	@Test
	public void requestSentWhileAnotherThreadRefreshesTheTokenCarriesIt() throws Exception {
		HttpAuth.setToken(new JSONObject(token("old")));
		Thread refresh = new Thread(() -> {
			try {
				HttpAuth.freshToken();
			} catch (IOException ignored) {
			}
		});
		refresh.start();
		// Makes sure the refresh request is in flight before /user is sent.
		assertTrue(refreshing.await(2, TimeUnit.SECONDS));
		assertEquals(200, new HttpRequest("GET", "/user").connect());
		refresh.join();
		// /user went out with the old token while the refresh was pending, and the new token is in
		// place once the refresh has returned.
		assertEquals("Bearer old", userAuthorization);
		assertEquals("Bearer new", HttpAuth.getDefaultAuth());
	}

	/**
	 * Builds a token JSON in which only access_token varies, e.g. token("new") gives access_token
	 * "new" with token_type Bearer, so the default header becomes "Bearer new".
	 */
	private static String token(String access) {
		return "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"refresh_token\":\"r\",\"expires_in\":7200}";
	}

	private void answer(String path, int status, String type, String body) {
		server.createContext(path, exchange -> reply(exchange, status, type, body));
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer that no body follows, while 0 means chunked, so a null
		// body and an empty one differ: /user's empty string is sent chunked.
		exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (bytes != null) {
				out.write(bytes);
			}
		}
	}
}
