package com.solrirel.analysis.activation.remote;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.math.matrix.Matrix;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of GSCA bootstrapping: per result group (paths, effects, weights, loadings, quality
 * criteria) the original estimates and the samples' mean, standard error, confidence interval, t
 * and p values (cells x statistic), the raw samples of the effects, and the values shown on the
 * drawn model. Null where the bootstrapping's complexity leaves a group out.
 */
@Getter
@Setter
public class BootstrapResult implements AnalysisResult {

	private Matrix<?, ?> aveMean;
	private Matrix<?, ?> aveOriginal;
	private Matrix<?, ?> avePValue;
	private Matrix<?, ?> aveTStatistic;
	private Matrix<?, ?> compRelMean;
	private Matrix<?, ?> compRelOriginal;
	private Matrix<?, ?> compRelPValue;
	private Matrix<?, ?> compRelTStatistic;
	private Matrix<?, ?> condDirectBias;
	private Matrix<?, ?> condDirectOriginal;
	private Matrix<?, ?> condDirectRaw;
	private Matrix<?, ?> condDirectStandardized;
	private Matrix<?, ?> condDirectStdError;
	private Matrix<?, ?> condIndirectBias;
	private Matrix<?, ?> condIndirectOriginal;
	private Matrix<?, ?> condIndirectRaw;
	private Matrix<?, ?> condIndirectStandardized;
	private Matrix<?, ?> condIndirectStdError;
	private Matrix<?, ?> congruenceConfidence;
	private Matrix<?, ?> congruenceMean;
	private Matrix<?, ?> congruenceOriginal;
	private Matrix<?, ?> congruenceStdError;
	private Matrix<?, ?> cronbachMean;
	private Matrix<?, ?> cronbachOriginal;
	private Matrix<?, ?> cronbachPValue;
	private Matrix<?, ?> cronbachTStatistic;
	private Matrix<?, ?> dataSettings;
	private Matrix<?, ?> fSquareConfidence;
	private Matrix<?, ?> fSquareMean;
	private Matrix<?, ?> fSquareOriginal;
	private Matrix<?, ?> fSquareStdError;
	private Matrix<?, ?> htmtConfidence;
	private Matrix<?, ?> htmtMean;
	private Matrix<?, ?> htmtOriginal;
	private Matrix<?, ?> htmtStdError;
	private Matrix<?, ?> indirectConfidence;
	private Matrix<?, ?> indirectMean;
	private Matrix<?, ?> indirectOriginal;
	private Matrix<?, ?> indirectRaw;
	private Matrix<?, ?> indirectStdError;
	private Matrix<?, ?> innerConfidence;
	private Matrix<?, ?> innerMean;
	private Matrix<?, ?> innerOriginal;
	private Matrix<?, ?> innerPValue;
	private Matrix<?, ?> innerStdError;
	private Matrix<?, ?> innerTStatistic;
	private Matrix<?, ?> innerWeightsCorrected;
	private Matrix<?, ?> innerWeightsMatrix;
	private Matrix<?, ?> innerWeightsRaw;
	private Matrix<?, ?> loadingsConfidence;
	private Matrix<?, ?> loadingsMean;
	private Matrix<?, ?> loadingsOriginal;
	private Matrix<?, ?> loadingsStdError;
	private Matrix<?, ?> lvCorrConfidence;
	private Matrix<?, ?> lvCorrMean;
	private Matrix<?, ?> lvCorrOriginal;
	private Matrix<?, ?> lvCorrStdError;
	private Matrix<?, ?> outerLoadingsActive;
	private Matrix<?, ?> outerWeightsCorrected;
	private Matrix<?, ?> rSquareCorrectedMean;
	private Matrix<?, ?> rSquareCorrectedOriginal;
	private Matrix<?, ?> rSquareCorrectedPValue;
	private Matrix<?, ?> rSquareCorrectedTStatistic;
	private Matrix<?, ?> rSquareMean;
	private Matrix<?, ?> rSquareOriginal;
	private Matrix<?, ?> rSquarePValue;
	private Matrix<?, ?> rSquareTStatistic;
	private Matrix<?, ?> specificMean;
	private Matrix<?, ?> specificOriginal;
	private Matrix<?, ?> specificPValue;
	private Matrix<?, ?> specificTStatistic;
	private Matrix<?, ?> totalConfidence;
	private Matrix<?, ?> totalMean;
	private Matrix<?, ?> totalOriginal;
	private Matrix<?, ?> totalStdError;
	private Matrix<?, ?> weightsConfidence;
	private Matrix<?, ?> weightsMean;
	private Matrix<?, ?> weightsOriginal;
	private Matrix<?, ?> weightsStdError;
}
