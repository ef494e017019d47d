package com.solrirel.math.util;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.FDistribution;

/**
 * The statistics of a path model from its construct correlations (H), indicator correlations (S)
 * and scores: path coefficients, R², f², VIF, reliabilities, implied correlations and fit.
 * Matrices of paths are source (row) x target (column). Tables whose headers are labels come back
 * with the caller's header types; their headers are Strings.
 */
public final class PathModelStatistics {

	private PathModelStatistics() {
	}

	/** The specific indirect effects: each path's product of coefficients, over the constructs. */
	public record Effects(List<ILatentVariable> constructs, Map<List<ILatentVariable>, Double> byPath) {
	}

	/** Each construct regressed on its predecessors, from the scores' correlations. */
	public static Matrix<ILatentVariable, ILatentVariable> pathCoefficients(RelationMatrix<ILatentVariable> innerModel,
			AnalysisOptions options, Matrix<String, ILatentVariable> scores) {
		return MatrixOps.computeInnerLoadings(innerModel, scores.correlationMatrix(options));
	}

	/** Every directed path of two or more paths (indirect effects), in the model's order. */
	public static List<List<ILatentVariable>> collectPaths(Matrix<ILatentVariable, ILatentVariable> paths,
			RelationMatrix<ILatentVariable> innerModel, AnalysisOptions options) {
		List<List<ILatentVariable>> result = new ArrayList<>();
		for (int start = 0; start < innerModel.rows(); start++) {
			extend(innerModel, new ArrayList<>(List.of(start)), result);
		}
		return result;
	}

	private static void extend(RelationMatrix<ILatentVariable> innerModel, List<Integer> path, List<List<ILatentVariable>> result) {
		if (path.size() > 2) {
			result.add(path.stream().map(innerModel::getRowHeader).toList());
		}
		int last = path.get(path.size() - 1);
		for (int next = 0; next < innerModel.columns(); next++) {
			if (innerModel.holds(last, next) && !path.contains(next)) {
				path.add(next);
				extend(innerModel, path, result);
				path.remove(path.size() - 1);
			}
		}
	}

	/** One row per path ("A -> M -> B") with its number of paths. */
	public static Matrix<String, String> summarizePaths(List<List<ILatentVariable>> paths) {
		List<String> labels = paths.stream().map(PathModelStatistics::label).toList();
		Matrix<String, String> result = new Matrix<>(labels, List.of(text(Messages.ReportCommons_list)));
		for (int i = 0; i < paths.size(); i++) {
			result.set(i, 0, paths.get(i).size() - 1);
		}
		return result;
	}

	/** The product of the path effects along each path. */
	public static Effects specificEffects(Matrix<ILatentVariable, ILatentVariable> paths,
			Matrix<ILatentVariable, ILatentVariable> pathEffects, List<List<ILatentVariable>> chains,
			RelationMatrix<ILatentVariable> innerModel) {
		Map<List<ILatentVariable>, Double> byPath = new LinkedHashMap<>();
		for (List<ILatentVariable> chain : chains) {
			double effect = 1;
			for (int k = 1; k < chain.size(); k++) {
				effect *= pathEffects.get(innerModel.getRowIndex(chain.get(k - 1)), innerModel.getColumnIndex(chain.get(k)));
			}
			byPath.put(chain, effect);
		}
		return new Effects(innerModel.getRowHeaders(), byPath);
	}

	/** The specific indirect effects summed per source and target (= the indirect effects). */
	public static Matrix<ILatentVariable, ILatentVariable> toEffectTable(Effects effects) {
		Matrix<ILatentVariable, ILatentVariable> result = new Matrix<>(effects.constructs(), effects.constructs());
		effects.byPath().forEach((chain, value) -> {
			int source = result.getRowIndex(chain.get(0));
			int target = result.getColumnIndex(chain.get(chain.size() - 1));
			result.set(source, target, result.get(source, target) + value);
		});
		return result;
	}

