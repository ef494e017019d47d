package com.solrirel.analysis.pls.algorithms.modelcomparison;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;

/** The report of a model comparison: the constructs' information criteria and the indicators' prediction errors of both models. */
public class ModelComparisonReport extends AbstractAlgorithmReport<ModelSubset, ModelComparisonResult> {

	public ModelComparisonReport(AnalysisOptions data, ModelSubset input, ModelComparisonResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.MODELCOMPARISON, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(options.criteriaTable()).addMatrix(options.predictionTable());
	}
}
