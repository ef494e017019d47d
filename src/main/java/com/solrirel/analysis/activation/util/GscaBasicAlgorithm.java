/*
 * Estimates construct weights, path coefficients and fit measures for a model of constructs
 * measured by indicators, by alternately updating structural coefficients and indicator weights on
 * the indicators' correlation matrix. estimate drives the run: it reads settings, loads and
 * standardizes the data, and iterates until the residual sum of squares stops falling by more than
 * the tolerance or the iteration limit is hit. It then builds a ModelState from the final weights.
 * The weight, loading and inner-weight matrices are fields that iterate, updateOuterWeights and
 * normalizeColumns mutate in place, so loadModel must run before iterate, and iterate before
 * buildResult. When the data asks for a second stage, a fresh instance reruns the whole chain on
 * copula-adjusted data derived from the first result's construct scores.
 */
package com.solrirel.analysis.activation.util;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.CopulaAdjustment;
import com.solrirel.analysis.EstimationStage;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ModelCalculations;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.GscaBasicAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.util.MatrixFunctions;
import com.solrirel.math.util.Numbers;
import com.solrirel.math.util.PathModelStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class GscaBasicAlgorithm extends AbstractAlgorithm {

	/**
	 * FIRST for every public constructor; only estimate creates a SECOND-stage instance, and that
	 * instance never spawns a further stage.
	 */
	private EstimationStage stage;
	/**
	 * The first-stage result whose construct scores seed the copula adjustment; null for
	 * first-stage instances, which never read it.
	 */
	private final ModelState inputData;

	private int maxIterations;
	private double stopTolerance;
	/**
	 * Null asks for the fullest result set; readSettings copies a non-null value into
	 * resultAmount.
	 */
	private ChinResultAmountEnum requestedAmount = null;
	/**
	 * Stays null when nothing was requested, and buildResult treats null as the most complete
	 * output level.
	 */
	private ChinResultAmountEnum resultAmount;

	/**
	 * Snapshot copies of the weight matrix: the normalized start weights first, then one copy per
	 * iteration.
	 */
	private List<Matrix<IManifestVariable, ILatentVariable>> iterationWeights;
	private int sampleSize;
	protected Matrix<String, IManifestVariable> standardizedData;
	/**
	 * Correlation matrix of the standardized indicators; it is the R in every weight normalization
	 * and sandwich product below.
	 */
	private Matrix<IManifestVariable, IManifestVariable> manifestSelection;
	private BlockStructure blockStructure;
	/**
	 * Despite its name, holds the indicator-by-construct weights that multiply the standardized
	 * data to give construct scores; normalizeColumns keeps each column at w'Rw = 1.
	 */
	private Matrix<IManifestVariable, ILatentVariable> loadings;
	/**
	 * Indicators by indicators-then-constructs: the first n columns start as an identity, and
	 * column n+h carries construct h's weights, n being the indicator count.
	 */
	private Matrix<IManifestVariable, ScaledItem> outerWeights;
	/**
	 * Constructs by indicators-then-constructs, the same column layout as outerWeights, so column
	 * n+h again belongs to construct h.
	 */
	private Matrix<ILatentVariable, ScaledItem> innerWeights;
	private RelationMatrix<ILatentVariable> innerModel;
	private IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel;
	private Matrix<String, IManifestVariable> rawData;

	private GscaBasicAlgorithm(final EstimationStage stage,
			final ModelState inputData, final AnalysisOptions options,
			final ChinResultAmountEnum requestedAmount) {
		super(AlgorithmPlugin.GSCA_BASIC, options);
		this.stage = stage;
		this.inputData = inputData;
		this.requestedAmount = requestedAmount;
	}

	public GscaBasicAlgorithm(final AnalysisOptions options,
			final ChinResultAmountEnum requestedAmount) {
		this(EstimationStage.FIRST, null, options, requestedAmount);
	}

	public GscaBasicAlgorithm() {
		this(EstimationStage.FIRST, null, null, null);
	}

	/**
	 * Each step runs only while isRunning holds, so a run cancelled before buildResult returns
	 * null. For a second stage, a new SECOND instance receives the first result as inputData, is
	 * executed with the same data, settings and monitor, and its result replaces the first one.
	 */
	protected ModelState estimate(final ModelAccessor data,
			final ModelFileSettings settings) {
		assert data != null : "algorithmData!=null";
		assert settings != null : "settings!=null";

		readSettings(settings);
		if (isRunning()) {
			loadModel(data, settings);
		}
		if (isRunning()) {
			iterate(settings.getGscaBasicAlgorithmSettings());
		}
		ModelState result = null;
		if (isRunning()) {
			result = buildResult();
		}
		if (isRunning() && data.requiresSecondStage() && stage == EstimationStage.FIRST) {
			reportMessage(Messages.PlsAlgorithm_running_second_stage);
			final GscaBasicAlgorithm secondStage = new GscaBasicAlgorithm(
					EstimationStage.SECOND, result, getPresetDataSet(),
					requestedAmount);
			result = (ModelState) secondStage.execute(data, settings,
					getMonitor());
		}
		return result;
	}

	/**
	 * Hands the active data set, the input data, the estimated state and the settings to a new
	 * report object.
	 */
	protected AbstractAlgorithmReport<ModelAccessor, ModelState> buildGscaReport(
			final ModelAccessor data, final ModelState result,
			final ModelFileSettings settings) {

		return new GscaBasicAlgorithmReport(activeDataSet, data, result, settings);
	}

	private boolean isRunning() {
		return isActive();
	}

	private void readSettings(final ModelFileSettings settings) {
		final DataSettings dataSettings = settings.getDataSettings();
		assert dataSettings != null;
		final GscaBasicAlgorithmSettings gscaBasicAlgorithmSettings = settings.getGscaBasicAlgorithmSettings();
		assert gscaBasicAlgorithmSettings != null;

		maxIterations = gscaBasicAlgorithmSettings.getMaxIterations();
		// The stop criterion is an exponent: a criterion value of 7 gives a tolerance of 10^-7;
		// the assertion requires the result to lie strictly between 0 and 1.
		stopTolerance = Math.pow(10,
				-gscaBasicAlgorithmSettings.getStopCriterium().getValue());
		assert stopTolerance > 0 && stopTolerance < 1;

		// Without a requested amount, resultAmount keeps its previous value, which is null on a
		// fresh instance.
		if (requestedAmount != null) {
			resultAmount = requestedAmount;
		}

	}

	private void loadModel(final ModelAccessor data,
			final ModelFileSettings settings) {
		assert data.getInnerModel() != null;
		assert data.getMeasurementModel() != null;
		innerModel = data.getInnerModel();
		measurementModel = data.getMeasurementModel();
		rawData = data.getData();
		// In the second stage the copula adjustment, seeded with the first stage's construct
		// scores, replaces the inner model, measurement model and raw data, so every step below
		// works on the adjusted versions.
		if (stage == EstimationStage.SECOND) {

			final CopulaAdjustment algorithm = new CopulaAdjustment(
					inputData.getConstructScores(),
					data.getInnerModel(), data.getMeasurementModel(),
					data.getData(), data.getCopulaVariables(), data
					.getCopulaConstructs(), data.getCopulaOptions(),
					activeDataSet, settings.getGscaBasicAlgorithmSettings()
					.isVaryCopulaByBinaryCategories());
			algorithm.BT();
			innerModel = algorithm.getLatentMatrix();
			measurementModel = algorithm.getManifestToLatentMatrix();
			rawData = algorithm.getSignMatrix();
		}

		// The size check comes after the possible replacement, so it counts rows of the adjusted
		// data.
		sampleSize = rawData.rows();
		final int minimum = minimumSampleSize();
		if (sampleSize < minimum) {
			// The minimum is passed as text for the error message.
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL
					.raise(minimum + "");
		}

		// Standardized data, correlations and block structure are built once here and reused
		// unchanged by every iteration and by buildResult.
		standardizedData = rawData.statistics(true, true, true, activeDataSet);

		manifestSelection = standardizedData.correlationMatrix(activeDataSet);
		blockStructure = new BlockStructure(measurementModel, manifestSelection);
		// A new list per load, so snapshots from an earlier run on this instance are not mixed in.
		iterationWeights = new ArrayList<>();
	}

	private void iterate(final GscaBasicAlgorithmSettings settings) {

		final Matrix<String, IManifestVariable> standardManifestData = standardizedData;
		// Only connected indicator-construct pairs receive a start value, looked up from the
		// settings.
		final Matrix<IManifestVariable, ILatentVariable> initialW = initialWeights(measurementModel, settings);
		final Matrix<IManifestVariable, ILatentVariable> indicatorByBlock = toIndicatorMatrix(measurementModel);
		final Matrix<ILatentVariable, ILatentVariable> innerModelMatrix = innerModel
				.toMatrix();
		assert initialW.columns() == innerModelMatrix.columns();
		assert standardizedData.columns() == initialW.rows();
		assert innerModel.columns() == initialW.columns();
		assert measurementModel.rows() == initialW.rows();

		final Matrix<IManifestVariable, IManifestVariable> indicatorIdentity = MatrixFunctions
				.identity(measurementModel
						.getRowHeaders());

		// Start inner weights are the transposed 0/1 block pattern followed by the inner model
		// matrix; e.g. 10 indicators and 3 constructs give a 3 x 13 matrix.
		innerWeights = crossMultiply(indicatorByBlock.transpose(), innerModelMatrix);
		loadings = initialW;
		// loadings and initialW are the same object, so this scales the start weights in place to
		// unit score variance under R before the first update.
		normalizeColumns(loadings, manifestSelection);

		// Identity columns first, then the weights, matching the column layout of innerWeights
		// that updateOuterWeights relies on.
		outerWeights = crossMultiply(indicatorIdentity, loadings);

		standardManifestData.matrixProduct(loadings, activeDataSet);
		standardManifestData.matrixProduct(outerWeights, activeDataSet);
		// With MAX_VALUE as the previous value, the first decrease is huge, so the first pass
		// alone can stop the loop only when maxIterations is 1 or less.
		double oldCriterium = Double.MAX_VALUE;
		iterationWeights.add(loadings.copy2());
		final ProgressHandle progress = startProgress(maxIterations,
				Messages.PlsAlgorithm_running_pls_iterations_at_most_x
						.withParameters(maxIterations));

		int i = 0;
		boolean convergence = true;
		while (convergence && isRunning()) {
			i++;
			// W'RW for the current weights; both the structural coefficients and the indicator
			// loadings below are derived from it.
			final Matrix<ILatentVariable, ILatentVariable> weightProduct = buildWeightProduct();
			final Matrix<ILatentVariable, ILatentVariable> blockProduct = blockProduct(weightProduct);
			final Matrix<IManifestVariable, ILatentVariable> manifestProduct = projectToManifest(weightProduct);

			// Rebuilds the inner weights as the transposed indicator loadings followed by the
			// structural coefficients, in the constructs-by-indicators-then-constructs layout.
			innerWeights = crossMultiply(manifestProduct.transpose(),
					blockProduct);

			// Rewrites loadings and outerWeights in place, so P and P1 below already use the new
			// weights.
			updateOuterWeights(loadings, outerWeights, innerWeights);

			final Matrix<String, ILatentVariable> P = standardManifestData
					.matrixProduct(loadings, activeDataSet);
			final Matrix<String, ScaledItem> P1 = standardManifestData
					.matrixProduct(outerWeights, activeDataSet);

			final Matrix<String, ScaledItem> P3 = P1
					.subtract(P
							.matrixProduct(innerWeights, activeDataSet),
							activeDataSet);
			// The criterion is the sum of squared entries of P1 minus P times the inner weights,
			// computed as the trace of its cross-product.
			final double criterium = P3.transpose().matrixProduct(P3,
					activeDataSet).trace();
			iterationWeights.add(loadings.copy2());
			// Iteration continues only while the criterion falls by more than the tolerance and
			// the limit is not reached; e.g. 12.40 to 12.35 with tolerance 10^-7 continues, while
			// any rise gives a negative difference and stops.
			if (oldCriterium - criterium > stopTolerance && i < maxIterations) {

				convergence = true;
			} else {
				convergence = false;
			}
			oldCriterium = criterium;
			updateProgress(progress, i);
		}

		finishProgress(progress);
	}

	private ModelState buildResult() {

		final ModelState output = new ModelState();

		output.setInnerWeights(innerWeights);
		output.setOuterWeights(outerWeights);
		output.setLoadings(loadings);
		output.setInnerModel(innerModel);
		output.setMeasurementModel(measurementModel);

		// Construct scores: each block's standardized indicators times that block's weights.
		final Matrix<String, ILatentVariable> blockLoadings = buildBlockLoadings();
		output.setConstructScores(blockLoadings);

		// H, the correlation matrix of the scores, feeds the loadings, R-squared, validity and
		// implied-correlation measures below.
		final Matrix<ILatentVariable, ILatentVariable> H = blockLoadings
				.correlationMatrix(activeDataSet);
		final Matrix<ILatentVariable, ILatentVariable> sCor = PathModelStatistics
				.pathCoefficients(innerModel, activeDataSet,
						blockLoadings);
		output.setPathCoefficients(sCor);

		output.setWeightCopy(loadings.copy2());
		final Matrix<IManifestVariable, ILatentVariable> A = projectToManifest(H);
		output.setIndicatorLoadings(A);
		output.setLatentCorrelations(H);
		final Matrix<ILatentVariable, ILatentVariable> cWeights = ModelCalculations
				.totalEffects(sCor);
		output.setTotalEffects(cWeights);
		// Indirect effects are total effects minus the direct path coefficients.
		final Matrix<ILatentVariable, ILatentVariable> K = cWeights
				.minus(sCor);
		output.setIndirectEffects(K);
		final Matrix<ILatentVariable, ILatentVariable> fWeights = ModelCalculations
				.pathEffects(sCor, innerModel);
		output.setPathEffects(fWeights);
		final List<List<ILatentVariable>> blocks = PathModelStatistics
				.collectPaths(sCor, innerModel,
						activeDataSet);
		output.setPathSummary(PathModelStatistics
				.summarizePaths(blocks));
		final Matrix<ILatentVariable, ILatentVariable> xcFactorLoadings = PathModelStatistics
				.toEffectTable(PathModelStatistics
						.specificEffects(sCor, fWeights,
								blocks, innerModel));
		output.setSpecificEffects(xcFactorLoadings);

		// Three output levels: null gets everything, COMPLETE_BOOTSTRAPPING gets this block but
		// not the null-only part inside it, and any other value ends after the specific effects.
		if (resultAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING
				|| resultAmount == null) {
			output.setIndicatorCorrelations(manifestSelection);

			final Matrix<IManifestVariable, ILatentVariable> f_plus_s = PathModelStatistics
					.rSquared(innerModel, H);

			final Matrix<ILatentVariable, ILatentVariable> fS = ModelCalculations
					.toRSquaredMatrix(innerModel, f_plus_s);
			output.setExplainedVariance(fS);
			output.setAdjustedExplainedVariance(PathModelStatistics
					.adjustedRSquared(innerModel, H, standardizedData.rows()));
			final Matrix<IManifestVariable, ILatentVariable> aS = ModelCalculations
					.outerLoadings(A, measurementModel);
			output.setOuterLoadings(aS);
			output.setIndicatorDescriptives(ModelCalculations
					.indicatorDescriptives(standardizedData, measurementModel, activeDataSet));
			final Matrix<IManifestVariable, ILatentVariable> mt = ModelCalculations
					.constructReliability(A, measurementModel);

			output.setConstructReliability(mt);

			final Matrix<ILatentVariable, IManifestVariable> rs = PathModelStatistics
					.measurementStatistics(innerModel,
							measurementModel, manifestSelection);
			output.setMeasurementStatistics(rs);
			output.setValidityMatrix(PathModelStatistics
					.validityMatrix(H,
							mt));
			final Matrix<IManifestVariable, ILatentVariable> pls_m = PathModelStatistics
					.effectSizes(innerModel,
							activeDataSet, blockLoadings, f_plus_s);
			output.setEffectSizes(pls_m);
			if (resultAmount == null) {
				output.setLoadingCorrelations(ModelCalculations
						.loadingCorrelations(H, aS));
				output.setInnerCollinearity(PathModelStatistics
						.innerCollinearity(
								innerModel, H));
				output.setOuterCollinearity(PathModelStatistics
						.outerCollinearity(measurementModel,
								manifestSelection));
				final Matrix<ILatentVariable, IManifestVariable> fScr = PathModelStatistics
						.innerStatistics(innerModel, fS,
								(double) standardizedData.rows());
				output.setInnerStatistics(fScr);
				output.setOuterScoreStatistics(PathModelStatistics
						.outerScoreStatistics(measurementModel,
								activeDataSet, standardizedData,
								blockLoadings));
				output.setScoreDescriptives(scoreDescriptives(blockLoadings));
				final Matrix<ILatentVariable, ILatentVariable> sHat = PathModelStatistics
						.impliedCorrelations(innerModel,
								f_plus_s,
								H, cWeights);
				final Matrix<IManifestVariable, IManifestVariable> sss = PathModelStatistics
						.impliedIndicatorCorrelations(H, A, null);
				final Matrix<IManifestVariable, IManifestVariable> b = PathModelStatistics
						.impliedIndicatorCorrelations(sHat, A, null);
				// Half-vectorized observed correlations, the reference for both fit statistics and
				// both goodness-of-fit shares below.
				final Matrix<IManifestVariable, IManifestVariable> sH = ModelCalculations
						.vech(manifestSelection);
				// Saturated version: the measurement model combines the correlations implied by
				// the estimated construct correlations H with the observed correlations.
				final Matrix<IManifestVariable, IManifestVariable> c = PathModelStatistics
						.combineCorrelations(
								measurementModel,
								sss, manifestSelection);

				// Saturated model
				final Matrix<IManifestVariable, IManifestVariable> cs_im = ModelCalculations
						.vech(c);
				output.setSaturatedImpliedCorrelations(cs_im);
				// Estimated model
				final Matrix<IManifestVariable, IManifestVariable> b_sq = ModelCalculations
						.vech(PathModelStatistics
								.combineCorrelations(
										measurementModel,
										b, manifestSelection));
				output.setEstimatedImpliedCorrelations(b_sq);
				output.setSaturatedFit(PathModelStatistics
						.fitStatistics(cs_im,
								sH, false, Messages.PlsAlgorithm_saturated_model));
				output.setEstimatedFit(PathModelStatistics
						.fitStatistics(b_sq,
								sH, false, Messages.PlsAlgorithm_estimated_model));
				final Matrix<String, ILatentVariable> a = standardizedData
						.matrixProduct(loadings, activeDataSet);
				final Matrix<String, ScaledItem> W = standardizedData
						.matrixProduct(outerWeights, activeDataSet);
				final Matrix<String, ScaledItem> wa = W.subtract(
						a.matrixProduct(innerWeights, activeDataSet),
						activeDataSet);
				// Share of the sum of squares of ZV that the structural part ZW times the inner
				// weights reproduces.
				final double fit = 1 - wa.transpose().matrixProduct(wa, activeDataSet).trace()
						/ W.transpose().matrixProduct(W, activeDataSet).trace();
				output.setFit(fit);
				// Fit adjusted for the number of counted parameters
				final long zeroes = Arrays
						.stream(innerWeights.getData())
						.filter(d -> Numbers.isNonZero(d))
						.count()
						+ Arrays.stream(loadings.getData())
								.filter(d -> Numbers.isNonZero(d))
								.count();
				// The long above counts nonzero inner weights plus nonzero weights. e.g. 200 rows
				// x 10 indicators = 2000 elements, 35 nonzero parameters and fit 0.60 give 1 -
				// 0.40 x 2000/1965, about 0.593.
				final double elements = standardizedData.rows() * standardizedData.columns();
				final double corrected_fit = 1 - (1 - fit) * (elements / (elements - zeroes));
				output.setAdjustedFit(corrected_fit);

				// Loadings from the final weights; scores times their transpose rebuild the
				// standardized data, and the measurement fit is one minus the residual sum of
				// squares per data element.
				final Matrix<IManifestVariable, ILatentVariable> bB = projectToManifest(buildWeightProduct());
				final Matrix<String, IManifestVariable> SK = a
						.matrixProduct(bB.transpose(), activeDataSet);
				final double SKW = MatrixFunctions.sumOfSquares(standardizedData.minus(SK),
						activeDataSet);
				output.setMeasurementFit(1 - ((SKW) / elements));
				final Matrix<String, ILatentVariable> HSK = a.matrixProduct(
						sCor, activeDataSet);
				// Structural fit divides the residual sum of squares of the scores, predicted by
				// the scores times the path coefficients, by rows times constructs.
				final double structuralElements = standardizedData.rows() * sCor.columns();
				final double structuralResiduals = MatrixFunctions.sumOfSquares(a
						.minus(HSK), activeDataSet);
				output.setStructuralFit(1 - (structuralResiduals / structuralElements));
				// Sum of squares of the observed vech, the shared denominator of both
				// goodness-of-fit shares.
				final double observedSquares = sH.transpose()
						.product(sH).trace();
				// Share of the observed correlations reproduced by the saturated model
				final Matrix<IManifestVariable, IManifestVariable> sHsc = sH.minus(cs_im);
				final double nd = sHsc.transpose().product(sHsc).trace()
						/ observedSquares;
				output.setSaturatedGoodnessOfFit(1 - nd);
				// Share of the observed correlations reproduced by the estimated model
				final Matrix<IManifestVariable, IManifestVariable> bbs = sH.minus(b_sq);
				final double bd = bbs.transpose().product(bbs).trace()
						/ observedSquares;
				output.setEstimatedGoodnessOfFit(1 - bd);

				output.setStandardizedData(standardizedData);
			}
		}
		return output;

	}

	/*
	 * Scales each column w of weightMatrix so that w' * covariance * w = 1.
	 */
	private void normalizeColumns(
			final Matrix<IManifestVariable, ILatentVariable> weightMatrix,
			final Matrix<IManifestVariable, IManifestVariable> covariance) {
		// Each column is divided by the square root of its quadratic form. e.g. w = (1, 1) with a
		// correlation of 0.5 gives 1 + 1 + 2 x 0.5 = 3, so both entries become 1/sqrt(3), about
		// 0.577. A column whose form is zero divides by zero.
		assert covariance.rows() == weightMatrix.rows();
		final int k = weightMatrix.columns();
		final int n = weightMatrix.rows();
		final double[] quorum = diagonalSandwich(covariance.getData(),
				weightMatrix.getData(), weightMatrix.rows(),
				covariance.columns(), weightMatrix.columns());
		for (int j = 0; j < k; j++) {
			final double root = Math.sqrt(quorum[j]);
			for (int i = 0; i < n; i++) {
				weightMatrix.set(i, j, weightMatrix.get(i, j) / root);
			}
		}
	}

	/*
	 * Returns the diagonal of Gw' * Sm * Gw, both given as column-major arrays.
	 */
	public static double[] diagonalSandwich(final double[] Sm,
			final double[] Gw, final int n, final int m, final int k) {
		// Both arrays are read column-major with n rows, and Gw's rows are indexed by a < m, so m
		// must equal n. The inner sum is entry (i, j) of Sm x Gw, and the outer sum dots it with
		// column j of Gw, so no full product matrix is stored.
		final double[] quorum = new double[k];
		for (int j = 0; j < k; j++) {
			double part = 0;
			for (int i = 0; i < n; i++) {
				double sum = 0;
				for (int a = 0; a < m; a++) {
					sum += Sm[a * n + i] * Gw[j * n + a];
				}
				part += Gw[j * n + i] * sum;
			}
			quorum[j] = part;
		}
		return quorum;
	}

	/**
	 * W'RW labelled by construct on both sides; each diagonal entry is a column's w'Rw, which
	 * normalizeColumns sets to 1.
	 */
	private Matrix<ILatentVariable, ILatentVariable> buildWeightProduct() {
		final double[] product = sandwichProduct(manifestSelection.getData(),
				loadings.getData(), loadings.rows(),
				manifestSelection.columns(), loadings.columns());
		return new Matrix<>(loadings.getColumnHeaders(), loadings
				.getColumnHeaders(), product);
	}

	/*
	 * Computes Gw' * Sm * Gw (k x k), both given as column-major arrays.
	 */
	public static double[] sandwichProduct(final double[] Sm,
			final double[] Gw, final int n, final int m, final int k) {
		// First pass stores Sm x Gw (n x k) column by column at offset j*n.
		final double[] helperMatrix = new double[n * k];
		final double[] resultMatrix = new double[k * k];
		for (int j = 0; j < k; j++) {
			for (int i = 0; i < n; i++) {
				double sum = 0;
				for (int a = 0; a < m; a++) {
					sum += Sm[a * n + i] * Gw[j * n + a];
				}
				helperMatrix[j * n + i] = sum;
			}
		}
		// Entry (i, j) is column i of Gw dotted with column j of the helper, stored column-major
		// at j*k + i, giving the k x k result.
		for (int j = 0; j < k; j++) {
			for (int i = 0; i < k; i++) {
				double sum = 0;
				for (int a = 0; a < n; a++) {
					sum += Gw[i * n + a] * helperMatrix[j * n + a];
				}
				resultMatrix[j * k + i] = sum;
			}
		}

		return resultMatrix;
	}

	/*
	 * Joins both matrices column-wise under the common header type.
	 */
	private <C> Matrix<C, ScaledItem> crossMultiply(final Matrix<C, IManifestVariable> left,
			final Matrix<C, ILatentVariable> right) {
		// Relabels both column lists under ScaledItem so they can be appended; left's columns come
		// first, then right's, and both must share row headers.
		final List<ScaledItem> manifestVariables = left.getColumnHeaders().stream()
				.collect(Collectors.toList());
		final Matrix<C, ScaledItem> manifestMatrix = new Matrix<>(left
				.getRowHeaders(), manifestVariables, left.getData());
		final List<ScaledItem> latentVariablesList = right.getColumnHeaders().stream()
				.collect(Collectors.toList());
		final Matrix<C, ScaledItem> latentMatrix = new Matrix<>(right
				.getRowHeaders(), latentVariablesList, right.getData());
		return manifestMatrix.appendColumns(latentMatrix);
	}

	private int minimumSampleSize() {
		// One more than the largest indicator count or related-construct count over all
		// constructs; e.g. a construct with 4 indicators and 2 related constructs needs at least 5
		// rows.
		int presetMax = 0;
		final IndicatorMatrix<IManifestVariable, ILatentVariable> previousLatent = measurementModel;
		for (int i = 0; i < previousLatent.columns(); i++) {
			final int mvCount = previousLatent.countColumnEntries(i);
			presetMax = mvCount > presetMax ? mvCount : presetMax;
			// Uses the measurement model's column index as the construct index of the inner model,
			// so both must order constructs alike.
			final int lvCount = innerModel.indicesRelatedTo(i).length;
			presetMax = lvCount > presetMax ? lvCount : presetMax;
		}
		presetMax++;
		return presetMax;
	}

	private void updateOuterWeights(final Matrix<IManifestVariable, ILatentVariable> loadings,
			final Matrix<IManifestVariable, ScaledItem> outerWeights,
			final Matrix<ILatentVariable, ScaledItem> innerWeights) {
		final int k = loadings.columns();
		final int n = loadings.rows();
		assert k + n == innerWeights.columns();
		assert k == innerWeights.rows();
		for (int h = 0; h < k; h++) {
			// Column of construct h in the indicators-then-constructs layout.
			final int contructH = n + h;
			final int[] indicesH = blockStructure.getBlockIndices(h);
			if (indicesH.length > 1) {

				// Row h of the inner weights, negated except at the construct's own column
				final double[] statusByRow = innerWeights.getRowValues(h);
				for (int i = 0; i < statusByRow.length; i++) {
					// Row h of the inner weights with its own construct column set to 1 and every
					// other entry negated; e.g. (0.3, 0, 0.5) with h's column last becomes (-0.3,
					// 0, 1).
					statusByRow[i] = contructH == i ? 1 : 0 - statusByRow[i];
				}

				// The same values as an (n + k) x 1 column vector.
				final Matrix<ScaledItem, ScaledItem> alphaByConstruct = new Matrix<>(
						innerWeights.columns(), 1, statusByRow);
				// Residual of every term except construct h: the weights times the inner weights
				// with row h zeroed, minus outerWeights with column n+h zeroed.
				final Matrix<IManifestVariable, ScaledItem> localRsu = loadings
						.product(innerWeights
								.withRowZeroed(h))
						.subtract(outerWeights.withColumnZeroed(contructH),
								activeDataSet);

				EffectStats.squaredValues(statusByRow, activeDataSet);

				// Dividing by the reciprocal multiplies the block's correlation submatrix by the
				// vector's sum of squares; its inverse times the block's rows of R, the residual
				// and the vector gives one new weight per indicator of block h.
				final Matrix<IManifestVariable, ScaledItem> P_DAT = blockStructure.getBlockCovariance(h)
						.divideScalar(1 / EffectStats
								.sumOfSquares(statusByRow, activeDataSet), activeDataSet)
						.inverse()
						.matrixProduct(
								blockStructure.getBlockColumns(h)
										.matrixProduct(localRsu, activeDataSet)
										.matrixProduct(alphaByConstruct, activeDataSet),
								activeDataSet);

				// Written back in place, so constructs later in this loop already see h's new
				// weights in their residuals.
				for (int p = 0; p < P_DAT.rows(); p++) {
					loadings.set(indicesH[p], h, P_DAT.get(p, 0));
				}

				// Renormalizes every weight column, not only h, before copying h's column.
				normalizeColumns(loadings, manifestSelection);
				// Keeps outerWeights' construct column in step with the new weights.
				outerWeights.setColumn(contructH,
						loadings.getColumnValues(h));

			} else if (indicesH.length == 1) {
				loadings.set(indicesH[0], h, 1);
				outerWeights.set(indicesH[0], contructH, 1);
			}

		}

	}

	private Matrix<IManifestVariable, ILatentVariable> toIndicatorMatrix(
			final IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel) {
		final Matrix<IManifestVariable, ILatentVariable> output = new Matrix<>(measurementModel
				.getRowHeaders(), measurementModel
				.getColumnHeaders());
		// Sets 1 for every connected indicator-construct pair; other cells are not written.
		for (int i = 0; i < measurementModel.rows(); i++) {
			for (int h = 0; h < measurementModel.columns(); h++) {
				if (measurementModel.isConnected(i, h)) {
					output.set(i, h, 1);
				}
			}
		}

		return output;
	}

	/**
	 * For each construct j with related constructs, solves the product's submatrix over those
	 * constructs against their entries linking to j, giving j's coefficients on them; e.g. one
	 * related construct with unit diagonal and product 0.5 gives 0.5. Constructs without related
	 * ones keep an unwritten column.
	 */
	public Matrix<ILatentVariable, ILatentVariable> blockProduct(
			final Matrix<ILatentVariable, ILatentVariable> product) {
		final Matrix<ILatentVariable, ILatentVariable> result = new Matrix<>(
				loadings.getColumnHeaders(), loadings.getColumnHeaders());
		final RelationMatrix<ILatentVariable> edges = innerModel;
		for (int j = 0; j < edges.columns(); j++) {
			final int[] path = edges.indicesRelatedTo(j);
			if (path.length > 0) {
				final Matrix<ILatentVariable, ILatentVariable> subProduct = product
						.subMatrix(path, path)
						.inverse();

				final Matrix<ILatentVariable, ILatentVariable> crossProduct = product
						.subMatrix(j, path);

				final Matrix<ILatentVariable, ILatentVariable> rawBlockCasualweight = subProduct
						.matrixProduct(crossProduct, activeDataSet);
				for (int i = 0; i < rawBlockCasualweight.rows(); i++) {
					result.set(path[i], j, rawBlockCasualweight.get(i, 0));
				}
			}
		}

		return result;
	}

	/**
	 * For each indicator, inverts the product over the constructs it belongs to and multiplies by
	 * that indicator's entries of R times the weights; with one construct, unit diagonal and 0.8
	 * this gives 0.8. Called with W'RW in iterate and with H in buildResult.
	 */
	public Matrix<IManifestVariable, ILatentVariable> projectToManifest(
			final Matrix<ILatentVariable, ILatentVariable> product) {
		final Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(
				loadings.getRowHeaders(),
				loadings.getColumnHeaders());
		assert manifestSelection.rows() == loadings.rows();
		final Matrix<IManifestVariable, ILatentVariable> latentScores = manifestSelection
				.product(loadings);
		final var model = measurementModel;
		for (int i = 0; i < model.rows(); i++) {

			final int[] mv = model.columnIndicesOfRow(i);
			if (mv.length > 0) {
				final Matrix<ILatentVariable, ILatentVariable> pMv = product
						.subMatrix(mv, mv)
						.inverse();
				final Matrix<IManifestVariable, ILatentVariable> hMvs = latentScores
						.subMatrix(mv, i);

				final Matrix<ILatentVariable, IManifestVariable> projected = pMv
						.product(hMvs.transpose());
				for (int j = 0; j < projected.rows(); j++) {
					result.set(i, mv[j], projected.get(j, 0));
				}
			}

		}
		return result;
	}

	/**
	 * Columns are labelled by the inner model's row headers but filled by measurement model column
	 * index, so both must list constructs in the same order.
	 */
	private Matrix<String, ILatentVariable> buildBlockLoadings() {
		final List<ILatentVariable> columns = innerModel.getRowHeaders();
		final Matrix<String, ILatentVariable> result = new Matrix<>(
				standardizedData.getRowHeaders(), columns);
		for (int i = 0; i < measurementModel.columns(); i++) {
			final int[] mvs = measurementModel.rowIndicesOfColumn(i);
			result.setColumn(i, standardizedData.subMatrixByColumns(mvs)
					.matrixProduct(loadings.subMatrix(i, mvs), activeDataSet));
		}

		return result;

	}

	private Matrix<ILatentVariable, String> scoreDescriptives(final Matrix<String, ILatentVariable> scores) {
		return ModelCalculations.descriptives(scores, activeDataSet);
	}

	/**
	 * Only connected pairs receive a value from the settings lookup; the other cells are not
	 * written.
	 */
	private static Matrix<IManifestVariable, ILatentVariable> initialWeights(
			final IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel, final GscaBasicAlgorithmSettings settings) {
		final Matrix<IManifestVariable, ILatentVariable> result = new Matrix<>(measurementModel
				.getRowHeaders(), measurementModel
				.getColumnHeaders());
		for (int i = 0; i < measurementModel.rows(); i++) {
			for (int h = 0; h < measurementModel.columns(); h++) {
				if (measurementModel.isConnected(i, h)) {
					result.set(i, h, settings.lookupInitialWeight(measurementModel
							.getRowHeader(i), measurementModel
							.getColumnHeader(h)));
				}
			}

		}
		return result;
	}

	/**
	 * Per-construct caches built once from the correlation matrix, indexed by measurement model
	 * column.
	 */
	private static class BlockStructure {

		private int[][] blockIndices;
		private Matrix<IManifestVariable, IManifestVariable>[] blockCovariances;
		private Matrix<IManifestVariable, IManifestVariable>[] blockColumns;

		public BlockStructure(
				final IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel,
				final Matrix<IManifestVariable, IManifestVariable> manifestSelection) {
			final int lvs = measurementModel.columns();
			blockIndices = new int[lvs][];
			blockCovariances = new Matrix[lvs];
			blockColumns = new Matrix[lvs];

			for (int h = 0; h < lvs; h++) {
				final int[] indices = measurementModel.rowIndicesOfColumn(h);
				blockIndices[h] = indices;
				// Blocks without indicators store null; updateOuterWeights reads these matrices
				// only for blocks with more than one indicator.
				if (indices.length > 0) {
					blockCovariances[h] = manifestSelection.subMatrix(indices,
							indices);
					// The block's rows of R across all indicators, used with the residual in
					// updateOuterWeights.
					blockColumns[h] = manifestSelection.subMatrixByRows(indices);
				} else {
					blockCovariances[h] = null;
					blockColumns[h] = null;
				}
			}

		}

		public int[] getBlockIndices(final int h) {
			return blockIndices[h];

		}

		public Matrix<IManifestVariable, IManifestVariable> getBlockCovariance(final int h) {
			return blockCovariances[h];
		}

		public Matrix<IManifestVariable, IManifestVariable> getBlockColumns(final int h) {
			return blockColumns[h];
		}

	}

	/**
	 * Casts to the concrete types; other argument types fail with a ClassCastException.
	 */
	@Override
	protected AbstractAlgorithmReport buildReport(final AbstractAnalysis algorithmData,
			final AnalysisResult result, final ModelFileSettings settings) {
		return buildGscaReport((ModelAccessor) algorithmData, (ModelState) result, settings);
	}

	/**
	 * Same casts, then delegates the whole run to estimate.
	 */
	@Override
	protected AnalysisResult computeResult(final AbstractAnalysis data,
			final ModelFileSettings settings) {
		return estimate((ModelAccessor) data, settings);
	}

}
