package com.solrirel.analysis.activation.util;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.analysis.fimix.integrity.PlsFixture.Lv;
import com.solrirel.analysis.fimix.integrity.PlsFixture.Mv;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

/** A mediation model X -> M -> Y, X -> Y, two indicators per construct, 60 cases of a fixed seed. */
public final class GscaFixture {

	public static final int N = 60;
	/** Block of each indicator. */
	public static final int[] BLOCK = { 0, 0, 1, 1, 2, 2 };
	/** Paths (source, target) between the constructs. */
	public static final int[][] PATHS = { { 0, 1 }, { 1, 2 }, { 0, 2 } };
	public final List<ILatentVariable> lvs = List.of(new Lv("X"), new Lv("M"), new Lv("Y"));
	public final List<IManifestVariable> mvs = IntStream.range(0, 6).mapToObj(i -> (IManifestVariable) new Mv("v" + i)).toList();
	public final double[][] data = new double[N][6];

	public GscaFixture() {
		Random random = new Random(11);
		for (int i = 0; i < N; i++) {
			double x = random.nextGaussian(), m = 0.5 * x + 0.8 * random.nextGaussian();
			double y = 0.3 * x + 0.4 * m + 0.7 * random.nextGaussian();
			double[] lv = { x, m, y };
			for (int j = 0; j < 6; j++) {
				data[i][j] = (j + 1) * (lv[BLOCK[j]] + (0.4 + 0.1 * j) * random.nextGaussian()) + 3 * j;
			}
		}
	}

	public ModelAccessor input() {
		RelationMatrix<ILatentVariable> inner = new RelationMatrix<>(lvs);
		for (int[] path : PATHS) {
			inner.addEdge(lvs.get(path[0]), lvs.get(path[1]));
		}
		IndicatorMatrix<IManifestVariable, ILatentVariable> outer = new IndicatorMatrix<>(mvs, lvs);
		for (int j = 0; j < 6; j++) {
			outer.connect(mvs.get(j), lvs.get(BLOCK[j]), true);
		}
		Matrix<String, IManifestVariable> cases = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < N; i++) {
			for (int j = 0; j < 6; j++) {
				cases.set(i, j, data[i][j]);
			}
		}
		return new ModelAccessor(cases, Map.of(RandomSeedEnum.FIXED, RandomSource.fixed()), inner, outer, List.of());
	}
}
