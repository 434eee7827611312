package com.pelreria.core4voip.india24.client;

import java.io.IOException;
import java.net.DatagramPacket;

import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.base.net.FPacket;
import com.pelreria.core4voip.india24.base.net.FSocket;
import com.pelreria.core4voip.india24.base.net.FSocketListener;

/**
 * A client over one FSocket (UDP or TCP). Each packet written is sent to its address and
 * reported by packetSent; a receiving thread reports every packet that comes in by
 * packetReceived.
 */
public class FClient implements Runnable
{
	private static final int MAX_PACKET = 65535;
	private final FSocket socket;
	private final FSocketListener listener;
	private volatile boolean running = false;

	public FClient(FSocket socket, FSocketListener listener)
	{
		this.socket = socket;
		this.listener = listener;
	}

	/** Connects the socket (TCP) and starts receiving. */
	public void connectTo(FInetAddr address) throws IOException
	{
		socket.connect(address);
		running = true;
		Thread thread = new Thread(this, "FClient-" + socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	public void notifyWrite(FPacket packet) throws IOException
	{
		DatagramPacket datagram = packet.getPacket();
		socket.sendTo(datagram);
		listener.packetSent(datagram, packet.getOffset(), packet.getLength(), packet.getAddress());
	}

	public boolean isRunning()
	{
		return running;
	}

	public void release()
	{
		running = false;
		socket.release();
	}

	public void run()
	{
		try {
			while (running) {
				DatagramPacket datagram = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
				socket.recvFrom(datagram);
				if (!running) break;
				if (datagram.getLength() <= 0 || datagram.getAddress() == null) continue;
				listener.packetReceived(datagram, datagram.getOffset(), datagram.getLength(),
						new FInetAddr(datagram.getAddress(), datagram.getPort()));
			}
		} catch (Throwable t) {
			// the socket was closed or the peer went away
		}
		running = false;
	}
}
