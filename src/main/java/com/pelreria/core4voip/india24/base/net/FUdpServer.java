/*
 * A UDP socket that lets its parent constructor bind once, then rebinds to the wildcard address
 * with address reuse turned on before the bind. Like its parent, it tries up to 4000 random ports
 * from 1 to 4000, sets a 20 ms receive timeout and throws SocketException if no port binds.
 */
package com.pelreria.core4voip.india24.base.net;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Random;

public class FUdpServer  extends FUdpSocket
{
	public FUdpServer() throws SocketException 
	{
		super();
		
		// the socket that super() bound is given up for the one bound here
		this.socket.close();
				
		int maxTries = 4000;
		
		Random random = new Random();
		
		this.localPort = -1;
			
		for (int i = 0; i < maxTries; i++) 
		{			
			int port = 1 + random.nextInt(maxTries);			
			try {
				
				// The socket is created unbound, so setReuseAddress takes effect before bind. The
				// parent's DatagramSocket(port) constructor binds at creation.
				this.socket = new DatagramSocket(null);
				this.socket.setReuseAddress(true);
				this.socket.setSoTimeout(20);
				
				SocketAddress localSocketAddress = new InetSocketAddress(
						FInetAddr.INET_ADDR_ANY, port);
				socket.bind(localSocketAddress);

				this.localPort = port;
				
			} catch (SocketException e) {				
				// Each attempt has its own socket, which is closed after a failed bind before the
				// next try.
				this.socket.close();
				continue;
			}

			break;
		}			
		
		if (this.localPort == -1) 
		{
			throw new SocketException("Socket bind failed");
		}
	}	
	
	public String toString()
	{
		return(
				new StringBuilder()
					.append("FUdpServer :: ")
					.append("localPort=").append(this.localPort)
					.append(", recvCancelled=").append(this.recvCancelled)					
					.toString()
		);
	}	
}
