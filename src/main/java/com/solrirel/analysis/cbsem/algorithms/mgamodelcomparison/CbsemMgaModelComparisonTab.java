package com.solrirel.analysis.cbsem.algorithms.mgamodelcomparison;

import com.solrirel.GroupSelector;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.CbsemModelComparisonAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.List;

import javafx.beans.Observable;
import javafx.collections.ObservableSet;

/**
 * The data groups of the multigroup model comparison; the two models' options are the model
 * comparison's tab.
 */
public class CbsemMgaModelComparisonTab extends AbstractFxAlgorithmTab<CbsemModelComparisonAlgorithmSettings> {

	private ObservableSet<VirtualGroup> selectedGroups;
	private GroupSelector<VirtualGroup> groupSelector;

	public CbsemMgaModelComparisonTab() {
		super(AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON);
	}

	@Override
	protected CbsemModelComparisonAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getCbsemModelComparisonAlgorithmSettings() == null) {
			settings.setCbsemModelComparisonAlgorithmSettings(new CbsemModelComparisonAlgorithmSettings());
		}
		CbsemModelComparisonAlgorithmSettings s = settings.getCbsemModelComparisonAlgorithmSettings();
		s.setGroups(VirtualGroup.matchAndMap(s.getGroups(), context.getVirtualGroups()));
		selectedGroups = SettingsBindingUtil.createObservableSet(s.getGroups());
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, CbsemModelComparisonAlgorithmSettings s) {
		groupSelector = ControlFactory.groupSelector(context.getVirtualGroups(), selectedGroups);
		form.addRow(Messages.common_groups, ParameterKey.CBSEM_MGA_GROUPS, groupSelector, false);
	}

	@Override
	protected List<Observable> observables(CbsemModelComparisonAlgorithmSettings settings) {
		return List.of(selectedGroups);
	}

	@Override
	protected void validateSettings(CbsemModelComparisonAlgorithmSettings settings, AnalysisContext context) {
		addValidation(groupSelector, Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen, it -> selectedGroups.size() < 2);
	}
}
