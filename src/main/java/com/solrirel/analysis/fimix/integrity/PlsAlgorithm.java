/*
 * Estimates a path model of constructs measured by indicator blocks with the alternating PLS
 * procedure. run reads the settings, loads the model matrices from the subset, checks the sample
 * size, iterates the outer weights until they converge and then builds a PlsResult. The fields
 * hold the shared state: loadFrom fills relations, indicators, innerMatrix and the start weights,
 * iterate replaces outerWeights each step and records it in history, and estimate reads all of
 * them afterwards, so these three must run in that order. Estimation uses scores when a sign
 * matrix is present and uses only covariances otherwise. When the subset has constraints, a
 * first-stage run starts a second-stage instance on a model replaced by CopulaAdjustment, which
 * takes the endogenous blocks' weights from the first result.
 */
package com.solrirel.analysis.fimix.integrity;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.CopulaAdjustment;
import com.solrirel.analysis.EstimationStage;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.api.enums.WeightingSchemesEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PlsAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.Decompositions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.DenseMatrix;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;

public class PlsAlgorithm extends AbstractAlgorithm<ModelSubset, PlsResult> {

	/**
	 * During a two stage PLS estimation this indicates whether the first or
	 * second stage is active.
	 */
	private EstimationStage stage;

	/**
	 * If this is the second stage the result of the first stage is present as
	 * entry point into the second stage.
	 */
	private final PlsResult previousResult;

	/**
	 * Construct-to-construct structure. indicesRelatedTo(col) lists the constructs used as
	 * predecessors of col for R², the path scheme and minSampleSize. Loops index this matrix and
	 * indicators with the same col, so their column orders must match.
	 */
	private RelationMatrix<ILatentVariable> relations;
	/**
	 * Indicator-to-construct assignment. getIndicatorIndices(col) gives the rows of block col, and
	 * getReflectiveIndices decides the AUTOMATIC mode.
	 */
	private IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;

	/**
	 * Has String-keyed rows and one column per indicator. Whether it is null chooses between
	 * score-based and covariance-only estimation, and also how innerMatrix is built.
	 */
	private Matrix<String, IManifestVariable> signMatrix;
	private Matrix<String, String> names;
	/**
	 * Indicator covariance taken from the subset. It must be present when signMatrix is null,
	 * because its correlation then becomes innerMatrix.
	 */
	private Matrix<IManifestVariable, IManifestVariable> manifestCovariance;
	/**
	 * May be null. On the covariance-only path, standard errors are computed only when this is
	 * present and the data are not standardized.
	 */
	private Matrix<String, IManifestVariable> rawData;

	/**
	 * Upper bound for the loop in iterate. Scaling the start weights does not count as an
	 * iteration.
	 */
	private int maxIterations;

	/**
	 * Set to 10 to the minus the stop criterium, so a criterium of 5 gives 0.00001. Iteration
	 * stops once no weight changes by more than this.
	 */
	private double stopThreshold;

	private WeightingSchemesEnum weightingScheme;

	/**
	 * Null means a complete run. Only then do the estimate methods add communalities, R², history,
	 * effects, variances and degrees of freedom.
	 */
	private ChinResultAmountEnum bootstrapAmount;

	private boolean estimateFit;

	private StandardizationOption standardizationOption;

	/**
	 * When non-null, readSettings uses this instead of the settings' bootstrapping amount, and run
	 * passes it on to the second stage.
	 */
	protected ChinResultAmountEnum resultAmount = null;
	/**
	 * Variable update each iteration.
	 */
	protected DenseMatrix<IManifestVariable, ILatentVariable> outerWeights;

	/**
	 * Indicator-by-indicator matrix S used in every quadratic form W'SW. It is the covariance of
	 * the standardized sign matrix, or the correlation of manifestCovariance when there is no sign
	 * matrix.
	 */
	protected DenseMatrix<IManifestVariable, IManifestVariable> innerMatrix;

	/**
	 * Outer weight matrices, one per step, starting with the scaled start weights. maxChange
	 * compares the last two entries, and the result receives the whole list.
	 */
	private List<DenseMatrix<IManifestVariable, ILatentVariable>> history;

	/**
	 * Taken from the subset. It is checked against minSampleSize before iterating and is used for
	 * variances and degrees of freedom.
	 */
	private int sampleSize;

	/**
	 * Standardized sign matrix, or null when there is no sign matrix. computeLatentScores and the
	 * signed complete-result parts read it.
	 */
	private Matrix<String, IManifestVariable> augmentedSigns;

