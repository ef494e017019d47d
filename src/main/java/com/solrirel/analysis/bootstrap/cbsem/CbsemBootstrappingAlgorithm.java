/*
 * Runs a bootstrap over the CBSEM model of an analysis. It computes one original sample from the
 * full data, draws a configured number of seeded resamples in parallel, stores each sample's
 * matrices by index, and turns the collected values into means, standard errors, confidence
 * intervals, p-values and biases. computeResult drives everything through runAlgorithm in a fixed
 * order: compute the original sample, size the matrices from it, fill them through addSample, drop
 * failed indices, then build the result. All of this shares state in instance fields, so the
 * stages must run in that order on one instance. The reliability, HTMT, correlation and covariance
 * statistics are allocated, collected and summarized only under COMPLETE_BOOTSTRAPPING.
 */
package com.solrirel.analysis.bootstrap.cbsem;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.ConstructPairs;
import com.solrirel.analysis.bootstrap.statistics.core.BootstrapStatistics;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.settings.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.LatentSet;
import com.solrirel.licensecheck.NameLists;
import com.solrirel.math.matrix.SampleMatrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.statistics.MatrixOps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each SampleMatrix field holds one statistic for every bootstrap sample, laid out like the
 * original sample's matrix. Fields ending in Target are filled from the sample's matching target
 * getters and go through every stage next to their plain counterparts.
 */
public class CbsemBootstrappingAlgorithm extends AbstractAlgorithm<AbstractAnalysis, AnalysisResult> {

	/**
	 * Indices of samples whose task delivered null. addSample fills it, removeFailedSamples strips
	 * these indices from every matrix, and createReport turns a non-empty set into the report's
	 * failure flag.
	 */
	private Set<Integer> failedSamples = new HashSet<>();

	protected SampleMatrix<ILatentVariable, ILatentVariable> innerWeights, innerPathsTarget;

	protected SampleMatrix<IManifestVariable, ILatentVariable> outerLoadings, outerWeights, outerLoadingsTarget,
			outerWeightsTarget;

	protected SampleMatrix<ILatentVariable, ILatentVariable> totalEffects, totalEffectsTarget, indirectEffects,
			indirectEffectsTarget;

	/**
	 * Rows are keyed by sets of latent variables rather than single variables, so buildResult
	 * takes all rows of these two matrices instead of selecting by name.
	 */
	protected SampleMatrix<LatentSet<ILatentVariable>, String> specificIndirectEffects, specificEffectsTarget;

	/**
	 * These and the HTMT, latent, measurement and structural matrices that follow are created only
	 * under COMPLETE_BOOTSTRAPPING and stay null otherwise, which is why every use of them sits
	 * behind the same check.
	 */
	protected SampleMatrix<ILatentVariable, String> averageVarianceExtracted, rSquared, compositeReliability,
			cronbachsAlpha;

	protected SampleMatrix<ILatentVariable, ILatentVariable> htmtMatrix, lvCorrelation, lvCovariance;

	protected SampleMatrix<IManifestVariable, IManifestVariable> measurementModelCorrelations,
			measurementModelCovariances;

	protected SampleMatrix<ILatentVariable, ILatentVariable> structuralModelCorrelations,
			structuralModelCovariances;

	/**
	 * Estimate from the full data set. It supplies each matrix's shape in initMatrices, the
	 * reference values for every statistic in buildResult, and the path model whose variable names
	 * pick the result rows.
	 */
	protected CbsemSample originalSample;

	private ModelFileSettings modelSettings;
	private CbsemBootstrappingAlgorithmSettings bootstrapSettings;
	/**
	 * Read from the bootstrap settings at the start of runAlgorithm and tested by every stage that
	 * decides whether the complete-only matrices exist.
	 */
	private ChinResultAmountEnum resultAmount;
	/**
	 * Number of bootstrap samples requested. The matrices are sized with it and one seed is
	 * created per index, so sample i always uses seeds[i].
	 */
	private int sampleCount;

	public CbsemBootstrappingAlgorithm() {
		super(AlgorithmPlugin.CBSEM_BOOTSTRAPPING);
	}

