package com.solrirel.analysis;

import static com.solrirel.math.util.PathModelStatistics.text;

import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Effects, loadings, reliabilities and descriptives of an estimated path model (GSCA). Matrices
 * of paths are source (row) x target (column).
 */
public final class ModelCalculations {

	private ModelCalculations() {
	}

	/** Total effects B + B² + … (the model is recursive, so the series ends after #constructs terms). */
	public static Matrix<ILatentVariable, ILatentVariable> totalEffects(Matrix<ILatentVariable, ILatentVariable> paths) {
		Matrix<ILatentVariable, ILatentVariable> total = paths.emptyLike();
		Matrix<ILatentVariable, ILatentVariable> power = paths.copy2();
		for (int length = 1; length <= paths.rows(); length++) {
			for (int i = 0; i < total.getData().length; i++) {
				total.getData()[i] += power.getData()[i];
			}
			power = power.matrixProduct(paths);
		}
		return total;
	}

	/** The direct effect of each drawn path (0 where the model has no path). */
	public static Matrix<ILatentVariable, ILatentVariable> pathEffects(Matrix<ILatentVariable, ILatentVariable> paths,
			RelationMatrix<ILatentVariable> innerModel) {
		Matrix<ILatentVariable, ILatentVariable> result = paths.emptyLike();
		for (int source = 0; source < innerModel.rows(); source++) {
			for (int target = 0; target < innerModel.columns(); target++) {
				if (innerModel.holds(source, target)) {
					result.set(source, target, paths.get(source, target));
				}
			}
		}
		return result;
	}

	/** R² as a column (endogenous constructs x R²), from its one-row form. */
	@SuppressWarnings("unchecked")
	public static <R, C> Matrix<R, C> toRSquaredMatrix(RelationMatrix<ILatentVariable> innerModel, Matrix<?, ILatentVariable> rSquared) {
		return (Matrix<R, C>) (Matrix<?, ?>) rSquared.transpose();
	}

	/** Each indicator's loading on its own constructs (0 elsewhere). */
	public static Matrix<IManifestVariable, ILatentVariable> outerLoadings(Matrix<IManifestVariable, ILatentVariable> loadings,
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel) {
		Matrix<IManifestVariable, ILatentVariable> result = loadings.emptyLike();
		for (int i = 0; i < loadings.rows(); i++) {
			for (int h : measurementModel.columnIndicesOfRow(i)) {
				result.set(i, h, loadings.get(i, h));
			}
		}
		return result;
	}

	/** Mean, standard deviation, minimum and maximum of each indicator of the model. */
	public static <C> Matrix<C, String> indicatorDescriptives(Matrix<String, C> data,
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, AnalysisOptions options) {
		return descriptives(data, options);
	}

	/** Mean, standard deviation, minimum and maximum of each column. */
	public static <C> Matrix<C, String> descriptives(Matrix<String, C> data, AnalysisOptions options) {
		Matrix<C, String> result = new Matrix<>(data.getColumnHeaders(), List.of(text(Messages.ReportCommons_means),
				text(Messages.BootstrappingAlgorithm_standard_deviation), "Min", "Max"));
		for (int j = 0; j < data.columns(); j++) {
			double[] values = data.getColumnValues(j);
			result.setRow(j, new double[] { EffectStats.mean(values, options), EffectStats.standardDeviation(values, options),
					EffectStats.min(values, options), EffectStats.max(values, options) });
		}
		return result;
	}

	/**
	 * Composite reliability (Σλ)² / ((Σλ)² + Σ(1 - λ²)) and AVE (mean λ²) of each construct from
	 * its indicators' loadings: two rows, constructs as columns.
	 */
	@SuppressWarnings("unchecked")
	public static <R, C> Matrix<R, C> constructReliability(Matrix<IManifestVariable, ILatentVariable> loadings,
			IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel) {
		Matrix<String, ILatentVariable> result = new Matrix<>(List.of(text(Messages.ReportCommons_composite_reliability),
				text(Messages.ReportCommons_average_variance_extracted_ave)), loadings.getColumnHeaders());
		for (int h = 0; h < measurementModel.columns(); h++) {
			double sum = 0, squares = 0;
			int[] block = measurementModel.rowIndicesOfColumn(h);
			for (int i : block) {
				sum += loadings.get(i, h);
				squares += loadings.get(i, h) * loadings.get(i, h);
			}
			result.set(0, h, sum * sum / (sum * sum + block.length - squares));
			result.set(1, h, squares / block.length);
		}
		return (Matrix<R, C>) (Matrix<?, ?>) result;
	}

	/** The indicator-construct correlations the loadings imply: λ_i · corr(own construct, construct). */
	public static Matrix<IManifestVariable, ILatentVariable> loadingCorrelations(Matrix<ILatentVariable, ILatentVariable> correlations,
			Matrix<IManifestVariable, ILatentVariable> outerLoadings) {
		return outerLoadings.matrixProduct(correlations);
	}

	/** The half-vectorization: the lower triangle with diagonal, column by column, as one column. */
	public static <R, C> Matrix<R, C> vech(Matrix<R, ?> matrix) {
		List<Double> values = new ArrayList<>();
		for (int column = 0; column < matrix.columns(); column++) {
			for (int row = column; row < matrix.rows(); row++) {
				values.add(matrix.get(row, column));
			}
		}
		return new Matrix<>(values.size(), 1, values.stream().mapToDouble(Double::doubleValue).toArray());
	}
}
