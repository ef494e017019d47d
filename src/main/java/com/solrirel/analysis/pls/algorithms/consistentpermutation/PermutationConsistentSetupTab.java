package com.solrirel.analysis.pls.algorithms.consistentpermutation;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PermutationcAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

/**
 * Setup of the consistent permutation: the permutation tab beside it sets the groups and
 * permutations, so this tab, without settings of its own, names the algorithm only.
 */
public class PermutationConsistentSetupTab extends AbstractFxAlgorithmTab<PermutationcAlgorithmSettings> {

	public PermutationConsistentSetupTab() {
		super(AlgorithmPlugin.PERMUTATIONC);
	}

	@Override
	protected PermutationcAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getPermutationcAlgorithmSettings() == null) {
			settings.setPermutationcAlgorithmSettings(new PermutationcAlgorithmSettings());
		}
		return settings.getPermutationcAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, PermutationcAlgorithmSettings settings) {
		form.addHeading(Messages.Algorithms_consistent_permutation);
	}
}
