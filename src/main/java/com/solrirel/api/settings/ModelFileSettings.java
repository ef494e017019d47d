/*
 * Holds one settings object per analysis procedure for a single model file, and lets callers reach
 * them by AlgorithmPlugin value instead of by field name. getAlgorithmSettings and
 * setAlgorithmSettings map a plugin to the one field that plugin owns. getRelevantSettings returns
 * every settings object a run of that plugin reads, such as the base PLS settings alongside the
 * bootstrapping settings. migrateFrom builds a fresh instance from the legacy settings type,
 * converting parts that have a legacy counterpart and giving the rest defaults. All state lives in
 * the fields, so an object handed out by one method is the same object the others read and
 * replace.
 */
package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.enums.AlgorithmPlugin;

import java.util.List;

import lombok.Data;

@Data
public class ModelFileSettings implements HumanReadableSettingsProvider {

  /**
   * General and data settings belong to no plugin, and none of the three switches below mention
   * them. They are reached only through their generated accessors and are the first parts
   * converted in migrateFrom.
   */
  private GeneralSettings generalSettings = new GeneralSettings();
  private DataSettings dataSettings = new DataSettings();
  private PlsAlgorithmSettings plsAlgorithmSettings = new PlsAlgorithmSettings();
  private ModelComparisonAlgorithmSettings modelComparisonAlgorithmSettings = new ModelComparisonAlgorithmSettings();
  /**
   * The three PCA fields share one type but are separate instances, so PLS_PCA, CBSEM_PCA and
   * GSCA_PCA each keep their own values, and changing one leaves the other two untouched.
   */
  private PcaAlgorithmSettings plsPcaAlgorithmSettings = new PcaAlgorithmSettings();
  private PcaAlgorithmSettings cbsemPcaAlgorithmSettings = new PcaAlgorithmSettings();
  private PcaAlgorithmSettings gscaPcaAlgorithmSettings = new PcaAlgorithmSettings();
  private OrdPlsAlgorithmSettings ordPlsAlgorithmSettings = new OrdPlsAlgorithmSettings();
  private PlscAlgorithmSettings plscAlgorithmSettings = new PlscAlgorithmSettings();
  private OrdBootstrappingAlgorithmSettings ordBootstrappingAlgorithmSettings = new OrdBootstrappingAlgorithmSettings();
  private BootstrappingAlgorithmSettings bootstrappingAlgorithmSettings = new BootstrappingAlgorithmSettings();
  private BootstrappingcAlgorithmSettings bootstrappingcAlgorithmSettings = new BootstrappingcAlgorithmSettings();
  private ProcessBootstrappingAlgorithmSettings processBootstrappingAlgorithmSettings = new ProcessBootstrappingAlgorithmSettings();
  private FimixAlgorithmSettings fimixAlgorithmSettings = new FimixAlgorithmSettings();
  private TTestAlgorithmSettings tTestAlgorithmSettings = new TTestAlgorithmSettings();
  private TTestcAlgorithmSettings tTestcAlgorithmSettings = new TTestcAlgorithmSettings();
  private PosAlgorithmSettings posAlgorithmSettings = new PosAlgorithmSettings();
  private TetradAlgorithmSettings tetradAlgorithmSettings = new TetradAlgorithmSettings();
  /**
   * No plugin case in any switch maps to the batch settings, so they are read and written only
   * through their own accessors and migrateFrom.
   */
  private BatchAlgorithmSettings batchAlgorithmSettings = new BatchAlgorithmSettings();
  private IpaAlgorithmSettings ipaAlgorithmSettings = new IpaAlgorithmSettings();
  private PermutationAlgorithmSettings permutationAlgorithmSettings = new PermutationAlgorithmSettings();
  private PermutationcAlgorithmSettings permutationcAlgorithmSettings = new PermutationcAlgorithmSettings();
  /**
   * Like the batch settings, plsPms settings have no plugin case and move only through the
   * generated accessors and migrateFrom.
   */
  private PlsPmsAlgorithmSettings plsPmsAlgorithmSettings = new PlsPmsAlgorithmSettings();
  private PredictSettings predictSettings = new PredictSettings();
  private MultipleRegressionAlgorithmSettings multipleRegressionAlgorithmSettings = new MultipleRegressionAlgorithmSettings();
  private MultipleRegressionBootstrappingAlgorithmSettings multipleRegressionBootstrappingAlgorithmSettings = new MultipleRegressionBootstrappingAlgorithmSettings();
  private NcaAlgorithmSettings ncaAlgorithmSettings = new NcaAlgorithmSettings();
  private NcaPermutationAlgorithmSettings ncaPermutationAlgorithmSettings = new NcaPermutationAlgorithmSettings();
  private LogisticRegressionAlgorithmSettings logisticRegressionAlgorithmSettings = new LogisticRegressionAlgorithmSettings();
  private ProcessAlgorithmSettings processAlgorithmSettings = new ProcessAlgorithmSettings();
  private CbsemBasicAlgorithmSettings cbsemBasicAlgorithmSettings = new CbsemBasicAlgorithmSettings();
  private CbsemMgaAlgorithmSettings cbsemMgaAlgorithmSettings = new CbsemMgaAlgorithmSettings();
  private CbsemMeasurementInvarianceAlgorithmSettings cbsemMeasurementInvarianceAlgorithmSettings = new CbsemMeasurementInvarianceAlgorithmSettings();
  /**
   * Both CBSEM_MODELCOMPARISON and CBSEM_MGA_MODELCOMPARISON resolve to this single instance in
   * all three switches, so edits made for one of those plugins are seen by the other.
   */
  private CbsemModelComparisonAlgorithmSettings cbsemModelComparisonAlgorithmSettings = new CbsemModelComparisonAlgorithmSettings();
  private CbsemBootstrappingAlgorithmSettings cbsemBootstrappingAlgorithmSettings = new CbsemBootstrappingAlgorithmSettings();
  private GscaBasicAlgorithmSettings gscaBasicAlgorithmSettings = new GscaBasicAlgorithmSettings();
  private GscaBootstrappingAlgorithmSettings gscaBootstrappingAlgorithmSettings = new GscaBootstrappingAlgorithmSettings();

