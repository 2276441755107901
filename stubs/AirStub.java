/*
 * Stand-in for the operator's AIR charging server (a billing service that is not rebuilt here).
 * Run: java stubs/AirStub.java   -- listens on localhost:10010, path /Air.
 * It prints each XML-RPC request it receives and answers a methodResponse with a responseCode.
 * Every account is held at zero (unpaid): a balance query (GetBalanceAndDate) answers code 0 with
 * accountValue1 0; an adjustment with a negative amount answers 124 (no balance); any other
 * adjustment answers 0.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AirStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 10010), 0);
		server.createContext("/Air", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("AIR request: " + request);
			String members;
			if (request.contains("<methodName>GetBalanceAndDate</methodName>")) {
				members = member("accountValue1", "<string>0</string>") + member("responseCode", "<i4>0</i4>");
			} else {
				boolean debit = request.contains("<name>adjustmentAmountRelative</name><value><string>-");
				members = member("responseCode", "<i4>" + (debit ? 124 : 0) + "</i4>");
			}
			byte[] body = ("<?xml version=\"1.0\"?>\n<methodResponse><params><param><value><struct>" + members
					+ "</struct></value></param></params></methodResponse>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("AIR stand-in listening on http://localhost:10010/Air");
	}

	private static String member(String name, String value) {
		return "<member><name>" + name + "</name><value>" + value + "</value></member>";
	}
}
