package com.solrirel.model.validation;

import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * CB-SEM validator that supports error terms.
 */
public final class PathModelValidator extends AbstractModelValidator {
	private static ModelType[] latentVariableTypes = new ModelType[] { ModelType.CBSEM_LATENT_VARIABLE };
	private static ModelType[] manifestVariableTypes = new ModelType[] { ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE };

	/**
	 * Every check in this class only ever sets valid to false, so running a check cannot clear a
	 * mark left by an earlier one.
	 */
	@Override
	protected void validateModel(Root model) {

		// preparations
		checkAllowedTypes(manifestVariableTypes);
		checkExclusiveType(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE);
		checkForbiddenTypes(latentVariableTypes);
		checkRequiredTypes(latentVariableTypes);
		checkDuplicateManifestVariables();
		checkBaseRules();

		// Pre constraint validation
		checkConnectionsBetween(manifestVariableTypes, latentVariableTypes);
		checkErrorTerms();
		checkManifestMeasurementTypes();
		checkReflectiveCorrelations();
		checkEndogenousCorrelations();
		checkErrorTermCorrelations();
		checkNoConnectionsBetween(manifestVariableTypes, latentVariableTypes);
		checkUnsupportedCorrelations();

		checkHigherOrderConstructs();

		// Validate complex model rules
		checkConstraints();

		// Validate that model is acyclic
		checkCycles();

		checkMixedMeasurementModels();

		checkMultilevelModerations();

		new ModelStructureChecks().validate(model);

	}

	private void checkMultilevelModerations() {
		this.model.getConnections(ModelType.CBSEM_CONNECTION_FOR_MODERATION).forEach(c -> {
			// Only moderation connections whose dongle connection is itself dongle linked are
			// marked.
			if (c.findDongleConnection().isDongleLinked()) {
				c.setValid(false);
				c.setValidationMessage(Messages.PathModelEditor_no_multilevel_moderations);
			}
		});
	}

	private void checkMixedMeasurementModels() {
		this.model.getConnections(ModelType.CBSEM_CONNECTION_FOR_MODERATION).forEach(c -> {
			Node d = c.getDongleConnection().getSource();
			Node v = c.getSource();

			// This is a line-line connection, so we compute manually the model
			Set<MeasurementModelType> types = new HashSet<>();
			// The source of the dongle connection and the source of the moderation connection are
			// inspected separately. Incoming manifest variables count as formative and
			// neighbouring ones as reflective, so a single node with both already yields two
			// types.
			if (d.countIncomingOfTypes(true, manifestVariableTypes) > 0) {
				types.add(MeasurementModelType.FORMATIVE);
			}
			if (d.countOutgoingOfTypes(true, manifestVariableTypes) > 0) {
				types.add(MeasurementModelType.REFLECTIVE);
			}
			if (v.countIncomingOfTypes(true, manifestVariableTypes) > 0) {
				types.add(MeasurementModelType.FORMATIVE);
			}
			if (v.countOutgoingOfTypes(true, manifestVariableTypes) > 0) {
				types.add(MeasurementModelType.REFLECTIVE);
			}

			// More than one type means formative and reflective indicators meet in the same
			// moderation, for example one formative and one reflective node.
			if (types.size() > 1) {
				c.setValid(false);
				c.setValidationMessage(Messages.PathModelEditor_mixed_measurement_models_not_suppported);
			}
		});
	}

