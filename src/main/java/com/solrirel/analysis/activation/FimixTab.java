/*
 * Builds the FIMIX settings page of the calculation wizard and keeps its controls in sync with the
 * model file settings. The base class first calls createSettings, which runs bindSettings to fill
 * the property fields and isPos. It then calls buildForm, which runs buildSettingsUi to read those
 * fields, so this order must hold. Each property reads and writes the FimixAlgorithmSettings
 * through its getter and setter. When the context's plugin is POS, segments and seed type are tied
 * to the POS settings and their controls are disabled.
 */
package com.solrirel.analysis.activation;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.FimixAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.Arrays;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;

public class FimixTab extends AbstractFxAlgorithmTab {

  /**
   * Each of these properties is created in bindSettings from a getter/setter pair and stays null
   * until that runs.
   */
  private IntegerProperty segmentsProperty;
  private ObjectProperty<StopCriterium> stopCriterionProperty;
  private IntegerProperty maxIterationsProperty;
  private IntegerProperty repetitionsProperty;
  private ObjectProperty<RandomSeedEnum> seedTypeProperty;
  /**
   * Set in bindSettings and read in buildSettingsUi to lock the controls whose values come from
   * the POS settings.
   */
  private boolean isPos;

  public FimixTab() {
    super(AlgorithmPlugin.FIMIX);
  }

  protected FimixAlgorithmSettings bindSettings(ModelFileSettings settings, AnalysisContext context) {
    isPos = context.getAlgorithmPlugin() == AlgorithmPlugin.POS;

    FimixAlgorithmSettings fimixAlgorithmSettings = settings.getFimixAlgorithmSettings();
    // With no stored FIMIX settings, defaults are created and attached so that later edits are
    // saved with the model file settings.
    if (fimixAlgorithmSettings == null) {
      fimixAlgorithmSettings = new FimixAlgorithmSettings();
      settings.setFimixAlgorithmSettings(fimixAlgorithmSettings);
    }

    segmentsProperty = SettingsBindingUtil.createIntProperty(
        fimixAlgorithmSettings::getSegments, fimixAlgorithmSettings::setSegments);
    stopCriterionProperty = SettingsBindingUtil.createProperty(
        fimixAlgorithmSettings::getStopCriterium, fimixAlgorithmSettings::setStopCriterium);
    maxIterationsProperty = SettingsBindingUtil.createIntProperty(
        fimixAlgorithmSettings::getMaxIterations, fimixAlgorithmSettings::setMaxIterations);
    repetitionsProperty = SettingsBindingUtil.createIntProperty(
        fimixAlgorithmSettings::getRepetitions, fimixAlgorithmSettings::setRepetitions);
    seedTypeProperty = SettingsBindingUtil.createProperty(
        fimixAlgorithmSettings::getSeedType, fimixAlgorithmSettings::setSeedType);

    // In JavaFX, bindBidirectional first gives this property the other property's value, so under
    // POS the segments and seed type take the POS values. After that, a change on either side is
    // copied to the other.
    if (isPos) {
      // The raw Property cast skips the generic type check between the two properties.
      segmentsProperty.bindBidirectional((Property) settings.getPosAlgorithmSettings().getGroupsProperty());
      seedTypeProperty.bindBidirectional(settings.getPosAlgorithmSettings().getSeedTypeProperty());
    }

    return fimixAlgorithmSettings;
  }

  protected void buildSettingsUi(
      FormGridBuilder formBuilder, AnalysisContext context, FimixAlgorithmSettings settings) {

    // The spinner allows 1 to 100 segments in steps of 1. It is disabled under POS because the
    // bound POS groups value drives it.
    LabeledSpinner segmentsSpinner = ControlFactory.integerSpinner(1, 100, 1, segmentsProperty);
    segmentsSpinner.setDisable(isPos);
    LabeledSpinner stopCriterionCombo = ControlFactory.listSpinner(stopCriterionProperty,
      Arrays.asList(StopCriterium.values()));

    formBuilder.addRow(Messages.FimixAlgorithm_number_of_segments,
        ParameterKey.FIMIX_SEGMENTS, segmentsSpinner, false);
    // The iteration limit starts at 2 and has no upper bound below Integer.MAX_VALUE.
    formBuilder.addRow(Messages.FimixAlgorithm_maximum_iterations,
        ParameterKey.FIMIX_ITERATIONS, ControlFactory.integerSpinner(2, Integer.MAX_VALUE, 1, maxIterationsProperty), false);

    formBuilder.addRow(Messages.FimixAlgorithm_stop_criterion,
      ParameterKey.FIMIX_STOP_CRITERION, stopCriterionCombo, false);

    formBuilder.addHeading(Messages.FimixAlgorithm_fimix_pls_can_be_executed_several_times_and_selects_the_solution_with_the_best_lnl_value_to_avoid_local_optima);
    formBuilder.addRow(Messages.FimixAlgorithm_number_of_repetitions,
        ParameterKey.FIMIX_REPETITIONS, ControlFactory.integerSpinner(1, 1000, 1, repetitionsProperty), false);
    // The raw cast lets the generic seed property go to the combo factory.
    BoundComboBox seedCombo =
        ControlFactory.boundComboBox(RandomSeedEnum.values(), (Property) seedTypeProperty);
    seedCombo.setDisable(isPos);
    formBuilder.addRow(Messages.BootstrappingAlgorithm_random_number_generator,
      ParameterKey.SEED, seedCombo, false);
  }

  @Override
  protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
    return bindSettings(settings, context);
  }

  /**
   * The cast holds because createSettings always returns a FimixAlgorithmSettings.
   */
  @Override
  protected void buildForm(
      FormGridBuilder formBuilder, AnalysisContext context, AbstractSettings settings) {
    buildSettingsUi(formBuilder, context, (FimixAlgorithmSettings) settings);
  }
}
