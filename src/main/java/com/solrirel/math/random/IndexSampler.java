package com.solrirel.math.random;

import java.util.Random;

/**
 * Draws row indices with replacement, as a bootstrap sample does.
 */
public final class IndexSampler {

	private IndexSampler() {
	}

	/** count indices from 0..size-1, each drawn with equal chance; the same seed gives the same draw. */
	public static int[] sampleIndices(long seed, int size, int count) {
		Random random = new Random(seed);
		int[] indices = new int[count];
		for (int i = 0; i < count; i++) {
			indices[i] = random.nextInt(size);
		}
		return indices;
	}
}
