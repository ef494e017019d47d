package com.solrirel.analysis.pls.algorithms.cta;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TetradAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.statistics.BootstrapStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Confirmatory tetrad analysis: for each construct with four or more indicators, the tetrads
 * τ = σ_ab σ_cd − σ_ac σ_bd of the indicators' covariances that vanish when the block is
 * reflective (one common factor), reduced to the k(k − 3) / 2 non-redundant ones; each is tested
 * against zero on bootstrap samples of the cases, with bias-corrected percentile intervals, also
 * Bonferroni-adjusted for the number of tetrads of the construct.
 */
public class CtaAlgorithm extends AbstractAlgorithm<ModelSubset, CtaResult> {

	private static final NormalDistribution NORMAL = new NormalDistribution();

	public CtaAlgorithm() {
		super(AlgorithmPlugin.CTAPLS);
	}

	@Override
	protected CtaResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		TetradAlgorithmSettings s = settings.getTetradAlgorithmSettings();
		if (subset.getManifestData() == null) {
			// Covariances have no cases to draw.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = subset.getManifestToLatentMatrix();
		List<Tetrad> tetrads = new ArrayList<>();
		runWithProgress(Messages.TetradAlgorithm_calculate_non_redundant_tetrads, () -> {
			for (int lv = 0; lv < indicators.columns(); lv++) {
				if (indicators.getIndicatorCount(lv) >= 4) {
					tetrads.addAll(nonRedundant(indicators.getColumnHeader(lv), indicators.getIndicatorIndices(lv), indicators.getRowHeaders()));
				}
			}
		});
		Matrix<String, IManifestVariable> data = subset.getManifestData();
		double[] original = values(tetrads, data.covarianceMatrix(activeDataSet));
				long[] seeds = subset.createSeeds(s.getSeedType(), s.getSamples());
		double[][] samples = new double[s.getSamples()][];
		int n = data.rows();
		double[] weights = activeDataSet.getWeights();
		parallelProcess(Messages.BootstrappingAlgorithm_running_samples, s.getSamples(), s.isParallelProcessing(), b -> () -> {
			int[] rows = IndexSampler.sampleIndices(seeds[b], n, n);
			AnalysisOptions options = weights == null ? activeDataSet : new AnalysisOptions(activeDataSet.getMissingValue(),
					IntStream.of(rows).mapToDouble(row -> weights[row]).toArray(), activeDataSet.getWeightMode());
			return values(tetrads, data.subMatrixByRows(rows).covarianceMatrix(options));
		}, (b, values) -> samples[b] = values);

		CtaResult result = new CtaResult(tetrads, samples);
		List<String> columns = List.of(Messages.TetradAlgorithm_original_sample, Messages.TetradAlgorithm_sample_mean,
				Messages.TetradAlgorithm_standard_deviation, Messages.TetradAlgorithm_t_statistic, Messages.TetradAlgorithm_p_values,
				Messages.TetradAlgorithm_bias, Messages.TetradAlgorithm_ci_low, Messages.TetradAlgorithm_ci_up,
				Messages.TetradAlgorithm_alpha_adj, Messages.TetradAlgorithm_z1_1_minus_alpha, Messages.TetradAlgorithm_ci_low_adj,
				Messages.TetradAlgorithm_ci_up_adj).stream().map(Texts::of).toList();
		Matrix<String, String> table = new Matrix<>(tetrads.stream().map(Tetrad::toString).toList(), columns);
		for (int t = 0; t < tetrads.size(); t++) {
			final int tetrad = t;
			double[] values = IntStream.range(0, samples.length).filter(b -> samples[b] != null).mapToDouble(b -> samples[b][tetrad]).toArray();
			double o = original[t], mean = BootstrapStatistics.mean(values), sd = BootstrapStatistics.standardDeviation(values);
			ILatentVariable construct = tetrads.get(t).construct();
			long count = tetrads.stream().filter(x -> x.construct() == construct).count();
			double tail = s.getSignificanceLevel() * s.getTestType().getNumber() / 2, adjusted = tail / count;
			double[] interval = BootstrappingAlgorithm.corrected(values, o, tail, 0);
			double[] adjustedInterval = BootstrappingAlgorithm.corrected(values, o, adjusted, 0);
			table.setRow(t, new double[] { o, mean, sd, Math.abs(o) / sd,
					BootstrapStatistics.pValue(Math.abs(o) / sd, n, s.getTestType().getNumber()), mean - o, interval[0], interval[1],
					s.getSignificanceLevel() / count, NORMAL.inverseCumulativeProbability(1 - adjusted), adjustedInterval[0], adjustedInterval[1] });
		}
		result.setStatistics(table);
		return result;
	}

	/** The tetrads' values in the given covariance matrix. */
	private static double[] values(List<Tetrad> tetrads, Matrix<?, ?> covariance) {
		return tetrads.stream().mapToDouble(t -> t.value(covariance)).toArray();
	}

	/**
	 * The non-redundant tetrads of one block: of the three tetrads of each set of four indicators,
	 * in order, those that add a direction to the gradients (with respect to the covariances) of
	 * the tetrads already chosen, at a covariance matrix of one factor with distinct loadings. The
	 * chosen tetrads' vanishing implies, near the one-factor model, that of all others.
	 */
	static List<Tetrad> nonRedundant(ILatentVariable construct, int[] block, List<IManifestVariable> names) {
		int k = block.length, wanted = k * (k - 3) / 2;
		Matrix<String, String> oneFactor = new Matrix<>(k, k);
		double[] loadings = IntStream.range(0, k).mapToDouble(i -> 0.5 + 0.4 * Math.sqrt(i + 1) / Math.sqrt(k)).toArray();
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < k; j++) {
				oneFactor.set(i, j, loadings[i] * loadings[j]);
			}
		}
		List<Tetrad> chosen = new ArrayList<>();
		List<double[]> gradients = new ArrayList<>();
		for (int a = 0; a < k && chosen.size() < wanted; a++) {
			for (int b = a + 1; b < k; b++) {
				for (int c = b + 1; c < k; c++) {
					for (int d = c + 1; d < k; d++) {
						int[][] orders = { { a, b, c, d }, { a, c, d, b }, { a, d, b, c } };
						for (int[] o : orders) {
							Tetrad local = new Tetrad(construct, o, null);
							gradients.add(local.gradient(oneFactor));
							if (chosen.size() < wanted && rank(gradients) > chosen.size()) {
								int[] columns = IntStream.of(o).map(i -> block[i]).toArray();
								chosen.add(new Tetrad(construct, columns, construct.getCaption() + ": " + String.join(",",
										IntStream.of(columns).mapToObj(i -> names.get(i).getCaption()).toList())));
							} else {
								gradients.remove(gradients.size() - 1);
							}
						}
					}
				}
			}
		}
		return chosen;
	}

	private static int rank(List<double[]> rows) {
		RealMatrix m = MatrixUtils.createRealMatrix(rows.toArray(new double[0][]));
		return new SingularValueDecomposition(m).getRank();
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, CtaResult> buildReport(ModelSubset subset, CtaResult result,
			ModelFileSettings settings) {
		return new CtaReport(activeDataSet, subset, result, settings);
	}
}
