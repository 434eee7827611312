/*
 * Checks the byte-level rules of the client's links to its servers, each against a peer built by
 * hand. It covers FAESEncryptor/FAESDecryptor padding and stripping, and FInetAddr's IPv4
 * conversions. It also covers FTcpSocket's two-byte length framing over a loopback ServerSocket,
 * FUdpServer/FUdpSocket release, and VpnHandler's info, handshake and tunnel packets. The static
 * helpers play the server: aes and serverSeal encrypt replies with plain AES/ECB and non-zero
 * padding, while untunnel and u16 take the client's packets apart. connected runs the order the
 * handler needs (info request, info reply, handshake request, handshake reply), so the tunnel
 * tests start from a session whose key, ports and connection index come from handshakeReply.
 */
package com.pelreria.core4voip.india24.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelreria.core4voip.india24.base.crypto.FAESDecryptor;
import com.pelreria.core4voip.india24.base.crypto.FAESEncryptor;
import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.base.net.FTcpSocket;
import com.pelreria.core4voip.india24.base.net.FUdpServer;
import com.pelreria.core4voip.india24.base.net.FUdpSocket;
import com.pelreria.core4voip.india24.base.utility.FRtpPacket;
import com.pelreria.core4voip.india24.exception.TunnelException;
import com.pelreria.core4voip.india24.handler.VpnHandler;
import com.pelreria.core4voip.india24.listener.TunnelListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The crypto, address, TCP framing and VPN/tunnel rules that every exchange with the servers rests on. */
public class WireRulesTest {
	/**
	 * VPN_KEY seals handshake replies, and TUNNEL_KEY is the key handshakeReply hands over, so the
	 * client encrypts its tunnel packets with it afterwards.
	 */
	static final byte[] AUTH_KEY = "YOUR_16_BYTE_KEY".getBytes();
	private static final byte[] VPN_KEY = "YOUR_16_BYTE_VPN".getBytes();
	private static final byte[] TUNNEL_KEY = "0123456789abcdef".getBytes();

