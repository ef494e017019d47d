package com.solrirel.ui.components;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs.AbstractDialog;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Dialogs that ask for one value.
 */
public final class InputDialogs {

	private InputDialogs() {
	}

	/**
	 * Asks for a text; the confirm button returns it trimmed, cancel returns nothing. A required
	 * text keeps the confirm button disabled while the field is blank; the validator (may be null)
	 * names what is wrong with a text, or gives null, and keeps the button disabled while it
	 * objects.
	 */
	public abstract static class ModalDialog extends AbstractDialog<String> {

		private final DialogButton confirm;
		private final boolean required;
		private final ITranslationKey label;
		private final Function<String, ITranslationKey> validator;
		private final TextField field = new TextField();

		protected ModalDialog(ITranslationKey title, DialogButton confirm, boolean required, ITranslationKey label,
				Function<String, ITranslationKey> validator) {
			super(title, DialogButton.CANCEL, confirm);
			this.confirm = confirm;
			this.required = required;
			this.label = label;
			this.validator = validator;
		}

		/** The text the field starts with; null starts it empty. */
		protected abstract String getInitialValue();

		@Override
		protected void buildContent(VBox container) {
			field.setText(Objects.requireNonNullElse(getInitialValue(), ""));
			field.setPrefColumnCount(30);
			if (label != null) {
				container.getChildren().add(ControlFactory.plainLabel(label));
			}
			container.getChildren().add(field);
			if (validator != null) {
				field.textProperty().addListener((o, before, now) -> errorMessageProperty().set(validator.apply(now.trim())));
				errorMessageProperty().set(validator.apply(field.getText().trim()));
			}
		}

		@Override
		protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
			if (type != confirm) {
				return null;
			}
			BooleanBinding blank = Bindings.createBooleanBinding(() -> required && field.getText().isBlank(), field.textProperty());
			return blank.or(errorMessageProperty().isNotNull());
		}

		@Override
		protected String resultFor(DialogButton type) {
			return type == confirm ? field.getText().trim() : null;
		}
	}
}
