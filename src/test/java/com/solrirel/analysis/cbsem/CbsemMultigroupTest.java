package com.solrirel.analysis.cbsem;

import static com.solrirel.analysis.cbsem.CbsemFixture.A;
import static com.solrirel.analysis.cbsem.CbsemFixture.B;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote.check.CbsemResult;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.algorithms.measurementinvariance.CbsemMeasurementInvarianceAlgorithm.Sequence;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.math.matrix.Matrix;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.junit.jupiter.api.Test;

/** CB-SEM in two data groups at once: multigroup analysis and the measurement invariance sequence. */
class CbsemMultigroupTest {

	private static final int N = 150, SPLIT = 70;
	private final CbsemFixture fixture = new CbsemFixture();
	private final ModelFileSettings settings = new ModelFileSettings();

	/** Group B's indicators differ from A's in scale and level. */
	private static double[][] data(int indicators) {
		double[][] data = CbsemFixture.data(N, new int[indicators], 11);
		for (int i = SPLIT; i < N; i++) {
			for (int j = 0; j < indicators; j++) {
				data[i][j] = data[i][j] * (1 + 0.2 * j) + 0.5 * j;
			}
		}
		return data;
	}

	@Test
	@SuppressWarnings("unchecked")
	void configuralEstimatesAreEachGroupsOwn() {
		fixture.construct("X", true);
		double[][] data = data(3);
		settings.getCbsemMgaAlgorithmSettings().setReferenceGroup(A);
		settings.getCbsemMgaAlgorithmSettings().setGroups(Set.of(A, B));
		CbsemResult mga = (CbsemResult) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MGA.prepareAlgorithm())
				.execute(fixture.analysis(data, SPLIT), settings, ProgressListener.none());
		CbsemResult a = single(Arrays.copyOfRange(data, 0, SPLIT)), b = single(Arrays.copyOfRange(data, SPLIT, N));
		Matrix<String, String> all = mga.parameterTable(false);
		for (String parameter : a.parameterTable(false).getRowHeaders()) {
			assertEquals(value(a, parameter), all.get(all.getRowIndex(parameter + " (A)"), 0), 1e-6, parameter);
			assertEquals(value(b, parameter), all.get(all.getRowIndex(parameter + " (B)"), 0), 1e-6, parameter);
		}
		assertEquals(a.getChiSquare() + b.getChiSquare(), mga.getChiSquare(), 1e-6);
	}

	@Test
	@SuppressWarnings("unchecked")
	void invarianceSequenceComparesEachModelWithTheOneBefore() {
		fixture.construct("X", true);
		settings.getCbsemMeasurementInvarianceAlgorithmSettings().setGroups(Set.of(A, B));
		settings.getCbsemMeasurementInvarianceAlgorithmSettings().setStrict(false);
		Sequence sequence = (Sequence) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MEASUREMENT_INVARIANCE
				.prepareAlgorithm()).execute(fixture.analysis(data(3), SPLIT), settings, ProgressListener.none());
		assertEquals(Arrays.asList(MeasurementInvarianceSetup.sequence(false)), sequence.setups());
		// 2 x (6 covariances + 3 means) moments; configural 2 x 9 parameters; metric: 2 loadings equal;
		// scalar: 3 intercepts equal, B's construct mean free; then B's mean 0 too
		int[] df = { 0, 2, 4, 5 };
		Matrix<String, String> comparison = sequence.comparison();
		assertEquals(0, sequence.fits().get(0).getChiSquare(), 1e-8);
		for (int k = 0; k < 4; k++) {
			assertEquals(df[k], sequence.fits().get(k).getDegreesOfFreedom());
			if (k > 0) {
				double difference = sequence.fits().get(k).getChiSquare() - sequence.fits().get(k - 1).getChiSquare();
				assertEquals(difference, comparison.get(k, 4), 1e-12);
				assertEquals(df[k] - df[k - 1], comparison.get(k, 5));
				assertEquals(1 - new ChiSquaredDistribution(df[k] - df[k - 1]).cumulativeProbability(difference), comparison.get(k, 6), 1e-12);
			}
		}
	}

	private CbsemResult single(double[][] data) {
		return ValidationModels.getInstance().runValidation(fixture.analysis(data), new ModelFileSettings(), ProgressListener.none());
	}

	private static double value(CbsemResult result, String parameter) {
		Matrix<String, String> table = result.parameterTable(false);
		return table.get(table.getRowIndex(parameter), 0);
	}
}