	/**
	 * Returns null when the run stops before the result is built. Otherwise it returns the result
	 * that buildResult assembles from the collected matrices.
	 */
	protected BootstrapResult runAlgorithm(CbsemAnalysis analysis, ModelFileSettings settings) {
		this.modelSettings = settings;
		this.bootstrapSettings = modelSettings.getCbsemBootstrappingAlgorithmSettings();
		assert bootstrapSettings != null;
		this.resultAmount = bootstrapSettings.getBootstrappingComplexity();
		// Copies the complexity into the basic algorithm settings before the original sample is
		// computed, so the settings object handed to the validation run already carries it.
		this.modelSettings.getCbsemBasicAlgorithmSettings().setBootstrappingAmount(resultAmount);
		// isActive is rechecked before each stage, so a run stopped between stages skips every
		// later stage and ends with a null return.
		if (isActive())
			computeOriginalSample(analysis);
		this.sampleCount = bootstrapSettings.getSamples();
		// Seeds are created before any sample runs, one per index, so the seed a sample receives
		// is fixed by its index rather than by the order in which parallel tasks are scheduled.
		long[] seeds = analysis.seeder(bootstrapSettings.getSeedType()).createSeeds(sampleCount);
		try {
			if (isActive())
				initMatrices();
			if (isActive())
				parallelProcess(Messages.BootstrappingAlgorithm_running_samples, sampleCount, false,
						i -> new BootstrapSampleTask(analysis, settings, seeds[i]), this::addSample);
			if (isActive())
				removeFailedSamples();
			if (!isActive())
				return null;
			return buildResult();
		} catch (OutOfMemoryError err) {
			throw AnalysisErrorType.OUT_OF_MEMORY.toException();
		}
	}

	/**
	 * removeSamples returns a matrix, so each field is reassigned with its result. Example: with
	 * 200 samples where tasks 5 and 17 returned null, failedSamples is {5, 17}; both indices are
	 * removed from every collected matrix and the message carries 2. With no failures nothing is
	 * reassigned and no message is posted.
	 */
	private void removeFailedSamples() {
		if (!failedSamples.isEmpty()) {
			innerWeights = innerWeights.removeSamples(failedSamples);
			innerPathsTarget = innerPathsTarget.removeSamples(failedSamples);
			specificIndirectEffects = specificIndirectEffects.removeSamples(failedSamples);
			specificEffectsTarget = specificEffectsTarget.removeSamples(failedSamples);
			totalEffects = totalEffects.removeSamples(failedSamples);
			totalEffectsTarget = totalEffectsTarget.removeSamples(failedSamples);
			indirectEffects = indirectEffects.removeSamples(failedSamples);
			indirectEffectsTarget = indirectEffectsTarget.removeSamples(failedSamples);
			outerLoadings = outerLoadings.removeSamples(failedSamples);
			outerLoadingsTarget = outerLoadingsTarget.removeSamples(failedSamples);
			outerWeights = outerWeights.removeSamples(failedSamples);
			outerWeightsTarget = outerWeightsTarget.removeSamples(failedSamples);
			// The complete-only matrices are null under other complexities, so this guard keeps
			// removeSamples from being called on them.
			if (resultAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
				averageVarianceExtracted = averageVarianceExtracted.removeSamples(failedSamples);
				rSquared = rSquared.removeSamples(failedSamples);
				compositeReliability = compositeReliability.removeSamples(failedSamples);
				cronbachsAlpha = cronbachsAlpha.removeSamples(failedSamples);
				htmtMatrix = htmtMatrix.removeSamples(failedSamples);
				lvCorrelation = lvCorrelation.removeSamples(failedSamples);
				lvCovariance = lvCovariance.removeSamples(failedSamples);
				measurementModelCorrelations = measurementModelCorrelations.removeSamples(failedSamples);
				measurementModelCovariances = measurementModelCovariances.removeSamples(failedSamples);
				structuralModelCorrelations = structuralModelCorrelations.removeSamples(failedSamples);
				structuralModelCovariances = structuralModelCovariances.removeSamples(failedSamples);
			}
			// Tells the user how many samples were dropped before the statistics are computed.
			postMessage(Messages.BootstrappingAlgorithm_x_samples_failed
					.withParameters("" + failedSamples.size()));
		}
	}

