package com.solrirel.api.matrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.simpleframework.xml.core.Persister;

class PersistableMatrixTest {

	@Test
	void xmlRoundTrip() throws Exception {
		Matrix<String, String> matrix = new Matrix<>(List.of("x1", "x2"), List.of("x1", "x2"), new double[] { 1, 0.3, 0.3, 1 });
		StringWriter xml = new StringWriter();
		new Persister().write(matrix.toPersistable(), xml);

		PersistableMatrix read = new Persister().read(PersistableMatrix.class, xml.toString());
		assertEquals(0.3, read.get("x2", "x1"));
		assertEquals(Double.NaN, read.get("x3", "x1"));
		HeaderMatrix<String, String, Double> back = read.toMatrix();
		assertEquals(matrix, back);
		assertEquals(List.of("x1", "x2"), back.getRowHeaders());
		assertArrayEquals(new String[] { "x1", "x2" }, read.transpose().getRowHeaders());
		assertArrayEquals(new double[] { 0.3, 1 }, read.getRowsAt(List.of("x2")).getValues());
	}
}
