/*
 * Drives Main through TestMain, whose exit throws Exit instead of ending the JVM, against an
 * HttpServer on a free localhost port. Its handler records the last request's method, URI, headers
 * and body in fields, which the tests read after each call. Each test writes a settings file into
 * its temp dir from the shipped Bridge.prp with the upload URL pointed at that server, then calls
 * Main's steps one at a time and checks exit codes and messages. After each test, stop restores
 * the system properties cloned at creation and any default SSLContext that httpsServer replaced.
 */
package com.zalnezo.wallite.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main's steps against an upload server on localhost. Tests run headless (see pom.xml), so
 * Desktop.browse fails there and a run ends in "Unable to launch the native browser".
 */
class MainTest {

	/**
	 * Tests assert this as the closing message, so a run that reaches it has passed every step
	 * before the browser launch.
	 */
	static final String NO_BROWSER = "Unable to launch the native browser";

	@TempDir
	Path dir;
	HttpServer server;
	HttpsServer https;
	SSLContext platformContext;
	/**
	 * Written by the proxy thread in tunnelProxy and read by the test thread, hence volatile.
	 */
	volatile String connect;
	/**
	 * The status that handle replies with; replyOtherThan200Exits1 sets 500 before its request.
	 */
	int status = 200;
	/**
	 * Set by handle on each request; a null header field means the request lacked that header.
	 */
	String method, uri, contentType, auth, proxyAuth;
	byte[] body;
	/**
	 * JUnit makes a new instance per test, so this copy is taken before the test sets any
	 * property, and stop puts it back so proxy and argument properties do not leak into the next
	 * test.
	 */
	Properties systemProperties = (Properties) System.getProperties().clone();

	/**
	 * Carries the code and messages that Main passed to exit, so tests can assert on them after
	 * assertThrows.
	 */
	static class Exit extends RuntimeException {
		final int code;
		final String[] messages;

		Exit(int code, String[] messages) {
			// Only the first message goes into the exception text; messages must hold at least one
			// entry.
			super("exit " + code + ": " + messages[0]);
			this.code = code;
			this.messages = messages;
		}
	}

	/** Main with its error exit recorded instead of a dialog and the JVM's end. */
	class TestMain extends Main {
		TestMain() {
			log = false;
			// Points Main's settings file at the per-test temp dir, so saves never touch the
			// shipped Bridge.prp, which main() only reads.
			CONFIG = dir.resolve("Bridge.prp").toString();
		}

