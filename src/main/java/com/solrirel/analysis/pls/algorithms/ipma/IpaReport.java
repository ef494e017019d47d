package com.solrirel.analysis.pls.algorithms.ipma;

import static com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm.add;
import static com.solrirel.licensecheck.ReportSections.beginSection;
import static com.solrirel.licensecheck.ReportSections.chart;
import static com.solrirel.licensecheck.ReportSections.plot;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.Matrix;

import java.util.List;
import java.util.stream.IntStream;

/**
 * The report of the importance-performance map analysis: the map of the constructs and of the
 * indicators (importance and performance for the target construct; table and chart), the rescaled
 * results (weights, paths, intercepts, total effects, performances, scores) and the PLS estimates of
 * the rescaled data; on the drawn model importance and performance of the constructs and
 * indicators, the rescaled paths and weights.
 */
public class IpaReport extends AbstractAlgorithmReport<ModelSubset, IpaResult> {

	public IpaReport(AnalysisOptions data, ModelSubset model, IpaResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.IPA, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		IpaResult r = options;
		String target = r.getTarget().getCaption();
		SectionBuilder maps = beginSection(report, Owner.ALGORITHM, Messages.IpaAlgorithm_importance_performance_map);
		Matrix<String, String> constructs = map(r.getConstructs(), r.getConstructImportance(), r.getConstructPerformance(),
				Messages.IpaAlgorithm_importance_performance_map_x_constructs.withParameters(target));
		Matrix<String, String> indicators = map(r.getIndicators(), r.getIndicatorImportance(), r.getIndicatorPerformance(),
				Messages.IpaAlgorithm_importance_performance_map_x_indicators.withParameters(target));
		for (Matrix<String, String> table : List.of(constructs, indicators)) {
			// the map: each element a point (importance, performance), named in the legend
			maps.addMatrix(table).addChart(chart(table.getNameKey().translation(), table.getColumnHeader(0), table.getColumnHeader(1),
					IntStream.range(0, table.rows()).mapToObj(i -> plot("SCATTER", table.getRowHeader(i), new double[] { table.get(i, 0) },
							new double[] { table.get(i, 1) })).toArray(StoredChartPlot[]::new)));
		}
		for (int column = 0; column < 2; column++) {
			ITranslationKey label = column == 0 ? Messages.IpaAlgorithm_importance_total_effects : Messages.IpaAlgorithm_performance;
			report.decorateNodes(DecoratorType.CONSTRUCT, label, constructs.subMatrixByColumn(column), null);
			report.decorateNodes(DecoratorType.INDICATOR, label, indicators.subMatrixByColumn(column), null);
		}
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getPaths(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.IpaAlgorithm_rescaled_outer_weights, r.getRescaledWeights(), null);

		SectionBuilder rescaled = beginSection(report, Owner.ALGORITHM, Messages.IpaAlgorithm_rescaled);
		add(rescaled, r.getRescaledWeights(), Messages.IpaAlgorithm_rescaled_outer_weights);
		add(rescaled, r.getPaths(), Messages.ReportCommons_path_coefficients);
		add(rescaled, r.getIntercepts(), Messages.IpaAlgorithm_intercepts);
		add(rescaled, r.getTotalEffects(), Messages.IpaAlgorithm_importance_total_effects);
		add(rescaled, MatrixOps.summarize(r.getScores(), data).subMatrixByRow(0), Messages.IpaAlgorithm_lv_performances);
		add(rescaled, MatrixOps.summarize(r.getRescaledData(), data).subMatrixByRow(0), Messages.IpaAlgorithm_mv_performances);
		add(rescaled, r.getScores(), Messages.IpaAlgorithm_rescaled_lv_scores);
		add(rescaled, r.getRescaledData(), Messages.IpaAlgorithm_rescaled_mv_scores);

		SectionBuilder original = beginSection(report, Owner.ALGORITHM, Messages.IpaAlgorithm_original);
		add(original, r.getPls().getOuterWeights(), Messages.IpaAlgorithm_original_outer_weights);
		add(original, r.getPls().getPathCoefficients(), Messages.IpaAlgorithm_original_path_coefficients);
		add(original, r.getPls().getTotalEffects(), Messages.IpaAlgorithm_original_total_effects);
	}

	/** Rows: the map's elements; columns: importance (total effect on the target) and performance. */
	private static Matrix<String, String> map(List<?> elements, List<Double> importance, List<Double> performance, ITranslationKey title) {
		Matrix<String, String> table = new Matrix<>(elements.stream().map(Object::toString).toList(),
				List.of(Texts.of(Messages.IpaAlgorithm_importance_total_effects), Texts.of(Messages.IpaAlgorithm_performance)));
		IntStream.range(0, elements.size()).forEach(i -> {
			table.set(i, 0, importance.get(i));
			table.set(i, 1, performance.get(i));
		});
		table.setNameKey(title);
		return table;
	}
}
