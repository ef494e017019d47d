package com.solrirel.analysis.activation.util;

import static com.solrirel.analysis.activation.util.GscaFixture.BLOCK;
import static com.solrirel.analysis.activation.util.GscaFixture.N;
import static com.solrirel.analysis.activation.util.GscaFixture.PATHS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

/**
 * GSCA estimates and fit against alternating least squares written out here with commons-math:
 * min SS(ZV - ZWA) over W (weights, w'Sw = 1) and A = [C | B] (loadings, paths), V = [I | W].
 */
class GscaBasicAlgorithmTest {

	private static final int J = 6, P = 3;
	private final GscaFixture fixture = new GscaFixture();

	@Test
	void estimatesAndFitMatchAnIndependentAls() {
		ModelState r = (ModelState) new GscaBasicAlgorithm(AnalysisOptions.DEFAULT, null).execute(fixture.input(), new ModelFileSettings(),
				ProgressListener.none());
		RealMatrix z = standardized(fixture.data);
		RealMatrix s = z.transpose().multiply(z).scalarMultiply(1.0 / N);
		RealMatrix w = MatrixUtils.createRealMatrix(J, P);
		for (int j = 0; j < J; j++) {
			w.setEntry(j, BLOCK[j], 1);
		}
		normalize(w, s);
		double criterion = Double.MAX_VALUE, total = 0;
		for (int pass = 0; pass < 10000; pass++) {
			RealMatrix a = loadingsAndPaths(z, w);
			for (int p = 0; p < P; p++) {
				final int construct = p;
				RealMatrix v = withIdentity(w), wp = w.copy();
				v.setColumn(J + p, new double[J]);
				wp.setColumn(p, new double[J]);
				RealMatrix x = v.subtract(wp.multiply(a));
				double[] beta = a.getRow(p);
				beta[J + p] -= 1;
				RealMatrix b = MatrixUtils.createColumnRealMatrix(beta);
				int[] block = java.util.stream.IntStream.range(0, J).filter(j -> BLOCK[j] == construct).toArray();
				RealMatrix sbb = s.getSubMatrix(block, block).scalarMultiply(b.transpose().multiply(b).getEntry(0, 0));
				RealMatrix sb = s.getSubMatrix(block, java.util.stream.IntStream.range(0, J).toArray());
				RealMatrix wb = new LUDecomposition(sbb).getSolver().solve(sb.multiply(x).multiply(b));
				w.setColumn(p, new double[J]);
				for (int k = 0; k < block.length; k++) {
					w.setEntry(block[k], p, wb.getEntry(k, 0));
				}
				normalize(w, s);
			}
			RealMatrix zv = z.multiply(withIdentity(w));
			RealMatrix residual = zv.subtract(z.multiply(w).multiply(a));
			double next = residual.getFrobeniusNorm() * residual.getFrobeniusNorm();
			total = zv.getFrobeniusNorm() * zv.getFrobeniusNorm();
			if (criterion - next < 1e-13) {
				break;
			}
			criterion = next;
		}
		RealMatrix a = loadingsAndPaths(z, w);
		for (int j = 0; j < J; j++) {
			assertEquals(w.getEntry(j, BLOCK[j]), r.getLoadings().get(j, BLOCK[j]), 2e-3, "weight " + j);
			assertEquals(a.getEntry(BLOCK[j], j), r.getOuterLoadings().get(j, BLOCK[j]), 2e-3, "loading " + j);
		}
		for (int[] path : PATHS) {
			assertEquals(a.getEntry(path[0], J + path[1]), r.getPathCoefficients().get(path[0], path[1]), 2e-3, "path");
		}
		double fit = 1 - criterion / total;
		assertEquals(fit, r.getFit(), 1e-4);
		assertEquals(1 - (1 - fit) * N * J / (N * J - 15.0), r.getAdjustedFit(), 1e-4);
		// effects: X -> Y total = direct + X -> M -> Y; the specific indirect effects sum to the indirect ones
		RealMatrix b = a.getSubMatrix(0, P - 1, J, J + P - 1);
		assertEquals(b.getEntry(0, 2) + b.getEntry(0, 1) * b.getEntry(1, 2), r.getTotalEffects().get(0, 2), 2e-3);
		assertEquals(r.getIndirectEffects().get(0, 2), r.getSpecificEffects().get(0, 2), 1e-12);
		// saturated model: implied λ_j λ_k corr(block j, block k) between blocks, observed within
		RealMatrix scores = z.multiply(w), h = scores.transpose().multiply(scores).scalarMultiply(1.0 / N);
		double residuals = 0, observed = 0;
		for (int k = 0; k < J; k++) {
			for (int j = k; j < J; j++) {
				double implied = BLOCK[j] == BLOCK[k] ? s.getEntry(j, k)
						: a.getEntry(BLOCK[j], j) * a.getEntry(BLOCK[k], k) * h.getEntry(BLOCK[j], BLOCK[k]);
				residuals += Math.pow(s.getEntry(j, k) - implied, 2);
				observed += Math.pow(s.getEntry(j, k), 2);
			}
		}
		assertEquals(1 - residuals / observed, r.getSaturatedGoodnessOfFit(), 1e-4);
		assertEquals(Math.sqrt(residuals / 21), r.getSaturatedFit().get(0, 0), 1e-4);
		assertTrue(r.getEstimatedGoodnessOfFit() <= r.getSaturatedGoodnessOfFit() + 1e-9);
	}

