/*
 * Keeps a dense grid of doubles in one flat array, column by column, paired with a Relation that
 * holds the row and column counts and any header lists. Cells are read and written by index, by
 * header or by IndexPair, and header lookups go through the Relation before reaching indexOf.
 * Sub-matrix, append, transpose and zeroing methods build a new array in the same column-major
 * order and wrap it with a matching Relation. Fill, set and replace methods change this matrix in
 * place. Statistics and arithmetic delegate to EffectStats, MatrixOps and ArithmeticOps, and
 * per-cell significance hints resolve into a CellStyle on request.
 */
package com.solrirel.math.matrix;

import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.utils.ArithmeticOps;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.utils.ListChecks;
import com.solrirel.math.utils.MatrixOps;
import com.solrirel.math.licensing.ToleranceComparer;
import com.solrirel.math.utils.Transforms;
import com.solrirel.math.matrix.floatinglicense.CellStyle;
import com.solrirel.math.matrix.floatinglicense.MatrixLayout;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;

public class Matrix<R,C> implements HeaderMatrix, Cloneable{
	/**
	 * Cell (row, column) lives at column * rows() + row, so the length must equal rows() times
	 * columns() for every index calculation to reach the right cell.
	 */
	private double[] data;

	/**
	 * Every dimension and header query reads this, so data must always have the shape this layout
	 * describes.
	 */
	private Relation<R,C> layout;

	/**
	 * setName wraps a plain string as an untranslated key.
	 */
	private ITranslationKey name = Messages.ReportEditor_matrix;
	private String leftCornerDescription; // Description for left corner


	/**
	 * Entries stay in the order they were added, and one cell may hold several entries;
	 * getCellStyleAt decides which one wins.
	 */
	private List<MatrixLayout> cellHints = new ArrayList<>();

	/**
	 * Keeps the given array as the backing store without copying it.
	 */
	private Matrix(Relation<R, C> layout, double[] data) {
		this.layout = layout;
		this.data = data;
	}
	
	/**
	 * Allocates a zero-filled array of rowCount times columnCount cells.
	 */
	private Matrix(Relation<R, C> layout) {
		this(layout, new double[layout.rowCount()*layout.columnCount()]);
	}

	/**
	 * The row count comes from integer division, so 6 values with 3 columns give 2 rows. A column
	 * count of zero throws ArithmeticException before the assertion is reached, and the length
	 * check runs only when assertions are enabled.
	 */
	public Matrix(double[] data, int columns) {
		this(data.length/columns, columns, data);
		assert data.length % columns ==0;
	}
	
	/**
	 * The header count is the column count, so an empty header list makes the division throw
	 * ArithmeticException.
	 */
	public Matrix(double[] data, List<C> columns) {
		this(data.length/columns.size(), columns, data);
		assert data.length % columns.size() ==0;
	}
	
	public Matrix(int rows, int columns) {
		this(new Relation<>(rows, columns));
	}

	public Matrix(int rows, int columns, double defaultValue) {
		this(new Relation<>(rows, columns));
		Arrays.fill(data, defaultValue);
	}

	public Matrix(List<R> rowNames, List<C> columnNames, double defaultValue) {
		this(new Relation<>(rowNames, columnNames));
		Arrays.fill(data, defaultValue);
	}
	
	public Matrix(int rows, List<C> columnNames) {
		this(new Relation<>(rows, columnNames));
	}

	public Matrix(int rows, List<C> columnNames, double defaultValue) {
		this(new Relation<>(rows, columnNames));
		Arrays.fill(data, defaultValue);
	}

	
	public Matrix(List<R> rowNames, int columns) {
		this(new Relation<>(rowNames, columns));
	}

	public Matrix(List<R> rowNames, List<C> columnNames) {
		this(new Relation<>(rowNames, columnNames));
	}

	/**
	 * The delegated constructor allocates a zeroed array, which the given one then replaces. The
	 * given array is kept as is, and its length is not checked; the next three constructors take
	 * data the same way.
	 */
	public Matrix(List<R> rowNames, List<C> columnNames, double[] data) {
		this(new Relation<>(rowNames, columnNames));
		this.data = data;
	}

	public Matrix(List<R> rowNames, int columns, double[] data) {
		this(new Relation<>(rowNames, columns));
		this.data = data;
	}

	public Matrix(int rows, List<C> columnNames, double[] data) {
		this(new Relation<>(rows, columnNames));
		this.data = data;
	}

	public Matrix(int rows, int columns, double[] data) {
		this(new Relation<>(rows, columns));
		this.data = data;
	}

	@Override
	public int columns() {
		return layout.columnCount();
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
		return layout.getColumnIndex( (C) columnHeader);
	}
	
