package com.solrirel.analysis.activation.util;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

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
}
