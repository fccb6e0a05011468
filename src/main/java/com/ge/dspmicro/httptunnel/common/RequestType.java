package com.ge.dspmicro.httptunnel.common;

/**
 * Types of request exchanged over the tunnel.
 */
public enum RequestType {
	/**
	 * This is sent once for each user connection accepted on a ServerSocket.
	 */
	INIT_SESSION
}
