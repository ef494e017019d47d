package com.solrirel.analysis.activation.util;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of a GSCA estimation: the final results (paths, effects, weights, loadings, R², f²),
 * the quality criteria (reliabilities, Fornell-Larcker, VIF, FIT, AFIT, GFI, SRMR) and the
 * interim results (correlations, scores, descriptives).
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
			SettingsToStringBuilder fit = new SettingsToStringBuilder(Messages.PlsAlgorithm_model_fit.translation());
			fit.addLine(Messages.GscaBasicAlgorithm_fit.translation(), r.getFit());
			fit.addLine(Messages.GscaBasicAlgorithm_afit.translation(), r.getAdjustedFit());
			fit.addLine(Messages.GscaBasicAlgorithm_fitm.translation(), r.getMeasurementFit());
			fit.addLine(Messages.GscaBasicAlgorithm_fits.translation(), r.getStructuralFit());
			fit.addLine(Messages.GscaBasicAlgorithm_gfi.translation() + " (" + Messages.PlsAlgorithm_saturated_model.translation() + ")",
					r.getSaturatedGoodnessOfFit());
			fit.addLine(Messages.GscaBasicAlgorithm_gfi.translation() + " (" + Messages.PlsAlgorithm_estimated_model.translation() + ")",
					r.getEstimatedGoodnessOfFit());
			quality.addMatrix(fit.create());
			add(quality, r.getSaturatedFit(), Messages.PlsAlgorithm_saturated_model);
			add(quality, r.getEstimatedFit(), Messages.PlsAlgorithm_estimated_model);
		}

		SectionBuilder interim = beginSection(report, Owner.ALGORITHM, Messages.Report_interim_results);
		add(interim, r.getIndicatorCorrelations(), Messages.ReportCommons_indicator_data_corellations);
		add(interim, r.getIndicatorDescriptives(), Messages.ReportCommons_descriptives);
		add(interim, r.getScoreDescriptives(), Messages.ReportCommons_construct_means);
		add(interim, r.getConstructScores(), Messages.ReportCommons_latent_variable_scores);
	}

	private static void add(SectionBuilder section, Matrix<?, ?> matrix, ITranslationKey title) {
		if (matrix != null) {
			Matrix<?, ?> named = matrix.copy2();
			named.setNameKey(title);
			section.addMatrix(named);
		}
	}
}
