package com.solrirel.analysis.pls.algorithms.ipma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.api.Test;

/**
 * IPMA of the model X1 -> Y, X2 -> Y: the indicators rescaled by their minimum and maximum, the
 * standardized weights turned into unstandardized ones summing to 1, the scores' regression gives
 * the importance, their means the performance.
 */
class IpaAlgorithmTest {

	private final PlsFixture fixture = new PlsFixture();

	@Test
	void importanceIsTheUnstandardizedTotalEffectPerformanceTheRescaledMean() {
		ModelSubset subset = fixture.subset(false);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getIpaAlgorithmSettings().setConstruct("Y");
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.IPA).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).build();
		IpaAlgorithm algorithm = (IpaAlgorithm) AlgorithmPlugin.IPA.prepareAlgorithm();
		AlgorithmReport report = algorithm.analyze(subset, settings, context, ProgressListener.none());

		int n = PlsFixture.N;
		double[][] rescaled = new double[n][6];
		for (int j = 0; j < 6; j++) {
			double[] column = new double[n];
			for (int i = 0; i < n; i++) {
				column[i] = fixture.data[i][j];
			}
			double min = StatUtils.min(column), max = StatUtils.max(column);
			for (int i = 0; i < n; i++) {
				rescaled[i][j] = (column[i] - min) / (max - min) * 100;
			}
		}
		Matrix<?, ?> weights = new PlsAlgorithm(AnalysisOptions.DEFAULT, null)
				.execute(subset.withRows(new Matrix<>(subset.getManifestData().getRowHeaders(), subset.getManifestData().getColumnHeaders(),
						flat(rescaled)), null), new ModelFileSettings(), ProgressListener.none())
				.getOuterWeights();
		double[] w = new double[6];
		double[][] scores = new double[n][3];
		for (int lv = 0; lv < 3; lv++) {
			double a = weights.get(2 * lv, lv) / sd(rescaled, 2 * lv), b = weights.get(2 * lv + 1, lv) / sd(rescaled, 2 * lv + 1);
			w[2 * lv] = a / (a + b);
			w[2 * lv + 1] = b / (a + b);
			for (int i = 0; i < n; i++) {
				scores[i][lv] = w[2 * lv] * rescaled[i][2 * lv] + w[2 * lv + 1] * rescaled[i][2 * lv + 1];
			}
		}
		double[] y = new double[n];
		double[][] x = new double[n][2];
		for (int i = 0; i < n; i++) {
			y[i] = scores[i][2];
			x[i] = new double[] { scores[i][0], scores[i][1] };
		}
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		ols.newSampleData(y, x);
		double[] beta = ols.estimateRegressionParameters();

		Matrix<?, ?> constructs = (Matrix<?, ?>) report.getSections().get(1).getMatrices().get(0);
		Matrix<?, ?> indicators = (Matrix<?, ?>) report.getSections().get(1).getMatrices().get(1);
		assertEquals(List.of("X1", "X2"), constructs.getRowHeaders());
		// the constructs' map: a point (importance, performance) per construct, named in the legend
		StoredChartPlot[] map = report.getSections().get(1).getCharts().get(0).getChart().getPlots();
		assertEquals(List.of("X1", "X2"), Arrays.stream(map).map(StoredChartPlot::getLegendLabel).toList());
		for (int lv = 0; lv < 2; lv++) {
			assertEquals(List.of(constructs.get(lv, 0), constructs.get(lv, 1)), List.of(map[lv].getPoints()[0].getX(), map[lv].getPoints()[0].getY()));
			assertEquals(beta[lv + 1], constructs.get(lv, 0), 1e-9);
			assertEquals(StatUtils.mean(column(scores, lv)), constructs.get(lv, 1), 1e-9);
			for (int k = 0; k < 2; k++) {
				assertEquals(w[2 * lv + k] * beta[lv + 1], indicators.get(2 * lv + k, 0), 1e-9);
				assertEquals(StatUtils.mean(column(rescaled, 2 * lv + k)), indicators.get(2 * lv + k, 1), 1e-9);
			}
		}
		assertEquals(beta[0], ((Matrix<?, ?>) report.getSections().get(2).getMatrices().get(2)).get(0, 0), 1e-9);
		assertEquals(List.of(Messages.Report_settings, Messages.IpaAlgorithm_importance_performance_map, Messages.IpaAlgorithm_rescaled,
				Messages.IpaAlgorithm_original), report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	@Test
	void aMissingTargetConstructIsRefused() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getIpaAlgorithmSettings().setConstruct("Z");
		AnalysisException e = assertThrows(AnalysisException.class,
				() -> new IpaAlgorithm().execute(fixture.subset(false), settings, ProgressListener.none()));
		assertEquals(Messages.IpaAlgorithm_target_construct_missing, e.getMessageKey());
	}

	private static double[] column(double[][] values, int j) {
		return Arrays.stream(values).mapToDouble(r -> r[j]).toArray();
	}

	private static double sd(double[][] values, int j) {
		return Math.sqrt(StatUtils.variance(column(values, j)));
	}

	private static double[] flat(double[][] rows) {
		double[] data = new double[rows.length * rows[0].length];
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < rows[0].length; j++) {
				data[j * rows.length + i] = rows[i][j];
			}
		}
		return data;
	}
}
