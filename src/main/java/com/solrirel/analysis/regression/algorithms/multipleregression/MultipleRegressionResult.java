package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * What a multiple regression gives: per predictor (the intercept first, when the model has one)
 * the unstandardized coefficient with its standard error, t and p value; per independent variable
 * the standardized coefficient, its standard error and VIF; R², adjusted R², the F test with the
 * sums of squares, and each case's fitted value and residual. A bootstrap sample's run fills the
 * coefficients only.
 */
@Getter
@Builder
public class MultipleRegressionResult implements AnalysisResult {

	private final List<String> predictors;
	private final List<String> independents;
	private final double[] coefficients;
	private final double[] standardErrors;
	private final double[] tValues;
	private final double[] pValues;
	private final double[] standardized;
	private final double[] standardizedErrors;
	private final double[] vif;
	private final double rSquare;
	private final double adjustedRSquare;
	private final double regressionSumOfSquares;
	private final double errorSumOfSquares;
	private final int regressionFreedom;
	private final int errorFreedom;
	private final double fValue;
	private final double fPValue;
	private final double[] fitted;
	private final double[] residuals;

	/** Unstandardized coefficients of all predictors, standardized ones of the independent variables. */
	public Matrix<String, String> coefficientRow(boolean standardizedValues) {
		return new Matrix<>(List.of("0"), standardizedValues ? independents : predictors,
				(standardizedValues ? standardized : coefficients).clone());
	}

	/** Predictors x (coefficient, SE, t value, p value); the standardized share t and p with the unstandardized. */
	public Matrix<String, String> coefficientTable(boolean standardizedValues) {
		List<String> rows = standardizedValues ? independents : predictors;
		int offset = predictors.size() - independents.size();
		Matrix<String, String> table = new Matrix<>(rows, List.of(
				Texts.of(standardizedValues ? Messages.MultipleRegressionAlgorithm_standardized_coefficients
						: Messages.MultipleRegressionAlgorithm_unstandardized_coefficients),
				Texts.of(Messages.MultipleRegressionAlgorithm_SE), Texts.of(Messages.MultipleRegressionAlgorithm_t_value),
				Texts.of(Messages.MultipleRegressionAlgorithm_p_value)));
		for (int r = 0; r < rows.size(); r++) {
			int p = standardizedValues ? r + offset : r;
			table.set(r, 0, standardizedValues ? standardized[r] : coefficients[p]);
			table.set(r, 1, standardizedValues ? standardizedErrors[r] : standardErrors[p]);
			table.set(r, 2, tValues[p]);
			table.set(r, 3, pValues[p]);
		}
		table.setNameKey(standardizedValues ? Messages.MultipleRegressionAlgorithm_standardized_coefficients
				: Messages.MultipleRegressionAlgorithm_unstandardized_coefficients);
		return table;
	}

	/** R² and adjusted R² of the dependent variable. */
	public Matrix<String, String> fitTable(String dependent) {
		Matrix<String, String> table = new Matrix<>(List.of(dependent),
				List.of(Texts.of(Messages.ReportCommons_r_square), Texts.of(Messages.PlsAlgorithm_r_square_adjusted)),
				new double[] { rSquare, adjustedRSquare });
		table.setNameKey(Messages.ReportCommons_r_square);
		return table;
	}

	/** Regression, error and total: sum of squares, df, mean square; F and its p value in the regression row. */
	public Matrix<String, String> anovaTable() {
		Matrix<String, String> table = new Matrix<>(
				List.of(Texts.of(Messages.MultipleRegressionAlgorithm_regression), Texts.of(Messages.MultipleRegressionAlgorithm_error),
						Texts.of(Messages.MultipleRegressionAlgorithm_total)),
				List.of(Texts.of(Messages.MultipleRegressionAlgorithm_sum_square), Texts.of(Messages.MultipleRegressionAlgorithm_df),
						Texts.of(Messages.MultipleRegressionAlgorithm_mean_square), Texts.of(Messages.MultipleRegressionAlgorithm_F),
						Texts.of(Messages.MultipleRegressionAlgorithm_p_value)), Double.NaN);
		double[][] rows = { { regressionSumOfSquares, regressionFreedom, regressionSumOfSquares / regressionFreedom },
				{ errorSumOfSquares, errorFreedom, errorSumOfSquares / errorFreedom },
				{ regressionSumOfSquares + errorSumOfSquares, regressionFreedom + errorFreedom } };
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				table.set(r, c, rows[r][c]);
			}
		}
		table.set(0, 3, fValue);
		table.set(0, 4, fPValue);
		table.setNameKey(Messages.MultipleRegressionAlgorithm_summary_anova);
		return table;
	}

	public Matrix<String, String> vifTable() {
		Matrix<String, String> table = new Matrix<>(independents, List.of(Texts.of(Messages.MultipleRegressionAlgorithm_vif)), vif.clone());
		table.setNameKey(Messages.MultipleRegressionAlgorithm_collinearity_statistics);
		return table;
	}

	/** Cases x (actual, predicted, residual, standardized residual = residual / √(error mean square)). */
	public Matrix<String, String> residualTable(List<String> cases, double[] actual) {
		double scale = Math.sqrt(errorSumOfSquares / errorFreedom);
		List<String> columns = new ArrayList<>(List.of(Texts.of(Messages.MultipleRegressionAlgorithm_actual_values),
				Texts.of(Messages.MultipleRegressionAlgorithm_predicted_values), Texts.of(Messages.MultipleRegressionAlgorithm_residual_values),
				Texts.of(Messages.MultipleRegressionAlgorithm_standardized_residuals)));
		Matrix<String, String> table = new Matrix<>(cases, columns);
		for (int i = 0; i < cases.size(); i++) {
			table.set(i, 0, actual[i]);
			table.set(i, 1, fitted[i]);
			table.set(i, 2, residuals[i]);
			table.set(i, 3, residuals[i] / scale);
		}
		table.setNameKey(Messages.MultipleRegressionAlgorithm_residuals);
		return table;
	}
}
