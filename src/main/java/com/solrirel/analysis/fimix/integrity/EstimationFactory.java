package com.solrirel.analysis.fimix.integrity;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.List;

import lombok.Builder;

/**
 * Collects the estimates of one PLS estimation and fills a PlsResult with them and with what
 * follows from the standardized outer weights and the indicators' correlations: construct
 * correlations, f², composite reliability, Cronbach's alpha and, when the fit is estimated, SRMR.
 */
@Builder(setterPrefix = "with")
public class EstimationFactory {

	private final RelationMatrix<ILatentVariable> relations;
	private final IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;
	private final Matrix<String, IManifestVariable> signs;
	/** The indicators' covariance matrix (covariance input). */
	private final Matrix<IManifestVariable, IManifestVariable> covariance;
	private final Matrix<String, String> names;
	private final StandardizationOption standardization;
	private final AnalysisOptions dataSet;
	private final ChinResultAmountEnum bootstrapAmount;
	private final boolean estimateFit;
	private final Matrix<String, IManifestVariable> signMatrix;
	private final Matrix<IManifestVariable, ILatentVariable> transformed;
	/** The standardized outer weights. */
	private final Matrix<IManifestVariable, ILatentVariable> rawData;
	private final Matrix<ILatentVariable, ILatentVariable> relationMatrix;
	private final Matrix<?, ILatentVariable> loadings;
	private final Matrix<?, ILatentVariable> crossLoadings;
	private final Matrix<String, ILatentVariable> summary;
	private final Matrix<?, ?> standardDeviations;
	/** Construct scores. */
	private final Matrix<String, ILatentVariable> weights;
	private final boolean withoutSigns;
	/** The indicators' correlation matrix the weights were estimated on. */
	private final Matrix<IManifestVariable, IManifestVariable> manifestCovariance;
	private final int sampleSize;

	public static class EstimationFactoryBuilder {
		public EstimationFactoryBuilder withoutSigns(boolean withoutSigns) {
			this.withoutSigns = withoutSigns;
			return this;
		}
	}

	public PlsResult fill(PlsResult result) {
		result.setRelations(relations);
		result.setIndicators(indicators);
		result.setStandardization(standardization);
		result.setSampleSize(sampleSize);
		result.setWithoutSigns(withoutSigns);
		result.setOuterWeights(rawData);
		result.setTransformedWeights(transformed);
		result.setWeights(weights);
		result.setPathCoefficients(relationMatrix);
		result.setLoadings(loadings);
		result.setCrossLoadings(crossLoadings);
		result.setSummary(summary);
		result.setStandardDeviations(standardDeviations);
		result.setManifestCorrelations(manifestCovariance);

		// Standardized loadings R·w (the scores' variance is 1) and construct correlations w'·R·w;
		// where there are scores, the constructs' correlations (f² too) are the scores' own, as the
		// paths are (with pairwise deletion they differ from w'·R·w).
		Matrix<IManifestVariable, ILatentVariable> standardLoadings = manifestCovariance.matrixProduct(rawData);
		Matrix<ILatentVariable, ILatentVariable> correlations = rawData.transpose().matrixProduct(standardLoadings);
		result.setLatentCovariance(weights == null ? correlations
				: standardization.isStandardized() ? weights.correlationMatrix(dataSet) : weights.covarianceMatrix(dataSet));
		result.setEffectSizes(MatrixOps.computeEffectSizes(relations, result.getLatentCovariance()));

		Matrix<String, ILatentVariable> composite = new Matrix<>(List.of("rho_c"), indicators.getColumnHeaders());
		Matrix<String, ILatentVariable> alpha = new Matrix<>(List.of("alpha"), indicators.getColumnHeaders());
		for (int column = 0; column < indicators.columns(); column++) {
			int[] block = indicators.getIndicatorIndices(column);
			double sum = 0, errors = 0, correlationSum = 0;
			for (int a = 0; a < block.length; a++) {
				double loading = standardLoadings.get(block[a], column);
				sum += loading;
				errors += 1 - loading * loading;
				for (int b = a + 1; b < block.length; b++) {
					correlationSum += manifestCovariance.get(block[a], block[b]);
				}
			}
			int k = block.length;
			composite.set(0, column, sum * sum / (sum * sum + errors));
			alpha.set(0, column, k < 2 ? 1 : k / (k - 1.0) * (1 - k / (k + 2 * correlationSum)));
		}
		result.setCompositeReliability(composite);
		result.setCronbachsAlpha(alpha);

		if (estimateFit) {
			result.setSrmr(srmr(standardLoadings, correlations));
		}
		return result;
	}

	/**
	 * Root mean square of the differences between the indicators' correlations and those the
	 * model implies (loading · loading · construct correlation), over the lower triangle with the
	 * diagonal.
	 */
	private double srmr(Matrix<IManifestVariable, ILatentVariable> standardLoadings,
			Matrix<ILatentVariable, ILatentVariable> correlations) {
		int p = indicators.rows();
		double sum = 0;
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < i; j++) {
				double implied = 0;
				for (int a : indicators.columnIndicesOfRow(i)) {
					for (int b : indicators.columnIndicesOfRow(j)) {
						implied += standardLoadings.get(i, a) * standardLoadings.get(j, b) * correlations.get(a, b);
					}
				}
				double residual = manifestCovariance.get(i, j) - implied;
				sum += residual * residual;
			}
		}
		return Math.sqrt(sum / (p * (p + 1) / 2.0));
	}
}
