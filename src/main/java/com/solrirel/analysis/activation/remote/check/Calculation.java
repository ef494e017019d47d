package com.solrirel.analysis.activation.remote.check;

import com.solrirel.math.matrix.Matrix;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * What OmegaCalculator computes for one parameter vector: the parameter values, the discrepancy
 * Ω summed over the groups and, under its name standardErrors, the derivative of Ω per parameter
 * (the gradient the estimation follows); per group the model matrices with the parameters filled
 * in, Σ, Σ⁻¹, (I - B)⁻ᵀ and μ.
 */
@Getter
@Builder(builderClassName = "Builder")
public class Calculation {
	private final double[] parameterValues;
	private final double omega;
	private final double[] standardErrors;
	@Singular("addItem")
	private final List<ScaledItem> items;

	/** The model matrices of one group. */
	@Getter
	@lombok.Builder
	public static class ScaledItem {
		private final int group;
		private final Matrix loadings;
		private final Matrix innerPaths;
		private final Matrix latentResiduals;
		private final Matrix indicatorResiduals;
		private final Matrix manifestIntercepts;
		private final Matrix latentIntercepts;
		private final Matrix sigma;
		private final Matrix sigmaInverse;
		/** (I - B)⁻ᵀ: the constructs are (I - B)⁻ᵀ ζ. */
		private final Matrix beta;
		private final Matrix meanTerm;
	}
}
