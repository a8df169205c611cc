/*
 * Uploads one exported file to a configured server and then opens the desktop browser at a result
 * page. run fixes the order: loadConfig reads the properties file, parseArgs takes company, lob,
 * state and file from -D system properties, and loadFile reads the whole file into filebuf. Next,
 * verifyInternetConnection may show a confirmation dialog and then resolves a test host name.
 * configureConnection builds conn, optionally through a proxy; sendFile POSTs filebuf on it, and
 * readServerReply uses the Bridge-Status header and body text to pick the browser URL. Most
 * failures end in exit(code, messages), which writes config back to disk, shows an error dialog
 * and ends the JVM with code 1, 2 or 3.
 */
package com.zalnezo.wallite.client;

import com.zalnezo.wallite.client.security.SSLUtils;
import javax.net.ssl.HttpsURLConnection;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.Timer;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import java.util.Base64;

public class Main {

	/**
	 * A relative path, so it resolves against the working directory; loadConfig reads it at start
	 * and saveConfig rewrites it on every exit.
	 */
	protected String CONFIG = "Bridge.prp";

	protected String company;
	protected String lob;
	protected String exportedFile;
	protected String state;
	protected Properties config;
	/**
	 * Holds the entire exported file; loadFile fills it and sendFile writes it as the POST body.
	 */
	protected byte[] filebuf;
	/**
	 * Set only by configureProxy, when both proxy host and port are non-empty; configureConnection
	 * reads it after calling configureProxy.
	 */
	boolean usingProxy = false;
	/**
	 * parseBoolean is true only for "true" in any case, so -Dlog=yes turns file logging off.
	 */
	boolean log = Boolean.parseBoolean(System.getProperty("log", "true"));

	/**
	 * Opened in configureConnection and then shared by sendFile and readServerReply.
	 */
	HttpURLConnection conn;

	/**
	 * exit passes the array to JOptionPane, which shows each element as its own line in the
	 * dialog.
	 */
	private static final String NO_CONNECTION_MSG[] = {
			"Sorry, we were unable to establish a connection with the Internet.",
			 "Please make sure that you are online and then try again. If you continue",
			 "to have problems please contact Bluefield Technical Support",
			"at 800.555.0100 ext 1234, or email TechSupport@bluefield.example."};
	private static final String CANNOT_CONNECT_MSG[] = {
			 "We are sorry but the Bluefield Portal site that you are trying",
			 "to access is temporarily unavailable.  Please try again shortly.",
			 "If you continue to have problems please contact Bluefield Technical Support",
			"at 800.555.0100 ext 1234, or email TechSupport@bluefield.example."};


	/**
	 * Reply header whose value, compared against OK in launchBrowser, picks the success or error
	 * URL; a missing header counts as not OK.
	 */
	private static final String BRIDGE_STATUS = "Bridge-Status";
	private static final String OK = "OK";
	private static final String ERROR = "ERROR";

	public void run(String[] args) {
		configureOutput();
		loadConfig();  // fail if can not load config

		parseArgs(args);
		loadFile();  // fail if we can not load

		verifyInternetConnection();
		configureConnection();
		sendFile();
		readServerReply();
		// The one-argument exit saves config and stops TeePrintStream, with no dialog.
		exit(0);
	}

	/**
	 * args is ignored; a property that was not given stays null.
	 */
	protected void parseArgs(String[] args) {
		company = System.getProperty("company");
		lob = System.getProperty("lob");
		exportedFile = System.getProperty("file");

		state = System.getProperty("state");
		System.out.println("Company: " + company);
		System.out.println("LOB: " + lob);
		System.out.println("File: " + exportedFile);
		System.out.println("State: " + state);

	}

	/**
	 * Only this form calls TeePrintStream.stop; exit(int, String[]) shows a dialog instead.
	 */
	protected void exit(int code) {
		saveConfig();
		TeePrintStream.stop();
		System.exit(code);
	}

	/**
	 * config is assigned only after the stream opens, so when the file is missing config stays
	 * null before exit(1) runs.
	 */
	protected void loadConfig() {
		System.out.println("Loading configuration...");

		try {
			File confFile = new File(CONFIG);
			FileInputStream in = new FileInputStream(confFile);
			config = new Properties();
			config.load(in);
			in.close();

		} catch (FileNotFoundException fnfe) {
			String[] messages = {
					"Unable to load the configuration file! The configuration file was not found.",
					fnfe.getMessage() };
			printErrorMessage(messages);
			exit(1, messages);
		} catch (IOException ioe) {
			String[] messages = { "Unable to load the configuration file! Error reading file." };
			printMessage(messages);
			exit(1, messages);
		}

		System.out.println("Configuration loaded!");
	}

