package com.pelreria.core4voip.india24.handler;

import com.pelreria.core4voip.india24.Codec;
import com.pelreria.core4voip.india24.base.exception.CodecException;
import com.pelreria.core4voip.india24.base.exception.RtpChunkException;
import com.pelreria.core4voip.india24.base.exception.RtpHeaderException;
import com.pelreria.core4voip.india24.base.exception.RtpPacketException;
import com.pelreria.core4voip.india24.base.net.FInetAddr;
import com.pelreria.core4voip.india24.base.utility.FRtpPacket;
import com.pelreria.core4voip.india24.flib.audio.g729.Decoder;
import com.pelreria.core4voip.india24.flib.audio.g729.Encoder;
import com.pelreria.core4voip.india24.listener.AudioListener;
import com.pelreria.core4voip.india24.util.Const;

import java.net.DatagramPacket;

/**
 * The Class RtpHandler.
 */
public final class RtpHandler {
	/** Packet time. */
	private int ptime = -1;
	/** Counter for packet. */
	private int counter = -1;
	/** For last handled sequence. */
	private int lastSeq = -1;
	/** To hold tx count. */
	private int sendPacketCount = -1;
	/** To hold total packet sent. */
	private int rtpTxDataCount = -1;
	/** To hold out of order packets received. */
	private int outOfOrder = -1;
	/** Packets dropped. */
	private int totalDrop = -1;
	/** Is rtp negoitation done. */
	private boolean rtpConfiguring = false;
	/** Is rtp configuration done. */
	private boolean rtpConfigured = false;
	/** For payload type. */
	private int payloadType = -1;
	/** Maximum drop percentage. */
	private int maxDropPercent = -1;
	/** To hold max Queue size. */
	private int maxQsize = -1;
	/** Instance of FInet Address. */
	private FInetAddr rtpAddress = null;
	/** RTP Packet. */
	private FRtpPacket rtpPacket = null;
	/** Packets received. */
	private int rtpRxDataCount = -1;
	/** To encode. */
	private Encoder encoder = null;
	/** To decode. */
	private Decoder decoder = null;
	/** Audio Listener. */
	private AudioListener listener = null;

	/**
	 * Instantiates a new rtp handler.
	 * 
	 * @param listener
	 *            the audio listener
	 */
	public RtpHandler(final AudioListener listener) {
		// The listener is required because every decoded frame is passed to it.
		if (listener == null) {
			throw new RuntimeException("listener : null");
		}
		this.listener = listener;
		// The result is unused here. Every encode and decode checks Codec.isInited() again to
		// choose between Codec and the g729 Encoder/Decoder.
		Codec.isInited();
		encoder = new Encoder();
		decoder = new Decoder();
		// The defaults are 20 ms per packet and payload type 18, the static RTP type for G.729.
		ptime = Const.KDefaultPtime;
		payloadType = Const.KDefaultPayloadType;
		maxDropPercent = Const.KDefaultDropPercent;
		maxQsize = Const.KDefaultQsize;
		sendPacketCount = 0;
		rtpTxDataCount = 0;
		rtpRxDataCount = 0;
		lastSeq = 0;
		counter = 0;
		totalDrop = 0;
		outOfOrder = 0;
		rtpConfiguring = false;
		rtpConfigured = false;
		rtpAddress = new FInetAddr();
	}

	/**
	 * @return the packet time
	 */
	public int getPtime() {
		return ptime;
	}

	/**
	 * Sets the packet time.
	 * 
	 * @param ptime
	 *            the new packet time
	 */
	public void setPtime(final int ptime) {
		this.ptime = ptime;
	}

	/**
	 * @return the config lock
	 */
	public boolean isRtpConfiguring() {
		return rtpConfiguring;
	}

	/**
	 * Sets the config lock.
	 * 
	 * @param configLock
	 *            the new config lock
	 */
	public void setRtpConfiguring(final boolean configLock) {
		rtpConfiguring = configLock;
	}

	/**
	 * @return the rtpConfigured
	 */
	public boolean isRtpConfigured() {
		return rtpConfigured;
	}

	/**
	 * @param rtpConfigured
	 *            the rtpConfigured to set
	 */
	public void setRtpConfigured(final boolean rtpConfigured) {
		this.rtpConfigured = rtpConfigured;
	}

