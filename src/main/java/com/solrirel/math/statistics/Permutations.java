package com.solrirel.math.statistics;

import java.util.Random;
import java.util.stream.IntStream;

/**
 * Random orders of index ranges, reproducible from a seed.
 */
public final class Permutations {

	private Permutations() {
	}

	/**
	 * The indices from (inclusive) to to (exclusive) in an order drawn with the seed (Fisher-Yates
	 * shuffle); the same seed gives the same order.
	 */
	public static int[] permutation(long seed, int from, int to) {
		int[] result = IntStream.range(from, to).toArray();
		Random random = new Random(seed);
		for (int i = result.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = result[i];
			result[i] = result[j];
			result[j] = swap;
		}
		return result;
	}
}
