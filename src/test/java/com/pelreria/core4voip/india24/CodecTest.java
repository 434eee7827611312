/*
 * Drives the G729 codec from FCodecManager over three frames of a sine wave, checking that each
 * 160-byte PCM frame encodes to 10 bytes and decodes back to 160 bytes close to the input. It then
 * checks that an unknown codec name throws CodecNotFoundException.
 */
package com.pelreria.core4voip.india24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreria.core4voip.india24.base.codec.FAudioCodec;
import com.pelreria.core4voip.india24.base.codec.FCodecManager;
import com.pelreria.core4voip.india24.base.exception.CodecNotFoundException;

import org.junit.Test;

/** The codec manager's G729 codec turns 160 bytes of PCM into 10 and back into 160. */
public class CodecTest {
	@Test
	public void g729EncodesAndDecodesAFrame() throws Exception {
		FAudioCodec codec = FCodecManager.getCodec("G729");
		double in = 0, err = 0;
		for (int frame = 0; frame < 3; frame++) {
			byte[] pcm = new byte[160];
			short[] samples = new short[80];
			for (int i = 0; i < 80; i++) {
				// With 2π·100·n/8000, the period is 80 samples, so each frame holds exactly one
				// cycle, and the sine continues from frame to frame; the amplitude 8000 fits in a
				// short.
				samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 100 * (frame * 80 + i) / 8000.0));
				pcm[2 * i] = (byte) samples[i];
				pcm[2 * i + 1] = (byte) (samples[i] >> 8);
			}
			byte[] encoded = codec.encode(pcm);
			assertEquals(10, encoded.length);
			byte[] decoded = codec.decode(encoded);
			assertEquals(160, decoded.length);
			if (frame == 0) continue;	// the decoder starts from silence
			for (int i = 0; i < 80; i++) {
				short s = (short) ((decoded[2 * i] & 0xff) | (decoded[2 * i + 1] << 8));
				in += samples[i] * (double) samples[i];
				err += (s - samples[i]) * (double) (s - samples[i]);
			}
		}
		// err < 0.25·in limits the error energy over frames 1 and 2 to a quarter of the signal
		// energy, which means a relative RMS error below 0.5, the value the message prints.
		assertTrue("decoded audio far from the input: " + Math.sqrt(err / in), err < 0.25 * in);

		try {
			FCodecManager.getCodec("G999");
			fail("no such codec");
		} catch (CodecNotFoundException expected) {
		}
	}
}
