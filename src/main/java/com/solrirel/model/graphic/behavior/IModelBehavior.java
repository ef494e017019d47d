package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.ui.license4.EditorContext;

import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public interface IModelBehavior {

	default Condition getConnectionCondition(Node source, com.solrirel.model.graphic.Connection connection, CommonEditorTool editorTool) { return null; }

	public ModelType getModelType();

	public Condition createNodeCommand(Root root, com.solrirel.model.graphic.Node node, EditorContext editorContext);

	public Condition createNodeCommand(Root root, String label, EditorContext editorContext, CommonEditorTool editorTool);

	default CompositeCondition createConnectCommand(Node startNode, Node endNode, CommonEditorTool editorTool) {
		com.solrirel.model.graphic.Connection connection = ConnectionFactory.createConnection(
				startNode, endNode, startNode.getModel());
		CompositeCondition command = new CompositeCondition(true);
		command.add(new ConnectionChange2(
				startNode.getModel(), connection));
		return command;
	}

	default boolean isConnectionAllowed(Node node, com.solrirel.model.graphic.Connection connection, CommonEditorTool editorTool) { return false; }

	public boolean canConnect(Node source, Node target, CommonEditorTool editorTool);

	public boolean isNodeValid(Node node, List<String> problems);

	@Deprecated
	default ObservableList<?> getChildItems(Node node) {
		return null;
	}

	default ObservableValue<String> nodeLabelProperty(Node node) {
		return null;
	}

	default ObservableValue<String> nodeTooltipProperty(Node node) {
		return null;
	}

	default ObservableValue<String> nodeStyleProperty(Node node) {
		return null;
	}

	default String getConnectionLabel(com.solrirel.model.graphic.Connection connection) {
		return null;
	}

	public boolean isRootDeletable(Root root);

	public boolean isEditable();

	default Optional<Condition> createPasteAction(Root root) { return Optional.empty(); }

	default Optional<Condition> createCopyAction(Root root) { return Optional.empty(); }

	default void initGraph(Root root, ConnectionGraph connectionGraph) {}
}
