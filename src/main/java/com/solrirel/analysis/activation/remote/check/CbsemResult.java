package com.solrirel.analysis.activation.remote.check;

import static com.solrirel.analysis.activation.remote.check.ValidationModels.real;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Model;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Parameter;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.analysis.activation.remote.check.ValidationModels.Moments;
import com.solrirel.analysis.bootstrap.cbsem.CbsemSample;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.special.Gamma;

import lombok.Getter;

/**
 * A CB-SEM estimate: the parameters with standard errors, z and p values (unstandardized and
 * standardized), per group the model matrices, R², effects and the sample, implied and residual
 * covariances, the fit measures and the iterations.
 */
@Getter
public class CbsemResult implements AnalysisResult {

	private final Model model;
	private final PathModel pathModel;
	private final List<Moments> groups;
	private final double[] estimates;
	private final RealMatrix information;
	/** Computed when first asked for (bootstrap samples need none). */
	private double[] standardErrors, standardized, standardizedErrors;
	private final Calculation calculation;
	private final boolean converged;
	private final List<ITranslationKey> warnings = new ArrayList<>();
	private final Matrix<String, String> iterations;
	private final int observations;
	private final double chiSquare;
	private final int degreesOfFreedom;
	private final double pValue;
	private final double nullChiSquare;
	private final int nullDegreesOfFreedom;
	private final double cfi, tli, nfi, gfi, agfi, rmsea, rmseaLower, rmseaUpper, srmr, logLikelihood, aic, bic;

	private CbsemResult(Model model, PathModel pathModel, List<Moments> groups, double[] theta, ValidationModels.Fit fit) {
		this.model = model;
		this.pathModel = pathModel;
		this.groups = groups;
		this.estimates = theta;
		this.calculation = fit.calculation;
		this.converged = fit.converged;
		int q = theta.length;
		observations = groups.stream().mapToInt(Moments::size).sum();
		information = fit.information;
		iterations = new Matrix<>(IntStream.range(0, fit.iterations.size()).mapToObj(Integer::toString).toList(),
				List.of(text(Messages.CbsemBasicAlgorithm_objective_function_value), text(Messages.CbsemBasicAlgorithm_euclidean_norm_of_the_gradient),
						text(Messages.CbsemBasicAlgorithm_euclidean_norm_of_the_variables), text(Messages.CbsemBasicAlgorithm_line_search_step)));
		IntStream.range(0, fit.iterations.size()).forEach(i -> iterations.setRow(i, fit.iterations.get(i)));
		iterations.setNameKey(Messages.CbsemBasicAlgorithm_iteration_statistics);
		if (!converged) {
			warnings.add(Messages.CbsemBasicAlgorithm_optimization_did_not_converge);
		}
		for (Calculation.ScaledItem item : calculation.getItems()) {
			if (!positiveDefinite(item.getLatentResiduals()) || !positiveDefinite(item.getIndicatorResiduals())) {
				warnings.add(Messages.CbsemBasicAlgorithm_non_positive_definite_matrix);
				break;
			}
		}

		// fit: χ² = 2 N Ω against the independence model (the variances alone)
		int p = pathModel.getManifestVariables().size(), g = groups.size();
		chiSquare = 2 * observations * calculation.getOmega();
		degreesOfFreedom = model.degreesOfFreedom();
		pValue = ValidationModels.chiSquarePValue(chiSquare, degreesOfFreedom);
		double nullSum = 0, gfiSum = 0, srmrSum = 0, constant = 0;
		for (int i = 0; i < g; i++) {
			RealMatrix s = real(groups.get(i).covariance()), sigma = real(calculation.getItems().get(i).getSigma());
			double logS = Math.log(new LUDecomposition(s).getDeterminant()), w = model.getWeight(i);
			nullSum += groups.get(i).size() * (IntStream.range(0, p).mapToDouble(j -> Math.log(s.getEntry(j, j))).sum() - logS);
			RealMatrix product = real(calculation.getItems().get(i).getSigmaInverse()).multiply(s);
			RealMatrix misfit = product.subtract(MatrixUtils.createRealIdentityMatrix(p));
			gfiSum += w * (1 - misfit.multiply(misfit).getTrace() / product.multiply(product).getTrace());
			double squares = 0;
			for (int a = 0; a < p; a++) {
				for (int b = 0; b <= a; b++) {
					double r = (s.getEntry(a, b) - sigma.getEntry(a, b)) / Math.sqrt(s.getEntry(a, a) * s.getEntry(b, b));
					squares += r * r;
				}
			}
			srmrSum += w * Math.sqrt(squares / (p * (p + 1) / 2.0));
			constant += groups.get(i).size() / 2.0 * (p * Math.log(2 * Math.PI) + logS + p);
		}
		nullChiSquare = nullSum;
		nullDegreesOfFreedom = g * p * (p - 1) / 2;
		double excess = Math.max(chiSquare - degreesOfFreedom, 0), nullExcess = Math.max(nullChiSquare - nullDegreesOfFreedom, 0);
		cfi = Math.max(excess, nullExcess) > 0 ? 1 - excess / Math.max(excess, nullExcess) : 1;
		tli = degreesOfFreedom > 0 ? (nullChiSquare / nullDegreesOfFreedom - chiSquare / degreesOfFreedom) / (nullChiSquare / nullDegreesOfFreedom - 1) : 1;
		nfi = (nullChiSquare - chiSquare) / nullChiSquare;
		gfi = gfiSum;
		int moments = g * p * (p + 1) / 2;
		agfi = degreesOfFreedom > 0 ? 1 - (double) moments / degreesOfFreedom * (1 - gfi) : 1;
		rmsea = degreesOfFreedom > 0 ? Math.sqrt(excess / (degreesOfFreedom * (double) observations)) * Math.sqrt(g) : 0;
		rmseaLower = degreesOfFreedom > 0 ? Math.sqrt(noncentrality(chiSquare, degreesOfFreedom, 0.95) / (degreesOfFreedom * (double) observations)) * Math.sqrt(g) : 0;
		rmseaUpper = degreesOfFreedom > 0 ? Math.sqrt(noncentrality(chiSquare, degreesOfFreedom, 0.05) / (degreesOfFreedom * (double) observations)) * Math.sqrt(g) : 0;
		srmr = srmrSum;
		logLikelihood = -constant - observations * calculation.getOmega();
		aic = -2 * logLikelihood + 2 * q;
		bic = -2 * logLikelihood + q * Math.log(observations);
	}

