// Stand-in written for this project, replacing the bundled SIP stack's CallListenerAdapter: ExtendedCall's events, ignored by default.
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.message.Message;

public abstract class CallListenerAdapter
{
	/** 100 to the INVITE. */
	public void onCallTrying(Call call, Message resp)
	{
	}

	/** 183 (or another 1xx but 100 and 180) to the INVITE. */
	public void onCallProgress(Call call, Message resp)
	{
	}

	/** 180 to the INVITE. */
	public void onCallRinging(Call call, Message resp)
	{
	}

	/** 2xx to an INVITE or re-INVITE: the listener answers with call.ackWithAnswer. contact: its Contact header or null. */
	public void onCallAccepted(Call call, String contact, Message resp)
	{
	}

	/** 3xx-6xx to the INVITE; reason is the reason phrase. */
	public void onCallRefused(Call call, String reason, Message resp)
	{
	}

	/** The final response to our BYE (null if none came), or to an INVITE we cancelled. */
	public void onCallClosed(Call call, Message resp)
	{
	}

	/** No response to the INVITE within 32 s. */
	public void onCallTimeout(Call call)
	{
	}

	/** A BYE from the far end, already answered 200. */
	public void onCallBye(Call call, Message req)
	{
	}
}
