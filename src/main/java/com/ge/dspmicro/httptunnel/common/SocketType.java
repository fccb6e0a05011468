package com.ge.dspmicro.httptunnel.common;

/**
 * Different types of tunneling support. Current:
 * 		Server Socket - Can receive and setup new connects from users
 * 		Socket - User originated bi-directional connection only   
 */
public enum SocketType {
	SOCKET("Socket"),

	SERVER_SOCKET("ServerSocket");

	private String socketType;
	
	private SocketType(String socketType) {
		this.socketType = socketType;
	}
	
	/**
	 * Trims the input and matches the display name ignoring case, so " serversocket " gives
	 * SERVER_SOCKET. Null, blank or unknown input gives null.
	 */
	public static SocketType getSocketType(String socketTypeStr) {
		if ((socketTypeStr == null) || (socketTypeStr.trim().isEmpty()))
			return null;
		
		String trimSocketType = socketTypeStr.trim();
		for (SocketType type : values()) {
			if (trimSocketType.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}		
		return null;
	}
	
	@Override
	public String toString() {
		// getSocketType matches on this string, so changing it changes which input is accepted.
		return socketType;
	}
}
