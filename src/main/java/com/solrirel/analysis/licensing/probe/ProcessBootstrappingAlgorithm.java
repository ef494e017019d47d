/*
 * Bootstraps the process model. It estimates the model once on the full data, re-estimates it once
 * per bootstrap sample, and turns the collected estimates into means, t values, p values and
 * confidence intervals. compute fixes the order: the original-sample estimate, then matrices
 * shaped by that estimate, then one task per sample, then an optional leave-one-case-out
 * jackknife, and last buildOutput. The matrices, the original-sample result, the data and the
 * settings are instance fields shared by these steps, so the steps depend on running in that order
 * on one instance. Each stage checks isActive first, and if the run has stopped, compute returns
 * null instead of output.
 */
package com.solrirel.analysis.licensing.probe;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.bootstrapping.core.statistics.BootstrapResultCalculator;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithm;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmResult;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ProcessBootstrappingAlgorithmSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.BootstrapMatrix;
import com.solrirel.math.statistics.BootstrapStatistics;
import com.solrirel.structure.EffectPath;
import com.solrirel.structure.Relation;
import com.solrirel.structure.StructureIndices;

import java.util.List;
import java.util.stream.IntStream;

/**
 * Bootstrapping of the process algorithm results.
 */
public final class ProcessBootstrappingAlgorithm extends AbstractAlgorithm<ProcessAlgorithmData, ProcessBootstrappingOutput> {

  /**
   * Per-sample store for the inner path weights. It is shaped from the original-sample result in
   * allocateMatrices and filled slot by slot in storeSampleResults. When BCa intervals are chosen
   * it also receives jackknife estimates. The other BootstrapMatrix fields below follow the same
   * life cycle.
   */
  protected BootstrapMatrix<ILatentVariable, ILatentVariable> innerWeights;

  /**
   * Keyed by strings on both sides, unlike the latent-variable matrices. Its statistics are
   * therefore computed with the vector methods, which take no index list.
   */
  protected BootstrapMatrix<String, String> interactionWeights;
  
  protected BootstrapMatrix<ControlVariable, ILatentVariable> controlWeights;

  protected BootstrapMatrix<ILatentVariable,ILatentVariable> totalEffects;

  protected BootstrapMatrix<ILatentVariable,ILatentVariable> totalIndirectEffects;

  /**
   * Each row is an effect path, so every specific indirect chain gets its own entry. buildOutput
   * summarizes it with computePathMeans and the vector statistics.
   */
  protected BootstrapMatrix<EffectPath<ILatentVariable>, String> specificIndirectEffects;

  /**
   * The rows are string keys and the columns are relations, which is the reverse of the
   * latent-variable matrices. buildOutput summarizes it through the conditional statistics
   * methods.
   */
  protected BootstrapMatrix<String, Relation<ILatentVariable, ILatentVariable>> conditionalDirectEffects;

  protected BootstrapMatrix<String, EffectPath<ILatentVariable>> conditionalIndirectEffects;

  protected BootstrapMatrix<ILatentVariable, String> intercepts;
  
  /**
   * Unlike most matrices, this one and rSquareAdjusted are allocated from the row and column
   * headers of the original result plus the sample count.
   */
  protected BootstrapMatrix<ILatentVariable, String> rSquare;

  protected BootstrapMatrix<ILatentVariable, String> rSquareAdjusted;

  protected BootstrapMatrix<ILatentVariable, ILatentVariable> fSquare;

  /**
   * The model estimated on the full data. It fixes the shapes of all matrices and is the reference
   * value for every t value, p value and interval. It is also handed to the report, so it must be
   * set before allocateMatrices, buildOutput or createResult run.
   */
  protected ProcessAlgorithmResult originalSampleData;

  /**
   * The data passed to compute. Every sample task is built from it, and runJackknife derives row
   * subsets from it.
   */
  protected ProcessAlgorithmData algorithmData;

  private ModelFileSettings settings;

  private ProcessBootstrappingAlgorithmSettings bootstrapSettings;

