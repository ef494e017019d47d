package com.solrirel.analysis.fimix.integrity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.InitialWeightsStrategy;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.api.enums.WeightingSchemesEnum;
import com.solrirel.api.settings.InitialWeight;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * PLS estimates against a plain re-computation in the test: the weight iteration on standardized
 * arrays per scheme and mode, path coefficients by commons-math OLS, loadings as correlations.
 */
class PlsAlgorithmTest {

	private static final MeasurementModelWeightingMode A = MeasurementModelWeightingMode.MODE_A;
	private static final MeasurementModelWeightingMode B = MeasurementModelWeightingMode.MODE_B;
	private static final int[][] BLOCKS = { { 0, 1 }, { 2, 3 }, { 4, 5 } };
	private final PlsFixture fixture = new PlsFixture();

	private PlsResult run(WeightingSchemesEnum scheme, StandardizationOption option, boolean covariance,
			MeasurementModelWeightingMode... modes) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPlsAlgorithmSettings().setWeightingScheme(scheme);
		settings.getPlsAlgorithmSettings().setStandardizationOption(option);
		return new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(fixture.subset(covariance, modes), settings,
				ProgressListener.none());
	}

	@ParameterizedTest
	@CsvSource({ "PATH,MODE_A,MODE_A,MODE_A", "FACTOR,MODE_A,MODE_A,MODE_A", "CENTROID,MODE_A,MODE_A,MODE_A",
			"PATH,MODE_B,MODE_A,MODE_B", "FACTOR,MODE_A,MODE_B,MODE_B", "PATH,SUMSCORES,MODE_A,AUTOMATIC" })
	void standardizedEstimatesMatchThePlainIteration(WeightingSchemesEnum scheme, MeasurementModelWeightingMode m1,
			MeasurementModelWeightingMode m2, MeasurementModelWeightingMode m3) {
		PlsResult result = run(scheme, StandardizationOption.STANDARDIZED, false, m1, m2, m3);
		double[][] z = standardized(fixture.data);
		double[][] w = referenceWeights(z, scheme, new MeasurementModelWeightingMode[] { m1, m2, m3 });
		double[][] scores = times(z, w);
		double[] paths = ols(scores);
		assertEquals(paths[0], result.getPathCoefficients().get(0, 2), 1e-5);
		assertEquals(paths[1], result.getPathCoefficients().get(1, 2), 1e-5);
		for (int j = 0; j < 3; j++) {
			for (int k : BLOCKS[j]) {
				assertEquals(w[k][j], result.getOuterWeights().get(k, j), 1e-5);
				assertEquals(correlation(column(z, k), column(scores, j)), result.getOuterLoadings().get(k, j), 1e-5);
			}
		}
		double r2 = rSquared(scores);
		assertEquals(r2, result.getR2().get(0, 2), 1e-5);
		assertEquals(r2, result.getEffectR2().get(0, 2), 1e-5);
		assertEquals(paths[0], result.getTotalEffects().get(0, 2), 1e-5);
	}

	@Test
	void predefinedWeightsKeepTheirRatio() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPlsAlgorithmSettings().setInitialWeightsStrategy(InitialWeightsStrategy.INDIVIDUAL);
		InitialWeight weight = new InitialWeight();
		weight.setLv("X1");
		weight.setMv("m0");
		weight.setWeight(3.0);
		settings.getPlsAlgorithmSettings().setInitialWeights(List.of(weight));
		ModelSubset subset = fixture.subset(false, MeasurementModelWeightingMode.PREDEFINED, A, A);
		PlsResult result = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(subset, settings, ProgressListener.none());
		// the report's table of the constructs' weighting modes names them in words (it showed PREDEFINED)
		TranslationLoader.load(SupportedLocale.ENGLISH);
		assertEquals(Messages.AlgorithmDialog_pre_defined.translation(), subset.buildWeightingModeReport().getValueAt(0, 0));
		double[][] z = standardized(fixture.data);
		double[] score = new double[z.length];
		for (int c = 0; c < z.length; c++) {
			score[c] = 3 * z[c][0] + z[c][1];
		}
		double s = sd(score);
		assertEquals(3 / s, result.getOuterWeights().get(0, 0), 1e-9);
		assertEquals(1 / s, result.getOuterWeights().get(1, 0), 1e-9);
	}

	@Test
	void pcaWeightsAreTheBlocksFirstPrincipalComponents() {
		PlsResult result = run(WeightingSchemesEnum.PCA, StandardizationOption.STANDARDIZED, false);
		double[][] z = standardized(fixture.data);
		for (int j = 0; j < 3; j++) {
			double[][] block = { column(z, BLOCKS[j][0]), column(z, BLOCKS[j][1]) };
			RealMatrix r = new Covariance(MatrixUtils.createRealMatrix(block).transpose()).getCovarianceMatrix();
			EigenDecomposition eigen = new EigenDecomposition(r);
			int first = eigen.getRealEigenvalue(0) >= eigen.getRealEigenvalue(1) ? 0 : 1;
			double[] v = eigen.getEigenvector(first).toArray();
			double scale = Math.sqrt(eigen.getRealEigenvalue(first)) * Math.signum(v[0]);
			assertEquals(v[0] / scale, result.getOuterWeights().get(BLOCKS[j][0], j), 1e-5);
			assertEquals(v[1] / scale, result.getOuterWeights().get(BLOCKS[j][1], j), 1e-5);
		}
	}

	@Test
	void unstandardizedScoresAreWeightedAveragesOfTheRawIndicators() {
		PlsResult standard = run(WeightingSchemesEnum.PATH, StandardizationOption.STANDARDIZED, false);
		PlsResult raw = run(WeightingSchemesEnum.PATH, StandardizationOption.UNSTANDARDIZED, false);
		double[][] w = new double[6][3];
		for (int j = 0; j < 3; j++) {
			double sum = 0;
			for (int k : BLOCKS[j]) {
				w[k][j] = standard.getOuterWeights().get(k, j) / sd(column(fixture.data, k));
				sum += w[k][j];
			}
			for (int k : BLOCKS[j]) {
				w[k][j] /= sum;
				assertEquals(w[k][j], raw.getTransformedWeights().get(k, j), 1e-6);
			}
		}
		double[] paths = ols(times(fixture.data, w));
		assertEquals(paths[0], raw.getPathCoefficients().get(0, 2), 1e-6);
		assertEquals(paths[1], raw.getPathCoefficients().get(1, 2), 1e-6);

		Matrix<String, ?> centred = run(WeightingSchemesEnum.PATH, StandardizationOption.MEANCENTERED, false).getWeights();
		assertEquals(0, mean(centred.getColumnValues(2)), 1e-9);
		assertEquals(mean(column(times(fixture.data, w), 2)) + centred.get(0, 2), raw.getWeights().get(0, 2), 1e-6);
	}

	@Test
	void covarianceInputGivesTheEstimatesOfTheCaseData() {
		PlsResult cases = run(WeightingSchemesEnum.PATH, StandardizationOption.STANDARDIZED, false);
		PlsResult covariances = run(WeightingSchemesEnum.PATH, StandardizationOption.STANDARDIZED, true);
		for (int j = 0; j < 3; j++) {
			for (int k = 0; k < 6; k++) {
				assertEquals(cases.getOuterWeights().get(k, j), covariances.getOuterWeights().get(k, j), 1e-6);
				assertEquals(cases.getOuterLoadings().get(k, j), covariances.getLoadings().get(k, j), 1e-6);
			}
			assertEquals(cases.getPathCoefficients().get(j, 2), covariances.getPathCoefficients().get(j, 2), 1e-6);
		}
		PlsResult rawCases = run(WeightingSchemesEnum.PATH, StandardizationOption.UNSTANDARDIZED, false);
		PlsResult rawCovariances = run(WeightingSchemesEnum.PATH, StandardizationOption.UNSTANDARDIZED, true);
		assertEquals(rawCases.getPathCoefficients().get(0, 2), rawCovariances.getPathCoefficients().get(0, 2), 1e-6);
		assertEquals(rawCases.getTransformedWeights().get(4, 2), rawCovariances.getTransformedWeights().get(4, 2), 1e-6);
	}

	@Test
	void secondStageAddsTheCopulaOfAConstructAsPredictor() {
		ModelFileSettings settings = new ModelFileSettings();
		PlsResult first = run(WeightingSchemesEnum.PATH, StandardizationOption.STANDARDIZED, false);
		PlsResult second = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(
				fixture.subset(false, List.of(new Model(fixture.x1, List.of(fixture.y)))), settings, ProgressListener.none());
		double[] x1 = first.getWeights().getColumnValues(0);
		Integer[] order = IntStream.range(0, x1.length).boxed().sorted(Comparator.comparingDouble(i -> x1[i])).toArray(Integer[]::new);
		double[] copula = new double[x1.length];
		for (int rank = 0; rank < order.length; rank++) {
			copula[order[rank]] = new NormalDistribution().inverseCumulativeProbability((rank + 1.0) / (x1.length + 1));
		}
		double[][] x = new double[x1.length][];
		for (int i = 0; i < x.length; i++) {
			x[i] = new double[] { x1[i], first.getWeights().get(i, 1), copula[i] };
		}
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		ols.newSampleData(first.getWeights().getColumnValues(2), x);
		double[] beta = ols.estimateRegressionParameters();
		Matrix<?, ?> paths = second.getPathCoefficients();
		assertEquals(4, paths.columns());
		assertEquals(beta[1], paths.get(0, 2), 1e-5);
		// The copula enters on its own scale (Φ⁻¹ values), not standardized.
		assertEquals(beta[3], paths.get(3, 2), 1e-5);
	}

	@Test
	void pairwiseDeletionGivesAOnePredictorPathEqualToTheConstructsCorrelationAndTheRootOfItsR2() {
		// X -> M with three indicators each; four cells of X's first indicator are missing
		PlsFixture.Lv x = new PlsFixture.Lv("X"), m = new PlsFixture.Lv("M");
		List<IManifestVariable> mvs = IntStream.range(0, 6).mapToObj(k -> (IManifestVariable) new PlsFixture.Mv("v" + k)).toList();
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, 100).mapToObj(Integer::toString).toList(), mvs);
		Random random = new Random(3);
		for (int i = 0; i < 100; i++) {
			double a = random.nextGaussian(), b = 0.5 * a + random.nextGaussian();
			for (int k = 0; k < 6; k++) {
				data.set(i, k, k == 0 && i % 25 == 3 ? AnalysisOptions.MISSING_VALUE : (k < 3 ? a : b) + 0.7 * random.nextGaussian());
			}
		}
		RelationMatrix<ILatentVariable> relations = new RelationMatrix<>(List.of(x, m));
		relations.addEdge(x, m);
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, List.of(x, m));
		mvs.forEach(mv -> indicators.connect(mv, mvs.indexOf(mv) < 3 ? x : m, true));
		ModelFileSettings settings = new ModelFileSettings();
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.PAIRWISE_DELETION);
		PlsResult result = new PlsAlgorithm().execute(new ModelSubset(data, null, null, 100, null, Map.of(), Map.of(),
				Map.of(RandomSeedEnum.FIXED, RandomSource.fixed()), null, List.of(), relations, indicators, List.of(), List.of(),
				List.of()), settings, ProgressListener.none());

		// each indicator standardized over its available cases, their covariances over the cases both hold
		double[][] z = new double[6][];
		for (int k = 0; k < 6; k++) {
			double[] available = Arrays.stream(data.getColumnValues(k)).filter(v -> v != AnalysisOptions.MISSING_VALUE).toArray();
			double mean = mean(available), sd = sd(available);
			z[k] = Arrays.stream(data.getColumnValues(k)).map(v -> v == AnalysisOptions.MISSING_VALUE ? Double.NaN : (v - mean) / sd).toArray();
		}
		RealMatrix r = MatrixUtils.createRealMatrix(6, 6);
		for (int a = 0; a < 6; a++) {
			for (int b = 0; b < 6; b++) {
				final int p = a, q = b;
				int[] both = IntStream.range(0, 100).filter(i -> !Double.isNaN(z[p][i] + z[q][i])).toArray();
				r.setEntry(a, b, covariance(Arrays.stream(both).mapToDouble(i -> z[p][i]).toArray(), Arrays.stream(both).mapToDouble(i -> z[q][i]).toArray()));
			}
		}
		// PATH scheme, mode A, two constructs: the weights are the first singular vectors of the
		// indicators' cross-correlations; the scores leave a missing cell's term out
		SingularValueDecomposition svd = new SingularValueDecomposition(r.getSubMatrix(0, 2, 3, 5));
		double[][] scores = new double[2][100];
		for (int j = 0; j < 2; j++) {
			RealVector w = j == 0 ? svd.getU().getColumnVector(0) : svd.getV().getColumnVector(0);
			for (int i = 0; i < 100; i++) {
				for (int k = 0; k < 3; k++) {
					scores[j][i] += Double.isNaN(z[3 * j + k][i]) ? 0 : w.getEntry(k) * z[3 * j + k][i];
				}
			}
		}
		double path = Math.abs(correlation(scores[0], scores[1]));
		assertEquals(path, result.getPathCoefficients().get(0, 1), 1e-6);
		assertEquals(path * path, result.getR2().get(0, 1), 1e-6);
		assertEquals(path, result.getLatentCovariance().get(0, 1), 1e-6);
		assertEquals(path * path / (1 - path * path), result.getEffectSizes().get(0, 1), 1e-5);
	}

	// --- the plain re-computation ---

	private static double[][] referenceWeights(double[][] z, WeightingSchemesEnum scheme, MeasurementModelWeightingMode[] modes) {
		double[][] w = new double[6][3];
		for (int j = 0; j < 3; j++) {
			for (int k : BLOCKS[j]) {
				w[k][j] = 1;
			}
		}
		normalize(z, w);
		for (int iteration = 0; iteration < 1000; iteration++) {
			double[][] y = times(z, w);
			double[][] r = correlations(y);
			double[][] e = new double[3][3]; // e[i][j]: weight of construct i in the proxy of j
			boolean[][] related = { { false, false, true }, { false, false, true }, { true, true, false } };
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					if (scheme == WeightingSchemesEnum.PCA) {
						e[i][j] = i == j ? 1 : 0;
					} else if (related[i][j]) {
						e[i][j] = scheme == WeightingSchemesEnum.CENTROID ? Math.signum(r[i][j]) : r[i][j];
					}
				}
			}
			if (scheme == WeightingSchemesEnum.PATH) {
				double[] b = ols(y);
				e[0][2] = b[0];
				e[1][2] = b[1];
			}
			double[][] next = new double[6][3];
			for (int j = 0; j < 3; j++) {
				double[] proxy = new double[z.length];
				for (int i = 0; i < 3; i++) {
					for (int c = 0; c < z.length; c++) {
						proxy[c] += e[i][j] * y[c][i];
					}
				}
				MeasurementModelWeightingMode mode = modes[j] == MeasurementModelWeightingMode.AUTOMATIC ? A : modes[j];
				if (mode == MeasurementModelWeightingMode.SUMSCORES) {
					for (int k : BLOCKS[j]) {
						next[k][j] = 1;
					}
				} else if (mode == B && scheme != WeightingSchemesEnum.PCA) {
					OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
					ols.setNoIntercept(true);
					double[][] x = new double[z.length][BLOCKS[j].length];
					for (int c = 0; c < z.length; c++) {
						for (int a = 0; a < BLOCKS[j].length; a++) {
							x[c][a] = z[c][BLOCKS[j][a]];
						}
					}
					ols.newSampleData(proxy, x);
					double[] beta = ols.estimateRegressionParameters();
					for (int a = 0; a < BLOCKS[j].length; a++) {
						next[BLOCKS[j][a]][j] = beta[a];
					}
				} else {
					for (int k : BLOCKS[j]) {
						next[k][j] = covariance(column(z, k), proxy);
					}
				}
			}
			normalize(z, next);
			double change = 0;
			for (int k = 0; k < 6; k++) {
				for (int j = 0; j < 3; j++) {
					change = Math.max(change, Math.abs(next[k][j] - w[k][j]));
				}
			}
			w = next;
			if (change < 1e-12) {
				break;
			}
		}
		return w;
	}

	private static void normalize(double[][] z, double[][] w) {
		double[][] y = times(z, w);
		for (int j = 0; j < 3; j++) {
			double s = sd(column(y, j));
			for (int k = 0; k < 6; k++) {
				w[k][j] /= s;
			}
		}
	}

	/** Coefficients of Y (column 2) on X1 and X2 (columns 0, 1), with intercept. */
	private static double[] ols(double[][] y) {
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		double[][] x = new double[y.length][];
		for (int c = 0; c < y.length; c++) {
			x[c] = new double[] { y[c][0], y[c][1] };
		}
		ols.newSampleData(column(y, 2), x);
		double[] beta = ols.estimateRegressionParameters();
		return new double[] { beta[1], beta[2] };
	}

	private static double rSquared(double[][] y) {
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		double[][] x = new double[y.length][];
		for (int c = 0; c < y.length; c++) {
			x[c] = new double[] { y[c][0], y[c][1] };
		}
		ols.newSampleData(column(y, 2), x);
		return ols.calculateRSquared();
	}

	private static double[][] standardized(double[][] data) {
		double[][] z = new double[data.length][data[0].length];
		for (int k = 0; k < data[0].length; k++) {
			double[] x = column(data, k);
			double m = mean(x), s = sd(x);
			for (int c = 0; c < data.length; c++) {
				z[c][k] = (x[c] - m) / s;
			}
		}
		return z;
	}

	private static double[][] times(double[][] a, double[][] b) {
		return MatrixUtils.createRealMatrix(a).multiply(MatrixUtils.createRealMatrix(b)).getData();
	}

	private static double[][] correlations(double[][] y) {
		double[][] r = new double[y[0].length][y[0].length];
		for (int i = 0; i < r.length; i++) {
			for (int j = 0; j < r.length; j++) {
				r[i][j] = correlation(column(y, i), column(y, j));
			}
		}
		return r;
	}

	private static double[] column(double[][] m, int j) {
		double[] c = new double[m.length];
		for (int i = 0; i < m.length; i++) {
			c[i] = m[i][j];
		}
		return c;
	}

	private static double mean(double[] x) {
		double s = 0;
		for (double v : x) {
			s += v;
		}
		return s / x.length;
	}

	private static double covariance(double[] x, double[] y) {
		double mx = mean(x), my = mean(y), s = 0;
		for (int i = 0; i < x.length; i++) {
			s += (x[i] - mx) * (y[i] - my);
		}
		return s / (x.length - 1);
	}

	private static double sd(double[] x) {
		return Math.sqrt(covariance(x, x));
	}

	private static double correlation(double[] x, double[] y) {
		return covariance(x, y) / (sd(x) * sd(y));
	}
}
