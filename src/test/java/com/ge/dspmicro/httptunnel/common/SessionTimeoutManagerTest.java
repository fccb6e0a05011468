/*
 * Runs SessionTimeoutManager on its own thread with a 60000 ms limit and callbacks held in the
 * test. One test checks that a sweep times out only a session whose last time is far in the past.
 * The other checks that the manager keeps running when the timeout callback removes that session
 * from another thread during the sweep.
 */
package com.ge.dspmicro.httptunnel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SessionTimeoutManagerTest {
	@Test
	@Timeout(10)
	void timesOutOnlyTheIdleSessionAndStops() throws Exception {
		Map<String, Date> lastConnectionTimes = new HashMap<String, Date>();
		// Date(0) is the epoch, far beyond the 60 second limit. "recent" is now, and "unknown" has
		// no entry, so the callback gives null for it; neither should time out.
		lastConnectionTimes.put("idle", new Date(0));
		lastConnectionTimes.put("recent", new Date());
		BlockingQueue<String> timedOut = new LinkedBlockingQueue<String>();
		SessionTimeoutManager manager = new SessionTimeoutManager(new ISessionTimeoutManagerCallback() {
			@Override
			public Date getSessionLastConnectionTime(String deviceId) {
				return lastConnectionTimes.get(deviceId);
			}

			@Override
			public void sessionTimeout(String deviceId) {
				timedOut.add(deviceId);
			}
		}, 60000);
		manager.addSession("idle");
		manager.addSession("recent");
		manager.addSession("unknown");

		Thread thread = new Thread(manager);
		thread.start();
		assertEquals("idle", timedOut.poll(5, TimeUnit.SECONDS));
		// The test treats TIMED_WAITING as the manager having finished its sweep and gone to wait,
		// so any other timeout would already be in the queue.
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.yield();
		}
		assertTrue(timedOut.isEmpty());

		manager.stopSessionTimeoutManager();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	@Timeout(10)
	void keepsRunningWhenASessionIsRemovedFromAnotherThreadDuringTheSweep() throws Exception {
		// The one-slot array lets the callback reach the manager, which does not exist yet when
		// the callback is built.
		SessionTimeoutManager[] manager = new SessionTimeoutManager[1];
		CountDownLatch timedOut = new CountDownLatch(1);
		manager[0] = new SessionTimeoutManager(new ISessionTimeoutManagerCallback() {
			@Override
			public Date getSessionLastConnectionTime(String deviceId) {
				return new Date(0);
			}

			@Override
			public void sessionTimeout(String deviceId) {
				Thread remover = new Thread(() -> manager[0].removeSession(deviceId));
				remover.start();
				try {
					// Joining makes the removal happen while the sweep is still inside
					// sessionTimeout.
					remover.join();
				} catch (InterruptedException ie) {
					throw new IllegalStateException(ie);
				}
				timedOut.countDown();
			}
		}, 60000);
		manager[0].addSession("idle");

		Thread thread = new Thread(manager[0]);
		thread.start();
		timedOut.await();
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			assertTrue(thread.isAlive());
			Thread.yield();
		}

		manager[0].stopSessionTimeoutManager();
		thread.join(5000);
	}
}
