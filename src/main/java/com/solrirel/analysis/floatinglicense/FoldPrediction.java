package com.solrirel.analysis.floatinglicense;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.matrix.Matrix;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What one prediction (PLS or linear-model benchmark) gives for the test rows of a fold, test rows
 * x endogenous indicators or constructs in the predictor's order. Indicators are on the scale of
 * the data, constructs on the scale of the fold's scores; residuals are observed minus predicted.
 * A benchmark has no construct matrices (null).
 */
@Getter
@AllArgsConstructor
public class FoldPrediction {

	/** The residuals of the indicators. */
	private final Matrix<String, IManifestVariable> manifestPredictions;
	/** The predicted indicator values (of the linear prediction equations). */
	private final Matrix<String, IManifestVariable> lmPredictions;
	/** The residuals of the constructs' scores. */
	private final Matrix<String, ILatentVariable> latentPredictions;
	/** The predicted construct scores. */
	private final Matrix<String, ILatentVariable> iaLatentPredictions;
	/** The residuals of the constructs' scores against the training rows' mean score. */
	private final Matrix<String, ILatentVariable> latentMeanPredictions;
}
