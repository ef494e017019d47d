package com.solrirel.analysis.fimix.integrity;

import com.solrirel.analysis.COM4;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.VariableType;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A model X1 -> Y, X2 -> Y with two indicators per construct and 40 cases drawn with a fixed seed;
 * the indicators have their own means and scales.
 */
public final class PlsFixture {

	public static final int N = 40;
	final Lv x1 = new Lv("X1"), x2 = new Lv("X2"), y = new Lv("Y");
	final List<ILatentVariable> lvs = List.of(x1, x2, y);
	final List<IManifestVariable> mvs = IntStream.range(0, 6).mapToObj(i -> (IManifestVariable) new Mv("m" + i))
			.collect(Collectors.toList());
	public final double[][] data = new double[N][6];

	public PlsFixture() {
		Random random = new Random(7);
		for (int i = 0; i < N; i++) {
			double a = random.nextGaussian(), b = random.nextGaussian() + 0.3 * a;
			double c = 0.5 * a + 0.4 * b + 0.6 * random.nextGaussian();
			double[] lv = { a, a, b, b, c, c };
			for (int j = 0; j < 6; j++) {
				data[i][j] = (j + 1) * (lv[j] + (0.4 + 0.1 * j) * random.nextGaussian()) + 10 * j;
			}
		}
	}

	public ModelSubset subset(boolean covarianceInput, MeasurementModelWeightingMode... modes) {
		return subset(covarianceInput, List.of(), modes);
	}

	ModelSubset subset(boolean covarianceInput, List<Model> copulas, MeasurementModelWeightingMode... modes) {
		for (int j = 0; j < 3; j++) {
			((Lv) lvs.get(j)).mode = modes.length > 0 ? modes[j] : MeasurementModelWeightingMode.MODE_A;
		}
		RelationMatrix<ILatentVariable> relations = new RelationMatrix<>(lvs);
		relations.addEdge(x1, y);
		relations.addEdge(x2, y);
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, lvs);
		for (int k = 0; k < 6; k++) {
			indicators.connect(mvs.get(k), lvs.get(k / 2), true);
		}
		Matrix<String, IManifestVariable> cases = dataMatrix();
		return new ModelSubset(covarianceInput ? null : cases, covarianceInput ? cases.covarianceMatrix() : null, null, N,
				null, Map.of(), Map.of(), Map.of(RandomSeedEnum.FIXED, RandomSource.fixed()), null, List.of(), relations,
				indicators, copulas, List.of(), List.of());
	}

	Matrix<String, IManifestVariable> dataMatrix() {
		List<String> rows = IntStream.range(0, N).mapToObj(Integer::toString).collect(Collectors.toList());
		Matrix<String, IManifestVariable> m = new Matrix<>(rows, mvs);
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < 6; j++) {
				m.set(i, j, data[i][j]);
			}
		}
		return m;
	}

	public static final class Lv implements ILatentVariable {
		final String caption;
		MeasurementModelWeightingMode mode = MeasurementModelWeightingMode.MODE_A;

		public Lv(String caption) {
			this.caption = caption;
		}

		public String getCaption() { return caption; }
		public Model getModel() { return null; }
		public MeasurementModelWeightingMode getMeasurementModelWeightingMode() { return mode; }
		public Set<PathRelation> getPaths() { return Set.of(); }
		public COM4 getResults() { return null; }
		public Double getReliability() { return null; }
		public boolean isExogenous() { return false; }
		public VariableType getType() { return null; }
		public String toString() { return caption; }
	}

	public static final class Mv implements IManifestVariable {
		final String caption;

		public Mv(String caption) {
			this.caption = caption;
		}

		public String getCaption() { return caption; }
		public String getDataName() { return caption; }
		public ScaleInformation getScaleInformation() { return null; }
		public boolean isMissingDataAllowed() { return false; }
		public boolean isTransformed() { return false; }
		public VariableType getType() { return null; }
		public String toString() { return caption; }
	}
}
