/*
 * Builds the delete command for the current selection. Selected nodes and connections go into a
 * ConnectionGraph, and the behaviour of the root's editor type then initialises that graph. The
 * result is one CompositeCondition with a ConnectionRemoval for each ordered connection, followed
 * by a NodeInsertCommand for each graph node. EditorAction runs this composite on the command
 * stack when the action fires, for example from the Delete key.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConnectionRemoval;
import com.solrirel.model.actions.NodeInsertCommand;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.behavior.ConnectionGraph;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.startup.StartupCheck;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.input.KeyCode;

public final class DeleteAction extends EditorAction {

	public DeleteAction(EditorContext listener) {
		super(listener);
	}

	@Override
	protected Condition createCondition(EditorContext editorContext) {
		final CompositeCondition command = new CompositeCondition(true);
		final ConnectionGraph connectionGraph = new ConnectionGraph();

		// Two passes over the same list, so every selected node reaches the graph before any
		// selected connection; models of other types are skipped.
		final List<?> children = selected(editorContext, GraphicModel.class);
		children.stream()
		.filter(Node.class::isInstance)
		.map(Node.class::cast)
		.forEach(connectionGraph::addNode);
		children.stream()
		.filter(Connection.class::isInstance)
		.map(Connection.class::cast)
		.forEach(connectionGraph::addConnection);

		// Runs after the selection is loaded, so the connections and nodes read below are those in
		// the graph once this behaviour has handled it.
		editorContext.getRoot().getEditorType().behavior().initGraph(editorContext.getRoot(), connectionGraph);

		connectionGraph.orderedConnections().stream()
		.forEach(connection -> command.add(new ConnectionRemoval(editorContext.getRoot(), connection)));

		connectionGraph.forEachNode(node -> {
			command.add(new NodeInsertCommand(editorContext.getRoot(), node));
		});

		return command;
	}

	@Override
	protected ObservableBooleanValue createEnabledValue(final EditorType editorType, final StartupCheck startupCheck) {
		// EditorAction binds its disabled flag to the negation of this value.
		return startupCheck.enabledValue;
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.trash;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.common_delete;
	}

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		return PatchedKeyCodeCombination.of(KeyCode.DELETE);
	}

}
