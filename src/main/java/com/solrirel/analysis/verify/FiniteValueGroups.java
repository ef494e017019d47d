/*
 * Splits the positions of an item matrix into groups for an ALPHA-scale test statistic. Positions
 * listed in the inherited groups map stay in those groups. Each other position becomes a
 * one-element group, sorted as infinite or finite by its value in valueMatrix. singleValueOrNaN
 * then reads a group's entries from outputMatrix and gives a value only when they all agree.
 */
package com.solrirel.analysis.verify;

import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.math.matrix.BaseMatrix;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class FiniteValueGroups extends BaseTestStatistic  {

    private BaseMatrix<ScaledItem, String> items;
    private Matrix<ScaledItem, String> valueMatrix;
    private Matrix<ScaledItem, String> outputMatrix;

    public FiniteValueGroups(BaseMatrix<ScaledItem, String> items,
                             Matrix<ScaledItem, String> valueMatrix,
                             Matrix<ScaledItem, String> outputMatrix,
                             Map<String, List<IndexPair>> manualGroups,
                             List<IndexPair> errorMeasures)
    {
        super(ScaleType.ALPHA, manualGroups, errorMeasures);
        this.items = items;
        this.valueMatrix = valueMatrix;
        this.outputMatrix = outputMatrix;
    }

    @Override
    public List<List<IndexPair>> infiniteGroups()
    {
        List<List<IndexPair>> outgroups = new ArrayList<>();

        // Positions already in a manual group are dropped so they are not counted twice. Each
        // remaining infinite position becomes its own one-element list.
        this.items.positions()
                .filter(item -> Double.isInfinite(this.valueMatrix.valueAt(item)))
                .filter(item -> this.groups.values().stream()
                        .flatMap(List::stream)
                        .noneMatch(item::equals))
                .map(List::of)
                .forEach(outgroups::add);

        // Every manual group is appended whole after the singletons, whatever its values.
        this.groups.entrySet().stream()
                .map(Map.Entry<String, List<IndexPair>>::getValue)
                .forEach(outgroups::add);


        return outgroups;
    }

    @Override
    public List<List<IndexPair>> finiteGroups()
    {
        List<List<IndexPair>> outgroups = new ArrayList<>();

        // NaN is neither finite nor infinite, so an ungrouped NaN position lands in neither list.
        this.items.positions()
                .filter(item -> this.groups.values().stream()
                        .flatMap(List::stream)
                        .noneMatch(item::equals))
                .filter(item -> Double.isFinite(this.valueMatrix.valueAt(item)))
                .map(List::of)
                .forEach(outgroups::add);

        return outgroups;
    }

    @Override
    public Double singleValueOrNaN(List<IndexPair> groupOfEntries)
    {
        // distinct uses Double.equals, so several NaN entries count as one value, while 0.0 and
        // -0.0 count as two. [2.0, 2.0] gives 2.0, [2.0, 3.0] gives NaN, and an empty group has
        // size 0 and gives NaN.
        List<Double> distinctValues = groupOfEntries.stream()
                .map(outputMatrix::valueAt)
                .distinct()
                .collect(Collectors.toList());

        int distcountcount = distinctValues.size();

        return distcountcount == 1
                ? distinctValues.get(0)
                : Double.NaN;
    }
}
