package com.solrirel.ui.dialogs.license;

import atlantafx.base.theme.Styles;

import com.solrirel.common.i18n.ITranslationKey;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * A page of the licence dialog with a heading, the content of {@link #createContent()} and a row of
 * buttons that {@link #buildBody()} adds. {@code host.close()} goes back to the licence state.
 */
abstract class ButtonBarDialog implements DialogContent {

	protected final LicenseDialog host;
	private final ITranslationKey title;
	private final STYLE style;
	private final HBox buttonBar = new HBox(8.0);

	protected ButtonBarDialog(LicenseDialog host, ITranslationKey title, STYLE style) {
		this.host = host;
		this.title = title;
		this.style = style;
	}

	protected abstract Pane createContent();

	/** Adds the page's buttons through {@link #createButton} and {@link #createPrimaryButton}. */
	protected abstract void buildBody();

	@Override
	public Node getContent() {
		Label heading = new Label(title.translation());
		heading.getStyleClass().add(Styles.TITLE_4);
		Pane content = createContent();
		buttonBar.getChildren().clear();
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buildBody();
		VBox page = new VBox(16.0, heading, content, buttonBar);
		page.getStyleClass().add("license-page-" + style.name().toLowerCase());
		return page;
	}

	/** The page's main button: accented, and the default for Enter. */
	protected Button createPrimaryButton(ITranslationKey text, EventHandler<ActionEvent> onAction) {
		Button button = createButton(text, onAction);
		button.getStyleClass().add(Styles.ACCENT);
		button.setDefaultButton(true);
		return button;
	}

	protected Button createButton(ITranslationKey text, EventHandler<ActionEvent> onAction) {
		Button button = new Button(text.translation());
		button.setOnAction(onAction);
		buttonBar.getChildren().add(button);
		return button;
	}
}