  /**
   * Number of bootstrap samples taken from the settings. It sizes both the seed array and every
   * matrix, so a sample index runs from 0 to sampleCount - 1.
   */
  private int sampleCount;

  /**
   * Constructs a new algorithm instance.
   */
  public ProcessBootstrappingAlgorithm() {
    // Registers the process-bootstrapping plugin id with the base class.
    super(AlgorithmPlugin.PROCESS_BOOTSTRAPPING);
  }

  protected AbstractAlgorithmReport<ProcessAlgorithmData, ProcessBootstrappingOutput> createResult(
      ProcessAlgorithmData data, ProcessBootstrappingOutput output, ModelFileSettings settings) {
    // Gives the report the active data set and originalSampleData, which is null unless compute
    // has reached computeOriginalSample.
    return new ProcessBootstrappingReport(this.activeDataSet, data, output, settings, this.originalSampleData);
  }

  /**
   * Runs the bootstrapping algorithm for some specified algorithm data and some
   * given settings.
   *
   * @param data
   *                     the algorithm data
   * @param settings
   *                     the settings
   * @return return the result of the bootstrapping
   */
  public ProcessBootstrappingOutput compute(ProcessAlgorithmData data, ModelFileSettings settings) {
    assert data != null : "algorithmData!=null";
    assert settings != null : "settings!=null";

    // These three fields are read later by allocateMatrices, the sample tasks, runJackknife and
    // buildOutput, so they must be stored before any of those steps.
    this.algorithmData = data;
    this.settings = settings;
    this.bootstrapSettings = this.settings.getProcessBootstrappingAlgorithmSettings();
    assert bootstrapSettings != null;
    if (isRunning()) {
      // Runs first because allocateMatrices takes its matrix shapes from this result and
      // buildOutput compares against it.
      this.computeOriginalSample();
    }
    this.sampleCount = this.bootstrapSettings.getSamples();
    /*
     * one seed for each bootstrap sample
     */
    long[] seeds = data.getRandomSources().get(this.bootstrapSettings.getSeedType()).createSeeds(this.sampleCount);
    // Only OutOfMemoryError is caught here. It is rethrown as the analysis out-of-memory error,
    // and other exceptions pass through unchanged.
    try {
      if (isRunning()) {
        this.allocateMatrices();
      }
      /*
       * ↑↑↑↑↑PREPARATIONS↑↑↑↑↑ →→→→→ RUN ALGORITHM →→→→→
       */
      if (isRunning()) {
        // Creates sampleCount tasks, sequentially or in parallel depending on the settings. Each
        // result is handed to storeSampleResults together with its sample index. The matrices must
        // already be allocated, because that callback writes straight into them.
        parallelProcess(Messages.BootstrappingAlgorithm_running_samples, this.sampleCount,
            bootstrapSettings.isParallelProcessing(),
            index -> new BootstrapSampleTask(this.algorithmData, this.settings, seeds[index]),
            this::storeSampleResults);
      }
      // Only BCa intervals need the jackknife estimates. For any other interval method the n extra
      // model runs are skipped.
      if (isRunning() && bootstrapSettings.getConfidenceIntervalMethod() == ConfidenceIntervalMethodEnum.PERCENTILE_BCA) {
        runStep(Messages.BootstrappingAlgorithm_confidence_intervals, this::runJackknife);
      }
      /*
       * ↓↓↓↓↓ RESULTS-EVALUATION ↓↓↓↓↓
       */
      if (isRunning()) {
        return buildOutput();
      } else {
        // Null signals a stopped run; no partial output is built from half-filled matrices.
        return null;
      }
    } catch (final OutOfMemoryError e) {
      throw AnalysisErrorType.OUT_OF_MEMORY.toException();
    }
  }

