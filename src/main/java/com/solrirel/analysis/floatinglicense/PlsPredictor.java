package com.solrirel.analysis.floatinglicense;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Predicts the test rows of a fold from the training rows (PLSpredict). The indicators are
 * standardized (or, with center, only centred) by the training rows' means and standard deviations.
 * PLS: the fold's weights give the construct scores; indirect prediction starts from the scores of
 * the exogenous constructs and passes them along the path coefficients in causal order, direct
 * prediction takes each endogenous construct's predecessors' scores; an indicator is predicted by
 * its loading (its regression on its construct's training scores) times its construct's
 * prediction. The benchmark is a linear model per endogenous indicator: on all exogenous
 * indicators (indirect) or on the indicators of its construct's predecessors (direct).
 */
public class PlsPredictor {

	private final boolean center;
	private final List<ILatentVariable> endogenousLatents;
	private final List<IManifestVariable> exogenousIndicators;
	private final List<IManifestVariable> endogenousIndicators;
	private final AnalysisOptions options;

	public PlsPredictor(boolean center, List<ILatentVariable> endogenousLatents, List<IManifestVariable> exogenousIndicators,
			List<IManifestVariable> endogenousIndicators, AnalysisOptions options) {
		this.center = center;
		this.endogenousLatents = endogenousLatents;
		this.exogenousIndicators = exogenousIndicators;
		this.endogenousIndicators = endogenousIndicators;
		this.options = options;
	}

	public FoldPrediction predictDirect(Matrix<String, IManifestVariable> train, Matrix<String, IManifestVariable> test,
			PlsResult fold) {
		return predict(train, test, fold, true);
	}

	public FoldPrediction predictIndirect(Matrix<String, IManifestVariable> train, Matrix<String, IManifestVariable> test,
			PlsResult fold) {
		return predict(train, test, fold, false);
	}

	public FoldPrediction predictDirectBenchmark(Matrix<String, IManifestVariable> train,
			Matrix<String, IManifestVariable> test, RelationMatrix<ILatentVariable> relations,
			IndicatorMatrix<IManifestVariable, ILatentVariable> indicators) {
		return benchmark(train, test, indicator -> {
			Set<IManifestVariable> regressors = new LinkedHashSet<>();
			for (ILatentVariable predecessor : relations.directPredecessors(constructOf(indicator, indicators))) {
				regressors.addAll(indicators.indicatorsOf(predecessor));
			}
			return new ArrayList<>(regressors);
		});
	}

	public FoldPrediction predictIndirectBenchmark(Matrix<String, IManifestVariable> train,
			Matrix<String, IManifestVariable> test) {
		return benchmark(train, test, indicator -> exogenousIndicators);
	}

	private FoldPrediction predict(Matrix<String, IManifestVariable> train, Matrix<String, IManifestVariable> test,
			PlsResult fold, boolean direct) {
		RelationMatrix<ILatentVariable> relations = fold.getRelations();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = fold.getIndicators();
		Matrix<IManifestVariable, ILatentVariable> weights = fold.getTransformedWeights();
		Matrix<String, IManifestVariable> scaledTrain = scaled(train, train);
		Matrix<String, ILatentVariable> trainScores = scaledTrain.subMatrixByColumns(weights.getRowHeaders())
				.matrixProduct(weights, options);
		Matrix<String, ILatentVariable> testScores = scaled(test, train).subMatrixByColumns(weights.getRowHeaders())
				.matrixProduct(weights, options);
		Matrix<ILatentVariable, ILatentVariable> paths = fold.getPathCoefficients();

		// Predicted scores: exogenous constructs keep their scores (indirect); each endogenous one
		// sums its predecessors' scores (direct) or predictions (indirect) times the paths.
		Map<ILatentVariable, double[]> predicted = new HashMap<>();
		for (ILatentVariable construct : relations.topologicalSort()) {
			List<ILatentVariable> predecessors = relations.directPredecessors(construct);
			double[] values = predecessors.isEmpty() ? testScores.getColumnValues(construct) : new double[test.rows()];
			for (ILatentVariable predecessor : predecessors) {
				double[] source = direct ? testScores.getColumnValues(predecessor) : predicted.get(predecessor);
				double path = paths.getAt(predecessor, construct);
				for (int row = 0; row < values.length; row++) {
					values[row] += path * source[row];
				}
			}
			predicted.put(construct, values);
		}

		Matrix<String, ILatentVariable> latentPredictions = new Matrix<>(test.getRowHeaders(), endogenousLatents);
		Matrix<String, ILatentVariable> latentResiduals = latentPredictions.emptyLike();
		Matrix<String, ILatentVariable> meanResiduals = latentPredictions.emptyLike();
		for (int column = 0; column < endogenousLatents.size(); column++) {
			ILatentVariable construct = endogenousLatents.get(column);
			double[] scores = testScores.getColumnValues(construct);
			double trainMean = EffectStats.mean(trainScores.getColumnValues(construct), options);
			for (int row = 0; row < test.rows(); row++) {
				latentPredictions.set(row, column, predicted.get(construct)[row]);
				latentResiduals.set(row, column, scores[row] - predicted.get(construct)[row]);
				meanResiduals.set(row, column, scores[row] - trainMean);
			}
		}

		Matrix<String, IManifestVariable> manifestPredictions = new Matrix<>(test.getRowHeaders(), endogenousIndicators);
		for (int column = 0; column < endogenousIndicators.size(); column++) {
			IManifestVariable indicator = endogenousIndicators.get(column);
			ILatentVariable construct = constructOf(indicator, indicators);
			double[] scores = trainScores.getColumnValues(construct);
			double loading = EffectStats.covariance(scaledTrain.getColumnValues(indicator), scores, options)
					/ EffectStats.variance(scores, options);
			double[] values = train.getColumnValues(indicator);
			double mean = EffectStats.mean(values, options);
			double scale = center ? 1 : Math.sqrt(EffectStats.variance(values, options));
			for (int row = 0; row < test.rows(); row++) {
				manifestPredictions.set(row, column, mean + scale * loading * predicted.get(construct)[row]);
			}
		}
		return new FoldPrediction(residuals(test, manifestPredictions), manifestPredictions, latentResiduals,
				latentPredictions, meanResiduals);
	}

	/**
	 * Per endogenous indicator, the least-squares regression (with intercept) on the training rows
	 * of the indicator on its regressors; a missing regressor value counts as the training mean.
	 */
	private FoldPrediction benchmark(Matrix<String, IManifestVariable> train, Matrix<String, IManifestVariable> test,
			Function<IManifestVariable, List<IManifestVariable>> regressorsOf) {
		Double missing = options.getMissingValue();
		Matrix<String, IManifestVariable> predictions = new Matrix<>(test.getRowHeaders(), endogenousIndicators);
		for (int column = 0; column < endogenousIndicators.size(); column++) {
			IManifestVariable indicator = endogenousIndicators.get(column);
			List<IManifestVariable> regressors = regressorsOf.apply(indicator);
			double[] y = train.getColumnValues(indicator);
			Matrix<IManifestVariable, IManifestVariable> covariances = new Matrix<>(regressors, regressors);
			Matrix<IManifestVariable, IManifestVariable> crossCovariances = new Matrix<>(regressors, List.of(indicator));
			double[] means = new double[regressors.size()];
			for (int i = 0; i < regressors.size(); i++) {
				double[] x = train.getColumnValues(regressors.get(i));
				means[i] = EffectStats.mean(x, options);
				crossCovariances.set(i, 0, EffectStats.covariance(x, y, options));
				for (int j = 0; j < regressors.size(); j++) {
					covariances.set(i, j, EffectStats.covariance(x, train.getColumnValues(regressors.get(j)), options));
				}
			}
			double[] beta = regressors.isEmpty() ? new double[0]
					: EffectStats.solveLinearSystem(covariances, crossCovariances).getColumnValues(0);
			double intercept = EffectStats.mean(y, options);
			for (int row = 0; row < test.rows(); row++) {
				double value = intercept;
				for (int i = 0; i < beta.length; i++) {
					double x = test.getAt(row, regressors.get(i));
					value += missing != null && x == missing ? 0 : beta[i] * (x - means[i]);
				}
				predictions.set(row, column, value);
			}
		}
		return new FoldPrediction(residuals(test, predictions), predictions, null, null, null);
	}

	/** Observed minus predicted values of the endogenous indicators (missing stays missing). */
	private Matrix<String, IManifestVariable> residuals(Matrix<String, IManifestVariable> test,
			Matrix<String, IManifestVariable> predictions) {
		return test.subMatrixByColumns(endogenousIndicators).subtract(predictions, options);
	}

	/** The data standardized (centred with center) by the reference rows' means and deviations. */
	private Matrix<String, IManifestVariable> scaled(Matrix<String, IManifestVariable> data,
			Matrix<String, IManifestVariable> reference) {
		Matrix<String, IManifestVariable> result = data.emptyLike();
		Double missing = options.getMissingValue();
		for (int column = 0; column < data.columns(); column++) {
			double[] values = reference.getColumnValues(column);
			double mean = EffectStats.mean(values, options);
			double sd = center ? 1 : Math.sqrt(EffectStats.variance(values, options));
			for (int row = 0; row < data.rows(); row++) {
				double value = data.get(row, column);
				result.set(row, column, missing != null && value == missing ? value : sd != 0 ? (value - mean) / sd : 0);
			}
		}
		return result;
	}

	private static ILatentVariable constructOf(IManifestVariable indicator,
			IndicatorMatrix<IManifestVariable, ILatentVariable> indicators) {
		return indicators.getColumnHeader(indicators.columnIndicesOfRow(indicators.getRowIndex(indicator))[0]);
	}
}
