/*
 * Wraps the accepted end of a local connection in a SocketSession. It checks that each peer write
 * comes out of getData as its own chunk, that writeOut reaches the peer, and that closing the
 * peer's output is reported as socketClosed.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SocketSessionTest {
	@Test
	void movesBytesBothWaysAndReportsTheClose() throws Exception {
		RecordingTunnel tunnel = new RecordingTunnel();
		UUID uuid = UUID.randomUUID();
		try (ServerSocket listener = new ServerSocket(0); Socket peer = new Socket("localhost", listener.getLocalPort())) {
			SocketSession session = tunnel.getNewSocketSession(listener.accept(), "tcp", uuid, "device1");
			new Thread(session).start();

			peer.getOutputStream().write("first".getBytes());
			assertArrayEquals("first".getBytes(), session.getData());
			peer.getOutputStream().write("second".getBytes());
			assertArrayEquals("second".getBytes(), session.getData());

			session.writeOut("back".getBytes());
			byte[] back = new byte[4];
			new DataInputStream(peer.getInputStream()).readFully(back);
			assertArrayEquals("back".getBytes(), back);

			// Sends end of stream to the session, which the test expects to report through the
			// tunnel callback.
			peer.shutdownOutput();
			assertEquals(Arrays.asList("socketClosed", uuid, "device1"), tunnel.nextCall());

			session.destroy();
			// A read of -1 means the peer sees end of stream once the session is destroyed.
			assertEquals(-1, peer.getInputStream().read());
		}
	}
}
