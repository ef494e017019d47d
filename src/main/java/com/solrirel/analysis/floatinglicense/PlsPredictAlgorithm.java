/*
 * Runs repeated k-fold cross-validated prediction for a PLS model and turns the out-of-sample
 * errors into summary and loss-comparison tables. predict first reads the fold and repetition
 * counts and splits the latent variables into exogenous and endogenous sets. It then shuffles the
 * rows once per repetition, using that repetition's seed, and calls evaluateFold once per fold.
 * Each fold fits PlsAlgorithm on its training rows, gets PLS, LM and benchmark predictions of its
 * test rows from a PlsPredictor, works out IA errors from training means, and appends everything
 * to matrices held in fields. After the last fold, buildResult derives Q2, RMSE, MAE and paired
 * t-test tables from those accumulated matrices.
 */
package com.solrirel.analysis.floatinglicense;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PredictionType;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PredictSettings;
import com.solrirel.common.Assertions;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static com.solrirel.math.statistics.Permutations.permutation;
import static com.solrirel.math.statistics.PredictionLosses.differences;
import static com.solrirel.math.statistics.PredictionLosses.indicatorResiduals;
import static com.solrirel.math.statistics.PredictionLosses.overallResiduals;
import static com.solrirel.math.statistics.PredictionLosses.residuals;
import static com.solrirel.math.licensing.EffectStats.inverseTQuantile;
import static com.solrirel.math.licensing.EffectStats.mean;
import static com.solrirel.math.licensing.EffectStats.meanAbsoluteValue;
import static com.solrirel.math.licensing.EffectStats.meanSquare;
import static com.solrirel.math.licensing.EffectStats.meanSquaredDeviation;
import static java.lang.Math.sqrt;

public class PlsPredictAlgorithm extends AbstractAlgorithm<ModelSubset, PredictionResult> {
// Fields
	private int folds;
	private int repetitions;
	/**
	 * Row count of the full manifest data; trainRows and testRows index rows 0 to rowCount - 1,
	 * and the t statistics divide by it.
	 */
	private int rowCount;
	private ModelFileSettings settings;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> model;
	private boolean centerData;
	private boolean directPrediction;
	private List<ILatentVariable> exogenousLatents;
	private List<ILatentVariable> endogenousLatents;
	private List<IManifestVariable> exogenousIndicators;
	private List<IManifestVariable> endogenousIndicators;

	/**
	 * Accumulators filled fold by fold through appendRows. They stay null until the first fold
	 * runs, and initialize resets them so that a second predict call on the same instance starts
	 * empty.
	 */
	private Matrix<String, IManifestVariable> plsManifestPredictions;
	private Matrix<String, IManifestVariable> lmManifestPredictions;
	private Matrix<String, ILatentVariable> plsLatentPredictions;
	private Matrix<String, ILatentVariable> iaLatentPredictions;
	private Matrix<String, ILatentVariable> latentMeanPredictions;
	private Matrix<String, IManifestVariable> lmBenchmarkPredictions;
	private Matrix<String, IManifestVariable> lmBenchmarkLatentPredictions;
	/**
	 * Test value minus training mean for each endogenous indicator, built in evaluateFold rather
	 * than by the predictor.
	 */
	private Matrix<String, IManifestVariable> iaManifestPredictions;
	private PlsPredictor predictor;
	
	// Constructors
	public PlsPredictAlgorithm() {
		super(AlgorithmPlugin.PREDICT);
	}

	// Business methods
	@Override
	protected AbstractAlgorithmReport<ModelSubset, PredictionResult> buildReport(ModelSubset algorithmData,
			PredictionResult result, ModelFileSettings settings) {
		// activeDataSet comes from the base class and is passed on so that the report uses the
		// same data set the statistics were computed on.
		return new PlsPredictReport(activeDataSet, algorithmData, result, settings);
	}

