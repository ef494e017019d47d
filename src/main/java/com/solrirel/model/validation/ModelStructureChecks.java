package com.solrirel.model.validation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks of the structural model every editor type shares: with more than one construct, each
 * construct is connected to another one, and all constructs form one graph.
 */
public class ModelStructureChecks {

	public void validate(Root model) {
		List<Node> constructs = model.getNodesWithCharacteristic(NodeCharacteristic.LV);
		if (constructs.size() < 2) {
			return;
		}
		List<Set<Node>> parts = new ArrayList<>();
		Set<Node> seen = new HashSet<>();
		for (Node construct : constructs) {
			if (seen.add(construct)) {
				Set<Node> part = component(construct, constructs);
				seen.addAll(part);
				parts.add(part);
			}
		}
		parts.sort(Comparator.comparingInt((Set<Node> p) -> p.size()).reversed());
		for (Set<Node> part : parts) {
			if (part.size() == 1) {
				AbstractModelValidator.mark(part.iterator().next(),
						Messages.PathModelEditor_this_latent_variable_is_not_connected_to_other_latent_variables);
			} else if (part != parts.get(0)) {
				part.forEach(n -> AbstractModelValidator.mark(n, Messages.PathModelEditor_this_variable_is_part_of_an_incoherent_graph));
			}
		}
	}

	/**
	 * The constructs reachable from the start along connections between constructs (paths and
	 * correlations), and between a path and the constructs pointing at it (moderators, effects).
	 */
	private static Set<Node> component(Node start, List<Node> constructs) {
		Set<Node> part = new HashSet<>();
		Deque<Node> todo = new ArrayDeque<>(List.of(start));
		while (!todo.isEmpty()) {
			Node node = todo.pop();
			if (!part.add(node)) {
				continue;
			}
			new ArrayList<>(node.connectionsSet()).forEach(c -> {
				Node other = c.getSource() == node ? c.getTarget() : c.getSource();
				List<Node> ends = new ArrayList<>();
				if (other.getModelType() == ModelType.DONGLE) {
					ends.add(other.getDongleConnection().getSource());
					ends.add(other.getDongleConnection().getTarget());
				} else {
					ends.add(other);
				}
				c.getLabelNode().streamIncomingConnections(true).forEach(e -> ends.add(e.getSource()));
				ends.stream().filter(constructs::contains).forEach(todo::push);
			});
		}
		return part;
	}
}
