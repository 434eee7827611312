package com.pelreria.core4voip.india24.listener;

/**
 * @description SIP registration renewal Listener
 */
public interface SipListener{
	/**
	 * Called when the SIP registration is due to be renewed.
	 */
	void renewRegistration();
}
