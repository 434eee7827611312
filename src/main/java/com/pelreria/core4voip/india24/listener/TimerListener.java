package com.pelreria.core4voip.india24.listener;

/**
 * @description Timer event listener
 */
public interface TimerListener {
	/**
	 * Called on each timer tick with a time value in milliseconds.
	 */
	void onTickInMilli(long milliSec);
}