	@Override
	public int rows() {
		return layout.rowCount();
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
	
	public Relation<R,C> getLayout(){
		return layout;
	}

	@Override
	public String getLeftCornerDescription() {
		// A missing description reads as an empty string, so formatting and copy2 never see null
		// through this getter.
		return leftCornerDescription != null ? leftCornerDescription : "";
	}
	
	@Override
	public ITranslationKey getNameKey() {
		return name;
	}
	
	public Double getValue(int row, int column) {
		return get(row, column);
	}
	
	@Override
	public boolean hasColumnHeaders() {
		return ListChecks.hasItems(getColumnHeaders());
	}
	
	@Override
	public boolean hasRowHeaders() {
		return ListChecks.hasItems(getRowHeaders());
	}
	
	/**
	 * Returns null when either header is unknown, which the Relation reports as a negative index.
	 * The row is checked first, so the column lookup is skipped when the row is missing.
	 */
	public IndexPair positionOf(R rowHeader, C columnHeader) {
		int row = getRowIndex(rowHeader);
		if(row < 0) return null;
		int column = getColumnIndex(columnHeader);
		if(column < 0) return null;
		return new IndexPair(row,column);
	}
	
	public boolean isEditable() {
		return true;
	}
	
	public void setAt(IndexPair position, double value) {
		set(position.getRow(), position.getColumn(), value);
	}
	
	public void set(int row, int column, double value) {
		// Only the array's own bounds are checked, so row must stay below rows(). A larger row
		// maps into the next column's cell without an exception.
		this.data[indexOf(row, column)] = value;
	}
	
	/**
	 * The Double is unboxed for set, so a null value throws NullPointerException.
	 */
	public void setAt(int row, C columnHeader, Double value) {
		set(row, layout.getColumnIndex(columnHeader), value);
	}

	
	public void setAt(R rowHeader, int column, Double value) {
		set(layout.getRowIndex(rowHeader), column, value);
	}
	
	public void setAt(R rowHeader, C columnHeader, double value) {
		set (layout.getRowIndex(rowHeader), layout.getColumnIndex(columnHeader), value);
	}

	public double getAt(int row, C columnHeader) {
		return get(row, layout.getColumnIndex(columnHeader));
	}
	
	public double get(int row, int column) {
		return this.data[indexOf(row, column)];
	}

	public double getAt(R rowHeader, int column) {
		return get(layout.getRowIndex(rowHeader), column);
	}
	
	public double getAt(IndexPair position) {
		return get(position.getRow(), position.getColumn());
	}
	
	public double getAt(R rowHeader, C columnHeader) {
		return get (layout.getRowIndex(rowHeader), layout.getColumnIndex(columnHeader));
	}

	/**
	 * Returns the backing array itself, so writes through it change this matrix.
	 */
	public double[] getData() {
		return this.data;
	}
	
	/**
	 * Builds a zero-filled matrix of the same size and copies only the diagonal and the corner
	 * description. The matrix is created from counts alone, so no header lists or name key are
	 * passed to it.
	 */
	public Matrix<R, C> copyWithDiagonal() {
		assert isSquare();
		Matrix<R,C> m = new Matrix<>(rows(), columns());
		m.setLeftCornerDescription(leftCornerDescription);

		for (int i = 0; i < columns(); i++) {
			m.set(i, i, get(i, i));
		}
		
		return m;
	}
	
	
	/**
	 * For a 3x3 matrix the loop reads array indexes 0, 4 and 8, since indexOf(i, i) is i*3+i.
	 */
	public double[] getDiagonal() {
		assert isSquare();
		double[] cp = new double[columns()];
		for (int i = 0; i < columns(); i++) {
			cp[i] = get(i, i);
		}
		return cp;
	}
	
	/**
	 * values needs at least columns() entries; any entries after that are ignored.
	 */
	public void setDiagonal(double[] values) {
		assert isSquare();
		for (int i = 0; i < columns(); i++) {
			set (i, i, values[i]);
		}
	}
	
	public double trace() {
		assert isSquare();
		double r = 0;
		for (int i = 0; i < columns(); i++) {
			r += get(i, i);
		}
		return r;
	}
	
	public void fillDiagonal(double value) {
		assert isSquare();
		for (int i=0; i < columns(); i++) {
			set(i, i, value);
		}
	}
	
	public Matrix<R, C> subMatrix(int column, int[] rowIndexes) {
		return subMatrix(new int[] {column}, rowIndexes);
	}
	
	public Matrix<R, C> subMatrix(int[] columnIndexes, int row) {
		return subMatrix(columnIndexes, new int[] {row});
	}
	
	/**
	 * selectValues keeps the given order of both index arrays, and a repeated index repeats its
	 * cells. The name and corner description are carried over to the result.
	 */
	public Matrix<R, C> subMatrix(int[] columnIndexes, int[] rowIndexes) {
		Relation<R,C> newColumns = layout.subRelation(rowIndexes, columnIndexes);
		double[] newValues = selectValues(columnIndexes, rowIndexes);
		return withLayout(newColumns, newValues, true);
	}
	
	public Matrix<R, C> subMatrixByRow(R rowHeader) {
		return subMatrixByRows(new int[] {layout.getRowIndex(rowHeader)});
	}
	
	public Matrix<R, C> subMatrixByRow(int rowIndex) {
		return subMatrixByRows(new int[] {rowIndex});
	}
	
	public Matrix<R, C> subMatrixByRows(List<R> rowHeaders) {
		return subMatrixByRows(layout.rowIndexes(rowHeaders));
	}
	
	/**
	 * An empty index array gives an empty value array.
	 */
	public Matrix<R, C> subMatrixByRows(int[] rowIndexes) {
		assert rowIndexes != null;
		assert rowIndexes.length >= 0;
		
		Relation<R,C> newColumns = layout.subRows(rowIndexes);
		double[] newValues = selectRowValues(rowIndexes);
		return withLayout(newColumns, newValues, true);
	}
	
	public Matrix<R, C> subMatrixByColumn(C columnHeader) {
		return subMatrixByColumns(new int[] {layout.getColumnIndex(columnHeader)});
	}
	
	public Matrix<R, C> subMatrixByColumn(int columnIndex) {
		return subMatrixByColumns(new int[] {columnIndex});
	}
	
	public Matrix<R, C> subMatrixByColumns(List<C> columnHeaders) {
		return subMatrixByColumns(layout.columnIndexes(columnHeaders));
	}
	
	public Matrix<R, C> subMatrixByColumns(int[] columnIndexes) {
		assert columnIndexes != null;
		assert columnIndexes.length >= 0;
		double[] newValues = selectColumnValues(columnIndexes);
		
		Relation<R,C> newColumns = layout.subColumns(columnIndexes);
		return withLayout(newColumns, newValues, true);
	}
	
	public double[] getColumnValues(C columnHeader) {
		return getColumnValues(layout.getColumnIndex(columnHeader));
	}
	
	/**
	 * selectColumnValues always allocates, so the returned copy can be changed without touching
	 * the matrix.
	 */
	public double[] getColumnValues (int column) {
		return selectColumnValues(new int[] {column});
	}
	
	public double[] getRowValues(R rowHeader) {
		return getRowValues(layout.getRowIndex(rowHeader));
	}
	
	/**
	 * Gathers one value per column, reading every rows()-th array element from the row index.
	 */
	public double[] getRowValues(int rowIndex) {
		return selectRowValues(new int[] {rowIndex});
	}
	
	/**
	 * A column is one contiguous block, so a single Arrays.fill covers indexes column*rows up to
	 * (column+1)*rows. NaN is refused only when assertions are enabled.
	 */
	public void fillColumn(int column, double value) {
		assert !Double.isNaN(value);
		
		int rows = rows();
		int start = column*rows;
		Arrays.fill(data, start, start + rows, value);
	}

	
	public void setColumn(C columnHeader, double[] values) {
		setColumn(layout.getColumnIndex(columnHeader), values);
	}
	
	/**
	 * Copies the first rows() values into the column's block. A shorter array makes
	 * System.arraycopy throw IndexOutOfBoundsException.
	 */
	public void setColumn(int column, double[] values) {
		int rows = rows();
		assert values.length == rows;
		System.arraycopy(values, 0, data, column * rows, rows);
	}
	
	/**
	 * The backing array of a one-column matrix is exactly that column, so it is passed on as the
	 * values.
	 */
	public void setColumn(C columnHeader, Matrix<R, C> columnValues) {
		assert columnValues.columns() == 1;
		setColumn(layout.getColumnIndex(columnHeader), columnValues.getData());
	}
	
	public void setColumn(int column, Matrix<R, C> columnValues) {
		assert columnValues.columns() == 1;
		setColumn(column, columnValues.getData());
	}
	
	/**
	 * Column i of columnValues goes to column columns[i] of this matrix, so for {4, 1} the first
	 * source column lands in column 4.
	 */
	public void setColumns(int[] columns, Matrix<R, C> columnValues) {
		for (int i=0; i < columns.length;i++) {
			setColumn(columns[i], columnValues.getColumnValues(i));
		}
	}
	
	/**
	 * The cells of one row are rows() apart in the array, so the loop starts at the row index and
	 * steps by rows(). In a 3-row matrix, row 1 touches indexes 1, 4, 7 and so on.
	 */
	public void fillRow(int row, double value) {
		assert !Double.isNaN(value);
		
		int columns = columns();
		int rows = rows();
		for (int c=0,a=row; c < columns; c++,a+=rows) {
			data[a] = value;
		}
	}
	
	public void setRow(int row, double[] values) {
		assert values.length == columns();
		int columns = columns();
		int rows = rows();
		for (int c=0,a=row; c < columns; c++,a+=rows) {
			data[a] = values[c];
		}
	}
	
	/**
	 * In a one-row matrix, get(i, 0) and get(0, i) both map to array index i, so this reads cell i
	 * of the row.
	 */
	public void setRow(int rowIndex, Matrix<R,C> rowValue) {
		assert rowValue.rows() == 1;
		assert rowValue.columns() == columns();
		for (int i = 0; i < columns(); i++) {
			set(rowIndex, i, rowValue.get(i,0));
		}
	}
	
	public void setRow(R rowHeader, Matrix<R,C> rowValue) {
		setRow(layout.getRowIndex(rowHeader), rowValue);
	}
	
	/**
	 * Row i of rowValues is cut out as a one-row matrix and written to row rowIndexes[i].
	 */
	public void setRows(int[] rowIndexes, Matrix<R,C> rowValues) {
		for (int i=0; i < rowIndexes.length; i++) {
			setRow(rowIndexes[i], rowValues.subMatrixByRow(i));
		}
	}
	
	/**
	 * Returns early when both values are identical. Otherwise every cell in the column that
	 * ToleranceComparer judges equal to oldValue is replaced, so near matches change too.
	 */
	public void replaceInColumn(int column, double oldValue, double newValue) {
		if (oldValue == newValue) {
			return;
		}
		int rows = rows();
		int start = column * rows;
		double[] data = this.data;
		for (int i = 0; i < rows; i++) {
			int index = start + i;
			if (ToleranceComparer.isEqual(data[index], oldValue)) {
				data[index] = newValue;
			}
		}
	}
	
	/**
	 * Applies the same tolerant replacement to every cell.
	 */
	public void replace(double oldValue, double newValue) {
		if (oldValue == newValue) {
			return;
		}
		double[] data = this.data;
		for (int i=0, k=data.length; i < k; i++) {
			if (ToleranceComparer.isEqual(data[i], oldValue)) {
				data[i] = newValue;
			}
		}
	}
	
	public boolean isSquare() {
		return rows() == columns();
	}
	
	/**
	 * Each off-diagonal pair is compared within 1e-12 and is visited twice, as (i,j) and (j,i). A
	 * non-square matrix returns false at once.
	 */
	public boolean isSymmetric() {
		if (!isSquare()) {
			return false;
		}
		
		for (int i=0; i < rows(); i++) {
			for (int j=0; j < columns(); j++) {
				if (i != j) {
					if (!ToleranceComparer.isEqualWithin(get (i, j), get (j, i), 1e-12)) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	public boolean hasNaN() {
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				if (Double.isNaN(get(i, j))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Uses exact comparison, unlike the tolerant checks elsewhere here, so a diagonal cell of
	 * 0.9999999999 does not match 1.0.
	 */
	public boolean isConstantDiagonal(double value) {
		if (rows() != columns()) {
			return false;
		}
		
		for (int i = 0; i < rows(); i++) {
			if (get(i, i) != value) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * In column-major order, values appended after the existing array form exactly one new last
	 * column; the Relation adds the header for it.
	 */
	public Matrix<R, C> withColumn(C columnName, double defaultValue) {
		Relation<R,C> columns = this.layout.ofColumns(List.of(columnName), 1);
		
		double[] d = new double[rows()];
		Arrays.fill(d, defaultValue);
		return withLayout(columns, appendData(d), true);
	}
	
	public Matrix<R, C> withColumn(C columnName, double[] newValues) {
		assert newValues.length == rows();
		
		Relation<R,C> newColumns = this.layout.ofColumns(List.of(columnName), 1);
		return withLayout(newColumns, appendData(newValues), true);
	}
	
	/**
	 * Appending other's whole array adds its columns at the end. appendData checks only that the
	 * length divides by rows(), so the row counts must match for the shape to stay right.
	 */
	public Matrix<R, C> appendColumns(Matrix<R, C> other) {
		Relation<R,C> newColumns = layout.ofColumns(other.getColumnHeaders(), other.columns());
		return withLayout(newColumns, appendData(other.getData()), true);
	}
	
	/**
	 * A new row needs one new cell inside each column, so interleaveColumns places values[c] right
	 * after the existing cells of column c.
	 */
	public Matrix<R, C> withRow(R rowName, double[] newValues) {
		assert newValues.length == columns();
		
		Relation<R,C> newRows = layout.ofRows(List.of(rowName), 1);
		return withLayout(newRows, interleaveColumns(newValues, 1), true);
	}
	
	/**
	 * other is column-major too, so its column c gives other.rows() contiguous values that follow
	 * this matrix's column c.
	 */
	public Matrix<R, C> appendRows(Matrix<R, C> other) {
		assert other != null;
		assert other.columns() == columns();
		
		Relation<R,C> newRows = layout.ofRows(other.getRowHeaders(), other.rows());
		return withLayout(newRows, interleaveColumns(other.getData(), other.rows()), true);
	}
	
	/**
	 * The values are copied, and the row headers and new column headers go into a fresh Relation.
	 */
	public Matrix<R, C> withColumnHeaders(List<C> columnHeaders) {
		return new Matrix<R,C>(getRowHeaders(), columnHeaders, Arrays.copyOf(this.data, this.data.length));
	}
	
	public void fill(double value) {
		for (int i=0; i < this.data.length; i++) {
			this.data[i] = value;
		}
	}
	
	/**
	 * Returns this so that calls can be chained.
	 */
	public Matrix<R, C> setLeftCornerDescription(String leftCornerDescription) {
		this.leftCornerDescription = leftCornerDescription;
		return this;
	}

	@Override
	public void setNameKey(ITranslationKey name) {
		this.name = name;
	}
	
	public void setName(String name) {
		this.name = Messages.UNTRANSLATED(name);
	}
	
	@Override
	public String toString() {
		return MatrixFormatter.format(this, true, getLeftCornerDescription(), getRowHeaders(), getColumnHeaders());
	}
	
	/**
	 * Has the same headers with every cell set to value; the name key, description and styles are
	 * not carried over.
	 */
	public Matrix<R,C> filledLike(double value) {
		return new Matrix<R,C>(getRowHeaders(), getColumnHeaders(), value);
	}
	
	public Matrix<R,C> emptyLike() {
		return new Matrix<R,C>(getRowHeaders(), getColumnHeaders());
	}
	
	/**
	 * Copies the layout and values along with the corner description and name key, but not the
	 * cell styles. The description comes through its getter, so null becomes empty.
	 */
	public Matrix<R,C> copy2() {
		Matrix<R,C> m = new Matrix<R,C>(this.layout.copy(), Arrays.copyOf(data, data.length));
		m.setLeftCornerDescription(getLeftCornerDescription());
		m.setNameKey(getNameKey());
		return m;
	}
	
	/**
	 * Works on a copy. Cells of a row sit rows() apart, so zeroing row 1 of a 3x2 matrix clears
	 * indexes 1 and 4.
	 */
	public Matrix<R,C> withRowZeroed(int row) {
		int step = rows();

		double[] d = Arrays.copyOf(this.data, this.data.length);
		for (int i=row; i < d.length; i+=step) {
			d[i] = 0.0;
		}
		Matrix<R,C> m = new Matrix<R,C>(this.layout.copy(), d);		
		m.setLeftCornerDescription(getLeftCornerDescription());
		m.setNameKey(getNameKey());
		return m;
	}

	/**
	 * Works on a copy, clearing the contiguous column block that starts at indexOf(0, column).
	 */
	public Matrix<R,C> withColumnZeroed(int column) {
		int start = indexOf(0, column);
		int len = rows();

		double[] d = Arrays.copyOf(this.data, this.data.length);
		for (int i=start; i < start + len; i++) {
			d[i] = 0.0;
		}
		Matrix<R,C> m = new Matrix<R,C>(this.layout.copy(), d);		
		m.setLeftCornerDescription(getLeftCornerDescription());
		m.setNameKey(getNameKey());
		return m;
	}
	
	/**
	 * Compares only shape and values; headers, name, description and styles are ignored.
	 * Arrays.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Matrix)) return false;
		
		Matrix<?, ?> other = (Matrix<?, ?>) obj;
		if (other.rows() != rows() || other.columns() != columns()) {
			return false;
		}
		
		return Arrays.equals(data, other.getData());
	}
	
	/**
	 * Built from the same fields that equals compares, so equal matrices get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = 31 * Integer.hashCode(rows()) + Integer.hashCode(columns());
		return 31 * result + Arrays.hashCode(data);
	}
	
	/**
	 * Each call appends a new entry, so repeated calls for one cell add entries rather than
	 * replace one.
	 */
	@Override
	public void setSignificance(int row, int column, SignificanceResult result) {
		this.cellHints.add(new MatrixLayout(row, column, result));
	}

	/**
	 * Returns the live list, so changes to it change this matrix's styles.
	 */
	@Override
	public List<MatrixLayout> getCellStyles() {
		return this.cellHints;
	}
	
	@Override
	public void addCellStyles(List hints) {
		this.cellHints.addAll(hints);
	}
	
	
	/**
	 * Gathers the cell's hints in insertion order. With none the style is empty, any hidden hint
	 * wins over the rest, and otherwise the first added hint sets the style.
	 */
	@Override
	public CellStyle getCellStyleAt(int row, int column) {
		List<SignificanceResult> results  = this.cellHints.stream().filter(h -> h.getRow() == row).filter(h -> h.getColumn() == column).map(MatrixLayout::getSignificance).collect(Collectors.toList());

		if (CollectionUtils.isEmpty(results)) return CellStyle.empty();
		
		if (results.stream().anyMatch(r -> r.getVisibility() == SignificanceResult.Visibility.HIDDEN)) {
			return CellStyle.hidden();
		}
				
		return CellStyle.of(results.get(0));
	}
	
	@Override
	public Object getValueAt(int row, int column) {
		return getValue(row, column);
	}
	
	/**
	 * Passes only the counts and the backing array, without any headers.
	 */
	public DenseMatrix<R,C> toRecord() {
		return new DenseMatrix<R, C>(rows(), columns(), data);
	}
	
	@Deprecated
	public  PersistableMatrix toPersistable() {
		return new PersistableMatrix(this);
	}
	
	/**
	 * Delegates to copy2, so the declared exception is never thrown from here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy2();
	}
	
	/**
	 * Builds a matrix labelled with strings. Each header list that has items is mapped through
	 * ElementLabels.toLabel, and an empty or null list falls back to its count, which gives four
	 * constructor cases. The name key, corner description and cell styles are carried over.
	 */
	@Override
	public HeaderMatrix<String,String,Double> copy() {
        int rows = rows();
        int columns = columns();
        List<C> columnHeaders = getColumnHeaders();
        List<R> rowHeaders = getRowHeaders();
        
        Matrix<String,String> matrix;
                        
        if(CollectionUtils.isNotEmpty(rowHeaders)) {
            if(CollectionUtils.isNotEmpty(columnHeaders)) {
                matrix = new Matrix<>(rowHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()), columnHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()), getData()); 
            } else {
                matrix = new Matrix<>(rowHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()), columns, getData());
            }
        } else if(CollectionUtils.isNotEmpty(columnHeaders)) {
            matrix = new Matrix<>(rows, columnHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()), getData());
        } else {
            matrix = new Matrix<>(rows, columns, getData());
        }
        
        matrix.setNameKey(getNameKey());
        matrix.setLeftCornerDescription(getLeftCornerDescription());
        matrix.addCellStyles(this.getCellStyles());
        
        return matrix;
    }
	
	/**
	 * Visits cells by header, rows first, and each cell costs two header lookups through getAt. If
	 * either header list is empty, the command is never called.
	 */
	public void forEach(HeaderValueConsumer<R,C> command) {
		for (R r: getRowHeaders()) {
			for (C c: getColumnHeaders()) {
				command.accept(r, c, getAt(r,c));
			}
		}
	}
	
    /**
     * Visits cells by index in row-major order, whatever order they are stored in.
     */
    public void forEach(PositionValueConsumer command) {
        for (int i=0; i < rows(); i++) {
            for (int j=0; j < columns(); j++) {
                command.accept(i, j, get(i,j));
            }
        }
    }

    
    /**
     * Collects positions row by row into a list first, so the stream holds rows() times columns()
     * entries.
     */
    public Stream<IndexPair> positions(){
    	List<IndexPair> iz = new ArrayList<>();
    	for (int i=0; i < rows(); i++) {
			for (int j=0; j < columns(); j++) {
				iz.add(new IndexPair(i, j));
			}
		}
    	return iz.stream();
    }
    
    /**
     * Includes the diagonal, so 3 rows yield 1 + 2 + 3 = 6 positions.
     */
    public Stream<IndexPair> lowerTrianglePositions(){
    	List<IndexPair> iz = new ArrayList<>();
    	for (int i=0; i < rows(); i++) {
			for (int j=0; j <= i; j++) {
				iz.add(new IndexPair(i, j));
			}
		}
    	return iz.stream();
    }
    
    public Stream<IndexPair> diagonalPositions(){
    	assert rows() == columns();
    	List<IndexPair> iz = new ArrayList<>();
    	for (int i=0; i < rows(); i++) {
			iz.add(new IndexPair(i, i));
		}
    	return iz.stream();
    }
    
    
    
	public double determinant() {
		return EffectStats.determinant(this);
	}

	public double logDeterminant() {
		return MatrixOps.logDeterminant(this);
	}

	public Matrix<R, C> inverse() {
		return MatrixOps.inverse(this);
	}
   
    
    /**
     * Cell (i, j), stored at j*rows+i, moves to i*columns+j, which is its column-major index in
     * the columns-by-rows result. For a 2x3 matrix, cell (0,1) moves from index 2 to index 1. A
     * single row or column has the same array order either way, so it is just copied.
     */
    public Matrix<C, R> transpose() {
		double[] d=  getData();
		
		int rows = rows();
		int columns = columns();
		
		double[] res;
		
		if (rows != 1 && columns != 1) {
			res = new double[d.length];
			for (int i=0; i < rows; i++) {
				for (int j=0; j < columns; j++) {
					res[i*columns + j] = d[indexOf(i, j)];
				}
			}
		} else {
			res = Arrays.copyOf(this.data, this.data.length);
		} 
		
		
		// The two-argument withLayout carries neither the name nor the description, so both are
		// set here.
		Matrix<C,R> T = withLayout(this.layout.transpose(), res);
		T.setNameKey(this.name);
		T.setLeftCornerDescription(this.leftCornerDescription);
		return T;
	}
	
	public final Matrix<R, C> statistics(boolean mean, boolean standardDeviation, boolean coefficientOfVariance) {
		return statistics(mean, standardDeviation, coefficientOfVariance, AnalysisOptions.DEFAULT);
	}

	/**
	 * Starts from a zeroed matrix with a copied layout and replaces each column with its
	 * standardized values. The name key stays at its default.
	 */
	public final Matrix<R, C> statistics(boolean mean, boolean standardDeviation, boolean coefficientOfVariance, AnalysisOptions options) {
		Matrix<R,C> m = new Matrix<R, C>(layout.copy());
		m.setLeftCornerDescription(getLeftCornerDescription());
		for (int col = 0; col < columns(); col++) {
			double[] data = getColumnValues(col);
			// setColumn asserts that the statistic array has rows() entries, so
			// EffectStats.standardize must return one value per row.
			double[] s = EffectStats.standardize(data, Transforms.squared(getColumnHeader(col)), mean, standardDeviation, coefficientOfVariance, options);
			m.setColumn(col, s);
		}


		return m;
	}
	
	/**
	 * Covariance is computed only for the upper triangle, diagonal included, and each value is
	 * mirrored, so 3 columns take 6 calls. All three standardization flags are set.
	 */
	public final Matrix<C, C> standardizedCovariance(AnalysisOptions options) {
		Matrix<R,C> s = statistics(true, true, true, options);
		Matrix<C, C> m = new Matrix<>(getColumnHeaders(), getColumnHeaders());
		
		double[][] covariates = new double[columns()][rows()];
		for (int i = 0; i < columns(); i++) {
			covariates[i] = s.getColumnValues(i);
		}
		
		for (int i = 0; i < columns(); i++) {
			for (int k = i; k < columns(); k++) {
				double v = EffectStats.covariance(covariates[i], covariates[k], options);
				m.set(i, k, v);
				m.set(k, i, v);
			}
		}
		
		return m;
	}

	public final Matrix<C, C> correlationMatrix() {
		return correlationMatrix(AnalysisOptions.DEFAULT);
	}

	/**
	 * The diagonal is set to 1.0 without calling EffectStats. Each off-diagonal correlation is
	 * computed once and mirrored.
	 */
	public final Matrix<C, C> correlationMatrix(AnalysisOptions options) {
		Matrix<C, C> m = new Matrix<>(getColumnHeaders(), getColumnHeaders());
		int columns = columns();
		double[][] covariates = new double[columns][rows()];
		for (int i = 0; i < columns; i++) {
			covariates[i] = getColumnValues(i);
		}
		
		for (int i = 0; i < columns; i++) {
			for (int k = i; k < columns; k++) {
				double v = 1.0;
				if (i != k) {
					v = EffectStats.correlation(covariates[i], covariates[k], options);
				}
				m.set(i, k, v);
				m.set(k, i, v);
			}
		}
		
		return m;
	}

	public final Matrix<C, C> covarianceMatrix() {
		return covarianceMatrix(AnalysisOptions.DEFAULT);
	}

	/**
	 * Uses the same triangle-and-mirror scheme, with each diagonal cell holding a column's
	 * covariance with itself.
	 */
	public final Matrix<C, C> covarianceMatrix(AnalysisOptions options) {
		Matrix<C, C> m = new Matrix<>(getColumnHeaders(), getColumnHeaders());
		double[][] covariates = new double[columns()][rows()];
		for (int i = 0; i < columns(); i++) {
			covariates[i] = getColumnValues(i);
		}
		
		for (int i = 0; i < columns(); i++) {
			for (int k = i; k < columns(); k++) {
				double v = EffectStats.covariance(covariates[i], covariates[k], options);
				m.set(i, k, v);
				m.set(k, i, v);
			}
		}
		
		return m;
	}
	
	/**
	 * The result keeps the layout and corner description, but its name key stays at the default.
	 * The other element-wise methods below build their results the same way.
	 */
	public Matrix<R,C> plusScalar(double x, AnalysisOptions options) {
		Matrix<R, C> m = new Matrix<>(layout.copy(), ArithmeticOps.plusScalar(getData(), x, options));
		m.setLeftCornerDescription(getLeftCornerDescription());
		return m;
	}
	
	public Matrix<R,C> minusScalar(double x) {
		return minusScalar(x, AnalysisOptions.DEFAULT);
	}
	public Matrix<R,C> minusScalar(double x, AnalysisOptions options) {
		Matrix<R, C> m = new Matrix<>(layout.copy(), ArithmeticOps.minusScalar(getData(), x, options));
		m.setLeftCornerDescription(getLeftCornerDescription());
		return m;
	}
	
	public Matrix<R,C> addColumn(Matrix<?,?> column) {
		return addColumn(column, AnalysisOptions.DEFAULT);
	}
	/**
	 * Passes both backing arrays to ArithmeticOps.add. The assertions require one column with the
	 * same row count, and they run only when assertions are enabled.
	 */
	public Matrix<R,C> addColumn(Matrix<?,?> column, AnalysisOptions options) {
		assert column != null;
		assert column.columns() == 1;
		assert rows() == column.rows();
		
		double[] d = ArithmeticOps.add(getData(), column.getData(), options);
		Matrix<R, C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());

		return m;
	}
	
	/**
	 * The array needs one entry per row, and it is combined with the backing array by
	 * ArithmeticOps.add.
	 */
	public Matrix<R, C> add(double[] add, AnalysisOptions options) {
		assert add != null;
		assert rows() == add.length; 
		double[] d = ArithmeticOps.add(getData(), add, options);
		Matrix<R, C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());

		return m;

	}
	
	public Matrix<R,C> subtract(Matrix<R,C> other) {
		return subtract(other, AnalysisOptions.DEFAULT);
	}
	public Matrix<R,C> subtract(Matrix<R,C> other, AnalysisOptions options) {
		assert other != null;
		assert rows() == other.rows();
		assert columns() == other.columns();
		
		double[] d = ArithmeticOps.subtract(getData(), other.getData(), options);
		Matrix<R, C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());

		return m;
	}

	public Matrix<R,C> multiply(Matrix<R,C> other, AnalysisOptions options) {
		assert other != null;
		assert rows() == other.rows();
		assert columns() == other.columns();
		
		double[] d = ArithmeticOps.multiply(getData(), other.getData(), options);
		Matrix<R, C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());

		return m;
	}
	
	public Matrix<R, C> divideScalar(double divisor) {
		return divideScalar(divisor, AnalysisOptions.DEFAULT);
	}
	
	/**
	 * A zero divisor is refused only when assertions are enabled.
	 */
	public Matrix<R, C> divideScalar(double divisor, AnalysisOptions options) {
		assert divisor != 0.0;
		
		double[] d= ArithmeticOps.divideScalar(getData(), divisor, options);
		Matrix<R, C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());

		return m;
	}
	
