/*
 * Declares a checked subtype of RtpException that adds only the four standard message and cause
 * constructors, so any handler for RtpException also catches it.
 */
package com.pelreria.core4voip.india24.base.exception;

public class RtpHeaderException extends RtpException
{

	private static final long serialVersionUID = 2914606944636953993L;

	public RtpHeaderException()
	{
		super();
	}
		
	public RtpHeaderException( String message )
	{		
		super(message);
	}
			
	public RtpHeaderException(Throwable cause)
	{
		super(cause);
	}
		
	public RtpHeaderException(String message , Throwable cause)
	{		
		super(message, cause);
	}
	
}
