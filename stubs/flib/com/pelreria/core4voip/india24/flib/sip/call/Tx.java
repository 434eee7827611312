// Stand-in written for this project, replacing the bundled SIP stack: a client transaction that sends its
// request, resends it over UDP (500 ms doubling up to 4 s) until an answer, and gives up after 32 s.
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;

import java.util.TimerTask;

final class Tx
{
	final String method;
	final int cseq;
	final String branch;
	final String uri;
	final String type;
	final String body;
	final boolean auth;
	final String text;
	/** A response arrived; for an INVITE this also ends the 32 s timeout. */
	volatile boolean answered = false;
	/** A final response arrived, or the timeout. */
	volatile boolean done = false;
	private TimerTask task = null;

	Tx(String method, int cseq, String branch, String uri, String type, String body, boolean auth, String text)
	{
		this.method = method;
		this.cseq = cseq;
		this.branch = branch;
		this.uri = uri;
		this.type = type;
		this.body = body;
		this.auth = auth;
		this.text = text;
	}

	void start(final SipProvider provider, final Runnable onTimeout)
	{
		provider.sendMessage(text);
		task = new TimerTask()
		{
			private long start = System.currentTimeMillis();
			private long next = 500;
			private long interval = 500;

			@Override
			public void run()
			{
				try
				{
					long t = System.currentTimeMillis() - start;
					if (done || (answered && method.equals("INVITE")))
						cancel();
					else if (t >= 32000)
					{
						cancel();
						done = true;
						onTimeout.run();
					}
					else if (!answered && t >= next)
					{
						provider.sendMessage(text);
						interval = Math.min(interval * 2, 4000);
						next += interval;
					}
				}
				catch (Throwable th)
				{
					th.printStackTrace();
				}
			}
		};
		Sip.TIMER.schedule(task, 100, 100);
	}

	void stop()
	{
		done = true;
		if (task != null)
			task.cancel();
	}
}
