package com.solrirel.math.licensing;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.matrix.DenseMatrix;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * The PLS path model computations on estimated weights and construct scores. Scores are cases x
 * constructs; relations hold 1 at (predecessor, construct); the indicator matrix is indicators x
 * constructs. Covariances use the options' weight mode (missing values, case weights).
 */
public final class MatrixOps {

	private MatrixOps() {
	}

	/**
	 * The weights of the unstandardized indicators: each weight is divided by its indicator's
	 * standard deviation (from the covariance matrix), then each block is scaled to sum 1, so that a
	 * score is a weighted average of its raw indicators.
	 */
	public static Matrix<IManifestVariable, ILatentVariable> transformBy(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			Matrix<IManifestVariable, ILatentVariable> weights, Matrix<IManifestVariable, IManifestVariable> covariance) {
		Matrix<IManifestVariable, ILatentVariable> result = weights.emptyLike();
		for (int column = 0; column < indicators.columns(); column++) {
			int[] block = indicators.getIndicatorIndices(column);
			double sum = 0;
			for (int row : block) {
				double value = weights.get(row, column) / Math.sqrt(covariance.get(row, row));
				result.set(row, column, value);
				sum += value;
			}
			for (int row : block) {
				result.set(row, column, result.get(row, column) / sum);
			}
		}
		return result;
	}

	/** The construct scores: data (cases x indicators) times weights. */
	public static Matrix<String, ILatentVariable> deriveWeights(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			AnalysisOptions options, Matrix<String, IManifestVariable> data, Matrix<IManifestVariable, ILatentVariable> weights) {
		assert data.columns() == indicators.rows();
		return data.matrixProduct(weights, options);
	}

	/** Each column centred to mean 0 and scaled to standard deviation 1; missing values stay. */
	public static <R, C> Matrix<R, C> standardize(Matrix<R, C> data, AnalysisOptions options) {
		Matrix<R, C> result = data.emptyLike();
		Double missing = options.getMissingValue();
		for (int column = 0; column < data.columns(); column++) {
			double[] values = data.getColumnValues(column);
			double mean = EffectStats.mean(values, options);
			double sd = Math.sqrt(EffectStats.variance(values, options));
			for (int row = 0; row < values.length; row++) {
				boolean isMissing = missing != null && values[row] == missing;
				result.set(row, column, isMissing ? values[row] : sd != 0 ? (values[row] - mean) / sd : 0);
			}
		}
		return result;
	}

	/** The correlation matrix of a covariance matrix. */
	public static <C> Matrix<C, C> correlationOf(Matrix<C, C> covariance) {
		Matrix<C, C> result = covariance.emptyLike();
		covariance.forEach((int i, int j, double value) -> result.set(i, j,
				value / Math.sqrt(covariance.get(i, i) * covariance.get(j, j))));
		return result;
	}

	/** Path coefficients: each construct regressed on its predecessors (scores' covariances). */
	public static Matrix<ILatentVariable, ILatentVariable> computeRelations(RelationMatrix<ILatentVariable> relations,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores) {
		return computeInnerLoadings(relations, scores.covarianceMatrix(options));
	}

	/** Path coefficients from the constructs' covariance (or correlation) matrix. */
	public static Matrix<ILatentVariable, ILatentVariable> computeInnerLoadings(RelationMatrix<ILatentVariable> relations,
			Matrix<ILatentVariable, ILatentVariable> latentCovariance) {
		Matrix<ILatentVariable, ILatentVariable> paths = new Matrix<>(relations.getRowHeaders(), relations.getColumnHeaders());
		for (int target = 0; target < relations.columns(); target++) {
			int[] predecessors = relations.indicesRelatedTo(target);
			if (predecessors.length > 0) {
				double[] b = regress(latentCovariance, predecessors, target);
				for (int k = 0; k < predecessors.length; k++) {
					paths.set(predecessors[k], target, b[k]);
				}
			}
		}
		return paths;
	}

