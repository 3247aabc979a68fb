/*
 * Permutes a byte array in place with a Fisher-Yates pass driven by java.util.Random, seeded with
 * the sum of the seed bytes. It undoes the permutation by applying the same swaps in reverse
 * order. The same seed and the same length always give the same swap list, so shuffle and
 * unshuffle pair up on arrays of equal length.
 */
package com.beltavia.efiling.client.request;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;

public class SeededShuffler {
	private long seed;

	public SeededShuffler(byte[] aSeed) {
		// Seeds shorter than 20 bytes throw Error, not an exception.
		if (aSeed == null || aSeed.length < 20)
			throw new Error("Attempt to instantiate Swapper without seed or with seed smaller then 20 bytes");
		this.seed = 0;
		for (byte b : aSeed) {
			// This is a signed byte sum, so seeds whose bytes have equal sums produce the same
			// permutation.
			this.seed += b;
		}
	}

	// array[size-1-i] holds the index to swap element i with,
	// for i running from size-1 down to 1.
	private int[] generatePermutation(int size) {
		// A length of 0 or 1 gives an empty array, and no swaps are made.
		int[] array = new int[Math.max(size-1, 0)];
		Random rand = new Random(this.seed);
		for (int i = size-1; i > 0; i--) {
			array[size-1-i] = rand.nextInt(i+1);
		}
		return array;
	}

	public void shuffle(byte[] elems) {
		int len = elems.length;
		int[] swaps = generatePermutation(len);
		for (int i=len-1; i>0; i--) {
			int target = swaps[len-1-i];
			byte temp = elems[i];
			elems[i] = elems[target];
			elems[target] = temp;
		}
	}
	
	public void unshuffle(byte[] elems) {
		int len = elems.length;
		int[] swaps = generatePermutation(len);
		// Running i upward replays the swaps in reverse, and each swap undoes itself. For length
		// 3, shuffle swaps index 2 with swaps[0] and then index 1 with swaps[1]; unshuffle does
		// index 1 first, then index 2.
		for (int i=1; i<len; i++) {
			int target = swaps[len-i-1];
			byte temp = elems[i];
			elems[i] = elems[target];
			elems[target] = temp;
		}
	}
	
	/**
	 * Prints the shuffled bytes, then 0 to 7 again.
	 */
	public static void runDemo(String []args) throws UnsupportedEncodingException {
		String seedString = "passphrase that is long enough to be accepted";
		byte[] seed = seedString.getBytes("UTF-8");
		byte[] elems = new byte[]{0,1,2,3,4,5,6,7};
		SeededShuffler swapper = new SeededShuffler(seed);
		swapper.shuffle(elems);
		System.out.println(Arrays.toString(elems));
		swapper.unshuffle(elems);
		System.out.println(Arrays.toString(elems));
	}
}
