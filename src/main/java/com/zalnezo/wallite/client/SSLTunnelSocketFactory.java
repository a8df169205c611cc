package com.zalnezo.wallite.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLSocketFactory;

/**
 * The https socket factory when a proxy is set. The socket from createSocket(), when connected to
 * a host, connects to the proxy instead and opens a tunnel to the host with CONNECT; the layered
 * createSocket then adds TLS. HttpsURLConnection, when it uses no proxy itself, takes those two
 * steps, and createSocket(host, port) takes them both at once.
 */
public class SSLTunnelSocketFactory extends SSLSocketFactory {

	private String proxyHost;
	private String proxyPort;
	private String auth;

	public SSLTunnelSocketFactory(String proxyHost, String proxyPort, String user, String pass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		String authString = user + ":" + pass;
		auth = Base64.getEncoder().encodeToString(authString.getBytes());
	}

	private SSLSocketFactory defaultFactory() {
		return (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public Socket createSocket(String host, int port) throws IOException {
		Socket tunnel = createSocket();
		tunnel.connect(InetSocketAddress.createUnresolved(host, port));
		return createSocket(tunnel, host, port, true);
	}

	public Socket createSocket() {
		return new Socket() {
			public void connect(SocketAddress endpoint, int timeout) throws IOException {
				super.connect(new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)), timeout);
				InetSocketAddress target = (InetSocketAddress) endpoint;
				openTunnel(this, target.getHostString(), target.getPort());
			}
		};
	}

	/** Asks the proxy, over tunnel, for a connection to host:port. */
	private void openTunnel(Socket tunnel, String host, int port) throws IOException {
		String target = host + ":" + port;
		OutputStream out = tunnel.getOutputStream();
		out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\nProxy-Authorization: Basic "
				+ auth + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		// The reply is read a byte at a time up to its blank line, so that nothing of what the
		// host sends through the tunnel is taken from the stream.
		InputStream in = tunnel.getInputStream();
		StringBuilder reply = new StringBuilder();
		int c;
		while (reply.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
			reply.append((char) c);
		}
		String status = reply.toString().split("\r\n", 2)[0];
		if (!status.matches("HTTP/\\S+ 200\\b.*")) {
			tunnel.close();
			throw new IOException("Unable to tunnel through proxy " + proxyHost + ":" + proxyPort
					+ ". Proxy returns \"" + status + "\"");
		}
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return defaultFactory().createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return createSocket(host.getHostName(), port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException {
		return createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return createSocket(address.getHostName(), port);
	}

	public String[] getDefaultCipherSuites() {
		return defaultFactory().getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return defaultFactory().getSupportedCipherSuites();
	}
}
