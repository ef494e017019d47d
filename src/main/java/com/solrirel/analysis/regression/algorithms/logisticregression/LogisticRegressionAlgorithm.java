package com.solrirel.analysis.regression.algorithms.logisticregression;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisError;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.LogisticRegressionAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Logistic regression of a binary dependent variable (its lower value coded 0, its higher 1) by
 * maximum likelihood: Newton-Raphson steps β ← β + (X'VX)⁻¹ X'(y - p), V = diag(pᵢ(1 - pᵢ)), from
 * β = 0 until no coefficient changes by 10^-(stop criterion) or more, or the maximum number of
 * iterations is reached. Standard errors come from (X'VX)⁻¹ at the estimate; z tests use the
 * normal distribution and the settings' test type.
 */
public class LogisticRegressionAlgorithm extends AbstractAlgorithm<RegressionInput, LogisticRegressionResult> {

	private static final NormalDistribution NORMAL = new NormalDistribution();

	public LogisticRegressionAlgorithm() {
		super(AlgorithmPlugin.LOGISTIC_REGRESSION);
	}

	@Override
	protected LogisticRegressionResult computeResult(RegressionInput input, ModelFileSettings settings) {
		LogisticRegressionAlgorithmSettings s = settings.getLogisticRegressionAlgorithmSettings();
		double[][] x = input.predictorValues(false);
		double[] y = outcome(input.dependentValues());
		int n = y.length, p = x[0].length;
		if (n <= p) {
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(p + 1);
		}
		RealMatrix design = MatrixUtils.createRealMatrix(x);
		double tolerance = Math.pow(10, -s.getStopCriterium().getValue());
		double[] beta = new double[p];
		int iteration = 0;
		boolean converged = false;
		while (!converged && iteration < s.getMaxIterations() && isActive()) {
			double[] probabilities = probabilities(design, beta);
			double[] residuals = new double[n];
			for (int i = 0; i < n; i++) {
				residuals[i] = y[i] - probabilities[i];
			}
			double[] step = information(design, probabilities).operate(design.transpose().operate(residuals));
			converged = true;
			for (int j = 0; j < p; j++) {
				beta[j] += step[j];
				converged &= Math.abs(step[j]) < tolerance;
			}
			iteration++;
		}
		double[] probabilities = probabilities(design, beta);
		RealMatrix covariance = information(design, probabilities);
		double[] se = new double[p], pValues = new double[p];
		for (int j = 0; j < p; j++) {
			se[j] = Math.sqrt(covariance.getEntry(j, j));
			pValues[j] = 2 * (1 - NORMAL.cumulativeProbability(Math.abs(beta[j] / se[j]))) / s.getTestType().getNumber();
		}
		double share = Arrays.stream(y).average().orElse(0.5);
		double[] nullProbabilities = new double[n];
		Arrays.fill(nullProbabilities, input.isIntercept() ? share : 0.5);
		double logLikelihood = logLikelihood(y, probabilities), nullLogLikelihood = logLikelihood(y, nullProbabilities);
		int freedom = p - (input.isIntercept() ? 1 : 0);
		List<String> predictors = new ArrayList<>();
		if (input.isIntercept()) {
			predictors.add(Texts.of(Messages.MultipleRegressionAlgorithm_intercept));
		}
		predictors.addAll(input.independentNames());
		return LogisticRegressionResult.builder().predictors(predictors).intercept(input.isIntercept()).coefficients(beta)
				.standardErrors(se).pValues(pValues).logLikelihood(logLikelihood).nullLogLikelihood(nullLogLikelihood)
				.likelihoodRatioPValue(1 - new ChiSquaredDistribution(freedom).cumulativeProbability(2 * (logLikelihood - nullLogLikelihood)))
				.iterations(iteration).converged(converged).outcome(y).probabilities(probabilities).build();
	}

	/** The outcome coded 0 (lower value) and 1 (higher value); refused unless there are exactly two values. */
	static double[] outcome(double[] values) {
		double[] distinct = Arrays.stream(values).distinct().sorted().toArray();
		if (distinct.length != 2) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE,
					Messages.AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable, null);
		}
		return Arrays.stream(values).map(v -> v == distinct[1] ? 1 : 0).toArray();
	}

	private static double[] probabilities(RealMatrix design, double[] beta) {
		return Arrays.stream(design.operate(beta)).map(eta -> 1 / (1 + Math.exp(-eta))).toArray();
	}

	/** (X'VX)⁻¹, the inverse of the information matrix. */
	private static RealMatrix information(RealMatrix design, double[] probabilities) {
		RealMatrix weighted = design.copy();
		for (int i = 0; i < design.getRowDimension(); i++) {
			weighted.setRowVector(i, design.getRowVector(i).mapMultiply(probabilities[i] * (1 - probabilities[i])));
		}
		try {
			return new LUDecomposition(design.transpose().multiply(weighted)).getSolver().getInverse();
		} catch (SingularMatrixException e) {
			// e.g. an outcome separated perfectly by the predictors
			AnalysisError.SINGULAR_MATRIX.report(e);
			throw AnalysisErrorType.PROBLEM_WITH_DATAFILE.toException();
		}
	}

	private static double logLikelihood(double[] y, double[] probabilities) {
		double sum = 0;
		for (int i = 0; i < y.length; i++) {
			sum += y[i] == 1 ? Math.log(probabilities[i]) : Math.log(1 - probabilities[i]);
		}
		return sum;
	}

	@Override
	protected AbstractAlgorithmReport<RegressionInput, LogisticRegressionResult> buildReport(RegressionInput input,
			LogisticRegressionResult result, ModelFileSettings settings) {
		return new LogisticRegressionReport(activeDataSet, input, result, settings);
	}
}
