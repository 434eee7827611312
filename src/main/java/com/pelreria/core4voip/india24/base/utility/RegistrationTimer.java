/*
 * Asks the listener to renew its SIP registration on a daemon timer thread until release cancels
 * the timer.
 */
package com.pelreria.core4voip.india24.base.utility;

import java.util.Timer;
import java.util.TimerTask;

import com.pelreria.core4voip.india24.listener.SipListener;
import com.pelreria.core4voip.india24.util.Const;

/**
 * Renews the SIP registration every Const.SIP_REG_RENEW seconds until released.
 */
public class RegistrationTimer
{
	private Timer timer = new Timer("RegistrationTimer", true);

	public RegistrationTimer(final SipListener listener)
	{
		// Seconds become milliseconds in long arithmetic, and the first renewal comes one whole
		// period after construction, not at once.
		long period = Const.SIP_REG_RENEW * 1000L;
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				listener.renewRegistration();
			}
		}, period, period);
	}

	public void release()
	{
		timer.cancel();
	}
}