  /**
   * Copies each result part into the slot sampleImporationNo of its matrix. Because the index
   * comes from the task, results may arrive in any order without being misplaced. A sample's slots
   * are written by its own callback only, so no two samples share a slot.
   */
  private void storeSampleResults(int sampleImporationNo, ProcessAlgorithmResult result) {
    if (result == null) return; // a sample that could not be estimated leaves its slots empty
    innerWeights.setSample(result.getInnerWeights(), sampleImporationNo);
    interactionWeights.setSample(result.getInteractionWeights(), sampleImporationNo);
    controlWeights.setSample(result.getControlWeights(), sampleImporationNo);
    totalIndirectEffects.setSample(result.getTotalIndirectEffects(), sampleImporationNo);
    specificIndirectEffects.setSample(result.getSpecificIndirectEffects(), sampleImporationNo);
    intercepts.setSample(result.getIntercepts(), sampleImporationNo);
    conditionalDirectEffects.setSample(result.getConditionalDirectEffects(), sampleImporationNo);
    conditionalIndirectEffects.setSample(result.getConditionalIndirectEffects(), sampleImporationNo);
    totalEffects.setSample(result.getTotalEffects(), sampleImporationNo);
    rSquare.setSample(result.getRSquare(), sampleImporationNo);
    rSquareAdjusted.setSample(result.getRSquareAdjusted(), sampleImporationNo);
    fSquare.setSample(result.getFSquare(), sampleImporationNo);
  }

  private void allocateMatrices() {
    // Each matrix takes its row and column layout from the matching part of the original result
    // and reserves sampleCount slots. A sample result is later stored by that same layout.
    innerWeights = new BootstrapMatrix<>(this.originalSampleData.getInnerWeights(),
        this.sampleCount);
    interactionWeights = new BootstrapMatrix<>(this.originalSampleData.getInteractionWeights(), this.sampleCount);
    controlWeights = new BootstrapMatrix<>(this.originalSampleData.getControlWeights(),
        this.sampleCount);
    totalEffects = new BootstrapMatrix<>(this.originalSampleData.getTotalEffects(),
        this.sampleCount);
    totalIndirectEffects = new BootstrapMatrix<>(this.originalSampleData.getTotalIndirectEffects(),
        this.sampleCount);
    specificIndirectEffects = new BootstrapMatrix<>(this.originalSampleData.getSpecificIndirectEffects(),
        this.sampleCount);
    intercepts = new BootstrapMatrix<>(this.originalSampleData.getIntercepts(),
        this.sampleCount);
    conditionalDirectEffects = new BootstrapMatrix<>(this.originalSampleData.getConditionalDirectEffects(),
        this.sampleCount);
    conditionalIndirectEffects = new BootstrapMatrix<>(
        this.originalSampleData.getConditionalIndirectEffects(), this.sampleCount);
    rSquare = new BootstrapMatrix<>(this.originalSampleData.getRSquare()
        .getRowHeaders(), this.originalSampleData.getRSquare()
        .getColumnHeaders(), this.sampleCount);
    rSquareAdjusted = new BootstrapMatrix<>(this.originalSampleData.getRSquareAdjusted()
        .getRowHeaders(), this.originalSampleData.getRSquareAdjusted()
        .getColumnHeaders(), this.sampleCount);
    fSquare = new BootstrapMatrix<>(this.originalSampleData.getFSquare(),
        this.sampleCount);
  }

