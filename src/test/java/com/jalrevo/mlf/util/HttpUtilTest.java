/*
 * Starts the JDK's HttpServer on a free loopback port. It answers each request with its method,
 * its body and an extra "second line", with status 404 for /missing and 200 otherwise. The test
 * checks HttpUtil's GET and POST results, and that error statuses and refused connections both
 * give HTTP_EXCEPTION.
 */
package com.jalrevo.mlf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrevo.test.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

	@Test
	void getAndPostReturnTheBodyAndFailuresGiveHttpException() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The GET body is empty, so the first line sent back is just "GET ".
			String body = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			byte[] bytes = (body + "\nsecond line").getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Response lines are joined without their line break: "GET \nsecond line" becomes "GET
			// second line".
			assertEquals("GET second line", HttpUtil.sendGet(base + "/"));
			assertEquals("POST a=1&b=2second line", HttpUtil.sendPost(base + "/", "a=1&b=2"));
			// A 404 gives HTTP_EXCEPTION, not the body.
			assertEquals(HttpUtil.HTTP_EXCEPTION, HttpUtil.sendGet(base + "/missing"));
			assertEquals(HttpUtil.HTTP_EXCEPTION, HttpUtil.sendPost(base + "/missing", "a=1"));
		} finally {
			server.stop(0);
		}
		// No server listens on a port just freed, so the connection failure also gives
		// HTTP_EXCEPTION.
		String closed = "http://127.0.0.1:" + TestSupport.freePort() + "/";
		assertEquals(HttpUtil.HTTP_EXCEPTION, HttpUtil.sendGet(closed));
		assertEquals(HttpUtil.HTTP_EXCEPTION, HttpUtil.sendPost(closed, "a=1"));
	}
}
