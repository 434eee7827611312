/*
 * Declares a checked subtype of RtpException that adds only the four standard message and cause
 * constructors, so any handler for RtpException also catches it.
 */
package com.pelreria.core4voip.india24.base.exception;

public class RtpChunkException extends RtpException
{

	private static final long serialVersionUID = 9066767326280027486L;

	public RtpChunkException()
	{
		super();
	}
		
	public RtpChunkException( String message )
	{		
		super(message);
	}
			
	public RtpChunkException(Throwable cause)
	{
		super(cause);
	}
		
	public RtpChunkException(String message , Throwable cause)
	{		
		super(message, cause);
	}
	
}
