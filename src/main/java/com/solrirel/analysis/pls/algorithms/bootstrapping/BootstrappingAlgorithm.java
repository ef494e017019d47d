package com.solrirel.analysis.pls.algorithms.bootstrapping;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.pls.ConsistentPlsAlgorithm;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.BootstrappingSignChangesEnum;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.IndexSampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;

/**
 * PLS bootstrapping: the model is estimated on samples of the cases drawn with replacement; the
 * spread of the samples' estimates gives standard errors, t statistics, p values and confidence
 * intervals (percentile with bias correction, BCa, or t based) of path coefficients, outer weights
 * and loadings, and with complete bootstrapping also of total and indirect effects, R² and SRMR.
 */
public class BootstrappingAlgorithm extends AbstractAlgorithm<ModelSubset, BootstrappingResult> {

	private static final NormalDistribution NORMAL = new NormalDistribution();

	private final boolean consistent;
	private final BootstrappingSignChangesEnum signChanges;

	private RelationMatrix<ILatentVariable> relations;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;

	/** consistent: each sample is estimated with consistent PLS (PLSc). */
	public BootstrappingAlgorithm(boolean consistent) {
		this(consistent, BootstrappingSignChangesEnum.NO_CHANGES);
	}

	public BootstrappingAlgorithm(boolean consistent, BootstrappingSignChangesEnum signChanges) {
		super(consistent ? AlgorithmPlugin.BOOTSTRAPPINGC : AlgorithmPlugin.BOOTSTRAPPING);
		this.consistent = consistent;
		this.signChanges = signChanges;
	}

	/** A bootstrapping of another plugin whose estimations {@link #estimation} gives. */
	protected BootstrappingAlgorithm(AlgorithmPlugin plugin) {
		super(plugin);
		this.consistent = false;
		this.signChanges = BootstrappingSignChangesEnum.NO_CHANGES;
	}

	/** The estimation of the original cases or of one sample, with the options of its cases. */
	protected AbstractAlgorithm<ModelSubset, PlsResult> estimation(AnalysisOptions options, ChinResultAmountEnum amount) {
		return consistent ? new ConsistentPlsAlgorithm(options, amount) : new PlsAlgorithm(options, amount);
	}

