package com.solrirel.analysis.pls.algorithms.ordpls;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.Matrix;

import java.util.stream.IntStream;

/**
 * Ordinal PLS: the indicators' correlation matrix holds polychoric correlations between ordinal
 * indicators (scale type ORDINAL in the data file), polyserial ones between an ordinal and a metric
 * indicator and Pearson ones between metric indicators; PLS estimates on it as on covariance input.
 */
public class OrdPlsAlgorithm extends AbstractAlgorithm<ModelSubset, PlsResult> {

	private final ChinResultAmountEnum amount;

	public OrdPlsAlgorithm() {
		this(null, null);
	}

	/** amount: the partial result a bootstrap sample needs, as PlsAlgorithm takes it. */
	public OrdPlsAlgorithm(AnalysisOptions options, ChinResultAmountEnum amount) {
		super(AlgorithmPlugin.ORDPLS, options);
		this.amount = amount;
	}

	@Override
	protected PlsResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		return new PlsAlgorithm(activeDataSet, amount).execute(correlated(subset), settings, getMonitor());
	}

	/** The subset with the indicators' correlations in place of its cases. */
	private ModelSubset correlated(ModelSubset subset) {
		Matrix<String, IManifestVariable> data = subset.getManifestData();
		if (data == null) {
			// A covariance data file has no categories.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		Matrix<IManifestVariable, IManifestVariable> r = MatrixOps.correlationOf(data.covarianceMatrix(activeDataSet));
		for (int i = 0; i < data.columns(); i++) {
			for (int j = 0; j < i; j++) {
				boolean first = ordinal(data.getColumnHeader(i)), second = ordinal(data.getColumnHeader(j));
				if (first || second) {
					int[] rows = complete(data, i, j);
					double[] x = values(data, i, rows), y = values(data, j, rows), w = weights(rows);
					double value = first && second ? PolychoricCorrelation.polychoric(x, y, w)
							: first ? PolychoricCorrelation.polyserial(y, x, w) : PolychoricCorrelation.polyserial(x, y, w);
					r.set(i, j, value);
					r.set(j, i, value);
				}
			}
		}
		return new ModelSubset(null, r, subset.getManifestLabels(), subset.getSampleSize(), null, subset.getGroupMatricesData(),
				subset.getGroupMatricesX(), subset.getRandomSources(), subset.getManifestToLatentLabelMatrix(), subset.getGroups(),
				subset.getLatentVariableMatrix(), subset.getManifestToLatentMatrix(), subset.getInnerConstraints(),
				subset.getOuterConstraints(), subset.getExtraConstraints());
	}

	private static boolean ordinal(IManifestVariable indicator) {
		return indicator.getScaleInformation() != null && indicator.getScaleInformation().getType() == ScaleType.ORDINAL;
	}

	/** The cases with both values (under pairwise deletion the data keep the missing-value marker). */
	private int[] complete(Matrix<String, IManifestVariable> data, int i, int j) {
		Double missing = activeDataSet.getMissingValue();
		return IntStream.range(0, data.rows())
				.filter(row -> missing == null || (data.get(row, i) != missing && data.get(row, j) != missing)).toArray();
	}

	private static double[] values(Matrix<String, IManifestVariable> data, int column, int[] rows) {
		return IntStream.of(rows).mapToDouble(row -> data.get(row, column)).toArray();
	}

	private double[] weights(int[] rows) {
		double[] weights = activeDataSet.getWeights();
		return weights == null ? null : IntStream.of(rows).mapToDouble(row -> weights[row]).toArray();
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, PlsResult> buildReport(ModelSubset subset, PlsResult result,
			ModelFileSettings settings) {
		return new BootstrapAlgorithm(AlgorithmPlugin.ORDPLS, activeDataSet, subset, result, settings);
	}
}
