package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * Callback from the SessionTimeoutManager to the owner of the sessions.
 */
public interface ISessionTimeoutManagerCallback {
	/**
	 * @param deviceId Device ID
	 * @return the last connection time of the device's session, or null if unknown
	 */
	Date getSessionLastConnectionTime(String deviceId);

	/**
	 * This method is called when the device's session has timed out.
	 *
	 * @param deviceId Device ID
	 */
	void sessionTimeout(String deviceId);
}
