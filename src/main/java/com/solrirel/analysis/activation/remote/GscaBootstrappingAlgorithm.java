/*
 * Runs bootstrap resampling for a GSCA model estimate. It first estimates the model once on the
 * full data with GscaBasicAlgorithm. It then runs a configured number of BootstrapSample draws,
 * each seeded from a precomputed seed array, and stores every draw's estimates in per-statistic
 * SampleMatrix fields at that draw's index. buildResult then combines the filled matrices with the
 * original-sample values into means, standard errors, t statistics, p values, confidence intervals
 * and model decorations. The fields are shared state that calculate fills and the result and
 * report steps read, and the extra quality-criterion matrices exist only under
 * COMPLETE_BOOTSTRAPPING.
 */
package com.solrirel.analysis.activation.remote;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ConstructPairs;
import com.solrirel.analysis.DecorationBuilder;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.analysis.activation.util.GscaBasicAlgorithm;
import com.solrirel.analysis.activation.util.ModelState;
import com.solrirel.analysis.bootstrap.statistics.core.BootstrapStatistics;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.settings.GscaBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.LatentPairMap;
import com.solrirel.licensecheck.LatentSet;
import com.solrirel.licensecheck.NameLists;
import com.solrirel.math.licensing.MathUtils;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.SampleMatrix;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered as the GSCA_BOOTSTRAPPING plugin; each protected SampleMatrix field collects one
 * statistic across all draws, keyed by the rows or pairs of the original sample.
 */
public class GscaBootstrappingAlgorithm extends AbstractAlgorithm<AbstractAnalysis, AnalysisResult> {
    /**
     * Counts draws whose BootstrapSample yielded no state; it is atomic because storeSample may be
     * called from parallel workers, and the report only asks whether the count is above zero.
     */
    private AtomicInteger skippedSamples = new AtomicInteger();
    /**
     * Each SampleMatrix here is created in initMatrices from the matching originalSample result
     * with room for sampleCount draws, then filled by storeSample through putSample at the draw
     * index.
     */
    protected SampleMatrix<ILatentVariable, ILatentVariable> innerWeights;
    protected SampleMatrix<IManifestVariable, ILatentVariable> outerLoadings;
    protected SampleMatrix<IManifestVariable, ILatentVariable> outerWeights;
    protected SampleMatrix<ILatentVariable, ILatentVariable> totalEffects;
    protected SampleMatrix<LatentSet<ILatentVariable>,String> specificIndirectEffects;
    protected SampleMatrix<ILatentVariable, ILatentVariable> indirectEffects;
    protected SampleMatrix<String, LatentPairMap<ILatentVariable, ILatentVariable>> conditionalDirectEffects;
    protected SampleMatrix<String, LatentSet<ILatentVariable>> conditionalIndirectEffects;
    /**
     * These nine matrices stay null unless complexity is COMPLETE_BOOTSTRAPPING; initMatrices,
     * storeSample and buildResult all apply that same check before touching them.
     */
    protected SampleMatrix<ILatentVariable,String> ave;
    protected SampleMatrix<ILatentVariable,String> rSquare;
    protected SampleMatrix<ILatentVariable,String> rSquareCorrected;
    protected SampleMatrix<ILatentVariable,ILatentVariable> fSquare;
    protected SampleMatrix<ILatentVariable,String> compositeReliability;
    protected SampleMatrix<ILatentVariable,String> cronbachsAlpha;
    protected SampleMatrix<ILatentVariable,ILatentVariable> htmtCriterion;
    protected SampleMatrix<ILatentVariable,ILatentVariable> congruenceCriterion;
    protected SampleMatrix<ILatentVariable,ILatentVariable> lvCorrelation;
    /**
     * Estimate on the full data set; it supplies both the header layout for every SampleMatrix and
     * the reference values the statistics use, and stays null until calculateOriginalSample runs.
     */
    protected ModelState originalSample;
    private ModelAccessor inputModel;
    private ModelFileSettings modelSettings;
    private GscaBootstrappingAlgorithmSettings gscaSettings;
    /**
     * Copied from the settings at the start of calculate and read by initMatrices, storeSample and
     * buildResult, so all three agree on which statistics exist.
     */
    private ChinResultAmountEnum complexity;
    /**
     * Number of draws; it sizes the seed array and every SampleMatrix, so it has to be set before
     * initMatrices runs.
     */
    private int sampleCount;