	@Test
	void reportHoldsPathsAndFit() {
		ModelAccessor input = fixture.input();
		ModelFileSettings settings = new ModelFileSettings();
		ModelState result = (ModelState) new GscaBasicAlgorithm(AnalysisOptions.DEFAULT, null).execute(input, settings, ProgressListener.none());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.GSCA_BASIC, "model");
		new GscaBasicAlgorithmReport(AnalysisOptions.DEFAULT, input, result, settings).fillReport(report);
		assertEquals(Messages.ReportCommons_path_coefficients, report.getSections().get(0).getMatrices().get(0).getNameKey());
		assertTrue(report.getSections().stream().map(ReportSection::getMatrices).anyMatch(m -> m.stream()
				.anyMatch(t -> t.getNameKey() == Messages.PlsAlgorithm_saturated_model)));
		// the one specific indirect effect X -> M -> Y is the product of its paths (not the path's length)
		var specific = report.getSections().get(0).getMatrices().get(2);
		assertEquals(Messages.ReportCommons_specific_indirect_effects, specific.getNameKey());
		assertEquals(result.getPathCoefficients().get(0, 1) * result.getPathCoefficients().get(1, 2), (Double) specific.getValueAt(0, 0), 1e-12);
	}

	@Test
	void copulaOnAPathAddsASecondStageWithTheCopulaConstruct() {
		ModelAccessor first = fixture.input();
		ModelAccessor input = new ModelAccessor(first.getData(), first.getRandomSources(), first.getInnerModel(),
				first.getMeasurementModel(), java.util.List.of(new Model(fixture.lvs.get(0), java.util.List.of(fixture.lvs.get(2)))));
		ModelState r = (ModelState) new GscaBasicAlgorithm(AnalysisOptions.DEFAULT, null).execute(input, new ModelFileSettings(),
				ProgressListener.none());
		assertEquals(P + 1, r.getPathCoefficients().columns());
		assertEquals("C(X)", r.getInnerModel().getRowHeader(P).getCaption());
		assertTrue(r.getPathCoefficients().get(P, 2) != 0 && r.getLoadings().get(J, P) == 1);
	}

	/** Centred and scaled to the population standard deviation. */
	static RealMatrix standardized(double[][] data) {
		RealMatrix z = MatrixUtils.createRealMatrix(data);
		for (int j = 0; j < z.getColumnDimension(); j++) {
			double[] c = z.getColumn(j);
			double mean = java.util.Arrays.stream(c).average().orElse(0);
			double sd = Math.sqrt(java.util.Arrays.stream(c).map(x -> (x - mean) * (x - mean)).sum() / c.length);
			z.setColumn(j, java.util.Arrays.stream(c).map(x -> (x - mean) / sd).toArray());
		}
		return z;
	}

	/** V = [I | W]. */
	private static RealMatrix withIdentity(RealMatrix w) {
		RealMatrix v = MatrixUtils.createRealMatrix(J, J + P);
		v.setSubMatrix(MatrixUtils.createRealIdentityMatrix(J).getData(), 0, 0);
		v.setSubMatrix(w.getData(), 0, J);
		return v;
	}

	private static void normalize(RealMatrix w, RealMatrix s) {
		for (int p = 0; p < P; p++) {
			RealMatrix col = w.getColumnMatrix(p);
			w.setColumnMatrix(p, col.scalarMultiply(1 / Math.sqrt(col.transpose().multiply(s).multiply(col).getEntry(0, 0))));
		}
	}

	/** A = [C | B]: each indicator on its construct's scores, each construct on its predecessors. */
	private static RealMatrix loadingsAndPaths(RealMatrix z, RealMatrix w) {
		RealMatrix scores = z.multiply(w), h = scores.transpose().multiply(scores).scalarMultiply(1.0 / N);
		RealMatrix zg = z.transpose().multiply(scores).scalarMultiply(1.0 / N);
		RealMatrix a = MatrixUtils.createRealMatrix(P, J + P);
		for (int j = 0; j < J; j++) {
			a.setEntry(BLOCK[j], j, zg.getEntry(j, BLOCK[j]) / h.getEntry(BLOCK[j], BLOCK[j]));
		}
		a.setEntry(0, J + 1, h.getEntry(0, 1));
		RealMatrix coefficients = new LUDecomposition(h.getSubMatrix(new int[] { 0, 1 }, new int[] { 0, 1 })).getSolver()
				.solve(h.getSubMatrix(new int[] { 0, 1 }, new int[] { 2 }));
		a.setEntry(0, J + 2, coefficients.getEntry(0, 0));
		a.setEntry(1, J + 2, coefficients.getEntry(1, 0));
		return a;
	}
}
