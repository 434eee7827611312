package com.pelreria.core4voip.india24.client;

import java.net.InetAddress;

import com.pelreria.core4voip.india24.listener.ResolverListener;

/**
 * Resolves host names on a thread of their own and hands each address found to the listener;
 * a name that does not resolve gives nothing.
 */
public class ResolverClient
{
	private final ResolverListener listener;
	private volatile boolean released = false;

	public ResolverClient(ResolverListener listener)
	{
		this.listener = listener;
	}

	public void resolveHost(final String host)
	{
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				try {
					InetAddress address = InetAddress.getByName(host);
					if (!released) listener.resolvedHostIP(address);
				} catch (Throwable t) {
				}
			}
		}, "Resolver-" + host);
		thread.setDaemon(true);
		thread.start();
	}

	public void release()
	{
		released = true;
	}
}