	/**
	 * Reads one byte at a time through the buffered stream; the byte array grows past its initial
	 * 8192 bytes as needed.
	 */
	protected void loadFile() {
		System.out.println("Loading file: " + exportedFile);
		try {
			// String.valueOf turns a null name into "null", so a run without -Dfile goes to the
			// not-found branch with exit code 2.
			File file = new File(String.valueOf(exportedFile));
			FileInputStream in = new FileInputStream(file);
			BufferedInputStream reader = new BufferedInputStream(in);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream(8192);
			int c;
			while ((c = reader.read()) != -1) {
				bytes.write(c);
			}
			filebuf = bytes.toByteArray();

			reader.close();
			bytes.close();
		} catch (FileNotFoundException fnfe) {
			String[] messages = { "Unable to load the exported file! The file: " + exportedFile
					+ " was not found." };
			printErrorMessage(messages);
			fnfe.printStackTrace(System.err);
			exit(2, messages);
		} catch (IOException ioe) {
			String[] messages = { "Unable to load the exported file! Error reading from file.",
					ioe.getMessage() };
			printErrorMessage(messages);
			ioe.printStackTrace(System.err);
			exit(2, messages);
		}
	}

	/**
	 * Requires conn from configureConnection, with output already enabled there.
	 */
	protected void sendFile() {
		System.out.println("Uploading export file...");

		try {

			OutputStream out = conn.getOutputStream();
			out.write(filebuf);
			out.flush();
			out.close();

		} catch (IOException ioe) {
			String[] messages = {
					"Error uploading file! An I/O error occured while sending the file to the server.",
					ioe.getMessage() };

			printErrorMessage(messages);
			ioe.printStackTrace(System.err);

			// The detailed I/O message goes to stderr; the dialog shows only the generic
			// unavailable text.
			exit(1, CANNOT_CONNECT_MSG);

		}

		System.out.println("File uploaded!");
	}

	/**
	 * These are JVM-wide properties, so they affect every URL connection opened afterwards; a host
	 * with an empty port, for example, means no proxy.
	 */
	protected void configureProxy() {
		System.out.println("Configuring proxy...");

		String proxyHost = config.getProperty("BRIDGE.PROXY.ADDRESS");
		String proxyPort = config.getProperty("BRIDGE.PROXY.PORT");

		if ((proxyHost != null && proxyHost.length() > 0)
				&& (proxyPort != null && proxyPort.length() > 0)) {
			System.getProperties().put("http.proxySet", "true");
			System.getProperties().put("http.proxyHost", proxyHost);
			System.getProperties().put("http.proxyPort", proxyPort);

			System.getProperties().put("https.proxySet", "true");
			System.getProperties().put("https.proxyHost", proxyHost);
			System.getProperties().put("https.proxyPort", proxyPort);
			System.out.println("Using proxy\nHost:" + proxyHost + "\nPort:" + proxyPort);
			usingProxy = true;
		} else {
			System.out.println("Not using proxy");
		}

		System.err.println("Proxy configured");

	}

	protected void configureSSL() {
		SSLUtils.initSecureRandom();

	}

	/**
	 * If the log file cannot be started, the run goes on with console output only.
	 */
	protected void configureOutput() {
		if (log) {
			try {
				TeePrintStream.start("bridge.log");
			} catch (IOException ioe) {
				System.err.println("Error setting up file logging");
				ioe.printStackTrace(System.err);

			}
		}
	}

