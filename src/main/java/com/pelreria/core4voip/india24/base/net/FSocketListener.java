/*
 * Declares event callbacks for a DatagramPacket that was sent or received, giving the data offset,
 * the length and the peer FInetAddr.
 */
package com.pelreria.core4voip.india24.base.net;

import java.net.DatagramPacket;
import java.util.EventListener;

public interface FSocketListener extends EventListener
{
	public void packetSent(DatagramPacket packet, int offset, int length, FInetAddr to);
	public void packetReceived(DatagramPacket packet, int offset, int length, FInetAddr from);
}
