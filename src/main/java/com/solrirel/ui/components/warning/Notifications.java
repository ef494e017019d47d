package com.solrirel.ui.components.warning;

import atlantafx.base.controls.Notification;
import atlantafx.base.theme.Styles;

import com.solrirel.SolriRelApplication;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Toasts in the upper right corner of the main window.
 */
public final class Notifications {

	private static final double MARGIN = 20;

	private Notifications() {
	}

	/** A toast that goes away after the given time. */
	public static void show(int millis, ITranslationKey headline, ITranslationKey text, Node graphic) {
		show(millis, headline, text, graphic, false);
	}

	/**
	 * A toast with a close button that stays while the pointer is on it; otherwise it goes away
	 * after the given time.
	 */
	public static void showPersistent(int millis, ITranslationKey headline, ITranslationKey text, Node graphic) {
		show(millis, headline, text, graphic, true);
	}

	private static void show(int millis, ITranslationKey headline, ITranslationKey text, Node graphic, boolean persistent) {
		Stage owner = SolriRelApplication.getPrimaryStage();
		if (owner == null || !owner.isShowing()) {
			return;
		}
		Notification toast = new Notification(headline.translation() + "\n" + text.translation(), graphic);
		toast.getStyleClass().add(Styles.ELEVATED_1);
		toast.setPrefWidth(320);
		Popup popup = new Popup();
		popup.getContent().add(toast);
		AppContext.getInstance().applyStylesheets(popup.getScene());

		PauseTransition timer = new PauseTransition(Duration.millis(millis));
		timer.setOnFinished(e -> {
			if (!(persistent && toast.isHover())) {
				popup.hide();
			}
		});
		if (persistent) {
			toast.setOnClose(e -> popup.hide());
			toast.hoverProperty().addListener((o, was, is) -> {
				if (!is && timer.getStatus() != PauseTransition.Status.RUNNING) {
					popup.hide();
				}
			});
		}
		popup.show(owner);
		popup.setX(owner.getX() + owner.getWidth() - toast.getWidth() - MARGIN);
		popup.setY(owner.getY() + MARGIN * 3);
		timer.play();
	}
}
