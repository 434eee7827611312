/*
 * Declares the checked base type that RtpChunkException, RtpHeaderException and RtpPacketException
 * extend, with the four standard message and cause constructors.
 */
package com.pelreria.core4voip.india24.base.exception;

public class RtpException extends Exception
{

	private static final long serialVersionUID = -3376647219081354320L;

	public RtpException()
	{
		super();
	}
		
	public RtpException( String message )
	{		
		super(message);
	}
			
	public RtpException( Throwable cause )
	{
		super(cause);
	}
		
	public RtpException( String message , Throwable cause )
	{		
		super(message, cause);
	}
	
}