	/** Stores the results of sample {@code i}; a {@code null} sample is recorded as failed. */
	private void addSample(int i, CbsemSample sample) {

		// Writes each of the sample's matrices into position i of the matching field. The
		// complete-only matrices are written under the same condition initMatrices used to create
		// them.
		if (sample != null) {
			innerWeights.setSample(sample.getInnerWeights(), i);
			specificIndirectEffects.setSample(sample.getSpecificIndirectEffects(), i);
			totalEffects.setSample(sample.getTotalEffects(), i);
			indirectEffects.setSample(sample.getIndirectEffects(), i);
			outerLoadings.setSample(sample.getOuterLoadings(), i);
			outerWeights.setSample(sample.getOuterWeights(), i);
			innerPathsTarget.setSample(sample.getInnerPathsTarget(), i);
			specificEffectsTarget.setSample(sample.getSpecificEffectsTarget(), i);
			totalEffectsTarget.setSample(sample.getTotalEffectsTarget(), i);
			indirectEffectsTarget.setSample(sample.getIndirectEffectsTarget(), i);
			outerLoadingsTarget.setSample(sample.getOuterLoadingsTarget(), i);
			outerWeightsTarget.setSample(sample.getOuterWeightsTarget(), i);
			if (resultAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
				averageVarianceExtracted.setSample(sample.getAverageVarianceExtracted(), i);
				rSquared.setSample(sample.getRSquared(), i);
				compositeReliability.setSample(sample.getCompositeReliability(), i);
				cronbachsAlpha.setSample(sample.getCronbachsAlpha(), i);
				htmtMatrix.setSample(sample.getHtmtMatrix(), i);
				lvCorrelation.setSample(sample.getLvCorrelation(), i);
				lvCovariance.setSample(sample.getLvCovariance(), i);
				measurementModelCorrelations.setSample(sample.getMeasurementModelCorrelations(), i);
				measurementModelCovariances.setSample(sample.getMeasurementModelCovariances(), i);
				structuralModelCorrelations.setSample(sample.getStructuralModelCorrelations(), i);
				structuralModelCovariances.setSample(sample.getStructuralModelCovariances(), i);
			}
		} else
			failedSamples.add(i);
	}

	/**
	 * Each matrix is built from the original sample's matrix of the same kind plus room for
	 * sampleCount samples, so every later setSample at index i writes into a matrix laid out like
	 * the original's.
	 */
	private void initMatrices() {
		innerWeights = new SampleMatrix<>(originalSample.getInnerWeights(), sampleCount);
		totalEffects = new SampleMatrix<>(originalSample.getTotalEffects(), sampleCount);
		specificIndirectEffects = new SampleMatrix<>(originalSample.getSpecificIndirectEffects(),
				sampleCount);
		indirectEffects = new SampleMatrix<>(originalSample.getIndirectEffects(), sampleCount);
		outerLoadings = new SampleMatrix<>(originalSample.getOuterLoadings(), sampleCount);
		outerWeights = new SampleMatrix<>(originalSample.getOuterWeights(), sampleCount);
		innerPathsTarget = new SampleMatrix<>(originalSample.getInnerPathsTarget(), sampleCount);
		totalEffectsTarget = new SampleMatrix<>(originalSample.getTotalEffectsTarget(), sampleCount);
		specificEffectsTarget = new SampleMatrix<>(originalSample.getSpecificEffectsTarget(),
				sampleCount);
		indirectEffectsTarget = new SampleMatrix<>(originalSample.getIndirectEffectsTarget(),
				sampleCount);
		outerLoadingsTarget = new SampleMatrix<>(originalSample.getOuterLoadingsTarget(), sampleCount);
		outerWeightsTarget = new SampleMatrix<>(originalSample.getOuterWeightsTarget(), sampleCount);

		// Only COMPLETE_BOOTSTRAPPING allocates these eleven matrices. addSample,
		// removeFailedSamples and buildResult test the same condition before touching them.
		if (resultAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
			averageVarianceExtracted = new SampleMatrix<>(originalSample.getAverageVarianceExtracted(), sampleCount);

			rSquared = new SampleMatrix<>(originalSample.getRSquared(), sampleCount);

			compositeReliability = new SampleMatrix<>(originalSample.getCompositeReliability(), sampleCount);

			cronbachsAlpha = new SampleMatrix<>(originalSample.getCronbachsAlpha(), sampleCount);

			htmtMatrix = new SampleMatrix<>(originalSample.getHtmtMatrix(), sampleCount);

			lvCorrelation = new SampleMatrix<>(originalSample.getLvCorrelation(), sampleCount);

			lvCovariance = new SampleMatrix<>(originalSample.getLvCovariance(), sampleCount);

			measurementModelCorrelations = new SampleMatrix<>(originalSample.getMeasurementModelCorrelations(), sampleCount);

			measurementModelCovariances = new SampleMatrix<>(originalSample.getMeasurementModelCovariances(), sampleCount);

			structuralModelCorrelations = new SampleMatrix<>(originalSample.getStructuralModelCorrelations(), sampleCount);

			structuralModelCovariances = new SampleMatrix<>(originalSample.getStructuralModelCovariances(), sampleCount);
		}
	}

