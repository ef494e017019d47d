package com.solrirel.analysis.fimix.integrity;

import static com.solrirel.licensecheck.ReportSections.beginSection;
import static com.solrirel.licensecheck.ReportSections.chart;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.report.StoredCategoryPoint;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.Matrix;

import java.util.List;
import java.util.stream.IntStream;

/**
 * The report of a PLS estimation: the final results (paths, effects, weights, loadings, R², f²),
 * the quality criteria (AVE, reliabilities with consistent PLS's rho_A chart, fit), the iteration
 * history and the scores; on the drawn model path coefficients and f², loadings and weights, R² and AVE.
 */
public class BootstrapAlgorithm extends AbstractAlgorithmReport<ModelSubset, PlsResult> {

	public BootstrapAlgorithm(AlgorithmPlugin plugin, AnalysisOptions data, ModelSubset model, PlsResult result, ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		PlsResult r = options;
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		add(results, r.getPathCoefficients(), Messages.ReportCommons_path_coefficients);
		if (r.getTotalEffects() != null) {
			add(results, MatrixOps.indirectEffects(r.getTotalEffects(), r.getPathCoefficients()), Messages.ReportCommons_total_indirect_effects);
			add(results, r.getTotalEffects(), Messages.ReportCommons_total_effects);
		}
		add(results, r.getOuterLoadings() != null ? r.getOuterLoadings() : r.getLoadings(), Messages.ReportCommons_outer_loadings);
		add(results, r.getStandardization().isStandardized() ? r.getOuterWeights() : r.getTransformedWeights(), Messages.ReportCommons_outer_weights);
		add(results, r.getLatentCovariance(), Messages.PlsAlgorithm_latent_variable_correlations);
		add(results, r.getR2(), Messages.ReportCommons_r_square);
		add(results, r.getEffectSizes(), Messages.PlsAlgorithm_f_square);
		add(results, r.getInnerStdErrors(), Messages.Report_inner_model);
		add(results, r.getOuterStdErrors(), Messages.Report_outer_model);

		SectionBuilder quality = beginSection(report, Owner.ALGORITHM, Messages.Report_quality_criteria);
		add(quality, r.getAverageVariance(), Messages.ReportCommons_average_variance_extracted_ave);
		add(quality, r.getRhoA(), Messages.PlscAlgorithm_rho_a);
		if (r.getRhoA() != null) {
			// consistent PLS: rho_A of each construct as a bar
			StoredChartPlot bars = new StoredChartPlot();
			bars.setType("BAR");
			bars.setLegendLabel(Texts.of(Messages.PlscAlgorithm_rho_a));
			bars.setCategoryPoints(IntStream.range(0, r.getRhoA().columns()).filter(j -> !Double.isNaN(r.getRhoA().get(0, j))).mapToObj(j -> {
				StoredCategoryPoint point = new StoredCategoryPoint();
				point.setX(ElementLabels.toLabel(r.getRhoA().getColumnHeader(j)));
				point.setY(r.getRhoA().get(0, j));
				return point;
			}).toArray(StoredCategoryPoint[]::new));
			quality.addChart(chart(Texts.of(Messages.PlscAlgorithm_rho_a_chart), null, Texts.of(Messages.PlscAlgorithm_rho_a), bars));
		}
		add(quality, r.getCompositeReliability(), Messages.ReportCommons_composite_reliability);
		add(quality, r.getCronbachsAlpha(), Messages.PlsAlgorithm_cronbachs_alpha_chart);
		add(quality, r.getCrossLoadings(), Messages.PlsAlgorithm_cross_loadings);
		if (r.getSrmr() != null) {
			add(quality, new Matrix<>(List.of(Texts.of(Messages.PlsAlgorithm_srmr)), List.of(Texts.of(Messages.LogisticRegressionAlgorithm_value)),
					new double[] { r.getSrmr() }), Messages.PlsAlgorithm_model_fit);
		}

		SectionBuilder interim = beginSection(report, Owner.ALGORITHM, Messages.Report_interim_results);
		add(interim, r.getHistory(), Messages.PlsAlgorithm_iteration);
		add(interim, r.getWeights(), Messages.ReportCommons_latent_variable_scores);
		decorate(report, r);
	}

	/** Path coefficients and f², loadings and weights, R² and AVE of a PLS estimate on the drawn model. */
	public static void decorate(AlgorithmReport report, PlsResult r) {
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getPathCoefficients(), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.PlsAlgorithm_f_square, r.getEffectSizes(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_loadings,
				r.getOuterLoadings() != null ? r.getOuterLoadings() : r.getLoadings(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_weights,
				r.getStandardization().isStandardized() ? r.getOuterWeights() : r.getTransformedWeights(), null);
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, r.getR2(), null);
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_average_variance_extracted_ave, r.getAverageVariance(), null);
	}

	/** Adds a copy of the matrix, titled, to the section (nothing for null). */
	public static void add(SectionBuilder section, Matrix<?, ?> matrix, ITranslationKey title) {
		if (matrix != null) {
			Matrix<?, ?> named = matrix.copy2();
			named.setNameKey(title);
			section.addMatrix(named);
		}
	}
}