  /**
   * Leave-one-case-out estimates of every kind, for the acceleration of the BCa intervals.
   */
  private void runJackknife() {
    // For n cases, the loop makes up to n model runs, each on n - 1 rows. For example, with n = 4
    // and left = 1 the filter keeps rows {0, 2, 3}. The isRunning check lets a stop request end
    // the loop between runs.
    int n = algorithmData.getRowCount();
    for (int left = 0; left < n && isRunning(); left++) {
      final int skip = left;
      ProcessAlgorithmResult r;
      try {
        // Progress inside each leave-one-out run is suppressed with ProgressListener.none(). The
        // surrounding runStep reports progress for the jackknife as a whole.
        r = new ProcessAlgorithm().execute(algorithmData.withRows(IntStream.range(0, n).filter(i -> i != skip).toArray()),
            settings, ProgressListener.none());
      } catch (AnalysisException e) {
        continue; // a case whose absence leaves the regressions undetermined adds no jackknife estimate
      }
      // Every matrix receives the estimate for the same left-out case together with n. For a given
      // case, either all twelve matrices get an entry or, after the continue above, none do.
      innerWeights.setJackknife(r.getInnerWeights(), left, n);
      interactionWeights.setJackknife(r.getInteractionWeights(), left, n);
      controlWeights.setJackknife(r.getControlWeights(), left, n);
      totalEffects.setJackknife(r.getTotalEffects(), left, n);
      totalIndirectEffects.setJackknife(r.getTotalIndirectEffects(), left, n);
      specificIndirectEffects.setJackknife(r.getSpecificIndirectEffects(), left, n);
      conditionalDirectEffects.setJackknife(r.getConditionalDirectEffects(), left, n);
      conditionalIndirectEffects.setJackknife(r.getConditionalIndirectEffects(), left, n);
      intercepts.setJackknife(r.getIntercepts(), left, n);
      rSquare.setJackknife(r.getRSquare(), left, n);
      rSquareAdjusted.setJackknife(r.getRSquareAdjusted(), left, n);
      fSquare.setJackknife(r.getFSquare(), left, n);
    }
  }

  /**
   * Single place where every stage asks the base class whether the run is still active.
   */
  private boolean isRunning() {
    return isActive();
  }

  private void runStep(ITranslationKey message, Runnable step) {
    // Wraps a stage in the base class's progress reporting under the given message.
    runWithProgress(message, step);
  }

  private void computeOriginalSample() {
    // Shows this step as a single progress unit. The model run itself reports nothing, because it
    // gets ProgressListener.none().
    ProgressHandle p1 = startProgress(1,
        Messages.BootstrappingAlgorithm_calculating_original_sample);
    // Any exception from this full-data run is not caught here. It leaves compute, so no bootstrap
    // samples are drawn.
    this.originalSampleData = new ProcessAlgorithm().execute(algorithmData,
        this.settings, ProgressListener.none());
    finishProgress(p1);
  }

