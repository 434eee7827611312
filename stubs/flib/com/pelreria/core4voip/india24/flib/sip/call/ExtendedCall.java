// Stand-in written for this project, replacing the bundled SIP stack's ExtendedCall: an outgoing call over
// UDP (INVITE, ACK, CANCEL, BYE, INFO, re-INVITE) answering one 401/407 challenge per request with digest credentials.
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.address.NameAddress;
import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProviderListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives one outgoing SIP call over the given SipProvider. call sends the INVITE, info and the
 * Message overload of call add requests, and hangup sends CANCEL before a 2xx and BYE after; each
 * request is kept as a Tx keyed by Via branch and method. received drops messages with another
 * Call-ID, answers incoming requests, and matches responses to their Tx. It resends once with
 * digest credentials on 401/407 and reports results to the CallListenerAdapter only after leaving
 * the lock. close stops all transactions and detaches the receiver; a timeout of the INVITE or of
 * a BYE ends the call.
 */
public class ExtendedCall extends Call
{
	private static final int TRYING = 1, PROGRESS = 2, RINGING = 3, ACCEPTED = 4, REFUSED = 5, CLOSED = 6;

	private SipProvider provider;
	private NameAddress from;
	private String user;
	private String realm;
	private String passwd;
	private CallListenerAdapter listener;
	private String callId;
	private String localTag = Sip.random();
	private String remoteTag = null;
	private String target;
	private String toHdr;
	private String fromHdr;
	private String contactHdr;
	private int cseq = 0;
	/** The first INVITE, or its resend with credentials. */
	private Tx invite = null;
	private Map<String, Tx> txs = new HashMap<String, Tx>();
	private boolean established = false;
	private boolean ending = false;
	private boolean closed = false;
	private String remoteSdp = null;
	/** CSeq of the latest 2xx to an INVITE, -1 before any. */
	private int ackCseq = -1;
	private SipProviderListener receiver = new SipProviderListener()
	{
		@Override
		public void onReceivedMessage(SipProvider p, Message msg)
		{
			received(msg);
		}
	};

