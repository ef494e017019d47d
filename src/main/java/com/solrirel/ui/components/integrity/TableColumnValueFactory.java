/*
 * Supplies JavaFX table cells by asking each row's LicenseResultFactory for the observable value
 * at a column index fixed at construction.
 */
package com.solrirel.ui.components.integrity;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

final class TableColumnValueFactory
        implements Callback<TableColumn.CellDataFeatures<LicenseResultFactory, CellValue>, ObservableValue<CellValue>> {

    private int columnIndex;

    public TableColumnValueFactory(int columnIndex) {

        this.columnIndex = columnIndex;
    }

    @Override
    public ObservableValue<CellValue> call(TableColumn.CellDataFeatures<LicenseResultFactory, CellValue> factory) {

        // Each column has its own instance, so one index serves all its rows.
        return factory.getValue().getColumnValue(columnIndex);
    }
}
