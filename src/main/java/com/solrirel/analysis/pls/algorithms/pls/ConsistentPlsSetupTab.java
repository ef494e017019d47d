package com.solrirel.analysis.pls.algorithms.pls;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PlscAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

/**
 * Setup of consistent PLS: it has no settings of its own (the PLS tab beside it sets the
 * estimation), so the tab names the algorithm only.
 */
public class ConsistentPlsSetupTab extends AbstractFxAlgorithmTab<PlscAlgorithmSettings> {

	public ConsistentPlsSetupTab() {
		super(AlgorithmPlugin.PLSC);
	}

	@Override
	protected PlscAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getPlscAlgorithmSettings() == null) {
			settings.setPlscAlgorithmSettings(new PlscAlgorithmSettings());
		}
		return settings.getPlscAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, PlscAlgorithmSettings settings) {
		form.addHeading(Messages.Algorithms_consistent_pls_algorithm);
	}
}