	/** Coefficients of the regression of target on predictors, from a covariance matrix. */
	static double[] regress(Matrix<?, ?> covariance, int[] predictors, int target) {
		RealMatrix cpp = MatrixUtils.createRealMatrix(predictors.length, predictors.length);
		RealVector cpt = MatrixUtils.createRealVector(new double[predictors.length]);
		for (int a = 0; a < predictors.length; a++) {
			cpt.setEntry(a, covariance.get(predictors[a], target));
			for (int b = 0; b < predictors.length; b++) {
				cpp.setEntry(a, b, covariance.get(predictors[a], predictors[b]));
			}
		}
		return new LUDecomposition(cpp).getSolver().solve(cpt).toArray();
	}

	/** Share of the target's variance its predictors explain, from a covariance matrix. */
	public static double rSquared(Matrix<?, ?> covariance, int[] predictors, int target) {
		double[] b = regress(covariance, predictors, target);
		double explained = 0;
		for (int k = 0; k < predictors.length; k++) {
			explained += b[k] * covariance.get(predictors[k], target);
		}
		return explained / covariance.get(target, target);
	}

	/**
	 * Outer loadings (mask: only each construct's own indicators) or cross-loadings (all pairs):
	 * the slope of the indicator on the construct score, cov(x, Y) / var(Y); for standardized data
	 * and scores this is their correlation.
	 */
	@SuppressWarnings("unchecked")
	public static <X> Matrix<X, ILatentVariable> computeOuterWeights(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores, Matrix<String, IManifestVariable> data, boolean mask) {
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(data.getColumnHeaders(), scores.getColumnHeaders());
		for (int column = 0; column < scores.columns(); column++) {
			double[] y = scores.getColumnValues(column);
			double variance = EffectStats.variance(y, options);
			for (int row = 0; row < data.columns(); row++) {
				if (!mask || indicators.get(row, column) != 0) {
					result.set(row, column, EffectStats.covariance(data.getColumnValues(row), y, options) / variance);
				}
			}
		}
		return (Matrix<X, ILatentVariable>) (Matrix<?, ILatentVariable>) result;
	}

	/** Standardized outer loadings: correlation of each indicator with its construct's score. */
	public static Matrix<IManifestVariable, ILatentVariable> computeLoadings(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			AnalysisOptions options, Matrix<String, IManifestVariable> data, Matrix<?, ILatentVariable> loadings,
			Matrix<IManifestVariable, ILatentVariable> weights) {
		Matrix<String, ILatentVariable> scores = data.matrixProduct(weights, options);
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(indicators.getRowHeaders(), loadings.getColumnHeaders());
		for (int column = 0; column < indicators.columns(); column++) {
			for (int row : indicators.getIndicatorIndices(column)) {
				result.set(row, column, EffectStats.correlation(data.getColumnValues(row), scores.getColumnValues(column), options));
			}
		}
		return result;
	}

	/** Communality of each indicator: its squared standardized loading. */
	public static Matrix<IManifestVariable, ILatentVariable> computeCommunalities(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			AnalysisOptions options, Matrix<String, IManifestVariable> data, Matrix<String, ILatentVariable> scores) {
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(indicators.getRowHeaders(), indicators.getColumnHeaders());
		for (int column = 0; column < indicators.columns(); column++) {
			for (int row : indicators.getIndicatorIndices(column)) {
				double r = EffectStats.correlation(data.getColumnValues(row), scores.getColumnValues(column), options);
				result.set(row, column, r * r);
			}
		}
		return result;
	}

	/** OLS standard errors of the path coefficients estimated from the scores. */
	public static Matrix<ILatentVariable, ILatentVariable> computeInnerStdErrors(RelationMatrix<ILatentVariable> relations,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores) {
		return computeInnerStdErrors(relations, options, scores, computeRelations(relations, options, scores));
	}

