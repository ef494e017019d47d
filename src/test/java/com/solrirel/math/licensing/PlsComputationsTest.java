package com.solrirel.math.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.analysis.COM4;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.VariableType;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The PLS computations on a mediation model X -> M -> Y, X -> Y, worked out by hand. */
class PlsComputationsTest {

	private final List<ILatentVariable> lvs = List.of(lv("X"), lv("M"), lv("Y"));
	private final RelationMatrix<ILatentVariable> relations = new RelationMatrix<>(lvs);
	private final Matrix<ILatentVariable, ILatentVariable> correlations = new Matrix<>(lvs, lvs,
			new double[] { 1, 0.5, 0.4, 0.5, 1, 0.6, 0.4, 0.6, 1 });

	PlsComputationsTest() {
		relations.addEdge(lvs.get(0), lvs.get(1));
		relations.addEdge(lvs.get(0), lvs.get(2));
		relations.addEdge(lvs.get(1), lvs.get(2));
	}

	@Test
	void pathsEffectsAndEffectSizes() {
		Matrix<ILatentVariable, ILatentVariable> paths = MatrixOps.computeInnerLoadings(relations, correlations);
		// Y on X and M: [[1, .5], [.5, 1]]⁻¹ (.4, .6) = (.1, .4) / .75
		assertEquals(0.5, paths.get(0, 1), 1e-12);
		assertEquals(0.1 / 0.75, paths.get(0, 2), 1e-12);
		assertEquals(0.4 / 0.75, paths.get(1, 2), 1e-12);

		Matrix<ILatentVariable, ILatentVariable> total = MatrixOps.multiplyRelations(relations, paths);
		assertEquals(0.4, total.get(0, 2), 1e-12); // 0.1333 + 0.5 · 0.5333
		assertEquals(0.2 / 0.75, MatrixOps.indirectEffects(total, paths).get(0, 2), 1e-12);

		// R²(Y) = .1333 · .4 + .5333 · .6 = .37333; without M .16, without X .36
		double r2 = 0.28 / 0.75;
		assertEquals(r2, MatrixOps.rSquared(correlations, new int[] { 0, 1 }, 2), 1e-12);
		Matrix<ILatentVariable, ILatentVariable> f2 = MatrixOps.computeEffectSizes(relations, correlations);
		assertEquals((r2 - 0.36) / (1 - r2), f2.get(0, 2), 1e-12);
		assertEquals((r2 - 0.16) / (1 - r2), f2.get(1, 2), 1e-12);
		assertEquals(0.25 / 0.75, f2.get(0, 1), 1e-12);
	}

	@Test
	void unstandardizedWeightsAreScaledToSumOnePerBlock() {
		List<IManifestVariable> mvs = List.of(mv("a"), mv("b"));
		List<ILatentVariable> one = List.of(lvs.get(0));
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, one);
		indicators.connect(mvs.get(0), lvs.get(0), true);
		indicators.connect(mvs.get(1), lvs.get(0), false);
		Matrix<IManifestVariable, IManifestVariable> covariance = new Matrix<>(mvs, mvs, new double[] { 4, 1, 1, 16 });
		Matrix<IManifestVariable, ILatentVariable> raw = MatrixOps.transformBy(indicators,
				new Matrix<>(mvs, one, new double[] { 0.6, 0.5 }), covariance);
		// 0.6 / 2 and 0.5 / 4, divided by their sum 0.425
		assertEquals(0.3 / 0.425, raw.get(0, 0), 1e-12);
		assertEquals(0.125 / 0.425, raw.get(1, 0), 1e-12);
		assertEquals(1 / 8.0, MatrixOps.correlationOf(covariance).get(0, 1), 1e-12); // 1 / sqrt(4 · 16)
		assertEquals(1, indicators.getReflectiveIndices(0).length);
	}

	private static ILatentVariable lv(String caption) {
		return new ILatentVariable() {
			public String getCaption() { return caption; }
			public Model getModel() { return null; }
			public MeasurementModelWeightingMode getMeasurementModelWeightingMode() { return MeasurementModelWeightingMode.MODE_A; }
			public Set<PathRelation> getPaths() { return Set.of(); }
			public COM4 getResults() { return null; }
			public Double getReliability() { return null; }
			public boolean isExogenous() { return false; }
			public VariableType getType() { return null; }
		};
	}

	private static IManifestVariable mv(String caption) {
		return new IManifestVariable() {
			public String getCaption() { return caption; }
			public String getDataName() { return caption; }
			public ScaleInformation getScaleInformation() { return null; }
			public boolean isMissingDataAllowed() { return false; }
			public boolean isTransformed() { return false; }
			public VariableType getType() { return null; }
		};
	}
}