	/**
	 * Runs the validation model once with the prepared settings and keeps its first sample.
	 * Progress is shown as a single unit, while the inner run reports to no listener.
	 */
	private void computeOriginalSample(CbsemAnalysis analysis) {
		ProgressHandle progress = startProgress(1, Messages.BootstrappingAlgorithm_calculating_original_sample);
		originalSample = ValidationModels.getInstance()
				.runValidation(analysis, modelSettings, ProgressListener.none())
				.getSample(0);
		finishProgress(progress);
	}

	/**
	 * The last argument tells the report whether any sample failed, taken from failedSamples as it
	 * stands after collection and removal.
	 */
	protected AbstractAlgorithmReport<CbsemAnalysis, BootstrapResult> createReport(CbsemAnalysis analysis,
			BootstrapResult result, ModelFileSettings modelSettings) {
		return new CbsemBootstrappingReport(getPlugin(), activeDataSet, analysis,
				result, modelSettings, originalSample, resultAmount,
				failedSamples.size() > 0);
	}

	/**
	 * Runs one progress step per statistic group. Each step writes the selected raw sample values
	 * and their summaries into the same result object, and most of them compare the bootstrap
	 * samples with the original sample's matrix of the same kind.
	 */
	private BootstrapResult buildResult() {
		PathModel model = originalSample.getModel();

		// Both latent name lists hold every latent variable of the model despite their names.
		// manifestEndogenousVariables likewise holds every manifest variable, and these lists
		// choose which rows enter the result.
		List<String> endogenousVariables = NameLists
				.latentNames(model.getLatentVariables());
		List<String> reachablePaths = NameLists.latentNames(model.getLatentVariables());
		List<String> manifestEndogenousVariables = NameLists
				.manifestNames(model.getManifestVariables());

		BootstrapResult result = new BootstrapResult();

		// A single calculator, set up with the chosen confidence interval method, test type and
		// significance level, serves every statistic below.
		BootstrapStatistics calculator = new BootstrapStatistics(
				bootstrapSettings.getConfidenceIntervalMethod(), bootstrapSettings.getTestType(),
				bootstrapSettings.getSignificanceLevel());

		// Each group stores the selected raw samples and, from the samples and the original
		// estimate, their mean, standard error and confidence interval, then repeats the same four
		// values for the target matrix.
		runWithProgress(Messages.BootstrappingAlgorithm_calculating_inner_weights, () -> {
			result.setInnerWeights(MatrixOps.select(innerWeights, reachablePaths));
			result.setInnerWeightsMean(
					calculator.mean(innerWeights, originalSample.getInnerWeights(), reachablePaths));
			result.setInnerWeightsStdError(calculator.standardError(innerWeights,
					originalSample.getInnerWeights(), reachablePaths));
			result.setInnerWeightsConfidenceInterval(calculator.confidenceInterval(innerWeights,
					originalSample.getInnerWeights(), reachablePaths));
			result.setInnerPaths(MatrixOps.select(innerPathsTarget, reachablePaths));
			result.setInnerPathsMean(calculator.mean(innerPathsTarget,
					originalSample.getInnerPathsTarget(), reachablePaths));
			result.setInnerPathsStdError(calculator.standardError(innerPathsTarget,
					originalSample.getInnerPathsTarget(), reachablePaths));
			result.setInnerPathsConfidenceInterval(calculator.confidenceInterval(innerPathsTarget,
					originalSample.getInnerPathsTarget(), reachablePaths));
		});

		runWithProgress(Messages.BootstrappingAlgorithm_calculating_indirect_effects, () -> {
			result.setIndirectEffects(MatrixOps.select(indirectEffects, endogenousVariables));
			result.setIndirectEffectsMean(calculator.mean(indirectEffects,
					originalSample.getIndirectEffects(), endogenousVariables));
			result.setIndirectEffectsStdError(calculator.standardError(indirectEffects,
					originalSample.getIndirectEffects(), endogenousVariables));
			result.setIndirectEffectsConfidenceInterval(
					calculator.confidenceInterval(indirectEffects, originalSample.getIndirectEffects(),
							endogenousVariables));
			result.setIndirectEffectsTarget(MatrixOps.select(indirectEffectsTarget, endogenousVariables));
			result.setIndirectEffectsTargetMean(calculator.mean(indirectEffectsTarget,
					originalSample.getIndirectEffectsTarget(), endogenousVariables));
			result.setIndirectEffectsTargetStdError(calculator.standardError(indirectEffectsTarget,
					originalSample.getIndirectEffectsTarget(), endogenousVariables));
			result.setIndirectEffectsTargetConfidenceInterval(
					calculator.confidenceInterval(indirectEffectsTarget,
							originalSample.getIndirectEffectsTarget(), endogenousVariables));
		});

		runWithProgress(Messages.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
			// Specific indirect effects take all rows without a name filter and report mean,
			// p-value and bias instead of standard error and confidence interval.
			result.setSpecificIndirectEffects(MatrixOps.allRows(specificIndirectEffects));
			result.setSpecificIndirectEffectsMean(
					calculator.mean(specificIndirectEffects, originalSample.getSpecificIndirectEffects()));
			result.setSpecificIndirectEffectsPValue(calculator.pValue(specificIndirectEffects,
					originalSample.getSpecificIndirectEffects()));
			result.setSpecificIndirectEffectsBias(
					calculator.bias(specificIndirectEffects, originalSample.getSpecificIndirectEffects()));
			result.setSpecificEffectsTarget(MatrixOps.allRows(specificEffectsTarget));
			result.setSpecificEffectsTargetMean(
					calculator.mean(specificEffectsTarget, originalSample.getSpecificEffectsTarget()));
			result.setSpecificEffectsTargetPValue(calculator.pValue(specificEffectsTarget,
					originalSample.getSpecificEffectsTarget()));
			result.setSpecificEffectsTargetBias(
					calculator.bias(specificEffectsTarget, originalSample.getSpecificEffectsTarget()));
		});