	public PredictionResult predict(ModelSubset algorithmData, ModelFileSettings settings2) {
		assert algorithmData != null : "algorithmData!=null";
		assert settings2 != null : "settings!=null";

		// settings is stored before readPredictSettings and initialize run, because both of them
		// read this field.
		this.settings = settings2;
		readPredictSettings();
		initialize(algorithmData);
		// Every fold needs test rows and training rows.
		if (folds < 2 || folds > rowCount) {
			// The message parameter is the smallest valid fold count or the requested one; for
			// example folds 1 gives "2" and folds 12 with 10 rows gives "12".
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(Math.max(folds, 2) + "");
		}
		// The progress total is one step per fold per repetition, for example 10 folds times 3
		// repetitions gives 30 steps.
		ProgressHandle handle = startProgress(repetitions * folds,
				Messages.Predict_Calculating_nfold_predictive_cross_validation.withParameters(folds, repetitions));

		// One seed per repetition, taken from the random source that the configured seed type
		// selects, so each repetition shuffles the rows differently.
		long[] seeds = algorithmData.getRandomSources().get(this.settings.getPredictSettings().getSeedType())
				.createSeeds(repetitions);

		// Repetition
		for (int repetition = 0; repetition < repetitions; repetition++) {

			// Shuffle original data
			Matrix<String, IManifestVariable> shuffledData = shuffledRows(algorithmData.getManifestData(),
					seeds[repetition]);
			// Fold
			for (int fold = 0; fold < folds; fold++) {
				// Once the run is inactive, every remaining fold is skipped, but the loops still
				// finish and close the progress handle.
				if (isActive()) {
					evaluateFold(fold, shuffledData, algorithmData);
					// Counts folds completed so far; with folds 5, repetition 1 and fold 2 this
					// reports 5 + 2 + 1 = 8.
					updateProgress(handle, repetition * folds + fold + 1);
				}
			}
		}
		finishProgress(handle);

		PredictionResult result = null;
		// An inactive run returns null instead of tables built from partially filled accumulators.
		if (isActive()) {
			result = buildResult();
		}
		return result;
	}

// Utility methods

	private void initialize(ModelSubset algorithmData) {
		// centerData is true for the unstandardized and the mean-centered option and false for
		// every other standardization option.
		centerData = settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationOption.UNSTANDARDIZED
				| settings.getPlsAlgorithmSettings().getStandardizationOption() == StandardizationOption.MEANCENTERED;
		rowCount = algorithmData.getManifestData().rows();

		directPrediction = settings.getPredictSettings().getPredictionType() == PredictionType.DIRECT;

		model = algorithmData.getManifestToLatentMatrix();
		RelationMatrix latentRelations = algorithmData.getLatentVariableMatrix();
		exogenousLatents = new ArrayList<>();
		endogenousLatents = new ArrayList<>();
		// The latent lists must be filled before manifestsOf and the PlsPredictor constructor read
		// them.
		partitionLatents(latentRelations);
		exogenousIndicators = manifestsOf(exogenousLatents, model);
		endogenousIndicators = manifestsOf(endogenousLatents, model);

		plsManifestPredictions = null;
		lmManifestPredictions = null;
		plsLatentPredictions = null;
		iaLatentPredictions = null;
		latentMeanPredictions = null;
		lmBenchmarkPredictions = null;
		lmBenchmarkLatentPredictions = null;
		iaManifestPredictions = null;
		// The predictor is created after the latent and indicator lists, so it receives their
		// caption-sorted order.
		predictor = new PlsPredictor(centerData, endogenousLatents, exogenousIndicators, endogenousIndicators, activeDataSet);
	}

	private Matrix<String, IManifestVariable> shuffledRows(Matrix<String, IManifestVariable> matrix, long seed) {
		// The permutation covers every row index from 0 to rowCount, so each shuffled copy holds
		// every row exactly once.
		return matrix.subMatrixByRows(permutation(seed, 0, rowCount));
	}

