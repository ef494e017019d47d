package com.solrirel.analysis.pls.algorithms.ipma;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.Depth;
import com.solrirel.api.settings.IpaAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Importance-performance map analysis: the indicators are rescaled to 0–100 by their scale's
 * minimum and maximum, PLS is estimated on them, and the standardized outer weights become
 * unstandardized weights (w / sd) rescaled to sum 1 per construct. The construct scores on the
 * 0–100 scale are the indicators weighted by these; the unstandardized path coefficients are
 * regressions of these scores. For the target construct, a predecessor's importance is its
 * unstandardized total effect, an indicator's its rescaled weight times its construct's total
 * effect; performance is the mean of the rescaled scores.
 */
public class IpaAlgorithm extends AbstractAlgorithm<ModelSubset, IpaResult> {

	public IpaAlgorithm() {
		super(AlgorithmPlugin.IPA);
	}

	@Override
	protected IpaResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		IpaAlgorithmSettings s = settings.getIpaAlgorithmSettings();
		RelationMatrix<ILatentVariable> relations = subset.getLatentVariableMatrix();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = subset.getManifestToLatentMatrix();
		int target = -1;
		for (int j = 0; j < relations.columns(); j++) {
			if (relations.getColumnHeader(j).getCaption().equals(s.getConstruct())) {
				target = j;
			}
		}
		if (target < 0) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.IpaAlgorithm_target_construct_missing, null);
		}
		if (subset.getManifestData() == null) {
			// Covariances have no cases to rescale.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		IpaResult r = new IpaResult(relations.getColumnHeader(target));
		r.setRescaledData(rescale(subset.getManifestData()));
		runWithProgress(Messages.IpaAlgorithm_running_pls, () -> r.setPls(new PlsAlgorithm(activeDataSet, null)
				.execute(subset.withRows(r.getRescaledData(), subset.getExperimentX()), settings, ProgressListener.none())));

		Matrix<IManifestVariable, ILatentVariable> weights = r.getPls().getOuterWeights().emptyLike();
		for (int lv = 0; lv < indicators.columns(); lv++) {
			double sum = 0;
			for (int mv : indicators.getIndicatorIndices(lv)) {
				double sd = Math.sqrt(EffectStats.variance(r.getRescaledData().getColumnValues(mv), activeDataSet));
				weights.set(mv, lv, r.getPls().getOuterWeights().get(mv, lv) / sd);
				sum += weights.get(mv, lv);
			}
			for (int mv : indicators.getIndicatorIndices(lv)) {
				weights.set(mv, lv, weights.get(mv, lv) / sum);
			}
		}
		r.setRescaledWeights(weights);
		r.setScores(r.getRescaledData().matrixProduct(weights));
		r.setPaths(MatrixOps.computeRelations(relations, activeDataSet, r.getScores()));
		r.setTotalEffects(MatrixOps.multiplyRelations(relations, r.getPaths()));

		List<ILatentVariable> endogenous = new ArrayList<>();
		List<Double> intercepts = new ArrayList<>();
		for (int lv = 0; lv < relations.columns(); lv++) {
			if (relations.indicesRelatedTo(lv).length > 0) {
				double constant = mean(r.getScores().getColumnValues(lv));
				for (int p : relations.indicesRelatedTo(lv)) {
					constant -= r.getPaths().get(p, lv) * mean(r.getScores().getColumnValues(p));
				}
				endogenous.add(relations.getColumnHeader(lv));
				intercepts.add(constant);
			}
		}
		r.setIntercepts(new Matrix<>(endogenous, List.of(Texts.of(Messages.IpaAlgorithm_constant)),
				intercepts.stream().mapToDouble(Double::doubleValue).toArray()));

		List<ILatentVariable> predecessors = relations.allPredecessors(r.getTarget());
		for (int lv = 0; lv < relations.columns(); lv++) {
			if (s.getDepth() == Depth.DIRECT_EXOGENOUS_LVS ? relations.holds(lv, target) : predecessors.contains(relations.getRowHeader(lv))) {
				r.getConstructs().add(relations.getRowHeader(lv));
				r.getConstructImportance().add(r.getTotalEffects().get(lv, target));
				r.getConstructPerformance().add(mean(r.getScores().getColumnValues(lv)));
				for (int mv : indicators.getIndicatorIndices(lv)) {
					r.getIndicators().add(indicators.getRowHeader(mv));
					r.getIndicatorImportance().add(weights.get(mv, lv) * r.getTotalEffects().get(lv, target));
					r.getIndicatorPerformance().add(mean(r.getRescaledData().getColumnValues(mv)));
				}
			}
		}
		return r;
	}

	/** Each indicator's values as (x - min) / (max - min) * 100, min and max from its scale or, without one, its data. */
	private Matrix<String, IManifestVariable> rescale(Matrix<String, IManifestVariable> data) {
		Matrix<String, IManifestVariable> result = data.copy2();
		for (int mv = 0; mv < data.columns(); mv++) {
			double[] values = data.getColumnValues(mv);
			ScaleInformation scale = data.getColumnHeader(mv).getScaleInformation();
			double min = scale != null && scale.getMinValue() != null ? scale.getMinValue() : EffectStats.min(values, activeDataSet);
			double max = scale != null && scale.getMaxValue() != null ? scale.getMaxValue() : EffectStats.max(values, activeDataSet);
			Double missing = activeDataSet.getMissingValue();
			for (int i = 0; i < values.length; i++) {
				if (missing == null || values[i] != missing) {
					values[i] = max > min ? (values[i] - min) / (max - min) * 100 : 0;
				}
			}
			result.setColumn(mv, values);
		}
		return result;
	}

	private double mean(double[] values) {
		return EffectStats.mean(values, activeDataSet);
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, IpaResult> buildReport(ModelSubset subset, IpaResult result,
			ModelFileSettings settings) {
		return new IpaReport(activeDataSet, subset, result, settings);
	}
}