	public double[] getStandardErrors() {
		errors();
		return standardErrors;
	}

	public double[] getStandardized() {
		errors();
		return standardized;
	}

	public double[] getStandardizedErrors() {
		errors();
		return standardizedErrors;
	}

	/**
	 * Standard errors from the inverse of N times the information; the standardized estimates'
	 * by the delta method (their derivatives by central differences).
	 */
	private synchronized void errors() {
		if (standardErrors != null) {
			return;
		}
		int q = estimates.length;
		RealMatrix covariance = new LUDecomposition(information.scalarMultiply(observations)).getSolver().getInverse();
		standardized = standardize(model, calculation);
		RealMatrix jacobian = MatrixUtils.createRealMatrix(q, q);
		for (int l = 0; l < q; l++) {
			double h = 1e-6 * Math.max(1, Math.abs(estimates[l]));
			double[] plus = estimates.clone(), minus = estimates.clone();
			plus[l] += h;
			minus[l] -= h;
			double[] up = standardize(model, ValidationModels.calculate(model, plus)), down = standardize(model, ValidationModels.calculate(model, minus));
			for (int k = 0; k < q; k++) {
				jacobian.setEntry(k, l, (up[k] - down[k]) / (2 * h));
			}
		}
		RealMatrix standardizedCovariance = jacobian.multiply(covariance).multiply(jacobian.transpose());
		standardizedErrors = IntStream.range(0, q).mapToDouble(k -> Math.sqrt(Math.max(0, standardizedCovariance.getEntry(k, k)))).toArray();
		standardErrors = IntStream.range(0, q).mapToDouble(k -> Math.sqrt(covariance.getEntry(k, k))).toArray();
	}

	static CbsemResult of(Model model, PathModel pathModel, List<Moments> groups, double[] theta, ValidationModels.Fit fit) {
		return new CbsemResult(model, pathModel, groups, theta, fit);
	}

