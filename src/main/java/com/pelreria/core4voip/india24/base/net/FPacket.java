/*
 * Wraps a DatagramPacket with its peer FInetAddr. At construction it stamps the packet with that
 * address and port and records the packet's offset and length. Each instance takes a sequential id
 * from a static counter. release drops both references.
 */
package com.pelreria.core4voip.india24.base.net;

import java.net.DatagramPacket;

public class FPacket
{
	
	private int id              	= -1;
	private DatagramPacket packet 	= null;
	private int offset        		= -1;
	private int length	      		= -1;

	/**
	 * This is received/sent from/to the port
	 */
	private FInetAddr address		= null;
	/**
	 * This counter is shared by all instances. Ids start at 0 and rise by one with each
	 * construction.
	 */
	private static int index = 0;  
	
	public FPacket(final DatagramPacket packet, final FInetAddr address)
	{
		super();
		
		if ( packet == null )
			throw new IllegalArgumentException("packet : null");

		if ( address == null )
			throw new IllegalArgumentException("address : null");
			
		this.packet = packet;
		
		// The offset and length are copied once, so later changes to the packet do not show in
		// getOffset or getLength.
		this.offset = packet.getOffset();
		this.length = packet.getLength();
			
		this.address = address;
		
		this.packet.setAddress( this.address.getAddress() );
		this.packet.setPort( this.address.getPort() );
		
		this.id 	 = index++;
	}
	
	public int getID()
	{
		return( this.id );
	}
	
	public DatagramPacket getPacket()
	{
		return( this.packet );
	}

	public FInetAddr getAddress()
	{
		return( this.address );
	}
	
	public int getOffset()
	{
		return( this.offset );
	}
	
	public int getLength()
	{
		return( this.length );
	}

	public void release()
	{
		this.packet  = null;
		this.address = null;
	}
}
