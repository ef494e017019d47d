package com.solrirel.analysis.regression.algorithms.nca;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.NcaAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

/** Setup of the necessary condition analysis: the number of steps of the bottleneck tables. */
public class NcaSetupTab extends AbstractFxAlgorithmTab<NcaAlgorithmSettings> {

	public NcaSetupTab() {
		super(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS);
	}

	@Override
	protected NcaAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getNcaAlgorithmSettings() == null) {
			settings.setNcaAlgorithmSettings(new NcaAlgorithmSettings());
		}
		return settings.getNcaAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, NcaAlgorithmSettings s) {
		form.addRow(Messages.AlgorithmDialog_number_of_steps_for_bottleneck_tables, null, ControlFactory.integerSpinner(1, 1000, 1,
				SettingsBindingUtil.createIntProperty(s::getNumberOfSteps, s::setNumberOfSteps)), false);
	}
}
