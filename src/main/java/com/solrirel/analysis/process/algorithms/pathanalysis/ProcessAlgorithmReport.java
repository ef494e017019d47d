package com.solrirel.analysis.process.algorithms.pathanalysis;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.ProcessAlgorithmData.Moderation;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.structure.Relation;

import java.util.List;

/**
 * The report of the PROCESS path analysis: the regression coefficients (paths, product terms,
 * control variables, intercepts unless standardized), R², adjusted R² and f², the total, indirect
 * and conditional effects, and the construct scores; on the drawn model the paths' and control
 * variables' coefficients (on a moderating connection the interaction's), f² and R².
 */
public class ProcessAlgorithmReport extends AbstractAlgorithmReport<ProcessAlgorithmData, ProcessAlgorithmResult> {

	/** The title of the moderations' product terms, here and in the bootstrap report. */
	public static final ITranslationKey INTERACTION_TERMS = Messages.UNTRANSLATED("Interaction terms");

	public ProcessAlgorithmReport(AnalysisOptions data, ProcessAlgorithmData model, ProcessAlgorithmResult result,
			ModelFileSettings settings) {
		super(AlgorithmPlugin.PROCESS, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		ProcessAlgorithmResult r = options;
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		add(results, r.getInnerWeights(), Messages.ReportCommons_path_coefficients);
		if (r.getInteractionWeights().rows() > 0) {
			add(results, r.getInteractionWeights(), INTERACTION_TERMS);
		}
		if (r.getControlWeights().rows() > 0) {
			add(results, r.getControlWeights(), Messages.ProcessAlgorithm_control_variables);
		}
		if (modelFileSettings.getProcessAlgorithmSettings().getDataMetric() != ProcessDataMetricEnum.STANDARDIZED) {
			add(results, r.getIntercepts(), Messages.MultipleRegressionAlgorithm_intercept);
		}
		add(results, r.getRSquare(), Messages.ReportCommons_r_square);
		add(results, r.getRSquareAdjusted(), Messages.PlsAlgorithm_r_square_adjusted);
		add(results, r.getFSquare(), Messages.PlsAlgorithm_f_square);
		add(results, r.getTotalEffects(), Messages.ReportCommons_total_effects);
		add(results, r.getTotalIndirectEffects(), Messages.ReportCommons_total_indirect_effects);
		if (r.getSpecificIndirectEffects().rows() > 0) {
			add(results, r.getSpecificIndirectEffects(), Messages.ReportCommons_specific_indirect_effects);
		}
		if (r.getConditionalDirectEffects().columns() > 0) {
			add(results, r.getConditionalDirectEffects(), Messages.ProcessAlgorithm_conditional_direct_effects);
		}
		if (r.getConditionalIndirectEffects().columns() > 0) {
			add(results, r.getConditionalIndirectEffects(), Messages.ProcessAlgorithm_conditional_indirect_effects);
		}
		SectionBuilder interim = beginSection(report, Owner.ALGORITHM, Messages.Report_interim_results);
		add(interim, r.getScores(), Messages.ReportCommons_latent_variable_scores);

		// a moderating connection shows the interaction's coefficient, and below it the moderator's own path (its W -> Y)
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, moderated(model, r.getInteractionWeights()),
				null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getInnerWeights(), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, r.getControlWeights(), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.PlsAlgorithm_f_square, r.getFSquare(), null);
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, r.getRSquare(), null);
	}

	/**
	 * The product terms' values (rows in the order of the moderations) as moderator x moderated path,
	 * the cells of the moderating connections; null without values.
	 */
	public static Matrix<ILatentVariable, Relation<ILatentVariable, ILatentVariable>> moderated(ProcessAlgorithmData model, Matrix<?, ?> terms) {
		if (terms == null) {
			return null;
		}
		List<Moderation> moderations = model.getModerations();
		List<ILatentVariable> moderators = moderations.stream().map(Moderation::moderator).distinct().toList();
		List<Relation<ILatentVariable, ILatentVariable>> paths = moderations.stream().map(m -> new Relation<>(m.source(), m.target())).distinct()
				.toList();
		Matrix<ILatentVariable, Relation<ILatentVariable, ILatentVariable>> cells = new Matrix<>(moderators, paths, Double.NaN);
		for (int i = 0; i < moderations.size(); i++) {
			Moderation m = moderations.get(i);
			cells.set(moderators.indexOf(m.moderator()), paths.indexOf(new Relation<>(m.source(), m.target())), terms.get(i, 0));
		}
		return cells;
	}

	private static void add(SectionBuilder section, Matrix<?, ?> matrix, ITranslationKey title) {
		Matrix<?, ?> named = matrix.copy2();
		named.setNameKey(title);
		section.addMatrix(named);
	}
}