	@Override
	protected BootstrappingResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		final BootstrappingAlgorithmSettings s = settings.getBootstrappingAlgorithmSettings();
		if (subset.getSignMatrix() == null) {
			// Covariances have no cases to draw.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		relations = subset.getLatentVariableMatrix();
		indicators = subset.getManifestToLatentMatrix();
		final ChinResultAmountEnum amount = s.getBootstrappingComplexity();
		final Map<ITranslationKey, Matrix<String, String>> original = parameters(estimate(activeDataSet, amount, subset, settings), null, amount);
		final PlsResult full = estimate(activeDataSet, null, subset, settings);

				final long[] seeds = subset.createSeeds(s.getSeedType(), s.getSamples());
		final List<Map<ITranslationKey, Matrix<String, String>>> estimates = new ArrayList<>();
		final Map<ITranslationKey, Matrix<String, String>>[] drawn = newArray(s.getSamples());
		parallelProcess(Messages.BootstrappingAlgorithm_running_samples, s.getSamples(), s.isParallelProcessing(),
				i -> () -> sample(subset, settings, seeds[i], original, amount), (i, m) -> drawn[i] = m);
		for (Map<ITranslationKey, Matrix<String, String>> m : drawn) {
			if (m != null) {
				estimates.add(m);
			}
		}
		final BootstrappingResult result = new BootstrappingResult(full, s.getSamples() - estimates.size());
		if (!isActive() || estimates.size() < 2) {
			return result;
		}
		final Map<ITranslationKey, double[][]> jackknife = s.getConfidenceIntervalMethod() == ConfidenceIntervalMethodEnum.PERCENTILE_BCA
				? jackknife(subset, settings, original, amount) : Map.of();
		for (Map.Entry<ITranslationKey, Matrix<String, String>> group : original.entrySet()) {
			final Matrix<String, String> o = group.getValue();
			final Matrix<String, String> values = new Matrix<>(numbers(estimates.size()), o.getColumnHeaders());
			for (int b = 0; b < estimates.size(); b++) {
				values.setRow(b, estimates.get(b).get(group.getKey()).getRowValues(0));
			}
			result.add(group.getKey(), statistics(o, values, s, subset.getSampleSize(), jackknife.get(group.getKey())), values);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<ITranslationKey, Matrix<String, String>>[] newArray(int size) {
		return new Map[size];
	}

	/** The estimates of one sample, signs changed as asked; null when the sample cannot be estimated. */
	private Map<ITranslationKey, Matrix<String, String>> sample(ModelSubset subset, ModelFileSettings settings, long seed,
			Map<ITranslationKey, Matrix<String, String>> original, ChinResultAmountEnum amount) {
		try {
			int n = subset.getSampleSize();
			PlsResult r = estimate(optionsOf(IndexSampler.sampleIndices(seed, n, n)), amount, subset.bootstrapSample(seed), settings);
			return parameters(r, original, amount);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The PLS (or consistent PLS) estimation of the given cases. */
	public PlsResult estimate(AnalysisOptions options, ChinResultAmountEnum amount, ModelSubset subset, ModelFileSettings settings) {
		return estimation(options, amount).execute(subset, settings, ProgressListener.none());
	}

	/** The run's options for the given cases: case weights go with their cases. */
	private AnalysisOptions optionsOf(int[] rows) {
		final double[] weights = activeDataSet.getWeights();
		return weights == null ? activeDataSet : new AnalysisOptions(activeDataSet.getMissingValue(),
				IntStream.of(rows).mapToDouble(row -> weights[row]).toArray(), activeDataSet.getWeightMode());
	}

	/** Leave-one-case-out estimates of every parameter, for the BCa acceleration. */
	private Map<ITranslationKey, double[][]> jackknife(ModelSubset subset, ModelFileSettings settings,
			Map<ITranslationKey, Matrix<String, String>> original, ChinResultAmountEnum amount) {
		final int n = subset.getSampleSize();
		final Map<ITranslationKey, double[][]> result = new LinkedHashMap<>();
		original.forEach((key, m) -> result.put(key, new double[n][]));
		for (int i = 0; i < n && isActive(); i++) {
			final int left = i;
			final int[] rows = IntStream.range(0, n).filter(r -> r != left).toArray();
			PlsResult r = estimate(optionsOf(rows), amount, subset.withRows(subset.getManifestData().subMatrixByRows(rows), null), settings);
			parameters(r, original, amount).forEach((key, m) -> result.get(key)[left] = m.getRowValues(0));
		}
		return result;
	}

	/** The basic parameters (paths, outer weights, outer loadings) of an estimation of the subset's model. */
	public Map<ITranslationKey, Matrix<String, String>> parameters(ModelSubset subset, PlsResult r) {
		relations = subset.getLatentVariableMatrix();
		indicators = subset.getManifestToLatentMatrix();
		return parameters(r, null, ChinResultAmountEnum.BASIC_BOOTSTRAPPING);
	}

	/**
	 * The parameters of one estimation, one row per group: path coefficients, outer weights, outer
	 * loadings; complete bootstrapping adds total and indirect effects, R² and SRMR. With original
	 * estimates given, signs are changed as the sign-change option says.
	 */
	Map<ITranslationKey, Matrix<String, String>> parameters(PlsResult r, Map<ITranslationKey, Matrix<String, String>> original,
			ChinResultAmountEnum amount) {
		Matrix<ILatentVariable, ILatentVariable> paths = r.getPathCoefficients().copy2();
		Matrix<?, ILatentVariable> weights = r.getOuterWeights().copy2();
		Matrix<?, ILatentVariable> loadings = r.getLoadings().copy2();
		if (original != null && signChanges == BootstrappingSignChangesEnum.CONSTRUCT_LEVEL_CHANGES) {
			double[] originalLoadings = original.get(Messages.ReportCommons_outer_loadings).getRowValues(0);
			int k = 0;
			for (int column = 0; column < indicators.columns(); column++) {
				double same = 0, flipped = 0;
				for (int row : indicators.getIndicatorIndices(column)) {
					same += Math.abs(originalLoadings[k] - loadings.get(row, column));
					flipped += Math.abs(originalLoadings[k++] + loadings.get(row, column));
				}
				if (flipped < same) {
					for (int row = 0; row < weights.rows(); row++) {
						weights.set(row, column, -weights.get(row, column));
						loadings.set(row, column, -loadings.get(row, column));
					}
					for (int other = 0; other < paths.rows(); other++) {
						paths.set(other, column, -paths.get(other, column));
						paths.set(column, other, -paths.get(column, other));
					}
				}
			}
		}
		Map<ITranslationKey, Matrix<String, String>> result = new LinkedHashMap<>();
		result.put(Messages.ReportCommons_path_coefficients, pathRow(paths));
		result.put(Messages.ReportCommons_outer_weights, outerRow(weights));
		result.put(Messages.ReportCommons_outer_loadings, outerRow(loadings));
		if (amount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
			Matrix<ILatentVariable, ILatentVariable> total = MatrixOps.multiplyRelations(relations, paths);
			result.put(Messages.ReportCommons_total_effects, effectRow(total));
			result.put(Messages.ReportCommons_total_indirect_effects, effectRow(MatrixOps.indirectEffects(total, paths)));
			List<String> endogenous = new ArrayList<>();
			List<Double> r2 = new ArrayList<>();
			Matrix<ILatentVariable, ILatentVariable> covariance = r.getLatentCovariance();
			for (int target = 0; target < relations.columns(); target++) {
				if (relations.indicesRelatedTo(target).length > 0) {
					endogenous.add(ElementLabels.toLabel(relations.getColumnHeader(target)));
					r2.add(MatrixOps.rSquared(covariance, relations.indicesRelatedTo(target), target));
				}
			}
			result.put(Messages.ReportCommons_r_square, row(endogenous, r2));
			result.put(Messages.PlsAlgorithm_srmr, row(List.of("SRMR"), List.of(r.getSrmr() != null ? r.getSrmr() : Double.NaN)));
		}
		if (original != null && signChanges == BootstrappingSignChangesEnum.INDIVIDUAL_SIGN_CHANGES) {
			result.forEach((key, m) -> {
				double[] o = original.get(key).getRowValues(0);
				for (int j = 0; j < m.columns(); j++) {
					m.set(0, j, Math.copySign(m.get(0, j), o[j]));
				}
			});
		}
		return result;
	}

	private Matrix<String, String> pathRow(Matrix<ILatentVariable, ILatentVariable> paths) {
		List<String> labels = new ArrayList<>();
		List<Double> values = new ArrayList<>();
		for (int target = 0; target < relations.columns(); target++) {
			for (int source : relations.indicesRelatedTo(target)) {
				labels.add(ElementLabels.toLabel(relations.getRowHeader(source)) + " -> " + ElementLabels.toLabel(relations.getColumnHeader(target)));
				values.add(paths.get(source, target));
			}
		}
		return row(labels, values);
	}

	private Matrix<String, String> effectRow(Matrix<ILatentVariable, ILatentVariable> effects) {
		List<String> labels = new ArrayList<>();
		List<Double> values = new ArrayList<>();
		for (int source = 0; source < relations.rows(); source++) {
			for (int target = 0; target < relations.columns(); target++) {
				if (relations.allPredecessors(relations.getColumnHeader(target)).contains(relations.getRowHeader(source))) {
					labels.add(ElementLabels.toLabel(relations.getRowHeader(source)) + " -> " + ElementLabels.toLabel(relations.getColumnHeader(target)));
					values.add(effects.get(source, target));
				}
			}
		}
		return row(labels, values);
	}

	private Matrix<String, String> outerRow(Matrix<?, ILatentVariable> outer) {
		List<String> labels = new ArrayList<>();
		List<Double> values = new ArrayList<>();
		for (int column = 0; column < indicators.columns(); column++) {
			for (int row : indicators.getIndicatorIndices(column)) {
				labels.add(ElementLabels.toLabel(indicators.getRowHeader(row)) + " <- " + ElementLabels.toLabel(indicators.getColumnHeader(column)));
				values.add(outer.get(row, column));
			}
		}
		return row(labels, values);
	}

	private static Matrix<String, String> row(List<String> labels, List<Double> values) {
		return new Matrix<>(List.of("0"), labels, values.stream().mapToDouble(Double::doubleValue).toArray());
	}

	private static List<String> numbers(int count) {
		return IntStream.range(0, count).mapToObj(Integer::toString).toList();
	}

	/**
	 * The statistics table of one group (parameters x statistics). The test type's number is the
	 * divisor of the two-sided tail probability: two-tailed p = 2 P(T > |t|), one-tailed P(T > |t|);
	 * likewise the confidence interval leaves α/2 (two-tailed) or α (one-tailed) in each tail.
	 */
	public static Matrix<String, String> statistics(Matrix<String, String> original, Matrix<String, String> samples,
			BootstrappingAlgorithmSettings s, int sampleSize, double[][] jackknife) {
		double tail = s.getSignificanceLevel() * s.getTestType().getNumber() / 2;
		List<String> columns = List.of(text(Messages.BootstrappingAlgorithm_original_sample), text(Messages.BootstrappingAlgorithm_sample_mean),
				text(Messages.BootstrappingAlgorithm_standard_deviation), text(Messages.BootstrappingAlgorithm_t_statistics),
				text(Messages.BootstrappingAlgorithm_p_values), text(Messages.BootstrappingAlgorithm_bias),
				String.format("%.1f%%", 100 * tail), String.format("%.1f%%", 100 * (1 - tail)));
		Matrix<String, String> table = new Matrix<>(original.getColumnHeaders(), columns);
		TDistribution t = new TDistribution(MatrixOps.freedom(sampleSize));
		for (int p = 0; p < original.columns(); p++) {
			double o = original.get(0, p);
			double[] values = samples.getColumnValues(p);
			double mean = Arrays.stream(values).average().orElse(Double.NaN);
			double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
			// a parameter without spread (a single indicator's loading, the indirect effect of two constructs
			// without an indirect path) has no t and p value
			double statistic = sd > 0 ? Math.abs(o) / sd : Double.NaN;
			table.set(p, BootstrappingResult.ORIGINAL, o);
			table.set(p, BootstrappingResult.MEAN, mean);
			table.set(p, BootstrappingResult.STANDARD_DEVIATION, sd);
			table.set(p, BootstrappingResult.T_STATISTIC, statistic);
			table.set(p, BootstrappingResult.P_VALUE, 2 * (1 - t.cumulativeProbability(statistic)) / s.getTestType().getNumber());
			table.set(p, BootstrappingResult.BIAS, mean - o);
			double[] interval;
			switch (s.getConfidenceIntervalMethod()) {
			case STUDENT_T:
				double q = t.inverseCumulativeProbability(1 - tail);
				interval = new double[] { o - q * sd, o + q * sd };
				break;
			case PERCENTILE_BCA:
				interval = corrected(values, o, tail, acceleration(jackknife, p));
				break;
			default:
				interval = corrected(values, o, tail, 0);
				break;
			}
			table.set(p, BootstrappingResult.LOWER, interval[0]);
			table.set(p, BootstrappingResult.UPPER, interval[1]);
		}
		return table;
	}

	/** The translation, or the key's name while no translation is loaded. */
	private static String text(Messages key) {
		return key.translation() != null ? key.translation() : key.name();
	}

	/**
	 * Bias-corrected (and with acceleration a, accelerated) percentile interval: z0 = Φ⁻¹(share of
	 * samples below the original estimate), bounds at the quantiles Φ(z0 + (z0 + z) / (1 - a (z0 + z)))
	 * for z = Φ⁻¹(tail) and Φ⁻¹(1 - tail).
	 */
	public static double[] corrected(double[] values, double original, double tail, double a) {
		double below = Arrays.stream(values).filter(v -> v < original).count() / (double) values.length;
		double z0 = below <= 0 || below >= 1 ? 0 : NORMAL.inverseCumulativeProbability(below);
		double[] bounds = new double[2];
		double[] z = { NORMAL.inverseCumulativeProbability(tail), NORMAL.inverseCumulativeProbability(1 - tail) };
		for (int i = 0; i < 2; i++) {
			bounds[i] = quantile(values, NORMAL.cumulativeProbability(z0 + (z0 + z[i]) / (1 - a * (z0 + z[i]))));
		}
		return bounds;
	}

	/** a = Σ (mean - θ_i)³ / (6 (Σ (mean - θ_i)²)^1.5) over the leave-one-out estimates θ_i. */
	public static double acceleration(double[][] jackknife, int parameter) {
		if (jackknife == null) {
			return 0;
		}
		double[] theta = Arrays.stream(jackknife).filter(r -> r != null).mapToDouble(r -> r[parameter]).toArray();
		double mean = Arrays.stream(theta).average().orElse(0);
		double squares = Arrays.stream(theta).map(v -> Math.pow(mean - v, 2)).sum();
		double cubes = Arrays.stream(theta).map(v -> Math.pow(mean - v, 3)).sum();
		return squares == 0 ? 0 : cubes / (6 * Math.pow(squares, 1.5));
	}

	/** The p-quantile with linear interpolation between order statistics (position p (n - 1)). */
	public static double quantile(double[] values, double p) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		double position = p * (sorted.length - 1);
		int lower = (int) Math.floor(position);
		int upper = Math.min(lower + 1, sorted.length - 1);
		return sorted[lower] + (position - lower) * (sorted[upper] - sorted[lower]);
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, BootstrappingResult> buildReport(ModelSubset subset,
			BootstrappingResult result, ModelFileSettings settings) {
		return new BootstrappingReport(getPlugin(), activeDataSet, subset, result, settings);
	}
}
