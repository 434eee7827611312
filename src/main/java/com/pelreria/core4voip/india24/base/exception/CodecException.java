/*
 * Declares the checked exception for codec failures, with the four standard message and cause
 * constructors. CodecNotFoundException extends it.
 */
package com.pelreria.core4voip.india24.base.exception;

public class CodecException extends Exception
{

	private static final long serialVersionUID = 4470264966918114572L;

	public CodecException()
	{
		super();
	}
		
	public CodecException( String message, Throwable cause )
	{		
		super(message, cause);
	}
		
	public CodecException( String message )
	{		
		super(message);
	}
		
	public CodecException( Throwable cause )
	{
		super(cause);
	}
	
}
