package com.solrirel.analysis.pls.algorithms.consistentbootstrapping;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.BootstrappingcAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

/**
 * Setup of consistent bootstrapping: the bootstrapping tab beside it sets the samples and tests, so
 * this tab, without settings of its own, names the algorithm only.
 */
public class ConsistentBootstrappingTab extends AbstractFxAlgorithmTab<BootstrappingcAlgorithmSettings> {

	public ConsistentBootstrappingTab() {
		super(AlgorithmPlugin.BOOTSTRAPPINGC);
	}

	@Override
	protected BootstrappingcAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getBootstrappingcAlgorithmSettings() == null) {
			settings.setBootstrappingcAlgorithmSettings(new BootstrappingcAlgorithmSettings());
		}
		return settings.getBootstrappingcAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, BootstrappingcAlgorithmSettings settings) {
		form.addHeading(Messages.Algorithms_consistent_pls_bootstrapping);
	}
}
