package com.solrirel.analysis.activation.remote;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.activation.util.ModelState;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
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
 * The report of GSCA bootstrapping: per result group one table of the original estimate, the
 * samples' mean, standard error and confidence interval (or t and p values; the path coefficients
 * with both); a note when samples could not be estimated; on the drawn model paths with their p
 * values, p values, weights or loadings.
 */
public class GscaBootstrappingReport extends AbstractAlgorithmReport<ModelAccessor, BootstrapResult> {

	private final ModelState originalSample;
	private final boolean samplesSkipped;

	public GscaBootstrappingReport(AnalysisOptions data, ModelAccessor model, BootstrapResult result, ModelFileSettings settings,
			ModelState originalSample, boolean samplesSkipped) {
		super(AlgorithmPlugin.GSCA_BOOTSTRAPPING, data, model, result, settings);
		this.originalSample = originalSample;
		this.samplesSkipped = samplesSkipped;
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		BootstrapResult r = options;
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		add(results, Messages.ReportCommons_path_coefficients, r.getInnerOriginal(), r.getInnerMean(), r.getInnerStdError(), r.getInnerTStatistic(),
				r.getInnerPValue(), r.getInnerConfidence());
		add(results, Messages.ReportCommons_total_indirect_effects, r.getIndirectOriginal(), r.getIndirectMean(), r.getIndirectStdError(),
				r.getIndirectConfidence());
		add(results, Messages.ReportCommons_specific_indirect_effects, r.getSpecificOriginal(), r.getSpecificMean(), r.getSpecificTStatistic(),
				r.getSpecificPValue());
		add(results, Messages.ReportCommons_total_effects, r.getTotalOriginal(), r.getTotalMean(), r.getTotalStdError(), r.getTotalConfidence());
		add(results, Messages.ReportCommons_outer_loadings, r.getLoadingsOriginal(), r.getLoadingsMean(), r.getLoadingsStdError(),
				r.getLoadingsConfidence());
		add(results, Messages.ReportCommons_outer_weights, r.getWeightsOriginal(), r.getWeightsMean(), r.getWeightsStdError(),
				r.getWeightsConfidence());
		add(results, Messages.ReportCommons_r_square, r.getRSquareOriginal(), r.getRSquareMean(), r.getRSquareTStatistic(), r.getRSquarePValue());
		add(results, Messages.PlsAlgorithm_r_square_adjusted, r.getRSquareCorrectedOriginal(), r.getRSquareCorrectedMean(), r.getRSquareCorrectedTStatistic(),
				r.getRSquareCorrectedPValue());
		add(results, Messages.PlsAlgorithm_f_square, r.getFSquareOriginal(), r.getFSquareMean(), r.getFSquareStdError(), r.getFSquareConfidence());
		add(results, Messages.ReportCommons_average_variance_extracted_ave, r.getAveOriginal(), r.getAveMean(), r.getAveTStatistic(), r.getAvePValue());
		add(results, Messages.ReportCommons_composite_reliability, r.getCompRelOriginal(), r.getCompRelMean(), r.getCompRelTStatistic(), r.getCompRelPValue());
		add(results, Messages.ReportCommons_cronbachs_alpha, r.getCronbachOriginal(), r.getCronbachMean(), r.getCronbachTStatistic(), r.getCronbachPValue());
		add(results, Messages.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, r.getHtmtOriginal(), r.getHtmtMean(), r.getHtmtStdError(),
				r.getHtmtConfidence());
		add(results, Messages.PlsAlgorithm_latent_variable_correlations, r.getLvCorrOriginal(), r.getLvCorrMean(), r.getLvCorrStdError(),
				r.getLvCorrConfidence());
		add(results, Messages.ReportCommons_congruence_coefficient, r.getCongruenceOriginal(), r.getCongruenceMean(),
				r.getCongruenceStdError(), r.getCongruenceConfidence());
		if (samplesSkipped) {
			SettingsToStringBuilder failed = new SettingsToStringBuilder(Messages.BootstrappingAlgorithm_samples.translation());
			failed.addLine(Messages.GscaBootstrappingAlgorithm_samples_skipped.translation(), Messages.common_yes.translation());
			results.addMatrix(failed.create());
		}
		SectionBuilder model = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		add(model, Messages.ReportCommons_path_coefficients, originalSample.getPathCoefficients());
		add(model, Messages.ReportCommons_outer_weights_loadings, r.getDataSettings());

		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getInnerWeightsRaw(), r.getInnerWeightsMatrix());
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_p_values, r.getInnerWeightsMatrix(), null);
		report.decorateConnections(DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_weights_loadings, r.getDataSettings(), null);
	}

	/** The group's tables side by side (they share their rows); missing ones are left out. */
	private static void add(SectionBuilder section, ITranslationKey title, Matrix<?, ?>... parts) {
		Matrix<Object, Object> joined = null;
		for (Matrix<?, ?> part : parts) {
			if (part != null && part.rows() > 0) {
				@SuppressWarnings("unchecked")
				Matrix<Object, Object> table = (Matrix<Object, Object>) part.copy2();
				joined = joined == null ? table : joined.appendColumns(table);
			}
		}
		if (joined != null) {
			joined.setNameKey(title);
			section.addMatrix(joined);
		}
	}
}
