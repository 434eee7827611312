/*
 * Rewrites host:port text inside raw SIP messages so that addresses swap between server, private
 * and public endpoints, and pulls the quoted realm from responses. processRequest rewrites the
 * request line and the To, Via and Contact headers, and keeps the last REGISTER it produced.
 * processResponse rewrites Via and Contact and stores any realm found. In each header only the
 * first occurrence of its name is searched, and at most one replacement is made there. realm and
 * lastRegMsg persist between calls.
 */
package com.pelreria.core4voip.india24.handler;

/**
 * The Class SipHandler.
 */
public class SipHandler {

	/** The realm. */
	private String realm = null;

	/**
	 * Null until a REGISTER request passes through processRequest; it then holds the rewritten
	 * text.
	 */
	private String lastRegMsg = null;

	/**
	 * Instantiates a new sip handler.
	 */
	public SipHandler() {
		realm = "";
	}

	/**
	 * Gets the realm.
	 * 
	 * @return the realm
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * Sets the realm.
	 * 
	 * @param realm
	 *            the new realm
	 */
	public void setRealm(final String realm) {
		this.realm = realm;
	}

	public String getRegistrationMessage() {
		return lastRegMsg;
	}

	/**
	 * Process request.
	 * 
	 * @param message
	 *            the message
	 * @param privHost
	 *            the priv host
	 * @param privPort
	 *            the priv port
	 * @param pubHost
	 *            the pub host
	 * @param pubPort
	 *            the pub port
	 * @param server
	 *            the server
	 * @param port
	 *            the port
	 * @return the string, or null on failure
	 */
	public String processRequest(String message, final String privHost, final int privPort, final String pubHost, final int pubPort,
			final String server, final int port) {
		try {
			int pos = -1;
			int endPosHdr = -1;
			int end = -1;
			int len = 0;
			String partOld = null;
			String partNew = null;
			String subStr = null;
			// Search and replacement strings: privateIP is privHost:privPort, privateIPPriv is
			// server:pubPort, privateIPOrig is server:port and publicIP is pubHost:pubPort.
			final String privateIP = privHost + ":" + privPort;
			final String privateIPPriv = server + ":" + pubPort;
			final String privateIPOrig = server + ":" + port;
			final String publicIP = pubHost + ":" + pubPort;
			// Only text before the first "SIP/2.0", the request line, is searched; with server
			// "srv", port 5070, pubHost "pub" and pubPort 6000, "INVITE sip:bob@srv:5070 SIP/2.0"
			// becomes "INVITE sip:bob@pub:6000 SIP/2.0".
			pos = message.indexOf("SIP/2.0", 0);
			if (pos != -1) {
				subStr = message.substring(0, pos);
				if ((end = subStr.indexOf(privateIPOrig)) != -1) {
					len = privateIPOrig.length();
					partNew = publicIP;
					message = message.substring(0, end) + partNew + message.substring(end + len);
				}
			}
			String startHdr = "To:";
			pos = message.indexOf(startHdr);
			if (pos != -1) {
				// Code 13 is the carriage return, so the header runs to the end of its line, or to
				// the end of the message when there is no CR.
				endPosHdr = message.indexOf(13, pos);
				if (endPosHdr == -1) {
					endPosHdr = message.length();
				}
				subStr = message.substring(pos, endPosHdr);
				if ((end = subStr.indexOf(server)) != -1) {
					len = server.length();
					partNew = privHost;
					// end is relative to the header substring, so the header start is added to get
					// the position in the whole message.
					pos = pos + end;
					message = message.substring(0, pos) + partNew + message.substring(pos + len);
				}
			}
			startHdr = "Via:";
			pos = message.indexOf(startHdr);
			if (pos != -1) {
				endPosHdr = message.indexOf(13, pos);
				if (endPosHdr == -1) {
					endPosHdr = message.length();
				}
				subStr = message.substring(pos, endPosHdr);
				// Via tries three patterns in order and replaces only the first found:
				// server:pubPort becomes privHost:privPort, then server on the default SIP port
				// 5060 becomes privHost:privPort, then server:port becomes pubHost:pubPort.
				if ((end = subStr.indexOf(privateIPPriv)) != -1) {
					len = privateIPPriv.length();
					partNew = privateIP;
					pos = pos + end;
					message = message.substring(0, pos) + partNew + message.substring(pos + len);
				}
				else if ((end = subStr.indexOf(server + ":5060")) != -1) {
					partOld = server + ":5060";
					partNew = privateIP;
					len = partOld.length();
					pos = pos + end;
					message = message.substring(0, pos) + partNew + message.substring(pos + len);
				}
				else {
					partOld = privateIPOrig;
					partNew = publicIP;
					if ((end = subStr.indexOf(partOld)) != -1) {
						len = partOld.length();
						pos = pos + end;
						message = message.substring(0, pos) + partNew + message.substring(pos + len);
					}
				}
			}
			startHdr = "Contact:";
			pos = message.indexOf(startHdr);
			if (pos != -1) {
				endPosHdr = message.indexOf(13, pos);
				if (endPosHdr == -1) {
					endPosHdr = message.length();
				}
				subStr = message.substring(pos, endPosHdr);
				// Contact applies the first and third Via rules, without the 5060 case.
				if ((end = subStr.indexOf(privateIPPriv)) != -1) {
					len = privateIPPriv.length();
					partNew = privateIP;
					pos = pos + end;
					message = message.substring(0, pos) + partNew + message.substring(pos + len);
				}
				else if ((end = subStr.indexOf(privateIPOrig)) != -1) {
					len = privateIPOrig.length();
					partNew = publicIP;
					pos = pos + end;
					message = message.substring(0, pos) + partNew + message.substring(pos + len);
				}
			}
			// The method check ignores case and runs on the rewritten text, so lastRegMsg equals
			// the returned string.
			if (message.toLowerCase().startsWith("register ")) {
				lastRegMsg = message;
			}
			return message;
		}
		catch (final Throwable th) {
			// Any exception, such as a null message, yields null.
			return null;
		}
	}