	private void readPredictSettings() {
		PredictSettings predictSettings = settings.getPredictSettings();
		Assertions.notNull(predictSettings);
		folds = predictSettings.getFolds();
		repetitions = predictSettings.getRepetitions();
		// These asserts accept a fold count of 1, but predict still rejects it after initialize.
		assert folds > 0;
		assert repetitions > 0;
	}

	
	/**
	 * Must run only after evaluateFold has filled every accumulator; the summary and loss methods
	 * read those fields directly and would fail on null.
	 */
	private PredictionResult buildResult() {

		PredictionResult result = new PredictionResult();
		result.setFolds(folds);
		result.setModel(model);
		result.setManifestSummary(manifestSummaryTable());
		result.setLmManifestPredictions(lmManifestPredictions);
		result.setPlsManifestPredictions(plsManifestPredictions);
        // Each means matrix is one row holding the column averages of the matching prediction
        // matrix.
        result.setPlsManifestMeans(columnMeans(plsManifestPredictions));
        result.setLmManifestMeans(columnMeans(lmManifestPredictions));
		result.setLatentSummary(latentSummaryTable());
		result.setIaLatentPredictions(iaLatentPredictions);
		result.setPlsLatentPredictions(plsLatentPredictions);
        result.setPlsLatentMeans(columnMeans(plsLatentPredictions));
        result.setIaLatentMeans(columnMeans(iaLatentPredictions));
		result.setLatentLossVsIa(latentLossVsIa());
		result.setLatentLossVsLm(latentLossVsLm());
		result.setManifestLossVsIa(manifestLossVsIa());
		result.setManifestLossVsLm(manifestLossVsLm());
		result.setLmBenchmarkPredictions(lmBenchmarkPredictions);
		result.setLmBenchmarkLatentPredictions(lmBenchmarkLatentPredictions);
		return result;
	}

	private void evaluateFold(int fold, Matrix<String, IManifestVariable> shuffled, ModelSubset algorithmData) {

		Matrix<String, IManifestVariable> trainData = trainRows(fold, shuffled);
		Matrix<String, IManifestVariable> testData = testRows(fold, shuffled);
		// The fold model is estimated on the training rows alone, so the test rows play no part in
		// the weights used to predict them.
		ModelSubset foldData = algorithmData.withRows(trainData, null);
		PlsResult foldResult = new PlsAlgorithm().execute(foldData, settings, ProgressListener.none());
		// The prediction type setting decides whether the predictor is called through its direct
		// or its indirect method.
		FoldPrediction pred = directPrediction ? predictor.predictDirect(trainData, testData, foldResult)
				: predictor.predictIndirect(trainData, testData, foldResult);
		// A null accumulator marks the first evaluated fold, whose matrices are taken as they are;
		// later folds add their test rows underneath.
		if (plsManifestPredictions == null) {
			plsManifestPredictions = pred.getManifestPredictions();
			lmManifestPredictions = pred.getLmPredictions();
			plsLatentPredictions = pred.getLatentPredictions();
			iaLatentPredictions = pred.getIaLatentPredictions();
			latentMeanPredictions = pred.getLatentMeanPredictions();
		} else {
			plsManifestPredictions = plsManifestPredictions.appendRows(pred.getManifestPredictions());
			lmManifestPredictions = lmManifestPredictions.appendRows(pred.getLmPredictions());
			plsLatentPredictions = plsLatentPredictions.appendRows(pred.getLatentPredictions());
			iaLatentPredictions = iaLatentPredictions.appendRows(pred.getIaLatentPredictions());
			latentMeanPredictions = latentMeanPredictions.appendRows(pred.getLatentMeanPredictions());
		}
		// pred is reused for the benchmark pass. The direct benchmark also gets the fold's
		// estimated relations and indicators, while the indirect one uses only the two data sets.
		pred = directPrediction ? predictor.predictDirectBenchmark(trainData, testData, foldResult.getRelations(), foldResult.getIndicators())
				: predictor.predictIndirectBenchmark(trainData, testData);
		if (lmBenchmarkPredictions == null) {
			lmBenchmarkPredictions = pred.getManifestPredictions();
			lmBenchmarkLatentPredictions = pred.getLmPredictions();
		} else {
			lmBenchmarkPredictions = lmBenchmarkPredictions.appendRows(pred.getManifestPredictions());
			lmBenchmarkLatentPredictions = lmBenchmarkLatentPredictions.appendRows(pred.getLmPredictions());
		}

		Matrix<String, IManifestVariable> overallMeanError = null;
		// Columns are built in the caption-sorted order of endogenousIndicators, which matches the
		// column index i that manifestSummaryTable reads.
		for (IManifestVariable indicator : endogenousIndicators) {
			// The mean comes from the training rows only. For example, a training mean of 3.0 and
			// test values 2 and 5 give errors -1 and 2.
			double estimatedMean = mean(trainData.getColumnValues(indicator), activeDataSet);
			// A testRows by 1 matrix filled with the training mean, so that the subtraction can be
			// done column-wise.
			Matrix<String, IManifestVariable> eMean = new Matrix<>(testData.rows(), 1, estimatedMean);
			Matrix<String, IManifestVariable> error = testData.subMatrixByColumn(indicator).subtract(eMean, activeDataSet);
			if (overallMeanError == null) {
				overallMeanError = error;
			} else {
				overallMeanError = overallMeanError.appendColumns(error);
			}
		}
		if (iaManifestPredictions == null) {
			iaManifestPredictions = overallMeanError;
		} else {
			iaManifestPredictions = iaManifestPredictions.appendRows(overallMeanError);
		}

	}

