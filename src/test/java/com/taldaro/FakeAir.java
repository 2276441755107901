package com.taldaro;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An AIR endpoint at the address billing/RpcServer.cfg names (localhost:10010/Air); it keeps each
 * request and answers accountValue1 0 with the response code that the test sets, chunked if asked.
 */
public class FakeAir implements AutoCloseable {
	public final List<String> requests = new ArrayList<>();
	public volatile int responseCode = 0;
	public volatile boolean chunked = false;
	private final HttpServer server;

	public FakeAir() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 10010), 0);
		server.createContext("/Air", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = ("<methodResponse><params><param><value><struct>"
					+ "<member><name>accountValue1</name><value><string>0</string></value></member>"
					+ "<member><name>responseCode</name><value><i4>" + responseCode + "</i4></value></member>"
					+ "</struct></value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
