package com.solrirel.analysis.activation.util;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

/**
 * The report of a GSCA estimation: the final results (paths, effects, weights, loadings, R², f²),
 * the quality criteria (reliabilities, Fornell-Larcker, VIF, FIT, AFIT, GFI, SRMR) and the
 * interim results (correlations, scores, descriptives); on the drawn model paths, loadings, weights
 * and R².
 */
public class GscaBasicAlgorithmReport extends AbstractAlgorithmReport<ModelAccessor, ModelState> {

	public GscaBasicAlgorithmReport(AnalysisOptions data, ModelAccessor model, ModelState result, ModelFileSettings settings) {
		super(AlgorithmPlugin.GSCA_BASIC, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		ModelState r = options;
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		add(results, r.getPathCoefficients(), Messages.ReportCommons_path_coefficients);
		add(results, r.getIndirectEffects(), Messages.ReportCommons_total_indirect_effects);
		add(results, r.specificPairs(), Messages.ReportCommons_specific_indirect_effects);
		add(results, r.getTotalEffects(), Messages.ReportCommons_total_effects);
		add(results, r.getOuterLoadings() != null ? r.getOuterLoadings() : r.getIndicatorLoadings(), Messages.ReportCommons_outer_loadings);
		add(results, r.getLoadings(), Messages.ReportCommons_outer_weights);
		add(results, r.getLatentCorrelations(), Messages.PlsAlgorithm_latent_variable_correlations);
		add(results, r.getExplainedVariance(), Messages.ReportCommons_r_square);
		add(results, r.getAdjustedExplainedVariance(), Messages.PlsAlgorithm_r_square_adjusted);
		add(results, r.getInnerStatistics(), Messages.GscaBasicAlgorithm_r_square_f_test);
		add(results, r.getEffectSizes(), Messages.PlsAlgorithm_f_square);

		SectionBuilder quality = beginSection(report, Owner.ALGORITHM, Messages.Report_quality_criteria);
		add(quality, r.getConstructReliability(), Messages.ReportCommons_composite_reliability);
		add(quality, r.getMeasurementStatistics(), Messages.ReportCommons_cronbachs_alpha);
		add(quality, r.getValidityMatrix(), Messages.PlsAlgorithm_fornell_larcker_criterion);
		add(quality, r.getOuterScoreStatistics(), Messages.PlsAlgorithm_cross_loadings);
		add(quality, r.getInnerCollinearity(), Messages.ReportCommons_inner_model_vif);
		add(quality, r.getOuterCollinearity(), Messages.ReportCommons_outer_model_vif);
		if (r.getFit() != null) {
			String gfi = Texts.of(Messages.GscaBasicAlgorithm_gfi);
			add(quality, new Matrix<>(List.of(Texts.of(Messages.GscaBasicAlgorithm_fit), Texts.of(Messages.GscaBasicAlgorithm_afit),
					Texts.of(Messages.GscaBasicAlgorithm_fitm), Texts.of(Messages.GscaBasicAlgorithm_fits),
					gfi + " (" + Texts.of(Messages.PlsAlgorithm_saturated_model) + ")", gfi + " (" + Texts.of(Messages.PlsAlgorithm_estimated_model) + ")"),
					List.of(Texts.of(Messages.LogisticRegressionAlgorithm_value)), new double[] { r.getFit(), r.getAdjustedFit(), r.getMeasurementFit(),
							r.getStructuralFit(), r.getSaturatedGoodnessOfFit(), r.getEstimatedGoodnessOfFit() }), Messages.PlsAlgorithm_model_fit);
			add(quality, r.getSaturatedFit(), Messages.PlsAlgorithm_saturated_model);
			add(quality, r.getEstimatedFit(), Messages.PlsAlgorithm_estimated_model);
		}

		SectionBuilder interim = beginSection(report, Owner.ALGORITHM, Messages.Report_interim_results);
		add(interim, r.getIndicatorCorrelations(), Messages.ReportCommons_indicator_data_corellations);
		add(interim, r.getIndicatorDescriptives(), Messages.ReportCommons_descriptives);
		add(interim, r.getScoreDescriptives(), Messages.ReportCommons_construct_means);
		add(interim, r.getConstructScores(), Messages.ReportCommons_latent_variable_scores);

		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getPathCoefficients(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_loadings,
				r.getOuterLoadings() != null ? r.getOuterLoadings() : r.getIndicatorLoadings(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_weights, r.getLoadings(), null);
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, r.getExplainedVariance(), null);
	}

	private static void add(SectionBuilder section, Matrix<?, ?> matrix, ITranslationKey title) {
		if (matrix != null) {
			Matrix<?, ?> named = matrix.copy2();
			named.setNameKey(title);
			section.addMatrix(named);
		}
	}
}
