package com.solrirel.math.random;

import java.util.Random;
import java.util.stream.LongStream;

/**
 * Gives the seeds of a run's random draws (one per bootstrap sample, fold …): a fixed source gives
 * the same seeds in every run, a random one new seeds each time.
 */
public class RandomSource {

	/** The seed of a fixed source. */
	public static final long FIXED_SEED = 123456789L;

	private final Random random;

	public RandomSource(long seed) {
		this.random = new Random(seed);
	}

	public static RandomSource fixed() {
		return new RandomSource(FIXED_SEED);
	}

	public static RandomSource random() {
		return new RandomSource(System.nanoTime());
	}

	public synchronized long[] createSeeds(int count) {
		return LongStream.generate(random::nextLong).limit(count).toArray();
	}
}
