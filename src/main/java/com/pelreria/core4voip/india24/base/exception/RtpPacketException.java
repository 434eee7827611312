/*
 * Declares a checked subtype of RtpException that adds only the four standard message and cause
 * constructors, so any handler for RtpException also catches it.
 */
package com.pelreria.core4voip.india24.base.exception;

public class RtpPacketException extends RtpException
{

	private static final long serialVersionUID = -9077548649400470140L;

	public RtpPacketException()
	{
		super();
	}
		
	public RtpPacketException( String message )
	{		
		super(message);
	}
			
	public RtpPacketException(Throwable cause)
	{
		super(cause);
	}
		
	public RtpPacketException(String message , Throwable cause)
	{		
		super(message, cause);
	}
	
}
