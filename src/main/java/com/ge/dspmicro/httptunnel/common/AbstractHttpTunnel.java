package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to support Http Tunnel Service.
 *
 */
public abstract class AbstractHttpTunnel implements IHttpTunnelCallback {
	/**
	 * Keyed by protocol name, as removeServerSocketSession shows. The concurrent map lets sessions
	 * be added and removed from different threads without extra locking.
	 */
	protected Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<String, ServerSocketSession>();
	
	/** 
	 * This method is used to remove the existing ServerSocket Session
	 * from the list of ServerSocket sessions being monitored
	 *
	 * @param serverSocketSessionMap Map containing the list of ServerSocketSession
	 * @param protocolName key used to identify the ServerSocketSession. 
	 */
	public void removeServerSocketSession(Map<String, ServerSocketSession> serverSocketSessionMap, String protocolName) {
		// Remove first, then close, so a session leaves the map before its accept loop stops. An
		// unknown protocol name returns null and nothing is closed.
		ServerSocketSession serverSocketSession = serverSocketSessionMap.remove(protocolName);
		if (serverSocketSession != null) {
			serverSocketSession.closeServerSocket();
		}
	}
	
	/** 
	 * This method creates a new ServerSocket Session to which Socket 
	 * Session can be grouped with.
	 *
	 * @param serverSocket ServerSocket on which requests are listened.
	 * @param tunnelingProtocol Tunneling Protocol
	 * @param deviceId Device ID used to identify the ServerSocketSession. 
	 * @return the started ServerSocketSession
	 */
	public ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, String deviceId) {
		ServerSocketSession ssSession = new ServerSocketSession(serverSocket, tunnelingProtocol, this, deviceId);
		// Each session runs its accept loop on its own thread, so this returns at once while the
		// loop keeps running until closeServerSocket.
		Thread thread = new Thread(ssSession);
		thread.start();
		return ssSession;
	}
	
	/**
	 * This method is used to open a ServerSocket.
	 *
	 * @param tunnelingPort Port
	 * @return ServerSocket
	 * @throws IOException
	 */
	protected ServerSocket openServerSocket(int tunnelingPort) throws IOException {
		// Protected so subclasses can override how the listening socket is created.
		return new ServerSocket(tunnelingPort);
	}
	
	/**
	 * This method is used to create a new SocketSession Instance.
	 * 
	 * @param socket Socket
	 * @param tunnelingProtocol Tunneling Protocol
	 * @param sessionUuid Session UUID
	 * @param deviceId Device ID
	 * @return Socket Session
	 */
	public SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId) {
		return new SocketSession(socket, tunnelingProtocol, sessionUuid, this, deviceId);
	}

	/**
	 * This method is used to open a socket to a locally listed port.
	 * 
	 * @param socketPort local port
	 * @return the opened Socket, or null if it could not be opened
	 */
	public Socket openPort(int socketPort) {
		// Failures are reported through the abstract log hooks, not thrown. Callers get null and
		// must check for it.
		Socket socket = null;
		
		try {
			socket = openSocket(socketPort);
		} catch (UnknownHostException uhe) {
			logSocketUnknownHostException(HttpTunnelProperties.LOCALHOST);
		} catch (IOException ioe) {
			logSocketIOException(socketPort, HttpTunnelProperties.LOCALHOST);
		}

		return socket;
	}
	
	/**
	 * This method is used to open a socket.
	 * 
	 * @param socketPort local port
	 * @return the opened Socket
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public Socket openSocket(int socketPort) throws UnknownHostException, IOException {
		return new Socket(HttpTunnelProperties.LOCALHOST, socketPort);
	}
	
	/**
	 * Log Socket UnknownHostException
	 *  
	 * @param host
	 */
	public abstract void logSocketUnknownHostException(String host);
	
	/**
	 * Log Socket IOException
	 * 
	 * @param socketPort
	 * @param host
	 */
	public abstract void logSocketIOException(int socketPort, String host);
	
}
