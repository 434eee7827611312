package com.pelreria.core4voip.india24.base.utility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pelreria.core4voip.india24.listener.TimerListener;

/**
 * One app-wide timer that ticks every listener every 200 ms with the milliseconds since it
 * started. removeTimerListener() takes one out; stop() ends it and drops the listeners; the
 * next listener starts it again.
 */
public final class FTimerScheduler
{
	private static final int TICK = 200;
	private static final List<TimerListener> listeners = new CopyOnWriteArrayList<TimerListener>();
	private static Timer timer = null;
	private static long startTime;

	public static synchronized void addTimerListener(TimerListener listener)
	{
		listeners.add(listener);
		if (timer != null) return;
		startTime = System.currentTimeMillis();
		timer = new Timer("FTimerScheduler", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				long time = System.currentTimeMillis() - startTime;
				for (TimerListener l : listeners) {
					try {
						l.onTickInMilli(time);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}, TICK, TICK);
	}

	public static synchronized void removeTimerListener(TimerListener listener)
	{
		listeners.remove(listener);
	}

	public static synchronized void stop()
	{
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		listeners.clear();
	}
}
