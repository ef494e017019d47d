/*
 * Provides the settings tab for the measurement invariance analysis. createSettings reuses or
 * creates the stored settings, aligns the stored groups with the context's virtual groups, and
 * builds the group set and strict property that the other methods share. createSettings must
 * therefore run before buildForm, observables and validateSettings, and buildForm must run before
 * validateSettings because it creates the selector that validation attaches to.
 */
package com.solrirel.analysis.cbsem.invariance;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.CbsemMeasurementInvarianceAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.GroupSelector;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableSet;
import javafx.scene.control.Button;

public class CbsemMeasurementInvarianceTab
    extends AbstractFxAlgorithmTab<CbsemMeasurementInvarianceAlgorithmSettings> {

  /**
   * Assigned only in buildForm; validateSettings attaches its error to this control, so it is null
   * until the form is built.
   */
  private GroupSelector<VirtualGroup> groupSelector;
  /**
   * Created in createSettings from the settings' group list and shared by the selector, the
   * observables list and the validation rule.
   */
  private ObservableSet<VirtualGroup> selectedGroups;
  /**
   * Reads and writes the settings' strict flag through the getter and setter method references.
   */
  private BooleanProperty strictProperty;

  public CbsemMeasurementInvarianceTab() {
    super(AlgorithmPlugin.CBSEM_MEASUREMENT_INVARIANCE);
  }

  @Override
  protected CbsemMeasurementInvarianceAlgorithmSettings createSettings(
      final ModelFileSettings settings, final AnalysisContext global) {
    // Existing settings are kept so that earlier choices survive; new ones are stored back on the
    // model file only when absent.
    var stage3Settings = settings.getCbsemMeasurementInvarianceAlgorithmSettings();
    if (stage3Settings == null) {
      stage3Settings = new CbsemMeasurementInvarianceAlgorithmSettings();
      settings.setCbsemMeasurementInvarianceAlgorithmSettings(stage3Settings);
    }

    // Bind group selection
    final var groups = global.getVirtualGroups();
    // The groups are replaced before the observable set is built from getGroups(), so the set
    // starts from the matched list and not the stored one.
    stage3Settings.setGroups(VirtualGroup.matchAndMap(stage3Settings.getGroups(), groups));
    selectedGroups = SettingsBindingUtil.createObservableSet(stage3Settings.getGroups());

    // Bind strict invariance checkbox
    strictProperty =
        SettingsBindingUtil.createBooleanProperty(stage3Settings::isStrict, stage3Settings::setStrict);

    // The mean structure is mandatory for this analysis.
    settings.getCbsemBasicAlgorithmSettings().getMeanStructureMandatory().set(true);

    return stage3Settings;
  }

  @Override
  protected void buildForm(
      final FormGridBuilder tu,
      final AnalysisContext global,
      final CbsemMeasurementInvarianceAlgorithmSettings settings) {
    // Strict invariance checkbox
    tu.addRow(
        Messages.CbsemBasicAlgorithm_strict_invariance,
        ParameterKey.CBSEM_STRICT_INVARIANCE,
        ControlFactory.wrappingCheckBox(
            Messages.CbsemBasicAlgorithm_sequence_requires_strict_invariance, strictProperty),
        false);

    // Group selection
    var selectAllGroupsButton = new Button(Messages.CommonWidgets_select_all.translation());
    // The selector is bound to selectedGroups, so picks in the control reach the settings through
    // that set.
    groupSelector = ControlFactory.groupSelector(global.getVirtualGroups(), selectedGroups);
    tu.addRow(Messages.common_groups, ParameterKey.CBSEM_MGA_GROUPS, groupSelector, false);
    tu.addButton(selectAllGroupsButton);
    // Selects every item currently in the selector, one select call per item.
    selectAllGroupsButton.setOnAction(e -> groupSelector.getItems().forEach(groupSelector::select));
  }

  @Override
  protected List<Observable> observables(
      final CbsemMeasurementInvarianceAlgorithmSettings settings) {
    // Only the group set is listed, so strict checkbox changes are not part of this list.
    return Arrays.asList(new Observable[] {selectedGroups});
  }

  @Override
  protected void validateSettings(
      final CbsemMeasurementInvarianceAlgorithmSettings settings, final AnalysisContext global) {
    // The error shows when fewer than two groups are chosen: one selected gives size 1 < 2 and
    // fails, and two pass.
    addValidation(
        groupSelector,
        Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen,
        it -> selectedGroups.size() < 2);
  }
}
