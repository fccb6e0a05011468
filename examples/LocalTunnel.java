import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example caller of httptunnel-common: a tunnel whose far end is in the same process,
 * so the INIT_SESSION exchange is answered locally instead of over HTTP.
 * Each user connection to LISTEN_PORT is carried to TARGET_PORT on this machine;
 * the program ends once no data has passed for IDLE_SECONDS.
 *
 * java -cp "target/classes:target/dependency/*" examples/LocalTunnel.java LISTEN_PORT TARGET_PORT IDLE_SECONDS
 */
public class LocalTunnel extends AbstractHttpTunnel implements ISessionTimeoutManagerCallback {
	private static Logger _logger = LoggerFactory.getLogger(LocalTunnel.class);

	private static final String TUNNELING_PROTOCOL = "tcp";
	private static final String DEVICE_ID = "local";

	private int targetPort;
	private SessionTimeoutManager sessionTimeoutManager;
	private volatile Date lastDataTime = new Date();
	private Map<UUID, Connection> connections = new ConcurrentHashMap<UUID, Connection>();

	public static void main(String[] args) throws IOException {
		LocalTunnel tunnel = new LocalTunnel();
		tunnel.targetPort = Integer.parseInt(args[1]);
		tunnel.serverSocketSessions.put(TUNNELING_PROTOCOL, tunnel.startServerSocketSession(
				tunnel.openServerSocket(Integer.parseInt(args[0])), TUNNELING_PROTOCOL, DEVICE_ID));

		// IDLE_SECONDS becomes milliseconds here, so an argument of 30 gives a timeout of 30000.
		tunnel.sessionTimeoutManager = new SessionTimeoutManager(tunnel, Long.parseLong(args[2]) * 1000);
		// There is one timed session for DEVICE_ID. Its last connection time is lastDataTime, so
		// the whole program times out when no pump has moved data for that long.
		tunnel.sessionTimeoutManager.addSession(DEVICE_ID);
		new Thread(tunnel.sessionTimeoutManager).start();
	}

	@Override
	public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId) {
		Connection connection = new Connection();
		connection.user = start(getNewSocketSession(socket, tunnelingProtocol, UUID.randomUUID(), deviceId));
		connections.put(connection.user.getSocketSessionUuid(), connection);
		return connection.user.getSocketSessionUuid();
	}

	@Override
	public void createExchange(RequestType requestType, UUID socketSessionUuid, String reason, String tunnelingProtocol, String deviceId) {
		Connection connection = connections.get(socketSessionUuid);
		// The target port is opened only for a known connection. A null socket for either reason
		// goes through socketClosed, which does nothing if the connection is already gone.
		Socket socket = (connection == null) ? null : openPort(targetPort);
		if (socket == null) {
			socketClosed(socketSessionUuid, deviceId);
			return;
		}

		// The target session takes the user session's UUID, so a close on either side finds the
		// same entry.
		connection.target = getNewSocketSession(socket, tunnelingProtocol, socketSessionUuid, deviceId);
		connection.pumps = new Thread[] { pump(connection, connection.user, connection.target), pump(connection, connection.target, connection.user) };
		start(connection.target);
	}

	/**
	 * Either side closed: let both pumps pass on what is left, then destroy both sessions.
	 */
	@Override
	public void socketClosed(UUID socketSessionUuid, String deviceId) {
		// Removal makes the rest run once per connection. Both sessions share the UUID and both
		// may report a close.
		Connection connection = connections.remove(socketSessionUuid);
		if (connection == null) {
			return;
		}

		// This is set before the joins. Each pump keeps passing chunks until one poll after this
		// returns nothing.
		connection.closed = true;
		for (Thread pump : connection.pumps) {
			try {
				pump.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		connection.user.destroy();
		if (connection.target != null) {
			connection.target.destroy();
		}
	}

	/**
	 * A session whose getData waits at most a second, so that a pump sees a closed connection promptly.
	 */
	@Override
	public SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId) {
		return new SocketSession(socket, tunnelingProtocol, sessionUuid, this, deviceId) {
			@Override
			protected byte[] getNextItem(LinkedBlockingQueue<byte[]> queue) throws InterruptedException {
				// Returns null after a second with no data, which a pump reads as nothing left.
				return queue.poll(1, TimeUnit.SECONDS);
			}
		};
	}

	@Override
	public void logSocketUnknownHostException(String host) {
		_logger.error("Unknown host {}", host);
	}

	@Override
	public void logSocketIOException(int socketPort, String host) {
		_logger.error("Could not open port {} on {}", socketPort, host);
	}

	@Override
	public Date getSessionLastConnectionTime(String deviceId) {
		// The same time is given for any device ID.
		return lastDataTime;
	}

	@Override
	public void sessionTimeout(String deviceId) {
		removeServerSocketSession(serverSocketSessions, TUNNELING_PROTOCOL);
		sessionTimeoutManager.stopSessionTimeoutManager();
		// Exiting ends the session and pump threads, which are not stopped otherwise.
		System.exit(0);
	}

	private static SocketSession start(SocketSession session) {
		new Thread(session).start();
		return session;
	}

	/**
	 * Moves every chunk of one session to the other, until the connection is closed and nothing is left.
	 */
	private Thread pump(Connection connection, SocketSession from, SocketSession to) {
		Thread thread = new Thread(() -> {
			while (true) {
				// Closed is read before polling. A null poll then ends the pump only if the whole
				// one-second wait began after the close was seen.
				boolean closed = connection.closed;
				byte[] data = from.getData();
				if (data != null) {
					// Chunks in either direction reset the idle time.
					lastDataTime = new Date();
					to.writeOut(data);
				} else if (closed) {
					return;
				}
			}
		});
		thread.start();
		return thread;
	}

	/** The user's session and the target's session of one connection. */
	private static class Connection {
		SocketSession user;
		SocketSession target;
		/**
		 * Empty until createExchange runs, so a close before then, or a failed openPort, joins
		 * nothing.
		 */
		volatile Thread[] pumps = {};
		volatile boolean closed;
	}
}
