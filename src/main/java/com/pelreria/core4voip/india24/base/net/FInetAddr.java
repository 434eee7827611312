package com.pelreria.core4voip.india24.base.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * The host's internet address class.
 * 
 */
public final class FInetAddr
{

	/**
	 * getByAddress throws only for an illegal array length, so the four-byte array in the static
	 * block always yields the wildcard address.
	 */
	public static final InetAddress INET_ADDR_ANY;
	public static final int PORT_ANY = 0;
	
	private InetAddress address = null;
	private int port            = -1;
	
	static
	{
		InetAddress inetAddr = null;
		
		try{
		inetAddr = InetAddress.getByAddress(new byte[] {0, 0, 0, 0} );
		}catch(UnknownHostException uhE){
		}		
		
		INET_ADDR_ANY = inetAddr;
	}
	
	public static long getIP2Address( String ip )
	{
		StringTokenizer strTokens 	= null;
		long address          = 0;
		
		try{
			if ( ip == null )
				return(0);
		
			strTokens = new StringTokenizer( ip, "." );
			
			if ( strTokens.countTokens() != 4 )
				throw new IllegalArgumentException("Invalid IP address : "+ip);
			
			while( strTokens.hasMoreTokens() )
			{
				int octet = Integer.parseInt( strTokens.nextToken() );
				
				if ( octet < 0 || octet > 255 )
					throw new IllegalArgumentException("Invalid IP address : "+ip);
				
				address = (address << 8 ) | octet;
			}
		}finally{
			strTokens = null;
		}
		
		return( address );
	}
	
	public static String getAddress2IP( long ipAddr )
	{
		if ( ipAddr < 0 )
			throw new IllegalArgumentException("Invalid ip address : "+ipAddr);
				
		return( new StringBuilder()
						.append( (ipAddr >> 24) & 0xFF ).append(".")
						.append( (ipAddr >> 16) & 0xFF ).append(".")
						.append( (ipAddr >> 8 ) & 0xFF ).append(".")
						.append( ipAddr & 0xFF ).toString() );		
	}
	
	public FInetAddr()
	{
		super();
		
		setAddress( FInetAddr.INET_ADDR_ANY );
		setPort(FInetAddr.PORT_ANY);
	}
	
	public FInetAddr(final int port)
	{
		this();
		
		/*
		 * Setting a zero port means random port number will be assigned by bind() socket
		 */
		setPort(port);		
	}
	
	/**
	 * The port is set before the address, so a bad port throws before the address is checked.
	 */
	public FInetAddr(final InetAddress address, final int port)
	{
		this(port);
			
		setAddress(address);
	}

	public FInetAddr(final String address, final int port)
		throws
			UnknownHostException
	{
		this(port);
		
		setAddress(address);
	}
	
	public FInetAddr( byte[] address, int port )
		throws 	
			UnknownHostException
	{
		this( port );
		
		setAddress( address );
	}
	
	public FInetAddr( long address, int port )
			throws 	
				UnknownHostException
	{
		this( port );
		
		setAddress( address );
	}
	
	public InetAddress getAddress()
	{
		return( address );
	}
	
	/**
	 * Get the IPv4 basic IP address of host.<br> 
	 * Supports only IPv4
	 * 
	 * @return the address as a 32-bit value, or 0 if it is not an IPv4 address
	 */
	public long getAddress32()
	{
		long address  = 0L;
		byte[] bytesA = null;
		
		if ( this.address == null )
			return( address );
		
		bytesA = this.address.getAddress();
		
		if ( bytesA == null || bytesA.length != 4 )
			return( address );

		// Uses the same big-endian fold as getIP2Address. The 0xFF mask stops bytes such as
		// (byte)192 from sign-extending to negative values.
		for ( int i=0; i<bytesA.length; i++ )
		{
			address <<= 8;
			address |= bytesA[i] & 0xFF;			
		}
		
		return( address );				
	}
	
	/**
	 * Splits the value into four bytes, highest first, and passes them to the byte-array overload,
	 * so 167772161 becomes 10.0.0.1.
	 */
	public void	setAddress( long ipAddrValue )
		throws UnknownHostException
	{
		if ( ipAddrValue < 0 )
			throw new IllegalArgumentException("Illegal address value: "+ipAddrValue );
		
		setAddress( 
			new byte[] {
				(byte)((ipAddrValue >> 24 ) & 0xFF),
				(byte)((ipAddrValue >> 16 ) & 0xFF),
				(byte)((ipAddrValue >> 8  ) & 0xFF),
				(byte)( ipAddrValue        & 0xFF) } 
		);		
	}
	
	/**
	 * getByAddress accepts 4 or 16 bytes, so an IPv6 address can be stored here, although
	 * getAddress32 returns 0 for it. Any other length throws UnknownHostException.
	 */
	public void	setAddress( final byte[] address )
		throws
			UnknownHostException
	{
		setAddress( InetAddress.getByAddress( address ) );
	}
	
	/**
	 * getByName may do a DNS lookup for a host name and throws UnknownHostException if the name
	 * cannot be resolved.
	 */
	public void	setAddress(final String address)
		throws
			UnknownHostException
	{
		setAddress( InetAddress.getByName(address) );
	}
	
	public void setAddress(final InetAddress address)
	{
		if (address == null)
			throw new IllegalArgumentException("Illegal address : null");
		
		this.address = address;
	}

	public int getPort()
	{
		return( port );
	}
	
	/**
	 * Zero is accepted and means any port.
	 */
	public void setPort(final int port)
	{
		if ( port < 0 || port > 65535 )
			throw new IllegalArgumentException("Illegal port value : "+port);
		
		this.port = port;
	}		
	
	@Override
	public String toString()
	{
		return(
				new StringBuilder()
					.append((this.address != null ? this.address.getHostAddress() : ""))
					.append(":")
					.append(this.port).toString()				
		);
	}
	
}
