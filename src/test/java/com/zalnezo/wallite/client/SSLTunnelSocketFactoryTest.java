/*
 * Checks that SSLTunnelSocketFactory fails with an IOException naming the proxy's status line when
 * the proxy refuses the CONNECT, using a loopback proxy thread that reads one request and replies
 * with the given status.
 */
package com.zalnezo.wallite.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class SSLTunnelSocketFactoryTest {

	/** A proxy on localhost that takes one request and answers it with the given status line. */
	SSLTunnelSocketFactory proxy(String status) throws IOException {
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (proxy; Socket client = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Stops at the empty line after the CONNECT headers, so the reply goes out only
				// once the whole request has arrived.
				while (!in.readLine().isEmpty()) {
					// the request, up to its blank line
				}
				// The status is followed by one header, so the factory must take the first line
				// alone.
				client.getOutputStream().write((status + "\r\nServer: test\r\n\r\n").getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		// The credentials a and b are sent, but this proxy never checks them.
		return new SSLTunnelSocketFactory("localhost", String.valueOf(proxy.getLocalPort()), "a", "b");
	}

	@Test
	void failsOnTheProxysRefusal() throws IOException {
		SSLTunnelSocketFactory refusing = proxy("HTTP/1.1 407 Proxy Authentication Required");
		// portal.example is never resolved here; the name goes unresolved into the CONNECT line.
		IOException refused = assertThrows(IOException.class, () -> refusing.createSocket("portal.example", 443));
		assertTrue(refused.getMessage().contains("407 Proxy Authentication Required"), refused.getMessage());
	}
}