	/**
	 * OLS standard errors of given path coefficients: var(b) = residual variance / (n - k - 1) times
	 * the diagonal of the predictors' inverse covariance matrix.
	 */
	public static Matrix<ILatentVariable, ILatentVariable> computeInnerStdErrors(RelationMatrix<ILatentVariable> relations,
			AnalysisOptions options, Matrix<String, ?> scores, Matrix<ILatentVariable, ILatentVariable> paths) {
		Matrix<?, ?> covariance = scores.covarianceMatrix(options);
		Matrix<ILatentVariable, ILatentVariable> result = new Matrix<>(relations.getRowHeaders(), relations.getColumnHeaders());
		int n = scores.rows();
		for (int target = 0; target < relations.columns(); target++) {
			int[] predecessors = relations.indicesRelatedTo(target);
			if (predecessors.length == 0 || n - predecessors.length - 1 <= 0) {
				continue;
			}
			double residual = covariance.get(target, target);
			RealMatrix cpp = MatrixUtils.createRealMatrix(predecessors.length, predecessors.length);
			for (int a = 0; a < predecessors.length; a++) {
				residual -= paths.get(predecessors[a], target) * covariance.get(predecessors[a], target);
				for (int b = 0; b < predecessors.length; b++) {
					cpp.setEntry(a, b, covariance.get(predecessors[a], predecessors[b]));
				}
			}
			RealMatrix inverse = new LUDecomposition(cpp).getSolver().getInverse();
			for (int a = 0; a < predecessors.length; a++) {
				result.set(predecessors[a], target,
						Math.sqrt(residual / (n - predecessors.length - 1) * inverse.getEntry(a, a)));
			}
		}
		return result;
	}

	/** Standard errors of the outer loadings estimated from scores and data. */
	public static Matrix<IManifestVariable, ILatentVariable> computeOuterStdErrors(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores, Matrix<String, IManifestVariable> data) {
		return computeOuterCorrelations(indicators, scores, data, computeOuterWeights(indicators, options, scores, data, true));
	}

	/**
	 * Standard errors of given outer loadings, each the slope of a simple regression of the
	 * indicator on its construct: var = (var(x) - slope * cov(x, Y)) / ((n - 2) var(Y)).
	 */
	public static Matrix<IManifestVariable, ILatentVariable> computeOuterCorrelations(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			Matrix<String, ?> scores, Matrix<String, IManifestVariable> data, Matrix<?, ?> loadings) {
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(indicators.getRowHeaders(), indicators.getColumnHeaders());
		int n = data.rows();
		for (int column = 0; column < indicators.columns(); column++) {
			double[] y = scores.getColumnValues(column);
			double varY = EffectStats.variance(y);
			for (int row : indicators.getIndicatorIndices(column)) {
				double[] x = data.getColumnValues(row);
				double slope = loadings.get(row, column);
				double residual = EffectStats.variance(x) - slope * EffectStats.covariance(x, y);
				result.set(row, column, Math.sqrt(Math.max(residual, 0) / ((n - 2) * varY)));
			}
		}
		return result;
	}