	/**
	 * All constructors delegate here. Only run creates a SECOND-stage instance, and it passes the
	 * first-stage result.
	 */
	private PlsAlgorithm(EstimationStage stage, PlsResult previousResult, AnalysisOptions options, ChinResultAmountEnum resultAmount_) {
		super(AlgorithmPlugin.PLS, options);
		this.stage = stage;
		this.previousResult = previousResult;
		this.resultAmount = resultAmount_;
	}

	
	/**
	 * First stage with no options and no result-amount override, so the bootstrapping amount comes
	 * from the settings.
	 */
	public PlsAlgorithm() {
		this(EstimationStage.FIRST, null, null, null);
	}

	/**
	 * First stage whose resultAmount_, when non-null, replaces the settings' bootstrapping amount.
	 */
	public PlsAlgorithm(AnalysisOptions options, ChinResultAmountEnum resultAmount_) {
		this(EstimationStage.FIRST, null, options, resultAmount_);
	}

	private PlsResult estimate() {
		// Labels the raw weight and inner-matrix data with the indicator and construct headers so
		// the labeled Matrix operations can be used.
		final Matrix<IManifestVariable, ILatentVariable> outerMatrix = new Matrix<>(indicators.getRowHeaders(), indicators.getColumnHeaders(), outerWeights.getData());

		final Matrix<IManifestVariable, IManifestVariable> manifestMatrix = new Matrix<>(indicators.getRowHeaders(), indicators.getRowHeaders(), innerMatrix.getData());

		PlsResult result;

		// A null signMatrix selects the covariance-only path, which has no construct scores.
		if (signMatrix == null) {
			result = estimateWithoutSigns(outerMatrix, manifestMatrix);
		} else {
			result = estimateWithSigns(outerMatrix, manifestMatrix);
		}

		return result;
	}

	private PlsResult estimateWithSigns(final Matrix<IManifestVariable, ILatentVariable> outerMatrix, final Matrix<IManifestVariable, IManifestVariable> manifestMatrix) {

		// Unstandardized options take the transform branch, which rescales by the sign matrix
		// covariance and derives weights from the data. Standardized options score the constructs
		// directly in computeLatentScores.
		final boolean transform = !standardizationOption.isStandardized();

		assert (augmentedSigns != null);

		final Matrix<IManifestVariable, ILatentVariable> transformed;
		final Matrix<String, ILatentVariable> weights;
		if (transform) {
			transformed = MatrixOps.transformBy(indicators, outerMatrix, signMatrix.covarianceMatrix(activeDataSet));
		} else {
			transformed = outerMatrix;
		}

		if (transform) {
			weights = MatrixOps.deriveWeights(indicators, activeDataSet, signMatrix, transformed);

			// Mean-centered runs replace each endogenous construct's column with its statistics
			// over the active data set. Exogenous columns keep their derived values.
			if (standardizationOption == StandardizationOption.MEANCENTERED) {
				for (final ILatentVariable factor : weights.getColumnHeaders()) {
					if (!factor.isExogenous()) {
						weights.setColumn(factor, weights.subMatrixByColumn(factor).statistics(true, false, false, activeDataSet));
					}
				}
			}

		} else {
			weights = computeLatentScores(outerMatrix);
		}

		final Matrix<ILatentVariable, ILatentVariable> relationMatrix = MatrixOps.computeRelations(relations, activeDataSet, weights);

		// The two calls differ only in the final flag: true gives loadings and false gives cross
		// loadings. Unstandardized runs pass the raw sign matrix and standardized runs pass the
		// augmented one.
		final Matrix<String, ILatentVariable> loadings = MatrixOps.computeOuterWeights(indicators, activeDataSet, weights, transform ? signMatrix : augmentedSigns, true);

		final Matrix<String, ILatentVariable> crossLoadings = MatrixOps.computeOuterWeights(indicators, activeDataSet, weights, transform ? signMatrix : augmentedSigns, false);

		// The builder collects the model, the data and every matrix computed so far. fill applies
		// them to a fresh PlsResult, which the following lines extend.
		PlsResult result = EstimationFactory.builder().withRelations(relations).withIndicators(indicators).withSigns(signMatrix).withNames(names).withStandardization(standardizationOption).withDataSet(activeDataSet)

				.withStandardization(standardizationOption).withBootstrapAmount(bootstrapAmount).withEstimateFit(estimateFit).withSignMatrix(transform ? signMatrix : augmentedSigns).withTransformed(transformed).withRawData(outerMatrix).withRelationMatrix(relationMatrix).withLoadings(loadings).withCrossLoadings(crossLoadings).withSummary(MatrixOps.summarize(weights, activeDataSet)).withStandardDeviations(MatrixOps.standardDeviations(weights, activeDataSet)).withWeights(weights).withoutSigns(false).withManifestCovariance(manifestMatrix).withSampleSize(sampleSize).build().fill(new PlsResult());

		result.setWeights(weights);

		// Inner and outer standard errors are added only on the unstandardized branch.
		if (transform) {

			result.setInnerStdErrors(MatrixOps.computeInnerStdErrors(relations, activeDataSet, weights));

			result.setOuterStdErrors(MatrixOps.computeOuterStdErrors(indicators, activeDataSet, weights, signMatrix));
		}

		assert (result.isValid());

		if (bootstrapAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING && estimateFit) {
			assert (result.hasBootstrapResults());
		}

		if (bootstrapAmount == null) {
			// the result is only filled completely when no bootstrap amount is set

			result.setCommunalities(MatrixOps.computeCommunalities(indicators, activeDataSet, augmentedSigns, weights));

			// weights has String rows, so computeR2 takes its R² branch. Each construct with
			// predecessors gets rSquared from the score covariance, and the others stay NaN.
			result.setR2(computeR2(weights));
			result.setHistory(MatrixOps.computeHistoryMatrix(indicators, history));

			final Matrix<IManifestVariable, ILatentVariable> outer = MatrixOps.computeLoadings(indicators, activeDataSet, augmentedSigns, loadings, outerMatrix);
			final Matrix<String, ILatentVariable> outerSummary = MatrixOps.summarize(outer, activeDataSet);
			result.setOuterLoadings(outer);
			result.setLoadingSummary(outerSummary);

			// outer has indicator rows, so computeR2 returns AVE, the mean squared loading over
			// the block. Loadings 0.8 and 0.6 give (0.64 + 0.36) / 2 = 0.5.
			result.setAverageVariance(computeR2(outer));

			final Matrix<ILatentVariable, ILatentVariable> effectMatrix = MatrixOps.computeEffects(relations, activeDataSet, weights, relationMatrix);
			result.setEffects(effectMatrix);
			final Matrix<String, ILatentVariable> effectsSummary = MatrixOps.summarize(effectMatrix, activeDataSet);
			result.setEffectSummary(effectsSummary);

			// effectMatrix has construct rows, so each construct with predecessors gets the sum of
			// its column.
			result.setEffectR2(computeR2(effectMatrix));

			result.setTotalEffects(MatrixOps.multiplyRelations(relations, relationMatrix));

			result.setVariances(MatrixOps.computeVariances(relations, relationMatrix, sampleSize));

			result.setDegreesOfFreedom(MatrixOps.freedom(sampleSize));

			assert (result.isComplete());
		}
		return result;
	}

