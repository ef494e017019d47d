package com.solrirel.analysis.floatinglicense;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of PLSpredict: the prediction summaries of indicators and constructs, the loss tests
 * (CVPAT) against the indicator averages and the linear model, the predictions and residuals of
 * every case and their means; on the drawn model Q²predict and RMSE of the constructs and indicators.
 */
public class PlsPredictReport extends AbstractAlgorithmReport<ModelSubset, PredictionResult> {

	public PlsPredictReport(AnalysisOptions data, ModelSubset model, PredictionResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.PREDICT, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		beginSection(report, Owner.ALGORITHM, Messages.Predict_mv_prediction_summary).addMatrix(options.getManifestSummary());
		beginSection(report, Owner.ALGORITHM, Messages.Predict_lv_prediction_summary).addMatrix(options.getLatentSummary());
		beginSection(report, Owner.ALGORITHM, Messages.Predict_CVPAT_MV).addMatrix(options.getManifestLossVsIa())
				.addMatrix(options.getManifestLossVsLm());
		beginSection(report, Owner.ALGORITHM, Messages.Predict_CVPAT_LV).addMatrix(options.getLatentLossVsIa())
				.addMatrix(options.getLatentLossVsLm());
		beginSection(report, Owner.ALGORITHM, Messages.Predict_mv_predictions_and_residuals)
				.addMatrix(named(options.getLmManifestPredictions(), Messages.Predict_PLS_MV_predictions))
				.addMatrix(named(options.getPlsManifestPredictions(), Messages.Predict_PLS_MV_prediction_residuals))
				.addMatrix(named(options.getLmBenchmarkLatentPredictions(), Messages.Predict_LM_MV_predictions))
				.addMatrix(named(options.getLmBenchmarkPredictions(), Messages.Predict_LM_MV_prediction_residuals));
		beginSection(report, Owner.ALGORITHM, Messages.Predict_lv_predictions_and_residuals)
				.addMatrix(named(options.getIaLatentPredictions(), Messages.Predict_PLS_LV_predictions))
				.addMatrix(named(options.getPlsLatentPredictions(), Messages.Predict_PLS_LV_prediction_residuals));
		beginSection(report, Owner.ALGORITHM, Messages.ReportCommons_descriptives)
				.addMatrix(named(options.getLmManifestMeans(), Messages.Predict_PLS_prediction_descriptives))
				.addMatrix(named(options.getIaLatentMeans(), Messages.Predict_PLS_prediction_descriptives))
				.addMatrix(named(options.getPlsManifestMeans(), Messages.Predict_PLS_residual_descriptives))
				.addMatrix(named(options.getPlsLatentMeans(), Messages.Predict_PLS_residual_descriptives));
		// Q²predict and RMSE: the first two columns of both summaries
		for (int column = 0; column < 2; column++) {
			ITranslationKey label = column == 0 ? Messages.Predict_Q2 : Messages.Predict_RMSE;
			report.decorateNodes(DecoratorType.CONSTRUCT, label, options.getLatentSummary().subMatrixByColumn(column), null);
			report.decorateNodes(DecoratorType.INDICATOR, label, options.getManifestSummary().subMatrixByColumn(column), null);
		}
	}

	private static <R, C> Matrix<R, C> named(Matrix<R, C> matrix, ITranslationKey key) {
		Matrix<R, C> named = matrix.copy2();
		named.setNameKey(key);
		return named;
	}
}
