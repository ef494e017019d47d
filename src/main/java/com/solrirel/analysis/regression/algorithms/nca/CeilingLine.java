package com.solrirel.analysis.regression.algorithms.nca;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * A ceiling line of one condition x and the outcome y within their scope [xmin, xmax] x [ymin,
 * ymax]. CE-FDH is the step function through the upper-left corner points (peers: the cases whose
 * y exceeds that of every case with a smaller x); CR-FDH is the least-squares line through the
 * peers. The ceiling zone is the part of the scope above the ceiling; the effect size is the zone
 * over the scope, the accuracy the share of cases on or below the ceiling. The condition
 * inefficiency is the part of the x range where the ceiling has reached ymax, the outcome
 * inefficiency the part of the y range below the ceiling at xmin; the absolute inefficiency is the
 * area of both strips, the relative one that area over the scope (both in percent).
 */
@Getter
public class CeilingLine {

	private final boolean regression;
	private final double xMin, xMax, yMin, yMax;
	/** Peers x (x, y), in ascending x. */
	private final double[][] peers;
	private final double intercept, slope;
	private final double effectSize, accuracy, conditionInefficiency, outcomeInefficiency, absoluteInefficiency, relativeInefficiency;
	private final int aboveCeiling;

	private CeilingLine(boolean regression, double[] x, double[] y, double[][] peers) {
		this.regression = regression;
		this.peers = peers;
		xMin = Arrays.stream(x).min().orElse(Double.NaN);
		xMax = Arrays.stream(x).max().orElse(Double.NaN);
		yMin = Arrays.stream(y).min().orElse(Double.NaN);
		yMax = Arrays.stream(y).max().orElse(Double.NaN);
		double slope = Double.NaN, intercept = Double.NaN;
		if (regression && peers.length > 1) {
			double mx = Arrays.stream(peers).mapToDouble(p -> p[0]).average().orElseThrow();
			double my = Arrays.stream(peers).mapToDouble(p -> p[1]).average().orElseThrow();
			slope = Arrays.stream(peers).mapToDouble(p -> (p[0] - mx) * (p[1] - my)).sum()
					/ Arrays.stream(peers).mapToDouble(p -> (p[0] - mx) * (p[0] - mx)).sum();
			intercept = my - slope * mx;
		}
		this.slope = slope;
		this.intercept = intercept;
		double scope = (xMax - xMin) * (yMax - yMin);
		effectSize = zone() / scope;
		double tolerance = 1e-9 * (yMax - yMin);
		aboveCeiling = (int) IntStream.range(0, x.length).filter(i -> y[i] - ceiling(x[i]) > tolerance).count();
		accuracy = 100.0 * (x.length - aboveCeiling) / x.length;
		// where the ceiling reaches ymax, and its height at xmin
		double xcMax = !regression ? peers[peers.length - 1][0] : Math.max(xMin, Math.min(xMax, xAt(yMax)));
		double ycMin = ceiling(xMin);
		conditionInefficiency = 100 * (xMax - xcMax) / (xMax - xMin);
		outcomeInefficiency = 100 * (ycMin - yMin) / (yMax - yMin);
		absoluteInefficiency = (xMax - xcMax) * (yMax - yMin) + (ycMin - yMin) * (xMax - xMin) - (xMax - xcMax) * (ycMin - yMin);
		relativeInefficiency = 100 * absoluteInefficiency / scope;
	}

	/** The CE-FDH and the CR-FDH ceiling of condition x and outcome y. */
	public static CeilingLine[] of(double[] x, double[] y) {
		double[][] peers = peers(x, y);
		return new CeilingLine[] { new CeilingLine(false, x, y, peers), new CeilingLine(true, x, y, peers) };
	}

	/** The upper-left corner points: in ascending x (higher y first among equal x), each case above all before it. */
	static double[][] peers(double[] x, double[] y) {
		Integer[] order = IntStream.range(0, x.length).boxed().sorted(Comparator.<Integer>comparingDouble(i -> x[i])
				.thenComparing(Comparator.<Integer>comparingDouble(i -> y[i]).reversed())).toArray(Integer[]::new);
		double highest = Double.NEGATIVE_INFINITY;
		double[][] peers = new double[x.length][];
		int count = 0;
		for (int i : order) {
			if (y[i] > highest) {
				highest = y[i];
				peers[count++] = new double[] { x[i], y[i] };
			}
		}
		return Arrays.copyOf(peers, count);
	}

	/** Whether this ceiling is a line (CR-FDH with at least two peers); a single peer gives none. */
	public boolean isAvailable() {
		return !regression || !Double.isNaN(slope);
	}

	/** The ceiling's height at x within the scope (CR-FDH kept within [ymin, ymax]; without a line ymax). */
	public double ceiling(double x) {
		if (regression) {
			return isAvailable() ? Math.max(yMin, Math.min(yMax, intercept + slope * x)) : yMax;
		}
		double height = peers[0][1];
		for (double[] peer : peers) {
			if (peer[0] <= x) {
				height = peer[1];
			}
		}
		return height;
	}

	/** The condition's value where the ceiling reaches y: the x of the first peer as high, or of the line at y. */
	private double xAt(double y) {
		if (regression) {
			return isAvailable() ? (y - intercept) / slope : xMin;
		}
		return Arrays.stream(peers).filter(p -> p[1] >= y).mapToDouble(p -> p[0]).findFirst().orElse(Double.NaN);
	}

	/** The area of the scope above the ceiling; exact, the ceiling being linear between its corners. */
	private double zone() {
		if (!regression) {
			double area = 0;
			for (int k = 0; k < peers.length; k++) {
				area += (yMax - peers[k][1]) * ((k + 1 < peers.length ? peers[k + 1][0] : xMax) - peers[k][0]);
			}
			return area;
		}
		double[] corners = IntStream.range(0, 4).mapToDouble(k -> k == 0 ? xMin : k == 1 ? xMax : xAt(k == 2 ? yMin : yMax))
				.filter(c -> c >= xMin && c <= xMax).sorted().toArray();
		double area = 0;
		for (int k = 1; k < corners.length; k++) {
			area += (corners[k] - corners[k - 1]) * (yMax - (ceiling(corners[k]) + ceiling(corners[k - 1])) / 2);
		}
		return area;
	}

	/**
	 * The bottleneck at the outcome level y: the least value of the condition whose ceiling reaches
	 * y; -∞ when the ceiling reaches it at xmin (not necessary), NaN when the ceiling never does or
	 * there is no line.
	 */
	public double bottleneck(double y) {
		if (!isAvailable()) {
			return Double.NaN;
		}
		double x = regression ? xAt(y) : xAt(y - 1e-9 * (yMax - yMin));
		return x <= xMin ? Double.NEGATIVE_INFINITY : x > xMax ? Double.NaN : x;
	}
}