	private PlsResult estimateWithoutSigns(final Matrix<IManifestVariable, ILatentVariable> outerMatrix, final Matrix<IManifestVariable, IManifestVariable> manifestMatrix) {
		// Same choice as on the signed path, but both branches here work only with covariances.
		final boolean transform = !standardizationOption.isStandardized();

		final Matrix<IManifestVariable, ILatentVariable> transformed;
		final Matrix<ILatentVariable, ILatentVariable> latentLatent;
		final Matrix<String, ILatentVariable> summary;
		final Matrix<ILatentVariable, ILatentVariable> relationMatrix;

		if (transform) {
			transformed = MatrixOps.transformBy(indicators, outerMatrix, manifestCovariance);

			// The construct covariances T'CT use manifestCovariance here and the inner matrix in
			// the other branch. summary is their inverse, and the inner loadings are derived from
			// the same covariances.
			latentLatent = transformed.transpose().matrixProduct(manifestCovariance.matrixProduct(transformed));
			summary = Decompositions.invert(latentLatent);
			relationMatrix = MatrixOps.computeInnerLoadings(relations, latentLatent);

		} else {
			transformed = outerMatrix;
			latentLatent = transformed.transpose().matrixProduct(manifestMatrix.matrixProduct(transformed));
			summary = Decompositions.invert(latentLatent);
			relationMatrix = MatrixOps.computeInnerLoadings(relations, latentLatent);
		}

		// Kept unmasked for communalities. The masked copy below, combined with the indicator
		// matrix, is used as the loadings.
		final Matrix<IManifestVariable, ILatentVariable> loadingsTmp = manifestMatrix.matrixProduct(outerMatrix);

		final Matrix<IManifestVariable, ILatentVariable> loadings = loadingsTmp.multiply(indicators.getIndicatorMatrix(), activeDataSet);

		// Covariance of every indicator with every construct, taken from the same indicator matrix
		// that built latentLatent.
		final Matrix<IManifestVariable, ILatentVariable> crossTmp = (transform ? manifestCovariance : manifestMatrix).matrixProduct(transformed);

		final Matrix<IManifestVariable, ILatentVariable> crossPlain = new Matrix<>(crossTmp.getRowHeaders(), crossTmp.getColumnHeaders());

		// Divides each column by its construct's variance from latentLatent, so a covariance of
		// 0.6 with a variance of 1.5 gives 0.4. The column c of crossTmp must be the same
		// construct as row and column c of latentLatent.
		for (int c = 0; c < crossTmp.columns(); c++) {
			final double norm = latentLatent.get(c, c);
			for (int r = 0; r < crossTmp.rows(); r++) {
				crossPlain.set(r, c, crossTmp.get(r, c) / norm);
			}
		}

		final Matrix<IManifestVariable, ILatentVariable> crossLoadings = crossPlain.multiply(indicators.getIndicatorMatrix(), activeDataSet);

		final PlsResult result = EstimationFactory.builder().withRelations(relations).withIndicators(indicators).withCovariance(manifestCovariance).withNames(names).withStandardization(standardizationOption).withDataSet(activeDataSet)

				.withStandardization(standardizationOption).withBootstrapAmount(bootstrapAmount).withEstimateFit(estimateFit).withTransformed(transformed).withRawData(outerMatrix).withRelationMatrix(relationMatrix).withLoadings(loadings).withCrossLoadings(crossLoadings).withSummary(summary).withStandardDeviations(latentLatent).withoutSigns(true).withManifestCovariance(manifestMatrix).withSampleSize(sampleSize).build().fill(new PlsResult());

		// Standard errors need construct values for each case, so latentData projects the raw data
		// with the transformed weights first.
		if (transform && rawData != null) {

			final Matrix<String, ILatentVariable> latentData = rawData.matrixProduct(transformed, activeDataSet);

			result.setInnerStdErrors(MatrixOps.computeInnerStdErrors(relations, activeDataSet, latentData, relationMatrix));

			result.setOuterStdErrors(MatrixOps.computeOuterCorrelations(indicators, latentData, rawData, crossLoadings));
		}

		if (bootstrapAmount == null) {
			// the result is only filled completely when no bootstrap amount is set
			result.setCommunalities(loadingsTmp);
			result.setHistory(MatrixOps.computeHistoryMatrix(indicators, history));
			// R² from the constructs' covariances, as there are no scores; AVE from the loadings
			final Matrix<String, ILatentVariable> r2 = new Matrix<>(List.of("R²"), latentLatent.getColumnHeaders(), Double.NaN);
			for (int col = 0; col < r2.columns(); col++) {
				if (relations.indicesRelatedTo(col).length > 0) {
					r2.set(0, col, MatrixOps.rSquared(latentLatent, relations.indicesRelatedTo(col), col));
				}
			}
			result.setR2(r2);
			// loadings has indicator rows, so computeR2 gives each block's mean squared loading.
			result.setAverageVariance(computeR2(loadings));
			result.setTotalEffects(MatrixOps.multiplyRelations(relations, relationMatrix));
			result.setVariances(MatrixOps.computeVariances(relations, relationMatrix, sampleSize));
			result.setDegreesOfFreedom(MatrixOps.freedom(sampleSize));
		}

		return result;
	}

