package com.solrirel.analysis.regression.algorithms;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * The input of a regression on one data set: the cases' values of the independent variables and
 * the dependent one (columns of the manifest data), and whether the model has an intercept.
 */
@Getter
public class RegressionInput extends AbstractAnalysis {

	private final IManifestVariable dependent;
	private final List<IManifestVariable> independents;
	private final boolean intercept;

	public RegressionInput(Matrix<String, IManifestVariable> data, IManifestVariable dependent, List<IManifestVariable> independents,
			boolean intercept, Map<RandomSeedEnum, RandomSource> randomSources) {
		super(data, null, null, data.rows(), null, Map.of(), Map.of(), randomSources, null, List.of());
		this.dependent = dependent;
		this.independents = independents;
		this.intercept = intercept;
	}

	/** The input of the given cases (a bootstrap sample, the cases but one); weights go with their cases. */
	public RegressionInput withRows(int[] rows) {
		RegressionInput input = new RegressionInput(getManifestData().subMatrixByRows(rows), dependent, independents, intercept, getRandomSources());
		double[] weights = getCaseWeights();
		input.setCaseWeights(weights == null ? null : IntStream.of(rows).mapToDouble(row -> weights[row]).toArray());
		return input;
	}

	public double[] dependentValues() {
		return getManifestData().getColumnValues(dependent);
	}

	/** Cases x predictors: a column of ones first when the model has an intercept. */
	public double[][] predictorValues() {
		int n = getRowCount(), offset = intercept ? 1 : 0;
		double[][] x = new double[n][offset + independents.size()];
		for (int j = 0; j < independents.size(); j++) {
			double[] column = getManifestData().getColumnValues(independents.get(j));
			for (int i = 0; i < n; i++) {
				x[i][offset + j] = column[i];
			}
		}
		for (int i = 0; i < n && intercept; i++) {
			x[i][0] = 1;
		}
		return x;
	}
}
