package com.solrirel.analysis.activation.remote.check;

import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.solrirel.analysis.activation.remote.check.ModelSpecification.Parameter;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;

/**
 * The derivatives of Ω by the model matrices, one matrix per group and matrix in group order (as
 * OmegaCalculator hands them over): by Λ (omegaMu), B (omegaSigma), Ψ (sigmaLatent), Θ
 * (omegaSigmaHalf), ν (derivativeMu) and α (derivativeSigma).
 */
final class DialogOwner {

	private final Map<ParameterType, List<Matrix>> derivatives;

	private DialogOwner(Map<ParameterType, List<Matrix>> derivatives) {
		this.derivatives = derivatives;
	}

	static Builder builder() {
		return new Builder();
	}

	/**
	 * The derivative of Ω by each parameter: the sum of its cells' derivatives over the groups it
	 * spans.
	 */
	double[] setDiagonal(List<Parameter> parameters) {
		double[] gradient = new double[parameters.size()];
		for (Parameter parameter : parameters) {
			List<Matrix> perGroup = derivatives.get(parameter.getType());
			for (int group : parameter.getIndices()) {
				Matrix matrix = perGroup != null && group < perGroup.size() ? perGroup.get(group) : null;
				if (matrix != null) {
					for (IndexPair pair : parameter.getPairs()) {
						gradient[parameter.getIndex()] += matrix.getAt(pair);
					}
				}
			}
		}
		return gradient;
	}

	static final class Builder {
		private final Map<ParameterType, List<Matrix>> derivatives = new EnumMap<>(ParameterType.class);

		private Builder add(ParameterType type, Matrix matrix) {
			derivatives.computeIfAbsent(type, t -> new ArrayList<>()).add(matrix);
			return this;
		}

		Builder omegaMu(Matrix matrix) {
			return add(ParameterType.LAMBDA, matrix);
		}

		Builder omegaSigma(Matrix matrix) {
			return add(ParameterType.BETA, matrix);
		}

		Builder sigmaLatent(Matrix matrix) {
			return add(ParameterType.PSI, matrix);
		}

		Builder omegaSigmaHalf(Matrix matrix) {
			return add(ParameterType.THETA, matrix);
		}

		Builder derivativeMu(Matrix matrix) {
			return add(ParameterType.NU, matrix);
		}

		Builder derivativeSigma(Matrix matrix) {
			return add(ParameterType.ALPHA, matrix);
		}

		DialogOwner jacobian() {
			return new DialogOwner(derivatives);
		}
	}
}
