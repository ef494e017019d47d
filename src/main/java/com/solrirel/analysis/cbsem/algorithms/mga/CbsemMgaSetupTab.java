package com.solrirel.analysis.cbsem.algorithms.mga;

import com.solrirel.GroupSelector;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.api.settings.CbsemMgaAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableSet;

/**
 * Setup of CB-SEM multigroup analysis: the reference group, the data groups estimated with it and
 * the measurement invariance setup (which parameters are equal across the groups).
 */
public class CbsemMgaSetupTab extends AbstractFxAlgorithmTab<CbsemMgaAlgorithmSettings> {

	private ObservableSet<VirtualGroup> selectedGroups;
	private ObjectProperty<VirtualGroup> referenceGroup;
	private GroupSelector<VirtualGroup> groupSelector;
	private BoundComboBox<VirtualGroup> referenceSelector;

	public CbsemMgaSetupTab() {
		super(AlgorithmPlugin.CBSEM_MGA);
	}

	@Override
	protected CbsemMgaAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getCbsemMgaAlgorithmSettings() == null) {
			settings.setCbsemMgaAlgorithmSettings(new CbsemMgaAlgorithmSettings());
		}
		CbsemMgaAlgorithmSettings s = settings.getCbsemMgaAlgorithmSettings();
		s.setGroups(VirtualGroup.matchAndMap(s.getGroups(), context.getVirtualGroups()));
		s.setReferenceGroup(VirtualGroup.matchAndMap(s.getReferenceGroup(), context.getVirtualGroups()));
		selectedGroups = SettingsBindingUtil.createObservableSet(s.getGroups());
		referenceGroup = SettingsBindingUtil.createProperty(s::getReferenceGroup, s::setReferenceGroup);
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, CbsemMgaAlgorithmSettings s) {
		referenceSelector = ControlFactory.boundComboBox(context.getVirtualGroups().toArray(new VirtualGroup[0]), referenceGroup);
		form.addRow(Messages.common_reference_group, ParameterKey.CBSEM_MGA_GROUPS, referenceSelector, false);
		groupSelector = ControlFactory.groupSelector(context.getVirtualGroups(), selectedGroups);
		form.addRow(Messages.common_groups, ParameterKey.CBSEM_MGA_GROUPS, groupSelector, false);
		form.addRow(Messages.CbsemBasicAlgorithm_measurement_invariance_setup, ParameterKey.CBSEM_MGA_INVARIANCE_TEST_SETUP,
				ControlFactory.boundComboBox(MeasurementInvarianceSetup.values(), SettingsBindingUtil.createProperty(s::getSetup, s::setSetup)), false);
	}

	@Override
	protected List<Observable> observables(CbsemMgaAlgorithmSettings settings) {
		return List.of(selectedGroups, referenceGroup);
	}

	/** A reference group and at least one other group. */
	@Override
	protected void validateSettings(CbsemMgaAlgorithmSettings settings, AnalysisContext context) {
		addValidation(referenceSelector, Messages.MgaAlgorithm_reference_must_be_chosen, it -> referenceGroup.get() == null);
		addValidation(groupSelector, Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen,
				it -> settings.getGroupsInOrder().size() < 2);
	}
}
