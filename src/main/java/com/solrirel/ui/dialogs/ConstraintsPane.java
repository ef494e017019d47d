package com.solrirel.ui.dialogs;

import atlantafx.base.theme.Styles;

import com.solrirel.common.NumberFormatter;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;

/**
 * The CB-SEM constraint of one parameter: the constraint (a fixed number, or a label that parameters
 * sharing it must have in common), the start value of the estimation (a number) and whether the
 * parameter is the same for all groups. Blank fields mean "free" and "default start value".
 */
public class ConstraintsPane extends GridPane {

	private final TextField constraintField = new TextField();
	private final TextField startValueField = new TextField();
	private final BooleanBinding valid;

	/**
	 * @param sameForAllGroups the "same for all groups" flag, bound both ways
	 * @param constraint       the constraint text, bound both ways
	 * @param startValue       the start value text, bound both ways
	 * @param constraintLabel  the label of the constraint field (constraint, variance, mean …)
	 */
	public ConstraintsPane(BooleanProperty sameForAllGroups, StringProperty constraint, StringProperty startValue,
			ITranslationKey constraintLabel) {
		setHgap(5);
		setVgap(5);
		ColumnConstraints labels = new ColumnConstraints(100.0, 150.0, Double.MAX_VALUE);
		ColumnConstraints fields = new ColumnConstraints(100.0, 150.0, Double.MAX_VALUE);
		fields.setHgrow(Priority.ALWAYS);
		getColumnConstraints().addAll(labels, fields);

		constraintField.getStyleClass().add("constraint");
		startValueField.getStyleClass().add("start-value");
		constraintField.textProperty().bindBidirectional(constraint);
		startValueField.textProperty().bindBidirectional(startValue);
		constraintField.setAccessibleText(constraintLabel.translation());
		startValueField.setAccessibleText(Messages.ConfigurationDialog_start_value.translation());

		add(ControlFactory.plainLabel(constraintLabel), 0, 0);
		add(constraintField, 1, 0);
		add(ControlFactory.plainLabel(Messages.ConfigurationDialog_start_value), 0, 1);
		add(startValueField, 1, 1);
		add(ControlFactory.checkBox(sameForAllGroups, Messages.CbsemConnectionDialog_same_for_all_groups), 0, 2, 2, 1);

		BooleanBinding constraintValid = Bindings.createBooleanBinding(() -> isConstraint(constraint.get()), constraint);
		BooleanBinding startValueValid = Bindings.createBooleanBinding(() -> isNumber(startValue.get()), startValue);
		constraintValid.addListener((o, a, b) -> constraintField.pseudoClassStateChanged(Styles.STATE_DANGER, !b));
		startValueValid.addListener((o, a, b) -> startValueField.pseudoClassStateChanged(Styles.STATE_DANGER, !b));
		constraintField.pseudoClassStateChanged(Styles.STATE_DANGER, !constraintValid.get());
		startValueField.pseudoClassStateChanged(Styles.STATE_DANGER, !startValueValid.get());
		valid = constraintValid.and(startValueValid);
	}

	/**
	 * Computed from the bound texts, so it is current inside any listener on them.
	 */
	public boolean isValid() {
		return valid.get();
	}

	public BooleanBinding validProperty() {
		return valid;
	}

	private static boolean isNumber(String text) {
		String trimmed = StringUtils.trimToNull(text);
		return trimmed == null || NumberFormatter.parseOrDefault(trimmed, null) != null;
	}

	/**
	 * A constraint is a number or a label that starts with a letter or an underscore.
	 */
	private static boolean isConstraint(String text) {
		String trimmed = StringUtils.trimToNull(text);
		return isNumber(trimmed) || trimmed.matches("[\\p{L}_][\\p{L}\\p{N}_.]*");
	}
}
