package com.solrirel.ui.dialogs;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;

import java.io.File;
import java.util.Arrays;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.Value;

/**
 * Asks for the project, editor type and name of a model file to make (here: the target of a
 * conversion). Create stays disabled until the three are given and the name is free in the project;
 * the result's model name carries the type's extension. Only the offered types can be chosen.
 */
public class EditorTypeDialog extends AbstractDialog<EditorTypeDialog.Result> {

	@Value
	public static class Result {
		EditorType editorType;
		Project project;
		/** The file name, with the editor type's extension. */
		String modelName;
	}

	private final EditorType[] editorTypes;
	private final ObjectProperty<Project> project = new SimpleObjectProperty<>();
	private final ObjectProperty<EditorType> editorType = new SimpleObjectProperty<>();
	private final TextField name = new TextField();

	public EditorTypeDialog(Project project, EditorType[] editorTypes, EditorType editorType) {
		this(Messages.common_convert, project, editorTypes, editorType);
	}

	protected EditorTypeDialog(ITranslationKey title, Project project, EditorType[] editorTypes, EditorType editorType) {
		super(title, DialogButton.CANCEL, DialogButton.CREATE);
		this.editorTypes = editorTypes;
		this.project.set(project);
		// A type that is not offered (not licensed) is not preselected.
		this.editorType.set(Arrays.asList(editorTypes).contains(editorType) ? editorType : null);
		name.textProperty().addListener((o, before, now) -> validate());
		this.project.addListener((o, before, now) -> validate());
		this.editorType.addListener((o, before, now) -> validate());
	}

	@Override
	protected void buildContent(VBox container) {
		name.setPrefColumnCount(30);
		container.getChildren().addAll(ControlFactory.plainLabel(Messages.NewModelFileNameDialog_project),
				ControlFactory.boundComboBox(project, AppContext.getInstance().getProjects()),
				ControlFactory.plainLabel(Messages.NewModelFileNameDialog_model_type),
				ControlFactory.boundComboBox(editorTypes, editorType, type -> type.getShortName().translation()),
				ControlFactory.plainLabel(Messages.NewModelFileNameDialog_file_name), name);
		validate();
	}

	private void validate() {
		errorMessageProperty().set(check());
	}

	/** What keeps Create disabled, or null; a blank name is not shown as an error. */
	private ITranslationKey check() {
		String text = name.getText().trim();
		if (text.isEmpty()) {
			return null;
		}
		if (!Project.isAllowedName(text)) {
			return Messages.FileValidation_contains_invalid_character;
		}
		if (project.get() != null && editorType.get() != null
				&& new File(project.get().getDirectory(), fileName()).exists()) {
			return Messages.FileValidation_is_already_used;
		}
		return null;
	}

	private String fileName() {
		return name.getText().trim() + "." + editorType.get().getFileExtension();
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
		if (type != DialogButton.CREATE) {
			return null;
		}
		return Bindings.createBooleanBinding(() -> project.get() == null || editorType.get() == null
				|| name.getText().isBlank() || errorMessageProperty().get() != null,
				project, editorType, name.textProperty(), errorMessageProperty());
	}

	@Override
	protected Result resultFor(DialogButton type) {
		return type == DialogButton.CREATE ? new Result(editorType.get(), project.get(), fileName()) : null;
	}
}
