package com.solrirel.analysis.regression.algorithms.multipleregression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.StandardErrorTypeEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.RegressionModelInput;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.Test;

/** Multiple regression of a drawn model against least squares worked out in the test. */
class MultipleRegressionAlgorithmTest {

	private final ModelFileSettings settings = new ModelFileSettings();

	@SuppressWarnings("unchecked")
	private MultipleRegressionResult run(RegressionInput input) {
		return ((AbstractAlgorithm<RegressionInput, MultipleRegressionResult>) AlgorithmPlugin.MULTIPLE_REGRESSION.prepareAlgorithm())
				.execute(input, settings, ProgressListener.none());
	}

	@Test
	void coefficientsStandardErrorsAndFitFollowTheNormalEquations() {
		RegressionFixture f = new RegressionFixture(15, 2, true, false);
		MultipleRegressionResult r = run(f.regressionInput(null));
		double[][] a = f.design(true), inverse = RegressionFixture.inverseOfCrossProduct(a);
		double[] b = RegressionFixture.times(inverse, IntStream.range(0, 3)
				.mapToDouble(j -> IntStream.range(0, 15).mapToDouble(i -> a[i][j] * f.y[i]).sum()).toArray());
		assertArrayEquals(b, r.getCoefficients(), 1e-10);
		double[] e = IntStream.range(0, 15).mapToDouble(i -> f.y[i] - RegressionFixture.times(new double[][] { a[i] }, b)[0]).toArray();
		double sse = Arrays.stream(e).map(v -> v * v).sum(), mean = Arrays.stream(f.y).average().orElseThrow();
		double sst = Arrays.stream(f.y).map(v -> (v - mean) * (v - mean)).sum();
		for (int j = 0; j < 3; j++) {
			assertEquals(Math.sqrt(inverse[j][j] * sse / 12), r.getStandardErrors()[j], 1e-10);
		}
		assertEquals(1 - sse / sst, r.getRSquare(), 1e-12);
		assertEquals(1 - (sse / 12) / (sst / 14), r.getAdjustedRSquare(), 1e-12);
		assertEquals((sst - sse) / 2 / (sse / 12), r.getFValue(), 1e-9);
		double[] x1 = MultipleRegressionAlgorithm.column(f.x, 0), x2 = MultipleRegressionAlgorithm.column(f.x, 1);
		double r12 = correlation(x1, x2);
		assertArrayEquals(new double[] { 1 / (1 - r12 * r12), 1 / (1 - r12 * r12) }, r.getVif(), 1e-10);
		assertEquals(b[1] * sd(x1) / sd(f.y), r.getStandardized()[0], 1e-10);
		assertEquals(r.getTValues()[1], r.getStandardized()[0] / r.getStandardizedErrors()[0], 1e-10);

		settings.getMultipleRegressionAlgorithmSettings().setStandardErrorType(StandardErrorTypeEnum.HC3);
		MultipleRegressionResult hc3 = run(f.regressionInput(null));
		double[][] meat = new double[3][3];
		for (int i = 0; i < 15; i++) {
			double h = RegressionFixture.times(new double[][] { a[i] }, RegressionFixture.times(inverse, a[i]))[0];
			for (int j = 0; j < 3; j++) {
				for (int l = 0; l < 3; l++) {
					meat[j][l] += e[i] * e[i] / Math.pow(1 - h, 2) * a[i][j] * a[i][l];
				}
			}
		}
		for (int j = 0; j < 3; j++) {
			double[] column = RegressionFixture.times(meat, new double[] { inverse[0][j], inverse[1][j], inverse[2][j] });
			assertEquals(Math.sqrt(RegressionFixture.times(new double[][] { inverse[j] }, column)[0]), hc3.getStandardErrors()[j], 1e-10);
		}
	}