	private void iterate() {
		// The start weights are scaled before they are recorded, so the first comparison in
		// maxChange sees two scaled matrices.
		normalize(outerWeights, innerMatrix);
		history.add(outerWeights);
		final ProgressHandle progress = startProgress(maxIterations, Messages.PlsAlgorithm_running_pls_iterations_at_most_x.withParameters(maxIterations));
		int iteration = 0;
		boolean run = true;
		// isActive is checked before each update, and history gets one new entry per update.
		while (run && isActive()) {
			++iteration;
			updateWeights();
			history.add(outerWeights);
			// With 300 as the maximum, at most 300 updates run even if the change stays above
			// stopThreshold. maxChange needs the two entries already in history.
			run = maxChange() > stopThreshold && iteration < maxIterations;
			updateProgress(progress, iteration);
		}
		finishProgress(progress);
	}

	protected void updateWeights() {
		// FIRST runs a full inner and outer update. SECOND only copies weights from the
		// first-stage result.
		switch (stage) {
		case FIRST:
			updateFirstStage();
			break;
		case SECOND:
			updateSecondStage();
			break;
		}
	}

	protected void updateSecondStage() {
		// Endogenous blocks take their weights from previousResult, and exogenous blocks keep
		// their current weights. The column and row order must match the first-stage result.
		for (int col = 0; col < relations.columns(); ++col) {
			final ILatentVariable endo = relations.getColumnHeader(col);
			if (!endo.isExogenous()) {
				for (final int row : indicators.getIndicatorIndices(col)) {
					outerWeights.set(row, col, previousResult.getOuterWeights().get(row, col));
				}
			}
		}
	}

