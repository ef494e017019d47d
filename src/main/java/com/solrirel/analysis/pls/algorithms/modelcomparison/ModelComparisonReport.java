package com.solrirel.analysis.pls.algorithms.modelcomparison;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

/**
 * The report of a model comparison: the constructs' information criteria and the indicators'
 * prediction errors of both models, also on the drawn constructs and indicators.
 */
public class ModelComparisonReport extends AbstractAlgorithmReport<ModelSubset, ModelComparisonResult> {

	public ModelComparisonReport(AnalysisOptions data, ModelSubset input, ModelComparisonResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.MODELCOMPARISON, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		Matrix<String, String> criteria = options.criteriaTable(), prediction = options.predictionTable();
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(criteria).addMatrix(prediction);
		// the tables' columns, in their order
		List<Messages> constructs = List.of(Messages.ModelComparison_Model1_BIC, Messages.ModelComparison_Model2_BIC,
				Messages.ModelComparison_Model1_Akaike, Messages.ModelComparison_Model2_Akaike);
		List<Messages> indicators = List.of(Messages.ModelComparison_Model1_RMSE, Messages.ModelComparison_Model2_RMSE,
				Messages.ModelComparison_Model1_MAE, Messages.ModelComparison_Model2_MAE);
		for (int c = 0; c < 4; c++) {
			report.decorateNodes(DecoratorType.CONSTRUCT, constructs.get(c), criteria.subMatrixByColumn(c), null);
			report.decorateNodes(DecoratorType.INDICATOR, indicators.get(c), prediction.subMatrixByColumn(c), null);
		}
	}
}