	/**
	 * Process response.
	 * 
	 * @param str
	 *            the str
	 * @param dialerState
	 *            the dialer state
	 * @param username
	 *            the username
	 * @param orgHost
	 *            the org host
	 * @param orgPort
	 *            the org port
	 * @param privHost
	 *            the priv host
	 * @param privPort
	 *            the priv port
	 * @param ip
	 *            the ip
	 * @param port
	 *            the port
	 * @return the string
	 */
	public String processResponse(String str, final int dialerState, final String username, final String orgHost, final int orgPort,
			final String privHost, final int privPort, final String ip, final int port) {
		try {
			int pos = -1;
			int start = -1;
			int end = -1;
			int len = 0;
			String res = null;
			String part = null;
			// In responses publicIP pairs ip with privPort, while newIP pairs ip with port.
			final String publicIP = ip + ":" + privPort;
			final String publicIP2 = privHost + ":" + privPort;
			final String orgIP = orgHost + ":" + orgPort;
			final String newIP = ip + ":" + port;
			String startHdr = "Via:";
			pos = str.indexOf(startHdr);
			if (pos != -1) {
				start = pos;
				pos = str.indexOf(13, pos);
				if (pos == -1) {
					pos = str.length();
				}
				res = str.substring(start, pos);
				// orgHost:orgPort becomes ip:privPort, or failing that privHost:privPort becomes
				// ip:port.
				if ((end = res.indexOf(orgIP)) != -1) {
					len = orgIP.length();
					part = publicIP;
					pos = start + end;
					str = str.substring(0, pos) + part + str.substring(pos + len);
				}
				else if ((end = res.indexOf(publicIP2)) != -1) {
					len = publicIP2.length();
					part = newIP;
					pos = start + end;
					str = str.substring(0, pos) + part + str.substring(pos + len);
				}
			}
			final String ContactHdr = "Contact:";
			pos = str.indexOf(ContactHdr);
			if (pos != -1) {
				start = pos;
				pos = str.indexOf(13, pos);
				if (pos == -1) {
					pos = str.length();
				}
				res = str.substring(start, pos);
				if ((end = res.indexOf(orgIP)) != -1) {
					len = orgIP.length();
					part = publicIP;
					pos = start + end;
					str = str.substring(0, pos) + part + str.substring(pos + len);
				}
			}
			int index = str.indexOf("realm");
			// A match at index 0 counts as not found; the next spelling is tried only when the
			// earlier one is missing.
			if ((index <= 0) && ((index = str.indexOf("Realm")) <= 0)) {
				index = str.indexOf("REALM");
			}
			if (index > 0) {
				final int startPos = str.indexOf('\"', index);
				final int endPos = str.indexOf('\"', startPos + 1);
				// When a quote is missing both checks fail and realm keeps its old value; from
				// 'Digest realm="voip", nonce="x"' the realm becomes voip.
				if ((startPos > index) && (endPos > startPos)) {
					setRealm(str.substring(startPos + 1, endPos));
				}
			}
			return str;
		}
		catch (final Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets the c seq.
	 * 
	 * @param message
	 *            the message
	 * @return the c seq
	 */
	public String getCSeq(final String message) {
		String res = "";
		try {
			// Returns the whole header line including its name, such as "CSeq: 2 REGISTER", or an
			// empty string when it is absent or the message is null.
			int start = message.indexOf("CSeq:");
			if (start != -1) {
				int end = message.indexOf(13, start);
				if (end == -1) {
					end = message.length();
				}
				res = message.substring(start, end);
			}
		}
		catch (final Throwable th) {
		}
		return res;
	}

}
