package com.solrirel.ui.dialogs.license;

import static com.solrirel.ui.components.controls.ControlFactory.wrappedClassedLabel;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A page that asks for a code (the message says which) and hands it to {@link #onActivate}.
 */
public abstract class LicenseDialogBase extends ButtonBarDialog {

	private final ITranslationKey message;
	private final TextField code = new TextField();

	protected LicenseDialogBase(LicenseDialog parent, ITranslationKey title, ITranslationKey message) {
		super(parent, title, STYLE.NEUTRAL);
		this.message = message;
	}

	protected abstract void onActivate(String code);

	@Override
	protected Pane createContent() {
		code.setPromptText(Messages.LicenseDialog_confirmation_token.translation());
		code.setPrefWidth(300);
		return new VBox(8.0, wrappedClassedLabel(message), code);
	}

	@Override
	protected void buildBody() {
		createPrimaryButton(Messages.common_activate, e -> onActivate(code.getText().trim()))
				.disableProperty().bind(code.textProperty().isEmpty());
		createButton(Messages.common_back, e -> host.close());
	}
}
