package com.pelreria.core4voip.india24.client;

import java.net.SocketException;

import com.pelreria.core4voip.india24.base.net.FSocketListener;
import com.pelreria.core4voip.india24.base.net.FTcpSocket;
import com.pelreria.core4voip.india24.base.net.FUdpSocket;

public final class ClientFactory
{
	/** Type 1 gives a TCP client, any other type a UDP client. */
	public static FClient getClient(int type, FSocketListener listener) throws SocketException
	{
		return new FClient(type == 1 ? new FTcpSocket() : new FUdpSocket(), listener);
	}
}
