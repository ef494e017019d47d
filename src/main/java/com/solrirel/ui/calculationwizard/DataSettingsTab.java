package com.solrirel.ui.calculationwizard;

import com.solrirel.GroupSelector;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableSet;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

/**
 * The algorithm dialog's data part, over the model's data settings: the data file, the
 * missing-value treatment the plugin allows, the weighting vector (a metric column) where the
 * plugin takes one, and, for a multigroup plugin, the data groups to run besides (or instead of)
 * the complete data set. A plugin that compares groups chooses them in its own setup tab.
 */
public class DataSettingsTab extends AbstractSettingsTab<DataSettings> {

	private ObjectProperty<MissingValueAlgorithmEnum> treatment;
	private ObjectProperty<String> weightingVector;
	private BooleanProperty completeDataset;
	private ObservableSet<VirtualGroup> selectedGroups;
	private ComboBox<String> weightingBox;

	public DataSettingsTab() {
		super(Messages.AlgorithmDialog_data, null);
	}

	@Override
	protected DataSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		DataSettings s = settings.getDataSettings();
		// groups the data file no longer has are dropped
		s.setSelectedGroups(VirtualGroup.matchAndMap(s.getSelectedGroups(), context.getVirtualGroups()));
		treatment = SettingsBindingUtil.createProperty(s::getAlgorithm, s::setAlgorithm);
		// "" stands for no weighting vector
		weightingVector = SettingsBindingUtil.createProperty(() -> s.getWeightingVector() != null ? s.getWeightingVector() : "",
				vector -> s.setWeightingVector(vector == null || vector.isEmpty() ? null : vector));
		completeDataset = SettingsBindingUtil.createBooleanProperty(() -> !s.isSkipCompleteDataset(), complete -> s.setSkipCompleteDataset(!complete));
		selectedGroups = SettingsBindingUtil.createObservableSet(s.getSelectedGroups());
		return s;
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, DataSettings settings) {
		DataFileSettings data = context.getData();
		AlgorithmPlugin plugin = context.getAlgorithmPlugin();
		form.addRow(Messages.AlgorithmDialog_data_file, null, new Label(context.getDataFile() != null ? context.getDataFile().getName() : "-"), false);
		if (data == null || data.isCovarianceData()) {
			return;
		}
		form.addRow(Messages.AlgorithmDialog_missing_value_algorithm, null, ControlFactory.boundComboBox(Arrays.stream(MissingValueAlgorithmEnum
				.releasedAlgorithms()).filter(plugin::isSupported).toArray(MissingValueAlgorithmEnum[]::new), treatment), false);
		if (plugin.supportsWeightingVector()) {
			weightingBox = ControlFactory.boundComboBox(Stream.concat(Stream.of(""), Arrays.stream(data.getIndicatorNames())).toArray(String[]::new),
					weightingVector, vector -> vector.isEmpty() ? Messages.AlgorithmDialog_none.translation() : vector);
			form.addRow(Messages.AlgorithmDialog_weighting_vector, null, weightingBox, false);
		}
		if (plugin.isMultigroupPossible() && !context.getVirtualGroups().isEmpty()) {
			form.addRow(Messages.AlgorithmDialog_data_groups, null, ControlFactory.checkBox(completeDataset, Messages.AlgorithmDialog_base_dataset), false);
			GroupSelector<VirtualGroup> groupSelector = ControlFactory.groupSelector(context.getVirtualGroups(), selectedGroups);
			groupSelector.setPrefHeight(120);
			form.addRow(Messages.AlgorithmDialog_group_datasets, null, groupSelector, false);
		}
	}

	@Override
	protected List<Observable> observables(DataSettings settings) {
		return List.of(treatment, weightingVector);
	}

	@Override
	protected void validateSettings(DataSettings settings, AnalysisContext context) {
		AlgorithmPlugin plugin = context.getAlgorithmPlugin();
		DataFileSettings data = context.getData();
		if (data == null || data.isCovarianceData()) {
			return;
		}
		// the properties, which the settings follow only after the validation has run
		addValidation(null, Messages.AlgorithmDialog__pairwise_deletion_not_supported, control -> !plugin.isSupported(treatment.get()));
		String vector = Objects.requireNonNullElse(weightingVector.get(), "");
		ScaleInformation scale = vector.isEmpty() ? null : data.getScaleInformation(vector);
		addValidation(weightingBox, Messages.AlgorithmDialog__weighting_vector_has_to_be_of_metric_scale,
				control -> plugin.supportsWeightingVector() && !vector.isEmpty() && (scale == null || scale.getType() != ScaleType.METRIC));
	}
}
