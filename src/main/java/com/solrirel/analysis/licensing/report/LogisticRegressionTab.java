/*
 * Provides the wizard tab for the logistic regression algorithm. createSettings fetches or creates
 * the LogisticRegressionAlgorithmSettings held on the model file settings and binds four JavaFX
 * properties to its getters and setters. buildForm then adds form rows whose controls are bound to
 * those properties, so edits write straight into the settings. validateSettings checks that the
 * regression's dependent variable has a binary scale. createSettings must run before buildForm,
 * because the property fields stay null until bindSettings assigns them.
 */
package com.solrirel.analysis.licensing.report;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.LogisticRegressionAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.Arrays;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;

public class LogisticRegressionTab extends AbstractFxAlgorithmTab {

	/**
	 * This and the other three property fields are assigned only in bindSettings and are rebound
	 * on each call.
	 */
	private ObjectProperty<StopCriterium> stopCriterium;

	private IntegerProperty maxIterations;

	private DoubleProperty significanceLevel;

	private ObjectProperty<TestTypeEnum> testType;

	public LogisticRegressionTab() {
		super(AlgorithmPlugin.LOGISTIC_REGRESSION);
	}

	protected LogisticRegressionAlgorithmSettings bindSettings(ModelFileSettings settings, AnalysisContext context) {
		LogisticRegressionAlgorithmSettings algorithmSettings = settings.getLogisticRegressionAlgorithmSettings();
		// The new settings are stored back on the model file settings so later lookups return the
		// same object.
		if (algorithmSettings == null) {
			algorithmSettings = new LogisticRegressionAlgorithmSettings();
			settings.setLogisticRegressionAlgorithmSettings(algorithmSettings);
		}

		// Each property wraps a getter and setter pair, so a control bound to it reads and writes
		// the settings object directly.
		stopCriterium = SettingsBindingUtil.createProperty(algorithmSettings::getStopCriterium, algorithmSettings::setStopCriterium);
		maxIterations = SettingsBindingUtil.createIntProperty(algorithmSettings::getMaxIterations, algorithmSettings::setMaxIterations);
		significanceLevel = SettingsBindingUtil.createDoubleProperty(algorithmSettings::getSignificanceLevel, algorithmSettings::setSignificanceLevel);
		testType = SettingsBindingUtil.createProperty(algorithmSettings::getTestType, algorithmSettings::setTestType);

		return algorithmSettings;
	}

	protected void addControls(final FormGridBuilder builder, AnalysisContext context, LogisticRegressionAlgorithmSettings settings) {

		// The test-type combo box offers every TestTypeEnum value and is bound to the testType
		// property.
		builder.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE, ControlFactory.boundComboBox(TestTypeEnum.values(), (Property) testType), false);

		// significance level
		final DoubleSpinner significanceLevel = ControlFactory.boundDoubleField(this.significanceLevel, 2, 0.0d, 1.0d, 0d);

    builder.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,  significanceLevel, false);

		// iterations
    builder.addRow(Messages.FimixAlgorithm_maximum_iterations, ParameterKey.LOGIT_ITERATIONS, ControlFactory.integerSpinner(2, Integer.MAX_VALUE, 1, maxIterations), false);

		// stop criterium
		final LabeledSpinner stopCriterium = ControlFactory.<StopCriterium> listSpinner(this.stopCriterium, Arrays.asList(StopCriterium.values()));

		builder.addRow(Messages.FimixAlgorithm_stop_criterion, ParameterKey.LOGIT_STOP_CRITERION, stopCriterium, false);
	}

	protected void validateSettings(LogisticRegressionAlgorithmSettings settings, AnalysisContext context) {
		// Only the first dependent-variable node is checked, and get(0) throws if the model has
		// none. The assert runs only when assertions are enabled.
		final Node node = context.getGraphicModel().getNodesOfTypes(ModelType.REGRESSION_DEPENDENT_VARIABLE).get(0);

		assert node != null;
		// A non-binary scale only calls showError; the method returns nothing for callers to act
		// on.
		if (node.getScaleType() != ScaleType.BINARY) {
			showError(Messages.AlgorithmDialog_this_algorithm_requires_a_binary_dependent_variable);
		}
	}

  /**
   * These overrides connect the base class's AbstractSettings signatures to the typed methods. The
   * casts throw ClassCastException if given settings of another type.
   */
  @Override
  protected void validateSettings(AbstractSettings settings, AnalysisContext context) {
    validateSettings((LogisticRegressionAlgorithmSettings) settings, context);    
  }

  @Override
  protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
    // Delegates to bindSettings, so creating the settings also binds the tab's properties.
    return bindSettings(settings, context);
  }

  @Override
  protected void buildForm(FormGridBuilder builder, AnalysisContext context, AbstractSettings settings) {
    addControls(builder, context, (LogisticRegressionAlgorithmSettings) settings);    
  }
}
