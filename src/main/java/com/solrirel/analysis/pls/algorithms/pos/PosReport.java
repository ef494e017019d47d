package com.solrirel.analysis.pls.algorithms.pos;

import static com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm.add;
import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.fimix.FimixReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.BaseMatrix;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

/**
 * The report of the prediction-oriented segmentation: segment sizes and the criterion of the
 * initial and the final partition; per segment the PLS estimates (paths, R², total and indirect
 * effects, outer weights and loadings) and the initial paths; each case's initial and final group;
 * per segment on the drawn model its PLS estimates (as the PLS report shows them).
 */
public class PosReport extends AbstractAlgorithmReport<ModelSubset, PosResult> {

	public PosReport(AnalysisOptions data, ModelSubset model, PosResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.POS, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		PosResult r = options;
		int groups = r.getFits().length, n = r.getPartition().length;
		List<String> segments = FimixReport.segmentLabels(AlgorithmPlugin.POS, groups);
		RelationMatrix<ILatentVariable> relations = model.getLatentVariableMatrix();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = model.getManifestToLatentMatrix();

		Matrix<String, String> sizes = new Matrix<>(List.of(Texts.of(Messages.PosAlgorithm_segment_sizes_total),
				Texts.of(Messages.PosAlgorithm_segment_sizes_relative)), segments);
		for (int g = 0; g < groups; g++) {
			final int group = g;
			long count = IntStream.of(r.getPartition()).filter(a -> a == group).count();
			sizes.set(0, g, count);
			sizes.set(1, g, count / (double) n);
		}
		Matrix<String, String> criterion = new Matrix<>(List.of(Texts.of(Messages.PosAlgorithm_initital_partition),
				Texts.of(Messages.FimixAlgorithm_final_partition), Texts.of(Messages.PosAlgorithm_change_in_objective_criterion)),
				List.of(Texts.of(modelFileSettings.getPosAlgorithmSettings().getOptimizationCriterion().getLabel())),
				new double[] { r.getInitialCriterion(), r.getCriterion(), r.getCriterion() - r.getInitialCriterion() });
		SettingsToStringBuilder search = new SettingsToStringBuilder(Messages.PosAlgorithm_usage_statistics.translation());
		search.addLine(Texts.of(Messages.PosAlgorithm_iterations_used), r.getIterations());
		search.addLine(Texts.of(Messages.PosAlgorithm_search_depth_used), r.getSearchDepthUsed());
		SectionBuilder sizeSection = beginSection(report, Owner.ALGORITHM, Messages.PosAlgorithm_segment_sizes);
		add(sizeSection, sizes, Messages.PosAlgorithm_segment_sizes);
		add(sizeSection, criterion, Messages.PosAlgorithm_objective_criterion);
		sizeSection.addMatrix(search.create());

		List<int[]> paths = new ArrayList<>(), effects = new ArrayList<>(), outer = new ArrayList<>();
		for (int t = 0; t < relations.columns(); t++) {
			for (int p : relations.indicesRelatedTo(t)) {
				paths.add(new int[] { p, t });
			}
			for (ILatentVariable p : relations.allPredecessors(relations.getColumnHeader(t))) {
				effects.add(new int[] { relations.getRowIndex(p), t });
			}
			for (int mv : indicators.getIndicatorIndices(t)) {
				outer.add(new int[] { mv, t });
			}
		}
		int[] endogenous = IntStream.range(0, relations.columns()).filter(j -> relations.indicesRelatedTo(j).length > 0).toArray();
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		add(results, table(r.getFits(), segments, paths, relations, " -> ", (fit, c) -> fit.getPathCoefficients().get(c[0], c[1])),
				Messages.PosAlgorithm_original_path_coefficients);
		add(results, table(r.getFits(), segments, IntStream.of(endogenous).mapToObj(j -> new int[] { j }).toList(), relations, "",
				(fit, c) -> MatrixOps.rSquared(fit.getWeights().covarianceMatrix(data), relations.indicesRelatedTo(c[0]), c[0])),
				Messages.PosAlgorithm_original_sample_r_square);
		add(results, table(r.getFits(), segments, effects, relations, " -> ", (fit, c) -> fit.getTotalEffects().get(c[0], c[1])),
				Messages.PosAlgorithm_original_total_effects);
		add(results, table(r.getFits(), segments, effects, relations, " -> ",
				(fit, c) -> fit.getTotalEffects().get(c[0], c[1]) - fit.getPathCoefficients().get(c[0], c[1])),
				Messages.PosAlgorithm_original_indirect_effects);
		add(results, table(r.getFits(), segments, outer, indicators, " <- ", (fit, c) -> fit.getOuterWeights().get(c[0], c[1])),
				Messages.PosAlgorithm_original_outer_weights);
		add(results, table(r.getFits(), segments, outer, indicators, " <- ", (fit, c) -> fit.getOuterLoadings().get(c[0], c[1])),
				Messages.PosAlgorithm_original_outer_loadings);
		add(results, table(r.getInitialFits(), segments, paths, relations, " -> ", (fit, c) -> fit.getPathCoefficients().get(c[0], c[1])),
				Messages.PosAlgorithm_initial_path_coefficients);

		List<String> cases = model.getManifestData().getRowHeaders();
		Matrix<String, String> assignment = new Matrix<>(cases, List.of(Texts.of(Messages.PosAlgorithm_initital_partition),
				Texts.of(Messages.PosAlgorithm_group)));
		for (int i = 0; i < n; i++) {
			assignment.set(i, 0, r.getInitialPartition()[i] + 1);
			assignment.set(i, 1, r.getPartition()[i] + 1);
		}
		add(beginSection(report, Owner.ALGORITHM, Messages.PosAlgorithm_group_assignment), assignment, Messages.PosAlgorithm_group_assignment);
		report.setSegments(segments);
		for (int g = 0; g < groups; g++) {
			if (r.getFits()[g] != null) {
				report.setModelIndex(g);
				BootstrapAlgorithm.decorate(report, r.getFits()[g]);
			}
		}
		report.setModelIndex(null);
	}

	/**
	 * Rows: the cells {row, column} of a model matrix, labelled "row<arrow>column" (or the column's
	 * name for one index); columns: the segments' values.
	 */
	private static Matrix<String, String> table(PlsResult[] fits, List<String> segments, List<int[]> cells, BaseMatrix<?, ?> names,
			String arrow, BiFunction<PlsResult, int[], Double> value) {
		List<String> labels = cells.stream().map(c -> c.length == 1 ? ElementLabels.toLabel(names.getColumnHeader(c[0]))
				: ElementLabels.toLabel(names.getRowHeader(c[0])) + arrow + ElementLabels.toLabel(names.getColumnHeader(c[1]))).toList();
		Matrix<String, String> table = new Matrix<>(labels, segments);
		for (int g = 0; g < fits.length; g++) {
			for (int row = 0; row < cells.size(); row++) {
				table.set(row, g, fits[g] != null ? value.apply(fits[g], cells.get(row)) : Double.NaN);
			}
		}
		return table;
	}
}
