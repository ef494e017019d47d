package com.solrirel.analysis.pls.algorithms.pos;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.fimix.FimixAlgorithm;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.OptimizationCriterionEnum;
import com.solrirel.api.enums.SeparationEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PosAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Prediction-oriented segmentation: from an initial partition (random groups of equal size, or the
 * FIMIX segments), PLS is estimated per group; each case's distance to a group is the sum of
 * squared inner-model residuals of its scores under that group's model (of the target construct
 * only for the target criteria). The cases closer to another group than to their own are, by
 * their gain and up to the search depth, moved one by one, and a move is kept only when the
 * criterion (the sum of the groups' R² of all endogenous constructs or of the target construct,
 * optionally weighted by the groups' shares) increases. Rounds repeat until no move is kept or
 * after the maximum number of iterations; the criterion never falls below the initial partition's.
 */
public class PosAlgorithm extends AbstractAlgorithm<ModelSubset, PosResult> {

	private ModelSubset subset;
	private ModelFileSettings settings;
	private OptimizationCriterionEnum criterion;
	private int[] endogenous;
	private int target = -1;

	public PosAlgorithm() {
		super(AlgorithmPlugin.POS);
	}

	@Override
	protected PosResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		this.subset = subset;
		this.settings = settings;
		PosAlgorithmSettings s = settings.getPosAlgorithmSettings();
		if (subset.getManifestData() == null) {
			// Covariances have no cases to move.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		RelationMatrix<ILatentVariable> relations = subset.getLatentVariableMatrix();
		criterion = s.getOptimizationCriterion();
		endogenous = IntStream.range(0, relations.columns()).filter(j -> relations.indicesRelatedTo(j).length > 0).toArray();
		if (criterion.isTargetConstructRequired()) {
			target = IntStream.of(endogenous).filter(j -> relations.getColumnHeader(j).getCaption().equals(s.getLocalConstruct()))
					.findFirst().orElseThrow(() -> new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE,
							Messages.IpaAlgorithm_target_construct_missing, null));
		}
		int n = subset.getSampleSize(), groups = s.getGroups();
		int[] partition = new int[n];
		if (s.getInitialSeparation() == SeparationEnum.FIMIX) {
			settings.getFimixAlgorithmSettings().setSegments(groups);
			partition = new FimixAlgorithm().execute(subset, settings, ProgressListener.none()).assignment();
		} else {
			List<Integer> order = new ArrayList<>(IntStream.range(0, n).boxed().toList());
			Collections.shuffle(order, new Random(subset.createSeeds(s.getSeedType(), 1)[0]));
			for (int position = 0; position < n; position++) {
				partition[order.get(position)] = position % groups;
			}
		}
		final int[] initial = partition.clone();
		if (IntStream.range(0, groups).anyMatch(g -> IntStream.of(initial).noneMatch(a -> a == g))) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.PosAlgorithm_matrix_groups_is_empty, null);
		}

		PlsResult[] fits = new PlsResult[groups];
		double[] values = new double[groups];
		for (int g = 0; g < groups; g++) {
			// A group of the initial partition that PLS cannot estimate ends the run with PLS's error.
			fits[g] = fit(partition, g, ChinResultAmountEnum.BASIC_BOOTSTRAPPING);
			values[g] = value(fits[g]);
		}
		PosResult result = new PosResult(initial, fits.clone(), criterion(values, partition));
		double current = result.getInitialCriterion();
		int iteration = 0, depthUsed = 0;
		ProgressHandle handle = startProgress(s.getMaxIterations(), Messages.PosAlgorithm_optimizing_segmentation_solution);
		while (iteration < s.getMaxIterations() && isActive()) {
			iteration++;
			List<int[]> candidates = candidates(partition, fits, s.getSearchDepth());
			depthUsed = Math.max(depthUsed, candidates.size());
			boolean improved = false;
			if (iteration == 1 && s.isChangeAllInFirstRound() && !candidates.isEmpty()) {
				int[] moved = partition.clone();
				candidates.forEach(c -> moved[c[0]] = c[1]);
				double[] movedValues = new double[groups];
				PlsResult[] movedFits = new PlsResult[groups];
				for (int g = 0; g < groups; g++) {
					movedFits[g] = estimate(moved, g, ChinResultAmountEnum.BASIC_BOOTSTRAPPING);
					movedValues[g] = value(movedFits[g]);
				}
				if (criterion(movedValues, moved) > current) {
					partition = moved;
					System.arraycopy(movedFits, 0, fits, 0, groups);
					values = movedValues;
					current = criterion(values, partition);
					improved = true;
				}
			} else {
				for (int[] c : candidates) {
					int from = partition[c[0]];
					partition[c[0]] = c[1];
					PlsResult fromFit = estimate(partition, from, ChinResultAmountEnum.BASIC_BOOTSTRAPPING);
					PlsResult toFit = estimate(partition, c[1], ChinResultAmountEnum.BASIC_BOOTSTRAPPING);
					double[] trial = values.clone();
					trial[from] = value(fromFit);
					trial[c[1]] = value(toFit);
					if (criterion(trial, partition) > current) {
						fits[from] = fromFit;
						fits[c[1]] = toFit;
						values = trial;
						current = criterion(values, partition);
						improved = true;
					} else {
						partition[c[0]] = from;
					}
				}
			}
			updateProgress(handle, iteration);
			if (!improved) {
				break;
			}
		}
		finishProgress(handle);
		PlsResult[] finals = new PlsResult[groups];
		for (int g = 0; g < groups; g++) {
			finals[g] = estimate(partition, g, null);
		}
		result.finish(partition, finals, current, iteration, depthUsed);
		return result;
	}

	/** PLS on the group's cases; null when it cannot be estimated (too few cases). */
	private PlsResult estimate(int[] partition, int group, ChinResultAmountEnum amount) {
		try {
			return fit(partition, group, amount);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private PlsResult fit(int[] partition, int group, ChinResultAmountEnum amount) {
		int[] rows = IntStream.range(0, partition.length).filter(i -> partition[i] == group).toArray();
		return new PlsAlgorithm(activeDataSet, amount).execute(subset.withRows(subset.getManifestData().subMatrixByRows(rows), null),
				settings, ProgressListener.none());
	}

	/** The group's part of the criterion: the sum of its R² (target only for the target criteria); NaN without estimate. */
	private double value(PlsResult fit) {
		if (fit == null) {
			return Double.NaN;
		}
		Matrix<ILatentVariable, ILatentVariable> covariance = fit.getWeights().covarianceMatrix(activeDataSet);
		RelationMatrix<ILatentVariable> relations = subset.getLatentVariableMatrix();
		return IntStream.of(endogenous).filter(j -> target < 0 || j == target)
				.mapToDouble(j -> MatrixOps.rSquared(covariance, relations.indicesRelatedTo(j), j)).sum();
	}

	/** The groups' values summed, weighted by the groups' shares for the weighted criteria; -∞ when a group has no estimate. */
	double criterion(double[] values, int[] partition) {
		double sum = 0;
		boolean weighted = criterion == OptimizationCriterionEnum.SUM_OF_ALL_WEIGHTED_R_SQUARES
				|| criterion == OptimizationCriterionEnum.SUM_OF_WEIGHTED_R_SQUARES;
		for (int g = 0; g < values.length; g++) {
			final int group = g;
			if (Double.isNaN(values[g])) {
				return Double.NEGATIVE_INFINITY;
			}
			sum += values[g] * (weighted ? IntStream.of(partition).filter(a -> a == group).count() / (double) partition.length : 1);
		}
		return sum;
	}

	/**
	 * The cases nearer to another group than to their own, as {case, nearest group}, by decreasing
	 * gain, at most depth of them.
	 */
	private List<int[]> candidates(int[] partition, PlsResult[] fits, int depth) {
		double[][] distances = new double[partition.length][fits.length];
		for (int g = 0; g < fits.length; g++) {
			final int group = g;
			double[][] residuals = residuals(fits[g], IntStream.range(0, partition.length).filter(i -> partition[i] == group).toArray());
			for (int i = 0; i < partition.length; i++) {
				distances[i][g] = Arrays.stream(residuals[i]).map(e -> e * e).sum();
			}
		}
		List<double[]> moves = new ArrayList<>();
		for (int i = 0; i < partition.length; i++) {
			final int c = i;
			int nearest = IntStream.range(0, fits.length).reduce((a, b) -> distances[c][b] < distances[c][a] ? b : a).getAsInt();
			if (nearest != partition[i]) {
				moves.add(new double[] { i, nearest, distances[i][partition[i]] - distances[i][nearest] });
			}
		}
		return moves.stream().sorted(Comparator.comparingDouble(m -> -m[2])).limit(depth)
				.map(m -> new int[] { (int) m[0], (int) m[1] }).toList();
	}

	/**
	 * Every case's inner residuals (of the criterion's constructs) under a group's model: its
	 * indicators standardized by the group's means and deviations, weighted by the group's outer
	 * weights, and the endogenous scores minus their predecessors' times the group's paths.
	 */
	private double[][] residuals(PlsResult fit, int[] rows) {
		Matrix<String, IManifestVariable> data = subset.getManifestData();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = subset.getManifestToLatentMatrix();
		RelationMatrix<ILatentVariable> relations = subset.getLatentVariableMatrix();
		double[][] scores = new double[data.rows()][indicators.columns()];
		for (int lv = 0; lv < indicators.columns(); lv++) {
			for (int mv : indicators.getIndicatorIndices(lv)) {
				double[] all = data.getColumnValues(mv);
				double[] own = IntStream.of(rows).mapToDouble(row -> all[row]).toArray();
				double mean = EffectStats.mean(own, activeDataSet), sd = Math.sqrt(EffectStats.variance(own, activeDataSet));
				for (int i = 0; i < data.rows(); i++) {
					scores[i][lv] += fit.getOuterWeights().get(mv, lv) * (sd != 0 ? (all[i] - mean) / sd : 0);
				}
			}
		}
		int[] used = IntStream.of(endogenous).filter(j -> target < 0 || j == target).toArray();
		double[][] residuals = new double[data.rows()][used.length];
		for (int i = 0; i < data.rows(); i++) {
			for (int m = 0; m < used.length; m++) {
				double e = scores[i][used[m]];
				for (int p : relations.indicesRelatedTo(used[m])) {
					e -= fit.getPathCoefficients().get(p, used[m]) * scores[i][p];
				}
				residuals[i][m] = e;
			}
		}
		return residuals;
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, PosResult> buildReport(ModelSubset subset, PosResult result,
			ModelFileSettings settings) {
		return new PosReport(activeDataSet, subset, result, settings);
	}
}
