/*
 * Provides the settings form for the NCA permutation algorithm, tying its controls to an
 * NcaPermutationAlgorithmSettings object kept inside the model file settings. createSettings
 * delegates to bindSettings, which fetches or creates that object and builds five JavaFX
 * properties from its getter and setter pairs, storing them in fields. The overridden buildForm
 * casts the settings and hands them to the typed buildForm, which binds spinners, check boxes and
 * a combo box to those fields. createSettings must therefore run before buildForm, because the
 * fields stay null until bindSettings has set them.
 */
package com.solrirel.analysis.permutation;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.NcaPermutationAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.scene.control.CheckBox;

public class NcaPermutationTab extends AbstractFxAlgorithmTab {

  /**
   * Set only by bindSettings and read by buildForm; each wraps one getter and setter pair of the
   * current settings object.
   */
  private IntegerProperty samplesProperty;
  private BooleanProperty parallelProcessingProperty;
  private BooleanProperty resultsPerSampleProperty;
  private DoubleProperty significanceLevelProperty;
  private ObjectProperty<RandomSeedEnum> seedTypeProperty;

  /**
   * Registers the tab under the NCA permutation plugin identifier.
   */
  public NcaPermutationTab() {
    super(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS_PERMUTATION);
  }

  protected NcaPermutationAlgorithmSettings bindSettings(
      ModelFileSettings currentSettings, AnalysisContext analysisContext) {
    NcaPermutationAlgorithmSettings ncaPermutationAlgorithmSettings =
        currentSettings.getNcaPermutationAlgorithmSettings();
    // When the model file settings hold no permutation section yet, a new one is created and
    // stored back, so edits made through the properties end up in currentSettings rather than in a
    // detached object.
    if (ncaPermutationAlgorithmSettings == null) {
      ncaPermutationAlgorithmSettings = new NcaPermutationAlgorithmSettings();
      currentSettings.setNcaPermutationAlgorithmSettings(ncaPermutationAlgorithmSettings);
    }
    // Each call to bindSettings replaces all five properties, so controls built later bind to the
    // settings object returned here.
    samplesProperty = SettingsBindingUtil.createIntProperty(
        ncaPermutationAlgorithmSettings::getSamples,
        ncaPermutationAlgorithmSettings::setSamples);
    parallelProcessingProperty = SettingsBindingUtil.createBooleanProperty(
        ncaPermutationAlgorithmSettings::isParallelProcessing,
        ncaPermutationAlgorithmSettings::setParallelProcessing);
    resultsPerSampleProperty = SettingsBindingUtil.createBooleanProperty(
        ncaPermutationAlgorithmSettings::isResultsPerSample,
        ncaPermutationAlgorithmSettings::setResultsPerSample);
    significanceLevelProperty = SettingsBindingUtil.createDoubleProperty(
        ncaPermutationAlgorithmSettings::getSignificanceLevel,
        ncaPermutationAlgorithmSettings::setSignificanceLevel);
    seedTypeProperty = SettingsBindingUtil.createProperty(
        ncaPermutationAlgorithmSettings::getSeedType,
        ncaPermutationAlgorithmSettings::setSeedType);
    return ncaPermutationAlgorithmSettings;
  }

  protected void buildForm(FormGridBuilder formBuilder, AnalysisContext analysisContext,
      NcaPermutationAlgorithmSettings ncaPermutationAlgorithmSettings) {

    // The controls below use the fields set in bindSettings; a null field here means bindSettings
    // has not run for this tab.
    LabeledSpinner samplesSpinner = ControlFactory.integerSpinner(100, 2000000, 100, samplesProperty);
    CheckBox parallelProcessingCheckBox =
        ControlFactory.checkBox(parallelProcessingProperty, Messages.AlgorithmDialog_do_parallel_processing);
    DoubleSpinner significanceLevelSpinner =
        ControlFactory.boundDoubleField(significanceLevelProperty, 2, 0.0, 1.0, 0.0);
    formBuilder.addRow(Messages.NcaPermutation_permutations, ParameterKey.NCA_PERMUTATIONS, samplesSpinner, false);
    // The two check-box rows pass no ParameterKey and an untranslated label, unlike the other
    // three rows.
    formBuilder.addRow(Messages.UNTRANSLATED(""), null, parallelProcessingCheckBox, false);
    formBuilder.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(resultsPerSampleProperty,
        Messages.Report_generate_results_per_sample), false);
    // The significance-level row reuses the bootstrapping significance-level key.
    formBuilder.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
        significanceLevelSpinner, false);
    formBuilder.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED,
        ControlFactory.boundComboBox(RandomSeedEnum.values(), (Property) seedTypeProperty), false);
  }

  /**
   * Returning the bound object is also what fills the property fields that buildForm relies on.
   */
  @Override
  protected AbstractSettings createSettings(ModelFileSettings currentSettings,
      AnalysisContext analysisContext) {
    return bindSettings(currentSettings, analysisContext);
  }

  /**
   * The cast assumes the settings came from createSettings; any other AbstractSettings subtype
   * throws ClassCastException here.
   */
  @Override
  protected void buildForm(FormGridBuilder formBuilder, AnalysisContext analysisContext,
      AbstractSettings settings) {
    buildForm(formBuilder, analysisContext, (NcaPermutationAlgorithmSettings) settings);
  }

}
