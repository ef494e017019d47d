package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.GridPane;

/**
 * Edit dialog of a CB-SEM node: the node's settings plus the constraints of its variance and of its
 * mean or intercept, each with a start value and whether it is the same for all groups. On the
 * node the variance lives in lowerRange, upperRange and locked, the mean in lowerExtent,
 * upperExtent and highlighted.
 */
public abstract class CbsemNodeDialog extends ModelOptionsDialog {

	private final boolean variance;
	private final boolean mean;

	private final StringProperty varianceConstraint = new SimpleStringProperty();
	private final StringProperty varianceStartValue = new SimpleStringProperty();
	private final BooleanProperty varianceForAllGroups = new SimpleBooleanProperty();
	private final StringProperty meanConstraint = new SimpleStringProperty();
	private final StringProperty meanStartValue = new SimpleStringProperty();
	private final BooleanProperty meanForAllGroups = new SimpleBooleanProperty();

	private ConstraintsPane variancePane;
	private ConstraintsPane meanPane;

	protected CbsemNodeDialog(Node node, boolean readOnly, boolean expanded, Config config, boolean variance,
			boolean mean) {
		super(node, readOnly, expanded, config);
		this.variance = variance;
		this.mean = mean;
		varianceConstraint.set(node.getLowerRange().describe());
		varianceStartValue.set(node.getUpperRange().describe());
		varianceForAllGroups.set(node.isLocked());
		meanConstraint.set(node.getLowerExtent().describe());
		meanStartValue.set(node.getUpperExtent().describe());
		meanForAllGroups.set(node.isHighlighted());
	}

	@Override
	protected void addSettings(GridPane grid, AtomicInteger row) {
		grid.add(ControlFactory.linkButton(Messages.ConfigurationDialog_learn_about_constraints,
				() -> showDocumentation(ParameterKey.CBSEM_CONSTRAINTS)), 0, row.getAndIncrement(), 2, 1);
		if (variance) {
			variancePane = new ConstraintsPane(varianceForAllGroups, varianceConstraint, varianceStartValue,
					Messages.ConfigurationDialog_variance);
			variancePane.setId("variance");
			grid.add(variancePane, 0, row.getAndIncrement(), 2, 1);
			revalidateOn(variancePane.validProperty());
		}
		if (mean) {
			meanPane = new ConstraintsPane(meanForAllGroups, meanConstraint, meanStartValue,
					Messages.ConfigurationDialog_mean_or_intercept);
			meanPane.setId("mean");
			grid.add(meanPane, 0, row.getAndIncrement(), 2, 1);
			revalidateOn(meanPane.validProperty());
		}
	}

	@Override
	protected ITranslationKey validate() {
		boolean valid = (variancePane == null || variancePane.isValid()) && (meanPane == null || meanPane.isValid());
		return valid ? null : Messages.common_not_a_valid_number;
	}

	@Override
	protected void addChanges(CompositeCondition changes) {
		if (variance) {
			change(changes, ConnectionState.parse(varianceConstraint.get()), Node::getLowerRange, Node::setLowerRange);
			change(changes, ConnectionState.parse(varianceStartValue.get()), Node::getUpperRange, Node::setUpperRange);
			change(changes, varianceForAllGroups.get(), Node::isLocked, Node::setLocked);
		}
		if (mean) {
			change(changes, ConnectionState.parse(meanConstraint.get()), Node::getLowerExtent, Node::setLowerExtent);
			change(changes, ConnectionState.parse(meanStartValue.get()), Node::getUpperExtent, Node::setUpperExtent);
			change(changes, meanForAllGroups.get(), Node::isHighlighted, Node::setHighlighted);
		}
	}
}