	public <Y> Matrix<R,Y> matrixProduct(Matrix<C,Y> other) {
		return matrixProduct(other,AnalysisOptions.DEFAULT);
	}
	
	/**
	 * The result is rows() by other.columns(), with this matrix's row headers and other's column
	 * headers, so 2x3 times 3x4 gives 2x4. Both backing arrays are passed in column-major order.
	 */
	public <Y> Matrix<R,Y> matrixProduct(Matrix<C,Y> other, AnalysisOptions options) {
		assert other != null;
		assert columns() == other.rows();
		
		double[] d = ArithmeticOps.matrixProduct(rows(), columns(), other.columns(), getData(), other.getData(), options);
		Matrix<R,Y> m = new Matrix<R, Y>(getRowHeaders(), other.getColumnHeaders(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());
		
		return m;
	}
	
	/** The matrix product, as GSCA names it. */
	public <Y> Matrix<R,Y> product(Matrix<C,Y> other) {
		return matrixProduct(other);
	}

	/** Element-wise difference, as GSCA names it. */
	public Matrix<R,C> minus(Matrix<R,C> other) {
		return subtract(other);
	}

	/** The matrix product, as OmegaCalculator names it (unlike the element-wise multiply with options). */
	public <Y> Matrix<R,Y> multiply(Matrix<C,Y> other) {
		return matrixProduct(other);
	}

	/** Element-wise sum. */
	public Matrix<R,C> add(Matrix<R,C> other) {
		// Works on a copy. There is no shape check, so other's array must be at least as long as
		// this one, or the lambda throws ArrayIndexOutOfBoundsException.
		Matrix<R,C> m = copy2();
		IntStream.range(0, data.length).forEach(i -> m.data[i] += other.data[i]);
		return m;
	}

	/** Every cell times the factor. */
	public Matrix<R,C> scale(double factor) {
		// copy2 carries the name and description, so the scaled result keeps both.
		Matrix<R,C> m = copy2();
		IntStream.range(0, data.length).forEach(i -> m.data[i] *= factor);
		return m;
	}

	/** The row headers, as CB-SEM bootstrapping names them. */
	public List<R> getRowVariables() {
		return getRowHeaders();
	}

	/** The column headers, as CB-SEM bootstrapping names them. */
	public List<C> getColumnVariables() {
		return getColumnHeaders();
	}

	/**
	 * Reads the cell, adds the value and writes the sum back to the same position.
	 */
	public void addAt(IndexPair position, double value) {
		set(position.getRow(), position.getColumn(), getAt(position) + value);
	}

	public Matrix<R, C> max(Matrix<R,C> other) {
		return max(other, AnalysisOptions.DEFAULT);
	}

	public Matrix<R, C> max(Matrix<R,C> other, AnalysisOptions options) {
		assert other != null;
		assert rows() == other.rows();
		assert columns() == other.columns();
		
		double[] d = ArithmeticOps.max(getData(), other.getData(), options);
		
		Matrix<R, C> m = new Matrix<R, C>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());
		return m;
	}
	