  /**
   * Returns the live field, not a copy, so mutating the result changes this instance directly.
   * Some plugin names differ from field names: CTAPLS resolves to the tetrad settings, and MGA and
   * MGAC resolve to the t-test settings. A null plugin fails with NullPointerException, because
   * switching on a null enum does.
   */
  public AbstractAlgorithmSettings getAlgorithmSettings(AlgorithmPlugin plugin) {

    return switch (plugin) {
      case BOOTSTRAPPING -> bootstrappingAlgorithmSettings;
      case BOOTSTRAPPINGC -> bootstrappingcAlgorithmSettings;
      case CTAPLS -> tetradAlgorithmSettings;
      case FIMIX -> fimixAlgorithmSettings;
      case IPA -> ipaAlgorithmSettings;
      case PERMUTATION -> permutationAlgorithmSettings;
      case PERMUTATIONC -> permutationcAlgorithmSettings;
      case PLS -> plsAlgorithmSettings;
      case PLS_PCA -> plsPcaAlgorithmSettings;
      case CBSEM_PCA -> cbsemPcaAlgorithmSettings;
      case GSCA_PCA -> gscaPcaAlgorithmSettings;
      case MODELCOMPARISON -> modelComparisonAlgorithmSettings;
      case ORDPLS -> ordPlsAlgorithmSettings;
      case ORDBOOTSTRAPPING -> ordBootstrappingAlgorithmSettings;
      case PLSC -> plscAlgorithmSettings;
      case PREDICT -> predictSettings;
      case PROCESS -> processAlgorithmSettings;
      case PROCESS_BOOTSTRAPPING -> processBootstrappingAlgorithmSettings;
      case POS -> posAlgorithmSettings;
      case MGA -> tTestAlgorithmSettings;
      case MGAC -> tTestcAlgorithmSettings;
      case MULTIPLE_REGRESSION -> multipleRegressionAlgorithmSettings;
      case MULTIPLE_REGRESSION_BOOTSTRAPPING -> multipleRegressionBootstrappingAlgorithmSettings;
      case NECESSARY_CONDITION_ANALYSIS -> ncaAlgorithmSettings;
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION -> ncaPermutationAlgorithmSettings;
      case LOGISTIC_REGRESSION -> logisticRegressionAlgorithmSettings;
      case CBSEM_BASIC -> cbsemBasicAlgorithmSettings;
      case CBSEM_MGA -> cbsemMgaAlgorithmSettings;
      case CBSEM_MEASUREMENT_INVARIANCE -> cbsemMeasurementInvarianceAlgorithmSettings;
      case CBSEM_MODELCOMPARISON -> cbsemModelComparisonAlgorithmSettings;
      case CBSEM_MGA_MODELCOMPARISON -> cbsemModelComparisonAlgorithmSettings;
      case CBSEM_BOOTSTRAPPING -> cbsemBootstrappingAlgorithmSettings;
      case GSCA_BASIC -> gscaBasicAlgorithmSettings;
      case GSCA_BOOTSTRAPPING -> gscaBootstrappingAlgorithmSettings;
      // Any plugin value not listed above ends here with a message-less IllegalArgumentException,
      // so callers handling arbitrary plugins must catch it rather than expect null.
      default -> throw new IllegalArgumentException();
    };
  }

