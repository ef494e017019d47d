package com.solrirel.analysis.regression.algorithms.logisticregression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionFixture;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** Logistic regression against maximum-likelihood estimates worked out in the test. */
class LogisticRegressionAlgorithmTest {

	@SuppressWarnings("unchecked")
	private static LogisticRegressionResult run(RegressionInput input) {
		return ((AbstractAlgorithm<RegressionInput, LogisticRegressionResult>) AlgorithmPlugin.LOGISTIC_REGRESSION.prepareAlgorithm())
				.execute(input, new ModelFileSettings(), ProgressListener.none());
	}

	@Test
	void aBinaryPredictorGivesTheLogitsOfTheGroupsShares() {
		RegressionFixture f = new RegressionFixture(40, 1, true, true);
		// counts[x][y]: x in {0, 1}, y in {0, 1}
		double[][] counts = new double[2][2];
		for (int i = 0; i < 40; i++) {
			f.x[i][0] = i % 2;
			f.y[i] = i % 5 == 0 || (i % 2 == 1 && i % 3 == 0) ? 1 : 0;
			counts[i % 2][(int) f.y[i]]++;
		}
		LogisticRegressionResult r = run(f.regressionInput(null));
		double logit0 = Math.log(counts[0][1] / counts[0][0]), logit1 = Math.log(counts[1][1] / counts[1][0]);
		assertArrayEquals(new double[] { logit0, logit1 - logit0 }, r.getCoefficients(), 1e-6);
		double se0 = Math.sqrt(1 / counts[0][0] + 1 / counts[0][1]);
		assertArrayEquals(new double[] { se0, Math.sqrt(se0 * se0 + 1 / counts[1][0] + 1 / counts[1][1]) }, r.getStandardErrors(), 1e-6);
	}

	@Test
	void theEstimateSolvesTheScoreEquationsAndGivesTheFit() {
		RegressionFixture f = new RegressionFixture(60, 2, true, true);
		LogisticRegressionResult r = run(f.regressionInput(null));
		double[][] a = f.design(true);
		double[] p = IntStream.range(0, 60).mapToDouble(i -> 1 / (1 + Math.exp(-RegressionFixture.times(new double[][] { a[i] }, r.getCoefficients())[0])))
				.toArray();
		for (int j = 0; j < 3; j++) {
			int col = j;
			assertEquals(0, IntStream.range(0, 60).mapToDouble(i -> a[i][col] * (f.y[i] - p[i])).sum(), 1e-8);
		}
		double ll = IntStream.range(0, 60).mapToDouble(i -> f.y[i] == 1 ? Math.log(p[i]) : Math.log(1 - p[i])).sum();
		double share = IntStream.range(0, 60).mapToDouble(i -> f.y[i]).sum() / 60;
		double ll0 = 60 * (share * Math.log(share) + (1 - share) * Math.log(1 - share));
		assertEquals(ll, r.getLogLikelihood(), 1e-10);
		assertEquals(ll0, r.getNullLogLikelihood(), 1e-10);
		assertEquals(1 - ll / ll0, r.fitTable().get(2, 0), 1e-12);
		assertEquals(-2 * ll + 6, r.summaryTable().get(2, 0), 1e-10);
		assertTrue(r.isConverged());
		assertEquals(Messages.LogisticRegressionAlgorithm_confusion_matrix, r.confusionTable().getNameKey());
		assertEquals(60, r.confusionTable().get(0, 0) + r.confusionTable().get(0, 1) + r.confusionTable().get(1, 0) + r.confusionTable().get(1, 1));

		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.LOGISTIC_REGRESSION).settings(settings)
				.graphicModel(f.model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(f.input).build();
		@SuppressWarnings("unchecked")
		AlgorithmReport report = ((AbstractAlgorithm<RegressionInput, ?>) AlgorithmPlugin.LOGISTIC_REGRESSION.prepareAlgorithm())
				.analyze(f.regressionInput(null), settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.LogisticRegressionAlgorithm_predictions_and_probabilities),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	@Test
	void aDependentVariableWithMoreThanTwoValuesIsRefused() {
		RegressionFixture f = new RegressionFixture(20, 1, true, false);
		AnalysisException e = assertThrows(AnalysisException.class, () -> run(f.regressionInput(null)));
		assertEquals(Messages.AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable, e.getMessageKey());
	}
}
