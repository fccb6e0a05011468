/*
 * Checks that SocketType.getSocketType trims blanks and ignores case, and gives null for null, for
 * blank input, or for a name with an inner space.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SocketTypeTest {
	@Test
	void parsesTheTypeIgnoringCaseAndBlanks() {
		assertEquals(SocketType.SERVER_SOCKET, SocketType.getSocketType(" serversocket "));
		assertEquals(SocketType.SOCKET, SocketType.getSocketType("SOCKET"));
		assertNull(SocketType.getSocketType(null));
		assertNull(SocketType.getSocketType(" "));
		assertNull(SocketType.getSocketType("Server Socket"));
	}
}