  /**
   * Inverse of getAlgorithmSettings; the caller must pass the concrete subtype the plugin expects.
   * For example, passing a PlsAlgorithmSettings with BOOTSTRAPPING fails the cast with
   * ClassCastException before anything is stored, leaving the field unchanged. A null settings
   * value passes every cast and is stored as is. After that, getRelevantSettings throws for any
   * plugin whose list includes that field, because List.of rejects null elements.
   */
  public void setAlgorithmSettings(AlgorithmPlugin plugin, AbstractAlgorithmSettings settings) {

    switch (plugin) {
      case BOOTSTRAPPING -> this.setBootstrappingAlgorithmSettings((BootstrappingAlgorithmSettings) settings);
      case BOOTSTRAPPINGC -> this.setBootstrappingcAlgorithmSettings((BootstrappingcAlgorithmSettings) settings);
      case CTAPLS -> this.setTetradAlgorithmSettings((TetradAlgorithmSettings) settings);
      case FIMIX -> this.setFimixAlgorithmSettings((FimixAlgorithmSettings) settings);
      case IPA -> this.setIpaAlgorithmSettings((IpaAlgorithmSettings) settings);
      case PERMUTATION -> this.setPermutationAlgorithmSettings((PermutationAlgorithmSettings) settings);
      case PERMUTATIONC -> this.setPermutationcAlgorithmSettings((PermutationcAlgorithmSettings) settings);
      case PLS -> this.setPlsAlgorithmSettings((PlsAlgorithmSettings) settings);
      // Any PcaAlgorithmSettings passes the cast for all three PCA plugins, so the cast cannot
      // tell them apart. Only the plugin argument decides which of the three fields is replaced.
      case PLS_PCA -> this.setPlsPcaAlgorithmSettings((PcaAlgorithmSettings) settings);
      case CBSEM_PCA -> this.setCbsemPcaAlgorithmSettings((PcaAlgorithmSettings) settings);
      case GSCA_PCA -> this.setGscaPcaAlgorithmSettings((PcaAlgorithmSettings) settings);
      case MODELCOMPARISON -> this.setModelComparisonAlgorithmSettings(
          (ModelComparisonAlgorithmSettings) settings);
      case ORDPLS -> this.setOrdPlsAlgorithmSettings((OrdPlsAlgorithmSettings) settings);
      case ORDBOOTSTRAPPING -> this.setOrdBootstrappingAlgorithmSettings(
          (OrdBootstrappingAlgorithmSettings) settings);
      case PLSC -> this.setPlscAlgorithmSettings((PlscAlgorithmSettings) settings);
      case PREDICT -> this.setPredictSettings((PredictSettings) settings);
      case PROCESS -> this.setProcessAlgorithmSettings((ProcessAlgorithmSettings) settings);
      case PROCESS_BOOTSTRAPPING -> this.setProcessBootstrappingAlgorithmSettings(
          (ProcessBootstrappingAlgorithmSettings) settings);
      case POS -> this.setPosAlgorithmSettings((PosAlgorithmSettings) settings);
      case MGA -> this.setTTestAlgorithmSettings((TTestAlgorithmSettings) settings);
      case MGAC -> this.setTTestcAlgorithmSettings((TTestcAlgorithmSettings) settings);
      case MULTIPLE_REGRESSION -> this.setMultipleRegressionAlgorithmSettings(
          (MultipleRegressionAlgorithmSettings) settings);
      case MULTIPLE_REGRESSION_BOOTSTRAPPING -> this.setMultipleRegressionBootstrappingAlgorithmSettings(
          (MultipleRegressionBootstrappingAlgorithmSettings) settings);
      case NECESSARY_CONDITION_ANALYSIS -> this.setNcaAlgorithmSettings(
          (NcaAlgorithmSettings) settings);
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION -> this.setNcaPermutationAlgorithmSettings(
          (NcaPermutationAlgorithmSettings) settings);
      case LOGISTIC_REGRESSION -> this.setLogisticRegressionAlgorithmSettings(
          (LogisticRegressionAlgorithmSettings) settings);
      case CBSEM_BASIC -> this.setCbsemBasicAlgorithmSettings((CbsemBasicAlgorithmSettings) settings);
      case CBSEM_MGA -> this.setCbsemMgaAlgorithmSettings((CbsemMgaAlgorithmSettings) settings);
      case CBSEM_MEASUREMENT_INVARIANCE -> this.setCbsemMeasurementInvarianceAlgorithmSettings(
          (CbsemMeasurementInvarianceAlgorithmSettings) settings);
      case CBSEM_MODELCOMPARISON -> this.setCbsemModelComparisonAlgorithmSettings(
          (CbsemModelComparisonAlgorithmSettings) settings);
      // Writes to the same field as the previous case, so setting either CBSEM model comparison
      // plugin replaces the settings for both.
      case CBSEM_MGA_MODELCOMPARISON -> this.setCbsemModelComparisonAlgorithmSettings(
          (CbsemModelComparisonAlgorithmSettings) settings);
      case CBSEM_BOOTSTRAPPING -> this.setCbsemBootstrappingAlgorithmSettings(
          (CbsemBootstrappingAlgorithmSettings) settings);
      case GSCA_BASIC -> this.setGscaBasicAlgorithmSettings((GscaBasicAlgorithmSettings) settings);
      case GSCA_BOOTSTRAPPING -> this.setGscaBootstrappingAlgorithmSettings(
          (GscaBootstrappingAlgorithmSettings) settings);
      // Unlike the getter, an unlisted plugin is ignored silently: the call returns without error
      // and no field changes.
      default -> {
      }
    }
  }

