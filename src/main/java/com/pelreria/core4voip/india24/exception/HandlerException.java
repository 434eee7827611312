package com.pelreria.core4voip.india24.exception;

/**
 * Thrown by the handlers when a request can't be built or a reply is refused; the message is
 * shown to the user.
 */
public class HandlerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HandlerException(String message)
	{
		super(message);
	}

	public HandlerException(Throwable cause)
	{
		super(cause);
	}
}
