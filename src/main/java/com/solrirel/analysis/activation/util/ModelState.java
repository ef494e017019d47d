package com.solrirel.analysis.activation.util;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ModelCalculations;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.LatentPairMap;
import com.solrirel.licensecheck.LatentSet;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.util.PathModelStatistics;
import com.solrirel.math.util.PathModelStatistics.Effects;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a GSCA estimation. loadings holds the weights W (indicators x constructs),
 * outerWeights V = [I | W] and innerWeights A = [C | B] (loadings and path coefficients), as the
 * alternating least squares fit ZV ≈ ZWA. Values that are null were not asked for (see
 * ChinResultAmountEnum). Tables of statistics are typed Matrix<?, ?>: their rows and columns are
 * labels.
 */
@Getter
@Setter
public class ModelState implements AnalysisResult {

	private Matrix<ILatentVariable, ScaledItem> innerWeights;
	private Matrix<IManifestVariable, ScaledItem> outerWeights;
	private Matrix<IManifestVariable, ILatentVariable> loadings;
	private Matrix<IManifestVariable, ILatentVariable> weightCopy;
	private RelationMatrix<ILatentVariable> innerModel;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel;
	private Matrix<String, ILatentVariable> constructScores;
	private Matrix<ILatentVariable, ILatentVariable> pathCoefficients;
	private Matrix<IManifestVariable, ILatentVariable> indicatorLoadings;
	private Matrix<ILatentVariable, ILatentVariable> latentCorrelations;
	private Matrix<ILatentVariable, ILatentVariable> totalEffects;
	private Matrix<ILatentVariable, ILatentVariable> indirectEffects;
	private Matrix<ILatentVariable, ILatentVariable> pathEffects;
	private Matrix<?, ?> pathSummary;
	private Matrix<ILatentVariable, ILatentVariable> specificEffects;
	private Matrix<IManifestVariable, IManifestVariable> indicatorCorrelations;
	private Matrix<?, ?> explainedVariance;
	private Matrix<?, ?> adjustedExplainedVariance;
	private Matrix<IManifestVariable, ILatentVariable> outerLoadings;
	private Matrix<?, ?> indicatorDescriptives;
	private Matrix<?, ?> constructReliability;
	private Matrix<?, ?> measurementStatistics;
	private Matrix<?, ?> validityMatrix;
	private Matrix<?, ?> effectSizes;
	private Matrix<?, ?> loadingCorrelations;
	private Matrix<?, ?> innerCollinearity;
	private Matrix<?, ?> outerCollinearity;
	private Matrix<?, ?> innerStatistics;
	private Matrix<?, ?> outerScoreStatistics;
	private Matrix<?, ?> scoreDescriptives;
	private Matrix<?, ?> saturatedImpliedCorrelations;
	private Matrix<?, ?> estimatedImpliedCorrelations;
	private Matrix<?, ?> saturatedFit;
	private Matrix<?, ?> estimatedFit;
	private Matrix<String, IManifestVariable> standardizedData;
	private Double fit;
	private Double adjustedFit;
	private Double measurementFit;
	private Double structuralFit;
	private Double saturatedGoodnessOfFit;
	private Double estimatedGoodnessOfFit;

	/*
	 * The bootstrap's views of the result: each gives a matrix whose headers fix the cells sampled
	 * and whose values are this estimation's.
	 */
	public List<ILatentVariable> latents() {
		return innerModel.getRowHeaders();
	}

	public List<IManifestVariable> manifests() {
		return measurementModel.getRowHeaders();
	}

	public Matrix<ILatentVariable, ILatentVariable> innerPairs() {
		return pathCoefficients;
	}

	public Matrix<ILatentVariable, ILatentVariable> totalPairs() {
		return totalEffects;
	}

	public Matrix<ILatentVariable, ILatentVariable> indirectPairs() {
		return indirectEffects;
	}

	/** One row per indirect path of the model, its product of path coefficients. */
	public Matrix<LatentSet<ILatentVariable>, String> specificPairs() {
		Effects effects = PathModelStatistics.specificEffects(pathCoefficients, pathCoefficients,
				PathModelStatistics.collectPaths(pathCoefficients, innerModel, AnalysisOptions.DEFAULT), innerModel);
		List<LatentSet<ILatentVariable>> paths = effects.byPath().keySet().stream().map(LatentSet::new).toList();
		return new Matrix<>(paths, List.of(PathModelStatistics.text(Messages.ReportCommons_specific_indirect_effects)),
				effects.byPath().values().stream().mapToDouble(Double::doubleValue).toArray());
	}