  /**
   * Builds an immutable List.of over the live field objects, so callers cannot add or remove
   * entries but can still mutate each settings object. Most lists put the base estimation settings
   * first and the plugin's own settings last. For example, MGAC yields six entries in the order
   * PLS, PLSc, bootstrapping, bootstrapping-c, t-test, t-test-c. Callers relying on position
   * should note the CBSEM exception described further down.
   */
  public List<AbstractAlgorithmSettings> getRelevantSettings(AlgorithmPlugin plugin) {

    return switch (plugin) {
      case BOOTSTRAPPING -> List.of(plsAlgorithmSettings, bootstrappingAlgorithmSettings);
      case BOOTSTRAPPINGC ->
          List.of(plsAlgorithmSettings, plscAlgorithmSettings, bootstrappingAlgorithmSettings,
              bootstrappingcAlgorithmSettings);
      case CTAPLS -> List.of(tetradAlgorithmSettings);
      case FIMIX -> List.of(plsAlgorithmSettings, fimixAlgorithmSettings);
      case IPA -> List.of(plsAlgorithmSettings, ipaAlgorithmSettings);
      case PERMUTATION -> List.of(plsAlgorithmSettings, permutationAlgorithmSettings);
      case PERMUTATIONC ->
          List.of(plsAlgorithmSettings, plscAlgorithmSettings, permutationAlgorithmSettings,
              permutationcAlgorithmSettings);
      case PLS -> List.of(plsAlgorithmSettings);
      case PLS_PCA -> List.of(plsPcaAlgorithmSettings);
      case CBSEM_PCA -> List.of(cbsemPcaAlgorithmSettings);
      case GSCA_PCA -> List.of(gscaPcaAlgorithmSettings);
      case MODELCOMPARISON ->
          List.of(plsAlgorithmSettings, predictSettings, modelComparisonAlgorithmSettings);
      case ORDPLS -> List.of(ordPlsAlgorithmSettings);
      case ORDBOOTSTRAPPING -> List.of(ordPlsAlgorithmSettings, ordBootstrappingAlgorithmSettings);
      case PLSC -> List.of(plsAlgorithmSettings, plscAlgorithmSettings);
      case PREDICT -> List.of(plsAlgorithmSettings, predictSettings);
      case PROCESS -> List.of(processAlgorithmSettings);
      case PROCESS_BOOTSTRAPPING ->
          List.of(processAlgorithmSettings, processBootstrappingAlgorithmSettings);
      // POS pulls in the FIMIX settings as well as PLS, so changing FIMIX options also changes
      // what a POS run receives.
      case POS -> List.of(plsAlgorithmSettings, fimixAlgorithmSettings, posAlgorithmSettings);
      case MGA -> List.of(plsAlgorithmSettings, bootstrappingAlgorithmSettings, tTestAlgorithmSettings);
      case MGAC ->
          List.of(plsAlgorithmSettings, plscAlgorithmSettings, bootstrappingAlgorithmSettings,
              bootstrappingcAlgorithmSettings, tTestAlgorithmSettings, tTestcAlgorithmSettings);
      case MULTIPLE_REGRESSION -> List.of(multipleRegressionAlgorithmSettings);
      case MULTIPLE_REGRESSION_BOOTSTRAPPING ->
          List.of(multipleRegressionAlgorithmSettings, multipleRegressionBootstrappingAlgorithmSettings);
      case NECESSARY_CONDITION_ANALYSIS -> List.of(ncaAlgorithmSettings);
      case NECESSARY_CONDITION_ANALYSIS_PERMUTATION -> List.of(ncaAlgorithmSettings,
          ncaPermutationAlgorithmSettings);
      case LOGISTIC_REGRESSION -> List.of(logisticRegressionAlgorithmSettings);
      case CBSEM_BASIC -> List.of(cbsemBasicAlgorithmSettings);
      // The CBSEM cases other than CBSEM_BOOTSTRAPPING put the plugin's own settings before
      // cbsemBasicAlgorithmSettings, reversing the order the other families use. Code that picks
      // entries by index must not assume the base settings come first.
      case CBSEM_MGA -> List.of(cbsemMgaAlgorithmSettings, cbsemBasicAlgorithmSettings);
      case CBSEM_MEASUREMENT_INVARIANCE ->
          List.of(cbsemMeasurementInvarianceAlgorithmSettings, cbsemBasicAlgorithmSettings);
      case CBSEM_MODELCOMPARISON -> List.of(cbsemModelComparisonAlgorithmSettings, cbsemBasicAlgorithmSettings);
      case CBSEM_MGA_MODELCOMPARISON ->
          List.of(cbsemModelComparisonAlgorithmSettings, cbsemBasicAlgorithmSettings);
      case CBSEM_BOOTSTRAPPING -> List.of(cbsemBasicAlgorithmSettings, cbsemBootstrappingAlgorithmSettings);
      case GSCA_BASIC -> List.of(gscaBasicAlgorithmSettings);
      case GSCA_BOOTSTRAPPING -> List.of(gscaBasicAlgorithmSettings, gscaBootstrappingAlgorithmSettings);
      // Unlisted plugins raise UnsupportedLicenseOperation here. That is a different exception
      // from the IllegalArgumentException getAlgorithmSettings throws for the same kind of input.
      default -> throw new UnsupportedLicenseOperation();
    };
  }

