/*
 * Holds a two-dimensional table of doubles with string row and column headers and maps it to XML
 * through Simple XML annotations. The values sit in one flat array in column-major order, so each
 * read and write computes column times row count plus row. Sub-matrices and transposes are built
 * by copying cells into new flat arrays, but they reuse the original header arrays. Lookups by
 * header do a linear search, and a missing header gives NaN.
 */
package com.solrirel.api.matrix;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.Assertions;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.MatrixAccessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(name = "matrix")
public class PersistableMatrix implements HumanReadableSettingsProvider, MatrixAccessor
{
	/**
	 * The row headers are written under the element name "columns", and the column headers under
	 * "rows"; stored XML depends on this mapping.
	 */
	@ElementArray(name = "columns")
	private String[] rowHeaders;
	
	@ElementArray(name = "rows")
	private String[] columnHeaders;
	
	@ElementArray(name = "values")
	private double[] values;

	@SuppressWarnings("unused")
	public PersistableMatrix()
	{
		// we need a no arg constructor for serialization to work...
	}

	public PersistableMatrix(Matrix<?, ?> data)
	{
		// Header conversion rejects null headers and headers whose text occurs twice, so a lookup
		// by name always finds a single position.
		rowHeaders = toStringArray(data.getRowHeaders());
		columnHeaders = toStringArray(data.getColumnHeaders());
		values = data.getData();
	}
	
	public PersistableMatrix(String[] rowHeaders, String[] columnHeaders, double[] values)
	{
		this.rowHeaders = rowHeaders;
		this.columnHeaders = columnHeaders;
		this.values = values;
	}

	@Override
    public int columns()
    {
	    return columnHeaders.length;
    }

	@Override
    public double get(int row, int column)
    {
		Assertions.isTrue(row >= 0 && row < rowHeaders.length);
		Assertions.isTrue(column >= 0 && column < columnHeaders.length);
		
	    // In a 2-row matrix, cell (1, 2) is at index 2*2+1 = 5.
	    int index = column * rowHeaders.length + row;
	    return values[index];
    }

	@Override
    public double get(String rowHeader, String columnHeader)
    {
		int rowIndex = indexOf(rowHeaders, rowHeader);
		int columnIndex = indexOf(columnHeaders, columnHeader);

	    // Either header missing gives NaN rather than an exception; a null header fails the
	    // assertion in indexOf.
	    return rowIndex >= 0 && columnIndex >= 0 ? get(rowIndex, columnIndex) : Double.NaN;
    }

	@Override
	public String[] getColumnHeaders()
	{
		return columnHeaders;
	}

	public PersistableMatrix getColumnsAt(final List<String> columns)
	{
		final double[] data = new double[this.rows() * columns.size()];

		int i = 0;

		// New data is filled one requested column at a time, which matches the column-major
		// layout, so i just counts up. A header asked for twice is copied twice.
		final List<String> headersAsList = Arrays.asList(this.columnHeaders);
		// values are stored column by column
		for(final String currentColumnHeader : columns)
		{
			//find index of currentColumnHeader in this.columnHeaders...
			final int indexOfCurrentColumHeader = headersAsList.indexOf(currentColumnHeader);
			// This check runs only when JVM assertions are enabled.
			assert indexOfCurrentColumHeader >= 0;

			for(int j = 0; j < this.rows(); j++)
			{
				data[i++] = this.get(j, indexOfCurrentColumHeader);
			}
		}

		// The result uses the same rowHeaders array as this matrix, so changing it in one changes
		// it in both.
		return new PersistableMatrix(this.rowHeaders, columns.toArray(new String[columns.size()]), data);
	}

	@Override
	public String getLeftCornerDescription()
	{
		return null;
	}

	@Override
	public String[] getRowHeaders()
	{
	    return rowHeaders;
	}

	//TODO: this method is almost identical to getColumnsAt. Please refactor!
	public PersistableMatrix getRowsAt(final List<String> rows)
	{
		final double[] data = new double[rows.size() * this.columns()];

		int i = 0;

		final List<String> headersAsList = Arrays.asList(this.rowHeaders);
		// i is the row's position in the result, and each cell lands at column times the new row
		// count plus i: with 2 requested rows, i=1 and j=2 go to index 5.
		for (final String currentRowHeader : rows)
		{
			//find index of currentRowHeader in this.rowHeaders...
			final int indexOfCurrentRowHeader = headersAsList.indexOf(currentRowHeader);
			assert indexOfCurrentRowHeader >= 0;

			for(int j=0; j < this.columns(); j++)
			{

				data[j * rows.size() + i] = this.get(indexOfCurrentRowHeader, j);
			}
			i++;
		}

		return new PersistableMatrix(rows.toArray(new String[rows.size()]), this.columnHeaders, data);
	}

	public double[] getValues()
	{
    	return this.values;
    }

	// Return -1 if not found, position otherwise
	private int indexOf(String[] source, String what)
	{
		Assertions.notNull(what);

		for (int i = 0; i < source.length; i++)
		{
			// Comparing from what means null entries in source are skipped instead of throwing.
			if (what.equals(source[i]))
			{
				return i;
			}
		}

		return -1;
	}

	@Override
	public int rows()
	{
	    return rowHeaders.length;
	}

	/**
	 * Unlike get, this method checks no bounds; only the array limit is enforced, so callers must
	 * keep row and column in range.
	 */
	public void set(int row, int column, double value)
	{
	    int index = column * rowHeaders.length + row;
	    values[index] = value;
	}

	public void setColumnHeaders(String[] columnHeaders)
	{
		this.columnHeaders = columnHeaders;
	}

	public void setRowHeaders(String[] rowHeaders)
	{
		this.rowHeaders = rowHeaders;
	}

	public void setValues(double[] values)
	{
		this.values = values;
    }

	@Override
	public HeaderMatrix<String, String, Double> toMatrix()
	{
		return new Matrix<String, String>(Arrays.asList(rowHeaders), Arrays.asList(columnHeaders), values);
	}

	@Override
	public String toString()
	{
		return String.format("%sx%s, %s, %s, %s",
				rowHeaders.length,
				columnHeaders.length,
				Arrays.toString(rowHeaders),
				Arrays.toString(columnHeaders),
				Arrays.toString(values));
	}

	private String[] toStringArray(List<?> headers)
	{
		Set<String> tempSet = new HashSet<String>();
		String[] result = new String[headers.size()];
		
		for (int i = 0; i < headers.size(); i++)
		{
			Object header = headers.get(i);
			Assertions.notNull(header);
			
			String headerString = header.toString();
			Assertions.notNull(headerString);
			Assertions.isTrue(!tempSet.contains(headerString));
			
			result[i] = headers.get(i).toString();
			tempSet.add(headerString);
		}
		
		return result;
	}

	public PersistableMatrix transpose()
	{
		// Headers swap roles, and both arrays are shared with this matrix rather than copied.
		PersistableMatrix destinationMatrix = new PersistableMatrix(this.columnHeaders, this.rowHeaders, new double[this.values.length]);
		
		for(int row = 0; row < this.rows(); row++)
		{
			for(int col = 0; col < this.columns(); col++)
			{
				// For a 2x3 source, cell (0,1) at index 2 is stored in the 3x2 result at (1,0),
				// index 1.
				destinationMatrix.set(col, row, this.get(row, col));
			}
		}
		
		return destinationMatrix;
	}
}