	/** The standardized value of each parameter (at its first cell in its first group). */
	private static double[] standardize(Model model, Calculation calculation) {
		List<Parameter> parameters = model.getParameters();
		double[] values = new double[parameters.size()];
		Map<String, Matrix> matrices = new HashMap<>();
		for (Parameter parameter : parameters) {
			IndexPair pair = parameter.getPairs().get(0);
			int group = parameter.getIndices().get(0);
			Matrix matrix = matrices.computeIfAbsent(group + "" + parameter.getType(),
					key -> standardized(calculation.getItems().get(group), parameter.getType()));
			values[parameter.getIndex()] = matrix.getAt(pair);
		}
		return values;
	}

	/**
	 * A model matrix of a group in standard deviations of the indicators (diag Σ) and constructs
	 * (diag of (I - B)⁻ᵀ Ψ (I - B)⁻¹).
	 */
	@SuppressWarnings("unchecked")
	public static Matrix standardized(Calculation.ScaledItem item, ParameterType type) {
		double[] sdx = sd(real(item.getSigma()));
		double[] sdEta = constructDeviations(item);
		Matrix matrix = matrix(item, type).copy2();
		double[] rows = type == ParameterType.LAMBDA || type == ParameterType.THETA || type == ParameterType.NU ? sdx : sdEta;
		double[] columns = type == ParameterType.THETA ? sdx : sdEta;
		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {
				double value = matrix.get(i, j);
				switch (type) {
				case LAMBDA:
					value *= columns[j] / rows[i];
					break;
				case BETA:
					value *= rows[i] / columns[j];
					break;
				case PSI:
				case THETA:
					value /= rows[i] * columns[j];
					break;
				default:
					value /= rows[i];
				}
				matrix.set(i, j, value);
			}
		}
		return matrix;
	}

	/** The constructs' standard deviations, from (I - B)⁻ᵀ Ψ (I - B)⁻¹. */
	public static double[] constructDeviations(Calculation.ScaledItem item) {
		RealMatrix a = real(item.getBeta());
		return sd(a.multiply(real(item.getLatentResiduals())).multiply(a.transpose()));
	}

	/** The estimates of one group, as bootstrapping samples them. */
	public CbsemSample getSample(int group) {
		return new CbsemSample(this, group);
	}

	/** The group's estimated model matrix of the type. */
	public static Matrix matrix(Calculation.ScaledItem item, ParameterType type) {
		switch (type) {
		case LAMBDA:
			return item.getLoadings();
		case BETA:
			return item.getInnerPaths();
		case PSI:
			return item.getLatentResiduals();
		case THETA:
			return item.getIndicatorResiduals();
		case NU:
			return item.getManifestIntercepts();
		default:
			return item.getLatentIntercepts();
		}
	}

	/** Total effects (I - B)⁻¹ - I of a group (row = source, column = target); indirect ones less B. */
	@SuppressWarnings("unchecked")
	public static Matrix<LatentVariable, LatentVariable> effects(Calculation.ScaledItem item, boolean indirect) {
		Matrix<LatentVariable, LatentVariable> total = item.getBeta().transpose().copy2();
		for (int i = 0; i < total.rows(); i++) {
			total.set(i, i, total.get(i, i) - 1);
		}
		return indirect ? total.subtract(item.getInnerPaths()) : total;
	}

	/** R² of the indicators (1 - θ/σ²) and the endogenous constructs (1 - ψ/Var η). */
	public Matrix<String, String> rSquared(int group) {
		Calculation.ScaledItem item = calculation.getItems().get(group);
		List<String> rows = new ArrayList<>();
		List<Double> values = new ArrayList<>();
		double[] sdEta = constructDeviations(item);
		List<LatentVariable> lvs = pathModel.getLatentVariables();
		for (int k = 0; k < lvs.size(); k++) {
			if (!lvs.get(k).isExogenous()) {
				rows.add(lvs.get(k).getCaption());
				values.add(1 - item.getLatentResiduals().get(k, k) / (sdEta[k] * sdEta[k]));
			}
		}
		List<IManifestVariable> mvs = pathModel.getManifestVariables();
		for (int j = 0; j < mvs.size(); j++) {
			rows.add(mvs.get(j).getCaption());
			values.add(1 - item.getIndicatorResiduals().get(j, j) / item.getSigma().get(j, j));
		}
		Matrix<String, String> table = new Matrix<>(rows, List.of(text(Messages.ReportCommons_r_square)));
		table.setColumn(0, values.stream().mapToDouble(Double::doubleValue).toArray());
		table.setNameKey(Messages.ReportCommons_r_square);
		return table;
	}

	/** One row per parameter: estimate, standard error, z and p value. */
	public Matrix<String, String> parameterTable(boolean standardizedValues) {
		errors();
		double[] values = standardizedValues ? standardized : estimates, errors = standardizedValues ? standardizedErrors : standardErrors;
		Matrix<String, String> table = new Matrix<>(model.getParameters().stream().map(Parameter::getCaption).toList(),
				List.of(text(Messages.CbsemBasicAlgorithm_parameter_estimates), text(Messages.CbsemBasicAlgorithm_standard_errors),
						text(Messages.LogisticRegressionAlgorithm_z_statistic), text(Messages.MultipleRegressionAlgorithm_p_value)));
		for (int k = 0; k < values.length; k++) {
			// a value fixed by the standardization (the variance of an exogenous construct) has no z
			double z = errors[k] > 1e-9 * Math.abs(values[k]) ? values[k] / errors[k] : Double.NaN;
			table.setRow(k, new double[] { values[k], errors[k], z, ValidationModels.pValue(z) });
		}
		table.setNameKey(standardizedValues ? Messages.CbsemBasicAlgorithm_list_standardized : Messages.CbsemBasicAlgorithm_list_unstandardized);
		return table;
	}

	/**
	 * The p values of the free cells of a group's model matrix of the type (NaN elsewhere);
	 * standardized only at the cell and group whose standardized value the parameter table lists.
	 */
	@SuppressWarnings("unchecked")
	public Matrix pValues(int group, ParameterType type, boolean standardizedValues) {
		Matrix<String, String> table = parameterTable(standardizedValues);
		Matrix p = matrix(calculation.getItems().get(group), type).filledLike(Double.NaN);
		for (Parameter parameter : model.getParameters()) {
			for (IndexPair pair : parameter.getType() == type && parameter.getIndices().contains(group) ? parameter.getPairs() : List.<IndexPair>of()) {
				if (!standardizedValues || pair.equals(parameter.getPairs().get(0)) && group == parameter.getIndices().get(0)) {
					p.setAt(pair, table.get(parameter.getIndex(), 3));
					p.setAt(type == ParameterType.PSI || type == ParameterType.THETA ? pair.transposed() : pair, table.get(parameter.getIndex(), 3));
				}
			}
		}
		return p;
	}

	/** The noncentrality λ at which the noncentral χ²(df, λ) puts probability p below the statistic. */
	static double noncentrality(double statistic, int df, double p) {
		if (noncentralCdf(statistic, df, 0) < p) {
			return 0;
		}
		double low = 0, high = Math.max(1, statistic);
		while (noncentralCdf(statistic, df, high) > p) {
			high *= 2;
		}
		for (int i = 0; i < 200 && high - low > 1e-10 * high; i++) {
			double middle = (low + high) / 2;
			if (noncentralCdf(statistic, df, middle) > p) {
				low = middle;
			} else {
				high = middle;
			}
		}
		return (low + high) / 2;
	}

	/** P(X ≤ x) of the noncentral χ²: the Poisson(λ/2) mixture of central χ²(df + 2j). */
	static double noncentralCdf(double x, int df, double lambda) {
		double half = lambda / 2, sum = 0;
		int last = (int) (half + 12 * Math.sqrt(half) + 30);
		for (int j = 0; j <= last; j++) {
			double weight = Math.exp(j * Math.log(Math.max(half, Double.MIN_VALUE)) - half - Gamma.logGamma(j + 1.0));
			sum += (j == 0 && half == 0 ? 1 : weight) * Gamma.regularizedGammaP(df / 2.0 + j, x / 2);
			if (half == 0) {
				break;
			}
		}
		return sum;
	}

	private static double[] sd(RealMatrix covariance) {
		return IntStream.range(0, covariance.getRowDimension()).mapToDouble(i -> Math.sqrt(covariance.getEntry(i, i))).toArray();
	}

	/** No negative eigenvalue (zero variances of causal indicators' errors are allowed). */
	private static boolean positiveDefinite(Matrix<?, ?> matrix) {
		return java.util.Arrays.stream(new EigenDecomposition(real(matrix)).getRealEigenvalues()).allMatch(v -> v > -1e-10);
	}

	private static String text(ITranslationKey key) {
		String text = key.translation();
		return text != null ? text : key.name();
	}
}
