// Stand-in written for this project, replacing the bundled SIP stack's IpAddress: this host's IPv4 address.
package com.pelreria.core4voip.india24.flib.sip.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class IpAddress
{
	private String address;

	private IpAddress(String address)
	{
		this.address = address;
	}

	/** The first non-loopback IPv4 address of an interface that is up, else 127.0.0.1. */
	public static IpAddress getLocalHostAddress()
	{
		try
		{
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements())
			{
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback())
					continue;
				Enumeration<InetAddress> as = ni.getInetAddresses();
				while (as.hasMoreElements())
				{
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return new IpAddress(a.getHostAddress());
				}
			}
		}
		catch (Throwable t)
		{
		}
		return new IpAddress("127.0.0.1");
	}

	@Override
	public String toString()
	{
		return address;
	}
}