	private Matrix<String, IManifestVariable> trainRows(int fold, Matrix<String, IManifestVariable> data) {
		// A row goes to fold i % folds of the shuffled data, so fold sizes differ by at most one.
		// With rowCount 10 and folds 3, fold 0 tests rows 0, 3, 6 and 9 and trains on the other
		// six, while folds 1 and 2 test three rows each. predict ensures 2 <= folds <= rowCount.
		return data.subMatrixByRows(IntStream.range(0, rowCount).filter(i -> i % folds != fold).toArray());
	}

	private Matrix<String, IManifestVariable> testRows(int fold, Matrix<String, IManifestVariable> data) {
		// Takes exactly the rows that trainRows leaves out, so that over all folds of one
		// repetition each shuffled row is tested once.
		return data.subMatrixByRows(IntStream.range(0, rowCount).filter(i -> i % folds == fold).toArray());
	}

	private void partitionLatents(RelationMatrix<ILatentVariable> latentRelations) {
		// Visiting latents in topological order decides only which list each one joins; the
		// caption sort below sets the final order.
		for (ILatentVariable latent : latentRelations.topologicalSort()) {
			// A latent with no direct predecessors goes to exogenousLatents, and every other latent
			// goes to endogenousLatents.
			if (latentRelations.directPredecessors(latent).size() == 0) {
				exogenousLatents.add(latent);
			} else {
				endogenousLatents.add(latent);
			}
		}
		// Both lists are sorted by caption, so row and column positions in the result tables
		// follow caption order and not model order.
		endogenousLatents.sort(Comparator.comparing(ScaledItem::getCaption));
		exogenousLatents.sort(Comparator.comparing(ScaledItem::getCaption));
	}

	/**
	 * Collects the indicators of each given latent and sorts them by caption. It is called for
	 * both the exogenous and the endogenous latents, despite the parameter name.
	 */
	private List<IManifestVariable> manifestsOf(List<ILatentVariable> exogenousLatents,
			IndicatorMatrix<IManifestVariable, ILatentVariable> manifestLatentMatrix) {
		List<IManifestVariable> manifestVariables = new ArrayList<>();
		for (ILatentVariable latent : exogenousLatents) {
			manifestVariables.addAll(manifestLatentMatrix.indicatorsOf(latent));
		}
		manifestVariables.sort(Comparator.comparing(ScaledItem::getCaption));
		return manifestVariables;
	}

	private Matrix<IManifestVariable, String> manifestSummaryTable() {
		// Has one row per endogenous indicator and seven columns: Q2, then RMSE and MAE for PLS,
		// for LM and for IA.
		Matrix<IManifestVariable, String> managerPrediction = new Matrix<>(endogenousIndicators,
				Arrays.asList(Messages.Predict_Q2.translation(),
						Messages.Predict_PLS.translation() + "_" + Messages.Predict_RMSE.translation(),
						Messages.Predict_PLS.translation() + "_" + Messages.Predict_MAE.translation(),
						Messages.Predict_LM.translation() + "_" + Messages.Predict_RMSE.translation(),
						Messages.Predict_LM.translation() + "_" + Messages.Predict_MAE.translation(),
						Messages.Predict_IA.translation() + "_" + Messages.Predict_RMSE.translation(),
						Messages.Predict_IA.translation() + "_" + Messages.Predict_MAE.translation()));
		managerPrediction.setNameKey(Messages.ReportCommons_overview);

		for (int i = 0; i < endogenousIndicators.size(); i++) {

			// Column i is read in the order of endogenousIndicators, which is sorted by caption.
			double[] plsNumerator = plsManifestPredictions.getColumnValues(i);
			// The column values are treated as prediction errors, so their mean square is the
			// squared loss and its root is the RMSE.
			double plsLoss = meanSquare(plsNumerator, activeDataSet);
			double plsAbsoluteLoss = meanAbsoluteValue(plsNumerator, activeDataSet);
			double[] iaNumerator = iaManifestPredictions.getColumnValues(i);
			double iaLoss = meanSquare(iaNumerator, activeDataSet);
			double iaAbsoluteLoss = meanAbsoluteValue(iaNumerator, activeDataSet);

			double[] lmNumerator = lmBenchmarkPredictions.getColumnValues(i);
			double lmLoss = meanSquare(lmNumerator, activeDataSet);
			double lmAbsoluteLoss = meanAbsoluteValue(lmNumerator, activeDataSet);

			// Q2 compares the PLS squared loss with the training-mean squared loss; for example
			// 0.5 against 2.0 gives 1 - 0.25 = 0.75. A value of zero or below means PLS did no
			// better than the training mean.
			managerPrediction.set(i, 0, 1 - plsLoss / iaLoss);
			managerPrediction.set(i, 1, sqrt(plsLoss));
			managerPrediction.set(i, 2, plsAbsoluteLoss);
			managerPrediction.set(i, 3, sqrt(lmLoss));
			managerPrediction.set(i, 4, lmAbsoluteLoss);
			managerPrediction.set(i, 5, sqrt(iaLoss));
			managerPrediction.set(i, 6, iaAbsoluteLoss);
		}
		return managerPrediction;
	}

