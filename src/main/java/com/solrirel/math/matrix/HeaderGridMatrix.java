/*
 * Stores a rectangular grid of string cells in one flat row-major array. Cells can be addressed by
 * index, or by header objects that a Relation resolves to indexes; the Relation also supplies both
 * dimensions. A separate list of layout entries records significance results, and getCellStyleAt
 * merges the entries for one cell into one style. copy() builds a string-headed matrix that shares
 * this matrix's cell array.
 */
package com.solrirel.math.matrix;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.floatinglicense.CellStyle;
import com.solrirel.math.matrix.floatinglicense.MatrixLayout;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public class HeaderGridMatrix<R, C> implements HeaderMatrix {

    /**
     * Expected length is rows() times columns(), but the constructors that take an array store it
     * as given, without checking its length.
     */
    final private String[] data;
    /**
     * Default name until setNameKey or setName replaces it.
     */
    private ITranslationKey nameKey = Messages.ReportEditor_matrix;
    /**
     * Source of headers, header-to-index lookups and both dimensions; rows() and columns() read it
     * on every call.
     */
    private Relation<R, C> grid;
    private String leftCornerDescription;
    /**
     * setSignificance and addCellStyles only append, so several entries may refer to the same
     * cell.
     */
    private List<MatrixLayout> cellStyles = new ArrayList<>();

    /**
     * Internal constructor.
     */
    HeaderGridMatrix(Relation<R, C> grid, String[] data) {
        // Keeps the given array by reference, which is how copy() comes to share cells.
        this.grid = grid;
        this.data = data;
    }

    public HeaderGridMatrix(int rowCount, int colCount) {
        grid = new Relation<>(rowCount, colCount);
        // Dimensions come from the Relation just built, so grid must be assigned first; every cell
        // starts as null.
        data = new String[rows() * columns()];
    }

    public HeaderGridMatrix(List<R> rowHeaders, List<C> colHeaders) {
        grid = new Relation<>(rowHeaders, colHeaders);
        data = new String[rows() * columns()];
    }

    public HeaderGridMatrix(List<R> rowHeaders, List<C> colHeaders, String[] data) {
        grid = new Relation<>(rowHeaders, colHeaders);
        // The caller's array becomes the storage itself, so writes through either side show in
        // both.
        this.data = data;
    }

    public HeaderGridMatrix(int rowCount, List<C> colHeaders) {
        grid = new Relation<>(rowCount, colHeaders);
        data = new String[rows() * columns()];
    }

    public HeaderGridMatrix(int rowCount, List<C> colHeaders, String[] data) {
        grid = new Relation<>(rowCount, colHeaders);
        this.data = data;
    }

    public HeaderGridMatrix(List<R> rowHeaders, int colCount, String[] data) {
        grid = new Relation<>(rowHeaders, colCount);
        this.data = data;
    }

    public HeaderGridMatrix(int rowCount, int colCount, String[] data) {
        grid = new Relation<>(rowCount, colCount);
        this.data = data;
    }

    /**
     * Extracts the values of the given columns from the matrix data array.
     *
     * @param cols a sub set of selected columns
     * @return extracted values as array
     */
    private String[] extractColumns(int[] cols) {
        String[] res = new String[rows() * cols.length];
        int p = 0;
        for (int i : cols) {
            int s = i * rows();
            int l = (i + 1) * rows();
            for (int j = s; j < l; ++j) {
                res[p++] = data[j];
            }
        }
        return res;
    }

    @Override
    public int columns() {
        return grid.columnCount();
    }

    /**
     * An empty list gives false, so having no headers and having only null headers both report
     * none.
     */
    private boolean hasNonNull(List<?> list) {
        for (Object ho : list) {
            if (ho != null) {
                return true;
            }
        }
        return false;
    }

    public String getValue(int row, int col) {
        // Bounds are checked only with assertions enabled; otherwise an out-of-range column wraps
        // into the next row. With 3 columns, (0, 3) maps to index 3, the cell (1, 0).
        assert row >= 0;
        assert col >= 0;
        assert row < rows();
        assert col < columns();
        return data[indexOf(row, col)];
    }

    private int indexOf(int row, int col) {
        // With 3 columns, cell (2, 1) sits at 2*3+1 = 7.
        return row * columns() + col;
    }

    public String getValueByHeaders(R rowObj, C colObj) {
        // A missing header is expected to yield -1, which the assertions reject; with assertions
        // off, the -1 goes on into indexOf.
        int rowObjectPos = getRowIndex(rowObj);
        int colObjectPos = getColumnIndex(colObj);
        assert rowObjectPos != -1 : "has row object";
        assert colObjectPos != -1 : "col row object";
        return getValue(rowObjectPos, colObjectPos);
    }

    @Override
    public C getColumnHeader(int col) {
        return grid.getColumnHeader(col);
    }

    @Override
    public List<C> getColumnHeaders() {
        return grid.getColumnHeaders();
    }

    @Override
    public int getColumnIndex(Object obj) {
        // Unchecked cast: because of erasure, a wrongly typed object is not rejected here and
        // reaches the Relation lookup.
        return grid.getColumnIndex((C)obj);
    }

    public String[] getData() {
        // Live array, so writes into it change this matrix.
        return data;
    }

    @Override
    public String getLeftCornerDescription() {
        return leftCornerDescription != null ? leftCornerDescription : "";
    }

    @Override
    public ITranslationKey getNameKey() {
        return nameKey;
    }

    @Override
    public R getRowHeader(int row) {
        return grid.getRowHeader(row);
    }

    @Override
    public List<R> getRowHeaders() {
        return grid.getRowHeaders();
    }

    @Override
    public int getRowIndex(Object obj) {
        return grid.getRowIndex((R)obj);
    }

    public String getCellValue(int row, int col) {
        return getValue(row, col);
    }

    @Override
    public boolean hasColumnHeaders() {
        return hasNonNull(getColumnHeaders());
    }

    @Override
    public boolean hasRowHeaders() {
        return hasNonNull(getRowHeaders());
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public int rows() {
        return grid.rowCount();
    }

    public void setValueAt(int row, int col, String value) {
        assert row >= 0;
        assert col >= 0;
        assert row < rows();
        assert col < columns();
        data[indexOf(row, col)] = value;
    }

    public void setValue(R rowObj, C colObj, String value) {
        int rowObjectPos = getRowIndex(rowObj);
        int colObjectPos = getColumnIndex(colObj);
        assert rowObjectPos != -1 : "rowObjectPos!=-1";
        assert colObjectPos != -1 : "colObjectPos!=-1";
        setValueAt(rowObjectPos, colObjectPos, value);
    }

    public void setLeftCornerDescription(String leftCornerDescription) {
        this.leftCornerDescription = leftCornerDescription;
    }

    @Override
    public void setNameKey(ITranslationKey nameKey) {
        this.nameKey = nameKey;
    }

    public void setName(String name) {
        nameKey = Messages.UNTRANSLATED(name);
    }

    @Override
    public void setSignificance(int row, int col, SignificanceResult significance) {
        // A cell that already has an entry gets another one, so repeated calls accumulate instead
        // of overwriting.
        cellStyles.add(new MatrixLayout( row, col, significance));
    }

    @Override
    public List<MatrixLayout> getCellStyles() {
		// The backing list itself, so adding to it affects getCellStyleAt and copy().
		return cellStyles;
	}

	@Override
	public void addCellStyles(List cellStyles) {
		// Appended after the existing entries, so they rank after them when getCellStyleAt takes
		// the first result.
		this.cellStyles.addAll(cellStyles);
	}

	@Override
	public CellStyle getCellStyleAt(int row, int col) {
		// Scans the whole list on each call and keeps this cell's significances in insertion
		// order.
		List<SignificanceResult> merge = cellStyles.stream().filter(u -> u.getRow() == row).filter(u -> u.getColumn() == col)
				.map(u -> u.getSignificance()).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(merge)) {
			return CellStyle.empty();
		}
		// Hidden outranks order. For entries [non-hidden A, hidden B] the result is hidden; for
		// [A, C], both non-hidden, it is A's style.
		if (merge.stream().anyMatch(dv -> dv.getVisibility() == SignificanceResult.Visibility.HIDDEN)) {
			return CellStyle.hidden();
		}
		return CellStyle.of(merge.get(0));
	}

    /**
     * Compute a range of integer values from <i>from</i> till <i>to</i>.
     *
     * @param from start value including
     * @param to end value range including
     * @return an array of int literals
     */
    private int[] range(int from, int to) {
        int[] res = new int[to - from + 1];
        int p = 0;
        for (int i = from; i <= to; ++i) {
            res[p++] = i;
        }
        return res;
    }

    @Override
    public String toString() {
        // The header line prefixes each column header with a quote and follows it with a tab. Each
        // row line holds the row header, then its cells concatenated without separators. Null
        // cells print empty, and newlines in headers become underscores.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < columns(); i++) {
            s.append(("'" + getColumnHeader(i)).replace('\n', '_'));
            s.append(" \t ");
        }
        s.append("\n");
        for (int i = 0; i < rows(); i++) {
            s.append(("" + getRowHeader(i)).replace('\n', '_') + "  ");
            for (int j = 0; j < columns(); j++) {
                String value = getValue(i, j);
                s.append(value != null ? value : "");
            }
            s.append("\n");
        }
        return s.toString();
    }

	@Override
	public HeaderMatrix<String, String, String> copy() {
		// Headers are converted with ElementLabels.toLabel. A side whose header list is null or
		// empty is rebuilt from its count instead, which gives four cases. The cell array is
		// passed by reference, so both matrices share values.
		List<C> columnHeaders = (List<C>) getColumnHeaders();
		List<R> rowHeaders = (List<R>) getRowHeaders();
		int rows = rows();
		int columns = columns();
		HeaderGridMatrix copy;
		if (CollectionUtils.isNotEmpty(rowHeaders)) {
			if (CollectionUtils.isNotEmpty(columnHeaders)) {
				copy = new HeaderGridMatrix<String, String>(new Relation<String, String>(rowHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()),
						columnHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList())), getData());
			}else {
				copy = new HeaderGridMatrix<String, String>(new Relation<String, String>(rowHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList()), columns ), getData());
			}
		} else {
			if (CollectionUtils.isNotEmpty(columnHeaders)) {
				copy = new HeaderGridMatrix<String, String>(new Relation<String, String>(rows,columnHeaders.stream().map(ElementLabels::toLabel).collect(Collectors.toList())), getData());
			}else {
				copy = new HeaderGridMatrix<String, String>(new Relation<String, String>(rows, columns), getData());
			}
			
		}
		// The styles land in the copy's own list, but the MatrixLayout entries themselves are
		// shared.
		copy.setNameKey(getNameKey());
		copy.setLeftCornerDescription(getLeftCornerDescription());
		copy.addCellStyles(getCellStyles());
		return copy;

	}

	public Stream<IndexPair> findCells(Function<String, Boolean> eval) {
		// Row-major order; unset cells reach eval as null, and a null Boolean from eval throws on
		// unboxing. The returned stream runs over a finished list.
		List<IndexPair> targets = new ArrayList<>();
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				if (eval.apply(getValue(i, j))) {
					targets.add(new IndexPair(i, j));
				}
			}
		}
		return targets.stream();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return getCellValue(row, column); 
	}
	
}