	protected void updateFirstStage() {
		// latentLatent = W'SW holds the construct covariances under the current weights and feeds
		// every scheme below.
		final DenseMatrix<ILatentVariable, ILatentVariable> latentLatent = outerWeights.transpose().multiply(innerMatrix.multiply(outerWeights));
		final DenseMatrix<ILatentVariable, ILatentVariable> innerWeights = new DenseMatrix<>(latentLatent.rows(), latentLatent.columns());

		// inner weights according to weighting scheme

		switch (weightingScheme) {

		case CENTROID:

			// Related pairs are set to -1, 0 or +1; all other entries stay 0.
			relations.forEachRelated((row, col) -> {
				final double sign = latentLatent.get(row, col);
				innerWeights.set(row, col, sign < 0 ? -1 : sign > 0 ? 1 : 0);
			});
			break;

		// The covariance itself is used for each related pair, so 0.42 stays 0.42, where the
		// centroid scheme would give 1.
		case FACTOR:

			relations.forEachRelated((row, col) -> {
				final double weight = latentLatent.get(row, col);
				innerWeights.set(row, col, weight);
			});
			break;

		// Regresses each construct with related constructs on them by solving their covariance
		// block against their covariances with col. The coefficients go into row col, and column
		// col gets the plain covariances.
		case PATH:

			for (int col = 0; col < relations.columns(); ++col) {
				final int[] indices = relations.indicesRelatedTo(col);
				if (indices.length > 0) {
					final DenseMatrix<ILatentVariable, ILatentVariable> mLatent = latentLatent.submatrix(indices, indices);
					final DenseMatrix<ILatentVariable, ILatentVariable> l = latentLatent.rowSlice(col, indices);
					final DenseMatrix<ILatentVariable, ILatentVariable> b = EffectStats.solveMatrixSystem(mLatent, l);
					int i = 0;
					for (final int row : indices) {
						innerWeights.set(col, row, b.get(i, 0));
						innerWeights.set(row, col, latentLatent.get(col, row));
						++i;
					}
				}
			}
			break;

		// The structure is ignored here: the identity makes each construct its own inner proxy.
		case PCA:

			for (int c = 0; c < innerWeights.rows(); ++c) {
				innerWeights.set(c, c, 1);
			}

			break;

		// Any other scheme raises UnsupportedLicenseOperation.
		default:
			throw new UnsupportedLicenseOperation();

		}

		// construct new outer matrix according to mode
		final DenseMatrix<IManifestVariable, ILatentVariable> t = innerWeights.multiply(outerWeights.transpose()).multiply(innerMatrix).transpose();
		// t is S W E', each indicator's covariance with each construct's inner proxy.
		// multiplyRecord combines t with the indicator matrix before the modes read it.
		final DenseMatrix<IManifestVariable, ILatentVariable> proxyCovariances = t.multiplyRecord(indicators.getIndicatorMatrix().toRecord());

		// Works on a copy, so PREDEFINED columns keep their values and the matrix already stored
		// in history is not changed.
		final DenseMatrix<IManifestVariable, ILatentVariable> newWeights = outerWeights.copy();

		for (int column = 0; column < relations.columns(); ++column) {

			final MeasurementModelWeightingMode mode = relations.getColumnHeader(column).getMeasurementModelWeightingMode();
			final boolean ri = isReflective(column);

			// PCA overrides every block's mode with the MODE_A copy.
			if (weightingScheme == WeightingSchemesEnum.PCA) {
				newWeights.copyColumn(column, proxyCovariances, column);
				continue;
			}

			switch (mode) {

			case MODE_A:
				newWeights.copyColumn(column, proxyCovariances, column);
				break;

			case MODE_B:
				// Regression weights of the block on its proxy, computed in computeOuterColumn.
				newWeights.setColumn(column, computeOuterColumn(proxyCovariances, column));
				break;

			case PREDEFINED:
				newWeights.copyColumn(column, outerWeights, column);
				break;

			// Unit weight on each indicator with a nonzero proxy covariance. The normalize call at
			// the end rescales it.
			case SUMSCORES:
				newWeights.setColumn(column, indicatorColumn(proxyCovariances, column));
				break;

			// A block with any reflective indicator gets the MODE_A copy; a purely formative block
			// gets the regression weights that MODE_B uses.
			case AUTOMATIC:

				if (ri) {
					newWeights.copyColumn(column, proxyCovariances, column);
				} else {
					newWeights.setColumn(column, computeOuterColumn(proxyCovariances, column));
				}

				break;

			default:
				// Any other mode raises UnsupportedLicenseOperation.
				throw new UnsupportedLicenseOperation();
			}
		}

		// normalize rescales the new weights in place so that W'SW has a unit diagonal before the
		// next step.
		outerWeights = newWeights;

		normalize(outerWeights, innerMatrix);
	}