	public Matrix<IManifestVariable, ILatentVariable> loadingsRows() {
		return ModelCalculations.outerLoadings(indicatorLoadings, measurementModel);
	}

	public Matrix<IManifestVariable, ILatentVariable> weightsRows() {
		return loadings;
	}

	/** Conditional effects need moderators, which GSCA models here do not have: no cells. */
	public Matrix<String, LatentPairMap<ILatentVariable, ILatentVariable>> condDirectPairs() {
		return new Matrix<>(List.of(), List.of());
	}

	public Matrix<String, LatentSet<ILatentVariable>> condIndirectPairs() {
		return new Matrix<>(List.of(), List.of());
	}

	public Matrix<ILatentVariable, String> aveHeaders() {
		return reliabilities().transpose().subMatrixByColumns(new int[] { 1 });
	}

	public Matrix<ILatentVariable, String> compRelHeaders() {
		return reliabilities().transpose().subMatrixByColumns(new int[] { 0 });
	}

	private Matrix<String, ILatentVariable> reliabilities() {
		return ModelCalculations.constructReliability(indicatorLoadings, measurementModel);
	}

	public Matrix<ILatentVariable, String> cronbachHeaders() {
		return PathModelStatistics.measurementStatistics(innerModel, measurementModel, indicatorCorrelations);
	}

	public Matrix<ILatentVariable, String> rSquareHeaders() {
		return PathModelStatistics.<String>rSquared(innerModel, latentCorrelations).transpose();
	}

	public Matrix<ILatentVariable, String> rSquareCorrectedHeaders() {
		return PathModelStatistics.<String>adjustedRSquared(innerModel, latentCorrelations, constructScores.rows()).transpose();
	}

	public Matrix<ILatentVariable, ILatentVariable> fSquarePairs() {
		return PathModelStatistics.effectSizes(innerModel, AnalysisOptions.DEFAULT, constructScores,
				PathModelStatistics.rSquared(innerModel, latentCorrelations));
	}

	public Matrix<ILatentVariable, ILatentVariable> lvCorrPairs() {
		return latentCorrelations;
	}

	/**
	 * HTMT: the mean correlation between two blocks' indicators over the geometric mean of the
	 * blocks' mean correlations within (1 for a block of one indicator).
	 */
	public Matrix<ILatentVariable, ILatentVariable> htmtPairs() {
		Matrix<ILatentVariable, ILatentVariable> result = latentCorrelations.emptyLike();
		for (int a = 0; a < result.rows(); a++) {
			for (int b = 0; b < result.columns(); b++) {
				result.set(a, b, a == b ? 1 : meanCorrelation(a, b) / Math.sqrt(meanCorrelation(a, a) * meanCorrelation(b, b)));
			}
		}
		return result;
	}

	private double meanCorrelation(int a, int b) {
		double sum = 0;
		int count = 0;
		for (int i : measurementModel.rowIndicesOfColumn(a)) {
			for (int j : measurementModel.rowIndicesOfColumn(b)) {
				if (i != j) {
					sum += Math.abs(indicatorCorrelations.get(i, j));
					count++;
				}
			}
		}
		return count > 0 ? sum / count : 1;
	}

	/** Tucker's congruence of two constructs' columns of cross-loadings (indicator-score correlations). */
	public Matrix<ILatentVariable, ILatentVariable> congruencePairs() {
		Matrix<IManifestVariable, ILatentVariable> cross = PathModelStatistics.outerScoreStatistics(measurementModel,
				AnalysisOptions.DEFAULT, standardizedData, constructScores);
		Matrix<ILatentVariable, ILatentVariable> product = cross.transpose().matrixProduct(cross);
		Matrix<ILatentVariable, ILatentVariable> result = product.emptyLike();
		for (int a = 0; a < product.rows(); a++) {
			for (int b = 0; b < product.columns(); b++) {
				result.set(a, b, product.get(a, b) / Math.sqrt(product.get(a, a) * product.get(b, b)));
			}
		}
		return result;
	}
}
