/*
 * Checks the package's own Base64 class against the JDK encoder for every length from 0 to 69,
 * which covers each padding case, and checks that it rejects malformed input by returning null.
 * Also checks that SeededShuffler.unshuffle undoes shuffle when given the same seed.
 */
package com.beltavia.efiling.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.beltavia.efiling.client.request.SeededShuffler;

/** Job 11: Base64 and the seeded shuffler. */
class UtilitiesTest {

	@Test
	void base64RoundTripsAndMatchesTheJdkEncoding() {
		Random random = new Random(7);
		for (int length = 0; length < 70; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			String encoded = Base64.encode(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
			assertArrayEquals(data, Base64.decode(encoded));
		}
		// The CR LF inside the input is skipped by decode.
		assertArrayEquals(new byte[] { 'A', 'B', 'C', 'D' }, Base64.decode("QUJD\r\nRA=="));
	}

	@Test
	void base64RefusesMalformedInput() {
		// Each string breaks a single rule: its length, the alphabet, where the padding sits, or
		// bits left over before the padding.
		assertNull(Base64.decode("QUJ"));
		assertNull(Base64.decode("QU$D"));
		assertNull(Base64.decode("Q=JD"));
		assertNull(Base64.decode("QR=="));
		assertNull(Base64.decode("QUF="));
	}

	@Test
	void shuffleIsUndoneByUnshuffleWithTheSameSeed() {
		byte[] seed = "a passphrase of at least twenty bytes".getBytes(StandardCharsets.UTF_8);
		byte[] original = new byte[32];
		for (int i = 0; i < original.length; i++) {
			original[i] = (byte) i;
		}
		byte[] data = original.clone();
		new SeededShuffler(seed).shuffle(data);
		// The shuffle must change these 32 distinct bytes, or the round trip below would prove
		// nothing.
		assertFalse(Arrays.equals(original, data));
		new SeededShuffler(seed).unshuffle(data);
		assertArrayEquals(original, data);
	}
}
