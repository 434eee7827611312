package com.pelreria.core4voip.india24.listener;

import java.net.InetAddress;

/**
 * @description Callback interface to notify the resolved IP address
 */
public interface ResolverListener {
	/**
	 * Receives the address once the host name has been resolved.
	 */
	void resolvedHostIP(InetAddress ip);
}
