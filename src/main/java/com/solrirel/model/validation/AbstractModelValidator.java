package com.solrirel.model.validation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.graphic.behavior.ConnectionGraph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base of the editor types' validators. {@link #validate(Root)} keeps the model and its
 * connection graph in {@link #model} and {@link #graph} and runs the subclass's rules; the check
 * helpers mark each element that breaks a rule as invalid, with the message of that rule. A check
 * only ever marks, so a later check never clears an earlier mark.
 */
public abstract class AbstractModelValidator implements IModelValidator {

	protected Root model;
	protected ConnectionGraph graph;

	@Override
	public final void validate(Root model) {
		this.model = model;
		this.graph = ConnectionGraph.of(model);
		validateModel(model);
	}

	protected abstract void validateModel(Root model);

	protected static void mark(GraphicModel element, ITranslationKey message) {
		element.setValid(false);
		element.setValidationMessage(message);
	}

	/**
	 * The model needs at least one node of the types; otherwise the model itself is incomplete.
	 */
	protected void checkRequiredTypes(ModelType... types) {
		if (model.countNodes(types) == 0) {
			mark(model, Messages.PathModelEditor_the_model_is_incomplete);
		}
	}

	/**
	 * Manifest variables of the types may only use indicators of an allowed scale: categorical
	 * indicators cannot be used.
	 */
	protected void checkAllowedTypes(ModelType... manifestTypes) {
		model.getNodesOfTypes(manifestTypes).stream().filter(n -> scaleType(n).orElse(null) == ScaleType.CATEGORICAL)
				.forEach(n -> mark(n, Messages.PathModelEditor_categorical_indicators_cannot_be_used));
	}

	/**
	 * An indicator used by a node of the type is that node's alone: a node of another type using
	 * the same indicator is marked.
	 */
	protected void checkExclusiveType(ModelType type) {
		Set<String> exclusive = model.getNodesOfTypes(type).stream().map(Node::getIndicatorName).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		model.getNodes().stream().filter(n -> !n.isOfTypes(type) && exclusive.contains(n.getIndicatorName()))
				.forEach(n -> mark(n, Messages.PathModelEditor_the_indicator_is_already_used_for_another_variable));
	}

	/**
	 * A latent variable of the types may not mix indicators of different scale types (text
	 * indicators, scale NONE, aside).
	 */
	protected void checkForbiddenTypes(ModelType... latentTypes) {
		model.getNodesOfTypes(latentTypes).forEach(n -> {
			Set<ScaleType> scales = n.getNeighborsWithCharacteristic(true, NodeCharacteristic.MV).stream()
					.map(AbstractModelValidator::scaleType).flatMap(Optional::stream).filter(s -> s != ScaleType.NONE)
					.collect(Collectors.toSet());
			if (scales.size() > 1) {
				mark(n, Messages.PathModelEditor_this_latent_variable_uses_indicators_with_different_scale_types);
			}
		});
	}

	private static Optional<ScaleType> scaleType(Node node) {
		return Optional.ofNullable(node.getIndicatorDetails()).map(IndicatorDetails::getScaleInformation)
				.map(ScaleInformation::getType);
	}

	/**
	 * Rules of every editor: connections of a type the editor does not hold are not allowed; two
	 * connections between the same nodes conflict; constructs need unique names in the model and
	 * in the report.
	 */
	protected void checkBaseRules() {
		var editorType = model.getEditorType();
		Map<Set<Node>, Connection> pairs = new HashMap<>();
		model.getConnections().forEach(c -> {
			if (!editorType.getDeletableModelTypes().contains(c.getModelType()) && c.getModelType().isSelectable()
					&& !c.isDongleLinked() && c.getSource().getModelType() != ModelType.CBSEM_ERROR_TERM) {
				mark(c, Messages.PathModelEditor_this_connection_is_not_allowed);
			}
			Connection other = pairs.putIfAbsent(new HashSet<>(List.of(c.getSource(), c.getTarget())), c);
			if (other != null) {
				mark(c, Messages.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables);
				mark(other, Messages.PathModelEditor_this_connection_conflicts_with_another_connection_between_the_same_latent_variables);
			}
		});
		List<Node> constructs = model.getNodesWithCharacteristic(NodeCharacteristic.LV);
		markDuplicates(constructs, Node::getName, Messages.PathModelEditor_construct_model_name_must_be_unique);
		markDuplicates(constructs, Node::getCaption, Messages.PathModelEditor_construct_report_name_must_be_unique);
	}

	private static void markDuplicates(List<Node> nodes, Function<Node, String> key, ITranslationKey message) {
		Map<String, List<Node>> byKey = nodes.stream().filter(n -> key.apply(n) != null && !key.apply(n).isBlank())
				.collect(Collectors.groupingBy(n -> key.apply(n).trim()));
		byKey.values().stream().filter(l -> l.size() > 1).flatMap(List::stream).forEach(n -> mark(n, message));
	}

	/**
	 * Every node of the first types must be joined to a node of the second types; otherwise it is
	 * a manifest variable without latent variable.
	 */
	protected void checkConnectionsBetween(ModelType[] types, ModelType[] required) {
		checkConnectionsBetween(types, required, Messages.PathModelEditor_this_manifest_variable_os_not_connected_to_a_latent_variable);
	}

	protected void checkConnectionsBetween(ModelType[] types, ModelType[] required, ITranslationKey message) {
		model.getNodesOfTypes(types).stream().filter(n -> !n.hasNeighborsOfTypes(true, required)).forEach(n -> mark(n, message));
	}

	/**
	 * A node of the first types and a node of the second types are joined by one connection at
	 * most; each further one is marked.
	 */
	protected void checkNoConnectionsBetween(ModelType[] types, ModelType[] others) {
		model.getNodesOfTypes(types).forEach(n -> {
			Set<Node> seen = new HashSet<>();
			List<Connection> connections = n.streamOutgoingOfTypes(true, others).collect(Collectors.toList());
			connections.addAll(n.getIncomingConnectionsOfTypes(true, others));
			connections.forEach(c -> {
				if (!seen.add(c.getSource() == n ? c.getTarget() : c.getSource())) {
					mark(c, Messages.PathModelEditor_this_manifest_variable_is_already_connected_to_the_same_latent_variable);
				}
			});
		});
	}

	/**
	 * A formative manifest variable (one pointing at a latent variable) belongs to that latent
	 * variable only.
	 */
	protected void checkFormativeIndicators(ModelType[] manifestTypes, ModelType[] latentTypes) {
		model.getNodesOfTypes(manifestTypes).stream()
				.filter(n -> n.countOutgoingOfTypes(true, latentTypes) > 0 && n.countAllNeighborsOfTypes(true, latentTypes) > 1)
				.forEach(n -> mark(n, Messages.PathModelEditor_formative_mv_may_only_be_connected_to_one_lv));
	}

	/**
	 * Connections that point at other connections (moderations, quadratic effects, copulas): one
	 * kind of interaction per path, and none on a path that itself points at a path.
	 */
	protected void checkInteractionEffects() {
		model.getConnections().stream().filter(c -> c.getModelType().hasCharacteristic(NodeCharacteristic.REFERENCES_OTHER_CONNECTIONS))
				.filter(Connection::isDongleLinked).forEach(c -> {
					Connection path = c.findDongleConnection();
					if (path.isDongleLinked()) {
						mark(c, Messages.PathModelEditor_no_multilevel_moderations);
					}
					Set<ModelType> kinds = path.getLabelNode().streamIncomingConnections(true).map(Connection::getModelType)
							.filter(t -> t != ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION)
							.collect(Collectors.toSet());
					if (kinds.size() > 1 && kinds.contains(c.getModelType())) {
						mark(c, Messages.PathModelEditor_the_combination_of_different_interaction_effects_is_not_possible);
					}
				});
	}

	/**
	 * Regular connections that close a cycle.
	 */
	protected void markCycles() {
		var relations = graph.buildRelationMatrix(false);
		graph.getNodes().stream().filter(n -> relations.allPredecessors(n.getSourceId()).contains(n.getTargetId()))
				.forEach(n -> mark(n.getDongleConnection(), Messages.PathModelEditor_this_connection_is_part_of_a_cycle));
	}
}
