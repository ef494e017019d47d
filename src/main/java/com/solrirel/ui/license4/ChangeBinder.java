package com.solrirel.ui.license4;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.model.graphic.GraphicModel;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

/**
 * Shows the validation marks of a model element on its canvas view: an invalid element glows red
 * (pseudo-class {@code invalid}) and its tooltip gives the message of the rule it broke.
 */
public final class ChangeBinder {

	private static final PseudoClass INVALID = PseudoClass.getPseudoClass("invalid");

	private ChangeBinder() {
	}

	/**
	 * Marks the view while the model is invalid. The view holds the listener, which the model
	 * knows only weakly, so a dropped view does not stay with its model.
	 */
	public static void bind(Node view, GraphicModel model) {
		if (model == null) {
			return;
		}
		InvalidationListener update = o -> mark(view, model);
		view.getProperties().put(InvalidationListener.class, update);
		model.validProperty().addListener(new WeakInvalidationListener(update));
		model.validationMessageProperty().addListener(new WeakInvalidationListener(update));
		mark(view, model);
	}

	/**
	 * Like bind, for an element that keeps its own listeners alive (weakly registered, held by the
	 * holder).
	 */
	public static void observe(Highlightable<?> element, Resizable holder) {
		GraphicModel model = element.getGraphicModel();
		if (model != null) {
			holder.observe(model.validProperty(), () -> mark(element.asNode(), model));
			holder.observe(model.validationMessageProperty(), () -> mark(element.asNode(), model));
		}
	}

	private static void mark(Node view, GraphicModel model) {
		boolean invalid = !model.isValid();
		view.pseudoClassStateChanged(INVALID, invalid);
		view.setEffect(invalid ? new DropShadow(10, Color.RED) : null);
		ITranslationKey message = model.getValidationMessage();
		Tooltip tooltip = (Tooltip) view.getProperties().get(ChangeBinder.class);
		if (tooltip != null) {
			Tooltip.uninstall(view, tooltip);
			view.getProperties().remove(ChangeBinder.class);
		}
		if (invalid && message != null) {
			tooltip = new Tooltip(message.translation());
			Tooltip.install(view, tooltip);
			view.getProperties().put(ChangeBinder.class, tooltip);
		}
	}

	/** The message the view shows for its invalid model, or null. */
	public static String getMark(Node view) {
		Tooltip tooltip = (Tooltip) view.getProperties().get(ChangeBinder.class);
		return tooltip == null ? null : tooltip.getText();
	}
}
