package com.ge.dspmicro.httptunnel.common;

import java.net.Socket;
import java.util.UUID;

/**
 * Callback from the ServerSocket and Socket sessions to the tunnel.
 */
public interface IHttpTunnelCallback {
	/**
	 * This method is called when a user connects to a ServerSocket.
	 *
	 * @param socket the user's Socket
	 * @param tunnelingProtocol Tunneling Protocol
	 * @param deviceId Device ID
	 * @return UUID of the Socket Session created for the connection
	 */
	UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId);

	/**
	 * This method is used to send a request over the tunnel.
	 *
	 * @param requestType Request Type
	 * @param socketSessionUuid Socket Session UUID
	 * @param reason reason for the request
	 * @param tunnelingProtocol Tunneling Protocol
	 * @param deviceId Device ID
	 */
	void createExchange(RequestType requestType, UUID socketSessionUuid, String reason, String tunnelingProtocol, String deviceId);

	/**
	 * This method is called when the peer closed the Socket of a Socket Session.
	 *
	 * @param socketSessionUuid Socket Session UUID
	 * @param deviceId Device ID
	 */
	void socketClosed(UUID socketSessionUuid, String deviceId);
}
