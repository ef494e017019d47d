package com.solrirel.math.matrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RelationMatrixTest {

	/** Paths X → Y → Z: cell (X, Y) = 1 for the path from X to Y. */
	private static RelationMatrix<String> chain() {
		RelationMatrix<String> m = new RelationMatrix<>(List.of("X", "Y", "Z"));
		m.addEdge("X", "Y");
		m.addEdge("Y", "Z");
		return m;
	}

	@Test
	void reachability() {
		RelationMatrix<String> m = chain();
		assertEquals(List.of("X"), m.directPredecessors("Y"));
		assertEquals(List.of("Y", "X"), m.allPredecessors("Z"));
		assertEquals(List.of(), m.allPredecessors("X"));
		assertArrayEquals(new double[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 }, m.toReachMatrix().getData());
		assertArrayEquals(new int[] { 0 }, m.minimalIndices());
		assertArrayEquals(new int[] { 1 }, m.indicesRelatedTo(2));

		m.addEdge("Z", "X");
		assertEquals(List.of("Z", "Y", "X"), m.allPredecessors("X"));
	}

	@Test
	void topologicalOrderPutsCausesFirst() {
		assertEquals(List.of("X", "Y", "Z"), chain().topologicalSort());
		RelationMatrix<String> m = new RelationMatrix<>(List.of("Z", "Y", "X"));
		m.addEdge("X", "Y");
		m.addEdge("Y", "Z");
		m.addEdge("X", "Z");
		assertEquals(List.of("X", "Y", "Z"), m.topologicalSort());
	}

	@Test
	void restrictExtendAndCopy() {
		RelationMatrix<String> rest = chain().restrictTo("X");
		assertEquals(List.of("Y", "Z"), rest.getRowHeaders());
		assertEquals(1, rest.valueAt("Y", "Z"));
		assertEquals(0, chain().restrictTo("X").restrictTo("Y").restrictTo("Z").rows());

		RelationMatrix<String> extended = chain().extend("W");
		assertEquals(4, extended.columns());
		assertEquals(1, extended.valueAt("Y", "Z"));
		assertEquals(chain(), chain().copy());
		assertEquals(chain().hashCode(), chain().copy().hashCode());
		assertEquals(1, chain().toHeaderMatrix().getValueAt(0, 1));
	}
}
