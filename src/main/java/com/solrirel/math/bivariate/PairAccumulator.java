package com.solrirel.math.bivariate;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the observed pairs of two variables.
 */
public class PairAccumulator {

	private final List<double[]> pairs = new ArrayList<>();

	public void add(double x, double y) {
		pairs.add(new double[] { x, y });
	}

	double[] column(int side) {
		return pairs.stream().mapToDouble(pair -> pair[side]).toArray();
	}
}