    public GscaBootstrappingAlgorithm() {
        super(AlgorithmPlugin.GSCA_BOOTSTRAPPING);
    }

    /**
     * Keeps the input and settings in fields for the later steps, then runs the original estimate,
     * the draws and the result build in that order; each stage is skipped while isActive is false,
     * and null is returned then.
     */
    protected BootstrapResult calculate(ModelAccessor input, ModelFileSettings newDetails) {
        this.inputModel = input;
        this.modelSettings = newDetails;
        this.gscaSettings = this.modelSettings.getGscaBootstrappingAlgorithmSettings();
        // Checked only when assertions are enabled; without them a missing settings object fails
        // on the next line with a NullPointerException.
        assert this.gscaSettings != null;
        this.complexity = this.gscaSettings.getBootstrappingComplexity();

        // Writes the chosen complexity into the basic algorithm settings before any estimate runs,
        // because the original-sample run and every BootstrapSample receive this same settings
        // object.
        this.modelSettings.getGscaBasicAlgorithmSettings().setBootstrappingAmount(
                this.complexity);

        if (shouldCalculate())
            this.calculateOriginalSample();
        
        // Read after the original sample but before initMatrices, which sizes every matrix by it.
        this.sampleCount = this.gscaSettings.getSamples();
        
        // One seed per draw is created up front, so draw k always uses seeds[k] no matter which
        // thread runs it or when it finishes; the array is built even when nothing is calculated.
        long seeds[] = input.seeder(this.gscaSettings.getSeedType())
                .createSeeds(this.sampleCount);

        try {
            // Must follow calculateOriginalSample, since the matrices take their headers from
            // originalSample.
            if (shouldCalculate())
                this.initMatrices();

            // Creates draws 0 to sampleCount-1, sequentially or in parallel as the settings say,
            // and hands each finished ModelState with its index to storeSample.
            if (shouldCalculate())
                this.parallelProcess(Messages.BootstrappingAlgorithm_running_samples,
                    this.sampleCount, this.gscaSettings.isParallelProcessing(),
                    seed -> new BootstrapSample(input, newDetails, seeds[seed]),
                    this::storeSample);

            // Null when inactive, so computeResult also yields null in that case.
            return this.shouldCalculate() ? this.buildResult() : null;
        } catch (OutOfMemoryError e) {
            // Any OutOfMemoryError from allocation, the draws or the result build is rethrown as
            // the analysis OUT_OF_MEMORY exception instead of escaping as an Error.
            throw AnalysisErrorType.OUT_OF_MEMORY.toException();
        }
    }

    /**
     * Uses each original-sample result as the template for headers, so later putSample calls and
     * statistics line up with the original values; originalSample and sampleCount must both be set
     * first.
     */
    private void initMatrices() {
        this.innerWeights = new SampleMatrix<>(originalSample.innerPairs(), sampleCount);
        this.totalEffects = new SampleMatrix<>(originalSample.totalPairs(), sampleCount);
        this.specificIndirectEffects = new SampleMatrix<>(this.originalSample.specificPairs(), sampleCount);
        this.indirectEffects = new SampleMatrix<>(this.originalSample.indirectPairs(), sampleCount);
        this.outerLoadings = new SampleMatrix<>(this.originalSample.loadingsRows(), sampleCount);
        this.outerWeights = new SampleMatrix<>(this.originalSample.weightsRows(), sampleCount);
        this.conditionalDirectEffects = new SampleMatrix<>(this.originalSample.condDirectPairs(), sampleCount);
        this.conditionalIndirectEffects = new SampleMatrix<>(this.originalSample.condIndirectPairs(), sampleCount);
        // Quality criteria are allocated only for complete bootstrapping; otherwise these fields
        // keep null.
        if (this.complexity == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
            this.ave = new SampleMatrix<>(this.originalSample.aveHeaders(), sampleCount);
            this.rSquare = new SampleMatrix<>(this.originalSample.rSquareHeaders(), sampleCount);
            this.rSquareCorrected = new SampleMatrix<>(this.originalSample.rSquareCorrectedHeaders(), sampleCount);
            this.fSquare = new SampleMatrix<>(this.originalSample.fSquarePairs(), sampleCount);
            this.compositeReliability = new SampleMatrix<>(this.originalSample.compRelHeaders(), sampleCount);
            this.cronbachsAlpha = new SampleMatrix<>(this.originalSample.cronbachHeaders(), sampleCount);
            this.htmtCriterion = new SampleMatrix<>(this.originalSample.htmtPairs(), sampleCount);
            this.congruenceCriterion = new SampleMatrix<>(this.originalSample.congruencePairs(), sampleCount);
            this.lvCorrelation = new SampleMatrix<>(this.originalSample.lvCorrPairs(), sampleCount);
        }
    }

