package com.solrirel.analysis.activation.remote.check;

import com.solrirel.analysis.activation.remote.check.ModelSpecification.Model;
import com.solrirel.math.matrix.Matrix;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * The discrepancy functions of CB-SEM and the inverse of a model-implied covariance matrix.
 */
final class ServerLicenseBackend {

	private ServerLicenseBackend() {
	}

	/**
	 * Σ⁻¹ through the Cholesky factor; a Σ that is not positive definite throws
	 * NonPositiveDefiniteMatrixException (such parameters lie outside the admissible region).
	 */
	static <R, C> Matrix<R, C> derive(Matrix<R, C> sigma) {
		RealMatrix inverse = new CholeskyDecomposition(real(sigma)).getSolver().getInverse();
		Matrix<R, C> result = sigma.emptyLike();
		for (int i = 0; i < sigma.rows(); i++) {
			for (int j = 0; j < sigma.columns(); j++) {
				result.set(i, j, inverse.getEntry(i, j));
			}
		}
		return result;
	}

	/** ln |A| of a positive definite matrix. */
	static double logDeterminant(Matrix<?, ?> matrix) {
		return Math.log(new CholeskyDecomposition(real(matrix)).getDeterminant());
	}

	/**
	 * Ω = Σ_g n_g/N · F_g with, for ML, F = ½ [ln|Σ| - ln|S| + tr(SΣ⁻¹) - p + (m - μ)ᵀΣ⁻¹(m - μ)] and,
	 * for GLS, F = ½ tr[((S - Σ)S⁻¹)²] (+ (m - μ)ᵀS⁻¹(m - μ)). N Ω · 2 is the model's χ².
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static double evaluate(Model model, Matrix[] sigmas, Matrix[] sigmaInverses, Matrix[] meanTerms) {
		double omega = 0;
		for (int g = 0; g < model.getGroups(); g++) {
			ModelSpecification.Model.Group group = model.getGroup(g);
			Matrix s = group.getCovarianceMatrix();
			int p = s.rows();
			Matrix weight = model.getEstimator() == Estimator.ML ? sigmaInverses[g] : group.getWeightMatrix();
			double f;
			if (model.getEstimator() == Estimator.ML) {
				f = logDeterminant(sigmas[g]) - logDeterminant(s) + s.matrixProduct(weight).trace() - p;
			} else {
				Matrix residual = s.subtract(sigmas[g]).matrixProduct(weight);
				f = residual.matrixProduct(residual).trace();
			}
			if (model.hasMeanStructure() && group.getCrossMatrix() != null) {
				Matrix misfit = group.getCrossMatrix().transpose().subtract(meanTerms[g]);
				f += ((Matrix) misfit.transpose().matrixProduct(weight).matrixProduct(misfit)).get(0, 0);
			}
			omega += model.getWeight(g) * 0.5 * f;
		}
		return omega;
	}

	private static RealMatrix real(Matrix<?, ?> matrix) {
		RealMatrix real = MatrixUtils.createRealMatrix(matrix.rows(), matrix.columns());
		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {
				real.setEntry(i, j, matrix.get(i, j));
			}
		}
		return real;
	}
}
