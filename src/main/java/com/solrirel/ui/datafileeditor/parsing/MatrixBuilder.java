package com.solrirel.ui.datafileeditor.parsing;

import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.common.i18n.Messages;
import com.solrirel.activation.report.DataCell;
import com.solrirel.data.series.Series;
import com.solrirel.math.matrix.Matrix;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

/**
 * Builds {@link Matrix} snapshots from a list of {@link Series}.
 * <p>
 * Offers full, group-filtered, single-series, and group+series-filtered
 * variants. Invalid cells are written as -999.0.
 */
@AllArgsConstructor
public final class MatrixBuilder {

    /** Series the matrices are built from. */
    private List<Series> series;

    /**
     * Builds a fresh {@link Matrix} for the given manifests using ALL series
     * data. Each manifest is mapped to its series by {@link
     * IManifestVariable#getDataName()}; manifests without a data name leave
     * their column unset.
     */
    public Matrix<String, IManifestVariable> buildMatrix(final List<IManifestVariable> manifests) {
        // Row count comes from the first series, so the list must be non-empty and every series is
        // expected to share this length.
        final int rowCount = series.get(0).getCells().size();
        final List<String> rowLabels = IntStream.range(0, rowCount)
                .mapToObj(String::valueOf)
                .collect(Collectors.toList());
        final Matrix<String, IManifestVariable> matrix = new Matrix<>(rowLabels, manifests);
        matrix.setLeftCornerDescription(Messages.common_case_index.translation());

        for (int col = 0; col < manifests.size(); col++) {
            // The data name is the same for every row of a column, so a null name skips the whole
            // column and r otherwise tracks row.
            final AtomicInteger r = new AtomicInteger(0);
            for (int row = 0; row < rowCount; row++) {
                final String dn = manifests.get(col).getDataName();
                if (dn != null) {
                    // Any non-null data name must match a series, since s is used without a null
                    // check.
                    final Series s = findSeries(dn);
                    final DataCell cell = s.getCells().get(row);
                    // -999.0 marks an invalid cell, so readers must treat it as missing rather
                    // than as a measured value.
                    final double v = cell.isValid() ? cell.getValue().doubleValue() : -999.0;
                    matrix.set(r.getAndIncrement(), col, v);
                }
            }
        }
        return matrix;
    }

    /**
     * Builds a group-filtered {@link Matrix} that only includes rows
     * belonging to the supplied {@link GroupDefinition}. Each manifest is
     * mapped by data name as in {@link #buildMatrix}.
     */
    public Matrix<String, IManifestVariable> buildGroupMatrix(
            final GroupDefinition group, final List<IManifestVariable> manifests) {
        // Rows hold the original case indices of matching cases, so labels keep the source
        // numbering: rows {2, 5} become matrix rows 0 and 1, labelled "2" and "5".
        final int[] rows = GroupIndexer.matchingIndices(series, group).toArray();
        final List<String> rowLabels = Arrays.stream(rows)
                .mapToObj(String::valueOf)
                .collect(Collectors.toList());
        final Matrix<String, IManifestVariable> matrix = new Matrix<>(rowLabels, manifests);
        matrix.setLeftCornerDescription(Messages.common_case_index.translation());

        for (int col = 0; col < manifests.size(); col++) {
            // r gives the compact matrix row, apart from the original case index held in row.
            final AtomicInteger r = new AtomicInteger(0);
            for (final int row : rows) {
                final String dn = manifests.get(col).getDataName();
                if (dn != null) {
                    final Series s = findSeries(dn);
                    final DataCell cell = s.getCells().get(row);
                    final double v = cell.isValid() ? cell.getValue().doubleValue() : -999.0;
                    matrix.set(r.getAndIncrement(), col, v);
                }
            }
        }
        return matrix;
    }

    /**
     * Builds a 1-column {@link Matrix} for a single series (no case-index
     * header). Returns {@code null} when {@code name} has no matching series.
     */
    public Matrix<String, String> buildSeriesMatrix(final String name) {
        final Series s = findSeries(name);
        if (s != null) {
            final List<DataCell> cells = s.getCells();
            final Matrix<String, String> matrix = new Matrix<>(cells.size(), List.of(name));
            for (int i = 0; i < cells.size(); i++) {
                final DataCell cell = cells.get(i);
                matrix.set(i, 0, cell.isValid() ? cell.getValue().doubleValue() : -999.0);
            }
            return matrix;
        }
        return null;
    }

    /** Group-filtered variant of {@link #buildSeriesMatrix}. */
    public Matrix<String, String> buildGroupSeriesMatrix(
            final GroupDefinition group, final String name) {
        final Series s = findSeries(name);
        if (s != null) {
            final List<DataCell> cells = s.getCells();
            // Indices come from all series but are applied to this series' cells, so its length
            // must cover every matched index.
            final int[] rows = GroupIndexer.matchingIndices(series, group).toArray();
            final Matrix<String, String> matrix = new Matrix<>(rows.length, List.of(name));
            final AtomicInteger r = new AtomicInteger(0);
            for (final int row : rows) {
                final DataCell cell = cells.get(row);
                final double v = cell.isValid() ? cell.getValue().doubleValue() : -999.0;
                matrix.set(r.getAndIncrement(), 0, v);
            }
            return matrix;
        }
        return null;
    }

    /** Locates the series by exact name match — returns {@code null} when none. */
    private Series findSeries(final String name) {
        // On duplicate names the first series wins; a null name throws NullPointerException.
        return series.stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
    }
}
