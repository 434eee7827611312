package com.pelreria.core4voip.india24.exception;

/**
 * Thrown by VpnHandler when a tunnel packet can't be packed or unpacked.
 */
public class TunnelException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TunnelException(String message)
	{
		super(message);
	}
}