	/**
	 * Returns 1 where the column is nonzero and 0 elsewhere, so [0.3, 0, -0.2] becomes [1, 0, 1]
	 * and the signs are lost.
	 */
	private static double[] indicatorColumn(final DenseMatrix<IManifestVariable, ILatentVariable> data, final int column) {
		final double[] tmp = new double[data.rows()];
		for (int row = 0; row < data.rows(); ++row) {
			if (data.get(row, column) != 0) {
				tmp[row] = 1;
			}
		}
		return tmp;
	}

	/**
	 * Solves the block's covariance submatrix of innerMatrix against the block's proxy
	 * covariances. The i-th solution entry goes to the i-th block row, and rows outside the block
	 * stay 0 from array initialization.
	 */
	private double[] computeOuterColumn(final DenseMatrix<IManifestVariable, ILatentVariable> proxyCovariances, final int col) {
		final double[] newColumn = new double[proxyCovariances.rows()];
		final int[] blockIndices = indicators.getIndicatorIndices(col);
		final DenseMatrix<IManifestVariable, IManifestVariable> blockCovariance = innerMatrix.submatrix(blockIndices, blockIndices);
		final DenseMatrix<IManifestVariable, ILatentVariable> y = proxyCovariances.submatrix(new int[] { col }, blockIndices);
		final DenseMatrix<IManifestVariable, ILatentVariable> fit = EffectStats.solveMatrixSystem(blockCovariance, y);
		int i = 0;
		for (final int row : blockIndices) {
			newColumn[row] = fit.get(i, 0);
			i++;
		}
		return newColumn;
	}

	/**
	 * True when block j has at least one reflective indicator.
	 */
	private boolean isReflective(final int j) {
		return indicators.getReflectiveIndices(j).length > 0;
	}

	/**
	 * Called only from estimateWithSigns on the standardized branch, so signMatrix and
	 * augmentedSigns are non-null here.
	 */
	private Matrix<String, ILatentVariable> computeLatentScores(final Matrix<IManifestVariable, ILatentVariable> rawOuterMatrix) {

		final List<ILatentVariable> names = relations.getRowHeaders();

		final Matrix<String, ILatentVariable> scores = new Matrix<String, ILatentVariable>(augmentedSigns.getRowHeaders(), names);
		// Column indices of relations, indicators and scores must share one order. Exogenous
		// blocks are projected with the raw outer weights, the others with the current
		// outerWeights and standardized (a missing cell leaves its term out of the product).
		for (int row = 0; row < relations.columns(); ++row) {
			final ILatentVariable blockName = scores.getColumnHeader(row);
			if (blockName.isExogenous()) {
				final int[] indices = indicators.getIndicatorIndices(row);
				final Matrix<String, IManifestVariable> selection = signMatrix.subMatrixByColumns(indices);
				final Matrix<String, ILatentVariable> latentScores = selection.matrixProduct(rawOuterMatrix.subMatrix(row, indices), activeDataSet);
				scores.setColumn(row, latentScores);
			} else {
				final int[] indices = indicators.getIndicatorIndices(row);
				final Matrix<String, IManifestVariable> selection = augmentedSigns.subMatrixByColumns(indices);
				final Matrix<String, ILatentVariable> scoresMatrix = selection.toRecord().multiplyOn(outerWeights.rowSlice(row, indices), activeDataSet).getColumn(0);
				scores.setColumn(row, MatrixOps.standardize(scoresMatrix, activeDataSet));
			}

		}

		return scores;
	}

	

	/**
	 * Wraps the active data set, the subset, the result and the settings in a BootstrapAlgorithm
	 * report.
	 */
	@Override
	protected AbstractAlgorithmReport<ModelSubset, PlsResult> buildReport(ModelSubset subset, PlsResult result, ModelFileSettings settings) {
		return new BootstrapAlgorithm(AlgorithmPlugin.PLS, activeDataSet, subset, result, settings);
	}

