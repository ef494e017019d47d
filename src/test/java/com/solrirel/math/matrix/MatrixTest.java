package com.solrirel.math.matrix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.WeightMode;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class MatrixTest {

	private static final double EPS = 1e-9;

	/** [[1, 2, 3], [4, 5, 6]], stored column by column. */
	private static Matrix<String, String> a() {
		return new Matrix<>(List.of("r1", "r2"), List.of("a", "b", "c"), new double[] { 1, 4, 2, 5, 3, 6 });
	}

	@Test
	void productTransposeAndElementWiseMultiply() {
		Matrix<String, String> v = new Matrix<>(List.of("a", "b", "c"), List.of("v"), new double[] { 1, 0, -1 });
		Matrix<String, String> product = a().matrixProduct(v);
		assertArrayEquals(new double[] { -2, -2 }, product.getData(), EPS);
		assertEquals(List.of("r1", "r2"), product.getRowHeaders());
		assertEquals(List.of("v"), product.getColumnHeaders());

		Matrix<String, String> t = a().transpose();
		assertEquals(3, t.rows());
		assertEquals(6, t.get(2, 1), EPS);
		assertEquals(2, t.getAt("b", "r1"), EPS);

		assertArrayEquals(new double[] { 1, 16, 4, 25, 9, 36 }, a().multiply(a(), AnalysisOptions.DEFAULT).getData(), EPS);
	}

	@Test
	void inverseAndDeterminants() {
		Matrix<String, String> m = new Matrix<>(List.of("x", "y"), List.of("x", "y"), new double[] { 4, 2, 7, 6 });
		assertEquals(10, m.determinant(), EPS);
		assertEquals(Math.log(10), m.logDeterminant(), EPS);
		// collinear columns: |det| = 0
		assertEquals(Double.NEGATIVE_INFINITY, new Matrix<>(List.of("x", "y"), List.of("x", "y"), new double[] { 1, 2, 2, 4 }).logDeterminant());
		Matrix<String, String> inverse = m.inverse();
		assertArrayEquals(new double[] { 0.6, -0.2, -0.7, 0.4 }, inverse.getData(), EPS);
		assertArrayEquals(new double[] { 1, 0, 0, 1 }, m.matrixProduct(inverse).getData(), EPS);
	}

	@Test
	void subMatricesAndZeroedRowsAndColumns() {
		Matrix<String, String> columns = a().subMatrixByColumns(new int[] { 2, 0 });
		assertEquals(List.of("c", "a"), columns.getColumnHeaders());
		assertArrayEquals(new double[] { 3, 6, 1, 4 }, columns.getData(), EPS);
		assertArrayEquals(new double[] { 4, 5, 6 }, a().subMatrixByRows(List.of("r2")).getData(), EPS);
		assertEquals(2, a().subMatrix(new int[] { 1 }, new int[] { 0 }).get(0, 0), EPS);
		assertArrayEquals(new double[] { 1, 4 }, a().getColumnValues("a"), EPS);
		assertArrayEquals(new double[] { 4, 5, 6 }, a().getRowValues("r2"), EPS);

		assertArrayEquals(new double[] { 0, 4, 0, 5, 0, 6 }, a().withRowZeroed(0).getData(), EPS);
		assertArrayEquals(new double[] { 1, 4, 0, 0, 3, 6 }, a().withColumnZeroed(1).getData(), EPS);
	}

	@Test
	void appendedRowsAndColumnsKeepTheLayout() {
		Matrix<String, String> wider = a().withColumn("d", new double[] { 7, 8 });
		assertEquals(List.of("a", "b", "c", "d"), wider.getColumnHeaders());
		assertEquals(8, wider.getAt("r2", "d"), EPS);
		Matrix<String, String> longer = a().withRow("r3", new double[] { 7, 8, 9 });
		assertEquals(9, longer.getAt("r3", "c"), EPS);
		assertEquals(5, longer.getAt("r2", "b"), EPS);
	}

	@Test
	void columnStatistics() {
		Matrix<String, String> data = new Matrix<>(4, List.of("x", "y"), new double[] { 1, 2, 3, 4, 2, 4, 5, 9 });
		Matrix<String, String> cov = data.covarianceMatrix();
		assertArrayEquals(new double[] { 5 / 3.0, 11 / 3.0, 11 / 3.0, 26 / 3.0 }, cov.getData(), EPS);
		assertEquals(11 / Math.sqrt(130), data.correlationMatrix().getAt("x", "y"), EPS);

		double sd = Math.sqrt(1.25);
		assertArrayEquals(new double[] { -1.5 / sd, -0.5 / sd, 0.5 / sd, 1.5 / sd }, data.statistics(true, true, false).getColumnValues("x"), EPS);
		assertArrayEquals(new double[] { -3, -1, 0, 4 }, data.statistics(true, false, false).getColumnValues("y"), EPS);
	}

	@Test
	void pairwiseCorrelationsStayWithinOne() {
		Matrix<String, String> data = new Matrix<>(5, List.of("x", "y"), new double[] { 1, 2, 3, 4, -99, 2, 4, 5, 9, 7 });
		for (WeightMode mode : List.of(WeightMode.PAIRWISE, WeightMode.PAIRWISE_WEIGHTED)) {
			AnalysisOptions options = new AnalysisOptions(-99.0, new double[] { 1, 1, 1, 1, 1 }, mode);
			assertEquals(11 / Math.sqrt(130), data.correlationMatrix(options).getAt("x", "y"), EPS, mode.name());
		}
	}

	@Test
	void cellStylesHiddenWins() {
		Matrix<String, String> m = a();
		m.evaluate((row, column, value, matrix) -> (Double) value > 4 ? SignificanceResult.GOOD : null);
		assertEquals(SignificanceResult.GOOD, m.getCellStyleAt(1, 2).getSignificance());
		assertTrue(m.getCellStyleAt(0, 0) == m.getCellStyleAt(0, 1));
		m.setSignificance(new IndexPair(1, 2), SignificanceResult.HIDDEN);
		assertTrue(m.getCellStyleAt(1, 2).isHidden());
		assertEquals(3, m.copy().getCellStyles().size());
	}

	@Test
	void reportCopiesAndRExport() {
		assertEquals("matrix(c(\r\n1.0, 2.0, 3.0, \r\n4.0, 5.0, 6.0\r\n), byrow=TRUE, nrow=2, ncol=3)", a().toRMatrix());

		HeaderGridMatrix<Integer, String> grid = new HeaderGridMatrix<>(List.of(1, 2), List.of("mode"));
		grid.setValue(2, "mode", "B");
		HeaderMatrix<String, String, String> copy = grid.copy();
		assertEquals(List.of("1", "2"), copy.getRowHeaders());
		assertEquals("B", copy.getValueAt(1, 0));
		assertFalse(new Matrix<String, String>(2, 2).copy().hasRowHeaders());
	}
}
