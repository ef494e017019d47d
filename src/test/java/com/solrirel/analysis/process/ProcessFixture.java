package com.solrirel.analysis.process;

import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.ProcessModelInput;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * A drawn mediation model X -> M -> Y with the direct path X -> Y, the control variable C on M and
 * Y, and (if asked) the moderator W of X -> Y; X has two indicators, the others one each.
 */
final class ProcessFixture {

	static final int N = 40;

	final ModelFixture model = new ModelFixture(EditorType.PROCESS);
	final ProcessModelInput input;
	/** The raw scores by name: x (mean of x1, x2), m, y, c, w. */
	final double[][] scores = new double[5][N];
	final Matrix<String, IManifestVariable> data;

	ProcessFixture(boolean moderated) {
		Node x = lv("X", "x1", "x2"), m = lv("M", "m1"), y = lv("Y", "y1");
		Node c = model.node(ModelType.PROCESS_MODEL_CONTROL_VARIABLE, "C");
		model.connect(c, model.node(ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, "c1"), ModelType.CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV);
		model.connect(x, m, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		model.connect(m, y, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		Connection direct = model.connect(x, y, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		model.connect(c, m, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV);
		model.connect(c, y, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV);
		if (moderated) {
			model.connect(lv("W", "w1"), direct.getLabelNode(), ModelType.CONNECTION_FOR_PROCESS_MODERATION);
		}
		input = new ProcessModelInput(model.root());
		List<IManifestVariable> mvs = input.getManifestVariables();
		data = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), mvs);
		Random random = new Random(7);
		for (int i = 0; i < N; i++) {
			double x1 = 3 + random.nextGaussian(), x2 = x1 + random.nextGaussian(), cv = 2 + random.nextGaussian();
			double w = random.nextGaussian(), xs = (x1 + x2) / 2;
			double mv = 1 + 0.6 * xs + 0.3 * cv + random.nextGaussian();
			double yv = 0.5 + 0.4 * mv + 0.2 * xs - 0.3 * cv + 0.5 * xs * w + random.nextGaussian();
			double[] row = { x1, x2, mv, yv, cv, w };
			String[] names = { "x1", "x2", "m1", "y1", "c1", "w1" };
			for (int k = 0; k < names.length; k++) {
				int column = column(mvs, names[k]);
				if (column >= 0) {
					data.set(i, column, row[k]);
				}
			}
			double[] s = { xs, mv, yv, cv, w };
			for (int k = 0; k < 5; k++) {
				scores[k][i] = s[k];
			}
		}
	}

	ProcessAlgorithmData data() {
		return (ProcessAlgorithmData) input.createInput(data, null);
	}

	private Node lv(String name, String... indicators) {
		Node lv = model.node(ModelType.PROCESS_MODEL_LATENT_VARIABLE, name);
		for (String indicator : indicators) {
			model.connect(lv, model.node(ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, indicator),
					ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV);
		}
		return lv;
	}

	private static int column(List<IManifestVariable> mvs, String name) {
		return IntStream.range(0, mvs.size()).filter(i -> mvs.get(i).getDataName().equals(name)).findFirst().orElse(-1);
	}

	/** Least squares by the normal equations (X'X) b = X'y, solved by Gauss-Jordan elimination. */
	static double[] leastSquares(double[] y, double[]... predictors) {
		int p = predictors.length + 1;
		double[][] a = new double[p][p + 1];
		for (int i = 0; i < y.length; i++) {
			double[] row = new double[p];
			row[0] = 1;
			for (int k = 1; k < p; k++) {
				row[k] = predictors[k - 1][i];
			}
			for (int r = 0; r < p; r++) {
				for (int c = 0; c < p; c++) {
					a[r][c] += row[r] * row[c];
				}
				a[r][p] += row[r] * y[i];
			}
		}
		for (int col = 0; col < p; col++) {
			for (int r = 0; r < p; r++) {
				if (r != col) {
					double f = a[r][col] / a[col][col];
					for (int c = col; c <= p; c++) {
						a[r][c] -= f * a[col][c];
					}
				}
			}
		}
		double[] b = new double[p];
		for (int r = 0; r < p; r++) {
			b[r] = a[r][p] / a[r][r];
		}
		return b;
	}
}
