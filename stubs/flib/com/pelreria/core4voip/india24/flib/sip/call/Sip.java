// Stand-in written for this project, replacing the bundled SIP stack: text helpers of the call classes
// (header parsing, request and response formatting, MD5 digest credentials).
package com.pelreria.core4voip.india24.flib.sip.call;

import com.pelreria.core4voip.india24.flib.sip.message.Message;
import com.pelreria.core4voip.india24.flib.sip.provider.SipProvider;

import java.security.MessageDigest;
import java.util.Random;
import java.util.Timer;

final class Sip
{
	static final Timer TIMER = new Timer("SipTimer", true);
	private static final Random RANDOM = new Random();

	private Sip()
	{
	}

	static String random()
	{
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static int code(Message msg)
	{
		Message.StatusLine sl = msg.getStatusLine();
		return (sl != null) ? sl.getCode() : 0;
	}

	/** "404 Not Found" for "SIP/2.0 404 Not Found". */
	static String result(String msg)
	{
		int e = msg.indexOf('\n');
		return msg.substring(8, (e < 0) ? msg.length() : e).trim();
	}

	/** The header lines, without the start line, up to the blank line. */
	private static String[] head(String msg)
	{
		int e = msg.indexOf("\r\n\r\n");
		if (e < 0)
			e = msg.indexOf("\n\n");
		return ((e < 0) ? msg : msg.substring(0, e)).split("\r?\n");
	}

	private static boolean named(String line, String name, String compact)
	{
		int c = line.indexOf(':');
		if (c <= 0)
			return false;
		String n = line.substring(0, c).trim();
		return n.equalsIgnoreCase(name) || (compact != null && n.equalsIgnoreCase(compact));
	}

	/** The value of the first header of that name (or compact name), or null. */
	static String header(String msg, String name, String compact)
	{
		String[] lines = head(msg);
		for (int i = 1; i < lines.length; i++)
			if (named(lines[i], name, compact))
				return lines[i].substring(lines[i].indexOf(':') + 1).trim();
		return null;
	}

	static String body(String msg)
	{
		int e = msg.indexOf("\r\n\r\n");
		if (e >= 0)
			return msg.substring(e + 4);
		e = msg.indexOf("\n\n");
		return (e >= 0) ? msg.substring(e + 2) : "";
	}

	/** A parameter of a header value: tag, branch, or a digest field (quotes removed); null if absent. */
	static String param(String value, String name)
	{
		if (value == null)
			return null;
		String low = value.toLowerCase();
		int i = -1;
		while ((i = low.indexOf(name.toLowerCase() + "=", i + 1)) >= 0)
		{
			if (i == 0 || " \t,;".indexOf(low.charAt(i - 1)) >= 0)
				break;
		}
		if (i < 0)
			return null;
		i += name.length() + 1;
		if (i < value.length() && value.charAt(i) == '"')
			return value.substring(i + 1, value.indexOf('"', i + 1));
		int e = i;
		while (e < value.length() && ",; \t".indexOf(value.charAt(e)) < 0)
			e++;
		return value.substring(i, e);
	}

	/** The URI of a name-address or header value: "<sip:a@b>;tag=x" gives "sip:a@b". */
	static String uri(String value)
	{
		int s = value.indexOf('<');
		if (s >= 0)
			return value.substring(s + 1, value.indexOf('>', s));
		int e = value.indexOf(';');
		return ((e < 0) ? value : value.substring(0, e)).trim();
	}

	static String request(SipProvider provider, String method, String uri, String branch, String from, String to,
			String callId, int cseq, String contact, String extra, String type, String body)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" SIP/2.0\r\n");
		sb.append("Via: SIP/2.0/UDP ").append(provider.getViaAddress()).append(':').append(provider.getPort())
			.append(";branch=").append(branch).append("\r\n");
		sb.append("Max-Forwards: 70\r\n");
		sb.append("From: ").append(from).append("\r\n");
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(callId).append("\r\n");
		sb.append("CSeq: ").append(cseq).append(' ').append(method).append("\r\n");
		if (contact != null)
			sb.append("Contact: ").append(contact).append("\r\n");
		if (extra != null)
			sb.append(extra);
		return finish(sb, type, body);
	}

	/** A response to a request: its Via, From, To, Call-ID and CSeq headers, no body. */
	static String response(String req, int code, String reason)
	{
		StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		String[] lines = head(req);
		for (int i = 1; i < lines.length; i++)
		{
			if (named(lines[i], "Via", "v") || named(lines[i], "From", "f") || named(lines[i], "To", "t")
					|| named(lines[i], "Call-ID", "i") || named(lines[i], "CSeq", null))
				sb.append(lines[i]).append("\r\n");
		}
		return finish(sb, null, null);
	}

	private static String finish(StringBuilder sb, String type, String body)
	{
		if (body == null)
			body = "";
		if (type != null && body.length() > 0)
			sb.append("Content-Type: ").append(type).append("\r\n");
		try
		{
			sb.append("Content-Length: ").append(body.getBytes("UTF-8").length).append("\r\n\r\n");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return sb.append(body).toString();
	}

	/**
	 * The credentials header line answering the challenge of a 401 (WWW-Authenticate) or 407
	 * (Proxy-Authenticate) response, or null when it has no digest challenge.
	 */
	static String authorization(String resp, int code, String method, String uri, String user, String realm, String passwd)
	{
		String ch = header(resp, (code == 401) ? "WWW-Authenticate" : "Proxy-Authenticate", null);
		if (ch == null || !ch.regionMatches(true, 0, "Digest", 0, 6))
			return null;
		if (realm == null)
			realm = param(ch, "realm");
		String nonce = param(ch, "nonce");
		String opaque = param(ch, "opaque");
		String qop = param(ch, "qop");
		String ha1 = md5(user + ":" + realm + ":" + passwd);
		String ha2 = md5(method + ":" + uri);
		String s = ((code == 401) ? "Authorization" : "Proxy-Authorization") + ": Digest username=\"" + user
				+ "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"";
		boolean auth = false;
		if (qop != null)
			for (String q : qop.split(","))
				auth |= q.trim().equalsIgnoreCase("auth");
		if (auth)
		{
			String cnonce = random();
			s += md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\", algorithm=MD5, qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
		}
		else
			s += md5(ha1 + ":" + nonce + ":" + ha2) + "\", algorithm=MD5";
		if (opaque != null)
			s += ", opaque=\"" + opaque + "\"";
		return s + "\r\n";
	}

	private static String md5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
