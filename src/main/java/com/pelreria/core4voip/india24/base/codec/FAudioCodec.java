/*
 * Declares the contract for an audio codec: encode and decode a byte array, either of which may
 * throw CodecException, plus getters for raw and encoded frame lengths and four codec name
 * constants.
 */
package com.pelreria.core4voip.india24.base.codec;

import com.pelreria.core4voip.india24.base.exception.CodecException;

/**
 * An interface for audio codecs.
 * 
 */
public interface FAudioCodec
{
	public static final String CODEC_G722 = "G722";
	
	public static final String CODEC_G729 = "G729";
	
	public static final String CODEC_G729_B = "G729B";
	
	public static final String CODEC_G711 = "G711";
	
	public byte[] decode(byte[] dataToBeDecoded)	throws CodecException;
	
	public byte[] encode(byte[] dataToBeEncoded)	throws CodecException;	
	
	public int getRawDataLength();
	
	public int getEncodedLength();
}
