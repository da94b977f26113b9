/*
 * Signals that a client could not be loaded, keeping the client's key and the cause's message.
 */
package com.taltevex.clientmanager.model;

public class ClientLoadException extends Exception {
	private String _clientKey;
	
	public ClientLoadException(Exception cause, String clientKey) {
		super("For client '" + clientKey + "': " + cause.getMessage());
		initCause(cause);
		_clientKey = clientKey;
	}
	
	public String getClientKey() { return _clientKey; }
}
