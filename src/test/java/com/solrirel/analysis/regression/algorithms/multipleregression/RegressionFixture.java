package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.RegressionModelInput;
import com.solrirel.math.matrix.Matrix;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * A drawn regression of y on x1 … xk (with or without intercept) and its data, plus an
 * independent least-squares computation by Gauss-Jordan elimination.
 */
public final class RegressionFixture {

	public final ModelFixture model = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
	public RegressionModelInput input;
	public final double[][] x;
	public final double[] y;

	/** y = 1 + 0.5 x1 - 0.3 x2 … + noise, or a 0/1 outcome drawn with the logistic of it. */
	public RegressionFixture(int n, int k, boolean intercept, boolean binary) {
		Node dependent = model.node(ModelType.REGRESSION_DEPENDENT_VARIABLE, "y");
		for (int j = 1; j <= k; j++) {
			model.connect(model.node(ModelType.REGRESSION_INDEPENDENT_VARIABLE, "x" + j), dependent,
					ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		}
		if (intercept) {
			model.connect(model.node(ModelType.REGRESSION_INTERCEPT, "i"), dependent, ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT);
		}
		input = new RegressionModelInput(model.root());
		Random random = new Random(7);
		x = new double[n][k];
		y = new double[n];
		for (int i = 0; i < n; i++) {
			double linear = 1;
			for (int j = 0; j < k; j++) {
				x[i][j] = random.nextGaussian() + (j > 0 ? 0.5 * x[i][0] : 0);
				linear += (j % 2 == 0 ? 0.5 : -0.3) * x[i][j];
			}
			y[i] = binary ? (random.nextDouble() < 1 / (1 + Math.exp(-linear)) ? 1 : 0) : linear + random.nextGaussian();
		}
	}

	/** A Gaussian copula on the path of the independent variable x(j + 1). */
	void copula(int j) {
		Connection path = model.root().getConnections(ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE).get(j);
		model.connect(model.node(ModelType.GAUSSIAN_COPULA, "c"), path.getLabelNode(),
				ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION);
		input = new RegressionModelInput(model.root());
	}

	public RegressionInput regressionInput(double[] weights) {
		List<IManifestVariable> mvs = input.getManifestVariables();
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, y.length).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < y.length; i++) {
			for (int j = 0; j < x[i].length; j++) {
				data.set(i, j, x[i][j]);
			}
			data.set(i, x[i].length, y[i]);
		}
		return (RegressionInput) input.createInput(data, weights);
	}

	/** The rows of the design matrix: a leading 1 with intercept. */
	public double[][] design(boolean intercept) {
		return IntStream.range(0, y.length).mapToObj(i -> IntStream.range(0, x[i].length + (intercept ? 1 : 0))
				.mapToDouble(j -> intercept ? (j == 0 ? 1 : x[i][j - 1]) : x[i][j]).toArray()).toArray(double[][]::new);
	}

	/** (A'A)⁻¹ by Gauss-Jordan elimination. */
	static double[][] inverseOfCrossProduct(double[][] a) {
		int p = a[0].length;
		double[][] m = new double[p][2 * p];
		for (int r = 0; r < p; r++) {
			for (int c = 0; c < p; c++) {
				for (double[] row : a) {
					m[r][c] += row[r] * row[c];
				}
			}
			m[r][p + r] = 1;
		}
		for (int col = 0; col < p; col++) {
			double pivot = m[col][col];
			for (int c = 0; c < 2 * p; c++) {
				m[col][c] /= pivot;
			}
			for (int r = 0; r < p; r++) {
				double factor = m[r][col];
				for (int c = 0; r != col && c < 2 * p; c++) {
					m[r][c] -= factor * m[col][c];
				}
			}
		}
		double[][] inverse = new double[p][];
		for (int r = 0; r < p; r++) {
			inverse[r] = Arrays.copyOfRange(m[r], p, 2 * p);
		}
		return inverse;
	}

	public static double[] times(double[][] m, double[] v) {
		return Arrays.stream(m).mapToDouble(row -> IntStream.range(0, v.length).mapToDouble(j -> row[j] * v[j]).sum()).toArray();
	}
}
