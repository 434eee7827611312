/*
 * Adapts the G.729 Encoder and Decoder to FAudioCodec by passing each byte array straight to their
 * process methods, and takes the frame lengths from the Const settings.
 */
package com.pelreria.core4voip.india24.base.codec;

import com.pelreria.core4voip.india24.base.exception.CodecException;
import com.pelreria.core4voip.india24.flib.audio.g729.Decoder;
import com.pelreria.core4voip.india24.flib.audio.g729.Encoder;
import com.pelreria.core4voip.india24.util.Const;

public final class FG729Codec implements FAudioCodec
{
	/**
	 * Each codec instance creates its own encoder and decoder, and no other instance shares them.
	 */
	private final Encoder encoder = new Encoder();
	private final Decoder decoder = new Decoder();

	@Override
	public byte[] decode(byte[] dataToBeDecoded)
		throws
			CodecException
	{
		return(decoder.process(dataToBeDecoded));
	}

	@Override
	public byte[] encode(byte[] dataToBeEncoded)
		throws
			CodecException
	{
		return(encoder.process(dataToBeEncoded));
	}
	
	public int getRawDataLength(){
		return(Const.AUDIO_BUF_SIZE);
	}
	
	public int getEncodedLength(){
		return(Const.RTP_CHUNK_SIZE);
	}
}
