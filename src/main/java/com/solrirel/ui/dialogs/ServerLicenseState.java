package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.ConditionFactory;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.components.controls.ControlFactory;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * The comment dialog of a post-it (ModelType.POSTIT) – no licence code despite its name, which is
 * the one ModelType uses. It edits the note's text, kept in the node's description, in which
 * <code>[image:path]</code> shows a picture; APPLY returns the undoable change of the text.
 */
public class ServerLicenseState extends AbstractDialog<EditDialog> {

	static final String IMAGE_SYNTAX = "[image:path]";
	/** An image reference of a comment's text; group 1 is the image file's path. */
	public static final Pattern IMAGE = Pattern.compile("\\[image:([^\\]\\[]*)\\]");

	private final Node node;
	private final StringProperty text = new SimpleStringProperty();

	public ServerLicenseState(Node node) {
		super(Messages.PostitDialog_edit_comment, DialogButton.CANCEL, DialogButton.APPLY);
		this.node = node;
		text.set(node.getDescription());
	}

	@Override
	protected void buildContent(VBox box) {
		TextArea area = new TextArea();
		area.setId("comment");
		area.setWrapText(true);
		area.setPrefRowCount(10);
		area.textProperty().bindBidirectional(text);
		VBox.setVgrow(area, Priority.ALWAYS);

		Label syntax = ControlFactory.markReadable(new Label(String.format(Messages.PostitDialog_syntax_ff.translation(), IMAGE_SYNTAX)));
		syntax.setWrapText(true);
		box.getChildren().addAll(area, syntax, ControlFactory.button(Messages.PostitDialog_add_image, event -> {
			FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG, JPEG, GIF", "*.png", "*.jpg", "*.jpeg", "*.gif"));
			File file = chooser.showOpenDialog(area.getScene().getWindow());
			if (file != null) {
				area.insertText(area.getCaretPosition(), "[image:" + file.getAbsolutePath() + "]");
			}
		}));

		text.addListener(o -> errorMessageProperty().set(validate(text.get())));
		errorMessageProperty().set(validate(text.get()));
	}

	/**
	 * Every "[image:" must be closed and name an existing file.
	 */
	static ITranslationKey validate(String comment) {
		if (comment == null) {
			return null;
		}
		Matcher matcher = IMAGE.matcher(comment);
		int references = 0;
		while (matcher.find()) {
			references++;
			if (!new File(matcher.group(1).trim()).isFile()) {
				return Messages.PostitDialog_image_file_not_found;
			}
		}
		return comment.split("\\[image:", -1).length - 1 == references ? null : Messages.PostitDialog_wrong_image_syntax;
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton button) {
		return button == DialogButton.APPLY ? errorMessageProperty().isNotNull() : null;
	}

	@Override
	protected EditDialog resultFor(DialogButton button) {
		if (button != DialogButton.APPLY) {
			return null;
		}
		CompositeCondition changes = new CompositeCondition(true);
		if (!Objects.equals(node.getDescription(), text.get())) {
			changes.add(new ConditionFactory<>(node, text.get(), Node::getDescription, Node::setDescription));
		}
		return new EditDialog(changes);
	}
}
