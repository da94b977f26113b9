/*
 * Reports a failed load of one session file while keeping the client and session key; the message
 * gets a context prefix only when a client is given, and a non-null cause is chained.
 */
package com.taltevex.clientmanager.model;

public class SessionLoadException extends Exception
{
	private String	_sessionKey;
	private Client	_client;
	
	public SessionLoadException(Exception e, Client cli, String sessionKey)
	{
		super(
			(cli != null ? "Loading session '" + sessionKey + "' for client '" + cli.getName() + "':\n" : "") +
				(e != null ? e.getMessage() : "")
		);

		if (e != null)
		{
			initCause(e);
		}

		_client = cli;
		_sessionKey = sessionKey;
	}
	
	public Client getClient()
	{
		return _client;
	}
	
	public String getSessionKey()
	{
		return _sessionKey;
	}
}
