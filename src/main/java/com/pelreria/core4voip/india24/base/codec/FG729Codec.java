package com.pelreria.core4voip.india24.base.codec;

import com.pelreria.core4voip.india24.base.exception.CodecException;

public final class FG729Codec implements FAudioCodec
{

	@Override
	public byte[] decode(byte[] dataToBeDecoded)
		throws
			CodecException
	{
		return(null);
	}

	@Override
	public byte[] encode(byte[] dataToBeEncoded)
		throws
			CodecException
	{
		return(null);
	}
	
	public int getRawDataLength(){
		return(160);
	}
	
	public int getEncodedLength(){
		return(10);
	}
}
