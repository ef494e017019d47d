package com.solrirel.ui.components.Documentation;

import atlantafx.base.theme.Styles;

import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.DescribedParameter;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Card that names a parameter, shown over a dialog. It runs its close callback once, whether it
 * is closed by its button, by Escape, or by being taken off the screen.
 */
public class DocumentationPopup extends VBox {

	private final Runnable onClose;
	private boolean closed;

	public DocumentationPopup(DescribedParameter parameter, Runnable onClose) {
		super(10);
		this.onClose = onClose;
		getStyleClass().add("documentation-popup");
		setAlignment(Pos.TOP_LEFT);
		setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
		setOpacity(0);

		Label title = new Label(parameter.getLabel());
		title.getStyleClass().add(Styles.TITLE_3);
		title.setWrapText(true);
		Button close = ControlFactory.button(Messages.common_close, e -> close());
		close.getStyleClass().add("initial-focus");
		getChildren().addAll(title, close);

		addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE) {
				e.consume();
				close();
			}
		});
		sceneProperty().addListener((o, before, now) -> {
			if (before != null && now == null) {
				close();
			}
		});
	}

	/** Fades the card in and puts the focus on its close button. */
	public void startAnimation() {
		FadeTransition fade = new FadeTransition(Duration.millis(150), this);
		fade.setToValue(1);
		fade.play();
		getChildren().get(1).requestFocus();
	}

	private void close() {
		if (!closed) {
			closed = true;
			onClose.run();
		}
	}
}
