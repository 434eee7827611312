// Stand-in written for this project, replacing the bundled Java G.729 decoder: NOT G.729. It reads the
// Encoder's 10 mu-law samples (1 kHz) and draws straight lines between them back to 80 samples of 8 kHz PCM.
package com.pelreria.core4voip.india24.flib.audio.g729;

public class Decoder
{
	private int last = 0;

	/** 10 bytes in, 160 bytes of 16-bit little-endian PCM out (a new array each time). */
	public byte[] process(byte[] in)
	{
		byte[] out = new byte[160];
		for (int k = 0; k < 10; k++)
		{
			int cur = (k < in.length) ? linear(in[k] & 0xFF) : 0;
			for (int j = 0; j < 8; j++)
			{
				int s = last + (cur - last) * (j + 1) / 8;
				out[(k * 8 + j) * 2] = (byte) s;
				out[(k * 8 + j) * 2 + 1] = (byte) (s >> 8);
			}
			last = cur;
		}
		return out;
	}

	private static int linear(int u)
	{
		u = ~u & 0xFF;
		int exp = (u >> 4) & 7;
		int s = ((((u & 0x0F) << 3) + 0x84) << exp) - 0x84;
		return ((u & 0x80) != 0) ? -s : s;
	}
}
