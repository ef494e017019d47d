package com.solrirel.analysis.cbsem.algorithms.basic;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeanStructureStrategy;
import com.solrirel.api.enums.StartingValueStrategy;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.api.settings.CbsemBasicAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

/**
 * Setup of the CB-SEM estimation: starting values, the special assumptions, the mean structure,
 * the maximum number of iterations and the stop criteria epsilon and delta.
 */
public class CbsemBasicTab extends AbstractFxAlgorithmTab<CbsemBasicAlgorithmSettings> {

	public CbsemBasicTab() {
		super(AlgorithmPlugin.CBSEM_BASIC);
	}

	@Override
	protected CbsemBasicAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getCbsemBasicAlgorithmSettings() == null) {
			settings.setCbsemBasicAlgorithmSettings(new CbsemBasicAlgorithmSettings());
		}
		return settings.getCbsemBasicAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, CbsemBasicAlgorithmSettings s) {
		form.addRow(Messages.CbsemBasicAlgorithm_starting_value_strategy, null, ControlFactory.boundComboBox(StartingValueStrategy.values(),
				SettingsBindingUtil.createProperty(s::getStartingValueStrategy, s::setStartingValueStrategy)), false);
		form.addRow(Messages.UNTRANSLATED(""), ParameterKey.CBSEM_CONSTRAINTS, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isApplyConfiguredStartValues, s::setApplyConfiguredStartValues),
				Messages.CbsemBasicAlgorithm_apply_configured_starting_values), false);
		form.addRow(Messages.CbsemBasicAlgorithm_special_assumptions, ParameterKey.CBSEM_SPECIAL_ASSUMPTIONS, ControlFactory.wrappingCheckBox(
				Messages.CbsemBasicAlgorithm_imply_lv_correlations,
				SettingsBindingUtil.createBooleanProperty(s::isImplyLatentVariableCorrelations, s::setImplyLatentVariableCorrelations)), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.wrappingCheckBox(Messages.CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff,
				SettingsBindingUtil.createBooleanProperty(s::isImplyCausalIndicatorCorrelationsPerConstruct, s::setImplyCausalIndicatorCorrelationsPerConstruct)), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.wrappingCheckBox(Messages.CbsemBasicAlgorithm_imply_causal_indicator_variance_ff,
				SettingsBindingUtil.createBooleanProperty(s::isImplyCausalIndicatorVarianceOfOne, s::setImplyCausalIndicatorVarianceOfOne)), false);
		form.addRow(Messages.CbsemBasicAlgorithm_mean_structure, ParameterKey.CBSEM_MEAN_STRUCTURE, ControlFactory.boundComboBox(
				MeanStructureStrategy.values(), SettingsBindingUtil.createProperty(s::getMeanStructureStrategy, s::setMeanStructureStrategy)), false);
		form.addRow(Messages.CbsemBasicAlgorithm_max_iterations, null, ControlFactory.integerSpinner(1, 100000, 100,
				SettingsBindingUtil.createIntProperty(s::getMaximumIterations, s::setMaximumIterations)), false);
		form.addRow(Messages.CbsemBasicAlgorithm_epsilon, null, ControlFactory.boundComboBox(StopCriterium.values(),
				SettingsBindingUtil.createProperty(s::getEpsilon, s::setEpsilon)), false);
		form.addRow(Messages.CbsemBasicAlgorithm_delta, null, ControlFactory.boundComboBox(StopCriterium.values(),
				SettingsBindingUtil.createProperty(s::getDelta, s::setDelta)), false);
	}
}
