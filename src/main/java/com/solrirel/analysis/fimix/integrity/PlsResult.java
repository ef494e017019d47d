package com.solrirel.analysis.fimix.integrity;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import lombok.Getter;
import lombok.Setter;

/**
 * What a PLS estimation gives (PlsAlgorithm). EstimationFactory fills the estimates every run
 * needs; PlsAlgorithm adds the quality criteria of a full run (one without bootstrap amount).
 */
@Getter
@Setter
public class PlsResult implements AnalysisResult {

	private RelationMatrix<ILatentVariable> relations;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;
	private StandardizationOption standardization;
	private int sampleSize;
	/** True for covariance input: there are no cases, hence no scores. */
	private boolean withoutSigns;

	/** Outer weights of the standardized indicators, as the iteration ends. */
	private Matrix<IManifestVariable, ILatentVariable> outerWeights;
	/** Outer weights of the unstandardized indicators (unstandardized results). */
	private Matrix<IManifestVariable, ILatentVariable> transformedWeights;
	/** Construct scores, cases x constructs; null for covariance input. */
	private Matrix<String, ILatentVariable> weights;
	/** Path coefficients, predecessor x construct. */
	private Matrix<ILatentVariable, ILatentVariable> pathCoefficients;
	private Matrix<?, ILatentVariable> loadings;
	private Matrix<?, ILatentVariable> crossLoadings;
	/** Construct correlations (covariances for unstandardized results). */
	private Matrix<ILatentVariable, ILatentVariable> latentCovariance;
	private Matrix<String, ILatentVariable> summary;
	private Matrix<?, ?> standardDeviations;
	private Matrix<String, ILatentVariable> compositeReliability;
	private Matrix<String, ILatentVariable> cronbachsAlpha;
	private Matrix<ILatentVariable, ILatentVariable> effectSizes;
	/** The indicators' correlation matrix the weights were estimated on. */
	private Matrix<IManifestVariable, IManifestVariable> manifestCorrelations;
	/** Reliability rho_A of each construct; set by consistent PLS only. */
	private Matrix<String, ILatentVariable> rhoA;
	/** Standardized root mean square residual; null unless the fit was estimated. */
	private Double srmr;

	private Matrix<ILatentVariable, ILatentVariable> innerStdErrors;
	private Matrix<IManifestVariable, ILatentVariable> outerStdErrors;

	private Matrix<IManifestVariable, ILatentVariable> communalities;
	private Matrix<String, ILatentVariable> r2;
	private Matrix<String, String> history;
	private Matrix<IManifestVariable, ILatentVariable> outerLoadings;
	private Matrix<String, ILatentVariable> loadingSummary;
	private Matrix<String, ILatentVariable> averageVariance;
	/** Each predecessor's part of its target's R². */
	private Matrix<ILatentVariable, ILatentVariable> effects;
	private Matrix<String, ILatentVariable> effectSummary;
	private Matrix<String, ILatentVariable> effectR2;
	private Matrix<ILatentVariable, ILatentVariable> totalEffects;
	private Matrix<ILatentVariable, ILatentVariable> variances;
	private int degreesOfFreedom;

	/** The construct scores the second stage starts from. */
	public Matrix<String, ILatentVariable> getDataMatrix() {
		return weights;
	}

	public boolean isValid() {
		return outerWeights != null && pathCoefficients != null && loadings != null
				&& (withoutSigns || weights != null);
	}

	/** The estimates complete bootstrapping resamples beyond the basic ones: the model fit. */
	public boolean hasBootstrapResults() {
		return srmr != null;
	}

	public boolean isComplete() {
		return isValid() && r2 != null && totalEffects != null && history != null
				&& (withoutSigns || (averageVariance != null && effects != null));
	}
}