	private Matrix<ILatentVariable, String> latentSummaryTable() {
		// Has one row per endogenous latent and reports Q2, RMSE and MAE of the accumulated latent
		// prediction errors.
		Matrix<ILatentVariable, String> latentSummary = new Matrix<ILatentVariable, String>(endogenousLatents,
				Arrays.asList(Messages.Predict_Q2.translation(), Messages.Predict_RMSE.translation(),
						Messages.Predict_MAE.translation()));
		latentSummary.setNameKey(Messages.Predict_PLS);
		for (int i = 0; i < endogenousLatents.size(); i++) {
            double[] numerator = plsLatentPredictions.getColumnValues(i);
			double mse = meanSquare(numerator, activeDataSet);
			double mae = meanAbsoluteValue(numerator, activeDataSet);
			// Here the Q2 baseline is the mean square of the latent-mean predictions for the same
			// column.
			latentSummary.set(i, 0, 1 - mse / meanSquare(latentMeanPredictions.getColumnValues(i), activeDataSet));
			latentSummary.set(i, 1, sqrt(mse));
			latentSummary.set(i, 2, mae);
		}
		return latentSummary;
	}

	/**
	 * Builds a paired comparison of PLS and IA losses: one row per endogenous latent, using that
	 * latent's indicators, plus a final overall row.
	 */
	private Matrix<String, String> latentLossVsIa() {
		List<String> latentRowNames = new ArrayList<>(
				endogenousLatents.stream().map(ILatentVariable::getCaption).collect(Collectors.toList()));
		latentRowNames.add(Messages.Predict_overall.translation());

		Matrix<String, String> lossTable = new Matrix<String, String>(latentRowNames, Arrays.asList(
				Messages.Predict_PLS_loss.translation(), Messages.Predict_IA_loss.translation(),
				Messages.Predict_average_loss_difference.translation(), Messages.Predict_t_value.translation(),
				Messages.Predict_p_value.translation()));

		for (int i = 0; i < endogenousLatents.size(); i++) {
			ILatentVariable latent = endogenousLatents.get(i);
			// Both loss vectors use the same indicator set and the same accumulated row order, so
			// differences pairs them row by row.
			double[] plsLatentLoss = residuals(plsManifestPredictions, latent, model.indicatorsOf(latent), activeDataSet);
			double[] iaLatentLoss = residuals(iaManifestPredictions, latent, model.indicatorsOf(latent), activeDataSet);
			double[] latentLossDifference = differences(plsLatentLoss, iaLatentLoss);

			double plsLoss = mean(plsLatentLoss, activeDataSet);
			double iaLoss = mean(iaLatentLoss, activeDataSet);
			double averageLossDifference = mean(latentLossDifference, activeDataSet);

			// The absolute mean difference is divided by the square root of its mean squared
			// deviation over rowCount. For example, a mean difference of 0.2, a deviation of 0.4
			// and 10 rows give 0.2 / sqrt(0.04) = 1.0, which is then evaluated with 9 degrees of
			// freedom.
			double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
			double p = inverseTQuantile(t, rowCount - 1);
			
			lossTable.set(i, 0, plsLoss);
			lossTable.set(i, 1, iaLoss);
			lossTable.set(i, 2, averageLossDifference);
			lossTable.set(i, 3, t);
			lossTable.set(i, 4, p);
		}
		
			
		// The overall row pools the residuals across every accumulated column instead of one
		// latent's indicators, and it goes into the extra last row.
		double[] plsLatentLoss = overallResiduals(plsManifestPredictions, activeDataSet);
		double[] iaLatentLoss = overallResiduals(iaManifestPredictions, activeDataSet);
		double[] latentLossDifference = differences(plsLatentLoss, iaLatentLoss);

		double plsLoss = mean(plsLatentLoss, activeDataSet);
		double iaLoss = mean(iaLatentLoss, activeDataSet);
		double averageLossDifference = mean(latentLossDifference, activeDataSet);
		double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
		double p = inverseTQuantile(t, rowCount - 1);
		
		lossTable.set(endogenousLatents.size(), 0, plsLoss);
		lossTable.set(endogenousLatents.size(), 1, iaLoss);
		lossTable.set(endogenousLatents.size(), 2, averageLossDifference);
		lossTable.set(endogenousLatents.size(), 3, t);
		lossTable.set(endogenousLatents.size(), 4, p);
		lossTable.setNameKey(Messages.Predict_PLS_vs_IA);
		return lossTable;
	}
	
