/*
 * Client-side state for an encrypted UDP tunnel that carries SIP text and RTP audio. A session has
 * three stages, each started by a caller and finished by a reply fed to processResponse.
 * getInfoRequest comes first and its reply yields the local public address. getHandshakeRequest
 * comes next and its reply yields the tunnel key, ports, session ID and connection index. After
 * that, getTunnelRequest wraps outgoing payloads and processTunnel unwraps incoming ones for a
 * TunnelListener. Each reply needs the ciphers its request created, and tunnel traffic needs the
 * handshake's key and connection bytes, so calls must follow this order.
 */
package com.pelreria.core4voip.india24.handler;

import com.pelreria.core4voip.india24.base.crypto.FAESDecryptor;
import com.pelreria.core4voip.india24.base.crypto.FAESEncryptor;
import com.pelreria.core4voip.india24.base.exception.RtpHeaderException;
import com.pelreria.core4voip.india24.base.exception.RtpPacketException;
import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.base.utility.FRtpPacket;
import com.pelreria.core4voip.india24.exception.TunnelException;
import com.pelreria.core4voip.india24.listener.TunnelListener;
import com.pelreria.core4voip.india24.util.Const;

import java.net.DatagramPacket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class VpnHandler {
	
	/**
	 * Times in milliseconds from System.currentTimeMillis; after construction the send and receive
	 * times are 0 and the RTP time is -1.
	 */
	private long lastSendTime;
	private long lastRecvTime;
	private long lastRtpRecvTime;
	
	private boolean infoComplete;
	private boolean handshakeComplete;
	private boolean sipConfigured;
	
	private long localRealIP;
	private int localRealPort;
	
	private int connIndex;
	
	private int sessionID;
	private int tunnelInPort;
	private int tunnelOutPort;
	private int sipPort;
	private int rtpPort;
	private int rtcpPort;
	private int rtpQueueMax;
	private int rtpDropMax;
	
	/**
	 * Sent as 16 bits in each tunnel header, so on the wire it wraps after 65535; it is reset to 0
	 * by each handshake.
	 */
	private int packetID;
	
	/**
	 * Bundling state for MESSAGE_RTP_X, kept across getTunnelRequest calls: packets queued,
	 * payload bytes queued, and the next write offset into rtpXData.
	 */
	private int rtpXCount;
	private int rtpXSize;
	private int rtpXIndex;
	
	/**
	 * The two connection-index bytes exactly as the handshake reply held them, placed unencrypted
	 * in front of every tunnel datagram.
	 */
	private byte[] bufConnIndex;
	private byte[] rtpXData;
	
	private byte[] infoKey;
	private byte[] handshakeKey;
	/**
	 * Decrypts the handshake reply, while handshakeKey encrypts the request, so the reply is read
	 * with this fixed key and not the random one sent.
	 */
	private byte[] handshakeDKey;
	private byte[] pingKey;
	/**
	 * Stays null until a handshake reply supplies it; the tunnel ciphers below are built from it.
	 */
	private byte[] tunnelKey;
	
	private FAESEncryptor infoEncryptor;
	private FAESDecryptor infoDecryptor;
	
	private FAESEncryptor handshakeEncryptor;
	private FAESDecryptor handshakeDecryptor;
	
	private FAESEncryptor pingEncryptor;
	private FAESDecryptor pingDecryptor;
	
	private FAESEncryptor tunnelEncryptor;
	private FAESDecryptor tunnelDecryptor;
	
	/**
	 * Many fields are assigned twice; the later assignments are the ones that stand: send and
	 * receive times 0, localRealIP 0, queue and drop limits from Const defaults, packetID 0, and
	 * fresh random info, handshake and ping keys.
	 */
	public VpnHandler()
	{
		this.lastSendTime = -1;
		this.lastRecvTime = -1;
		this.lastRtpRecvTime = -1;
		
		this.infoComplete = false;
		this.handshakeComplete = false;
		this.sipConfigured = false;
		
		this.localRealIP = -1;
		this.localRealPort = -1;
		
		this.connIndex = -1;
		
		this.sessionID = -1;
		this.tunnelInPort = -1;
		this.tunnelOutPort = -1;
		this.sipPort = -1;
		this.rtpPort = -1;
		this.rtcpPort = -1;
		this.rtpQueueMax = -1;
		this.rtpDropMax = -1;
		
		this.packetID = -1;
		
		this.rtpXCount = -1;
		this.rtpXSize = -1;
		this.rtpXIndex = -1;
		
		this.bufConnIndex = null;
		this.rtpXData = null;
		
		this.infoKey = null;
		this.handshakeKey = null;
		this.handshakeDKey = null;
		this.pingKey = null;
		this.tunnelKey = null;
		
		this.infoEncryptor = null;
		this.infoDecryptor = null;
			
		this.handshakeEncryptor = null;
		this.handshakeDecryptor = null;
		
		this.pingEncryptor = null;
		this.pingDecryptor = null;
		
		this.tunnelEncryptor = null;
		this.tunnelDecryptor = null;
		
		this.lastRecvTime = 0;
		this.lastSendTime = 0;
		
		this.sipConfigured = false;
		this.handshakeComplete = false;
		this.infoComplete = false;
		
		this.localRealIP = 0;
		this.localRealPort = -1;
		
		this.connIndex = -1;
		
		this.sessionID = -1;
		this.tunnelInPort = -1;
		this.tunnelOutPort = -1;
		this.sipPort = -1;
		this.rtpPort = -1;
		this.rtcpPort = -1;
		this.rtpQueueMax = Const.KDefaultQsize;
		this.rtpDropMax = Const.KDefaultDropPercent;
		
		this.packetID = 0;
		
		this.rtpXCount = 0;
		this.rtpXSize = 0;
		this.rtpXIndex = -1;
		
		this.bufConnIndex = null;
		this.rtpXData = null;
		
		this.infoKey = getRandomKey();
		this.handshakeKey = getRandomKey();
		this.handshakeDKey = getTestKey();
		this.pingKey = getRandomKey();
		this.tunnelKey = null;
	}

	/**
	 * Lists the state flags and negotiated ports; no key material is included.
	 */
	public String toString()
	{
		return VpnHandler.class.getSimpleName() +
			" :: infoComplete=" + infoComplete +
			", handshakeComplete=" + handshakeComplete +
			", sipConfigured=" + sipConfigured +
			", connIndex=" + connIndex + 
			", sessionID=" +
			sessionID + ", tunnelInPort=" + tunnelInPort + 
			", sipPort=" + sipPort + 
			", rtpPort=" + rtpPort;
	}
	
	public long getLastSendTime() {
		return lastSendTime;
	}
	public void updateSendTime() {
		this.lastSendTime = System.currentTimeMillis();
	}
	public long getLastRecvTime() {
		return lastRecvTime;
	}
	public void updateRecvTime() {
		this.lastRecvTime = System.currentTimeMillis();
	}
	public long getLastRtpRecvTime() {
		return lastRtpRecvTime;
	}
	public void updateRtpRecvTime() {
		this.lastRtpRecvTime = System.currentTimeMillis();
	}
	
	public boolean isInfoComplete() {
		return infoComplete;
	}
	public boolean isHandshakeComplete() {
		return handshakeComplete;
	}
	
	public boolean isSipConfigured() {
		return sipConfigured;
	}
	public void setSipConfigured(boolean sipConfigured) {
		this.sipConfigured = sipConfigured;
	}
	
	public long getLocalRealIP() {
		return localRealIP;
	}
	/**
	 * These private setters are called only by processHandshake; a rejected value throws
	 * IllegalArgumentException, which stops the handshake before handshakeComplete is set.
	 */
	private void setLocalRealIP(long localRealIP) {
		if (localRealIP < 0) {
			throw new IllegalArgumentException("Invalid local real IP");
		}
		this.localRealIP = localRealIP;
	}
	
	public int getLocalRealPort() {
		return localRealPort;
	}
	private void setLocalRealPort(int localRealPort) {
		if (localRealPort < 0x01) {
			throw new IllegalArgumentException("Invalid local real port");
		}
		this.localRealPort = localRealPort;
	}
	
	public int getConnectionIndex() {
		return connIndex;
	}
	private void setConnectionIndex(int connIdx) {
		if (connIdx < 0) {
			throw new IllegalArgumentException("Invalid connection index");
		}
		this.connIndex = connIdx;
	}
	
	public int getVpnSessionID() {
		return this.sessionID;
	}
	private void setVpnSessionID(int sessionID) {
		// Zero passes this check, while the port setters require at least 1.
		if (sessionID < 0) {
			throw new IllegalArgumentException("Invalid session id");
		}
		this.sessionID = sessionID;
	}
	private int getPacketID() {
		return this.packetID;
	}
	private void increasePacketID() {
		this.packetID ++;
	}
	
	public int getTunnelInPort() {
		return this.tunnelInPort;
	}
	private void setTunnelInPort(int port) {
		if (port < 0x01) {
			throw new IllegalArgumentException("Invalid tunnel in port");
		}
		this.tunnelInPort = port;
	}
	
	public int getTunnelOutPort() {
		return this.tunnelOutPort;
	}
	/**
	 * Unlike the other port setters, this one accepts any value.
	 */
	private void setTunnelOutPort(int port) {
		this.tunnelOutPort = port;
	}
	
	public int getSipPort() {
		return this.sipPort;
	}
	private void setSipPort(int sipPort) {
		if (sipPort < 0x01) {
			throw new IllegalArgumentException("Invalid vpn sip port");
		}
		this.sipPort = sipPort;
	}
	
	public int getRtpPort() {
		return this.rtpPort;
	}
	private void setRtpPort(int rtpPort) {
		if (rtpPort < 0x01) {
			throw new IllegalArgumentException("Invalid vpn rtp port");
		}
		this.rtpPort = rtpPort;
	}
	
	public int getRtcpPort() {
		return this.rtcpPort;
	}
	private void setRtcpPort(int rtcpPort) {
		if (rtcpPort < 0x01) {
			throw new IllegalArgumentException("Invalid vpn rtcp port");
		}
		this.rtcpPort = rtcpPort;
	}
	
	public int getRtpQueueMax() {
		return this.rtpQueueMax;
	}
	private void setRtpQueueMax(int rtpQueueMax) {
		this.rtpQueueMax = rtpQueueMax;
	}
	
	public int getRtpDropMax() {
		return this.rtpDropMax;
	}
	private void setRtpDropMax(int rtpDropMax) {
		this.rtpDropMax = rtpDropMax;
	}
	
	/**
	 * Each byte of the literal is raised by 0 to 25, giving an uppercase ASCII letter from A to Z.
	 * The key length is the literal's length.
	 */
	private byte[] getRandomKey(){
		try {
			SecureRandom rn = new SecureRandom();
			byte[] sk = "AAAAAAAAAAAAAAAA".getBytes();
			
			for (int i=0; i<sk.length; i++) {
				sk[i] =(byte) (sk[i] + rn.nextInt(26));
			}
			
			return sk;
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * Returns the fixed bytes of the literal, used as handshakeDKey.
	 */
	private byte[] getTestKey(){
		try {
			return "YOUR_16_BYTE_VPN".getBytes();
		} catch (Throwable e) {
			throw e;
		}
	}
	
	private DatagramPacket preparePacket(FAESEncryptor encryptor, byte[] packet, byte key)
	throws IllegalBlockSizeException, BadPaddingException
	{
		return preparePacket(encryptor, packet, key, 0, packet.length);
	}
	
	private DatagramPacket preparePacket(FAESEncryptor encryptor, byte[] packet, byte key,
			int offset, int length)
	throws IllegalBlockSizeException, BadPaddingException
	{
		// If offset plus length runs past the array, length is cut to the bytes that remain.
		int sublen = offset + length;
		try {
			
			if (sublen > packet.length) {
				length = packet.length - offset;
			}
			
			byte[] subPacket = new byte[length];
			System.arraycopy(packet, offset, subPacket, 0, subPacket.length);
			
			// Only the slice from offset is encrypted; the bytes before offset are copied in front
			// unchanged, so the receiver can read them in the clear.
			byte[] encPacket = encryptor.transform(subPacket, key);
			
			/** BufferCopy is required from offset **/
			byte[] finalPacket = new byte[offset + encPacket.length];
			System.arraycopy(packet, 0, finalPacket, 0, offset);
			System.arraycopy(encPacket, 0, finalPacket, offset, encPacket.length);
			
			return new DatagramPacket(finalPacket, finalPacket.length);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getInfoRequest(int seq)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
		IllegalBlockSizeException, BadPaddingException
	{
		infoEncryptor = new FAESEncryptor(this.infoKey);
		infoDecryptor = new FAESDecryptor(this.infoKey);
		
		Random rand = new Random();
		int keyPad = rand.nextInt(9) + 1;
		byte[] packet = new byte[32];
		
		try {
			byte[] verStr = "INFO ".getBytes();
			
			for (int i=0; i<verStr.length; i++) {
				verStr[i] = (byte) (verStr[i] + keyPad);
			}
			
			int pos = 0;
			// Layout: 16-byte key in clear, digit, 5 shifted verb bytes, 10 random letters. That
			// makes pos 32, so bytes 16 to 31 are encrypted and the key precedes them unencrypted.
			System.arraycopy(this.infoKey, 0, packet, pos, this.infoKey.length);
			pos += this.infoKey.length;
			
			packet[pos++] = ((keyPad + "").getBytes())[0];
			
			System.arraycopy(verStr, 0, packet, pos, verStr.length);
			pos += verStr.length;
			
			byte[] padStr = "AAAAAAAAAA".getBytes();
			
			for (int i=0; i<padStr.length; i++) {
				padStr[i] = (byte) (padStr[i] + rand.nextInt(26));
			}
			
			System.arraycopy(padStr, 0, packet, pos, padStr.length);
			pos += padStr.length;
			
			return preparePacket(infoEncryptor, packet, (byte)0, this.infoKey.length, pos - this.infoKey.length);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getHandshakeRequest(int caps, int vc, int mp,
			int kx, int cs, int ml, int dhl)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		this.handshakeEncryptor = new FAESEncryptor(this.handshakeKey);
		// Replies are decrypted with handshakeDKey, not the key carried in this request.
		this.handshakeDecryptor = new FAESDecryptor(this.handshakeDKey);

		Random rand = new Random();
		byte[] packet = new byte[48];
		
		try {
			int padLen = rand.nextInt(9) + 1;
			
			byte[] user = "".getBytes();
			
			for (int i=0; i<user.length; i++) {
				user[i] = (byte) (user[i] + padLen);
			}
			
			byte[] pwd = "4.9".getBytes();
			
			for (int i=0; i<pwd.length; i++) {
				pwd[i] = (byte) (pwd[i] + padLen);
			}
			
			// Layout: key, padLen digit, shifted user bytes, shifted pwd bytes, then 8 parameter
			// bytes and 13 random letters. With a 16-byte key and an empty user, pos ends at 41,
			// so 25 bytes are encrypted and bytes 41 to 47 of the array are never sent.
			int pos = 0;
			System.arraycopy(this.handshakeKey, 0, packet, pos, this.handshakeKey.length);
			pos += this.handshakeKey.length;
			packet[pos++] = ((padLen + "").getBytes())[0];
			
			System.arraycopy(user, 0, packet, pos, user.length);
			pos += user.length;
			
			System.arraycopy(pwd, 0, packet, pos, pwd.length);
			pos += pwd.length;
			
			packet[pos++] = (byte) ((vc >> 8) & 0xff);
			packet[pos++] = (byte) (vc & 0xff);
			packet[pos++] = (byte) ((mp >> 8) & 0xff);
			packet[pos++] = (byte) (mp & 0xff);
			// kx fills the high nibble and cs the low nibble, so kx=2 and cs=5 give 0x25. Higher
			// bits of either are dropped.
			packet[pos++] = (byte) (((kx & 0xf) << 4) |
					(cs & 0xf));
			packet[pos++] = (byte) (ml & 0xff);
			packet[pos++] = (byte) ((caps >> 8) & 0xff);
			packet[pos++] = (byte) (caps & 0xff);
			
			byte[] dhSpaceStr = "AAAAAAAAAAAAA".getBytes();
			
			for (int i=0; i<dhSpaceStr.length; i++) {
				dhSpaceStr[i] = (byte) (dhSpaceStr[i] + rand.nextInt(26));
			}
			
			System.arraycopy(dhSpaceStr, 0, packet, pos, dhSpaceStr.length);
			pos += dhSpaceStr.length;
			
			return preparePacket(handshakeEncryptor, packet, (byte)0, this.handshakeKey.length, pos - this.handshakeKey.length);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getPingRequest(int seq)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
		IllegalBlockSizeException, BadPaddingException
	{
		this.pingEncryptor = new FAESEncryptor(this.pingKey);
		this.pingDecryptor = new FAESDecryptor(this.pingKey);
		
		Random rand = new Random();
		int keyPad = rand.nextInt(9) + 1;
		// Holds the connection index and session ID as decimal text, for example "3 1024 ", which
		// is 7 bytes. Before a handshake both are -1.
		byte[] padStr = (this.getConnectionIndex() + " " + this.getVpnSessionID() + " ").getBytes();
		// A text field longer than 10 bytes needs the 48-byte array. The fixed part uses 22 bytes,
		// and even "65535 65535 " is only 12.
		byte[] packet = new byte[padStr.length > 10 ? 48 : 32];
		
		try {
			byte[]  verStr = "PING ".getBytes();
			
			for (int i=0; i<verStr.length; i++) {
				verStr[i] = (byte) (verStr[i] + keyPad);
			}
			
			int pos = 0;
			System.arraycopy(this.pingKey, 0, packet, pos, this.pingKey.length);
			pos += this.pingKey.length;
			
			packet[pos++] = ((keyPad + "").getBytes())[0];
			
			System.arraycopy(verStr, 0, packet, pos, verStr.length);
			pos += verStr.length;
			
			System.arraycopy(padStr, 0, packet, pos, padStr.length);
			pos += padStr.length;
			
			// Fills the rest with random letters, so pos equals the array length and 16 or 32
			// bytes after the key are encrypted.
			while (pos < packet.length) {
				packet[pos++] = (byte) ('A' + rand.nextInt(26));
			}
			
			return preparePacket(pingEncryptor, packet, (byte)0, this.pingKey.length, pos - this.pingKey.length);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getSipConfigRequest(FInetAddr info, int seq)
	throws IllegalBlockSizeException, BadPaddingException, TunnelException
	{
		try {
			// Sends an empty body whose only content is the configure-SIP option in the header.
			return this.getTunnelRequest(new byte[0], Const.MESSAGE_CONFIGURE_SIP);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getRtpConfigRequest(FInetAddr rtpInfo, int seq)
	throws TunnelException, IllegalBlockSizeException, BadPaddingException
	{
		// rtpInfo is dereferenced here, so it must not be null. The request itself carries an
		// empty body.
		long ip = rtpInfo.getAddress32();
		int port = rtpInfo.getPort();
		int maxSize = port + 1;
		
		try {
			return this.getTunnelRequest(new byte[0], Const.MESSAGE_CONFIGURE_RTP_RTCP);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public DatagramPacket getTunnelRequest(byte[] buffer, int opt)
	throws TunnelException, IllegalBlockSizeException, BadPaddingException
	{
		// With mtu -1, a MESSAGE_RTP_X packet meets the rtpXSize >= mtu test at once, so each RTP
		// packet is sent alone in its own bundle.
		return this.getTunnelRequest(buffer, opt, -1, 0);
	}
	
	public DatagramPacket getTunnelRequest(byte[] buffer, int opt, int mtu, int xmin)
	throws TunnelException, IllegalBlockSizeException, BadPaddingException
	{
		try {
			int dataLen = buffer.length;
			
			if (dataLen > Const.BUF_SIZE) {
				throw new TunnelException("Maximum buffer size exceeded");
			}
			else if (opt == Const.MESSAGE_RTP_X) {
				// RTP packets are bundled: the first keeps its 12-byte header, the rest add only their payload
				if ((dataLen <= Const.RTP_HEADER_SIZE) || (mtu == 0)) {
					throw new TunnelException("Too small rtp packet");
				}
				else if(this.rtpXCount == 0) {
					if (this.rtpXData == null) {
						this.rtpXData = new byte[Const.BUF_SIZE];
					}
					
					this.rtpXIndex = 0;
					this.rtpXData[this.rtpXIndex++] = (byte)0;
					this.rtpXData[this.rtpXIndex++] = (byte)(dataLen - Const.RTP_HEADER_SIZE);
					System.arraycopy(buffer, 0, this.rtpXData, this.rtpXIndex, dataLen);
					this.rtpXIndex += dataLen;
				}
				else {
					this.rtpXData[this.rtpXIndex++] = (byte)(dataLen - Const.RTP_HEADER_SIZE);
					System.arraycopy(buffer, Const.RTP_HEADER_SIZE, this.rtpXData, this.rtpXIndex, dataLen - Const.RTP_HEADER_SIZE);
					this.rtpXIndex += (dataLen - Const.RTP_HEADER_SIZE);
				}
				this.rtpXSize += (dataLen - Const.RTP_HEADER_SIZE);
				this.rtpXCount ++;
				
				// Trace with mtu 100 and 52-byte packets (40-byte payloads): the first two calls
				// end with rtpXSize 40 and 80 and return null. The third reaches 120, sets the
				// count byte to 3 and sends 136 bytes.
				if (this.rtpXSize < mtu) {
					return null;
				}
				this.rtpXData[0] = (byte)rtpXCount;
				dataLen = rtpXIndex;
				this.rtpXCount = 0;
				this.rtpXSize = 0;
			}
			
			// Header, 6 bytes: session ID (16 bits), packet ID (16 bits), option in the top 4 bits
			// of byte 4, and data length in the remaining 12. For example, option 2 with 300 bytes
			// gives 0x21 0x2C.
			byte[] out = new byte[6 + dataLen];
			
			int pos = 0;
			out[pos++] = (byte)((getVpnSessionID() >> 8) & 0xff);
			out[pos++] = (byte)(getVpnSessionID() & 0xff);
			out[pos++] = (byte)((getPacketID() >> 8) & 0xff);
			out[pos++] = (byte)(getPacketID() & 0xff);
			out[pos++] = (byte)(((opt & 0xf) << 4) | ((dataLen >> 8) & 0xff));
			out[pos++] = (byte)(dataLen & 0xff);
			
			if (opt == Const.MESSAGE_RTP_X) {
				System.arraycopy(this.rtpXData, 0, out, pos, dataLen);
			}
			else {
				System.arraycopy(buffer, 0, out, pos, dataLen);
			}

			// The whole header and body are encrypted from offset 0. The two connection bytes are
			// then put in front unencrypted, which needs a completed handshake.
			byte[] finalOut = this.preparePacket(tunnelEncryptor, out, (byte)0).getData();
			out = new byte[bufConnIndex.length + finalOut.length];
			out[0] = bufConnIndex[0];
			out[1] = bufConnIndex[1];
			System.arraycopy(finalOut, 0, out, bufConnIndex.length, finalOut.length);
			// Counts only datagrams actually built; a bundling call that returns null does not
			// advance the ID.
			this.increasePacketID();
			return new DatagramPacket(out, out.length);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * Reached only while infoComplete is false, because processResponse first routes every packet
	 * of 16 bytes or less to processPing once info is complete.
	 */
	private boolean isInfoResponse(byte[] packet)
	{
		return (packet.length == 16);
	}
	
	private boolean isHandshakeResponse(byte[] packet)
	{
		// Since short packets are taken first, this matches lengths 17 to 80 between the info and
		// handshake stages.
		return (this.isInfoComplete() && (!this.isHandshakeComplete()) && (packet.length <= 80));
	}
	
	private boolean isPingResponse(byte[] packet)
	{
		return (this.isInfoComplete() && (packet.length <= 16));
	}

	/**
	 * Packets are classified by length and stage, not by content; anything unmatched goes to
	 * processTunnel. Exceptions are printed and not passed to the caller.
	 */
	public void processResponse(DatagramPacket dp, int seq, TunnelListener listener){
		try {
			// Copies only the valid region of the datagram, honouring its offset and length.
			byte[] out = new byte[dp.getLength()];
			System.arraycopy(dp.getData(), dp.getOffset(), out, 0, out.length);
			
			if (this.isPingResponse(out)) {
				this.processPing(out, seq);
			}
			else if (this.isInfoResponse(out)) {
				this.processInfo(out, seq);
			}
			else if (this.isHandshakeResponse(out)) {
				this.processHandshake(out, seq);
			}
			else {
				this.processTunnel(out, seq, listener);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void processInfo(byte[] packet, int seq)
	throws IllegalBlockSizeException, BadPaddingException
	{
		try {
			// the decryptor strips trailing zero bytes, the fields' own too: the 16-byte reply gets them back
			byte[] decData = Arrays.copyOf(infoDecryptor.transform(packet), packet.length);
			
			int pos = 0;
			// The reply starts with a big-endian IPv4 address, assembled into a long so it stays
			// unsigned, then a 16-bit port. The setters are not used, so no range check applies.
			this.localRealIP = ((long) (decData[pos++] & 0xff) << 24) | ((decData[pos++] & 0xff) << 16) | ((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff);
			this.localRealPort = ((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff);
			this.infoComplete = true;
			
			this.updateRecvTime();
		} catch (Throwable e) {
			throw e;
		}
	}
	
	private void processHandshake(byte[] packet, int seq)
	throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		try {
			byte[] decData = handshakeDecryptor.transform(packet);
			
			// zero bytes that end the fields were stripped with the padding: give them back
			if (decData.length < 33 && packet.length >= 33) {
				// Padding to 33 only happens when the encrypted packet was at least that long, so
				// shorter replies still fail the check below.
				decData = Arrays.copyOf(decData, 33);
			}
			if (decData.length < 33) {
				throw new IllegalArgumentException("Invalid Response");
			}
			
			// Layout after the key: tunnel in, tunnel out, RTP, RTCP and SIP ports, then session
			// ID (2 bytes each), one skipped byte, queue max, drop max and connection index. That
			// is 17 bytes, ending at offset 33 with a 16-byte key.
			this.tunnelKey = new byte[Const.KEY_SIZE];
			System.arraycopy(decData, 0, this.tunnelKey, 0, this.tunnelKey.length);
			
			// The key and ciphers are replaced before the fields are checked, so a setter that
			// throws leaves the new key in place with handshakeComplete still false.
			this.tunnelEncryptor = new FAESEncryptor(this.tunnelKey);
			this.tunnelDecryptor = new FAESDecryptor(this.tunnelKey);
			
			int pos = this.tunnelKey.length;
			this.setTunnelInPort(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			this.setTunnelOutPort(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			this.setRtpPort(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			this.setRtcpPort(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			this.setSipPort(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			this.setVpnSessionID(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			
			pos++;
			this.setRtpQueueMax(decData[pos++] & 0xff);
			this.setRtpDropMax(decData[pos++] & 0xff);
			this.setConnectionIndex(((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff));
			
			this.bufConnIndex = new byte[2];
			this.bufConnIndex[0] = decData[pos - 2];
			this.bufConnIndex[1] = decData[pos - 1];
			
			// A fresh session restarts packet numbering and discards any half-built RTP bundle.
			this.packetID = 0;
			this.rtpXIndex = 0;
			this.rtpXSize = 0;
			this.rtpXCount = 0;
			
			this.handshakeComplete = true;
			
			this.updateRecvTime();
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Any short packet received after the info stage only refreshes the receive time; its content
	 * is not read.
	 */
	private void processPing(byte[] decData, int seq)
	{
		this.updateRecvTime();
	}
	
	private void processTunnel(byte[] packet, int seq, TunnelListener listener)
	throws IllegalBlockSizeException, BadPaddingException, RtpHeaderException, RtpPacketException
	{
		try {
			byte[] decData = tunnelDecryptor.transform(packet);

			int pos = 0;
			// Incoming tunnel data has a 2-byte header: a 4-bit type and a 12-bit length, without
			// the session and packet IDs of outgoing packets.
			int wVal = ((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff);
			int dataLen = wVal  & 0xfff;
			int type = (wVal & 0xf000) >> 12;
			
			// zero bytes that end the data were stripped with the padding: give back those within the length
			if (dataLen > decData.length - 2) {
				// Restoration never goes past the encrypted packet's own length, and dataLen
				// shrinks to what is actually there.
				decData = Arrays.copyOf(decData, Math.min(2 + dataLen, packet.length));
				dataLen = decData.length - 2;
			}
			
			byte[] dataBuffer = new byte[dataLen];
			

			if (type == Const.MESSAGE_RTP_X) {
				// Offsets: count at 2, first payload length at 3, full RTP header at 4 to 15
				// (sequence at 6, timestamp at 8), first payload at 16.
				int packCnt = decData[pos++] & 0xff;
				int packLen = decData[pos++] & 0xff;
				pos += 2;
				int rtpSeq = ((decData[pos++] & 0xff) << 8) | (decData[pos++] & 0xff);
				long rtpTime = ((long)(decData[pos++] & 0xff) << 24) |
								((decData[pos++] & 0xff) << 16) |
								((decData[pos++] & 0xff) << 8) |
								(decData[pos++] & 0xff);
				// skip the SSRC; the first payload follows the 12-byte RTP header
				pos += 4;
				
				for (int i=0,k=pos; i<packCnt; i++) {
					if ((k + packLen) > decData.length) {
						break;
					}
					pos = k;
					byte[] thisRtp = new byte[Const.RTP_HEADER_SIZE + packLen];
					// Every rebuilt packet reuses the first header's remaining fields and gets the
					// running sequence and timestamp written over bytes 2 to 7.
					System.arraycopy(decData, 4, thisRtp, 0, Const.RTP_HEADER_SIZE);
					System.arraycopy(decData, pos, thisRtp, Const.RTP_HEADER_SIZE, packLen);
					
					thisRtp[2] = (byte)((rtpSeq >> 8) & 0xff);
					thisRtp[3] = (byte)(rtpSeq & 0xff);
					thisRtp[4] = (byte)((rtpTime & 0xff000000) >> 24);
					thisRtp[5] = (byte)((rtpTime & 0xff0000) >> 16);
					thisRtp[6] = (byte)((rtpTime & 0xff00) >> 8);
					thisRtp[7] = (byte)(rtpTime & 0xff);
					
					// Only chunks of at least RTP_CHUNK_SIZE are delivered and advance the
					// counters; the timestamp moves 8 per byte, so a 160-byte chunk adds 1280.
					// Shorter chunks are skipped without a gap in numbering.
					if (packLen >= Const.RTP_CHUNK_SIZE) {
						rtpSeq += 1;
						rtpTime += packLen * 8;
						
						if (thisRtp.length > Const.RTP_HEADER_SIZE) {
							// The flag is true only for the bundle's first packet.
							listener.processRtpData(new FRtpPacket(thisRtp, thisRtp.length), (i == 0));
						}
					}
					
					// Every chunk but the last is followed by its successor's length byte. The
					// loop also stops early if a chunk would run past the decrypted data.
					if (i < packCnt-1) {
						pos += packLen;
						if (pos >= decData.length) {
							break;
						}
						packLen = decData[pos++] & 0xff;
					}
					
					k = pos;
				}
				
				return;
			}
			
			System.arraycopy(decData, 2, dataBuffer, 0, dataBuffer.length);
			
			// Non-RTP data is decoded with the platform default charset and passed on as SIP text.
			String sipText = new String(dataBuffer);
			listener.processSipResponse(sipText);
		} catch (Throwable e) {
			throw e;
		}
	}

}
