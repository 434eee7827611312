/*
 * Drives SipHandler and RtpHandler directly, without an Android runtime. The SIP tests pass every
 * message through processRequest or processResponse with one fixed set of VPN, SIP-server and
 * local addresses and ports. They assert the exact rewritten text and what the handler keeps: the
 * last REGISTER, the realm and the CSeq line. The RTP tests feed 160-byte frames to preparePacket
 * and hand-built packets to processPacket, and compare the results with separate G.729 Encoder and
 * Decoder instances run on the same inputs in the same order.
 */
package com.pelreria.core4voip.india24.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.pelreria.core4voip.india24.base.exception.RtpPacketException;
import com.pelreria.core4voip.india24.base.utility.FRtpPacket;
import com.pelreria.core4voip.india24.flib.audio.g729.Decoder;
import com.pelreria.core4voip.india24.flib.audio.g729.Encoder;
import com.pelreria.core4voip.india24.handler.RtpHandler;
import com.pelreria.core4voip.india24.handler.SipHandler;
import com.pelreria.core4voip.india24.listener.AudioListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** SIP text rewriting between the local SIP stack and the VPN side, and RTP packet building and receiving. */
public class SipRtpRulesTest {
	// as ActivityController passes them: the VPN side, the SIP server (field 2, 3), this host and its relay
	private static final String VPN = "203.0.113.9", SIP = "198.51.100.20", LOCAL = "10.0.0.5";
	/**
	 * The ports are all distinct, so each port in an expected string shows which rewrite the
	 * handler chose.
	 */
	private static final int VPN_SIP = 5070, SIP_PORT = 5090, RELAY = 3456;

	/**
	 * Argument order: VPN address and port, SIP server address and port, then the local address
	 * and relay port.
	 */
	private static String request(SipHandler h, String msg) {
		return h.processRequest(msg, VPN, VPN_SIP, SIP, SIP_PORT, LOCAL, RELAY);
	}

	private static String response(SipHandler h, String msg) {
		// Passes 12 and a user name ahead of the same address arguments that request() uses.
		return h.processResponse(msg, 12, "alice", VPN, VPN_SIP, SIP, SIP_PORT, LOCAL, RELAY);
	}

	@Test
	public void registerGoesOutWithVpnAddressesAndItsResponseComesBackRestored() {
		SipHandler h = new SipHandler();
		String reg = "REGISTER sip:" + SIP + ":" + SIP_PORT + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + LOCAL + ":" + SIP_PORT + ";branch=z9hG4bK1;rport\r\n"
				+ "From: <sip:alice@" + SIP + ">;tag=1\r\n"
				+ "To: <sip:alice@" + SIP + ">\r\n"
				+ "Call-ID: c1@" + LOCAL + "\r\n"
				+ "CSeq: 1 REGISTER\r\n"
				+ "Contact: <sip:alice@" + LOCAL + ":" + SIP_PORT + ">\r\n\r\n";
		// Outgoing, the LOCAL:SIP_PORT forms in Via and Contact become VPN:VPN_SIP, while the
		// request URI, From and To that name the SIP server are unchanged. The rewritten text is
		// what the handler keeps as the registration message.
		String out = request(h, reg);
		assertEquals(reg.replace("UDP " + LOCAL + ":" + SIP_PORT, "UDP " + VPN + ":" + VPN_SIP)
				.replace("alice@" + LOCAL + ":" + SIP_PORT, "alice@" + VPN + ":" + VPN_SIP), out);
		assertEquals(out, h.getRegistrationMessage());

		// The challenge reuses the outgoing lines from Via to CSeq. Rewriting it back must turn
		// every VPN:VPN_SIP, the Contact's included, into LOCAL:SIP_PORT.
		String challenge = "SIP/2.0 401 Unauthorized\r\n"
				+ out.substring(out.indexOf("Via:"), out.indexOf("Contact:"))
				+ "WWW-Authenticate: Digest realm=\"india24.standin\", nonce=\"n1\", algorithm=MD5\r\n"
				+ "Contact: <sip:alice@" + VPN + ":" + VPN_SIP + ">;expires=60\r\n\r\n";
		String back = response(h, challenge);
		assertEquals(challenge.replace(VPN + ":" + VPN_SIP, LOCAL + ":" + SIP_PORT), back);
		// The realm comes from the quoted WWW-Authenticate value, and getCSeq returns the whole
		// CSeq line without its line end.
		assertEquals("india24.standin", h.getRealm());
		assertEquals("CSeq: 1 REGISTER", h.getCSeq(back));
	}

