// Stand-in for the service's own servers (auth gateway, VPN/tunnel server, SIP server), on 127.0.0.1
// only, for the tests and the launcher: see the class comment.
package com.pelreria.core4voip.india24.standin;

import com.pelreria.core4voip.india24.util.Const;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the service's own servers, which can't be had here: the auth gateway (UDP, and TCP
 * with FTcpSocket's 2-byte length prefix, on Const.AUTH_PORTS[0]), the VPN/tunnel server (INFO,
 * handshake, ping, tunnel) and the SIP server behind the tunnel (digest registrar and a callee that
 * answers every call and echoes its audio). It binds 127.0.0.1 only, knows one account (operator
 * code 213 with the user and password given to it) and speaks what AuthHandler, VpnHandler,
 * SipHandler and ActivityController send and parse. A test fixture, not a server to deploy.
 *
 * Rule for refused calls: a dialled number of exactly three digits from 400 to 699 is refused with
 * that SIP status (486 Busy Here, 404 Not Found, ...).
 *
 * Run alone: java ...StandInServer [user [password]]; it serves until killed.
 */
public class StandInServer
{
	public static final int OP_CODE = 213;
	public static final String BRAND = "India24";
	public static final String FOOTER = "www.india24.example";
	public static final String IVR = "1000";
	public static final String REALM = "india24.standin";

	// AuthHandler's key and the placeholder of VpnHandler.getTestKey()
	static final byte[] AUTH_KEY = "YOUR_16_BYTE_KEY".getBytes(StandardCharsets.US_ASCII);
	static final byte[] VPN_KEY = "YOUR_16_BYTE_VPN".getBytes(StandardCharsets.US_ASCII);

	private static final String LOCAL = "127.0.0.1";
	private static final int VPN_SIP_PORT = 5070;
	private static final int VPN_RTP_PORT = 16000;
	private static final int MEDIA_PORT = 18000;

	private final String user;
	private final String password;
	private volatile String balance = "12.50";
	private volatile long ringMillis = 1000;
	private volatile boolean verbose = false;

	private InetAddress loopback;
	private DatagramSocket authUdp;
	private ServerSocket authTcp;
	private DatagramSocket vpnUdp;
	private DatagramSocket tunnelUdp;
	private int sipPort = -1;
	private ScheduledExecutorService timer;
	private volatile boolean running = false;

	private final SecureRandom random = new SecureRandom();
	private final AtomicInteger nextIndex = new AtomicInteger(1);
	private final AtomicInteger rtpPackets = new AtomicInteger();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final Map<String, SipCall> calls = new ConcurrentHashMap<String, SipCall>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final List<String> sipRequests = Collections.synchronizedList(new ArrayList<String>());
	private final List<Socket> tcpClients = Collections.synchronizedList(new ArrayList<Socket>());
	private final List<Thread> loops = new ArrayList<Thread>();

	/** One tunnel connection, made by a handshake. */
	private static final class Session
	{
		int index;
		int id;
		byte[] key;
		volatile SocketAddress sipPeer;
	}

	/** One call of the SIP server. */
	private static final class SipCall
	{
		Session session;
		Msg invite;
		String toTag;
		ScheduledFuture<?> answer;
		boolean answered;
		boolean ended;
	}

	public StandInServer(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer(args.length > 0 ? args[0] : "india24", 
				args.length > 1 ? args[1] : "secret");
		server.verbose = true;
		server.start();
		System.out.println("StandInServer: auth gateway " + LOCAL + ":" + server.getAuthPort() + " (udp+tcp), vpn " + 
				LOCAL + ":" + server.getVpnPort() + ", tunnel " + LOCAL + ":" + server.getTunnelPort() + 
				", account " + OP_CODE + "/" + server.user);
		Thread.currentThread().join();
	}

