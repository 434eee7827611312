/*
 * Declares the checked exception that FCodecManager throws when it cannot build a codec by name.
 * Because it is a CodecException, a handler for either type catches it.
 */
package com.pelreria.core4voip.india24.base.exception;

public class CodecNotFoundException extends CodecException
{

	private static final long serialVersionUID = -2769745673459364455L;

	public CodecNotFoundException()
	{
		super();
	}
		
	public CodecNotFoundException( String message )
	{		
		super(message);
	}
			
	public CodecNotFoundException(Throwable cause)
	{
		super(cause);
	}
		
	public CodecNotFoundException(String message , Throwable cause)
	{		
		super(message, cause);
	}
	
}