		runWithProgress(Messages.BootstrappingAlgorithm_calculating_total_effect, () -> {
			result.setTotalEffects(MatrixOps.select(totalEffects, endogenousVariables));
			result.setTotalEffectsMean(
					calculator.mean(totalEffects, originalSample.getTotalEffects(), endogenousVariables));
			result.setTotalEffectsStdError(calculator.standardError(totalEffects,
					originalSample.getTotalEffects(), endogenousVariables));
			result.setTotalEffectsConfidenceInterval(calculator.confidenceInterval(totalEffects,
					originalSample.getTotalEffects(), endogenousVariables));
			result.setTotalEffectsTarget(MatrixOps.select(totalEffectsTarget, endogenousVariables));
			result.setTotalEffectsTargetMean(calculator.mean(totalEffectsTarget,
					originalSample.getTotalEffectsTarget(), endogenousVariables));
			result.setTotalEffectsTargetStdError(calculator.standardError(totalEffectsTarget,
					originalSample.getTotalEffectsTarget(), endogenousVariables));
			result.setTotalEffectsTargetConfidenceInterval(calculator.confidenceInterval(totalEffectsTarget,
					originalSample.getTotalEffectsTarget(), endogenousVariables));
		});

		runWithProgress(Messages.CbsemBootstrapping_calculating_factor_loadings, () -> {
			result.setOuterLoadings(MatrixOps.select(outerLoadings, manifestEndogenousVariables));
			result.setOuterLoadingsMean(calculator.mean(outerLoadings, originalSample.getOuterLoadings(),
					manifestEndogenousVariables));
			result.setOuterLoadingsStdError(calculator.standardError(outerLoadings,
					originalSample.getOuterLoadings(), manifestEndogenousVariables));
			result.setOuterLoadingsConfidenceInterval(calculator.confidenceInterval(outerLoadings,
					originalSample.getOuterLoadings(), manifestEndogenousVariables));
			result.setOuterLoadingsTarget(MatrixOps.select(outerLoadingsTarget, manifestEndogenousVariables));
			result.setOuterLoadingsTargetMean(calculator.mean(outerLoadingsTarget,
					originalSample.getOuterLoadingsTarget(), manifestEndogenousVariables));
			result.setOuterLoadingsTargetStdError(calculator.standardError(outerLoadingsTarget,
					originalSample.getOuterLoadingsTarget(), manifestEndogenousVariables));
			result.setOuterLoadingsTargetConfidenceInterval(calculator.confidenceInterval(
					outerLoadingsTarget, originalSample.getOuterLoadingsTarget(), manifestEndogenousVariables));
		});