	//------------------------------------------------------------------------------------------//
	public synchronized void start() throws IOException
	{
		if (running) return;
		loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		int authPort = Const.AUTH_PORTS[0];
		try {
			authUdp = new DatagramSocket(new InetSocketAddress(loopback, authPort));
			authTcp = new ServerSocket();
			authTcp.setReuseAddress(true);
			authTcp.bind(new InetSocketAddress(loopback, authPort));
			vpnUdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
			tunnelUdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
			sipPort = pickSipPort();
		} catch (IOException e) {
			closeAll();
			throw e;
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "StandIn-timer"));
		running = true;
		loops.add(daemon(() -> udpLoop(authUdp, 0), "StandIn-auth-udp"));
		loops.add(daemon(this::tcpLoop, "StandIn-auth-tcp"));
		loops.add(daemon(() -> udpLoop(vpnUdp, 1), "StandIn-vpn"));
		loops.add(daemon(() -> udpLoop(tunnelUdp, 2), "StandIn-tunnel"));
		for (Thread t : loops) t.start();
	}

	public synchronized void stop()
	{
		running = false;
		if (timer != null) timer.shutdownNow();
		closeAll();
		// a socket closed while its thread waits in receive frees its port only when that thread
		// has left it, so a start() right after would not find the port free
		for (Thread t : loops) {
			try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		loops.clear();
		synchronized (tcpClients) {
			for (Socket s : tcpClients) {
				try { s.close(); } catch (IOException e) {}
			}
			tcpClients.clear();
		}
		sessions.clear();
		calls.clear();
	}

	public int getAuthPort() { return Const.AUTH_PORTS[0]; }
	public int getVpnPort() { return vpnUdp.getLocalPort(); }
	public int getTunnelPort() { return tunnelUdp.getLocalPort(); }

	/** The balance the gateway reports, e.g. "12.50" (at most 14 characters). */
	public void setBalance(String balance) { this.balance = balance; }

	/** How long a call rings (180) before the 200 OK; 1000 ms unless set. */
	public void setRingMillis(long ringMillis) { this.ringMillis = ringMillis; }

	/** The SIP requests that reached the SIP server, as received through the tunnel, oldest first. */
	public List<String> getSipRequests()
	{
		synchronized (sipRequests) {
			return new ArrayList<String>(sipRequests);
		}
	}

	/** How many RTP bundles were echoed back to the app. */
	public int getRtpPackets() { return rtpPackets.get(); }

	//------------------------------------------------------------------------------------------//
	private static Thread daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void closeAll()
	{
		if (authUdp != null) authUdp.close();
		if (vpnUdp != null) vpnUdp.close();
		if (tunnelUdp != null) tunnelUdp.close();
		if (authTcp != null) {
			try { authTcp.close(); } catch (IOException e) {}
		}
	}

	/** A free port whose text does not begin with VPN_SIP_PORT's (SipHandler matches by text). */
	private int pickSipPort() throws IOException
	{
		for (int i = 0; i < 20; i++) {
			DatagramSocket probe = new DatagramSocket(new InetSocketAddress(loopback, 0));
			int port = probe.getLocalPort();
			probe.close();
			if (!String.valueOf(port).startsWith(String.valueOf(VPN_SIP_PORT))) return port;
		}
		throw new IOException("no free SIP port");
	}

	private void log(String text)
	{
		if (verbose) System.out.println("StandIn: " + text);
	}

	private void udpLoop(DatagramSocket socket, int kind)
	{
		while (running) {
			DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
			try {
				socket.receive(p);
			} catch (IOException e) {
				if (socket.isClosed()) return;
				continue;
			}
			try {
				byte[] data = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
				if (kind == 0) {
					byte[] reply = gateway(data, (InetSocketAddress) p.getSocketAddress());
					if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
				else if (kind == 1) {
					vpn(data, (InetSocketAddress) p.getSocketAddress());
				}
				else {
					tunnel(data, p.getSocketAddress());
				}
			} catch (Throwable t) {
				log("dropped a packet: " + t);
			}
		}
	}

	private void tcpLoop()
	{
		while (running) {
			final Socket s;
			try {
				s = authTcp.accept();
			} catch (IOException e) {
				if (authTcp.isClosed()) return;
				continue;
			}
			tcpClients.add(s);
			daemon(() -> {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					while (running) {
						int len = in.readUnsignedShort();
						if (len == 0) continue;
						byte[] data = new byte[len];
						in.readFully(data);
						byte[] reply = gateway(data, (InetSocketAddress) s.getRemoteSocketAddress());
						if (reply == null) continue;
						out.writeShort(reply.length);
						out.write(reply);
						out.flush();
					}
				} catch (Throwable t) {
				} finally {
					tcpClients.remove(s);
					try { s.close(); } catch (IOException e) {}
				}
			}, "StandIn-auth-tcp-client").start();
		}
	}

	//------------------------------------------------------------------------------------------//
	// Crypto: AES/ECB/NoPadding as FAESEncryptor/FAESDecryptor, but padding replies with non-zero
	// bytes (the app's decryptor strips every trailing zero) and decrypting without stripping.

	private static byte[] aes(boolean encrypt, byte[] key, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(data, 0, data.length - data.length % 16);
	}

	/** Pads to whole 16-byte blocks, and to at least min bytes, with padByte. */
	private static byte[] pad(byte[] data, byte padByte, int min)
	{
		byte[] out = new byte[((Math.max(data.length, min) + 15) / 16) * 16];
		System.arraycopy(data, 0, out, 0, data.length);
		Arrays.fill(out, data.length, out.length, padByte);
		return out;
	}

	private byte[] randomLetters(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) ('A' + random.nextInt(26));
		return b;
	}

	private static String md5(String text) throws Exception
	{
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	//------------------------------------------------------------------------------------------//
	// Auth gateway: "*getauthInfo|[prefix,]opCode|...#" and "*Balance|[prefix,]opCode|imei|user|...#"

	private byte[] gateway(byte[] request, InetSocketAddress from) throws Exception
	{
		if (request.length < 16 || request.length % 16 != 0) return null;
		String text = new String(aes(false, AUTH_KEY, request), StandardCharsets.ISO_8859_1).trim();
		if (!text.startsWith("*")) return null;
		int end = text.indexOf('#');
		String[] f = text.substring(1, end < 0 ? text.length() : end).split("\\|", -1);
		if (f.length < 2) return null;
		String op = f[1].substring(f[1].lastIndexOf(',') + 1).trim();
		boolean known = op.equals(String.valueOf(OP_CODE));
		String reply;
		if (f[0].equals("getauthInfo")) {
			reply = known ? authReply(from) : "*WrongOpCode|Operator code " + op + " unknown#";
		}
		else if (f[0].equals("Balance") && known && f.length > 3 && f[3].equals(user)) {
			reply = "*" + balance + "#";
		}
		else {
			return null;
		}
		log("gateway " + f[0] + " from " + from + " -> " + reply);
		byte[] plain = reply.getBytes(StandardCharsets.ISO_8859_1);
		return aes(true, AUTH_KEY, pad(plain, (byte) ' ', 0));
	}

	/** The fields of AuthHandler.processAuth, by index. Field 15 (colour) stays empty: its '#' would end the reply. */
	private String authReply(InetSocketAddress from)
	{
		String[] f = new String[27];
		Arrays.fill(f, "");
		f[0] = LOCAL;
		f[1] = String.valueOf(getVpnPort());
		f[2] = LOCAL;
		f[3] = String.valueOf(sipPort);
		f[4] = LOCAL;
		f[5] = String.valueOf(getAuthPort());
		f[7] = BRAND;
		f[8] = FOOTER;
		f[9] = IVR;
		f[10] = "80";
		f[11] = "20";
		f[12] = "1";
		f[13] = "0";
		f[14] = "0";
		f[16] = "40000";
		f[17] = "0";
		f[18] = "0";
		byte[] a = from.getAddress().getAddress();
		if (a.length == 4) f[19] = String.valueOf(((a[0] & 0xffL) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff));
		f[20] = String.valueOf(from.getPort());
		f[26] = "0";
		StringBuilder sb = new StringBuilder("*");
		for (int i = 0; i < f.length; i++) sb.append(i > 0 ? "|" : "").append(f[i]);
		return sb.append('#').toString();
	}

	//------------------------------------------------------------------------------------------//
	// VPN server: [client key 16][AES(key, digit k, word shifted by k, ...)]

	private void vpn(byte[] data, InetSocketAddress from) throws Exception
	{
		if (data.length < 32 || data.length % 16 != 0) return;	// e.g. reconnectClients' 2-byte local port
		byte[] key = Arrays.copyOfRange(data, 0, 16);
		byte[] plain = aes(false, key, Arrays.copyOfRange(data, 16, data.length));
		int k = plain[0] - '0';
		if (k < 1 || k > 9) return;
		byte[] word = new byte[5];
		for (int i = 0; i < word.length; i++) word[i] = (byte) (plain[1 + i] - k);
		String w = new String(word, StandardCharsets.ISO_8859_1);
		byte[] reply;
		if (w.equals("INFO ")) {
			// exactly 16 bytes: the client's address and port as seen here
			byte[] out = randomLetters(16);
			byte[] a = from.getAddress().getAddress();
			System.arraycopy(a, 0, out, 0, 4);
			out[4] = (byte) (from.getPort() >> 8);
			out[5] = (byte) from.getPort();
			reply = aes(true, key, out);
		}
		else if (w.equals("PING ")) {
			reply = aes(true, key, randomLetters(16));
		}
		else if (w.startsWith("4.9")) {
			reply = aes(true, VPN_KEY, handshake());
		}
		else {
			return;
		}
		log("vpn " + w.trim() + " from " + from);
		vpnUdp.send(new DatagramPacket(reply, reply.length, from));
	}

	/** 48 bytes as VpnHandler.processHandshake reads them, for a new session. */
	private byte[] handshake()
	{
		Session s = new Session();
		s.index = nextIndex.getAndIncrement() & 0xffff;
		s.id = 1 + random.nextInt(0x7ffe);
		s.key = randomLetters(16);
		sessions.put(s.index, s);
		int[] words = { getTunnelPort(), getTunnelPort(), VPN_RTP_PORT, VPN_RTP_PORT + 1, VPN_SIP_PORT, s.id };
		byte[] out = new byte[48];
		Arrays.fill(out, (byte) 'P');
		System.arraycopy(s.key, 0, out, 0, 16);
		int pos = 16;
		for (int w : words) {
			out[pos++] = (byte) (w >> 8);
			out[pos++] = (byte) w;
		}
		out[pos++] = 0;		// skipped by the client
		out[pos++] = 10;	// rtpQueueMax
		out[pos++] = 15;	// rtpDropMax
		out[pos++] = (byte) (s.index >> 8);
		out[pos++] = (byte) s.index;
		return out;
	}

	//------------------------------------------------------------------------------------------//
	// Tunnel: [connIndex 2][AES(tunnelKey, sessionID 2, packetID 2, type<<4|len>>8, len, data)]

	private void tunnel(byte[] data, SocketAddress from) throws Exception
	{
		if (data.length < 18 || (data.length - 2) % 16 != 0) return;
		Session s = sessions.get(((data[0] & 0xff) << 8) | (data[1] & 0xff));
		if (s == null) return;
		byte[] plain = aes(false, s.key, Arrays.copyOfRange(data, 2, data.length));
		if ((((plain[0] & 0xff) << 8) | (plain[1] & 0xff)) != s.id) return;
		int type = (plain[4] & 0xff) >> 4;
		int len = Math.min(((plain[4] & 0x0f) << 8) | (plain[5] & 0xff), plain.length - 6);
		switch (type) {
		case 4:
			s.sipPeer = from;
			break;
		case 1:
			s.sipPeer = from;
			sip(s, new String(plain, 6, len, StandardCharsets.ISO_8859_1));
			break;
		case 6:
			// the SIP server's callee echoes the caller's RTP bundle as it came
			rtpPackets.incrementAndGet();
			send(s, from, 6, Arrays.copyOfRange(plain, 6, 6 + len));
			break;
		}
	}

	/** [type<<12 | length][data] under the tunnel key, padded non-zero to more than 16 bytes. */
	private void send(Session s, SocketAddress to, int type, byte[] data) throws Exception
	{
		if (to == null) return;
		byte[] plain = new byte[2 + data.length];
		plain[0] = (byte) ((type << 4) | ((data.length >> 8) & 0x0f));
		plain[1] = (byte) data.length;
		System.arraycopy(data, 0, plain, 2, data.length);
		// at least one pad byte (the app strips trailing zeros), and more than 16 bytes (a ping reply)
		byte[] out = aes(true, s.key, pad(plain, (byte) 0x55, Math.max(plain.length + 1, 17)));
		tunnelUdp.send(new DatagramPacket(out, out.length, to));
	}

	//------------------------------------------------------------------------------------------//
	// SIP server behind the tunnel

	/** A parsed SIP message: first line, headers in order (full names), body. */
	static final class Msg
	{
		private static final Map<String, String> COMPACT = new HashMap<String, String>();
		static {
			String[] c = { "v", "Via", "f", "From", "t", "To", "i", "Call-ID", "m", "Contact", 
					"l", "Content-Length", "c", "Content-Type" };
			for (int i = 0; i < c.length; i += 2) COMPACT.put(c[i], c[i + 1]);
		}
		String first;
		final List<String[]> headers = new ArrayList<String[]>();
		String body = "";

		Msg(String text)
		{
			int split = text.indexOf("\r\n\r\n");
			int skip = 4;
			if (split < 0) {
				split = text.indexOf("\n\n");
				skip = 2;
			}
			String head = split < 0 ? text : text.substring(0, split);
			String[] lines = head.split("\r?\n");
			first = lines[0].trim();
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i];
				if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
					String[] h = headers.get(headers.size() - 1);
					h[1] = h[1] + " " + line.trim();
					continue;
				}
				int colon = line.indexOf(':');
				if (colon <= 0) continue;
				String name = line.substring(0, colon).trim();
				if (COMPACT.containsKey(name.toLowerCase())) name = COMPACT.get(name.toLowerCase());
				headers.add(new String[] { name, line.substring(colon + 1).trim() });
			}
			if (split >= 0) {
				body = text.substring(split + skip);
				String cl = get("Content-Length");
				try {
					if (cl != null) body = body.substring(0, Math.min(body.length(), Integer.parseInt(cl.trim())));
				} catch (NumberFormatException e) {
				}
			}
		}

		String get(String name)
		{
			for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
			return null;
		}

		List<String> all(String name)
		{
			List<String> out = new ArrayList<String>();
			for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) out.add(h[1]);
			return out;
		}

		boolean isRequest() { return !first.startsWith("SIP/"); }
		String method() { return first.substring(0, first.indexOf(' ')); }

		/** The user part of the request URI: the dialled number of an INVITE. */
		String uriUser()
		{
			String uri = first.split(" ")[1];
			int colon = uri.indexOf(':');
			int at = uri.indexOf('@');
			return at > colon ? uri.substring(colon + 1, at) : "";
		}
	}

	private static boolean hasTag(String header)
	{
		return header != null && header.toLowerCase().contains(";tag=");
	}

	private String tag()
	{
		return Integer.toHexString(random.nextInt() | 0x10000000);
	}

	private String response(Msg req, int code, String reason, String toTag, String extra, String body)
	{
		StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
		// Via lines verbatim and named "Via:": SipHandler.processResponse rewrites them by that text
		for (String via : req.all("Via")) sb.append("Via: ").append(via).append("\r\n");
		String to = req.get("To");
		if (toTag != null && !hasTag(to)) to = to + ";tag=" + toTag;
		sb.append("From: ").append(req.get("From")).append("\r\n");
		sb.append("To: ").append(to).append("\r\n");
		sb.append("Call-ID: ").append(req.get("Call-ID")).append("\r\n");
		sb.append("CSeq: ").append(req.get("CSeq")).append("\r\n");
		if (extra != null) sb.append(extra);
		sb.append("Server: India24 stand-in\r\n");
		if (body != null) sb.append("Content-Type: application/sdp\r\n");
		sb.append("Content-Length: ").append(body == null ? 0 : body.length()).append("\r\n\r\n");
		if (body != null) sb.append(body);
		return sb.toString();
	}

	private void reply(Session s, Msg req, int code, String reason, String toTag, String extra, String body) throws Exception
	{
		log("sip " + req.method() + " -> " + code + " " + reason);
		send(s, s.sipPeer, 1, response(req, code, reason, toTag, extra, body).getBytes(StandardCharsets.ISO_8859_1));
	}

	private synchronized void sip(Session s, String text) throws Exception
	{
		Msg m = new Msg(text);
		if (!m.isRequest() || m.get("Call-ID") == null || m.get("CSeq") == null) return;
		sipRequests.add(text);
		String method = m.method();
		SipCall call = calls.get(m.get("Call-ID"));
		if (method.equals("REGISTER")) {
			register(s, m);
		}
		else if (method.equals("INVITE")) {
			invite(s, m, call);
		}
		else if (method.equals("CANCEL")) {
			reply(s, m, 200, "OK", call != null ? call.toTag : tag(), null, null);
			if (call != null && !call.answered && !call.ended) {
				call.ended = true;
				if (call.answer != null) call.answer.cancel(false);
				calls.remove(m.get("Call-ID"));
				reply(s, call.invite, 487, "Request Terminated", call.toTag, null, null);
			}
		}
		else if (method.equals("BYE")) {
			if (call != null) {
				call.ended = true;
				if (call.answer != null) call.answer.cancel(false);
				calls.remove(m.get("Call-ID"));
			}
			reply(s, m, 200, "OK", null, null, null);
		}
		else if (!method.equals("ACK")) {
			reply(s, m, 200, "OK", null, null, null);	// INFO (DTMF), OPTIONS, ...
		}
	}

	private String challenge()
	{
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder nonce = new StringBuilder();
		for (byte x : b) nonce.append(String.format("%02x", x & 0xff));
		nonces.add(nonce.toString());
		return "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n";
	}

	/** RFC 2617 MD5 digest of the account, with or without qop=auth, on a nonce issued here. */
	private boolean authorized(Msg m, String auth) throws Exception
	{
		Map<String, String> p = new HashMap<String, String>();
		Matcher x = Pattern.compile("([A-Za-z-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]+)").matcher(auth);
		while (x.find()) p.put(x.group(1).toLowerCase(), x.group(3) != null ? x.group(3) : x.group(2));
		String nonce = p.get("nonce");
		if (!user.equals(p.get("username")) || !REALM.equals(p.get("realm")) || nonce == null || !nonces.contains(nonce)) return false;
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(m.method() + ":" + p.get("uri"));
		String qop = p.get("qop");
		String expected = (qop == null) ? md5(ha1 + ":" + nonce + ":" + ha2) : 
			md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(p.get("response"));
	}

	/** 401 without credentials, 403 with wrong ones; true when the request may go on. */
	private boolean checkAuth(Session s, Msg m) throws Exception
	{
		String auth = m.get("Authorization");
		if (auth == null) auth = m.get("Proxy-Authorization");
		if (auth == null) {
			reply(s, m, 401, "Unauthorized", tag(), challenge(), null);
			return false;
		}
		if (!authorized(m, auth)) {
			reply(s, m, 403, "Forbidden", tag(), null, null);
			return false;
		}
		return true;
	}

	private void register(Session s, Msg m) throws Exception
	{
		if (!checkAuth(s, m)) return;
		int expires = 3600;
		String contact = m.get("Contact");
		Matcher x = Pattern.compile("expires=(\\d+)").matcher(contact == null ? "" : contact.toLowerCase());
		try {
			if (m.get("Expires") != null) expires = Integer.parseInt(m.get("Expires").trim());
			else if (x.find()) expires = Integer.parseInt(x.group(1));
		} catch (NumberFormatException e) {
		}
		String extra = "Expires: " + expires + "\r\n";
		if (contact != null && expires > 0) {
			extra = "Contact: " + contact + (contact.toLowerCase().contains("expires=") ? "" : ";expires=" + expires) + "\r\n" + extra;
		}
		reply(s, m, 200, "OK", tag(), extra, null);
	}

	private void invite(Session s, Msg m, SipCall call) throws Exception
	{
		if (hasTag(m.get("To"))) {
			// re-INVITE of an established call (hold / resume): no challenge, answer its SDP
			if (call == null) {
				reply(s, m, 481, "Call/Transaction Does Not Exist", null, null, null);
				return;
			}
			call.session = s;
			reply(s, m, 200, "OK", null, contact(m), sdp(m.body));
			return;
		}
		if (call != null) return;	// a retransmission of a call in progress
		if (!checkAuth(s, m)) return;
		final SipCall c = new SipCall();
		c.session = s;
		c.invite = m;
		c.toTag = tag();
		reply(s, m, 100, "Trying", null, null, null);
		String number = m.uriUser();
		if (number.matches("[4-6]\\d\\d")) {
			int code = Integer.parseInt(number);
			reply(s, m, code, reason(code), c.toTag, null, null);
			return;
		}
		calls.put(m.get("Call-ID"), c);
		reply(s, m, 180, "Ringing", c.toTag, contact(m), null);
		c.answer = timer.schedule(() -> answer(c), ringMillis, TimeUnit.MILLISECONDS);
	}

	private synchronized void answer(SipCall c)
	{
		if (c.ended || !running) return;
		c.answered = true;
		try {
			reply(c.session, c.invite, 200, "OK", c.toTag, contact(c.invite), sdp(c.invite.body));
		} catch (Throwable t) {
			log("answer failed: " + t);
		}
	}

	private String contact(Msg invite)
	{
		return "Contact: <sip:" + invite.uriUser() + "@" + LOCAL + ":" + sipPort + ">\r\n";
	}

	private static String reason(int code)
	{
		switch (code) {
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 480: return "Temporarily Unavailable";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 503: return "Service Unavailable";
		case 603: return "Decline";
		default: return "Refused";
		}
	}

	/** G.729 (payload 18) answer; a sendonly offer (hold) is answered recvonly. */
	private String sdp(String offer)
	{
		String dir = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=inactive") ? "inactive" : "sendrecv";
		return "v=0\r\n" + 
				"o=standin 1 " + (System.currentTimeMillis() / 1000) + " IN IP4 " + LOCAL + "\r\n" + 
				"s=India24 stand-in\r\n" + 
				"c=IN IP4 " + LOCAL + "\r\n" + 
				"t=0 0\r\n" + 
				"m=audio " + MEDIA_PORT + " RTP/AVP 18\r\n" + 
				"a=rtpmap:18 G729/8000\r\n" + 
				"a=ptime:20\r\n" + 
				"a=" + dir + "\r\n";
	}
}
