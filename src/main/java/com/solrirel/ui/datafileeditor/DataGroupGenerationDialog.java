package com.solrirel.ui.datafileeditor;

import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs.AbstractDialog;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Generates data groups from group columns (number columns with few values): one group per
 * combination of their values that enough cases share.
 */
public class DataGroupGenerationDialog extends AbstractDialog<List<GroupDefinition>> {

	private final DataFileEditorModel model;
	private final List<CheckBox> columns;
	private final Spinner<Integer> minimum = new Spinner<>(1, Integer.MAX_VALUE, 30);
	private List<GroupDefinition> generated;

	public DataGroupGenerationDialog(DataFileEditorModel model) {
		super(Messages.DataGroupGenerationDialog_generate_data_groups, DialogButton.CANCEL, DialogButton.APPLY);
		this.model = model;
		this.columns = model.getGroupColumns().stream().map(CheckBox::new).toList();
		minimum.setEditable(true);
	}

	@Override
	protected void buildContent(VBox box) {
		if (columns.isEmpty()) {
			box.getChildren().add(ControlFactory.plainLabel(
					Messages.DataGroupGenerationDialog_your_datafile_does_not_contain_any_appropriate_data_column_warning));
			return;
		}
		box.getChildren().addAll(columns);
		box.getChildren().add(new HBox(10, ControlFactory.plainLabel(Messages.DataGroupGenerationDialog_minimum_cases_per_group), minimum));
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
		return type == DialogButton.APPLY ? Bindings.createBooleanBinding(columns::isEmpty) : null;
	}

	@Override
	protected EventHandler<ActionEvent> actionFilter(DialogButton type) {
		if (type != DialogButton.APPLY) {
			return null;
		}
		return event -> {
			List<String> chosen = columns.stream().filter(CheckBox::isSelected).map(CheckBox::getText).toList();
			generated = chosen.isEmpty() ? List.of() : model.generateGroups(chosen, minimum.getValue());
			if (chosen.isEmpty()) {
				errorMessageProperty().set(Messages.DataGroupGenerationDialog_please_choose_at_least_one_group_column);
				event.consume();
			} else if (generated.isEmpty()) {
				errorMessageProperty().set(Messages.DataGroupGenerationDialog_no_matching_groups_found);
				event.consume();
			}
		};
	}

	@Override
	protected List<GroupDefinition> resultFor(DialogButton type) {
		return type == DialogButton.APPLY ? generated : null;
	}
}
