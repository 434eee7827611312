// Stand-in written for this project, replacing the bundled Java G.729 encoder: NOT G.729. Each 10 ms frame
// (80 samples, 16-bit little-endian) becomes 10 mu-law bytes, the mean of every 8 samples (1 kHz): coarse but audible.
package com.pelreria.core4voip.india24.flib.audio.g729;

public class Encoder
{
	/** 160 bytes of PCM in, 10 bytes out. */
	public byte[] process(byte[] pcm)
	{
		byte[] out = new byte[10];
		for (int k = 0; k < 10; k++)
		{
			int sum = 0;
			for (int j = 0; j < 8; j++)
			{
				int i = (k * 8 + j) * 2;
				if (i + 1 < pcm.length)
					sum += (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			}
			out[k] = (byte) ulaw(sum / 8);
		}
		return out;
	}

	/** G.711 mu-law of a 16-bit sample. */
	private static int ulaw(int s)
	{
		int sign = (s < 0) ? 0x80 : 0;
		if (s < 0)
			s = -s;
		if (s > 32635)
			s = 32635;
		s += 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1)
			exp--;
		return ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0F)) & 0xFF;
	}
}
