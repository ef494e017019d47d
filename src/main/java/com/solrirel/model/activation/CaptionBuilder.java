package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

/**
 * Captions of nodes that stand for a relation rather than a variable.
 */
public final class CaptionBuilder {
	private CaptionBuilder() {
	}

	/**
	 * "from -> to": from is the counterpart variable; to is the neighbour, or the target of the
	 * connection when the neighbour is a connection's dongle.
	 */
	public static String buildCaption(Node counterpart, Node neighbor) {
		Node to = neighbor.getModelType() == ModelType.DONGLE ? neighbor.getDongleConnection().getTarget() : neighbor;
		return counterpart.getCaption() + " -> " + to.getCaption();
	}
}
