// Stand-in written for this project, replacing the bundled SIP stack's Call: what a call listener may ask of its call.
package com.pelreria.core4voip.india24.flib.sip.call;

public abstract class Call
{
	Call()
	{
	}

	/** The SDP body of the latest response to an INVITE of the call that carried one, or null. */
	public abstract String getRemoteSessionDescriptor();

	/** Sends the ACK of the latest 2xx to an INVITE, with sdp as its body when not null. */
	public abstract void ackWithAnswer(String sdp);
}
