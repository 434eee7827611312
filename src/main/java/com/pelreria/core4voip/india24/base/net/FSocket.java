/*
 * Abstract base for FTcpSocket and FUdpSocket, which both move DatagramPacket data. It holds the
 * bound local port and a cancel flag. cancelRecv sets the flag, and the subclasses' recvFrom loops
 * check it between short receive timeouts.
 */
package com.pelreria.core4voip.india24.base.net;

import java.io.IOException;
import java.net.DatagramPacket;

public abstract class FSocket
{
	protected int localPort    = -1;
	protected boolean recvCancelled	= false;
	
	protected static int index = 0;
	
	protected FSocket()
	{
	}
	
	public void cancelRecv()
	{
		this.recvCancelled = true;
	}
	
	public boolean isReceiveCancelled()
	{
		return( this.recvCancelled );
	}
	
	public int getLocalPort()
	{
		return( this.localPort );
	}
	
	/**
	 * Builds a label from the type number alone, so type 2 gives "FSocket-type2".
	 */
	public static String getName(int type)
	{			
		return( "FSocket-type"+type );
	}
	
	public abstract boolean isConnected();
	
	public abstract void 	connect(FInetAddr addr)
		throws 
			IOException;
	
	public abstract boolean isClosed();
	
	public abstract void 	release();

	public abstract void	sendTo(DatagramPacket datagram)	
		throws
			IOException;
		
	public abstract void	recvFrom(DatagramPacket datagram)
		throws 
			IOException;
}
