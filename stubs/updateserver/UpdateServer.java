/*
 * Stands in for the update server CommanderBond's UpdateChecker asks
 * (http://updates.example/updatecheck, which is not reachable). It reads the
 * form the client posts (version, distribution, some system properties),
 * compares the posted version with the latest version it is given, and answers
 * with the header uk.co.braleria.commander.upatesexist: TRUE or FALSE and a
 * short html page naming both versions.
 *
 * Start:  java -cp target/classes updateserver.UpdateServer 8085 20990101
 * then start the program with -Dcommanderbond.updateurl=http://127.0.0.1:8085/updatecheck
 */
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	private static final Logger log = Logger.getLogger(UpdateServer.class.getName());

	public static final String PATH = "/updatecheck";

	/** starts answering on the loopback address; port 0 picks a free one */
	public static HttpServer start(int port, final String latestVersion) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = readForm(ex.getRequestBody());
				log.info("update check: " + form);
				String version = form.containsKey("version") ? form.get("version") : "";
				boolean newer = latestVersion.compareTo(version) > 0;
				String html = "<html><body>"
						+ (newer ? "<h2>A newer version is available</h2>" : "<h2>You have the latest version</h2>")
						+ "<p>Your version: " + version + "</p>"
						+ "<p>Latest version: " + latestVersion + "</p>"
						+ "</body></html>";
				byte[] body = html.getBytes("UTF-8");
				ex.getResponseHeaders().set("uk.co.braleria.commander.upatesexist", newer ? "TRUE" : "FALSE");
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			}
		});
		server.start();
		return server;
	}

	/** the url-encoded form UpdateChecker posts */
	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int i;
		while ((i = in.read(buf)) != -1) {
			baos.write(buf, 0, i);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : baos.toString("UTF-8").split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2) {
				form.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -cp target/classes updateserver.UpdateServer <port> <latestVersion (yyyyMMdd..)>");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		log.info("update server at http://127.0.0.1:" + server.getAddress().getPort() + PATH + ", latest version " + args[1]);
	}
}
