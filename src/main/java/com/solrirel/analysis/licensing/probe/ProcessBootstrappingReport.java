package com.solrirel.analysis.licensing.probe;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmReport;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmResult;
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
import com.solrirel.math.matrix.BootstrapMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.statistics.BootstrapStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of PROCESS bootstrapping: per kind of estimate a table of the evaluated parameters
 * with original estimate, sample mean, standard deviation, t and p value; the confidence intervals; the samples'
 * estimates when the settings ask for them; on the drawn model the paths' coefficients with their p
 * values, their sample means and p values (on a moderating connection the interaction's, too).
 */
public class ProcessBootstrappingReport extends AbstractAlgorithmReport<ProcessAlgorithmData, ProcessBootstrappingOutput> {

	private final ProcessAlgorithmResult original;

	public ProcessBootstrappingReport(AnalysisOptions data, ProcessAlgorithmData model, ProcessBootstrappingOutput output,
			ModelFileSettings settings, ProcessAlgorithmResult original) {
		super(AlgorithmPlugin.PROCESS_BOOTSTRAPPING, data, model, output, settings);
		this.original = original;
	}

	private record Kind(ITranslationKey title, Matrix<?, ?> estimate, Matrix<?, ?> means, Matrix<?, ?> t, Matrix<?, ?> p,
			Matrix<String, String> intervals, BootstrapMatrix<?, ?> samples, boolean listed) {

		Kind(ITranslationKey title, Matrix<?, ?> estimate, Matrix<?, ?> means, Matrix<?, ?> t, Matrix<?, ?> p,
				Matrix<String, String> intervals, BootstrapMatrix<?, ?> samples) {
			this(title, estimate, means, t, p, intervals, samples, true);
		}
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		ProcessBootstrappingOutput o = options;
		List<Kind> kinds = new ArrayList<>();
		kinds.add(new Kind(Messages.ReportCommons_path_coefficients, original.getInnerWeights(), o.getInnerWeightsMeans(),
				o.getInnerWeightsTValues(), o.getInnerWeightsPValues(), o.getInnerWeightsConfidenceIntervals(), o.getInnerWeightsSamples()));
		kinds.add(new Kind(ProcessAlgorithmReport.INTERACTION_TERMS, original.getInteractionWeights(), o.getInteractionWeightsMeans(),
				o.getInteractionWeightsTValues(), o.getInteractionWeightsPValues(), o.getInteractionWeightsConfidenceIntervals(),
				o.getInteractionWeightsSamples()));
		kinds.add(new Kind(Messages.ProcessAlgorithm_control_variables, original.getControlWeights(), o.getControlWeightsMeans(),
				o.getControlWeightsTValues(), o.getControlWeightsPValues(), o.getControlWeightsConfidenceIntervals(), o.getControlWeightsSamples()));
		kinds.add(new Kind(Messages.ReportCommons_total_indirect_effects, original.getTotalIndirectEffects(), o.getTotalIndirectEffectsMeans(),
				o.getTotalIndirectEffectsTValues(), o.getTotalIndirectEffectsPValues(), o.getTotalIndirectEffectsConfidenceIntervals(),
				o.getTotalIndirectEffectsSamples()));
		kinds.add(new Kind(Messages.ReportCommons_specific_indirect_effects, original.getSpecificIndirectEffects(),
				o.getSpecificIndirectEffectsMeans(), o.getSpecificIndirectEffectsTValues(), o.getSpecificIndirectEffectsPValues(),
				o.getSpecificIndirectEffectsConfidenceIntervals(), o.getSpecificIndirectEffectsSamples()));
		kinds.add(new Kind(Messages.ReportCommons_total_effects, original.getTotalEffects(), o.getTotalEffectsMeans(), o.getTotalEffectsTValues(),
				o.getTotalEffectsPValues(), o.getTotalEffectsConfidenceIntervals(), o.getTotalEffectsSamples()));
		kinds.add(new Kind(Messages.ProcessAlgorithm_conditional_direct_effects, original.getConditionalDirectEffects(),
				o.getConditionalDirectEffectsMeans(), o.getConditionalDirectEffectsTValues(), o.getConditionalDirectEffectsPValues(),
				o.getConditionalDirectEffectsConfidenceIntervals(), o.getConditionalDirectEffectsSamples()));
		kinds.add(new Kind(Messages.ProcessAlgorithm_conditional_indirect_effects, original.getConditionalIndirectEffects(),
				o.getConditionalIndirectEffectsMeans(), o.getConditionalIndirectEffectsTValues(), o.getConditionalIndirectEffectsPValues(),
				o.getConditionalIndirectEffectsConfidenceIntervals(), o.getConditionalIndirectEffectsSamples()));
		kinds.add(new Kind(Messages.MultipleRegressionAlgorithm_intercept, original.getIntercepts(), o.getInterceptsMeans(),
				o.getInterceptsTValues(), o.getInterceptsPValues(), o.getInterceptsConfidenceIntervals(), o.getInterceptsSamples()));
		kinds.add(new Kind(Messages.ReportCommons_r_square, original.getRSquare(), o.getRSquareMeans(), o.getRSquareTValues(),
				o.getRSquarePValues(), o.getRSquareConfidenceIntervals(), o.getRSquareSamples(), false));
		kinds.add(new Kind(Messages.PlsAlgorithm_r_square_adjusted, original.getRSquareAdjusted(), o.getRSquareAdjustedMeans(),
				o.getRSquareAdjustedTValues(), o.getRSquareAdjustedPValues(), o.getRSquareAdjustedConfidenceIntervals(),
				o.getRSquareAdjustedSamples(), false));
		kinds.add(new Kind(Messages.PlsAlgorithm_f_square, original.getFSquare(), o.getFSquareMeans(), o.getFSquareTValues(),
				o.getFSquarePValues(), o.getFSquareConfidenceIntervals(), o.getFSquareSamples(), false));
		kinds.removeIf(k -> k.means() == null || k.intervals() == null || k.intervals().rows() == 0);

		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		kinds.forEach(k -> results.addMatrix(named(statistics(k), k.title())));
		int failed = modelFileSettings.getProcessBootstrappingAlgorithmSettings().getSamples() - o.getInnerWeightsSamples().getSampleValues().length;
		if (failed > 0) {
			SettingsToStringBuilder line = new SettingsToStringBuilder(Messages.BootstrappingAlgorithm_samples.translation());
			line.addLine(Messages.BootstrappingAlgorithm_x_samples_failed.withParameters(failed).translation(), failed);
			results.addMatrix(line.create());
		}
		SectionBuilder intervals = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_confidence_intervals);
		kinds.forEach(k -> intervals.addMatrix(named(k.intervals(), k.title())));
		if (modelFileSettings.getProcessBootstrappingAlgorithmSettings().isResultsPerSample()) {
			SectionBuilder samples = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_samples);
			kinds.stream().filter(Kind::listed).forEach(k -> samples.addMatrix(named(k.samples().toTable(null), k.title())));
		}
		// a moderating connection: the interaction's values, then (below) its moderator's own path
		Matrix<?, ?> interactionPValues = ProcessAlgorithmReport.moderated(model, o.getInteractionWeightsPValues());
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients,
				ProcessAlgorithmReport.moderated(model, original.getInteractionWeights()), interactionPValues);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, o.getDecorationOriginalValues(),
				o.getDecorationPValues());
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_sample_mean,
				ProcessAlgorithmReport.moderated(model, o.getInteractionWeightsMeans()), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_sample_mean, o.getDecorationValues(), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_p_values, interactionPValues, null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_p_values, o.getDecorationPValues(), null);
	}

	/** The evaluated parameters (mean not NaN) x (original, mean, standard deviation, t, p). */
	private static Matrix<String, String> statistics(Kind k) {
		List<String> labels = new ArrayList<>();
		List<double[]> rows = new ArrayList<>();
		for (int i = 0; i < k.means().rows(); i++) {
			for (int j = 0; j < k.means().columns(); j++) {
				if (!Double.isNaN(k.means().get(i, j))) {
					labels.add(label(k.means(), i, j));
					rows.add(new double[] { k.estimate().get(i, j), k.means().get(i, j), BootstrapStatistics.standardDeviation(k.samples().values(i, j)),
							k.t().get(i, j), k.p().get(i, j) });
				}
			}
		}
		Matrix<String, String> table = new Matrix<>(labels, List.of(text(Messages.BootstrappingAlgorithm_original_sample),
				text(Messages.BootstrappingAlgorithm_sample_mean), text(Messages.BootstrappingAlgorithm_standard_deviation),
				text(Messages.BootstrappingAlgorithm_t_statistics),
				text(Messages.BootstrappingAlgorithm_p_values)));
		for (int r = 0; r < rows.size(); r++) {
			table.setRow(r, rows.get(r));
		}
		return table;
	}

	private static String label(Matrix<?, ?> m, int row, int column) {
		if (m.columns() == 1) {
			return String.valueOf(m.getRowHeader(row));
		}
		boolean condition = m.getRowHeader(row) instanceof String && !(m.getColumnHeader(column) instanceof String);
		return m.getRowHeader(row) + (condition ? ": " : " -> ") + m.getColumnHeader(column);
	}

	private static Matrix<String, String> named(Matrix<String, String> matrix, ITranslationKey title) {
		Matrix<String, String> named = matrix.copy2();
		named.setNameKey(title);
		return named;
	}

	private static String text(Messages key) {
		return key.translation() != null ? key.translation() : key.name();
	}
}
