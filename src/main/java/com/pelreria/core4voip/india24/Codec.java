package com.pelreria.core4voip.india24;

/**
 * JNI wrapper of the native G.729 codec. When the native library can't be loaded, isInited()
 * is false and RtpHandler uses the Java Encoder/Decoder instead.
 */
public final class Codec
{
	private static boolean inited = false;

	static
	{
		try {
			System.loadLibrary("g729");
			inited = true;
		} catch (Throwable t) {
			inited = false;
		}
	}

	public static boolean isInited()
	{
		return inited;
	}

	/** Encodes 160 bytes of 16-bit PCM into the 10-byte frame out. */
	public static native void encode(byte[] pcm, byte[] out);

	/** Decodes a 10-byte frame into 160 bytes of 16-bit PCM. */
	public static native byte[] decode(byte[] in);
}