	/** R² of each endogenous construct (one row, endogenous constructs as columns). */
	public static <R> Matrix<R, ILatentVariable> rSquared(RelationMatrix<ILatentVariable> innerModel,
			Matrix<ILatentVariable, ILatentVariable> correlations) {
		return perEndogenous(innerModel, Messages.ReportCommons_r_square,
				(target, predictors) -> MatrixOps.rSquared(correlations, predictors, target));
	}

	/** R² adjusted for the predictors: 1 - (1 - R²)(n - 1) / (n - k - 1). */
	public static <R> Matrix<R, ILatentVariable> adjustedRSquared(RelationMatrix<ILatentVariable> innerModel,
			Matrix<ILatentVariable, ILatentVariable> correlations, int sampleSize) {
		return perEndogenous(innerModel, Messages.PlsAlgorithm_r_square_adjusted, (target, predictors) -> 1
				- (1 - MatrixOps.rSquared(correlations, predictors, target)) * (sampleSize - 1) / (sampleSize - predictors.length - 1));
	}

	private interface TargetStatistic {
		double of(int target, int[] predictors);
	}

	@SuppressWarnings("unchecked")
	private static <R> Matrix<R, ILatentVariable> perEndogenous(RelationMatrix<ILatentVariable> innerModel, ITranslationKey title,
			TargetStatistic statistic) {
		int[] endogenous = IntStream.range(0, innerModel.columns()).filter(j -> innerModel.indicesRelatedTo(j).length > 0).toArray();
		Matrix<String, ILatentVariable> result = new Matrix<>(List.of(text(title)),
				IntStream.of(endogenous).mapToObj(innerModel::getColumnHeader).toList());
		for (int k = 0; k < endogenous.length; k++) {
			result.set(0, k, statistic.of(endogenous[k], innerModel.indicesRelatedTo(endogenous[k])));
		}
		return (Matrix<R, ILatentVariable>) (Matrix<?, ?>) result;
	}

	/** Cronbach's alpha of each block from the indicator correlations, k/(k-1) (1 - k / ΣS). */
	public static <R, C> Matrix<R, C> measurementStatistics(RelationMatrix<ILatentVariable> innerModel,
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, Matrix<IManifestVariable, IManifestVariable> correlations) {
		Matrix<ILatentVariable, String> result = new Matrix<>(measurementModel.getColumnHeaders(),
				List.of(text(Messages.ReportCommons_cronbachs_alpha)));
		for (int h = 0; h < measurementModel.columns(); h++) {
			int[] block = measurementModel.rowIndicesOfColumn(h);
			double total = 0;
			for (int a : block) {
				for (int b : block) {
					total += correlations.get(a, b);
				}
			}
			int k = block.length;
			result.set(h, 0, k > 1 ? k / (k - 1.0) * (1 - k / total) : 1);
		}
		return cast(result);
	}

	/** Fornell-Larcker: the construct correlations with √AVE on the diagonal (AVE: row 1 of reliabilities). */
	public static Matrix<ILatentVariable, ILatentVariable> validityMatrix(Matrix<ILatentVariable, ILatentVariable> correlations,
			Matrix<?, ?> reliabilities) {
		Matrix<ILatentVariable, ILatentVariable> result = correlations.copy2();
		for (int h = 0; h < result.columns(); h++) {
			result.set(h, h, Math.sqrt(reliabilities.get(1, h)));
		}
		return result;
	}

	/** f² of each path: (R² with - R² without the source) / (1 - R² with). */
	public static <R, C> Matrix<R, C> effectSizes(RelationMatrix<ILatentVariable> innerModel, AnalysisOptions options,
			Matrix<String, ILatentVariable> scores, Matrix<?, ILatentVariable> rSquared) {
		Matrix<ILatentVariable, ILatentVariable> correlations = scores.correlationMatrix(options);
		Matrix<ILatentVariable, ILatentVariable> result = correlations.emptyLike();
		for (int target = 0; target < innerModel.columns(); target++) {
			int[] predictors = innerModel.indicesRelatedTo(target);
			if (predictors.length > 0) {
				double with = rSquared.get(0, rSquared.getColumnIndex(innerModel.getColumnHeader(target)));
				for (int source : predictors) {
					int[] others = IntStream.of(predictors).filter(p -> p != source).toArray();
					double without = others.length > 0 ? MatrixOps.rSquared(correlations, others, target) : 0;
					result.set(source, target, (with - without) / (1 - with));
				}
			}
		}
		return cast(result);
	}

