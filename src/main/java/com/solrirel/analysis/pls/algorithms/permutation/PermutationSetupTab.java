package com.solrirel.analysis.pls.algorithms.permutation;

import com.solrirel.analysis.bootstrap.BootstrappingTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PermutationAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * Setup of the permutation test: permutations, parallel processing, results per permutation, test
 * type, significance level, seed, and the two data groups (both chosen, and different).
 */
public class PermutationSetupTab extends AbstractFxAlgorithmTab<PermutationAlgorithmSettings> {

	private ObjectProperty<VirtualGroup> groupA;
	private ObjectProperty<VirtualGroup> groupB;
	private ComboBox<VirtualGroup> boxA;
	private ComboBox<VirtualGroup> boxB;

	public PermutationSetupTab() {
		super(AlgorithmPlugin.PERMUTATION);
	}

	@Override
	protected PermutationAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getPermutationAlgorithmSettings() == null) {
			settings.setPermutationAlgorithmSettings(new PermutationAlgorithmSettings());
		}
		PermutationAlgorithmSettings s = settings.getPermutationAlgorithmSettings();
		s.setGroupA(VirtualGroup.matchAndMap(s.getGroupA(), context.getVirtualGroups()));
		s.setGroupB(VirtualGroup.matchAndMap(s.getGroupB(), context.getVirtualGroups()));
		groupA = SettingsBindingUtil.createProperty(s::getGroupA, s::setGroupA);
		groupB = SettingsBindingUtil.createProperty(s::getGroupB, s::setGroupB);
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, PermutationAlgorithmSettings s) {
		VirtualGroup[] groups = context.getVirtualGroups().toArray(VirtualGroup[]::new);
		boxA = ControlFactory.boundComboBox(groups, groupA);
		boxB = ControlFactory.boundComboBox(groups, groupB);
		form.addRow(Messages.PermutationAlgorithm_permutations, null,
				ControlFactory.integerSpinner(100, 2000000, 100, SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples)), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing),
				Messages.AlgorithmDialog_do_parallel_processing), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isResultsPerSample, s::setResultsPerSample),
				Messages.Report_generate_results_per_sample), false);
		BootstrappingTab.addTestRows(form, SettingsBindingUtil.createProperty(s::getTestType, s::setTestType),
				SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel),
				SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType));
		form.addRow(Messages.PermutationAlgorithm_group_a, null, boxA, false);
		form.addRow(Messages.PermutationAlgorithm_group_b, null, boxB, false);
	}

	@Override
	protected List<Observable> observables(PermutationAlgorithmSettings settings) {
		return List.of(groupA, groupB);
	}

	@Override
	protected void validateSettings(PermutationAlgorithmSettings settings, AnalysisContext context) {
		addValidation(boxA, Messages.PermutationAlgorithm_group_a_must_not_be_null, it -> groupA.get() == null);
		addValidation(boxB, Messages.PermutationAlgorithm_group_b_must_not_be_null, it -> groupB.get() == null);
		addValidation(boxB, Messages.PermutationAlgorithm_groups_must_be_different,
				it -> groupA.get() != null && groupA.get().equals(groupB.get()));
	}
}