	@Test
	public void requestRewritingFallsBackToRelayAnd5060Forms() {
		SipHandler h = new SipHandler();
		// For a BYE at the relay port, LOCAL:RELAY in the request URI, Via and Contact becomes the
		// SIP server's address and port, while the bare LOCAL in To becomes VPN.
		String bye = "BYE sip:1000@" + LOCAL + ":" + RELAY + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + LOCAL + ":" + RELAY + ";branch=z9hG4bK2\r\n"
				+ "To: <sip:1000@" + LOCAL + ">;tag=9\r\n"
				+ "Contact: <sip:alice@" + LOCAL + ":" + RELAY + ">\r\n\r\n";
		assertEquals("BYE sip:1000@" + SIP + ":" + SIP_PORT + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + SIP + ":" + SIP_PORT + ";branch=z9hG4bK2\r\n"
				+ "To: <sip:1000@" + VPN + ">;tag=9\r\n"
				+ "Contact: <sip:alice@" + SIP + ":" + SIP_PORT + ">\r\n\r\n", request(h, bye));
		// A Via at LOCAL:5060 is rewritten to VPN:VPN_SIP, just like the SIP_PORT form.
		String ack = "ACK sip:1000@" + SIP + " SIP/2.0\r\nVia: SIP/2.0/UDP " + LOCAL + ":5060;branch=z9hG4bK3\r\n\r\n";
		assertEquals(ack.replace(LOCAL + ":5060", VPN + ":" + VPN_SIP), request(h, ack));
		// Only a REGISTER is kept as the registration message, and a null message comes back as
		// null.
		assertNull(h.getRegistrationMessage());
		assertNull(request(h, null));
	}