	/** Inner VIF of each path's source among the target's predictors, 1 / (1 - R²). */
	public static Matrix<ILatentVariable, ILatentVariable> innerCollinearity(RelationMatrix<ILatentVariable> innerModel,
			Matrix<ILatentVariable, ILatentVariable> correlations) {
		Matrix<ILatentVariable, ILatentVariable> result = correlations.emptyLike();
		for (int target = 0; target < innerModel.columns(); target++) {
			int[] predictors = innerModel.indicesRelatedTo(target);
			for (int source : predictors) {
				result.set(source, target, vif(correlations, predictors, source));
			}
		}
		return result;
	}

	/** Outer VIF of each indicator among its block's indicators, 1 / (1 - R²). */
	public static Matrix<IManifestVariable, ILatentVariable> outerCollinearity(
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, Matrix<IManifestVariable, IManifestVariable> correlations) {
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(measurementModel.getRowHeaders(), measurementModel.getColumnHeaders());
		for (int h = 0; h < measurementModel.columns(); h++) {
			int[] block = measurementModel.rowIndicesOfColumn(h);
			for (int i : block) {
				result.set(i, h, vif(correlations, block, i));
			}
		}
		return result;
	}

	private static double vif(Matrix<?, ?> correlations, int[] group, int member) {
		int[] others = IntStream.of(group).filter(p -> p != member).toArray();
		return others.length > 0 ? 1 / (1 - MatrixOps.rSquared(correlations, others, member)) : 1;
	}

	/** The F test of each endogenous construct's R² (explained variance: constructs x R²). */
	public static <R, C> Matrix<R, C> innerStatistics(RelationMatrix<ILatentVariable> innerModel, Matrix<?, ?> explainedVariance,
			double sampleSize) {
		Matrix<Object, String> result = new Matrix<>(new ArrayList<Object>(explainedVariance.getRowHeaders()), List.of("F", "df1", "df2", "p"));
		for (int row = 0; row < explainedVariance.rows(); row++) {
			int k = innerModel.indicesRelatedTo(innerModel.getColumnIndex(explainedVariance.getRowHeader(row))).length;
			double r2 = explainedVariance.get(row, 0);
			double df2 = sampleSize - k - 1;
			double f = (r2 / k) / ((1 - r2) / df2);
			result.setRow(row, new double[] { f, k, df2, 1 - new FDistribution(k, df2).cumulativeProbability(f) });
		}
		return cast(result);
	}

	/** The correlations of every indicator with every construct's scores (cross-loadings). */
	public static Matrix<IManifestVariable, ILatentVariable> outerScoreStatistics(
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, AnalysisOptions options,
			Matrix<String, IManifestVariable> data, Matrix<String, ILatentVariable> scores) {
		Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(data.getColumnHeaders(), scores.getColumnHeaders());
		for (int i = 0; i < data.columns(); i++) {
			for (int h = 0; h < scores.columns(); h++) {
				result.set(i, h, EffectStats.correlation(data.getColumnValues(i), scores.getColumnValues(h), options));
			}
		}
		return result;
	}