		runWithProgress(Messages.CbsemBootstrapping_calculating_weights, () -> {
			result.setOuterWeights(MatrixOps.select(outerWeights, manifestEndogenousVariables));
			result.setOuterWeightsMean(calculator.mean(outerWeights, originalSample.getOuterWeights(),
					manifestEndogenousVariables));
			result.setOuterWeightsStdError(calculator.standardError(outerWeights,
					originalSample.getOuterWeights(), manifestEndogenousVariables));
			result.setOuterWeightsConfidenceInterval(calculator.confidenceInterval(outerWeights,
					originalSample.getOuterWeights(), manifestEndogenousVariables));
			result.setOuterWeightsTarget(MatrixOps.select(outerWeightsTarget, manifestEndogenousVariables));
			result.setOuterWeightsTargetMean(calculator.mean(outerWeightsTarget,
					originalSample.getOuterWeightsTarget(), manifestEndogenousVariables));
			result.setOuterWeightsTargetStdError(calculator.standardError(outerWeightsTarget,
					originalSample.getOuterWeightsTarget(), manifestEndogenousVariables));
			result.setOuterWeightsTargetConfidenceInterval(calculator.confidenceInterval(outerWeightsTarget,
					originalSample.getOuterWeightsTarget(), manifestEndogenousVariables));
		});

