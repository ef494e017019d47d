/*
 * Settings tab for the PROCESS algorithm plugin. createSettings binds the model's process settings
 * to two JavaFX properties, and buildForm puts those properties on a data-metric combo box and a
 * control-variables check box. The two fields carry state from the first step to the second, so
 * settings must be bound before the form is built, or the controls receive null properties.
 */
package com.solrirel.analysis.licensecheck;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ProcessAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;

/**
 * Algorithm tab for the PROCESS algorithm plugin.
 */
public class ProcessAlgorithmTab extends AbstractFxAlgorithmTab {

	private BooleanProperty considerControlVariables;
	private ObjectProperty<ProcessDataMetricEnum> dataMetric;

	public ProcessAlgorithmTab() {
		super(AlgorithmPlugin.PROCESS);
	}

	/**
	 * A process settings object is created and stored on the model when none exists, so the
	 * properties always have a target; each property is built from one getter and setter pair on
	 * that object.
	 */
	protected ProcessAlgorithmSettings bindProcessSettings(ModelFileSettings settings, AnalysisContext context) {
		ProcessAlgorithmSettings settings1 = settings.getProcessAlgorithmSettings();
		if (settings1 == null) {
			settings1 = new ProcessAlgorithmSettings();
			settings.setProcessAlgorithmSettings(settings1);
		}
		this.dataMetric = SettingsBindingUtil.createProperty(settings1::getDataMetric, settings1::setDataMetric);
		this.considerControlVariables = SettingsBindingUtil.createBooleanProperty(settings1::isConsiderControlVariables,
				settings1::setConsiderControlVariables);
		return settings1;
	}

	protected void buildSettingsForm(FormGridBuilder builder, AnalysisContext context, ProcessAlgorithmSettings settings) {
		builder.addRow(Messages.Report_data_metric, ParameterKey.PROCESS_DATA_METRIC,
				ControlFactory.boundComboBox(ProcessDataMetricEnum.values(), (Property) dataMetric), false);

		// This row has no parameter key, unlike the data metric row.
		builder.addRow(Messages.UNTRANSLATED(""), null,
				ControlFactory.checkBox(considerControlVariables,
						Messages.ProcessAlgorithm_consider_control_variables_in_calculation), false);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		return bindProcessSettings(settings, context);
	}

	@Override
	protected void buildForm(FormGridBuilder builder, AnalysisContext context, AbstractSettings settings) {
		buildSettingsForm(builder, context, (ProcessAlgorithmSettings) settings);
	}
}
