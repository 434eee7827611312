/*
 * Declares a single callback, remoteWrite, which receives data as a String.
 */
package com.pelreria.core4voip.india24.base.net;

public interface FRelayListener
{
	public void remoteWrite(String data);	
}
