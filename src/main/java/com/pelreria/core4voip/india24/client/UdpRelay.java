package com.pelreria.core4voip.india24.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import com.pelreria.core4voip.india24.base.net.FRelayListener;
import com.pelreria.core4voip.india24.base.net.FUdpServer;

/**
 * The local UDP socket that the SIP stack uses as its outbound proxy. Each datagram it receives
 * goes to the listener as text (to be tunnelled); notifyWrite sends text back to the last sender.
 */
public class UdpRelay implements Runnable
{
	private static final int MAX_PACKET = 65535;
	private final FUdpServer socket;
	private final FRelayListener listener;
	private volatile boolean running = true;
	private InetAddress lastAddress;
	private int lastPort;

	public UdpRelay(FRelayListener listener) throws SocketException
	{
		this.listener = listener;
		socket = new FUdpServer();
		Thread thread = new Thread(this, "UdpRelay-" + socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	public void notifyWrite(String message)
	{
		if (lastAddress == null) return;
		byte[] data = message.getBytes();
		socket.sendTo(new DatagramPacket(data, data.length, lastAddress, lastPort));
	}

	public void release()
	{
		running = false;
		socket.release();
	}

	public void run()
	{
		while (running) {
			DatagramPacket datagram = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
			try {
				socket.recvFrom(datagram);
			} catch (IOException e) {
				break; // the socket was closed
			}
			if (!running) break;
			if (datagram.getLength() <= 0 || datagram.getAddress() == null) continue;
			lastAddress = datagram.getAddress();
			lastPort = datagram.getPort();
			listener.remoteWrite(new String(datagram.getData(), datagram.getOffset(), datagram.getLength()));
		}
	}
}
