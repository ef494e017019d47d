package com.solrirel.analysis.activation.usage;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.OrdBootstrappingAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;

public class OrdBootstrappingAlgorithmTab extends AbstractFxAlgorithmTab {

	public OrdBootstrappingAlgorithmTab() {
		super(AlgorithmPlugin.ORDBOOTSTRAPPING);
	}

	/**
	 * Ensure the OrdBootstrappingAlgorithmSettings exist within the model.
	 * 
	 * @param settings the current ModelFileSettings
	 * @param context  the analysis context
	 * @return a valid OrdBootstrappingAlgorithmSettings
	 */
	protected OrdBootstrappingAlgorithmSettings ensureOrdBootstrappingSettings(ModelFileSettings settings,
			AnalysisContext context) {
		OrdBootstrappingAlgorithmSettings ordBootstrappingAlgorithmSettings = settings
				.getOrdBootstrappingAlgorithmSettings();

		if (ordBootstrappingAlgorithmSettings == null) {
			ordBootstrappingAlgorithmSettings = new OrdBootstrappingAlgorithmSettings();
			settings.setOrdBootstrappingAlgorithmSettings(ordBootstrappingAlgorithmSettings);
		}
		return ordBootstrappingAlgorithmSettings;
	}

	/**
	 * Configure the tab. This algorithm adds no elements.
	 * 
	 * @param builder  {@link FormGridBuilder} to set out the elements
	 * @param context  the analysis context
	 * @param settings the OrdBootstrappingAlgorithmSettings to configure the tab
	 */
	protected void configureTab(FormGridBuilder builder, AnalysisContext context,
			OrdBootstrappingAlgorithmSettings settings) {
	}

	/**
	 * Report the model features this algorithm does not support.
	 */
	protected void checkSettings(OrdBootstrappingAlgorithmSettings settings, AnalysisContext context) {
		if (context.usesGaussianCopulaConstructs()) {
			showError(
					Messages.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs);
		}
		if (context.usesQuadraticEffects()) {
			showError(
					Messages.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_quadratic_effects);
		}
		if (context.usesModeratingEffects()) {
			showError(
					Messages.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_moderating_effects);
		}
	}

	// ---- Bridge methods to adapt between AbstractFxAlgorithmTab polymorphic calls
	// and typed implementations ----
	
	@Override
	protected void validateSettings(AbstractSettings settings, AnalysisContext context) {
		checkSettings((OrdBootstrappingAlgorithmSettings) settings, context);
	}
	
	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		return ensureOrdBootstrappingSettings(settings, context);
	}
	
	@Override
	protected void buildForm(FormGridBuilder builder, AnalysisContext context, AbstractSettings settings) {
		configureTab(builder, context, (OrdBootstrappingAlgorithmSettings) settings);
	}
}
