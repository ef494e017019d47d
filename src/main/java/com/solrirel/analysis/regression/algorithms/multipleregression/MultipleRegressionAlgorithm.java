package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisError;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.StandardErrorTypeEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.MultipleRegressionAlgorithmSettings;
import com.solrirel.common.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Multiple regression by (weighted) least squares: b = (X'WX)⁻¹ X'Wy with X the independent
 * variables, led by a column of ones when the model has an intercept, and W the case weights.
 * Standard errors are the classical ones, s² (X'WX)⁻¹, or the heteroskedasticity-consistent HC3
 * and HC4 (X'WX)⁻¹ X'W Ω W X (X'WX)⁻¹ with Ω = diag(eᵢ² / (1 - hᵢ)^δᵢ), δᵢ = 2 (HC3) or
 * min(4, n hᵢ / p) (HC4), hᵢ the leverages. Without an intercept, R² is uncentred.
 */
public class MultipleRegressionAlgorithm extends AbstractAlgorithm<RegressionInput, MultipleRegressionResult> {

	private final boolean coefficientsOnly;

	/** coefficientsOnly: the run of a bootstrap sample, which needs the coefficients only. */
	public MultipleRegressionAlgorithm(boolean coefficientsOnly) {
		super(AlgorithmPlugin.MULTIPLE_REGRESSION);
		this.coefficientsOnly = coefficientsOnly;
	}

	@Override
	protected MultipleRegressionResult computeResult(RegressionInput input, ModelFileSettings settings) {
		MultipleRegressionAlgorithmSettings s = settings.getMultipleRegressionAlgorithmSettings();
		MultipleRegressionResult[] result = new MultipleRegressionResult[1];
		runWithProgress(Messages.MultipleRegressionAlgorithm_regression, () -> result[0] = estimate(input, activeDataSet.getWeights(),
				s.getStandardErrorType(), s.getTestType(), s.isVaryCopulaByBinaryCategories(), coefficientsOnly));
		return result[0];
	}

	/** The regression of the input's cases with the given case weights (null: unweighted). */
	public static MultipleRegressionResult estimate(RegressionInput input, double[] weights, StandardErrorTypeEnum errorType,
			TestTypeEnum testType, boolean varyCopulaByBinaryCategories, boolean coefficientsOnly) {
		double[][] x = input.predictorValues(varyCopulaByBinaryCategories);
		double[] y = input.dependentValues();
		int n = y.length, p = x[0].length, offset = input.isIntercept() ? 1 : 0, k = p - offset;
		if (n <= p) {
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(p + 1);
		}
		double[] w = weights != null ? weights : filled(n, 1);
		RealMatrix xw = MatrixUtils.createRealMatrix(n, p);
		double[] yw = new double[n];
		for (int i = 0; i < n; i++) {
			double root = Math.sqrt(w[i]);
			for (int j = 0; j < p; j++) {
				xw.setEntry(i, j, root * x[i][j]);
			}
			yw[i] = root * y[i];
		}
		RealMatrix inverse = invert(xw.transpose().multiply(xw));
		double[] b = inverse.operate(xw.transpose().operate(yw));

		double[] fitted = new double[n], residuals = new double[n];
		double sse = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < p; j++) {
				fitted[i] += x[i][j] * b[j];
			}
			residuals[i] = y[i] - fitted[i];
			sse += w[i] * residuals[i] * residuals[i];
		}
		double[] sd = new double[k];
		for (int j = 0; j < k; j++) {
			sd[j] = deviation(column(x, offset + j), w);
		}
		double sdY = deviation(y, w);
		double[] standardized = new double[k];
		for (int j = 0; j < k; j++) {
			standardized[j] = b[offset + j] * sd[j] / sdY;
		}
		List<String> independents = input.independentNames();
		List<String> predictors = new ArrayList<>();
		if (input.isIntercept()) {
			predictors.add(Texts.of(Messages.MultipleRegressionAlgorithm_intercept));
		}
		predictors.addAll(independents);
		MultipleRegressionResult.MultipleRegressionResultBuilder result = MultipleRegressionResult.builder().predictors(predictors)
				.independents(independents).coefficients(b).standardized(standardized);
		if (coefficientsOnly) {
			return result.build();
		}

		int dfError = n - p, dfRegression = k;
		RealMatrix covariance = errorType == StandardErrorTypeEnum.NORMAL || errorType == null ? inverse.scalarMultiply(sse / dfError)
				: robustCovariance(xw, inverse, yw, b, errorType);
		TDistribution t = new TDistribution(dfError);
		double[] se = new double[p], tValues = new double[p], pValues = new double[p];
		for (int j = 0; j < p; j++) {
			se[j] = Math.sqrt(covariance.getEntry(j, j));
			tValues[j] = b[j] / se[j];
			pValues[j] = 2 * (1 - t.cumulativeProbability(Math.abs(tValues[j]))) / testType.getNumber();
		}
		double[] standardizedErrors = new double[k];
		for (int j = 0; j < k; j++) {
			standardizedErrors[j] = se[offset + j] * sd[j] / sdY;
		}
		double mean = input.isIntercept() ? weightedMean(y, w) : 0;
		double sst = 0;
		for (int i = 0; i < n; i++) {
			sst += w[i] * (y[i] - mean) * (y[i] - mean);
		}
		double r2 = 1 - sse / sst;
		double f = ((sst - sse) / dfRegression) / (sse / dfError);
		return result.standardErrors(se).tValues(tValues).pValues(pValues).standardizedErrors(standardizedErrors)
				.vif(vif(x, offset, w)).rSquare(r2).adjustedRSquare(1 - (1 - r2) * (n - offset) / dfError)
				.regressionSumOfSquares(sst - sse).errorSumOfSquares(sse).regressionFreedom(dfRegression).errorFreedom(dfError)
				.fValue(f).fPValue(1 - new FDistribution(dfRegression, dfError).cumulativeProbability(f))
				.fitted(fitted).residuals(residuals).build();
	}

	/** The sandwich (X'WX)⁻¹ Σ ωᵢ xᵢxᵢ' (X'WX)⁻¹ over the weighted rows xᵢ of HC3 or HC4. */
	private static RealMatrix robustCovariance(RealMatrix xw, RealMatrix inverse, double[] yw, double[] b, StandardErrorTypeEnum type) {
		int n = xw.getRowDimension(), p = xw.getColumnDimension();
		RealMatrix meat = MatrixUtils.createRealMatrix(p, p);
		for (int i = 0; i < n; i++) {
			double[] row = xw.getRow(i);
			double e = yw[i] - xw.getRowVector(i).dotProduct(MatrixUtils.createRealVector(b));
			double h = inverse.preMultiply(xw.getRowVector(i)).dotProduct(xw.getRowVector(i));
			double delta = type == StandardErrorTypeEnum.HC3 ? 2 : Math.min(4, n * h / p);
			double omega = e * e / Math.pow(1 - h, delta);
			for (int a = 0; a < p; a++) {
				for (int c = 0; c < p; c++) {
					meat.addToEntry(a, c, omega * row[a] * row[c]);
				}
			}
		}
		return inverse.multiply(meat).multiply(inverse);
	}

	/** VIFⱼ = 1 / (1 - R²ⱼ) of independent j on the others: the diagonal of the inverted correlation matrix. */
	private static double[] vif(double[][] x, int offset, double[] w) {
		int k = x[0].length - offset;
		if (k == 1) {
			return new double[] { 1 };
		}
		RealMatrix correlation = MatrixUtils.createRealMatrix(k, k);
		for (int a = 0; a < k; a++) {
			for (int c = 0; c < k; c++) {
				correlation.setEntry(a, c, covariance(column(x, offset + a), column(x, offset + c), w)
						/ (deviation(column(x, offset + a), w) * deviation(column(x, offset + c), w)));
			}
		}
		RealMatrix inverse = invert(correlation);
		return IntStream.range(0, k).mapToDouble(j -> inverse.getEntry(j, j)).toArray();
	}

	private static RealMatrix invert(RealMatrix matrix) {
		try {
			return new LUDecomposition(matrix).getSolver().getInverse();
		} catch (SingularMatrixException e) {
			AnalysisError.SINGULAR_MATRIX.report(e);
			throw AnalysisErrorType.PROBLEM_WITH_DATAFILE.toException();
		}
	}

	static double[] column(double[][] x, int j) {
		return Arrays.stream(x).mapToDouble(row -> row[j]).toArray();
	}

	static double[] filled(int n, double value) {
		double[] values = new double[n];
		Arrays.fill(values, value);
		return values;
	}

	private static double weightedMean(double[] v, double[] w) {
		double sum = 0, total = 0;
		for (int i = 0; i < v.length; i++) {
			sum += w[i] * v[i];
			total += w[i];
		}
		return sum / total;
	}

	/** Weighted covariance Σ wᵢ (aᵢ - ā)(cᵢ - c̄) / Σ wᵢ; its normalisation cancels in the ratios it is used in. */
	private static double covariance(double[] a, double[] c, double[] w) {
		double ma = weightedMean(a, w), mc = weightedMean(c, w), sum = 0, total = 0;
		for (int i = 0; i < a.length; i++) {
			sum += w[i] * (a[i] - ma) * (c[i] - mc);
			total += w[i];
		}
		return sum / total;
	}

	private static double deviation(double[] v, double[] w) {
		return Math.sqrt(covariance(v, v, w));
	}

	@Override
	protected AbstractAlgorithmReport<RegressionInput, MultipleRegressionResult> buildReport(RegressionInput input,
			MultipleRegressionResult result, ModelFileSettings settings) {
		return new MultipleRegressionReport(activeDataSet, input, result, settings);
	}
}
