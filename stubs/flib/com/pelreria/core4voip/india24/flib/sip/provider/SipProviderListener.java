// Stand-in written for this project, replacing the bundled SIP stack: how the provider hands received messages to the clients.
package com.pelreria.core4voip.india24.flib.sip.provider;

import com.pelreria.core4voip.india24.flib.sip.message.Message;

public interface SipProviderListener
{
	public void onReceivedMessage(SipProvider provider, Message msg);
}