	public Matrix<R, C> min(Matrix<R,C> other) {
		return min(other, AnalysisOptions.DEFAULT);
	}
	
	public Matrix<R, C> min(Matrix<R,C> other, AnalysisOptions options) {
		assert other != null;
		assert rows() == other.rows();
		assert columns() == other.columns();
		
		double[] d = ArithmeticOps.min(getData(), other.getData(), options);
		Matrix<R,C> m = new Matrix<>(layout.copy(), d);
		m.setLeftCornerDescription(getLeftCornerDescription());
		return m;
	}

	private <X,Y> Matrix<X, Y> withLayout(Relation<X,Y> newLayout, double[] newData) {
		return withLayout(newLayout, newData, false);
	}
	
	/**
	 * keepToken copies the name key and description. The cell hints never move to the new matrix,
	 * since the constructor starts an empty list.
	 */
	private <X,Y> Matrix<X, Y> withLayout(Relation<X,Y> newLayout, double[] newData, boolean keepToken) {
		Matrix<X, Y> m = new Matrix<X, Y>(newLayout, newData);
		if (keepToken) {
			m.setNameKey(this.name);
			m.setLeftCornerDescription(this.leftCornerDescription);
		}
		return m;
	}
	
	private double[] appendData(double[] newValues) {
		// With zero rows any length is accepted, and checking rows() first also avoids a modulo by
		// zero.
		assert rows() == 0 || newValues.length % rows() == 0; 
		double[] newData = new double[this.data.length + newValues.length];
		System.arraycopy(this.data, 0, newData, 0, this.data.length);
		System.arraycopy(newValues, 0, newData, this.data.length, newValues.length);
		return newData;
	}
	
