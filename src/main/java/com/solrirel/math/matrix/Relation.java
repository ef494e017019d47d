package com.solrirel.math.matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The layout of a matrix: its cells R × C and their optional headers. A side without headers holds
 * null headers, so its header list still has one entry per row or column.
 */
public class Relation<R, C> {

	private final List<R> rowHeaders;
	private final List<C> columnHeaders;

	public Relation(List<R> rowHeaders, List<C> columnHeaders) {
		this.rowHeaders = Collections.unmodifiableList(new ArrayList<>(rowHeaders));
		this.columnHeaders = Collections.unmodifiableList(new ArrayList<>(columnHeaders));
	}

	public Relation(int rowCount, int columnCount) {
		this(Collections.nCopies(rowCount, null), Collections.nCopies(columnCount, null));
	}

	public Relation(int rowCount, List<C> columnHeaders) {
		this(Collections.nCopies(rowCount, null), columnHeaders);
	}

	public Relation(List<R> rowHeaders, int columnCount) {
		this(rowHeaders, Collections.nCopies(columnCount, null));
	}

	public int rowCount() {
		return rowHeaders.size();
	}

	public int columnCount() {
		return columnHeaders.size();
	}

	public List<R> getRowHeaders() {
		return rowHeaders;
	}

	public List<C> getColumnHeaders() {
		return columnHeaders;
	}

	/**
	 * Returns null when the rows have no headers.
	 */
	public R getRowHeader(int row) {
		return rowHeaders.get(row);
	}

	public C getColumnHeader(int column) {
		return columnHeaders.get(column);
	}

	/**
	 * Returns -1 when the header is not found.
	 */
	public int getRowIndex(R rowHeader) {
		return rowHeaders.indexOf(rowHeader);
	}

	public int getColumnIndex(C columnHeader) {
		return columnHeaders.indexOf(columnHeader);
	}

	public int[] rowIndexes(List<R> headers) {
		return headers.stream().mapToInt(this::getRowIndex).toArray();
	}

	public int[] columnIndexes(List<C> headers) {
		return headers.stream().mapToInt(this::getColumnIndex).toArray();
	}

	/**
	 * The layout of the given rows and columns, in the given order.
	 */
	public Relation<R, C> subRelation(int[] rows, int[] columns) {
		return new Relation<>(pick(rowHeaders, rows), pick(columnHeaders, columns));
	}

	public Relation<R, C> subRows(int[] rows) {
		return subRelation(rows, IntStream.range(0, columnCount()).toArray());
	}

	public Relation<R, C> subColumns(int[] columns) {
		return subRelation(IntStream.range(0, rowCount()).toArray(), columns);
	}

	/**
	 * This layout with count more columns named by headers (null headers when headers has another
	 * size).
	 */
	public Relation<R, C> ofColumns(List<C> headers, int count) {
		return new Relation<>(rowHeaders, append(columnHeaders, headers, count));
	}

	public Relation<R, C> ofRows(List<R> headers, int count) {
		return new Relation<>(append(rowHeaders, headers, count), columnHeaders);
	}

	public Relation<R, C> copy() {
		return new Relation<>(rowHeaders, columnHeaders);
	}

	public Relation<C, R> transpose() {
		return new Relation<>(columnHeaders, rowHeaders);
	}

	/**
	 * The elements of a square relation: its row headers.
	 */
	public List<R> getElements() {
		return rowHeaders;
	}

	public int size() {
		return rowCount();
	}

	public int indexOf(R element) {
		return getRowIndex(element);
	}

	/**
	 * The square layout left when element index is taken out.
	 */
	public Relation<R, C> without(int index) {
		int[] others = IntStream.range(0, rowCount()).filter(i -> i != index).toArray();
		return subRelation(others, others);
	}

	/**
	 * Every cell position, row by row.
	 */
	public List<IndexPair> getPairs() {
		List<IndexPair> pairs = new ArrayList<>();
		for (int i = 0; i < rowCount(); i++) {
			for (int j = 0; j < columnCount(); j++) {
				pairs.add(new IndexPair(i, j));
			}
		}
		return pairs;
	}

	private static <T> List<T> pick(List<T> headers, int[] indexes) {
		List<T> picked = new ArrayList<>();
		for (int i : indexes) {
			picked.add(headers.get(i));
		}
		return picked;
	}

	private static <T> List<T> append(List<T> headers, List<T> more, int count) {
		List<T> all = new ArrayList<>(headers);
		all.addAll(more != null && more.size() == count ? more : Collections.nCopies(count, null));
		return all;
	}
}
