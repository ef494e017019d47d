package com.solrirel.analysis.regression.algorithms.logisticregression;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * What a logistic regression gives: per predictor the coefficient B with its standard error, z,
 * Wald statistic, p value and exp(B); the log-likelihoods of the estimated and the null model with
 * the likelihood-ratio test, AIC, BIC and the pseudo R² (McFadden, Cox and Snell, Nagelkerke);
 * each case's probability of the higher outcome and the confusion matrix at 0.5.
 */
@Getter
@Builder
public class LogisticRegressionResult implements AnalysisResult {

	private final List<String> predictors;
	private final boolean intercept;
	private final double[] coefficients;
	private final double[] standardErrors;
	private final double[] pValues;
	private final double logLikelihood;
	private final double nullLogLikelihood;
	private final double likelihoodRatioPValue;
	private final int iterations;
	private final boolean converged;
	private final double[] outcome;
	private final double[] probabilities;

	public Matrix<String, String> coefficientTable() {
		Matrix<String, String> table = new Matrix<>(predictors, List.of(Texts.of(Messages.LogisticRegressionAlgorithm_coefficients),
				Texts.of(Messages.MultipleRegressionAlgorithm_SE), Texts.of(Messages.LogisticRegressionAlgorithm_z_statistic),
				Texts.of(Messages.LogisticRegressionAlgorithm_wald), Texts.of(Messages.MultipleRegressionAlgorithm_p_value),
				Texts.of(Messages.LogisticRegressionAlgorithm_exp_B)));
		for (int j = 0; j < predictors.size(); j++) {
			double z = coefficients[j] / standardErrors[j];
			double[] row = { coefficients[j], standardErrors[j], z, z * z, pValues[j], Math.exp(coefficients[j]) };
			table.setRow(j, row);
		}
		table.setNameKey(Messages.LogisticRegressionAlgorithm_coefficients);
		return table;
	}

	/** Log-likelihood, deviance (-2 LL), AIC (-2 LL + 2 parameters) and BIC (-2 LL + parameters ln n) of both models. */
	public Matrix<String, String> summaryTable() {
		int n = outcome.length, k = predictors.size(), k0 = intercept ? 1 : 0;
		Matrix<String, String> table = new Matrix<>(List.of(Texts.of(Messages.LogisticRegressionAlgorithm_logLikelihood),
				Texts.of(Messages.LogisticRegressionAlgorithm_deviance), Texts.of(Messages.LogisticRegressionAlgorithm_aic),
				Texts.of(Messages.LogisticRegressionAlgorithm_bic)), List.of(Texts.of(Messages.LogisticRegressionAlgorithm_estimated_model),
						Texts.of(Messages.LogisticRegressionAlgorithm_null_model)));
		table.setColumn(0, new double[] { logLikelihood, -2 * logLikelihood, -2 * logLikelihood + 2 * k, -2 * logLikelihood + k * Math.log(n) });
		table.setColumn(1, new double[] { nullLogLikelihood, -2 * nullLogLikelihood, -2 * nullLogLikelihood + 2 * k0,
				-2 * nullLogLikelihood + k0 * Math.log(n) });
		table.setNameKey(Messages.LogisticRegressionAlgorithm_estimation_summary);
		return table;
	}

	/** The likelihood-ratio test 2 (LL - LL₀) with its p value, and the three pseudo R². */
	public Matrix<String, String> fitTable() {
		int n = outcome.length;
		double coxSnell = 1 - Math.exp(2 * (nullLogLikelihood - logLikelihood) / n);
		Matrix<String, String> table = new Matrix<>(List.of(Texts.of(Messages.LogisticRegressionAlgorithm_loglik_difference),
				Texts.of(Messages.MultipleRegressionAlgorithm_p_value), Texts.of(Messages.LogisticRegressionAlgorithm_mcfadden_r_square),
				Texts.of(Messages.LogisticRegressionAlgorithm_cox_and_snell_r_square), Texts.of(Messages.LogisticRegressionAlgorithm_nagelkerke_r_square)),
				List.of(Texts.of(Messages.LogisticRegressionAlgorithm_value)), new double[] { 2 * (logLikelihood - nullLogLikelihood),
						likelihoodRatioPValue, 1 - logLikelihood / nullLogLikelihood, coxSnell,
						coxSnell / (1 - Math.exp(2 * nullLogLikelihood / n)) });
		table.setNameKey(Messages.LogisticRegressionAlgorithm_estimated_model);
		return table;
	}

	/** Actual (rows) by predicted outcome (columns) at the probability 0.5, with the share predicted correctly. */
	public Matrix<String, String> confusionTable() {
		List<String> outcomes = List.of("0", "1");
		Matrix<String, String> table = new Matrix<>(outcomes, List.of("0", "1", Texts.of(Messages.LogisticRegressionAlgorithm_percentage_correct)));
		for (int i = 0; i < outcome.length; i++) {
			int actual = (int) outcome[i], predicted = probabilities[i] >= 0.5 ? 1 : 0;
			table.set(actual, predicted, table.get(actual, predicted) + 1);
		}
		for (int r = 0; r < 2; r++) {
			table.set(r, 2, 100 * table.get(r, r) / (table.get(r, 0) + table.get(r, 1)));
		}
		table.setNameKey(Messages.LogisticRegressionAlgorithm_confusion_matrix);
		return table;
	}

	/** Cases x (actual outcome, probability of 1, predicted outcome). */
	public Matrix<String, String> predictionTable(List<String> cases) {
		Matrix<String, String> table = new Matrix<>(cases, List.of(Texts.of(Messages.MultipleRegressionAlgorithm_actual_values),
				Texts.of(Messages.LogisticRegressionAlgorithm_probabilities), Texts.of(Messages.LogisticRegressionAlgorithm_predicted_value)));
		for (int i = 0; i < cases.size(); i++) {
			table.setRow(i, new double[] { outcome[i], probabilities[i], probabilities[i] >= 0.5 ? 1 : 0 });
		}
		table.setNameKey(Messages.LogisticRegressionAlgorithm_predictions_and_probabilities);
		return table;
	}
}
