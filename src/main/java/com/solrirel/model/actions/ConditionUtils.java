package com.solrirel.model.actions;

import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ConditionUtils {

    /**
     * Gives the model's nodes their scale types from their indicators' scale information: the
     * indicator nodes their own, the constructs their indicators' common one. The types are worked
     * out when the condition is applied, so in a composite it sees the changes before it; undo
     * puts the earlier types back.
     */
    public static Condition scaleTypeUpdate(Root root) {
        return new Condition() {
            private CompositeCondition applied;

            @Override
            protected void apply() {
                applied = new CompositeCondition();
                // arrays pick the overloads: the indicator nodes' own types, then each construct type's from its indicators
                createConditions(root, new ModelType[] { ModelType.STANDARD_MANIFEST_VARIABLE, ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE,
                        ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.GSCA_STANDARD_MANIFEST_VARIABLE,
                        ModelType.REGRESSION_DEPENDENT_VARIABLE, ModelType.REGRESSION_INDEPENDENT_VARIABLE }).forEach(applied::add);
                for (ModelType[] construct : new ModelType[][] { { ModelType.LATENT_VARIABLE, ModelType.STANDARD_MANIFEST_VARIABLE },
                        { ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE },
                        { ModelType.PROCESS_MODEL_CONTROL_VARIABLE, ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE },
                        { ModelType.CBSEM_LATENT_VARIABLE, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE },
                        { ModelType.GSCA_LATENT_VARIABLE, ModelType.GSCA_STANDARD_MANIFEST_VARIABLE } }) {
                    createConditions(root, construct[0], new ModelType[] { construct[1] }).forEach(applied::add);
                }
                applied.apply();
            }

            @Override
            protected void revert() {
                applied.revert();
            }
        };
    }

    /**
     * Each target node is judged by the scale types of its neighbors of the source types, not by
     * its own scale information.
     */
    public static List<Condition> createConditions(Root root, ModelType target, ModelType... source) {
        return root.getNodesOfTypes(target).stream()
                .map(node -> ConditionFactory.create(node, resolveCommonScaleType(node, source)))
                .collect(Collectors.toList());
    }

    /**
    * Resolves the unified {@link ScaleType} based on the types of ScaleType of the neighbor nodes
     * <ul>
     *     <li>If there is only one neighbor and the scale is {@link ScaleType#BINARY}, then {@link ScaleType#BINARY} is selected</li>
     *     <li> If there is only one neighbor and the scale is other than {@link ScaleType#BINARY}, then that scale type is selected</li>
     *     <li> If there are more than one, but one single common scale type other than {@link ScaleType#BINARY}, then it is used</li>
     *     <li> If there are more than one and the single common scale type is {@link ScaleType#BINARY}, {@link ScaleType#METRIC} is applied</li>
     *     <li> If there are more than one, but more than one scale type, {@link ScaleType#MIXED} is applied</li>
     *     <li> If there is no scale information, {@link ScaleType#NONE} is applied</li>
     * </ul>
     *
     * @param node                 the node which the {@link ScaleType} is requested
     * @param neighborNodesOfTypes types of the neighbor nodes to find
     * @return the scale type the node should be handled with
     */
    private static ScaleType resolveCommonScaleType(Node node, ModelType... neighborNodesOfTypes) {
        final List<Node> neighbors = node.getNeighborsOfTypes(true, neighborNodesOfTypes);
        final Set<ScaleType> types = neighbors.stream()
                .map(Node::getIndicatorDetails)
                .filter(Objects::nonNull)
                .map(IndicatorDetails::getScaleInformation)
                .filter(Objects::nonNull)
                .map(ScaleInformation::getType)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The set collapses repeated scale types, so two BINARY neighbors give one entry. A
        // neighbor without scale details adds nothing to the set but still counts in
        // neighbors.size() below.
        return switch (types.size()) {
            case 0 -> ScaleType.NONE;
            case 1 -> {
                // neighbors.size() counts every neighbor found, including those dropped by the
                // null filters, so one BINARY neighbor plus one without scale information yields
                // METRIC.
                final ScaleType scaleType = types.iterator().next();
                //binary is only kept if there is exactly one neighbor, otherwise it is treated as metric
                yield scaleType == ScaleType.BINARY ? neighbors.size() == 1 ? ScaleType.BINARY : ScaleType.METRIC : scaleType;
            }
            // Any two distinct types, such as BINARY and METRIC, give MIXED whatever the neighbor
            // count.
            default -> ScaleType.MIXED;
        };
    }

    /**
     * Creates a new Condition for each node of the given {@link ModelType}s, using the node's own scale type.
     *
     * @param node  the root containing the nodes
     * @param types types of nodes to find
     * @return List of conditions for all nodes
     */
    public static List<Condition> createConditions(Root node, ModelType... types) {
        return node.getNodesOfTypes(types)
                .stream()
                .map(n -> ConditionFactory.create(n, resolveType(n)))
                .collect(Collectors.toList());
    }

    private static ScaleType resolveType(Node node) {
        final IndicatorDetails indicator = node.getIndicatorDetails();
        if (indicator != null) {
            final ScaleInformation information = indicator.getScaleInformation();
            if (information != null) {
                return information.getType();
            }
        }
        // Missing indicator details or scale information yield null here, not NONE as in
        // resolveCommonScaleType.
        return null;
    }

}