	@Test
	public void responseRewritingFallbackRealmVariantsAndCSeq() {
		SipHandler h = new SipHandler();
		// In responses, the SIP server's SIP:SIP_PORT Via becomes LOCAL:RELAY. The realm is also
		// read from Proxy-Authenticate, where the key is written "Realm".
		String ok = "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP " + SIP + ":" + SIP_PORT + ";branch=z9hG4bK4\r\n"
				+ "Proxy-Authenticate: Digest Realm=\"second\", nonce=\"n\"\r\n\r\n";
		assertEquals(ok.replace("UDP " + SIP + ":" + SIP_PORT, "UDP " + LOCAL + ":" + RELAY), response(h, ok));
		assertEquals("second", h.getRealm());
		// an unclosed quote leaves the realm as it was
		response(h, "SIP/2.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"broken\r\n\r\n");
		assertEquals("second", h.getRealm());
		assertNull(response(h, null));
		// getCSeq stops at the line end. A message with no CSeq line, or null, gives "".
		assertEquals("CSeq: 7 INVITE", h.getCSeq("SIP/2.0 180 Ringing\r\nCSeq: 7 INVITE\r\nTo: x\r\n"));
		assertEquals("", h.getCSeq("SIP/2.0 180 Ringing\r\n\r\n"));
		assertEquals("", h.getCSeq(null));
	}

	/**
	 * Collects each frame passed to playAudioData in arrival order and ignores recorded audio.
	 */
	static class Player implements AudioListener {
		final List<byte[]> played = new ArrayList<byte[]>();

		public void playAudioData(byte[] data) {
			played.add(data);
		}

		public void recordedAudioData(byte[] data) {
		}
	}

	/**
	 * 160 bytes, each odd byte set to level and each even byte to 0, so the test's frames differ
	 * from one another.
	 */
	private static byte[] pcm(int level) {
		byte[] b = new byte[160];
		for (int i = 0; i < 160; i += 2) b[i + 1] = (byte) level;
		return b;
	}

	@Test
	public void everySecond160ByteFrameCompletesAPacketWithItsSequenceAndTimestamp() throws Exception {
		// The first frame of each pair is buffered and returns null, and the second completes the
		// packet. The same FRtpPacket object comes back each time, so its buffer is reused.
		RtpHandler h = new RtpHandler(new Player());
		Encoder ref = new Encoder();
		FRtpPacket first = null;
		for (int n = 1; n <= 2; n++) {
			byte[] a = pcm(10 * n), b = pcm(10 * n + 5);
			assertNull(h.preparePacket(a));
			FRtpPacket p = h.preparePacket(b);
			if (first == null) first = p;
			assertSame(first, p);
			byte[] buf = p.getBuffer();
			// 32 bytes are a 12-byte RTP header plus two 10-byte frames. Byte 0 is 0x80 (version
			// 2), byte 1 is payload type 18, bytes 2–3 hold sequence n and bytes 4–7 hold
			// timestamp 160·n. For example, the second packet has sequence 2 and timestamp 320.
			assertEquals(32, p.getLength());
			assertEquals((byte) 0x80, buf[0]);
			assertEquals(18, buf[1]);
			assertEquals(n, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
			assertEquals(160 * n, ((buf[4] & 0xff) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff));
			// The reference encoder is fed the same frames in the same order as the handler's, so
			// its output must match byte for byte.
			assertArrayEquals(ref.process(a), Arrays.copyOfRange(buf, 12, 22));
			assertArrayEquals(ref.process(b), Arrays.copyOfRange(buf, 22, 32));
		}
		// A frame one byte short of 160 is refused.
		assertThrows(RtpPacketException.class, () -> h.preparePacket(new byte[159]));
	}

	/**
	 * Builds a received packet with sequence seq. Its payload bytes follow from seq and the index,
	 * so packets with different sequences differ in content.
	 */
	private static FRtpPacket received(int seq, int payload) {
		byte[] b = new byte[12 + payload];
		b[0] = (byte) 0x80;
		b[1] = 18;
		b[2] = (byte) (seq >> 8);
		b[3] = (byte) seq;
		for (int i = 12; i < b.length; i++) b[i] = (byte) (seq * 31 + i);
		return new FRtpPacket(b, b.length);
	}

	@Test
	public void onlyNewerSequencesArePlayedFrameByFrameAndShortPacketsAreRefused() throws Exception {
		Player player = new Player();
		RtpHandler h = new RtpHandler(player);
		Decoder ref = new Decoder();
		List<byte[]> expected = new ArrayList<byte[]>();
		FRtpPacket p = received(300, 25); // two whole frames; the 5 bytes left over are skipped
		h.processPacket(p);
		// The expected audio is the reference decoder's output for each 10-byte frame, in order.
		for (int f = 0; f < 2; f++) expected.add(ref.process(Arrays.copyOfRange(p.getBuffer(), 12 + 10 * f, 22 + 10 * f)));
		h.processPacket(received(300, 20)); // duplicate
		h.processPacket(received(299, 20)); // late
		// The repeated 300 and the older 299 both count as out of order and are not played.
		assertEquals(2, h.getOutOfOrder());
		p = received(301, 10);
		h.processPacket(p);
		expected.add(ref.process(Arrays.copyOfRange(p.getBuffer(), 12, 22)));
		assertEquals(expected.size(), player.played.size());
		for (int i = 0; i < expected.size(); i++) assertArrayEquals(expected.get(i), player.played.get(i));
		// A null packet, or one shorter than the 12-byte header, fails with RtpPacketException.
		// For null the message is "Packet too small".
		assertEquals("Packet too small", assertThrows(RtpPacketException.class, () -> h.processPacket(null)).getMessage());
		assertThrows(RtpPacketException.class, () -> h.processPacket(new FRtpPacket(new byte[11], 11)));
	}
}
