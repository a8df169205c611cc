package com.zalnezo.wallite.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import org.junit.jupiter.api.Test;

class SSLTunnelSocketFactoryTest {

	volatile String request;

	/** A proxy on localhost that takes one request and answers it with the given status line. */
	SSLTunnelSocketFactory proxy(String status) throws IOException {
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (proxy; Socket client = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				StringBuilder lines = new StringBuilder();
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					lines.append(line).append("\n");
				}
				request = lines.toString();
				client.getOutputStream().write((status + "\r\nServer: test\r\n\r\n").getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		return new SSLTunnelSocketFactory("localhost", String.valueOf(proxy.getLocalPort()), "a", "b");
	}

	@Test
	void tunnelsThroughTheProxyAndFailsOnItsRefusal() throws IOException {
		Socket socket = proxy("HTTP/1.1 200 Connection established").createSocket("portal.example", 443);
		assertTrue(socket instanceof SSLSocket);
		assertTrue(request.startsWith("CONNECT portal.example:443 HTTP/1.1\n"), request);
		assertTrue(request.contains("Proxy-Authorization: Basic YTpi\n"), request);
		socket.close();

		SSLTunnelSocketFactory refusing = proxy("HTTP/1.1 407 Proxy Authentication Required");
		IOException refused = assertThrows(IOException.class, () -> refusing.createSocket("portal.example", 443));
		assertTrue(refused.getMessage().contains("407 Proxy Authentication Required"), refused.getMessage());
	}
}
