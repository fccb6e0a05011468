package com.ge.dspmicro.httptunnel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class is used to get the Http Tunnel messages from the resource bundle.
 */
public class HttpTunnelResources {
	private static final HttpTunnelResources _instance = new HttpTunnelResources();

	/**
	 * Loaded once, for the default locale. A key not in the bundle throws
	 * MissingResourceException.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.httptunnel.messages");

	public static HttpTunnelResources getInstance() {
		return _instance;
	}

	/**
	 * This method is used to get a message with its arguments filled in.
	 *
	 * @param key message key
	 * @param args arguments for {0}, {1}, ... of the message
	 * @return the message
	 */
	public String getString(String key, Object... args) {
		// MessageFormat formats numbers by locale. In an English locale, 8080 as an argument gives
		// "8,080".
		return MessageFormat.format(bundle.getString(key), args);
	}
}
