// Stand-in written for this project, replacing the bundled SIP stack's RegistrationClient: sends REGISTER,
// answers one 401/407 challenge with digest credentials and reports the outcome.
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;
import com.pelreria.core4voip.india24.flib.sip.address.SipURL;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProviderListener;

public class RegistrationClient
{
	private SipProvider provider;
	private String registrar;
	private NameAddress target;
	private NameAddress contact;
	private String user;
	private String realm;
	private String passwd;
	private RegistrationClientListener listener;
	private String callId;
	private String fromTag = Sip.random();
	private int cseq = 0;
	private int expires = 0;
	private Tx tx = null;
	private SipProviderListener receiver = new SipProviderListener()
	{
		@Override
		public void onReceivedMessage(SipProvider p, Message msg)
		{
			received(msg);
		}
	};

	/** registrar null: the host of the target. */
	public RegistrationClient(SipProvider provider, SipURL registrar, NameAddress target, NameAddress contact,
			String user, String realm, String passwd, RegistrationClientListener listener)
	{
		this.provider = provider;
		this.target = target;
		this.contact = contact;
		this.user = user;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
		if (registrar != null)
			this.registrar = registrar.toString();
		else
		{
			String t = Sip.uri(target.toString());
			this.registrar = "sip:" + t.substring(t.indexOf('@') + 1);
		}
		callId = Sip.random() + "@" + provider.getViaAddress();
		provider.addSipProviderListener(receiver);
	}

	public synchronized void register(int expires)
	{
		this.expires = expires;
		send(null);
	}

	/** True when the latest register asked for expires above 0. */
	public boolean isRegistering()
	{
		return expires > 0;
	}

	public synchronized void halt()
	{
		if (tx != null)
			tx.stop();
		provider.removeSipProviderListener(receiver);
	}

	private void send(String credentials)
	{
		if (tx != null)
			tx.stop();
		String branch = "z9hG4bK" + Sip.random();
		String text = Sip.request(provider, "REGISTER", registrar, branch, target + ";tag=" + fromTag, target.toString(),
				callId, ++cseq, contact.toString(), "Expires: " + expires + "\r\n" + ((credentials != null) ? credentials : ""), null, null);
		final Tx t = new Tx("REGISTER", cseq, branch, registrar, null, null, credentials != null, text);
		tx = t;
		t.start(provider, new Runnable()
		{
			@Override
			public void run()
			{
				timeout(t);
			}
		});
	}

	private void timeout(Tx t)
	{
		synchronized (this)
		{
			if (t != tx)
				return;
		}
		listener.onRegistrationFailure(this, target, contact, "Timeout");
	}

	private void received(Message msg)
	{
		String text = msg.toString();
		int code = Sip.code(msg);
		String result;
		synchronized (this)
		{
			if (code == 0 || tx == null || tx.done || !callId.equals(Sip.header(text, "Call-ID", "i"))
					|| !tx.branch.equals(Sip.param(Sip.header(text, "Via", "v"), "branch")))
				return;
			tx.answered = true;
			if (code < 200)
				return;
			tx.stop();
			if ((code == 401 || code == 407) && !tx.auth && passwd != null)
			{
				String credentials = Sip.authorization(text, code, "REGISTER", registrar, user, realm, passwd);
				if (credentials != null)
				{
					send(credentials);
					return;
				}
			}
			result = Sip.result(text);
		}
		if (code < 300)
			listener.onRegistrationSuccess(this, target, contact, result);
		else
			listener.onRegistrationFailure(this, target, contact, result);
	}
}