    private void calculateOriginalSample() {
        // Shown to the user as a single progress unit, while the inner run reports to
        // ProgressListener.none(), so its own steps are not shown.
        ProgressHandle h = this.startProgress(1,
                Messages.BootstrappingAlgorithm_calculating_original_sample);
        // The cast expects execute to return a ModelState; any other result type throws
        // ClassCastException here.
        this.originalSample = (ModelState) new GscaBasicAlgorithm().execute(this.inputModel, this.modelSettings, ProgressListener.none());
        this.finishProgress(h);
    }

    protected AbstractAlgorithmReport<ModelAccessor, BootstrapResult> createReport(ModelAccessor input,
            BootstrapResult result, ModelFileSettings newDetails) {
            // The report gets the original sample and only a flag for whether any draw was
            // skipped, not the number skipped.
            return new GscaBootstrappingReport(activeDataSet, input, result,
                    newDetails, this.originalSample, skippedSamples.get() > 0);
    }

    /**
     * Each runStep computes one block of statistics from a filled SampleMatrix and the matching
     * original-sample values and writes it into the shared result; only latentPairs is shared
     * between steps.
     */
    private BootstrapResult buildResult() {
        // These raw name lists select and order rows in the subset, mean, standard-error and
        // confidence outputs; inner weights and f square use labels, whereas indirect and total
        // effects and outer values use names.
        final List latents = NameLists.latentNames(originalSample.latents());
        final List latentLabels = NameLists.latentLabels(originalSample.latents());
        final List manifests = NameLists.manifestNames(originalSample.manifests());

        final BootstrapResult result = new BootstrapResult();
        // The confidence interval method, test type and significance level set here apply to every
        // block below.
        final BootstrapStatistics stats = new BootstrapStatistics(
                this.gscaSettings.getConfidenceIntervalMethod(),
                this.gscaSettings.getTestType(),
                this.gscaSettings.getSignificanceLevel());

        this.runStep(Messages.BootstrappingAlgorithm_calculating_inner_weights, () -> {
            result.setInnerOriginal(MathUtils.subset(this.innerWeights, latentLabels));
            result.setInnerMean(stats.mean(this.innerWeights, originalSample.innerPairs(), latentLabels));
            result.setInnerStdError(stats.standardError(this.innerWeights, originalSample.innerPairs(), latentLabels));
            // every construct is named, so these rows are the same without the list
            result.setInnerTStatistic(stats.tStatistic(this.innerWeights, originalSample.innerPairs()));
            result.setInnerPValue(stats.pValue(this.innerWeights, originalSample.innerPairs()));
            result.setInnerConfidence(stats.confidenceInterval(this.innerWeights, originalSample.innerPairs(), latentLabels));
        });
        
        // S T A T I S T I C A L (specific)
        this.runStep(Messages.BootstrappingAlgorithm_calculating_specific_indirect_effects, () -> {
            // Specific indirect effects get only the original value, mean, p value and t
            // statistic; no standard error or confidence interval is produced for them.
            result.setSpecificOriginal(MathUtils.specificValues(this.specificIndirectEffects));
            
            result.setSpecificMean(stats.mean(this.specificIndirectEffects, originalSample.specificPairs()));
            result.setSpecificPValue(stats.pValue(this.specificIndirectEffects, originalSample.specificPairs()));
            result.setSpecificTStatistic(stats.tStatistic(this.specificIndirectEffects, originalSample.specificPairs()));
        });

        this.runStep(Messages.BootstrappingAlgorithm_calculating_indirect_effects, () -> {
            result.setIndirectOriginal(MathUtils.subset(this.indirectEffects, latents));
            result.setIndirectMean(stats.mean(this.indirectEffects, originalSample.indirectPairs(), latents));
            result.setIndirectStdError(stats.standardError(this.indirectEffects, originalSample.indirectPairs(), latents));
            // Indirect effects also keep the raw per-draw matrix on the result.
            result.setIndirectRaw(this.indirectEffects);
            result.setIndirectConfidence(stats.confidenceInterval(this.indirectEffects, originalSample.indirectPairs(), latents));
        });

        this.runStep(Messages.BootstrappingAlgorithm_calculating_total_effect, () -> {
            result.setTotalOriginal(MathUtils.subset(this.totalEffects, latents));
            result.setTotalMean(stats.mean(this.totalEffects, originalSample.totalPairs(), latents));
            result.setTotalStdError(stats.standardError(this.totalEffects, originalSample.totalPairs(), latents));
            result.setTotalConfidence(stats.confidenceInterval(this.totalEffects, originalSample.totalPairs(), latents));
        });

        this.runStep(Messages.BootstrappingAlgorithm_calculating_outer_loadings, () -> {
            result.setLoadingsOriginal(MathUtils.subset(this.outerLoadings, manifests));
            result.setLoadingsMean(stats.mean(this.outerLoadings, originalSample.loadingsRows(), manifests));
            result.setLoadingsStdError(stats.standardError(this.outerLoadings, originalSample.loadingsRows(), manifests));
            result.setLoadingsConfidence(stats.confidenceInterval(this.outerLoadings, originalSample.loadingsRows(), manifests));
        });

        this.runStep(Messages.BootstrappingAlgorithm_calculating_outer_weights, () -> {
            result.setWeightsOriginal(MathUtils.subset(this.outerWeights, manifests));
            result.setWeightsMean(stats.mean(this.outerWeights, originalSample.weightsRows(), manifests));
            result.setWeightsStdError(stats.standardError(this.outerWeights, originalSample.weightsRows(), manifests));
            result.setWeightsConfidence(stats.confidenceInterval(this.outerWeights, originalSample.weightsRows(), manifests));
        });

        this.runStep(Messages.ProcessBootstrapping_calculating_conditional_direct_effects, () -> {
            // Conditional effects report flattened original values, standard error, bias, the raw
            // draws and standardized values, but no mean or confidence interval.
            result.setCondDirectOriginal(MathUtils.flatten(this.conditionalDirectEffects));
            result.setCondDirectStdError(stats.standardError(this.conditionalDirectEffects, originalSample.condDirectPairs()));
            result.setCondDirectBias(stats.bias(this.conditionalDirectEffects, originalSample.condDirectPairs()));
            result.setCondDirectRaw(conditionalDirectEffects);
            result.setCondDirectStandardized(stats.standardized(this.conditionalDirectEffects, originalSample.condDirectPairs()));
        });

        this.runStep(Messages.ProcessBootstrapping_calculating_conditional_indirect_effects, () -> {
            result.setCondIndirectOriginal(MathUtils.flatten(this.conditionalIndirectEffects));
            result.setCondIndirectStdError(stats.standardError(this.conditionalIndirectEffects, originalSample.condIndirectPairs()));
            result.setCondIndirectBias(stats.bias(this.conditionalIndirectEffects, originalSample.condIndirectPairs()));
            result.setCondIndirectRaw(this.conditionalIndirectEffects);
            result.setCondIndirectStandardized(stats.standardized(this.conditionalIndirectEffects, originalSample.condIndirectPairs()));
        });

        // Evaluated only under complete bootstrapping, matching the allocation in initMatrices, so
        // these fields are non-null here.
        if (this.complexity == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {

            this.runStep(Messages.BootstrappingAlgorithm_calculating_ave, () -> {
                // AVE, composite reliability, Cronbach's alpha and both R square variants have a
                // String column type, so they use pointValues and header-based statistics without
                // a name list.
                result.setAveOriginal(MathUtils.pointValues(this.ave));
                result.setAveTStatistic(stats.tStatistic(this.ave, originalSample.aveHeaders()));
                result.setAveMean(stats.mean(this.ave, originalSample.aveHeaders()));
                result.setAvePValue(stats.pValue(this.ave, originalSample.aveHeaders()));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_composite_reliability, () -> {
                result.setCompRelOriginal(MathUtils.pointValues(this.compositeReliability));
                result.setCompRelTStatistic(stats.tStatistic(this.compositeReliability, originalSample.compRelHeaders()));
                result.setCompRelMean(stats.mean(this.compositeReliability, originalSample.compRelHeaders()));
                result.setCompRelPValue(stats.pValue(this.compositeReliability, originalSample.compRelHeaders()));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_cronbachs_alpha, () -> {
                result.setCronbachOriginal(MathUtils.pointValues(this.cronbachsAlpha));
                result.setCronbachTStatistic(stats.tStatistic(this.cronbachsAlpha, originalSample.cronbachHeaders()));
                result.setCronbachMean(stats.mean(this.cronbachsAlpha, originalSample.cronbachHeaders()));
                result.setCronbachPValue(stats.pValue(this.cronbachsAlpha, originalSample.cronbachHeaders()));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_r_square, () -> {
                result.setRSquareOriginal(MathUtils.pointValues(this.rSquare));
                result.setRSquareTStatistic(stats.tStatistic(this.rSquare, originalSample.rSquareHeaders()));
                result.setRSquareMean(stats.mean(this.rSquare, originalSample.rSquareHeaders()));
                result.setRSquarePValue(stats.pValue(this.rSquare, originalSample.rSquareHeaders()));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_r_square_corrected, () -> {
                result.setRSquareCorrectedOriginal(MathUtils.pointValues(this.rSquareCorrected));
                result.setRSquareCorrectedTStatistic(stats.tStatistic(this.rSquareCorrected, originalSample.rSquareCorrectedHeaders()));
                result.setRSquareCorrectedMean(stats.mean(this.rSquareCorrected, originalSample.rSquareCorrectedHeaders()));
                result.setRSquareCorrectedPValue(stats.pValue(this.rSquareCorrected, originalSample.rSquareCorrectedHeaders()));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_f_square, () -> {
                result.setFSquareOriginal(MathUtils.subset(this.fSquare, latentLabels));
                result.setFSquareMean(stats.mean(this.fSquare, originalSample.fSquarePairs(), latentLabels));
                result.setFSquareStdError(stats.standardError(this.fSquare, originalSample.fSquarePairs(), latentLabels));
                result.setFSquareConfidence(stats.confidenceInterval(this.fSquare, originalSample.fSquarePairs(), latentLabels));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_htmt_criterion, () -> {
                // HTMT pairs are derived from both constructs and indicators; when there are none,
                // all four HTMT outputs are set to null instead of being computed on an empty
                // selection.
                final List htmtPairs = ConstructPairs.pairsOf(originalSample.latents(), originalSample.manifests());
                if (!htmtPairs.isEmpty()) {
                    result.setHtmtOriginal(MathUtils.subset(this.htmtCriterion, htmtPairs));
                    result.setHtmtMean(stats.mean(this.htmtCriterion, originalSample.htmtPairs(), htmtPairs));
                    result.setHtmtStdError(stats.standardError(this.htmtCriterion, originalSample.htmtPairs(), htmtPairs));
                    result.setHtmtConfidence(stats.confidenceInterval(this.htmtCriterion, originalSample.htmtPairs(), htmtPairs));
                } else {
                    result.setHtmtOriginal(null);
                    result.setHtmtMean(null);
                    result.setHtmtStdError(null);
                    result.setHtmtConfidence(null);
                }
            });

            // Computed once outside the steps and captured by the next two lambdas, so lv
            // correlation and congruence use the same pair list and order.
            final List latentPairs = ConstructPairs.pairsOf(originalSample.latents());

            this.runStep(Messages.BootstrappingAlgorithm_calculating_lv_correlation, () -> {
                result.setLvCorrOriginal(MathUtils.subset(this.lvCorrelation, latentPairs));
                result.setLvCorrMean(stats.mean(this.lvCorrelation, originalSample.lvCorrPairs(), latentPairs));
                result.setLvCorrStdError(stats.standardError(this.lvCorrelation, originalSample.lvCorrPairs(), latentPairs));
                result.setLvCorrConfidence(stats.confidenceInterval(this.lvCorrelation, originalSample.lvCorrPairs(), latentPairs));
            });

            this.runStep(Messages.BootstrappingAlgorithm_calculating_congruence_criterion, () -> {
                // With no construct pairs the congruence outputs are nulled, as in the HTMT case.
                if (!latentPairs.isEmpty()) {
                    result.setCongruenceOriginal(MathUtils.subset(this
                            .congruenceCriterion, latentPairs));
                    result.setCongruenceMean(stats.mean(this.congruenceCriterion, originalSample.congruencePairs(), latentPairs));
                    result.setCongruenceStdError(stats.standardError(this.congruenceCriterion, originalSample.congruencePairs(), latentPairs));
                    result.setCongruenceConfidence(stats.confidenceInterval(this.congruenceCriterion, originalSample.congruencePairs(), latentPairs));
                } else {
                    result.setCongruenceOriginal(null);
                    result.setCongruenceMean(null);
                    result.setCongruenceStdError(null);
                    result.setCongruenceConfidence(null);
                }
            });

        }

        this.runStep(
                Messages.BootstrappingAlgorithm_calculating_model_decorations, () -> {

                    // Decorations combine original-sample values with the draws: crossProduct
                    // pairs the original rows with the transposed draws for the corrected
                    // matrices, and scaledBy uses the test type's number as its scale for the
                    // active matrices.
                    final Matrix<IManifestVariable, ILatentVariable> fullCorrectedLoadings =  
                        MathUtils.crossProduct(originalSample.loadingsRows(), this.outerLoadings.transpose());
                    final Matrix<IManifestVariable, ILatentVariable> fullActiveLoadings =
                        MathUtils.scaledBy(originalSample.loadingsRows(), this.outerLoadings, this.gscaSettings.getTestType().getNumber());
                    final Matrix<IManifestVariable, ILatentVariable> fullCorrectedWeights =	
                        MathUtils.crossProduct(originalSample.weightsRows(), this.outerWeights.transpose());

                    // Built from the outer weights and their draws; mergeMatrices takes its values
                    // for cells connected in the outer matrix and the loadings-based active matrix
                    // for all other cells.
                    final Matrix<IManifestVariable, ILatentVariable> outerLoadingsActive = MathUtils.scaledBy(originalSample.weightsRows(), this.outerWeights, this.gscaSettings.getTestType().getNumber());
                    
                    result.setOuterLoadingsActive(mergeMatrices(outerLoadingsActive, fullActiveLoadings));
                    // Likewise corrected weights fill connected cells and corrected loadings fill
                    // the unconnected ones.
                    result.setOuterWeightsCorrected(mergeMatrices(fullCorrectedWeights, fullCorrectedLoadings));
                    result.setInnerWeightsCorrected(MathUtils.crossProduct(originalSample.innerPairs(), this.innerWeights.transpose()));
                    result.setInnerWeightsMatrix(MathUtils.scaledBy(originalSample.innerPairs(), this.innerWeights, this.gscaSettings.getTestType().getNumber()));

                    // Keeps the original inner path values unmodified next to the corrected and
                    // scaled versions.
                    result.setInnerWeightsRaw(originalSample.innerPairs());

                    // Depends only on the input's outer matrix and the original weights and
                    // loadings, not on any draw.
                    result.setDataSettings(DecorationBuilder.build(this.inputModel.getOuterMatrix(), originalSample.weightsRows(), originalSample.loadingsRows()));
                });

        return result;
    }

    /**
     * Every stage of calculate is gated on this, so an inactive algorithm computes nothing and
     * returns null.
     */
    private boolean shouldCalculate() {
        return isActive();
    }

    /**
     * Thin wrapper so each statistics block runs under its own progress message.
     */
    private void runStep(ITranslationKey message, Runnable step) {
        runWithProgress(message, step);
    }

    /**
     * Combines two matrices according to the connections in the outer matrix.
     */
    private Matrix<IManifestVariable, ILatentVariable> mergeMatrices(
            Matrix<IManifestVariable, ILatentVariable> connected,
            Matrix<IManifestVariable, ILatentVariable> unconnected) {
        // The outer matrix fixes both the headers of the merged result and which source is read
        // per cell, so both inputs need an entry for every manifest-latent pair in it. Example: if
        // indicator x1 is connected to construct A but not to B, merged(x1, A) comes from
        // connected and merged(x1, B) from unconnected.
        final IndicatorMatrix<IManifestVariable, ILatentVariable> outerM = this.inputModel.getOuterMatrix();
        Matrix<IManifestVariable, ILatentVariable> merged = new Matrix<IManifestVariable, ILatentVariable>(
                outerM.getRowHeaders(), outerM.getColumnHeaders());
        // Unchecked casts: the header lists are taken to hold manifest and latent variables
        // respectively.
        for (IManifestVariable i : (List<IManifestVariable>) outerM.getRowHeaders()) {
            for (ILatentVariable j : (List<ILatentVariable>) outerM.getColumnHeaders()) {
                if (outerM.isConnected(i, j)) {
                    merged.setAt(i, j, connected.getAt(i, j));
                } else {
                    merged.setAt(i, j, unconnected.getAt(i, j));
                }
            }
        }
        return merged;
    }

    /**
     * Called once per draw with its index and writes each statistic into slot idx of the matching
     * SampleMatrix, so different draws write different slots. A null sample marks a failed draw:
     * its slot receives no values and only the skip counter changes.
     */
    private void storeSample(int idx, ModelState sample) {
        if (sample != null) {
            this.innerWeights.putSample(sample.innerPairs(), idx);		
            this.specificIndirectEffects.putSample(sample.specificPairs(), idx);
            this.outerLoadings.putSample(sample.loadingsRows(), idx);			
            this.outerWeights.putSample(sample.weightsRows(), idx);
            this.totalEffects.putSample(sample.totalPairs(), idx);
            this.indirectEffects.putSample(sample.indirectPairs(), idx);
            this.conditionalDirectEffects.putSample(sample.condDirectPairs(), idx);
            this.conditionalIndirectEffects.putSample(sample.condIndirectPairs(), idx);

            // Same complexity check as in initMatrices, so these fields are non-null whenever they
            // are written.
            if (this.complexity == ChinResultAmountEnum.COMPLETE_BOOTSTRAPPING) {
                this.ave.putSample(sample.aveHeaders(), idx);
                this.rSquare.putSample(sample.rSquareHeaders(), idx);
                this.rSquareCorrected.putSample(sample.rSquareCorrectedHeaders(), idx);
                this.fSquare.putSample(sample.fSquarePairs(), idx);
                this.compositeReliability.putSample(sample.compRelHeaders(), idx);
                this.cronbachsAlpha.putSample(sample.cronbachHeaders(), idx);
                this.htmtCriterion.putSample(sample.htmtPairs(), idx);
                this.congruenceCriterion.putSample(sample.congruencePairs(), idx);
                this.lvCorrelation.putSample(sample.lvCorrPairs(), idx);
            }
        }
        else {
                skippedSamples.incrementAndGet();
        }
    }

    /**
     * Framework hook for the report; the casts assume the analysis is a ModelAccessor and the
     * result the BootstrapResult produced by calculate.
     */
    @Override
    protected AbstractAlgorithmReport buildReport(AbstractAnalysis input,
            AnalysisResult result, ModelFileSettings newDetails) {
        return createReport((ModelAccessor) input, (BootstrapResult) result,
                newDetails);
    }

    /**
     * Framework hook for computation; delegates to calculate, which returns null when the
     * algorithm is inactive.
     */
    @Override
    protected AnalysisResult computeResult(AbstractAnalysis input,
            ModelFileSettings newDetails) {
        return calculate((ModelAccessor) input, newDetails);
    }
}
