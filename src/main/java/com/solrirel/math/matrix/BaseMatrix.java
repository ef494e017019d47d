package com.solrirel.math.matrix;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.floatinglicense.CellStyle;
import com.solrirel.math.matrix.floatinglicense.MatrixLayout;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;
import com.solrirel.math.utils.ListChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * An integer matrix with the layout of {@link Matrix} (headers in a {@link Relation}, values
 * column by column). Cell (r, c) holds the weight of the edge between r and c.
 */
public abstract class BaseMatrix<R, C> implements HeaderMatrix, Cloneable {

	protected Relation<R, C> layout;
	private final int[] values;
	private ITranslationKey nameKey = Messages.ReportEditor_matrix;
	private String leftCornerDescription;
	private List<MatrixLayout> cellStyles = new ArrayList<>();

	protected BaseMatrix(Relation<R, C> layout, int[] values) {
		assert values.length == layout.rowCount() * layout.columnCount();
		this.layout = layout;
		this.values = values;
	}

	protected BaseMatrix(Relation<R, C> layout) {
		this(layout, new int[layout.rowCount() * layout.columnCount()]);
	}

	protected BaseMatrix(int rows, int columns) {
		this(new Relation<>(rows, columns));
	}

	protected BaseMatrix(int rows, int columns, int[] values) {
		this(new Relation<>(rows, columns), values);
	}

	protected BaseMatrix(List<R> rowHeaders, List<C> columnHeaders) {
		this(new Relation<>(rowHeaders, columnHeaders));
	}

	protected BaseMatrix(List<R> rowHeaders, List<C> columnHeaders, int[] values) {
		this(new Relation<>(rowHeaders, columnHeaders), values);
	}

	public abstract HeaderMatrix<String, String, Integer> toHeaderMatrix();

	@Override
	public int rows() {
		return layout.rowCount();
	}

	@Override
	public int columns() {
		return layout.columnCount();
	}

	public int get(int row, int column) {
		return values[column * rows() + row];
	}

	public int valueAt(R row, C column) {
		return get(layout.getRowIndex(row), layout.getColumnIndex(column));
	}

	public void setEdge(int row, int column, int value) {
		values[column * rows() + row] = value;
	}

	public void setEdgeValue(R row, C column, int value) {
		setEdge(layout.getRowIndex(row), layout.getColumnIndex(column), value);
	}

	/**
	 * The number of nonzero cells in the column.
	 */
	public int inDegree(int column) {
		int count = 0;
		for (int i = 0; i < rows(); i++) {
			if (get(i, column) != 0) count++;
		}
		return count;
	}

	/**
	 * Returns the backing value array, not a copy.
	 */
	public int[] getLayout() {
		return values;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return get(row, column);
	}

	@Override
	public R getRowHeader(int row) {
		return layout.getRowHeader(row);
	}

	@Override
	public List<R> getRowHeaders() {
		return layout.getRowHeaders();
	}

	@Override
	public int getRowIndex(Object rowHeader) {
		return layout.getRowIndex((R) rowHeader);
	}

	@Override
	public C getColumnHeader(int column) {
		return layout.getColumnHeader(column);
	}

	@Override
	public List<C> getColumnHeaders() {
		return layout.getColumnHeaders();
	}

	@Override
	public int getColumnIndex(Object columnHeader) {
		return layout.getColumnIndex((C) columnHeader);
	}

	@Override
	public boolean hasRowHeaders() {
		return ListChecks.hasItems(getRowHeaders());
	}

	@Override
	public boolean hasColumnHeaders() {
		return ListChecks.hasItems(getColumnHeaders());
	}

	@Override
	public ITranslationKey getNameKey() {
		return nameKey;
	}

	@Override
	public void setNameKey(ITranslationKey nameKey) {
		this.nameKey = nameKey;
	}

	@Override
	public String getLeftCornerDescription() {
		return leftCornerDescription != null ? leftCornerDescription : "";
	}

	public void setLeftCornerDescription(String leftCornerDescription) {
		this.leftCornerDescription = leftCornerDescription;
	}

	@Override
	public void setSignificance(int row, int column, SignificanceResult significance) {
		cellStyles.add(new MatrixLayout(row, column, significance));
	}

	@Override
	public List<MatrixLayout> getCellStyles() {
		return cellStyles;
	}

	public void setCellStyles(List<MatrixLayout> cellStyles) {
		this.cellStyles = new ArrayList<>(cellStyles);
	}

	@Override
	public void addCellStyles(List cellStyles) {
		this.cellStyles.addAll(cellStyles);
	}

	/**
	 * A HIDDEN style wins; otherwise the first style set for the cell is used.
	 */
	@Override
	public CellStyle getCellStyleAt(int row, int column) {
		List<SignificanceResult> results = cellStyles.stream().filter(s -> s.getRow() == row && s.getColumn() == column)
				.map(MatrixLayout::getSignificance).toList();
		if (results.isEmpty()) return CellStyle.empty();
		if (results.stream().anyMatch(r -> r.getVisibility() == SignificanceResult.Visibility.HIDDEN)) return CellStyle.hidden();
		return CellStyle.of(results.get(0));
	}
}