	public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd,
			CallListenerAdapter listener)
	{
		this.provider = provider;
		this.from = from;
		this.user = user;
		this.realm = realm;
		this.passwd = passwd;
		this.listener = listener;
		callId = Sip.random() + "@" + provider.getViaAddress();
		provider.addSipProviderListener(receiver);
	}

	/** Sends the INVITE to callee, with sdp as its body. */
	public synchronized void call(NameAddress callee, NameAddress from, String sdp)
	{
		if (from != null)
			this.from = from;
		target = Sip.uri(callee.toString());
		toHdr = callee.toString();
		fromHdr = this.from + ";tag=" + localTag;
		contactHdr = "<sip:" + ((user != null) ? user + "@" : "") + provider.getViaAddress() + ":" + provider.getPort() + ">";
		invite = send("INVITE", "application/sdp", sdp, null);
	}

	/** Re-INVITEs the established call with the text of sdp as its body. */
	public synchronized void call(Message sdp)
	{
		if (established && !ending && !closed)
			send("INVITE", "application/sdp", sdp.toString(), null);
	}

	/** Sends an INFO with that body as application/dtmf-relay. */
	public synchronized void info(String body)
	{
		if (invite != null && !ending && !closed)
			send("INFO", "application/dtmf-relay", body, null);
	}

	/** CANCEL before an answer, BYE after. */
	public synchronized void hangup()
	{
		if (invite == null || ending || closed)
			return;
		ending = true;
		if (established)
		{
			send("BYE", null, null, null);
			return;
		}
		String text = Sip.request(provider, "CANCEL", invite.uri, invite.branch, fromHdr, toHdr, callId, invite.cseq,
				null, null, null, null);
		start(new Tx("CANCEL", invite.cseq, invite.branch, invite.uri, null, null, true, text));
	}

	@Override
	public synchronized String getRemoteSessionDescriptor()
	{
		return remoteSdp;
	}

	@Override
	public synchronized void ackWithAnswer(String sdp)
	{
		if (ackCseq < 0)
			return;
		provider.sendMessage(Sip.request(provider, "ACK", target, "z9hG4bK" + Sip.random(), fromHdr, toHdr + ";tag=" + remoteTag,
				callId, ackCseq, null, null, "application/sdp", sdp));
	}

	private Tx send(String method, String type, String body, String credentials)
	{
		boolean tag = remoteTag != null && (established || !method.equals("INVITE"));
		String branch = "z9hG4bK" + Sip.random();
		String text = Sip.request(provider, method, target, branch, fromHdr, toHdr + (tag ? ";tag=" + remoteTag : ""), callId,
				++cseq, method.equals("INVITE") ? contactHdr : null, credentials, type, body);
		return start(new Tx(method, cseq, branch, target, type, body, credentials != null, text));
	}

	private Tx start(final Tx t)
	{
		txs.put(t.branch + " " + t.method, t);
		t.start(provider, new Runnable()
		{
			@Override
			public void run()
			{
				timeout(t);
			}
		});
		return t;
	}

	private void close()
	{
		closed = true;
		for (Tx t : txs.values())
			t.stop();
		provider.removeSipProviderListener(receiver);
	}

	private void timeout(Tx t)
	{
		synchronized (this)
		{
			if (closed || (t != invite && !t.method.equals("BYE")))
				return;
			close();
		}
		if (t == invite && !ending)
			listener.onCallTimeout(this);
		else
			listener.onCallClosed(this, null);
	}

	private void received(Message msg)
	{
		String text = msg.toString();
		if (!callId.equals(Sip.header(text, "Call-ID", "i")))
			return;
		int code = Sip.code(msg);
		if (code == 0)
		{
			request(msg, text);
			return;
		}
		int ev = 0;
		String contact = null;
		String reason = null;
		synchronized (this)
		{
			Message.CSeqHeader cs = msg.getCSeqHeader();
			Tx t = txs.get(Sip.param(Sip.header(text, "Via", "v"), "branch") + " " + ((cs != null) ? cs.getMethod() : ""));
			if (t == null)
				return;
			boolean first = !t.done;
			t.answered = true;
			String tag = Sip.param(Sip.header(text, "To", "t"), "tag");
			if (code < 200)
			{
				if (t != invite || !first || established || ending)
					return;
				if (tag != null && code > 100)
					remoteTag = tag;
				keepSdp(text);
				ev = (code == 100) ? TRYING : (code == 180) ? RINGING : PROGRESS;
			}
			else if (t.method.equals("INVITE") && code < 300)
			{
				t.stop();
				remoteTag = tag;
				contact = Sip.header(text, "Contact", "m");
				if (contact != null)
					target = Sip.uri(contact);
				keepSdp(text);
				ackCseq = t.cseq;
				if (closed || ending)
				{
					// answered after our CANCEL or BYE: acknowledge, and end it if it was never up
					ackWithAnswer(null);
					if (!established && !closed)
					{
						established = true;
						send("BYE", null, null, null);
					}
					return;
				}
				established = true;
				ev = ACCEPTED;
			}
			else
			{
				t.stop();
				if (t.method.equals("INVITE"))
					provider.sendMessage(Sip.request(provider, "ACK", t.uri, t.branch, fromHdr, Sip.header(text, "To", "t"),
							callId, t.cseq, null, null, null, null));
				if (!first)
					return;
				if ((code == 401 || code == 407) && !t.auth && passwd != null)
				{
					String credentials = Sip.authorization(text, code, t.method, t.uri, user, realm, passwd);
					if (credentials != null)
					{
						Tx n = send(t.method, t.type, t.body, credentials);
						if (t == invite)
							invite = n;
						return;
					}
				}
				if (closed || (t != invite && !t.method.equals("BYE")))
					return;
				close();
				reason = Sip.result(text);
				reason = reason.substring(reason.indexOf(' ') + 1);
				ev = (t == invite && !ending) ? REFUSED : CLOSED;
			}
		}
		switch (ev)
		{
		case TRYING:
			listener.onCallTrying(this, msg);
			break;
		case PROGRESS:
			listener.onCallProgress(this, msg);
			break;
		case RINGING:
			listener.onCallRinging(this, msg);
			break;
		case ACCEPTED:
			listener.onCallAccepted(this, contact, msg);
			break;
		case REFUSED:
			listener.onCallRefused(this, reason, msg);
			break;
		case CLOSED:
			listener.onCallClosed(this, msg);
			break;
		}
	}

	private void keepSdp(String text)
	{
		String body = Sip.body(text);
		if (body.trim().length() > 0)
			remoteSdp = body;
	}

	/** A BYE is answered 200 and reported; other requests but ACK get 501. */
	private void request(Message msg, String text)
	{
		String method = text.substring(0, Math.max(0, text.indexOf(' ')));
		if (method.equals("ACK"))
			return;
		if (!method.equals("BYE"))
		{
			provider.sendMessage(Sip.response(text, 501, "Not Implemented"));
			return;
		}
		provider.sendMessage(Sip.response(text, 200, "OK"));
		synchronized (this)
		{
			if (closed)
				return;
			close();
		}
		listener.onCallBye(this, msg);
	}
}