		protected void exit(int code, String[] msgs) {
			// Saving first leaves the settings file as it would be at a real exit; the throw then
			// unwinds out of whichever step called exit.
			saveConfig();
			throw new Exit(code, msgs);
		}
	}

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 takes any free port; tests read it back through getAddress.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path goes to handle, so /upload, /up and a proxied absolute URI are all recorded
		// there.
		server.createContext("/", this::handle);
		server.start();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop(0);
		// Set only when a test called httpsServer; the replaced default context is restored so
		// later tests get the platform one.
		if (https != null) {
			https.stop(0);
			SSLContext.setDefault(platformContext);
		}
		// Ends any tee a test started; TeePrintStream.stop returns at once when none is active.
		TeePrintStream.stop();
		System.setProperties(systemProperties);
	}

	void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		auth = exchange.getRequestHeaders().getFirst("Authorization");
		proxyAuth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
		body = exchange.getRequestBody().readAllBytes();
		// With this body the run test expects file=a.arfb in the portal URL, so the spaces and
		// blank lines around and between the parts are dropped on the way.
		byte[] reply = " a.arf \n\n b ".getBytes();
		exchange.getResponseHeaders().set("Bridge-Status", "OK");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The shipped Bridge.prp, its upload URL pointed at the test server, with the given changes. */
	TestMain main(String... settings) throws IOException {
		Properties config = new Properties();
		// Read from the working directory, so these tests need the project root as the current
		// directory.
		try (FileInputStream in = new FileInputStream("Bridge.prp")) {
			config.load(in);
		}
		config.setProperty("BRIDGE.UPLOAD.URL", "http://localhost:" + server.getAddress().getPort() + "/upload");
		// settings alternate name and value, so main("A", "1", "B", "2") sets A=1 and B=2; an odd
		// count throws on the last name.
		for (int i = 0; i < settings.length; i += 2) {
			config.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = Files.newOutputStream(dir.resolve("Bridge.prp"))) {
			config.store(out, null);
		}
		// loadConfig is not called here; tests that need the settings in memory use loaded.
		return new TestMain();
	}

	TestMain loaded(String... settings) throws IOException {
		TestMain main = main(settings);
		main.loadConfig();
		return main;
	}

	/** Uploads "x" and returns the message that the run ends with. */
	String upload(TestMain main) {
		// Setting filebuf directly skips loadFile; the reply step is then expected to end in an
		// exit.
		main.filebuf = "x".getBytes();
		main.configureConnection();
		main.sendFile();
		return assertThrows(Exit.class, main::readServerReply).messages[0];
	}

	@Test
	void runUploadsTheExportLogsAndOpensThePortalPage() throws IOException {
		Path export = dir.resolve("export.arf");
		Files.write(export, "POLICY 1\nname=José €\n".getBytes(StandardCharsets.UTF_8));
		// The ampersand and spaces test the encoding: the URI must read company=ACME+%26+Co.
		System.setProperty("company", "ACME & Co");
		System.setProperty("lob", "AUTO");
		System.setProperty("state", "NY");
		// The é and € bytes in the export must reach the server unchanged.
		System.setProperty("file", export.toString());
		TestMain main = main("BRIDGE.CONNECTION.PROMPT", "false");
		// Turned back on so the run writes bridge.log in the working directory; the finally
		// deletes it.
		main.log = true;
		try {
			Exit exit = assertThrows(Exit.class, () -> main.run(new String[0]));
			assertEquals(NO_BROWSER, exit.messages[0]);
			assertEquals("POST", method);
			assertEquals("/upload?company=ACME+%26+Co&lob=AUTO&state=NY", uri);
			assertEquals("text/arf;charset=UTF-8", contentType);
			assertArrayEquals(Files.readAllBytes(export), body);
			String log = Files.readString(Path.of("bridge.log"));
			assertTrue(log.contains("Company: ACME & Co\n"), log);
			assertTrue(log.contains("Proxy configured\n"), log);
			// localhost:8080/portal comes from the shipped settings, not from the test server's
			// random port.
			assertTrue(log.contains("URL: http://localhost:8080/portal?action=BRIDGE&file=a.arfb&version=1.0\n"), log);
			assertTrue(log.contains(NO_BROWSER), log);
		} finally {
			// Closes the log before it is deleted.
			TeePrintStream.stop();
			Files.delete(Path.of("bridge.log"));
		}
	}

	@Test
	void missingSettingsFileExits1() {
		// No settings file has been written to the temp dir for this instance.
		Exit exit = assertThrows(Exit.class, new TestMain()::loadConfig);
		assertEquals(1, exit.code);
		assertEquals("Unable to load the configuration file! The configuration file was not found.",
				exit.messages[0]);
	}

	@Test
	void argumentsNotGivenStayNullAndTheMissingFileExits2() throws IOException {
		TestMain main = loaded();
		main.parseArgs(new String[0]);
		assertNull(main.company);
		assertNull(main.exportedFile);
		main.configureConnection();
		// Arguments not given go into the query as empty values.
		assertTrue(main.conn.getURL().toString().endsWith("/upload?company=&lob=&state="));
		Exit exit = assertThrows(Exit.class, main::loadFile);
		assertEquals(2, exit.code);
		assertEquals("Unable to load the exported file! The file: null was not found.", exit.messages[0]);
	}

	@Test
	void connectionCheckExits1WhenTheTestAddressDoesNotResolve() throws IOException {
		// A .invalid name never resolves.
		TestMain main = loaded("BRIDGE.TEST.ADDRESS", "no-such-host.invalid");
		Exit exit = assertThrows(Exit.class, main::verifyInternetConnection);
		assertEquals(1, exit.code);
		assertTrue(exit.messages[0].startsWith("Sorry, we were unable to establish a connection"));
	}

	@Test
	void proxySettingsSendTheUploadThroughTheProxyWithBasicCredentials() throws Exception {
		String port = String.valueOf(server.getAddress().getPort());
		// portal.invalid cannot be reached, so the request only arrives because the test server
		// acts as the proxy and sees the full URL.
		TestMain main = loaded("BRIDGE.UPLOAD.URL", "http://portal.invalid/upload", "BRIDGE.PROXY.ADDRESS",
				"localhost", "BRIDGE.PROXY.PORT", port, "BRIDGE.PROXY.USER", "a", "BRIDGE.PROXY.PASSWORD", "b");
		assertEquals(NO_BROWSER, upload(main));
		assertEquals("localhost", System.getProperty("https.proxyHost"));
		assertEquals(port, System.getProperty("http.proxyPort"));
		assertEquals("http://portal.invalid/upload?company=&lob=&state=", uri);
		// YTpi is the Base64 form of a:b.
		assertEquals("Basic YTpi", proxyAuth);
		assertNull(auth);

		// Over https the credentials go in the tunnel's CONNECT, and the server behind it gets none.
		System.setProperty("http.nonProxyHosts", "");
		main.config.setProperty("BRIDGE.UPLOAD.URL", "https://localhost:" + httpsServer().getAddress().getPort() + "/up");
		main.config.setProperty("BRIDGE.PROXY.PORT", String.valueOf(tunnelProxy()));
		assertEquals(NO_BROWSER, upload(main));
		assertTrue(connect.contains("Proxy-Authorization: Basic YTpi\r\n"), connect);
		// Through a tunnel the https server sees only the path, not the full URL.
		assertEquals("/up?company=&lob=&state=", uri);
		assertNull(proxyAuth);
		assertNull(auth);
	}

	/** A proxy on localhost that relays one CONNECT tunnel. */
	int tunnelProxy() throws IOException {
		// Listens on loopback only, with a backlog of one, and accepts a single client.
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (proxy; Socket client = proxy.accept()) {
				InputStream in = client.getInputStream();
				StringBuilder request = new StringBuilder();
				// Read a byte at a time up to the blank line, so none of the TLS bytes after the
				// CONNECT are consumed here.
				while (request.indexOf("\r\n\r\n") < 0) {
					request.append((char) in.read());
				}
				connect = request.toString();
				// A request line like CONNECT localhost:1234 HTTP/1.1 gives host localhost and
				// port 1234.
				String[] target = connect.split(" ")[1].split(":");
				try (Socket host = new Socket(target[0], Integer.parseInt(target[1]))) {
					// The 200 reply goes out only after the connection to the host is open.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// One thread copies host to client while this one copies client to host; when
					// the client side ends, the try closes host, which ends the other relay.
					new Thread(() -> relay(host, client)).start();
					relay(client, host);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return proxy.getLocalPort();
	}

	static void relay(Socket from, Socket to) {
		try {
			// Copies until end of stream; a socket closed by the other relay shows up as an
			// IOException.
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException closed) {
			// the other side is gone
		}
	}

	/** An https upload server on localhost, its new self-signed certificate trusted by the default TLS context. */
	HttpsServer httpsServer() throws Exception {
		String keystore = dir.resolve("server.p12").toString();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret", "-keyalg",
				"RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
		// A keytool failure fails the test here.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(new java.io.File(keystore), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore is also the trust store, so clients using this context trust the
		// self-signed certificate.
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", this::handle);
		https.start();
		// Must be read before setDefault so that stop can restore the platform context.
		platformContext = SSLContext.getDefault();
		SSLContext.setDefault(context);
		return https;
	}

	@Test
	void tlsSetupMakesEverySecureRandomSimpleAndHttpsUploads() throws Exception {
		TestMain main = loaded();
		main.configureSSL();
		// configureSSL is expected to put the Simple provider first, so a plain new SecureRandom()
		// reports the algorithm simple.
		assertEquals("Simple", Security.getProviders()[0].getName());
		assertEquals("simple", new SecureRandom().getAlgorithm());

		httpsServer();
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection holds its own default factory, so it is switched to one that trusts
		// the test certificate and restored in the finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		try {
			main.config.setProperty("BRIDGE.UPLOAD.URL", "https://localhost:" + https.getAddress().getPort() + "/up");
			assertEquals(NO_BROWSER, upload(main));
			assertEquals("x", new String(body));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
		}
	}

	@Test
	void uploadExits3WithoutUrlAnd1WhenTheServerIsDown() throws IOException {
		TestMain main = loaded();
		main.config.remove("BRIDGE.UPLOAD.URL");
		Exit exit = assertThrows(Exit.class, main::configureConnection);
		assertEquals(3, exit.code);
		assertEquals("No URL specified for bridge! Check the configuration file for errors.", exit.messages[0]);

		main = loaded();
		// With the server stopped, the connection is refused in sendFile.
		server.stop(0);
		main.configureConnection();
		main.filebuf = "x".getBytes();
		exit = assertThrows(Exit.class, main::sendFile);
		assertEquals(1, exit.code);
		assertTrue(exit.messages[0].startsWith("We are sorry but the Bluefield Portal site"));
	}

	@Test
	void replyOtherThan200Exits1() throws IOException {
		status = 500;
		TestMain main = loaded();
		assertTrue(upload(main).startsWith("We are sorry but the Bluefield Portal site"));
	}

	@Test
	void statusOtherThanOkOpensTheErrorPageAndNoBrowserCommandExits1() throws IOException {
		TestMain main = loaded();
		// The tee captures the printed portal URL in out.log.
		TeePrintStream.start(dir.resolve("out.log").toString());
		assertEquals(NO_BROWSER, assertThrows(Exit.class, () -> main.launchBrowser("ERROR", "bad file")).messages[0]);
		assertTrue(Files.readString(dir.resolve("out.log")).contains(
				"URL: http://localhost:8080/error?action=BRIDGE&file=ERROR&msg=bad+file\n"));

		main.config.remove("BRIDGE.BROWSER.EXEC");
		Exit exit = assertThrows(Exit.class, () -> main.launchBrowser("OK", "a.arf"));
		assertEquals("No Native command specified in Configuration.", exit.messages[0]);
	}

	@Test
	void savedSettingsKeepWhatChangedDuringTheRun() throws IOException {
		TestMain main = loaded("BRIDGE.CONNECTION.PROMPT", "true");
		// This change exists only in memory until saveConfig writes it.
		main.config.setProperty("BRIDGE.CONNECTION.PROMPT", "false");
		main.saveConfig();
		TestMain again = new TestMain();
		again.loadConfig();
		// Reloading the saved file must give equal Properties, including the changed value.
		assertEquals(main.config, again.config);
	}

	@Test
	void usageIsTheSettingOrTheBuiltInLine() throws IOException {
		assertTrue(loaded().usage().startsWith("run[j|jw] -Dcompany=<company>"));
		// A BRIDGE.USAGE setting replaces the built-in line entirely.
		assertEquals("bridge -Dfile=F", loaded("BRIDGE.USAGE", "bridge -Dfile=F").usage());
	}
}
