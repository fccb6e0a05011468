/*
 * Tracks devices with open tunnel sessions and ends those whose last connection is too old,
 * running as a background loop on its own thread. Device IDs are added and removed from other
 * threads through a concurrent set. Each pass asks the callback for every device's last connection
 * time and calls sessionTimeout for stale ones. Between passes the loop waits on a private
 * monitor, which stopSessionTimeoutManager signals so shutdown does not wait out the full
 * interval.
 */
package com.ge.dspmicro.httptunnel.common;

import com.ge.dspmicro.httptunnel.HttpTunnelResources;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTimeoutManager implements Runnable {
	private static Logger _logger = LoggerFactory.getLogger(SessionTimeoutManager.class);
	private static HttpTunnelResources _resources = HttpTunnelResources.getInstance();

	private static final int THREAD_SLEEP_INTERVAL = 1000 * 90; // Specified in milliseconds or 1 and a half minutes.
	private static final int MIN_THREAD_SLEEP_INTERVAL = 1000 * 30; // Specified in milliseconds or 30 seconds.
	
	private Set<String> deviceIds;
	private ISessionTimeoutManagerCallback callback;
	/**
	 * Milliseconds, since it is added directly to Date.getTime() values in run.
	 */
	private long sessionTimeout;
	private boolean active;
	/**
	 * Used only as the monitor for the timed wait in run and the wake-up in
	 * stopSessionTimeoutManager.
	 */
	private Object lock;
	
	public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, long timeout) {
		this.deviceIds = ConcurrentHashMap.newKeySet();
		this.lock = new Object();
		
		this.sessionTimeout = timeout;
		this.callback = callback;
		this.active = true;
		
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("SessionTimeoutManager.start", timeout);
			_logger.debug(dbgMsg);
		}
	}
	
	/**
	 * Clearing the set and dropping active before notifyAll means the woken loop sees active false
	 * and exits instead of starting another pass.
	 */
	public void stopSessionTimeoutManager() {
		deviceIds.clear();
		active = false;

		synchronized (lock) {
		    lock.notifyAll();
		}

		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("SessionTimeoutManager.stop");
			_logger.debug(dbgMsg);
		}
	}
	
	public void addSession(String deviceId) {
		deviceIds.add(deviceId);
		
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("SessionTimeoutManager.add.session", deviceId);
			_logger.debug(dbgMsg);
		}
	}
	
	public void removeSession(String deviceId) {
		deviceIds.remove(deviceId);
		
		if (_logger.isDebugEnabled()) {
			String dbgMsg = _resources.getString("SessionTimeoutManager.remove.session", deviceId);
			_logger.debug(dbgMsg);
		}
	}
	
	@Override
	public void run() {
		while (active) {
			Date startTime = new Date();
			Iterator<String> currentDeviceIds = deviceIds.iterator();
			
			while (currentDeviceIds.hasNext()) {
				String deviceId = currentDeviceIds.next();
				
				// A null time skips the device but keeps it in the set, so it is checked again on
				// the next pass.
				Date sessionLastTimeCheck = callback.getSessionLastConnectionTime(deviceId);
				if (sessionLastTimeCheck == null) {
					continue;
				}
				
				// The cutoff is taken once at the start of the pass, so every device in one pass
				// is judged against the same instant.
				if (sessionLastTimeCheck.getTime() + sessionTimeout < startTime.getTime()) {
					if (_logger.isDebugEnabled()) {
						String dbgMsg = _resources.getString("SessionTimeoutManager.session.timeout", deviceId);
						_logger.debug(dbgMsg);
					}

					callback.sessionTimeout(deviceId);
					// Removing through the iterator drops the device from the shared set, so
					// sessionTimeout is called only once per device unless it is added again.
					currentDeviceIds.remove();
				}
			}
			
			Date endTime = new Date();
			long elapsedTime = endTime.getTime() - startTime.getTime();
			
			// If the remaining sleep time is below the minimum, sleep for the specified minimum
			if ((THREAD_SLEEP_INTERVAL - elapsedTime) < MIN_THREAD_SLEEP_INTERVAL) {
				// Keeps the wait at least 30 seconds: a 70000 ms pass gives 90000 - 70000 = 20000,
				// below 30000, so elapsedTime becomes 60000 and the wait is 30000 ms; a 10000 ms
				// pass waits 80000 ms.
				elapsedTime = MIN_THREAD_SLEEP_INTERVAL * 2;
			}

			try {
				synchronized (lock) {
				    lock.wait(THREAD_SLEEP_INTERVAL - elapsedTime);
				}
			} catch (InterruptedException ie) {
				// An interrupt only logs a warning; the loop carries on while active is true.
				String warnMsg = _resources.getString("SessionTimeoutManager.interruption");
				_logger.warn(warnMsg);
			}
		}
	}
}
