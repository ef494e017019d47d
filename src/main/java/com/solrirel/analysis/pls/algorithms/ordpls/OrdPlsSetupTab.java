package com.solrirel.analysis.pls.algorithms.ordpls;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.OrdPlsAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

/**
 * Setup of ordinal PLS: it has no settings of its own (the PLS settings apply). A Gaussian copula
 * needs the cases' scores of a second stage, which estimation on correlations does not give.
 */
public class OrdPlsSetupTab extends AbstractFxAlgorithmTab<OrdPlsAlgorithmSettings> {

	public OrdPlsSetupTab() {
		super(AlgorithmPlugin.ORDPLS);
	}

	@Override
	protected OrdPlsAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getOrdPlsAlgorithmSettings() == null) {
			settings.setOrdPlsAlgorithmSettings(new OrdPlsAlgorithmSettings());
		}
		return settings.getOrdPlsAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, OrdPlsAlgorithmSettings settings) {
	}

	@Override
	protected void validateSettings(OrdPlsAlgorithmSettings settings, AnalysisContext context) {
		if (context.usesGaussianCopulaConstructs()) {
			showError(Messages.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs);
		}
	}
}