	/** What the servers do: plain AES/ECB on whole blocks, no stripping. */
	static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
		// NoPadding makes doFinal throw on data that is not a multiple of 16 bytes, so callers
		// must pass whole blocks; ECB encrypts each 16-byte block on its own.
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c.doFinal(data);
	}

	/** data padded to whole blocks with a non-zero byte, as the servers pad, and encrypted. */
	static byte[] serverSeal(byte[] key, byte[] data, char pad) throws Exception {
		// (length + 15) / 16 * 16 rounds up to a whole block: 6 bytes give 16, 16 give 16, 17 give
		// 32, and 0 gives an empty array.
		byte[] p = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
		// The default pad 'P' is not zero, so a decoder that strips trailing zeros would leave it
		// in place; passing (char) 0 instead makes the padding look like data, which
		// repliesWhoseFieldsOrDataEndInZeroBytesKeepThem relies on.
		Arrays.fill(p, data.length, p.length, (byte) pad);
		return aes(Cipher.ENCRYPT_MODE, key, p);
	}

	static byte[] serverSeal(byte[] key, byte[] data) throws Exception {
		return serverSeal(key, data, 'P');
	}

	/**
	 * Only the packet's valid range is copied, from its offset, because getData may return a
	 * larger buffer.
	 */
	static byte[] bytes(DatagramPacket p) {
		return Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
	}

	/** A client tunnel packet: [connection index][AES(tunnel key, ...)], decrypted. */
	private static byte[] untunnel(DatagramPacket p) throws Exception {
		byte[] b = bytes(p);
		// The first two bytes are the big-endian connection index, which handshakeReply sets to
		// 300 (0x012C); the rest must be whole AES blocks under the tunnel key.
		assertEquals(300, u16(b, 0));
		return aes(Cipher.DECRYPT_MODE, TUNNEL_KEY, Arrays.copyOfRange(b, 2, b.length));
	}

	/**
	 * Big-endian unsigned 16-bit read: masking with 0xff stops sign extension, so the bytes 0x9C
	 * 0x41 give 40001 rather than a negative value.
	 */
	static int u16(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	@Test
	public void aesPairRoundTripsPadsToBlocksAndStripsOnlyTrailingZeros() throws Exception {
		FAESEncryptor enc = new FAESEncryptor(AUTH_KEY);
		FAESDecryptor dec = new FAESDecryptor(AUTH_KEY);
		// zero padding up to the block, readable by any AES/ECB peer
		byte[] sealed = enc.transform("hello".getBytes());
		assertArrayEquals(aes(Cipher.ENCRYPT_MODE, AUTH_KEY, Arrays.copyOf("hello".getBytes(), 16)), sealed);
		assertEquals("hello", new String(dec.transform(sealed)));
		// whole blocks get no extra block, one byte more gets a second
		assertEquals(16, enc.transform(new byte[16]).length);
		assertEquals(32, enc.transform(new byte[17]).length);
		// the auth requests' pad byte 32 is not stripped on the way back
		assertEquals("*ping#" + "          ", new String(dec.transform(enc.transform("*ping#".getBytes(), (byte) 32))));
		// every trailing zero byte goes, even one that belonged to the data; inner zeros stay
		assertArrayEquals(new byte[] { 1, 0, 2 }, dec.transform(enc.transform(new byte[] { 1, 0, 2, 0, 0 })));
		assertEquals(0, dec.transform(enc.transform(new byte[16])).length);
		// stray bytes after the last whole block are ignored
		byte[] withTail = Arrays.copyOf(sealed, 20);
		assertEquals("hello", new String(dec.transform(withTail)));
		// a 24-byte key still pads to AES's 16-byte blocks
		byte[] key24 = "0123456789abcdef01234567".getBytes();
		byte[] sealed24 = new FAESEncryptor(key24).transform("hello".getBytes());
		assertEquals(16, sealed24.length);
		assertEquals("hello", new String(new FAESDecryptor(key24).transform(sealed24)));
	}

	@Test
	public void inetAddrConvertsIpv4BothWaysAndRefusesInvalidInput() throws Exception {
		long v = FInetAddr.getIP2Address("198.51.100.7");
		// 198 = 0xC6, 51 = 0x33, 100 = 0x64 and 7 = 0x07, most significant first, give 0xC6336407
		// as a non-negative long.
		assertEquals(0xC6336407L, v);
		assertEquals("198.51.100.7", FInetAddr.getAddress2IP(v));
		FInetAddr a = new FInetAddr(v, 5060);
		assertEquals(v, a.getAddress32());
		assertEquals("198.51.100.7:5060", a.toString());
		assertEquals(0xFFFFFFFFL, FInetAddr.getIP2Address("255.255.255.255"));
		// A null string gives 0 rather than an exception.
		assertEquals(0, FInetAddr.getIP2Address(null));
		// an IPv6 address has no 32-bit form
		assertEquals(0, new FInetAddr(InetAddress.getByName("::2"), 1).getAddress32());
		// Three octets, a non-numeric octet, a negative value, a port above 65535 and a null
		// address are all refused; NumberFormatException is itself a subclass of
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> FInetAddr.getIP2Address("10.0.0"));
		assertThrows(NumberFormatException.class, () -> FInetAddr.getIP2Address("10.0.x.1"));
		assertThrows(IllegalArgumentException.class, () -> FInetAddr.getAddress2IP(-1));
		assertThrows(IllegalArgumentException.class, () -> new FInetAddr(-1L, 1));
		assertThrows(IllegalArgumentException.class, () -> a.setPort(65536));
		assertThrows(IllegalArgumentException.class, () -> a.setAddress((InetAddress) null));
	}

	@Test
	public void tcpSocketFramesEachPacketWithTwoByteLength() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// client.
		ServerSocket server = new ServerSocket(0, 1, lo);
		FTcpSocket s = new FTcpSocket();
		try {
			DatagramPacket out = new DatagramPacket("abc".getBytes(), 3, lo, server.getLocalPort());
			assertEquals("Socket not connected", assertThrows(IOException.class, () -> s.sendTo(out)).getMessage());
			s.connect(new FInetAddr(lo, server.getLocalPort()));
			Socket peer = server.accept();
			// Each frame is [length high][length low][payload], so the 3 bytes of "abc" arrive as
			// 0, 3, 'a', 'b', 'c'.
			s.sendTo(out);
			byte[] got = new byte[5];
			new DataInputStream(peer.getInputStream()).readFully(got);
			assertArrayEquals(new byte[] { 0, 3, 'a', 'b', 'c' }, got);
			// The test expects an IOException when the packet's port differs from the connected
			// peer's.
			assertThrows(IOException.class, () -> s.sendTo(new DatagramPacket(new byte[1], 1, lo, server.getLocalPort() + 1)));
			// a zero length header is skipped; two frames in one write come out one by one
			byte[] frames = Arrays.copyOf(new byte[] { 0, 0, 0, 2, 'h', 'i', 1, 44 }, 8 + 300);
			frames[307] = 7;
			OutputStream os = peer.getOutputStream();
			os.write(frames);
			os.flush();
			DatagramPacket in = new DatagramPacket(new byte[8192], 8192);
			s.recvFrom(in);
			assertEquals("hi", new String(in.getData(), 0, in.getLength()));
			// recvFrom fills in the packet's source with the connected peer's address and port.
			assertEquals(lo, in.getAddress());
			assertEquals(server.getLocalPort(), in.getPort());
			in = new DatagramPacket(new byte[8192], 8192);
			s.recvFrom(in);
			assertEquals(300, in.getLength());
			assertEquals(7, in.getData()[299]);
			// a frame whose rest comes after the read timeout is still received whole
			os.write(new byte[] { 0, 4, 1, 2 });
			os.flush();
			new Thread(() -> {
				try {
					Thread.sleep(150);
					os.write(new byte[] { 3, 4 });
					os.flush();
				} catch (Exception ignored) {
				}
			}).start();
			in = new DatagramPacket(new byte[16], 16);
			s.recvFrom(in);
			assertEquals(4, in.getLength());
			// a length header split after the read timeout, then a frame longer than the buffer: its
			// rest is dropped and the next frame still comes out whole
			os.write(0);
			os.flush();
			new Thread(() -> {
				try {
					Thread.sleep(150);
					os.write(new byte[] { 20, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 0, 2, 'o', 'k' });
					os.flush();
				} catch (Exception ignored) {
				}
			}).start();
			in = new DatagramPacket(new byte[8], 8);
			s.recvFrom(in);
			assertEquals("abcdefgh", new String(in.getData(), 0, in.getLength()));
			in = new DatagramPacket(new byte[8], 8);
			s.recvFrom(in);
			assertEquals("ok", new String(in.getData(), 0, in.getLength()));
			peer.close();
			// Once the peer has closed, a receive must throw IOException.
			assertThrows(IOException.class, () -> s.recvFrom(new DatagramPacket(new byte[16], 16)));
		} finally {
			// release runs in finally, so the client socket is closed even when an assertion
			// fails.
			s.release();
			server.close();
		}
	}

	@Test
	public void udpSocketsHoldOnlyTheSocketTheyUseAndFailToReceiveOnceReleased() throws Exception {
		// Entries in /proc/self/fd are this process's open descriptors (Linux only). Twenty
		// create-and-release cycles may raise their count by fewer than 5, so each release must
		// close what its constructor opened.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) new FUdpServer().release();
		assertTrue(new File("/proc/self/fd").list().length < before + 5);
		FUdpSocket s = new FUdpSocket();
		s.release();
		// Receiving on a released socket must throw.
		assertThrows(IOException.class, () -> s.recvFrom(new DatagramPacket(new byte[16], 16)));
	}

	/**
	 * Records what VpnHandler hands the listener: each SIP text, and a copy of the first getLength
	 * bytes of each RTP packet, copied so that later changes to the packet's buffer cannot alter
	 * what was recorded.
	 */
	static class Recorder implements TunnelListener {
		final List<String> sip = new ArrayList<String>();
		final List<byte[]> rtp = new ArrayList<byte[]>();

		public void processSipResponse(String message) {
			sip.add(message);
		}

		public void processRtpData(FRtpPacket packet, boolean isSend) {
			rtp.add(Arrays.copyOf(packet.getBuffer(), packet.getLength()));
		}
	}

	/** Info reply: the client's address 198.51.100.7:40001 as the VPN server sees it. */
	private static final byte[] INFO = { (byte) 198, 51, 100, 7, (byte) 0x9C, 0x41 };

	/**
	 * Plaintext of a 33-byte handshake reply. Bytes 0-15 are the tunnel key. Bytes 16-27 hold six
	 * big-endian words: tunnel-in port, tunnel-out 40002, RTP 18000, RTCP 18001, SIP 5070 and
	 * session ID 777. Byte 28 is ignored, bytes 29 and 30 are the RTP queue and drop limits, and
	 * bytes 31-32 the connection index; sealed, the reply fills 48 bytes.
	 */
	private static byte[] handshakeReply(int tunnelIn) {
		byte[] r = new byte[33];
		System.arraycopy(TUNNEL_KEY, 0, r, 0, 16);
		int[] words = { tunnelIn, 40002, 18000, 18001, 5070, 777 };
		for (int i = 0; i < words.length; i++) {
			// 40001 = 0x9C41 is written as 0x9C then 0x41, because the (byte) cast keeps only the
			// low 8 bits.
			r[16 + 2 * i] = (byte) (words[i] >> 8);
			r[17 + 2 * i] = (byte) words[i];
		}
		r[28] = 9; // skipped
		r[29] = 12; // rtp queue max
		r[30] = 20; // rtp drop max
		r[31] = 0x01; // connection index 300
		r[32] = 0x2C;
		return r;
	}

	/** Info and handshake exchanged the way the VPN server answers them. */
	private static VpnHandler connected(Recorder l) throws Exception {
		VpnHandler v = new VpnHandler();
		// The first 16 bytes of the info request are the key the server answers with, so the reply
		// is sealed under Arrays.copyOf(info, 16).
		byte[] info = bytes(v.getInfoRequest(0));
		v.processResponse(new DatagramPacket(serverSeal(Arrays.copyOf(info, 16), INFO), 16), 0, l);
		// Called for its effect on the handler before the handshake reply is fed in; the request
		// packet itself is discarded.
		v.getHandshakeRequest(213, 0, 40001, 0, 0, 80, 0);
		v.processResponse(new DatagramPacket(serverSeal(VPN_KEY, handshakeReply(40001)), 48), 0, l);
		return v;
	}

	@Test
	public void infoAndHandshakeRequestsCarryTheirFieldsAndRepliesFillTheSession() throws Exception {
		Recorder l = new Recorder();
		VpnHandler v = new VpnHandler();
		byte[] info = bytes(v.getInfoRequest(0));
		assertEquals(32, info.length);
		byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(info, 16), Arrays.copyOfRange(info, 16, 32));
		// The first plaintext byte is a digit k from 1 to 9, and each letter of "INFO " is shifted
		// up by k, so with k = 3 'I' becomes 'L'.
		int k = plain[0] - '0';
		assertTrue(k >= 1 && k <= 9);
		for (int i = 0; i < 5; i++) assertEquals("INFO ".charAt(i) + k, plain[1 + i]);
		for (int i = 6; i < 16; i++) assertTrue(plain[i] >= 'A' && plain[i] <= 'Z');

		v.processResponse(new DatagramPacket(serverSeal(Arrays.copyOf(info, 16), INFO), 16), 0, l);
		assertTrue(v.isInfoComplete());
		assertEquals(0xC6336407L, v.getLocalRealIP());
		assertEquals(40001, v.getLocalRealPort());

		byte[] hs = bytes(v.getHandshakeRequest(213, 3, 40001, 1, 2, 80, 0));
		assertEquals(48, hs.length);
		plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(hs, 16), Arrays.copyOfRange(hs, 16, 48));
		k = plain[0] - '0';
		// Bytes 1-3 are '4', '.' and '9', each shifted by k: k = 2 gives '6', '0' and ';'.
		assertEquals("" + (char) ('4' + k) + (char) ('.' + k) + (char) ('9' + k), new String(plain, 1, 3));
		assertEquals(3, u16(plain, 4)); // vc
		assertEquals(40001, u16(plain, 6)); // mp: the local real port
		assertEquals(0x12, plain[8]); // kx << 4 | cs
		assertEquals(80, plain[9]); // ml: the packet size
		assertEquals(213, u16(plain, 10)); // caps: the operator code

		v.processResponse(new DatagramPacket(serverSeal(VPN_KEY, handshakeReply(40001)), 48), 0, l);
		assertTrue(v.isHandshakeComplete());
		assertEquals("40001 40002 18000 18001 5070 777 12 20 300", v.getTunnelInPort() + " " + v.getTunnelOutPort() + " "
				+ v.getRtpPort() + " " + v.getRtcpPort() + " " + v.getSipPort() + " " + v.getVpnSessionID() + " "
				+ v.getRtpQueueMax() + " " + v.getRtpDropMax() + " " + v.getConnectionIndex());
	}

	@Test
	public void handshakeReplyWithZeroPortOrTooShortLeavesHandshakeIncomplete() throws Exception {
		Recorder l = new Recorder();
		VpnHandler v = new VpnHandler();
		byte[] info = bytes(v.getInfoRequest(0));
		v.processResponse(new DatagramPacket(serverSeal(Arrays.copyOf(info, 16), new byte[] { 127, 0, 0, 1, 0, 9 }), 16), 0, l);
		v.getHandshakeRequest(213, 0, 9, 0, 0, 80, 0);
		// A tunnel-in port of 0 must leave the handshake incomplete.
		v.processResponse(new DatagramPacket(serverSeal(VPN_KEY, handshakeReply(0)), 48), 0, l);
		assertFalse(v.isHandshakeComplete());
		// 32 bytes: fewer than the 33 the reply needs
		v.processResponse(new DatagramPacket(serverSeal(VPN_KEY, Arrays.copyOf(handshakeReply(40001), 32)), 32), 0, l);
		assertFalse(v.isHandshakeComplete());
		// a 16-byte packet after the info is a ping reply, not a second info
		v.processResponse(new DatagramPacket(serverSeal(Arrays.copyOf(info, 16), new byte[] { 10, 0, 0, 1, 0, 1 }), 16), 0, l);
		// The values from the first info reply stay, so the later 16-byte packet did not overwrite
		// them.
		assertEquals(0x7F000001L, v.getLocalRealIP());
		assertEquals(9, v.getLocalRealPort());
	}

	@Test
	public void repliesWhoseFieldsOrDataEndInZeroBytesKeepThem() throws Exception {
		Recorder l = new Recorder();
		VpnHandler v = new VpnHandler();
		byte[] info = bytes(v.getInfoRequest(0));
		// With a zero pad byte, the block ends in eleven zero bytes: the port's low byte plus ten
		// of padding. Port 0x9C00 = 39936 survives only if those field bytes are read rather than
		// stripped as trailing zeros.
		v.processResponse(new DatagramPacket(serverSeal(Arrays.copyOf(info, 16), new byte[] { (byte) 198, 51, 100, 7, (byte) 0x9C, 0 }, (char) 0), 16), 0, l);
		assertEquals(0x9C00, v.getLocalRealPort());
		v.getHandshakeRequest(213, 0, 0x9C00, 0, 0, 80, 0);
		byte[] hs = handshakeReply(40001);
		// 0x0100 = 256 has a zero low byte, followed by the 15 zero pad bytes of the 48-byte
		// block.
		hs[32] = 0; // connection index 256
		v.processResponse(new DatagramPacket(serverSeal(VPN_KEY, hs, (char) 0), 48), 0, l);
		assertEquals(256, v.getConnectionIndex());
		// one RTP packet whose G.729 payload ends in zero bytes: [6 << 12 | 34][1][20][packet]
		byte[] frame = rtp(9, 0x21);
		Arrays.fill(frame, 28, 32, (byte) 0);
		byte[] reply = new byte[36];
		// 6 << 4 in the high byte puts type 6 in the top 4 bits of the 16-bit word; 34 = 1 count
		// byte + 1 size byte + the 32-byte packet.
		reply[0] = 6 << 4;
		reply[1] = 34;
		reply[2] = 1;
		reply[3] = 20;
		System.arraycopy(frame, 0, reply, 4, 32);
		// The 36 bytes pad to 48 with zeros, so only the 34 in the length field shows where the
		// packet ends.
		byte[] sealed = serverSeal(TUNNEL_KEY, reply, (char) 0);
		v.processResponse(new DatagramPacket(sealed, sealed.length), 0, l);
		assertEquals(1, l.rtp.size());
		assertArrayEquals(frame, l.rtp.get(0));
	}

	@Test
	public void tunnelRequestsCarrySessionPacketIdTypeAndLength() throws Exception {
		VpnHandler v = connected(new Recorder());
		byte[] sip = "REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
		for (int id = 0; id < 2; id++) {
			byte[] plain = untunnel(v.getTunnelRequest(sip, 1));
			assertEquals(777, u16(plain, 0));
			assertEquals(id, u16(plain, 2));
			// Type in the top 4 bits and length in the low 12: the 34-byte REGISTER gives 0x1000 |
			// 0x22 = 0x1022.
			assertEquals((1 << 12) | sip.length, u16(plain, 4));
			assertEquals(new String(sip), new String(plain, 6, sip.length));
		}
		// SIP config requests are type 4 and RTP config requests type 5.
		assertEquals(4 << 12, u16(untunnel(v.getSipConfigRequest(new FInetAddr(1L, 1), 0)), 4));
		assertEquals(5 << 12, u16(untunnel(v.getRtpConfigRequest(new FInetAddr(1L, 1), 0)), 4));
		assertEquals("Maximum buffer size exceeded",
				assertThrows(TunnelException.class, () -> v.getTunnelRequest(new byte[1025], 1)).getMessage());
	}

	/**
	 * A 32-byte RTP packet: version 2 (0x80), payload type 18, the given sequence number,
	 * timestamp 160, SSRC ending in 0x55, and 20 payload bytes of fill.
	 */
	private static byte[] rtp(int seq, int fill) {
		byte[] b = new byte[32];
		b[0] = (byte) 0x80;
		b[1] = 18;
		b[2] = (byte) (seq >> 8);
		b[3] = (byte) seq;
		b[7] = (byte) 160;
		b[11] = 0x55;
		Arrays.fill(b, 12, 32, (byte) fill);
		return b;
	}

	@Test
	public void rtpPacketsAreBundledUntilPacketSizeAndUnbundledWithImpliedSeqAndTimestamp() throws Exception {
		Recorder l = new Recorder();
		VpnHandler v = connected(l);
		// With packet size 80, the first three 32-byte packets are held, and null means there is
		// nothing to send yet.
		for (int i = 0; i < 3; i++) assertNull(v.getTunnelRequest(rtp(1 + i, 0x10 + i), 6, 80, 0));
		byte[] plain = untunnel(v.getTunnelRequest(rtp(4, 0x13), 6, 80, 0));
		// The bundle holds the count and payload-size bytes (2), the first packet whole (32), then
		// each later packet as a 1-byte size plus its 20-byte payload (21): 2 + 32 + 63 = 97.
		int len = 2 + 32 + 3 * 21;
		assertEquals((6 << 12) | len, u16(plain, 4));
		byte[] bundle = Arrays.copyOfRange(plain, 6, 6 + len);
		assertEquals(4, bundle[0]);
		assertEquals(20, bundle[1]);
		assertArrayEquals(rtp(1, 0x10), Arrays.copyOfRange(bundle, 2, 34));
		for (int i = 1; i < 4; i++) {
			int at = 34 + (i - 1) * 21;
			assertEquals(20, bundle[at]);
			byte[] payload = new byte[20];
			Arrays.fill(payload, (byte) (0x10 + i));
			assertArrayEquals(payload, Arrays.copyOfRange(bundle, at + 1, at + 21));
		}
		// the bundle starts again after a flush
		assertNull(v.getTunnelRequest(rtp(5, 0x14), 6, 80, 0));
		// Both a header-only 12-byte packet and a packet size of 0 give this message.
		assertEquals("Too small rtp packet", assertThrows(TunnelException.class, () -> v.getTunnelRequest(new byte[12], 6, 80, 0)).getMessage());
		assertEquals("Too small rtp packet", assertThrows(TunnelException.class, () -> v.getTunnelRequest(new byte[32], 6, 0, 0)).getMessage());

		// the server echoes the bundle: [type 6 << 12 | length][bundle][pad]
		byte[] reply = new byte[2 + len];
		// len 97 fits in the low 12 bits: the high byte is 0x60 | 0 and the low byte is 97.
		reply[0] = (byte) ((6 << 4) | (len >> 8));
		reply[1] = (byte) len;
		System.arraycopy(bundle, 0, reply, 2, len);
		byte[] sealed = serverSeal(TUNNEL_KEY, reply);
		v.processResponse(new DatagramPacket(sealed, sealed.length), 0, l);
		assertEquals(4, l.rtp.size());
		for (int i = 0; i < 4; i++) {
			byte[] r = rtp(1 + i, 0x10 + i);
			// Unbundled packets get sequence numbers counting on from the first and timestamps 160
			// apart, so packet i gets 160 * (i + 1); the fourth gets 640 = 0x0280, though every
			// packet was sent with timestamp 160.
			int ts = 160 * (1 + i);
			r[6] = (byte) (ts >> 8);
			r[7] = (byte) ts;
			assertArrayEquals("packet " + i, r, l.rtp.get(i));
		}

		// and SIP text: [type 1 << 12 | length][text][pad]
		String sip = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\n\r\n";
		byte[] s = new byte[2 + sip.length()];
		s[0] = (byte) (1 << 4);
		s[1] = (byte) sip.length();
		System.arraycopy(sip.getBytes(), 0, s, 2, sip.length());
		sealed = serverSeal(TUNNEL_KEY, s);
		v.processResponse(new DatagramPacket(sealed, sealed.length), 0, l);
		// The SIP text reaches processSipResponse once, without its length header or its 'P'
		// padding.
		assertEquals(Arrays.asList(sip), l.sip);
	}
}
