/*
 * Checks, through RecordingTunnel, that each user connection to a started ServerSocket session
 * gives a newServerSocketConnection call and then an INIT_SESSION exchange with the same UUID,
 * that removing the session closes its ServerSocket and empties the map, and that openPort gives a
 * Socket, or null with one logged IOException.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractHttpTunnelTest {
	@Test
	void eachConnectionToTheServerSocketStartsOneSession() throws Exception {
		RecordingTunnel tunnel = new RecordingTunnel();
		// Port 0 lets the system pick a free port, which is read back below so the users know
		// where to connect.
		ServerSocket serverSocket = tunnel.openServerSocket(0);
		int port = serverSocket.getLocalPort();
		tunnel.serverSocketSessions.put("tcp", tunnel.startServerSocketSession(serverSocket, "tcp", "device1"));

		for (int i = 0; i < 2; i++) {
			try (Socket user = new Socket("localhost", port)) {
				List<Object> connection = tunnel.nextCall();
				// connection.get(1) is the tunnel's random UUID, so the test only checks that the
				// same UUID appears in both calls.
				assertEquals(Arrays.asList("newServerSocketConnection", connection.get(1), "tcp", "device1"), connection);
				assertEquals(Arrays.asList(RequestType.INIT_SESSION, connection.get(1), "New connection on port " + port, "tcp", "device1"),
						tunnel.nextCall());
			}
		}

		tunnel.removeServerSocketSession(tunnel.serverSocketSessions, "tcp");
		assertTrue(serverSocket.isClosed());
		assertTrue(tunnel.serverSocketSessions.isEmpty());
	}

	@Test
	void openPortGivesASocketOrNullAndLogsTheFailure() throws Exception {
		RecordingTunnel tunnel = new RecordingTunnel();
		int freePort;
		try (ServerSocket listener = new ServerSocket(0); Socket socket = tunnel.openPort(listener.getLocalPort())) {
			assertTrue(socket.isConnected());
			freePort = listener.getLocalPort();
		}

		// The listener was closed by its try block, so nothing accepts on that port any more.
		assertNull(tunnel.openPort(freePort));
		assertEquals(Arrays.asList(Arrays.asList("logSocketIOException", freePort, "localhost")), Arrays.asList(tunnel.calls.toArray()));
	}
}