	/**
	 * Validates that the model is a DAG
	 */
	private void checkCycles() {

		var relations = this.graph.buildRelationMatrix(false);
		this.graph.getNodes().forEach(n -> {
			// The cycle mark goes on the node's dongle connection, not on the graph node itself.
			if (relations.allPredecessors(n.getSourceId()).contains(n.getTargetId())) {
				n.getDongleConnection().setValid(false);
				n.getDongleConnection().setValidationMessage(Messages.PathModelEditor_this_connection_is_part_of_a_cycle);
			}
		});

		// Now verify for invalid 2 lines connections
		this.model.getConnections(ModelType.CBSEM_CONNECTION_FOR_MODERATION).forEach(c -> {
			// Two dongle levels down from the moderation connection. It is null when there is no
			// second level, and the connection is then skipped.
			Connection ic = c.getDongleConnection().getDongleConnection();
			// A moderation connection that starts at either end of that inner connection closes a
			// loop.
			if (ic != null && (ic.getSource() == c.getSource() || ic.getTarget() == c.getSource())) {
				c.setValid(false);
				c.setValidationMessage(Messages.PathModelEditor_this_connection_is_part_of_a_cycle);
			}
		});

	}

	private void checkConstraints() {

		// Check for constraints
		model.getNodes(ModelType.CBSEM_LATENT_VARIABLE).stream().filter(c -> c.isActive()).forEach(v -> {

			// This is the set of rules needed for identification
			boolean constraintFulfilled = false;

			if (v.countAllNeighborsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0) {

				// reflective rule
				boolean reflectiveConstraintFulfilled = false;
				List<Connection> reflectives = v.getConnectionsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE);
				// For the reflective rule any one of these three conditions is enough.
				reflectiveConstraintFulfilled |= reflectives.stream().anyMatch(r -> r.hasNoSourceFlag());
				reflectiveConstraintFulfilled |= v.isFocusOutOfRange();
				reflectiveConstraintFulfilled |= v.getNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).stream()
						.anyMatch(e -> e.isFocusOutOfRange());
				// With a single indicator, that indicator's error term must be flagged as well
				if (reflectives.size() == 1) {
					// Because this is an AND, it can only withdraw a fulfilled rule, never grant
					// one.
					reflectiveConstraintFulfilled &= reflectives.get(0).getTarget()
							.getNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).stream().anyMatch(e -> e.isFocusOutOfRange());
				}

				// formative rule
				boolean formativeConstraintFulfilled = false;
				formativeConstraintFulfilled |= v.getIncomingConnectionsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream()
						.anyMatch(r -> r.hasNoSourceFlag());
				formativeConstraintFulfilled |= v.getConnectionsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE).stream()
						.anyMatch(le -> le.hasNoSourceFlag());
				formativeConstraintFulfilled |= v.getNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).stream()
						.anyMatch(e -> e.isFocusOutOfRange());

				// The rule depends on the measurement model; mixed models accept either
				if (v.getMeasurementModelType() == MeasurementModelType.REFLECTIVE) {
					constraintFulfilled = reflectiveConstraintFulfilled;
				} else if (v.getMeasurementModelType() == MeasurementModelType.FORMATIVE) {
					constraintFulfilled = formativeConstraintFulfilled;
				} else if (v.getMeasurementModelType() == MeasurementModelType.MIXED) {
					constraintFulfilled = reflectiveConstraintFulfilled || formativeConstraintFulfilled;
				}
			} else {
				// structural rule
				List<Connection> outgoing = v.getConnectionsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE);
				// A latent variable without indicators passes if any one of these four conditions
				// holds.
				constraintFulfilled |= outgoing.stream().anyMatch(e -> e.hasNoSourceFlag());

				List<Connection> incoming = v.getIncomingConnectionsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE);
				constraintFulfilled |= incoming.stream().anyMatch(e -> e.hasNoSourceFlag());

				constraintFulfilled |= v.getNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).stream()
						.anyMatch(e -> e.isFocusOutOfRange());

				constraintFulfilled |= v.isFocusOutOfRange();
			}
			if (!constraintFulfilled) {
				// This means it is underidentified
				v.setValid(false);
				v.setValidationMessage(Messages.PathModelEditor_the_model_needs_some_constraints);
			}
		});

	}

	/**
	 * Check if the model is complete, i.e. has more than one latent variable or a
	 * single one with at least 3 indicators
	 */
	@SuppressWarnings("unused")
	private void checkModelComplete() {

		boolean modelComplete = false;

		List<Node> latentVariables = this.model.getNodes(ModelType.CBSEM_LATENT_VARIABLE);
		if (latentVariables.size() == 1) {
			modelComplete = latentVariables.get(0).countIncomingOfTypes(true,
					new ModelType[] { ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE }) >= 3;
		} else if (latentVariables.size() > 1) {
			modelComplete = true;
		}

		if (!modelComplete) {
			this.model.setValid(false);
			this.model.setValidationMessage(Messages.PathModelEditor_the_model_is_incomplete);
			latentVariables.forEach(e -> {
				e.setValid(false);
				e.setValidationMessage(Messages.PathModelEditor_the_model_is_incomplete);
			});
		}

	}

	/**
	 * Marks error correlations as invalid, that are not supported
	 */
	private void checkUnsupportedCorrelations() {

		// These correlations are marked wherever they occur, with no further condition.
		for (Connection c : this.model.getConnections(ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV,
				ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV)) {
			c.setValid(false);
			c.setValidationMessage(Messages.PathModelEditor_this_correlation_is_not_supported);
		}

		// Also, you cannot connect MV -> MV
		for (Connection c : this.model.getConnections(ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV)) {
			c.setValid(false);
			c.setValidationMessage(Messages.PathModelEditor_this_connection_is_not_supported);
		}

	}

	/**
	 * Check for MVs with duplicate names
	 */
	private void checkDuplicateManifestVariables() {

		Set<String> names = new HashSet<>();
		for (Node c : this.model.getNodes(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE)) {
			String name = c.getIndicatorName();
			// The first node with a given name stays valid and only later ones are marked, so the
			// result follows the order of getNodes. Two null names also count as duplicates,
			// because HashSet accepts null.
			if (names.contains(name)) {
				c.setValid(false);
				c.setValidationMessage(Messages.PathModelEditor_this_manifest_variable_is_already_used);
			} else {
				names.add(name);
			}
		}

	}

	/**
	 * Verifies that LVs and MVs with neighbors have an error term, and marks error
	 * terms that are unnecessary
	 */
	private void checkErrorTerms() {

		this.model.getNodes(ModelType.CBSEM_LATENT_VARIABLE, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(n -> {

			boolean hasErrorTerm = n.hasNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM);
			boolean isConstruct = n.countIncomingOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE,
					ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE) > 0;
			boolean hasChildren = n.countOutgoingOfTypes(true,
					new ModelType[] { ModelType.CBSEM_LATENT_VARIABLE, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE }) > 0;

			// A variable with incoming latent or manifest connections (an endogenous variable or a
			// reflective indicator) must have an error term.
			if (isConstruct && !hasErrorTerm) {
				n.setValid(false);
				n.setValidationMessage(Messages.PathModelEditor_this_variable_has_no_error_term);
			}

			// An error term is unnecessary only when the variable has no such incoming connections
			// but does have outgoing ones (an exogenous variable). A variable with neither keeps
			// its error term unmarked.
			if (hasErrorTerm && !isConstruct && hasChildren) {
				n.getNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).forEach(nn -> {
					nn.setValid(false);
					nn.setValidationMessage(Messages.PathModelEditor_this_error_term_is_unnecessary);
				});
			}

		});
	}

	@SuppressWarnings("unused")
	private void checkEndogenousConnections() {

		model.getNodes(ModelType.CBSEM_LATENT_VARIABLE).stream()
				.filter(c -> c.countAllNeighborsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE) == 0L)
				.flatMap(n -> n.getIncomingConnectionsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE).stream())
				.filter(c -> c.isActive()).forEach(c -> {
					c.setValid(false);
					c.setValidationMessage(Messages.PathModelEditor_model_not_correct_ff);
				});

	}

	/**
	 * Marks higher-order constructs that have fewer than 2 successor constructs.
	 */
	private void checkHigherOrderConstructs() {

		// Verify that a HOC has at least 2 direct successors
		this.model.getNodes(ModelType.CBSEM_LATENT_VARIABLE).stream().filter(c -> c.isActive())
				.filter(c -> c.countAllNeighborsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE) == 0)
				.filter(c -> c.countOutgoingOfTypes(true, new ModelType[] { ModelType.CBSEM_LATENT_VARIABLE }) < 2)
				.forEach(n -> {
					n.setValid(false);
					n.setValidationMessage(Messages.PathModelEditor_higher_order_constructs_need_at_least_2_successor_constructs);
				});

	}

	/**
	 * Marks connections between latent variables whose error terms are already
	 * correlated.
	 */
	private void checkErrorTermCorrelations() {

		// Get all correlations between error terms
		this.model.getConnections().stream()
				.filter(n -> n.getModelType() == ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM)
				.forEach(c -> {

					// Identify the latent variable of each error term
					var parent = (Function<Node, Node>) n -> {
						List<Node> parents = n.getNeighborsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE);
						// Zero or several latent neighbours give null, and the correlation is then
						// skipped.
						return parents.size() == 1 ? parents.get(0) : null;
					};
					Node tail = parent.apply(c.getSource());
					Node head = parent.apply(c.getTarget());

					// Only error terms with a single latent variable are checked
					if (tail == null || head == null) {
						return;
					}

					// Mark already correlated error terms
					Connection m1 = tail.findOutgoingConnection(false, head);
					if (m1 != null) {
						m1.setValid(false);
						m1.setValidationMessage(Messages.PathModelEditor_error_terms_are_already_correlated);
					}
					Connection m2 = head.findOutgoingConnection(false, tail);
					if (m2 != null) {
						m2.setValid(false);
						m2.setValidationMessage(Messages.PathModelEditor_error_terms_are_already_correlated);
					}
				});

	}

	private void checkManifestMeasurementTypes() {

		// Check that all LVs of a manifest variable share the same measurement model
		this.model.getNodes(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).forEach(n -> {

			// Get all neighbors and their measurement models
			Set<MeasurementModelType> modelTypes = n.getNeighborsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE).stream()
					.map(f -> f.getMeasurementModelType()).collect(Collectors.toSet());

			// A manifest variable without latent neighbours gives an empty set and passes. Two
			// latent neighbours with different types give a set of size 2 and are marked.
			if (modelTypes.size() > 1) {
				n.setValid(false);
				n.setValidationMessage(Messages.PathModelEditor_this_manifest_variable_is_used_in_different_measurment_model_types);
			}
		});

	}

	private void checkReflectiveCorrelations() {

		// Find reflective MVs
		model.getNodes(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE).stream()
				.filter(c -> c.countIncomingOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE) > 0)
				.map(c -> c.getConnectionsOfTypes(false, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE)).flatMap(r -> {
					return r.stream();
				}).forEach(c -> {
					c.setValid(false);
					c.setValidationMessage(Messages.PathModelEditor_correlations_not_allowed_for_reflective_mvs);
				});

	}

	private void checkEndogenousCorrelations() {

		// Correlations of endogenous LVs are not allowed
		model.getNodes(ModelType.CBSEM_LATENT_VARIABLE).stream()
				.filter(c -> c.countIncomingOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE) > 0).collect(Collectors.toList())
				.forEach(n -> {
					// Correlations are marked in both directions, outgoing and incoming.
					n.getConnectionsOfTypes(false, ModelType.CBSEM_LATENT_VARIABLE).forEach(c -> {
						c.setValid(false);
						c.setValidationMessage(Messages.PathModelEditor_correlations_not_allowed_for_endogenous_lvs);
					});

					n.getIncomingConnectionsOfTypes(false, ModelType.CBSEM_LATENT_VARIABLE).forEach(c -> {
						c.setValid(false);
						c.setValidationMessage(Messages.PathModelEditor_correlations_not_allowed_for_endogenous_lvs);
					});

				});

	}

}
