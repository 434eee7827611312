/*
 * Asks the listener to ping on a daemon timer thread until release cancels the timer.
 */
package com.pelreria.core4voip.india24.client;

import java.util.Timer;
import java.util.TimerTask;

import com.pelreria.core4voip.india24.listener.PingListener;
import com.pelreria.core4voip.india24.util.Const;

/**
 * Calls doPing every Const.PING_FIRE ms until released.
 */
public class PingClient
{
	private Timer timer = new Timer("PingClient", true);

	public PingClient(final PingListener listener)
	{
		// The first ping comes one PING_FIRE period after construction, and the pings then repeat
		// at that period.
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				listener.doPing();
			}
		}, Const.PING_FIRE, Const.PING_FIRE);
	}

	public void release()
	{
		timer.cancel();
	}
}
