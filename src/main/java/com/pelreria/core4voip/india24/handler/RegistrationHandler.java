/*
 * Registers a SIP account and turns the registration client's callbacks into dialer state, the
 * last SIP status and an error message or code, kept on the shared ActivityController and
 * DataStore singletons. register builds a RegistrationClient and keeps it in regClient. The
 * success callback acts only when it comes from that kept client. The failure callback records
 * status and error for any client, but halts and clears only the kept one.
 */
package com.pelreria.core4voip.india24.handler;

import com.pelreria.core4voip.india24.controller.ActivityController;
import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;
import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.call.RegistrationClient;
import com.pelreria.core4voip.india24.flib.sip.call.RegistrationClientListener;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.util.Const;
import com.pelreria.core4voip.india24.util.DataStore;

/**
 * The Class RegistrationHandler.
 */
public class RegistrationHandler implements RegistrationClientListener {

	private DataStore dStore = null;

	private ActivityController controller = null;

	private SipProvider provider = null;

	/**
	 * Client from the latest register call; it is null before any register, after release, after a
	 * 200 to an unregister, and after a failure reported by it.
	 */
	private RegistrationClient regClient = null;

	/**
	 * Instantiates a new registration handler.
	 * 
	 * @param provider
	 *            the provider
	 */
	public RegistrationHandler(final SipProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("Provider : null");
		}
		this.provider = provider;
		dStore = DataStore.getInstance();
		controller = ActivityController.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelreria.core4voip.india24.flib.sip.call.RegistrationClientListener#
	 * onRegistrationSuccess(com.pelreria.core4voip.india24.flib.sip.call.Registration
	 * Client, com.pelreria.core4voip.india24.flib.sip.address.NameAddress,
	 * com.pelreria.core4voip.india24.flib.sip.address.NameAddress, java.lang.String)
	 */
	@Override
	public void onRegistrationSuccess(final RegistrationClient client, final NameAddress target, final NameAddress contact,
			final String result) {
		// Callbacks from a client other than the kept one, or arriving after it was cleared, are
		// ignored here.
		if ((regClient != null) && regClient.equals(client)) {
			int status = -1;
			try {
				// The result text starts with the numeric status and a space, so "200 OK" yields
				// 200; a non-numeric code leaves status at -1, and nothing changes below.
				final String statusCode = result.substring(0, result.indexOf(' '));
				status = Integer.parseInt(statusCode);
				controller.setLastSipStatus(status);
			}
			catch (final NumberFormatException nfe) {
			}
			if (status == 200) {
				// Only a 200 changes state: while registering it marks the dialer registered, and
				// in reply to an unregister it marks it unregistered and drops the client.
				if (client.isRegistering()) {
					if (controller.getDialerState() != Const.E_REGISTERED) {
						controller.setDialerState(Const.E_REGISTERED);
					}
				}
				else {
					controller.setDialerState(Const.E_UNREGISTERED);
					regClient = null;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelreria.core4voip.india24.flib.sip.call.RegistrationClientListener#
	 * onRegistrationFailure(com.pelreria.core4voip.india24.flib.sip.call.RegistrationClient
	 * , com.pelreria.core4voip.india24.flib.sip.address.NameAddress,
	 * com.pelreria.core4voip.india24.flib.sip.address.NameAddress, java.lang.String)
	 */
	@Override
	public void onRegistrationFailure(final RegistrationClient client, final NameAddress target, final NameAddress contact,
			final String result) {
		int status = -1;
		boolean authErr = false;
		try {
			final String statusCode = result.substring(0, result.indexOf(' '));
			status = Integer.parseInt(statusCode);
			controller.setLastSipStatus(status);
		}
		catch (final Throwable th) {
		}
		// Only 403 counts as a credentials error, and timeOut receives false for it and true for
		// every other status.
		authErr = (status == 403);
		controller.timeOut(Const.ERR_SIP_FAILED, !authErr);
		// For example, "408 Request Timeout" gives 408 and the retry message, while a status below
		// 400, or -1 when parsing fails, sets the timeout error code instead.
		if (status >= 400) {
			if (status != 403) {
				dStore.setErrorMessage("Please Try Again");
			}
			else {
				dStore.setErrorMessage("Username/Pass Invalid");
			}
		}
		else {
			dStore.setErrorCode(Const.ERR_SIP_TIMEOUT);
		}
		if (regClient != null && regClient.equals(client)) {
			regClient.halt();
			regClient = null;
		}
	}

	/**
	 * Request to register
	 * 
	 * @param sipHost
	 *            the SIP server's host
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param vpnHost
	 *            the VPN server's host
	 * @param vpnPort
	 *            the VPN server's SIP port
	 * @param localHost
	 *            the local host
	 * @param localPort
	 *            the local relay port
	 */
	public void register(final String sipHost, final String username, final String password, final String vpnHost, final int vpnPort,
			final String localHost, final int localPort) {
		NameAddress targetName = new NameAddress(new SipURL(username, sipHost));
		NameAddress contactName = new NameAddress(new SipURL(username, sipHost));
		// create registrar
		regClient = new RegistrationClient(provider, null, targetName, contactName, username, null, password, this);
		// Registration uses the fixed timeout; results come back through the two callbacks above,
		// matched against the client kept here.
		regClient.register(Const.SIP_REGISTRATION_TIMEOUT);
	}

	/**
	 * Release objects
	 */
	public void release() {
		if (regClient != null) {
			regClient.halt();
			regClient = null;
		}
	}

	@Override
	public String toString() {
		return "RegistrationHandler";
	}

}