	/**
	 * Mirrors latentLossVsIa, with the LM benchmark errors as the comparison in place of the IA
	 * errors.
	 */
	private Matrix<String, String> latentLossVsLm() {
		List<String> latentRowNames = new ArrayList<>(
				endogenousLatents.stream().map(ILatentVariable::getCaption).collect(Collectors.toList()));
		latentRowNames.add(Messages.Predict_overall.translation());

		Matrix<String, String> lossTable = new Matrix<String, String>(latentRowNames, Arrays.asList(
				Messages.Predict_PLS_loss.translation(), Messages.Predict_LM_loss.translation(),
				Messages.Predict_average_loss_difference.translation(), Messages.Predict_t_value.translation(),
				Messages.Predict_p_value.translation()));

		for (int i = 0; i < endogenousLatents.size(); i++) {
			ILatentVariable latent = endogenousLatents.get(i);
			double[] plsLatentLoss = residuals(plsManifestPredictions, latent, model.indicatorsOf(latent), activeDataSet);
			double[] lmLatentLoss = residuals(lmBenchmarkPredictions, latent, model.indicatorsOf(latent), activeDataSet);
			double[] latentLossDifference = differences(plsLatentLoss, lmLatentLoss);

			double plsLoss = mean(plsLatentLoss, activeDataSet);
			double lmLoss = mean(lmLatentLoss, activeDataSet);
			double averageLossDifference = mean(latentLossDifference, activeDataSet);

			double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
			double p = inverseTQuantile(t, rowCount - 1);
			
			lossTable.set(i, 0, plsLoss);
			lossTable.set(i, 1, lmLoss);
			lossTable.set(i, 2, averageLossDifference);
			lossTable.set(i, 3, t);
			lossTable.set(i, 4, p);
		}
		
			
		double[] plsLatentLoss = overallResiduals(plsManifestPredictions, activeDataSet);
		double[] lmLatentLoss = overallResiduals(lmBenchmarkPredictions, activeDataSet);
		double[] latentLossDifference = differences(plsLatentLoss, lmLatentLoss);

		double plsLoss = mean(plsLatentLoss, activeDataSet);
		double lmLoss = mean(lmLatentLoss, activeDataSet);
		double averageLossDifference = mean(latentLossDifference, activeDataSet);
		double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
		double p = inverseTQuantile(t, rowCount - 1);
		
		lossTable.set(endogenousLatents.size(), 0, plsLoss);
		lossTable.set(endogenousLatents.size(), 1, lmLoss);
		lossTable.set(endogenousLatents.size(), 2, averageLossDifference);
		lossTable.set(endogenousLatents.size(), 3, t);
		lossTable.set(endogenousLatents.size(), 4, p);
		lossTable.setNameKey(Messages.Predict_PLS_vs_LM);
		return lossTable;
	}