	/**
	 * Must follow loadConfig and parseArgs; configureProxy runs first so usingProxy is set before
	 * the check below.
	 */
	protected void configureConnection() {
		System.out.println("Configuring connection...");
		configureProxy();
		configureSSL();
		String urlString = null;
		QueryString query = new QueryString();
		try {

			String urlStr = config.getProperty("BRIDGE.UPLOAD.URL");
			if (urlStr == null) {
				String[] messages = {
						"No URL specified for bridge! Check the configuration file for errors." };
				System.err.println(messages[0]);
				// exit ends the JVM, so execution never reaches the URL build with a null base.
				exit(3, messages);
			}

			query.add("company", company);
			query.add("lob", lob);
			query.add("state", state);
			// The query text is whatever QueryString's toString produces from the three
			// parameters.
			urlString = urlStr + "?" + query;
			System.out.println(urlString);
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();

			if (usingProxy) {
				String proxyHost = config.getProperty("BRIDGE.PROXY.ADDRESS");
				String proxyPort = config.getProperty("BRIDGE.PROXY.PORT");
				// With no user or password set, authString becomes just ":".
				String user = config.getProperty("BRIDGE.PROXY.USER", "");
				String pass = config.getProperty("BRIDGE.PROXY.PASSWORD", "");

				// The tunnel factory is installed only when conn is an instance of the imported
				// HttpsURLConnection class. Otherwise only the system proxy properties apply. The
				// factory makes the tunnel itself, with the credentials, so conn is opened again to
				// use no proxy of its own.
				if (conn instanceof HttpsURLConnection) {
					conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
					((HttpsURLConnection) conn).setSSLSocketFactory(new SSLTunnelSocketFactory(
							proxyHost, proxyPort, user, pass));
				}
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// This is Basic credentials: "user:pass" in Base64, using the platform default
				// charset. For example, user "a" and pass "b" give "a:b", which encodes to "YTpi".
				// It is sent to the proxy alone: over https it would pass through the tunnel to the
				// target server.
				String authString = user + ":" + pass;

				String auth = "Basic " + Base64.getEncoder().encodeToString(authString.getBytes());

				if (!(conn instanceof HttpsURLConnection)) {
					conn.setRequestProperty("Proxy-Authorization", auth);
				}
			}

			// Set again after the proxy branch so that they also apply to a connection reopened
			// with NO_PROXY and to the path without a proxy.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/arf;charset=UTF-8");

		} catch (MalformedURLException mue) {
			String[] messages = { "Could not configure connection! URL: " + urlString
					+ " is invalid" };
			printErrorMessage(messages);
			mue.printStackTrace(System.err);
			exit(1, messages);
		} catch (IOException ioe) {
			String[] messages = {
					"Could not configure the connection! Unable to open a connection to the server.",
					ioe.getMessage() };
			printErrorMessage(messages);
			ioe.printStackTrace(System.err);

			exit(1, CANNOT_CONNECT_MSG);

		}
		System.out.println("Connection configured");
	}

	/**
	 * Only code 200 is accepted; any other status, including other 2xx codes, exits with code 1.
	 */
	protected void readServerReply() {

		System.out.println("Waiting for a response from the server...");

		try {

			System.out.println("ONE");
			int code = 0;
			try {
				// If getResponseCode throws, code stays 0, so the else branch below exits with the
				// unavailable message.
				code = conn.getResponseCode();
			} catch (Exception e) {
				System.out.println("ERROR ON RESP ");
				e.printStackTrace();
			}
			if (code == 200) {
				System.out.println("Server returned response code 200");
				System.out.println("Reading server data...");

				String response = conn.getHeaderField(BRIDGE_STATUS);

				InputStreamReader reader = new InputStreamReader(conn.getInputStream());
				BufferedReader buf_read = new BufferedReader(reader);
				StringBuffer buf = new StringBuffer();

				String line = null;

				// Each line is trimmed, blank lines are dropped and the rest is joined with no
				// separator, so " a ", "" and " b" give "ab".
				while ((line = buf_read.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}
					buf.append(line);
				}

				System.out.println("Finished reading server data!");
				launchBrowser(response, buf.toString());

			} else {
				System.err.println("Server returned response code " + code);
				exit(1, CANNOT_CONNECT_MSG);
			}

		} catch (IOException ioe) {
			String[] messages = { "Unable to read the server response.",
					ioe.getMessage() };

			printErrorMessage(messages);
			ioe.printStackTrace(System.err);
			exit(1, CANNOT_CONNECT_MSG);
		}
	}

	/**
	 * code is the Bridge-Status value and may be null, which OK.equals treats as the error case.
	 */
	protected void launchBrowser(String code, String message) {
		String url = null;
		String execString = config.getProperty("BRIDGE.BROWSER.EXEC");


		// A run stops here with code 1 unless BRIDGE.BROWSER.EXEC is present, even though the page
		// is opened through Desktop.
		if (execString == null) {
			String[] messages = { "No Native command specified in Configuration." };
			printErrorMessage(messages);
			exit(1, messages);
		}

		if (OK.equals(code)) {
			url = config.getProperty("BRIDGE.NAL.URL");
			String version = config.getProperty("BRIDGE.VERSION");
			QueryString query = new QueryString();
			query.add("action", "BRIDGE");
			query.add("file", message);
			query.add("version", version);
			// If BRIDGE.NAL.URL is missing, the URL starts with "null".
			url = url + "?" + query;
		} else {
			url = config.getProperty("BRIDGE.ERROR.URL");
			QueryString query = new QueryString();
			query.add("action", "BRIDGE");
			query.add("file", "ERROR");
			query.add("msg", message);
			url = url + "?" + query;
		}


		System.out.println("Connecting to NAL...");
		System.out.println("URL: " + url);

		try {
			// An invalid URI string and any browse failure both land in the catch and exit with
			// code 1.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {

			String[] messages = { "Unable to launch the native browser" };
			printErrorMessage(messages);
			e.printStackTrace(System.err);
			exit(1, messages);
		}
	}



