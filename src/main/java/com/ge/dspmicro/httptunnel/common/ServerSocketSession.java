package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.HttpTunnelResources;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accept loop for one listening port. Each accepted connection is registered through the callback,
 * and an INIT_SESSION exchange is requested for it.
 */
public class ServerSocketSession implements Runnable {
	private static Logger _logger = LoggerFactory.getLogger(ServerSocketSession.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	/**
	 * Cleared only by closeServerSocket; run stops once it reads false.
	 */
	private boolean active;
	private int serverSocketPort;
	private ServerSocket serverSocket;
	private IHttpTunnelCallback callback;
    private String tunnelingProtocol;
    private String deviceId;
	
	public ServerSocketSession(ServerSocket serverSocket, String protocol, IHttpTunnelCallback callback, String deviceId) {
		this.serverSocket = serverSocket;
		// Port captured once at construction and used only in log messages.
		this.serverSocketPort = this.serverSocket.getLocalPort();
		this.callback = callback;
		this.tunnelingProtocol = protocol;
		this.deviceId = deviceId;
		this.active = true; 
		
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("ServerSocketSession.created", Integer.toString(serverSocketPort), tunnelingProtocol, this.deviceId);
			_logger.debug(dbgMsg);
		}
	}
	
	@Override
	public void run() {
		Socket socket;
		
		while (this.active) {
			socket = acceptConnections();
			
			// A failed accept gives null; the loop tries again while still active.
			if (socket == null) {
				continue;
			}
			
			// The UUID returned here ties the new socket to the INIT_SESSION exchange below.
			UUID socketSessionUuid = callback.newServerSocketConnection(socket, tunnelingProtocol, deviceId);

            String reason = _resources.getString("ServerSocketSession.new.connection", Integer.toString(serverSocketPort));
            if (_logger.isDebugEnabled()) {
            	String dbgMsg = _resources.getString("ServerSocketSession.response.to.user", deviceId, reason);
            	_logger.debug(dbgMsg);
            }

			// Trigger the creation of the session for the new connection
			callback.createExchange(RequestType.INIT_SESSION, socketSessionUuid, reason, tunnelingProtocol, deviceId);
		}
	}
	
	/**
	 * This method is used to stop the session and close the server socket.
	 */
	public void closeServerSocket() {
		// Cleared before closing. Closing makes the blocked accept throw; active is then false, so
		// that exception is not logged as an error and run exits.
		active = false;
		
		try {
			closeConnection(serverSocket);
		} catch (IOException e) {
			String errMsg = _resources.getString("ServerSocketSession.error.closing.port", Integer.toString(serverSocketPort));
			_logger.error(errMsg);
		}
	}
	
	/**
	 * This method is used to close the Socket Connection
	 *
	 * @param serverSocketParam ServerSocket
	 * @throws IOException
	 */
	protected void closeConnection(ServerSocket serverSocketParam) throws IOException {
		serverSocketParam.close();
	}

	/**
	 * This method waits for the next client connection on the server socket.
	 * Returns null if accepting the connection failed.
	 */
	public Socket acceptConnections() {
		Socket socket = null;
		
		try {
			socket = acceptConnection(serverSocket);
			
			if (_logger.isDebugEnabled()) {
				String dbgMsg = _resources.getString("ServerSocketSession.connection.from", socket.getRemoteSocketAddress());
				_logger.debug(dbgMsg);
			}
		} catch (IOException ioe) {
			if (active) {
				String errMsg = _resources.getString("ServerSocketSession.error.accepting.connection", Integer.toString(serverSocketPort));
				_logger.error(errMsg);
			}
		}
		return socket;
	}
	
	/**
	 * This method is used to call accept on the ServerSocket
	 *
	 * @param serverSocketParam ServerSocket
	 * @return Socket
	 * @throws IOException
	 */
	protected Socket acceptConnection(ServerSocket serverSocketParam) throws IOException {
		return serverSocketParam.accept();
	}
}
