// Stand-in for the portal's upload server, for trying the client on this machine. It is not the
// real server: it keeps what is uploaded in a folder and answers in the form the client reads.
// Start: java stubs/UploadServer.java PORT FOLDER [KEYSTORE PASSWORD]
// (with a PKCS12 keystore and its password it serves HTTPS, else plain HTTP, on localhost)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request, on any path, goes to handle, which reads the whole body, decodes the query pairs
 * and checks in turn for POST, a non-empty body and a company. A passing upload is saved as
 * company_lob_state_counter.arf, with other characters turned to dashes, and its name is returned
 * with Bridge-Status OK; a failed check returns ERROR and a message, with code 405 for a wrong
 * method.
 */
public class UploadServer {

	static Path folder;
	static AtomicInteger counter = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress("localhost", Integer.parseInt(args[0]));
		folder = Files.createDirectories(Path.of(args[1]));
		HttpServer server;
		if (args.length > 3) {
			char[] password = args[3].toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream(args[2]), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", UploadServer::handle);
		server.start();
		System.out.println("Upload stand-in on " + (args.length > 3 ? "https" : "http") + "://localhost:"
				+ args[0] + "/, storing in " + folder);
	}

	static void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String status = "ERROR";
		String reply;
		int code = 200;
		if (!exchange.getRequestMethod().equals("POST")) {
			code = 405;
			reply = "Only POST is served here.";
		} else if (body.length == 0) {
			reply = "The uploaded file is empty.";
		} else if (query.getOrDefault("company", "").isEmpty()) {
			reply = "No company was given.";
		} else {
			Path file;
			do {
				String name = query.get("company") + "_" + query.getOrDefault("lob", "") + "_"
						+ query.getOrDefault("state", "") + "_" + counter.incrementAndGet() + ".arf";
				file = folder.resolve(name.replaceAll("[^A-Za-z0-9._-]", "-"));
			} while (Files.exists(file));
			Files.write(file, body);
			status = "OK";
			reply = file.getFileName().toString();
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length
				+ " bytes): " + code + " " + status + " " + reply);
		exchange.getResponseHeaders().set("Bridge-Status", status);
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
