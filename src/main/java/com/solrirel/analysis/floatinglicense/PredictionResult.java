package com.solrirel.analysis.floatinglicense;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;

import lombok.Getter;
import lombok.Setter;

/**
 * What PLSpredict gives (PlsPredictAlgorithm): the summaries and loss tests, and the predictions
 * and residuals of every case in every repetition (rows: cases, in fold order per repetition).
 */
@Getter
@Setter
public class PredictionResult implements AnalysisResult {

	private int folds;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> model;
	/** Q²predict, RMSE and MAE of PLS, LM and IA per endogenous indicator. */
	private Matrix<IManifestVariable, String> manifestSummary;
	/** Q²predict, RMSE and MAE of PLS per endogenous construct. */
	private Matrix<ILatentVariable, String> latentSummary;

	/** PLS residuals of the indicators. */
	private Matrix<String, IManifestVariable> plsManifestPredictions;
	/** PLS predictions of the indicators. */
	private Matrix<String, IManifestVariable> lmManifestPredictions;
	private Matrix<String, IManifestVariable> plsManifestMeans;
	private Matrix<String, IManifestVariable> lmManifestMeans;
	/** PLS residuals of the construct scores. */
	private Matrix<String, ILatentVariable> plsLatentPredictions;
	/** PLS predictions of the construct scores. */
	private Matrix<String, ILatentVariable> iaLatentPredictions;
	private Matrix<String, ILatentVariable> plsLatentMeans;
	private Matrix<String, ILatentVariable> iaLatentMeans;
	/** Linear-model benchmark: residuals of the indicators. */
	private Matrix<String, IManifestVariable> lmBenchmarkPredictions;
	/** Linear-model benchmark: predictions of the indicators. */
	private Matrix<String, IManifestVariable> lmBenchmarkLatentPredictions;

	/** Loss tests (CVPAT) of PLS against the indicator averages and the linear model. */
	private Matrix<String, String> latentLossVsIa;
	private Matrix<String, String> latentLossVsLm;
	private Matrix<String, String> manifestLossVsIa;
	private Matrix<String, String> manifestLossVsLm;
}
