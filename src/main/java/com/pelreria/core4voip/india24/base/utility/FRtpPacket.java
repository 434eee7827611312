package com.pelreria.core4voip.india24.base.utility;

import java.util.Arrays;

import com.pelreria.core4voip.india24.base.exception.RtpChunkException;
import com.pelreria.core4voip.india24.util.Const;

/**
 * An RTP packet: the 12-byte header followed by 10-byte G.729 frames. A packet to send is built
 * with updateHeader and addData; a received one wraps the bytes that came in.
 */
public class FRtpPacket
{
	private static final int SSRC = (int) System.nanoTime();
	private byte[] buffer;
	private int length;

	/** A packet to send, with room for ptime / 10 frames. */
	public FRtpPacket(int ptime)
	{
		buffer = new byte[Const.RTP_HEADER_SIZE + (ptime / 10) * Const.RTP_CHUNK_SIZE];
		length = Const.RTP_HEADER_SIZE;
	}

	/** A received packet of length bytes. */
	public FRtpPacket(byte[] data, int length)
	{
		this.buffer = data;
		this.length = length;
	}

	/**
	 * Starts a new packet: version 2, payload type 18, the sequence number, timestamp
	 * seq * ptime * 8 (8 samples a millisecond) and the SSRC.
	 */
	public void updateHeader(int seq, int ptime)
	{
		long timestamp = (long) seq * ptime * (Const.KSamplingFreq / 1000);
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) Const.KDefaultPayloadType;
		buffer[2] = (byte) (seq >> 8);
		buffer[3] = (byte) seq;
		for (int i = 0; i < 4; i++) {
			buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			buffer[8 + i] = (byte) (SSRC >> (24 - 8 * i));
		}
		length = Const.RTP_HEADER_SIZE;
	}

	/** Appends one encoded frame. */
	public void addData(byte[] data) throws RtpChunkException
	{
		if (length + data.length > buffer.length) throw new RtpChunkException("packet full");
		System.arraycopy(data, 0, buffer, length, data.length);
		length += data.length;
	}

	/** The packet's bytes, exactly getLength() of them. */
	public byte[] getBuffer()
	{
		return length == buffer.length ? buffer : Arrays.copyOf(buffer, length);
	}

	public int getLength()
	{
		return length;
	}
}
