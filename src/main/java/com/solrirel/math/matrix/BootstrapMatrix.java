package com.solrirel.math.matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * The estimates of one result matrix in every bootstrap sample (a sample that could not be
 * estimated stays empty) and, for BCa intervals, in every leave-one-case-out (jackknife) run.
 */
public class BootstrapMatrix<R, C> {

	private final List<R> rowHeaders;
	private final List<C> columnHeaders;
	private final Matrix<R, C>[] samples;
	private Matrix<R, C>[] jackknife;

	public BootstrapMatrix(Matrix<R, C> shape, int sampleCount) {
		this(shape.getRowHeaders(), shape.getColumnHeaders(), sampleCount);
	}

	@SuppressWarnings("unchecked")
	public BootstrapMatrix(List<R> rowHeaders, List<C> columnHeaders, int sampleCount) {
		this.rowHeaders = rowHeaders;
		this.columnHeaders = columnHeaders;
		this.samples = new Matrix[sampleCount];
	}

	public void setSample(Matrix<R, C> sample, int index) {
		samples[index] = sample;
	}

	@SuppressWarnings("unchecked")
	public void setJackknife(Matrix<R, C> estimate, int leftOutCase, int caseCount) {
		if (jackknife == null) {
			jackknife = new Matrix[caseCount];
		}
		jackknife[leftOutCase] = estimate;
	}

	public List<R> getRowHeaders() {
		return rowHeaders;
	}

	public List<C> getColumnHeaders() {
		return columnHeaders;
	}

	public int rows() {
		return rowHeaders.size();
	}

	public int columns() {
		return columnHeaders.size();
	}

	/** The estimated samples' values, one array per sample in the cell order of Matrix.getData(). */
	public double[][] getSampleValues() {
		return Arrays.stream(samples).filter(Objects::nonNull).map(Matrix::getData).toArray(double[][]::new);
	}

	/** One cell over the estimated samples. */
	public double[] values(int row, int column) {
		return Arrays.stream(samples).filter(Objects::nonNull).mapToDouble(m -> m.get(row, column)).toArray();
	}

	/** One cell over the jackknife runs; null when none were made. */
	public double[] jackknifeValues(int row, int column) {
		return jackknife == null ? null
				: Arrays.stream(jackknife).filter(Objects::nonNull).mapToDouble(m -> m.get(row, column)).toArray();
	}

	/** The parameter a cell stands for: the row of a vector, otherwise row -> column (row: column for a condition). */
	public String label(int row, int column) {
		if (columns() == 1) {
			return String.valueOf(rowHeaders.get(row));
		}
		String separator = rowHeaders.get(row) instanceof String && !(columnHeaders.get(column) instanceof String) ? ": " : " -> ";
		return rowHeaders.get(row) + separator + columnHeaders.get(column);
	}

	/** Samples x parameters, for the given cells (all when null). */
	public Matrix<String, String> toTable(List<IndexPair> cells) {
		List<IndexPair> positions = cells != null ? cells : allCells();
		List<Matrix<R, C>> estimated = Arrays.stream(samples).filter(Objects::nonNull).toList();
		Matrix<String, String> table = new Matrix<>(IntStream.range(0, estimated.size()).mapToObj(i -> "Sample " + i).toList(),
				positions.stream().map(p -> label(p.getRow(), p.getColumn())).toList());
		for (int b = 0; b < estimated.size(); b++) {
			for (int k = 0; k < positions.size(); k++) {
				table.set(b, k, estimated.get(b).get(positions.get(k).getRow(), positions.get(k).getColumn()));
			}
		}
		return table;
	}

	public List<IndexPair> allCells() {
		List<IndexPair> cells = new ArrayList<>();
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				cells.add(new IndexPair(i, j));
			}
		}
		return cells;
	}
}
