package com.solrirel.analysis.activation.remote.check;

import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;

/**
 * A CB-SEM model as the estimation sees it (LISREL all-y notation): per group the loadings Λ
 * (indicators x constructs), the paths B (row = source, column = target), the construct
 * (residual) covariances Ψ, the indicator error covariances Θ and, with a mean structure, the
 * intercepts ν and the construct means α. Fixed cells hold their value, free cells NaN; the free
 * parameters name the cells (and groups) they set.
 */
public final class ModelSpecification {

	private ModelSpecification() {
	}

	/** The model matrix a parameter sets. */
	public enum ParameterType {
		LAMBDA, BETA, PSI, THETA, NU, ALPHA
	}

	/**
	 * One free parameter: its position in the parameter vector, its matrix, the cells it sets in
	 * each of the groups it spans (several cells when constraints name them alike), its start value
	 * and its caption in the report.
	 */
	@Value
	public static class Parameter {
		int index;
		ParameterType type;
		List<IndexPair> pairs;
		List<Integer> indices;
		double start;
		String caption;
	}

	/** One model matrix of a group. */
	@Value
	public static class Part<R, C> {
		Matrix<R, C> matrix;
	}

	/** The groups estimated at once, their parameters, the estimator and whether means are modelled. */
	@AllArgsConstructor
	public static class Model {
		private final Group[] groups;
		@Getter
		private final List<Parameter> parameters;
		private final boolean meanStructure;
		/** Whether the paths between constructs enter Σ (a model with paths). */
		@Getter
		private final boolean normalized;
		@Getter
		private final Estimator estimator;

		public Group[] groupArray() {
			return groups;
		}

		public int getGroups() {
			return groups.length;
		}

		public Group getGroup(int i) {
			return groups[i];
		}

		/** The group's share of all cases. */
		public double getWeight(int i) {
			double total = 0;
			for (Group group : groups) {
				total += group.getSampleSize();
			}
			return groups[i].getSampleSize() / total;
		}

		public boolean hasMeanStructure() {
			return meanStructure;
		}

		/** Free moments (variances, covariances and, with a mean structure, means) less free parameters. */
		public int degreesOfFreedom() {
			int p = groups[0].getCovarianceMatrix().rows();
			return groups.length * (p * (p + 1) / 2 + (meanStructure ? p : 0)) - parameters.size();
		}

		/**
		 * Model matrices of a group: its fixed values and free cells, the sample covariances S (ML,
		 * divided by n), their inverse (GLS weights), the sample means (1 x indicators; null without a
		 * mean structure) and the number of cases.
		 */
		@Getter
		@AllArgsConstructor
		public static class Group {
			private final Part<IManifestVariable, LatentVariable> loadings;
			private final Part<LatentVariable, LatentVariable> innerPaths;
			private final Part<LatentVariable, LatentVariable> latentResiduals;
			private final Part<IManifestVariable, IManifestVariable> indicatorResiduals;
			private final Part<IManifestVariable, String> manifestIntercepts;
			private final Part<LatentVariable, String> latentIntercepts;
			private final Matrix<IManifestVariable, IManifestVariable> covarianceMatrix;
			private final Matrix<IManifestVariable, IManifestVariable> weightMatrix;
			private final Matrix<String, IManifestVariable> crossMatrix;
			private final int sampleSize;
		}
	}
}
