package com.solrirel.analysis.regression.algorithms.multipleregression;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of a multiple regression: coefficients with their tests, R² and the F test; the
 * VIF of the independent variables; descriptives of the variables; the cases' residuals.
 */
public class MultipleRegressionReport extends AbstractAlgorithmReport<RegressionInput, MultipleRegressionResult> {

	public MultipleRegressionReport(AnalysisOptions data, RegressionInput input, MultipleRegressionResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.MULTIPLE_REGRESSION, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(options.coefficientTable(false))
				.addMatrix(options.coefficientTable(true)).addMatrix(options.fitTable(model.getDependent().getCaption()))
				.addMatrix(options.anovaTable());
		beginSection(report, Owner.ALGORITHM, Messages.Report_quality_criteria).addMatrix(options.vifTable());
		Matrix<String, ?> descriptives = MatrixOps.summarize(model.getManifestData(), data);
		descriptives.setNameKey(Messages.MultipleRegressionAlgorithm_Descriptives);
		beginSection(report, Owner.MODEL_AND_DATA, Messages.MultipleRegressionAlgorithm_Descriptives).addMatrix(descriptives);
		beginSection(report, Owner.ALGORITHM, Messages.MultipleRegressionAlgorithm_residuals)
				.addMatrix(options.residualTable(model.getManifestData().getRowHeaders(), model.dependentValues()));
	}
}
