package com.solrirel.analysis.licensing.probe;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.math.matrix.BootstrapMatrix;
import com.solrirel.math.matrix.Matrix;

import lombok.Getter;
import lombok.Setter;

/**
 * What PROCESS bootstrapping gives, per kind of estimate: the samples' means, t values, p values
 * (same shape as the estimate, NaN where not evaluated), the confidence-interval table and the
 * samples themselves (those of R², adjusted R² and f² are not listed per sample). Control weights stay unset when
 * control variables are not considered, intercepts for standardized data.
 */
@Getter
@Setter
public class ProcessBootstrappingOutput implements AnalysisResult {

	private ProcessAlgorithmData algorithmData;

	private Matrix<?, ?> innerWeightsMeans;
	private Matrix<?, ?> innerWeightsTValues;
	private Matrix<?, ?> innerWeightsPValues;
	private Matrix<String, String> innerWeightsConfidenceIntervals;
	private BootstrapMatrix<?, ?> innerWeightsSamples;

	private Matrix<?, ?> interactionWeightsMeans;
	private Matrix<?, ?> interactionWeightsTValues;
	private Matrix<?, ?> interactionWeightsPValues;
	private Matrix<String, String> interactionWeightsConfidenceIntervals;
	private BootstrapMatrix<?, ?> interactionWeightsSamples;

	private Matrix<?, ?> controlWeightsMeans;
	private Matrix<?, ?> controlWeightsTValues;
	private Matrix<?, ?> controlWeightsPValues;
	private Matrix<String, String> controlWeightsConfidenceIntervals;
	private BootstrapMatrix<?, ?> controlWeightsSamples;

	private Matrix<?, ?> totalIndirectEffectsMeans;
	private Matrix<?, ?> totalIndirectEffectsTValues;
	private Matrix<?, ?> totalIndirectEffectsPValues;
	private Matrix<String, String> totalIndirectEffectsConfidenceIntervals;
	private BootstrapMatrix<?, ?> totalIndirectEffectsSamples;

	private Matrix<?, ?> totalEffectsMeans;
	private Matrix<?, ?> totalEffectsTValues;
	private Matrix<?, ?> totalEffectsPValues;
	private Matrix<String, String> totalEffectsConfidenceIntervals;
	private BootstrapMatrix<?, ?> totalEffectsSamples;

	private Matrix<?, ?> specificIndirectEffectsMeans;
	private Matrix<?, ?> specificIndirectEffectsTValues;
	private Matrix<?, ?> specificIndirectEffectsPValues;
	private Matrix<String, String> specificIndirectEffectsConfidenceIntervals;
	private BootstrapMatrix<?, ?> specificIndirectEffectsSamples;

	private Matrix<?, ?> interceptsMeans;
	private Matrix<?, ?> interceptsTValues;
	private Matrix<?, ?> interceptsPValues;
	private Matrix<String, String> interceptsConfidenceIntervals;
	private BootstrapMatrix<?, ?> interceptsSamples;

	private Matrix<?, ?> conditionalDirectEffectsMeans;
	private Matrix<?, ?> conditionalDirectEffectsTValues;
	private Matrix<?, ?> conditionalDirectEffectsPValues;
	private Matrix<String, String> conditionalDirectEffectsConfidenceIntervals;
	private BootstrapMatrix<?, ?> conditionalDirectEffectsSamples;

	private Matrix<?, ?> conditionalIndirectEffectsMeans;
	private Matrix<?, ?> conditionalIndirectEffectsTValues;
	private Matrix<?, ?> conditionalIndirectEffectsPValues;
	private Matrix<String, String> conditionalIndirectEffectsConfidenceIntervals;
	private BootstrapMatrix<?, ?> conditionalIndirectEffectsSamples;

	private Matrix<?, ?> rSquareMeans;
	private Matrix<?, ?> rSquareTValues;
	private Matrix<?, ?> rSquarePValues;
	private Matrix<String, String> rSquareConfidenceIntervals;
	private BootstrapMatrix<?, ?> rSquareSamples;

	private Matrix<?, ?> rSquareAdjustedMeans;
	private Matrix<?, ?> rSquareAdjustedTValues;
	private Matrix<?, ?> rSquareAdjustedPValues;
	private Matrix<String, String> rSquareAdjustedConfidenceIntervals;
	private BootstrapMatrix<?, ?> rSquareAdjustedSamples;

	private Matrix<?, ?> fSquareMeans;
	private Matrix<?, ?> fSquareTValues;
	private Matrix<?, ?> fSquarePValues;
	private Matrix<String, String> fSquareConfidenceIntervals;
	private BootstrapMatrix<?, ?> fSquareSamples;

	/** The path labels of the drawn model: sample means and p values of the inner weights, and the original weights. */
	private Matrix<?, ?> decorationValues;
	private Matrix<?, ?> decorationPValues;
	private Matrix<?, ?> decorationOriginalValues;
}
