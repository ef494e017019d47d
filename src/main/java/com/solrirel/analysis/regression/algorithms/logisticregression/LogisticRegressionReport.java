package com.solrirel.analysis.regression.algorithms.logisticregression;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;

/**
 * The report of a logistic regression: coefficients, model fit, the iterations the estimation
 * took; the confusion matrix and the cases' probabilities; on the drawn model the coefficients with
 * their p values, and the p values.
 */
public class LogisticRegressionReport extends AbstractAlgorithmReport<RegressionInput, LogisticRegressionResult> {

	public LogisticRegressionReport(AnalysisOptions data, RegressionInput input, LogisticRegressionResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.LOGISTIC_REGRESSION, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		// The table's title says whether the estimation converged before the maximum number of iterations.
		SettingsToStringBuilder iterations = new SettingsToStringBuilder(
				(options.isConverged() ? Messages.FimixAlgorithm_converged : Messages.FimixAlgorithm_not_converged).translation());
		iterations.addLine(Messages.PlsAlgorithm_iteration.translation(), options.getIterations());
		iterations.addLine(Messages.Report_maximum_iterations.translation(), modelFileSettings.getLogisticRegressionAlgorithmSettings().getMaxIterations());
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(options.coefficientTable())
				.addMatrix(options.summaryTable()).addMatrix(options.fitTable()).addMatrix(iterations.create());
		beginSection(report, Owner.ALGORITHM, Messages.LogisticRegressionAlgorithm_predictions_and_probabilities)
				.addMatrix(options.confusionTable()).addMatrix(options.predictionTable(model.getManifestData().getRowHeaders()));
		MultipleRegressionReport.decorate(report, Messages.LogisticRegressionAlgorithm_coefficients, options.coefficientTable(),
				model.getDependent().getCaption(), 0, 4);
		MultipleRegressionReport.decorate(report, Messages.MultipleRegressionAlgorithm_p_value, options.coefficientTable(),
				model.getDependent().getCaption(), 4, -1);
	}
}