	@Test
	void withoutInterceptTheLineGoesThroughTheOriginAndWeightsCountAsRepeatedCases() {
		RegressionFixture f = new RegressionFixture(10, 1, false, false);
		MultipleRegressionResult r = run(f.regressionInput(null));
		double sxy = IntStream.range(0, 10).mapToDouble(i -> f.x[i][0] * f.y[i]).sum();
		double sxx = IntStream.range(0, 10).mapToDouble(i -> f.x[i][0] * f.x[i][0]).sum();
		assertEquals(List.of("x1"), r.getPredictors());
		assertEquals(sxy / sxx, r.getCoefficients()[0], 1e-12);
		double syy = Arrays.stream(f.y).map(v -> v * v).sum();
		assertEquals(1 - (syy - sxy * sxy / sxx) / syy, r.getRSquare(), 1e-12);

		RegressionFixture g = new RegressionFixture(10, 2, true, false);
		double[] weights = new double[10];
		Arrays.fill(weights, 1);
		weights[3] = 2;
		RegressionInput repeated = g.regressionInput(null).withRows(new int[] { 0, 1, 2, 3, 3, 4, 5, 6, 7, 8, 9 });
		assertArrayEquals(run(repeated).getCoefficients(), run(g.regressionInput(weights)).getCoefficients(), 1e-10);
	}

	@Test
	void aGaussianCopulaAddsTheNormalScoresOfItsVariablePerBinaryCategory() {
		RegressionFixture f = new RegressionFixture(16, 2, true, false);
		for (int i = 0; i < 16; i++) {
			f.x[i][1] = i % 2;
		}
		f.copula(0);
		double[] copula = new double[16];
		for (int group = 0; group < 2; group++) {
			int g = group;
			int[] rows = IntStream.range(0, 16).filter(i -> i % 2 == g).toArray();
			for (int i : rows) {
				long rank = IntStream.of(rows).filter(r -> f.x[r][0] <= f.x[i][0]).count();
				copula[i] = new NormalDistribution().inverseCumulativeProbability(rank / 9.0);
			}
		}
		double[][] a = IntStream.range(0, 16).mapToObj(i -> new double[] { 1, f.x[i][0], f.x[i][1], copula[i] }).toArray(double[][]::new);
		double[] b = RegressionFixture.times(RegressionFixture.inverseOfCrossProduct(a), IntStream.range(0, 4)
				.mapToDouble(j -> IntStream.range(0, 16).mapToDouble(i -> a[i][j] * f.y[i]).sum()).toArray());
		MultipleRegressionResult r = run(f.regressionInput(null));
		assertEquals(List.of("x1", "x2", "C(x1)"), r.getIndependents());
		assertArrayEquals(b, r.getCoefficients(), 1e-10);

		f.copula(1);
		assertEquals(Messages.PlsAlgorithm_copula_for_binary_variable_not_supported,
				assertThrows(AnalysisException.class, () -> run(f.regressionInput(null))).getMessageKey());
	}

	@Test
	void theReportHoldsTheTablesAndRefusedModelsFail() {
		RegressionFixture f = new RegressionFixture(12, 2, true, false);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MULTIPLE_REGRESSION).settings(settings)
				.graphicModel(f.model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(f.input).build();
		@SuppressWarnings("unchecked")
		AlgorithmReport report = ((AbstractAlgorithm<RegressionInput, ?>) AlgorithmPlugin.MULTIPLE_REGRESSION.prepareAlgorithm())
				.analyze(f.regressionInput(null), settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.Report_quality_criteria,
				Messages.MultipleRegressionAlgorithm_Descriptives, Messages.MultipleRegressionAlgorithm_residuals),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
		assertEquals(List.of(Messages.MultipleRegressionAlgorithm_unstandardized_coefficients, Messages.MultipleRegressionAlgorithm_standardized_coefficients,
				Messages.ReportCommons_r_square, Messages.MultipleRegressionAlgorithm_summary_anova),
				report.getSections().get(1).getMatrices().stream().map(m -> m.getNameKey()).toList());

		ModelFixture noDependent = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		noDependent.node(ModelType.REGRESSION_INDEPENDENT_VARIABLE, "x1");
		assertThrows(IllegalArgumentException.class, () -> new RegressionModelInput(noDependent.root()));
		RegressionInput tooFew = new RegressionFixture(3, 2, true, false).regressionInput(null);
		assertEquals(AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL, assertThrows(AnalysisException.class, () -> run(tooFew)).getType());
	}

	private static double sd(double[] v) {
		return Math.sqrt(correlationSums(v, v));
	}

	private static double correlation(double[] a, double[] b) {
		return correlationSums(a, b) / Math.sqrt(correlationSums(a, a) * correlationSums(b, b));
	}

	private static double correlationSums(double[] a, double[] b) {
		double ma = Arrays.stream(a).average().orElseThrow(), mb = Arrays.stream(b).average().orElseThrow();
		return IntStream.range(0, a.length).mapToDouble(i -> (a[i] - ma) * (b[i] - mb)).sum();
	}
}
