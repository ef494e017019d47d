package com.solrirel.analysis.cbsem.algorithms.bootstrapping;

import com.solrirel.analysis.gsca.algorithms.bootstrapping.GscaBootstrappingTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.CbsemBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

/**
 * Setup of CB-SEM bootstrapping: the sampling settings of GSCA bootstrapping (samples, parallel
 * processing, amount of results, confidence interval method, test type, significance level, seed)
 * and results per sample.
 */
public class CbsemBootstrappingTab extends AbstractFxAlgorithmTab<CbsemBootstrappingAlgorithmSettings> {

	public CbsemBootstrappingTab() {
		super(AlgorithmPlugin.CBSEM_BOOTSTRAPPING);
	}

	@Override
	protected CbsemBootstrappingAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getCbsemBootstrappingAlgorithmSettings() == null) {
			settings.setCbsemBootstrappingAlgorithmSettings(new CbsemBootstrappingAlgorithmSettings());
		}
		return settings.getCbsemBootstrappingAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, CbsemBootstrappingAlgorithmSettings s) {
		GscaBootstrappingTab.addRows(form, s);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isResultsPerSample, s::setResultsPerSample),
				Messages.Report_generate_results_per_sample), false);
	}
}
