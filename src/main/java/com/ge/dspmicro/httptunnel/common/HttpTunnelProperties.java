package com.ge.dspmicro.httptunnel.common;

/**
 * Encapsulation of common configuration parameter names and defaults.
 */
public class HttpTunnelProperties {
	/**
	 * Property name for Client ID
	 */
    public static final String CLIENT_ID = "ClientID";
    
	/**
	 * Property name for Session ID
	 */
    public static final String SESSION_ID = "SessionID";
    
	/**
	 * Property name for Device Name
	 */
    public static final String DEVICE_NAME = "DeviceName";
    
    /**
     * Property name for Device ID.
     */
    public static final String DEVICE_ID = "DeviceId";
    
	/**
	 * Property name for connection request type
	 */
    public static final String REQUEST_TYPE = "ConnectionRequest";
    
	/**
	 * Property name for reason for request
	 */
    public static final String REQUEST_REASON = "RequestReason";
    
	/**
	 * Property name for server's response
	 */
    public static final String SERVER_RESPONSE = "ServerResponse";
    
    /**
     * Maximum time blocking queue will wait before returning
     */
    public static final int BLOCKING_QUEUE_TIMEOUT = 60;
    
    /**
     * URL Schemes
     */
    public static final String URI_SCHEME_HTTPS = "https";
    
    /**
     * URL Paths
     */
    public static final String URI_PATH_SEND = "/send";
    /**
     * Paths for receiving and listening, used alongside URI_PATH_SEND.
     */
    public static final String URI_PATH_RECEIVE = "/receive";
    public static final String URI_PATH_LISTEN = "/listen";
    
    /**
     * Host for every socket opened by openSocket, and the host name passed to the log hooks.
     */
    public static final String LOCALHOST = "localhost";

    /**
     * Tunneling Protocol
     */
    public static final String TUNNELING_PROTOCOL = "TunnelingProtocol";
}
