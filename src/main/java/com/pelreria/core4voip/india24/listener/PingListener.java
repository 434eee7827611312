package com.pelreria.core4voip.india24.listener;

/**
 * @description KeepAlive timer event
 */
public interface PingListener {
	/**
	 * Called each time the keep-alive timer fires.
	 */
	void doPing();
}
