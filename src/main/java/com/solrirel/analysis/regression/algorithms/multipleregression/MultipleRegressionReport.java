package com.solrirel.analysis.regression.algorithms.multipleregression;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

/**
 * The report of a multiple regression: coefficients with their tests, R² and the F test; the
 * VIF of the independent variables; descriptives of the variables; the cases' residuals; on the drawn
 * model the coefficients and p values, R² of the dependent variable.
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
		decorate(report, options, model.getDependent().getCaption());
	}

	/**
	 * The coefficients (with their p values) and p values on the drawn paths of the independent
	 * variables, R² on the dependent variable.
	 */
	static void decorate(AlgorithmReport report, MultipleRegressionResult result, String dependent) {
		decorate(report, Messages.MultipleRegressionAlgorithm_unstandardized_coefficients, result.coefficientTable(false), dependent, 0, 3);
		decorate(report, Messages.MultipleRegressionAlgorithm_standardized_coefficients, result.coefficientTable(true), dependent, 0, 3);
		decorate(report, Messages.MultipleRegressionAlgorithm_p_value, result.coefficientTable(false), dependent, 3, -1);
		report.decorateNodes(DecoratorType.DEPENDENT, Messages.ReportCommons_r_square, result.fitTable(dependent).subMatrixByColumn(0), null);
	}

	/** A column of a table of predictor rows (p: the column of its secondary values, -1 none) on the paths to the dependent variable. */
	public static void decorate(AlgorithmReport report, ITranslationKey label, Matrix<String, String> table, String dependent, int value, int p) {
		List<String> target = List.of(dependent);
		report.decorateConnections(DecoratorType.INDEPENDENT, label, new Matrix<>(table.getRowHeaders(), target, table.getColumnValues(value)),
				p < 0 ? null : new Matrix<>(table.getRowHeaders(), target, table.getColumnValues(p)));
	}
}
