package com.solrirel.math.matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The measurement model: indicators (rows) by constructs (columns). A cell holds REFLECTIVE when
 * the construct points at the indicator, FORMATIVE when the indicator points at the construct, 0
 * when they are not connected.
 */
public class IndicatorMatrix<R, C> extends BaseMatrix<R, C> {

	public static final int REFLECTIVE = 1;
	public static final int FORMATIVE = 2;

	public IndicatorMatrix(List<R> indicators, List<C> constructs) {
		super(indicators, constructs);
	}

	private IndicatorMatrix(List<R> indicators, List<C> constructs, int[] values) {
		super(indicators, constructs, values);
	}

	public void connect(R indicator, C construct, boolean reflective) {
		setEdgeValue(indicator, construct, reflective ? REFLECTIVE : FORMATIVE);
	}

	public boolean isConnected(R indicator, C construct) {
		return valueAt(indicator, construct) != 0;
	}

	public boolean isConnected(int row, int column) {
		return get(row, column) != 0;
	}

	/** The indicator forms the construct (formative relation). */
	public boolean isWeighted(int row, int column) {
		return get(row, column) == FORMATIVE;
	}

	/** Rows of the construct's indicators, in row order. */
	public int[] getIndicatorIndices(int column) {
		return IntStream.range(0, rows()).filter(row -> get(row, column) != 0).toArray();
	}

	public int[] rowIndicesOfColumn(int column) {
		return getIndicatorIndices(column);
	}

	public int countColumnEntries(int column) {
		return inDegree(column);
	}

	public int[] getReflectiveIndices(int column) {
		return IntStream.range(0, rows()).filter(row -> get(row, column) == REFLECTIVE).toArray();
	}

	public int getIndicatorCount(int column) {
		return inDegree(column);
	}

	public List<R> indicatorsOf(C construct) {
		return IntStream.of(getIndicatorIndices(getColumnIndex(construct))).mapToObj(this::getRowHeader)
				.collect(Collectors.toList());
	}

	/** Columns of the constructs the indicator belongs to. */
	public int[] columnIndicesOfRow(int row) {
		return IntStream.range(0, columns()).filter(column -> get(row, column) != 0).toArray();
	}

	/** 1 where an indicator belongs to a construct, else 0. */
	public Matrix<R, C> getIndicatorMatrix() {
		Matrix<R, C> mask = new Matrix<>(getRowHeaders(), getColumnHeaders());
		for (int column = 0; column < columns(); column++) {
			for (int row : getIndicatorIndices(column)) {
				mask.set(row, column, 1);
			}
		}
		return mask;
	}

	/** A copy with the given indicators and constructs added after the present ones. */
	public IndicatorMatrix<R, C> extend(List<R> indicators, List<C> constructs) {
		List<R> rows = new ArrayList<>(getRowHeaders());
		rows.addAll(indicators);
		List<C> columns = new ArrayList<>(getColumnHeaders());
		columns.addAll(constructs);
		IndicatorMatrix<R, C> result = new IndicatorMatrix<>(rows, columns);
		for (int column = 0; column < columns(); column++) {
			for (int row = 0; row < rows(); row++) {
				result.setEdge(row, column, get(row, column));
			}
		}
		return result;
	}

	@Override
	public IndicatorMatrix<R, C> copy() {
		return new IndicatorMatrix<>(getRowHeaders(), getColumnHeaders(), getLayout().clone());
	}

	@Override
	public HeaderMatrix<String, String, Integer> toHeaderMatrix() {
		List<String> rows = CollectionUtils.emptyIfNull(getRowHeaders()).stream().map(ElementLabels::toLabel)
				.collect(Collectors.toList());
		List<String> columns = CollectionUtils.emptyIfNull(getColumnHeaders()).stream().map(ElementLabels::toLabel)
				.collect(Collectors.toList());
		IndicatorMatrix<String, String> result = new IndicatorMatrix<>(rows, columns, getLayout().clone());
		result.setNameKey(getNameKey());
		result.setLeftCornerDescription(getLeftCornerDescription());
		return result;
	}
}