	/**
	 * Copies rows old cells and then toAdd new ones for each column. For a 2x2 array [a,b,c,d]
	 * with new row [x,y] and toAdd 1, the result is [a,b,x,c,d,y].
	 */
	private double[] interleaveColumns(double[] newColumns, int toAdd){
		int columns = columns();
		int rows = rows();
		double[] n = new double[data.length + newColumns.length];
		
		int srcOld = 0;
		int srcNew = 0;
		int adptr = 0;
		
		for (int i=0; i < columns; i++) {
			System.arraycopy(data, srcOld, n, adptr, rows);
			adptr += rows;
			srcOld += rows;
			
			System.arraycopy(newColumns, srcNew, n, adptr, toAdd);
			adptr+=toAdd;
			srcNew+=toAdd;
		}
		
		return n;
	}
	
	/**
	 * The outer loop runs over columns, so the result is already column-major for a matrix of
	 * rows.length rows. Unlike the other select helpers, this one is public.
	 */
	public double[] selectValues(int[] columns, int[] rows) {
		double[] newValues = new double[rows.length*columns.length];
		int adptr = 0;
		for (int c: columns) {
			for (int r: rows) {
				newValues[adptr++] = data[indexOf(r,c)];
			}
		}
		return newValues;
	}

	/**
	 * Each column is one contiguous block, so a single arraycopy per index copies it.
	 */
	private double[] selectColumnValues(int[] columnIndexes) {
		double[] newValues = new double[rows() * columnIndexes.length];
		int adptr = 0;
		for (int c: columnIndexes) {
			System.arraycopy(data, c*rows(), newValues, adptr*rows(), rows());
			adptr++;
		}
		return newValues;
	}

	/**
	 * Picks the requested rows from each column block in turn, so the result has rowIndexes.length
	 * rows and stays column-major.
	 */
	private double[] selectRowValues(int[] rowIndexes) {
		int columns = columns();
		int rows = rowIndexes.length;
		double[] newValues = new double[rows * columns];
		
		int ownRows = rows();
		
		int adptr = 0;
		for (int c=0; c < columns; c++) {
			int rowStart = c*ownRows;
			for (int r=0; r < rows; r++) {
				newValues[adptr++] = data[rowStart + rowIndexes[r]];
			}
		}

		return newValues;
	}

	
	// Values are stored column by column.
	private int indexOf(int row, int column) {
		// In a 3-row matrix, cell (2, 1) sits at 1*3+2 = 5.
		return column * rows() + row;
	}
	
}