  /**
   * Reads legacy parts through their getters, so a null legacy object fails with
   * NullPointerException at the first call. Parts with a legacy counterpart go through that type's
   * own migrateFrom, and several others are explicitly set to new default objects. Fields not set
   * here keep the defaults from their field initializers: the three PCA settings, multiple
   * regression bootstrapping, CBSEM MGA, measurement invariance and model comparison.
   */
  public static ModelFileSettings migrateFrom(com.solrirel.legacy.settings.ModelFileSettings settings) {

    var newSettings = new ModelFileSettings();
    newSettings.setDataSettings(DataSettings.migrateFrom(settings.getDataSettings()));
    newSettings.setGeneralSettings(GeneralSettings.migrateFrom(settings.getGeneralSettings()));
    newSettings.setBatchAlgorithmSettings(BatchAlgorithmSettings.migrateFrom(settings.getBatchAlgorithmSettings()));
    newSettings.setBootstrappingAlgorithmSettings(
        BootstrappingAlgorithmSettings.migrateFrom(settings.getBootstrappingAlgorithmSettings()));
    newSettings.setBootstrappingcAlgorithmSettings(
        BootstrappingcAlgorithmSettings.migrateFrom(settings.getBootstrappingcAlgorithmSettings()));
    newSettings.setFimixAlgorithmSettings(FimixAlgorithmSettings.migrateFrom(settings.getFimixAlgorithmSettings()));
    newSettings.setIpaAlgorithmSettings(IpaAlgorithmSettings.migrateFrom(settings.getIpaAlgorithmSettings()));
    newSettings.setMultipleRegressionAlgorithmSettings(
        MultipleRegressionAlgorithmSettings.migrateFrom(settings.getMultipleRegressionAlgorithmSettings()));
    newSettings.setPermutationAlgorithmSettings(
        PermutationAlgorithmSettings.migrateFrom(settings.getPermutationAlgorithmSettings()));
    newSettings.setPermutationcAlgorithmSettings(
        PermutationcAlgorithmSettings.migrateFrom(settings.getPermutationcAlgorithmSettings()));
    newSettings.setPlsAlgorithmSettings(PlsAlgorithmSettings.migrateFrom(settings.getPlsAlgorithmSettings()));
    // Model comparison, ordinal PLS and ordinal bootstrapping settings are never read from the
    // legacy object, so they start from defaults whatever the legacy file held.
    newSettings.setModelComparisonAlgorithmSettings(new ModelComparisonAlgorithmSettings());
    newSettings.setOrdPlsAlgorithmSettings(new OrdPlsAlgorithmSettings());
    newSettings.setOrdBootstrappingAlgorithmSettings(new OrdBootstrappingAlgorithmSettings());
    newSettings.setPlscAlgorithmSettings(PlscAlgorithmSettings.migrateFrom(settings.getPlscAlgorithmSettings()));
    newSettings.setPlsPmsAlgorithmSettings(
        PlsPmsAlgorithmSettings.migrateFrom(settings.getPlsPmsAlgorithmSettings()));
    newSettings.setPosAlgorithmSettings(PosAlgorithmSettings.migrateFrom(settings.getPosAlgorithmSettings()));
    newSettings.setPredictSettings(PredictSettings.migrateFrom(settings.getPredictSettings()));
    // Process settings get defaults while process bootstrapping settings are migrated. A later
    // PROCESS_BOOTSTRAPPING lookup therefore combines a fresh process object with converted
    // bootstrapping values.
    newSettings.setProcessAlgorithmSettings(new ProcessAlgorithmSettings());
    newSettings.setProcessBootstrappingAlgorithmSettings(
        ProcessBootstrappingAlgorithmSettings.migrateFrom(settings.getProcessBootstrappingAlgorithmSettings()));
    newSettings.setTetradAlgorithmSettings(TetradAlgorithmSettings.migrateFrom(settings.getTetradAlgorithmSettings()));
    newSettings.setTTestAlgorithmSettings(TTestAlgorithmSettings.migrateFrom(settings.getTTestAlgorithmSettings()));
    newSettings.setTTestcAlgorithmSettings(
        TTestcAlgorithmSettings.migrateFrom(settings.getTTestcAlgorithmSettings()));
    // CBSEM, GSCA, NCA and logistic regression settings are all replaced with fresh defaults. No
    // legacy getter is called for any of them.
    newSettings.setCbsemBasicAlgorithmSettings(new CbsemBasicAlgorithmSettings());
    newSettings.setCbsemBootstrappingAlgorithmSettings(new CbsemBootstrappingAlgorithmSettings());
    newSettings.setGscaBasicAlgorithmSettings(new GscaBasicAlgorithmSettings());
    newSettings.setGscaBootstrappingAlgorithmSettings(new GscaBootstrappingAlgorithmSettings());
    newSettings.setNcaAlgorithmSettings(new NcaAlgorithmSettings());
    newSettings.setNcaPermutationAlgorithmSettings(new NcaPermutationAlgorithmSettings());
    newSettings.setLogisticRegressionAlgorithmSettings(new LogisticRegressionAlgorithmSettings());
    return newSettings;
  }
}