	public static void main(String args[]) {

		new Timer();
		Main main = new Main();
		main.run(args);

	}

	/**
	 * The prompt shows when BRIDGE.CONNECTION.PROMPT is missing or exactly "true"; "TRUE" or
	 * "false" skip it.
	 */
	protected void verifyInternetConnection() {
		System.out.println("Verifying connection to the Internet...");

		String address = config.getProperty("BRIDGE.TEST.ADDRESS");
		if (address == null) {
			System.err.println("No test address specified in configuration file. Using default.");
			address = "www.bluefieldportal.example";
		}

		try {
			String prompt = config.getProperty("BRIDGE.CONNECTION.PROMPT");
			if (prompt == null || prompt.equals("true")) {
				JCheckBox dontShowAgainBox = new JCheckBox("Don't show this message next time");
				Object[] messages = {
						"We are about to establish a secured internet connection with Bluefield.",
						"Please make sure that your internet service is up and running.",
						dontShowAgainBox };
				int option = JOptionPane.showConfirmDialog(null, messages,
						"Connecting to Bluefield", JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE);
				// The checkbox choice goes into config before the cancel check, and exit saves
				// config, so it persists even on cancel.
				boolean dontShowAgain = dontShowAgainBox.isSelected();
				if (dontShowAgain) {
					config.setProperty("BRIDGE.CONNECTION.PROMPT", "false");
				}
				// Closing the dialog returns CLOSED_OPTION rather than CANCEL_OPTION, so the check
				// goes on.
				if (option == JOptionPane.CANCEL_OPTION) {
					String[] message = { "User cancelled connection test" };
					exit(1, message);
				}
			}
			// Only a name lookup is done; any exception, including a failed lookup, ends in
			// exit(1) with the no-connection text.
			InetAddress.getByName(address);
			System.out.println("Internet connection verified OK!");
		} catch (Exception e) {

			exit(1, NO_CONNECTION_MSG);
		}

	}

	/**
	 * A BRIDGE.USAGE value in config replaces the built-in text; needs config loaded.
	 */
	public String usage() {
		String usage = "run[j|jw] -Dcompany=<company> -Dlob=<lob> -Dstate-<state> -Dfile=< file> -Dlog=[true|false]";
		String u = config.getProperty("BRIDGE.USAGE");
		return u == null ? usage : u;

	}

	/**
	 * The dialog blocks until the user dismisses it, then the JVM exits with errorCode.
	 */
	protected void exit(int errorCode, String[] msgs) {
		saveConfig();
		String title = "Bridge Error";
		JOptionPane.showMessageDialog(null, msgs, title, JOptionPane.ERROR_MESSAGE);
		System.exit(errorCode);
	}

	protected void printErrorMessage(String[] msg) {
		for (int i = 0; i < msg.length; i++) {
			System.err.println(msg[i]);
		}
	}

	protected void printMessage(String[] msg) {
		for (int i = 0; i < msg.length; i++) {
			System.out.println(msg[i]);
		}
	}

	protected void saveConfig() {
		try {
			File propsFile = new File(CONFIG);
			// Opening the stream creates or truncates the file before the null check, so with
			// config null an empty file is left behind.
			FileOutputStream out = new FileOutputStream(propsFile);
			if (config != null) {
				// store writes CONFIG as a header comment followed by a timestamp line, then the
				// properties.
				config.store(out, CONFIG);
			}
			out.close();
		} catch (FileNotFoundException fnfe) {
			String[] messages = {
					"Unable to save the configuration file! The configuration file was not found.",
					fnfe.getMessage() };
			printErrorMessage(messages);
		} catch (IOException ioe) {
			String[] messages = { "Unable to save the configuration file! Error writing file." };
			printMessage(messages);
		}
	}

}