  private ProcessBootstrappingOutput buildOutput() {
    // indices used for the evaluation
    List indices = StructureIndices
        .getEffectIndices(originalSampleData.getModelStructure());
    List innerIndices = StructureIndices
        .getInnerIndices(originalSampleData.getModelStructure());
    List controlIndices = StructureIndices
        .getControlIndices(algorithmData);
    // Total indirect effects are evaluated where a chain of two or more paths leads.
    List indirectIndices = StructureIndices.getIndirectIndices(originalSampleData.getModelStructure());
    // create new result
    ProcessBootstrappingOutput output = new ProcessBootstrappingOutput();
    // set algorithm data for reporting
    output.setAlgorithmData(algorithmData);
    // prepare calculator
    BootstrapResultCalculator calculator = new BootstrapResultCalculator(
        bootstrapSettings.getConfidenceIntervalMethod(),
        bootstrapSettings.getTestType(),
        bootstrapSettings.getSignificanceLevel());
    /*
     * INNER WEIGHTS
     */
    runStep(Messages.BootstrappingAlgorithm_calculating_inner_weights,
        () -> {
          // Each block sets the same family of values: means from the samples alone, then t
          // values, p values and intervals measured against the original-sample matrix, and
          // finally the sample matrix itself.
          output.setInnerWeightsMeans(
              BootstrapStatistics.computeMeans(this.innerWeights, innerIndices));
          output.setInnerWeightsTValues(
              calculator.computeTValues(this.innerWeights, this.originalSampleData.getInnerWeights(), innerIndices));
          output.setInnerWeightsPValues(
              calculator.computePValues(this.innerWeights, this.originalSampleData.getInnerWeights(), innerIndices));
          output.setInnerWeightsSamples(this.innerWeights);
          output.setInnerWeightsConfidenceIntervals(calculator.computeConfidenceIntervals(this.innerWeights,
              this.originalSampleData.getInnerWeights(), innerIndices));
          // the moderations' product terms, one row each
          output.setInteractionWeightsMeans(BootstrapStatistics.computeVectorMeans(this.interactionWeights));
          output.setInteractionWeightsTValues(calculator.computeVectorTValues(this.interactionWeights,
              this.originalSampleData.getInteractionWeights()));
          output.setInteractionWeightsPValues(calculator.computeVectorPValues(this.interactionWeights,
              this.originalSampleData.getInteractionWeights()));
          output.setInteractionWeightsSamples(this.interactionWeights);
          output.setInteractionWeightsConfidenceIntervals(calculator.computeVectorConfidenceIntervals(this.interactionWeights,
              this.originalSampleData.getInteractionWeights()));
        });
    /*
     * CONTROL VARIABLE EFFECTS
     */
    if (this.settings.getProcessAlgorithmSettings().isConsiderControlVariables()) {
      runStep(Messages.BootstrappingAlgorithm_calculating_inner_weights,
          () -> {
            output.setControlWeightsMeans(
                BootstrapStatistics.computeMeans(this.controlWeights, controlIndices));
            output.setControlWeightsTValues(calculator.computeTValues(this.controlWeights,
                this.originalSampleData.getControlWeights(), controlIndices));
            output.setControlWeightsPValues(calculator.computePValues(this.controlWeights,
                this.originalSampleData.getControlWeights(), controlIndices));
            output.setControlWeightsSamples(this.controlWeights);
            output.setControlWeightsConfidenceIntervals(calculator.computeConfidenceIntervals(this.controlWeights,
                this.originalSampleData.getControlWeights(), controlIndices));
          });
    }
    /*
     * TOTAL INDIRECT EFFECTS
     */
    runStep(Messages.ProcessBootstrapping_calculating_total_indirect_effects,
        () -> {
          // Restricted to indirectIndices, so cells without such a chain get no statistics.
          output.setTotalIndirectEffectsMeans(
              BootstrapStatistics.computeMeans(this.totalIndirectEffects, indirectIndices));
          output.setTotalIndirectEffectsTValues(calculator.computeTValues(this.totalIndirectEffects,
              this.originalSampleData.getTotalIndirectEffects(), indirectIndices));
          output.setTotalIndirectEffectsPValues(calculator.computePValues(this.totalIndirectEffects,
              this.originalSampleData.getTotalIndirectEffects(), indirectIndices));
          output.setTotalIndirectEffectsSamples(this.totalIndirectEffects);
          output.setTotalIndirectEffectsConfidenceIntervals(calculator.computeConfidenceIntervals(this.totalIndirectEffects,
              this.originalSampleData.getTotalIndirectEffects(), indirectIndices));
        });
    /*
     * TOTAL EFFECTS
     */
    runStep(
        Messages.BootstrappingAlgorithm_calculating_total_effect,
        () -> {
          // Uses the same effect indices as the original-sample model structure. Only cells with
          // an effect in that structure are summarized.
          output.setTotalEffectsMeans(
              BootstrapStatistics.computeMeans(this.totalEffects, indices));
          output.setTotalEffectsTValues(calculator.computeTValues(this.totalEffects,
              this.originalSampleData.getTotalEffects(), indices));
          output.setTotalEffectsPValues(calculator.computePValues(this.totalEffects,
              this.originalSampleData.getTotalEffects(), indices));
          output.setTotalEffectsSamples(this.totalEffects);
          output.setTotalEffectsConfidenceIntervals(calculator.computeConfidenceIntervals(this.totalEffects,
              this.originalSampleData.getTotalEffects(), indices));
        });
    /*
     * SPECIFIC INDIRECT EFFECTS
     */
    runStep(Messages.ProcessBootstrapping_calculating_specific_indirect_effects,
        () -> {
          // Each effect path is summarized as its own row, so every chain keeps separate
          // statistics.
          output.setSpecificIndirectEffectsMeans(
              BootstrapStatistics.computePathMeans(this.specificIndirectEffects));
          output.setSpecificIndirectEffectsTValues(calculator.computeVectorTValues(this.specificIndirectEffects,
              this.originalSampleData.getSpecificIndirectEffects()));
          output.setSpecificIndirectEffectsPValues(calculator.computeVectorPValues(this.specificIndirectEffects,
              this.originalSampleData.getSpecificIndirectEffects()));
          output.setSpecificIndirectEffectsSamples(this.specificIndirectEffects);
          output.setSpecificIndirectEffectsConfidenceIntervals(calculator.computeVectorConfidenceIntervals(this.specificIndirectEffects,
              this.originalSampleData.getSpecificIndirectEffects()));
        });
    /*
     * INTERCEPTS
     */
    if (this.settings.getProcessAlgorithmSettings().getDataMetric() != ProcessDataMetricEnum.STANDARDIZED) {
      runStep(Messages.BootstrappingAlgorithm_calculating_intercepts,
          () -> {
            // Here the intervals are set before the t and p values. No block reads another block's
            // output, so this order changes nothing.
            output.setInterceptsMeans(
                BootstrapStatistics.computeVectorMeans(this.intercepts));
            output.setInterceptsConfidenceIntervals(calculator.computeVectorConfidenceIntervals(this.intercepts,
                this.originalSampleData.getIntercepts()));
            output.setInterceptsTValues(calculator.computeVectorTValues(this.intercepts,
                this.originalSampleData.getIntercepts()));
            output.setInterceptsPValues(calculator.computeVectorPValues(this.intercepts,
                this.originalSampleData.getIntercepts()));
            output.setInterceptsSamples(this.intercepts);
          });
    }
    /*
     * CONDITIONAL EFFECTS - DIRECT
     */
    runStep(Messages.ProcessBootstrapping_calculating_conditional_direct_effects,
        () -> {
          // The conditional methods take the whole matrix with no index list. Every key and
          // relation stored is summarized.
          output.setConditionalDirectEffectsMeans(
              BootstrapStatistics.computeConditionalMeans(this.conditionalDirectEffects));
          output.setConditionalDirectEffectsTValues(calculator.computeConditionalTValues(this.conditionalDirectEffects,
              this.originalSampleData.getConditionalDirectEffects()));
          output.setConditionalDirectEffectsPValues(calculator.computeConditionalPValues(this.conditionalDirectEffects,
              this.originalSampleData.getConditionalDirectEffects()));
          output.setConditionalDirectEffectsSamples(this.conditionalDirectEffects);
          output.setConditionalDirectEffectsConfidenceIntervals(calculator.computeConditionalConfidenceIntervals(this.conditionalDirectEffects,
              this.originalSampleData.getConditionalDirectEffects()));
        });
    /*
     * CONDITIONAL EFFECTS - INDIRECT
     */
    runStep(Messages.ProcessBootstrapping_calculating_conditional_indirect_effects,
        () -> {
          // Mirrors the direct block, applied to indirect paths keyed by strings.
          output.setConditionalIndirectEffectsMeans(
              BootstrapStatistics.computeConditionalMeans(this.conditionalIndirectEffects));
          output.setConditionalIndirectEffectsTValues(calculator.computeConditionalTValues(this.conditionalIndirectEffects,
              this.originalSampleData.getConditionalIndirectEffects()));
          output.setConditionalIndirectEffectsPValues(calculator.computeConditionalPValues(this.conditionalIndirectEffects,
              this.originalSampleData.getConditionalIndirectEffects()));
          output.setConditionalIndirectEffectsSamples(this.conditionalIndirectEffects);
          output.setConditionalIndirectEffectsConfidenceIntervals(calculator.computeConditionalConfidenceIntervals(this.conditionalIndirectEffects,
              this.originalSampleData.getConditionalIndirectEffects()));
        });
    /*
     * R²
     */
    runStep(Messages.BootstrappingAlgorithm_calculating_r_square,
        () -> {
          // R², adjusted R² and f² set means, intervals, t values and p values; their samples give
          // the report's standard deviations and are not listed per sample.
          output.setRSquareMeans(
              BootstrapStatistics.computeVectorMeans(this.rSquare));
          // Intervals, t values and p values are all computed against the original-sample R²
          // vector.
          output.setRSquareConfidenceIntervals(
              calculator.computeVectorConfidenceIntervals(this.rSquare, this.originalSampleData.getRSquare()));
          output.setRSquareTValues(
              calculator.computeVectorTValues(this.rSquare, this.originalSampleData.getRSquare()));
          output.setRSquarePValues(
              calculator.computeVectorPValues(this.rSquare, this.originalSampleData.getRSquare()));
          output.setRSquareSamples(this.rSquare);
        });
    /*
     * R² ADJUSTED
     */
    runStep(
        Messages.BootstrappingAlgorithm_calculating_r_square_corrected,
        () -> {
          // Same sequence as R², with the adjusted values from the original sample as reference.
          output.setRSquareAdjustedMeans(
              BootstrapStatistics.computeVectorMeans(this.rSquareAdjusted));
          output.setRSquareAdjustedConfidenceIntervals(calculator.computeVectorConfidenceIntervals(this.rSquareAdjusted,
              this.originalSampleData.getRSquareAdjusted()));
          output.setRSquareAdjustedTValues(calculator.computeVectorTValues(this.rSquareAdjusted,
              this.originalSampleData.getRSquareAdjusted()));
          output.setRSquareAdjustedPValues(calculator.computeVectorPValues(this.rSquareAdjusted,
              this.originalSampleData.getRSquareAdjusted()));
          output.setRSquareAdjustedSamples(this.rSquareAdjusted);
        });
    /*
     * F²
     */
    runStep(Messages.BootstrappingAlgorithm_calculating_f_square,
        () -> {
          // f² is limited to innerIndices, the same cells used for the inner weights.
          output.setFSquareMeans(
              BootstrapStatistics.computeMeans(this.fSquare, innerIndices));
          output.setFSquareTValues(calculator.computeTValues(this.fSquare,
              this.originalSampleData.getFSquare(), innerIndices));
          output.setFSquarePValues(calculator.computePValues(this.fSquare,
              this.originalSampleData.getFSquare(), innerIndices));
          output.setFSquareConfidenceIntervals(calculator.computeConfidenceIntervals(this.fSquare,
              this.originalSampleData.getFSquare(), innerIndices));
          output.setFSquareSamples(this.fSquare);
        });
    /*
     * ModelDecorations
     */
    runStep(
        Messages.BootstrappingAlgorithm_calculating_model_decorations,
        () -> {
          // Decoration values combine the original inner weights with the raw sample values.
          // Decoration p values instead take the whole matrix plus the test type's number.
          output.setDecorationValues(
              BootstrapStatistics.computeDecorationValues(this.originalSampleData.getInnerWeights(),
                  this.innerWeights.getSampleValues()));
          output.setDecorationPValues(BootstrapStatistics
              .computeDecorationPValues(this.originalSampleData.getInnerWeights(), this.innerWeights, this.bootstrapSettings.getTestType()
                  .getNumber()));
          // The original inner weights are also kept unchanged, so the decorations carry the
          // full-data estimates alongside the bootstrap values.
          output.setDecorationOriginalValues(this.originalSampleData.getInnerWeights());
        });

    return output;
  }

  @Override
  protected AbstractAlgorithmReport<ProcessAlgorithmData, ProcessBootstrappingOutput> buildReport(ProcessAlgorithmData data,
      ProcessBootstrappingOutput output, ModelFileSettings settings) {
    // Delegates to createResult. The report therefore sees the original-sample result from the
    // most recent compute call on this instance.
    return createResult((ProcessAlgorithmData) data, (ProcessBootstrappingOutput) output, settings);
  }

  @Override
  public ProcessBootstrappingOutput computeResult(ProcessAlgorithmData data, ModelFileSettings settings) {
    // Entry point used by the base class. It delegates to compute, which may return null when the
    // run was stopped.
    return compute((ProcessAlgorithmData) data, settings);
  }

}
