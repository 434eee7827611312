// Stand-in written for this project, replacing the bundled SIP stack's SipURL: a sip: address kept as its parts.
package com.pelreria.core4voip.india24.flib.sip.address;

public class SipURL
{
	private String user;
	private String host;
	private int port;

	public SipURL(String user, String host)
	{
		this(user, host, -1);
	}

	public SipURL(String host, int port)
	{
		this(null, host, port);
	}

	public SipURL(String user, String host, int port)
	{
		this.user = user;
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString()
	{
		return "sip:" + ((user != null && user.length() > 0) ? user + "@" : "") + host + ((port > 0) ? ":" + port : "");
	}
}
