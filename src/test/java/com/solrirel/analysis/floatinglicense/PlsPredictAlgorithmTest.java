package com.solrirel.analysis.floatinglicense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * PLSpredict on the fixture X1 -> Y <- X2 (Y's indicators m4, m5 are predicted) against a plain
 * re-computation of the folds: the fold's PLS weights give the scores, commons-math OLS the paths
 * and the linear-model benchmark, the training means the indicator-average benchmark.
 */
class PlsPredictAlgorithmTest {

	private static final int FOLDS = 5, REPETITIONS = 2, N = PlsFixture.N;
	private final PlsFixture fixture = new PlsFixture();
	private final ModelSubset subset = fixture.subset(false);

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void foldPredictionsAndMetricsMatchAPlainComputation() {
		PlsPredictAlgorithm algorithm = new PlsPredictAlgorithm();
		PredictionResult result = algorithm.execute(subset, settings(FOLDS), ProgressListener.none());
		// A second run (on a new input, with its own seeds) starts afresh.
		assertEquals(result.getManifestSummary(), algorithm.execute(fixture.subset(false), settings(FOLDS), ProgressListener.none()).getManifestSummary());

		double[][] pls = new double[2][N * REPETITIONS], lm = new double[2][N * REPETITIONS], ia = new double[2][N * REPETITIONS];
		double[] lv = new double[N * REPETITIONS], lvMean = new double[N * REPETITIONS];
		double[] plsLoss = new double[N], lmLoss = new double[N];
		long[] seeds = RandomSource.fixed().createSeeds(REPETITIONS);
		int e = 0;
		for (int repetition = 0; repetition < REPETITIONS; repetition++) {
			int[] order = shuffled(seeds[repetition]);
			for (int fold = 0; fold < FOLDS; fold++) {
				final int f = fold;
				int[] train = IntStream.range(0, N).filter(i -> i % FOLDS != f).map(i -> order[i]).toArray();
				int[] test = IntStream.range(0, N).filter(i -> i % FOLDS == f).map(i -> order[i]).toArray();
				Matrix<IManifestVariable, ?> w = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(
						subset.withRows(subset.getManifestData().subMatrixByRows(train), null), new ModelFileSettings(),
						ProgressListener.none()).getOuterWeights();
				double[][] zTrain = new double[6][], zTest = new double[6][], sTrain = new double[3][], sTest = new double[3][];
				for (int indicator = 0; indicator < 6; indicator++) {
					final int k = indicator;
					double[] x = column(k, train);
					double mean = StatUtils.mean(x), sd = Math.sqrt(StatUtils.variance(x));
					zTrain[k] = IntStream.range(0, train.length).mapToDouble(i -> (x[i] - mean) / sd).toArray();
					zTest[k] = IntStream.of(test).mapToDouble(c -> (fixture.data[c][k] - mean) / sd).toArray();
				}
				for (int j = 0; j < 3; j++) {
					sTrain[j] = plus(zTrain[2 * j], w.get(2 * j, j), zTrain[2 * j + 1], w.get(2 * j + 1, j));
					sTest[j] = plus(zTest[2 * j], w.get(2 * j, j), zTest[2 * j + 1], w.get(2 * j + 1, j));
				}
				OLSMultipleLinearRegression paths = new OLSMultipleLinearRegression();
				paths.newSampleData(sTrain[2], rows(sTrain[0], sTrain[1]));
				double[] b = paths.estimateRegressionParameters();
				OLSMultipleLinearRegression[] lms = new OLSMultipleLinearRegression[2];
				for (int k = 0; k < 2; k++) {
					lms[k] = new OLSMultipleLinearRegression();
					lms[k].newSampleData(column(4 + k, train), rows(column(0, train), column(1, train), column(2, train), column(3, train)));
				}
				for (int t = 0; t < test.length; t++, e++) {
					double predicted = b[0] + b[1] * sTest[0][t] + b[2] * sTest[1][t];
					lv[e] = sTest[2][t] - predicted;
					lvMean[e] = sTest[2][t] - StatUtils.mean(sTrain[2]);
					double[] x = fixture.data[test[t]];
					for (int k = 0; k < 2; k++) {
						double[] observed = column(4 + k, train);
						double loading = new PearsonsCorrelation().correlation(zTrain[4 + k], sTrain[2]);
						pls[k][e] = x[4 + k] - StatUtils.mean(observed) - Math.sqrt(StatUtils.variance(observed)) * loading * predicted;
						double[] beta = lms[k].estimateRegressionParameters();
						lm[k][e] = x[4 + k] - beta[0] - beta[1] * x[0] - beta[2] * x[1] - beta[3] * x[2] - beta[4] * x[3];
						ia[k][e] = x[4 + k] - StatUtils.mean(observed);
						plsLoss[test[t]] += pls[k][e] * pls[k][e] / 2 / REPETITIONS;
						lmLoss[test[t]] += lm[k][e] * lm[k][e] / 2 / REPETITIONS;
					}
				}
			}
		}

		Matrix<IManifestVariable, String> mv = result.getManifestSummary();
		for (int k = 0; k < 2; k++) {
			assertEquals(1 - sumOfSquares(pls[k]) / sumOfSquares(ia[k]), mv.get(k, 0), 1e-6);
			double[] expected = { rmse(pls[k]), mae(pls[k]), rmse(lm[k]), mae(lm[k]), rmse(ia[k]), mae(ia[k]) };
			for (int c = 0; c < 6; c++) {
				assertEquals(expected[c], mv.get(k, c + 1), 1e-6);
			}
		}
		Matrix<?, String> latent = result.getLatentSummary();
		assertEquals(1 - sumOfSquares(lv) / sumOfSquares(lvMean), latent.get(0, 0), 1e-6);
		assertEquals(rmse(lv), latent.get(0, 1), 1e-6);
		assertEquals(mae(lv), latent.get(0, 2), 1e-6);

		// Each row of the residuals is observed minus predicted for the case the row names.
		Matrix<String, IManifestVariable> predictions = result.getLmManifestPredictions();
		int c = Integer.parseInt(predictions.getRowHeader(3));
		assertEquals(fixture.data[c][5], predictions.get(3, 1) + result.getPlsManifestPredictions().get(3, 1), 1e-9);

		// The overall loss test of PLS against LM: case losses averaged over indicators and repetitions.
		double[] d = IntStream.range(0, N).mapToDouble(i -> plsLoss[i] - lmLoss[i]).toArray();
		double mean = StatUtils.mean(d), t = Math.abs(mean) / Math.sqrt(StatUtils.populationVariance(d) / N);
		Matrix<String, String> overall = result.getLatentLossVsLm();
		assertEquals(StatUtils.mean(plsLoss), overall.get(1, 0), 1e-6);
		assertEquals(StatUtils.mean(lmLoss), overall.get(1, 1), 1e-6);
		assertEquals(mean, overall.get(1, 2), 1e-6);
		assertEquals(t, overall.get(1, 3), 1e-6);
		assertEquals(2 * new TDistribution(N - 1).cumulativeProbability(-t), overall.get(1, 4), 1e-3);

		// The Calculate entry's algorithm analyses the same input into the report.
		ModelFileSettings settings = settings(FOLDS);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PREDICT).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).build();
		AlgorithmReport report = ((PlsPredictAlgorithm) AlgorithmPlugin.PREDICT.prepareAlgorithm()).analyze(fixture.subset(false),
				settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Predict_mv_prediction_summary, Messages.Predict_lv_prediction_summary,
				Messages.Predict_CVPAT_MV, Messages.Predict_CVPAT_LV, Messages.Predict_mv_predictions_and_residuals,
				Messages.Predict_lv_predictions_and_residuals, Messages.ReportCommons_descriptives),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
		assertEquals(mv, report.getSections().get(1).getMatrices().get(0));
		assertEquals(Messages.Predict_PLS_MV_prediction_residuals, report.getSections().get(5).getMatrices().get(1).getNameKey());
	}

	@Test
	void aFoldTooSmallEndsTheRun() {
		AnalysisException noTestRows = assertThrows(AnalysisException.class,
				() -> new PlsPredictAlgorithm().execute(subset, settings(N + 1), ProgressListener.none()));
		assertEquals(AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL, noTestRows.getType());
		// Two training rows are fewer than the PLS estimation of a fold needs (3).
		ModelSubset four = subset.withRows(subset.getManifestData().subMatrixByRows(new int[] { 0, 1, 2, 3 }), null);
		AnalysisException smallTraining = assertThrows(AnalysisException.class,
				() -> ((PlsPredictAlgorithm) AlgorithmPlugin.PREDICT.prepareAlgorithm()).execute(four, settings(2), ProgressListener.none()));
		assertEquals(AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL, smallTraining.getType());
	}

	@Test
	void directPredictionTakesTheDirectAntecedentsIndirectTheEarliest() {
		ILatentVariable x = variable(ILatentVariable.class, "X"), m = variable(ILatentVariable.class, "M"), y = variable(ILatentVariable.class, "Y");
		List<IManifestVariable> mvs = List.of(variable(IManifestVariable.class, "x"), variable(IManifestVariable.class, "m"),
				variable(IManifestVariable.class, "y"));
		RelationMatrix<ILatentVariable> relations = new RelationMatrix<>(List.of(x, m, y));
		relations.addEdge(x, m);
		relations.addEdge(m, y);
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, List.of(x, m, y));
		Matrix<IManifestVariable, ILatentVariable> weights = new Matrix<>(mvs, List.of(x, m, y));
		Matrix<ILatentVariable, ILatentVariable> paths = new Matrix<>(List.of(x, m, y), List.of(x, m, y));
		for (int k = 0; k < 3; k++) {
			indicators.connect(mvs.get(k), indicators.getColumnHeader(k), true);
			weights.set(k, k, 1);
		}
		paths.set(0, 1, 0.5);
		paths.set(1, 2, 0.4);
		PlsResult fold = new PlsResult();
		fold.setRelations(relations);
		fold.setIndicators(indicators);
		fold.setTransformedWeights(weights);
		fold.setPathCoefficients(paths);
		double[][] train = { { 1, 2, 3, 4 }, { 2, 1, 4, 3 }, { 1, 3, 2, 5 } }, test = { { 2.5, 0 }, { 3, 1 }, { 4, 0 } };
		Matrix<String, IManifestVariable> trainData = data(train, mvs), testData = data(test, mvs);
		PlsPredictor predictor = new PlsPredictor(false, List.of(m, y), mvs.subList(0, 1), mvs.subList(1, 3), AnalysisOptions.DEFAULT);

		FoldPrediction indirect = predictor.predictIndirect(trainData, testData, fold);
		FoldPrediction direct = predictor.predictDirect(trainData, testData, fold);
		FoldPrediction lmIndirect = predictor.predictIndirectBenchmark(trainData, testData);
		FoldPrediction lmDirect = predictor.predictDirectBenchmark(trainData, testData, relations, indicators);
		double sdY = Math.sqrt(StatUtils.variance(train[2]));
		for (int row = 0; row < 2; row++) {
			double zx = z(test[0][row], train[0]), zm = z(test[1][row], train[1]);
			assertEquals(0.4 * 0.5 * zx, indirect.getIaLatentPredictions().get(row, 1), 1e-12);
			assertEquals(0.4 * zm, direct.getIaLatentPredictions().get(row, 1), 1e-12);
			assertEquals(z(test[2][row], train[2]) - 0.4 * zm, direct.getLatentPredictions().get(row, 1), 1e-12);
			assertEquals(StatUtils.mean(train[2]) + sdY * 0.4 * zm, direct.getLmPredictions().get(row, 1), 1e-12);
			assertEquals(test[2][row] - StatUtils.mean(train[2]) - sdY * 0.2 * zx, indirect.getManifestPredictions().get(row, 1), 1e-12);
			assertEquals(line(train[0], train[2], test[0][row]), lmIndirect.getLmPredictions().get(row, 1), 1e-12);
			assertEquals(line(train[1], train[2], test[1][row]), lmDirect.getLmPredictions().get(row, 1), 1e-12);
			assertEquals(line(train[0], train[1], test[0][row]), lmDirect.getLmPredictions().get(row, 0), 1e-12);
		}
	}

	private static double z(double value, double[] reference) {
		return (value - StatUtils.mean(reference)) / Math.sqrt(StatUtils.variance(reference));
	}

	/** The least-squares line of b on a, at a = at. */
	private static double line(double[] a, double[] b, double at) {
		SimpleRegression regression = new SimpleRegression();
		IntStream.range(0, a.length).forEach(i -> regression.addData(a[i], b[i]));
		return regression.predict(at);
	}

	private static Matrix<String, IManifestVariable> data(double[][] columns, List<IManifestVariable> mvs) {
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, columns[0].length).mapToObj(Integer::toString)
				.collect(Collectors.toList()), mvs);
		IntStream.range(0, 3).forEach(k -> data.setColumn(k, columns[k]));
		return data;
	}

	/** A variable that has only its caption. */
	private static <T> T variable(Class<T> type, String caption) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
				switch (method.getName()) {
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					case "getCaption", "toString" -> caption;
					default -> null;
				}));
	}

	private static ModelFileSettings settings(int folds) {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPredictSettings().setFolds(folds);
		settings.getPredictSettings().setRepetitions(REPETITIONS);
		return settings;
	}

	private static int[] shuffled(long seed) {
		int[] order = IntStream.range(0, N).toArray();
		Random random = new Random(seed);
		for (int i = N - 1; i > 0; i--) {
			int j = random.nextInt(i + 1), swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		return order;
	}

	private double[] column(int k, int[] cases) {
		return IntStream.of(cases).mapToDouble(c -> fixture.data[c][k]).toArray();
	}

	private static double[] plus(double[] a, double wa, double[] b, double wb) {
		return IntStream.range(0, a.length).mapToDouble(i -> wa * a[i] + wb * b[i]).toArray();
	}

	private static double[][] rows(double[]... columns) {
		return IntStream.range(0, columns[0].length)
				.mapToObj(i -> IntStream.range(0, columns.length).mapToDouble(j -> columns[j][i]).toArray()).toArray(double[][]::new);
	}

	private static double sumOfSquares(double[] x) {
		return StatUtils.sumSq(x);
	}

	private static double rmse(double[] x) {
		return Math.sqrt(StatUtils.sumSq(x) / x.length);
	}

	private static double mae(double[] x) {
		return IntStream.range(0, x.length).mapToDouble(i -> Math.abs(x[i])).average().orElse(Double.NaN);
	}
}
