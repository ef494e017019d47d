package com.solrirel.analysis.pls.algorithms.modelcomparison;

import com.solrirel.activation.Project2;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.settings.ModelComparisonAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;

/** Setup of the model comparison: the comparison model, one of the project's other PLS models; one that does not exist is refused. */
public class ModelComparisonTab extends AbstractFxAlgorithmTab<ModelComparisonAlgorithmSettings> {

	private ObjectProperty<String> comparisonModel;

	public ModelComparisonTab() {
		super(AlgorithmPlugin.MODELCOMPARISON);
	}

	@Override
	protected ModelComparisonAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getModelComparisonAlgorithmSettings() == null) {
			settings.setModelComparisonAlgorithmSettings(new ModelComparisonAlgorithmSettings());
		}
		ModelComparisonAlgorithmSettings s = settings.getModelComparisonAlgorithmSettings();
		comparisonModel = SettingsBindingUtil.createProperty(s::getComparisonModelFileName, s::setComparisonModelFileName);
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, ModelComparisonAlgorithmSettings s) {
		String own = context.getHandler() instanceof Project2 file ? file.getFileName() : null;
		String[] models = context.getProject() == null ? new String[0] : context.getProject().getFiles().stream()
				.filter(f -> f.getEditorType() == EditorType.PLS && !f.getFileName().equals(own)).map(Project2::getFileName).toArray(String[]::new);
		form.addRow(Messages.ModelComparison_Comparison_model_file, null, ControlFactory.boundComboBox(models, comparisonModel), false);
	}

	@Override
	protected List<Observable> observables(ModelComparisonAlgorithmSettings s) {
		return List.of(comparisonModel);
	}

	@Override
	protected void validateSettings(ModelComparisonAlgorithmSettings s, AnalysisContext context) {
		if (ModelComparisonAlgorithm.comparisonModel(context.getProject(), comparisonModel.get()) == null) {
			showError(Messages.ModelComparison_File_needs_to_be_selected_does_not_exist);
		}
	}
}
