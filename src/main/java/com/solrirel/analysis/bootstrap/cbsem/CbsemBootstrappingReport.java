package com.solrirel.analysis.bootstrap.cbsem;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.activation.remote.check.CbsemBasicReport;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.NameLists;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.util.PathModelStatistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * The report of a CB-SEM bootstrapping: per block the original estimates with the samples' mean,
 * standard error and t value, and with the p value and confidence interval (t with samples - 1
 * degrees of freedom, halved for a one-tailed test); quality criteria with mean, bias and p value;
 * on the drawn model the samples' means with their p values.
 */
public class CbsemBootstrappingReport extends AbstractAlgorithmReport<CbsemAnalysis, BootstrapResult> {

	private final ChinResultAmountEnum amount;
	private final boolean samplesFailed;
	/** The blocks' tables by their (first) title. */
	private final Map<ITranslationKey, Matrix<String, String>> tables = new HashMap<>();

	public CbsemBootstrappingReport(AlgorithmPlugin plugin, AnalysisOptions data, CbsemAnalysis analysis, BootstrapResult result,
			ModelFileSettings settings, CbsemSample originalSample, ChinResultAmountEnum amount, boolean samplesFailed) {
		super(plugin, data, analysis, result, settings);
		this.amount = amount;
		this.samplesFailed = samplesFailed;
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		BootstrapResult r = options;
		SectionBuilder paths = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		if (samplesFailed) {
			paths.addMatrix(named(new Matrix<>(List.of(), List.of(text(Messages.GlobalWarning_cbsem_bootstrapping_samples_failed))),
					Messages.GlobalWarning_cbsem_bootstrapping_samples_failed));
		}
		block(paths, r.getInnerWeights(), r.getInnerWeightsMean(), r.getInnerWeightsStdError(), r.getInnerWeightsConfidenceInterval(),
				Messages.CbsemBootstrapping_unstandardized_path_coefficients_and_t_values, Messages.CbsemBootstrapping_unstandardized_path_coefficients_and_p_values);
		block(paths, r.getInnerPaths(), r.getInnerPathsMean(), r.getInnerPathsStdError(), r.getInnerPathsConfidenceInterval(),
				Messages.CbsemBootstrapping_standardized_path_coefficients_and_t_values, Messages.CbsemBootstrapping_standardized_path_coefficients_and_p_values);
		block(paths, r.getTotalEffects(), r.getTotalEffectsMean(), r.getTotalEffectsStdError(), r.getTotalEffectsConfidenceInterval(),
				Messages.CbsemBootstrapping_unstandardized_inner_model_t_values, Messages.CbsemBootstrapping_unstandardized_inner_model_p_values);
		block(paths, r.getTotalEffectsTarget(), r.getTotalEffectsTargetMean(), r.getTotalEffectsTargetStdError(),
				r.getTotalEffectsTargetConfidenceInterval(), Messages.CbsemBootstrapping_standardized_inner_model_t_values,
				Messages.CbsemBootstrapping_standardized_inner_model_p_values);
		block(paths, r.getIndirectEffects(), r.getIndirectEffectsMean(), r.getIndirectEffectsStdError(), r.getIndirectEffectsConfidenceInterval(),
				Messages.ReportCommons_total_indirect_effects, null);
		block(paths, r.getIndirectEffectsTarget(), r.getIndirectEffectsTargetMean(), r.getIndirectEffectsTargetStdError(),
				r.getIndirectEffectsTargetConfidenceInterval(), Messages.CbsemBasicAlgorithm_total_indirect_effects_stand, null);
		criterion(paths, r.getSpecificIndirectEffects(), r.getSpecificIndirectEffectsMean(), r.getSpecificIndirectEffectsBias(),
				r.getSpecificIndirectEffectsPValue(), Messages.ReportCommons_specific_indirect_effects);
		criterion(paths, r.getSpecificEffectsTarget(), r.getSpecificEffectsTargetMean(), r.getSpecificEffectsTargetBias(),
				r.getSpecificEffectsTargetPValue(), Messages.CbsemBasicAlgorithm_specific_indirect_effects_stand);

		SectionBuilder outer = beginSection(report, Owner.ALGORITHM, Messages.Report_outer_model);
		block(outer, r.getOuterLoadings(), r.getOuterLoadingsMean(), r.getOuterLoadingsStdError(), r.getOuterLoadingsConfidenceInterval(),
				Messages.CbsemBootstrapping_unstandardized_outer_model_and_t_values, Messages.CbsemBootstrapping_unstandardized_outer_model_and_p_values);
		block(outer, r.getOuterLoadingsTarget(), r.getOuterLoadingsTargetMean(), r.getOuterLoadingsTargetStdError(),
				r.getOuterLoadingsTargetConfidenceInterval(), Messages.CbsemBootstrapping_standardized_outer_model_and_t_values,
				Messages.CbsemBootstrapping_standardized_outer_model_and_p_values);
		block(outer, r.getOuterWeights(), r.getOuterWeightsMean(), r.getOuterWeightsStdError(), r.getOuterWeightsConfidenceInterval(),
				Messages.CbsemBootstrapping_unstandardized_outer_model_t_values, Messages.CbsemBootstrapping_unstandardized_outer_model_p_values);
		block(outer, r.getOuterWeightsTarget(), r.getOuterWeightsTargetMean(), r.getOuterWeightsTargetStdError(),
				r.getOuterWeightsTargetConfidenceInterval(), Messages.CbsemBootstrapping_standardized_outer_model_t_values,
				Messages.CbsemBootstrapping_standardized_outer_model_p_values);

		if (amount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
			SectionBuilder quality = beginSection(report, Owner.ALGORITHM, Messages.Report_quality_criteria);
			criterion(quality, r.getRSquared(), r.getRSquaredMean(), r.getRSquaredBias(), r.getRSquaredPValue(), Messages.ReportCommons_r_square);
			criterion(quality, r.getAverageVarianceExtracted(), r.getAverageVarianceExtractedMean(), r.getAverageVarianceExtractedBias(),
					r.getAverageVarianceExtractedPValue(), Messages.ReportCommons_average_variance_extracted_ave);
			criterion(quality, r.getCompositeReliability(), r.getCompositeReliabilityMean(), r.getCompositeReliabilityBias(),
					r.getCompositeReliabilityPValue(), Messages.ReportCommons_composite_reliability);
			criterion(quality, r.getCronbachsAlpha(), r.getCronbachsAlphaMean(), r.getCronbachsAlphaBias(), r.getCronbachsAlphaPValue(),
					Messages.ReportCommons_cronbachs_alpha);
			block(quality, r.getHtmtMatrix(), r.getHtmtMatrixMean(), r.getHtmtMatrixStdError(), r.getHtmtMatrixConfidenceInterval(),
					Messages.PlsAlgorithm_heterotrait_monotrait_ratio_htmt, null);
			block(quality, r.getLvCovariance(), r.getLvCovarianceMean(), r.getLvCovarianceStdError(), r.getLvCovarianceConfidenceInterval(),
					Messages.CbsemBootstrapping_unstandardized_covariances_and_t_values, Messages.CbsemBootstrapping_unstandardized_covariances_and_p_values);
			block(quality, r.getLvCorrelation(), r.getLvCorrelationMean(), r.getLvCorrelationStdError(), r.getLvCorrelationConfidenceInterval(),
					Messages.CbsemBootstrapping_standardized_correlations_and_t_values, Messages.CbsemBootstrapping_standardized_correlations_and_p_values);
			block(quality, r.getMeasurementModelCovariances(), r.getMeasurementModelCovariancesMean(), r.getMeasurementModelCovariancesStdError(),
					r.getMeasurementModelCovariancesConfidenceInterval(), Messages.CbsemBootstrapping_measurement_model_error_covariances, null);
			block(quality, r.getMeasurementModelCorrelations(), r.getMeasurementModelCorrelationsMean(), r.getMeasurementModelCorrelationsStdError(),
					r.getMeasurementModelCorrelationsConfidenceInterval(), Messages.CbsemBootstrapping_measurement_model_error_correlations, null);
			block(quality, r.getStructuralModelCovariances(), r.getStructuralModelCovariancesMean(), r.getStructuralModelCovariancesStdError(),
					r.getStructuralModelCovariancesConfidenceInterval(), Messages.CbsemBootstrapping_structural_model_error_covariances, null);
			block(quality, r.getStructuralModelCorrelations(), r.getStructuralModelCorrelationsMean(), r.getStructuralModelCorrelationsStdError(),
					r.getStructuralModelCorrelationsConfidenceInterval(), Messages.CbsemBootstrapping_structural_model_error_correlations, null);
		}

		// on the drawn model the samples' means with their p values; Ψ from the construct covariances (of the exogenous
		// constructs) and the structural model's error covariances
		PathModel m = model.getModel();
		List<?> lvs = m.getLatentVariables(), mvs = m.getManifestVariables();
		for (boolean standardized : new boolean[] { false, true }) {
			Function<Integer, Function<ParameterType, Matrix<?, ?>>> column = c -> type -> switch (type) {
			case BETA -> cells(c, lvs, lvs, false, standardized ? Messages.CbsemBootstrapping_standardized_path_coefficients_and_t_values
					: Messages.CbsemBootstrapping_unstandardized_path_coefficients_and_t_values);
			case LAMBDA -> cells(c, mvs, lvs, false, standardized ? Messages.CbsemBootstrapping_standardized_outer_model_and_t_values
					: Messages.CbsemBootstrapping_unstandardized_outer_model_and_t_values);
			case PSI -> cells(c, lvs, lvs, true, standardized ? Messages.CbsemBootstrapping_standardized_correlations_and_t_values
					: Messages.CbsemBootstrapping_unstandardized_covariances_and_t_values, standardized
							? Messages.CbsemBootstrapping_structural_model_error_correlations : Messages.CbsemBootstrapping_structural_model_error_covariances);
			default -> cells(c, mvs, mvs, true, standardized ? Messages.CbsemBootstrapping_measurement_model_error_correlations
					: Messages.CbsemBootstrapping_measurement_model_error_covariances);
			};
			CbsemBasicReport.decorate(report, m, standardized, column.apply(1), column.apply(4));
		}
		List<?> r2 = List.of(text(Messages.ReportCommons_r_square));
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, cells(1, lvs, r2, false, Messages.ReportCommons_r_square),
				cells(3, lvs, r2, false, Messages.ReportCommons_r_square));
	}

	/**
	 * A column of the titled tables (cells "row -> column", a later table's over an earlier one's,
	 * also mirrored where symmetric) as a rows x columns matrix, NaN where they have no cell.
	 */
	private Matrix<String, String> cells(int column, List<?> rows, List<?> columns, boolean symmetric, ITranslationKey... titles) {
		List<String> r = NameLists.latentNames(rows), c = NameLists.latentNames(columns);
		Matrix<String, String> result = new Matrix<>(r, c, Double.NaN);
		for (ITranslationKey title : titles) {
			Matrix<String, String> table = tables.get(title);
			for (int k = 0; table != null && k < table.rows(); k++) {
				String[] cell = table.getRowHeader(k).split(" -> ");
				// a one-column table's rows name the row alone
				int i = r.indexOf(cell[0]), j = cell.length > 1 ? c.indexOf(cell[1]) : 0;
				if (i >= 0 && j >= 0) {
					result.set(i, j, table.get(k, column));
					result.set(symmetric ? j : i, symmetric ? i : j, table.get(k, column));
				}
			}
		}
		return result;
	}

	/**
	 * The cells' original values, mean, standard error and t value (titled tTitle) and original, p
	 * value and interval (pTitle); both in one table when pTitle is null.
	 */
	private void block(SectionBuilder section, Matrix<String, String> original, Matrix<String, String> mean, Matrix<String, String> error,
			Matrix<String, String> interval, ITranslationKey tTitle, ITranslationKey pTitle) {
		if (original == null || original.rows() == 0) {
			return;
		}
		CbsemBootstrappingAlgorithmSettings s = modelFileSettings.getCbsemBootstrappingAlgorithmSettings();
		TDistribution t = new TDistribution(Math.max(1, s.getSamples() - 1));
		List<String> rows = original.getRowHeaders();
		Matrix<String, String> all = new Matrix<>(rows, List.of(text(Messages.BootstrappingAlgorithm_original_sample),
				text(Messages.BootstrappingAlgorithm_sample_mean), text(Messages.BootstrappingAlgorithm_standard_deviation),
				text(Messages.BootstrappingAlgorithm_t_statistics), text(Messages.BootstrappingAlgorithm_p_values),
				interval.getColumnHeader(0), interval.getColumnHeader(1)));
		for (int i = 0; i < rows.size(); i++) {
			// a fixed parameter (no spread) has no t and p value
			double statistic = error.get(i, 0) > 0 ? Math.abs(original.get(i, 0)) / error.get(i, 0) : Double.NaN;
			all.setRow(i, new double[] { original.get(i, 0), mean.get(i, 0), error.get(i, 0), statistic,
					2 * (1 - t.cumulativeProbability(statistic)) / s.getTestType().getNumber(), interval.get(i, 0), interval.get(i, 1) });
		}
		tables.put(tTitle, all);
		if (pTitle == null) {
			section.addMatrix(named(all, tTitle));
		} else {
			section.addMatrix(named(all.subMatrixByColumns(new int[] { 0, 1, 2, 3 }), tTitle));
			section.addMatrix(named(all.subMatrixByColumns(new int[] { 0, 4, 5, 6 }), pTitle));
		}
	}

	/** The cells' original values with the samples' mean, the bias and the p value. */
	private void criterion(SectionBuilder section, Matrix<String, String> original, Matrix<String, String> mean, Matrix<String, String> bias,
			Matrix<String, String> p, ITranslationKey title) {
		if (original == null || mean.rows() == 0) {
			return;
		}
		Matrix<String, String> all = new Matrix<>(mean.getRowHeaders(), List.of(text(Messages.BootstrappingAlgorithm_original_sample),
				text(Messages.BootstrappingAlgorithm_sample_mean), text(Messages.BootstrappingAlgorithm_bias), text(Messages.BootstrappingAlgorithm_p_values)));
		for (int i = 0; i < mean.rows(); i++) {
			all.setRow(i, new double[] { original.get(original.getRowIndex(mean.getRowHeader(i)), 0), mean.get(i, 0), bias.get(i, 0), p.get(i, 0) });
		}
		tables.put(title, all);
		section.addMatrix(named(all, title));
	}

	private static Matrix<String, String> named(Matrix<String, String> matrix, ITranslationKey title) {
		matrix.setNameKey(title);
		return matrix;
	}

	private static String text(ITranslationKey key) {
		return PathModelStatistics.text(key);
	}
}
