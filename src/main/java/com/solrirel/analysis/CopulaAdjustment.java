package com.solrirel.analysis;

import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * The model of the second stage of a two-stage PLS estimation (Gaussian copula approach): for each
 * inner constraint, a copula construct with one indicator, Φ⁻¹ of the empirical distribution of
 * the source construct's first-stage scores, becomes a predictor of the constraint's targets.
 * Outer constraints add measurement relations, extra constraints add paths. The added constructs
 * and indicators come after the model's own, so the first stage's indices stay valid.
 */
public class CopulaAdjustment {

	private final Matrix<String, ILatentVariable> scores;
	private final List<Model> innerConstraints;
	private final List<OuterRelation> outerConstraints;
	private final List<PathRelation> extraConstraints;
	private final AnalysisOptions options;
	private final boolean varyByBinaryCategories;

	private RelationMatrix<ILatentVariable> latentMatrix;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> manifestToLatentMatrix;
	private Matrix<String, IManifestVariable> signMatrix;

	public CopulaAdjustment(Matrix<String, ILatentVariable> scores, RelationMatrix<ILatentVariable> relations,
			IndicatorMatrix<IManifestVariable, ILatentVariable> indicators, Matrix<String, IManifestVariable> signMatrix,
			List<Model> innerConstraints, List<OuterRelation> outerConstraints, List<PathRelation> extraConstraints,
			AnalysisOptions options, boolean varyByBinaryCategories) {
		this.scores = scores;
		this.latentMatrix = relations;
		this.manifestToLatentMatrix = indicators;
		this.signMatrix = signMatrix;
		this.innerConstraints = innerConstraints == null ? List.of() : innerConstraints;
		this.outerConstraints = outerConstraints == null ? List.of() : outerConstraints;
		this.extraConstraints = extraConstraints == null ? List.of() : extraConstraints;
		this.options = options;
		this.varyByBinaryCategories = varyByBinaryCategories;
	}

	/** Builds the second stage's relations, indicators and data. */
	public void BT() {
		List<IManifestVariable> copulaIndicators = new ArrayList<>();
		List<ILatentVariable> copulas = new ArrayList<>();
		for (Model constraint : innerConstraints) {
			ILatentVariable source = constraint.getSource();
			double[] copula = copula(scores.getColumnValues(source));
			CopulaIndicator indicator = new CopulaIndicator("C(" + source.getCaption() + ")");
			copulaIndicators.add(indicator);
			copulas.add(new CopulaConstruct(indicator.getCaption(), constraint));
			signMatrix = signMatrix.withColumn(indicator, copula);
		}
		for (ILatentVariable copula : copulas) {
			latentMatrix = latentMatrix.extend(copula);
		}
		manifestToLatentMatrix = manifestToLatentMatrix.extend(copulaIndicators, copulas);
		for (int i = 0; i < copulas.size(); i++) {
			manifestToLatentMatrix.connect(copulaIndicators.get(i), copulas.get(i), true);
			for (ILatentVariable target : innerConstraints.get(i).getTargets()) {
				latentMatrix.addEdge(copulas.get(i), target);
			}
		}
		for (OuterRelation relation : outerConstraints) {
			manifestToLatentMatrix.connect(relation.getIndicator(), relation.getConstruct(), true);
		}
		for (PathRelation path : extraConstraints) {
			latentMatrix.addEdge(path.source(), path.target());
		}
	}

	/**
	 * Φ⁻¹ of the empirical distribution function, with ranks scaled by n + 1 so that no value is 0
	 * or 1; ties share their mean rank.
	 */
	public double[] copula(double[] values) {
		if (varyByBinaryCategories && Arrays.stream(values).distinct().count() <= 2) {
			throw new IllegalArgumentException(Messages.PlsAlgorithm_copula_for_binary_variable_not_supported.translation());
		}
		int n = values.length;
		Integer[] order = IntStream.range(0, n).boxed().toArray(Integer[]::new);
		Arrays.sort(order, Comparator.comparingDouble(i -> values[i]));
		double[] ranks = new double[n];
		for (int start = 0; start < n;) {
			int end = start;
			while (end + 1 < n && values[order[end + 1]] == values[order[start]]) {
				end++;
			}
			for (int k = start; k <= end; k++) {
				ranks[order[k]] = (start + end) / 2.0 + 1;
			}
			start = end + 1;
		}
		NormalDistribution normal = new NormalDistribution();
		return Arrays.stream(ranks).map(rank -> normal.inverseCumulativeProbability(rank / (n + 1))).toArray();
	}

	public RelationMatrix<ILatentVariable> getLatentMatrix() {
		return latentMatrix;
	}

	public IndicatorMatrix<IManifestVariable, ILatentVariable> getManifestToLatentMatrix() {
		return manifestToLatentMatrix;
	}

	public Matrix<String, IManifestVariable> getSignMatrix() {
		return signMatrix;
	}

	public AnalysisOptions getOptions() {
		return options;
	}

	/** The copula construct: exogenous, its scores come from the first stage. */
	private static final class CopulaConstruct implements ILatentVariable {
		private final String caption;
		private final Model model;

		CopulaConstruct(String caption, Model model) {
			this.caption = caption;
			this.model = model;
		}

		@Override
		public String getCaption() {
			return caption;
		}

		@Override
		public Model getModel() {
			return model;
		}

		@Override
		public MeasurementModelWeightingMode getMeasurementModelWeightingMode() {
			return MeasurementModelWeightingMode.MODE_A;
		}

		@Override
		public Set<PathRelation> getPaths() {
			return Collections.emptySet();
		}

		@Override
		public COM4 getResults() {
			return null;
		}

		@Override
		public Double getReliability() {
			return null;
		}

		@Override
		public boolean isExogenous() {
			return true;
		}

		@Override
		public VariableType getType() {
			return VariableType.GAUSSIAN_COPULA;
		}

		@Override
		public String toString() {
			return caption;
		}
	}

	private static final class CopulaIndicator implements IManifestVariable {
		private final String caption;

		CopulaIndicator(String caption) {
			this.caption = caption;
		}

		@Override
		public String getCaption() {
			return caption;
		}

		@Override
		public String getDataName() {
			return caption;
		}

		@Override
		public ScaleInformation getScaleInformation() {
			return null;
		}

		@Override
		public boolean isMissingDataAllowed() {
			return false;
		}

		@Override
		public boolean isTransformed() {
			return true;
		}

		@Override
		public VariableType getType() {
			return VariableType.GAUSSIAN_COPULA;
		}

		@Override
		public String toString() {
			return caption;
		}
	}
}
