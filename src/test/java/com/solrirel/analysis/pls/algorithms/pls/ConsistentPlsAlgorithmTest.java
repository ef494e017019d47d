package com.solrirel.analysis.pls.algorithms.pls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.report.StoredCategoryPoint;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.random.RandomSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.jupiter.api.Test;

/**
 * Consistent PLS: rho_A, consistent loadings, corrected correlations and paths worked out from the
 * PLS weights and the indicators' correlations; consistent bootstrapping estimates each drawn sample
 * with it.
 */
class ConsistentPlsAlgorithmTest {

	private final PlsFixture fixture = new PlsFixture();
	private final ModelFileSettings settings = new ModelFileSettings();

	@SuppressWarnings("unchecked")
	private <E extends AnalysisResult> E run(AlgorithmPlugin plugin, ModelSubset subset) {
		return ((AbstractAlgorithm<ModelSubset, E>) plugin.prepareAlgorithm()).execute(subset, settings, ProgressListener.none());
	}

	@Test
	@SuppressWarnings("unchecked")
	void reflectiveConstructsAreCorrectedByTheirRhoA() {
		ModelSubset subset = fixture.subset(false);
		PlsResult pls = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(subset, settings, ProgressListener.none());
		Messages.fillMissingTranslationsWithDefaultValues();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PLSC).settings(settings)
				.data(new DataFileSettings()).project(new Project(new File("data.csv"))).build();
		AlgorithmReport report = ((AbstractAlgorithm<ModelSubset, ?>) AlgorithmPlugin.PLSC.prepareAlgorithm()).analyze(subset, settings,
				context, ProgressListener.none());
		PlsResult plsc = run(AlgorithmPlugin.PLSC, subset);

		RealMatrix r = new PearsonsCorrelation(fixture.data).getCorrelationMatrix();
		double[] rho = new double[3];
		RealMatrix data = MatrixUtils.createRealMatrix(fixture.data);
		double[][] scores = new double[3][PlsFixture.N];
		for (int j = 0; j < 3; j++) {
			double w1 = pls.getOuterWeights().get(2 * j, j), w2 = pls.getOuterWeights().get(2 * j + 1, j), r12 = r.getEntry(2 * j, 2 * j + 1);
			// two indicators: c² = r12 / (w1 w2), rho_A = (w1² + w2²)² c², loadings c w
			rho[j] = Math.pow(w1 * w1 + w2 * w2, 2) * r12 / (w1 * w2);
			assertEquals(rho[j], plsc.getRhoA().get(0, j), 1e-9);
			assertEquals(Math.sqrt(r12 * w1 / w2), plsc.getOuterLoadings().get(2 * j, j), 1e-9);
			double[] x1 = data.getColumn(2 * j), x2 = data.getColumn(2 * j + 1);
			double sd1 = Math.sqrt(StatUtils.variance(x1)), sd2 = Math.sqrt(StatUtils.variance(x2));
			for (int i = 0; i < PlsFixture.N; i++) {
				scores[j][i] = w1 * x1[i] / sd1 + w2 * x2[i] / sd2;
			}
		}
		PearsonsCorrelation pearson = new PearsonsCorrelation();
		double x1y = pearson.correlation(scores[0], scores[2]) / Math.sqrt(rho[0] * rho[2]);
		double x2y = pearson.correlation(scores[1], scores[2]) / Math.sqrt(rho[1] * rho[2]);
		double x1x2 = pearson.correlation(scores[0], scores[1]) / Math.sqrt(rho[0] * rho[1]);
		assertEquals(x1y, plsc.getLatentCovariance().get(0, 2), 1e-9);
		assertEquals((x1y - x1x2 * x2y) / (1 - x1x2 * x1x2), plsc.getPathCoefficients().get(0, 2), 1e-9);
		assertNotEquals(pls.getPathCoefficients().get(0, 2), plsc.getPathCoefficients().get(0, 2), 1e-3);
		assertTrue(report.getSections().stream().flatMap(s -> s.getMatrices().stream())
				.anyMatch(m -> m.getNameKey() == Messages.PlscAlgorithm_rho_a));
		// the rho_A chart: a bar per construct
		StoredCategoryPoint[] bars = report.getSections().stream().flatMap(s -> s.getCharts().stream()).findFirst().orElseThrow().getChart()
				.getPlots()[0].getCategoryPoints();
		assertEquals(List.of("X1", "X2", "Y"), Arrays.stream(bars).map(StoredCategoryPoint::getX).toList());
		assertArrayEquals(rho, Arrays.stream(bars).mapToDouble(StoredCategoryPoint::getY).toArray(), 1e-9);

		// a formative construct keeps its PLS correlations
		PlsResult formative = run(AlgorithmPlugin.PLSC, fixture.subset(false, MeasurementModelWeightingMode.MODE_B,
				MeasurementModelWeightingMode.MODE_A, MeasurementModelWeightingMode.MODE_A));
		assertEquals(1, formative.getRhoA().get(0, 0));
	}

	@Test
	void consistentBootstrappingEstimatesTheDrawnCasesWithConsistentPls() {
		settings.getBootstrappingAlgorithmSettings().setSamples(10);
		ModelSubset subset = fixture.subset(false);
		BootstrappingResult result = run(AlgorithmPlugin.BOOTSTRAPPINGC, subset);
		Random random = new Random(RandomSource.fixed().createSeeds(1)[0]);
		int[] rows = IntStream.range(0, PlsFixture.N).map(i -> random.nextInt(PlsFixture.N)).toArray();
		PlsResult drawn = run(AlgorithmPlugin.PLSC, subset.withRows(subset.getManifestData().subMatrixByRows(rows), null));
		assertEquals(drawn.getPathCoefficients().get(0, 2), result.getSamples().get(Messages.ReportCommons_path_coefficients).get(0, 0), 1e-9);
		assertEquals(drawn.getOuterLoadings().get(0, 0), result.getSamples().get(Messages.ReportCommons_outer_loadings).get(0, 0), 1e-9);
		assertEquals(AlgorithmPlugin.BOOTSTRAPPINGC, ((AbstractAlgorithm<?, ?>) AlgorithmPlugin.BOOTSTRAPPINGC.prepareAlgorithm()).getPlugin());
		assertTrue(result.getOriginal().getRhoA() != null);
	}
}