	/**
	 * Compares each endogenous indicator on its own; unlike the latent tables there is no overall
	 * row.
	 */
	private Matrix<String, String> manifestLossVsLm() {

		List<String> manifestNames = new ArrayList<String>(
				endogenousIndicators.stream().map(IManifestVariable::getCaption).collect(Collectors.toList()));

		Matrix<String, String> lossTable = new Matrix<String, String>(manifestNames, Arrays.asList(
				Messages.Predict_PLS_loss.translation(), Messages.Predict_LM_loss.translation(),
				Messages.Predict_average_loss_difference.translation(), Messages.Predict_t_value.translation(),
				Messages.Predict_p_value.translation()));

		for (int i = 0; i < endogenousIndicators.size(); i++) {
			IManifestVariable manifest = endogenousIndicators.get(i);

			// indicatorResiduals selects the manifest's column by variable rather than by
			// position.
			double[] plsLatentLoss = indicatorResiduals(plsManifestPredictions, manifest, activeDataSet);
			double[] lmLatentLoss = indicatorResiduals(lmBenchmarkPredictions, manifest, activeDataSet);
			double[] latentLossDifference = differences(plsLatentLoss, lmLatentLoss);

			double plsLoss = mean(plsLatentLoss, activeDataSet);
			double lmLoss = mean(lmLatentLoss, activeDataSet);
			double averageLossDifference = mean(latentLossDifference, activeDataSet);
			double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
			double p = inverseTQuantile(t, rowCount - 1);
			
			lossTable.set(i, 0, plsLoss);
			lossTable.set(i, 1, lmLoss);
			lossTable.set(i, 2, averageLossDifference);
			lossTable.set(i, 3, t);
			lossTable.set(i, 4, p);
		}
		lossTable.setNameKey(Messages.Predict_PLS_vs_LM);
		return lossTable;

	}

	/**
	 * Same paired comparison as manifestLossVsLm, with the training-mean IA errors as the
	 * baseline.
	 */
	private Matrix<String, String> manifestLossVsIa() {

		List<String> manifestNames = new ArrayList<String>(
				endogenousIndicators.stream().map(IManifestVariable::getCaption).collect(Collectors.toList()));

		Matrix<String, String> lossTable = new Matrix<String, String>(manifestNames, Arrays.asList(
				Messages.Predict_PLS_loss.translation(), Messages.Predict_IA_loss.translation(),
				Messages.Predict_average_loss_difference.translation(), Messages.Predict_t_value.translation(),
				Messages.Predict_p_value.translation()));

		for (int i = 0; i < endogenousIndicators.size(); i++) {
			IManifestVariable manifest = endogenousIndicators.get(i);

			double[] plsLatentLoss = indicatorResiduals(plsManifestPredictions, manifest, activeDataSet);
			double[] iaLatentLoss = indicatorResiduals(iaManifestPredictions, manifest, activeDataSet);
			double[] latentLossDifference = differences(plsLatentLoss, iaLatentLoss);

			double plsLoss = mean(plsLatentLoss, activeDataSet);
			double iaLoss = mean(iaLatentLoss, activeDataSet);
			double averageLossDifference = mean(latentLossDifference, activeDataSet);
			double t = Math.abs(averageLossDifference/sqrt(meanSquaredDeviation(latentLossDifference, averageLossDifference, activeDataSet)/rowCount));
			double p = inverseTQuantile(t, rowCount - 1);
			
			lossTable.set(i, 0, plsLoss);
			lossTable.set(i, 1, iaLoss);
			lossTable.set(i, 2, averageLossDifference);
			lossTable.set(i, 3, t);
			lossTable.set(i, 4, p);
		}
		lossTable.setNameKey(Messages.Predict_PLS_vs_IA);
		return lossTable;

	}

	/** Per column, the mean of its non-missing values (one row). */
	private <C> Matrix<String, C> columnMeans(Matrix<String, C> matrix) {
		// The row header is the translated mean label and the column headers are taken from the
		// input, so the result lines up with the prediction matrix.
		Matrix<String, C> means = new Matrix<>(List.of(Messages.DataFileEditor_mean.translation()), matrix.getColumnHeaders());
		for (int column = 0; column < matrix.columns(); column++) {
			means.set(0, column, mean(matrix.getColumnValues(column), activeDataSet));
		}
		return means;
	}

	@Override
	protected PredictionResult computeResult(ModelSubset algorithmData, ModelFileSettings settings) {
		// The base class's entry point goes straight to predict, so a cancelled run yields a null
		// result here as well.
		return predict(algorithmData, settings);
	}
}
