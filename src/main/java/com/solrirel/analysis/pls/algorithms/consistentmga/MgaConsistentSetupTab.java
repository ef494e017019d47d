package com.solrirel.analysis.pls.algorithms.consistentmga;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TTestcAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

/**
 * Setup of the consistent multigroup analysis: the MGA tab beside it chooses the groups, so this
 * tab, without settings of its own, names the algorithm only.
 */
public class MgaConsistentSetupTab extends AbstractFxAlgorithmTab<TTestcAlgorithmSettings> {

	public MgaConsistentSetupTab() {
		super(AlgorithmPlugin.MGAC);
	}

	@Override
	protected TTestcAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getTTestcAlgorithmSettings() == null) {
			settings.setTTestcAlgorithmSettings(new TTestcAlgorithmSettings());
		}
		return settings.getTTestcAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, TTestcAlgorithmSettings settings) {
		form.addHeading(Messages.Algorithms_consistent_multi_group_analysis_mga);
	}
}