	/**
	 * Each later step is guarded by isActive, so once it turns false the remaining steps are
	 * skipped and result may stay null.
	 */
	protected PlsResult run(ModelSubset subset, ModelFileSettings settings) {
		assert (subset != null);
		assert (settings != null);

		readSettings(settings);

		if (isActive()) {
			loadFrom(subset, settings);
		}

		if (isActive()) {
			// A block of 5 indicators and a construct with 3 predecessors require at least 6
			// cases.
			final int minSampleSize = minSampleSize(relations, indicators);
			if (sampleSize < minSampleSize) {
				AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(minSampleSize + "");
			}
		}

		if (isActive()) {
			iterate();
		}

		PlsResult result = null;
		if (isActive()) {
			result = estimate();
		}

		if (isActive()) {
			if (subset.hasConstraints()) {
				// Only a first stage starts another stage, so the second stage does not start a
				// third. Its result replaces the first-stage result.
				if (stage == EstimationStage.FIRST) {
					reportMessage(Messages.PlsAlgorithm_running_second_stage);
					// Passes this run's result as previousResult, together with the preset data
					// set and the result-amount override.
					final PlsAlgorithm pls = new PlsAlgorithm(EstimationStage.SECOND, result, getPresetDataSet(), resultAmount);
					result = pls.execute(subset, settings, isWithoutSigns());
				}
			}
		}

		return result;
	}

	/**
	 * Largest absolute elementwise change between the last two history entries. Changes of 0.002
	 * and 0.0005 give 0.002, which run compares with stopThreshold.
	 */
	private double maxChange() {
		assert (history.size() >= 2) : "_oawStats.size()>=2";
		final DenseMatrix<IManifestVariable, ILatentVariable> oawCurrent = history.get(history.size() - 1);
		final DenseMatrix<IManifestVariable, ILatentVariable> oawPrevious = history.get(history.size() - 2);
		double value = 0;
		for (int col = 0; col < oawCurrent.columns(); ++col) {
			for (int row = 0; row < oawCurrent.rows(); ++row) {
				final double temp = Math.abs(oawCurrent.get(row, col) - oawPrevious.get(row, col));
				if (temp > value) {
					value = temp;
				}
			}
		}
		return value;
	}

	private void loadFrom(final ModelSubset subset, ModelFileSettings settings) {

		manifestCovariance = subset.getManifestCovariance();
		rawData = subset.getRawData();
		signMatrix = subset.getSignMatrix();
		relations = subset.getLatentVariableMatrix();
		indicators = subset.getManifestToLatentMatrix();
		names = subset.getNames();
		sampleSize = subset.getSampleSize();
		// A new list for each load, so maxChange compares only this run's steps.
		history = new ArrayList<>();

		// The adjustment is built from the first result's data and the subset's constraints, and
		// BT applies it. Its matrices replace relations, indicators and signMatrix, so every later
		// step uses the adjusted model.
		if (stage == EstimationStage.SECOND) {

			final CopulaAdjustment adjustment = new CopulaAdjustment(previousResult.getDataMatrix(), subset.getLatentVariableMatrix(), subset.getManifestToLatentMatrix(), subset.getSignMatrix(), subset.getInnerConstraints(), subset.getOuterConstraints(), subset.getExtraConstraints(), activeDataSet, settings.getPlsAlgorithmSettings().isVaryCopulaByBinaryCategories());

			adjustment.BT();

			// apply adjustment to the fields

			this.relations = adjustment.getLatentMatrix();

			this.indicators = adjustment.getManifestToLatentMatrix();

			this.signMatrix = adjustment.getSignMatrix();
		}

		// With a sign matrix the inner matrix comes from the augmented signs. Without one, the
		// manifest covariance must be present, and its correlations are used instead.
		if (signMatrix != null) {
			augmentedSigns = MatrixOps.standardize(signMatrix, activeDataSet);
			innerMatrix = augmentedSigns.covarianceMatrix(activeDataSet).toRecord();
		} else {
			assert (manifestCovariance != null);
			augmentedSigns = null;
			innerMatrix = MatrixOps.correlationOf(manifestCovariance).toRecord();
		}

		// Computed after any adjustment so the start weights fit the final indicator matrix.
		outerWeights = initialWeights(indicators, settings.getPlsAlgorithmSettings());

	}

	private void readSettings(ModelFileSettings settings) {
		final PlsAlgorithmSettings s = settings.getPlsAlgorithmSettings();
		assert (s != null);

		maxIterations = s.getMaxIterations();
		weightingScheme = s.getWeightingScheme();
		estimateFit = s.isEstimateFit();
		// A criterium of 7 gives 10^-7. The assertion below requires a positive criterium.
		stopThreshold = Math.pow(10, -s.getStopCriterium().getValue());
		standardizationOption = s.getStandardizationOption();

		assert (weightingScheme != null);
		assert (stopThreshold > 0 && stopThreshold < 1);

		// The constructor's result amount wins over the settings, and that is how the second stage
		// inherits the first stage's choice.
		if (resultAmount != null) {
			bootstrapAmount = resultAmount;
		} else {
			bootstrapAmount = s.getBootstrappingAmount();
		}

	}

