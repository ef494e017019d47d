/*
 * Describes a header-labelled matrix with cell type T and per-cell significance styling. Its
 * default methods build on the abstract accessors. evaluate passes each cell through a
 * CellEvaluator and records non-null results via setSignificance. toRMatrix prints the values as
 * an R matrix expression.
 */
package com.solrirel.math.matrix;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensecheck.ChartDescriptor;
import com.solrirel.math.matrix.floatinglicense.CellEvaluator;
import com.solrirel.math.matrix.floatinglicense.CellStyle;
import com.solrirel.math.matrix.floatinglicense.MatrixLayout;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;

import java.util.List;

public interface HeaderMatrix<R, C, T> extends ChartDescriptor {

    int columns();

    C getColumnHeader(int col);

    List<C> getColumnHeaders();

    int getColumnIndex(C columnObj);

    void setNameKey(ITranslationKey nameKey);

    ITranslationKey getNameKey();

    String getLeftCornerDescription();

    R getRowHeader(int row);

    List<R> getRowHeaders();

    int getRowIndex(R rowObj);

    T getValueAt(int row, int col);

    boolean hasColumnHeaders();

    boolean hasRowHeaders();

	  CellStyle getCellStyleAt( int row, int col);

    void setSignificance(int row, int col, SignificanceResult significance);
    
    default void setSignificance(IndexPair index, SignificanceResult significance) {
    	setSignificance(index.getRow(), index.getColumn(), significance);
    }
    
    List<MatrixLayout> getCellStyles();
    
    void addCellStyles(List<MatrixLayout> cellStyles);

    /**
     * Returns this so the call can be chained.
     */
    default HeaderMatrix<R, C, T> withName(ITranslationKey name) {
    	setNameKey(name);
		return this;
	}
    
    default HeaderMatrix<R, C, T> evaluate(CellEvaluator<T> eval) {
		// Row-major walk; the evaluator also receives the matrix itself, and a null result leaves
		// that cell's styles untouched.
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				SignificanceResult result = eval.evaluate(i, j, getValueAt(i, j), this);
				if (result != null) {
					setSignificance(i, j, result);
				}
			}
		}
		return this;
	}
    
    
    default String toRMatrix() {
		// For a 2x2 matrix of 1, 2, 3, 4 this yields matrix(c( then rows 1, 2, and 3, 4 then ),
		// byrow=TRUE, nrow=2, ncol=2). byrow=TRUE matches the row-major walk, and null cells print
		// as null.
		StringBuffer buffer = new StringBuffer();
		buffer.append("matrix(c(");
		buffer.append("\r\n");
		for (int i = 0; i < rows(); i++) {
			for (int j = 0; j < columns(); j++) {
				buffer.append(String.valueOf(getValueAt(i, j)));
				// Every value except the last cell gets a separator, including the end of each row
				// but the last.
				if (i < rows() - 1 || j < columns() - 1) {
					buffer.append(", ");
				}
			}
			buffer.append("\r\n");
		}
		buffer.append(String.format("), byrow=TRUE, nrow=%s, ncol=%s)",rows(),columns()));
		return buffer.toString();
	}
    

    int rows();


	HeaderMatrix<String,String, T> copy();
}