	/**
	 * The construct correlations the structural model implies: η = B'η + ζ, so Σ = M Ψ M' with M =
	 * I + T' (T: total effects); Ψ holds the observed correlations of the exogenous constructs and
	 * the unexplained variance 1 - R² of each endogenous one.
	 */
	public static Matrix<ILatentVariable, ILatentVariable> impliedCorrelations(RelationMatrix<ILatentVariable> innerModel,
			Matrix<?, ILatentVariable> rSquared, Matrix<ILatentVariable, ILatentVariable> correlations,
			Matrix<ILatentVariable, ILatentVariable> totalEffects) {
		int p = correlations.rows();
		Matrix<ILatentVariable, ILatentVariable> psi = correlations.emptyLike();
		Matrix<ILatentVariable, ILatentVariable> m = totalEffects.transpose();
		for (int i = 0; i < p; i++) {
			m.set(i, i, 1);
			if (innerModel.indicesRelatedTo(i).length > 0) {
				psi.set(i, i, 1 - rSquared.get(0, rSquared.getColumnIndex(innerModel.getColumnHeader(i))));
			} else {
				for (int j = 0; j < p; j++) {
					if (innerModel.indicesRelatedTo(j).length == 0) {
						psi.set(i, j, correlations.get(i, j));
					}
				}
			}
		}
		return m.matrixProduct(psi).matrixProduct(m.transpose());
	}

	/** The indicator correlations loadings and construct correlations imply, Λ H Λ', diagonal 1 (or the given value). */
	public static Matrix<IManifestVariable, IManifestVariable> impliedIndicatorCorrelations(
			Matrix<ILatentVariable, ILatentVariable> correlations, Matrix<IManifestVariable, ILatentVariable> loadings, Double diagonal) {
		Matrix<IManifestVariable, IManifestVariable> result = loadings.matrixProduct(correlations).matrixProduct(loadings.transpose());
		result.fillDiagonal(diagonal != null ? diagonal : 1);
		return result;
	}

	/** The implied correlations, except within a block, where the observed ones stay (composites). */
	public static Matrix<IManifestVariable, IManifestVariable> combineCorrelations(
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, Matrix<IManifestVariable, IManifestVariable> implied,
			Matrix<IManifestVariable, IManifestVariable> observed) {
		Matrix<IManifestVariable, IManifestVariable> result = implied.copy2();
		for (int h = 0; h < measurementModel.columns(); h++) {
			for (int a : measurementModel.rowIndicesOfColumn(h)) {
				for (int b : measurementModel.rowIndicesOfColumn(h)) {
					result.set(a, b, observed.get(a, b));
				}
			}
		}
		return result;
	}

	/**
	 * SRMR (root mean squared residual) and d_ULS (half the squared residuals of the full matrix)
	 * between implied and observed correlations, both given as vech columns; offDiagonalOnly leaves
	 * the diagonal out of the SRMR.
	 */
	public static Matrix<String, String> fitStatistics(Matrix<?, ?> implied, Matrix<?, ?> observed, boolean offDiagonalOnly,
			ITranslationKey model) {
		int length = implied.rows();
		int p = (int) Math.round((Math.sqrt(8.0 * length + 1) - 1) / 2);
		double squares = 0, uls = 0;
		int count = 0, index = 0;
		for (int column = 0; column < p; column++) {
			for (int row = column; row < p; row++, index++) {
				double residual = observed.get(index, 0) - implied.get(index, 0);
				uls += row == column ? residual * residual / 2 : residual * residual;
				if (row != column || !offDiagonalOnly) {
					squares += residual * residual;
					count++;
				}
			}
		}
		Matrix<String, String> result = new Matrix<>(List.of(text(Messages.PlsAlgorithm_srmr), "d_ULS"), List.of(text(model)));
		result.set(0, 0, Math.sqrt(squares / count));
		result.set(1, 0, uls);
		return result;
	}

	static String label(List<ILatentVariable> path) {
		return String.join(" -> ", path.stream().map(ElementLabels::toLabel).toList());
	}

	/** The translation, or the key's name while no translation is loaded. */
	public static String text(ITranslationKey key) {
		return key.translation() != null ? key.translation() : key.name();
	}

	@SuppressWarnings("unchecked")
	static <R, C> Matrix<R, C> cast(Matrix<?, ?> table) {
		return (Matrix<R, C>) table;
	}
}