	/**
	 * Divides each column of p in place by the square root of its diagonal entry in p'Sp, so each
	 * construct proxy has unit variance. A diagonal of 4 halves the column.
	 */
	private static void normalize(final DenseMatrix<IManifestVariable, ILatentVariable> p, final DenseMatrix<IManifestVariable, IManifestVariable> innerMatrix) {
		final DenseMatrix<ILatentVariable, ILatentVariable> bm = p.transpose().multiply(innerMatrix.multiply(p));
		for (int col = 0; col < p.columns(); ++col) {
			final double sq = Math.sqrt(bm.get(col, col));
			for (int row = 0; row < p.rows(); ++row) {
				p.set(row, col, p.get(row, col) / sq);
			}
		}
	}

	/**
	 * Takes the largest block size or predecessor count over all constructs and adds one. The same
	 * col indexes indicators and relations.
	 */
	private static int minSampleSize(RelationMatrix<ILatentVariable> relations, IndicatorMatrix<IManifestVariable, ILatentVariable> indicators) {

		int min = 0;
		for (int col = 0; col < indicators.columns(); ++col) {
			int count;

			count = indicators.getIndicatorCount(col);
			if (count > min) {
				min = count;
			}

			count = relations.indicesRelatedTo(col).length;
			if (count > min) {
				min = count;
			}

		}

		return min + 1;
	}

	/**
	 * Only indicator-block pairs get a value, each one from lookupInitialWeight.
	 */
	private static DenseMatrix<IManifestVariable, ILatentVariable> initialWeights(IndicatorMatrix<IManifestVariable, ILatentVariable> labels,
			PlsAlgorithmSettings settings) {

		final List<IManifestVariable> cnames = labels.getRowHeaders();
		final List<ILatentVariable> rnames = labels.getColumnHeaders();

		final DenseMatrix<IManifestVariable, ILatentVariable> p = new DenseMatrix<IManifestVariable, ILatentVariable>(labels.rows(), labels.columns());

		for (int col = 0; col < labels.columns(); ++col) {
			final int[] labelIndices = labels.getIndicatorIndices(col);

			for (final int row : labelIndices) {
				p.set(row, col, settings.lookupInitialWeight(cnames.get(row), rnames.get(col)));
			}
		}

		return p;
	}

	/**
	 * Entry point called by the base class; all work happens in run.
	 */
	@Override
	protected PlsResult computeResult(ModelSubset analysis, ModelFileSettings settings) {
		return run(analysis, settings);
	}

	/**
	 * R² of each construct on its predecessors (scores: cases x constructs), AVE of each construct
	 * (standardized outer loadings: indicators x constructs, the mean of its indicators' squared
	 * loadings), or the R² each construct's predecessors add up to (parts of R²: constructs x
	 * constructs). One row; NaN where a construct has no predecessors or indicators.
	 */
	private <R, C> Matrix<String, C> computeR2(Matrix<R, C> matrix) {
		// The first row header chooses the output: indicator rows give AVE, construct rows give
		// column sums, and any other rows give R². A matrix without rows has no header and gets
		// the R² label.
		final Object rowHeader = matrix.rows() > 0 ? matrix.getRowHeader(0) : null;
		final Matrix<String, C> result = new Matrix<>(List.of(rowHeader instanceof IManifestVariable ? "AVE" : "R²"), matrix.getColumnHeaders(), Double.NaN);
		for (int col = 0; col < matrix.columns(); ++col) {
			if (rowHeader instanceof IManifestVariable) {
				final int[] block = indicators.getIndicatorIndices(col);
				double sum = 0;
				for (final int row : block) {
					sum += matrix.get(row, col) * matrix.get(row, col);
				}
				result.set(0, col, block.length > 0 ? sum / block.length : Double.NaN);
			} else if (relations.indicesRelatedTo(col).length > 0) {
				// Construct rows hold parts of R² and are summed. Any other rows get R² through
				// rSquared on the matrix's covariance.
				result.set(0, col, rowHeader instanceof ILatentVariable ? EffectStats.sum(matrix.getColumnValues(col))
						: MatrixOps.rSquared(matrix.covarianceMatrix(activeDataSet), relations.indicesRelatedTo(col), col));
			}
		}
		return result;
	}

	/** The second stage reports its progress to this run's listener. */
	private ProgressListener isWithoutSigns() {
		return getMonitor();
	}

}
