package com.solrirel.analysis.bootstrap.cbsem;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.math.matrix.Matrix;

import lombok.Data;

/**
 * The statistics of a CB-SEM bootstrapping: per reported block (paths, effects, loadings, weights,
 * quality criteria, (co)variances and correlations) the original values of its cells with the
 * samples' mean and standard error and the confidence interval, or the bias and p value.
 */
@Data
public class BootstrapResult implements AnalysisResult {
	private Matrix<String, String> innerWeights, innerWeightsMean, innerWeightsStdError, innerWeightsConfidenceInterval;
	private Matrix<String, String> innerPaths, innerPathsMean, innerPathsStdError, innerPathsConfidenceInterval;
	private Matrix<String, String> indirectEffects, indirectEffectsMean, indirectEffectsStdError, indirectEffectsConfidenceInterval;
	private Matrix<String, String> indirectEffectsTarget, indirectEffectsTargetMean, indirectEffectsTargetStdError, indirectEffectsTargetConfidenceInterval;
	private Matrix<String, String> specificIndirectEffects, specificIndirectEffectsMean, specificIndirectEffectsPValue, specificIndirectEffectsBias;
	private Matrix<String, String> specificEffectsTarget, specificEffectsTargetMean, specificEffectsTargetPValue, specificEffectsTargetBias;
	private Matrix<String, String> totalEffects, totalEffectsMean, totalEffectsStdError, totalEffectsConfidenceInterval;
	private Matrix<String, String> totalEffectsTarget, totalEffectsTargetMean, totalEffectsTargetStdError, totalEffectsTargetConfidenceInterval;
	private Matrix<String, String> outerLoadings, outerLoadingsMean, outerLoadingsStdError, outerLoadingsConfidenceInterval;
	private Matrix<String, String> outerLoadingsTarget, outerLoadingsTargetMean, outerLoadingsTargetStdError, outerLoadingsTargetConfidenceInterval;
	private Matrix<String, String> outerWeights, outerWeightsMean, outerWeightsStdError, outerWeightsConfidenceInterval;
	private Matrix<String, String> outerWeightsTarget, outerWeightsTargetMean, outerWeightsTargetStdError, outerWeightsTargetConfidenceInterval;
	private Matrix<String, String> averageVarianceExtracted, averageVarianceExtractedBias, averageVarianceExtractedMean, averageVarianceExtractedPValue;
	private Matrix<String, String> compositeReliability, compositeReliabilityBias, compositeReliabilityMean, compositeReliabilityPValue;
	private Matrix<String, String> cronbachsAlpha, cronbachsAlphaBias, cronbachsAlphaMean, cronbachsAlphaPValue;
	private Matrix<String, String> rSquared, rSquaredBias, rSquaredMean, rSquaredPValue;
	private Matrix<String, String> htmtMatrix, htmtMatrixMean, htmtMatrixStdError, htmtMatrixConfidenceInterval;
	private Matrix<String, String> lvCorrelation, lvCorrelationMean, lvCorrelationStdError, lvCorrelationConfidenceInterval;
	private Matrix<String, String> lvCovariance, lvCovarianceMean, lvCovarianceStdError, lvCovarianceConfidenceInterval;
	private Matrix<String, String> measurementModelCorrelations, measurementModelCorrelationsMean, measurementModelCorrelationsStdError, measurementModelCorrelationsConfidenceInterval;
	private Matrix<String, String> measurementModelCovariances, measurementModelCovariancesMean, measurementModelCovariancesStdError, measurementModelCovariancesConfidenceInterval;
	private Matrix<String, String> structuralModelCorrelations, structuralModelCorrelationsMean, structuralModelCorrelationsStdError, structuralModelCorrelationsConfidenceInterval;
	private Matrix<String, String> structuralModelCovariances, structuralModelCovariancesMean, structuralModelCovariancesStdError, structuralModelCovariancesConfidenceInterval;
}