	/** The outer weights of each iteration: one row per iteration, one column per indicator and construct. */
	public static Matrix<String, String> computeHistoryMatrix(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators,
			List<DenseMatrix<IManifestVariable, ILatentVariable>> history) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < history.size(); i++) {
			rows.add(Integer.toString(i));
		}
		List<String> columns = new ArrayList<>();
		List<int[]> cells = new ArrayList<>();
		for (int column = 0; column < indicators.columns(); column++) {
			for (int row : indicators.getIndicatorIndices(column)) {
				columns.add(ElementLabels.toLabel(indicators.getRowHeader(row)) + " -> "
						+ ElementLabels.toLabel(indicators.getColumnHeader(column)));
				cells.add(new int[] { row, column });
			}
		}
		Matrix<String, String> result = new Matrix<>(rows, columns);
		for (int i = 0; i < history.size(); i++) {
			for (int c = 0; c < cells.size(); c++) {
				result.set(i, c, history.get(i).get(cells.get(c)[0], cells.get(c)[1]));
			}
		}
		return result;
	}

	/**
	 * Each predecessor's part of its target's R²: path coefficient times their covariance, divided
	 * by the target's variance; a column sums to the target's R².
	 */
	public static Matrix<ILatentVariable, ILatentVariable> computeEffects(RelationMatrix<ILatentVariable> relations,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores, Matrix<ILatentVariable, ILatentVariable> paths) {
		Matrix<ILatentVariable, ILatentVariable> covariance = scores.covarianceMatrix(options);
		Matrix<ILatentVariable, ILatentVariable> result = paths.emptyLike();
		for (int target = 0; target < relations.columns(); target++) {
			for (int predecessor : relations.indicesRelatedTo(target)) {
				result.set(predecessor, target,
						paths.get(predecessor, target) * covariance.get(predecessor, target) / covariance.get(target, target));
			}
		}
		return result;
	}

	/**
	 * Effect sizes f² = (R² with the predecessor - R² without it) / (1 - R² with it), from the
	 * constructs' covariance matrix.
	 */
	public static Matrix<ILatentVariable, ILatentVariable> computeEffectSizes(RelationMatrix<ILatentVariable> relations,
			Matrix<ILatentVariable, ILatentVariable> latentCovariance) {
		Matrix<ILatentVariable, ILatentVariable> result = new Matrix<>(relations.getRowHeaders(), relations.getColumnHeaders());
		for (int target = 0; target < relations.columns(); target++) {
			int[] predecessors = relations.indicesRelatedTo(target);
			if (predecessors.length == 0) {
				continue;
			}
			double included = rSquared(latentCovariance, predecessors, target);
			for (int predecessor : predecessors) {
				int[] others = IntStream.of(predecessors).filter(p -> p != predecessor).toArray();
				double excluded = others.length == 0 ? 0 : rSquared(latentCovariance, others, target);
				result.set(predecessor, target, (included - excluded) / (1 - included));
			}
		}
		return result;
	}

	/** Total effects: the sum of the direct path and of the products along every indirect path. */
	public static Matrix<ILatentVariable, ILatentVariable> multiplyRelations(RelationMatrix<ILatentVariable> relations,
			Matrix<ILatentVariable, ILatentVariable> paths) {
		Matrix<ILatentVariable, ILatentVariable> total = paths.emptyLike();
		Matrix<ILatentVariable, ILatentVariable> power = paths.copy2();
		for (int length = 1; length <= relations.rows(); length++) {
			for (int i = 0; i < total.getData().length; i++) {
				total.getData()[i] += power.getData()[i];
			}
			power = power.matrixProduct(paths);
		}
		return total;
	}

	/** Indirect effects: total effects minus the direct paths. */
	public static Matrix<ILatentVariable, ILatentVariable> indirectEffects(Matrix<ILatentVariable, ILatentVariable> totalEffects,
			Matrix<ILatentVariable, ILatentVariable> paths) {
		return totalEffects.subtract(paths);
	}

	/**
	 * Approximate sampling variance of each path coefficient, (1 - b²) / (n - 2), the variance of the
	 * slope of a standardized simple regression.
	 */
	public static Matrix<ILatentVariable, ILatentVariable> computeVariances(RelationMatrix<ILatentVariable> relations,
			Matrix<ILatentVariable, ILatentVariable> paths, int sampleSize) {
		Matrix<ILatentVariable, ILatentVariable> result = paths.emptyLike();
		for (int target = 0; target < relations.columns(); target++) {
			for (int predecessor : relations.indicesRelatedTo(target)) {
				double b = paths.get(predecessor, target);
				result.set(predecessor, target, (1 - b * b) / (sampleSize - 2));
			}
		}
		return result;
	}

	/** Degrees of freedom of the t tests on the estimates. */
	public static int freedom(int sampleSize) {
		return sampleSize - 1;
	}

	/**
	 * Per column: mean, standard deviation, minimum and maximum (missing values left out). Case
	 * weights apply to a matrix of cases only; other matrices (loadings, effects) are unweighted.
	 */
	public static <C> Matrix<String, C> summarize(Matrix<?, C> matrix, AnalysisOptions caseOptions) {
		AnalysisOptions options = caseOptions.getWeights() == null || caseOptions.getWeights().length == matrix.rows()
				? caseOptions : new AnalysisOptions(caseOptions.getMissingValue(), null, caseOptions.getMissingValue() != null ? WeightMode.PAIRWISE : WeightMode.DEFAULT);
		Matrix<String, C> result = new Matrix<>(List.of("Mean", "Standard deviation", "Min", "Max"), matrix.getColumnHeaders());
		for (int column = 0; column < matrix.columns(); column++) {
			double[] values = matrix.getColumnValues(column);
			result.set(0, column, EffectStats.mean(values, options));
			result.set(1, column, EffectStats.standardDeviation(values, options));
			result.set(2, column, EffectStats.min(values, options));
			result.set(3, column, EffectStats.max(values, options));
		}
		return result;
	}

	/** The standard deviation of each column, as one row. */
	public static <C> Matrix<String, C> standardDeviations(Matrix<?, C> matrix, AnalysisOptions options) {
		return summarize(matrix, options).subMatrixByRow(1);
	}
}
