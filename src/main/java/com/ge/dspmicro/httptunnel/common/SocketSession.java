/*
 * Relays one connected TCP socket through the tunnel in both directions. A reader thread running
 * run copies incoming bytes into a queue of chunks, which getData drains with a bounded wait,
 * while writeOut sends data back out on the socket. The active flag separates a real stream
 * failure from the exceptions caused by destroy closing the socket underneath the reader, so only
 * the former is logged or reported as a closed connection. The callback is told when the far end
 * closes the connection.
 */
package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.HttpTunnelResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketSession implements Runnable {
	private static Logger _logger = LoggerFactory.getLogger(SocketSession.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();
	
	private boolean active;
	private Socket socket;
	private int socketPort;
	private OutputStream outStream;
	private InputStream inStream;
	private UUID socketSessionUuid;
	private LinkedBlockingQueue<byte[]> bufferQueue;
	private String tunnelingProtocol;
	private IHttpTunnelCallback callback;
    private String deviceId;
	
	public SocketSession(Socket socket, String tunnelingProtocol, IHttpTunnelCallback callback, String deviceId) {
		// The session UUID is generated randomly when the caller does not supply one.
		this(socket, tunnelingProtocol, UUID.randomUUID(), callback, deviceId);
	}
	
	public SocketSession(Socket socket, String tunnelingProtocol, UUID socketSessionUuid, IHttpTunnelCallback callback, String deviceId) {
		this.tunnelingProtocol = tunnelingProtocol;
		this.socketSessionUuid = socketSessionUuid;
		this.socket = socket;
		bufferQueue = new LinkedBlockingQueue<byte[]>();
		// Socket.getPort gives the remote port; it is used only in log messages.
		socketPort = this.socket.getPort();
		this.deviceId = deviceId;
		this.callback = callback;
		
		try {
			outStream = this.socket.getOutputStream();
			inStream = this.socket.getInputStream();
		} catch (IOException e) {
			String errMsg = _resources.getString("SocketSession.socket.error", 
					Integer.toString(socketPort), 
					this.socketSessionUuid, 
					e.getMessage());
			_logger.error(errMsg);
		}
		
		// The session is marked active even when fetching the streams failed above.
		active = true;
		
		String infoMsg = _resources.getString("SocketSession.create.session", 
				this.tunnelingProtocol, 
				this.socketSessionUuid, 
				Integer.toString(socketPort), 
				this.deviceId);
		_logger.info(infoMsg);
	}
	
	public void destroy() {
		// Clearing active first makes the exceptions raised in run, getData and writeOut by the
		// closes below go unlogged.
		active = false;
		
		try {
			// Any chunks read but not yet taken by getData are discarded.
			bufferQueue.clear();
			
			if (inStream != null){
				inStream.close();
				inStream = null;
			}
			
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}

			if (socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException e) {
			// Just log the message as this is called on socket level cleanup
			String errMsg = _resources.getString("SocketSession.destroy.session", 
					Integer.toString(socketPort), 
					socketSessionUuid, 
					e.getMessage());
			_logger.error(errMsg);
		}
		
		String infoMsg = _resources.getString("SocketSession.destroy.session", Integer.toString(socketPort));
		_logger.info(infoMsg);		
	}

	@Override
	public void run() {
		try {
			int dataLen = 0;
			// One reusable read buffer; each read fills at most 8096 bytes of it.
			byte[] socketRead = new byte[8096];
			
			while (active && ((dataLen = inStream.read(socketRead)) != -1)) {
				// Copying is needed because the next read overwrites socketRead; a 100-byte read
				// queues a fresh 100-byte array.
				byte[] queueArray = Arrays.copyOf(socketRead, dataLen);
				// The queue is created without a capacity, so put does not wait on a full queue in
				// practice.
				bufferQueue.put(queueArray);
			}
			
			// Reaching end of stream while still active means the far end closed, so the callback
			// is told; after destroy the loop ends silently.
			if (active && (dataLen == -1)) {
		        String infoMsg = _resources.getString("SocketSession.connection.close", Integer.toString(socketPort));
		        _logger.info(infoMsg);
		        
		        callback.socketClosed(socketSessionUuid, deviceId);
			}
		} catch (IOException e) {
			if (active) {
				String errMsg = _resources.getString("SocketSession.error.reading.stream", 
						Integer.toString(socketPort), 
						socketSessionUuid, 
						e.getMessage());
				_logger.error(errMsg);
			}
		} catch (InterruptedException ie) {
			if (active) {
				String errMsg = _resources.getString("SocketSession.error.adding.to.queue", 
						socketSessionUuid, 
						ie.getMessage());
				_logger.error(errMsg);
			}
		}
	}
	
	/** 
	 * This method is used to grab the data being received from the
	 * socket into a byte array.
	 */
	public byte[] getData() {
		try {
			// Returns null both when the wait is interrupted and when nothing arrives in time.
			return getNextItem(bufferQueue);
		} catch (InterruptedException e) {
			if (active) {
				String errMsg = _resources.getString("SocketSession.error.reading.from.queue", socketSessionUuid);
				_logger.error(errMsg);
			}
			
			return null;
		}
	}
	
	/**
	 * This method is used to get the next item in the queue
	 *
	 * @param queue LinkedBlockingQueue
	 * @throws InterruptedException
	 * @return byte array
	 */
	protected byte[] getNextItem(LinkedBlockingQueue<byte[]> queue) throws InterruptedException {
		// Waits up to BLOCKING_QUEUE_TIMEOUT seconds, 60, and returns null if no chunk is queued
		// by then.
		return queue.poll(HttpTunnelProperties.BLOCKING_QUEUE_TIMEOUT, TimeUnit.SECONDS);
	}
	
	/** 
	 * This method is used to write data to Socket OutputStream
	 */
	public void writeOut(byte[] dataOut) {
		try {
			// Write failures are only logged, and only while active; callers get no signal that
			// the data was not sent.
			writeData(outStream, dataOut);
		} catch (IOException e) {
			if (active) {
				String errMsg = _resources.getString("SocketSession.error.writing.to.stream", Integer.toString(socketPort));
				_logger.error(errMsg);
			}
		}
	}
	
	/**
	 * This method is used to write the data to the OutputStream.
	 *
	 * @param outputStream OutputStream
	 * @param data byte array
	 * @throws IOException
	 */
	protected void writeData(OutputStream outputStream, byte[] data) throws IOException {
		// Writes the whole array in one call; chunking, if any, is left to the caller.
		outputStream.write(data);
	}

	public UUID getSocketSessionUuid() {
		return socketSessionUuid;
	}

	public String getTunnelingProtocol() {
		return tunnelingProtocol;
	}
}
