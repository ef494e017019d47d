package com.solrirel.math.bivariate;

import java.util.Iterator;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.Frequency;

/**
 * Polyserial correlation of a metric and an ordinal variable by the two-step estimator of Olsson,
 * Drasgow and Dorans (1982): r · sd / Σ φ(τ_j) (y_j+1 - y_j), where r is the Pearson correlation,
 * sd the standard deviation of the ordinal variable, and the thresholds τ_j are the normal
 * quantiles of its cumulative category shares.
 */
public class FrequencyStatistic {

	private final double result;

	public FrequencyStatistic(double correlation, double standardDeviation, Frequency ordinal) {
		NormalDistribution normal = new NormalDistribution();
		double sum = 0;
		Iterator<Comparable<?>> values = ordinal.valuesIterator();
		double previous = ((Number) values.next()).doubleValue();
		while (values.hasNext()) {
			double threshold = normal.inverseCumulativeProbability(ordinal.getCumPct(previous));
			double next = ((Number) values.next()).doubleValue();
			sum += normal.density(threshold) * (next - previous);
			previous = next;
		}
		result = correlation * standardDeviation / sum;
	}

	public double getResult() {
		return result;
	}
}
