/*
 * Implements FSocket over one connectionless DatagramSocket bound to a random local port. It
 * always reports itself connected, and connect does nothing, so each packet's own address and port
 * pick the peer when it is sent. recvFrom waits in 20 ms steps until a datagram arrives or
 * cancelRecv is called.
 */
package com.pelreria.core4voip.india24.base.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

public class FUdpSocket extends FSocket
{

	protected DatagramSocket socket = null;
	
	public FUdpSocket() throws SocketException 
	{
		int maxTries    = 4000;
		
		Random random = new Random();
				
		this.localPort = -1;
		
		for (int i = 0; i < maxTries; i++) 
		{			
			// Tries up to 4000 random ports from 1 to 4000. A SocketException from the constructor
			// means the port could not be bound, and the next random port is tried.
			int port = 1 + random.nextInt(maxTries);			
			try {
				
				this.socket = new DatagramSocket( port );
				this.socket.setReuseAddress(true);
				// The short timeout lets recvFrom return to its loop often enough to notice
				// cancelRecv.
				this.socket.setSoTimeout(20);							
				this.localPort = port;
			} catch (SocketException e) {				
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
					.append("FUdpSocket :: ")
					.append("localPort=").append(this.localPort)
					.append(", recvCancelled=").append(this.recvCancelled)
					.toString()
		);
	}

	@Override
	public boolean isConnected()
	{
		return( true );
	}	
	
	@Override
	public void connect(FInetAddr addr)
		throws
			IOException
	{						
	}
	
	@Override
	public boolean isClosed()
	{
		// A socket set to null by release counts as closed.
		return( this.socket == null || this.socket.isClosed() );
	}
	
	@Override
	public void release() 
	{
		this.cancelRecv();
		
		if ( this.socket != null )
		{
			this.socket.close();
			this.socket = null;
		}
	}	
	
	@Override
	public void	sendTo(DatagramPacket datagram)		
	{
		if ( datagram == null )
			throw new IllegalArgumentException("Illegal packet : null");

		// Send errors are caught and dropped. Only a null packet throws.
		try{
		this.socket.send( datagram );
		}catch(Throwable th){			
		}
	}
	
	
	@Override
	public void	recvFrom(DatagramPacket datagram)
		throws
			IOException
	{				
		if ( datagram == null )
			throw new IllegalArgumentException("Illegal packet instance : null");
		
		// Clearing the flag on entry means a cancelRecv made before this call has no effect on it.
		this.recvCancelled = false;
		
		try{
			while ( !this.recvCancelled )
			{				
				try {					
					// receive fills the datagram's buffer and sets its length, address and port
					// from the sender.
					this.socket.receive(datagram);					
					this.recvCancelled = false;
				} catch (SocketTimeoutException ste) {
					// A timeout only returns to the cancel check at the top of the loop.
					continue;
				}
				
				break;
			}
			
			// A cancelled call returns the datagram with a new empty buffer and a length of 0.
			if ( this.recvCancelled ) 
			{
				datagram.setData( new byte[0], 0, 0 );
				datagram.setLength(0);
			}
		}catch(Throwable th){			
			// Any other failure, including a call made after release, is wrapped in IOException
			// with the original cause.
			throw new IOException("receive failed", th);
		}
	}
}
