/*
 * Stand-in for the asset check's verification server, which cannot be had here: an HTTP server on
 * this machine that answers every GET with a refusal, a JSON object whose success is false.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class VerificationServer
{
	/** The port that the app's config points the verification request at. */
	public static final int PORT = 8765;

	public static HttpServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"success\":false,\"message\":\"This build is not licensed.\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Verification server on http://localhost:" + PORT);
	}
}