	/**
	 * @return the payloadType
	 */
	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * @param payloadType
	 *            the payloadType to set
	 */
	public void setPayloadType(final int payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * @return the rtpTxDataCount
	 */
	public int getRtpTxDataCount() {
		return rtpTxDataCount;
	}

	/**
	 * @return the rtpRxDataCount
	 */
	public int getRtpRxDataCount() {
		return rtpRxDataCount;
	}

	/**
	 * @return the out of order data
	 */
	public int getOutOfOrder() {
		return outOfOrder;
	}

	/**
	 * @return the total drop
	 */
	public int getTotalDrop() {
		return totalDrop;
	}

	/**
	 * @param maxDropPercent
	 *            the maxDropPercent to set
	 */
	public void setMaxDropPercent(final int maxDropPercent) {
		this.maxDropPercent = maxDropPercent;
	}

	/**
	 * @param maxQsize
	 *            the maxQsize to set
	 */
	public void setMaxQsize(final int maxQsize) {
		this.maxQsize = maxQsize;
	}

	/**
	 * Force queue max.
	 */
	public void forceQueueMax() {
		// Each call raises the queue limit by 5, capped at 40. From the default 10, six calls
		// reach 40.
		maxQsize += 5;
		if (maxQsize > 40) {
			maxQsize = 40;
		}
	}

	/**
	 * @return the rtpAddr
	 */
	public long getRtpAddress() {
		return rtpAddress.getAddress32();
	}

	/**
	 * @return the rtpPort
	 */
	public int getRtpPort() {
		return rtpAddress.getPort();
	}

	/**
	 * @return the rtcpPort
	 */
	public int getRtcpPort() {
		// The RTCP port is taken as the RTP port plus one, e.g. 4000 gives 4001.
		return rtpAddress.getPort() + 1;
	}

	/**
	 * Config rtp.
	 * 
	 * @param address
	 *            the fast inet result
	 * @return the data gram packet
	 */
	public DatagramPacket configRequest(final FInetAddr address) {
		try {
			// This records the given address and port as the RTP peer. It returns a 12-byte packet
			// with fixed content and no destination set.
			final byte[] dummy = "abcdefghijkl".getBytes();
			final DatagramPacket packet = new DatagramPacket(dummy, dummy.length);
			rtpAddress.setAddress(address.getAddress());
			rtpAddress.setPort(address.getPort());
			return packet;
		}
		finally {
		}
	}

	/**
	 * Prepare rtp packet.
	 * 
	 * @param buff
	 *            the buff
	 * @return the fast rtp packet
	 * @throws RtpHeaderException
	 *             the rtp header exception
	 * @throws RtpChunkException
	 *             the rtp chunk exception
	 * @throws RtpPacketException
	 *             the rtp packet exception
	 * @throws CodecException
	 *             the codec Exception
	 */
	public FRtpPacket preparePacket(final byte[] buff) throws RtpHeaderException, RtpChunkException, RtpPacketException, CodecException {
		byte[] encoded = null;
		// Each call takes exactly 160 bytes and adds one encoded frame.
		if (buff.length != Const.AUDIO_BUF_SIZE) {
			throw new RtpPacketException("invalid buffer : " + buff.length);
		}
		// The header is refreshed only when a new packet starts, or on first use, with counter + 1
		// as the next sequence value.
		if (sendPacketCount == 0 || rtpPacket == null) {
			if (rtpPacket == null) {
				rtpPacket = new FRtpPacket(ptime);
			}
			rtpPacket.updateHeader(counter + 1, ptime);
		}
		if (Codec.isInited()) {
			// Codec writes into a 10-byte buffer, while the Encoder path returns its own array.
			encoded = new byte[Const.RTP_CHUNK_SIZE];
			Codec.encode(buff, encoded);
		}
		else {
			encoded = encoder.process(buff);
		}
		// An empty encode result returns null without counting the frame.
		if ((encoded == null) || (encoded.length == 0)) {
			return null;
		}
		rtpPacket.addData(encoded);
		sendPacketCount++;
		// A packet holds ptime/10 frames. At ptime 20, every second call returns the packet and
		// the other returns null. Any ptime below 20 returns a packet on every call.
		if (sendPacketCount < (ptime / 10)) {
			return null;
		}
		sendPacketCount = 0;
		rtpTxDataCount++;
		counter++;
		// Every call that completes a packet returns the same FRtpPacket object.
		return rtpPacket;
	}

	/**
	 * Process packet.
	 * 
	 * @param packet
	 *            the packet
	 * @throws RtpPacketException
	 *             the rtp packet exception
	 * @throws CodecException
	 *             the codec exception
	 */
	public void processPacket(final FRtpPacket packet) throws RtpPacketException, CodecException {
		try {
			// 12 bytes is the fixed RTP header. Shorter packets are rejected before rtpRxDataCount
			// is incremented.
			if ((packet == null) || (packet.getLength() < Const.RTP_HEADER_SIZE)) {
				throw new RtpPacketException("Packet too small");
			}
			rtpRxDataCount++;
			final byte[] buff = packet.getBuffer();
			int seq = 0;
			int frames = 0;
			byte[] decoded = null;
			int ix = 0;
			// The sequence number is header bytes 2-3, big-endian, e.g. 0x01,0x02 gives 258.
			seq = (((buff[2] & 0xFF) << 8) | (buff[3] & 0xFF));
			// Only a sequence above the last one seen is decoded, or one that wrapped past 65535 to
			// a low value. An equal or lower value counts as out of order.
			if (seq > lastSeq || lastSeq - seq > 0x8000) {
				// The payload after the header is cut into 10-byte frames, and a trailing partial
				// frame is skipped. For example, length 35 gives 2 frames.
				frames = (packet.getLength() - Const.RTP_HEADER_SIZE) / Const.RTP_CHUNK_SIZE;
				final byte[] data = new byte[Const.RTP_CHUNK_SIZE];
				for (ix = 0; ix < frames; ix++) {
					System.arraycopy(buff, Const.RTP_HEADER_SIZE + (ix * Const.RTP_CHUNK_SIZE), data, 0, data.length);
					if (Codec.isInited()) {
						decoded = Codec.decode(data);
					}
					else {
						decoded = decoder.process(data);
					}
					listener.playAudioData(decoded);
				}
			}
			else {
				outOfOrder++;
			}
			// lastSeq takes every packet's sequence, including out-of-order ones, so the next
			// comparison is against the latest arrival.
			lastSeq = seq;
		}
		finally {
		}
	}
}