		// The remaining groups exist only under COMPLETE_BOOTSTRAPPING, matching the matrices
		// created in initMatrices.
		if (resultAmount == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
			runWithProgress(Messages.BootstrappingAlgorithm_calculating_ave, () -> {
				// These values are taken whole, with no name selection, and summarized by bias,
				// mean and p-value, the same pattern used for composite reliability, Cronbach's
				// alpha and R squared below.
				result.setAverageVarianceExtracted(MatrixOps.allValues(averageVarianceExtracted));
				result.setAverageVarianceExtractedBias(
						calculator.bias(averageVarianceExtracted, originalSample.getAverageVarianceExtracted()));
				result.setAverageVarianceExtractedMean(
						calculator.mean(averageVarianceExtracted, originalSample.getAverageVarianceExtracted()));
				result.setAverageVarianceExtractedPValue(
						calculator.pValue(averageVarianceExtracted, originalSample.getAverageVarianceExtracted()));
			});

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
				result.setCompositeReliability(MatrixOps.allValues(compositeReliability));
				result.setCompositeReliabilityBias(
						calculator.bias(compositeReliability, originalSample.getCompositeReliability()));
				result.setCompositeReliabilityMean(
						calculator.mean(compositeReliability, originalSample.getCompositeReliability()));
				result.setCompositeReliabilityPValue(
						calculator.pValue(compositeReliability, originalSample.getCompositeReliability()));
			});

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
				result.setCronbachsAlpha(MatrixOps.allValues(cronbachsAlpha));
				result.setCronbachsAlphaBias(calculator.bias(cronbachsAlpha, originalSample.getCronbachsAlpha()));
				result.setCronbachsAlphaMean(calculator.mean(cronbachsAlpha, originalSample.getCronbachsAlpha()));
				result.setCronbachsAlphaPValue(
						calculator.pValue(cronbachsAlpha, originalSample.getCronbachsAlpha()));
			});

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_r_square, () -> {
				result.setRSquared(MatrixOps.allValues(rSquared));
				result.setRSquaredBias(calculator.bias(rSquared, originalSample.getRSquared()));
				result.setRSquaredMean(calculator.mean(rSquared, originalSample.getRSquared()));
				result.setRSquaredPValue(calculator.pValue(rSquared, originalSample.getRSquared()));
			});

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
				// HTMT pairs are built from the latent and manifest variables together.
				List htmtPairs = ConstructPairs
						.pairsOf(model.getLatentVariables(), model.getManifestVariables());
				if (htmtPairs.size() > 0) {
					result.setHtmtMatrix(MatrixOps.select(htmtMatrix, htmtPairs));
					result.setHtmtMatrixMean(calculator.mean(htmtMatrix, originalSample.getHtmtMatrix(),
							htmtPairs));
					result.setHtmtMatrixStdError(calculator.standardError(htmtMatrix,
							originalSample.getHtmtMatrix(), htmtPairs));
					result.setHtmtMatrixConfidenceInterval(calculator.confidenceInterval(htmtMatrix,
							originalSample.getHtmtMatrix(), htmtPairs));
				} else {
					// With no pairs, all four HTMT results are set to null rather than computed
					// over an empty selection.
					result.setHtmtMatrix(null);
					result.setHtmtMatrixMean(null);
					result.setHtmtMatrixStdError(null);
					result.setHtmtMatrixConfidenceInterval(null);
				}
			});

			// Built once and captured by both the correlation and covariance lambdas, so both
			// statistics use the same pair list.
			List latentPairs = ConstructPairs
					.pairsOf(model.getLatentVariables());

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_lv_correlation, () -> {
				result.setLvCorrelation(MatrixOps.select(lvCorrelation, latentPairs));
				result.setLvCorrelationMean(calculator.mean(lvCorrelation, originalSample.getLvCorrelation(),
						latentPairs));
				result.setLvCorrelationStdError(calculator.standardError(lvCorrelation,
						originalSample.getLvCorrelation(), latentPairs));
				result.setLvCorrelationConfidenceInterval(calculator.confidenceInterval(lvCorrelation,
						originalSample.getLvCorrelation(), latentPairs));
			});

			runWithProgress(Messages.BootstrappingAlgorithm_calculating_lv_covariance, () -> {
				result.setLvCovariance(MatrixOps.select(lvCovariance, latentPairs));
				result.setLvCovarianceMean(calculator.mean(lvCovariance, originalSample.getLvCovariance(),
						latentPairs));
				result.setLvCovarianceStdError(calculator.standardError(lvCovariance,
						originalSample.getLvCovariance(), latentPairs));
				result.setLvCovarianceConfidenceInterval(calculator.confidenceInterval(lvCovariance,
						originalSample.getLvCovariance(), latentPairs));
			});

			// Shared by the measurement model correlation and covariance steps in the same way the
			// latent pairs are shared above.
			List manifestPairs = ConstructPairs
					.pairsOf(model.getManifestVariables());
			runWithProgress(Messages.CbsemBootstrapping_calculating_measurment_model_correlations, () -> {
				result.setMeasurementModelCorrelations(MatrixOps.select(measurementModelCorrelations,
						manifestPairs));
				result.setMeasurementModelCorrelationsMean(calculator.mean(measurementModelCorrelations,
						originalSample.getMeasurementModelCorrelations(), manifestPairs));
				result.setMeasurementModelCorrelationsStdError(calculator.standardError(
						measurementModelCorrelations, originalSample.getMeasurementModelCorrelations(),
						manifestPairs));
				result.setMeasurementModelCorrelationsConfidenceInterval(calculator.confidenceInterval(
						measurementModelCorrelations, originalSample.getMeasurementModelCorrelations(),
						manifestPairs));
			});

			runWithProgress(Messages.CbsemBootstrapping_calculating_measurment_model_covariances, () -> {
				result.setMeasurementModelCovariances(MatrixOps.select(measurementModelCovariances,
						manifestPairs));
				result.setMeasurementModelCovariancesMean(calculator.mean(measurementModelCovariances,
						originalSample.getMeasurementModelCovariances(), manifestPairs));
				result.setMeasurementModelCovariancesStdError(calculator.standardError(
						measurementModelCovariances, originalSample.getMeasurementModelCovariances(),
						manifestPairs));
				result.setMeasurementModelCovariancesConfidenceInterval(calculator.confidenceInterval(
						measurementModelCovariances, originalSample.getMeasurementModelCovariances(),
						manifestPairs));
			});

			runWithProgress(Messages.CbsemBootstrapping_calculating_structural_model_correlations, () -> {
				// The exogenous latents are left out: the path matrix is narrowed with restrictTo
				// once for each of them.
				List<ILatentVariable> exogenousLatents = model.getPathMatrix().getRowHeaders().stream()
						.filter(variable -> variable.isExogenous()).collect(Collectors.toList());
				// restrictTo's result replaces the local pathMatrix on each round, so each
				// exogenous latent narrows the matrix left by the previous one.
				RelationMatrix pathMatrix = model.getPathMatrix().copy();
				for (ILatentVariable exogenousLatent : exogenousLatents) {
					pathMatrix = pathMatrix.restrictTo(exogenousLatent);
				}
				// keep only the lower triangle as relations, so each pair is taken once
				for (int i = 0; i < pathMatrix.rows(); i++) {
					for (int j = 0; j < pathMatrix.rows(); j++) {
						// Both loops run up to rows(), so the matrix is walked as square. With
						// three rows, edges (1,0), (2,0) and (2,1) are added, and the other six
						// cells, the diagonal included, are removed.
						if (i > j) pathMatrix.addEdge(i, j);
						else pathMatrix.removeEdge(i, j);
					}
				}
				// The pair list comes from the narrowed matrix's row headers and selects which
				// structural correlation entries enter the result.
				List<String> pathExtended = ConstructPairs.pairsOf(pathMatrix.getRowHeaders());

				result.setStructuralModelCorrelations(
						MatrixOps.select(structuralModelCorrelations, pathExtended));
				result.setStructuralModelCorrelationsMean(calculator.mean(structuralModelCorrelations,
						originalSample.getStructuralModelCorrelations(), pathExtended));
				result.setStructuralModelCorrelationsStdError(calculator.standardError(
						structuralModelCorrelations, originalSample.getStructuralModelCorrelations(),
						pathExtended));
				result.setStructuralModelCorrelationsConfidenceInterval(calculator.confidenceInterval(
						structuralModelCorrelations, originalSample.getStructuralModelCorrelations(),
						pathExtended));
			});

			runWithProgress(Messages.CbsemBootstrapping_calculating_structural_model_covariances, () -> {
				// Repeats the narrowing from the correlation step on its own. A change to how
				// structural pairs are chosen has to be made in both steps to keep correlations
				// and covariances aligned.
				List<ILatentVariable> exogenousLatents = model.getPathMatrix().getRowHeaders().stream()
						.filter(variable -> variable.isExogenous()).collect(Collectors.toList());
				RelationMatrix pathMatrix = model.getPathMatrix().copy();
				for (ILatentVariable exogenousLatent : exogenousLatents) {
					pathMatrix = pathMatrix.restrictTo(exogenousLatent);
				}
				// keep only the lower triangle as relations, so each pair is taken once
				for (int i = 0; i < pathMatrix.rows(); i++) {
					for (int j = 0; j < pathMatrix.rows(); j++) {
						// Same lower-triangle walk as in the correlation step: only cells below
						// the diagonal remain as edges.
						if (i > j) pathMatrix.addEdge(i, j);
						else pathMatrix.removeEdge(i, j);
					}
				}
				List<String> pathExtended = ConstructPairs.pairsOf(pathMatrix.getRowHeaders());

				result.setStructuralModelCovariances(
						MatrixOps.select(structuralModelCovariances, pathExtended));
				result.setStructuralModelCovariancesMean(calculator.mean(structuralModelCovariances,
						originalSample.getStructuralModelCovariances(), pathExtended));
				result.setStructuralModelCovariancesStdError(calculator.standardError(
						structuralModelCovariances, originalSample.getStructuralModelCovariances(),
						pathExtended));
				result.setStructuralModelCovariancesConfidenceInterval(calculator.confidenceInterval(
						structuralModelCovariances, originalSample.getStructuralModelCovariances(),
						pathExtended));
			});
		}
		// Every field of the result set above depends on the complexity, and complete-only fields
		// are left unset under other complexities.
		return result;
	}

	/**
	 * Casts to the CBSEM types, so passing a different analysis or result type raises
	 * ClassCastException.
	 */
	@Override
	protected AbstractAlgorithmReport buildReport(AbstractAnalysis analysis, AnalysisResult result,
			ModelFileSettings modelSettings) {
		return createReport((CbsemAnalysis) analysis, (BootstrapResult) result, modelSettings);
	}

	/**
	 * Entry point from the base class. It returns null when the run was stopped before the result
	 * was built.
	 */
	@Override
	protected AnalysisResult computeResult(AbstractAnalysis analysis,
			ModelFileSettings modelSettings) {
		return runAlgorithm((CbsemAnalysis) analysis, modelSettings);
	}
}
