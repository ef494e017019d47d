package com.solrirel.analysis.pca;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PcaComponentSelectionMethod;
import com.solrirel.api.enums.PcaRotationMethod;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PcaAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;

/**
 * Setup of a principal component analysis (the PLS, CB-SEM and GSCA constants share it; the
 * context's plugin picks its settings): component selection, the manual number of components,
 * rotation, and the parallel analysis' repetitions, percentile, parallel processing and seed.
 */
public class PcaSetupTab extends AbstractFxAlgorithmTab<PcaAlgorithmSettings> {

	public PcaSetupTab() {
		super(AlgorithmPlugin.PLS_PCA);
	}

	@Override
	protected PcaAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getAlgorithmSettings(context.getAlgorithmPlugin()) == null) {
			settings.setAlgorithmSettings(context.getAlgorithmPlugin(), new PcaAlgorithmSettings());
		}
		return (PcaAlgorithmSettings) settings.getAlgorithmSettings(context.getAlgorithmPlugin());
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, PcaAlgorithmSettings s) {
		ObjectProperty<PcaComponentSelectionMethod> selection = SettingsBindingUtil.createProperty(s::getSelectionMethod, s::setSelectionMethod);
		form.addRow(Messages.PcaAlgorithm_selection_method, null, ControlFactory.boundComboBox(PcaComponentSelectionMethod.values(), selection), false);
		Node manual = ControlFactory.integerSpinner(1, 1000, 1,
				SettingsBindingUtil.createIntProperty(s::getManualNumberOfComponents, s::setManualNumberOfComponents));
		manual.disableProperty().bind(selection.isNotEqualTo(PcaComponentSelectionMethod.MANUAL));
		form.addRow(Messages.PcaAlgorithm_manual_input, null, manual, false);
		form.addRow(Messages.PcaAlgorithm_rotation_method, null, ControlFactory.boundComboBox(PcaRotationMethod.values(),
				SettingsBindingUtil.createProperty(s::getRotationMethod, s::setRotationMethod)), false);
		form.addRow(Messages.PcaAlgorithm_parallel_analysis_replications, null, ControlFactory.integerSpinner(10, 1000000, 100,
				SettingsBindingUtil.createIntProperty(s::getParallelAnalysisRepetitions, s::setParallelAnalysisRepetitions)), false);
		form.addRow(Messages.PcaAlgorithm_parallel_analysis_percentile, null, ControlFactory.boundDoubleField(
				SettingsBindingUtil.createDoubleProperty(s::getParallelAnalysisPercentile, s::setParallelAnalysisPercentile), 2, 0.0, 1.0, 0.0), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing), Messages.AlgorithmDialog_do_parallel_processing), false);
		form.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED, ControlFactory.boundComboBox(RandomSeedEnum.values(),
				SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType)), false);
	}
}
