package com.solrirel.analysis.pls.algorithms.mga;

import com.solrirel.GroupSelector;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.TTestAlgorithmSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.List;

import javafx.beans.Observable;
import javafx.collections.ObservableSet;

/**
 * Setup of the multigroup analysis: the data groups of side A and of side B (the bootstrapping tab
 * beside it sets the samples); at least one group per side and two different groups are needed.
 */
public class MgaSetupTab extends AbstractFxAlgorithmTab<TTestAlgorithmSettings> {

	private ObservableSet<VirtualGroup> groupsA;
	private ObservableSet<VirtualGroup> groupsB;
	private GroupSelector<VirtualGroup> selectorA;
	private GroupSelector<VirtualGroup> selectorB;

	public MgaSetupTab() {
		super(AlgorithmPlugin.MGA);
	}

	@Override
	protected TTestAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getTTestAlgorithmSettings() == null) {
			settings.setTTestAlgorithmSettings(new TTestAlgorithmSettings());
		}
		TTestAlgorithmSettings s = settings.getTTestAlgorithmSettings();
		s.setGroupsA(VirtualGroup.matchAndMap(s.getGroupsA(), context.getVirtualGroups()));
		s.setGroupsB(VirtualGroup.matchAndMap(s.getGroupsB(), context.getVirtualGroups()));
		groupsA = SettingsBindingUtil.createObservableSet(s.getGroupsA());
		groupsB = SettingsBindingUtil.createObservableSet(s.getGroupsB());
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, TTestAlgorithmSettings settings) {
		selectorA = ControlFactory.groupSelector(context.getVirtualGroups(), groupsA);
		selectorB = ControlFactory.groupSelector(context.getVirtualGroups(), groupsB);
		// both lists fit the tab
		selectorA.setPrefHeight(150);
		selectorB.setPrefHeight(150);
		form.addRow(Messages.MgaAlgorithm_groups_a, null, selectorA, false);
		form.addRow(Messages.MgaAlgorithm_groups_b, null, selectorB, false);
	}

	@Override
	protected List<Observable> observables(TTestAlgorithmSettings settings) {
		return List.of(groupsA, groupsB);
	}

	@Override
	protected void validateSettings(TTestAlgorithmSettings settings, AnalysisContext context) {
		addValidation(selectorA, Messages.MgaAlgorithm_at_least_one_datagroup_a_must_be_chosen, it -> groupsA.isEmpty());
		addValidation(selectorB, Messages.MgaAlgorithm_at_least_one_datagroup_b_must_be_chosen, it -> groupsB.isEmpty());
		addValidation(null, Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen,
				it -> !groupsA.isEmpty() && !groupsB.isEmpty() && groupsA.equals(groupsB) && groupsA.size() == 1);
	}
}
