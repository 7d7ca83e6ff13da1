/*
 * Small working stand-in for the app's server, on this machine: answers the update query with the
 * release it is given and always refuses the licence query. Start it alone with
 * java -cp target/classes standin.AppServer PORT VERSIONCODE VERSIONNAME NOTES URL
 * and point the app at it with -Dpebbleplus.host=127.0.0.1:PORT/pebble.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class AppServer implements HttpHandler {

	private final HttpServer server;
	private volatile String release;

	public AppServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/pebble/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new AppServer(Integer.parseInt(args[0])).release(Integer.parseInt(args[1]), args[2],
				args[3], args[4]);
	}

	/**
	 * The host part of the app's URLs that reaches this server.
	 */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort() + "/pebble";
	}

	/**
	 * The newest release that the update query answers; until one is given it answers an error.
	 */
	public void release(int versionCode, String versionName, String notes, String url) {
		release = String.format(
				"{\"code\":0,\"message\":\"ok\",\"versionCode\":%d,\"versionName\":\"%s\","
						+ "\"notes\":\"%s\",\"url\":\"%s\"}", versionCode, quote(versionName),
				quote(notes), quote(url));
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String body;
		if ("m=Api&a=update".equals(query)) {
			body = release != null ? release : "{\"code\":1,\"message\":\"no release\"}";
		} else if ("m=Api&a=license".equals(query)) {
			exchange.getRequestBody().readAllBytes();
			body = "{\"code\":1,\"message\":\"licence refused\"}";
		} else {
			body = "{\"code\":404,\"message\":\"unknown query\"}";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
