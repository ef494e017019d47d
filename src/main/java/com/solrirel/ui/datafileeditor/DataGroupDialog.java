package com.solrirel.ui.datafileeditor;

import com.solrirel.api.enums.Logic;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.Term;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs.AbstractDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Defines one data group: its name, its terms (an indicator compared with a value, or with an
 * interval for the interval operators) and whether all terms (AND) or any (OR) must hold.
 */
public class DataGroupDialog extends AbstractDialog<GroupDefinition> {

	private final List<String> indicators;
	private final TextField name = new TextField();
	private final ComboBox<Logic> logic = new ComboBox<>();
	private final List<TermRow> rows = new ArrayList<>();
	private final VBox termBox = new VBox(6);

	public DataGroupDialog(List<Series> series) {
		super(Messages.DataGroupDialog_configure_a_data_group, DialogButton.CANCEL, DialogButton.APPLY);
		this.indicators = series.stream().map(Series::getName).toList();
		logic.getItems().addAll(Logic.values());
		logic.setValue(Logic.AND);
		addTerm();
	}

	/** A term as text, e.g. "age is between 20 and 30". */
	static String describe(Term term) {
		String text = term.getName() + " " + (term.getOperator() != null ? term.getOperator().toString() : "") + " "
				+ term.getLeftTerm();
		return term.getOperator() != null && term.getOperator().isInterval()
				? text + " " + Messages.common_and.translation() + " " + term.getRightTerm()
				: text;
	}

	private void addTerm() {
		TermRow row = new TermRow();
		rows.add(row);
		termBox.getChildren().add(row.box);
	}

	@Override
	protected void buildContent(VBox box) {
		GridPane grid = ControlFactory.grid(2, false, 10, 8);
		grid.add(ControlFactory.plainLabel(Messages.DataGroupDialog_group_name), 0, 0);
		grid.add(name, 1, 0);
		grid.add(ControlFactory.plainLabel(Messages.DataGroupDialog_link_multiple_terms), 0, 1);
		grid.add(logic, 1, 1);
		box.getChildren().addAll(grid, termBox, ControlFactory.button(Messages.DataGroupDialog_add_term, event -> addTerm()));
	}

	@Override
	protected EventHandler<ActionEvent> actionFilter(DialogButton type) {
		if (type != DialogButton.APPLY) {
			return null;
		}
		return event -> {
			long wrong = rows.stream().filter(row -> row.toTerm() == null).count();
			if (name.getText() == null || name.getText().isBlank()) {
				errorMessageProperty().set(Messages.DataGroupDialog_please_provide_a_group_name);
				event.consume();
			} else if (wrong > 0) {
				errorMessageProperty().set(Messages.DataGroupDialog_x_terms_are_not_set_up_correctly.withParameters(wrong));
				event.consume();
			}
		};
	}

	@Override
	protected GroupDefinition resultFor(DialogButton type) {
		if (type != DialogButton.APPLY) {
			return null;
		}
		GroupDefinition group = new GroupDefinition();
		group.setName(name.getText().trim());
		group.setLogic(logic.getValue());
		rows.forEach(row -> group.addTerm(row.toTerm()));
		return group;
	}

	/** One term: indicator, operator, value and (for intervals) upper value. */
	private final class TermRow {
		private final ComboBox<String> indicator = new ComboBox<>();
		private final ComboBox<Operator> operator = new ComboBox<>();
		private final TextField value = new TextField();
		private final TextField upper = new TextField();
		private final HBox box = new HBox(6, indicator, operator, value, upper);

		TermRow() {
			indicator.getItems().addAll(indicators);
			indicator.setPromptText(Messages.DataGroupDialog_indicator.translation());
			operator.getItems().addAll(Operator.values());
			operator.setPromptText(Messages.DataGroupDialog_operator.translation());
			value.setPromptText(Messages.DataGroupDialog_value.translation());
			upper.setPromptText(Messages.DataGroupDialog_value.translation());
			upper.visibleProperty().bind(operator.valueProperty().isEqualTo(Operator.BETWEEN)
					.or(operator.valueProperty().isEqualTo(Operator.NOT_BETWEEN)));
			upper.managedProperty().bind(upper.visibleProperty());
		}

		/** Null while the term is incomplete. */
		Term toTerm() {
			Operator op = operator.getValue();
			if (indicator.getValue() == null || op == null || value.getText().isBlank()
					|| (op.isInterval() && upper.getText().isBlank())) {
				return null;
			}
			Term term = new Term();
			term.setName(indicator.getValue());
			term.setOperator(op);
			term.setLeftTerm(value.getText().trim());
			term.setRightTerm(op.isInterval() ? upper.getText().trim() : null);
			return term;
		}
	}
}
