/*
 * Stands in for the tunnel's owner in the tests. Each callback appends one list, holding its name
 * or request type and its arguments, to a single queue. Tests read that queue in order through
 * nextCall, or inspect it whole.
 */
package com.ge.dspmicro.httptunnel.common;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's caller in the tests: records each call it gets, in order.
 */
class RecordingTunnel extends AbstractHttpTunnel {
	final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();

	/**
	 * Waits at most five seconds and gives null if no call comes, so a missing callback fails an
	 * assertion instead of hanging the test.
	 */
	List<Object> nextCall() throws InterruptedException {
		return calls.poll(5, TimeUnit.SECONDS);
	}

	@Override
	public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId) {
		// The UUID is random, so tests take it from the record rather than predicting it.
		UUID uuid = UUID.randomUUID();
		calls.add(Arrays.asList("newServerSocketConnection", uuid, tunnelingProtocol, deviceId));
		return uuid;
	}

	@Override
	public void createExchange(RequestType requestType, UUID socketSessionUuid, String reason, String tunnelingProtocol, String deviceId) {
		calls.add(Arrays.asList(requestType, socketSessionUuid, reason, tunnelingProtocol, deviceId));
	}

	@Override
	public void socketClosed(UUID socketSessionUuid, String deviceId) {
		calls.add(Arrays.asList("socketClosed", socketSessionUuid, deviceId));
	}

	@Override
	public void logSocketUnknownHostException(String host) {
		calls.add(Arrays.asList("logSocketUnknownHostException", host));
	}

	@Override
	public void logSocketIOException(int socketPort, String host) {
		calls.add(Arrays.asList("logSocketIOException", socketPort, host));
	}
}
