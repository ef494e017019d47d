package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.CopulaAdjustment;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * The input of a regression on one data set: the cases' values of the independent variables and
 * the dependent one (columns of the manifest data), whether the model has an intercept, and the
 * independent variables with a Gaussian copula (Park and Gupta): their copula terms Φ⁻¹(H(x)), H
 * the empirical distribution function, are further predictors.
 */
@Getter
public class RegressionInput extends AbstractAnalysis {

	private static final CopulaAdjustment COPULA = new CopulaAdjustment(null, null, null, null, null, null, null, null, false);

	private final IManifestVariable dependent;
	private final List<IManifestVariable> independents;
	private final boolean intercept;
	private final List<IManifestVariable> copulas;

	public RegressionInput(Matrix<String, IManifestVariable> data, IManifestVariable dependent, List<IManifestVariable> independents,
			boolean intercept, List<IManifestVariable> copulas, Map<RandomSeedEnum, RandomSource> randomSources) {
		super(data, null, null, data.rows(), null, Map.of(), Map.of(), randomSources, null, List.of());
		this.dependent = dependent;
		this.independents = independents;
		this.intercept = intercept;
		this.copulas = copulas;
	}

	/** The input of the given cases (a bootstrap sample, the cases but one); weights go with their cases. */
	public RegressionInput withRows(int[] rows) {
		RegressionInput input = new RegressionInput(getManifestData().subMatrixByRows(rows), dependent, independents, intercept, copulas,
				getRandomSources());
		double[] weights = getCaseWeights();
		input.setCaseWeights(weights == null ? null : IntStream.of(rows).mapToDouble(row -> weights[row]).toArray());
		return input;
	}

	public double[] dependentValues() {
		return getManifestData().getColumnValues(dependent);
	}

	/** The independent variables' captions, then the copula terms' "C(x)". */
	public List<String> independentNames() {
		List<String> names = new ArrayList<>();
		independents.forEach(v -> names.add(v.getCaption()));
		copulas.forEach(v -> names.add("C(" + v.getCaption() + ")"));
		return names;
	}

	/**
	 * Cases x predictors: a column of ones first when the model has an intercept, the independent
	 * variables, the copula terms. varyByBinaryCategories: the copula term's distribution function
	 * is taken within each combination of the binary independent variables' categories.
	 */
	public double[][] predictorValues(boolean varyByBinaryCategories) {
		int n = getRowCount(), offset = intercept ? 1 : 0, k = independents.size();
		double[][] x = new double[n][offset + k + copulas.size()];
		List<double[]> binary = new ArrayList<>();
		for (int j = 0; j < k; j++) {
			double[] column = getManifestData().getColumnValues(independents.get(j));
			for (int i = 0; i < n; i++) {
				x[i][offset + j] = column[i];
			}
			if (Arrays.stream(column).distinct().count() <= 2 && !copulas.contains(independents.get(j))) {
				binary.add(column);
			}
		}
		for (int c = 0; c < copulas.size(); c++) {
			double[] values = getManifestData().getColumnValues(copulas.get(c));
			if (Arrays.stream(values).distinct().count() <= 2) {
				throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.PlsAlgorithm_copula_for_binary_variable_not_supported, null);
			}
			Map<List<Double>, List<Integer>> groups = new LinkedHashMap<>();
			for (int i = 0; i < n; i++) {
				int row = i;
				List<Double> key = varyByBinaryCategories ? binary.stream().map(b -> b[row]).toList() : List.of();
				groups.computeIfAbsent(key, g -> new ArrayList<>()).add(i);
			}
			for (List<Integer> rows : groups.values()) {
				double[] copula = COPULA.copula(rows.stream().mapToDouble(i -> values[i]).toArray());
				for (int r = 0; r < rows.size(); r++) {
					x[rows.get(r)][offset + k + c] = copula[r];
				}
			}
		}
		for (int i = 0; i < n && intercept; i++) {
			x[i][0] = 1;
		}
		return x;
	}
}
