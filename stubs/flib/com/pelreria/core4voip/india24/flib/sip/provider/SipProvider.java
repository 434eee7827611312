// Stand-in written for this project, replacing the bundled SIP stack's SipProvider: one UDP socket that sends
// every message to the outbound proxy and hands every received message to its listeners.
package com.pelreria.core4voip.india24.flib.sip.provider;

import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.net.IpAddress;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipProvider
{
	private String viaAddr;
	private DatagramSocket socket;
	private SocketAddress proxy = null;
	private SocketAddress lastSource = null;
	private boolean rport = false;
	private List<SipProviderListener> listeners = new CopyOnWriteArrayList<SipProviderListener>();

	/** Binds the given UDP port, or any free port when that one is taken. viaAddr null: this host. */
	public SipProvider(String viaAddr, int port)
	{
		this.viaAddr = (viaAddr != null) ? viaAddr : IpAddress.getLocalHostAddress().toString();
		try
		{
			socket = new DatagramSocket(port);
		}
		catch (Exception e)
		{
			try
			{
				socket = new DatagramSocket();
			}
			catch (Exception e2)
			{
				throw new RuntimeException(e2);
			}
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				receive();
			}
		}, "SipProvider");
		t.setDaemon(true);
		t.start();
	}

	/** UDP is the only transport here. */
	public void setDefaultTransport(String transport)
	{
	}

	/** There are no connections over UDP. */
	public void setNMaxConnections(int n)
	{
	}

	/** Every message goes to this address. */
	public void setOutboundProxy(SipURL url)
	{
		proxy = (url != null) ? address(url.toString()) : null;
	}

	/** Adds ;rport to the Via of every request sent. */
	public void setRport(boolean flag)
	{
		rport = flag;
	}

	public void halt()
	{
		listeners.clear();
		socket.close();
	}

	// The members below are used by the stand-in's own call classes.

	public String getViaAddress()
	{
		return viaAddr;
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void addSipProviderListener(SipProviderListener listener)
	{
		listeners.add(listener);
	}

	public void removeSipProviderListener(SipProviderListener listener)
	{
		listeners.remove(listener);
	}

	/** Sends to the outbound proxy; without one, a request to its Request-URI and a response to the last sender. */
	public void sendMessage(String text)
	{
		try
		{
			boolean request = !text.startsWith("SIP/2.0 ");
			int v = text.indexOf("\r\nVia:");
			if (request && rport && v >= 0)
			{
				int e = text.indexOf("\r\n", v + 2);
				if (text.substring(v, e).indexOf("rport") < 0)
					text = text.substring(0, e) + ";rport" + text.substring(e);
			}
			SocketAddress to = proxy;
			if (to == null)
				to = request ? address(text.substring(text.indexOf(' ') + 1, text.indexOf(" SIP/2.0"))) : lastSource;
			byte[] data = text.getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length, to));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	private void receive()
	{
		byte[] buf = new byte[65536];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
				if (text.trim().length() == 0)
					continue;
				lastSource = p.getSocketAddress();
				Message msg = new Message(text);
				for (SipProviderListener l : listeners)
				{
					try
					{
						l.onReceivedMessage(this, msg);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
			catch (Throwable t)
			{
				if (!socket.isClosed())
					t.printStackTrace();
			}
		}
	}

	/** host and port of "sip:[user@]host[:port][;params]", port 5060 by default. */
	private static InetSocketAddress address(String uri)
	{
		String s = uri.trim();
		if (s.startsWith("sip:"))
			s = s.substring(4);
		s = s.substring(s.indexOf('@') + 1);
		if (s.indexOf(';') >= 0)
			s = s.substring(0, s.indexOf(';'));
		int c = s.indexOf(':');
		if (c < 0)
			return new InetSocketAddress(s, 5060);
		return new InetSocketAddress(s.substring(0, c), Integer.parseInt(s.substring(c + 1)));
	}
}
