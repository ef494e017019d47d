package com.solrirel.analysis.pls.algorithms.fimix;

import static com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm.add;
import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * The report of FIMIX-PLS: per segment its size, path coefficients, R², intercepts and residual
 * variances; the model selection criteria; the cases' membership probabilities and discrete
 * assignment; the lnL development of the kept run and the status of every repetition; the scores;
 * per segment on the drawn model its path coefficients and R².
 */
public class FimixReport extends AbstractAlgorithmReport<ModelSubset, FimixResult> {

	public FimixReport(AnalysisOptions data, ModelSubset model, FimixResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.FIMIX, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		FiniteMixture mixture = options.getMixture();
		FiniteMixture.Fit best = options.getBest();
		RelationMatrix<ILatentVariable> relations = model.getLatentVariableMatrix();
		List<String> segments = segmentLabels(AlgorithmPlugin.FIMIX, best.segments);
		List<String> cases = options.getPls().getWeights().getRowHeaders();
		int[] assignment = options.assignment();

		Matrix<String, String> sizes = new Matrix<>(List.of(Texts.of(Messages.PosAlgorithm_segment_sizes_relative),
				Texts.of(Messages.PosAlgorithm_segment_sizes_total)), segments);
		List<String> paths = new ArrayList<>(), endogenous = new ArrayList<>();
		List<double[]> coefficients = new ArrayList<>();
		for (int k = 0; k < best.segments; k++) {
			final int segment = k;
			sizes.set(0, k, best.shares[k]);
			sizes.set(1, k, IntStream.of(assignment).filter(a -> a == segment).count());
		}
		for (int m = 0; m < mixture.endogenous.length; m++) {
			String target = relations.getColumnHeader(mixture.endogenous[m]).getCaption();
			endogenous.add(target);
			for (int a = 0; a < mixture.predictors[m].length; a++) {
				final int em = m, pa = a + 1;
				paths.add(relations.getRowHeader(mixture.predictors[m][a]).getCaption() + " -> " + target);
				coefficients.add(IntStream.range(0, best.segments).mapToDouble(k -> best.coefficients[em][k][pa]).toArray());
			}
		}
		Matrix<String, String> intercepts = new Matrix<>(endogenous, segments);
		for (int m = 0; m < endogenous.size(); m++) {
			for (int k = 0; k < best.segments; k++) {
				intercepts.set(m, k, best.coefficients[m][k][0]);
			}
		}
		SectionBuilder partition = beginSection(report, Owner.ALGORITHM, Messages.FimixAlgorithm_final_partition);
		add(partition, sizes, Messages.FimixAlgorithm_segment_sizes);
		add(partition, new Matrix<>(paths, segments, flat(coefficients.toArray(double[][]::new))), Messages.ReportCommons_path_coefficients);
		add(partition, new Matrix<>(endogenous, segments, flat(best.r2)), Messages.FimixAlgorithm_r_square);
		add(partition, intercepts, Messages.FimixAlgorithm_fimix_intercepts);
		add(partition, new Matrix<>(endogenous, segments, flat(best.variances)), Messages.FimixAlgorithm_fimix_residual_variances);

		Map<Messages, Double> values = options.criteria();
		Matrix<String, String> criteria = new Matrix<>(values.keySet().stream().map(Texts::of).toList(),
				List.of(Texts.of(Messages.FimixAlgorithm_number_of_segments) + " " + best.segments),
				values.values().stream().mapToDouble(Double::doubleValue).toArray());
		add(beginSection(report, Owner.ALGORITHM, Messages.FimixAlgorithm_model_selection_criteria), criteria,
				Messages.FimixAlgorithm_model_selection_criteria);

		Matrix<String, String> probabilities = new Matrix<>(cases, segments);
		IntStream.range(0, cases.size()).forEach(i -> probabilities.setRow(i, best.probabilities[i]));
		Matrix<String, String> discrete = new Matrix<>(cases, List.of(Texts.of(Messages.ResultNavigationView_segment)),
				IntStream.of(assignment).mapToDouble(a -> a + 1).toArray());
		SectionBuilder membership = beginSection(report, Owner.ALGORITHM, Messages.FimixAlgorithm_fimix_probabilities_of_segment_membership);
		add(membership, probabilities, Messages.FimixAlgorithm_fimix_probabilities_of_segment_membership);
		add(membership, discrete, Messages.FimixAlgorithm_discrete_segment_assignment);

		Matrix<String, String> development = new Matrix<>(IntStream.rangeClosed(1, best.development.size()).mapToObj(Integer::toString).toList(),
				List.of(Texts.of(Messages.FimixAlgorithm_lnl_loglikelihood)), best.development.stream().mapToDouble(Double::doubleValue).toArray());
		SettingsToStringBuilder status = new SettingsToStringBuilder(Messages.FimixAlgorithm_status_of_repetitions.translation());
		status.setColumnHeaders(List.of(Texts.of(Messages.FimixAlgorithm_lnl_loglikelihood), Texts.of(Messages.FimixAlgorithm_iterations_used),
				Texts.of(Messages.FimixAlgorithm_status)));
		for (int r = 0; r < options.getFits().size(); r++) {
			FiniteMixture.Fit fit = options.getFits().get(r);
			status.addLine(Messages.FimixAlgorithm_repetition_nr.withParameters(r + 1).translation(), fit.tooSmall ? null : fit.lnL,
					fit.iterations, Texts.of(fit.tooSmall ? Messages.FimixAlgorithm_error_segment_too_small
							: fit.converged ? Messages.FimixAlgorithm_converged : Messages.FimixAlgorithm_not_converged));
		}
		SectionBuilder iterations = beginSection(report, Owner.ALGORITHM, Messages.FimixAlgorithm_lnl_development);
		add(iterations, development, Messages.FimixAlgorithm_lnl_development);
		iterations.addMatrix(status.create());
		add(beginSection(report, Owner.ALGORITHM, Messages.FimixAlgorithm_latent_variable_scores), options.getPls().getWeights(),
				Messages.FimixAlgorithm_latent_variable_scores);

		report.setSegments(segments);
		for (int k = 0; k < best.segments; k++) {
			Matrix<ILatentVariable, ILatentVariable> segmentPaths = new Matrix<>(relations.getRowHeaders(), relations.getColumnHeaders(), Double.NaN);
			Matrix<String, ILatentVariable> r2 = new Matrix<>(List.of(""), relations.getColumnHeaders(), Double.NaN);
			for (int m = 0; m < mixture.endogenous.length; m++) {
				r2.set(0, mixture.endogenous[m], best.r2[m][k]);
				for (int a = 0; a < mixture.predictors[m].length; a++) {
					segmentPaths.set(mixture.predictors[m][a], mixture.endogenous[m], best.coefficients[m][k][a + 1]);
				}
			}
			report.setModelIndex(k);
			report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, segmentPaths, null);
			report.decorateNodes(DecoratorType.CONSTRUCT, Messages.FimixAlgorithm_r_square, r2, null);
		}
		report.setModelIndex(null);
	}

	/** "Segment 1" … "Segment K" (the plugin's segment label). */
	public static List<String> segmentLabels(AlgorithmPlugin plugin, int count) {
		return IntStream.rangeClosed(1, count).mapToObj(k -> Texts.of(plugin.getSegmentDecorationLabel()) + " " + k).toList();
	}

	/** Rows of [row][segment] values as a column-major array. */
	private static double[] flat(double[][] rows) {
		int k = rows.length == 0 ? 0 : rows[0].length;
		double[] data = new double[rows.length * k];
		for (int m = 0; m < rows.length; m++) {
			for (int s = 0; s < k; s++) {
				data[s * rows.length + m] = rows[m][s];
			}
		}
		return data;
	}
}
