// Stand-in written for this project, replacing the bundled SIP stack's RegistrationClientListener.
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;

public interface RegistrationClientListener
{
	/** result is the status, e.g. "200 OK". */
	public void onRegistrationSuccess(RegistrationClient client, NameAddress target, NameAddress contact, String result);

	/** result is the status, e.g. "403 Forbidden", or "Timeout". */
	public void onRegistrationFailure(RegistrationClient client, NameAddress target, NameAddress contact, String result);
}
