package com.solrirel.math.matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The bootstrap samples of one result matrix (rows R x columns C): one row per cell ("row -> column",
 * column-major order as the result matrix stores its cells), one column per sample. It keeps the
 * original estimates when it is made from them, and which samples were stored.
 */
public class SampleMatrix<R, C> extends Matrix<String, String> {

	private final List<R> cellRows;
	private final List<C> cellColumns;
	private final Matrix<R, C> original;
	private final boolean[] stored;

	public SampleMatrix(Matrix<R, C> original, int samples) {
		this(original.getRowHeaders(), original.getColumnHeaders(), samples, original);
	}

	public SampleMatrix(List<R> rows, List<C> columns, int samples) {
		this(rows, columns, samples, null);
	}

	private SampleMatrix(List<R> rows, List<C> columns, int samples, Matrix<R, C> original) {
		super(cellLabels(rows, columns), IntStream.range(0, samples).mapToObj(Integer::toString).toList());
		this.cellRows = rows;
		this.cellColumns = columns;
		this.original = original;
		this.stored = new boolean[samples];
	}

	private static <R, C> List<String> cellLabels(List<R> rows, List<C> columns) {
		List<String> labels = new ArrayList<>();
		for (C column : columns) {
			for (R row : rows) {
				labels.add(ElementLabels.toLabel(row) + " -> " + ElementLabels.toLabel(column));
			}
		}
		return labels;
	}

	/** Stores one sample's result matrix (same headers) as column index. */
	public synchronized void putSample(Matrix<?, ?> sample, int index) {
		setColumn(index, sample.getData());
		stored[index] = true;
	}

	/** putSample, as CB-SEM bootstrapping names it. */
	public void setSample(Matrix<?, ?> sample, int index) {
		putSample(sample, index);
	}

	/** The same matrix: samples that failed were never stored, so the statistics leave them out already. */
	public SampleMatrix<R, C> removeSamples(java.util.Set<Integer> failed) {
		return this;
	}

	/** The original estimates, or null when made from headers only. */
	public Matrix<R, C> getOriginal() {
		return original;
	}

	public List<R> getCellRows() {
		return cellRows;
	}

	public List<C> getCellColumns() {
		return cellColumns;
	}

	/** The stored samples (rows) x cells. */
	@Override
	public Matrix<String, String> transpose() {
		int[] samples = IntStream.range(0, columns()).filter(s -> stored[s]).toArray();
		// subMatrixByColumns gives a plain Matrix, whose transpose is Matrix's own.
		return subMatrixByColumns(samples).transpose();
	}

	/** The stored samples' values of one cell. */
	public double[] storedValues(int cell) {
		return IntStream.range(0, columns()).filter(s -> stored[s]).mapToDouble(s -> get(cell, s)).toArray();
	}
}
