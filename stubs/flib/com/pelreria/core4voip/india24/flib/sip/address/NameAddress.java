// Stand-in written for this project, replacing the bundled SIP stack's NameAddress: a SIP URL as a header value.
package com.pelreria.core4voip.india24.flib.sip.address;

public class NameAddress
{
	private SipURL url;

	public NameAddress(SipURL url)
	{
		this.url = url;
	}

	@Override
	public String toString()
	{
		return "<" + url + ">";
	}
}
